/*
 * Builds four separate material-handling flows (conveyor, lift, robot, rack with crane) plus a
 * transporter job on one engine, and prints what they did. doCreate lays out the markup on two
 * levels and then creates every block through add, so the insertion-ordered blocks map records
 * creation order. It then applies defaults, overrides chosen fields, embeds each block and wires
 * the ports. doStart starts the blocks in that same map order, so the order of the add calls
 * decides whose startup events are scheduled first. While the run goes on, blocks append
 * time-stamped lines through log, runEndedBy stores how the run ended, and report prints the
 * events with the blocks' counters.
 */
package com.miremex.examples.materialhandling;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.JibCrane;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPointNode;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackSkuFlow;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.markup.Robot;
import com.miremex.engine.markup.RobotState;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.material_handling.Convey;
import com.miremex.libraries.material_handling.ConveyorEnter;
import com.miremex.libraries.material_handling.ConveyorExit;
import com.miremex.libraries.material_handling.ConveyorPathDescriptor;
import com.miremex.libraries.material_handling.ConveyorSimpleStationDescriptor;
import com.miremex.libraries.material_handling.InternalFlowchart_xjal;
import com.miremex.libraries.material_handling.JibCraneDescriptor;
import com.miremex.libraries.material_handling.LiftDescriptor;
import com.miremex.libraries.material_handling.MHLSettings;
import com.miremex.libraries.material_handling.MoveByTransporter;
import com.miremex.libraries.material_handling.MoveByCrane;
import com.miremex.libraries.material_handling.ProcessByRobot;
import com.miremex.libraries.material_handling.RackResourceType;
import com.miremex.libraries.material_handling.ReleaseTransporter;
import com.miremex.libraries.material_handling.Retrieve;
import com.miremex.libraries.material_handling.RobotDescriptor;
import com.miremex.libraries.material_handling.SeizeTransporter;
import com.miremex.libraries.material_handling.StorageSystem;
import com.miremex.libraries.material_handling.Store;
import com.miremex.libraries.material_handling.TransporterExtension;
import com.miremex.libraries.material_handling.TransporterFleet;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.modules.rack_system_module.SlotPointer;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.InitialLocationType;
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
 * Lift: a shaft at (20, 5) m with landings on the ground level and on an upper level
 * {@code storey} m up, a cabin rising {@code liftSpeed} m/s and {@code pickUp}/{@code dropOff} s for
 * an agent to get on and off; {@code liftAgents} agents, one every {@code liftInterval} s, come to
 * its ground door, ride up and leave by the gate 3 m beside the upper door. Robot cell: a robot arm
 * at (5, 5) m (base 1 m, upper arm 1.5 m, forearm 1.2 m, wrist 0.3 m, flange 0.1 m, tool 0.2 m: it
 * reaches 3 m); {@code robotItems} items of 0.5 m, one every {@code robotInterval} s, arrive
 * ({@code pickX}, {@code pickY}) m from its base, and ProcessByRobot picks each from the top and
 * puts it down ({@code placeX}, {@code placeY}) m from its base in {@code operationTime} s.
 * <p>
 * Rack and crane: a selective rack of {@code bays} bays and {@code shelves} shelves of 1 m cells, its
 * face along x = 40 m from y = 10 m, an aisle path beside it at x = 38.5 m from y = 8 m to 16 m;
 * {@code rackItems} items, one every {@code rackInterval} s, come to the aisle's first end, Store
 * puts each in the cell the rack chooses (the first bay with a free cell, lowest shelf first; lifted
 * at {@code elevationSpeed} m/s), they stay {@code dwellTime} s, and Retrieve takes each out to the
 * aisle's other end, where a jib crane at (36, 18) m (6 m high, reaching 1 to 10 m; trolley and hook
 * at {@code craneSpeed} m/s) lifts it and sets it down at (33, 18) m.
 * <p>
 * Transporters: a fleet of {@code transporters} transporters ({@code transporterSpeed} m/s) has its
 * homes in a depot (a 4 m square node) at (-2, -10) m; a path runs {@code aisle} m from the depot to
 * a pickup point and {@code dropDistance} m on to a drop-off point. {@code loads} loads appear at the
 * pickup point, one every {@code loadInterval} s: each seizes a transporter (SeizeTransporter sends
 * it to the load), is carried to the drop-off point (MoveByTransporter) and releases it there
 * (ReleaseTransporter sends it home) into a Sink. With {@code navigation=freeSpace} the
 * transporters drive in free space instead of along the paths. The settings block is the model's
 * own, made before the fleet, which places its transporters at home as it is made.
 * <p>
 * Every conveyor event runs on the library's event executor, whose licence check refuses on the
 * stand-in engine: the run ends at the first conveyor event, and the report shows what the blocks
 * did by then (the items made and put on A, each item's route) and the refusal (or the error that
 * ended the run, when it came from elsewhere). The lift's cabin
 * moves by executor events too; the robot's moves are its controller's own timeouts.
 */
