// Stand-in for the simulation engine (host): a path through an intersection from a lane entering it to one leaving it.
package com.miremex.engine.markup;

import java.io.Serializable;

/** A straight path between the two connection points' central points. */
public class RoadLaneConnector implements Serializable {
    private final RoadConnectionPoint from;
    private final RoadConnectionPoint to;
    private RoadLaneConnectorDataSource dataSource;

    RoadLaneConnector(RoadConnectionPoint from, RoadConnectionPoint to) {
        this.from = from;
        this.to = to;
    }

    public RoadConnectionPoint getFrom() {
        return from;
    }

    public RoadConnectionPoint getTo() {
        return to;
    }

    public MarkupSegment getSegment() {
        return new MarkupSegmentLine(from.getX(), from.getY(), from.getCentralPoint().z, to.getX(), to.getY(), to.getCentralPoint().z);
    }

    public RoadLaneConnectorDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RoadLaneConnectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        return from + " -> " + to;
    }
}
