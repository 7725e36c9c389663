/*
 * Tests how the units of a resource pool are taken by timed tasks (downtimes, breaks, failures,
 * end of shift, custom and flowchart tasks), by building small models, running the engine to a set
 * time and checking unit states and time statistics. Model builds its pool first, then applies
 * each registered downtime maker and points the result at that pool; ServiceModel and RepairModel
 * add a flowchart whose blocks are built before the pool and created after it. Each test starts
 * the engine, schedules observations whose values go into seen in firing order, runs to an end
 * time, then compares seen and the unit statistics with values traced by hand.
 */
package com.miremex.libraries.processmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.Schedule;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Job 15: the tasks of resource units (downtimes, breaks, end of shift, custom tasks) run by a
 * ResourcePool and its Downtime blocks, as a model joins them.
 */
class ResourceTasksTest {

    /** A model: one pool of units and the downtimes of its units. */
    static class Model extends Agent {
        /**
         * Copied onto the pool in doCreate, so it sets how many units exist when the model is
         * created.
         */
        final int capacity;
        /**
         * Makers run only in doCreate, so with must be called before engine.start; they run in the
         * order they were added, which also fixes the order downtimes are created and started.
         */
        final List<Function<Model, Downtime<Agent>>> downtimeMakers = new ArrayList<>();
        /**
         * Null until doCreate runs; makers and the seize override read it only after it is set.
         */
        ResourcePool<Agent> pool;

        Model(Engine engine, int capacity) {
            super(engine, null, null);
            this.capacity = capacity;
        }

        /**
         * Returns this so that several downtimes can be chained onto one model.
         */
        Model with(Function<Model, Downtime<Agent>> downtime) {
            downtimeMakers.add(downtime);
            return this;
        }

        /**
         * Filled in doCreate and started in doStart, in the same order as downtimeMakers.
         */
        private final List<Downtime<Agent>> downtimes = new ArrayList<>();

        @Override
        public void doCreate() {
            super.doCreate();
            // The capacity must be set before createAsEmbedded, which comes next.
            pool = new ResourcePool<>(getEngine(), this, null);
            pool.capacity = capacity;
            pool.createAsEmbedded();
            for (Function<Model, Downtime<Agent>> maker : downtimeMakers) {
                Downtime<Agent> downtime = maker.apply(this);
                // Every downtime serves this one pool; it is assigned before the downtime is
                // created.
                downtime.resourcePools = new ResourcePool<?>[] {pool};
                downtime.createAsEmbedded();
                downtimes.add(downtime);
            }
        }

        @Override
        public void doStart() {
            super.doStart();
            // The pool starts before any downtime, so the downtimes run against a pool that is
            // already started.
            pool.startAsEmbedded();
            downtimes.forEach(Agent::startAsEmbedded);
        }

        /**
         * Looks up unit i by its index in the pool's unit list and returns that unit's
         * resource-unit extension, which the tests query for task type and time totals.
         */
        AbstractResourceUnitExtension unit(int i) {
            return pool.getUnits().get(i).ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        }
    }

    /**
     * The model with a flowchart: enter -> seize (one unit) -> delay (10 s) -> release -> sink.
     */
    static class ServiceModel extends Model {
        Enter<Agent> enter;
        Seize<Agent> seize;
        Delay<Agent> service;
        Release<Agent> release;
        Sink<Agent> sink;

        ServiceModel(Engine engine) {
            super(engine, 1);
        }

        @Override
        public void doCreate() {
            // The blocks are built before super.doCreate, but the seize override reads the pool
            // field only when it is called, by which point super.doCreate has set it.
            enter = new Enter<>(getEngine(), this, null);
            seize = new Seize<Agent>(getEngine(), this, null) {
                @Override
                public ResourcePool[][] resourceSets(Agent entity) {
                    return new ResourcePool[][] {{pool}};
                }
            };
            // Each entity holds the single unit for 10 s.
            service = delay(10);
            release = new Release<>(getEngine(), this, null);
            sink = new Sink<>(getEngine(), this, null);
            // Creates the pool and downtimes before the blocks get their defaults and are created.
            super.doCreate();
            for (Agent block : blocks()) {
                block.setParametersToDefaultValues();
            }
            // Set after the defaults are applied, so that pass cannot replace it.
            service.maximumCapacity = true;
            for (Agent block : blocks()) {
                block.createAsEmbedded();
            }
            // Ports are joined only after every block has been created.
            enter.out.connect(seize.in);
            seize.out.connect(service.in);
            service.out.connect(release.in);
            release.out.connect(sink.in);
        }

