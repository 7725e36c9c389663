/*
 * Represents one physical node where a start connection point and an end connection point meet,
 * either of which may be absent. The constructor records both sides with their connectors, lane
 * indices and positions, and fixes a central point from whichever side exists. Lane segments are
 * gathered without duplicates, and at most one car can occupy the node at a time through setCar
 * and clearCar.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AbstractRoadConnectableElement;
import com.miremex.engine.markup.RoadConnectionPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Physical node of the road graph
 */
class RoadNode implements RoadMarker {

    /**
     * Serves as the node's text form in toString.
     */
    private int index;

    /**
     * May be NULL - in this case this is dead-end "end-only" node
     */
    private RoadConnectionPoint startPoint;
    private int startLaneIndex;
    private double startPosition;

    /**
     * May be NULL - in this case this is dead-end "start-only" node
     */
    private RoadConnectionPoint endPoint;
    private int endLaneIndex;
    private double endPosition;

    /**
     * Copied from the start point's centre, or from the end point's centre when there is no start
     * point, and not updated if connectors or positions change later.
     */
    private Vec2D centralPoint;
    private MultilaneRoadSegment startConnector;
    private MultilaneRoadSegment endConnector;
    private final List<LogicalRoadGraphNode> laneSegments = new ArrayList<LogicalRoadGraphNode>();
    @MireMexCustomSerialization
    private transient Car_xjal car;  //Car inside the node
    private static final long serialVersionUID = 1L;

    /**
     * The two connection points are set only here, so if both are null the else branch fails on
     * endPoint; every built node therefore has at least one point.
     */
    RoadNode(int index, RoadConnectionPoint startPoint, MultilaneRoadSegment startConnector, int startLaneIndex, double startPosition, RoadConnectionPoint endPoint, MultilaneRoadSegment endConnector, int endLaneIndex, double endPosition) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.startConnector = startConnector;
        this.endConnector = endConnector;
        this.startLaneIndex = startLaneIndex;
        this.endLaneIndex = endLaneIndex;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.index = index;

        if (startPoint != null) {
            centralPoint = new Vec2D(startPoint.getCentralPoint().getX(), startPoint.getCentralPoint().getY());
        } else {
            centralPoint = new Vec2D(endPoint.getCentralPoint().getX(), endPoint.getCentralPoint().getY());
        }
    }

    /**
     * Ignores a segment already in the list by equals, so adding the same one twice leaves one
     * entry.
     */
    void addLaneSegment(LogicalRoadGraphNode segment) {
        if (!laneSegments.contains(segment)) {
            laneSegments.add(segment);
        }
    }

    void setStartLaneIndex(int startLaneIndex) {
        this.startLaneIndex = startLaneIndex;
    }

    void setEndLaneIndex(int endLaneIndex) {
        this.endLaneIndex = endLaneIndex;
    }

    void setStartPosition(double startPosition) {
        this.startPosition = startPosition;
    }

    void setEndPosition(double endPosition) {
        this.endPosition = endPosition;
    }

    void setStartConnector(MultilaneRoadSegment startConnector) {
        this.startConnector = startConnector;
    }

    void setEndConnector(MultilaneRoadSegment endConnector) {
        this.endConnector = endConnector;
    }

    RoadConnectionPoint getStartPoint() {
        return startPoint;
    }

    RoadConnectionPoint getEndPoint() {
        return endPoint;
    }

    int getStartLaneIndex() {
        return startLaneIndex;
    }

    int getEndLaneIndex() {
        return endLaneIndex;
    }

    double getStartPosition() {
        return startPosition;
    }

    double getEndPosition() {
        return endPosition;
    }

    MultilaneRoadSegment getStartConnector() {
        return startConnector;
    }

    MultilaneRoadSegment getEndConnector() {
        return endConnector;
    }

    /**
     * Returns null for a missing side instead of failing, e.g. for an end-only node.
     */
    AbstractRoadConnectableElement getStartOwner() {
        if (startPoint != null) {
            return startPoint.getOwner();
        } else {
            return null;
        }
    }

    AbstractRoadConnectableElement getEndOwner() {
        if (endPoint != null) {
            return endPoint.getOwner();
        } else {
            return null;
        }
    }

    Vec2D getCentralPoint() {
        return centralPoint;
    }

    List<LogicalRoadGraphNode> getLaneSegments() {
        return laneSegments;
    }

    /**
     * Because a node always has at least one point, exactly one of isEndOnly, isStartOnly and
     * isConnected is true for each node.
     */
    boolean isEndOnly() {
        if (startPoint == null && endPoint != null) {
            return true;
        }
        return false;
    }

    boolean isStartOnly() {
        if (startPoint != null && endPoint == null) {
            return true;
        } else {
            return false;
        }
    }

    boolean isConnected() {
        if (startPoint != null && endPoint != null) {
            return true;
        } else {
            return false;
        }
    }

    Car_xjal getCar() {
        return car;
    }

    int getIndex() {
        return index;
    }

    /**
     * Refuses a second car while one is held, building the error from the incoming car; clearCar
     * must run before the next car enters.
     */
    void setCar(Car_xjal car) {
        if (this.car != null) {
            throw car.error("INTERNAL ERROR: Cannot put >1 car into the physical node");
        }
        this.car = car;
    }

    void clearCar() {
        this.car = null;
    }

    @Override
    public String toString() {
        return index + "";
    }
}
