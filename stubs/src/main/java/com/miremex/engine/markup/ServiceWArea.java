// Stand-in for the simulation engine (host): ServiceWArea.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

public class ServiceWArea<T extends Agent> extends ServiceBase<T> {
    private final AreaNode<T> queueArea;

    public ServiceWArea(AreaNode<T> queueArea) {
        this.queueArea = queueArea;
    }

    public AreaNode<T> getQueueArea() {
        return queueArea;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        queueArea.addBounds(r);
    }
}
