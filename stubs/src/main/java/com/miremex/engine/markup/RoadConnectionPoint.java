// Stand-in for the simulation engine (host): the end of a lane where road markup joins other markup.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * A lane end of a road or an intersection: its central point (the lane's middle, in pixels), the
 * lane and its direction, whether cars arrive through it into its owner (incoming) or leave the
 * owner through it, and the point of the other element it is joined to (null at a dead end).
 */
public class RoadConnectionPoint implements Serializable {
    private final AbstractRoadConnectableElement owner;
    private final Point centralPoint;
    private final int laneIndex;
    private final boolean forward;
    private final boolean incoming;
    private RoadConnectionPoint connectedPoint;

    RoadConnectionPoint(AbstractRoadConnectableElement owner, Point centralPoint, int laneIndex, boolean forward, boolean incoming) {
        this.owner = owner;
        this.centralPoint = centralPoint;
        this.laneIndex = laneIndex;
        this.forward = forward;
        this.incoming = incoming;
    }

    public AbstractRoadConnectableElement getOwner() {
        return owner;
    }

    public Point getCentralPoint() {
        return centralPoint;
    }

    public double getX() {
        return centralPoint.x;
    }

    public double getY() {
        return centralPoint.y;
    }

    public int getLaneIndex() {
        return laneIndex;
    }

    /** True for a point of a forward lane of its road (a point of an intersection answers its road's). */
    public boolean isForward() {
        return forward;
    }

    /** True when cars enter the owner through this point. */
    public boolean isIncoming() {
        return incoming;
    }

    public RoadConnectionPoint getConnectedPoint() {
        return connectedPoint;
    }

    static void connect_xjal(RoadConnectionPoint a, RoadConnectionPoint b) {
        a.connectedPoint = b;
        b.connectedPoint = a;
    }

    @Override
    public String toString() {
        return owner + (incoming ? " in " : " out ") + (forward ? "forward " : "backward ") + laneIndex;
    }
}
