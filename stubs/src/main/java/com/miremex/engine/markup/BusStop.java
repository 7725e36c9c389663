// Stand-in for the simulation engine (host): a bus stop along a road.
package com.miremex.engine.markup;

public class BusStop extends AbstractRoadSidePart {
    private RoadBasicDataSource dataSource;

    public BusStop(Road road, double offset, double length, boolean forwardSide) {
        super(road, offset, length, forwardSide);
    }

    public RoadBasicDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RoadBasicDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
