/*
 * Runs the pedestrian example with a 20 by 8 hall, 5 agents and rate 2, and checks from the report
 * text that the limit check refuses at time 0, so every count stays zero.
 */
package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PedestrianModelTest {

    @Test
    void pedestrianModelBuildsTheHallAndItsBlocksUntilTheLimitCheckRefusesTheirStart() {
        String report = LauncherTest.run("pedestrian", Map.of("length", "20", "width", "8", "agents", "5", "rate", "2"));
        assertTrue(report.contains("limit check: refused at time 0: "), report);
        // the settings start first and refuse: no block makes or moves pedestrians
        assertTrue(report.contains("arrived 0, walking 0, left up 0, left down 0"), report);
        assertTrue(report.contains("pedestrians in the hall: 0"), report);
    }
}
