// Stand-in for the simulation engine (host): markup placed along one side of a road (stop lines, bus stops, parking lots).
package com.miremex.engine.markup;

/** Lies at {@code offset} pixels along the road's axis, on the forward or backward side, over {@code length} pixels. */
public abstract class AbstractRoadSidePart extends AbstractRoadMarkup {
    private final Road road;
    private final double offset;
    private final double length;
    private final boolean forwardSide;

    protected AbstractRoadSidePart(Road road, double offset, double length, boolean forwardSide) {
        super(road.getRoadNetwork());
        this.road = road;
        this.offset = offset;
        this.length = length;
        this.forwardSide = forwardSide;
    }

    public Road getRoad() {
        return road;
    }

    public double getOffset() {
        return offset;
    }

    public double getLength() {
        return length;
    }

    public boolean isOnForwardSide() {
        return forwardSide;
    }
}
