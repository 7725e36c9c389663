/*
 * Adapts one road to the RoadDataSource interface by forwarding speed, car list, car count and
 * queue queries to the road network descriptor along with the stored road and the caller's
 * direction, lane and limit arguments. Speeds come from the descriptor in meters per second and
 * are converted to the requested units.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadDataSource;

import java.util.List;

class RoadTrafficDataSource implements RoadDataSource {

    private Road road;

    private RoadNetworkDescriptor descriptor;

    RoadTrafficDataSource(Road road, RoadNetworkDescriptor roadModel) {
        this.road = road;
        this.descriptor = roadModel;
    }

    public double getSpeed(final boolean forward, final double position, final SpeedUnits units) {
        final double speedMps = descriptor.getRoadSpeed(road, forward, position);
        // Meters per second are returned as they are, with no conversion call.
        if (units == SpeedUnits.MPS) {
            return speedMps;
        }
        return SpeedUnits.MPS.convertTo(speedMps, units);
    }

    @Override
    public double averageSpeed(final boolean forward, final double windowDistance, final SpeedUnits units) {
        // The window distance goes straight to getSpeed as a position along the road, so this
        // returns the descriptor's speed at that position.
        return getSpeed(forward, windowDistance, units);
    }

    @Override
    public List<Agent> getCars(boolean forward) {
        return descriptor.getRoadCars(road, forward);
    }

    @Override
    public int nCars(boolean forward) {
        return descriptor.countRoadCars(road, forward);
    }

    @Override
    public int nCars(boolean forward, int laneIndex) {
        return descriptor.countLaneCars(road, forward, laneIndex);
    }

    @Override
    public int queueSize(boolean forward, int laneIndex, int maxCarsCount, double queueCheckSpeedMPS) {
        return descriptor.getQueueSize(road, forward, laneIndex, maxCarsCount, queueCheckSpeedMPS);
    }

    private static final long serialVersionUID = 1L;
}
