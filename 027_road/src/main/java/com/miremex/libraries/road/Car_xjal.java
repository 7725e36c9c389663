package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Statechart;
import com.miremex.engine.TableFunction;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.TransitionMessage;
import com.miremex.engine.TransitionTimeout;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Road;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Car agent that implements ICar. Its behaviour runs through the control statechart and the
 * transitions declared below. Its lane, arc, blocking and route state is kept in the private
 * fields.
 */
public class Car_xjal extends Agent implements ICar {

    /**
     * Kind of place the car is at: on a trajectory, in a crossing, merging or at a split.
     */
    enum PositionKind {
        ON_TRAJECTORY, CROSSING, MERGING, SPLIT
    }

    /**
     * Route-following stage, held in routeMode.
     */
    private enum RouteStage {
        INITIAL, PATH, TARGET;
    }

    /**
     * Dynamic event that calls {@code on_StopEvent_xjal()} on its car when it occurs.
     */
    public static class StopEvent extends DynamicEvent {

        /**
         * Shorthand for a non-priority event.
         */
        public StopEvent(Car_xjal car, double delay) {
            this(car, delay, false);
        }

        /**
         * The delay is read in the given units, and the event is non-priority.
         */
        public StopEvent(Car_xjal car, double delay, TimeUnits units) {
            this(car, delay, units, false);
        }

        /**
         * The priority flag is passed unchanged to DynamicEvent.
         */
        public StopEvent(Car_xjal car, double delay, boolean priority) {
            super(car, delay, priority);
        }

        public StopEvent(Car_xjal car, double delay, TimeUnits units, boolean priority) {
            super(car, delay, units, priority);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void execute() {
            // The base execute runs first, then the car's handler is called. The cast cannot fail,
            // because every constructor takes a Car_xjal as the owning agent.
            super.execute();
            ((Car_xjal) getAgent()).on_StopEvent_xjal();
        }
    }

    /**
     * May be null, since its default-value method below always returns null.
     */
    public RoadNetworkDescriptor roadNetworkDescriptor;

    public com.miremex.engine.Agent agent;

    @MireMexInternalCodegenAPI
    private static String[] lookupStrings;

    private Trajectory routeFollower;

    private double laneOffset2;

    private double arcStartPosition;

    private double acceleration;

    private Vec2D currentSideStop;

    private double acceleration2;

    private double brakingDistance2;

    private StopEvent stopEvent;

    private SegmentEndEvent segmentEndEvent;

    private GuidelineSegment currentSegment;

    private int carId;

    /**
     * Transient, so default Java serialization skips this link to another car. The annotation
     * marks it for the engine's custom serialization instead.
     */
    @MireMexCustomSerialization
    private transient Car_xjal blockingCar;

    private double blockingDistance;

    private double lengthRemaining;

    private int arcIndex;

    private int arcIndex2;

    private Graph<RoadNode, Guideline>.Node currentNode2;

    private double distanceToNode;

    private CallbackControlPointEvent controlPointEvent;

    private Graph<RoadNode, Guideline>.Node currentNode;

    private Graph<RoadNode, Guideline>.Arc currentArc;

    private MultilaneRoadSegment currentLane;

    private Guideline controlPoint;

    private double lastSpeed;

    private AbstractRoadMarkup currentMarkup;

    private boolean reversed;

    private int laneIndex;

    private SideStop currentSpot;

    private RoadSidePart approachLink;

    private HasLength blockingPoint;

    private double accelerationRate;

    private double decelerationRate;

    private Graph<RoadNode, Guideline>.Arc nextArc;

    private MultilaneRoadSegment currentLaneFinder;

    private StopLineGroup laneGuide;

    private Graph<RoadNode, Guideline>.Arc nextArc2;

    private MultilaneRoadSegment exitLane;

    private Graph<LogicalRoadGraphNode, RoadSegment>.Node initialNode;

    private RouteStage routeMode;

    private RoadEdgeRefs routeRequest;

    private RoadMarker exitChoice;

    private RoadTag exitEvent;

    private LaneChange nextSign;

    private Graph<LogicalRoadGraphNode, RoadSegment>.Node targetNode;

    private double enteredSpeed;

    private PositionKind conflictType;

    private SplitControlPoint splitPoint;

    /**
     * Transient link to another car, handled like blockingCar and skipped by default
     * serialization.
     */
    @MireMexCustomSerialization
    private transient Car_xjal leaderCandidate;

    private ToleranceComparator currentLane2;

    private ToleranceComparator distanceComparator;

    private ToleranceComparator comparator;

    private ToleranceComparator accelerationComparator;

    private Guideline laneChangeArc;

    private HasLength firstBlocking;

    private double desiredGap;

    private double lastProgress;

    private double laneOffset;

    private double remainingDistance;

    private double maxSpeed;

    private double leftAccelLimit;

