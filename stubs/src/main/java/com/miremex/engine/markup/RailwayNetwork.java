// Stand-in for the simulation engine (host): RailwayNetwork, a rail yard of tracks joined at switches.
package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.rail.IRailLibraryDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A rail yard: its tracks and switches. Each end of a track is joined to the switch standing at that
 * point; a track end with no switch there is an open end of the yard.
 */
public class RailwayNetwork extends MarkupShape implements DensityMapCompatibleNetwork {
    /** A track end this close (pixels) to a switch is joined to it. */
    private static final double JOIN_DISTANCE = 0.1;

    private final List<RailwayTrack> tracks = new ArrayList<>();
    private final List<RailwaySwitch> switches = new ArrayList<>();

    public RailwayNetwork(MarkupShape... elements) {
        for (MarkupShape e : elements) {
            if (e instanceof RailwayTrack) {
                tracks.add((RailwayTrack) e);
            } else if (e instanceof RailwaySwitch) {
                switches.add((RailwaySwitch) e);
            }
        }
        for (RailwayTrack t : tracks) {
            t.join_xjal(this, switchAt(t.getStartPoint()), switchAt(t.getEndPoint()));
        }
        for (RailwaySwitch s : switches) {
            s.setRailYard_xjal(this);
        }
    }

    private RailwaySwitch switchAt(Point p) {
        for (RailwaySwitch s : switches) {
            if (Utilities.getDistance(s.getX(), s.getY(), p.x, p.y) <= JOIN_DISTANCE) {
                return s;
            }
        }
        return null;
    }

    public List<RailwayTrack> getTracks() {
        return tracks;
    }

    public double pixelsToMeters(double pixels) {
        return getSpace().toLengthUnits(pixels, LengthUnits.METER);
    }

    public double metersToPixels(double meters) {
        return getSpace().toPixels(meters, LengthUnits.METER);
    }

    /** Has the library make the data object of each switch and track of the yard. */
    public void setDataSourceFactory(IRailLibraryDataSourceFactory factory) {
        for (RailwaySwitch s : switches) {
            s.setDataSource_xjal(factory.createSwitchDataSource(s));
        }
        for (RailwayTrack t : tracks) {
            t.setDataSource_xjal(factory.createTrackDataSource(t));
        }
    }

    @Override
    void addBounds(BoundingRectangle r) {
        tracks.forEach(t -> t.addBounds(r));
    }
}
