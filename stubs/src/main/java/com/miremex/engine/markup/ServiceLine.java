// Stand-in for the simulation engine (host): a service line of a service markup (a line agents pass while being served).
package com.miremex.engine.markup;

import java.io.Serializable;

public class ServiceLine implements Serializable {
    private final ServiceBase<?> owner;
    private final double startX, startY, endX, endY;

    /** A line from (startX, startY) to (endX, endY), in pixels, of {@code owner}. */
    public ServiceLine(ServiceBase<?> owner, double startX, double startY, double endX, double endY) {
        this.owner = owner;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public ServiceBase<?> getOwner() {
        return owner;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }
}
