/*
 * Runs example models by name through Launcher and checks lines of the report they print. run() is
 * the shared helper, also used by the other example tests: it collects everything Launcher prints
 * into a string. Each test picks its parameters so that the expected figures can be worked out by
 * hand, as the comments by the assertions show.
 */
package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    static String run(String model, Map<String, String> parameters) {
        // The PrintStream flushes on each println into an in-memory buffer; toString turns the
        // bytes back into text with the platform's default charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher.run(model, parameters, new PrintStream(out, true));
        return out.toString();
    }

    @Test
    void modulesModelFindsPathAroundWallAndAreaAndCountsDensity() {
        String report = run("modules", Map.of("wallX1", "20", "wallY1", "8", "wallX2", "20", "wallY2", "30",
                "areaX", "24", "areaY", "16", "areaWidth", "4", "areaHeight", "8", "agents", "3"));
        // The network path from (10, 20) to (30, 20) crosses the area between x = 24 and 28.
        assertTrue(report.contains("network path: restricted area ENTER at 14.00 m EXIT at 18.00 m"), report);
        // Walking, the area closes the way round the wall's lower end, so it passes its upper end
        // (20, 8) and the area's corner (28, 16): at least 15.62 + 11.31 + 4.47 m.
        assertTrue(report.contains("path: (10.00, 20.00) "), report);
        // The leading greedy .* makes the match take the last "length ... m" in the report. If
        // there is none, the whole report is left and parseDouble throws.
        double length = Double.parseDouble(report.replaceAll("(?s).*length ([0-9.]+) m.*", "$1"));
        // The lower bound is 15.62 + 11.31 + 4.47 = 31.40 m; the walk may be longer, but it must
        // stay under 34 m.
        assertTrue(length > Math.hypot(10, 12) + Math.hypot(8, 8) + Math.hypot(2, 4) && length < 34, report);
        // One "agent at" line per agent: three for agents 3.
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
        // probability 1 sends all six served customers to exit A.
        assertTrue(report.contains("exit A 6, exit B 0"), report);
        // The clerk's break at 50 s (10 s) counts neither as busy nor as idle: 24 s busy of 90 s.
        assertTrue(report.contains("clerks: 0 busy, 1 idle, utilization 0.267"), report);
        assertTrue(report.contains("clerks: 0.0 s in maintenance, 10.0 s on break"), report);
        // Times in system of 4, 7, 10, 13, 16 and 17 s add up to 67 s, and 67 / 6 = 11.17 s.
        assertTrue(report.contains("time in system: 6 measured, mean 11.17 s (A)"), report);
    }

    @Test
    void processModelingModelCarriesOrdersOnPalletsIntoTheRack() {
        String report = run("processmodeling", Map.of("orders", "6", "dockOpens", "5", "batchSize", "2", "distance", "10",
                "palletSpeed", "1", "areaCapacity", "1", "putawayTime", "3", "shipAt", "50", "stopTime", "58"));
        // Parts come every 2 s, at 0 ... 10; those before 5 pass the dock at 5, the others at once, and
        // each is matched with its label printed in 1 s: pallets of two form at 6, 7 and 11. The forklift carries
        // each 10 m at 1 m/s and drives back: pallets at 6-16, 26-36, 46-56, back at 26, 46, 66.
        assertTrue(report.contains("orders: arrived 6, labels matched 6, dock blocked false"), report);
        assertTrue(report.contains("pallets: 3 carried, 0 parts waiting for a pallet, labels dropped off 6"), report);
        // busy from 6 to 58: 52 of 58 s
        assertTrue(report.contains("forklifts: 1 busy, 0 idle, 2 wrap-ups, utilization 0.897"), report);
        // one part at a time is put away for 3 s: 16-22, 36-42, 56-62
        assertTrue(report.contains("aisle: 1 inside, blocked true, 1 waiting to enter"), report);
        // the four parts stored by 42 are shipped at 50; the rack has 4 x 2 cells
        assertTrue(report.contains("stock: 0 waiting, rack 0 of 8 cells, shipped 4"), report);
    }

    @Test
    void pluginModelRegistersTheFolderModuleJarsAndStopClearsTheSharedInstance(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("lib/LevelSystem"));
        // The jar is an empty file; the test checks only that its URL is reported as registered.
        Files.write(folder.resolve("lib/LevelSystem/LevelSystem.jar"), new byte[0]);
        String report = run("plugin", Map.of("folder", folder.toString()));
        // The first registered entry is reported as not in the folder; the next is the jar's file
        // URL.
        assertTrue(report.contains("registered: (not in the folder)\nregistered: "
                + folder.resolve("lib/LevelSystem/LevelSystem.jar").toUri().toURL()), report);
        assertTrue(report.contains("shared instance after start: com.miremex.libraries.modules\nshared instance after stop: none"), report);
    }
}