        /**
         * Returns the same time for every agent; time is captured by the anonymous class.
         */
        private Delay<Agent> delay(double time) {
            return new Delay<Agent>(getEngine(), this, null) {
                @Override
                public double delayTime(Agent agent) {
                    return time;
                }
            };
        }

        /**
         * One fixed order, used for defaults, creation and start alike.
         */
        private List<Agent> blocks() {
            return List.of(enter, seize, service, release, sink);
        }

        @Override
        public void doStart() {
            // The pool and downtimes start before the flowchart blocks.
            super.doStart();
            for (Agent block : blocks()) {
                block.startAsEmbedded();
            }
        }

        /**
         * Each entity is created and started with this model as its owner before enter takes it
         * into the flowchart.
         */
        void arrive() {
            Agent entity = new Agent(getEngine(), this, null);
            entity.create();
            entity.start();
            enter.take(entity);
        }
    }

    /**
     * JUnit makes a fresh test instance per test method by default, so every test gets its own
     * engine and seen list.
     */
    private final Engine engine = new Engine();
    private final List<Object> seen = new ArrayList<>();

    /**
     * The value is read when the event fires, not when it is scheduled; the test at time 15
     * expects two observations at the same time to land in seen in the order they were scheduled.
     */
    private void at(double time, Supplier<Object> observation) {
        engine.schedule(time, () -> seen.add(observation.get()));
    }

    /** Maintenance every 100 s of total time (counted from the end of the last one), 10 s long. */
    private static Downtime<Agent> maintenance(Model m) {
        // By the first test, the first run is 100..110 and the next starts 100 s after that run
        // ends.
        Downtime<Agent> d = new Downtime<Agent>(m.getEngine(), m, null) {
            @Override
            public double totalTimeToOccurrence(Agent unit) {
                return 100;
            }

            @Override
            public double taskDuration(Agent unit) {
                return 10;
            }
        };
        // With this type the unit reports TASK_MAINTENANCE; downtimes with no type set are
        // expected to report TASK_CUSTOM.
        d.activityType = Downtime.ActivityType.ACTIVITY_MAINTENANCE;
        return d;
    }

    @Test
    void maintenanceOccursByTotalTimeAndCountsAsDowntime() {
        // Trace: maintenance 100..110 and 210..220, so 99 gives null, 105 maintenance, 150 null,
        // 215 maintenance, and by 250 the total is 2 x 10 = 20 s and the unit is idle.
        Model m = new Model(engine, 1).with(ResourceTasksTest::maintenance);
        engine.start(m);
        at(99, () -> m.unit(0).currentTaskType());
        at(105, () -> m.unit(0).currentTaskType());
        at(150, () -> m.unit(0).currentTaskType());
        at(215, () -> m.unit(0).currentTaskType());
        engine.runTo(250);

        List<Object> expected = new ArrayList<>();
        expected.add(null);
        expected.add(ResourceTaskType.TASK_MAINTENANCE);
        expected.add(null);
        expected.add(ResourceTaskType.TASK_MAINTENANCE);
        assertEquals(expected, seen);
        assertEquals(20.0, m.unit(0).totalMaintenanceTime(), 1e-9);
        assertEquals(20.0, m.unit(0).totalDowntime(), 1e-9);
        assertTrue(m.unit(0).isIdle());
    }

    @Test
    void nextOccurrenceCountsFromTheStartWhenTimeDoesNotStartAfterTaskEnd() {
        // With the count taken from each start, runs fall at 100..110 and 200..210, so time 205 is
        // inside the second run, and 20 s are counted by 250.
        Model m = new Model(engine, 1).with(model -> new Downtime<Agent>(model.getEngine(), model, null) {
            @Override
            public double totalTimeToOccurrence(Agent unit) {
                return 100;
            }

            @Override
            public double taskDuration(Agent unit) {
                return 10;
            }

            @Override
            public boolean timeStartsAfterTaskEnd() {
                return false;
            }
        });
        engine.start(m);
        at(205, () -> m.unit(0).currentTaskType());
        engine.runTo(250);

        assertEquals(ResourceTaskType.TASK_CUSTOM, seen.get(0));
        assertEquals(20.0, m.unit(0).totalCustomTasksTime(), 1e-9);
    }

