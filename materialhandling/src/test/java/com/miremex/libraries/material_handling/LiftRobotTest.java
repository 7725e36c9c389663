package com.miremex.libraries.material_handling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.LiftSelectionMode;
import com.miremex.engine.markup.RobotApproachType;
import com.miremex.engine.markup.RobotState;
import com.miremex.libraries.material_handling.LiftRobotTestSupport.Cell;
import com.miremex.libraries.material_handling.LiftRobotTestSupport.Ramp;
import com.miremex.libraries.material_handling.LiftRobotTestSupport.Shaft;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Lifts and robots. The lift's cabin moves by the library's executor events, which the licence
 * check refuses; the lift tests run behind it (LiftRobotTestSupport.runBehindCheck). The robot's
 * moves are timeouts of its controller.
 */
class LiftRobotTest {

    private static final double EPS = 1e-6;

    private static void assertTimes(List<Double> expected, List<Double> actual) {
        assertEquals(expected.size(), actual.size(), "times " + actual);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), actual.get(i), EPS, "times " + actual);
        }
    }

    private static Shaft ride(Shaft shaft) {
        shaft.begin();
        assertTrue(LiftRobotTestSupport.runBehindCheck(shaft, shaft.ride.getSettings().getEventExecutor(), 100) > 0);
        return shaft;
    }

    private static List<Integer> servedOrder(Shaft shaft) {
        List<Integer> order = new ArrayList<>();
        for (Agent agent : shaft.served) {
            order.add(shaft.made.indexOf(agent));
        }
        return order;
    }

    @Test
    void anAgentRidesTheLiftUpAndLeavesByTheGateOfTheUpperLevel() {
        Shaft shaft = ride(new Shaft());

        // 1 s to get on, 3 m at 1 m/s, 1 s to get off
        assertTimes(List.of(5.0), shaft.times("out"));
        Agent agent = shaft.made.get(0);
        assertSame(shaft.upper, agent.getLevel());
        assertEquals(shaft.px(8), agent.getX(), EPS);
        assertEquals(shaft.px(5), agent.getY(), EPS);
        assertEquals(shaft.px(3), agent.getZ(), EPS);
    }

    @Test
    void theLiftServesWaitingAgentsInTheOrderOfItsSelectionMode() {
        Shaft fifo = new Shaft();
        fifo.items = 3;
        ride(fifo);
        assertEquals(List.of(0, 1, 2), servedOrder(fifo));
        // after each ride the cabin comes down again (3 s) for the next agent
        assertTimes(List.of(5.0, 13.0, 21.0), fifo.times("out"));

        Shaft byPriority = new Shaft();
        byPriority.items = 3;
        byPriority.mode = LiftSelectionMode.LIFT_SELECTION_MODE_PRIORITY;
        byPriority.priorities = new double[] {1, 2, 3};
        ride(byPriority);
        assertEquals(List.of(0, 2, 1), servedOrder(byPriority));
    }

    @Test
    void aMoveWhoseSpeedRampEndsAsItReachesItsTargetEndsThere() {
        // from a standstill at 1 m/s2 up to 2 m/s: the 2 m are covered in 2 s, just as the ramp ends
        Ramp ramp = new Ramp().run(10);

        assertTimes(List.of(2.0), ramp.times("reached"));
        assertTimes(List.of(2.0), ramp.times("out"));
        assertEquals(1, ramp.sink.count());
    }

    @Test
    void aRobotPicksAnItemAndPutsItDownInItsOperationTime() {
        Cell cell = new Cell().run(100);

        assertTimes(List.of(6.0), cell.times("out"));
        Agent item = cell.made.get(0);
        assertEquals(0, item.getX(), EPS);
        assertEquals(cell.px(2), item.getY(), EPS);
        assertEquals(0, item.getZ(), EPS);
        assertEquals(RobotState.IDLE, cell.descriptor.getState());
        assertEquals(1, cell.descriptor.numberOfItemsProcessed());
        assertEquals(6, cell.descriptor.timeInState(RobotState.MOVING_TO_AGENT) + cell.descriptor.timeInState(RobotState.TRANSPORTING), EPS);
    }

    @Test
    void aRobotReachesPointsWithinItsArmAndOutsideItsBlockedZone() {
        Cell cell = new Cell().run(0);
        assertTrue(cell.descriptor.canReach(cell.px(2.5), 0, 0, RobotApproachType.ROBOT_APPROACH_TOP_SIDE));
        assertFalse(cell.descriptor.canReach(cell.px(3.5), 0, 0, RobotApproachType.ROBOT_APPROACH_TOP_SIDE));

        // the base may not turn to the directions within 45 degrees of +x
        Cell blocked = new Cell();
        blocked.blockedZone = new double[] {-Math.PI / 4, Math.PI / 4};
        blocked.fromX = 0;
        blocked.fromY = 2;
        blocked.toX = -2;
        blocked.toY = 0;
        blocked.run(0);
        assertFalse(blocked.descriptor.canReach(blocked.px(2.5), 0, 0, RobotApproachType.ROBOT_APPROACH_TOP_SIDE));
        assertTrue(blocked.descriptor.canReach(0, blocked.px(2.5), 0, RobotApproachType.ROBOT_APPROACH_TOP_SIDE));

        // an item that waits in the blocked zone is refused
        Cell refused = new Cell();
        refused.blockedZone = new double[] {-Math.PI / 4, Math.PI / 4};
        RuntimeException e = assertThrows(RuntimeException.class, () -> refused.run(100));
        assertTrue(e.getMessage().contains("blocked zone"), e.getMessage());
    }

    @Test
    void anItemBeyondTheRobotsReachIsRefusedAsOutOfReach() {
        Cell cell = new Cell();
        cell.fromX = 5;
        RuntimeException e = assertThrows(RuntimeException.class, () -> cell.run(100));
        assertTrue(e.getMessage().contains("Agent [" + cell.made.get(0).getId() + "] cannot be reached by the robot [" + cell.robot.getName()
                + "] because it is located beyond Maximum arm reach."), e.getMessage());
    }

    @Test
    void aRobotSharesItsOperationTimeAmongItsMovesByTheirLargestJointTurn() {
        RobotKinematics arm = new RobotKinematics(10, 15, 12, 3, 1, 2);
        RobotTrajectory trajectory = new RobotTrajectory(6, arm);
        trajectory.addSegment(RobotTrajectory.Stage.TO_AGENT, new double[] {1, 0.5, 0, 0, 0, 0});
        // the second move turns only the flange joint
        trajectory.addSegment(RobotTrajectory.Stage.TO_DESTINATION, new double[] {1, 0.5, 0, 0, 2, 0});
        trajectory.distributeDurations();

        assertFalse(trajectory.isDone());
        assertEquals(2, trajectory.getCurrentDuration(), EPS);
        trajectory.advance();
        assertEquals(4, trajectory.getCurrentDuration(), EPS);

        RobotTrajectory still = new RobotTrajectory(6, arm);
        still.addSegment(RobotTrajectory.Stage.MANUAL, new double[6]);
        still.distributeDurations();
        assertTrue(still.isDone());
    }

    @Test
    void aRobotTakesQueuedItemsOneAtATimeAndGoesHomeOnlyWhenNoneWaits() {
        Cell cell = new Cell();
        cell.items = 2;
        cell.after = ProcessByRobot.AFTER_OPERATION_MOVE_TO_INITIAL_POSITION;
        cell.postprocessTime = 3;
        cell.run(100);

        assertTimes(List.of(0.0, 1.0), cell.times("in"));
        assertTimes(List.of(6.0, 12.0), cell.times("out"));
        assertEquals(RobotState.IDLE, cell.descriptor.getState());
        assertEquals(3, cell.descriptor.timeInState(RobotState.MOVING_HOME), EPS);
        assertEquals(2, cell.descriptor.numberOfItemsProcessed());
    }
}
