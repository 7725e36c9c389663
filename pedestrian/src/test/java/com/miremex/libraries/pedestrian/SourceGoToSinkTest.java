/*
 * Runs pedestrians end to end through the entry, walking and exit blocks and checks their paths,
 * times and final cleanup. Each test builds its own PedTestModel and hall from markup in pixels at
 * ten per meter. Blocks are then added, build is called, ports are connected and the blocks
 * started. Periodic callbacks set with model.every sample agent positions during the run.
 * Assertions then compare the recorded samples and sink entries with the geometry.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Pathway;
import com.miremex.engine.markup.TargetLine;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Sink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Pedestrians made by PedSource (or PedEnter), walking with PedGoTo, leaving through PedSink (PedExit). */
class SourceGoToSinkTest {

	/**
	 * Adds a PedGoTo whose every pedestrian heads for the same target line.
	 */
	private static PedGoTo<Agent> goTo(PedTestModel model, TargetLine target) {
		return model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return target;
			}
		});
	}

	@Test
	void pedestriansWalkFromTheSourceLineRoundTheWallToTheTargetLineAndLeave() {
		PedTestModel model = new PedTestModel();
		TargetLine start = PedTestModel.line(2, 2, 8);
		TargetLine end = PedTestModel.line(18, 2, 8);
		// a wall from the bottom up to y = 6 at x = 10: the way is round its upper end
		model.hall(20, 10, PedTestModel.wall(10, 0, 10, 6), start, end);
		PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.INTERARRIVAL_TIME;
		source.limitArrivals = true;
		// The source stops after three arrivals, so the counts at 40 s are exact.
		source.maxArrivals = 3;
		PedGoTo<Agent> goTo = goTo(model, end);
		// LinkedHashMap keeps sink order, so the i-th value is the i-th pedestrian to leave.
		Map<Agent, Double> left = new LinkedHashMap<>();
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				left.put(ped, time());
			}
		});
		model.build();
		source.out.connect(goTo.in);
		goTo.out.connect(sink.in);
		model.startBlocks();
		List<String> crossings = new ArrayList<>();
		model.every(0.1, 40, () -> {
			for (Agent ped : model.settings.getAgentTracker()) {
				// 100 px is the wall's x = 10 m and 60 px its top at 6 m, so any pedestrian within
				// 0.3 m of the wall below its top counts as passing through it.
				if (Math.abs(ped.getX() - 100) < 3 && ped.getY() < 60) {
					crossings.add(ped + " at " + ped.getY());
				}
			}
		});
		model.runTo(40);
		assertEquals(3, source.countPeds());
		assertEquals(3, sink.countPeds());
		assertEquals(0, goTo.size());
		assertTrue(crossings.isEmpty(), crossings.toString());
		// from x = 2 to 18 round (10, 6): at least 16 m at 1.2 m/s, at most a few seconds more
		int i = 0;
		for (double time : left.values()) {
			// Subtracting i gives walk time, assuming one arrival per second; 16 / 1.2 is about
			// 13.3 s.
			assertTrue(time - i > 16 / 1.2 && time - i < 20, "left at " + time);
			i++;
		}
		// Zero means every pedestrian was removed from the simulation once it reached the sink.
		assertEquals(0, model.settings.size());
	}

	@Test
	void pedestriansFollowingARouteWalkItsSegmentsInOrder() {
		PedTestModel model = new PedTestModel();
		TargetLine start = PedTestModel.line(2, 8, 9);
		// an L-shaped pathway: up from (4, 8) to (4, 2), then right to (16, 2)
		Pathway route = new Pathway();
		// Segment coordinates are pixels with z = 0: (40, 80) to (40, 20) is (4, 8) to (4, 2) m.
		route.addSegment(new MarkupSegmentLine(40, 80, 0, 40, 20, 0));
		route.addSegment(new MarkupSegmentLine(40, 20, 0, 160, 20, 0));
		model.hall(20, 10, start, route);
		PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.MANUAL;
		PedGoTo<Agent> goTo = model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public com.miremex.engine.markup.Pathway route(Agent ped) {
				return route;
			}
		});
		goTo.mode = PedGoTo.MODE_FOLLOW_ROUTE;
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null));
		model.build();
		source.out.connect(goTo.in);
		goTo.out.connect(sink.in);
		model.startBlocks();
		double[] reached = {Double.NaN, Double.NaN};
		model.every(0.1, 30, () -> {
			for (Agent ped : model.settings.getAgentTracker()) {
				double x = ped.getX() / PedTestModel.PX, y = ped.getY() / PedTestModel.PX;
				// Each time is recorded only once, at the first sample that finds a pedestrian on
				// that segment's band of 0.4 m.
				if (Double.isNaN(reached[0]) && Math.abs(x - 4) < 0.4 && y >= 2 && y <= 8) {
					reached[0] = model.time();
				}
				if (Double.isNaN(reached[1]) && Math.abs(y - 2) < 0.4 && x >= 4 && x <= 16) {
					reached[1] = model.time();
				}
			}
		});
		source.inject(1);
		model.runTo(30);
		assertEquals(1, sink.countPeds());
		// the pedestrian walks to the route's first segment, then on to a point of its last one
		assertTrue(reached[0] < reached[1], "first segment at " + reached[0] + ", last at " + reached[1]);
	}

	@Test
	void pedestriansFollowingARouteRoundAWallPassEachSegmentToItsEnd() {
		PedTestModel model = new PedTestModel();
		TargetLine start = PedTestModel.line(2, 1, 3);
		// a wall at x = 8 up to y = 7; a U-shaped route round it: up from (4, 2) to (4, 8), right to
		// (13, 8), down to (13, 2)
		Pathway route = new Pathway();
		route.addSegment(new MarkupSegmentLine(40, 20, 0, 40, 80, 0));
		route.addSegment(new MarkupSegmentLine(40, 80, 0, 130, 80, 0));
		route.addSegment(new MarkupSegmentLine(130, 80, 0, 130, 20, 0));
		model.hall(20, 10, PedTestModel.wall(8, 0, 8, 7), start, route);
		PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.MANUAL;
		PedGoTo<Agent> goTo = model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public Pathway route(Agent ped) {
				return route;
			}
		});
		goTo.mode = PedGoTo.MODE_FOLLOW_ROUTE;
		Map<Agent, Double> left = new LinkedHashMap<>();
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				left.put(ped, ped.getX() / PedTestModel.PX);
			}
		});
		model.build();
		source.out.connect(goTo.in);
		goTo.out.connect(sink.in);
		model.startBlocks();
		Map<Agent, Double> nearest = new LinkedHashMap<>();
		model.every(0.1, 60, () -> {
			for (Agent ped : model.settings.getAgentTracker()) {
				// Keeps for each pedestrian its least distance to the corner (13, 8) m over all
				// samples.
				double d = Math.hypot(ped.getX() / PedTestModel.PX - 13, ped.getY() / PedTestModel.PX - 8);
				nearest.merge(ped, d, Math::min);
			}
		});
		source.inject(2);
		model.runTo(60);
		// each walked along the top segment round the corner (13, 8) and left at the route's last segment
		assertEquals(2, left.size());
		assertTrue(nearest.values().stream().allMatch(d -> d < 1), nearest.toString());
		// The sink stores x in meters, so leaving near 13 means the pedestrian was on the last,
		// vertical segment.
		assertTrue(left.values().stream().allMatch(x -> Math.abs(x - 13) < 0.6), left.toString());
	}

	@Test
	void pedEnterMakesFlowchartAgentsPedestriansAndPedExitLetsThemGoOnWhereTheyStand() {
		PedTestModel model = new PedTestModel();
		TargetLine start = PedTestModel.line(2, 4, 6);
		TargetLine end = PedTestModel.line(8, 4, 6);
		model.hall(10, 10, start, end);
		// A plain process-modeling Enter feeds PedEnter, which turns the agent into a pedestrian;
		// PedExit hands it to an ordinary Sink.
		Enter<Agent> enter = model.add(new Enter<Agent>(model.engine, model, null));
		PedEnter<Agent> pedEnter = model.add(new PedEnter<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		PedGoTo<Agent> goTo = goTo(model, end);
		PedExit<Agent> exit = model.add(new PedExit<Agent>(model.engine, model, null));
		List<Agent> done = new ArrayList<>();
		Sink<Agent> sink = model.add(new Sink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent agent) {
				done.add(agent);
			}
		});
		model.build();
		enter.out.connect(pedEnter.in);
		pedEnter.out.connect(goTo.in);
		goTo.out.connect(exit.in);
		exit.out.connect(sink.in);
		model.startBlocks();
		Agent agent = new Agent(model.engine, model, null);
		agent.create();
		agent.start();
		enter.take(agent);
		// Right after take, with no time run, the agent is already counted as a pedestrian and
		// placed on the start line at x = 20 px (2 m).
		assertEquals(1, model.settings.size());
		assertEquals(20, agent.getX(), 1e-9);
		model.runTo(15);
		assertEquals(1, pedEnter.countPeds());
		assertEquals(1, exit.countPeds());
		assertEquals(List.of(agent), done);
		assertEquals(0, model.settings.size());
		// After PedExit the agent's pedestrian extension is detached from the settings, while the
		// agent itself goes on into the Sink.
		assertNull(PedExtension.findExtension(agent).getSettings());
		// it stands at the target line (x = 8, reached within its tolerance)
		assertEquals(8, agent.getX() / PedTestModel.PX, 0.3);
	}
}
