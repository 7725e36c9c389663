// Stand-in for the simulation engine (host): a stop line across the lanes of one side of a road.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;

/**
 * A plain stop line (cars stop at it when its traffic light shows red or yellow), or a yield sign,
 * a speed limit sign or an end-of-speed-limit sign. {@link #onCarPassed} is the model's action for
 * a car passing it.
 */
public class StopLine<T extends Agent> extends AbstractRoadSidePart {
    private boolean yieldSign;
    private boolean endOfSpeedLimitSign;
    private double speedLimit = Double.POSITIVE_INFINITY;
    private TrafficLight trafficLight;

    public StopLine(Road road, double offset, boolean forwardSide) {
        super(road, offset, 0, forwardSide);
    }

    public boolean isYieldSign() {
        return yieldSign;
    }

    public boolean isSpeedLimitSign() {
        return speedLimit < Double.POSITIVE_INFINITY;
    }

    public double getSpeedLimit(SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(speedLimit, units);
    }

    public boolean isEndOfSpeedLimitSign() {
        return endOfSpeedLimitSign;
    }

    /** The traffic light that gives this line its signal, or null. */
    public TrafficLight getTrafficLight() {
        return trafficLight;
    }

    void setTrafficLight_xjal(TrafficLight trafficLight) {
        this.trafficLight = trafficLight;
    }

    /** The model's action when {@code car} passes the line in lane {@code laneIndex}. */
    public void onCarPassed(T car, int laneIndex) {
    }
}
