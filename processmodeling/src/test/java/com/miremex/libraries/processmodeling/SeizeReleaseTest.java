/*
 * Drives a small discrete-event model through Seize, Delay and Release blocks and checks, at
 * scheduled times, how many units are busy or idle, how many entities wait and which entity a unit
 * serves. Each test sets fields of the nested Model, starts it on the Engine, schedules arrivals
 * and observations, runs to a fixed time and compares the observations collected in time order.
 * Fields read in doCreate, such as unit counts, timeouts and the attach or send options, must be
 * set before engine.start. The pool sets are read each time resourceSets is called, so tests
 * change them after start and between arrivals.
 */
package com.miremex.libraries.processmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.RectangularNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Job 14: entities seize units of a resource pool in a Seize block, hold them through a Delay and
 * give them back in a Release block; then the rules of the seize policies.
 */
class SeizeReleaseTest {

    /** A model: enter -> seize -> delay -> release -> sink, with two pools A and B. */
    static class Model extends Agent {
        /**
         * Unit counts are read only in doCreate when the pools are built, so tests change them
         * before engine.start.
         */
        int unitsA = 2;
        int unitsB = 1;
        double serviceTime = 10;
        /**
         * Assigned to the Seize block after its defaults are applied; tests that set no policy
         * rely on SEIZE_WHOLE_SET.
         */
        SeizePolicy policy = SeizePolicy.SEIZE_WHOLE_SET;
        /** The pools each entity seizes; by default one unit of A. */
        ResourcePool<?>[] sets;
        /** Alternative sets of pools, used instead of {@link #sets} when given. */
        ResourcePool<?>[][] alternatives;
        /** Units are seized in this quantity from the pool resourcePool() returns (none: null). */
        int quantityFromOnePool = -1;
        /** What happens to an entity's task when a unit is taken from it by a higher priority. */
        TaskPreemptionPolicy preemptionPolicy = TaskPreemptionPolicy.PP_NO_PREEMPTION;
        /** Time an entity waits for its units before it leaves through outTimeout; 0: no limit. */
        double timeout;
        /** Wrap-up time of released units (their wrap-up flowchart ends in a ResourceTaskEnd); 0: none. */
        double wrapUpTime;
        /** Whether seized units are attached to the entity during its delay (pool A moving). */
        boolean attach;
        /** Where seized units are sent before the entity's delay (pool A moving); null: nowhere. */
        RectangularNode sendDestination;
        /** The pools whose units are sent there; null: pool A. */
        ResourcePool<?>[] sendPools;

        ResourcePool<Agent> poolA;
        ResourcePool<Agent> poolB;
        Enter<Agent> enter;
        Seize<Agent> seize;
        Delay<Agent> delay;
        Release<Agent> release;
        Sink<Agent> sink;
        ResourceAttach<Agent> attachBlock;
        ResourceDetach<Agent> detachBlock;
        Delay<Agent> wrapUpDelay;
        ResourceTaskEnd<Agent> taskEnd;
        ResourceSendTo<Agent> sendTo;

