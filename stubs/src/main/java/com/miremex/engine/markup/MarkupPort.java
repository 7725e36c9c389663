// Stand-in for the simulation engine (host): MarkupPort.
package com.miremex.engine.markup;

public interface MarkupPort {
    /** The port this one leads to (e.g. the gate on another level), or null. */
    MarkupPort getPairedPort();
}