    private double brakingDistance;

    private double lateralOffset;

    private double lanePosition;

    private double changeAccel;

    private double exitProgress;

    private double accelerationLimit;

    private double waitTime;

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

    private GraphPath<LogicalRoadGraphNode, RoadSegment> routePath;

    private CarMoveTo moveTo;

    private double moveToTime;

    private MergingControlPoint laneChangeMovement;

    private double laneChangeDistance;

    private List<CarNeighborhood> candidateSides;

    /**
     * Package-private, unlike the other state, so other classes in this package can read or set
     * these gaps directly.
     */
    double leaderGap;

    double followerGap;

    private double odometer;

    private double jerk;

    private double energyUse;

    private Vec2D position;

    private double heading;

    private double slope;

    private boolean isParked;

    private boolean isBlocked;

    /**
     * Transient set that default serialization skips. It is handled through the custom
     * serialization the annotation marks, like blockingCar.
     */
    @MireMexCustomSerialization
    private transient Set<IdentifiedPoint> blockers;

    private SplitControlPoint mergePoint;

    private boolean isStopping;

    /**
     * Transient set of other cars that default serialization skips, handled like blockers.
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

    /**
     * Built once from Car_xjal.class and shared by every instance.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Car_xjal.class);

    @MireMexInternalCodegenAPI
    protected static final int CLASS_VERSION = 1;

    /**
     * Statechart over control_state that drives this car. The public constants that follow alias
     * its states, so they can be named without the control_state prefix.
     */
    public Statechart<control_state> control = new Statechart(this, (short)(7));
    /**
     * Each constant holds the very same object as its control_state value, so identity and equals
     * comparisons agree.
     */
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state notInNetwork = control_state.notInNetwork;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atSourceNode = control_state.atSourceNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atRoadMarkup = control_state.atRoadMarkup;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atPhysicalArc = control_state.atPhysicalArc;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atTargetLogicalNode = control_state.atTargetLogicalNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atWrongPhysicalNode = control_state.atWrongPhysicalNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNode3 = control_state.tryingToFindRouteAtNode3;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atMultilaneRoadSegment = control_state.atMultilaneRoadSegment;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state inLane = control_state.inLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state changingLane = control_state.changingLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state onLaneChangingTrajectory = control_state.onLaneChangingTrajectory;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atTargetStopLineChangingLane = control_state.atTargetStopLineChangingLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state movingInLane = control_state.movingInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state movingToSideStopInLane = control_state.movingToSideStopInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state approachingSideStop = control_state.approachingSideStop;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atSideStop = control_state.atSideStop;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state leavingSideStop = control_state.leavingSideStop;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNode2 = control_state.tryingToFindRouteAtNode2;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state unableToReserveParkingPlace = control_state.unableToReserveParkingPlace;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNodeInLane = control_state.tryingToFindRouteAtNodeInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state moving = control_state.moving;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atTargetStopLineInLane = control_state.atTargetStopLineInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state beforeTargetStopLineInLane = control_state.beforeTargetStopLineInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNodeChangingLane = control_state.tryingToFindRouteAtNodeChangingLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state beforeTargetStopLineChangingLane = control_state.beforeTargetStopLineChangingLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNode1 = control_state.tryingToFindRouteAtNode1;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch10 = control_state.branch10;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch6 = control_state.branch6;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch = control_state.branch;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch1 = control_state.branch1;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch2 = control_state.branch2;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch3 = control_state.branch3;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch4 = control_state.branch4;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch12 = control_state.branch12;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch13 = control_state.branch13;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch9 = control_state.branch9;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch5 = control_state.branch5;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch7 = control_state.branch7;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch8 = control_state.branch8;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch14 = control_state.branch14;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state branch11 = control_state.branch11;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state removedFromNetworkOk = control_state.removedFromNetworkOk;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotImmediatelyLeaveTargetNode = control_state.couldNotImmediatelyLeaveTargetNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotFollowRouteToDestination4 = control_state.couldNotFollowRouteToDestination4;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotFollowRouteToDestination3 = control_state.couldNotFollowRouteToDestination3;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotImmediatelyLeaveStopLine = control_state.couldNotImmediatelyLeaveStopLine;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotFindRouteToDestination1 = control_state.couldNotFindRouteToDestination1;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotReserveParkingPlace = control_state.couldNotReserveParkingPlace;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotFindRouteToDestination2 = control_state.couldNotFindRouteToDestination2;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotFindRouteToDestination4 = control_state.couldNotFindRouteToDestination4;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotFindRouteToDestination3 = control_state.couldNotFindRouteToDestination3;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state couldNotReserveParkingPlaceWhileJumping = control_state.couldNotReserveParkingPlaceWhileJumping;
    /**
     * Timeout transitions, each bound to this car when the car is constructed.
     */
    public TransitionTimeout transition12 = new TransitionTimeout(this);
    public TransitionTimeout transition50 = new TransitionTimeout(this);
    public TransitionTimeout transition62 = new TransitionTimeout(this);
    public TransitionTimeout transition54 = new TransitionTimeout(this);
    public TransitionTimeout transition46 = new TransitionTimeout(this);
    public TransitionTimeout transition49 = new TransitionTimeout(this);
    public TransitionTimeout transition29 = new TransitionTimeout(this);
    public TransitionTimeout transition69 = new TransitionTimeout(this);
    public TransitionTimeout transition52 = new TransitionTimeout(this);
    /**
     * Message-triggered transitions, each bound to this car when the car is constructed.
     */
    public TransitionMessage transition16 = new TransitionMessage(this);
    public TransitionMessage transition28 = new TransitionMessage(this);
    public TransitionMessage transition43 = new TransitionMessage(this);
    public TransitionMessage transition8 = new TransitionMessage(this);
    public TransitionMessage transition14 = new TransitionMessage(this);
    public TransitionMessage transition56 = new TransitionMessage(this);
    public TransitionMessage transition41 = new TransitionMessage(this);
    public TransitionMessage transition51 = new TransitionMessage(this);
    public TransitionMessage transition4 = new TransitionMessage(this);
    public TransitionMessage transition24 = new TransitionMessage(this);
    public TransitionMessage transition25 = new TransitionMessage(this);
    public TransitionMessage transition61 = new TransitionMessage(this);
    public TransitionMessage transition1 = new TransitionMessage(this);
    public TransitionMessage transition23 = new TransitionMessage(this);
    public TransitionMessage transition6 = new TransitionMessage(this);
    public TransitionMessage transition31 = new TransitionMessage(this);
    public TransitionMessage transition7 = new TransitionMessage(this);
    public TransitionMessage transition55 = new TransitionMessage(this);
    public TransitionMessage transition40 = new TransitionMessage(this);
    public TransitionMessage transition48 = new TransitionMessage(this);
    public TransitionMessage transition47 = new TransitionMessage(this);
    public TransitionMessage transition13 = new TransitionMessage(this);
    public TransitionMessage transition11 = new TransitionMessage(this);
    public TransitionMessage transition42 = new TransitionMessage(this);
    public TransitionMessage transition64 = new TransitionMessage(this);
    public TransitionMessage transition67 = new TransitionMessage(this);
    public TransitionMessage transition63 = new TransitionMessage(this);
    public TransitionMessage transition65 = new TransitionMessage(this);
    public TransitionMessage transition53 = new TransitionMessage(this);
    public TransitionMessage transition60 = new TransitionMessage(this);

