package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MaterialHandlingModelTest {

    @Test
    void materialHandlingModelPutsTheFirstItemOnItsConveyorAndPrintsTheRefusalOfTheLicenceCheck() {
        String report = LauncherTest.run("materialhandling", Map.of("lengthA", "12", "target", "7"));
        // the first item enters A at its start; its first conveyor event runs on the event
        // executor, whose licence check refuses on the stand-in engine
        assertTrue(report.contains("model materialhandling stopped at time 0.0\n"), report);
        assertTrue(report.contains("0.00  item 1 on conveyor A, its front at 0.00 m, conveyed to 7.00 m on B"), report);
        assertTrue(report.contains("items: 1 made, 1 in Convey, 0 taken off"), report);
        assertTrue(report.contains("licence check: refused at time 0.0"), report);
    }
}