public class MaterialHandlingModel extends ExampleModel {
    /**
     * Every tunable is read through parameter with the default shown, so the run's parameter map
     * can replace any of them; lengths are metres, times seconds and speeds m/s.
     */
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
    private final int liftAgents = parameter("liftAgents", 1);
    private final double liftInterval = parameter("liftInterval", 5.0);
    private final double storey = parameter("storey", 3.0);
    private final double liftSpeed = parameter("liftSpeed", 1.0);
    private final double pickUp = parameter("pickUp", 1.0);
    private final double dropOff = parameter("dropOff", 1.0);
    private final int robotItems = parameter("robotItems", 2);
    private final double robotInterval = parameter("robotInterval", 1.0);
    /**
     * Held in seconds here; the robot block's operationTime returns it divided by 60, so the
     * default 6.0 reaches the block as 0.1.
     */
    private final double operationTime = parameter("operationTime", 6.0);
    private final double pickX = parameter("pickX", 2.0);
    private final double pickY = parameter("pickY", 0.0);
    private final double placeX = parameter("placeX", 0.0);
    private final double placeY = parameter("placeY", 2.0);
    private final int bays = parameter("bays", 3);
    private final int shelves = parameter("shelves", 2);
    private final int rackItems = parameter("rackItems", 3);
    private final double rackInterval = parameter("rackInterval", 1.0);
    private final double elevationSpeed = parameter("elevationSpeed", 0.2);
    private final double dwellTime = parameter("dwellTime", 10.0);
    private final double craneSpeed = parameter("craneSpeed", 1.0);
    /**
     * Used only as the jib descriptor's rotationSpeed, loaded or not; trolley and lifting speed
     * both use craneSpeed instead.
     */
    private final double craneTurn = parameter("craneTurn", 2.0);
    private final int transporters = parameter("transporters", 2);
    private final double transporterSpeed = parameter("transporterSpeed", 1.0);
    private final int loads = parameter("loads", 3);
    private final double loadInterval = parameter("loadInterval", 5.0);
    private final double aisle = parameter("aisle", 20.0);
    private final double dropDistance = parameter("dropDistance", 10.0);
    /**
     * Only the exact string freeSpace selects free-space navigation in doCreate; any other value,
     * a misspelling included, leaves the fleet path-guided.
     */
    private final String navigation = parameter("navigation", "pathGuided");

    /**
     * Made with the model rather than in doCreate, so the anonymous ConveyorEnter and Convey
     * blocks can return them directly; their segments and descriptors are attached in doCreate.
     */
    private final ConveyorPath<Agent> a = new ConveyorPath<>();
    private final ConveyorPath<Agent> b = new ConveyorPath<>();
    /**
     * Appended to by log in the order things happen; report prints it unchanged.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A LinkedHashMap, so each pass over values() applies defaults, embeds and starts the blocks
     * in the order they were added; getNameOf also reads it to name a block by its key.
     */
    private final Map<String, Agent> blocks = new LinkedHashMap<>();
    /**
     * Both levels are assigned only in doCreate; before that, getLevels returns an array of two
     * nulls.
     */
    private Level level;
    private Level upper;
    private Robot<Agent> robot;
    /**
     * Kept so report can read the robot's state, its processed count and its time in each state.
     */
    private RobotDescriptor<Agent> robotDescriptor;
    private Source<Agent> robotSource;
    private ProcessByRobot<Agent> process;
    private Sink<Agent> robotSink;
    private Source<Agent> liftSource;
    private Sink<Agent> liftSink;
    private Source<Agent> source;
    private ConveyorEnter<Agent> enter;
    private Convey<Agent> convey;
    private ConveyorExit<Agent> exit;
    private Sink<Agent> sink;
    private Source<Agent> rackSource;
    private Store<Agent> store;
    private Delay<Agent> dwell;
    private Retrieve<Agent> retrieve;
    private MoveByCrane<Agent> moveByCrane;
    private Sink<Agent> craneSink;
    /**
     * These four are built as locals in addRackAndCrane and copied here at its end; the rack
     * source, Store, Retrieve and MoveByCrane read them through these fields.
     */
    private Storage<Agent> rack;
    private PointNode aisleStart;
    private PointNode aisleEnd;
    private JibCrane<Agent> jib;
    private RectangularNode<Agent> depot;
    private PointNode pickup;
    private PointNode dropPoint;
    /**
     * Added after the sources and before the first library block, so it is embedded and started in
     * that slot.
     */
    private MHLSettings settings;
    private TransporterFleet<Agent, Agent> fleet;
    private Source<Agent> loadSource;
    private SeizeTransporter<Agent> seize;
    private MoveByTransporter<Agent> carry;
    private ReleaseTransporter<Agent> release;
    private Sink<Agent> delivered;
    /**
     * Stays null unless runEndedBy runs; report then prints that the licence check was not
     * reached.
     */
    private String refusal;

