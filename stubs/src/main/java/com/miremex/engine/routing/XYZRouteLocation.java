// Stand-in for the simulation engine (host): XYZRouteLocation, a free place in a level.
package com.miremex.engine.routing;

import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.INode;
import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;

import java.io.Serializable;

public class XYZRouteLocation implements IRouteLocation, Serializable {
    private final Agent space;
    private final Level level;
    private final INetwork network;
    private final INetworkMarkupElement networkElement;
    private final Position position;

    public XYZRouteLocation(Level level, Position position) {
        this(level == null ? null : level.getSpace(), level, null, null, position);
    }

    /** A place in {@code node}: its level, network and space are the node's. */
    public XYZRouteLocation(Node node, Position position) {
        this(node.getSpace(), node.getLevel(), node.getNetwork(), node, position);
    }

    /** A place in the network node {@code node} (a node, or another element of a network). */
    public XYZRouteLocation(INode node, Position position) {
        this(((MarkupShape) node).getSpace(), ((MarkupShape) node).getLevel(),
                node instanceof Node ? ((Node) node).getNetwork() : null, (INetworkMarkupElement) node, position);
    }

    /** A place in {@code network}, on its level. */
    public XYZRouteLocation(INetwork network, Position position) {
        this(network.getSpace(), ((MarkupShape) network).getLevel(), network, null, position);
    }

    /** A place in the space of {@code space}, on no level. */
    public XYZRouteLocation(Agent space, Position position) {
        this(space, null, null, null, position);
    }

    /** A place in the space of {@code space}, on {@code level} and in {@code network} (each may be null), on {@code networkElement} if given. */
    public XYZRouteLocation(Agent space, Level level, INetwork network, INetworkMarkupElement networkElement, Position position) {
        this.space = space;
        this.level = level;
        this.network = network;
        this.networkElement = networkElement;
        this.position = position;
    }

    @Override
    public Agent getSpace() {
        return space;
    }

    @Override
    public INetwork getNetwork() {
        return network;
    }

    @Override
    public INetworkMarkupElement getNetworkElement() {
        return networkElement;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public Position getPosition() {
        return position;
    }
}
