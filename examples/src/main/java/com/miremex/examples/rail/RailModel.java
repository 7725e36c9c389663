/*
 * Builds a rail yard from parameters read into final fields, then runs it as a chain of embedded
 * library blocks. Tracks are drawn in pixels from metre values by track(). The switch, tracks and
 * density map go into one Level in doCreate before any block exists. Every block passes through
 * add(), which sets its defaults and records it in blocks. That lets doCreate create them all and
 * only then wire their ports, and doStart start them in the same order. Block callbacks append
 * time-stamped lines to events and track names to route, which report prints after the run with
 * the block counts and any refusal.
 */
package com.miremex.examples.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapNetworkDataStorage;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.rail.TrainCouple;
import com.miremex.libraries.rail.TrainDecouple;
import com.miremex.libraries.rail.TrainDispose;
import com.miremex.libraries.rail.TrainEnter;
import com.miremex.libraries.rail.TrainExit;
import com.miremex.libraries.rail.TrainMoveTo;
import com.miremex.libraries.rail.TrainSource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rail yard: track A ({@code lengthA} m) ends at switch S, where track B goes straight on
 * ({@code lengthB} m) and track C branches off at 30 degrees ({@code lengthC} m); B and C end open.
 * Two trains of {@code cars} cars of {@code carLength} m are made (TrainSource) and placed on A
 * (TrainEnter), the first with its front at {@code enterOffset} m, the second right behind it. They
 * are coupled (TrainCouple), the last {@code decouple} cars are decoupled (TrainDecouple) and taken
 * out of the yard where they stand (TrainExit) and disposed of. The rest of the train moves
 * (TrainMoveTo, cruise speed {@code speed} m/s) along A and through the switch onto {@code branch}
 * (B or C) and out of the yard, and is disposed of (TrainDispose). With {@code targetOffset} (m from
 * the branch's start) it moves instead to that target, by a route found through the switch, braking
 * to stop there: the arrival event runs the library's limit check, which refuses on the stand-in
 * engine; the model prints the refusal. It prints when and where the trains are placed, pass the
 * switch, enter and leave the tracks and leave the yard, the route taken and the car density of each
 * track (cars per square meter, tracks 1 m wide). Lengths are in meters, 10 pixels a meter.
 */
public class RailModel extends ExampleModel {
    private final double lengthA = parameter("lengthA", 100.0);
    private final double lengthB = parameter("lengthB", 100.0);
    private final double lengthC = parameter("lengthC", 100.0);
    private final int cars = parameter("cars", 2);
    private final double carLength = parameter("carLength", 20.0);
    private final double enterOffset = parameter("enterOffset", 90.0);
    private final int decouple = parameter("decouple", 1);
    private final double speed = parameter("speed", 10.0);
    private final String branch = parameter("branch", "C");
    /**
     * A negative value, as the default -1, keeps the fixed list route of A then the branch. Zero
     * or more makes doCreate switch to an automatic route that stops at this offset on the branch.
     */
    private final double targetOffset = parameter("targetOffset", -1.0);

    private final RailwayTrack a = track("A", 0, 0, lengthA, 0);
    private final RailwayTrack b = track("B", lengthA, 0, lengthA + lengthB, 0);
    /**
     * C leaves the end of A at 30 degrees. With lengthA and lengthC both 100, its far end is at
     * (100 + 86.60, 50.00) m, drawn at (1866.03, 500.00) pixels.
     */
    private final RailwayTrack c = track("C", lengthA, 0, lengthA + lengthC * Math.cos(Math.PI / 6), lengthC * Math.sin(Math.PI / 6));
    /**
     * Built directly in pixels rather than through track(), at the point where A ends and B and C
     * begin: (1000, 0) for the default lengthA. Since it is derived from lengthA like A's end, the
     * two stay together when lengthA changes.
     */
    private final RailwaySwitch s = new RailwaySwitch(10 * lengthA, 0);
    /**
     * Read through density() from the storage it holds for level, and level is only assigned in
     * doCreate.
     */
    private final DensityMap densityMap = new DensityMap(DensityMapType.RAILROAD, DensityMapBasisType.NETWORK);
    private Level level;

    /**
     * Kept in add order, which is the order in which doCreate creates the blocks and doStart
     * starts them.
     */
    private final List<Agent> blocks = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Track names in the order the train's front reaches them; report joins them with arrows.
     */
    private final List<String> route = new ArrayList<>();
    /**
     * Filled only by the first source's newCar. where() takes index 0 as the head car, so it needs
     * train 1 to have been made.
     */
    private final List<Agent> firstTrainCars = new ArrayList<>();
    private TrainSource<Agent> sourceA;
    private TrainSource<Agent> sourceB;
    private TrainCouple<Agent> couple;
    private TrainDecouple<Agent> decoupler;
    private TrainExit<Agent> exit;
    private TrainMoveTo<Agent> move;
    private TrainDispose<Agent> dispose;
    private TrainDispose<Agent> disposeDecoupled;
    /**
     * Stays null unless runEndedBy is called; report prints it only when it is set.
     */
    private String refusal;

    public RailModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    /**
     * Scales metre end points by 10 into a flat segment at height 0, so (100, 0) m becomes (1000,
     * 0) pixels.
     */
    private static RailwayTrack track(String name, double x1, double y1, double x2, double y2) {
        RailwayTrack t = new RailwayTrack(new MarkupSegmentLine(10 * x1, 10 * y1, 0, 10 * x2, 10 * y2, 0));
        t.setName(name);
        return t;
    }

    /**
     * Defaults are applied here, before doCreate sets fields such as limitArrivals or routeType on
     * the returned block. The generic return lets the anonymous subclass be assigned to its
     * library type without a cast.
     */
    private <B extends Agent> B add(B block) {
        block.setParametersToDefaultValues();
        blocks.add(block);
        return block;
    }

    private void log(String format, Object... args) {
        // Prefixes the model time, right-aligned in seven characters with two decimals: 3.5 s
        // gives "   3.50 s  ". Locale.ROOT keeps a decimal point whatever the default locale is.
        events.add(String.format(Locale.ROOT, "%7.2f s  ", time()) + String.format(Locale.ROOT, format, args));
    }

    private double density(RailwayTrack track) {
        DensityMapNetworkDataStorage storage = (DensityMapNetworkDataStorage) densityMap.getDataStorage(level);
        // Returns 0 while the map holds no storage for level, instead of calling getDensity on
        // null.
        return storage == null ? 0 : storage.getDensity(track);
    }

    /** The head car's middle and the densities of the tracks. */
    private String where() {
        Agent head = firstTrainCars.get(0);
        // Pixel coordinates are divided by 10 back into metres. This always reports train 1's head
        // car, also when train 2 is placed.
        return String.format(Locale.ROOT, "head car at (%.2f, %.2f) m; density A %.2f, B %.2f, C %.2f",
                head.getX() / 10, head.getY() / 10, density(a), density(b), density(c));
    }

    /** Trains of {@code cars} cars; the first train's cars are kept to follow its head car. */
    private TrainSource<Agent> source(boolean first) {
        // first is captured by newCar, so only cars made by the first source are collected.
        TrainSource<Agent> source = add(new TrainSource<Agent>(getEngine(), this, null) {
            @Override
            public int numberOfCars(Agent train) {
                return cars;
            }

            @Override
            public double carLength(Agent train, int index) {
                return carLength;
            }

            @Override
            public Agent newCar(Agent train, int index) {
                Agent car = new Agent();
                if (first) {
                    firstTrainCars.add(car);
                }
                return car;
            }
        });
        // Each source makes exactly one train, which gives the two trains that couple joins.
        source.limitArrivals = true;
        source.maxArrivals = 1;
        return source;
    }

    private TrainEnter<Agent> enter(String name, double front) {
        TrainEnter<Agent> enter = add(new TrainEnter<Agent>(getEngine(), this, null) {
            @Override
            public RailwayTrack track(Agent train) {
                return a;
            }

            @Override
            public double offset(Agent train, double trackLength) {
                // Counted from the beginning of A, because offsetFromBeginningOfTrack returns
                // true.
                return front;
            }

            @Override
            public boolean offsetFromBeginningOfTrack(Agent train) {
                return true;
            }

            @Override
            public void onExit(Agent train) {
                // Logged when the train leaves the enter block, so where() reads positions after
                // the placement.
                log("%s placed on A, front at %.2f m; %s", name, front, where());
            }
        });
        // Selects placement on a track at an offset, the kind that track() and offset() above
        // answer.
        enter.locationType = TrainEnter.LOCATION_TRACK_OFFSET;
        return enter;
    }

    @Override
    public void doCreate() {
        super.doCreate();
        s.setName("S");
        // The network and the density map share this one level, which is initialized before any
        // block is added.
        level = new Level(this, "yard", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
        level.addAll(new RailwayNetwork(a, b, c, s), densityMap);
        level.initialize();
        // Any branch value other than exactly "B", including "b", selects C.
        RailwayTrack branchTrack = "B".equals(branch) ? b : c;
        sourceA = source(true);
        sourceB = source(false);
        TrainEnter<Agent> enterA = enter("train 1", enterOffset);
        // Train 2's front goes where train 1's rear stands. With the defaults, 90 - 2 * 20 = 50 m,
        // so train 1 spans 50 to 90 m and train 2 spans 10 to 50 m.
        TrainEnter<Agent> enterB = enter("train 2", enterOffset - cars * carLength);
        couple = add(new TrainCouple<Agent>(getEngine(), this, null));
        // nCars tells how many cars are split off. They leave through outDecoupled, and the rest
        // of the train leaves through out.
        decoupler = add(new TrainDecouple<Agent>(getEngine(), this, null) {
            @Override
            public int nCars(Agent train) {
                return decouple;
            }
        });
        exit = add(new TrainExit<Agent>(getEngine(), this, null));
        move = add(new TrainMoveTo<Agent>(getEngine(), this, null) {
            @Override
            public RailwayTrack[] route(Agent train) {
                // Used only when routeType is ROUTE_LIST_OF_TRACKS; branchTrack is captured from
                // doCreate.
                return new RailwayTrack[] {a, branchTrack};
            }

            @Override
            public RailwayTrack targetTrack(Agent train) {
                return branchTrack;
            }

            @Override
            public double targetOffset(Agent train, double trackLength) {
                return targetOffset;
            }

            @Override
            public boolean offsetFromBeginningOfTrack(Agent train) {
                return true;
            }

            @Override
            public double cruiseSpeed(Agent train) {
                return speed;
            }

            @Override
            public void onEnter(Agent train) {
                // A is recorded on entering the block because the train already stands on A;
                // onEnterTrack adds only the tracks entered after it.
                route.add("A");
                log("train moves off; %s", where());
            }

            @Override
            public void onAtSwitch(Agent train, RailwayTrack previous, RailwaySwitch rs) {
                log("front at switch %s (%.2f, %.2f) m from %s", rs.getName(), rs.getX() / 10, rs.getY() / 10, previous.getName());
            }

            @Override
            public void onEnterTrack(Agent train, RailwayTrack track, RailwaySwitch rs) {
                route.add(track.getName());
                log("front enters %s; %s", track.getName(), where());
            }

            @Override
            public void onExitTrack(Agent train, RailwayTrack previous, RailwaySwitch rs) {
                log("rear leaves %s; %s", previous.getName(), where());
            }

            @Override
            public void onExitYard(Agent train, RailwayTrack previous) {
                log("leaves the yard at the end of %s; %s", previous.getName(), where());
            }
        });
        // For example, targetOffset 50 routes automatically to 50 m along branchTrack and brakes
        // to stop there. The default -1 keeps the listed route, and the train runs off the open
        // end of the branch.
        if (targetOffset >= 0) {
            move.routeType = TrainMoveTo.ROUTE_AUTO;
            move.targetType = TrainMoveTo.TARGET_AT_TRACK_OFFSET;
            move.finishOptions = TrainMoveTo.ACCELERATE_YES;
        } else {
            move.routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS;
        }
        // Two dispose blocks keep the log lines of whole trains and decoupled cars apart; report
        // adds their counts.
        dispose = add(new TrainDispose<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent train) {
                log("train disposed of");
            }
        });
        disposeDecoupled = add(new TrainDispose<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent train) {
                log("%d decoupled car(s) taken out of the yard; %s", decouple, where());
            }
        });
        // Every block is created before any port is connected.
        for (Agent block : blocks) {
            block.createAsEmbedded();
        }
        // Each train runs from its source through its enter block into couple. The coupled train
        // is split by the decoupler. The moving part goes through move to dispose, and the
        // decoupled cars go through exit to disposeDecoupled.
        sourceA.out.connect(enterA.in);
        sourceB.out.connect(enterB.in);
        enterA.out.connect(couple.in1);
        enterB.out.connect(couple.in2);
        couple.out.connect(decoupler.in);
        decoupler.out.connect(move.in);
        decoupler.outDecoupled.connect(exit.in);
        exit.out.connect(disposeDecoupled.in);
        move.out.connect(dispose.in);
    }

    @Override
    public void doStart() {
        super.doStart();
        for (Agent block : blocks) {
            block.startAsEmbedded();
        }
    }

    /** An event of the run threw: the rail library's limit check refused, or a block's own check. */
    @Override
    public void runEndedBy(RuntimeException e) {
        // thrownBy decides from the exception whether the named limiter class threw it. Either way
        // the line holds the run time and the exception's text.
        refusal = String.format(Locale.ROOT, thrownBy(e, "com.miremex.libraries.rail.SimulationLimiter")
                ? "limit check refused at %.2f s: %s" : "run ended at %.2f s by %s", time(), e);
    }

    @Override
    public void report(PrintStream out) {
        out.printf(Locale.ROOT, "layout: A %.2f m to switch S, then B %.2f m straight on, C %.2f m branching off%n", lengthA, lengthB, lengthC);
        events.forEach(out::println);
        out.println("route: " + String.join(" -> ", route));
        // moved counts trains that left move through its out port, not those that entered it.
        out.println("trains made " + (sourceA.count() + sourceB.count()) + ", coupled " + couple.count() + ", decoupled " + decoupler.count()
                + ", taken out " + exit.count() + ", moved " + move.out.count() + ", disposed of " + (dispose.count() + disposeDecoupled.count()));
        if (refusal != null) {
            out.println(refusal);
        }
    }
}
