// Stand-in for the simulation engine (host): the rail library's maker of the data objects of tracks and switches.
package com.miremex.engine.markup.rail;

import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;

public interface IRailLibraryDataSourceFactory {
    SwitchDataSource createSwitchDataSource(RailwaySwitch railwaySwitch);

    TrackDataSource createTrackDataSource(RailwayTrack track);
}
