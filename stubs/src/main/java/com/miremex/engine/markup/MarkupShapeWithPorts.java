// Stand-in for the simulation engine (host): a markup shape with doors (ports), e.g. a lift landing.
package com.miremex.engine.markup;

import java.util.ArrayList;
import java.util.List;

/** Not generic, so that the ports keep their type where a generic subclass is used raw. */
public abstract class MarkupShapeWithPorts extends MarkupShape {
    private final List<MarkupPort> ports = new ArrayList<>();

    /** The doors of this shape (live list). */
    public List<MarkupPort> ports() {
        return ports;
    }
}
