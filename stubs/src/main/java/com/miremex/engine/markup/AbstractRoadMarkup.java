// Stand-in for the simulation engine (host): a piece of a road network's markup a car can be on.
package com.miremex.engine.markup;

/** Registers itself with its road network, whose space (the network's owner) it lies in. */
public abstract class AbstractRoadMarkup extends MarkupShape {
    private final RoadNetwork roadNetwork;

    protected AbstractRoadMarkup(RoadNetwork roadNetwork) {
        this.roadNetwork = roadNetwork;
        setOwner(roadNetwork.getOwner());
        roadNetwork.add_xjal(this);
    }

    public RoadNetwork getRoadNetwork() {
        return roadNetwork;
    }
}
