// Stand-in for the simulation engine (host): ServiceWLine.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

public class ServiceWLine<T extends Agent> extends ServiceBase<T> {
    private final AreaNode<T> groupWaitingArea;

    /** {@code groupWaitingArea} may be null. */
    public ServiceWLine(AreaNode<T> groupWaitingArea) {
        this.groupWaitingArea = groupWaitingArea;
    }

    public AreaNode<T> getGroupWaitingArea() {
        return groupWaitingArea;
    }
}
