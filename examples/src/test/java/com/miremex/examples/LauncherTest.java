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
}
