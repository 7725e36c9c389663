// Stand-in for the simulation engine (host): INode.
package com.miremex.engine.markup;

import com.miremex.engine.Position;

/** {@code N}, {@code P}: the node and path types of its network. */
public interface INode<N, P> {
    String getName();

    /**
     * Position number {@code index} of {@code count} positions spread over the node, written into
     * {@code out} (a new Position when null).
     */
    Position getPosition(int index, int count, Position out);
}
