/*
 * Checks the walking model through single pedestrians: acceleration and speed, avoiding a standing
 * pedestrian, and choosing the nearer way round a wall. The walk helper adds the start and target
 * lines to the level. It then wires one source, go-to and sink chain for each start and target
 * pair, injects one pedestrian per source, and lets onExit collect them into peds. Each test then
 * runs the model and samples positions with model.every.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.TargetLine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The social-force steps and the route finder, through PedSource and PedGoTo. */
class WalkingTest {

	private final PedTestModel model = new PedTestModel();
	private final List<Agent> peds = new ArrayList<>();

	/** Pedestrians made at the start lines (one each, by inject) walk to the target line of theirs. */
	private void walk(TargetLine[] starts, TargetLine[] targets) {
		List<PedSource<Agent>> sources = new ArrayList<>();
		// Lines must be on the level before build so the sources and go-to blocks can use them.
		model.level.addAll(starts);
		model.level.addAll(targets);
		// Connections are deferred because ports may only be joined after model.build, which runs
		// once for all chains.
		List<Runnable> connections = new ArrayList<>();
		for (int i = 0; i < starts.length; i++) {
			TargetLine start = starts[i], target = targets[i];
			PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
				@Override
				public TargetLine locationLine(Agent ped) {
					return start;
				}

				@Override
				public void onExit(Agent ped) {
					peds.add(ped);
				}
			});
			source.arrivalType = PedConstants.ArrivalType.MANUAL;
			PedGoTo<Agent> goTo = model.add(new PedGoTo<Agent>(model.engine, model, null) {
				@Override
				public TargetLine locationLine(Agent ped) {
					return target;
				}
			});
			PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null));
			sources.add(source);
			connections.add(() -> {
				source.out.connect(goTo.in);
				goTo.out.connect(sink.in);
			});
		}
		model.build();
		connections.forEach(Runnable::run);
		model.startBlocks();
		// Injection happens after startBlocks, so every pedestrian is made at time 0.
		sources.forEach(s -> s.inject(1));
	}

	@Test
	void aPedestrianAcceleratesAtMostBy088AndWalksAtItsComfortableSpeed() {
		model.hall(20, 10);
		walk(new TargetLine[] {PedTestModel.line(2, 5, 5.01)}, new TargetLine[] {PedTestModel.line(18, 5, 5.01)});
		PedExtension ped = PedExtension.findExtension(peds.get(0));
		model.runTo(0.1);
		// the goal force 80 kg * 1.2 m/s / 0.1 s gives 12 m/s2, capped at 0.88: 0.088 m/s after a step
		assertEquals(0.088, ped.getVelocityVector().length(), 1e-9);
		assertEquals(0, ped.getVelocityVector().getY(), 1e-3);
		model.runTo(6);
		assertEquals(1.2, ped.getVelocityVector().length(), 1e-3);
	}

	@Test
	void aWalkerPassingNearAStandingPedestrianIsPushedAside() {
		model.hall(20, 6);
		walk(new TargetLine[] {PedTestModel.line(2, 3, 3.01)}, new TargetLine[] {PedTestModel.line(18, 3, 3.01)});
		Agent standing = model.stand(10, 3.3);
		double[] closest = {Double.POSITIVE_INFINITY};
		model.every(0.1, 25, () -> {
			// Only measured while both pedestrians exist, that is before the walker reaches its
			// sink.
			if (model.settings.size() == 2) {
				closest[0] = Math.min(closest[0], peds.get(0).distanceTo(standing) / PedTestModel.PX);
			}
		});
		model.runTo(25);
		assertEquals(1, model.settings.size());
		// it walks along y = 3, 0.3 m from the other's middle; both are 0.5 m wide, and the other's push
		// keeps their bodies from overlapping by more than a few centimeters
		assertTrue(closest[0] > 0.4, "closest " + closest[0]);
	}

	@Test
	void theWayRoundAWallTakesTheNearerOfItsTwoOpenings() {
		// a wall across the hall from y = 2 to y = 8: openings below and above it
		model.hall(20, 10, PedTestModel.wall(10, 2, 10, 8));
		// The walker starts at y = 9, about 1 m from the upper opening between 8 and 10 and about
		// 7 m from the lower one between 0 and 2.
		walk(new TargetLine[] {PedTestModel.line(2, 9, 9.01)}, new TargetLine[] {PedTestModel.line(18, 9, 9.01)});
		double[] passedAt = {Double.NaN};
		model.every(0.1, 25, () -> {
			for (Agent ped : model.settings.getAgentTracker()) {
				if (Double.isNaN(passedAt[0]) && ped.getX() / PedTestModel.PX > 10) {
					passedAt[0] = ped.getY() / PedTestModel.PX;
				}
			}
		});
		model.runTo(25);
		assertTrue(passedAt[0] > 8, "passed the wall at y = " + passedAt[0]);
	}
}
