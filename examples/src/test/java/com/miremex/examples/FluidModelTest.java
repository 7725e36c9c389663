/*
 * Runs the fluid example once through LauncherTest.run and checks its report for the stop time,
 * the licence-check refusal, and the constraints and tank figures printed for the fluid line.
 */
package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FluidModelTest {

    @Test
    void fluidModelSetsUpTheLinesRatesUntilTheLicenceCheckRefusesTheFirstSolve() {
        String report = LauncherTest.run("fluid", Map.of("rate", "3", "valveRate", "2.5", "fraction2", "3", "factor", "4",
                "capacity", "15", "tankRate", "0.5", "mixAmount1", "4", "mixAmount2", "1"));
        // The run stops at time 0, when the first solve is refused.
        assertTrue(report.contains("model fluid stopped at time 0.0"), report);
        assertTrue(report.contains("licence check refused at time 0: "), report);
        // The whole fluid line is one group: the source's and the valve's limits, the split's 1 : 3
        // and the conversion by 4 are among its constraints.
        assertTrue(report.matches("(?s).*\\d+: r\\d+ <= 3\\.0\n.*"), report);
        assertTrue(report.matches("(?s).*\\d+: r\\d+ <= 2\\.5\n.*"), report);
        assertTrue(report.matches("(?s).*\\d+: r\\d+/1\\.0 = r\\d+/3\\.0\n.*"), report);
        assertTrue(report.matches("(?s).*\\d+: r\\d+/1\\.0 = r\\d+/4\\.0\n.*"), report);
        // the process tank empties at up to tankRate
        assertTrue(report.contains("processTank - ProcessTank\n") && report.contains("Maximum output rate = 0.5 m3/s\n  Capacity = 15 m3"), report);
        // mixAmount1 4 plus mixAmount2 1 make the total of 5 m3.
        assertTrue(report.contains("Total amount = 5 m3\n    1: 4 m3"), report);
    }
}
