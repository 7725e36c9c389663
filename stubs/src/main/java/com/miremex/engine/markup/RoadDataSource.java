// Stand-in for the simulation engine (host): live figures of a road, supplied by the road library.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;

import java.util.List;

public interface RoadDataSource {
    double averageSpeed(boolean forward, double windowDistance, SpeedUnits units);

    List<Agent> getCars(boolean forward);

    int nCars(boolean forward);

    int nCars(boolean forward, int laneIndex);

    int queueSize(boolean forward, int laneIndex, int maxCarsCount, double queueCheckSpeedMPS);
}
