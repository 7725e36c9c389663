// Stand-in for the simulation engine (host): a place where conveyor paths meet (a port, a
// turntable, a transfer table, a turn station). Its incoming and outgoing paths are set when the
// conveyor network is initialized, and so are the transition paths of a turntable, transfer table
// or turn station.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ConveyorNode<T extends Agent> extends Node implements INetworkMarkupElement {
    private final List<ConveyorPath> incoming = new ArrayList<>();
    private final List<ConveyorPath> outgoing = new ArrayList<>();
    private final Map<ConveyorPath, ConveyorPath> transitions = new LinkedHashMap<>();
    private ConveyorNetwork network;

    protected ConveyorNode(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Paths that end at this node. */
    public List<ConveyorPath> getIncomingPaths() {
        return incoming;
    }

    /** Paths that start at this node. */
    public List<ConveyorPath> getOutgoingPaths() {
        return outgoing;
    }

    /** The transition joined to the connected path {@code path}, or null. */
    public ConveyorPath getTransition(ConveyorPath path) {
        return transitions.get(path);
    }

    public List<ConveyorPath> getTransitions() {
        return new ArrayList<>(transitions.values());
    }

    public ConveyorNetwork getNetwork() {
        return network;
    }

    void connect_xjal(ConveyorNetwork network) {
        this.network = network;
    }

    /**
     * Joins each connected conveyor to the node's centre by a transition path of the network (not
     * among its paths): an incoming conveyor from its end, an outgoing one to its start.
     */
    void addTransitions_xjal() {
        for (ConveyorPath path : incoming) {
            Point end = path.getEndPoint();
            transitions.put(path, transition(end, new Point(x, y, end.z)));
        }
        for (ConveyorPath path : outgoing) {
            Point start = path.getStartPoint();
            transitions.put(path, transition(new Point(x, y, start.z), start));
        }
    }

    private ConveyorPath<T> transition(Point from, Point to) {
        ConveyorPath<T> transition = new ConveyorPath<>();
        transition.addSegment(new MarkupSegmentLine(from.x, from.y, from.z, to.x, to.y, to.z));
        transition.join_xjal(getOwner(), getLevel(), network);
        return transition;
    }

    public String getFullName() {
        return getOwner() == null ? getName() : getOwner().getFullName() + "." + getName();
    }
}
