package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.LiftSelectionMode;
import com.miremex.engine.markup.Robot;
import com.miremex.engine.markup.RobotApproachType;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.libraries.processmodeling.InitialLocationType;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Source;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A lift shaft, a robot cell and the lift platform's move on a ramp (Ramp) for the tests. The
 * lift: landings on the ground level and on the
 * upper level ({@code storey} m up), a cabin rising {@code speed} m/s, {@code pickUp} and
 * {@code dropOff} s for an agent to get on and off; agents arrive one every {@code interarrival} s
 * at its ground door, ride up and leave by the gate its upper door leads to, into a sink. The robot: a robot arm at the origin (base 1 m high, upper arm 1.5 m, forearm
 * 1.2 m, wrist 0.3 m, flange 0.1 m, tool 0.2 m: it reaches 3 m), items of 0.5 m arriving one every
 * {@code interarrival} s at ({@code fromX}, {@code fromY}) m, picked from the top by ProcessByRobot
 * in {@code operationTime} s and put down at ({@code toX}, {@code toY}) m, then leaving into a sink.
 */
final class LiftRobotTestSupport {

    private LiftRobotTestSupport() {
    }

    static final class Cell extends Agent implements AgentConstants {
        double fromX = 2, fromY = 0, toX = 0, toY = 2, interarrival = 1, operationTime = 6, postprocessTime = 0;
        int items = 1;
        ProcessByRobot.ActionAfterOperation after = ProcessByRobot.AFTER_OPERATION_STAY;
        /** The robot's blocked zone (from, to, radians), or null. */
        double[] blockedZone;

        final Map<String, List<Double>> log = new LinkedHashMap<>();
        final List<Agent> made = new ArrayList<>();
        Level level;
        Robot<Agent> robot;
        RobotDescriptor<Agent> descriptor;
        Source<Agent> source;
        ProcessByRobot<Agent> process;
        Sink<Agent> sink;

        Cell() {
            super(new Engine(1), null, null);
        }

        void record(String what) {
            log.computeIfAbsent(what, k -> new ArrayList<>()).add(time());
        }

        List<Double> times(String what) {
            return log.getOrDefault(what, new ArrayList<>());
        }

        double px(double meters) {
            return toPixels(meters, METER);
        }

        @Override
        public Level[] getLevels() {
            return new Level[] {level};
        }

        @Override
        public void doCreate() {
            robot = new Robot<>(0, 0, 0, px(1), px(1.5), px(1.2), px(0.3), px(0.1), px(0.2));
            if (blockedZone != null) {
                robot.setBlockedZone(blockedZone[0], blockedZone[1]);
            }
            descriptor = new RobotDescriptor<>();
            descriptor.setParametersToDefaultValues();
            robot.setLibraryDescriptor(descriptor);
            level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
            level.addAll(robot);
            level.initialize();
            source = new Source<Agent>(getEngine(), this, null) {
                @Override
                public double interarrivalTime() {
                    return interarrival;
                }

                @Override
                public double locationX(Agent agent) {
                    return px(fromX);
                }

                @Override
                public double locationY(Agent agent) {
                    return px(fromY);
                }

                @Override
                public Level locationLevel(Agent agent) {
                    return level;
                }

                @Override
                public boolean changeDimensions(Agent agent) {
                    return true;
                }

                @Override
                public double length(Agent agent) {
                    return 0.5;
                }

                @Override
                public double width(Agent agent) {
                    return 0.5;
                }

                @Override
                public double height(Agent agent) {
                    return 0.5;
                }
            };
            process = new ProcessByRobot<Agent>(getEngine(), this, null) {
                @Override
                public Robot robot(Agent agent) {
                    return robot;
                }

                @Override
                public double operationTime(Agent agent) {
                    return operationTime / 60;
                }

                @Override
                public double postprocessTime() {
                    return postprocessTime / 60;
                }

                @Override
                public ActionAfterOperation afterOperation(Agent agent) {
                    return after;
                }

                @Override
                public DestinationType endPointType(Agent agent) {
                    return DEST_XYZ;
                }

                @Override
                public double endX(Agent agent) {
                    return px(toX);
                }

                @Override
                public double endY(Agent agent) {
                    return px(toY);
                }

                @Override
                public void onEnter(Agent agent) {
                    made.add(agent);
                    record("in");
                }

                @Override
                public void onProcessingStart(Agent agent, Robot robot) {
                    record("picked");
                }
            };
            sink = new Sink<Agent>(getEngine(), this, null) {
                @Override
                public void onEnter(Agent agent) {
                    record("out");
                }
            };
            for (Agent block : blocks()) {
                block.setParametersToDefaultValues();
            }
            source.arrivalType = Source.INTERARRIVAL_TIME;
            source.limitArrivals = true;
            source.maxArrivals = items;
            source.locationType = InitialLocationType.LOCATION_XYZ;
            for (Agent block : blocks()) {
                block.createAsEmbedded();
            }
            source.out.connect(process.in);
            process.out.connect(sink.in);
        }

