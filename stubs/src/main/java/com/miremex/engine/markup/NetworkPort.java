// Stand-in for the simulation engine (host): a port of a network.
package com.miremex.engine.markup;

public interface NetworkPort {
    INetwork getNetwork();

    /** The port this one is paired with (the other end of a lift or level gate connection). */
    MarkupPort getPairedPort();
}