    @Test
    void breakFollowsItsBooleanSchedule() {
        Model m = new Model(engine, 1).with(model -> {
            // On over 50..80 and from 1000, so the break covers 50..80: null at 49, a break at 60,
            // null at 90, and 30 s of break time by 200.
            Schedule<Boolean> shifts = new Schedule<>(model, new double[] {0, 50, 80, 1000},
                    new Boolean[] {false, true, false, true}, false);
            Downtime<Agent> d = new Downtime<Agent>(model.getEngine(), model, null) {
                @Override
                public TriggerType triggerType() {
                    return TriggerType.TRIGGER_SCHEDULE;
                }

                @Override
                public Schedule<Boolean> schedule(Agent unit) {
                    return shifts;
                }
            };
            d.activityType = Downtime.ActivityType.ACTIVITY_BREAK;
            return d;
        });
        engine.start(m);
        at(49, () -> m.unit(0).currentTaskType());
        at(60, () -> m.unit(0).currentTaskType());
        at(90, () -> m.unit(0).currentTaskType());
        engine.runTo(200);

        assertNull(seen.get(0));
        assertEquals(ResourceTaskType.TASK_BREAK, seen.get(1));
        assertNull(seen.get(2));
        assertEquals(30.0, m.unit(0).totalBreaksTime(), 1e-9);
    }

    @Test
    void failurePreemptsCustomTaskAndGivesRepairStatistics() {
        List<String> events = new ArrayList<>();
        // Trace: the custom task starts at 10, and at 20 the failure (priority 5 above 1,
        // mayPreempt) terminates it; the repair runs 20..25, so 22 gives TASK_REPAIR and one 5 s
        // repair gives totalRepairTime and mttr of 5.
        Model m = new Model(engine, 1).with(model -> new Downtime<Agent>(model.getEngine(), model, null) {
            @Override
            public double totalTimeToOccurrence(Agent unit) {
                return 10;
            }

            @Override
            public double taskDuration(Agent unit) {
                return 100;
            }

            @Override
            public double priority(Agent unit) {
                return 1;
            }

            @Override
            public ResourcePreemptionPolicy preemptionPolicy(Agent unit) {
                return ResourcePreemptionPolicy.PP_TERMINATE;
            }

            @Override
            public void onTerminate(Agent unit, ResourceUnitTask task) {
                // Records the current model time, so the expected string pins the termination to
                // 20.
                events.add("custom terminated at " + time());
            }
        }).with(model -> {
            Downtime<Agent> d = new Downtime<Agent>(model.getEngine(), model, null) {
                @Override
                public double totalTimeToOccurrence(Agent unit) {
                    return 20;
                }

                @Override
                public double taskDuration(Agent unit) {
                    return 5;
                }

                @Override
                public double priority(Agent unit) {
                    return 5;
                }

                @Override
                public boolean mayPreempt(Agent unit) {
                    return true;
                }
            };
            d.activityType = Downtime.ActivityType.ACTIVITY_FAILURE;
            return d;
        });
        engine.start(m);
        at(22, () -> m.unit(0).currentTaskType());
        at(26, () -> m.unit(0).currentTaskType());
        engine.runTo(29);

        assertEquals(List.of("custom terminated at 20.0"), events);
        assertEquals(ResourceTaskType.TASK_REPAIR, seen.get(0));
        // the terminated custom task is not resumed; it occurs again 10 s after it ended (at 30)
        assertNull(seen.get(1));
        assertEquals(5.0, m.unit(0).totalRepairTime(), 1e-9);
        assertEquals(5.0, m.unit(0).mttr(), 1e-9);
    }

