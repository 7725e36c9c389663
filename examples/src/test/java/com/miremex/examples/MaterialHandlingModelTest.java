/*
 * Runs the material handling example with parameters that each bring one part of it to its first
 * event: the conveyor, the transporter fleet, the lift and robot, or the rack. It then checks the
 * report lines printed up to the licence-check refusal at time 0. One test makes Convey throw
 * instead and checks that this is reported as an ordinary run end, not as a refusal.
 */
package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MaterialHandlingModelTest {

    @Test
    void materialHandlingModelPutsTheFirstItemOnItsConveyorAndPrintsTheRefusalOfTheLicenceCheck() {
        String report = LauncherTest.run("materialhandling", Map.of("lengthA", "12", "target", "7", "transporters", "0"));
        // the first item enters A at its start; its first conveyor event runs on the event
        // executor, whose licence check refuses on the stand-in engine
        assertTrue(report.contains("model materialhandling stopped at time 0.0\n"), report);
        // The target 7 m lies on B, past its station at 4 to 6 m.
        assertTrue(report.contains("0.00  item 1 on conveyor A, its front at 0.00 m, conveyed to 7.00 m on B"), report);
        assertTrue(report.contains("items: 1 made, 1 in Convey, 0 taken off"), report);
        assertTrue(report.contains("licence check: refused at time 0.0"), report);
    }

    @Test
    void materialHandlingModelSaysARunEndedByAnotherErrorIsNoRefusalOfTheLicenceCheck() {
        // the target lies inside B's station (4-6 m): Convey refuses it before the first conveyor event
        String report = LauncherTest.run("materialhandling", Map.of("target", "6", "transporters", "0"));
        // After the exception's class name comes its message, as the exception's toString gives
        // it.
        assertTrue(report.contains("run ended at time 0.0 by java.lang.RuntimeException: Sorry, you can not specify target location inside conveyor station."), report);
        // No licence-check line of any kind may appear, so the two endings stay apart in the
        // report.
        assertFalse(report.contains("licence check"), report);
    }

    @Test
    void materialHandlingModelPlacesTheFleetAtHomeAndTheFirstLoadSeizesTheNearestTransporter() {
        String report = LauncherTest.run("materialhandling", Map.of("transporters", "3", "aisle", "15"));
        // three homes in the 4 m depot; the first load, at the pickup point 15 m on, seizes the
        // transporter nearest to it before the licence check refuses the first executor event
        assertTrue(report.contains("0.00  transporter 3 at home (-3.00, -9.00) m"), report);
        assertTrue(report.contains("0.00  load 8 at the pickup point seized transporter 2, 16.03 m away"), report);
        assertTrue(report.contains("transporters: 3 path-guided at 1.00 m/s; pickup point 15.0 m from the depot, drop-off 10.0 m on"), report);
        assertTrue(report.contains("loads: 1 made, 1 waiting or carried, 0 delivered"), report);
        assertTrue(report.contains("licence check: refused at time 0.0"), report);
        // A second run with the same three transporters switches navigation to free space.
        String freeSpace = LauncherTest.run("materialhandling", Map.of("transporters", "3", "navigation", "freeSpace"));
        assertTrue(freeSpace.contains("transporters: 3 in free space at 1.00 m/s"), freeSpace);
        // In free space each transporter's state and position are listed; transporter 2 is
        // expected idle at (-1.00, -11.00) m.
        assertTrue(freeSpace.contains("transporter 2: IDLE at (-1.00, -11.00) m"), freeSpace);
    }

    @Test
    void materialHandlingModelHandsAnAgentToTheLiftAndAnItemToTheRobotBeforeTheRefusal() {
        String report = LauncherTest.run("materialhandling", Map.of("robotItems", "2", "operationTime", "8"));
        // the lift's and the robot's first arrivals come before the first executor event: the agent
        // waits at the lift's ground door (the cabin's moves run on the executor), and the robot
        // (its own timeouts) has set off for the first item when the licence check refuses
        assertTrue(report.matches("(?s).*0\\.00  agent \\d+ at the lift's ground door.*"), report);
        assertTrue(report.matches("(?s).*0\\.00  item \\d+ waits for the robot.*"), report);
        assertTrue(report.contains("lift: 1 agents came, 0 left by the gate"), report);
        assertTrue(report.contains("robot: 1 items came, 0 put down; robot MOVING_TO_AGENT, 0 processed"), report);
        assertTrue(report.contains("licence check: refused at time 0.0"), report);
    }

    @Test
    void materialHandlingModelGivesTheFirstRackItemTheFirstCellBeforeTheRefusal() {
        String report = LauncherTest.run("materialhandling", Map.of("bays", "2", "shelves", "3"));
        // the rack's first arrival comes before the first executor event: Store has chosen its cell
        // (the first bay with a free cell, its lowest shelf) and sent it there
        assertTrue(report.matches("(?s).*0\\.00  item \\d+ to bay 0, shelf 0\n.*"), report);
        // Nothing is stored yet: the item has only been sent to its cell when the refusal comes.
        assertTrue(report.contains("rack: 1 items came, 0 stored, 0 in the rack, 0 taken out; crane: 0 set down"), report);
        assertTrue(report.contains("licence check: refused at time 0.0"), report);
    }
}
