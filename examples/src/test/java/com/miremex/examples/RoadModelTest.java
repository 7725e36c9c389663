/*
 * Runs the road example with 4 cars, one lane and green and red times of 15 and 25. It checks that
 * the simulation time check refuses at 0.00 s, so no car enters from the road or the parking lot.
 */
package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RoadModelTest {

    @Test
    void roadModelBuildsItsNetworkAndBlocksAndPrintsTheRefusalOfTheTimeCheck() {
        String report = LauncherTest.run("road", Map.of("cars", "4", "lanes", "1", "green", "15", "red", "25"));
        // the blocks start at the first event, where the simulation time check refuses on the
        // stand-in engine: no car is made
        assertTrue(report.contains("model road stopped at time 0.0\n"), report);
        assertTrue(report.contains("cars entered: from the road 0, from the parking lot 0"), report);
        assertTrue(report.contains("simulation time check refused at 0.00 s"), report);
    }
}