    @Test
    void maintenanceByWorkingTimeWaitsForBusyTimeAndForTheCurrentTask() {
        // a busy custom task 50..80 and 130..160 (30 s long, 50 s after its end); maintenance is
        // due after 40 s of busy time, i.e. at 140, and waits until the busy task ends at 160
        Model m = new Model(engine, 1).with(model -> new Downtime<Agent>(model.getEngine(), model, null) {
            @Override
            public double totalTimeToOccurrence(Agent unit) {
                return 50;
            }

            @Override
            public double taskDuration(Agent unit) {
                return 30;
            }

            @Override
            public ResourceUsageState usageState(Agent unit) {
                return ResourceUsageState.USAGE_BUSY;
            }
        }).with(model -> {
            Downtime<Agent> d = new Downtime<Agent>(model.getEngine(), model, null) {
                @Override
                public double workingTimeToOccurrence(Agent unit) {
                    return 40;
                }

                @Override
                public double taskDuration(Agent unit) {
                    return 10;
                }
            };
            d.activityType = Downtime.ActivityType.ACTIVITY_MAINTENANCE;
            return d;
        });
        engine.start(m);
        // At 145 the second busy task (130..160) still holds the unit; at 165 maintenance runs
        // 160..170. Busy time is the two 30 s custom tasks, giving 60, so the maintenance is not
        // counted as busy.
        at(145, () -> m.unit(0).currentTaskType());
        at(165, () -> m.unit(0).currentTaskType());
        engine.runTo(175);

        assertEquals(ResourceTaskType.TASK_CUSTOM, seen.get(0));
        assertEquals(ResourceTaskType.TASK_MAINTENANCE, seen.get(1));
        assertEquals(60.0, m.unit(0).timeInState(ResourceUsageState.USAGE_BUSY), 1e-9);
    }

    @Test
    void invalidTimeToOccurrenceIsAnError() {
        // The negative value is rejected during engine.start, so the error surfaces before any
        // run.
        Model m = new Model(engine, 1).with(model -> new Downtime<Agent>(model.getEngine(), model, null) {
            @Override
            public double totalTimeToOccurrence(Agent unit) {
                return -1;
            }
        });
        RuntimeException e = assertThrows(RuntimeException.class, () -> engine.start(m));
        assertTrue(e.getMessage().contains("Invalid total time to occurrence: -1.0"), e.getMessage());
    }

    @Test
    void endOfShiftTakesExcessUnitsAndCapacityBringsThemBack() {
        // Lowering capacity to 1 at 10 sends unit index 1 to end of shift, leaving 1 idle at 15;
        // raising it to 2 at 20 brings that same unit back, so 2 are idle at 25 and the unit list
        // stays at 2.
        Model m = new Model(engine, 2);
        engine.start(m);
        engine.schedule(10, () -> m.pool.set_capacity(1));
        at(15, () -> m.pool.idle());
        at(15, () -> m.unit(1).currentTaskType());
        engine.schedule(20, () -> m.pool.set_capacity(2));
        at(25, () -> m.pool.idle());
        engine.runTo(30);

        assertEquals(List.of(1, ResourceTaskType.TASK_END_OF_SHIFT, 2), seen);
        assertEquals(2, m.pool.getUnits().size());
    }

    @Test
    void endOfShiftDestroysUnitsWhenSoSet() {
        Model m = new Model(engine, 2);
        engine.start(m);
        // Set after start but before the capacity change at 10; with it, the unit list itself
        // shrinks to 1 and then grows to 3.
        m.pool.destroyUnitsOnEndOfShift = true;
        engine.schedule(10, () -> m.pool.set_capacity(1));
        at(15, () -> m.pool.getUnits().size());
        engine.schedule(20, () -> m.pool.set_capacity(3));
        at(25, () -> m.pool.getUnits().size());
        engine.runTo(30);

        assertEquals(List.of(1, 3), seen);
    }

