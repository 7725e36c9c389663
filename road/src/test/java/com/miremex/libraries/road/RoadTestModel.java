/*
 * Runs a small road-traffic scenario and collects timing results. The static run method builds an
 * engine and a model, then starts it and runs it to the stop time. Starting the model calls
 * doCreate, which hands the model to the setup callback. The callback lays out roads with road,
 * adds blocks with source, moveTo or add, and calls createBlocks. doStart then starts every block
 * and then every traffic light. Afterwards, finished() gives the entry and exit times of the cars
 * that completed their CarMoveTo.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadNetwork;
import com.miremex.engine.markup.TrafficLight;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Root agent of a test: builds a road network (10 pixels a metre, lanes 3.5 m) and blocks with
 * {@code setup}, then runs. The tests begin behind the simulation time check, which refuses on the
 * stand-in engine: the root's startup configuration is marked initialized before the blocks start,
 * and each network gets its descriptor when its first car arrives.
 */
class RoadTestModel extends Agent {
    /**
     * Created last in the constructor, after the startup configuration has been registered on the
     * root extension.
     */
    final RoadNetwork network;
    final CarStartupConf conf = new CarStartupConf();
    /**
     * Blocks are created and started in the order add() appended them.
     */
    final List<Agent> blocks = new ArrayList<>();
    /**
     * Nothing in this class fills this list, so the setup callback must add any lights that
     * doStart should start.
     */
    final List<TrafficLight> lights = new ArrayList<>();
    /** Model time a car entered and left its CarMoveTo block. */
    final Map<Agent, double[]> times = new LinkedHashMap<>();
    private final Consumer<RoadTestModel> setup;

    RoadTestModel(Engine engine, Consumer<RoadTestModel> setup) {
        super(engine, null, null);
        this.setup = setup;
        try {
            // The private flag is set by reflection before conf is registered. A missing or
            // renamed field surfaces as an IllegalStateException from the constructor.
            java.lang.reflect.Field initialized = CarStartupConf.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(conf, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((ExtRootModelAgent) ext(ExtRootModelAgent.class)).setCustomObject(RoadTrafficLibraryConstants.LibraryStage.STARTUP_CONFIGURATION, conf);
        network = new RoadNetwork(this, 35, AgentConstants.ROAD_RIGHT_HAND);
    }

    /** A straight road from (x1, y1) to (x2, y2), metres. */
    Road road(double x1, double y1, double x2, double y2, int forwardLanes, int backwardLanes) {
        // Metres are multiplied by 10 into pixels, with z fixed at 0. For example, road(0, 0, 100,
        // 0, 1, 1) spans pixel (0, 0, 0) to (1000, 0, 0).
        return new Road(network, forwardLanes, backwardLanes, 0, new MarkupSegmentLine(10 * x1, 10 * y1, 0, 10 * x2, 10 * y2, 0));
    }

    <B extends Agent> B add(B block) {
        // Parameters are defaulted before add returns, so fields the caller assigns afterwards, as
        // source() does, keep their values.
        block.setParametersToDefaultValues();
        blocks.add(block);
        return block;
    }

    /** Creates the blocks added so far (before they are connected). */
    void createBlocks() {
        // doCreate does not call this, so setup must. Blocks added after this call are not
        // created, although doStart still starts them.
        for (Agent block : blocks) {
            block.createAsEmbedded();
        }
    }

    /** A CarMoveTo to the end of {@code road}'s forward lanes that records when each car entered and left it. */
    CarMoveTo<Agent> moveTo(Road road) {
        return add(new CarMoveTo<Agent>(getEngine(), this, null) {
            @Override
            public Road road(Agent car) {
                return road;
            }

            @Override
            public void onEnter(Agent car) {
                // A NaN exit time marks a car still inside the block. If the same car enters
                // again, its entry is replaced but keeps its original place in the map.
                times.put(car, new double[]{time(), Double.NaN});
            }

            @Override
            public void onExit(Agent car) {
                // Relies on onEnter having already stored an array for this car; otherwise get
                // returns null and this line throws.
                times.get(car)[1] = time();
            }
        });
    }

    /** A source of {@code n} cars, one every {@code interval} s, on the forward lanes of {@code road}. */
    CarSource<Agent> source(Road road, int n, double interval) {
        CarSource<Agent> source = add(new CarSource<Agent>(getEngine(), this, null) {
            @Override
            public Road road(Agent car) {
                return road;
            }

            @Override
            public double interarrivalTime() {
                return interval;
            }
        });
        // With the limit on, the source stops after n arrivals.
        source.limitArrivals = true;
        source.maxArrivals = n;
        return source;
    }

    @Override
    public void doCreate() {
        // setup runs during creation, so roads and blocks exist before doStart starts them.
        super.doCreate();
        setup.accept(this);
    }

    @Override
    public void doStart() {
        super.doStart();
        // Blocks start before lights, each in insertion order.
        for (Agent block : blocks) {
            block.startAsEmbedded();
        }
        for (TrafficLight light : lights) {
            light.start();
        }
    }

    /** Cars that left their CarMoveTo, in order. */
    List<double[]> finished() {
        List<double[]> result = new ArrayList<>();
        // The map keeps first-entry order. For example, if car A entered at 1 and left at 5, and
        // car B entered at 2 and is still inside, the result is [[1, 5]].
        for (double[] t : times.values()) {
            if (!Double.isNaN(t[1])) {
                result.add(t);
            }
        }
        return result;
    }

    static RoadTestModel run(double stopTime, Consumer<RoadTestModel> setup) {
        // The stop time is set before start and run, and the model is returned afterwards so tests
        // can read its times.
        Engine engine = new Engine(1);
        RoadTestModel model = new RoadTestModel(engine, setup);
        engine.setStopTime(stopTime);
        engine.start(model);
        engine.run();
        return model;
    }
}
