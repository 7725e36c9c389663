/*
 * Lays out two roads, an intersection, a traffic light, a parking lot and a bus stop in pixels on
 * one RoadNetwork, then feeds them from two car sources through embedded library blocks. Every
 * block goes through add(), so doCreate can create all of them before wiring their ports. One
 * event scheduled in doStart then starts the light and the blocks together. The two moves to the
 * end of B share the entered map: each records when a car comes in and appends its travel time to
 * travelled when it leaves. report prints those times, the entry counts, counts read from the
 * roads' data sources, and any error that ended the run.
 */
package com.miremex.examples.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadNetwork;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.markup.TrafficLight;
import com.miremex.engine.markup.TrafficLightSignal;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.road.CarDispose;
import com.miremex.libraries.road.CarEnter;
import com.miremex.libraries.road.CarExit;
import com.miremex.libraries.road.CarMoveTo;
import com.miremex.libraries.road.CarSource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Road traffic: road A ({@code lanes} forward lanes, {@code roadLength} m) and road B join at an
 * intersection; a stop line 10 m before A's end has a traffic light, green for {@code green} and
 * red for {@code red} seconds in turn. {@code cars} cars, one every {@code interval} seconds,
 * enter A at {@code speed} km/h, stop {@code dwell} seconds at a bus stop 30 m long halfway along
 * A, drive to B's end and are disposed of; as many more start in the parking lot of
 * {@code spaces} spaces on B, drive to B's end and leave the network. The blocks
 * are started at the model's first event: there the library's simulation time check runs, which
 * refuses on the stand-in engine; the model prints the refusal (another error that ends the run
 * is printed as that error, with its time), the travel times of the cars
 * that reached their target, the cars per road, lane, intersection and bus stop, and the queue
 * at the light.
 */
public class RoadModel extends ExampleModel {
    private final int lanes = parameter("lanes", 2);
    private final double roadLength = parameter("roadLength", 300.0);
    private final int cars = parameter("cars", 10);
    private final double interval = parameter("interval", 5.0);
    private final double speed = parameter("speed", 60.0);
    private final double green = parameter("green", 20.0);
    private final double red = parameter("red", 30.0);
    private final int spaces = parameter("spaces", 4);
    private final double dwell = parameter("dwell", 10.0);

    private final List<Agent> blocks = new ArrayList<>();
    /**
     * Insertion-ordered and keyed by the car object; entries are not removed when a car leaves.
     */
    private final Map<Agent, Double> entered = new LinkedHashMap<>();
    private final List<String> travelled = new ArrayList<>();
    private RoadNetwork network;
    private Road roadA;
    private Road roadB;
    private Intersection intersection;
    private BusStop busStop;
    private TrafficLight light;
    private CarSource<Agent> fromRoad;
    private CarSource<Agent> fromLot;
    /**
     * Null unless runEndedBy was called; report prints it last when set.
     */
    private String runEnd;

    public RoadModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    private <B extends Agent> B add(B block) {
        // Defaults are set before doCreate adjusts fields such as maxArrivals, appears or movesTo
        // on the returned block.
        block.setParametersToDefaultValues();
        blocks.add(block);
        return block;
    }

    /** A move to the end of road B that times each car. */
    private CarMoveTo<Agent> toEndOfB(String from) {
        // from labels the travel-time line, and road and lot each get their own block. onExit
        // relies on onEnter of the same block having put the car into entered.
        return add(new CarMoveTo<Agent>(getEngine(), this, null) {
            @Override
            public Road road(Agent car) {
                return roadB;
            }

            @Override
            public void onEnter(Agent car) {
                entered.put(car, time());
            }

            @Override
            public void onExit(Agent car) {
                // For example, a car entering at 40.00 s and leaving at 72.50 s adds "road car:
                // 32.50 s".
                travelled.add(String.format(Locale.ROOT, "%s car: %.2f s", from, time() - entered.get(car)));
            }
        });
    }