        @Override
        public void doCreate() {
            super.doCreate();
            // Both pools always exist, even in tests that use only pool A; pool B has one unit
            // unless changed.
            poolA = pool(unitsA);
            poolB = pool(unitsB);
            enter = new Enter<>(getEngine(), this, null);
            seize = new Seize<Agent>(getEngine(), this, null) {
                @Override
                public ResourcePool[][] resourceSets(Agent entity) {
                    // Alternatives take precedence over sets; with neither given, each entity asks
                    // for one set holding only pool A. Both fields are read on every call, so
                    // changing them between arrivals changes what the next entity asks for.
                    if (alternatives != null) {
                        return alternatives;
                    }
                    return new ResourcePool[][] {sets != null ? sets : new ResourcePool[] {poolA}};
                }

                @Override
                public int resourceQuantity(Agent entity) {
                    // Works with seizeFromOnePool below: 0 lets the entity pass without a unit,
                    // while a positive value needs resourcePool, which is not overridden here, so
                    // the run throws, as missingPoolIsReported checks.
                    return quantityFromOnePool;
                }

                @Override
                public TaskPreemptionPolicy taskPreemptionPolicy(Agent entity) {
                    return preemptionPolicy;
                }

                @Override
                public Enter terminatedTasksEnter(Agent entity, Agent unit) {
                    // Entities whose task is ended under PP_TERMINATE_SERVING go back into this
                    // same Enter block, so enter.count rises by one for each termination.
                    return enter;
                }

                @Override
                public double timeout(Agent entity) {
                    return timeout;
                }

                @Override
                public double priority(Agent entity) {
                    // Priority equals the index given to arrive, so a larger index is served
                    // first: with one unit and entities 1, 2, 5, 3 waiting, the unit goes to 1,
                    // then 5, 3 and 2.
                    return entity.getIndex();
                }
            };
            delay = new Delay<Agent>(getEngine(), this, null) {
                @Override
                public double delayTime(Agent entity) {
                    return serviceTime;
                }
            };
            release = new Release<>(getEngine(), this, null);
            sink = new Sink<>(getEngine(), this, null);
            // Both the attach and the send options switch pool A to moving units, which those
            // tests place on a network.
            if (attach) {
                poolA.type = ResourcePool.RESOURCE_MOVING;
                attachBlock = new ResourceAttach<>(getEngine(), this, null);
                detachBlock = new ResourceDetach<>(getEngine(), this, null);
            }
            if (sendDestination != null) {
                poolA.type = ResourcePool.RESOURCE_MOVING;
                sendTo = new ResourceSendTo<Agent>(getEngine(), this, null) {
                    @Override
                    public ResourcePool[] resources(Agent entity) {
                        return sendPools != null ? sendPools : new ResourcePool[] {poolA};
                    }

                    @Override
                    public INode destinationNode(Agent entity, Agent unit) {
                        return sendDestination;
                    }
                };
            }
            if (wrapUpTime > 0) {
                wrapUpDelay = new Delay<Agent>(getEngine(), this, null) {
                    @Override
                    public double delayTime(Agent unit) {
                        return wrapUpTime;
                    }
                };
                taskEnd = new ResourceTaskEnd<>(getEngine(), this, null);
            }
            // Defaults are applied to every block first; the settings below are assigned
            // afterwards, so they are the values in place when createAsEmbedded runs.
            for (Agent block : blocks()) {
                block.setParametersToDefaultValues();
            }
            seize.seizePolicy = policy;
            // The default -1 keeps the set-based seize; 0 or more switches to seizing that
            // quantity from one pool.
            seize.seizeFromOnePool = quantityFromOnePool >= 0;
            // A zero timeout leaves the timeout off, matching the field's rule that 0 means no
            // limit.
            seize.enableTimeout = timeout > 0;
            // Lets every entity that has its units be in the Delay at once; tests see up to three
            // entities there.
            delay.maximumCapacity = true;
            if (wrapUpDelay != null) {
                wrapUpDelay.maximumCapacity = true;
            }
            for (Agent block : blocks()) {
                block.createAsEmbedded();
            }
            enter.out.connect(seize.in);
            // When attach is set, the send block is not connected even if it was built: the unit
            // stays attached through the delay and is detached before Release.
            if (attach) {
                seize.out.connect(attachBlock.in);
                attachBlock.out.connect(delay.in);
                delay.out.connect(detachBlock.in);
                detachBlock.out.connect(release.in);
            } else if (sendTo != null) {
                seize.out.connect(sendTo.in);
                sendTo.out.connect(delay.in);
                delay.out.connect(release.in);
            } else {
                seize.out.connect(delay.in);
                delay.out.connect(release.in);
            }
            release.out.connect(sink.in);
            // Timed-out entities always leave straight to the sink, so sink.count includes them as
            // well as served entities.
            seize.outTimeout.connect(sink.in);
            // Released units run a wrap-up flowchart only when one was built: their own Delay,
            // then ResourceTaskEnd; in the wrap-up test the unit stays busy from 10 to 15 after a
            // 10 s service.
            if (taskEnd != null) {
                release.wrapUp.connect(wrapUpDelay.in);
                wrapUpDelay.out.connect(taskEnd.in);
            }
        }

