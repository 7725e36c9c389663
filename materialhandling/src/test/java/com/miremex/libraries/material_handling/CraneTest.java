package com.miremex.libraries.material_handling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.JibCrane;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.RackSkuFlow;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneMovementMode;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemLocation;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemType;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.modules.rack_system_module.SlotPointer;
import com.miremex.libraries.processmodeling.InitialLocationType;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Source;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Cranes: the jib crane's seize requests, a jib crane moving an agent through MoveByCrane (which
 * seizes and releases it), an overhead crane bridge's step-by-step move pushing another bridge out
 * of its way (also once that bridge is repaired or its wait discarded), and a stacker crane's
 * shuttles; rack storage: the cell Store chooses for each agent and the bay it waits for, Retrieve
 * taking an agent out of its cell. The licence check refuses the first executor event;
 * the rest runs behind it ({@link #runBehindCheck}). Lengths: 10 pixels a metre.
 */
class CraneTest {

    private static final double EPS = 1e-6;

    /** A model root with one level holding the given markup and the library's settings. */
    static class Yard extends Agent implements AgentConstants {
        final Level level;
        MHLSettings settings;
        final List<Agent> blocks = new ArrayList<>();
        final List<Double> done = new ArrayList<>();
        /** Sets the blocks' parameters, after their defaults and before they are created. */
        Runnable configure = () -> { };

        Yard(LevelElement... markup) {
            super(new Engine(1), null, null);
            level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
            level.addAll(markup);
        }

        @Override
        public Level[] getLevels() {
            return new Level[] {level};
        }

        @Override
        public void doCreate() {
            level.initialize();
            settings = new MHLSettings(getEngine(), this, null);
            settings.setParametersToDefaultValues();
            settings.createAsEmbedded();
            for (Agent block : blocks) {
                block.setParametersToDefaultValues();
            }
            configure.run();
            for (Agent block : blocks) {
                block.createAsEmbedded();
            }
        }

        @Override
        public void doStart() {
            settings.startAsEmbedded();
            for (Agent block : blocks) {
                block.startAsEmbedded();
            }
        }

        Yard begin() {
            getEngine().setStopTime(1000);
            getEngine().start(this);
            return this;
        }

        /** A listener that notes when a request or task is done. */
        ICraneRequestDoneListener noteDone() {
            return request -> done.add(time());
        }
    }

    /**
     * Runs the engine up to {@code until}; at each refusal of the licence check it runs the library
     * events of that time as the executor's event does after the check, and sets the executor to
     * the next time.
     */
    @SuppressWarnings("unchecked")
    static void runBehindCheck(Yard yard, double until) {
        try {
            EventExecutor executor = yard.settings.getEventExecutor();
            Field byTimeField = EventExecutor.class.getDeclaredField("eventsByTime");
            Field executorEventField = EventExecutor.class.getDeclaredField("executorEvent");
            Field eventExecutorField = EventExecutor.Event.class.getDeclaredField("executor");
            Method updateExecutor = EventExecutor.class.getDeclaredMethod("updateExecutor");
            for (java.lang.reflect.AccessibleObject o : new java.lang.reflect.AccessibleObject[] {byTimeField, executorEventField, eventExecutorField, updateExecutor}) {
                o.setAccessible(true);
            }
            yard.getEngine().schedule(until, yard.getEngine()::pause);
            while (true) {
                try {
                    yard.getEngine().run();
                    return;
                } catch (RuntimeException refusal) {
                    Object refused = executorEventField.get(executor);
                    double t = yard.time();
                    TreeMap<Double, LinkedList<EventExecutor.Event>> byTime = (TreeMap<Double, LinkedList<EventExecutor.Event>>) byTimeField.get(executor);
                    LinkedList<EventExecutor.Event> events = byTime.get(t);
                    if (events == null) {
                        throw refusal;
                    }
                    while (events != null) {
                        EventExecutor.Event event = events.poll();
                        eventExecutorField.set(event, null);
                        event.run();
                        events = byTime.get(t);
                        if (events != null && events.isEmpty()) {
                            byTime.remove(t);
                            events = null;
                        }
                    }
                    Object pending = executorEventField.get(executor);
                    if (pending != null && pending != refused) {
                        ((DynamicEvent) pending).reset();
                    }
                    executorEventField.set(executor, null);
                    updateExecutor.invoke(executor);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Agent agentAt(Yard yard, double x, double y) {
        Agent agent = new Agent(yard.getEngine(), yard, null);
        agent.create();
        agent.start();
        agent.setXYZ(x, y, 0);
        return agent;
    }

    /** A jib crane at the origin: 6 m high, its trolley from 1 m to 10 m, turned to +x. */
    private static JibCrane<Agent> jib() {
        return jib(1);
    }

    /** The jib crane, its trolley at {@code loadedTrolleySpeed} m/s with a load (else 1 m/s). */
    private static JibCrane<Agent> jib(double loadedTrolleySpeed) {
        JibCrane<Agent> jib = new JibCrane<>(0, 0, 0, 60, 100, 10, 0);
        jib.setLibraryDescriptor(new JibCraneDescriptor<Agent>(AgentConstants.JIB_CRANE_MOVEMENT_STEP_BY_STEP) {
            @Override
            public double trolleySpeed(Agent agent, boolean loaded) {
                return loaded ? loadedTrolleySpeed : 1;
            }

            @Override
            public double liftingSpeed(Agent agent, boolean loaded) {
                return 1;
            }
        });
        return jib;
    }

    /**
     * An overhead crane: runway 20 m along x, 10 m wide, hooks up to 6 m; bridges 1 m wide with
     * 1 m gaps, at 1 m/s, a loaded bridge at {@code loadedBridgeSpeed} m/s.
     */
    private static OverheadCrane<Agent> overhead(double loadedBridgeSpeed) {
        OverheadCrane<Agent> crane = new OverheadCrane<>(0, 0, 0, 0, 200, 100, 60, 10, 10);
        crane.setLibraryDescriptor(new OverheadCraneDescriptor<Agent>(AgentConstants.OVERHEAD_CRANE_MOVEMENT_STEP_BY_STEP, false) {
            @Override
            public double bridgeSpeed(Agent agent, boolean loaded) {
                return loaded ? loadedBridgeSpeed : 1;
            }

            @Override
            public double trolleySpeed(Agent agent, boolean loaded) {
                return 1;
            }

            @Override
            public double hoistSpeed(Agent agent, boolean loaded) {
                return 1;
            }
        });
        return crane;
    }

    /**
     * MoveByCrane carries an agent of 1 m made at (5, 0) m to (8, 0) m with the crane; returns the
     * times it comes out, and puts where in {@code at}.
     */
    private static List<Double> moveByCrane(Crane<Agent> crane, List<Point> at, LevelElement... markup) {
        Yard yard = new Yard(markup);
        List<Double> out = new ArrayList<>();
        Sink<Agent> sink = new Sink<Agent>(yard.getEngine(), yard, null) {
            @Override
            public void onEnter(Agent agent) {
                out.add(Math.round(yard.time() * 100) / 100.0);
                at.add(agent.getXYZ());
            }
        };
        craneLine(yard, crane, 1, sink, null);

        runBehindCheck(yard, 100);
        assertEquals(null, yard.settings.getController(crane).getSeizer(crane));
        return out;
    }

    /**
     * A source of agents of 1 m made at (5, 0) m, a MoveByCrane to (8, 0) m with the crane, then
     * the sink (and the ccl sink, if any); the yard is begun and {@code agents} are injected.
     */
    private static MoveByCrane<Agent> craneLine(Yard yard, Crane<Agent> crane, int agents, Sink<Agent> sink, Sink<Agent> ccl) {
        Source<Agent> source = new Source<Agent>(yard.getEngine(), yard, null) {
            @Override
            public double locationX(Agent agent) {
                return 50;
            }

            @Override
            public boolean changeDimensions(Agent agent) {
                return true;
            }
        };
        MoveByCrane<Agent> move = new MoveByCrane<Agent>(yard.getEngine(), yard, null) {
            @Override
            public Crane crane(Agent agent) {
                return crane;
            }

            @Override
            public double destinationX(Agent agent) {
                return 80;
            }
        };
        yard.blocks.addAll(List.of(source, move, sink));
        if (ccl != null) yard.blocks.add(ccl);
        yard.configure = () -> {
            source.locationType = InitialLocationType.LOCATION_XYZ;
            move.destinationType = MoveByCrane.DEST_XYZ;
        };
        yard.begin();
        source.out.connect(move.in);
        move.out.connect(sink.in);
        if (ccl != null) move.ccl.connect(ccl.in);
        source.inject(agents);
        return move;
    }

    @Test
    void aCraneServesSeizeRequestsByPriorityThenInTheOrderTheyCame() {
        JibCrane<Agent> jib = jib();
        Yard yard = new Yard(jib).begin();
        JibCraneController_xjal controller = (JibCraneController_xjal) yard.settings.getController(jib);
        Agent low = agentAt(yard, 50, 0), high = agentAt(yard, 60, 0), later = agentAt(yard, 70, 0);
        List<Agent> served = new ArrayList<>();
        for (Agent agent : List.of(low, high, later)) {
            controller.registerSeizeRequest(controller.createSeizeRequest(agent, jib, agent.getXYZ(), null,
                    request -> served.add(((CraneTargetControl) request).getTargetAgent()), agent == low ? 1.0 : 5.0));
        }

        // the crane takes one request at a time; the next when it is released
        for (int i = 0; i < 3; i++) {
            controller.processSeizeRequests();
            Agent seizer = served.get(served.size() - 1);
            assertSame(seizer, controller.getSeizer(jib));
            assertSame(jib, CraneItemExtension.getExt(seizer).getCrane());
            controller.registerReleaseRequest(controller.createReleaseRequest(seizer, jib, request -> { }));
        }
        assertEquals(List.of(high, later, low), served);
    }

    @Test
    void moveByCraneSeizesAJibCraneMovesTheAgentAndReleasesTheCrane() {
        JibCrane<Agent> jib = jib();
        List<Point> at = new ArrayList<>();

        // to the agent: the trolley runs 4 m out (4 s), the hook comes down from 6 m to its top,
        // 1 m (5 s); with it: up to the safe height of 1 m over its top (1 s), 3 m out (3 s), down (1 s)
        assertEquals(List.of(14.0), moveByCrane(jib, at, jib));
        assertEquals(80, at.get(0).x, EPS);
        assertEquals(0, at.get(0).z, EPS);
    }

    @Test
    void aCraneCarryingAnAgentMovesAtItsLoadedSpeeds() {
        // as above, the trolley running the 3 m with the agent at 0.5 m/s (6 s)
        JibCrane<Agent> jib = jib(0.5);
        assertEquals(List.of(17.0), moveByCrane(jib, new ArrayList<>(), jib));
        // the bridge 3 m to the agent (3 s), the hook down from 5 m to its top (4 s), up 1 m (1 s),
        // the bridge 3 m with it at 0.25 m/s (12 s), down 1 m (1 s)
        OverheadCrane<Agent> crane = overhead(0.25);
        OverheadCraneBridge<Agent> bridge = crane.addBridge(20, 0, 10);
        assertEquals(List.of(21.0), moveByCrane(bridge, new ArrayList<>(), crane));
    }

    @Test
    void anAgentCancelledWhileTheCraneCarriesItLeavesByCclAndFreesTheCrane() {
        JibCrane<Agent> jib = jib();
        Yard yard = new Yard(jib);
        List<Double> out = new ArrayList<>(), cancelled = new ArrayList<>();
        Sink<Agent> sink = new Sink<Agent>(yard.getEngine(), yard, null) {
            @Override
            public void onEnter(Agent agent) {
                out.add(yard.time());
            }
        };
        Sink<Agent> cancelSink = new Sink<Agent>(yard.getEngine(), yard, null) {
            @Override
            public void onEnter(Agent agent) {
                cancelled.add(yard.time());
            }
        };
        MoveByCrane<Agent> move = craneLine(yard, jib, 2, sink, cancelSink);

        // the first agent is on the crane from 9 s to 14 s (as above); the second waits for the crane
        runBehindCheck(yard, 11);
        move.cancel(move.get(0));
        runBehindCheck(yard, 100);
        assertEquals(List.of(11.0), cancelled);
        assertEquals(0, move.movingByOverhead.size());
        assertEquals(1, out.size());
    }

    @Test
    void anOverheadBridgeMovesStepByStepAndPushesAnIdleBridgeOutOfItsWay() {
        OverheadCrane<Agent> crane = overhead(1);
        OverheadCraneBridge<Agent> first = crane.addBridge(20, 50, 10), second = crane.addBridge(100, 50, 10);
        Yard yard = new Yard(crane).begin();
        OverheadCraneMultiController_xjal controller = (OverheadCraneMultiController_xjal) yard.settings.getController(first);

        controller.addTask(controller.createManualMovementTask(first, "program", CraneUtils.Priority.MAX, new Point(150, 80, 20), 0,
                yard.noteDone()));
        runBehindCheck(yard, 100);

        // the hook stays at 5 m; the bridge runs 13 m, the trolley 3 m, then the hook comes down 3 m
        assertEquals(List.of(19.0), yard.done);
        Position hook = controller.getHookPosition(first);
        assertEquals(150, hook.x, EPS);
        assertEquals(80, hook.y, EPS);
        assertEquals(20, hook.z, EPS);
        // the second bridge stood in the way and was pushed a bridge and a gap beyond the target
        assertEquals(17, controller.getBridgeOffsetMeters(second), EPS);
        assertEquals(1, controller.getNumberOfConflicts(first));
        assertEquals(1, controller.getNumberOfConflicts(second));
        assertEquals(7, controller.totalDistanceSlave(second, AgentConstants.METER), EPS);
    }

    @Test
    void aMoveHeldUpByAFailedOrWaitingBridgeStartsWhenThatBridgeIsFreed() {
        for (boolean failed : new boolean[] {true, false}) {
            OverheadCrane<Agent> crane = overhead(1);
            OverheadCraneBridge<Agent> first = crane.addBridge(20, 50, 10), second = crane.addBridge(100, 50, 10);
            Yard yard = new Yard(crane).begin();
            OverheadCraneMultiController_xjal controller = (OverheadCraneMultiController_xjal) yard.settings.getController(first);
            if (failed) {
                controller.fail(second);
            } else {
                controller.addTask(controller.createWaitTask(second, "load"));
            }
            controller.addTask(controller.createManualMovementTask(first, "program", CraneUtils.Priority.MAX, new Point(150, 80, 20), 0,
                    yard.noteDone()));
            runBehindCheck(yard, 5);
            assertEquals(List.of(), yard.done);

            // repaired, or its wait discarded, at 5 s: the second bridge is pushed away and the move
            // takes its 19 s (as above)
            if (failed) {
                controller.repair(second);
            } else {
                controller.discardAssociatedTasks("load");
            }
            runBehindCheck(yard, 100);
            assertEquals(List.of(24.0), yard.done, failed ? "after the repair" : "after the discard");
        }
    }

    @Test
    void aStackerCranesBaseAndLiftMoveTogetherAndItsForkAfterThem() {
        // one rack of 5 bays and 3 shelves of 1 m cells; its crane runs in the 3 m wide left
        // passage, the rails reaching 2 m beyond the rack
        Storage<Agent> storage = new Storage<>(0, 0, 0, 0, RackType.RACK_TYPE_SELECTIVE, RackSkuFlow.RACK_SKU_FLOW_LIFO, 1, 5, 3, 1,
                10, 10, 10, 30, 30, false, false);
        StackerCraneSystem<Agent> system = new StackerCraneSystem<>(storage, 20, 40, 0, 10, 10,
                StackerCraneMovementMode.STACKER_CRANE_MOVEMENT_STEP_BY_STEP, StackerCraneIOSystemType.POINT_NODE,
                StackerCraneIOSystemLocation.BACK_LEFT, StackerCraneIOSystemLocation.BACK_LEFT);
        system.setLibraryDescriptor(new StackerCraneSystemDescriptor<Agent>());
        Yard yard = new Yard(storage, system).begin();
        StackerCraneSystemController_xjal controller = yard.settings.controllerOf(system);
        StackerCrane crane = system.getStackerCrane(0);
        Consumer<Point> moveTo = target -> controller.addTask(controller.createManualMovementTask(crane, "program",
                CraneUtils.Priority.MAX, target, 0, yard.noteDone()));

        // 4 m along the rail (base, 1 m/s) while the lift rises 2 m (1 m/s); the rails start 2 m
        // before the rack, so the crane's frame is the system's shifted by 20 pixels along y
        moveTo.accept(new Point(-15, 40, 20));
        runBehindCheck(yard, 100);
        assertEquals(List.of(6.0), yard.done);
        Point hook = controller.getHookPoint(crane);
        assertEquals(-15, hook.x, EPS);
        assertEquals(60, hook.y, EPS);
        assertEquals(20, hook.z, EPS);

        // into the rack's first cell row: the fork reaches 2 m across once base and lift are there
        moveTo.accept(new Point(5, 30, 10));
        runBehindCheck(yard, 200);
        assertEquals(List.of(6.0, 103.0), yard.done);
        hook = controller.getHookPoint(crane);
        assertEquals(5, hook.x, EPS);
        assertEquals(50, hook.y, EPS);
        assertEquals(10, hook.z, EPS);
    }

    /**
     * One rack of 3 bays and 2 shelves of 1 m cells (a cell per slot), its face at x = 10 m, and
     * an aisle path along it at x = 8.5 m from y = -2 m to y = 3 m; the agents start at the
     * aisle's first end.
     */
    static Storage<Agent> rack() {
        return new Storage<>(100, 0, 0, 0, RackType.RACK_TYPE_SELECTIVE, RackSkuFlow.RACK_SKU_FLOW_LIFO, 1, 3, 2, 1,
                10, 10, 10, 30, 30, false, false);
    }

    static Network aisle(PointNode from, PointNode to) {
        Path path = new Path();
        path.addSegment(new MarkupSegmentLine(from.getX(), from.getY(), 0, to.getX(), to.getY(), 0));
        return new Network(from, to, path);
    }

    static Source<Agent> sourceAt(Yard yard, double x, double y) {
        return new Source<Agent>(yard.getEngine(), yard, null) {
            @Override
            public double locationX(Agent agent) {
                return x;
            }

            @Override
            public double locationY(Agent agent) {
                return y;
            }
        };
    }

    static String slotOf(Agent agent) {
        SlotPointer slot = RackItemExtension.ext(agent).getReservation().getReservedSlot();
        return slot.getBay() + "/" + slot.getLevel();
    }

    @Test
    void aMotionSegmentShorterThanOneUlpOfItsStartTimeIsStretchedToOneUlp() {
        JibCrane<Agent> jib = jib();
        new Yard(jib).begin();
        // at 1e6 s the clock moves by one ulp (about 1.2e-10 s), so a segment of 1e-12 s would end
        // where it starts: it lasts one ulp instead, with the same change of speed
        double ulp = Math.ulp(1e6);
        CraneUtils.MotionParams segment = CraneUtils.normalizeParams(jib, new CraneUtils.MotionParams(jib, 1e6, 1, 2, 1e-12));
        assertEquals(ulp, segment.timeLeft);
        assertEquals(2e-12, segment.acceleration * ulp, 1e-24);
        assertEquals(1, segment.velocity);
    }

    @Test
    void storePutsEachAgentInTheFirstBayWithAFreeCellLowestShelfFirstOneAgentInABayAtATime() {
        Storage<Agent> storage = rack();
        Yard yard = new Yard(storage, aisle(new PointNode(85, -20, 1), new PointNode(85, 30, 1)));
        Source<Agent> source = sourceAt(yard, 85, -20);
        List<String> reserved = new ArrayList<>();
        List<String> stored = new ArrayList<>();
        Store<Agent> store = new Store<Agent>(yard.getEngine(), yard, null) {
            @Override
            public RackUnitAggregator storage(Agent agent) {
                return storage;
            }

            @Override
            public void onEnter(Agent agent) {
                reserved.add(slotOf(agent));
            }

            @Override
            public void onExit(Agent agent, StorageSystem system, StorageCell cell) {
                // the agent stands on the cell's shelf, in the middle of the cell
                assertEquals(cell.getX(), agent.getX(), EPS);
                assertEquals(cell.getY(), agent.getY(), EPS);
                assertEquals(cell.getZ() - 5, agent.getZ(), EPS);
                assertSame(agent, cell.getAgent());
                stored.add(cell.getBay() + "/" + cell.getShelf() + " at " + Math.round(yard.time() * 100) / 100.0);
            }
        };
        Sink<Agent> sink = new Sink<>(yard.getEngine(), yard, null);
        yard.blocks.addAll(List.of(source, store, sink));
        yard.configure = () -> {
            source.locationType = InitialLocationType.LOCATION_XYZ;
            store.resourceType = RackResourceType.RESOURCE_NONE;
        };
        yard.begin();
        source.out.connect(store.in);
        store.out.connect(sink.in);
        source.inject(3);
        runBehindCheck(yard, 100);
        // all three choose at once: bay 0 shelf 0, bay 0 shelf 1 (bay 0 still has a free cell),
        // then bay 1
        assertEquals(List.of("0/0", "0/1", "1/0"), reserved);
        // at 10 m/s: 2.5 m along the aisle and 1.5 m into the slot for the first; the third's bay
        // is 1 m further; the second waits until the first has left bay 0, goes in and is lifted
        // 1 m at the store's elevation speed, 0.2 m/s
        assertEquals(List.of("0/0 at 0.4", "1/0 at 0.5", "0/1 at 5.55"), stored);
        assertEquals(3, sink.count());
    }

    @Test
    void retrieveTakesStoredAgentsOutOfTheirCellsToTheDestinationNodeOneAtATimeFromABay() {
        Storage<Agent> storage = rack();
        PointNode end = new PointNode(85, 30, 1);
        Yard yard = new Yard(storage, aisle(new PointNode(85, -20, 1), end));
        Source<Agent> source = sourceAt(yard, 85, -20);
        Store<Agent> store = new Store<Agent>(yard.getEngine(), yard, null) {
            @Override
            public RackUnitAggregator storage(Agent agent) {
                return storage;
            }
        };
        List<String> log = new ArrayList<>();
        Retrieve<Agent> retrieve = new Retrieve<Agent>(yard.getEngine(), yard, null) {
            @Override
            public INode destinationNode(Agent agent) {
                return end;
            }

            @Override
            public void onEnter(Agent agent, StorageCell cell) {
                log.add("taken from " + cell.getBay() + "/" + cell.getShelf() + " at " + Math.round(yard.time() * 100) / 100.0);
            }
        };
        List<Double> out = new ArrayList<>();
        Sink<Agent> sink = new Sink<Agent>(yard.getEngine(), yard, null) {
            @Override
            public void onEnter(Agent agent) {
                assertEquals(85, agent.getX(), EPS);
                assertEquals(30, agent.getY(), EPS);
                log.add("out, cells free " + storage.getCell(0, 0, 0, 0).isFree() + " " + storage.getCell(0, 0, 1, 0).isFree());
                out.add(Math.round(yard.time() * 100) / 100.0);
            }
        };
        yard.blocks.addAll(List.of(source, store, retrieve, sink));
        yard.configure = () -> {
            source.locationType = InitialLocationType.LOCATION_XYZ;
            store.resourceType = RackResourceType.RESOURCE_NONE;
            retrieve.resourceType = RackResourceType.RESOURCE_NONE;
        };
        yard.begin();
        source.out.connect(store.in);
        store.out.connect(retrieve.in);
        retrieve.out.connect(sink.in);
        source.inject(2);
        runBehindCheck(yard, 100);
        // both go to bay 0; the first, stored on shelf 0 at 0.4 s, waits in Retrieve for the bay
        // until the second is stored on shelf 1 (5.55 s), then 0.2 s out of the slot and 2.5 m
        // along the aisle to its end; the second waits until the first has left the bay (5.75 s),
        // is lowered 1 m (5 s), and comes out the same way
        assertEquals(List.of("taken from 0/0 at 0.4", "taken from 0/1 at 5.55", "out, cells free true true", "out, cells free true true"), log);
        assertEquals(List.of(6.0, 11.2), out);
        assertEquals(0, storage.size());
    }
}