    @Test
    void maintenanceAfterTwoServedEntitiesComesBeforeTheThird() {
        // Trace with one unit and 10 s service: entities served 0..10 and 10..20, maintenance
        // 20..25 after the second cycle, third served 25..35, so 22 gives maintenance, sink counts
        // 2 at 30 and 3 at 36.
        ServiceModel m = new ServiceModel(engine);
        // Added before engine.start, because makers are applied only in doCreate.
        m.with(model -> {
            Downtime<Agent> d = new Downtime<Agent>(model.getEngine(), model, null) {
                @Override
                public int cyclesToOccurrence(Agent unit) {
                    return 2;
                }

                @Override
                public double taskDuration(Agent unit) {
                    return 5;
                }
            };
            d.activityType = Downtime.ActivityType.ACTIVITY_MAINTENANCE;
            return d;
        });
        engine.start(m);
        // Arrivals are scheduled as an event at 0, after start has created and started the blocks.
        engine.schedule(0, () -> {
            m.arrive();
            m.arrive();
            m.arrive();
        });
        at(22, () -> m.unit(0).currentTaskType());
        at(30, () -> m.sink.count());
        at(36, () -> m.sink.count());
        engine.runTo(40);

        assertEquals(List.of(ResourceTaskType.TASK_MAINTENANCE, 2, 3), seen);
        assertEquals(5.0, m.unit(0).totalMaintenanceTime(), 1e-9);
    }

    /** The model with a repair flowchart: start -> repair (7 s) -> end, run by a downtime every 50 s. */
    static class RepairModel extends Model {
        /**
         * Assigned in doCreate; the downtime's overrides read these fields only when called, after
         * they are set.
         */
        ResourceTaskStart<Agent> start;
        Delay<Agent> repair;
        ResourceTaskEnd<Agent> end;
        /** When set, the downtime follows this Boolean schedule instead. */
        Schedule<Boolean> shifts;

        RepairModel(Engine engine) {
            super(engine, 1);
            // Registered in the constructor so it exists before doCreate; its overrides read
            // shifts when called, so shifts may still be set between construction and
            // engine.start.
            with(model -> new Downtime<Agent>(model.getEngine(), model, null) {
                @Override
                public double totalTimeToOccurrence(Agent unit) {
                    return 50;
                }

                @Override
                public TriggerType triggerType() {
                    // Without shifts the default trigger applies, driven by the 50 s total time to
                    // occurrence.
                    return shifts != null ? TriggerType.TRIGGER_SCHEDULE : super.triggerType();
                }

                @Override
                public Schedule<Boolean> schedule(Agent unit) {
                    return shifts;
                }

                @Override
                public TaskType taskType() {
                    // Flowchart tasks send the unit into the start block returned below, rather
                    // than holding it for a fixed duration.
                    return TaskType.TASK_FLOWCHART;
                }

                @Override
                public ResourceTaskStart<?> taskStartBlock(Agent unit) {
                    return start;
                }
            });
        }

        @Override
        public void doCreate() {
            start = new ResourceTaskStart<>(getEngine(), this, null);
            repair = new Delay<Agent>(getEngine(), this, null) {
                @Override
                public double delayTime(Agent agent) {
                    return 7;
                }
            };
            end = new ResourceTaskEnd<>(getEngine(), this, null);
            super.doCreate();
            for (Agent block : List.of(start, repair, end)) {
                block.setParametersToDefaultValues();
            }
            // Set after the defaults are applied, so that pass cannot replace it.
            repair.maximumCapacity = true;
            for (Agent block : List.of(start, repair, end)) {
                block.createAsEmbedded();
            }
            // Nothing follows end: the unit's task finishes when it reaches that block.
            start.out.connect(repair.in);
            repair.out.connect(end.in);
        }

        @Override
        public void doStart() {
            super.doStart();
            for (Agent block : List.of(start, repair, end)) {
                block.startAsEmbedded();
            }
        }
    }

    @Test
    void flowchartDowntimeTakesTheUnitThroughItsBlocks() {
        // Trace: the downtime fires at 50 and the repair delay holds the unit 50..57, so 53 shows
        // a custom task with one agent in repair, 60 shows no task and an empty repair, and 7 s
        // are counted by 100.
        RepairModel m = new RepairModel(engine);
        engine.start(m);
        at(53, () -> List.of(m.unit(0).currentTaskType(), m.repair.size()));
        // String.valueOf turns the expected null task type into "null", because List.of throws on
        // null elements.
        at(60, () -> List.of(String.valueOf(m.unit(0).currentTaskType()), m.repair.size()));
        engine.runTo(100);

        assertEquals(List.of(List.of(ResourceTaskType.TASK_CUSTOM, 1), List.of("null", 0)), seen);
        assertEquals(7.0, m.unit(0).totalCustomTasksTime(), 1e-9);
    }

