/*
 * Runs the rail example through LauncherTest.run with three sets of settings and checks lines of
 * its report text. The first couples, decouples and runs a train through switch S onto B and out
 * of the yard. The second sends a train to a target offset, where it stops when the arrival's
 * limit check refuses. The third passes a 'decouple' of 0, which makes the library throw. The
 * report must name that exception as the end of the run and must not report a limit check refusal.
 */
package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RailModelTest {

    @Test
    void railModelCouplesDecouplesAndRunsTheTrainThroughTheSwitchOutOfTheYard() {
        String report = LauncherTest.run("rail", Map.of("cars", "3", "carLength", "15", "decouple", "2", "branch", "B"));
        // two trains of 3 cars of 15 m, the second behind the first (front at 90 m): 6 cars on A's 100 m
        assertTrue(report.contains("0.00 s  train 2 placed on A, front at 45.00 m; head car at (82.50, 0.00) m; density A 0.06, B 0.00"), report);
        // coupled, 2 cars decoupled and taken out: the 4 left (60 m) start 10 m before the switch
        assertTrue(report.contains("0.00 s  train moves off; head car at (82.50, 0.00) m; density A 0.04, B 0.00"), report);
        assertTrue(report.contains("0.00 s  2 decoupled car(s) taken out of the yard; head car at (82.50, 0.00) m; density A 0.04, B 0.00"), report);
        // 1 m/s2 to 10 m/s: the front passes the switch after 10 m, the rear after 70 m, the front
        // reaches B's end after 110 m
        assertTrue(report.contains("4.47 s  front at switch S (100.00, 0.00) m from A"), report);
        assertTrue(report.contains("4.47 s  front enters B; head car at (92.50, 0.00) m; density A 0.03, B 0.01"), report);
        // Reaching 10 m/s at 1 m/s2 takes 10 s and 50 m. So the first 10 m come at sqrt(2 x 10) =
        // 4.47 s, 70 m at 10 + 20 / 10 = 12 s, and 110 m at 10 + 60 / 10 = 16 s.
        assertTrue(report.contains("12.00 s  rear leaves A; head car at (152.50, 0.00) m; density A 0.00, B 0.04"), report);
        assertTrue(report.contains("16.00 s  leaves the yard at the end of B"), report);
        assertTrue(report.contains("route: A -> B"), report);
        assertTrue(report.contains("trains made 2, coupled 1, decoupled 1, taken out 1, moved 1, disposed of 2"), report);
    }

    @Test
    void railModelTrainToATargetIsStoppedThereByTheLimitCheck() {
        String report = LauncherTest.run("rail", Map.of("targetOffset", "50", "speed", "20"));
        // the route found runs through the switch onto C; the train brakes to stop 60 m on, at
        // 1 m/s2 up and down: at 2 sqrt(60) s, when the arrival's limit check refuses on the stand-in
        assertTrue(report.contains("route: A -> C"), report);
        // Speeding up and braking at 1 m/s2 over 60 m splits it into 30 m each. Each half takes
        // sqrt(2 x 30) = 7.75 s, so 15.49 s in all, and the peak of 7.75 m/s stays under the
        // 'speed' of 20.
        assertTrue(report.contains("model rail stopped at time 15.49"), report);
        assertTrue(report.contains("limit check refused at 15.49 s"), report);
        assertTrue(report.contains("moved 0, disposed of 1"), report);
    }

    @Test
    void railModelReportsALibraryInputErrorAsTheRunsEndNotAsTheLimitCheck() {
        String report = LauncherTest.run("rail", Map.of("decouple", "0"));
        // The report gives the exception's class and message as the reason the run ended, at the
        // time it was thrown.
        assertTrue(report.contains("run ended at 0.00 s by java.lang.RuntimeException: Cannot decouple 0 cars"), report);
        assertFalse(report.contains("limit check refused"), report);
    }
}