    @Override
    public void doCreate() {
        super.doCreate();
        // 10 pixels a metre, lanes 3.5 m wide, right-hand traffic
        network = new RoadNetwork(this, 35, AgentConstants.ROAD_RIGHT_HAND);
        // Road length in pixels: the default 300 m gives 3000.
        double length = 10 * roadLength;
        roadA = new Road(network, lanes, lanes, 0, new MarkupSegmentLine(0, 0, 0, length, 0, 0));
        // B starts 200 pixels, 20 m, after A ends, leaving the gap that the intersection joins.
        // With the defaults, B runs from 3200 to 6200 pixels.
        roadB = new Road(network, lanes, lanes, 0, new MarkupSegmentLine(length + 200, 0, 0, 2 * length + 200, 0, 0));
        intersection = new Intersection(network);
        intersection.connect(roadA, true);
        intersection.connect(roadB, false);
        // 100 pixels back from A's end, which is 2900 on the default 3000-pixel road.
        StopLine<Agent> stopLine = new StopLine<>(roadA, length - 100, true);
        // Phases run green then red, their lengths in seconds, each showing one signal at the
        // single stop line. With the defaults the cycle repeats every 50 s.
        light = new TrafficLight(this, new StopLine<?>[]{stopLine}, new double[]{green, red}, SECOND,
                new TrafficLightSignal[][]{{TrafficLightSignal.SIGNAL_GREEN}, {TrafficLightSignal.SIGNAL_RED}});
        // Placed half a road length along B.
        ParkingLot lot = new ParkingLot(roadB, length / 2, true, spaces, 25, 50);
        // Half way along A (1500 pixels by default) and 300 pixels long.
        busStop = new BusStop(roadA, length / 2, 300, true);

        fromRoad = add(new CarSource<Agent>(getEngine(), this, null) {
            @Override
            public Road road(Agent car) {
                return roadA;
            }

            @Override
            public double interarrivalTime() {
                return interval;
            }

            @Override
            public double initialSpeed(Agent car) {
                return speed;
            }

            @Override
            public double preferredSpeed(Agent car) {
                return speed;
            }
        });
        fromRoad.limitArrivals = true;
        // Each source stops after cars arrivals, so twice cars cars enter in all.
        fromRoad.maxArrivals = cars;
        fromLot = add(new CarSource<Agent>(getEngine(), this, null) {
            @Override
            public ParkingLot parkingLot(Agent car) {
                return lot;
            }

            @Override
            public double interarrivalTime() {
                return interval;
            }
        });
        // Lot cars appear in the parking lot rather than on a road, so this source overrides
        // parkingLot instead of road.
        fromLot.appears = CarEnter.IN_PARKING_LOT;
        fromLot.limitArrivals = true;
        fromLot.maxArrivals = cars;
        CarMoveTo<Agent> toStop = add(new CarMoveTo<Agent>(getEngine(), this, null) {
            @Override
            public BusStop busStop(Agent car) {
                return busStop;
            }
        });
        // Makes the move target the bus stop returned by busStop above.
        toStop.movesTo = CarMoveTo.BUS_STOP;
        Delay<Agent> atStop = add(new Delay<Agent>(getEngine(), this, null) {
            @Override
            public double delayTime(Agent car) {
                return dwell;
            }
        });
        // Separate moves, so that each travel-time line names where its car came from.
        CarMoveTo<Agent> roadToB = toEndOfB("road");
        CarMoveTo<Agent> lotToB = toEndOfB("lot");
        CarDispose<Agent> dispose = add(new CarDispose<Agent>(getEngine(), this, null));
        CarExit<Agent> exit = add(new CarExit<Agent>(getEngine(), this, null));
        Sink<Agent> sink = add(new Sink<Agent>(getEngine(), this, null));
        // Every block is created before any port is connected.
        for (Agent block : blocks) {
            block.createAsEmbedded();
        }
        // Road cars go source, bus stop, dwell, end of B, dispose. Lot cars go source, end of B,
        // exit, sink.
        fromRoad.out.connect(toStop.in);
        toStop.out.connect(atStop.in);
        atStop.out.connect(roadToB.in);
        roadToB.out.connect(dispose.in);
        fromLot.out.connect(lotToB.in);
        lotToB.out.connect(exit.in);
        exit.out.connect(sink.in);
    }

    @Override
    public void doStart() {
        super.doStart();
        // The start is scheduled as an event at the current time. The light and the blocks
        // therefore begin inside the run's first event rather than during doStart itself.
        getEngine().schedule(time(), () -> {
            light.start();
            for (Agent block : blocks) {
                block.startAsEmbedded();
            }
        });
    }

    /**
     * An event of the run threw: the road library's simulation time check refused it, or another
     * error ended the run.
     */
    @Override
    public void runEndedBy(RuntimeException e) {
        // thrownBy decides from the exception whether the named guard class threw it. Either way
        // the line holds the run time and the exception's text.
        runEnd = String.format(Locale.ROOT, thrownBy(e, "com.miremex.libraries.road.SimulationTimeGuard")
                ? "simulation time check refused at %.2f s: %s" : "run ended at %.2f s by %s", time(), e);
    }

    @Override
    public void report(PrintStream out) {
        travelled.forEach(out::println);
        out.println("cars entered: from the road " + fromRoad.count() + ", from the parking lot " + fromLot.count());
        // A null data source means no data was gathered on the roads, so the per-road counts are
        // read only once it exists.
        if (roadA.getDataSource() == null) {
            out.println("road network not built: no car entered it");
        } else {
            for (Road road : List.of(roadA, roadB)) {
                StringBuilder perLane = new StringBuilder();
                // Forward lanes 0 to lanes - 1. Their counts follow the road's total on one line,
                // as in "road A cars 3 lane 0: 2 lane 1: 1".
                for (int lane = 0; lane < lanes; lane++) {
                    perLane.append(" lane ").append(lane).append(": ").append(road.getDataSource().nCars(true, lane));
                }
                out.println((road == roadA ? "road A" : "road B") + " cars " + road.getDataSource().nCars(true) + perLane);
            }
            out.println("intersection cars " + intersection.getDataSource().nCars());
            out.println("bus stop cars " + busStop.getDataSource().nCars());
            int queue = 0;
            // Summed over A's forward lanes, the ones that hold the stop line.
            for (int lane = 0; lane < lanes; lane++) {
                queue += roadA.getDataSource().queueSize(true, lane, 100, 1);
            }
            out.println("queue at the light " + queue);
        }
        if (runEnd != null) {
            out.println(runEnd);
        }
    }
}
