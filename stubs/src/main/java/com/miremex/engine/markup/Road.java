// Stand-in for the simulation engine (host): a road of a road network.
package com.miremex.engine.markup;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A road along its axis (markup segments, pixels), with forward lanes (driven along the axis) on
 * one side of the median strip and backward lanes on the other: on the right of the direction of
 * travel when the network drives on the right. Lane 0 is the outer lane (at the kerb). Each
 * lane has a connection point at each end of the road: a forward lane's incoming point is at the
 * axis start, a backward lane's at the axis end.
 */
public class Road extends AbstractRoadConnectableElement {
    private final List<MarkupSegment> axis;
    private final int forwardLanes;
    private final int backwardLanes;
    private final double medianStripWidth;
    private final RoadConnectionPoint[] forwardIn, forwardOut, backwardIn, backwardOut;
    private RoadDataSource dataSource;

    public Road(RoadNetwork roadNetwork, int forwardLanes, int backwardLanes, double medianStripWidth, MarkupSegment... axis) {
        super(roadNetwork);
        this.axis = new ArrayList<>(Arrays.asList(axis));
        this.forwardLanes = forwardLanes;
        this.backwardLanes = backwardLanes;
        this.medianStripWidth = medianStripWidth;
        Position start = axis[0].getPositionAtOffset(0, new Position());
        MarkupSegment last = axis[axis.length - 1];
        Position end = last.getPositionAtOffset(last.length(), new Position());
        forwardIn = points(start, forwardLanes, true, true);
        forwardOut = points(end, forwardLanes, true, false);
        backwardIn = points(end, backwardLanes, false, true);
        backwardOut = points(start, backwardLanes, false, false);
        x = start.x;
        y = start.y;
    }

    private RoadConnectionPoint[] points(Position at, int lanes, boolean forward, boolean incoming) {
        RoadConnectionPoint[] points = new RoadConnectionPoint[lanes];
        for (int i = 0; i < lanes; i++) {
            double offset = getLaneOffset(i, forward);
            Point p = new Point(at.x - Math.sin(at.rotation) * offset, at.y + Math.cos(at.rotation) * offset, at.z);
            points[i] = addConnectionPoint_xjal(new RoadConnectionPoint(this, p, i, forward, incoming));
        }
        return points;
    }

    /**
     * Distance of the middle of lane {@code i} from the axis, in pixels: positive on the right of
     * the axis direction (the side of the forward lanes when driving on the right).
     */
    public double getLaneOffset(int i, boolean forward) {
        int lanes = forward ? forwardLanes : backwardLanes;
        double offset = medianStripWidth / 2 + getRoadNetwork().getLaneWidth() * (lanes - i - 0.5);
        boolean right = forward == (getRoadNetwork().getDrivingDirection() == AgentConstants.ROAD_RIGHT_HAND);
        return right ? offset : -offset;
    }

    public List<MarkupSegment> getAxisMarkupSegments() {
        return Collections.unmodifiableList(axis);
    }

    public int getForwardLanesCount() {
        return forwardLanes;
    }

    public int getBackwardLanesCount() {
        return backwardLanes;
    }

    public double getMedianStripWidth() {
        return medianStripWidth;
    }

    public RoadConnectionPoint getForwardIncomingConnectionPoint(int lane) {
        return pointOf(forwardIn, lane);
    }

    public RoadConnectionPoint getForwardOutgoingConnectionPoint(int lane) {
        return pointOf(forwardOut, lane);
    }

    public RoadConnectionPoint getBackwardIncomingConnectionPoint(int lane) {
        return pointOf(backwardIn, lane);
    }

    public RoadConnectionPoint getBackwardOutgoingConnectionPoint(int lane) {
        return pointOf(backwardOut, lane);
    }

    /** The connection point of lane {@code lane}; none (null) for a lane the road lacks. */
    private static RoadConnectionPoint pointOf(RoadConnectionPoint[] points, int lane) {
        return lane >= 0 && lane < points.length ? points[lane] : null;
    }

    public RoadDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RoadDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
