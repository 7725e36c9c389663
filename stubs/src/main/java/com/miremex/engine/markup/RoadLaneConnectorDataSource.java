// Stand-in for the simulation engine (host): traffic through a lane connector, supplied by the road library.
package com.miremex.engine.markup;

public interface RoadLaneConnectorDataSource {
    int countCars();

    int traffic();

    void resetStats();
}
