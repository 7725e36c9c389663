package com.miremex.libraries.rail;

import com.miremex.engine.markup.RailwayTrack;

import java.io.Serializable;

/**
 * A serializable route request: permission flags, start track, length, and an optional track list,
 * route type and route.
 */
class RouteSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    final boolean allowReverse;
    final boolean allowStop;
    final boolean allowSwitch;
    final boolean allowPass;
    final RailwayTrack startTrack;
    final double length;
    final RailwayTrack[] tracks;
    final RailConstants.RouteType routeType;
    final Route route;
    /**
     * priority is the only field that is not final, so it can change after construction.
     */
    int priority;

    public RouteSpec(boolean allowReverse, boolean allowStop, boolean allowSwitch, boolean allowPass, RailwayTrack startTrack, double length) {
        this(allowReverse, allowStop, allowSwitch, allowPass, startTrack, length, null, RailConstants.RouteType.ROUTE_NOT_SPECIFIED, null, 0);
    }

    public RouteSpec(boolean allowReverse, boolean allowStop, boolean allowSwitch, boolean allowPass, RailwayTrack startTrack, double length, RailwayTrack[] tracks, RailConstants.RouteType routeType, Route route, int priority) {
        this.allowReverse = allowReverse;
        this.allowStop = allowStop;
        this.allowSwitch = allowSwitch;
        this.allowPass = allowPass;
        this.startTrack = startTrack;
        this.length = length;
        this.tracks = tracks;
        this.routeType = routeType;
        this.route = route;
        this.priority = priority;
    }
}