    @MireMexInternalCodegenAPI
    private static final double[] accelerationTableX = accelerationTableXValues();

    @MireMexInternalCodegenAPI
    private static final double[] accelerationTableY = accelerationTableYValues();

    /**
     * Interpolates linearly between accelerationTableX[i] and accelerationTableY[i]. Inputs
     * outside the X range take the value at the nearest end. With points X = {0, 10} and Y = {2,
     * 4}, for example, 5 gives 3, 20 gives 4 and -1 gives 2.
     */
    private final TableFunction accelerationTable = new TableFunction(Car_xjal.accelerationTableX, Car_xjal.accelerationTableY, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0.0);

    @MireMexInternalCodegenAPI
    private static final double[] decelerationTableX = decelerationTableXValues();

    @MireMexInternalCodegenAPI
    private static final double[] decelerationTableY = decelerationTableYValues();

    /**
     * Works the same way as accelerationTable, over the deceleration arrays: linear between points
     * and clamped to the nearest end outside the X range.
     */
    private final TableFunction decelerationTable = new TableFunction(Car_xjal.decelerationTableX, Car_xjal.decelerationTableY, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0.0);

    @MireMexInternalCodegenAPI
    private static final double[] speedTableX = createBranchTable();

    @MireMexInternalCodegenAPI
    private static final double[] speedTableY = speedTableYValues();

    /**
     * Works the same way as accelerationTable, over the speed arrays: linear between points and
     * clamped to the nearest end outside the X range.
     */
    private final TableFunction speedTable = new TableFunction(Car_xjal.speedTableX, Car_xjal.speedTableY, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0.0);

    /**
     * Always returns null. Code that reads roadNetworkDescriptor must therefore allow for null.
     */
    @MireMexInternalCodegenAPI
    public RoadNetworkDescriptor _roadNetworkDescriptor_DefaultValue_xjal() {
        Car_xjal car_this = this;
        return null;
    }

    @MireMexInternalCodegenAPI
    protected static final int CODEGEN_FLAG_D = 1;
    protected Level level;
    private Level[] levels;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;
    private static int[] levelIndices;
}
