/*
 * Builds small models from the shared helpers: a source on a start line, goTo blocks on target
 * lines, and a sink recording who leaves. Through them it checks stairs between two levels with a
 * set or default delay, the choice and ride of an escalator, and speed-limited areas before the
 * stairs. It also covers group assembly, formation change and disassembly, and an area restricted
 * to one pedestrian at a time. The times asserted come from walking 1.2 m/s over the lengths in
 * meters given to PedTestModel.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.AreaAccessRestrictionType;
import com.miremex.engine.markup.EscalatorGroup;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.markup.TargetLine;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PedChangeLevel, PedEscalator, the group blocks (assemble, change formation, disassemble) and PedAreaDescriptor. */
class LevelsGroupsAreasTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own model and
	 * its own list of leavers.
	 */
	private final PedTestModel model = new PedTestModel();
	private final List<Agent> left = new ArrayList<>();
	/**
	 * Set by stairsUp, which the tests using it call before reading it.
	 */
	private Level upper;

	private PedSource<Agent> source(TargetLine start) {
		PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		// Manual arrivals, so pedestrians appear only when a test calls inject.
		source.arrivalType = PedConstants.ArrivalType.MANUAL;
		return source;
	}

	private PedGoTo<Agent> goTo(TargetLine target) {
		return model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return target;
			}
		});
	}

	private PedSink<Agent> sink() {
		return model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				left.add(ped);
			}
		});
	}

	/** Stairs at x = 18 taking {@code seconds} (NaN: the default) up to {@link #upper}, where the pedestrian walks to x = 2. */
	private PedChangeLevel<Agent> stairsUp(double seconds) {
		TargetLine start = PedTestModel.line(2, 2, 8), stairs = PedTestModel.line(18, 2, 8);
		model.hall(20, 10, start, stairs);
		upper = new Level(model, "upper", ShapeDrawMode.SHAPE_DRAW_2D, 30, true, true);
		TargetLine arrival = PedTestModel.line(18, 2, 8), end = PedTestModel.line(2, 2, 8);
		upper.addAll(PedTestModel.wall(0, 0, 20, 0), PedTestModel.wall(20, 0, 20, 10), PedTestModel.wall(20, 10, 0, 10),
				PedTestModel.wall(0, 10, 0, 0), arrival, end);
		upper.initialize();
		PedSource<Agent> source = source(start);
		PedGoTo<Agent> toStairs = goTo(stairs);
		PedChangeLevel<Agent> change = model.add(new PedChangeLevel<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return arrival;
			}

			@Override
			public double delayTime(Agent ped) {
				// NaN leaves the block's own default delay in place, as the default-delay test
				// needs.
				return Double.isNaN(seconds) ? super.delayTime(ped) : seconds;
			}
		});
		PedGoTo<Agent> toEnd = goTo(end);
		PedSink<Agent> sink = sink();
		model.build();
		source.out.connect(toStairs.in);
		toStairs.out.connect(change.in);
		change.out.connect(toEnd.in);
		toEnd.out.connect(sink.in);
		model.startBlocks();
		source.inject(1);
		return change;
	}

	@Test
	void pedestriansChangeToTheOtherLevelAndWalkOnThere() {
		PedChangeLevel<Agent> change = stairsUp(10);
		// 16 m at 1.2 m/s is about 13.3 s, then 10 s on the stairs, so at 20 s the pedestrian is
		// still changing level.
		model.runTo(20);
		// 16 m to the stairs, 10 s on them: it is on its way up, on no level's grid
		assertEquals(1, change.size());
		assertEquals(0, model.settings.size());
		model.runTo(50);
		assertEquals(1, left.size());
		assertSame(upper, left.get(0).getLevel());
		assertEquals(2, left.get(0).getX() / PedTestModel.PX, 0.3);
	}

	@Test
	void aChangeOfLevelWithTheDefaultDelayTakesThePedestrianUpAtOnce() {
		PedChangeLevel<Agent> change = stairsUp(Double.NaN);
		double[] upAt = {Double.NaN};
		// Polls every 0.1 s and keeps the first time the tracked pedestrian is on the upper level.
		model.every(0.1, 40, () -> {
			if (Double.isNaN(upAt[0]) && model.settings.getAgentTracker().iterator().hasNext()
					&& model.settings.getAgentTracker().iterator().next().getLevel() == upper) {
				upAt[0] = model.engine.time();
			}
		});
		model.runTo(40);
		// 16 m to the stairs (about 14 s), then on the upper level at once, and 16 m back on it
		assertEquals(1, left.size());
		assertSame(upper, left.get(0).getLevel());
		assertEquals(2, left.get(0).getX() / PedTestModel.PX, 0.3);
		assertEquals(0, change.size());
		// 16 / 1.2 is about 13.3 s, so the move up must come within about 15.3 s, which leaves no
		// room for a stairs delay.
		assertTrue(upAt[0] < 16 / 1.2 + 2, "up at " + upAt[0]);
	}

	@Test
	void pedestriansRideTheClosestEscalatorUpAndWalkOnThere() {
		TargetLine start = PedTestModel.line(2, 7, 8);
		Level upper = new Level(model, "upper", ShapeDrawMode.SHAPE_DRAW_2D, 30, true, true);
		// two escalators 6 m long on the ground, 3 m up (6.7 m), 1 m wide, at 0.5 m/s: 13.4 s a ride
		EscalatorGroup escalators = new EscalatorGroup(upper, 10, 0.5);
		// In pixels, the escalators run from x = 10 to 16 m, at y = 2 m and y = 8 m; the start
		// line covers y = 7 to 8 m, so the escalator at y = 8 m is nearer.
		escalators.addEscalator(100, 20, 160, 20);
		escalators.addEscalator(100, 80, 160, 80);
		model.hall(20, 10, start, escalators);
		TargetLine end = PedTestModel.line(2, 2, 8);
		upper.addAll(PedTestModel.wall(0, 0, 20, 0), PedTestModel.wall(20, 0, 20, 10), PedTestModel.wall(20, 10, 0, 10),
				PedTestModel.wall(0, 10, 0, 0), end);
		upper.initialize();
		PedSource<Agent> source = source(start);
		List<Double> steppedOff = new ArrayList<>();
		PedEscalator<Agent> escalator = model.add(new PedEscalator<Agent>(model.engine, model, null) {
			@Override
			public void onExit(Agent ped) {
				// Records the time, then x and y in meters, in that order; the assertions below
				// index that list.
				steppedOff.addAll(List.of(time(), ped.getX() / PedTestModel.PX, ped.getY() / PedTestModel.PX));
			}
		});
		escalator.escalators = escalators;
		PedGoTo<Agent> toEnd = goTo(end);
		PedSink<Agent> sink = sink();
		model.build();
		source.out.connect(escalator.in);
		escalator.out.connect(toEnd.in);
		toEnd.out.connect(sink.in);
		model.startBlocks();
		source.inject(1);
		model.runTo(12);
		// 8 m to the nearer escalator, then on it: on no level's grid
		assertEquals(1, escalator.size());
		assertEquals(0, model.settings.size());
		model.runTo(60);
		assertEquals(1, left.size());
		assertSame(upper, left.get(0).getLevel());
		// stepped off the escalator at y = 8 on the upper level, after its walk and ride
		assertEquals(List.of(16.0, 8.0), steppedOff.subList(1, 3));
		// 8 / 1.2 is about 6.7 s of walking and 13.4 s of riding, so stepping off comes between
		// about 20.1 s and 25.1 s.
		assertTrue(steppedOff.get(0) > 8 / 1.2 + 13.4 && steppedOff.get(0) < 8 / 1.2 + 13.4 + 5, steppedOff.toString());
	}

	@Test
	void aPedestrianLeavingASlowAreaUpTheStairsWalksOnAtTheUpperHeightAndFullSpeed() {
		// In pixels, the area spans x = 15 to 20 m over the full hall width, so the walk to the
		// stairs at x = 18 m crosses it.
		RectangularNode<Agent> slow = new RectangularNode<>(150, 0, 50, 100);
		slow.setSpeedRestricted(true);
		slow.setMaxSpeed(0.3, SpeedUnits.MPS);
		model.level.addAll(slow);
		stairsUp(Double.NaN);
		double[] z = {Double.NaN};
		// Keeps the last z seen, which at the end is the height of the level the pedestrian left
		// from.
		model.every(0.1, 45, () -> model.settings.getAgentTracker().forEach(ped -> z[0] = ped.getZ()));
		model.runTo(45);
		// 13 m, 3 m at 0.3 m/s in the area, up at once, 16 m at 1.2 m/s: about 35 s
		assertEquals(1, left.size());
		// 30 is the upper level's height, so the pedestrian left the slow area behind and walked
		// on up there.
		assertEquals(30, z[0], 1e-9);
	}

	@Test
	void groupsAreAssembledByTheirSizeChangeFormationAndLeaveTogetherWhenDisassembled() {
		TargetLine start = PedTestModel.line(2, 2, 8), end = PedTestModel.line(18, 2, 8);
		model.hall(20, 10, start, end);
		PedSource<Agent> source = source(start);
		PedGroupAssemble<Agent> assemble = model.add(new PedGroupAssemble<Agent>(model.engine, model, null) {
			@Override
			public int groupSize(Agent leader) {
				return 2;
			}
		});
		PedGroupChangeFormation<Agent> formation = model.add(new PedGroupChangeFormation<Agent>(model.engine, model, null) {
			@Override
			public PedConstants.GroupFormation groupFormation(Agent leader) {
				return PedConstants.GroupFormation.CHAIN;
			}
		});
		List<PedConstants.GroupFormation> formations = new ArrayList<>();
		PedGoTo<Agent> goTo = model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return end;
			}

			@Override
			public void onEnter(Agent ped) {
				formations.add(PedAgentAccess.getGroup(ped).getFormation());
			}
		});
		PedGroupDisassemble<Agent> disassemble = model.add(new PedGroupDisassemble<Agent>(model.engine, model, null));
		PedSink<Agent> sink = sink();
		model.build();
		source.out.connect(assemble.in);
		assemble.out.connect(formation.in);
		formation.out.connect(goTo.in);
		goTo.out.connect(disassemble.in);
		disassemble.out.connect(sink.in);
		model.startBlocks();
		source.inject(3);
		model.runTo(1);
		// two have made a group and walk; the third waits for a partner
		assertEquals(2, assemble.countGroups());
		assertEquals(1, assemble.delay.size());
		// One entry for each pedestrian entering goTo, each one read from its group's formation.
		assertEquals(List.of(PedConstants.GroupFormation.CHAIN, PedConstants.GroupFormation.CHAIN), formations);
		// A fourth pedestrian gives the waiting one a partner.
		source.inject(1);
		model.runTo(40);
		assertEquals(4, left.size());
		assertEquals(2, disassemble.countGroups());
		// Disassembly must leave no group registered with the manager.
		assertTrue(model.settings.getGroupManager().getGroups().isEmpty());
	}

	@Test
	void anAreaWithACapacityOfOneLetsInOnePedestrianAtATimeTheOthersWait() {
		TargetLine start = PedTestModel.line(2, 1, 3), end = PedTestModel.line(18, 1, 3);
		// In pixels, the room spans x = 8 to 12 m across the whole 4 m hall, so every pedestrian
		// has to pass through it.
		RectangularNode<Agent> room = new RectangularNode<>(80, 0, 40, 40);
		model.hall(20, 4, start, end, room);
		PedAreaDescriptor<Agent> descriptor = model.add(new PedAreaDescriptor<Agent>(model.engine, model, null));
		descriptor.area = room;
		descriptor.restrictAccess = true;
		descriptor.restrictionType = AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_CAPACITY;
		descriptor.capacity = 1;
		PedSource<Agent> source = source(start);
		PedGoTo<Agent> goTo = goTo(end);
		PedSink<Agent> sink = sink();
		model.build();
		source.out.connect(goTo.in);
		goTo.out.connect(sink.in);
		model.startBlocks();
		int[] most = {0};
		// Tracks the most pedestrians seen inside the room at any poll.
		model.every(0.1, 60, () -> most[0] = Math.max(most[0], descriptor.size()));
		source.inject(3);
		model.runTo(60);
		assertEquals(3, left.size());
		assertEquals(1, most[0]);
		// With three arriving together, at least one must have been turned away from the room.
		assertTrue(descriptor.countRefusals() >= 1, "refusals " + descriptor.countRefusals());
	}
}
