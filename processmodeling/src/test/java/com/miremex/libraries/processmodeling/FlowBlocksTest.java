/*
 * Builds small flowcharts of flow blocks under one root agent, connects their ports, feeds agents
 * in through Enter.take and checks where and when they come out. Each block is made through block
 * so that its defaults are applied before a test overrides single fields. start creates every
 * block before it starts any. runUntil pauses the engine at a chosen time so a test can assert
 * mid-run and then resume. Recorder exits log each leaving agent with its leave time, which is
 * what most assertions compare. Each test gets a fresh engine and root agent.
 */
package com.miremex.libraries.processmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Flowcharts of the flow blocks run on the engine stand-in: a root agent owns the blocks, ports are
 * connected, agents are put in with Enter.take and recorded where they leave.
 */
class FlowBlocksTest {

	private Engine engine;
	private Agent root;

	/** Exit that records the agents leaving through it and the times they leave. */
	static class Recorder extends Exit<Agent> {
		/**
		 * These are parallel lists: times.get(i) is the model time at which agents.get(i) left.
		 */
		final List<Agent> agents = new ArrayList<>();
		final List<Double> times = new ArrayList<>();

		Recorder(Engine engine, Agent owner) {
			super(engine, owner, null);
		}

		@Override
		public void onExit(Agent agent) {
			agents.add(agent);
			times.add(time());
		}
	}

	@BeforeEach
	void setUp() {
		engine = new Engine(1);
		// Every block and entity in a test is owned by this root, which is started once here.
		root = new Agent(engine, null, null);
		engine.start(root);
	}

	private <B extends Agent> B block(B block) {
		// Defaults are set first, so a test only has to assign the fields it changes, such as
		// capacity or queuing.
		block.setParametersToDefaultValues();
		return block;
	}

	private void start(Agent... blocks) {
		// Two passes: creation of all blocks finishes before the first block is started.
		for (Agent b : blocks) {
			b.create();
		}
		for (Agent b : blocks) {
			b.start();
		}
	}

	private Agent entity() {
		// Each entity is created and started before it is handed to any block.
		Agent a = new Agent(engine, root, null);
		a.create();
		a.start();
		return a;
	}

	/** Runs the events up to and including time t, then stops there (the run can go on). */
	private void runUntil(double t) {
		// run returns when this pause fires; a later runUntil or run carries on from that time.
		engine.schedule(t, engine::pause);
		engine.run();
	}

