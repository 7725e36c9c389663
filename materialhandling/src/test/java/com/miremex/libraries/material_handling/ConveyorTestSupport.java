package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPointNode;
import com.miremex.engine.markup.ConveyorPortImpl;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorSimpleStationProcessingMode;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurnStationMode;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.presentation.ShapeDrawMode;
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
 * A conveyor line for the tests: conveyor A (0 to {@code lengthA} m) and B (on from A's end,
 * {@code lengthB} m), joined at a point node, roller conveyors at {@code speed} m/s with
 * {@code gap} m between items, and optionally a simple station on B. Instead of the point node,
 * A and B may be joined by another {@link Joint}, or a test may lay them out itself. Items 1 m long
 * ({@code itemWidth} m wide) arrive one every {@code interarrival} s, are put on A by ConveyorEnter, conveyed by Convey to {@code target} m on
 * B and leave through ConveyorExit into a sink. The licence check refuses the first executor event
 * on the stand-in engine; {@link #runBehindCheck} then does, at each refusal, what the executor's
 * event does after the check.
 */
final class ConveyorTestSupport {

    private ConveyorTestSupport() {
    }

    /**
     * What joins A to B: a point node at A's end (B straight on); a turntable, a transfer table
     * (B leaving it to +y) or a turn station (B straight on), each 2 m across, centred 1 m past A's
     * end; or a spur on B (which runs 1 m beside A from 4 m before A's end) at 5 m, led to from a
     * port at A's end by a transition 1 m on and 1 m across, where items enter B at 5 m.
     */
    enum Joint {
        POINT_NODE, TURNTABLE, TRANSFER_TABLE, TURN_STATION, SPUR
    }

    static class Line extends Agent implements AgentConstants {
        double lengthA = 10, lengthB = 10, speed = 1, gap = 0.2, target = 8, interarrival = 5, itemWidth = 1;
        int items = 3;
        boolean accumulating = true;
        Joint joint = Joint.POINT_NODE;
        /** Station on B from {@code stationAt - stationLength} to {@code stationAt} (m); none when stationLength is 0. */
        double stationAt = 6, stationLength = 0, processTime = 2;
        int stationCapacity = 1;
        ConveyorSimpleStationProcessingMode processingMode = SIMPLE_STATION_PROCESSING_WHEN_AGENT_ENTERS;

        final ConveyorPath<Agent> a = new ConveyorPath<>(), b = new ConveyorPath<>();
        final Map<String, List<Double>> log = new LinkedHashMap<>();
        ConveyorSimpleStation<Agent> station;
        Level level;
        Source<Agent> source;
        ConveyorEnter<Agent> enter;
        Convey<Agent> convey;
        ConveyorExit<Agent> exit;
        Sink<Agent> sink;
        final List<Agent> made = new ArrayList<>();

        Line() {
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

        /** Lays out A, B and the joint on the level (px pixels a meter); a test may lay out its own. */
        void layout(double px) {
            // the joint's centre and B's start
            double x = lengthA * px + (joint == Joint.POINT_NODE || joint == Joint.SPUR ? 0 : px);
            double bx = joint == Joint.SPUR ? x - 4 * px : joint == Joint.TURN_STATION ? x + px : x;
            double by = joint == Joint.POINT_NODE || joint == Joint.TURN_STATION ? 0 : px;
            boolean across = joint == Joint.TURNTABLE || joint == Joint.TRANSFER_TABLE;
            a.addSegment(new MarkupSegmentLine(0, 0, 0, lengthA * px, 0, 0));
            b.addSegment(new MarkupSegmentLine(bx, by, 0, across ? bx : bx + lengthB * px, across ? by + lengthB * px : by, 0));
            a.setName("A");
            b.setName("B");
            ConveyorPath<Agent> transition = new ConveyorPath<>();
            for (ConveyorPath<Agent> path : List.of(a, b, transition)) {
                conveyor(path, speed);
            }
            ConveyorNode<?> node;
            switch (joint) {
                case TURNTABLE: {
                    ConveyorTurntable<Agent> table = new ConveyorTurntable<>(x, 0, px);
                    table.setLibraryDescriptor(new ConveyorTurntableDescriptor<>(speed, 15));
                    node = table;
                    break;
                }
                case TRANSFER_TABLE: {
                    ConveyorTransferTable<Agent> table = new ConveyorTransferTable<>(x, 0, px, px, 1, true);
                    table.setLibraryDescriptor(new ConveyorTransferTableDescriptor<Agent>());
                    node = table;
                    break;
                }
                case TURN_STATION: {
                    ConveyorTurnStation<Agent> station = new ConveyorTurnStation<>(x, 0, px, ConveyorTurnStationMode.TURN_STATION_MODE_ANGLE);
                    station.setLibraryDescriptor(new ConveyorTurnStationDescriptor<>(90, null, 15));
                    node = station;
                    break;
                }
                case SPUR: {
                    ConveyorPortImpl port = new ConveyorPortImpl(x, 0);
                    transition.addSegment(new MarkupSegmentLine(x, 0, 0, x + px, px, 0));
                    new ConveyorSpur<Agent>(b, 5 * px, 5 * px, px, transition, port);
                    node = port;
                    break;
                }
                default:
                    node = new ConveyorPointNode(x, 0, 1);
            }
            if (stationLength > 0) {
                station = new ConveyorSimpleStation<>(b, stationAt * px, stationLength * px);
                ConveyorSimpleStationDescriptor<Agent> d = new ConveyorSimpleStationDescriptor<Agent>(CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT, stationCapacity,
                        processingMode, SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING, false, false, null, false) {
                    @Override
                    public double processTime(Agent agent, List<Agent> group) {
                        return processTime;
                    }

                    @Override
                    public void onProcessStarted(Agent agent, List<Agent> group) {
                        record("station started");
                    }

                    @Override
                    public void onProcessFinished(Agent agent, List<Agent> group) {
                        record("station finished");
                    }
                };
                d.setMarkup(station);
                station.setLibraryDescriptor(d);
            }
            network(node);
        }

        /** Puts A and B, joined by {@code joint}, on the level as a conveyor network, with point nodes at their other ends. */
        void network(ConveyorNode<?> joint) {
            level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
            level.addAll(new ConveyorNetwork(a, b, new ConveyorPointNode(a.getStartPoint().x, a.getStartPoint().y, 1), joint,
                    new ConveyorPointNode(b.getStartPoint().x, b.getStartPoint().y, 1), new ConveyorPointNode(b.getEndPoint().x, b.getEndPoint().y, 1)));
            level.initialize();
        }

        /** A roller conveyor's descriptor for {@code path}, at {@code speed} m/s. */
        void conveyor(ConveyorPath<Agent> path, double speed) {
            ConveyorPathDescriptor<Agent> d = new ConveyorPathDescriptor<>(CONVEYOR_TYPE_ROLLER, speed, speed, 1, 1, 1, gap, false);
            d.setMarkup(path);
            path.setLibraryDescriptor(d);
            path.setAccumulating(accumulating);
        }

        @Override
        public void doCreate() {
            layout(toPixels(1, METER));
            source = new Source<Agent>(getEngine(), this, null) {
                @Override
                public double interarrivalTime() {
                    return interarrival;
                }

                @Override
                public boolean changeDimensions(Agent agent) {
                    return true;
                }

                @Override
                public double width(Agent agent) {
                    return itemWidth;
                }
            };
            enter = new ConveyorEnter<Agent>(getEngine(), this, null) {
                @Override
                public ConveyorPath conveyor(Agent agent) {
                    return a;
                }

            };
            convey = new Convey<Agent>(getEngine(), this, null) {
                @Override
                public void onEnter(Agent agent) {
                    made.add(agent);
                    record("on A");
                }

                @Override
                public void onRemove(Agent agent) {
                    record("removed");
                }

                @Override
                public ConveyorPath targetConveyor(Agent agent) {
                    return b;
                }

                @Override
                public double targetOffset(Agent agent) {
                    return target;
                }

                @Override
                public boolean targetOffsetFromBeginning(Agent agent) {
                    return true;
                }
            };
            exit = new ConveyorExit<>(getEngine(), this, null);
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
            enter.positionType = ConveyorEnter.CONVEYOR_OFFSET;
            convey.sourceType = Convey.SOURCE_CURRENT_POSITION;
            for (Agent block : blocks()) {
                block.createAsEmbedded();
            }
            source.out.connect(enter.in);
            enter.out.connect(convey.in);
            convey.out.connect(exit.in);
            exit.out.connect(sink.in);
        }

        private Agent[] blocks() {
            return new Agent[] {source, enter, convey, exit, sink};
        }

        @Override
        public void doStart() {
            for (Agent block : blocks()) {
                block.startAsEmbedded();
            }
        }

        Line begin() {
            getEngine().setStopTime(1000);
            getEngine().start(this);
            return this;
        }

        /** The item's conveyor item (null when it is on no conveyor). */
        ConveyorItem item(int index) {
            return MaterialItemExtension.ext(made.get(index)).getConveyorItem();
        }
    }

    /**
     * Runs the engine up to {@code until} (it pauses there, so a later call goes on); at each refusal of the licence check it runs the
     * library events of that time as the executor's event does after the check, and sets the
     * executor to the next time. Returns the number of refusals.
     */
    @SuppressWarnings("unchecked")
    static int runBehindCheck(Line line, double until) {
        try {
            EventExecutor executor = line.convey.getSettings().getEventExecutor();
            Field byTimeField = EventExecutor.class.getDeclaredField("eventsByTime");
            Field executorEventField = EventExecutor.class.getDeclaredField("executorEvent");
            Field eventExecutorField = EventExecutor.Event.class.getDeclaredField("executor");
            Method updateExecutor = EventExecutor.class.getDeclaredMethod("updateExecutor");
            for (java.lang.reflect.AccessibleObject o : new java.lang.reflect.AccessibleObject[] {byTimeField, executorEventField, eventExecutorField, updateExecutor}) {
                o.setAccessible(true);
            }
            int refusals = 0;
            line.getEngine().schedule(until, line.getEngine()::pause);
            while (true) {
                try {
                    line.getEngine().run();
                    return refusals;
                } catch (RuntimeException refusal) {
                    refusals++;
                    Object refused = executorEventField.get(executor);
                    double t = line.time();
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
                    // the executor's own event would still be running here: one the events made meanwhile is dropped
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
