/*
 * Checks that PedSelectOutput routes pedestrians by its exit probabilities and keeps a group's
 * members on one exit. Each test calls build once, which wires Enter, PedEnter, PedSelectOutput
 * and two PedSinks into a fresh model. Agents are then handed to the Enter block one by one. The
 * test lists first and second fill from the sinks' onEnter and are then compared with the expected
 * split.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.TargetLine;
import com.miremex.libraries.processmodeling.Enter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PedSelectOutput sends pedestrians to its exits by probability; the members of a group go together. */
class SelectOutputTest {

	/**
	 * One model per test instance; JUnit makes a new instance for each test method, so build runs
	 * once per model.
	 */
	private final PedTestModel model = new PedTestModel();
	/**
	 * Filled by sink1 and sink2 in the order pedestrians arrive; the tests only compare their
	 * sizes and memberships.
	 */
	private final List<Agent> first = new ArrayList<>();
	private final List<Agent> second = new ArrayList<>();
	private Enter<Agent> enter;

	/**
	 * Probability p goes to exit 1 and 1 - p to exit 2; exits 3 to 5 get 0, so with p = 1 every
	 * pedestrian must reach sink1.
	 */
	private void build(double probability) {
		TargetLine start = PedTestModel.line(2, 2, 8);
		model.hall(10, 10, start);
		enter = model.add(new Enter<Agent>(model.engine, model, null));
		PedEnter<Agent> pedEnter = model.add(new PedEnter<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		PedSelectOutput<Agent> select = model.add(new PedSelectOutput<Agent>(model.engine, model, null) {
			@Override
			public double probability1(Agent ped) {
				return probability;
			}

			@Override
			public double probability2(Agent ped) {
				return 1 - probability;
			}

			@Override
			public double probability3(Agent ped) {
				return 0;
			}

			@Override
			public double probability4(Agent ped) {
				return 0;
			}

			@Override
			public double probability5(Agent ped) {
				return 0;
			}
		});
		// Without this type the probability overrides would not decide the exit, so both tests
		// depend on it.
		select.type = PedSelectOutput.TYPE_PROBABILITIES;
		PedSink<Agent> sink1 = model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				first.add(ped);
			}
		});
		PedSink<Agent> sink2 = model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				second.add(ped);
			}
		});
		// Ports are connected only after build and the blocks started only after wiring, so no
		// agent moves before its path exists.
		model.build();
		enter.out.connect(pedEnter.in);
		pedEnter.out.connect(select.in);
		select.out1.connect(sink1.in);
		select.out2.connect(sink2.in);
		model.startBlocks();
	}

	/**
	 * Each agent is created and started before Enter takes it.
	 */
	private Agent agent() {
		Agent agent = new Agent(model.engine, model, null);
		agent.create();
		agent.start();
		return agent;
	}

	@Test
	void pedestriansAreSentByTheExitProbabilities() {
		build(1);
		for (int i = 0; i < 5; i++) {
			enter.take(agent());
		}
		assertEquals(5, first.size());
		assertEquals(0, second.size());
	}

	@Test
	void theMembersOfAGroupTakeTheExitItsFirstMemberWasSentTo() {
		build(0.5);
		List<List<Agent>> groups = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			List<Agent> members = List.of(agent(), agent(), agent());
			// The first member is passed as the group's leader; all three then enter separately,
			// so only the group ties decide whether they stay together.
			model.settings.getGroupManager().assemble(members, members.get(0), new SwarmFormation());
			groups.add(members);
			members.forEach(enter::take);
		}
		int toFirst = 0;
		for (List<Agent> members : groups) {
			boolean inFirst = first.contains(members.get(0));
			assertTrue(members.stream().allMatch(m -> first.contains(m) == inFirst), "group split: " + members);
			toFirst += inFirst ? 1 : 0;
		}
		// by chance, both exits get groups (each with probability 0.5)
		assertTrue(toFirst > 0 && toFirst < 20, toFirst + " of 20 groups to the first exit");
	}
}