        private ResourcePool<Agent> pool(int capacity) {
            // Capacity is assigned before create, so the pool is created with that number of
            // units.
            ResourcePool<Agent> pool = new ResourcePool<>(getEngine(), this, null);
            pool.capacity = capacity;
            pool.create();
            return pool;
        }

        private List<Agent> blocks() {
            // Core blocks come first, then only the optional blocks this configuration built;
            // nulls are skipped so the create and start loops touch only existing blocks.
            List<Agent> blocks = new ArrayList<>(List.of(enter, seize, delay, release, sink));
            for (Agent block : new Agent[] {attachBlock, detachBlock, sendTo, wrapUpDelay, taskEnd}) {
                if (block != null) {
                    blocks.add(block);
                }
            }
            return blocks;
        }

        @Override
        public void doStart() {
            super.doStart();
            // Pools start before the blocks.
            poolA.start();
            poolB.start();
            for (Agent block : blocks()) {
                block.startAsEmbedded();
            }
        }

        /** A new entity enters the flowchart; its index is its priority in the Seize block. */
        Agent arrive(int index) {
            Agent entity = entity(index);
            enter.take(entity);
            return entity;
        }

        Agent entity(int index) {
            // The anonymous subclass fixes getIndex to the given number, which the Seize uses as
            // priority; the entity is created and started before any block takes it.
            Agent entity = new Agent(getEngine(), this, null) {
                @Override
                public int getIndex() {
                    return index;
                }
            };
            entity.create();
            entity.start();
            return entity;
        }
    }

    /**
     * JUnit creates a new test instance for each method, so every test gets its own Engine and an
     * empty observation list.
     */
    private final Engine engine = new Engine();
    private final List<Object> seen = new ArrayList<>();

    /**
     * The supplier runs when the engine reaches that time, so it reads the model's state then; its
     * result is appended to seen in time order.
     */
    private void at(double time, Supplier<Object> observation) {
        engine.schedule(time, () -> seen.add(observation.get()));
    }

    private static List<Object> list(Object... values) {
        return List.of(values);
    }

    @Test
    void entitiesSeizeUnitsWaitForThemAndReleaseThem() {
        Model m = new Model();
        engine.start(m);
        engine.schedule(0, () -> {
            m.arrive(1);
            m.arrive(2);
            m.arrive(3);
        });
        // Entities 1 and 2 take both units at 0 and entity 3 waits: busy 2, idle 0, one in Seize,
        // two in Delay.
        at(5, () -> list(m.poolA.busy(), m.poolA.idle(), m.seize.size(), m.delay.size()));
        // Both finish at 10 and entity 3 takes a unit until 20: busy 1, idle 1, nobody waiting,
        // two in the sink.
        at(15, () -> list(m.poolA.busy(), m.poolA.idle(), m.seize.size(), m.sink.count()));
        // All three are done by 20: both units idle and three entities sunk.
        at(25, () -> list(m.poolA.busy(), m.poolA.idle(), m.seize.size(), m.sink.count()));
        engine.runTo(30);

        assertEquals(list(list(2, 0, 1, 2), list(1, 1, 0, 2), list(0, 2, 0, 3)), seen);
        // units were busy 10 + 10 + 10 of 2 x 30 seconds
        assertEquals(0.5, m.poolA.utilization(), 1e-9);
    }

    @Test
    void higherPriorityEntityGetsTheFreedUnitFirst() {
        Model m = new Model();
        m.unitsA = 1;
        engine.start(m);
        engine.schedule(0, () -> {
            m.arrive(1);
            m.arrive(2);
            m.arrive(5);
            m.arrive(3);
        });
        // Samples at 5, 15, 25 and 35, once within each 10 s service; entity 1 gets the unit first
        // because it arrives first to an idle pool.
        for (int t = 5; t < 40; t += 10) {
            at(t, () -> m.poolA.getUnits().get(0).ext(AbstractResourceUnitExtension.class).getServicedEntity().getIndex());
        }
        engine.runTo(45);

        assertEquals(list(1, 5, 3, 2), seen);
    }

