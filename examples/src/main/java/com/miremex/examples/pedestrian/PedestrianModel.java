/*
 * Lays out a walled hall with a partial interior wall, three target lines, a flow statistics line
 * and a density map. It then builds pedestrian library blocks and wires them source, select, two
 * go-to blocks, two sinks. Walking time is measured by stamping model time when a pedestrian
 * leaves the source and subtracting it when a sink receives the same pedestrian. doCreate
 * registers the blocks and sets their fields before createAsEmbedded, and connects ports only
 * after that. doStart starts every block and keeps the first exception instead of throwing, so
 * report can still print.
 */
package com.miremex.examples.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapGridDataStorage;
import com.miremex.engine.markup.FlowStatisticsDirection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.PedFlowStatistics;
import com.miremex.engine.markup.TargetLine;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.pedestrian.PedConstants;
import com.miremex.libraries.pedestrian.PedFlowStatisticsDescriptor_xjal;
import com.miremex.libraries.pedestrian.PedGoTo;
import com.miremex.libraries.pedestrian.PedSelectOutput;
import com.miremex.libraries.pedestrian.PedSettings;
import com.miremex.libraries.pedestrian.PedSink;
import com.miremex.libraries.pedestrian.PedSource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A hall {@code length} by {@code width} meters with a wall across it from the bottom at
 * {@code wallX}, {@code wallLength} long. Pedestrians ({@code agents} of them, {@code rate} a
 * second, walking at {@code speed} m/s, {@code diameter} m wide) appear on a line at the hall's left
 * end (PedSource), are sent to the upper exit line at its right end with {@code probability}, else
 * to the lower one (PedSelectOutput), walk there round the wall (PedGoTo) and leave (PedSink). A flow
 * statistics line across the hall at the wall counts them; the hall has a pedestrian density map.
 * Settings: the time step {@code timeStep} (seconds). Lengths are in meters (10 pixels a meter).
 * <p>
 * The pedestrian blocks check their limits (block counts and model time) when their settings start;
 * on the stand-in engine the check refuses, and the model prints the refusal.
 */
public class PedestrianModel extends ExampleModel {
    /**
     * Pixels per meter, used by m, line and the flow line.
     */
    private static final double PX = 10;

    /**
     * Field initializers run in declaration order, so the wallX and wallLength defaults can use
     * length and width. With 30 by 12 m the wall stands at x 15 m and is 7.2 m long.
     */
    private final double length = parameter("length", 30.0);
    private final double width = parameter("width", 12.0);
    private final double wallX = parameter("wallX", length / 2);
    private final double wallLength = parameter("wallLength", width * 0.6);
    private final double rate = parameter("rate", 1.0);
    private final int agents = parameter("agents", 20);
    private final double speed = parameter("speed", 1.2);
    private final double diameter = parameter("diameter", 0.5);
    private final double probability = parameter("probability", 0.5);
    private final double timeStep = parameter("timeStep", 0.1);

