package com.miremex.examples.materialhandling;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPointNode;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.material_handling.Convey;
import com.miremex.libraries.material_handling.ConveyorEnter;
import com.miremex.libraries.material_handling.ConveyorExit;
import com.miremex.libraries.material_handling.ConveyorPathDescriptor;
import com.miremex.libraries.material_handling.ConveyorSimpleStationDescriptor;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Source;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conveyor line: conveyor A ({@code lengthA} m) and conveyor B ({@code lengthB} m, on from A's end)
 * meet at a point node; both are roller conveyors running at {@code speed} m/s that keep
 * {@code gap} m between items. A station on B covers {@code stationLength} m up to
 * {@code stationAt} m and processes each item for {@code processTime} s. {@code items} items of
 * {@code itemLength} m come from a Source, one every {@code interarrival} s; ConveyorEnter puts each
 * at the start of A, Convey carries it over the node and through the station to {@code target} m
 * on B, and ConveyorExit takes it off into a Sink.
 * <p>
 * Every conveyor event runs on the library's event executor, whose licence check refuses on the
 * stand-in engine: the run ends at the first conveyor event, and the report shows what the blocks
 * did by then (the items made and put on A, each item's route) and the refusal.
 */
public class MaterialHandlingModel extends ExampleModel {
    private final double lengthA = parameter("lengthA", 10.0);
    private final double lengthB = parameter("lengthB", 10.0);
    private final double speed = parameter("speed", 1.0);
    private final double gap = parameter("gap", 0.2);
    private final double itemLength = parameter("itemLength", 1.0);
    private final int items = parameter("items", 3);
    private final double interarrival = parameter("interarrival", 5.0);
    private final double target = parameter("target", 8.0);
    private final double stationAt = parameter("stationAt", 6.0);
    private final double stationLength = parameter("stationLength", 2.0);
    private final double processTime = parameter("processTime", 2.0);

    private final ConveyorPath<Agent> a = new ConveyorPath<>();
    private final ConveyorPath<Agent> b = new ConveyorPath<>();
    private final List<String> events = new ArrayList<>();
    private final Map<String, Agent> blocks = new LinkedHashMap<>();
    private Level level;
    private Source<Agent> source;
    private ConveyorEnter<Agent> enter;
    private Convey<Agent> convey;
    private ConveyorExit<Agent> exit;
    private Sink<Agent> sink;
    private String refusal;
    private double refusedAt;

    public MaterialHandlingModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    private void log(String format, Object... args) {
        events.add(String.format("%6.2f  ", time()) + String.format(format, args));
    }

    private <B extends Agent> B add(String name, B block) {
        blocks.put(name, block);
        return block;
    }

    @Override
    public String getNameOf(Agent agent) {
        for (Map.Entry<String, Agent> e : blocks.entrySet()) {
            if (e.getValue() == agent) {
                return e.getKey();
            }
        }
        return super.getNameOf(agent);
    }

    @Override
    public Level[] getLevels() {
        return new Level[] {level};
    }

    @Override
    public void doCreate() {
        super.doCreate();
        double px = toPixels(1, METER);
        a.addSegment(new MarkupSegmentLine(0, 0, 0, lengthA * px, 0, 0));
        b.addSegment(new MarkupSegmentLine(lengthA * px, 0, 0, (lengthA + lengthB) * px, 0, 0));
        a.setName("A");
        b.setName("B");
        for (ConveyorPath<Agent> path : List.of(a, b)) {
            ConveyorPathDescriptor<Agent> descriptor = new ConveyorPathDescriptor<>(CONVEYOR_TYPE_ROLLER, speed, speed, 1, 1, 1, gap, false);
            descriptor.setMarkup(path);
            path.setLibraryDescriptor(descriptor);
        }
        ConveyorSimpleStation<Agent> station = new ConveyorSimpleStation<>(b, stationAt * px, stationLength * px);
        station.setName("station");
        ConveyorSimpleStationDescriptor<Agent> stationDescriptor = new ConveyorSimpleStationDescriptor<Agent>(CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT, 1,
                SIMPLE_STATION_PROCESSING_WHEN_AGENT_ENTERS, SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING, false, false, null, false) {
            @Override
            public double processTime(Agent item, List<Agent> group) {
                return processTime;
            }
        };
        stationDescriptor.setMarkup(station);
        station.setLibraryDescriptor(stationDescriptor);
        level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
        level.addAll(new ConveyorNetwork(a, b, new ConveyorPointNode(0, 0, 1), new ConveyorPointNode(lengthA * px, 0, 1),
                new ConveyorPointNode((lengthA + lengthB) * px, 0, 1)));
        level.initialize();

        source = add("source", new Source<Agent>(getEngine(), this, null) {
            @Override
            public double interarrivalTime() {
                return interarrival;
            }

            @Override
            public void onExit(Agent item) {
                item.setLength(itemLength, METER);
                log("item %d made", item.getId());
            }
        });
        enter = add("enter", new ConveyorEnter<Agent>(getEngine(), this, null) {
            @Override
            public ConveyorPath conveyor(Agent item) {
                return a;
            }
        });
        convey = add("convey", new Convey<Agent>(getEngine(), this, null) {
            @Override
            public ConveyorPath targetConveyor(Agent item) {
                return b;
            }

            @Override
            public double targetOffset(Agent item) {
                return target;
            }

            @Override
            public boolean targetOffsetFromBeginning(Agent item) {
                return true;
            }

            @Override
            public void onEnter(Agent item) {
                log("item %d on conveyor A, its front at %.2f m, conveyed to %.2f m on B", item.getId(), item.getX() / px + itemLength / 2, target);
            }
        });
        exit = add("exit", new ConveyorExit<Agent>(getEngine(), this, null));
        sink = add("sink", new Sink<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent item) {
                log("item %d taken off", item.getId());
            }
        });
        for (Agent block : blocks.values()) {
            block.setParametersToDefaultValues();
        }
        source.arrivalType = Source.INTERARRIVAL_TIME;
        source.limitArrivals = true;
        source.maxArrivals = items;
        enter.positionType = ConveyorEnter.CONVEYOR_OFFSET;
        convey.sourceType = Convey.SOURCE_CURRENT_POSITION;
        for (Agent block : blocks.values()) {
            block.createAsEmbedded();
        }
        source.out.connect(enter.in);
        enter.out.connect(convey.in);
        convey.out.connect(exit.in);
        exit.out.connect(sink.in);
    }

    @Override
    public void doStart() {
        super.doStart();
        for (Agent block : blocks.values()) {
            block.startAsEmbedded();
        }
    }

    @Override
    public void runEndedBy(RuntimeException e) {
        refusal = String.valueOf(e);
        refusedAt = time();
    }

    /** What the blocks did up to the licence check's refusal, and the refusal. */
    @Override
    public void report(PrintStream out) {
        out.printf("conveyors A %.1f m and B %.1f m at %.2f m/s, station on B %.1f-%.1f m%n", lengthA, lengthB, speed, stationAt - stationLength, stationAt);
        for (String e : events) {
            out.println(e);
        }
        out.printf("items: %d made, %d in Convey, %d taken off%n", source.count(), convey.size(), sink.count());
        out.println("licence check: " + (refusal == null ? "not reached" : "refused at time " + refusedAt + ": " + refusal));
    }
}
