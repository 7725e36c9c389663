// Stand-in for the simulation engine (host): INetwork.
package com.miremex.engine.markup;

/** A network of nodes {@code N} joined by paths {@code P}. */
public interface INetwork<N, P> {
}
