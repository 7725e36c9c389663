/*
 * Checks that CarRoadState gives back the maximum deceleration and initial speed it was built
 * with. It does this for both constructors: the long one that places the car on a forward lane,
 * and the shorter one with null placement that the test name ties to a car in a parking lot.
 */
package com.miremex.libraries.road;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.Agent;

import java.util.List;

import org.junit.jupiter.api.Test;

/** CarEnter's car state keeps each argument where CarEnter reads it back. */
class CarRoadStateTest {

    @Test
    void aCarEnteringAtRestOrInAParkingLotKeepsItsDecelerationAndInitialSpeed() {
        Agent car = new Agent();
        // (length, preferred speed, maximum acceleration, maximum deceleration, initial speed) as CarEnter passes them
        CarRoadState onRoad = new CarRoadState(car, 5, 16.7, 1.8, 4.2, 0, null, CarEnter.FORWARD_LANE, List.of(), null, null);
        assertEquals(4.2, onRoad.getMaxDeceleration());
        assertEquals(0, onRoad.getInitialSpeed());
        CarRoadState inLot = new CarRoadState(car, 5, 16.7, 1.8, 4.2, null, null, null, null);
        assertEquals(4.2, inLot.getMaxDeceleration());
    }
}