    public MaterialHandlingModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    /**
     * Time and message are formatted separately; at time 5, log("item %d made", 2) adds "  5.00
     * item 2 made", the time right-aligned in six characters with two decimals.
     */
    private void log(String format, Object... args) {
        events.add(String.format("%6.2f  ", time()) + String.format(format, args));
    }

    /**
     * Registers the block under its name and returns it with its own type, so a field can be
     * assigned and registered in one expression; reusing a name replaces the earlier map entry,
     * which then drops out of every later loop.
     */
    private <B extends Agent> B add(String name, B block) {
        blocks.put(name, block);
        return block;
    }

    /**
     * Matches by identity in a linear scan of the registered blocks; any other agent, such as an
     * item, falls back to the superclass name.
     */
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
        return new Level[] {level, upper};
    }

    /**
     * Order matters throughout: markup before blocks, because the sources' location methods read
     * level, pickup and aisleStart; blocks in their start order; field overrides after
     * setParametersToDefaultValues, so any default set there for the same field is replaced;
     * embedding only once every field is set; then the port connections.
     */
    @Override
    public void doCreate() {
        super.doCreate();
        // Pixels per metre: markup coordinates are metres times px, and logs divide by px to show
        // metres again; with lengthA and lengthB at 10, A spans x 0 to 10*px and B spans 10*px to
        // 20*px, joined at A's end.
        double px = toPixels(1, METER);
        a.addSegment(new MarkupSegmentLine(0, 0, 0, lengthA * px, 0, 0));
        b.addSegment(new MarkupSegmentLine(lengthA * px, 0, 0, (lengthA + lengthB) * px, 0, 0));
        a.setName("A");
        b.setName("B");
        // Each path gets its own descriptor, linked both ways (descriptor to markup, path to
        // descriptor); speed goes into both speed arguments and gap is the spacing.
        for (ConveyorPath<Agent> path : List.of(a, b)) {
            ConveyorPathDescriptor<Agent> descriptor = new ConveyorPathDescriptor<>(CONVEYOR_TYPE_ROLLER, speed, speed, 1, 1, 1, gap, false);
            descriptor.setMarkup(path);
            path.setLibraryDescriptor(descriptor);
        }
        // The station's place and length on B are converted to pixels like the segments, so the
        // defaults give 6*px and 2*px.
        ConveyorSimpleStation<Agent> station = new ConveyorSimpleStation<>(b, stationAt * px, stationLength * px);
        station.setName("station");
        // The anonymous subclass returns the same processTime for every item, whatever item or
        // group it is given.
        ConveyorSimpleStationDescriptor<Agent> stationDescriptor = new ConveyorSimpleStationDescriptor<Agent>(CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT, 1,
                SIMPLE_STATION_PROCESSING_WHEN_AGENT_ENTERS, SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING, false, false, null, false) {
            @Override
            public double processTime(Agent item, List<Agent> group) {
                return processTime;
            }
        };
        stationDescriptor.setMarkup(station);
        station.setLibraryDescriptor(stationDescriptor);
        // Ground level at height 0; upper is made later at storey * px.
        level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
        // Three nodes at A's start, at the joint and at B's end tie both paths into one conveyor
        // network, which lets Convey carry an item from A onto B.
        level.addAll(new ConveyorNetwork(a, b, new ConveyorPointNode(0, 0, 1), new ConveyorPointNode(lengthA * px, 0, 1),
                new ConveyorPointNode((lengthA + lengthB) * px, 0, 1)));

        // the lift: a landing on each level, the upper door leading to a gate
        Lift<Agent> bottom = new Lift<>(null, 0, 20 * px, 5 * px, 0, 0);
        // The ground landing is created with null as its first argument; top passes bottom there,
        // tying the two landings into one shaft, and bottom is the lift the ride block returns.
        bottom.setName("lift");
        bottom.setSize(2, 2, storey);
        bottom.setLiftingSpeed(liftSpeed, MPS);
        bottom.setTransferTimes(pickUp, dropOff);
        bottom.setLibraryDescriptor(new LiftDescriptor());
        // Only the upper landing overrides onDropoffFinished, so the log marks an agent leaving
        // the cabin on the upper level.
        Lift<Agent> top = new Lift<Agent>(bottom, storey, 20 * px, 5 * px, 0, 0) {
            @Override
            public void onDropoffFinished(Agent agent) {
                log("agent %d off the lift on the upper level", agent.getId());
            }
        };
        // One port per landing: ride boards at bottomDoor and leaves at topDoor.
        LiftPortImpl bottomDoor = new LiftPortImpl(bottom);
        LiftPortImpl topDoor = new LiftPortImpl(top);
        // The gate sits at (23, 4) m, 3 m beside the shaft; pairing it both ways with topDoor lets
        // an agent pass from the upper landing to the gate.
        LevelGate<Agent> gate = new LevelGate<>(23 * px, 4 * px, 0, 0, 2 * px);
        topDoor.setPairedPort(gate);
        gate.setPairedPort(topDoor);
        // the robot arm
        robot = new Robot<>(5 * px, 5 * px, 0, px, 1.5 * px, 1.2 * px, 0.3 * px, 0.1 * px, 0.2 * px);
        robot.setName("robot");
        // Defaults are applied before the descriptor is attached, and report later reads this same
        // descriptor.
        robotDescriptor = new RobotDescriptor<>();
        robotDescriptor.setParametersToDefaultValues();
        robot.setLibraryDescriptor(robotDescriptor);
        // The ground landing and the robot go on level now; top and gate go on upper, which is
        // made after level.initialize.
        level.addAll(bottom, robot);
        // Both helpers add markup to level, so they must run before level.initialize; the rack
        // helper also fills aisleStart, which addRackSource's location methods read.
        addRackAndCrane(px);
        addTransporterNetwork(px);
        level.initialize();
        upper = new Level(this, "upper", ShapeDrawMode.SHAPE_DRAW_2D3D, storey * px, true, true);
        upper.addAll(top, gate);
        upper.initialize();

        // The conveyor source is added first, so it starts first; onExit sets each item's length
        // before ConveyorEnter places it on A.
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
        // the lift's and the robot's sources start before the first library block, so that their
        // first arrivals come before the settings' first executor event, which the licence check refuses
        liftSource = add("liftSource", new Source<Agent>(getEngine(), this, null) {
            @Override
            public double interarrivalTime() {
                return liftInterval;
            }

            // Agents appear 3 m before the shaft at x 20 m, on the ground level, from where ride
            // takes them in through bottomDoor.
            @Override
            public double locationX(Agent agent) {
                return 17 * px;
            }

            @Override
            public double locationY(Agent agent) {
                return 5 * px;
            }

            @Override
            public Level locationLevel(Agent agent) {
                return level;
            }

            @Override
            public void onExit(Agent agent) {
                log("agent %d at the lift's ground door", agent.getId());
            }
        });
        // Items appear at the robot base plus the pick offset: the defaults give (7, 5) m, 2 m
        // from the base and inside its reach.
        robotSource = add("robotSource", new Source<Agent>(getEngine(), this, null) {
            @Override
            public double interarrivalTime() {
                return robotInterval;
            }

            @Override
            public double locationX(Agent item) {
                return (5 + pickX) * px;
            }

            @Override
            public double locationY(Agent item) {
                return (5 + pickY) * px;
            }

            @Override
            public Level locationLevel(Agent item) {
                return level;
            }

            // Returning true makes the source apply the length, width and height below, 0.5 each,
            // to every item.
            @Override
            public boolean changeDimensions(Agent item) {
                return true;
            }

            @Override
            public double length(Agent item) {
                return 0.5;
            }

            @Override
            public double width(Agent item) {
                return 0.5;
            }

            @Override
            public double height(Agent item) {
                return 0.5;
            }
        });
        // loads come to the pickup point before the first library block starts, as the lift's and the robot's agents
        loadSource = add("loadSource", new Source<Agent>(getEngine(), this, null) {
            // Loads appear on the pickup node itself and in its network, which with
            // locationXYZInNetwork set in doCreate places them in the transporter network, not
            // loose on the level.
            @Override
            public double interarrivalTime() {
                return loadInterval;
            }

            @Override
            public double locationX(Agent load) {
                return pickup.getX();
            }

            @Override
            public double locationY(Agent load) {
                return pickup.getY();
            }

            @Override
            public Level locationLevel(Agent load) {
                return level;
            }

            @Override
            public com.miremex.engine.markup.INetwork locationNetwork(Agent load) {
                return pickup.getNetwork();
            }
        });
        // Called after addRackAndCrane, so the aisleStart field it reads is already set.
        addRackSource();
        // the model's own settings block (the fleet places its transporters as it is made, with them),
        // started where the first library block would start default ones
        settings = add("settings", new MHLSettings(getEngine(), this, null));
        // Every item enters conveyor A; positionType is set to CONVEYOR_OFFSET in doCreate.
        enter = add("enter", new ConveyorEnter<Agent>(getEngine(), this, null) {
            @Override
            public ConveyorPath conveyor(Agent item) {
                return a;
            }
        });
        // The target offset counts from B's start, so the default 8 m lies past the station, which
        // ends at 6 m, and each item goes through it.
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
                // The item's x is taken as its centre, so half its length is added to give its
                // front: a 1 m item centred at x 0.5 m logs its front at 1.00 m.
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
        // The ride block returns the ground landing and the two doors; its type is set to LIFT in
        // doCreate.
        InternalFlowchart_xjal<Agent> ride = add("ride", new InternalFlowchart_xjal<Agent>(getEngine(), this, null) {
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
        });
        liftSink = add("liftSink", new Sink<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent agent) {
                log("agent %d leaves by the gate at (%.2f, %.2f, %.2f) m", agent.getId(), agent.getX() / px, agent.getY() / px, agent.getZ() / px);
            }
        });
        // The robot block is added after the conveyor and lift blocks, so it starts after them.
        process = add("process", new ProcessByRobot<Agent>(getEngine(), this, null) {
            @Override
            public Robot robot(Agent item) {
                return robot;
            }

            @Override
            public double operationTime(Agent item) {
                return operationTime / 60;
            }

            // DEST_XYZ makes the block use endX and endY; the defaults put items down at (5, 7) m,
            // 2 m from the base on the other axis from the pick point.
            @Override
            public DestinationType endPointType(Agent item) {
                return DEST_XYZ;
            }

            @Override
            public double endX(Agent item) {
                return (5 + placeX) * px;
            }

            @Override
            public double endY(Agent item) {
                return (5 + placeY) * px;
            }

            @Override
            public void onEnter(Agent item) {
                log("item %d waits for the robot", item.getId());
            }

            @Override
            public void onProcessingStart(Agent item, Robot robot) {
                log("item %d picked by the robot", item.getId());
            }
        });
        robotSink = add("robotSink", new Sink<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent item) {
                log("item %d put down at (%.2f, %.2f) m", item.getId(), item.getX() / px, item.getY() / px);
            }
        });
        // The rack and crane blocks and then the transporter blocks are added last, so they start
        // last.
        addRackAndCraneBlocks(px);
        addTransporterBlocks(px);
        // Defaults first, so the field assignments that follow are the values left in place.
        for (Agent block : blocks.values()) {
            block.setParametersToDefaultValues();
        }
        // Each source is limited to its own count of arrivals at fixed interarrival times, and all
        // but the conveyor source use the XYZ location they override.
        liftSource.arrivalType = Source.INTERARRIVAL_TIME;
        liftSource.limitArrivals = true;
        liftSource.maxArrivals = liftAgents;
        liftSource.locationType = InitialLocationType.LOCATION_XYZ;
        ride.type = InternalFlowchart_xjal.LIFT;
        robotSource.arrivalType = Source.INTERARRIVAL_TIME;
        robotSource.limitArrivals = true;
        robotSource.maxArrivals = robotItems;
        robotSource.locationType = InitialLocationType.LOCATION_XYZ;
        source.arrivalType = Source.INTERARRIVAL_TIME;
        source.limitArrivals = true;
        source.maxArrivals = items;
        // ConveyorEnter places the item at an offset on A, and Convey starts from wherever the
        // item already sits.
        enter.positionType = ConveyorEnter.CONVEYOR_OFFSET;
        convey.sourceType = Convey.SOURCE_CURRENT_POSITION;
        rackSource.arrivalType = Source.INTERARRIVAL_TIME;
        rackSource.limitArrivals = true;
        rackSource.maxArrivals = rackItems;
        rackSource.locationType = InitialLocationType.LOCATION_XYZ;
        // Store and Retrieve move items without a resource, using the elevation speed Store
        // returns.
        store.resourceType = RackResourceType.RESOURCE_NONE;
        // report counts dwell.size() as the items still in the rack.
        dwell.maximumCapacity = true;
        retrieve.resourceType = RackResourceType.RESOURCE_NONE;
        moveByCrane.destinationType = MoveByCrane.DEST_XYZ;
        // All transporters have the depot as their home node.
        fleet.capacity = transporters;
        fleet.homeNodes = new Node[] {depot};
        fleet.navigationType = "freeSpace".equals(navigation) ? TransporterFleet.FREE_SPACE_NAVIGATION : TransporterFleet.PATH_GUIDED_NAVIGATION;
        loadSource.arrivalType = Source.INTERARRIVAL_TIME;
        loadSource.limitArrivals = true;
        loadSource.maxArrivals = loads;
        loadSource.locationType = InitialLocationType.LOCATION_XYZ;
        loadSource.locationXYZInNetwork = true;
        // carry goes to the node returned by destinationNode; it neither seizes nor releases a
        // transporter itself, because seize and release are separate blocks around it.
        carry.destinationType = MoveByTransporter.DEST_NODE;
        carry.seizeTransporter = false;
        carry.releaseTransporter = false;
        // Embedding comes after every field is set, still in insertion order.
        for (Agent block : blocks.values()) {
            block.createAsEmbedded();
        }
        // Five separate chains, each fed by its own source; no port links one flow to another.
        source.out.connect(enter.in);
        enter.out.connect(convey.in);
        convey.out.connect(exit.in);
        exit.out.connect(sink.in);
        liftSource.out.connect(ride.in);
        ride.out.connect(liftSink.in);
        robotSource.out.connect(process.in);
        process.out.connect(robotSink.in);
        rackSource.out.connect(store.in);
        store.out.connect(dwell.in);
        dwell.out.connect(retrieve.in);
        retrieve.out.connect(moveByCrane.in);
        moveByCrane.out.connect(craneSink.in);
        loadSource.out.connect(seize.in);
        seize.out.connect(carry.in);
        carry.out.connect(release.in);
        release.out.connect(delivered.in);
    }

    /** The depot, the pickup and drop-off points and the paths joining them, below the conveyors. */
    private void addTransporterNetwork(double px) {
        depot = new RectangularNode<>(-4 * px, -12 * px, 4 * px, 4 * px);
        pickup = new PointNode(aisle * px, -10 * px, px);
        dropPoint = new PointNode(aisle * px, -(10 + dropDistance) * px, px);
        Path toPickup = new Path();
        toPickup.addSegment(new MarkupSegmentLine(0, -10 * px, 0, pickup.getX(), pickup.getY(), 0));
        Path toDrop = new Path();
        toDrop.addSegment(new MarkupSegmentLine(pickup.getX(), pickup.getY(), 0, dropPoint.getX(), dropPoint.getY(), 0));
        level.addAll(new Network(depot, pickup, dropPoint, toPickup, toDrop));
    }

    /** The transporter job's blocks, after the others, so that they start after them. */
    private void addTransporterBlocks(double px) {
        // onNewTransporter logs each transporter's home position as the fleet creates it.
        fleet = add("fleet", new TransporterFleet<Agent, Agent>(getEngine(), this, null) {
            @Override
            public double maximumSpeed(Agent transporter) {
                return transporterSpeed;
            }

            @Override
            public void onNewTransporter(Agent transporter) {
                log("transporter %d at home (%.2f, %.2f) m", transporter.getId(), transporter.getX() / px, transporter.getY() / px);
            }
        });
        seize = add("seize", new SeizeTransporter<Agent>(getEngine(), this, null) {
            @Override
            public TransporterFleet fleet(Agent load) {
                return fleet;
            }

            @Override
            public void onSeizeTransporter(Agent load, Agent transporter) {
                // The distance is taken in the plane at the moment of seizing and converted to
                // metres: a transporter at (-2, -10) m and a load at (20, -10) m log 22.00 m.
                log("load %d at the pickup point seized transporter %d, %.2f m away", load.getId(), transporter.getId(),
                        Math.hypot(transporter.getX() - load.getX(), transporter.getY() - load.getY()) / px);
            }
        });
        carry = add("carry", new MoveByTransporter<Agent>(getEngine(), this, null) {
            @Override
            public Node destinationNode(Agent load, Agent transporter) {
                return dropPoint;
            }
        });
        // Frees the transporter once the load reaches the drop point.
        release = add("release", new ReleaseTransporter<Agent>(getEngine(), this, null));
        delivered = add("delivered", new Sink<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent load) {
                log("load %d delivered", load.getId());
            }
        });
    }

    /** The rack, its aisle and the jib crane, on the ground level. */
    private void addRackAndCrane(double px) {
        // Built in locals and copied into the fields at the end; selective rack with LIFO flow,
        // bays by shelves cells, 1 m each, its face at (40, 10) m.
        Storage<Agent> rack = new Storage<>(40 * px, 10 * px, 0, 0, RackType.RACK_TYPE_SELECTIVE, RackSkuFlow.RACK_SKU_FLOW_LIFO, 1, bays,
                shelves, 1, px, px, px, 3 * px, 3 * px, false, false);
        rack.setName("rack");
        // An 8 m aisle from y 8 to 16 m at x 38.5 m: items arrive at its first end and Retrieve
        // delivers them to the other.
        PointNode aisleStart = new PointNode(38.5 * px, 8 * px, px);
        PointNode aisleEnd = new PointNode(38.5 * px, 16 * px, px);
        Path aisle = new Path();
        aisle.addSegment(new MarkupSegmentLine(aisleStart.getX(), aisleStart.getY(), 0, aisleEnd.getX(), aisleEnd.getY(), 0));
        // The jib stands at (36, 18) m, 6 m high, reaching 1 to 10 m, so the set-down point at
        // (33, 18) m, 3 m away, is within reach.
        JibCrane<Agent> jib = new JibCrane<>(36 * px, 18 * px, 0, 6 * px, 10 * px, px, 0);
        jib.setName("jib");
        jib.setLibraryDescriptor(new JibCraneDescriptor<Agent>(JIB_CRANE_MOVEMENT_STEP_BY_STEP) {
            @Override
            public double trolleySpeed(Agent agent, boolean loaded) {
                return craneSpeed;
            }

            @Override
            public double liftingSpeed(Agent agent, boolean loaded) {
                return craneSpeed;
            }

            @Override
            public double rotationSpeed(Agent agent, boolean loaded) {
                return craneTurn;
            }
        });
        // The rack, the aisle's own network and the jib all go on the ground level.
        level.addAll(rack, new Network(aisleStart, aisleEnd, aisle), jib);
        this.rack = rack;
        this.aisleStart = aisleStart;
        this.aisleEnd = aisleEnd;
        this.jib = jib;
    }

    /** The rack's source, before the first library block, as the lift's and the robot's. */
    private void addRackSource() {
        // Items appear at the aisle's first end on the ground level, where Store picks them up.
        rackSource = add("rackSource", new Source<Agent>(getEngine(), this, null) {
            @Override
            public double interarrivalTime() {
                return rackInterval;
            }

            @Override
            public double locationX(Agent item) {
                return aisleStart.getX();
            }

            @Override
            public double locationY(Agent item) {
                return aisleStart.getY();
            }

            @Override
            public Level locationLevel(Agent item) {
                return level;
            }
        });
    }

    /** The blocks of the rack and crane job. */
    private void addRackAndCraneBlocks(double px) {
        // Every item goes to the one rack, lifted at elevationSpeed.
        store = add("store", new Store<Agent>(getEngine(), this, null) {
            @Override
            public RackUnitAggregator storage(Agent item) {
                return rack;
            }

            @Override
            public double elevationSpeed(Agent resource, Agent item) {
                return elevationSpeed;
            }

            // Logs the slot already reserved for the item when it enters, read through
            // RackItemExtension; getLevel is printed as the shelf number.
            @Override
            public void onEnter(Agent item) {
                SlotPointer slot = RackItemExtension.ext(item).getReservation().getReservedSlot();
                log("item %d to bay %d, shelf %d", item.getId(), slot.getBay(), slot.getLevel());
            }

            // Logs the cell the item actually ended in, so the report can compare it with the slot
            // logged on entry.
            @Override
            public void onExit(Agent item, StorageSystem system, StorageCell cell) {
                log("item %d stored in bay %d, shelf %d", item.getId(), cell.getBay(), cell.getShelf());
            }
        });
        // Each stored item stays dwellTime seconds, e.g. stored at 3 s, it goes on to Retrieve at
        // 13 s.
        dwell = add("dwell", new Delay<Agent>(getEngine(), this, null) {
            @Override
            public double delayTime(Agent item) {
                return dwellTime;
            }
        });
        // Retrieve brings every item to the aisle's far end, where MoveByCrane picks it up.
        retrieve = add("retrieve", new Retrieve<Agent>(getEngine(), this, null) {
            @Override
            public INode destinationNode(Agent item) {
                return aisleEnd;
            }

            @Override
            public void onEnter(Agent item, StorageCell cell) {
                log("item %d taken out of bay %d, shelf %d", item.getId(), cell.getBay(), cell.getShelf());
            }
        });
        // The crane always sets items down at (33, 18) m; destinationType is set to DEST_XYZ in
        // doCreate.
        moveByCrane = add("moveByCrane", new MoveByCrane<Agent>(getEngine(), this, null) {
            @Override
            public Crane crane(Agent item) {
                return jib;
            }

            @Override
            public double destinationX(Agent item) {
                return 33 * px;
            }

            @Override
            public double destinationY(Agent item) {
                return 18 * px;
            }

            @Override
            public void onEnter(Agent item) {
                log("item %d waits for the crane at (%.2f, %.2f) m", item.getId(), item.getX() / px, item.getY() / px);
            }

            @Override
            public void onSeize(Agent item, Crane crane) {
                log("item %d: the crane seized", item.getId());
            }
        });
        craneSink = add("craneSink", new Sink<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent item) {
                log("item %d set down by the crane at (%.2f, %.2f) m", item.getId(), item.getX() / px, item.getY() / px);
            }
        });
    }

    /**
     * Starts the blocks in insertion order: the sources, then settings, then the conveyor, lift,
     * robot, rack and transporter blocks.
     */
    @Override
    public void doStart() {
        super.doStart();
        for (Agent block : blocks.values()) {
            block.startAsEmbedded();
        }
    }

    /** An event of the run threw: the library's licence check refused, or a block's own check. */
    @Override
    public void runEndedBy(RuntimeException e) {
        refusal = thrownBy(e, "com.miremex.libraries.material_handling.LicenseGuard")
                ? "licence check: refused at time " + time() + ": " + e : "run ended at time " + time() + " by " + e;
    }

    /** What the blocks did up to the licence check's refusal (or the error that ended the run), and the refusal. */
    @Override
    public void report(PrintStream out) {
        // The station range is printed as stationAt minus stationLength up to stationAt, so the
        // defaults show 4.0-6.0 m.
        out.printf("conveyors A %.1f m and B %.1f m at %.2f m/s, station on B %.1f-%.1f m%n", lengthA, lengthB, speed, stationAt - stationLength, stationAt);
        for (String e : events) {
            out.println(e);
        }
        // convey.size() counts the items that are in Convey at the end of the run.
        out.printf("items: %d made, %d in Convey, %d taken off%n", source.count(), convey.size(), sink.count());
        out.printf("lift: %d agents came, %d left by the gate%n", liftSource.count(), liftSink.count());
        out.printf("robot: %d items came, %d put down; robot %s, %d processed, %.2f s moving to items, %.2f s carrying them%n",
                robotSource.count(), robotSink.count(), robotDescriptor.getState(), robotDescriptor.numberOfItemsProcessed(),
                robotDescriptor.timeInState(RobotState.MOVING_TO_AGENT),
                robotDescriptor.timeInState(RobotState.TRANSPORTING));
        // store.out.count() counts items that finished storing, dwell.size() those still in the
        // rack, and retrieve.out.count() those taken out.
        out.printf("rack: %d items came, %d stored, %d in the rack, %d taken out; crane: %d set down%n", rackSource.count(), store.out.count(),
                dwell.size(), retrieve.out.count(), craneSink.count());
        // Recomputed here because doCreate's px is a local.
        double px = toPixels(1, METER);
        out.printf("transporters: %d %s at %.2f m/s; pickup point %.1f m from the depot, drop-off %.1f m on%n", fleet.size(),
                fleet.navigationType == TransporterFleet.FREE_SPACE_NAVIGATION ? "in free space" : "path-guided", transporterSpeed, aisle, dropDistance);
        // Lists each transporter's state and position at the end of the run, in metres.
        for (Agent transporter : fleet) {
            out.printf("transporter %d: %s at (%.2f, %.2f) m%n", transporter.getId(), TransporterExtension.ext(transporter).getState(),
                    transporter.getX() / px, transporter.getY() / px);
        }
        // Loads still waiting for a transporter or being carried are summed; those already in
        // release are not counted.
        out.printf("loads: %d made, %d waiting or carried, %d delivered%n", loadSource.count(), seize.size() + carry.size(), delivered.count());
        out.println(refusal == null ? "licence check: not reached" : refusal);
    }
}