	private List<Agent> take(Enter<Agent> enter, int n) {
		List<Agent> agents = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Agent a = entity();
			agents.add(a);
			// Agents are taken one at a time, so the list order is their arrival order at time 0,
			// which later assertions compare against.
			enter.take(a);
		}
		return agents;
	}

	private Delay<Agent> fixedDelay(double seconds, int capacity) {
		// The anonymous subclass gives every agent the same delay.
		Delay<Agent> delay = block(new Delay<Agent>(engine, root, null) {
			@Override
			public double delayTime(Agent agent) {
				return seconds;
			}
		});
		delay.capacity = capacity;
		return delay;
	}

	// ---- job 1 and 5: Enter.take -> Delay -> Exit ----

	@Test
	void delayKeepsAgentsForTheirDelayWithinCapacity() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Delay<Agent> delay = fixedDelay(5, 2);
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(delay.in);
		delay.out.connect(exit.in);
		start(enter, delay, exit);

		// Three agents arrive at time 0 against a capacity of 2.
		List<Agent> agents = take(enter, 3);
		runUntil(0);
		assertEquals(2, delay.size());
		assertEquals(1, enter.size(), "the third agent waits in Enter until the Delay has room");
		assertSame(delay, agents.get(0).currentBlock());

		// Agents 0 and 1 leave at 5 and free room for agent 2, which then leaves at 5 + 5 = 10.
		engine.run();
		assertEquals(agents, exit.agents);
		assertEquals(Arrays.asList(5.0, 5.0, 10.0), exit.times);
		assertEquals(3, exit.count());
		assertEquals(0, delay.size());
		assertNull(agents.get(2).currentBlock(), "an agent that left through Exit is in no block");
	}

	@Test
	void delaySuspendShiftsReleaseByThePause() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Delay<Agent> delay = fixedDelay(10, 1);
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(delay.in);
		delay.out.connect(exit.in);
		start(enter, delay, exit);
		take(enter, 1);

		// At time 4 the agent is due to leave at 10; suspending for 3 moves its release to 13.
		runUntil(4);
		delay.suspend(3);
		engine.run();
		assertEquals(Arrays.asList(13.0), exit.times);
	}

	@Test
	void delayStopDelayReleasesManualAgent() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Delay<Agent> delay = block(new Delay<Agent>(engine, root, null));
		delay.type = Delay.MANUAL;
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(delay.in);
		delay.out.connect(exit.in);
		start(enter, delay, exit);
		Agent a = take(enter, 1).get(0);

		// A MANUAL delay schedules no release, so running to 50 leaves the agent inside.
		runUntil(50);
		assertTrue(exit.agents.isEmpty(), "a MANUAL delay holds the agent until stopDelay");
		delay.stopDelay(a);
		// Time is already 50, so this run only handles what stopDelay scheduled at the current
		// time.
		runUntil(50);
		assertEquals(Arrays.asList(a), exit.agents);
	}

	@Test
	void delayRemoveTakesTheAgentOutAndLetsTheNextOneIn() {
		List<Agent> removed = new ArrayList<>();
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Delay<Agent> delay = block(new Delay<Agent>(engine, root, null) {
			@Override
			public double delayTime(Agent agent) {
				return 10;
			}

			@Override
			public void onRemove(Agent agent) {
				removed.add(agent);
			}
		});
		delay.capacity = 1;
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(delay.in);
		delay.out.connect(exit.in);
		start(enter, delay, exit);
		List<Agent> a = take(enter, 2);

		// At time 1, agent 0 fills the capacity-1 Delay and agent 1 waits in Enter.
		runUntil(1);
		assertSame(a.get(0), delay.remove(a.get(0)));
		assertNull(delay.remove(a.get(0)), "an agent no longer in the block is not removed again");
		// onRemove runs once: the second remove found nothing to take out.
		assertEquals(Arrays.asList(a.get(0)), removed);
		assertNull(a.get(0).currentBlock());
		// Removing agent 0 at time 1 lets agent 1 in, so it leaves at 1 + 10 = 11 and is the only
		// agent to reach the exit.
		engine.run();
		assertEquals(Arrays.asList(a.get(1)), exit.agents);
		assertEquals(Arrays.asList(11.0), exit.times);
	}

	// ---- job 2: Queue ----

	/** Enter -> queue -> Delay (capacity 1, 1 s) -> recorder; four agents at time 0. */
	private Recorder runThroughQueue(Queue<Agent> queue, List<Agent> agents) {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Delay<Agent> server = fixedDelay(1, 1);
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(queue.in);
		queue.out.connect(server.in);
		server.out.connect(exit.in);
		start(enter, queue, server, exit);
		// All agents arrive at time 0, and the server admits one per second, so the k-th agent
		// served leaves at time k.
		for (Agent a : agents) {
			enter.take(a);
		}
		engine.run();
		return exit;
	}

	private List<Agent> entities(int n) {
		List<Agent> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			list.add(entity());
		}
		return list;
	}

	@Test
	void queueFifoServesInArrivalOrder() {
		List<Agent> a = entities(4);
		Recorder exit = runThroughQueue(block(new Queue<Agent>(engine, root, null)), a);
		assertEquals(a, exit.agents);
		assertEquals(Arrays.asList(1.0, 2.0, 3.0, 4.0), exit.times);
	}

	@Test
	void queueLifoServesLastArrivalFirst() {
		List<Agent> a = entities(4);
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null));
		queue.queuing = Queue.QUEUING_LIFO;
		Recorder exit = runThroughQueue(queue, a);
		// Agent 0 goes straight to the idle server; the other three queue and are served newest
		// first: 3, 2, 1.
		assertEquals(Arrays.asList(a.get(0), a.get(3), a.get(2), a.get(1)), exit.agents);
	}

	@Test
	void queuePriorityServesHighestPriorityFirst() {
		List<Agent> a = entities(4);
		Map<Agent, Double> priority = new HashMap<>();
		priority.put(a.get(0), 0.0);
		priority.put(a.get(1), 1.0);
		priority.put(a.get(2), 5.0);
		priority.put(a.get(3), 3.0);
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null) {
			@Override
			public double priority(Agent agent) {
				return priority.get(agent);
			}
		});
		queue.queuing = Queue.QUEUING_PRIORITY;
		Recorder exit = runThroughQueue(queue, a);
		// Agent 0 reaches the idle server before any priority is compared; the queued ones follow
		// in the order of priority 5, 3, 1.
		assertEquals(Arrays.asList(a.get(0), a.get(2), a.get(3), a.get(1)), exit.agents);
	}

	@Test
	void fullQueueLeavesArrivalsWaitingUpstream() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null));
		queue.capacity = 2;
		Delay<Agent> server = fixedDelay(1, 1);
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(queue.in);
		queue.out.connect(server.in);
		server.out.connect(exit.in);
		start(enter, queue, server, exit);
		// Five agents against one server place and two queue places leave two agents in Enter.
		// Each moves on as the server frees a place every second, giving leave times 1 to 5.
		take(enter, 5);
		runUntil(0);

		assertEquals(1, server.size());
		assertEquals(2, queue.size());
		assertEquals(2, enter.size());
		engine.run();
		assertEquals(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0), exit.times);
	}

	@Test
	void queueTimeoutSendsWaitingAgentsThroughOutTimeout() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null) {
			@Override
			public double timeout(Agent agent) {
				return 5;
			}
		});
		queue.enableTimeout = true;
		Delay<Agent> server = fixedDelay(100, 1);
		Recorder exit = block(new Recorder(engine, root));
		Recorder timedOut = block(new Recorder(engine, root));
		enter.out.connect(queue.in);
		queue.out.connect(server.in);
		queue.outTimeout.connect(timedOut.in);
		server.out.connect(exit.in);
		start(enter, queue, server, exit, timedOut);
		// Agent 0 holds the server for 100 s, so agents 1 and 2 are still queued when their 5 s
		// timeout expires.
		List<Agent> a = take(enter, 3);

		engine.run();
		assertEquals(Arrays.asList(a.get(1), a.get(2)), timedOut.agents);
		assertEquals(Arrays.asList(5.0, 5.0), timedOut.times);
		assertEquals(Arrays.asList(a.get(0)), exit.agents);
	}

	@Test
	void queueTimeoutWithoutConnectedPortIsAnError() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null));
		queue.enableTimeout = true;
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(queue.in);
		queue.out.connect(exit.in);
		start(enter, queue, exit);
		// The error comes from take itself, before any run, and its message names the unconnected
		// port.
		RuntimeException e = assertThrows(RuntimeException.class, () -> take(enter, 1));
		assertTrue(e.getMessage().contains("outTimeout"), e.getMessage());
	}

	@Test
	void queuePreemptionDisplacesTheLowestPriorityAgent() {
		List<Agent> a = entities(4);
		Map<Agent, Double> priority = new HashMap<>();
		for (int i = 0; i < 4; i++) {
			priority.put(a.get(i), (double) i);
		}
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null) {
			@Override
			public double priority(Agent agent) {
				return priority.get(agent);
			}
		});
		queue.capacity = 2;
		queue.queuing = Queue.QUEUING_PRIORITY;
		queue.enablePreemption = true;
		Delay<Agent> server = fixedDelay(1, 1);
		Recorder exit = block(new Recorder(engine, root));
		Recorder preempted = block(new Recorder(engine, root));
		enter.out.connect(queue.in);
		queue.out.connect(server.in);
		queue.outPreempted.connect(preempted.in);
		server.out.connect(exit.in);
		start(enter, queue, server, exit, preempted);
		// Agent 0 goes to the server, and agents 1 and 2 fill the queue. Agent 3 (priority 3) then
		// finds the queue full and pushes out agent 1 (priority 1), the lowest.
		for (Agent x : a) {
			enter.take(x);
		}
		runUntil(0);

		assertEquals(Arrays.asList(a.get(1)), preempted.agents, "the newcomer displaces the lowest priority agent");
		assertEquals(2, queue.size());
		engine.run();
		// After agent 0 the queue serves priority 3 before priority 2.
		assertEquals(Arrays.asList(a.get(0), a.get(3), a.get(2)), exit.agents);
	}

	@Test
	void queueLifoPreemptionDisplacesTheTail() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null));
		queue.capacity = 2;
		queue.queuing = Queue.QUEUING_LIFO;
		queue.enablePreemption = true;
		Delay<Agent> server = fixedDelay(1, 1);
		Recorder exit = block(new Recorder(engine, root));
		Recorder preempted = block(new Recorder(engine, root));
		enter.out.connect(queue.in);
		queue.out.connect(server.in);
		queue.outPreempted.connect(preempted.in);
		server.out.connect(exit.in);
		start(enter, queue, server, exit, preempted);
		// Agent 0 takes the server, and agents 1 and 2 fill the LIFO queue. Agent 3 displaces
		// agent 1 and is then served before agent 2.
		List<Agent> a = take(enter, 4);
		engine.run();

		assertEquals(Arrays.asList(a.get(1)), preempted.agents, "the newcomer displaces the tail");
		assertEquals(Arrays.asList(a.get(0), a.get(3), a.get(2)), exit.agents);
	}

	// ---- job 3: Wait ----

	@Test
	void waitHoldsAgentsUntilFreed() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Wait<Agent> wait = block(new Wait<Agent>(engine, root, null));
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(wait.in);
		wait.out.connect(exit.in);
		start(enter, wait, exit);
		List<Agent> a = take(enter, 3);

		// Wait releases nothing by itself, so all three agents are still inside at time 1.
		runUntil(1);
		assertEquals(3, wait.size());
		assertTrue(wait.free(a.get(1)));
		runUntil(2);
		assertEquals(Arrays.asList(a.get(1)), exit.agents);
		assertFalse(wait.free(a.get(1)), "an agent that is no longer waiting cannot be freed");
		// freeAll returns true because agents 0 and 2 were still waiting; they leave in their
		// arrival order.
		assertTrue(wait.freeAll());
		runUntil(3);
		assertEquals(Arrays.asList(a.get(1), a.get(0), a.get(2)), exit.agents);
		assertEquals(0, wait.size());
		// With nothing waiting, freeAll returns false.
		assertFalse(wait.freeAll());
	}

	@Test
	void waitLifoPreemptionLetsEachDisplacingAgentInWhenItsVictimLeaves() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Enter<Agent> other = block(new Enter<Agent>(engine, root, null));
		List<Agent> entered = new ArrayList<>();
		Wait<Agent> wait = block(new Wait<Agent>(engine, root, null) {
			@Override
			public void onEnter(Agent agent) {
				entered.add(agent);
			}
		});
		wait.capacity = 2;
		wait.queuing = Wait.QUEUING_LIFO;
		wait.enablePreemption = true;
		// Preempted agents pass one at a time through a 1 s Delay, so displaced agents reach the
		// recorder one per second.
		Delay<Agent> leaving = fixedDelay(1, 1);
		Recorder preempted = block(new Recorder(engine, root));
		enter.out.connect(wait.in);
		other.out.connect(wait.in);
		wait.outPreempted.connect(leaving.in);
		leaving.out.connect(preempted.in);
		start(enter, other, wait, leaving, preempted);
		List<Agent> a = take(enter, 4);
		a.addAll(take(other, 1));
		engine.run();

		// a2 displaces a0, a3 a1 and a4 a2; a1 and a2 leave one a second, each letting its own in
		assertEquals(Arrays.asList(a.get(0), a.get(1), a.get(2)), preempted.agents);
		// onEnter ran for all five agents in arrival order, so every displacing agent did get into
		// the Wait.
		assertEquals(a, entered);
	}

	// ---- job 4: Hold ----

	private Recorder throughHold(Hold<Agent> hold, Enter<Agent> enter) {
		Recorder exit = block(new Recorder(engine, root));
		enter.out.connect(hold.in);
		hold.out.connect(exit.in);
		start(enter, hold, exit);
		return exit;
	}

	@Test
	void holdBlocksAndUnblocksManually() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Hold<Agent> hold = block(new Hold<Agent>(engine, root, null));
		hold.initiallyBlocked = true;
		Recorder exit = throughHold(hold, enter);
		List<Agent> a = take(enter, 2);
		runUntil(1);

		assertTrue(hold.isBlocked());
		assertTrue(exit.agents.isEmpty());
		assertEquals(2, enter.size(), "blocked agents stay in the block before the Hold");
		hold.unblock();
		runUntil(2);
		assertEquals(a, exit.agents);
		// Blocking again stops the third agent; the exit count stays at 2 until setBlocked(false).
		hold.setBlocked(true);
		take(enter, 1);
		runUntil(3);
		assertEquals(2, exit.agents.size());
		hold.setBlocked(false);
		runUntil(4);
		assertEquals(3, exit.agents.size());
	}

	@Test
	void holdBlocksItselfAfterNAgents() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Hold<Agent> hold = block(new Hold<Agent>(engine, root, null));
		hold.mode = Hold.Mode.BLOCK_AFTER_N_ENTITIES;
		hold.nEntitiesForSelfBlock = 2;
		Recorder exit = throughHold(hold, enter);
		// Two agents pass, then the Hold blocks itself with the third still in front of it.
		take(enter, 3);
		runUntil(1);

		assertEquals(2, exit.agents.size());
		assertTrue(hold.isBlocked());
		hold.unblock();
		runUntil(2);
		assertEquals(3, exit.agents.size());
		assertFalse(hold.isBlocked());
	}

	@Test
	void holdConditionalLetsAgentsPassWhenTheConditionTurnsFalse() {
		boolean[] closed = {true};
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Hold<Agent> hold = block(new Hold<Agent>(engine, root, null) {
			@Override
			public boolean condition(Agent agent) {
				return closed[0];
			}
		});
		hold.mode = Hold.Mode.CONDITIONAL;
		Recorder exit = throughHold(hold, enter);
		take(enter, 2);
		runUntil(1);

		assertTrue(exit.agents.isEmpty());
		assertThrows(RuntimeException.class, hold::block, "conditional mode has no manual blocking");
		closed[0] = false;
		// After the flag flips, recalculateConditions makes the Hold evaluate condition again for
		// the agents held back.
		hold.recalculateConditions();
		runUntil(2);
		assertEquals(2, exit.agents.size());
	}

	@Test
	void queueLeaderTimingOutLetsTheNextAgentGoOn() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		List<Agent> early = new ArrayList<>();
		Queue<Agent> queue = block(new Queue<Agent>(engine, root, null) {
			@Override
			public double timeout(Agent agent) {
				return early.contains(agent) ? 5 : 100;
			}
		});
		queue.enableTimeout = true;
		Delay<Agent> server = fixedDelay(10, 1);
		Recorder exit = block(new Recorder(engine, root));
		Recorder timedOut = block(new Recorder(engine, root));
		enter.out.connect(queue.in);
		queue.out.connect(server.in);
		queue.outTimeout.connect(timedOut.in);
		server.out.connect(exit.in);
		start(enter, queue, server, exit, timedOut);
		// Agent 0 is served from 0 to 10. Agent 1 (timeout 5) leaves the queue at 5. Agent 2
		// (timeout 100) gets the server at 10 and leaves at 20.
		List<Agent> a = entities(3);
		early.add(a.get(1));
		for (Agent x : a) {
			enter.take(x);
		}

		engine.run();
		assertEquals(Arrays.asList(a.get(1)), timedOut.agents);
		assertEquals(Arrays.asList(a.get(0), a.get(2)), exit.agents);
		assertEquals(Arrays.asList(10.0, 20.0), exit.times);
	}

	// ---- job 6: SelectOutputIn / SelectOutputOut, SelectOutput ----

	@Test
	void selectOutputInSendsAgentsToTheChosenOutput() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		List<Agent> toFirst = new ArrayList<>();
		// The array lets the anonymous choice method return outputs that are created after it.
		SelectOutputOut<Agent>[] outs = new SelectOutputOut[2];
		SelectOutputIn<Agent> select = block(new SelectOutputIn<Agent>(engine, root, null) {
			@Override
			public SelectOutputOut choice(Agent agent) {
				return toFirst.contains(agent) ? outs[0] : outs[1];
			}
		});
		// With this false, routing goes through choice, not through probabilities.
		select.conditionIsProbabilistic = false;
		Recorder first = block(new Recorder(engine, root));
		Recorder second = block(new Recorder(engine, root));
		for (int i = 0; i < 2; i++) {
			outs[i] = block(new SelectOutputOut<Agent>(engine, root, null));
			// Each output is linked back to the SelectOutputIn that routes agents to it.
			outs[i].selectOutputIn = select;
		}
		enter.out.connect(select.in);
		outs[0].out.connect(first.in);
		outs[1].out.connect(second.in);
		start(enter, select, outs[0], outs[1], first, second);
		List<Agent> a = entities(3);
		toFirst.add(a.get(1));
		for (Agent x : a) {
			enter.take(x);
		}
		runUntil(0);

		assertEquals(Arrays.asList(a.get(1)), first.agents);
		assertEquals(Arrays.asList(a.get(0), a.get(2)), second.agents);
		// select counts every agent it routed; outs[0] counts only the one sent to it.
		assertEquals(3, select.count());
		assertEquals(1, outs[0].count());
	}

	@Test
	void selectOutputInByProbabilityUsesTheOutputsProbabilities() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		SelectOutputIn<Agent> select = block(new SelectOutputIn<Agent>(engine, root, null));
		SelectOutputOut<Agent> never = block(new SelectOutputOut<Agent>(engine, root, null) {
			@Override
			public double probability(Agent agent) {
				return 0;
			}
		});
		// never returns probability 0 and always keeps its default, and the assertions show all
		// ten agents routed to always.
		SelectOutputOut<Agent> always = block(new SelectOutputOut<Agent>(engine, root, null));
		never.selectOutputIn = select;
		always.selectOutputIn = select;
		Recorder first = block(new Recorder(engine, root));
		Recorder second = block(new Recorder(engine, root));
		enter.out.connect(select.in);
		never.out.connect(first.in);
		always.out.connect(second.in);
		start(enter, select, never, always, first, second);
		take(enter, 10);
		runUntil(0);

		assertEquals(0, first.agents.size());
		assertEquals(10, second.agents.size());
	}

	@Test
	void selectOutputRoutesByCondition() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		List<Agent> toTrue = new ArrayList<>();
		SelectOutput<Agent> select = block(new SelectOutput<Agent>(engine, root, null) {
			@Override
			public boolean condition(Agent agent) {
				return toTrue.contains(agent);
			}
		});
		// With this false, condition decides: true goes to outT and false goes to outF.
		select.conditionIsProbabilistic = false;
		Recorder outT = block(new Recorder(engine, root));
		Recorder outF = block(new Recorder(engine, root));
		enter.out.connect(select.in);
		select.outT.connect(outT.in);
		select.outF.connect(outF.in);
		start(enter, select, outT, outF);
		List<Agent> a = entities(2);
		toTrue.add(a.get(0));
		enter.take(a.get(0));
		enter.take(a.get(1));
		runUntil(0);

		assertEquals(Arrays.asList(a.get(0)), outT.agents);
		assertEquals(Arrays.asList(a.get(1)), outF.agents);
	}

	// ---- Sink ----

	@Test
	void sinkDisposesOfArrivingAgents() {
		Enter<Agent> enter = block(new Enter<Agent>(engine, root, null));
		Sink<Agent> sink = block(new Sink<Agent>(engine, root, null));
		enter.out.connect(sink.in);
		start(enter, sink);
		boolean[] destroyed = {false};
		// The override records that the Sink destroyed the agent, then keeps the normal destroy
		// behaviour.
		Agent a = new Agent(engine, root, null) {
			@Override
			public void onDestroy() {
				destroyed[0] = true;
				super.onDestroy();
			}
		};
		a.create();
		a.start();
		enter.take(a);
		runUntil(0);

		assertEquals(1, sink.count());
		assertTrue(destroyed[0]);
	}

	// ---- Source: arrivals by interarrival time and by rate ----

	private Source<Agent> source(Source.ArrivalType type) {
		Source<Agent> source = block(new Source<Agent>(engine, root, null) {
			@Override
			public double interarrivalTime() {
				return 2;
			}
		});
		source.arrivalType = type;
		return source;
	}

	@Test
	void sourceByInterarrivalTimeMakesAgentsAfterEachTimeoutUpToTheLimit() {
		Source<Agent> source = source(Source.INTERARRIVAL_TIME);
		// With AFTER_TIMEOUT the first arrival waits one interval, and maxArrivals 3 stops the
		// source after 2, 4 and 6.
		source.firstArrivalMode = Source.AFTER_TIMEOUT;
		source.limitArrivals = true;
		source.maxArrivals = 3;
		Recorder exit = block(new Recorder(engine, root));
		source.out.connect(exit.in);
		start(source, exit);
		engine.run();

		assertEquals(Arrays.asList(2.0, 4.0, 6.0), exit.times);
		assertEquals(3, source.count());
	}

	@Test
	void sourceByRateMakesAgentsAtExponentialIntervals() {
		Source<Agent> source = source(Source.RATE);
		source.rate = 2;
		Recorder exit = block(new Recorder(engine, root));
		source.out.connect(exit.in);
		start(source, exit);
		runUntil(1000);

		// Poisson arrivals: 2000 expected, standard deviation about 45
		assertTrue(Math.abs(exit.times.size() - 2000) < 200, "arrivals " + exit.times.size());
		assertTrue(exit.times.get(0) > 0, "the first arrival comes after an interval too");
	}

	@Test
	void sourceRefusesScheduleArrivals() {
		Source<Agent> source = source(Source.ARRIVAL_SCHEDULE);
		// Only create is called here, so the failure checked below comes from start.
		source.create();
		assertThrows(RuntimeException.class, source::start);
	}

	// ---- job 17: library settings agent ----

	@Test
	void blocksOfOneModelShareTheLibrarySettings() {
		Delay<Agent> d1 = fixedDelay(1, 1);
		Queue<Agent> q = block(new Queue<Agent>(engine, root, null));
		start(d1, q);
		// Both blocks are under the same root and get one shared settings object, whose owner is a
		// PmlSettingsAgent.
		PMLSettings settings = d1.getLibrarySettings();
		assertSame(settings, q.getLibrarySettings());
		PmlSettingsAgent holder = (PmlSettingsAgent) settings.getOwner();
		// onDestroy is called directly on the holder, so the test can check that the holder is
		// marked destroyed and drops its settings.
		holder.onDestroy();
		assertTrue(holder.isDestroyed());
		assertNull(holder.settings, "the holder drops the settings it owns");
		assertTrue(q.getLibrarySettings() != settings, "a destroyed holder is replaced");
	}
}
