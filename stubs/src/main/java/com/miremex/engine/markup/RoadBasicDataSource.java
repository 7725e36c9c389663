// Stand-in for the simulation engine (host): the cars on a piece of road markup, supplied by the road library.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.List;

public interface RoadBasicDataSource {
    List<Agent> getCars();

    int nCars();
}
