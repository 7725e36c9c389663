// Stand-in for the simulation engine (host): a service point of a service markup (where an agent is served).
package com.miremex.engine.markup;

import java.io.Serializable;

public class ServicePoint implements Serializable {
    private final ServiceBase<?> owner;
    private final double x, y;

    /** A point at (x, y), in pixels, of {@code owner}. */
    public ServicePoint(ServiceBase<?> owner, double x, double y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    /** The service the point belongs to. */
    public ServiceBase<?> getOwner() {
        return owner;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
