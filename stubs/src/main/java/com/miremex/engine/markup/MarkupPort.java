// Stand-in for the simulation engine (host): MarkupPort.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

public interface MarkupPort {
    /** The port this one leads to (e.g. the gate on another level), or null. */
    MarkupPort getPairedPort();

    /** The level the port lies on (null if it lies on none). */
    default Level getLevel() {
        return this instanceof HasLevel ? ((HasLevel) this).getLevel() : null;
    }

    /** Where the port is, in its space. */
    Point getXYZ();
}
