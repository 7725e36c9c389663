// Stand-in for the simulation engine (host): INetwork.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

/** A network of nodes {@code N} joined by paths {@code P}. */
public interface INetwork<N, P> {
    /** The agent whose space holds the network. */
    Agent getSpace();

    /**
     * The node or path of the network nearest to {@code p} (pixels); its point nearest to {@code p}
     * is written into {@code out}. Networks of the stand-in that keep no elements do not answer this.
     */
    default INetworkMarkupElement getNearestNetworkElement(Point p, Point out) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " keeps no elements in the engine stand-in");
    }
}