    @Test
    void wholeSetPolicyKeepsUnitsIdleUntilTheWholeSetIsFree() {
        Model m = new Model();
        m.unitsA = 1;
        engine.start(m);
        // Set after start because pool B exists only once doCreate has run; entity 1 takes pool
        // B's only unit from 0 to 10.
        m.sets = new ResourcePool<?>[] {m.poolB};
        engine.schedule(0, () -> m.arrive(1));
        engine.schedule(1, () -> {
            // Entity 2 needs both pools; under the whole-set policy it takes neither while B is
            // busy, so A is idle at 5, and both are busy at 15 after B frees at 10.
            m.sets = new ResourcePool<?>[] {m.poolA, m.poolB};
            m.arrive(2);
        });
        at(5, () -> list(m.poolA.busy(), m.poolB.busy()));
        at(15, () -> list(m.poolA.busy(), m.poolB.busy()));
        engine.runTo(30);

        assertEquals(list(list(0, 1), list(1, 1)), seen);
        assertEquals(2, m.sink.count());
    }

    @Test
    void oneByOnePolicySeizesEachUnitAsSoonAsItIsFree() {
        Model m = new Model();
        m.unitsA = 1;
        m.policy = SeizePolicy.SEIZE_UNITS_ONE_BY_ONE;
        engine.start(m);
        m.sets = new ResourcePool<?>[] {m.poolB};
        engine.schedule(0, () -> m.arrive(1));
        engine.schedule(1, () -> {
            // Under this policy entity 2 takes A's unit at 1 and holds it while waiting for B: at
            // 5 both pools are busy and it is still in Seize; at 10 it gets B and leaves.
            m.sets = new ResourcePool<?>[] {m.poolA, m.poolB};
            m.arrive(2);
        });
        at(5, () -> list(m.poolA.busy(), m.poolB.busy(), m.seize.size()));
        at(15, () -> list(m.poolA.busy(), m.poolB.busy(), m.seize.size()));
        engine.runTo(30);

        assertEquals(list(list(1, 1, 1), list(1, 1, 0)), seen);
        assertEquals(2, m.sink.count());
    }

    @Test
    void releasedUnitWrapsUpUntilItsFlowchartReachesResourceTaskEnd() {
        Model m = new Model();
        m.unitsA = 1;
        m.wrapUpTime = 5;
        engine.start(m);
        engine.schedule(0, () -> {
            m.arrive(1);
            m.arrive(2);
        });
        // Fetched after start, when the pool's unit exists; the same extension is read at each
        // observation.
        AbstractResourceUnitExtension unit = m.poolA.getUnits().get(0).ext(AbstractResourceUnitExtension.class);
        // Entity 1 is served from 0 to 10, then the unit wraps up from 10 to 15 while entity 2
        // still waits.
        at(12, () -> list(m.poolA.busy(), m.seize.size(), m.taskEnd.count(), unit.currentTaskType()));
        // Entity 2 got the unit at 15 and is served until 25; one wrap-up has reached
        // ResourceTaskEnd.
        at(17, () -> list(m.poolA.busy(), m.seize.size(), m.taskEnd.count(), unit.currentTaskType()));
        // The second wrap-up ends at 30, so the unit is idle and two task ends are counted.
        at(35, () -> list(m.poolA.busy(), m.seize.size(), m.taskEnd.count()));
        engine.runTo(40);

        assertEquals(list(list(1, 1, 0, ResourceTaskType.TASK_WRAP_UP), list(1, 0, 1, ResourceTaskType.TASK_ENTITY),
                list(0, 0, 2)), seen);
        assertEquals(2, m.sink.count());
        // busy 10 + 5 + 10 + 5 of 40 seconds
        assertEquals(0.75, m.poolA.utilization(), 1e-9);
    }

