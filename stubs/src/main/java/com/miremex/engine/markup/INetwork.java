// Stand-in for the simulation engine (host): INetwork.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

/** A network of nodes {@code N} joined by paths {@code P}. */
public interface INetwork<N, P> {
    /** The agent whose space holds the network. */
    Agent getSpace();
}
