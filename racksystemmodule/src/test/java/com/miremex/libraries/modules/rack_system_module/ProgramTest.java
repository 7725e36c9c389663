/*
 * Runs agents through small flowcharts built from Enter, RackBayQueue, RackPutInternal or
 * RackRemoveInternal and Exit blocks. Arrival times are checked against the distances and speeds
 * of RackModel's layout. Each test builds its blocks, creates and starts them, wires their ports,
 * then feeds agents in and runs the engine. Put and remove blocks record start times on entry and
 * end times through bayLeft. bayLeft also tells the controller the bay is free, so the bay queue
 * can let the next agent in.
 */
package com.miremex.libraries.modules.rack_system_module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.RackType;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.Seize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Put and remove programs run through the flowchart: agents wait in a RackBayQueue for the bay of
 * their reserved cell and are moved by RackPutInternal or RackRemoveInternal at an in-slot speed of
 * 1 m/s and a lift speed of 0.5 m/s, with 1 s to set them down or lift them. Agents start at the
 * aisle path's front end (8.5, -2) m; bay 0's entrance is at (9.5, 0.5) m, half a metre before the
 * rack's face, and its way out onto the path at (8.5, 0.5) m.
 */
class ProgramTest {
    /**
     * One bay, two shelves and one cell per slot: each shelf has a single cell at depth 0, and
     * agents for either shelf share bay 0.
     */
    private final RackModel m = new RackModel(RackType.RACK_TYPE_SELECTIVE, 1, 2, 1);
    /**
     * Insertion-ordered maps of model times keyed by agent; an agent that passes through twice has
     * its entries overwritten by the later pass.
     */
    private final Map<Agent, Double> started = new LinkedHashMap<>(), ended = new LinkedHashMap<>();
    private final Enter<Agent> enter = block(new Enter<>(m.engine, m, null));
    private final ResourcePool<Agent> loaders = block(new ResourcePool<>(m.engine, m, null));

    /**
     * Parameters get their defaults here, at construction, before start() later creates the block.
     */
    private <B extends Agent> B block(B block) {
        block.setParametersToDefaultValues();
        return block;
    }

    /**
     * Every block is created before any is started, each loop in the order given.
     */
    private void start(Agent... blocks) {
        for (Agent b : blocks) {
            b.create();
        }
        for (Agent b : blocks) {
            b.start();
        }
    }

    private RackBayQueue bayQueue() {
        // The queue groups agents by the bay of their cell reservation, so an agent must hold a
        // reservation before it enters, as agentFor arranges.
        return block(new RackBayQueue(m.engine, m, null) {
            @Override
            public BayPointer bay(Agent agent) {
                return RackItemExtension.ext(agent).getReservation().getReservedBay();
            }
        });
    }

    /** Tells the storage the agent has left the bay of {@code cell}. */
    private void bayLeft(Agent agent, BayPointer bay) {
        ended.put(agent, m.time());
        // The end time is recorded before the controller is notified, so an agent admitted on that
        // notice starts at the same model time, which the bay test checks.
        m.controller.notifyBayExit(bay);
    }

    private RackPutInternal put() {
        return block(new RackPutInternal(m.engine, m, null) {
            @Override
            public void onEnter(Agent agent) {
                started.put(agent, time());
                RackItemExtension.ext(agent).setInslotSpeed(1);
            }

            @Override
            public void onExit(Agent agent) {
                bayLeft(agent, RackItemExtension.ext(agent).getReservation().getReservedBay());
            }

            @Override
            public double delayTime(Agent agent) {
                return -1;
            }

            @Override
            public double liftSpeed(Agent agent, Agent loader) {
                return 0.5;
            }

            @Override
            public int detachTime(Agent agent) {
                return 1;
            }
        });
    }

    /**
     * Agents start at the path's front end, (85, -20) px or (8.5, -2) m at ten pixels a metre, and
     * get the front cell of bay 0 on the given shelf reserved for them.
     */
    private Agent agentFor(int shelf) {
        Agent a = m.agent();
        a.setXYZ(85, -20, 0);
        m.descriptor.getCell(0, 0, shelf, 0).setReservation(a);
        return a;
    }

