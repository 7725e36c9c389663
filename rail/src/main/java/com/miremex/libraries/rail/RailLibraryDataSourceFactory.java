/*
 * Lets the engine's rail markup obtain the library's data objects. Each call wraps the given
 * switch in a new RailSwitchImpl, or the given track in a new RailTrackImpl.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.rail.IRailLibraryDataSourceFactory;
import com.miremex.engine.markup.rail.SwitchDataSource;
import com.miremex.engine.markup.rail.TrackDataSource;

public class RailLibraryDataSourceFactory implements IRailLibraryDataSourceFactory {

    @Override
    public String toString() {
        return super.toString();
    }


    public SwitchDataSource createSwitchDataSource(RailwaySwitch s) {
        return new RailSwitchImpl(s);
    }

    public TrackDataSource createTrackDataSource(RailwayTrack t) {
        return new RailTrackImpl(t);
    }
}
