package com.miremex.libraries.rail;

import com.miremex.engine.markup.RailwayTrack;

import java.io.Serializable;

/**
 * A serializable route request: the direction, whether to check free space on the target track,
 * to accelerate at the start and to brake at the end, the target track and offset, and an optional
 * list of tracks to avoid, route type and route.
 */
class RouteSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    final boolean forward;
    final boolean checkFreeSpaceOnTargetTrack;
    final boolean accelerateAtStart;
    final boolean decelerateAtEnd;
    final RailwayTrack targetTrack;
    final double targetOffset;
    final RailwayTrack[] tracksToAvoid;
    final RailConstants.RouteType routeType;
    final Route route;
    /**
     * priority is the only field that is not final, so it can change after construction.
     */
    int priority;

    public RouteSpec(boolean forward, boolean checkFreeSpaceOnTargetTrack, boolean accelerateAtStart, boolean decelerateAtEnd, RailwayTrack targetTrack, double targetOffset) {
        this(forward, checkFreeSpaceOnTargetTrack, accelerateAtStart, decelerateAtEnd, targetTrack, targetOffset, null, RailConstants.RouteType.ROUTE_NOT_SPECIFIED, null, 0);
    }

    public RouteSpec(boolean forward, boolean checkFreeSpaceOnTargetTrack, boolean accelerateAtStart, boolean decelerateAtEnd, RailwayTrack targetTrack, double targetOffset, RailwayTrack[] tracksToAvoid, RailConstants.RouteType routeType, Route route, int priority) {
        this.forward = forward;
        this.checkFreeSpaceOnTargetTrack = checkFreeSpaceOnTargetTrack;
        this.accelerateAtStart = accelerateAtStart;
        this.decelerateAtEnd = decelerateAtEnd;
        this.targetTrack = targetTrack;
        this.targetOffset = targetOffset;
        this.tracksToAvoid = tracksToAvoid;
        this.routeType = routeType;
        this.route = route;
        this.priority = priority;
    }
}