    /** The model's first entity enters at time 0, standing at the node of the network. */
    private void entityEntersAt(Model m, Network network, RectangularNode node) {
        // Uses entity rather than arrive so that network and node are set before the Enter block
        // takes the entity.
        engine.schedule(0, () -> {
            Agent entity = m.entity(1);
            entity.setNetwork(network);
            entity.setNetworkNode(node);
            m.enter.take(entity);
        });
    }

    @Test
    void attachedUnitFollowsTheEntityUntilDetachedWhereTheEntityIs() {
        Model m = new Model();
        m.unitsA = 1;
        m.attach = true;
        RectangularNode home = new RectangularNode(0, 0, 10, 10);
        RectangularNode dock = new RectangularNode(100, 0, 10, 10);
        Network network = new Network(home, dock);
        engine.start(m);
        Agent unit = m.poolA.getUnits().get(0);
        unit.setNetwork(network);
        // The unit starts at home, the node where the entity also enters.
        unit.setNetworkNode(home);
        AbstractResourceUnitExtension ext = unit.ext(AbstractResourceUnitExtension.class);
        entityEntersAt(m, network, home);
        // The entity is moved to dock at 5 while in the Delay; the attached unit's node is checked
        // at 6.
        engine.schedule(5, () -> m.delay.get(0).setNetworkNode(dock));
        at(6, () -> list(ext.isAttached(), ext.getNetworkNode() == dock));
        // The Delay ends at 10; after detach and release the unit stays at dock, where the entity
        // was, and is idle.
        at(15, () -> list(ext.isAttached(), ext.getNetworkNode() == dock, ext.isIdle()));
        engine.runTo(20);

        assertEquals(list(list(true, true), list(false, true, true)), seen);
    }

    @Test
    void sentUnitMovesToTheDestinationWhileTheEntityWaits() {
        Model m = new Model();
        m.unitsA = 1;
        RectangularNode home = new RectangularNode(0, 0, 10, 10);
        RectangularNode dock = new RectangularNode(200, 0, 10, 10);
        Path path = new Path();
        // A straight segment joins the two nodes so the unit has a route to dock.
        path.addSegment(new MarkupSegmentLine(5, 5, 0, 205, 5, 0));
        Network network = new Network(home, dock, path);
        m.sendDestination = dock;
        engine.start(m);
        Agent unit = m.poolA.getUnits().get(0);
        unit.setNetwork(network);
        unit.setNetworkNode(home);
        entityEntersAt(m, network, home);
        // At 1 the entity still waits in ResourceSendTo while the unit travels.
        at(1, () -> list(m.sendTo.size(), m.delay.size()));
        // By 3 the unit has reached dock and the entity has gone on to the Delay.
        at(3, () -> list(m.sendTo.size(), m.delay.size(), unit.getNetworkNode() == dock));
        engine.runTo(20);

        // 20 m at 10 m/s
        assertEquals(list(list(1, 0), list(0, 1, true)), seen);
        assertEquals(1, m.sink.count());
    }

    @Test
    void entityWhoseSendToNamesNoPoolGoesOnAtOnce() {
        Model m = new Model();
        RectangularNode home = new RectangularNode(0, 0, 10, 10);
        m.sendDestination = new RectangularNode(200, 0, 10, 10);
        // A set holding only null names no pool, so the entity is in the Delay by 1 and no unit is
        // placed on the network.
        m.sendPools = new ResourcePool<?>[] {null};
        Network network = new Network(home, m.sendDestination);
        engine.start(m);
        entityEntersAt(m, network, home);
        at(1, () -> list(m.sendTo.size(), m.delay.size()));
        engine.runTo(20);

        assertEquals(list(list(0, 1)), seen);
        assertEquals(1, m.sink.count());
    }

