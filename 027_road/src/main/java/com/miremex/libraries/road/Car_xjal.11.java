package com.miremex.libraries.road;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Road;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Car_xjal extends Agent implements ICar {
    public RoadNetworkDescriptor roadNetworkDescriptor;
    public Agent agent;
    private int carId;
    private Graph<PhysicalNode, PhysicalArc>.Node currentNode2;
    private double accelerationLimit;
    private Road currentRoad;
    private int roadSegmentIndex;
    private Intersection currentIntersection;
    private Route plannedRoute;
    private List<Progress> neighbours;
    private double maxSegmentLength;
    private double minGap;
    private double maxDeceleration;
    private double maxAccel;
    private double brakeDistance;
    private TrafficStop parkingState;
    private List<Progress> followers;
    private RoutePath<LogicalNode, LogicalArc> routePath;
    private CarMoveTo moveTo;
    private double moveToTime;
    private LaneEndpoint laneChangeMovement;
    private double laneChangeDistance;
    private List<CarNeighborhood> candidateSides;
    double leaderGap;
    double followerGap;
    private double odometer;
    private double jerk;
    private double energyUse;
    private Point position;
    private double heading;
    private double slope;
    private boolean isParked;
    private boolean isBlocked;
    /**
     * Transient, so default Java serialization skips this set; the annotation marks it for custom
     * serialization.
     */
    @MireMexCustomSerialization
    private transient Set<IdentifiedPoint> blockers;
    private SplitControlPoint mergePoint;
    private boolean isStopping;
    /**
     * Transient, so default Java serialization skips this set; the annotation marks it for custom
     * serialization.
     */
    @MireMexCustomSerialization
    private transient Set<Car_xjal> ignoredCars;
    private double brakeTimer;
    private double pedestrianDistance;
    private double controlPointDistance;
    private double cornerSpeed;
    private double giveWayEndTime;
    private double intersectionTime;
    private boolean beingNosed;
    private boolean isMerging;
    enum PositionKind {
        ON_TRAJECTORY,
        CROSSING,
        MERGING,
        SPLIT
    }

    private double changeDistance;
    private double changeTime;
    private boolean exitsClosed;
    private int fromLaneIndex;
    private int routeEndIndex;
    private boolean hasRoute;
    private boolean changingFlag;
    private double reservedTime;
    private boolean isWaiting;
    private double changeEndPosition;
    private double departureTime;
    private int laneChangeLockCount;
    private boolean isJumping;
    private double changeLength;
    private int blockCounter;
    private boolean isRemoved;
    public Statechart<control_state> control = new Statechart(this, (short)7);
    /**
     * Runs the handler on the owning car after the base event has executed.
     */
    public static class GiveWayEndEvent extends DynamicEvent {
        public GiveWayEndEvent(Car_xjal agent, double arrivalTime) {
            this(agent, arrivalTime, false);
        }

        public GiveWayEndEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits) {
            this(agent, arrivalTime, timeUnits, false);
        }

        public GiveWayEndEvent(Car_xjal agent, double arrivalTime, boolean isTimeSlider) {
            super(agent, arrivalTime, isTimeSlider);
        }

        public GiveWayEndEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits, boolean isTimeSlider) {
            super(agent, arrivalTime, timeUnits, isTimeSlider);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void execute() {
            super.execute();
            ((Car_xjal) getAgent()).on_GiveWayEndEvent_xjal();
        }
    }

    /**
     * Runs the stop handler on the owning car after the base event has executed.
     */
    public static class StopEvent extends DynamicEvent {
        public StopEvent(Car_xjal agent, double arrivalTime) {
            this(agent, arrivalTime, false);
        }

        public StopEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits) {
            this(agent, arrivalTime, timeUnits, false);
        }

        public StopEvent(Car_xjal agent, double arrivalTime, boolean isTimeSlider) {
            super(agent, arrivalTime, isTimeSlider);
        }

        public StopEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits, boolean isTimeSlider) {
            super(agent, arrivalTime, timeUnits, isTimeSlider);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void execute() {
            super.execute();
            ((Car_xjal) getAgent()).on_StopEvent_xjal();
        }
    }

    /**
     * Runs the transparency-end handler on the owning car after the base event has executed.
     */
    public static class TransparencyEndEvent extends DynamicEvent {
        public TransparencyEndEvent(Car_xjal agent, double arrivalTime) {
            this(agent, arrivalTime, false);
        }

        public TransparencyEndEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits) {
            this(agent, arrivalTime, timeUnits, false);
        }

        public TransparencyEndEvent(Car_xjal agent, double arrivalTime, boolean isTimeSlider) {
            super(agent, arrivalTime, isTimeSlider);
        }

        public TransparencyEndEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits, boolean isTimeSlider) {
            super(agent, arrivalTime, timeUnits, isTimeSlider);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void execute() {
            super.execute();
            ((Car_xjal) getAgent()).on_TransparencyEndEvent_xjal();
        }
    }

    protected Level level;
    private Level[] levels;

    @MireMexInternalCodegenAPI
    private void onCreateHook() {
    }

    @MireMexInternalCodegenAPI
    private void onCreateHookTwo() {
    }

    @MireMexInternalCodegenAPI
    private void onCreateHookThree() {
    }

    private void createLevels() {
        // The car's single level is drawn in both 2D and 3D.
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
        levels = new Level[] {
            level
        };
        onCreateHook();
    }
    protected ShapeTopLevelPresentationGroup presentationGroup;

    protected ShapeModelElementsGroup modelElementsGroup;

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationGroup;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }

    /**
     * The structure is built here and again in instantiateBaseStructure_xjal, so levels exist on
     * either creation path.
     */
    public Car_xjal(Engine engine, Agent owner, AgentList<? extends Car_xjal> population) {
        super(engine, owner, (AgentList)population);
        initStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();

        onOwnerSet();
    }
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        // initStructure runs after the base structure, which recreates the level and the levels
        // array.
        super.instantiateBaseStructure_xjal();
        initStructure();
    }

    @MireMexInternalCodegenAPI
    private void initStructure() {
        createLevels();
        onOwnerSet();
    }

    @MireMexInternalCodegenAPI
    private void onOwnerSet() {
    }

    public Car_xjal() {
    }

    public Car_xjal(RoadNetworkDescriptor roadNetworkDescriptor, Agent agent) {
        super();
        // Parameters are marked as set before the constructor's own values are stored in the
        // fields.
        markParametersAreSet();
        this.roadNetworkDescriptor = roadNetworkDescriptor;
        this.agent = agent;

    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        // Plain variables must be set before the route state and the presentation are built on top
        // of them.
        initPlainVariables();
        onCreateHookTwo();
        initRouteState();

        // The level is initialized before the top-level group that wraps it is created.
        level.initialize();
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[] {level});

        // The descriptors for the icon's model elements are read from an element property looked
        // up by the class's icon key.
        modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.road.Car_xjal.icon", "modelElementDescriptors"), new Object[0]);
        modelElementsGroup.setIconOffsets(0.0, 0.0);


        setupInitialConditions_xjal(Car_xjal.class);
        onCreateHookThree();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Speed is zeroed only when the new extension has a space type and the one already
        // installed does not.
        if (ext instanceof ExtAgentWithSpatialMetrics) {
            if (ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
                ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.0, MPS);
            }

        }
        if (ext instanceof ExtAgentWithSpatialMetrics) {
            // Automatic horizontal rotation is switched off only for the first spatial extension
            // installed, while none is present yet.
            if (tryExt(ExtAgentWithSpatialMetrics.class) == null) {
                ((ExtAgentWithSpatialMetrics)ext).setAutomaticHorizontalRotation(false);
            }
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // The statechart starts only after the base agent has started.
        control.start();
    }

    /**
     * Re-running this resets every field to its default and redraws all the random values.
     */
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
        this.neighbours = new ArrayList();
        // Segment length is capped at 20 m.
        this.maxSegmentLength = a(20, LengthUnits.METER);
        // Each car draws its own gap, anywhere from 1 to 3 m.
        this.minGap = uniform(a(1, LengthUnits.METER), a(3, LengthUnits.METER));
        // Stored as a negative value, so the limit is -4 m/s².
        this.maxDeceleration = -a(4, AccelerationUnits.MPS_SQ);
        this.maxAccel = a(2.8, AccelerationUnits.MPS_SQ);
        this.brakeDistance = a(60, SpeedUnits.KPH);
        this.parkingState = null;
        this.followers = new ArrayList();
        this.routePath = null;
        this.moveTo = null;
        this.moveToTime = 1.0;
        this.laneChangeMovement = null;
        this.laneChangeDistance = 0.8;
        this.candidateSides = new ArrayList();
        this.leaderGap = a(5, LengthUnits.METER);
        this.followerGap = a(1.9 , LengthUnits.METER);
        this.odometer = 0.0;
        this.jerk = 0.0;
        // This starts at positive infinity until a value is assigned.
        this.energyUse = Double.POSITIVE_INFINITY;
        // The car starts at infinite coordinates, not at the origin.
        this.position = new Point(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        this.heading = 0.0;
        this.slope = 0.0;
        this.isParked = false;
        this.isBlocked = true;
        // LinkedHashSet iterates in insertion order, so the order of blockers repeats from run to
        // run.
        this.blockers = new LinkedHashSet();
        this.mergePoint = null;
        this.isStopping = true;
        // LinkedHashSet gives a repeatable, insertion-ordered iteration.
        this.ignoredCars = new LinkedHashSet();
        this.brakeTimer = 0.0;
        this.pedestrianDistance = 0.0;
        // Infinity until a finite distance is assigned.
        this.controlPointDistance = Double.POSITIVE_INFINITY;
        this.cornerSpeed = 0.0;
        // Infinity until a finite end time is assigned.
        this.giveWayEndTime = Double.POSITIVE_INFINITY;
        this.intersectionTime = Double.POSITIVE_INFINITY;
        this.beingNosed = false;
        this.isMerging = false;
        // This evaluates to -1.0.
        this.changeDistance = -1.0 * (double)1.0;
        this.changeTime = 0.0;
        this.exitsClosed = false;
        // -1 lies outside every valid index.
        this.fromLaneIndex = -1;
        this.routeEndIndex = -1;
        this.hasRoute = false;
        this.changingFlag = false;
        // This also evaluates to -1.0.
        this.reservedTime = -1.0 * (double)1.0;
        this.isWaiting = false;
        this.changeEndPosition = 0.0;
        // A per-car random value drawn from 1.0 to 3.0.
        this.departureTime = uniform(1.0, 3.0);
        // uniform_discr(max) draws an integer from 0 to max inclusive, so this is 0..4.
        this.laneChangeLockCount = uniform_discr((int)(double)4);
        this.isJumping = true;
        this.changeLength = Double.NEGATIVE_INFINITY;
        // An integer from 0 to 2 inclusive.
        this.blockCounter = uniform_discr((int)(double)2);
        this.isRemoved = false;
    }

    /**
     * Returns the owner only when the owner is a RoadNetworkDescriptor, otherwise null. The public
     * field of the same type is not consulted.
     */
    public RoadNetworkDescriptor get_RoadNetworkDescriptor() {
        Agent _owner_ = this.getOwner();

        if (_owner_ instanceof RoadNetworkDescriptor) {
            return (RoadNetworkDescriptor)_owner_;
        }

        return null;
    }



    @Override
    public AgentList<? extends Car_xjal> getPopulation() {
        return super.getPopulation();
    }

    @Override
    public List<? extends Car_xjal> agentsInRange(double range) {
        return super.agentsInRange(range);
    }

    /**
     * Logging by type is always off for this agent.
     */
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(EventOriginator eventOriginator) {
        // Events of these seven types are never logged to the database; any other originator falls
        // through to the base class decision.
        if (eventOriginator instanceof StopEvent) return false;
        if (eventOriginator instanceof SegmentEndEvent) return false;
        if (eventOriginator instanceof CallbackControlPointEvent) return false;
        if (eventOriginator instanceof TransparencyEndEvent) return false;
        if (eventOriginator instanceof GiveWayEndEvent) return false;
        if (eventOriginator instanceof BeingNosedEndEvent) return false;
        if (eventOriginator instanceof UnavailabilityForBeingNosedEndEvent) return false;
        return super.isLoggingToDB(eventOriginator);
    }

    @Override
    public void onChange() {
        super.onChange();
        // Forwards the change notification so the control statechart re-checks its
        // condition-triggered transitions.
        control.onChange();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // The statechart is torn down before the base agent, so the agent is still live while the
        // chart shuts down.
        control.onDestroy();
        super.onDestroy();
    }
    @Override
    public RuntimeException error(String message) {
        // When a host agent is attached, the error is built by that agent, so it is reported in
        // the host's context rather than this car's.
        if (agent != null) {
            return agent.error(message);
        }
        return super.error(message);
    }

    @Override
    public RuntimeException error(String messagePattern, Object... messageArgs) {
        // Same routing as the single-message overload: the host agent builds the error when one is
        // set.
        if (agent != null) {
            return agent.error(messagePattern, messageArgs);
        }
        return super.error(messagePattern, messageArgs);
    }

    @Override
    public String toString() {

        // Both the car id and the position in the population are shown, because several cars can
        // share one view.
        return "Car id=" + carId + " index=" + getIndex();
    }

    /**
     * Runs the being-nosed-end handler on the owning car after the base event has executed.
     */
    public static class BeingNosedEndEvent extends DynamicEvent {
        public BeingNosedEndEvent(Car_xjal agent, double arrivalTime) {
            this(agent, arrivalTime, false);
        }

        public BeingNosedEndEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits) {
            this(agent, arrivalTime, timeUnits, false);
        }

        public BeingNosedEndEvent(Car_xjal agent, double arrivalTime, boolean isTimeSlider) {
            super(agent, arrivalTime, isTimeSlider);
        }

        public BeingNosedEndEvent(Car_xjal agent, double arrivalTime, TimeUnits timeUnits, boolean isTimeSlider) {
            super(agent, arrivalTime, timeUnits, isTimeSlider);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void execute() {
            super.execute();
            ((Car_xjal) getAgent()).on_BeingNosedEndEvent_xjal();
        }
    }

}
