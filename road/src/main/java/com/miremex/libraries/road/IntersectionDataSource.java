/*
 * Adapts one intersection to the RoadBasicDataSource interface: both the car list and the car
 * count are forwarded to the road network descriptor with the stored intersection, so this class
 * keeps no traffic data of its own.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.RoadBasicDataSource;

import java.util.List;

class IntersectionDataSource implements RoadBasicDataSource {

    private Intersection intersection;

    private RoadNetworkDescriptor descriptor;

    IntersectionDataSource(Intersection intersection, RoadNetworkDescriptor descriptor) {
        this.intersection = intersection;
        this.descriptor = descriptor;
    }

    @Override
    public List<Agent> getCars() {
        return descriptor.getIntersectionCars(intersection);
    }

    @Override
    public int nCars() {
        return descriptor.countIntersectionCars(intersection);
    }

    private static final long serialVersionUID = 1L;
}