    @Test
    void entityTakesTheAlternativeSetWhoseUnitsAreFree() {
        Model m = new Model();
        m.unitsA = 1;
        engine.start(m);
        engine.schedule(0, () -> m.arrive(1));
        engine.schedule(1, () -> {
            // Entity 1 took A through the default set at 0; with A busy, entity 2 takes the
            // alternative {B}, so at 5 both pools are busy and nobody waits.
            m.alternatives = new ResourcePool<?>[][] {{m.poolA}, {m.poolB}};
            m.arrive(2);
        });
        at(5, () -> list(m.poolA.busy(), m.poolB.busy(), m.seize.size()));
        engine.runTo(30);

        assertEquals(list(list(1, 1, 0)), seen);
    }

    @Test
    void entityRequestingNoUnitsPassesAtOnce() {
        Model m = new Model();
        // Switches on the one-pool mode with a quantity of zero, so the run does not fail for lack
        // of resourcePool, unlike missingPoolIsReported.
        m.quantityFromOnePool = 0;
        engine.start(m);
        engine.schedule(0, () -> m.arrive(1));
        // At time 0 the entity is still counted in the Seize; by 1 it is in the Delay and no unit
        // of A is busy.
        at(0, () -> list(m.seize.size(), m.delay.size()));
        at(1, () -> list(m.seize.size(), m.delay.size(), m.poolA.busy()));
        engine.runTo(20);

        assertEquals(list(list(1, 0), list(0, 1, 0)), seen);
        assertEquals(1, m.sink.count());
    }

    @Test
    void entityRemovedFromTheSeizeAndPutBackSeizesAgain() {
        Model m = new Model();
        m.unitsA = 1;
        engine.start(m);
        Agent[] waiting = new Agent[1];
        engine.schedule(0, () -> {
            m.arrive(1);
            waiting[0] = m.arrive(2);
        });
        // Entity 2 is taken out while waiting for the unit entity 1 holds, then put back through
        // the Enter block at 2.
        engine.schedule(1, () -> m.seize.remove(waiting[0]));
        engine.schedule(2, () -> m.enter.take(waiting[0]));
        engine.runTo(30);

        // entity 2 waits again for the unit, which is free at 10, and is served until 20
        assertEquals(2, m.sink.count());
    }

    @Test
    void missingPoolIsReported() {
        Model m = new Model();
        // A positive quantity makes the Seize need resourcePool, which this Model never overrides;
        // the exception's message must name it.
        m.quantityFromOnePool = 1;
        engine.start(m);
        engine.schedule(0, () -> m.arrive(1));

        RuntimeException e = assertThrows(RuntimeException.class, () -> engine.runTo(20));
        assertTrue(e.getMessage().contains("resourcePool"), e.getMessage());
    }

    @Test
    void entityTimingOutGivesBackTheUnitsItHasReserved() {
        Model m = new Model();
        m.unitsA = 1;
        m.timeout = 5;
        engine.start(m);
        m.sets = new ResourcePool<?>[] {m.poolB};
        engine.schedule(0, () -> m.arrive(1));
        engine.schedule(1, () -> {
            m.sets = new ResourcePool<?>[] {m.poolA, m.poolB};
            m.arrive(2);
        });
        // Entity 2 waited from 1 and timed out at 6, leaving for the sink; entity 3 then asks only
        // for A.
        engine.schedule(7, () -> {
            m.sets = new ResourcePool<?>[] {m.poolA};
            m.arrive(3);
        });
        // At 6.5 the unit of A that entity 2 waited for is idle and nobody waits.
        at(6.5, () -> list(m.seize.size(), m.sink.count(), m.poolA.idle()));
        // Entity 3 took A at once at 7; the three sunk are entity 2 at 6, entity 1 at 10 and
        // entity 3 at 17.
        at(8, () -> list(m.seize.size(), m.poolA.busy()));
        engine.runTo(30);

        assertEquals(list(list(0, 1, 1), list(0, 1)), seen);
        assertEquals(3, m.sink.count());
    }