    private final ShapeTopLevelPresentationGroup presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0);
    /**
     * Every block in creation order; doCreate and doStart walk this list to create and start them
     * as embedded objects.
     */
    private final List<Agent> blocks = new ArrayList<>();
    /**
     * Entry time per pedestrian, kept in source exit order. Entries are removed on leaving, so the
     * ones that remain belong to pedestrians still walking.
     */
    private final Map<Agent, Double> entered = new LinkedHashMap<>();
    private final List<Double> walkingTimes = new ArrayList<>();
    private Level level;
    private DensityMap densityMap;
    private PedFlowStatistics flowLine;
    private PedSettings settings;
    private PedSource<Agent> source;
    private PedSelectOutput<Agent> select;
    private PedGoTo<Agent> goUp;
    private PedGoTo<Agent> goDown;
    private PedSink<Agent> exitUp;
    private PedSink<Agent> exitDown;
    private PedFlowStatisticsDescriptor_xjal flow;
    /**
     * The exception from the start loop, or null when every block started.
     */
    private RuntimeException refusal;

    public PedestrianModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    @Override
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    /**
     * Converts a point in meters to a point in pixels.
     */
    private static Point m(double x, double y) {
        return new Point(PX * x, PX * y);
    }

    /** A vertical line at x from y1 to y2, in meters. */
    private static TargetLine line(double x, double y1, double y2) {
        // The last argument is the y extent PX times (y2 − y1), so line(1, 1, 11) covers y 10 to
        // 110 px at x 10 px.
        return new TargetLine(PX * x, PX * y1, 0, 0, 0, PX * (y2 - y1));
    }

    /**
     * Resets the block to defaults and records it for creation and start. Fields are assigned
     * after this call, so they override those defaults.
     */
    private <B extends Agent> B add(B block) {
        block.setParametersToDefaultValues();
        blocks.add(block);
        return block;
    }

    @Override
    public void doCreate() {
        super.doCreate();
        level = new Level(this, "hall", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true);
        // The entry line leaves 1 m free at each end of the hall's height: with width 12 it runs
        // from y 1 to 11 m at x 1 m.
        TargetLine start = line(1, 1, width - 1);
        // The two exits split the right end at mid-height with a 1 m gap. With width 12, up covers
        // y 6.5 to 11 m and down covers y 1 to 5.5 m, both at x length − 1.
        TargetLine up = line(length - 1, width / 2 + 0.5, width - 1);
        TargetLine down = line(length - 1, 1, width / 2 - 0.5);
        // Runs from the wall's free end (wallX, wallLength) to the hall edge (wallX, width), so it
        // spans the gap the pedestrians pass through: with the defaults, (15, 7.2) m to (15, 12)
        // m. It counts both directions.
        flowLine = new PedFlowStatistics(PX * wallX, PX * wallLength, PX * wallX, PX * width, FlowStatisticsDirection.FLOW_STATISTICS_BOTH);
        densityMap = new DensityMap(DensityMapType.PEDESTRIAN, DensityMapBasisType.SPACE);
        // Four obstacles close the hall's outline and a fifth rises from the bottom edge at wallX
        // up to wallLength. All markup is added before level.initialize.
        level.addAll(new Obstacle(m(0, 0), m(length, 0)), new Obstacle(m(length, 0), m(length, width)),
                new Obstacle(m(length, width), m(0, width)), new Obstacle(m(0, width), m(0, 0)),
                new Obstacle(m(wallX, 0), m(wallX, wallLength)), start, up, down, flowLine, densityMap);
        level.initialize();

        settings = add(new PedSettings(getEngine(), this, null));
        source = add(new PedSource<Agent>(getEngine(), this, null) {
            @Override
            public TargetLine locationLine(Agent ped) {
                return start;
            }

            @Override
            public double comfortableSpeed(Agent ped) {
                return speed;
            }

            @Override
            public double diameter(Agent ped) {
                return diameter;
            }

            @Override
            public void onExit(Agent ped) {
                // Stamps the model time when a pedestrian leaves the source; left looks it up
                // again at a sink.
                entered.put(ped, time());
            }
        });
        select = add(new PedSelectOutput<Agent>(getEngine(), this, null) {
            @Override
            public double probability1(Agent ped) {
                // Output 1 (goUp) takes probability and output 2 (goDown) the rest. Outputs 3 to 5
                // get 0, so a value of 0.7 sends about 70% up.
                return probability;
            }

            @Override
            public double probability2(Agent ped) {
                return 1 - probability;
            }

            @Override
            public double probability3(Agent ped) {
                return 0;
            }

            @Override
            public double probability4(Agent ped) {
                return 0;
            }

            @Override
            public double probability5(Agent ped) {
                return 0;
            }
        });
        goUp = add(new PedGoTo<Agent>(getEngine(), this, null) {
            @Override
            public TargetLine locationLine(Agent ped) {
                return up;
            }
        });
        goDown = add(new PedGoTo<Agent>(getEngine(), this, null) {
            @Override
            public TargetLine locationLine(Agent ped) {
                return down;
            }
        });
        // Both sinks hand the entering pedestrian to left, which records its walking time.
        exitUp = add(new PedSink<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent ped) {
                left(ped);
            }
        });
        exitDown = add(new PedSink<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent ped) {
                left(ped);
            }
        });
        // The flow descriptor is tied to the markup flow line that report reads.
        flow = add(new PedFlowStatisticsDescriptor_xjal(getEngine(), this, null));
        flow.flowStatistics = flowLine;
        // Block fields are set here, before createAsEmbedded runs below.
        settings.timeStep = timeStep;
        // Arrivals come at rate per second and stop after agents pedestrians.
        source.arrivalType = PedConstants.ArrivalType.RATE;
        source.rate = rate;
        source.limitArrivals = true;
        source.maxArrivals = agents;
        // Outputs are chosen by the probability methods overridden above.
        select.type = PedSelectOutput.TYPE_PROBABILITIES;
        // Blocks are created only after all their fields are set, and ports are connected only
        // after creation.
        for (Agent block : blocks) {
            block.createAsEmbedded();
        }
        source.out.connect(select.in);
        select.out1.connect(goUp.in);
        select.out2.connect(goDown.in);
        goUp.out.connect(exitUp.in);
        goDown.out.connect(exitDown.in);
    }

    /**
     * Removing the entry both yields the start time and makes a repeat call for the same
     * pedestrian do nothing. A pedestrian that was never stamped is skipped. Entering at 3 s and
     * leaving at 28 s adds 25 s.
     */
    private void left(Agent ped) {
        Double since = entered.remove(ped);
        if (since != null) {
            walkingTimes.add(time() - since);
        }
    }

    @Override
    public void doStart() {
        super.doStart();
        // Blocks start in creation order. An exception ends the loop, so later blocks stay
        // unstarted, and it is stored rather than thrown.
        try {
            for (Agent block : blocks) {
                block.startAsEmbedded();
            }
        } catch (RuntimeException e) {
            refusal = e;
        }
    }

    @Override
    public void report(PrintStream out) {
        if (refusal != null) {
            out.println("limit check: refused at time 0: " + refusal.getMessage());
        }
        // Pedestrians still walking are those inside either go-to block.
        out.println("arrived " + source.countPeds() + ", walking " + (goUp.size() + goDown.size()) + ", left up "
                + exitUp.countPeds() + ", left down " + exitDown.countPeds());
        out.println(String.format("walking time: %d measured, mean %.2f s", walkingTimes.size(),
                walkingTimes.stream().mapToDouble(Double::doubleValue).average().orElse(0)));
        // When starting failed, the flow line is not read and 0 is printed.
        out.println(String.format("flow across the wall line: %d pedestrians", refusal != null ? 0 : flowLine.countPeds()));
        out.println("pedestrians in the hall: " + settings.size());
        // The density map's storage is cast to a grid. Null storage skips the scan, and the report
        // then prints 0.
        DensityMapGridDataStorage cells = (DensityMapGridDataStorage) densityMap.getDataStorage();
        double highest = 0;
        // Scans every cell for the current maximum density; 0 also results from an empty hall.
        for (int x = 0; cells != null && x < cells.getXCount(); x++) {
            for (int y = 0; y < cells.getYCount(); y++) {
                highest = Math.max(highest, cells.getDensity(x, y));
            }
        }
        out.println(String.format("highest density now: %.2f per sq m", highest));
    }
}
