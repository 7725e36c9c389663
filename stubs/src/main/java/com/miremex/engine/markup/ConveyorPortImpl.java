// Stand-in for the simulation engine (host): a point where conveyor paths connect end to start.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

import java.util.ArrayList;
import java.util.List;

public class ConveyorPortImpl extends ConveyorNode<Agent> implements MarkupPort, NetworkPort {
    /** Paths end or start within this distance (pixels) of the port. */
    private static final double TOLERANCE = 1e-3;

    private MarkupPort pairedPort;

    public ConveyorPortImpl(double x, double y) {
        super(x, y);
    }

    @Override
    public boolean contains(double px, double py) {
        return Math.hypot(px - x, py - y) <= TOLERANCE;
    }

    /** The paths connected at this port: the incoming ones, then the outgoing ones. */
    public List<ConveyorPath> getConnections() {
        List<ConveyorPath> connections = new ArrayList<>(getIncomingPaths());
        connections.addAll(getOutgoingPaths());
        return connections;
    }

    public ConveyorPath<?> getConnection(int index) {
        return getConnections().get(index);
    }

    @Override
    public Point getXYZ() {
        return new Point(x, y, z);
    }

    @Override
    public MarkupPort getPairedPort() {
        return pairedPort;
    }

    void pair_xjal(MarkupPort port) {
        pairedPort = port;
    }
}