    @Test
    void unitsSeizedOneByOneAreReleasedWhenTheEntityTimesOut() {
        Model m = new Model();
        m.unitsA = 1;
        m.timeout = 5;
        m.policy = SeizePolicy.SEIZE_UNITS_ONE_BY_ONE;
        engine.start(m);
        m.sets = new ResourcePool<?>[] {m.poolB};
        engine.schedule(0, () -> m.arrive(1));
        engine.schedule(1, () -> {
            m.sets = new ResourcePool<?>[] {m.poolA, m.poolB};
            m.arrive(2);
        });
        // At 5 entity 2 holds A's unit while still waiting for B.
        at(5, () -> list(m.seize.size(), m.poolA.busy()));
        // Entity 2 timed out at 6, so A's unit was given back and it is the first in the sink;
        // entity 1 follows at 10.
        at(7, () -> list(m.seize.size(), m.poolA.busy(), m.sink.count()));
        engine.runTo(30);

        assertEquals(list(list(1, 1), list(0, 0, 1)), seen);
        assertEquals(2, m.sink.count());
    }

    @Test
    void preemptedEntityIsSuspendedUntilItsUnitComesBack() {
        Model m = new Model();
        m.unitsA = 1;
        m.preemptionPolicy = TaskPreemptionPolicy.PP_WAIT_FOR_ORIGINAL_RESOURCE;
        engine.start(m);
        AbstractResourceUnitExtension unit = m.poolA.getUnits().get(0).ext(AbstractResourceUnitExtension.class);
        engine.schedule(0, () -> m.arrive(1));
        // Entity 5 has the higher priority and takes the unit from entity 1, which stays in the
        // Delay: two entities there at 5.
        engine.schedule(2, () -> m.arrive(5));
        at(5, () -> list(unit.getServicedEntity().getIndex(), m.delay.size()));
        // Entity 5 left at 12; entity 1 has its unit back and is alone in the Delay.
        at(15, () -> list(unit.getServicedEntity().getIndex(), m.delay.size(), m.sink.count()));
        // Entity 1 finishes at 20, between the checks at 19 and 21.
        at(19, () -> m.sink.count());
        at(21, () -> m.sink.count());
        engine.runTo(30);

        // entity 1 is served 2 s, waits while entity 5 is served 10 s, then is served its other 8 s
        assertEquals(list(list(5, 2), list(1, 1, 1), 1, 2), seen);
    }

    @Test
    void entityWhoseTaskIsTerminatedStartsOverAtTheEnterBlock() {
        Model m = new Model();
        m.unitsA = 1;
        m.preemptionPolicy = TaskPreemptionPolicy.PP_TERMINATE_SERVING;
        engine.start(m);
        engine.schedule(0, () -> m.arrive(1));
        engine.schedule(2, () -> m.arrive(5));
        // The Enter count is 3: entities 1 and 5 plus entity 1 sent back by the termination, now
        // waiting in Seize while entity 5 is in the Delay.
        at(5, () -> list(m.seize.size(), m.delay.size(), m.enter.count()));
        at(21, () -> m.sink.count());
        at(23, () -> m.sink.count());
        engine.runTo(30);

        // entity 1 waits again from 2 to 12, then is served its full 10 s
        assertEquals(list(list(1, 1, 3), 1, 2), seen);
    }

    @Test
    void preemptedEntityGoesOnWithAnyOtherUnitOfThePool() {
        Model m = new Model();
        m.preemptionPolicy = TaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
        engine.start(m);
        engine.schedule(0, () -> {
            m.arrive(1);
            m.arrive(2);
        });
        engine.schedule(2, () -> m.arrive(5));
        // At 5 both units are busy while the entity that lost its unit stays in the Delay, making
        // three there and none finished.
        at(5, () -> list(m.poolA.busy(), m.delay.size(), m.sink.count()));
        at(17, () -> m.sink.count());
        at(19, () -> m.sink.count());
        engine.runTo(30);

        // the entity whose unit is taken at 2 waits until 10, when the other unit is released,
        // and is then served its other 8 s with that unit
        assertEquals(list(list(2, 3, 0), 2, 3), seen);
    }
}