        private Agent[] blocks() {
            return new Agent[] {source, process, sink};
        }

        @Override
        public void doStart() {
            for (Agent block : blocks()) {
                block.startAsEmbedded();
            }
        }

        Cell run(double until) {
            getEngine().setStopTime(until);
            getEngine().start(this);
            getEngine().run();
            return this;
        }
    }

    static final class Shaft extends Agent implements AgentConstants {
        double storey = 3, speed = 1, pickUp = 1, dropOff = 1, interarrival = 1;
        int items = 1;
        LiftSelectionMode mode = LiftSelectionMode.LIFT_SELECTION_MODE_FIFO;
        /** Priorities of the agents in their order of arrival (priority mode). */
        double[] priorities = {};

        final Map<String, List<Double>> log = new LinkedHashMap<>();
        final List<Agent> made = new ArrayList<>();
        final List<Agent> served = new ArrayList<>();
        Level ground, upper;
        Lift<Agent> bottom, top;
        LiftPortImpl bottomDoor, topDoor;
        LevelGate<Agent> gate;
        Source<Agent> source;
        InternalFlowchart_xjal<Agent> ride;
        Sink<Agent> sink;

        Shaft() {
            super(new Engine(1), null, null);
        }

        void record(String what) {
            log.computeIfAbsent(what, k -> new ArrayList<>()).add(time());
        }

        List<Double> times(String what) {
            return log.getOrDefault(what, new ArrayList<>());
        }

        double px(double meters) {
            return toPixels(meters, METER);
        }

        @Override
        public Level[] getLevels() {
            return new Level[] {ground, upper};
        }

        @Override
        public void doCreate() {
            bottom = new Lift<Agent>(null, 0, px(5), px(5), 0, 0) {
                @Override
                public double priority(Agent agent) {
                    return priorities[made.indexOf(agent)];
                }
            };
            bottom.setSize(2, 2, storey);
            bottom.setLiftingSpeed(speed, MPS);
            bottom.setTransferTimes(pickUp, dropOff);
            bottom.setSelectionMode(mode);
            bottom.setLibraryDescriptor(new LiftDescriptor());
            top = new Lift<Agent>(bottom, storey, px(5), px(5), 0, 0) {
                @Override
                public void onDropoffFinished(Agent agent) {
                    served.add(agent);
                    record("dropped off");
                }
            };
            bottomDoor = new LiftPortImpl(bottom);
            topDoor = new LiftPortImpl(top);
            gate = new LevelGate<>(px(8), px(4), 0, 0, px(2));
            topDoor.setPairedPort(gate);
            gate.setPairedPort(topDoor);
            ground = new Level(this, "ground", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
            ground.addAll(bottom);
            ground.initialize();
            upper = new Level(this, "upper", ShapeDrawMode.SHAPE_DRAW_2D3D, px(storey), true, true);
            upper.addAll(top, gate);
            upper.initialize();
            source = new Source<Agent>(getEngine(), this, null) {
                @Override
                public double interarrivalTime() {
                    return interarrival;
                }

                @Override
                public double locationX(Agent agent) {
                    return px(2);
                }

                @Override
                public double locationY(Agent agent) {
                    return px(5);
                }

                @Override
                public Level locationLevel(Agent agent) {
                    return ground;
                }

                @Override
                public void onExit(Agent agent) {
                    made.add(agent);
                    record("in");
                }
            };
            ride = new InternalFlowchart_xjal<Agent>(getEngine(), this, null) {
                @Override
                public Lift lift(Agent agent) {
                    return bottom;
                }

                @Override
                public LiftPortImpl sourceLiftPort(Agent agent) {
                    return bottomDoor;
                }

                @Override
                public LiftPortImpl targetLiftPort(Agent agent) {
                    return topDoor;
                }
            };
            sink = new Sink<Agent>(getEngine(), this, null) {
                @Override
                public void onEnter(Agent agent) {
                    record("out");
                }
            };
            for (Agent block : blocks()) {
                block.setParametersToDefaultValues();
            }
            source.arrivalType = Source.INTERARRIVAL_TIME;
            source.limitArrivals = true;
            source.maxArrivals = items;
            source.locationType = InitialLocationType.LOCATION_XYZ;
            ride.type = InternalFlowchart_xjal.LIFT;
            for (Agent block : blocks()) {
                block.createAsEmbedded();
            }
            source.out.connect(ride.in);
            ride.out.connect(sink.in);
        }

        private Agent[] blocks() {
            return new Agent[] {source, ride, sink};
        }

        @Override
        public void doStart() {
            for (Agent block : blocks()) {
                block.startAsEmbedded();
            }
        }

        Shaft begin() {
            getEngine().setStopTime(1000);
            getEngine().start(this);
            return this;
        }

        LiftController_xjal<?> controller() {
            return ride.getSettings().liftController(bottom);
        }
    }