    @Test
    void scheduledFlowchartDowntimeRunsOncePerOnPeriod() {
        RepairModel m = new RepairModel(engine);
        // On over 50..80 and from 1000; with the run ending at 100 only the first on period
        // counts.
        m.shifts = new Schedule<>(m, new double[] {0, 50, 80, 1000}, new Boolean[] {false, true, false, true}, false);
        engine.start(m);
        engine.runTo(100);

        // the 7 s repair runs from 50 and does not start over while the schedule stays on
        assertEquals(7.0, m.unit(0).totalCustomTasksTime(), 1e-9);
    }

    @Test
    void resourceTaskPutsThePoolUnitsIntoItsTaskAtItsTimes() {
        // first at 30, then 100 s after the end of each 10 s task (at 140)
        Model m = new Model(engine, 2).with(model -> new ResourceTask<Agent>(model.getEngine(), model, null) {
            @Override
            public double initialOccurrenceTime(Agent unit) {
                return 30;
            }

            @Override
            public double timeBetweenTasks(Agent unit) {
                return 100;
            }

            @Override
            public double taskDuration(Agent unit) {
                return 10;
            }
        });
        engine.start(m);
        at(29, () -> m.unit(0).currentTaskType());
        at(35, () -> List.of(m.unit(0).currentTaskType(), m.unit(1).currentTaskType()));
        at(45, () -> m.unit(1).currentTaskType());
        at(145, () -> m.unit(1).currentTaskType());
        engine.runTo(160);

        List<Object> expected = new ArrayList<>();
        expected.add(null);
        expected.add(List.of(ResourceTaskType.TASK_CUSTOM, ResourceTaskType.TASK_CUSTOM));
        expected.add(null);
        expected.add(ResourceTaskType.TASK_CUSTOM);
        assertEquals(expected, seen);
        assertEquals(20.0, m.unit(1).totalCustomTasksTime(), 1e-9);
    }

    @Test
    void downtimeHandlerQueuesItsTaskByTotalTimeAndRearmsAfterTheTaskEnd() {
        Model m = new Model(engine, 1);
        engine.start(m);
        // Keyed by identity, so each TimedEvent maps to its own engine event whatever its equals
        // does.
        Map<TimedEvent, Engine.Event> pending = new IdentityHashMap<>();
        EventScheduler scheduler = new EventScheduler() {
            @Override
            public void schedule(TimedEvent event) {
                // Cancels any earlier registration, so rescheduling one event leaves only one
                // engine event pending.
                remove(event);
                pending.put(event, engine.schedule(event.getTime(), () -> {
                    // Removed before fire, so if fire schedules the same event again, that new
                    // entry is not removed afterwards.
                    pending.remove(event);
                    event.fire();
                }));
            }

            @Override
            public void remove(TimedEvent event) {
                Engine.Event e = pending.remove(event);
                if (e != null) {
                    e.cancel();
                }
            }
        };
        Agent unit = m.pool.getUnits().get(0);
        // The handler is built directly on unit 0 with its own maintenance downtime and this
        // scheduler; onOccurrence is what starts its timing.
        DowntimeHandler<Agent> handler = new DowntimeHandler<>(unit, maintenance(m), scheduler, "");
        handler.onOccurrence();
        at(99, () -> m.unit(0).currentTaskType());
        at(105, () -> m.unit(0).currentTaskType());
        // The second run starts at 210 (100 s after the first ends at 110), so at 205 the handler
        // expects 5 s still to go.
        at(205, () -> handler.getTotalTimeUntilOccurrence());
        engine.runTo(215);

        // Index 0 is the observation at 99, before the first run; indices 1 and 2 are the runs at
        // 105 and 205.
        assertEquals(List.of(ResourceTaskType.TASK_MAINTENANCE, 5.0), seen.subList(1, 3));
        assertNull(seen.get(0));
        // 100..110, and again from 210
        assertEquals(15.0, m.unit(0).totalMaintenanceTime(), 1e-9);
    }
}
