// Stand-in for the simulation engine (host): a port of a network.
package com.miremex.engine.markup;

public interface NetworkPort {
    INetwork getNetwork();
}
