// Stand-in for the simulation engine (host): a place where conveyor paths meet (a port, a
// turntable, a transfer table, a turn station). Its incoming and outgoing paths are set when the
// conveyor network is initialized.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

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

    public String getFullName() {
        return getOwner() == null ? getName() : getOwner().getFullName() + "." + getName();
    }
}
