// Stand-in for the simulation engine (host): RailwaySwitch, the point where tracks of a rail yard meet.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.rail.SwitchDataSource;

import java.util.ArrayList;
import java.util.List;

public class RailwaySwitch extends MarkupShape {
    private RailwayNetwork railYard;
    private final List<RailwayTrack> tracks = new ArrayList<>();
    private SwitchDataSource dataSource;

    public RailwaySwitch(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public RailwayNetwork getRailYard() {
        return railYard;
    }

    void setRailYard_xjal(RailwayNetwork railYard) {
        this.railYard = railYard;
    }

    /** The tracks with an end at this switch. */
    public List<RailwayTrack> getTracks() {
        return tracks;
    }

    @Override
    public Agent getSpace() {
        return railYard.getSpace();
    }

    @Override
    public Level getLevel() {
        return railYard.getLevel();
    }

    /** The library's data object of this switch, made when the yard is given the library's factory. */
    public SwitchDataSource getDataSource() {
        return dataSource;
    }

    void setDataSource_xjal(SwitchDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