    @Test
    void anAgentIsPutIntoItsCellAndTakenOutAgain() {
        RackBayQueue putQueue = bayQueue(), removeQueue = bayQueue();
        RackPutInternal put = put();
        Exit<Agent> stored = block(new Exit<>(m.engine, m, null));
        Enter<Agent> retrieval = block(new Enter<>(m.engine, m, null));
        RackRemoveInternal remove = block(new RackRemoveInternal(m.engine, m, null) {
            // The bay is saved when the agent enters and reported on exit; one field suffices
            // because only one agent goes through this block per test.
            BayPointer bay;

            @Override
            public void onEnter(Agent agent) {
                started.put(agent, time());
                bay = RackItemExtension.ext(agent).getReservation().getReservedBay();
            }

            @Override
            public void onExit(Agent agent) {
                bayLeft(agent, bay);
            }

            @Override
            public double delayTime(Agent agent) {
                return -1;
            }

            @Override
            public double liftSpeed(Agent agent, Agent loader) {
                return 0.5;
            }

            @Override
            public int detachTime(Agent agent) {
                return 1;
            }
        });
        Exit<Agent> out = block(new Exit<>(m.engine, m, null));
        // All blocks are created and started before any of their ports are connected.
        start(enter, putQueue, put, stored, retrieval, removeQueue, remove, out);
        enter.out.connect(putQueue.in);
        putQueue.out.connect(put.in);
        put.out.connect(stored.in);
        retrieval.out.connect(removeQueue.in);
        removeQueue.out.connect(remove.in);
        remove.out.connect(out.in);

        Agent a = agentFor(1);
        enter.take(a);
        // Pausing at 20 s ends the first run after the put has finished at about 6.19 s (2.69 + 2
        // + 0.5 + 1), leaving the agent stored for the retrieval.
        m.engine.schedule(20, m.engine::pause);
        m.engine.run();
        // 2.69 m to the entrance, 1 m up at lift speed, 0.5 m into the cell, set down
        assertEquals(Math.hypot(1, 2.5) + 2 + 0.5 + 1, ended.get(a), 1e-9);
        assertEquals("Cell: [Storage: Storage, Rack: 0, Bay: 0, Shelf: 1, Depth: 0, content: [" + a + "]]", m.descriptor.getCell(a).toString());
        // In pixels: x 105 is 10.5 m, the cell's middle half a metre behind the face at 10 m; y 5
        // is half the first bay; z 10 is shelf 1's height of 1 m.
        assertEquals(new Point(105, 5, 10), a.getXYZ());

        // The second run starts after the pause, not at zero, which is why the remove's duration
        // below is end minus start.
        retrieval.take(a);
        m.engine.run();
        // lifted (1 s), 1 m back out of the cell, 1 m down at lift speed, 1 m to the path
        assertEquals(1 + 1 + 2 + 1, ended.get(a) - started.get(a), 1e-9);
        assertFalse(m.descriptor.contains(a));
        // (8.5, 0.5, 0) m is the bay's way out onto the path, back at ground level.
        assertEquals(new Point(85, 5, 0), a.getXYZ());
    }

    @Test
    void theNextAgentEntersTheBayWhenTheLastOneHasLeftIt() {
        RackBayQueue queue = bayQueue();
        RackPutInternal put = put();
        Exit<Agent> stored = block(new Exit<>(m.engine, m, null));
        start(enter, queue, put, stored);
        enter.out.connect(queue.in);
        queue.out.connect(put.in);
        put.out.connect(stored.in);
        // Both agents reserve cells in bay 0, on shelf 1 and then shelf 0, so the second waits in
        // the queue until the first has left the bay.
        Agent first = agentFor(1), second = agentFor(0);
        enter.take(first);
        enter.take(second);
        m.engine.run();
        assertEquals(ended.get(first), started.get(second), 1e-9);
        // Two agents in a storage of two cells: both were stored.
        assertEquals(2, m.descriptor.size());
    }

    @Test
    void aSeizedLoaderRunsItsOwnCommandsBesideTheAgent() {
        // With one loader only, its return to the pool can be checked through idle().
        loaders.capacity = 1;
        Seize<Agent> seize = block(new Seize<Agent>(m.engine, m, null) {
            @Override
            public ResourcePool[][] resourceSets(Agent agent) {
                return new ResourcePool[][] {{loaders}};
            }

            @Override
            public void onSeizeUnit(Agent agent, Agent loader) {
                // The seized loader is recorded on the agent's extension; the later assertions on
                // the loader's position depend on this link.
                RackItemExtension.ext(agent).setSeizedResource(loader);
            }
        });
        RackBayQueue queue = bayQueue();
        RackPutInternal put = put();
        Release<Agent> release = block(new Release<>(m.engine, m, null));
        Exit<Agent> stored = block(new Exit<>(m.engine, m, null));
        start(loaders, enter, seize, queue, put, release, stored);
        enter.out.connect(seize.in);
        seize.out.connect(queue.in);
        queue.out.connect(put.in);
        put.out.connect(release.in);
        release.out.connect(stored.in);
        // The pool's single unit is fetched only after the pool has been created and started.
        Agent loader = loaders.getUnits().get(0);
        // The loader starts at the same path front end as the agent.
        loader.setXYZ(85, -20, 0);
        Agent a = agentFor(1);
        enter.take(a);
        m.engine.run();
        // The loader (1 m long) stops half its length out in the aisle, at (9, 0.5) m: the agent
        // rises from the entrance to its side (1.12 m at lift speed) before going 1 m into the
        // cell; the put ends when the loader is back on the path, 0.5 m away.
        assertEquals(Math.hypot(1, 2.5) + 2 * Math.hypot(0.5, 1) + 1 + 1 + 0.5, ended.get(a), 1e-9);
        // The loader ends on the path at the bay's way out, (8.5, 0.5) m, at ground level.
        assertEquals(new Point(85, 5, 0), loader.getXYZ());
        assertSame(a, m.descriptor.getCell(0, 0, 1, 0).getAgent());
        // Release has returned the loader, so the pool's only unit is idle again.
        assertEquals(1, loaders.idle());
    }
}
