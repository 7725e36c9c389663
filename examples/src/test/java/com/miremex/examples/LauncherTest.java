package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LauncherTest {

    private static String run(String model, Map<String, String> parameters) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher.run(model, parameters, new PrintStream(out, true));
        return out.toString();
    }

    @Test
    void modulesModelFindsPathAroundWallAndCountsDensity() {
        String report = run("modules", Map.of("wallX1", "20", "wallY1", "8", "wallX2", "20", "wallY2", "30", "agents", "3"));
        // From (10, 20) to (30, 20) the way passes the wall's lower end at (20, 30), so it is longer than 20 m.
        assertTrue(report.contains("path: (10.00, 20.00) "), report);
        double length = Double.parseDouble(report.replaceAll("(?s).*length ([0-9.]+) m.*", "$1"));
        assertTrue(length > 2 * Math.hypot(10, 10) && length < 30, report);
        assertTrue(report.lines().filter(l -> l.startsWith("agent at")).count() == 3, report);
    }

    @Test
    void processModelingModelServesCustomersWithItsClerks() {
        String report = run("processmodeling", Map.of("agents", "10", "interarrival", "1", "serviceTime", "4", "units", "1",
                "queueCapacity", "20", "queueTimeout", "10", "probability", "1", "maintenanceEvery", "1000"));
        // Customers arrive at 0..9 s; one clerk serves each for 4 s, one customer waits in Seize and
        // the rest in the queue, which they leave after 10 s: those arriving at 0-4 s and at 7 s
        // (taken from the queue at 16 s) are served, by 24 s; those arriving at 5, 6, 8 and 9 s give up.
        assertTrue(report.contains("arrived 10, in queue 0, in service 0"), report);
        assertTrue(report.contains("queue: left after timeout 4"), report);
        assertTrue(report.contains("exit A 6, exit B 0"), report);
        assertTrue(report.contains("clerks: 0 busy, 1 idle, utilization 0.240"), report);
        assertTrue(report.contains("time in system: 6 measured, mean 11.17 s (A)"), report);
    }
}