    /**
     * The move that carries the lift's platform (MoveTo), here with a speed ramp: agents are made
     * at the origin at a standstill and moved {@code distance} m along x, speeding up at
     * {@code acceleration} m/s2 to {@code maxSpeed} m/s, then leave into a sink.
     */
    static final class Ramp extends Agent implements AgentConstants {
        double distance = 2, acceleration = 1, maxSpeed = 2;

        final Map<String, List<Double>> log = new LinkedHashMap<>();
        Level level;
        MHLSettings settings;
        Source<Agent> source;
        MoveTo_xjal<Agent> move;
        Sink<Agent> sink;

        Ramp() {
            super(new Engine(1), null, null);
        }

        void record(String what) {
            log.computeIfAbsent(what, k -> new ArrayList<>()).add(time());
        }

        List<Double> times(String what) {
            return log.getOrDefault(what, new ArrayList<>());
        }

        @Override
        public Level[] getLevels() {
            return new Level[] {level};
        }

        @Override
        public void doCreate() {
            level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
            level.initialize();
            settings = new MHLSettings(getEngine(), this, null);
            settings.setParametersToDefaultValues();
            settings.createAsEmbedded();
            source = new Source<Agent>(getEngine(), this, null) {
                @Override
                public double speed(Agent agent) {
                    return 0;
                }
            };
            move = new MoveTo_xjal<Agent>(getEngine(), this, null) {
                @Override
                public IMovement movement(Agent agent) {
                    return new PlainMovement(level, new Point(0, 0, 0), new Point(toPixels(distance, METER), 0, 0));
                }

                @Override
                public double maxSpeed(Agent agent) {
                    return maxSpeed;
                }

                @Override
                public double acceleration(Agent agent) {
                    return acceleration;
                }

                @Override
                public void onTargetReach(Agent agent) {
                    record("reached");
                }
            };
            sink = new Sink<Agent>(getEngine(), this, null) {
                @Override
                public void onEnter(Agent agent) {
                    record("out");
                }
            };
            for (Agent block : blocks()) {
                block.setParametersToDefaultValues();
            }
            source.arrivalType = Source.INTERARRIVAL_TIME;
            source.limitArrivals = true;
            source.maxArrivals = 1;
            for (Agent block : blocks()) {
                block.createAsEmbedded();
            }
            source.out.connect(move.in);
            move.out.connect(sink.in);
        }

        private Agent[] blocks() {
            return new Agent[] {source, move, sink};
        }

        @Override
        public void doStart() {
            settings.startAsEmbedded();
            for (Agent block : blocks()) {
                block.startAsEmbedded();
            }
        }

        Ramp run(double until) {
            getEngine().setStopTime(1000);
            getEngine().start(this);
            runBehindCheck(this, settings.getEventExecutor(), until);
            return this;
        }
    }

    /**
     * Runs the engine up to {@code until} (it pauses there); at each refusal of the licence check
     * it runs the library events of that time as the executor's event does after the check, and
     * sets the executor to the next time. Returns the number of refusals.
     */
    @SuppressWarnings("unchecked")
    static int runBehindCheck(Agent root, EventExecutor executor, double until) {
        try {
            Field byTimeField = EventExecutor.class.getDeclaredField("eventsByTime");
            Field executorEventField = EventExecutor.class.getDeclaredField("executorEvent");
            Field eventExecutorField = EventExecutor.Event.class.getDeclaredField("executor");
            Method updateExecutor = EventExecutor.class.getDeclaredMethod("updateExecutor");
            for (java.lang.reflect.AccessibleObject o : new java.lang.reflect.AccessibleObject[] {byTimeField, executorEventField, eventExecutorField, updateExecutor}) {
                o.setAccessible(true);
            }
            int refusals = 0;
            root.getEngine().schedule(until, root.getEngine()::pause);
            while (true) {
                try {
                    root.getEngine().run();
                    return refusals;
                } catch (RuntimeException refusal) {
                    refusals++;
                    Object refused = executorEventField.get(executor);
                    double t = root.time();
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
}
