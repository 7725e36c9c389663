/*
 * Moves one car agent through a road network: the control statechart tracks where the car is and
 * replans when destination tags arrive, while motion is integrated at constant acceleration
 * between events. On each update, updateRoadPosition runs findNearestObstacle, updateControlState
 * and computeSpeedConstraints, which sets the acceleration and lets scheduleNextEvent queue at
 * most one stop, segment-end or control-point event. Those events advance the car, handle control
 * points and, through leaveSegment, fire messages such as EXITED_GUIDELINE into the statechart.
 * Route builders turn a RoadTag into a RoadEdgeRefs, applyRoute copies it into fields, and the
 * branch states walk routeMode from INITIAL through PATH to TARGET.
 */
package com.miremex.libraries.road;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Pair;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.TableFunction;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.Transition;
import com.miremex.engine.TransitionMessage;
import com.miremex.engine.TransitionTimeout;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadNetwork;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.markup.TrafficLight;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance holds all the state of one car. Other cars of this class read it through package
 * methods such as getBlockingCar, currentSpeed and getLeaderCandidate, and change it through
 * yieldTo, so a car's fields can change between two of its own events.
 */
public class Car_xjal extends Agent implements ICar {

    /**
     * Kind of place the car is at: on a trajectory, in a crossing, merging or at a split.
     */
    enum PositionKind {
        /**
         * findNearestObstacle records one of these in conflictType each time it sets blockingCar.
         * ON_TRAJECTORY is used for a car on the route's own segments, CROSSING and MERGING for
         * cars chosen by those control points, and SPLIT for a car from a split point.
         */
        ON_TRAJECTORY, CROSSING, MERGING, SPLIT
    }

    /**
     * Kept in routeMode. INITIAL covers the start lane or arc of the last route search. PATH
     * covers the stretch while routeArcIndex walks the arcs of routePath. TARGET covers the final
     * lane, arc or node of the request. The branch states move it forward, always in this order.
     */
    private enum RouteStage {
        INITIAL, PATH, TARGET;
    }

    /**
     * Dynamic event that calls {@code on_StopEvent_xjal()} on its car when it occurs.
     */
    public static class StopEvent extends DynamicEvent {

        /**
         * Relative-delay constructors. The boolean form passes its flag straight to the
         * DynamicEvent constructor. create_StopEvent_absoluteTime_xjal passes true there together
         * with an absolute model time, which is how scheduleNextEvent creates it.
         */
        public StopEvent(Car_xjal car, double delay) {
            this(car, delay, false);
        }

        public StopEvent(Car_xjal car, double delay, TimeUnits units) {
            this(car, delay, units, false);
        }

        public StopEvent(Car_xjal car, double delay, boolean priority) {
            super(car, delay, priority);
        }

        public StopEvent(Car_xjal car, double delay, TimeUnits units, boolean priority) {
            super(car, delay, units, priority);
        }

        /**
         * super.execute runs first, then the car's handler, so any engine bookkeeping for the
         * event is done before the car's speed is zeroed.
         */
        @Override
        @MireMexInternalCodegenAPI
        public void execute() {
            super.execute();
            ((Car_xjal) getAgent()).on_StopEvent_xjal();
        }
    }

    /**
     * Network this car belongs to. All unit conversions, graph lookups and markup, stop and lane
     * notifications go through it, so it must be set (by the two-argument constructor,
     * setParameter or set_roadNetworkDescriptor) before any motion or conversion method runs.
     */
    public RoadNetworkDescriptor roadNetworkDescriptor;

    /**
     * Agent the car moves for. error() delegates to it when it is non-null, and it is the argument
     * of onEnterNetwork, onExitNetwork, onStop, onChangeLane and the moveTo calls.
     */
    public com.miremex.engine.Agent agent;

    /**
     * Parameter names cached on the first getParameterNames call. The field is static, so one
     * array is shared by every car of this class.
     */
    @MireMexInternalCodegenAPI
    private static String[] lookupStrings;

    /**
     * Trajectory being driven. Its first segment is the one the car is on, updateRouteArcs appends
     * ahead and leaveSegment removes from the front. Leaving atRoadMarkup sets it to null, and
     * then updateMotion integrates nothing.
     */
    private Trajectory routeFollower;

    /**
     * Model time up to which speed, segmentDistance, passedDistance and the odometer have been
     * advanced by updateMotion.
     */
    private double lastUpdateTime;

    /**
     * Distance of the car from the start of currentSegment. It can briefly exceed the segment
     * length, which scheduleNextEvent clamps.
     */
    private double segmentDistance;

    /**
     * Constant acceleration in use since lastUpdateTime. computeSpeedConstraints replaces it, and
     * stops and side-stop entry or exit zero it.
     */
    private double acceleration;

    private Vec2D currentPosition;

    private double speed;

    /**
     * Grows with every updateMotion step and is set back to 0 by resetPassedDistance.
     */
    private double passedDistance;

    /**
     * stopEvent, segmentEndEvent and controlPointEvent are the car's pending motion events.
     * scheduleNextEvent clears all three before creating one, so at most one of them is pending at
     * a time.
     */
    private StopEvent stopEvent;

    private SegmentEndEvent segmentEndEvent;

    /**
     * Segment the car is registered on through addCar and removeCar. Other cars find it there when
     * scanning ahead in findNearestObstacle.
     */
    private GuidelineSegment currentSegment;

    /**
     * Drawn from roadNetworkDescriptor.nextCarId each time notInNetwork is entered. It is returned
     * by getId and shown by toString.
     */
    private int carId;

    /**
     * Nearest car ahead that limits this one, chosen by findNearestObstacle. It is reset to null
     * at the start of every scan.
     */
    @MireMexCustomSerialization
    private transient Car_xjal blockingCar;

    /**
     * Route distance to blockingCar, or positive infinity when there is none.
     * computeSpeedConstraints subtracts the stopping distance from it.
     */
    private double blockingDistance;

    /**
     * Distance to nextStop minus that stop's stop offset. It is positive infinity when no stop was
     * kept.
     */
    private double lengthRemaining;

    /**
     * Index in routePath of the next arc that updateRouteArcs will turn into physical arcs.
     * startLaneChange sets it to -1 when there is no route path.
     */
    private int trajectoryArcIndex;

    /**
     * In the PATH stage, index of the routePath arc the car is working through. branch2 advances
     * it one arc at a time.
     */
    private int routeArcIndex;

    /**
     * Physical-graph node at the far end of routeFollower. updateRouteArcs continues from its
     * outgoing arcs.
     */
    private Graph<RoadNode, Guideline>.Node trajectoryEndNode;

    /**
     * Distance within which a mandatory lane change must be done, set by updateControlState.
     * Positive infinity means no such node, and computeSpeedConstraints then adds no node bound.
     */
    private double distanceToNode;

    private CallbackControlPointEvent controlPointEvent;

    /**
     * Place in the physical graph: a node, registered with setCar while the car stands there, or
     * an arc with its guideline, plus currentLane when the arc belongs to a multilane segment. The
     * entry and exit actions of atPhysicalArc and atMultilaneRoadSegment keep the four fields
     * consistent.
     */
    private Graph<RoadNode, Guideline>.Node currentNode;

    private Graph<RoadNode, Guideline>.Arc currentArc;

    private MultilaneRoadSegment currentLane;

    private Guideline currentGuideline;

    /**
     * Height at segmentDistance on currentSegment, refreshed by each updateMotion step.
     */
    private double currentZ;

    /**
     * Road, intersection, parking lot or bus stop the car is reported on. Each change calls
     * onMarkupExited for the old value before onMarkupEntered for the new one.
     */
    private AbstractRoadMarkup currentMarkup;

    /**
     * Copied from the segment's isForward flag when a road is entered. It is passed with every
     * markup, stop and lane notification.
     */
    private boolean reversed;

    /**
     * Lane index on the current road. It is -1 on an intersection, and getLaneIndex also reports
     * -1 off roads.
     */
    private int laneIndex;

    /**
     * Parking space, parking lane or bus stop split the car is heading to, standing at or leaving.
     * It is null otherwise.
     */
    private SideStop currentSpot;

    /**
     * Road side part that ends the current route (a parking lot or bus stop part, or a destination
     * control point). It is copied from the request's roadSidePart by applyRoute.
     */
    private RoadSidePart approachLink;

    /**
     * First stop, or the approach side part, ahead with a finite getLength value.
     * computeSpeedConstraints uses that value as a speed floor for the car.
     */
    private HasLength blockingPoint;

    private double blockingPointDistance;

    /**
     * Time of the last full drawn-pose computation in updatePosition. A non-forced call at the
     * same instant reuses the pose.
     */
    private double lastPositionUpdateTime;

    /**
     * Route result copied by applyRoute. The initial fields describe where the search started, the
     * target fields, laneGuide and targetNode where the route ends. routeMode decides which of
     * them getRoutingDescriptor reads.
     */
    private Graph<RoadNode, Guideline>.Arc targetArc;

    private MultilaneRoadSegment targetLane;

    private StopLineGroup laneGuide;

    private Graph<RoadNode, Guideline>.Arc initialArc;

    private MultilaneRoadSegment initialLane;

    private Graph<LogicalRoadGraphNode, RoadSegment>.Node initialNode;

    /**
     * Current route stage, checked by the branch states and getRoutingDescriptor.
     */
    private RouteStage routeMode;

    /**
     * Last route computation. A set name marks a failed search, so the branch states take their
     * failure exits when hasName is true.
     */
    private RoadEdgeRefs routeRequest;

    /**
     * Payload of the message that left notInNetwork. branch10 chooses the next state from its
     * type.
     */
    private RoadMarker exitChoice;

    /**
     * Last destination tag received. atWrongPhysicalNode fires it again so the route is recomputed
     * from the node reached.
     */
    private RoadTag exitEvent;

    /**
     * Lane change descriptor found ahead by the last updateControlState call.
     * updateLeaderCandidate changes to its destination lane when it forces a merge.
     */
    private LaneChange nextSign;

    private Graph<LogicalRoadGraphNode, RoadSegment>.Node targetNode;

    /**
     * Speed to start with once the car moves. Each consumer copies it into speed and then sets it
     * to 0, so it is used once.
     */
    private double enteredSpeed;

    private PositionKind conflictType;

    /**
     * Split control point the car has passed and is registered with through markPending.
     * processPathEvents drops it once the split no longer lists the car.
     */
    private SplitControlPoint splitPoint;

    /**
     * Neighbour in the target lane that overlaps this car side by side. It is set by the gap
     * checks and reset at the start of every updateControlState.
     */
    @MireMexCustomSerialization
    private transient Car_xjal leaderCandidate;

    /**
     * Comparators for time, distance, speed and acceleration. Nearly every motion method uses
     * them, so setComparators must be called before the car enters the network.
     */
    private ToleranceComparator timeComparator;

    private ToleranceComparator distanceComparator;

    private ToleranceComparator comparator;

    private ToleranceComparator accelerationComparator;

    /**
     * Target guideline of the lane change in progress. updateControlState and the route builders
     * read positions on it while changingLane is active.
     */
    private Guideline laneChangeArc;

    /**
     * First LengthPoint ahead with a finite length value, and its distance.
     * computeSpeedConstraints treats the length value as a speed floor.
     */
    private HasLength firstBlocking;

    private double firstBlockingDistance;

    /**
     * The four speed limits as they stood at the last computeSpeedConstraints call.
     */
    private double lastGiveWaySpeedLimit;

    private double lastSignSpeedLimit;

    private double lastControlPointSpeedLimit;

    private double lastTransparencySpeedLimit;

    /**
     * Acceleration bound from each source in the last computeSpeedConstraints call. Positive
     * infinity means the source was absent.
     */
    private double blockingCarConstraint;

    private double stopConstraint;

    private double blockingPointConstraint;

    private double firstBlockingConstraint;

    private double nodeConstraint;

    /**
     * Offset along the entry road of the first outgoing segment at the source node. getRoadOffset
     * reports it while the car is not yet on a road segment.
     */
    private double entryRoadOffset;

    /**
     * waitTimerMark is the model time in seconds when the timer last counted. waitTime is the
     * total counted so far, which getAverageSpeed divides the odometer by.
     */
    private double waitTimerMark;

    private double waitTime;

    /**
     * Road, segment index and intersection set from outside through setRoadPosition and
     * setCurrentIntersection. The car only stores and returns them.
     */
    private Road currentRoad;

    private int roadSegmentIndex;

    private Intersection currentIntersection;

    /**
     * Route object built by applyRoute and returned by getRoute. stopWaitTimer and clearRouteState
     * set it to null.
     */
    private Route plannedRoute;

    /**
     * Crossing cars found ahead by findNearestObstacle. The list is rebuilt on every scan and read
     * by computeSpeedConstraints.
     */
    private List<Progress> neighbours;

    /**
     * Lower bound of both look-ahead distances, 20 m by default.
     */
    private double maxSegmentLength;

    /**
     * Standstill gap to the car ahead, drawn uniformly between 1 and 3 m per car.
     */
    private double minGap;

    /**
     * Stored as a negative number. setMaxDeceleration negates its positive input and the getters
     * return the absolute value.
     */
    private double maxDeceleration;

    /**
     * Upper bound of the acceleration interval in computeSpeedConstraints.
     */
    private double maxAccel;

    /**
     * Returned by getMaxSpeed and used as the top speed in every constraint.
     */
    private double preferredSpeed;

    /**
     * First stop ahead the car must halt at. notifyStopped and the stop constraint read it.
     */
    private TrafficStop nextStop;

    /**
     * Cars that reach a merge ahead after this one, collected by findNearestObstacle.
     */
    private List<Progress> followers;

    /**
     * Logical-graph path of the current route, or null when the target is reached without one.
     */
    private GraphPath<LogicalRoadGraphNode, RoadSegment> routePath;

    /**
     * Receives stop-delay, way-not-found and error calls from the state actions. It must be set
     * with setMoveTo before those states are entered.
     */
    private CarMoveTo moveTo;

    /**
     * Seconds of headway added per unit of speed in the spacing and stopping distances.
     */
    private double timeHeadway;

    /**
     * Merging control point created by enterRoutingLane. enterSegment and removeFromNetwork remove
     * it from the network.
     */
    private MergingControlPoint laneChangeMovement;

    private double laneChangeDistance;

    /**
     * Neighbourhoods in the target lane from the last lane-change check.
     */
    private List<CarNeighborhood> candidateSides;

    /**
     * Package-private, unlike the other state, so other classes in this package can read or set
     * these values directly.
     */
    double length;

    /**
     * Drawn width, 1.9 m by default. Only the getters read it.
     */
    double width;

    /**
     * Total distance integrated by updateMotion. getDistanceDriven subtracts the baseline in
     * odometerAtReset.
     */
    private double odometer;

    private double odometerAtReset;

    /**
     * Limit from the last speed-limit stop line passed. Positive infinity means no limit, and it
     * is reset when an intersection is entered.
     */
    private double signSpeedLimit;

    /**
     * Drawn position, heading, slope and z, computed by updatePosition and read through getPoint,
     * getAngle, getSlope and getPointZ.
     */
    private Vec2D position;

    private double heading;

    private double z;

    /**
     * When set, stops of laneGuide are kept as nextStop, and notifyStopped may fire
     * STOPPED_BEFORE_TARGET_STOP_LINE.
     */
    private boolean stopBeforeLine;

    /**
     * Moving state seen by the previous updateStoppedState call.
     */
    private boolean wasMoving;

    /**
     * Control points already handled since the car entered its current segment. enterSegment
     * clears it, so each point triggers once per entry.
     */
    @MireMexCustomSerialization
    private transient Set<IdentifiedPoint> blockers;

    /**
     * Split control point created by createSplitPoint. It is removed from the network when the
     * lane change ends or the car is removed.
     */
    private SplitControlPoint mergePoint;

    /**
     * Set to whether atRoadMarkup is active by each full updatePosition pass, and to true when
     * some states are left. updatePosition reads it to choose how the pose is computed.
     */
    private boolean isStopping;

    /**
     * Cars this one disregards in every obstacle and neighbour check. ignoreCars fills it; leaving
     * an intersection and TransparencyEndEvent empty it.
     */
    @MireMexCustomSerialization
    private transient Set<Car_xjal> ignoredCars;

    private double slope;

    /**
     * Added to changeTime to start the distance value that processPathEvents passes to crossings
     * and merges. Leaving an intersection resets it to 0, and an unlit yield sign sets it to -10.
     */
    private double pedestrianDistance;

    /**
     * Limit set when the approach side part is reached. It is infinity again after a side stop or
     * when no parking place can be reserved.
     */
    private double controlPointSpeedLimit;

    /**
     * Added to distanceToNode in the node bound of computeSpeedConstraints. Merge decisions grow
     * it, and atWrongPhysicalNode and startLaneChange reset it.
     */
    private double extraNodeDistance;

    /**
     * 0 while the car yields after yieldTo. GiveWayEndEvent sets it back to infinity.
     */
    private double giveWaySpeedLimit;

    /**
     * 10 km/h while ignoreCars is in effect, otherwise infinity.
     */
    private double transparencySpeedLimit;

    /**
     * True from yieldTo until BeingNosedEndEvent. A car in this state is never asked to yield
     * again.
     */
    private boolean beingNosed;

    /**
     * isMerging is set once the car and its node target speed both fall below 5 km/h.
     * mergeStartTime holds the time that happened, and getMergeElapsed measures from it.
     */
    private boolean isMerging;

    private double mergeStartTime;

    /**
     * Added to pedestrianDistance in processPathEvents. yieldTo and lane-change completion set it
     * to 0, and startLaneChange sets it to 10 when a merge is abandoned.
     */
    private double changeTime;

    /**
     * Set by removeFromNetwork. branch10 reads it to send a car that is not yet placed straight to
     * removedFromNetworkOk.
     */
    private boolean exitsClosed;

    /**
     * Lane numbers before and after the current change, reported by onChangeLane when changingLane
     * is left and then reset to -1.
     */
    private int fromLaneIndex;

    private int routeEndIndex;

    /**
     * When true, getAngle adds pi to the heading, so the car is drawn turned round. It is set in
     * parking lanes and cleared once the leaving car is outside the lane's right guideline.
     */
    private boolean hasRoute;

    /**
     * While true, updateRouteArcs appends nothing more. It is set when a side-stop or destination
     * trajectory has been appended, and cleared when the car arrives or starts a lane change.
     */
    private boolean changingFlag;

    /**
     * movingCheckTime and cachedMoving cache isMoving for one model time. The initial -1 forces a
     * first evaluation.
     */
    private double movingCheckTime;

    private boolean cachedMoving;

    /**
     * Offset on laneChangeArc where the lane change ends.
     */
    private double changeEndPosition;

    /**
     * Scales the 180 m sign horizon. It is drawn per car between 1 and 3, so cars react to lane
     * signs at different distances.
     */
    private double horizonFactor;

    /**
     * Cycles through 1 to 4 and 0, one step per updateControlState call. canChangeLaneTo only
     * proceeds at 0, so discretionary changes are tried once every five calls.
     */
    private int laneChangeLockCount;

    /**
     * A car with this flag false cannot be made to yield, since every yield check requires it.
     * BeingNosedEndEvent clears it, and UnavailabilityForBeingNosedEndEvent sets it again.
     */
    private boolean isJumping;

    /**
     * Length of the lane change path along the target lane, or negative infinity when no change is
     * active.
     */
    private double changeLength;

    /**
     * Counts calls spent bumper to bumper behind a moving car. updateControlState only evaluates
     * lane signs when the count reaches 3.
     */
    private int blockCounter;

    /**
     * While true, accumulateWaitTime adds elapsed seconds to waitTime.
     */
    private boolean waitTimerRunning;

    /**
     * Built once for the class and returned by getElementDesciptors.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Car_xjal.class);

    @MireMexInternalCodegenAPI
    protected static final int CLASS_VERSION = 1;

    /**
     * The car's single statechart. getNameOf and getIdOf report it as control with id 0, and every
     * transition field below belongs to it.
     */
    public Statechart<control_state> control = new Statechart(this, (short)(7));
    /**
     * Static aliases for each control_state constant, so code can write Car_xjal.moving and so on.
     * They are the same enum objects, which keeps identity comparisons valid.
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
     * Timeout transitions. Each is started when one waiting state is entered and, after 0.1 s of
     * model time (see evaluateTimeoutOf), moves that state to a failure state. Leaving the state
     * by another way cancels it.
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
     * Message transitions. Each is started on entry to its state. testMessageOf filters the fired
     * payload, and executeActionOf(TransitionMessage, Object) performs the move.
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

    /**
     * Static x and y arrays shared by all cars. Each car wraps them in its own TableFunction
     * below.
     */
    @MireMexInternalCodegenAPI
    private static final double[] accelerationTableX = accelerationTableXValues();

    @MireMexInternalCodegenAPI
    private static final double[] accelerationTableY = accelerationTableYValues();

    /**
     * x is a speed difference in km/h and y the fraction of the acceleration bound that
     * toAcceleration applies. Among the listed pairs, -10 gives 0.7, 0 gives 0 and 50 gives 1.
     */
    private final TableFunction accelerationTable = new TableFunction(Car_xjal.accelerationTableX, Car_xjal.accelerationTableY, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0.0);

    @MireMexInternalCodegenAPI
    private static final double[] decelerationTableX = decelerationTableXValues();

    @MireMexInternalCodegenAPI
    private static final double[] decelerationTableY = decelerationTableYValues();

    /**
     * x is a distance in metres and y a speed in km/h, read through speedKph. Among the listed
     * pairs, 10 m gives 30 km/h, 0 gives 0 and -5 m gives -54.
     */
    private final TableFunction decelerationTable = new TableFunction(Car_xjal.decelerationTableX, Car_xjal.decelerationTableY, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0.0);

    @MireMexInternalCodegenAPI
    private static final double[] speedTableX = createBranchTable();

    @MireMexInternalCodegenAPI
    private static final double[] speedTableY = speedTableYValues();

    /**
     * x is a speed in km/h and y a distance in metres used by getSafeGap. Among the listed pairs,
     * 20 gives 15 and 180 gives 100.
     */
    private final TableFunction speedTable = new TableFunction(Car_xjal.speedTableX, Car_xjal.speedTableY, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0.0);

    /**
     * Default of the roadNetworkDescriptor parameter, applied by setParametersToDefaultValues. It
     * is null, so a descriptor must be supplied afterwards.
     */
    @MireMexInternalCodegenAPI
    public RoadNetworkDescriptor _roadNetworkDescriptor_DefaultValue_xjal() {
        Car_xjal car_this = this;
        return null;
    }

    @MireMexInternalCodegenAPI
    protected static final int CODEGEN_FLAG_D = 1;
    /**
     * Presentation: one drawing level made in createLevels, plus the top-level and model-element
     * shape groups built in doCreate.
     */
    protected Level level;
    private Level[] levels;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;
    private static int[] levelIndices;


	/**
	 * Ends the transparency period that ignoreCars starts. Its handler empties ignoredCars and
	 * lifts the 10 km/h limit.
	 */
	public static class TransparencyEndEvent extends DynamicEvent
	{
		public TransparencyEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public TransparencyEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public TransparencyEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public TransparencyEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_TransparencyEndEvent_xjal();
		}
	}

	/**
	 * Ends the give-way period that yieldTo starts two seconds earlier. Its handler lifts the zero
	 * speed limit and schedules BeingNosedEndEvent.
	 */
	public static class GiveWayEndEvent extends DynamicEvent
	{
		public GiveWayEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public GiveWayEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public GiveWayEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public GiveWayEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_GiveWayEndEvent_xjal();
		}
	}

	/**
	 * Fires 3 s after the give-way ends. It clears beingNosed and makes the car unavailable for
	 * further yielding for another 3 s.
	 */
	public static class BeingNosedEndEvent extends DynamicEvent
	{
		public BeingNosedEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public BeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public BeingNosedEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public BeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_BeingNosedEndEvent_xjal();
		}
	}

	/**
	 * Fires 3 s after BeingNosedEndEvent. Setting isJumping makes the car eligible to yield again.
	 * For yieldTo at t = 0: speed limit 0 until 2 s, beingNosed until 5 s, unavailable until 8 s.
	 */
	public static class UnavailabilityForBeingNosedEndEvent extends DynamicEvent
	{
		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_UnavailabilityForBeingNosedEndEvent_xjal();
		}
	}

	/**
	 * Assigning the same reference returns at once with no callbacks. Any other value is stored
	 * first, then the hook gets the old value, and onChange lets the statechart re-check its
	 * conditions.
	 */
	public void set_roadNetworkDescriptor( RoadNetworkDescriptor roadNetworkDescriptor )
	{
		if( roadNetworkDescriptor == this.roadNetworkDescriptor )
		{
			return;
		}
		RoadNetworkDescriptor oldValue = this.roadNetworkDescriptor;
		this.roadNetworkDescriptor = roadNetworkDescriptor;
		onRoadNetworkDescriptorChanged( oldValue );
		onChange();
	}

	/**
	 * <p>Calling this method can be used to simulate change of value of the road network parameter without 'actually' changing it in the model.</p>
	 * <p>It is invoked irrespective of whether the actual value of the corresponding parameter is really changed.</p>
	 */
	protected void notifyRoadNetworkChanged()
	{
		// The current value is passed as the old value, so the hook runs even though nothing
		// changed.
		onRoadNetworkDescriptorChanged( roadNetworkDescriptor );
	}

	/**
	 * Hook for descriptor changes. It does nothing in this class.
	 */
	@MireMexInternalCodegenAPI
	protected void onRoadNetworkDescriptorChanged( RoadNetworkDescriptor oldValue )
	{
	}

	/**
	 * Default of the agent parameter, applied by setParametersToDefaultValues. It is null, and
	 * error() then falls back to the engine's own error.
	 */
	@MireMexInternalCodegenAPI
	public Agent _agent_DefaultValue_xjal()
	{
		Car_xjal self = this;
		return null;
	}
	/**
	 * Same pattern as set_roadNetworkDescriptor: an identical reference changes nothing, otherwise
	 * the value is stored, then enterAgent gets the old value and onChange runs.
	 */
	public void set_agent( Agent agent )
	{
		if( agent == this.agent )
		{
			return;
		}
		Agent oldValue = this.agent;
		this.agent = agent;
		enterAgent( oldValue );
		onChange();
	}

	/**
	 * <p>Calling this method can be used to simulate change of value of the agent parameter without 'actually' changing it in the model.</p>
	 * <p>It is invoked irrespective of whether the actual value of the corresponding parameter is really changed.</p>
	 */
	protected void notifyAgentChanged()
	{
		// Passes the current agent as the old value, so enterAgent runs without a change.
		enterAgent( agent );
	}

	@MireMexInternalCodegenAPI
	protected void enterAgent( Agent oldValue )
	{
	}

	/**
	 * Both parameters are reset to their null defaults after the base class resets its own.
	 */
	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
		roadNetworkDescriptor = _roadNetworkDescriptor_DefaultValue_xjal();
		agent = _agent_DefaultValue_xjal();
	}

	/**
	 * With invokeLate the setter runs, with its change callbacks. Without it the field is assigned
	 * silently. Both names return true, and any other name is handed to the base class.
	 */
	@Override
	public boolean setParameter( String name, Object value, boolean invokeLate )
	{
		switch( name )
		{
			case "roadNetworkDescriptor":
			{
				if( invokeLate )
				{
					set_roadNetworkDescriptor( (RoadNetworkDescriptor)value );
				}
				else
				{
					roadNetworkDescriptor = (RoadNetworkDescriptor)value;
				}
				return true;
			}
			case "agent":
			{
				if( invokeLate )
				{
					set_agent( (Agent)value );
				}
				else
				{
					agent = (Agent)value;
				}
				return true;
			}
		}
		return super.setParameter( name, value, invokeLate );
	}

	/**
	 * The value is cast to the caller's type without a check, so asking for a wrong type fails
	 * only where the result is used.
	 */
	@Override
	public <T> T getParameter( String name )
	{
		switch( name )
		{
			case "roadNetworkDescriptor":
				return (T)roadNetworkDescriptor;
			case "agent":
				return (T)agent;
		}
		return super.getParameter( name );
	}
	@Override
	public String[] getParameterNames()
	{
		// The base class names plus roadNetworkDescriptor and agent are built once. Later calls
		// return the same cached array.
		if( lookupStrings == null )
		{
			ArrayList<String> res = new ArrayList<String>( Arrays.asList( super.getParameterNames() ) );
			res.add( "roadNetworkDescriptor" );
			res.add( "agent" );
			lookupStrings = res.toArray( new String[res.size()] );
		}
		return lookupStrings;
	}

	/**
	 * Returns the static descriptor map shared by all cars.
	 */
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	/**
	 * Builds a stop event for this car after a relative time. scheduleNextEvent uses the
	 * absolute-time variant instead, so the event is kept in stopEvent and can be reset.
	 */
	public StopEvent create_StopEvent( double time )
	{
		return new StopEvent( this, time );
	}

	public StopEvent create_StopEvent( double time, TimeUnits units )
	{
		return new StopEvent( this, time, units );
	}

	/**
	 * Absolute-time variant: the time argument is a model time, not a delay.
	 */
	@MireMexInternalAPI
	public StopEvent create_StopEvent_absoluteTime_xjal( double time )
	{
		return new StopEvent( this, time, true );
	}

	/**
	 * Runs when the stop event scheduled by scheduleNextEvent fires at the moment braking reaches
	 * zero speed. Nothing is rescheduled here, so the car stands until computeSpeedConstraints
	 * sets a new acceleration.
	 */
	@MireMexInternalCodegenAPI
	public void on_StopEvent_xjal()
	{
		// The position is brought up to date while speed still holds its pre-stop value.
		// Only after that are both speeds zeroed.
		updateMotion();
		speed = acceleration = 0;
	}

	/**
	 * p_isContinuing becomes alsoProcessCallbackPoints and p_cp the control point that
	 * leaveSegment processes before the car leaves the segment.
	 */
	public SegmentEndEvent create_SegmentEndEvent( double time, boolean p_isContinuing, IdentifiedPoint p_cp )
	{
		return new SegmentEndEvent( this, time, p_isContinuing, p_cp );
	}

	public SegmentEndEvent create_SegmentEndEvent( double time, TimeUnits units, boolean p_isContinuing, IdentifiedPoint p_cp )
	{
		return new SegmentEndEvent( this, time, units, p_isContinuing, p_cp );
	}

	@MireMexInternalAPI
	public SegmentEndEvent create_SegmentEndEvent_absoluteTime_xjal( double time, boolean p_isContinuing, IdentifiedPoint p_cp )
	{
		return new SegmentEndEvent( this, time, true, p_isContinuing, p_cp );
	}

	/**
	 * isContinuing is true when a control point lies at the segment end too; leaveSegment then
	 * handles cp at the end distance before the segment is dropped.
	 */
	@MireMexInternalCodegenAPI
	public void on_SegmentEndEvent_xjal( boolean isContinuing, IdentifiedPoint cp )
	{
		leaveSegment( isContinuing, cp );
	}

	/**
	 * Builds an event for reaching control point p_cp. scheduleNextEvent keeps the absolute-time
	 * variant in controlPointEvent.
	 */
	public CallbackControlPointEvent create_CallbackControlPointEvent( double time, IdentifiedPoint p_cp )
	{
		return new CallbackControlPointEvent( this, time, p_cp );
	}

	public CallbackControlPointEvent create_CallbackControlPointEvent( double time, TimeUnits units, IdentifiedPoint p_cp )
	{
		return new CallbackControlPointEvent( this, time, units, p_cp );
	}

	@MireMexInternalAPI
	public CallbackControlPointEvent create_CallbackControlPointEvent_absoluteTime_xjal( double time, IdentifiedPoint p_cp )
	{
		return new CallbackControlPointEvent( this, time, true, p_cp );
	}

	@MireMexInternalCodegenAPI
	public void on_CallbackControlPointEvent_xjal( IdentifiedPoint cp )
	{
		// Order matters: position first, then control points scanned from segmentDistance, then
		// pending events rescheduled against the new state.
		updateMotion();
		processControlPoints( segmentDistance, cp );
		rescheduleEvents();
	}

	/**
	 * Built by ignoreCars with its duration in model time.
	 */
	public TransparencyEndEvent create_TransparencyEndEvent( double time )
	{
		return new TransparencyEndEvent( this, time );
	}

	public TransparencyEndEvent create_TransparencyEndEvent( double time, TimeUnits units )
	{
		return new TransparencyEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public TransparencyEndEvent create_TransparencyEndEvent_absoluteTime_xjal( double time )
	{
		return new TransparencyEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_TransparencyEndEvent_xjal()
	{
		// The set is transient and @MireMexCustomSerialization, so its contents are not written
		// by default serialization. It must be non-null whenever this event fires.
		ignoredCars.clear();
		// Positive infinity marks that no transparency speed limit applies, matching the cleared
		// ignore set.
		transparencySpeedLimit = Double.POSITIVE_INFINITY;
	}

	/**
	 * Built by yieldTo two seconds ahead.
	 */
	public GiveWayEndEvent create_GiveWayEndEvent( double time )
	{
		return new GiveWayEndEvent( this, time );
	}

	public GiveWayEndEvent create_GiveWayEndEvent( double time, TimeUnits units )
	{
		return new GiveWayEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public GiveWayEndEvent create_GiveWayEndEvent_absoluteTime_xjal( double time )
	{
		return new GiveWayEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_GiveWayEndEvent_xjal()
	{
		// Positive infinity marks that no give-way speed limit applies.
		giveWaySpeedLimit = Double.POSITIVE_INFINITY;
		// The next step of the yield sequence starts three seconds of model time after the
		// give-way ends.
		create_BeingNosedEndEvent( 3 * second() );
	}

	public BeingNosedEndEvent create_BeingNosedEndEvent( double time )
	{
		return new BeingNosedEndEvent( this, time );
	}

	public BeingNosedEndEvent create_BeingNosedEndEvent( double time, TimeUnits units )
	{
		return new BeingNosedEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public BeingNosedEndEvent create_BeingNosedEndEvent_absoluteTime_xjal( double time )
	{
		return new BeingNosedEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_BeingNosedEndEvent_xjal()
	{
		beingNosed = false;
		isJumping = false;
		// The car stays unavailable for yielding for another three seconds after being nosed ends.
		create_UnavailabilityForBeingNosedEndEvent( 3 * second() );
	}

	public UnavailabilityForBeingNosedEndEvent create_UnavailabilityForBeingNosedEndEvent( double time )
	{
		return new UnavailabilityForBeingNosedEndEvent( this, time );
	}

	public UnavailabilityForBeingNosedEndEvent create_UnavailabilityForBeingNosedEndEvent( double time, TimeUnits units )
	{
		return new UnavailabilityForBeingNosedEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public UnavailabilityForBeingNosedEndEvent create_UnavailabilityForBeingNosedEndEvent_absoluteTime_xjal( double time )
	{
		return new UnavailabilityForBeingNosedEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_UnavailabilityForBeingNosedEndEvent_xjal()
	{
		// The yield sequence is complete; the car may again be asked to yield by a neighbour.
		isJumping = true;
	}

	/**
	 * The statechart is found by identity; any other statechart goes to the base class.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf( Statechart statechart )
	{
		if( statechart == control )
		{
			return "control";
		}
		return super.getNameOf( statechart );
	}

	@Override
	@MireMexInternalCodegenAPI
	public int getIdOf( Statechart statechart )
	{
		if( statechart == control )
		{
			return 0;
		}
		return super.getIdOf( statechart );
	}

	/**
	 * Starting the statechart enters notInNetwork with first set, which draws a car id and starts
	 * transition16.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf( Statechart statechart )
	{
		if( statechart == control )
		{
			enterState( notInNetwork, true );
			return;
		}
		super.executeActionOf( statechart );
	}

    // Runs the entry actions of a control state; with first set, composite states and branches
    // go on into their default substate or the chosen exit.
    @MireMexInternalCodegenAPI
    private void enterState(control_state state, boolean first) {
        // Case numbers are the ordinal plus one (see controlStateSwitchMap), so case 1 is
        // notInNetwork, 27 branch10, 42 removedFromNetworkOk, and so on in declaration order.
        // Reordering the enum changes which case runs. Only simple states call
        // setActiveState_xjal, while composites and branches just run their actions.
        switch (controlStateSwitchMap()[state.ordinal()]) {
            // Waits outside the network for a RoadMarker message, which enterNetwork fires.
            case 1:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(notInNetwork);
                carId = roadNetworkDescriptor.nextCarId();
                transition16.start();
                return;
            // At the source node the car waits for a destination tag (transition28) or a
            // REMOVE_FROM_NETWORK message (transition60).
            case 2:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atSourceNode);
                transition28.start();
                transition60.start();
                return;
            // Composite state. It logs, resets routeFollower and starts the removal transition.
            // With first set it goes on into branch, which picks a physical arc or a multilane
            // segment. branch13 and branch7 pass first false and enter a substate themselves.
            case 3:
                logToDBEnterState(control, state);
                // Each entry into atRoadMarkup starts from a fresh routeFollower. Entry paths that skip
                // this state (see the route-found branch that goes straight to branch) must reset
                // the routeFollower themselves.
                routeFollower = new Trajectory();
                transition43.start();
                if (first) {
                    enterState(branch, true);
                }
                return;
            case 4:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atPhysicalArc);
                // Entering the first segment leaves the previous markup before it announces a new
                // one, so the car never holds two markups at once.
                notifyMarkupEntered();
                // The guideline and arc come from currentSegment, which notifyMarkupEntered has
                // just set. currentLane stays null on this kind of arc, unlike
                // atMultilaneRoadSegment, which takes the segment's lane.
                currentGuideline = currentSegment.getGuideline();
                currentArc = roadNetworkDescriptor.getPhysicalGraph().getArc(currentGuideline);
                currentLane = null;
                // The node's car entry, set when the car arrived, is cleared as the car leaves it.
                if (currentNode != null) {
                    currentNode.getValue().clearCar();
                    currentNode = null;
                }
                // transition8 waits for EXITED_GUIDELINE, which leaveSegment fires when the car
                // reaches the arc's destination node.
                transition8.start();
                return;
            // At the target logical node the drawn pose is pinned and moveTo's delay is stopped.
            // Then REMOVE_FROM_NETWORK (transition14), a new destination tag (transition56) or,
            // after 0.1 s, failure (transition12) decides what follows.
            case 5:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atTargetLogicalNode);
                updatePosition(true);
                moveTo.stopDelay(agent);
                transition14.start();
                transition12.start();
                transition56.start();
                return;
            // The route does not go on from this node. The car leaves its markup and fires its
            // last destination tag again, and transition41 takes it to recompute the route through
            // branch9.
            case 6:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atWrongPhysicalNode);
                extraNodeDistance = 0.0;
                updatePosition(true);
                if (currentMarkup != null) {
                    roadNetworkDescriptor.onMarkupExited(currentMarkup, reversed, this);
                    currentMarkup = null;
                }
                control.fireEvent(exitEvent);
                transition41.start();
                return;
            // Recomputing after a wrong node failed. moveTo learns that no suitable lane could be
            // reached; a new tag retries (transition51), otherwise the car fails after 0.1 s
            // (transition50).
            case 7:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNode3);
                moveTo.sendToWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_OCCUPY_APPROPRIATE_LANE);
                transition50.start();
                transition51.start();
                return;
            // Composite entry for a multilane segment. As in atPhysicalArc the car enters its
            // first segment and leaves its node, but currentLane comes from the segment. The
            // default substate is inLane.
            case 8:
                logToDBEnterState(control, state);
                notifyMarkupEntered();
                currentGuideline = currentSegment.getGuideline();
                currentArc = roadNetworkDescriptor.getPhysicalGraph().getArc(currentGuideline);
                currentLane = currentSegment.getLane();
                if (currentNode != null) {
                    currentNode.getValue().clearCar();
                    currentNode = null;
                }
                // A nonzero enteredSpeed is used once as speed and then zeroed. Later lane
                // entries therefore start from their own speed and not a stale one.
                if (!comparator.approxEquals(enteredSpeed, 0.0)) {
                    speed = enteredSpeed;
                    enteredSpeed = 0.0;
                }
                transition4.start();
                if (first) {
                    enterState(inLane, true);
                }
                return;
            // transition24 waits for LANE_CHANGING_STARTED, fired at the end of startLaneChange.
            // The default substate is movingInLane.
            case 9:
                logToDBEnterState(control, state);
                transition24.start();
                if (first) {
                    enterState(movingInLane, true);
                }
                return;
            // transition25 waits for LANE_CHANGING_FINISHED, which enterSegment fires when the car
            // reaches the partial segment after the lane-change curve.
            case 10:
                logToDBEnterState(control, state);
                transition25.start();
                if (first) {
                    enterState(onLaneChangingTrajectory, true);
                }
                return;
            // On the curve, TARGET_STOP_LINE_REACHED (transition61) and
            // STOPPED_BEFORE_TARGET_STOP_LINE (transition63) can end the change early.
            case 11:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(onLaneChangingTrajectory);
                transition61.start();
                transition63.start();
                return;
            // Target stop line reached during a change. moveTo's delay stops, and a new
            // destination (transition64) must arrive within 0.1 s, otherwise transition62 fails
            // the car.
            case 12:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atTargetStopLineChangingLane);
                moveTo.stopDelay(agent);
                transition62.start();
                transition64.start();
                return;
            // Composite. transition1 waits for TARGET_ROUTING_CONTROL_POINT_REACHED from
            // handleControlPoint, transition13 for a new destination tag. The default substate is
            // moving.
            case 13:
                logToDBEnterState(control, state);
                transition1.start();
                transition13.start();
                if (first) {
                    enterState(moving, true);
                }
                return;
            case 14:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(movingToSideStopInLane);
                // From here on the car follows the spot's entry routeFollower, not the route routeFollower.
                routeFollower = currentSpot.getBeforeTrajectory();
                // changingFlag stops updateRouteArcs from appending network arcs to the spot's
                // entry trajectory.
                changingFlag = true;
                transition23.start();
                return;
            // Leaves the lane markup, then enters the first segment of routeFollower, which is now
            // the spot's entry trajectory, and announces that segment's markup.
            case 15:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(approachingSideStop);
                if (currentMarkup != null) {
                    roadNetworkDescriptor.onMarkupExited(currentMarkup, reversed, this);
                    currentMarkup = null;
                }
                notifyMarkupEntered();
                transition6.start();
                return;
            // The car is put on the spot. The spot type decides segment and distance, motion is
            // zeroed with the clock restarted, the spot and segment register the car, pending
            // events are dropped and the drawn pose is forced.
            case 16:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atSideStop);
                if (currentSpot instanceof ParkingLotLane) {
                    hasRoute = true;
                    currentSegment = currentSpot.getLeftGuideline().lastSegment();
                    // A parking lane places the car so its far end is at the lane end: a 12 m
                    // segment and a 5 m car give segmentDistance 7, and a segment shorter than the
                    // car gives 0.
                    segmentDistance = Math.max(0.0, currentSegment.getLength() - getLengthMeters());
                    currentPosition = currentSegment.pointAtDistance(segmentDistance);
                } else {
                    // Outside a parking lot the car sits at the segment's end point, the start of
                    // the way out, where segmentDistance is 0: cars behind it see it there.
                    currentSegment = currentSpot.getRightGuideline().firstSegment();
                    currentPosition = currentSpot.getLeftGuideline().lastSegment().getEnd();
                    segmentDistance = 0.0;
                }
                speed = 0.0;
                acceleration = 0.0;
                // The clock restarts now, so the next updateMotion integrates nothing for the time
                // spent before arrival.
                lastUpdateTime = time();
                enteredSpeed = 0.0;
                currentSpot.onEnter();
                currentSegment.addCar(this);
                if (currentSpot instanceof ParkingLotLane) {
                    hasRoute = true;
                }
                clearPendingEvents();
                updatePosition(true);
                // transition31 takes a new destination tag and transition40 a REMOVE_FROM_NETWORK
                // message.
                transition31.start();
                transition40.start();
                return;
            case 17:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(leavingSideStop);
                // The spot learns that the car is leaving before the exit trajectory replaces
                // routeFollower.
                currentSpot.onExit();
                // The car leaves along the spot's exit routeFollower. The route then continues from the
                // exitChoice node of that routeFollower's arc.
                routeFollower = currentSpot.getAfterTrajectory();
                trajectoryEndNode = roadNetworkDescriptor.getPhysicalGraph().getArc(routeFollower.getLast().getGuideline()).getDest();
                // The exit trajectory is entered at the distance the car stood at. enterSegment
                // rejects an offset that is neither about 0 nor inside the first segment.
                enterSegment(segmentDistance);
                transition7.start();
                return;
            // No route from the side stop. moveTo is told; a new tag retries (transition55),
            // otherwise the car fails after 0.1 s (transition54).
            case 18:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNode2);
                moveTo.sendToWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.WAY_DOES_NOT_EXIST);
                transition54.start();
                transition55.start();
                return;
            case 19:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(unableToReserveParkingPlace);
                // While no parking place can be reserved, the control point speed limit is set to infinity.
                controlPointSpeedLimit = Double.POSITIVE_INFINITY;
                // transition48 retries on a new destination tag, and transition46 fails the car
                // after 0.1 s.
                moveTo.sendToWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_RESERVE_PARKING_SPACE);
                transition46.start();
                transition48.start();
                return;
            // No route from the lane position. A new tag retries through branch8 (transition47);
            // after 0.1 s transition49 fails the car.
            case 20:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNodeInLane);
                moveTo.sendToWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.WAY_DOES_NOT_EXIST);
                transition47.start();
                transition49.start();
                return;
            // Default driving state. It waits for TARGET_STOP_LINE_REACHED (transition11) or
            // STOPPED_BEFORE_TARGET_STOP_LINE (transition42).
            case 21:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(moving);
                transition11.start();
                transition42.start();
                return;
            // Stopped at the target stop line in lane. Only the 0.1 s failure timeout is started
            // here, so new destinations are taken by the container's transition13.
            case 22:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atTargetStopLineInLane);
                moveTo.stopDelay(agent);
                transition29.start();
                return;
            // No transition is started here, so only transitions of the containers, such as
            // transition13 of movingInLane, leave this state.
            case 23:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(beforeTargetStopLineInLane);
                moveTo.stopDelay(agent);
                return;
            // No route while changing lane. A new tag retries through branch14 (transition67);
            // after 0.1 s transition69 fails the car.
            case 24:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNodeChangingLane);
                moveTo.sendToWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_OCCUPY_APPROPRIATE_LANE);
                transition67.start();
                transition69.start();
                return;
            // transition65 takes a new destination tag. No timeout is started here.
            case 25:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(beforeTargetStopLineChangingLane);
                moveTo.stopDelay(agent);
                transition65.start();
                return;
            // No route from the source node. The pose is forced and moveTo is told; a new tag
            // retries through branch6 (transition53), otherwise transition52 fails the car after
            // 0.1 s.
            case 26:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNode1);
                updatePosition(true);
                moveTo.sendToWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.WAY_DOES_NOT_EXIST);
                transition52.start();
                transition53.start();
                return;
            case 27:
                logToDBEnterState(control, state);
                // The choices are tested in order: a RoadNode exitChoice, then a parking lot,
                // then leaving the network. If none applies, this throws, because this choice
                // point has no default exit.
                if (exitChoice instanceof RoadNode) {
                    updatePosition(true);
                    // This relies on currentNode being set whenever the exitChoice is a
                    // RoadNode.
                    currentPosition = currentNode.getValue().getCentralPoint();
                    enterState(atSourceNode, true);
                    return;
                }
                if (exitChoice instanceof ParkingLotRoadPart) {
                    enterState(branch11, true);
                    return;
                }
                if (exitsClosed) {
                    enteredSpeed = 0.0;
                    enterState(removedFromNetworkOk, true);
                    return;
                }
                throw new RuntimeException("All exits are closed at dynamic choice point 'branch10'");
            // Route for a car at its source node. A request without a name is a found route. A
            // found route starts at PATH, or at TARGET when there is no path, with trajectory
            // building beginning at the current node.
            case 28:
                logToDBEnterState(control, state);
                if (!routeRequest.hasName()) {
                    applyRoute(routeRequest);
                    // Without a logical path the car heads straight for the target, and
                    // routeArcIndex -1 marks that no path arc is current.
                    if (routePath != null) {
                        routeMode = RouteStage.PATH;
                        routeArcIndex = 0;
                    } else {
                        routeMode = RouteStage.TARGET;
                        routeArcIndex = -1;
                    }
                    updatePosition(true);
                    trajectoryEndNode = currentNode;
                    trajectoryArcIndex = 0;
                    enterState(atRoadMarkup, true);
                    return;
                }
                enterState(tryingToFindRouteAtNode1, true);
                return;
            case 29:
                logToDBEnterState(control, state);
                // && binds tighter than ||, so each stage is checked only against its own lane. In
                // the PATH stage, routeArcIndex must point into routePath's arcs.
                if (routeMode == RouteStage.INITIAL && initialLane != null || routeMode == RouteStage.TARGET && targetLane != null
                        || routeMode == RouteStage.PATH && routePath.getArcs().get(routeArcIndex).getValue().getNode() != null) {
                    enterState(atMultilaneRoadSegment, true);
                    return;
                }
                // No lane for the current stage, so the next part of the route is a single
                // physical arc.
                enterState(atPhysicalArc, true);
                return;
            // Reached after an arc or lane segment ends. In INITIAL, if the node reached is one of
            // the edges of the start logical node, the stage moves to PATH, or to TARGET when
            // there is no path, and branch picks the next part. Otherwise branch2 tries.
            case 30:
                logToDBEnterState(control, state);
                if (routeMode == RouteStage.INITIAL && initialNode.getValue().getEdges().contains(currentNode.getValue())) {
                    if (routePath != null) {
                        routeMode = RouteStage.PATH;
                        routeArcIndex = 0;
                    } else {
                        // TARGET with neither a target lane nor a target arc cannot be followed,
                        // so the car stops with an internal error.
                        if (targetLane == null && targetArc == null) {
                            throw error("INTERNAL ERROR: Inconsistent state");
                        }
                        routeMode = RouteStage.TARGET;
                    }
                    enterState(branch, true);
                    return;
                }
                enterState(branch2, true);
                return;
            // In PATH, if a further arc exists and the node reached belongs to the start node of
            // the next path arc, routeArcIndex advances. For example, with 3 arcs and index 0, a
            // node in node 1's edges moves the index to 1.
            case 31:
                logToDBEnterState(control, state);
                if (routeMode == RouteStage.PATH && routeArcIndex < routePath.getArcs().size() - 1
                        && routePath.getNodes().get(routeArcIndex + 1).getValue().getEdges().contains(currentNode.getValue())) {
                    routeArcIndex++;
                    enterState(branch, true);
                    return;
                }
                enterState(branch3, true);
                return;
            // Outside TARGET, the car is at the right node only on the last path arc with
            // currentNode in the path's last node; every other case goes to atWrongPhysicalNode.
            case 32:
                logToDBEnterState(control, state);
                if (routeMode != RouteStage.TARGET && (routeMode != RouteStage.PATH || routeArcIndex != routePath.getArcs().size() - 1
                        || !routePath.lastNode().getValue().getEdges().contains(currentNode.getValue()))) {
                    enterState(atWrongPhysicalNode, true);
                    return;
                }
                enterState(branch4, true);
                return;
            // The path is used up. If a target lane, arc or node is set, the stage becomes TARGET
            // and branch continues; otherwise branch12 decides.
            case 33:
                logToDBEnterState(control, state);
                if (routeMode == RouteStage.PATH && (targetLane != null || targetArc != null || targetNode != null)) {
                    routeMode = RouteStage.TARGET;
                    enterState(branch, true);
                    return;
                }
                enterState(branch12, true);
                return;
            // PATH always counts as arrival here. TARGET counts only when currentNode is one of
            // targetNode's edges. Arrival leaves atRoadMarkup and enters atTargetLogicalNode.
            case 34:
                logToDBEnterState(control, state);
                if (routeMode != RouteStage.PATH && (routeMode != RouteStage.TARGET || targetNode == null || !targetNode.getValue().getEdges().contains(currentNode.getValue()))) {
                    enterState(atWrongPhysicalNode, true);
                    return;
                }
                // atRoadMarkup is exited with transitionTaken false, so its exit actions clear
                // routeFollower and pending events before the node state is entered.
                enterStateViaTransition(atRoadMarkup, null, false);
                enterState(atTargetLogicalNode, true);
                return;
            // New destination from the target node. On success, atRoadMarkup's entry actions run
            // without descending, then branch picks the next part. A failed search ends in
            // couldNotFollowRouteToDestination4.
            case 35:
                logToDBEnterState(control, state);
                if (!routeRequest.hasName()) {
                    applyRoute(routeRequest);
                    routeMode = RouteStage.PATH;
                    routeArcIndex = 0;
                    trajectoryArcIndex = 0;
                    trajectoryEndNode = currentNode;
                    enterState(atRoadMarkup, false);
                    enterState(branch, true);
                    return;
                }
                enterState(couldNotFollowRouteToDestination4, true);
                return;
            // Replanning at a node inside atRoadMarkup, after a wrong node or a retry. A found
            // route restarts PATH at arc 0 from the current node; otherwise
            // tryingToFindRouteAtNode3 is entered.
            case 36:
                logToDBEnterState(control, state);
                if (!routeRequest.hasName()) {
                    applyRoute(routeRequest);
                    routeMode = RouteStage.PATH;
                    // atRoadMarkup is not re-entered on this path, so the routeFollower is reset here.
                    routeFollower = new Trajectory();
                    routeArcIndex = 0;
                    trajectoryArcIndex = 0;
                    trajectoryEndNode = currentNode;
                    enterState(branch, true);
                    return;
                }
                enterState(tryingToFindRouteAtNode3, true);
                return;
            // transition1 attaches a spot when one is free. Without one, the car goes to
            // unableToReserveParkingPlace instead of driving to the spot.
            case 37:
                logToDBEnterState(control, state);
                if (currentSpot != null) {
                    enterState(movingToSideStopInLane, true);
                    return;
                }
                enterState(unableToReserveParkingPlace, true);
                return;
            // Route from a side stop. The stage is INITIAL with no path arc current,
            // atRoadMarkup's entry actions run without descending, and the car then enters
            // leavingSideStop directly.
            case 38:
                logToDBEnterState(control, state);
                if (!routeRequest.hasName()) {
                    applyRoute(routeRequest);
                    routeMode = RouteStage.INITIAL;
                    routeArcIndex = -1;
                    trajectoryArcIndex = 0;
                    enterState(atRoadMarkup, false);
                    enterState(leavingSideStop, true);
                    return;
                }
                enterState(tryingToFindRouteAtNode2, true);
                return;
            // Replanning while in lane. routeFollower is cut back to the current guideline and
            // rebuilt from that arc's destination node. The stage is INITIAL when the new route
            // has a path and TARGET otherwise.
            case 39:
                logToDBEnterState(control, state);
                if (!routeRequest.hasName()) {
                    applyRoute(routeRequest);
                    if (routePath != null) {
                        routeMode = RouteStage.INITIAL;
                        routeArcIndex = -1;
                    } else {
                        routeMode = RouteStage.TARGET;
                        routeArcIndex = -1;
                    }
                    // The new route is followed from the arc the car is on. The route's origin is
                    // taken as that arc's exitChoice node.
                    routeFollower.trimToGuideline(getCurrentEdge());
                    trajectoryArcIndex = 0;
                    trajectoryEndNode = currentArc.getDest();
                    enterState(movingInLane, true);
                    return;
                }
                enterState(tryingToFindRouteAtNodeInLane, true);
                return;
            // Replanning during a lane change, as branch8 but from the lane change arc. Success
            // returns the car to onLaneChangingTrajectory.
            case 40:
                logToDBEnterState(control, state);
                if (!routeRequest.hasName()) {
                    applyRoute(routeRequest);
                    if (routePath != null) {
                        routeMode = RouteStage.INITIAL;
                        routeArcIndex = -1;
                    } else {
                        routeMode = RouteStage.TARGET;
                        routeArcIndex = -1;
                    }
                    // Mid-lane-change, the route starts from the lane change arc and counts from
                    // its exitChoice node.
                    routeFollower.trimToGuideline(laneChangeArc);
                    trajectoryArcIndex = 0;
                    trajectoryEndNode = roadNetworkDescriptor.getPhysicalGraph().getArc(laneChangeArc).getDest();
                    enterState(onLaneChangingTrajectory, true);
                    return;
                }
                enterState(tryingToFindRouteAtNodeChangingLane, true);
                return;
            // Reached through branch10 when the car starts in a parking lot. enterNetwork set
            // currentSpot only if a free space was found.
            case 41:
                logToDBEnterState(control, state);
                if (currentSpot != null) {
                    enterState(atSideStop, true);
                    return;
                }
                enterState(couldNotReserveParkingPlaceWhileJumping, true);
                return;
            // Final cleanup in this order: the statechart is destroyed, the node, markup and
            // segment release the car, and the descriptor first records the exit and then drops
            // the car from its list.
            case 42:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(removedFromNetworkOk);
                control.onDestroy();
                if (currentNode != null) {
                    currentNode.getValue().clearCar();
                    currentNode = null;
                }
                if (currentMarkup != null) {
                    roadNetworkDescriptor.onMarkupExited(currentMarkup, reversed, this);
                    currentMarkup = null;
                }
                if (currentSegment != null) {
                    currentSegment.removeCar(this);
                }
                roadNetworkDescriptor.onExitNetwork(agent);
                roadNetworkDescriptor.remove_cars_xjal(this);
                return;
            // Failure states from here on. Each marks itself active, destroys the statechart,
            // reports the failure to the descriptor and raises an error with its message; most
            // also highlight the car.
            case 43:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotImmediatelyLeaveTargetNode);
                control.onDestroy();
                updatePosition(true);
                roadNetworkDescriptor.reportFailure(this);
                error("Car could not immediately leave end of road");
                return;
            case 44:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFollowRouteToDestination4);
                control.onDestroy();
                roadNetworkDescriptor.highlightCar(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to change lane (that was necessary to continue movement) or route to the specified destination cannot be found");
                return;
            case 45:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFollowRouteToDestination3);
                control.onDestroy();
                roadNetworkDescriptor.highlightCar(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to change lane (that was necessary to continue movement)");
                return;
            case 46:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotImmediatelyLeaveStopLine);
                control.onDestroy();
                roadNetworkDescriptor.reportFailure(this);
                error("Car could not immediately leave target stop line");
                return;
            case 47:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFindRouteToDestination1);
                control.onDestroy();
                roadNetworkDescriptor.highlightCar(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to change lane (that was necessary to continue movement)");
                return;
            case 48:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotReserveParkingPlace);
                control.onDestroy();
                roadNetworkDescriptor.highlightCar(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to park in parking lot (no free parking spaces).");
                return;
            case 49:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFindRouteToDestination2);
                control.onDestroy();
                roadNetworkDescriptor.highlightCar(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Route from car's current position to the specified destination cannot be found");
                return;
            case 50:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFindRouteToDestination4);
                control.onDestroy();
                roadNetworkDescriptor.highlightCar(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to change lane (that was necessary to continue movement)");
                return;
            case 51:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFindRouteToDestination3);
                control.onDestroy();
                roadNetworkDescriptor.highlightCar(this);
                roadNetworkDescriptor.reportFailure(this);
                moveTo.error("Route to the specified destination cannot be found");
                return;
            case 52:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotReserveParkingPlaceWhileJumping);
                control.onDestroy();
                // The cast requires the exitChoice to be a ParkingLotRoadPart whenever this
                // state is entered.
                ParkingLot lot = ((ParkingLotRoadPart) exitChoice).getParkingLot();
                roadNetworkDescriptor.highlighter_xjal.highlightParkingLot(lot, UtilitiesColor.red);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to park in " + lot.getName() + " (no free parking spaces)");
                return;
            default:
                return;
        }
    }
  
  // Leaves the given state: logs the exit, cancels its pending transitions and runs its exit actions.
  // Case numbers follow the switch map of control_state.
  @MireMexInternalCodegenAPI
  private void enterStateViaTransition(control_state state, Transition transition, boolean transitionTaken) {
    // Exit actions per state, numbered as in enterState. The transition passed with
    // transitionTaken true is the one firing and is not cancelled; every other transition of the
    // state is. Containers are exited with transitionTaken false after their substates.
    switch (controlStateSwitchMap()[state.ordinal()]) {
      case 1:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition16 ) {
        transition16.cancel();
      }
        break;
      case 2:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition28 ) {
        transition28.cancel();
      }
        if (!transitionTaken || transition != transition60 ) {
        transition60.cancel();
      }
        // Leaving the source node sets isStopping, which updatePosition reads when choosing how to
        // compute the drawn pose.
        isStopping = true;
        break;
      case 3:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        // A composite left by its own transition first exits its active substates, innermost
        // first, through enterStateDirect.
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition43 ) {
        transition43.cancel();
      }
        // The pending route request and motion events are dropped once this state is left,
        // whichever transition is taken.
        routeFollower = null;
        clearPendingEvents();
        break;
      case 4:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition8 ) {
        transition8.cancel();
      }
        // The destination is read from currentArc before currentArc is cleared below, so
        // currentArc must be non-null here. The car is also registered with its new node before
        // currentGuideline, arc and lane are dropped.
        currentNode = currentArc.getDest();
        currentNode.getValue().setCar(this);
        currentGuideline = null;
        currentArc = null;
        currentLane = null;
        break;
      case 5:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition14 ) {
        transition14.cancel();
      }
        if (!transitionTaken || transition != transition12 ) {
        transition12.cancel();
      }
        if (!transitionTaken || transition != transition56 ) {
        transition56.cancel();
      }
        isStopping = true;
        break;
      case 6:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition41 ) {
        transition41.cancel();
      }
        break;
      case 7:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition50 ) {
        transition50.cancel();
      }
        if (!transitionTaken || transition != transition51 ) {
        transition51.cancel();
      }
        break;
      case 8:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition4 ) {
        transition4.cancel();
      }
        // The car is registered at the arc's destination node only if it stands on that node's
        // central point. A car turning off to a side stop is not.
        if (currentArc.getDest().getValue().getCentralPoint().isNearlyEqual(currentPosition())) {
          currentNode = currentArc.getDest();
          currentNode.getValue().setCar(this);
        }
        currentGuideline = null;
        currentArc = null;
        currentLane = null;
        break;
      case 9:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition24 ) {
        transition24.cancel();
      }
        break;
      case 10:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition25 ) {
        transition25.cancel();
      }
        // The finished lane change is reported while fromLaneIndex and routeEndIndex still hold
        // their values. The resets below would make the report carry -1 if the order were swapped.
        roadNetworkDescriptor.onChangeLane(agent, getRoad(), reversed, fromLaneIndex, routeEndIndex);
        fromLaneIndex = -1;
        routeEndIndex = -1;
        changeLength = Double.NEGATIVE_INFINITY;
        break;
      case 11:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition61 ) {
        transition61.cancel();
      }
        if (!transitionTaken || transition != transition63 ) {
        transition63.cancel();
      }
        break;
      case 12:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition62 ) {
        transition62.cancel();
      }
        if (!transitionTaken || transition != transition64 ) {
        transition64.cancel();
      }
        break;
      case 13:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition1 ) {
        transition1.cancel();
      }
        if (!transitionTaken || transition != transition13 ) {
        transition13.cancel();
      }
        break;
      case 14:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition23 ) {
        transition23.cancel();
      }
        break;
      case 15:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition6 ) {
        transition6.cancel();
      }
        break;
      case 16:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition31 ) {
        transition31.cancel();
      }
        if (!transitionTaken || transition != transition40 ) {
        transition40.cancel();
      }
        // Motion values are reset here. An infinite controlPointSpeedLimit puts no control point
        // limit on the speed. lastUpdateTime takes the current model time.
        controlPointSpeedLimit = Double.POSITIVE_INFINITY;
        speed = 0;
        acceleration = 0;
        lastUpdateTime = time();
        enteredSpeed = 0;
        // The car leaves the segment it stood on at the stop (it enters the way out, if it takes
        // it, from leavingSideStop).
        currentSegment.removeCar(this);
        isStopping = true;
        break;
      case 17:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition7 ) {
        transition7.cancel();
      }
        // The spot is reset and forgotten once the car is on its way, and the reversed drawing
        // through hasRoute ends.
        hasRoute = false;
        currentSpot.onReset();
        currentSpot = null;
        // Leaving a side stop is valid only in INITIAL. With no initial lane, no path and a target
        // lane, the stage moves straight to TARGET.
        if (routeMode == RouteStage.INITIAL) {
          if (initialLane == null && routePath == null && targetLane != null)
          routeMode = RouteStage.TARGET;
        } else {
          throw error("INTERNAL ERROR: Inconsistent state");
        }
        break;
      case 18:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition54 ) {
        transition54.cancel();
      }
        if (!transitionTaken || transition != transition55 ) {
        transition55.cancel();
      }
        break;
      case 19:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition46 ) {
        transition46.cancel();
      }
        if (!transitionTaken || transition != transition48 ) {
        transition48.cancel();
      }
        break;
      case 20:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition47 ) {
        transition47.cancel();
      }
        if (!transitionTaken || transition != transition49 ) {
        transition49.cancel();
      }
        break;
      case 21:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition11 ) {
        transition11.cancel();
      }
        if (!transitionTaken || transition != transition42 ) {
        transition42.cancel();
      }
        break;
      case 22:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition29 ) {
        transition29.cancel();
      }
        break;
      case 23:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        break;
      case 24:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition67 ) {
        transition67.cancel();
      }
        if (!transitionTaken || transition != transition69 ) {
        transition69.cancel();
      }
        break;
      case 25:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition65 ) {
        transition65.cancel();
      }
        break;
      case 26:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition52 ) {
        transition52.cancel();
      }
        if (!transitionTaken || transition != transition53 ) {
        transition53.cancel();
      }
        break;
      default:
        break;
    }
  }
  
  /**
   * Walks from the active simple state up through its containers, exiting each, and stops when
   * state is reached, which is not exited. state must therefore contain the active state.
   */
  @MireMexInternalCodegenAPI
  private void enterStateDirect(control_state state) {
      for (control_state activeSimpleState = (control_state) control.getActiveSimpleState(); activeSimpleState != state; activeSimpleState = (control_state)activeSimpleState.getContainerState()) {
        enterStateViaTransition(activeSimpleState, null, false);
      }
    }
  
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(TransitionTimeout timeout) {
    // Names are found by identity comparison with each timeout field.
    if (timeout == transition12)
      return "transition12";
    if (timeout == transition50)
      return "transition50";
    if (timeout == transition62)
      return "transition62";
    if (timeout == transition54)
      return "transition54";
    if (timeout == transition46)
      return "transition46";
    if (timeout == transition49)
      return "transition49";
    if (timeout == transition29)
      return "transition29";
    if (timeout == transition69)
      return "transition69";
    if (timeout == transition52)
      return "transition52";
    return super.getNameOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public Statechart getStatechartOf(TransitionTimeout timeout) {
    if (timeout == transition12)
      return control;
    if (timeout == transition50)
      return control;
    if (timeout == transition62)
      return control;
    if (timeout == transition54)
      return control;
    if (timeout == transition46)
      return control;
    if (timeout == transition49)
      return control;
    if (timeout == transition29)
      return control;
    if (timeout == transition69)
      return control;
    if (timeout == transition52)
      return control;
    return super.getStatechartOf(timeout);
  }
  
  /**
   * Each timeout exits its own state, then enters the matching failure state.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(TransitionTimeout timeout) {
    if (timeout == transition12) {
      enterStateViaTransition(atTargetLogicalNode, timeout, true);
      enterState(couldNotImmediatelyLeaveTargetNode, true);
      return;
    }
    if (timeout == transition50) {
      enterStateViaTransition(tryingToFindRouteAtNode3, timeout, true);
      enterState(couldNotFollowRouteToDestination3, true);
      return;
    }
    if (timeout == transition62) {
      enterStateViaTransition(atTargetStopLineChangingLane, timeout, true);
      // transition62 also exits changingLane and runs the entry actions of inLane and movingInLane
      // without descending, because couldNotImmediatelyLeaveStopLine lies inside movingInLane.
      enterStateViaTransition(changingLane, timeout, false);
      enterState(inLane, false);
      enterState(movingInLane, false);
      enterState(couldNotImmediatelyLeaveStopLine, true);
      return;
    }
    if (timeout == transition54) {
      enterStateViaTransition(tryingToFindRouteAtNode2, timeout, true);
      enterState(couldNotFindRouteToDestination1, true);
      return;
    }
    if (timeout == transition46) {
      enterStateViaTransition(unableToReserveParkingPlace, timeout, true);
      enterState(couldNotReserveParkingPlace, true);
      return;
    }
    if (timeout == transition49) {
      enterStateViaTransition(tryingToFindRouteAtNodeInLane, timeout, true);
      enterState(couldNotFindRouteToDestination2, true);
      return;
    }
    if (timeout == transition29) {
      enterStateViaTransition(atTargetStopLineInLane, timeout, true);
      enterState(couldNotImmediatelyLeaveStopLine, true);
      return;
    }
    if (timeout == transition69) {
      enterStateViaTransition(tryingToFindRouteAtNodeChangingLane, timeout, true);
      enterState(couldNotFindRouteToDestination4, true);
      return;
    }
    if (timeout == transition52) {
      enterStateViaTransition(tryingToFindRouteAtNode1, timeout, true);
      enterState(couldNotFindRouteToDestination3, true);
      return;
    }
    super.executeActionOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public double evaluateTimeoutOf(TransitionTimeout timeout) {
    // All nine timeouts wait 0.1 s of model time.
    if (timeout == transition12)
      return toModelTime(0.1, SECOND);
    if (timeout == transition50)
      return toModelTime(0.1, SECOND);
    if (timeout == transition62)
      return toModelTime(0.1, SECOND);
    if (timeout == transition54)
      return toModelTime(0.1, SECOND);
    if (timeout == transition46)
      return toModelTime(0.1, SECOND);
    if (timeout == transition49)
      return toModelTime(0.1, SECOND);
    if (timeout == transition29)
      return toModelTime(0.1, SECOND);
    if (timeout == transition69)
      return toModelTime(0.1, SECOND);
    if (timeout == transition52)
      return toModelTime(0.1, SECOND);
    return super.evaluateTimeoutOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(TransitionMessage message) {
    // Names are found by identity comparison with each message transition field.
    if (message == transition16)
      return "transition16";
    if (message == transition28)
      return "transition28";
    if (message == transition43)
      return "transition43";
    if (message == transition8)
      return "transition8";
    if (message == transition14)
      return "transition14";
    if (message == transition56)
      return "transition56";
    if (message == transition41)
      return "transition41";
    if (message == transition51)
      return "transition51";
    if (message == transition4)
      return "transition4";
    if (message == transition24)
      return "transition24";
    if (message == transition25)
      return "transition25";
    if (message == transition61)
      return "transition61";
    if (message == transition1)
      return "transition1";
    if (message == transition23)
      return "transition23";
    if (message == transition6)
      return "transition6";
    if (message == transition31)
      return "transition31";
    if (message == transition7)
      return "transition7";
    if (message == transition55)
      return "transition55";
    if (message == transition40)
      return "transition40";
    if (message == transition48)
      return "transition48";
    if (message == transition47)
      return "transition47";
    if (message == transition13)
      return "transition13";
    if (message == transition11)
      return "transition11";
    if (message == transition42)
      return "transition42";
    if (message == transition64)
      return "transition64";
    if (message == transition67)
      return "transition67";
    if (message == transition63)
      return "transition63";
    if (message == transition65)
      return "transition65";
    if (message == transition53)
      return "transition53";
    if (message == transition60)
      return "transition60";
    return super.getNameOf(message);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public Statechart getStatechartOf(TransitionMessage message) {
    if (message == transition16)
      return control;
    if (message == transition28)
      return control;
    if (message == transition43)
      return control;
    if (message == transition8)
      return control;
    if (message == transition14)
      return control;
    if (message == transition56)
      return control;
    if (message == transition41)
      return control;
    if (message == transition51)
      return control;
    if (message == transition4)
      return control;
    if (message == transition24)
      return control;
    if (message == transition25)
      return control;
    if (message == transition61)
      return control;
    if (message == transition1)
      return control;
    if (message == transition23)
      return control;
    if (message == transition6)
      return control;
    if (message == transition31)
      return control;
    if (message == transition7)
      return control;
    if (message == transition55)
      return control;
    if (message == transition40)
      return control;
    if (message == transition48)
      return control;
    if (message == transition47)
      return control;
    if (message == transition13)
      return control;
    if (message == transition11)
      return control;
    if (message == transition42)
      return control;
    if (message == transition64)
      return control;
    if (message == transition67)
      return control;
    if (message == transition63)
      return control;
    if (message == transition65)
      return control;
    if (message == transition53)
      return control;
    if (message == transition60)
      return control;
    return super.getStatechartOf(message);
  }

    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf(TransitionMessage message, Object payload) {
        if (message == transition16) {
            // The entrance passed to enterNetwork becomes exitChoice, and branch10 chooses the
            // next state from its type.
            enterStateViaTransition(Car_xjal.notInNetwork, message, true);
            RoadMarker bus = (RoadMarker) payload;
            this.exitChoice = bus;
            enterState(Car_xjal.branch10, true);
            return;
        } else if (message == transition28) {
            // The route is computed while atSourceNode is still reported active, because
            // computeRoute picks its start from the active state. enterStateViaTransition only
            // cancels this state's other transitions.
            enterStateViaTransition(Car_xjal.atSourceNode, message, true);
            RoadTag car = (RoadTag) payload;
            this.exitEvent = car;
            this.routeRequest = computeRouteToDestination(car);
            // The entered speed is consumed once: copied into speed and then zeroed, so these two
            // assignments must keep this order. Motion restarts with zero acceleration at distance
            // zero.
            this.speed = enteredSpeed;
            this.acceleration = 0.0D;
            this.segmentDistance = 0.0D;
            this.lastUpdateTime = time();
            this.enteredSpeed = 0.0D;
            enterState(Car_xjal.branch6, true);
            return;
        } else if (message == transition43) {
            // Removal from anywhere inside atRoadMarkup. The active substates are exited first
            // through enterStateDirect, then atRoadMarkup itself.
            enterStateViaTransition(Car_xjal.atRoadMarkup, message, true);
            enterState(Car_xjal.removedFromNetworkOk, true);
            return;
        } else if (message == transition8) {
            // EXITED_GUIDELINE from leaveSegment. The arc is left, which places the car at its
            // destination node, and branch1 works out the next route step.
            enterStateViaTransition(Car_xjal.atPhysicalArc, message, true);
            enterState(Car_xjal.branch1, true);
            return;
        } else if (message == transition14) {
            enterStateViaTransition(Car_xjal.atTargetLogicalNode, message, true);
            enterState(Car_xjal.removedFromNetworkOk, true);
            return;
        } else if (message == transition56) {
            // A new destination at the target node. The route is computed here and applied by
            // branch13.
            enterStateViaTransition(Car_xjal.atTargetLogicalNode, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch13, true);
            return;
        } else if (message == transition41) {
            enterStateViaTransition(Car_xjal.atWrongPhysicalNode, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch9, true);
            return;
        } else if (message == transition51) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNode3, message, true);
            RoadTag path = (RoadTag) payload;
            this.exitEvent = path;
            this.routeRequest = computeRouteToDestination(path);
            enterState(Car_xjal.branch9, true);
            return;
        } else if (message == transition4) {
            enterStateViaTransition(Car_xjal.atMultilaneRoadSegment, message, true);
            enterState(Car_xjal.branch1, true);
            return;
        } else if (message == transition24) {
            // LANE_CHANGING_STARTED. startLaneChange has already built the curve, so only the
            // state changes.
            enterStateViaTransition(Car_xjal.inLane, message, true);
            enterState(Car_xjal.changingLane, true);
            return;
        } else if (message == transition25) {
            // LANE_CHANGING_FINISHED. Exiting changingLane reports the change to the descriptor.
            enterStateViaTransition(Car_xjal.changingLane, message, true);
            enterState(Car_xjal.inLane, true);
            return;
        } else if (message == transition61) {
            enterStateViaTransition(Car_xjal.onLaneChangingTrajectory, message, true);
            enterState(Car_xjal.atTargetStopLineChangingLane, true);
            return;
        } else if (message == transition1) {
            // The target routing control point has been reached. A spot is attached when possible,
            // and branch5 then decides between the side stop and the failure state.
            enterStateViaTransition(Car_xjal.movingInLane, message, true);
            Object spot = payload;
            // A parking space is attached only when one is free; otherwise currentSpot keeps its
            // previous value. A bus stop part supplies its split without any attach call.
            if (approachLink instanceof ParkingLotRoadPart) {
                ParkingSpace availableSpace = ((ParkingLotRoadPart) approachLink).findAvailableSpace();
                if (availableSpace != null) {
                    currentSpot = availableSpace;
                    currentSpot.attachCar(this);
                }
            } else if (approachLink instanceof BusStopSidePart) {
                currentSpot = ((BusStopSidePart) approachLink).getSplit();
            }
            enterState(Car_xjal.branch5, true);
            return;
        } else if (message == transition23) {
            // The spot's approach segment begins where the lane guideline ends.
            // movingToSideStopInLane is left through the transition, and its two containers are
            // exited without touching substates again.
            enterStateViaTransition(Car_xjal.movingToSideStopInLane, message, true);
            enterStateViaTransition(Car_xjal.inLane, message, false);
            enterStateViaTransition(Car_xjal.atMultilaneRoadSegment, message, false);
            enterState(Car_xjal.approachingSideStop, true);
            return;
        } else if (message == transition6) {
            // The car reaches the end of the approach. approachingSideStop and atRoadMarkup are
            // both left, because atSideStop is a top-level state; leaving atRoadMarkup drops
            // routeFollower and pending events.
            enterStateViaTransition(Car_xjal.approachingSideStop, message, true);
            enterStateViaTransition(Car_xjal.atRoadMarkup, message, false);
            Object sideStop = payload;
            // moveTo must be set by now. onArrival is called before changingFlag is
            // cleared.
            this.moveTo.stopDelay(agent);
            this.changingFlag = false;
            enterState(Car_xjal.atSideStop, true);
            return;
        } else if (message == transition31) {
            enterStateViaTransition(Car_xjal.atSideStop, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch7, true);
            return;
        } else if (message == transition7) {
            // The exit trajectory ends on the lane guideline, so the car continues inside the
            // multilane segment.
            enterStateViaTransition(Car_xjal.leavingSideStop, message, true);
            enterState(Car_xjal.atMultilaneRoadSegment, true);
            return;
        } else if (message == transition55) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNode2, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch7, true);
            return;
        } else if (message == transition40) {
            // Removal while parked. The spot is released before the car is removed from the
            // network.
            enterStateViaTransition(Car_xjal.atSideStop, message, true);
            String removeFromNetwork = (String) payload;
            // Needs currentSpot from an earlier side stop entry. Exit and reset both run before the
            // reference is dropped.
            this.currentSpot.onExit();
            this.currentSpot.onReset();
            this.currentSpot = null;
            enterState(Car_xjal.removedFromNetworkOk, true);
            return;
        } else if (message == transition48) {
            enterStateViaTransition(Car_xjal.unableToReserveParkingPlace, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch8, true);
            return;
        } else if (message == transition47) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNodeInLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch8, true);
            return;
        } else if (message == transition13) {
            enterStateViaTransition(Car_xjal.movingInLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch8, true);
            return;
        } else if (message == transition11) {
            // Target stop line reached while moving in lane.
            enterStateViaTransition(Car_xjal.moving, message, true);
            enterState(Car_xjal.atTargetStopLineInLane, true);
            return;
        } else if (message == transition42) {
            enterStateViaTransition(Car_xjal.moving, message, true);
            enterState(Car_xjal.beforeTargetStopLineInLane, true);
            return;
        } else if (message == transition64) {
            enterStateViaTransition(Car_xjal.atTargetStopLineChangingLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch14, true);
            return;
        } else if (message == transition67) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNodeChangingLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch14, true);
            return;
        } else if (message == transition63) {
            enterStateViaTransition(Car_xjal.onLaneChangingTrajectory, message, true);
            enterState(Car_xjal.beforeTargetStopLineChangingLane, true);
            return;
        } else if (message == transition65) {
            enterStateViaTransition(Car_xjal.beforeTargetStopLineChangingLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.exitEvent = roadTag;
            this.routeRequest = computeRouteToDestination(roadTag);
            enterState(Car_xjal.branch14, true);
            return;
        } else if (message == transition53) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNode1, message, true);
            RoadTag path = (RoadTag) payload;
            this.exitEvent = path;
            this.routeRequest = computeRouteToDestination(path);
            enterState(Car_xjal.branch6, true);
            return;
        } else if (message == transition60) {
            enterStateViaTransition(Car_xjal.atSourceNode, message, true);
            enterState(Car_xjal.removedFromNetworkOk, true);
            return;
        } else {
            super.executeActionOf(message, payload);
            return;
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean testMessageOf(TransitionMessage message, Object payload) {
        // RoadMarker and RoadTag payloads pass whenever the type fits. String payloads must equal
        // the fixed texts fired by this class. Transitions 24, 25, 1, 23, 6 and 7 call equals on
        // the payload without a type check, so they need a non-null payload.
        if (message == transition16) {
            if (!(payload instanceof RoadMarker))
                return false;
            RoadMarker bus = (RoadMarker) payload;
            return true;
        } else if (message == transition28) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag car = (RoadTag) payload;
            return true;
        } else if (message == transition43) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("REMOVE_FROM_NETWORK");
        } else if (message == transition8) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("EXITED_GUIDELINE");
        } else if (message == transition14) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("REMOVE_FROM_NETWORK");
        } else if (message == transition56) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition41) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition51) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition4) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("EXITED_GUIDELINE");
        } else if (message == transition24) {
            return payload.equals("LANE_CHANGING_STARTED");
        } else if (message == transition25) {
            return payload.equals("LANE_CHANGING_FINISHED");
        } else if (message == transition61) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("TARGET_STOP_LINE_REACHED");
        } else if (message == transition1) {
            return payload.equals("TARGET_ROUTING_CONTROL_POINT_REACHED");
        } else if (message == transition23) {
            return payload.equals("GUIDELINE_APPROACH_SEGMENT_END_REACHED");
        } else if (message == transition6) {
            return payload.equals("APPROACH_SEGMENT_END_REACHED");
        } else if (message == transition31) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition7) {
            return payload.equals("LEAVING_SEGMENT_END_REACHED");
        } else if (message == transition55) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition40) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("REMOVE_FROM_NETWORK");
        } else if (message == transition48) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition47) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition13) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition11) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("TARGET_STOP_LINE_REACHED");
        } else if (message == transition42) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("STOPPED_BEFORE_TARGET_STOP_LINE");
        } else if (message == transition64) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition67) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition63) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("STOPPED_BEFORE_TARGET_STOP_LINE");
        } else if (message == transition65) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition53) {
            if (!(payload instanceof RoadTag))
                return false;
            RoadTag roadTag = (RoadTag) payload;
            return true;
        } else if (message == transition60) {
            if (!(payload instanceof String))
                return false;
            return payload.equals("REMOVE_FROM_NETWORK");
        } else {
            return super.testMessageOf(message, payload);
        }
    }

    // Advances speed and distance to the current time assuming constant acceleration.
    void updateMotion() {
        // Model time is read once, so every value below refers to the same instant.
        double time = time();
        // Returns when there is no routeFollower or segment, or when simulated time has not clearly
        // advanced. Repeated calls at one instant therefore integrate nothing.
        if (routeFollower == null || currentSegment == null || !timeComparator.isClearlyGreater(time, lastUpdateTime)) {
            return;
        }
        // Elapsed time in seconds. With speed 10, acceleration 2 and 3 s passed, delta2 is 6, dist
        // (10 + 3) × 3 = 39, and speed becomes 16.
        double passed = (time - lastUpdateTime) / second();
        double delta2 = acceleration * passed;
        double dist = (speed + 0.5 * delta2) * passed;
        // The odometer, segmentDistance and passedDistance all grow by the same distance.
        odometer += dist;
        lastUpdateTime = time;
        speed += delta2;
        segmentDistance += dist;
        passedDistance += dist;
        // Both lookups use segmentDistance after it has been advanced.
        currentPosition = currentSegment.pointAtDistance(segmentDistance);
        currentZ = currentSegment.interpolateAt(segmentDistance);
        // If the car has just stopped, this zeroes speed and acceleration and drops pending
        // events.
        updateStoppedState();
    }

    Vec2D currentPosition() {
        updateMotion();
        // Before any position has been set, the origin is returned.
        if (currentPosition != null) {
            return currentPosition;
        }
        return new Vec2D(0.0D, 0.0D);
    }

    double currentSpeed() {
        // Speed is brought up to the current time before it is returned.
        updateMotion();
        return speed;
    }

    double currentDistance() {
        updateMotion();
        return segmentDistance;
    }

    // Schedules the nearest stop, segment end or control point event if it is due within 0.3 s.
    private void scheduleNextEvent() {
        // Without a segment there is nothing to reach, and no event is scheduled.
        if (currentSegment == null) {
            return;
        }
        // Can be negative once segmentDistance overshoots the length. The clamp below turns that
        // into zero.
        double remainingLength = currentSegment.getLength() - segmentDistance;
        // Positive infinity means that no control point lies ahead on this segment.
        double distance2controlPoint = Double.POSITIVE_INFINITY;
        IdentifiedPoint nearestControlPoint = null;
        Pair<IdentifiedPoint, Double> nearestCP = findNextControlPoint(segmentDistance);
        if (nearestCP != null) {
            nearestControlPoint = nearestCP.getFirst();
            distance2controlPoint = nearestCP.getSecond();
        }
        // The target distance is the nearer of segment end and next control point, never negative.
        double distance = Math.max(0d, Math.min(remainingLength, distance2controlPoint));
        double dt_segmentEnd = Double.POSITIVE_INFINITY;
        double dt_stop = Double.POSITIVE_INFINITY;
        // Constant acceleration solves s = v·t + a·t²/2, with delta = v² + 2·a·s. For example, v
        // 10, a 2 and s 24 give delta 196 and roots −2 and 2; the negative root is dropped, so dt
        // is 2 s (times second()).
        if (!accelerationComparator.approxEquals(acceleration, 0.0D)) {
            double delta = speed * speed + 2.0D * acceleration * distance;
            if (accelerationComparator.isGreaterOrEqual(delta, 0.0D)) {
                double sqrtDelta = 0d;
                if (delta > 0) {
                    sqrtDelta = Math.sqrt(delta);
                }
                double time1 = second() * (-sqrtDelta + speed) / acceleration;
                double time2 = second() * (sqrtDelta + -speed) / acceleration;
                if (timeComparator.isClearlyLess(time1, 0.0D)) {
                    time1 = Double.POSITIVE_INFINITY;
                }

                if (timeComparator.isClearlyLess(time2, 0.0D)) {
                    time2 = Double.POSITIVE_INFINITY;
                }
                dt_segmentEnd = Math.min(time1, time2);
            } else if (accelerationComparator.isClearlyLess(acceleration, 0.0D)) {
                // delta is negative only while braking, when the car stops before the distance. It
                // stops after v/|a|; for example, v 6 and a −2 give 3 s.
                dt_stop = second() * Math.max(0.0D, speed / Math.abs(acceleration));
            }
        } else if (comparator.isClearlyGreater(speed, 0.0D)) {
            // At constant speed the time is distance over speed. With zero speed and acceleration
            // both times stay infinite and nothing is scheduled.
            dt_segmentEnd = second() * distance / speed;
        }
        double dt = Math.min(dt_stop, dt_segmentEnd);
        // Only events due within 0.3 s are scheduled. Later ones are left to the next
        // rescheduleEvents call.
        if (timeComparator.isLessOrEqual(dt, second() * 0.3)) {
            // The stop comes before the segment end, so a stop event is scheduled; a dt within
            // tolerance of 0 becomes exactly 0.
            if (timeComparator.isClearlyLess(dt_stop, dt_segmentEnd)) {
                if (timeComparator.approxEquals(dt_stop, 0.0D)) {
                    dt_stop = 0.0D;
                }
                clearPendingEvents();
                stopEvent = create_StopEvent_absoluteTime_xjal(time() + dt_stop);
            } else if (timeComparator.isLessOrEqual(dt_segmentEnd, dt_stop)) {
                if (timeComparator.approxEquals(dt_segmentEnd, 0.0D)) {
                    dt_segmentEnd = 0.0D;
                }
                clearPendingEvents();
                // Segment end first gives a plain SegmentEndEvent, and a control point first gives
                // a callback event. Both at once give one SegmentEndEvent that carries the point,
                // so the point is processed before the car leaves.
                if (distanceComparator.isClearlyLess(remainingLength, distance2controlPoint)) {
                    segmentEndEvent = create_SegmentEndEvent_absoluteTime_xjal(time() + dt_segmentEnd, false, null);
                } else if (distanceComparator.isClearlyLess(distance2controlPoint, remainingLength)) {
                    controlPointEvent = create_CallbackControlPointEvent_absoluteTime_xjal(time() + dt_segmentEnd, nearestControlPoint);
                } else if (distanceComparator.approxEquals(distance2controlPoint, remainingLength)) {
                    segmentEndEvent = create_SegmentEndEvent_absoluteTime_xjal(time() + dt_segmentEnd, true, nearestControlPoint);
                }
            }
        }
    }

    /**
     * reset cancels each pending event, and nulling the field means a later clear does not touch
     * it again.
     */
    private void clearPendingEvents() {

        if (stopEvent != null) {
            stopEvent.reset();
            stopEvent = null;
        }

        if (segmentEndEvent != null) {
            segmentEndEvent.reset();
            segmentEndEvent = null;
        }

        if (controlPointEvent != null) {
            controlPointEvent.reset();
            controlPointEvent = null;
        }

    }

    /**
     * Update acceleration value.
     */
    private void computeSpeedConstraints() {
        // The interval starts as [maxDeceleration, maxAccel]. addBelow and addGap narrow it, and
        // findNearestFree later picks the allowed acceleration closest to the speed-limit target.
        IntervalList intervals = new IntervalList();
        intervals.addInterval(maxDeceleration, maxAccel);
        if (blockingCar != null && !ignoredCars.contains(blockingCar)) {
            // The gap to keep is half the car length at standstill, otherwise the stopping
            // distance for the closing speed. For example, 10 m to spare reads 30 km/h from the
            // table; at 40 km/h the −10 km/h difference gives 0.7 of maxDeceleration.
            double d = comparator.approxEquals(currentSpeed(), 0.0) ? getHalfLength() : getStoppingDistance(currentSpeed() - blockingCar.currentSpeed());
            // The constraint is recorded in blockingCarConstraint. POSITIVE_INFINITY in the else branch
            // means no car blocks this one.
            double constraint = toAcceleration(Math.min(getMaxSpeed(), speedKph(blockingDistance - d)) - currentSpeed());
            intervals.addBelow(constraint);
            blockingCarConstraint = constraint;
        }
        else {
            blockingCarConstraint = Double.POSITIVE_INFINITY;
        }
        // Crossing cars count only when the other car has the higher priority value, has not
        // picked this car as its leader, and is within stopping distance plus car length. Each
        // adds a forbidden band of accelerations.
        for (Progress progress : neighbours) {
            if (!ignoredCars.contains(progress.getCar())
                    && progress.getOwnPriority() < progress.getOtherPriority()
                    && progress.getCar().getLeaderCandidate() != this
                    && distanceComparator.isClearlyLess(progress.getDistance(), getStoppingDistance(currentSpeed()) + getLengthMeters())) {
                applyNeighbourConstraint(progress, intervals);
            }
        }

        // Merge followers are filtered the same way and also skip blockingCar, which already has
        // its own bound.
        for (Progress progress : followers) {
            if (!ignoredCars.contains(progress.getCar())
                    && progress.getOwnPriority() < progress.getOtherPriority()
                    && distanceComparator.isClearlyLess(progress.getDistance(), getStoppingDistance(currentSpeed()) + getLengthMeters())
                    && progress.getCar().getLeaderCandidate() != this
                    && progress.getCar() != blockingCar) {
                applyNeighbourConstraint(progress, intervals);
            }
        }

        // The stop bound uses lengthRemaining, so the car brakes to be at rest before the stop
        // offset.
        if (nextStop != null) {
            double d = comparator.approxEquals(currentSpeed(), 0.0) ? getHalfLength() : getStoppingDistance(currentSpeed());
            double constraint = toAcceleration(Math.min(getMaxSpeed(), speedKph(lengthRemaining - d)) - currentSpeed());
            intervals.addBelow(constraint);
            stopConstraint = constraint;
        }
        else {
            stopConstraint = Double.POSITIVE_INFINITY;
        }

        // The value from getLength is used as a speed here and is the floor of the target speed.
        // The stopping distance covers only the speed above it.
        if (blockingPoint != null) {
            double d = getStoppingDistance(currentSpeed() - blockingPoint.getLength());
            double constraint = toAcceleration(Math.min(getMaxSpeed(), Math.max(blockingPoint.getLength(), speedKph(blockingPointDistance - d))) - currentSpeed());
            intervals.addBelow(constraint);
            blockingPointConstraint = constraint;
        }
        else {
            blockingPointConstraint = Double.POSITIVE_INFINITY;
        }

        if (firstBlocking != null) {
            double d = getStoppingDistance(currentSpeed() - firstBlocking.getLength());
            double constraint = toAcceleration(Math.min(getMaxSpeed(), Math.max(firstBlocking.getLength(), speedKph(firstBlockingDistance - d))) - currentSpeed());
            intervals.addBelow(constraint);
            firstBlockingConstraint = constraint;
        }
        else {
            firstBlockingConstraint = Double.POSITIVE_INFINITY;
        }
        // The node bound keeps the car able to stop before the point where a mandatory lane change
        // must be done.
        if (distanceToNode < Double.POSITIVE_INFINITY) {
            double d = getStoppingDistance(currentSpeed());
            // extraNodeDistance is added to the distance left before the node. A negative result is
            // clamped to zero speed.
            double min = Math.min(getMaxSpeed(), Math.max(0.0, speedKph(distanceToNode - d + extraNodeDistance)));
            if (control.isStateActive(changingLane)) {
                min = Math.max(toInternalSpeed(10.0, SpeedUnits.KPH), min);
            }
            double constraint = toAcceleration(min - currentSpeed());
            // isMerging switches on once, when both the current and target speed fall below 5
            // km/h. mergeStartTime then holds the model time at which that happened.
            if (comparator.isClearlyLess(currentSpeed(), toInternalSpeed(5.0, SpeedUnits.KPH)) && comparator.isClearlyLess(min, toInternalSpeed(5.0, SpeedUnits.KPH)) && !isMerging) {
                isMerging = true;
                mergeStartTime = time();
            }
            intervals.addBelow(constraint);
            nodeConstraint = constraint;
        }
        else {
            isMerging = false;
            // -1 marks mergeStartTime as unset while no node constraint is active.
            mergeStartTime = -1.0;
            nodeConstraint = Double.POSITIVE_INFINITY;
        }
        // The limits are recorded as they are at this call.
        lastGiveWaySpeedLimit = giveWaySpeedLimit;
        lastControlPointSpeedLimit = controlPointSpeedLimit;
        lastTransparencySpeedLimit = transparencySpeedLimit;
        lastSignSpeedLimit = signSpeedLimit;
        // The lowest of the give-way, sign, control point, transparency and preferred speeds sets
        // the wanted acceleration. For example, a 50 km/h limit at 60 km/h gives −10 km/h, and 0.7
        // of maxDeceleration, that is 2.8 m/s² of braking at the default 4.
        double constraint = toAcceleration(Math.min(Math.min(Math.min(Math.min(giveWaySpeedLimit, signSpeedLimit), controlPointSpeedLimit), transparencySpeedLimit), getMaxSpeed()) - currentSpeed());
        // The nearest allowed value is clamped to [maxDeceleration, maxAccel].
        double limit = limit(maxDeceleration, intervals.findNearestFree(constraint), maxAccel);
        // updateMotion runs before the new acceleration is stored, so it still works with the
        // previous value. Events are rescheduled only once the new value is in place.
        updateMotion();
        acceleration = limit;
        rescheduleEvents();
    }

    /**
     * Converts a speed difference into an acceleration bounded by the car's braking and acceleration limits.
     */
    private double toAcceleration(double speedDifference) {
        // A negative speed difference scales the braking bound and any other difference scales the
        // acceleration bound. The difference is passed to lookupAcceleration in km/h.
        return (speedDifference < 0.0 ? maxDeceleration : maxAccel) * lookupAcceleration(fromInternalSpeed(speedDifference, SpeedUnits.KPH));
    }

    /**
     * The car's maximum speed is its preferred speed.
     */
    double getMaxSpeed() {
        return preferredSpeed;
    }

    /**
     * Calculate bounding conditions on acceleration based on the state of moving neighbouring vehicle.
     */
    private void applyNeighbourConstraint(Progress progress, IntervalList intervals) {
        double ownDistance = progress.getDistance();
        // A conflict point already at or behind the car matters only while it is leaving a side
        // stop.
        if (distanceComparator.isClearlyGreater(ownDistance, 0.0) || control.isStateActive(leavingSideStop)) {
            // The other car occupies [start, end] around its distance to the point, one
            // half-length either side.
            double start = progress.getOtherDistance() - progress.getCar().getHalfLength();
            double end = progress.getOtherDistance() + progress.getCar().getHalfLength();
            double otherAccel = progress.getCar().getCurrentAcceleration();
            double otherSpeed = progress.getCar().currentSpeed();
            double timeToStart = Double.NaN;
            if (accelerationComparator.approxEquals(otherAccel, 0.0)) {
                // At constant speed the time is linear. For example, start 40 at speed 10 gives timeToStart
                // = 4. With zero speed as well, the division yields an infinity or NaN.
                timeToStart = start / otherSpeed;
            }
            else if (comparator.approxEquals(otherSpeed, 0.0) && accelerationComparator.isLessOrEqual(otherAccel, 0.0)) {
                if (start > 0.0) {
                    timeToStart = Double.POSITIVE_INFINITY;
                }
            }
            else {
                // Solves a·t² + 2v·t − 2s = 0, which is s = v·t + a·t²/2. For example, a 2, v 0
                // and start 9 give t = 3.
                timeToStart = solveQuadratic(otherAccel, 2.0 * otherSpeed, -2.0 * start);
            }
            double timeToEnd = Double.NaN;
            if (accelerationComparator.approxEquals(otherAccel, 0.0)) {
                timeToEnd = end / otherSpeed;
            }
            else if (comparator.approxEquals(otherSpeed, 0.0) && accelerationComparator.isLessOrEqual(otherAccel, 0.0)) {
                if (end > 0.0) {
                    timeToEnd = Double.POSITIVE_INFINITY;
                }
            }
            else {
                timeToEnd = solveQuadratic(otherAccel, 2.0 * otherSpeed, -2.0 * end);
            }
            // A stopped other car with undefined or out-of-range times that is not past the point
            // adds no constraint.
            if (accelerationComparator.isLessOrEqual(otherAccel, 0.0) && comparator.approxEquals(otherSpeed, 0.0) && (Double.isNaN(timeToStart) || timeComparator.isClearlyGreater(timeToStart, 1.0 / timeComparator.getEpsilon()) || timeComparator.isClearlyLess(timeToStart, -1.0 / timeComparator.getEpsilon())) && (Double.isNaN(timeToEnd) || timeComparator.isClearlyGreater(timeToEnd, 1.0 / timeComparator.getEpsilon()) || timeComparator.isClearlyLess(timeToEnd, -1.0 / timeComparator.getEpsilon())) && distanceComparator.isGreaterOrEqual(progress.getOtherDistance(), 0.0)) {
                return;
            }
            // coveredAtStartTime and coveredAtEndTime are the distances covered at timeToStart and
            // timeToEnd. If both lie entirely before start or after end, the roots do not describe
            // the occupied zone and nothing is added.
            double coveredAtStartTime = otherSpeed * timeToStart + otherAccel * timeToStart * timeToStart / 2.0;
            double coveredAtEndTime = otherSpeed * timeToEnd + otherAccel * timeToEnd * timeToEnd / 2.0;
            if (distanceComparator.isClearlyLess(coveredAtStartTime, start) && distanceComparator.isClearlyLess(coveredAtEndTime, start)) {
                return;
            }
            if (distanceComparator.isClearlyGreater(coveredAtStartTime, end) && distanceComparator.isClearlyGreater(coveredAtEndTime, end)) {
                return;
            }
            // Entry into the zone too far in the future adds no constraint.
            if (distanceComparator.isClearlyGreater(timeToStart, 1.0 / distanceComparator.getEpsilon())) {
                return;
            }
            // With neither time defined there is no window to avoid.
            if (Double.isNaN(timeToStart) && Double.isNaN(timeToEnd)) {
                return;
            }
            double ownSpeed = currentSpeed();
            double gapFrom = Double.NaN;
            double gapTo = Double.NaN;
            // Equal times give no window, so both bounds stay NaN and the gap opens to the whole
            // line.
            if (!timeComparator.approxEquals(timeToStart, timeToEnd)) {
                if (timeComparator.isClearlyGreater(timeToEnd, 0.0)) {
                    // This is the acceleration that brings this car over ownDistance − halfLength exactly
                    // when the other car clears end, from s = v·t + a·t²/2. For example, ownDistance 30,
                    // half length 2, speed 10 and timeToEnd 2 give (56 − 40)/4 = 4.
                    gapFrom = (2.0 * (ownDistance - getHalfLength()) - 2.0 * ownSpeed * timeToEnd) / (timeToEnd * timeToEnd);
                }
                if (timeComparator.isClearlyGreater(timeToStart, 0.0)) {
                    // This is the acceleration that brings this car past ownDistance + halfLength exactly
                    // when the other car reaches start.
                    gapTo = (2.0 * (ownDistance + getHalfLength()) - 2.0 * ownSpeed * timeToStart) / (timeToStart * timeToStart);
                }
            }
            if (Double.isNaN(gapFrom)) {
                gapFrom = Double.NEGATIVE_INFINITY;
            }
            if (Double.isNaN(gapTo)) {
                gapTo = Double.POSITIVE_INFINITY;
            }
            // Accelerations between gapFrom and gapTo would put both cars in the zone together. A bound
            // left as NaN opens the gap to the matching infinity.
            intervals.addGap(gapFrom, gapTo);
        }
    }

    /**
     * Returns a root of a * t^2 + b * t + c = 0, or NaN when there is no real root.
     */
    private double solveQuadratic(double a, double b, double c) {
        double discriminant = sqr(b) - 4.0 * a * c;
        if (comparator.isClearlyGreater(discriminant, 0.0)) {
            // Only the root with +√ is returned. For example, a=1, b=2, c=−3 gives discriminant
            // 16 and root 1.
            return (-b + Math.sqrt(discriminant)) / (2.0 * a);
        }
        // A double root is returned when the discriminant is about 0.
        if (comparator.approxEquals(discriminant, 0.0)) {
            return -1.0 * b / (2.0 * a);
        }
        // A negative discriminant means no real time solves the equation.
        return Double.NaN;
    }

    /**
     * Returns the live trajectory itself, not a copy.
     */
    Trajectory getCurrentPath() {
        return routeFollower;
    }

    /**
     * Extends the route cursor with the graph arcs ahead of the car.
     */
    private void updateRouteArcs() {
        // The cursor is extended only while no destination has been appended and the part ahead of
        // segmentDistance is shorter than the lookahead.
        if (!changingFlag && distanceComparator.isClearlyLess(this.routeFollower.getLength() - segmentDistance, computeMinimumDistance())) {
            // Becomes true when no suitable outgoing arc exists, which ends the extension for this
            // call.
            boolean consumed = false;
            while (!consumed && distanceComparator.isClearlyLess(this.routeFollower.getLength() - segmentDistance, computeMinimumDistance()) && trajectoryEndNode.getArcsOut().size() > 0) {
                Graph.Arc arcOut = null;
                Graph.Arc arc = null;
                // The route arc to follow, if the path still has one at trajectoryArcIndex.
                if (routePath != null && trajectoryArcIndex < routePath.arcCount()) {
                    arc = routePath.getArcs().get(trajectoryArcIndex);
                }
                // A single outgoing arc is taken regardless of the route.
                if (trajectoryEndNode.getArcsOut().size() == 1) {
                    arcOut = trajectoryEndNode.getArcsOut().get(0);
                }
                else if (arc != null) {
                    List list = new ArrayList<>();
                    // This looks one route arc further ahead. The bound guarantees trajectoryArcIndex + 1
                    // exists and is not the last arc.
                    if (trajectoryEndNode.getArcsOut().size() > 1 && trajectoryArcIndex < routePath.getArcs().size() - 2) {
                        Graph.Arc arc1 = routePath.getArcs().get(trajectoryArcIndex + 1);
                        if (((RoadSegment) arc1.getValue()).getNode() != null) {
                            double segmentLength = ((RoadSegment) arc1.getValue()).getEndOffset() - ((RoadSegment) arc1.getValue()).getStartOffset();
                            // A mandatory change only counts if the next segment is longer than one
                            // safe gap at 60 km/h per lane to cross.
                            double safeGap = getSafeGap(toInternalSpeed(60.0, SpeedUnits.KPH));
                            for (RoadNode roadNode : ((LogicalRoadGraphNode) arc1.getSource().getValue()).getEdges()) {
                                Guideline physicalArc = roadNetworkDescriptor.getPhysicalGraph().getNode(roadNode).getArcsOut().get(0)
                                        .getValue();
                                LogicalRoadGraphNode destNode = (LogicalRoadGraphNode) arc1.getDest().getValue();
                                LaneChange laneChange = ((RoadSegment) arc1.getValue()).getNode().findSegmentOnGroup(destNode, physicalArc, 0.0);
                                double lanesToCross = Math.min(Math.abs(destNode.getFirstLaneIndex() - physicalArc.getLaneNumber()), Math.abs(destNode.getLastLaneIndex() - physicalArc.getLaneNumber()));
                                if (laneChange != null && (!laneChange.isLaneChanging() || distanceComparator.isClearlyGreater(segmentLength, lanesToCross * safeGap))) {
                                    for (Graph.Arc candidate : trajectoryEndNode.getArcsOut()) {
                                        if (candidate.getDest().getValue() == roadNode && !list.contains(candidate)) {
                                            list.add(candidate);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Fallback: outgoing arcs whose destination belongs to the route arc's
                    // destination logical node.
                    if (list.size() == 0) {
                        for (Graph.Arc arcOut1 : trajectoryEndNode.getArcsOut()) {
                            if (((LogicalRoadGraphNode) arc.getDest().getValue()).getEdges().contains(arcOut1.getDest().getValue())
                                    && !list.contains(arcOut1)) {
                                list.add(arcOut1);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        // One candidate is drawn at random with uniform_discr, so cars with the
                        // same route may use different lanes.
                        arcOut = (Graph.Arc) list.get(uniform_discr(list.size() - 1));
                    }
                }
                // Without a chosen arc, for example at a branching node with no route arc, the
                // extension stops.
                if (arcOut != null) {
                    this.routeFollower.appendGuideline((Guideline) arcOut.getValue(), roadNetworkDescriptor);
                    trajectoryEndNode = arcOut.getDest();
                    // trajectoryArcIndex advances by one route arc per physical arc added.
                    trajectoryArcIndex++;
                }
                else {
                    consumed = true;
                }
            }
        }
        // A destination control point on the trajectory ends it there. The trajectory runs up to
        // the target offset, the entry arc's first segment is appended, and changingFlag stops
        // further extension.
        if (approachLink != null && approachLink instanceof DestinationControlPoint && !control.isStateActive(movingToSideStopInLane)
                && !control.isStateActive(approachingSideStop)) {
            DestinationControlPoint destinationControlPoint = (DestinationControlPoint) approachLink;
            if (this.routeFollower.getArcs().contains(destinationControlPoint.getTarget().arc)) {
                this.routeFollower.addArcUntil(destinationControlPoint.getTarget().arc, destinationControlPoint.getTarget().offset, roadNetworkDescriptor);
                this.routeFollower.append(destinationControlPoint.getTarget().entryArc.getSegments().get(0));
                changingFlag = true;
            }
        }
    }

    /**
     * Two car lengths plus the table distance for the speed in km/h. A 5 m car at 20 km/h needs 10
     * + 15 = 25 m; at 0 km/h it needs 10 m.
     */
    double getSafeGap(double speed) {
        return 2.0 * getLengthMeters() + toInternalLength(lookupSpeed(fromInternalSpeed(speed, SpeedUnits.KPH)), LengthUnits.METER);
    }

    /**
     * Initiate the lane change operation.
     */
    private void startLaneChange(Guideline target) {
        if (isMerging) {
            isMerging = false;
            mergeStartTime = -1.0;
            extraNodeDistance = 0.0;
            changeTime = 10.0;
        }
        updateMotion();
        // The safe gap at the current speed sets how long the lane change curve is.
        double gap = getSafeGap(currentSpeed());
        // startChord covers the first half gap along the current segment, and endChord the second
        // half on the target lane, from targetOffset + gap/2 to targetOffset + gap. Their four
        // points are the Bézier control points.
        LineSegment startChord = currentSegment.subsegmentByDistance(currentDistance(), currentDistance() + 0.5 * gap);
        double axisOffset = currentLane.getAxisAbsOffset(currentSegment.getGuideline(), getGuidelinePosition());
        double targetOffset = currentLane.getGuidelineOffset(axisOffset, target);
        // The change starts only if more than one safe gap of the target lane remains after the
        // projected offset; otherwise nothing changes.
        if (distanceComparator.isClearlyGreater(target.getPolyline().getLength() - targetOffset, gap)) {
            clearPendingEvents();
            // Lane numbers are recorded for the onChangeLane report made when changingLane is
            // left.
            fromLaneIndex = currentSegment.getLaneIndex();
            routeEndIndex = target.getLaneNumber();
            LineSegment endChord = new LineSegment(target.getPolyline().pointAtLength(targetOffset + 0.5 * gap), target.getPolyline().pointAtLength(targetOffset + gap));
            Vec2D[] points = {startChord.getStart(), startChord.getEnd(), endChord.getStart(), endChord.getEnd()};
            Polyline polyline = new Polyline(CurveUtils.bezierPoints(points, 5));
            double endPosition = targetOffset + gap;
            // If the curve meets the target lane earlier, it is cut there and the gap is shortened
            // to where it meets.
            CarPositionState crossing = polyline.firstIntersectionInfo(target.getPolyline());
            if (crossing != null && distanceComparator.isClearlyLess(crossing.getDistance(), polyline.getLength())) {
                polyline = polyline.subPathByDistance(0.0, crossing.getDistance());
                gap = crossing.getOtherDistance() - targetOffset;
                endPosition = targetOffset + gap;
            }
            // laneChangeArc, changeEndPosition and changeLength let updateControlState map curve
            // positions onto the target lane.
            laneChangeArc = target;
            changeEndPosition = endPosition;
            changeLength = gap;
            GuidelineSegment endSegment = target.getSegments().get(target.getPolyline().pointAndSegmentAt(endPosition).getSecond());
            double endValue = endSegment.interpolateAt(endPosition - endSegment.getStartDistance());
            // A temporary guideline carries the curve. Its markup, lane index and direction come
            // from the current segment, and its end height comes from the target lane at the end
            // position.
            Guideline physicalArc = new Guideline(-1, polyline, getRoadAngle(), endValue, currentSegment.getMarkup(), currentSegment.getOffset() + currentDistance() * currentSegment.getWidth(), 1.0, currentSegment.isForward(), currentSegment.getLaneIndex());
            // Traffic stops within one gap ahead, on the current lane and on the target lane over
            // the change, are copied onto the curve at their projected points. Each stop line is
            // copied only once.
            Set set = new LinkedHashSet<>();
            for (Pair pair : currentGuideline.controlPointsBetween(getGuidelinePosition(), getGuidelinePosition() + gap)) {
                if (pair.getFirst() instanceof TrafficStop) {
                    TrafficStop trafficStop = (TrafficStop) pair.getFirst();
                    CarPositionState position = polyline.projectPoint(trafficStop);
                    if (position != null && !set.contains(trafficStop.getStopLine())) {
                        int i1 = (int) Math.floor(position.getSegmentPosition());
                        GuidelineSegment segment = physicalArc.getSegments().get(i1);
                        double speedLimit = Double.POSITIVE_INFINITY;
                        if (trafficStop.getStopLine().isSpeedLimitSign()) {
                            speedLimit = toInternalSpeed(trafficStop.getStopLine().getSpeedLimit(SpeedUnits.KPH), SpeedUnits.KPH);
                        }
                        TrafficStop stopCopy = new TrafficStop(position.getPoint(), segment, segment.getStart().distance(position.getPoint()), target.getLane(), trafficStop.getStopLine(), speedLimit, trafficStop.getSignal(),
                                roadNetworkDescriptor.getRoadNetwork().getLaneWidth());
                        segment.addControlPoint(stopCopy);
                        roadNetworkDescriptor.addTrafficStop(stopCopy);
                        set.add(trafficStop.getStopLine());
                    }
                }
            }
            for (Pair pair : target.controlPointsBetween(targetOffset, changeEndPosition)) {
                if (pair.getFirst() instanceof TrafficStop) {
                    TrafficStop trafficStop = (TrafficStop) pair.getFirst();
                    CarPositionState position = polyline.projectPoint(trafficStop);
                    if (position != null && !set.contains(trafficStop.getStopLine())) {
                        int i1 = (int) Math.floor(position.getSegmentPosition());
                        GuidelineSegment segment = physicalArc.getSegments().get(i1);
                        double speedLimit = Double.POSITIVE_INFINITY;
                        if (trafficStop.getStopLine().isSpeedLimitSign()) {
                            speedLimit = toInternalSpeed(trafficStop.getStopLine().getSpeedLimit(SpeedUnits.KPH), SpeedUnits.KPH);
                        }
                        TrafficStop stopCopy = new TrafficStop(position.getPoint(), segment, segment.getStart().distance(position.getPoint()), target.getLane(), trafficStop.getStopLine(), speedLimit, trafficStop.getSignal(),
                                roadNetworkDescriptor.getRoadNetwork().getLaneWidth());
                        segment.addControlPoint(stopCopy);
                        roadNetworkDescriptor.addTrafficStop(stopCopy);
                        set.add(trafficStop.getStopLine());
                    }
                }
            }
            // New route: the curve, then the target segment from the end offset as a partial
            // segment, then the rest of the target guideline.
            Trajectory movingPath = new Trajectory(physicalArc);
            Pair pair = target.getPolyline().pointAndSegmentAt(targetOffset + gap);
            GuidelineSegment targetSegment = target.getSegments().get((Integer) pair.getSecond());
            Double offsetInSegment = targetOffset + gap - targetSegment.getStartDistance();
            movingPath.append(new PartialGuidelineSegment(targetSegment, offsetInSegment.doubleValue()));
            for (int i1 = ((Integer) pair.getSecond()).intValue() + 1; i1 < target.getSegments().size(); i1++) {
                movingPath.append(target.getSegments().get(i1));
            }
            // The curve is linked between the current segment and the target segment.
            physicalArc.lastSegment().linkNext(targetSegment);
            physicalArc.firstSegment().linkPrevious(currentSegment);
            // The lane records the change so neighbour searches see the car on both lanes.
            currentLane.registerLaneChange(this, getCurrentEdge(), getGuidelinePosition(), target, gap);
            // The car leaves its old segment; enterFirstSegment registers it on the curve.
            currentSegment.removeCar(this);
            this.routeFollower = movingPath;
            // Without a route, trajectoryArcIndex is −1.
            trajectoryArcIndex = routePath == null ? -1 : Math.min(routePath.arcCount() - 1, routeArcIndex + 1);
            // Route building continues from the target guideline's destination node.
            trajectoryEndNode = roadNetworkDescriptor.getPhysicalGraph().getArc(target).getDest();
            changingFlag = false;
            // The curve's first segment is a full segment, so the car starts at its beginning.
            enterFirstSegment();
            // LANE_CHANGING_STARTED takes the statechart from inLane to changingLane.
            control.fireEvent("LANE_CHANGING_STARTED");
        }
    }

    /**
     * Position along the whole guideline: a segment starting at 40 with the car 7 m in gives 47.
     */
    double getGuidelinePosition() {
        return currentSegment.getStartDistance() + currentDistance();
    }

    /**
     * Verify the possibility to change lane.
     */
    @SuppressWarnings("unchecked")
    private boolean canChangeLane(Guideline arc) {
        // Without a lane or guideline, no change is possible.
        if (currentLane != null && currentSegment.getGuideline() != null) {
            double gap = getSafeGap(currentSpeed());
            double searchDistance = toInternalLength(250.0, LengthUnits.METER);
            // Neighbours are searched over searchDistance + gap and searchDistance, where searchDistance is 250 m.
            List list = currentLane.findNeighbourhoods(this, currentSegment.getGuideline(), getGuidelinePosition(), currentSegment.getSegmentIndex(), arc.getLaneNumber(), searchDistance + gap, searchDistance);
            // The previous neighbourhood list is emptied and then replaced.
            candidateSides.clear();
            candidateSides = list;
            if (list.size() > 0) {
                for (CarNeighborhood neighborhood : (List<CarNeighborhood>) list) {
                    // Checking a gap with checkSplit may make an overlapping neighbour yield as a
                    // side effect.
                    if (isGapAcceptable(neighborhood, true)) {
                        double axisOffset = currentLane.getAxisAbsOffset(currentSegment.getGuideline(), getGuidelinePosition());
                        double targetOffset = currentLane.getGuidelineOffset(axisOffset, arc);
                        if (distanceComparator.isClearlyGreater(arc.getPolyline().getLength() - targetOffset, gap)) {
                            return true;
                        }
                    }
                }
                // When every gap fails while merging, the car picks the neighbour that gives way.
                if (isMerging) {
                    updateLeaderCandidate(list);
                }
                return false;
            }
            // With no neighbours at all, only the remaining length of the target lane counts.
            double axisOffset = currentLane.getAxisAbsOffset(currentSegment.getGuideline(), getGuidelinePosition());
            double targetOffset = currentLane.getGuidelineOffset(axisOffset, arc);
            if (distanceComparator.isClearlyGreater(arc.getPolyline().getLength() - targetOffset, gap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the control state for vehicle based on the traffic situation.
     */
    private void updateControlState() {
        // One step of the five-call cycle that gates canChangeLaneTo.
        ++laneChangeLockCount;
        if (laneChangeLockCount == 5) {
            laneChangeLockCount = 0;
        }
        // Per-call results start empty, so stale values never survive to computeSpeedConstraints.
        leaderCandidate = null;
        distanceToNode = Double.POSITIVE_INFINITY;
        nextSign = null;
        if (control.isStateActive(movingInLane)) {
            // Bumper to bumper behind a moving car, lane signs are evaluated only when the counter
            // reaches 3, then it restarts from 0: one call in three while this lasts.
            if (isMoving() && blockingCar != null && comparator.isLessOrEqual(blockingDistance, getHalfLength()) && blockingCar.isMoving()) {
                ++blockCounter;
                if (blockCounter != 3) {
                    return;
                }
                blockCounter = 0;
            }
            // The routing descriptor gives the lane sign ahead and the number of lanes to cross.
            Pair pair = getRoutingDescriptor(currentSegment.getGuideline(), getGuidelinePosition());
            LaneChange laneSign = (LaneChange) pair.getFirst();
            int i1 = (Integer) pair.getSecond();
            nextSign = laneSign;
            if (laneSign != null) {
                // Distance to where the sign's lane group ends, or to the target stop line when
                // the car is already on the target lane.
                double signDistance = laneSign.getEndOffset() - getGuidelinePosition();
                if (currentLane == targetLane && laneGuide != null) {
                    signDistance = laneGuide.getStops().get(0).getStartDistance() - getGuidelinePosition();
                }
                double horizon = toInternalLength(180.0, LengthUnits.METER);
                if (laneSign.isLaneChanging()) {
                    // The horizon is 180 m. A mandatory sign extends it to a safe gap at 20 km/h
                    // or more for each lane to cross (i1 + 1), and horizonFactor scales it
                    // further.
                    horizon = Math.max(horizon, getSafeGap(Math.max(currentSpeed(), toInternalSpeed(20.0, SpeedUnits.KPH))) * Math.abs(i1 + 1));
                }
                // With horizon 180 m and horizonFactor 2, signs within 360 m are acted on.
                if (signDistance < horizon * horizonFactor) {
                    if (laneSign.isLaneChanging()) {
                        // One 20 km/h safe gap is kept per lane still to cross. A sign 200 m ahead
                        // with 2 lanes and a 25 m gap gives 150.
                        distanceToNode = Math.max(0.0, signDistance - getSafeGap(toInternalSpeed(20.0, SpeedUnits.KPH)) * Math.abs(i1));
                        if (Tolerances.isClearlyLess(getGuidelinePosition(), 2.0 * getLengthMeters())) {
                            distanceToNode = Math.max(2.0 * getLengthMeters(), distanceToNode);
                        }
                        // A mandatory change starts as soon as the gap check passes.
                        if (canChangeLane(laneSign.getDestLane())) {
                            startLaneChange(laneSign.getDestLane());
                            return;
                        }
                    }
                    else if (isFollowingCarInFront()) {
                        // A sign without a lane change in range: overtaking is tried only into
                        // lanes that keep the route without a further change.
                        tryChangeLane(true);
                        return;
                    }
                }
                else if (isFollowingCarInFront()) {
                    // Signs out of range allow any discretionary change.
                    tryChangeLane(false);
                    return;
                }
            }
            else if (isFollowingCarInFront()) {
                tryChangeLane(false);
                return;
            }
        }
        else if (control.isStateActive(changingLane)) {
            // Position on the target lane during a change: changeEndPosition − (changeLength −
            // curve position). End 80, length 30 and 10 m along the curve give 60.
            double arcPosition = changeEndPosition - (changeLength - getGuidelinePosition());
            Pair pair = getRoutingDescriptor(laneChangeArc, arcPosition);
            LaneChange laneSign = (LaneChange) pair.getFirst();
            int i1 = (Integer) pair.getSecond();
            nextSign = laneSign;
            if (laneSign != null) {
                double signDistance = laneSign.getEndOffset() - arcPosition;
                if (currentLane == targetLane && laneGuide != null) {
                    signDistance = laneGuide.getStops().get(0).getStartDistance() - arcPosition;
                }
                double horizon = toInternalLength(180.0, LengthUnits.METER);
                if (laneSign.isLaneChanging()) {
                    horizon = Math.max(horizon, getSafeGap(Math.max(currentSpeed(), toInternalSpeed(20.0, SpeedUnits.KPH))) * Math.abs(i1 + 1));
                }
                // During a change only mandatory signs in range set a node bound; no new change is
                // started.
                if (signDistance < horizon * horizonFactor && laneSign.isLaneChanging()) {
                    distanceToNode = Math.max(0.0, signDistance - getSafeGap(toInternalSpeed(20.0, SpeedUnits.KPH)) * Math.abs(i1));
                    if (Tolerances.isClearlyLess(arcPosition, 2.0 * getLengthMeters())) {
                        distanceToNode = Math.max(2.0 * getLengthMeters() * Math.abs(i1), distanceToNode);
                    }
                }
            }
        }
    }

    /**
     * The guideline of the segment the car is on.
     */
    Guideline getCurrentEdge() {
        return currentSegment.getGuideline();
    }

    private boolean canChangeLaneTo(Guideline targetEdge) {
        // Discretionary change test, only on the fifth call of the lock cycle.
        if (laneChangeLockCount != 0) return false;
        if (currentLane == null || currentSegment.getGuideline() == null) return false;

        // Neighbours are searched over 250 m plus one safe gap ahead and 250 m behind.
        double minSafeGap = getSafeGap(currentSpeed());
        double scanRange = toInternalLength(250.0, LengthUnits.METER);
        candidateSides = currentLane.findNeighbourhoods(this, currentSegment.getGuideline(), getGuidelinePosition(), currentSegment.getSegmentIndex(), targetEdge.getLaneNumber(), scanRange + minSafeGap, scanRange);
        double avgSpeed = 0.0;
        int carCount = 0;
        double closest = Double.POSITIVE_INFINITY;
        CarNeighborhood insertionSlot = null;

        for (CarNeighborhood candidate : candidateSides) {
            // Cars ahead in the target lane count unless they are more than one required distance
            // behind. closest takes only those strictly ahead.
            if (candidate.getAheadCar() != null && candidate.getDistanceToAhead() > -getRequiredDistance()) {
                if (candidate.getDistanceToAhead() > 0.0) {
                    closest = Math.min(closest, candidate.getDistanceToAhead());
                }
                avgSpeed += candidate.getAheadCar().currentSpeed();
                ++carCount;
            }
            // the slot the car would occupy: a car behind and a car ahead of the current position
            if (distanceComparator.isClearlyLess(candidate.getDistanceToBehind(), 0.0)
                    && distanceComparator.isClearlyGreater(candidate.getDistanceToAhead(), 0.0)) {
                insertionSlot = candidate;
            }
        }

        // The counted speeds are averaged, with positive infinity given for the case of no counted
        // car.
        avgSpeed = xidz(avgSpeed, carCount, Double.POSITIVE_INFINITY);
        // Worth it only when more than 10 km/h below the preferred speed, with the nearest car
        // ahead in the other lane over two required distances away, and either over five away or
        // on average at least 10 km/h faster.
        if (currentSpeed() < getMaxSpeed() - toInternalSpeed(10.0, SpeedUnits.KPH) && closest > getRequiredDistance() * 2.0
                && (closest > getRequiredDistance() * 5.0 || avgSpeed >= currentSpeed() + toInternalSpeed(10.0, SpeedUnits.KPH))) {
            if (insertionSlot == null) return false;
            if (!isGapAcceptable(insertionSlot, false)) return false;

            double currentProgress = currentLane.getAxisAbsOffset(currentSegment.getGuideline(), getGuidelinePosition());
            double distanceToGoal = currentLane.getGuidelineOffset(currentProgress, targetEdge);
            if (!distanceComparator.isClearlyGreater(targetEdge.getPolyline().getLength() - distanceToGoal, minSafeGap)) return false;

            // On the target lane, the stop line group must still be more than one safe gap ahead.
            if (currentLane == targetLane) {
                return laneGuide != null && Tolerances.isClearlyGreater(laneGuide.getStops().get(0).getStartDistance() - getGuidelinePosition(), minSafeGap);
            }
            return true;
        }
        return false;
    }

    /**
     * For example, 5 m long, minGap 2, headway 1 and speed 10 give 17.
     */
    private double getHeadwaySpacing(double speed) {
        return getLengthMeters() + minGap + timeHeadway * speed;
    }

    double getLengthMeters() {
        return length;
    }

    /**
     * Following means a slower car ahead within stopping distance at maximum speed, while this car
     * is also below maximum and the car ahead is not itself changing lane.
     */
    private boolean isFollowingCarInFront() {
        if (blockingCar != null && blockingCar.currentSpeed() < getMaxSpeed() && currentSpeed() < getMaxSpeed() && blockingDistance <= getStoppingDistance(getMaxSpeed())) {
            return !blockingCar.isChangingLane();
        } else {
            return false;
        }
    }

    /**
     * A merging point at the segment start is registered with the network and remembered, so it
     * can be removed when the change ends.
     */
    private void enterRoutingLane(GuidelineSegment segment, GuidelineSegment segment2, double targetLaneIndex) {
        MergingControlPoint laneEndpoint = new MergingControlPoint(
                segment.getStart(),
                segment2, targetLaneIndex, segment,
                toInternalLength(1.9, LengthUnits.METER),
                toInternalLength(100.0, LengthUnits.METER),
                this,
                roadNetworkDescriptor.getRoadNetwork().getDrivingDirection() == ROAD_RIGHT_HAND);

        laneChangeMovement = laneEndpoint;
        roadNetworkDescriptor.addLaneEndpoint(laneEndpoint);
    }

    /**
     * Distance needed to stop relative to a car moving slower by speedDifference; a negative
     * difference is clamped to 0. The reaction terms use this car's own speed, and only the
     * braking term uses the difference, at 80% of maximum deceleration. Example: length 5, minGap
     * 2, timeHeadway 1, current speed 10, difference 4, deceleration 5 gives decelTime 1 and 5 + 6
     * + 2 + 10 + 2 = 25.
     */
    private double getStoppingDistance(double speedDifference) {
        speedDifference = Math.max(0.0, speedDifference);
        double decelTime = speedDifference / (0.8 * Math.abs(maxDeceleration));
        return getLengthMeters() + currentSpeed() * 2.0 * 0.3 + minGap + timeHeadway * currentSpeed() + speedDifference * decelTime / 2.0;
    }

    private boolean isGapAcceptable(CarNeighborhood neighborhood, boolean checkSplit) {
        double behindMinSafeDistance = getRequiredDistance();
        // With a car behind, the gap it needs is its own stopping distance for the closing speed
        // when it is faster, otherwise 0.
        if (neighborhood.getBehindCar() != null) {
            behindMinSafeDistance = comparator.isClearlyGreater(neighborhood.getBehindCar().currentSpeed(), currentSpeed()) ? neighborhood.getBehindCar().getStoppingDistance(neighborhood.getBehindCar().currentSpeed() - currentSpeed()) : 0.0;
        }

        double aheadMinSafeDistance = getRequiredDistance();
        // Without checkSplit the required distance ahead is enough. With it, the stopping distance
        // for the closing speed minus minGap is used.
        if (checkSplit && neighborhood.getAheadCar() != null) {
            Car_xjal aheadCar = neighborhood.getAheadCar();
            aheadMinSafeDistance = getStoppingDistance(currentSpeed() - aheadCar.currentSpeed()) - minGap;

            double overlapBefore = neighborhood.getDistanceToAhead();
            // Side-by-side overlap with the car ahead: 2 m ahead with both cars 5 m long gives
            // min(7, 5) − 2 = 3, so they overlap; 6 m ahead gives −1.
            double overlapAfter = Math.min(overlapBefore + aheadCar.getLengthMeters(), getLengthMeters()) - Math.max(overlapBefore, 0.0);

            // the car ahead overlaps this car side by side
            if (overlapAfter > 0.0) {
                leaderCandidate = aheadCar;
                if (leaderCandidate.getBlockingCar() == this && !leaderCandidate.isBeingNosed()
                    && getLaneIndex() < leaderCandidate.getLaneIndex() && !leaderCandidate.isChangingLane()
                    && leaderCandidate.isJumping() && leaderCandidate.getCurrentEdge().getLane() != null) {
                    // Side effect of the check. When the overlapping car already leads this one
                    // and can yield, it yields to this car. Close to the node, a third
                    // of this car's length is added to extraNodeDistance.
                    leaderCandidate.yieldTo(this);
                    if (Tolerances.isLessOrEqual(distanceToNode, getRequiredDistance())) {
                        extraNodeDistance += getLengthMeters() * 0.3333333333333333;
                    }
                }
            }
        }

        // Behind distances are negative. For example, behind −30, ahead 25 and both minima 22
        // pass.
        return distanceComparator.isLessOrEqual(neighborhood.getDistanceToBehind(), -behindMinSafeDistance)
                && distanceComparator.isGreaterOrEqual(neighborhood.getDistanceToAhead(), aheadMinSafeDistance);
    }

    /**
     * Per-update driver in a fixed order: obstacles, then lane decisions that may start a change
     * and set distanceToNode, then acceleration, then stop and resume detection.
     */
    void updateRoadPosition() {
        if (control.isStateActive(atRoadMarkup)) {
            findNearestObstacle();
            updateControlState();
            computeSpeedConstraints();
            updateStoppedState();
            // Only on roads is the offset and speed reported to the descriptor.
            if (currentMarkup instanceof Road) {
                roadNetworkDescriptor.updateCarPosition((Road) currentMarkup, reversed, getRoadOffset(), getSpeed());
            }
        }
    }

    public int getId() {
        return carId;
    }

    /**
     * Returns the first point in the cache's order that lies beyond n and is not yet handled, with
     * its distance relative to n. Points at 5 and 12 with n = 5 give the second point and 7.
     */
    private Pair<IdentifiedPoint, Double> findNextControlPoint(double n) {
        for (Pair<IdentifiedPoint, Double> pair : currentSegment.getCachedControlPoints()) {
            if (!blockers.contains(pair.getFirst()) && distanceComparator.isClearlyGreater(pair.getSecond(), n))
                return new Pair<>(pair.getFirst(), pair.getSecond() - n);
        }
        return null;
    }

    /**
     * A point passed in is handled first. Then every unhandled point at distance n is handled, and
     * each is added to blockers so it triggers once.
     */
    private void processControlPoints(double n, IdentifiedPoint markup) {
        if (markup != null) {
            handleControlPoint(markup);
            blockers.add(markup);
        }
        for (Pair<IdentifiedPoint, Double> pair : this.currentSegment.getCachedControlPoints()) {
            if (!blockers.contains(pair.getFirst()) && distanceComparator.approxEquals(pair.getSecond(), n)) {
                handleControlPoint(pair.getFirst());
                blockers.add(pair.getFirst());
            }
        }
    }

    /**
     * The approach side part fires TARGET_ROUTING_CONTROL_POINT_REACHED and caps the speed at its
     * length value. A stop of laneGuide fires TARGET_STOP_LINE_REACHED.
     */
    private void handleControlPoint(IdentifiedPoint markup) {
        if (markup instanceof RoadSidePart) {
            if (approachLink != null && markup == approachLink) {
                control.fireEvent("TARGET_ROUTING_CONTROL_POINT_REACHED");
                if (markup instanceof HasLength) {
                    controlPointSpeedLimit = ((HasLength) markup).getLength();
                }
            } else if (laneGuide != null && markup instanceof TrafficStop && ((TrafficStop) markup).getGroup() == laneGuide) {
                control.fireEvent("TARGET_STOP_LINE_REACHED");
            }
        }
        // Passing a split registers the car there. findNearestObstacle then looks for its leader.
        if (markup instanceof SplitControlPoint) {
            splitPoint = (SplitControlPoint) markup;
            splitPoint.markPending(this);
        }
        if (markup instanceof TrafficStop) {
            TrafficStop stop = (TrafficStop) markup;
            StopLine line = stop.getStopLine();
            if (line != null) {
                if (line.isSpeedLimitSign()) {
                    signSpeedLimit = toInternalSpeed(line.getSpeedLimit(SpeedUnits.KPH), SpeedUnits.KPH);
                }
                // Checked after the speed limit, so a line that is both a limit and an
                // end-of-limit leaves signSpeedLimit at infinity, meaning no limit.
                if (line.isEndOfSpeedLimitSign()) {
                    signSpeedLimit = Double.POSITIVE_INFINITY;
                }
                // The stop line is told which lane the car passed on.
                line.onCarPassed(this.agent, this.getLaneIndex());
            }
            // Signalled stops report the passage to the descriptor.
            if (stop.hasSignal()) {
                roadNetworkDescriptor.onStopPassed(stop);
            }
        }
    }

    /**
     * A negative start speed raises an error. Placement happens only in notInNetwork, but the
     * entrance is fired in every state.
     */
    void enterNetwork(RoadMarker entrance, double speedMetersPerSecond) {
        if (Tolerances.isClearlyLess(speedMetersPerSecond, 0.0)) {
            error("Initial speed of the car cannot be negative");
        }
        if (control.isStateActive(notInNetwork)) {
            roadNetworkDescriptor.onEnterNetwork(agent);
            // At a node the car takes the node, keeps the start speed for later, and announces the
            // markup of the first outgoing arc.
            if (entrance instanceof RoadNode) {
                currentNode = roadNetworkDescriptor.getPhysicalGraph().getNode((RoadNode) entrance);
                currentNode.getValue().setCar(this);
                enteredSpeed = toInternalSpeed(speedMetersPerSecond, SpeedUnits.MPS);

                // Only the first outgoing arc of the source node decides the starting markup.
                // MultilaneRoadSegment, offset and direction are recorded only when that markup is a Road.
                List arcs = roadNetworkDescriptor.getPhysicalGraph().getNode((RoadNode) entrance).getArcsOut();
                if (arcs.size() > 0) {
                    Guideline firstOutgoing = (Guideline) ((Graph.Arc) arcs.get(0)).getValue();
                    if (firstOutgoing.getSegments().size() > 0) {
                        currentMarkup = firstOutgoing.firstSegment().getMarkup();
                        if (currentMarkup instanceof Road) {
                            entryRoadOffset = firstOutgoing.firstSegment().getOffset();
                            laneIndex = firstOutgoing.firstSegment().getLaneIndex();
                            reversed = firstOutgoing.firstSegment().isForward();
                            roadNetworkDescriptor.onMarkupEntered(currentMarkup, reversed, this);
                        } else {
                            roadNetworkDescriptor.onMarkupEntered(currentMarkup, true, this);
                        }
                    }
                }
            } else if (entrance instanceof RoadTag) {
                // Any RoadTag entrance is cast to a parking lot part, so other tag types fail
                // here.
                ParkingLotRoadPart roadTag = (ParkingLotRoadPart) entrance;
                // With no free space the car is not placed, and branch11 later fails it.
                SideStop spot = roadTag.findAvailableSpace();
                if (spot != null) {
                    currentSpot = spot;
                    currentSpot.attachCar(this);
                    currentMarkup = roadTag.getParkingLot();
                    roadNetworkDescriptor.onMarkupEntered(currentMarkup, true, this);
                    if (currentSpot instanceof ParkingLotLane) {
                        hasRoute = true;
                        segmentDistance = Math.max(0.0, currentSpot.getLeftGuideline().getPolyline().getLength() - getLengthMeters());
                        currentPosition = currentSpot.getLeftGuideline().getPolyline().pointAtLength(segmentDistance);
                    } else {
                        currentPosition = currentSpot.getLeftGuideline().getPolyline().getFirstPoint();
                        segmentDistance = 0.0;
                    }
                }
                speed = 0.0;
                acceleration = 0.0;
                lastUpdateTime = time();
                enteredSpeed = 0.0;
            }
        }
        // The entrance becomes the payload of transition16 in notInNetwork.
        control.fireEvent(entrance);
    }

    /**
     * The start speed is kept for when the car moves off, and the tag is fired as a new
     * destination.
     */
    void onDeparture(RoadTag n, double speed) {
        if (Tolerances.isClearlyLess(speed, 0.0)) {
            error("Initial speed of the car cannot be negative");
        }
        enteredSpeed = toInternalSpeed(speed, SpeedUnits.MPS);
        control.fireEvent(n);
    }

    /**
     * Returns the lane change descriptor for the current stage and the number of lanes to cross.
     * Source lane 0 with a target range 2 to 3 gives 2.
     */
    Pair<LaneChange, Integer> getRoutingDescriptor(Guideline arc, double position) {
        LaneChange descriptor = null;
        // INITIAL always reports 1 lane to cross.
        int distance = 1;
        int sourceLane = currentGuideline.getLaneNumber();
        if (routeMode == RouteStage.INITIAL) {
            descriptor = currentLane.findSegmentOnGroup(initialNode.getValue(), arc, position);
        } else if (routeMode == RouteStage.PATH) {
            Graph.Arc nextArc = routePath.getArcs().get(routeArcIndex);
            LogicalRoadGraphNode nextNode = (LogicalRoadGraphNode) nextArc.getDest().getValue();
            descriptor = currentLane.findSegmentOnGroup((LogicalRoadGraphNode) nextArc.getDest().getValue(), arc, position);
            distance = Math.min(Math.abs(nextNode.getFirstLaneIndex() - sourceLane), Math.abs(nextNode.getLastLaneIndex() - sourceLane));
        } else {
            if (routeMode != RouteStage.TARGET) {
                throw error("INTERNAL ERROR: Inconsistsent state while obtaining multilane routing descriptor");
            }
            // In TARGET, the approach link is used first, then the stop line group, then the
            // target node.
            if (approachLink != null) {
                descriptor = currentLane.findConnectorSegment(approachLink, arc, position);
                distance = Math.abs(sourceLane - approachLink.getArc().getLaneNumber());
            } else if (laneGuide != null) {
                descriptor = currentLane.findGroupSegment(laneGuide, arc, position);
                distance = Math.min(Math.abs(laneGuide.getFirstIndex() - sourceLane), Math.abs(laneGuide.getLastIndex() - sourceLane));
            } else {
                if (targetNode == null) throw error("INTERNAL ERROR: Inconsistsent state while obtaining multilane routing descriptor");
                descriptor = currentLane.findSegmentOnGroup(targetNode.getValue(), arc, position);
                distance = Math.min(Math.abs(targetNode.getValue().getFirstLaneIndex() - sourceLane), Math.abs(targetNode.getValue().getLastLaneIndex() - sourceLane));
            }
        }
        return new Pair<>(descriptor, distance);
    }

    /**
     * Heading angle of the segment measured from the y axis, or 0 with no segment.
     */
    double getRoadAngle() {
        return currentSegment != null ? (-currentSegment.getSpan() + Math.PI / 2) : 0.0;
    }

    private void tryChangeLane(boolean n) {
        // The lane numbers on either side that exist.
        List<Integer> options = new ArrayList<>();
        if (getCurrentEdge().getLaneNumber() < currentLane.getLaneCount() - 1) {
            options.add(getCurrentEdge().getLaneNumber() + 1);
        }
        if (getCurrentEdge().getLaneNumber() > 0) {
            options.add(getCurrentEdge().getLaneNumber() - 1);
        }
        // Shuffled with the engine's default random generator, so neither side is always tried
        // first.
        Collections.shuffle(options, getEngine().getDefaultRandomGenerator());
        for (int option : options) {
            Pair<Guideline, CarPositionState> target = currentLane.findNeighbourIntersection(getCurrentEdge(), getGuidelinePosition(), currentSegment.getSegmentIndex(), option);
            if (target == null) continue;

            Guideline laneEdge = target.getFirst();
            double laneOffset = target.getSecond().getDistance();

            // A lane is skipped unless more than one safe gap remains after the projected offset.
            if (!distanceComparator.isClearlyLess(laneOffset, laneEdge.getPolyline().getLength() - getSafeGap(currentSpeed()))) continue;

            Pair<LaneChange, Integer> desc = getRoutingDescriptor(laneEdge, laneOffset);
            // With n, only lanes whose descriptor exists and needs no further change are taken;
            // every lane must also pass canChangeLaneTo.
            if (n && (desc.getFirst() == null || desc.getFirst().isLaneChanging()) ||
                    !canChangeLaneTo(laneEdge)) continue;

            startLaneChange(laneEdge);
            return;
        }
    }

    /**
     * Getters convert from internal units; the forms without units use metres per second squared.
     */
    @Override
    public double getAcceleration() {
        return fromInternalAcceleration(getCurrentAcceleration(), AccelerationUnits.MPS_SQ);
    }

    @Override
    public double getAcceleration(AccelerationUnits u) {
        return fromInternalAcceleration(getCurrentAcceleration(), u);
    }

    @Override
    public double getMaxAcceleration() {
        return fromInternalAcceleration(maxAccel, AccelerationUnits.MPS_SQ);
    }

    @Override
    public double getMaxAcceleration(AccelerationUnits u) {
        return fromInternalAcceleration(maxAccel, u);
    }

    @Override
    public double getMaxDeceleration() {
        // maxDeceleration is negative internally, so its absolute value is returned.
        return fromInternalAcceleration(Math.abs(maxDeceleration), AccelerationUnits.MPS_SQ);
    }

    @Override
    public double getMaxDeceleration(AccelerationUnits u) {
        return fromInternalAcceleration(Math.abs(maxDeceleration), u);
    }

    /**
     * Zero or negative values raise an error and leave the old value.
     */
    @Override
    public void setMaxAcceleration(double v) {
        if (accelerationComparator.isLessOrEqual(v, 0.0)) {
            throw error("Cannot set zero or negative maximum acceleration to a car");
        }
        maxAccel = toInternalAcceleration(v, AccelerationUnits.MPS_SQ);
    }

    @Override
    public void setMaxAcceleration(double v, AccelerationUnits u) {
        if (accelerationComparator.isLessOrEqual(v, 0.0)) {
            throw error("Cannot set zero or negative maximum acceleration to a car");
        }
        maxAccel = toInternalAcceleration(v, u);
    }

    @Override
    public void setMaxDeceleration(double v) {
        if (accelerationComparator.isLessOrEqual(v, 0.0)) {
            throw error("Cannot set zero or negative maximum deceleration to a car");
        }
        // Stored negative to serve as the lower bound of the acceleration interval.
        maxDeceleration = -toInternalAcceleration(v, AccelerationUnits.MPS_SQ);
    }

    @Override
    public void setMaxDeceleration(double v, AccelerationUnits u) {
        if (accelerationComparator.isLessOrEqual(v, 0.0)) {
            throw error("Cannot set zero or negative maximum deceleration to a car");
        }
        maxDeceleration = -toInternalAcceleration(v, u);
    }

    /**
     * The sign of the stored acceleration, without integrating first.
     */
    @Override
    public boolean isAccelerating() {
        return getCurrentAcceleration() > 0.0;
    }

    double getCurrentAcceleration() {
        return acceleration;
    }

    @Override
    public boolean isDecelerating() {
        return getCurrentAcceleration() < 0.0;
    }

    @Override
    public double getSpeed() {
        updateMotion();
        // While the car waits to enter, the start speed it will move off with is reported.
        boolean waitingToEnter = (control.isStateActive(atSourceNode) || (control.isStateActive(notInNetwork) && currentNode != null));
        return fromInternalSpeed(waitingToEnter ? enteredSpeed : currentSpeed(), SpeedUnits.MPS);
    }

    @Override
    public double getSpeed(SpeedUnits u) {
        updateMotion();
        boolean waitingToEnter = (control.isStateActive(atSourceNode) || (control.isStateActive(notInNetwork) && currentNode != null));
        return fromInternalSpeed(waitingToEnter ? enteredSpeed : currentSpeed(), u);
    }

    /**
     * Height at the integrated position.
     */
    double getCurrentZ() {
        updateMotion();
        return currentZ;
    }

    /**
     * Every unit conversion goes through the descriptor.
     */
    private double toInternalSpeed(double v, SpeedUnits u) {
        return roadNetworkDescriptor.toInternalSpeed(v, u);
    }

    private double fromInternalSpeed(double v, SpeedUnits u) {
        return roadNetworkDescriptor.fromInternalSpeed(v, u);
    }

    private double toInternalAcceleration(double v, AccelerationUnits u) {
        return roadNetworkDescriptor.toInternalAcceleration(v, u);
    }

    private double fromInternalAcceleration(double v, AccelerationUnits u) {
        return roadNetworkDescriptor.fromInternalAcceleration(v, u);
    }

    /**
     * Length is stored internally and converted on each read.
     */
    @Override
    public double getLength() {
        return fromInternalLength(getLengthMeters(), LengthUnits.METER);
    }

    @Override
    public double getLength(LengthUnits u) {
        return fromInternalLength(getLengthMeters(), u);
    }

    @Override
    public double getWidth() {
        return fromInternalLength(width, LengthUnits.METER);
    }

    @Override
    public double getWidth(LengthUnits u) {
        return fromInternalLength(width, u);
    }

    /**
     * Length can change only in notInNetwork, and must be positive.
     */
    @Override
    public void setLength(double v) {
        if (!control.isStateActive(notInNetwork)) {
            throw error("Cannot set the length of the car, because the car is in the road network. Length can be set only to a car that is not in the road network.");
        }
        if (distanceComparator.isLessOrEqual(v, 0.0)) {
            throw error("Length of the car cannot be <= 0");
        }
        length = toInternalLength(v, LengthUnits.METER);
    }

    @Override
    public void setLength(double v, LengthUnits u) {
        if (!control.isStateActive(notInNetwork)) {
            throw error("Cannot set the length of the car, because the car is in the road network. Length can be set only to a car that is not in the road network.");
        }
        if (distanceComparator.isLessOrEqual(v, 0.0)) {
            throw error("Length of the car cannot be <= 0");
        }
        length = toInternalLength(v, u);
    }

    /**
     * The current markup when it is a road, otherwise null; the three getters below follow the
     * same pattern.
     */
    @Override
    public Road getRoad() {
        if (currentMarkup != null && currentMarkup instanceof Road) {
            return (Road) currentMarkup;
        }
        return null;
    }

    @Override
    public Intersection getIntersection() {
        if (currentMarkup != null && currentMarkup instanceof Intersection) {
            return (Intersection) currentMarkup;
        }
        return null;
    }

    @Override
    public ParkingLot getParkingLot() {
        if (currentMarkup != null && currentMarkup instanceof ParkingLot) {
            return (ParkingLot) currentMarkup;
        }
        return null;
    }

    @Override
    public BusStop getBusStop() {
        if (currentMarkup != null && currentMarkup instanceof BusStop) {
            return (BusStop) currentMarkup;
        }
        return null;
    }

    /**
     * True only when the current segment's markup is the same object as arg.
     */
    @Override
    public boolean isCarOn(AbstractRoadMarkup arg) {
        if (currentSegment != null && currentSegment.getMarkup() != null && arg != null && arg instanceof AbstractRoadMarkup) {
            if (currentSegment.getMarkup() == arg) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public double getPreferredSpeed() {
        return fromInternalSpeed(preferredSpeed, SpeedUnits.MPS);
    }

    @Override
    public double getPreferredSpeed(SpeedUnits u) {
        return fromInternalSpeed(preferredSpeed, u);
    }

    /**
     * Speed must be from 0 up to 250 mph, checked after conversion to mph.
     */
    @Override
    public void setPreferredSpeed(double v) {
        if (comparator.isClearlyLess(v, 0.0)) {
            throw error("Speed cannot be less than 0");
        }
        if (comparator.isClearlyLess(250.0, MPS.convertTo(v, MPH))) {
            throw error("The preferred speed must be less than %s mph", 250.0);
        }
        preferredSpeed = toInternalSpeed(v, SpeedUnits.MPS);
    }

    @Override
    public void setPreferredSpeed(double v, SpeedUnits u) {
        if (comparator.isClearlyLess(v, 0.0)) {
            throw error("Speed cannot be less than 0");
        }
        if (comparator.isClearlyLess(250.0, u.convertTo(v, MPH))) {
            throw error("The preferred speed must be less than %s mph", 250.0);
        }
        preferredSpeed = toInternalSpeed(v, u);
    }

    @Override
    public double getRoadOffset() {
        // Off a road segment, a car at the entry node still reports the entry offset, and -1 means
        // no road at all.
        if (currentSegment == null || currentSegment.getMarkup() == null || currentSegment.getMarkup() instanceof Road == false) {
            if (currentMarkup == null || currentMarkup instanceof Road == false) {
                return -1;
            } else {
                return fromInternalLength(entryRoadOffset, LengthUnits.METER);
            }
        }
        // The offset moves with distance times segment width, with the sign set by direction, and
        // is never below 0.
        double offset = reversed ? currentSegment.getOffset() + currentDistance() * currentSegment.getWidth() : currentSegment.getOffset() - currentDistance() * currentSegment.getWidth();
        return fromInternalLength(Math.max(0.0, offset), LengthUnits.METER);
    }

    /**
     * Any substate of changingLane counts.
     */
    @Override
    public boolean isChangingLane() {
        return control.isStateActive(changingLane);
    }

    /**
     * The agent of the blocking car, or null.
     */
    @Override
    public Agent getCarInFront() {
        return (blockingCar != null) ? blockingCar.agent : null;
    }

   @Override
   public double getDistanceDriven() {
      this.updateMotion();
      // Distance driven is the odometer minus the baseline kept in odometerAtReset. updateMotion() runs first so
      // both use the odometer as refreshed at this call.
      return this.fromInternalLength(this.odometer - this.odometerAtReset, LengthUnits.METER);
   }

   @Override
   public double getDistanceDriven(LengthUnits units) {
      this.updateMotion();
      return this.fromInternalLength(this.odometer - this.odometerAtReset, units);
   }

   /**
    * The current odometer becomes the new zero.
    */
   @Override
   public void resetDistanceDriven() {
      this.updateMotion();
      this.odometerAtReset = this.odometer;
   }

   /**
    * -1 when the car is not on a road.
    */
   @Override
   public int getLaneIndex() {
      return this.currentMarkup != null && this.currentMarkup instanceof Road ? this.laneIndex : -1;
   }

   double getInternalWidth() {
      return this.width;
   }

   private double toInternalLength(double value, LengthUnits units) {
      return this.roadNetworkDescriptor.toInternalLength(value, units);
   }

   private double fromInternalLength(double value, LengthUnits units) {
      return this.roadNetworkDescriptor.fromInternalLength(value, units);
   }

   /**
    * Distance in metres turned into a speed through decelerationTable, read as km/h: 10 m gives 30
    * km/h.
    */
   private double speedKph(double distance) {
      return this.toInternalSpeed(this.lookupDeceleration(this.fromInternalLength(distance, LengthUnits.METER)), SpeedUnits.KPH);
   }

   // Notifies the control points ahead on the route (within the look-ahead limit) about this car's approach
   void processPathEvents() {
      // Start of the distance value handed to crossings and merges. Leaving an intersection resets
      // it to 0, and an unlit yield sign sets it to -10.
      double currentDistance = this.pedestrianDistance + this.changeTime;
      double distance = 0.0;
      GuidelineSegment lastSegment = null;
      // Same look-ahead as updateRouteArcs.
      double maxLimit = this.computeMinimumDistance();
      AbstractRoadMarkup currentMarkup = null;
      List<GuidelineSegment> segments = this.routeFollower.getSegments();
      int i = 0;
      boolean lastIntersection = false;
      if (this.splitPoint != null && !this.splitPoint.containsCar(this)) {
         this.splitPoint = null;
      }

      // Scanning covers only computeMinimumDistance() of route ahead. It also returns early at the first
      // control point at or past that limit, or at an unavailable stop, so points beyond are never
      // notified.
      while(i < segments.size() && this.distanceComparator.isClearlyLess(distance, maxLimit)) {
         GuidelineSegment segment = segments.get(i);
         AbstractRoadMarkup segmentMarkup = segment.getMarkup();
         // lastIntersection becomes true at the first segment after an intersection segment.
         if (segmentMarkup == null || !(segmentMarkup instanceof Intersection)) {
            if (currentMarkup != null && currentMarkup instanceof Intersection) {
               lastIntersection = true;
            }
         }

         // The car's own segment is measured from its current offset and later ones from zero. A
         // partial segment is replaced by its base segment, and its startOffset becomes the start, so
         // base control points before startOffset are skipped.
         double startOffset = segment == this.currentSegment ? this.currentDistance() : 0.0;
         GuidelineSegment currentSegment = segment;
         if (segment instanceof PartialGuidelineSegment) {
            PartialGuidelineSegment partial = (PartialGuidelineSegment)segment;
            currentSegment = partial.getBaseSegment();
            startOffset = partial.getStartOffset();
         }

         // Control points are visited in the order the segment lists them.
         for (Pair cpPair : currentSegment.getControlPoints()) {
            IdentifiedPoint controlPoint = (IdentifiedPoint)cpPair.getFirst();
            double offset = (Double)cpPair.getSecond();
            // After an intersection, points past the start reset the distance value to 0.
            if (lastIntersection && this.distanceComparator.isClearlyGreater(offset, 0.0)) {
               currentDistance = 0.0;
            }

            // Points behind the car's start offset are skipped.
            if (this.distanceComparator.isGreaterOrEqual(offset, startOffset)) {
               double remaining = distance + offset - startOffset;
               if (!this.distanceComparator.isClearlyLess(remaining, maxLimit)) {
                  return;
               }

               // Crossings get the car's remaining distance and the distance value.
               if (controlPoint instanceof CrossingControl) {
                  CrossingControl crossing = (CrossingControl)controlPoint;
                  crossing.addCar(this, currentSegment, remaining, currentDistance);
               } else if (controlPoint instanceof MergingControlPoint) {
                  MergingControlPoint merge = (MergingControlPoint)controlPoint;
                  // An active merge is told about the car on this segment, unless it is the car's
                  // own lane change point, which gets the previous segment. An inactive one gets
                  // the previous segment when there is one.
                  if (merge.isActive()) {
                     if (merge == this.laneChangeMovement) {
                        if (lastSegment != null) {
                           merge.registerArrival(this, lastSegment, remaining, currentDistance);
                        }
                     } else {
                        merge.registerArrival(this, currentSegment, remaining, currentDistance);
                     }
                  } else if (lastSegment != null) {
                     merge.registerArrival(this, lastSegment, remaining, currentDistance);
                  }
               } else if (controlPoint instanceof TrafficStop) {
                  TrafficStop stop = (TrafficStop)controlPoint;
                  if (stop.getStopLine() != null) {
                     StopLine stopLine = stop.getStopLine();
                     // A yield sign without a lit traffic light sets the distance value to -10 for
                     // the rest of the scan and in pedestrianDistance.
                     if (stopLine.isYieldSign()) {
                        TrafficLight light = this.roadNetworkDescriptor.getTrafficLight(stopLine);
                        if (light == null || !light.isOn()) {
                           currentDistance = -10.0;
                           this.pedestrianDistance = -10.0;
                           lastIntersection = false;
                        }
                     }
                  }

                  // Nothing past an unavailable stop is notified.
                  if (!stop.isAvailable()) {
                     return;
                  }
               } else if (controlPoint instanceof SortedCarQueue) {
                  // Queues insert the car at its remaining distance.
                  SortedCarQueue queue = (SortedCarQueue)controlPoint;
                  queue.insert(this, remaining);
               }
            }
         }

         if (lastIntersection) {
            currentDistance = 0.0;
         }

         // Distance grows by the segment's length past the start offset plus its shift.
         distance += currentSegment.getLength() - startOffset + currentSegment.getShift();
         // The index advances by the segment's copy count, not by one.
         i = (int)(i + currentSegment.getCopies());
         // The previous segment, unwrapped to its base, is passed to merges further on.
         if (i > 0 && i <= segments.size()) {
            lastSegment = segments.get(i - 1);
            if (lastSegment instanceof PartialGuidelineSegment) {
               lastSegment = ((PartialGuidelineSegment)lastSegment).getBaseSegment();
            }
         }

         currentMarkup = segmentMarkup;
      }

   }

   // Looks ahead along the route for the nearest car, stop and control points that limit this car's movement
   void findNearestObstacle() {
      // All outputs are reset to "nothing found" (null or positive infinity) before scanning, so
      // values from an earlier call never survive.
      this.blockingCar = null;
      this.blockingDistance = Double.POSITIVE_INFINITY;
      this.neighbours.clear();
      this.followers.clear();
      this.nextStop = null;
      this.blockingPoint = null;
      this.firstBlocking = null;
      this.lengthRemaining = Double.POSITIVE_INFINITY;
      this.blockingPointDistance = Double.POSITIVE_INFINITY;
      // Read before the scan so the early stop below uses this car's state.
      boolean pending = this.hasPendingStop();
      double distance = 0.0;
      // Look-ahead at the current speed only, unlike processPathEvents.
      double maxLimit = this.computeMinimumStopDistance();
      List<GuidelineSegment> segments = this.routeFollower.getSegments();
      int i = 0;
      SplitControlPoint pendingSplit = null;
      // Inside a split, the split's leader becomes the first blocking candidate.
      if (this.splitPoint != null && this.splitPoint.containsCar(this)) {
         SplitControlPoint.SplitControlPointCarDescriptor descriptor = this.splitPoint.getDescriptor(this);
         Pair leader = this.splitPoint.findLeader(this, descriptor.point);
         if (leader.getFirst() != null) {
            double carDistance = (Double)leader.getSecond();
            if (!this.ignoredCars.contains(leader.getFirst())) {
               this.blockingCar = (Car_xjal)leader.getFirst();
               this.blockingDistance = carDistance;
               this.conflictType = PositionKind.SPLIT;
            }
         }
      }

      // Each segment adds its cars, the pending split, and its control points.
      while(i < segments.size() && this.distanceComparator.isClearlyLess(distance, maxLimit)) {
         GuidelineSegment segment = segments.get(i);
         // The car's own segment is scanned from its position, and later segments from 0.
         double startOffset = segment == this.currentSegment ? this.currentDistance() : 0.0;
         GuidelineSegment currentSegment = segment;
         if (segment instanceof PartialGuidelineSegment) {
            PartialGuidelineSegment partial = (PartialGuidelineSegment)segment;
            currentSegment = partial.getBaseSegment();
            startOffset = partial.getStartOffset();
         }

         // The first car past the start offset that is nearer than blockingCar and not ignored
         // wins, then the loop breaks.
         for (Car_xjal car : currentSegment.getCars()) {
            if (car == this || !this.distanceComparator.isGreaterOrEqual(car.currentDistance(), startOffset)) {
               continue;
            }

            double remaining = car.currentDistance() + distance - startOffset;
            if (this.distanceComparator.isClearlyLess(remaining, maxLimit) && (this.blockingCar == null || this.distanceComparator.isClearlyLess(remaining, this.blockingDistance)) && !this.ignoredCars.contains(car)) {
               this.blockingCar = car;
               this.blockingDistance = remaining;
               this.conflictType = PositionKind.ON_TRAJECTORY;
               break;
            }
         }

         // A split seen on the previous segment contributes its nearest car one segment later.
         if (pendingSplit != null) {
            Pair memberCar = pendingSplit.findNearestCar();
            if (memberCar.getFirst() != null) {
               double remaining = (Double)memberCar.getSecond() + distance;
               if (this.distanceComparator.isClearlyLess(remaining, this.blockingDistance) && !this.ignoredCars.contains(memberCar.getFirst())) {
                  this.blockingCar = (Car_xjal)memberCar.getFirst();
                  this.blockingDistance = remaining;
                  this.conflictType = PositionKind.SPLIT;
               }
            }

            pendingSplit = null;
         }

         for (Pair cpPair : currentSegment.getControlPoints()) {
            IdentifiedPoint controlPoint = (IdentifiedPoint)cpPair.getFirst();
            double offset = (Double)cpPair.getSecond();
            // Points behind the start offset are skipped.
            if (!this.distanceComparator.isGreaterOrEqual(offset, startOffset)) {
               continue;
            }

            double remaining = distance + offset - startOffset;
            // The first point at or past the look-ahead ends the scan.
            if (!this.distanceComparator.isClearlyLess(remaining, maxLimit)) {
               return;
            }

            if (controlPoint instanceof CrossingControl) {
               CrossingControl crossing = (CrossingControl)controlPoint;
               // The crossing's next car to go blocks this one if it is nearer and not ignored.
               Pair nextPair = crossing.nextCarToGo(this);
               if (nextPair.getFirst() != null && this.distanceComparator.isClearlyLess((Double)nextPair.getSecond(), this.blockingDistance) && this.distanceComparator.isClearlyGreater((Double)nextPair.getSecond(), 0.0) && !this.ignoredCars.contains(nextPair.getFirst())) {
                  this.blockingCar = (Car_xjal)nextPair.getFirst();
                  this.blockingDistance = (Double)nextPair.getSecond();
                  this.conflictType = PositionKind.CROSSING;
               }

               // Other cars at the crossing become neighbours, measured from their rear.
               for (CrossingControl.CarEntry arrival : crossing.entriesFor(this)) {
                  if (!this.ignoredCars.contains(arrival.car)) {
                     Progress neighbor = new Progress(arrival.car, remaining - this.getLengthMeters(), arrival.distance - arrival.car.getLengthMeters(), crossing.getArrivalTime(this), arrival.arrivalTime);
                     this.neighbours.add(neighbor);
                  }
               }
            } else if (controlPoint instanceof MergingControlPoint) {
               MergingControlPoint merge = (MergingControlPoint)controlPoint;
               // A merge counts only when it lies more than one car length ahead.
               if (this.distanceComparator.isClearlyGreater(remaining, this.getLengthMeters())) {
                  Pair nextPair = merge.findBestMerge(this);
                  if (nextPair.getFirst() != null && this.distanceComparator.isClearlyLess((Double)nextPair.getSecond(), this.blockingDistance) && this.distanceComparator.isClearlyGreater((Double)nextPair.getSecond(), 0.0) && !this.ignoredCars.contains(nextPair.getFirst())) {
                     this.blockingCar = (Car_xjal)nextPair.getFirst();
                     this.blockingDistance = (Double)nextPair.getSecond();
                     this.conflictType = PositionKind.MERGING;
                  }

                  // Cars arriving at the merge after this one become followers.
                  for (MergingControlPoint.Arrival arrival : merge.getOtherArrivals(this)) {
                     double feedTime = merge.getDelay(this);
                     double arrivalTime = arrival.delay;
                     if (!this.ignoredCars.contains(arrival.car) && arrivalTime > feedTime) {
                        Progress neighbor = new Progress(arrival.car, remaining - this.getLengthMeters(), arrival.time - arrival.car.getLengthMeters(), merge.getDelay(this), arrival.delay);
                        this.followers.add(neighbor);
                     }
                  }
               }
            } else if (controlPoint instanceof SplitControlPoint) {
               // The split is remembered for the next segment.
               pendingSplit = (SplitControlPoint)controlPoint;
               Pair memberCar = pendingSplit.findNearestCar();
               if (memberCar.getFirst() != null && this.distanceComparator.isClearlyLess((Double)memberCar.getSecond() + remaining, this.blockingDistance) && !this.ignoredCars.contains(memberCar.getFirst())) {
                  this.blockingCar = (Car_xjal)memberCar.getFirst();
                  this.blockingDistance = (Double)memberCar.getSecond() + remaining;
                  this.conflictType = PositionKind.SPLIT;
               }
            } else if (controlPoint instanceof TrafficStop) {
               TrafficStop stopObject = (TrafficStop)controlPoint;
               // The first stop that is unavailable, or that belongs to laneGuide while the car is
               // to stop before the line, is kept. Its distance minus getStopOffset() must stay positive.
               if (this.nextStop == null && (!stopObject.isAvailable() || stopObject.getGroup() != null && stopObject.getGroup() == this.laneGuide && this.stopBeforeLine)) {
                  double length = remaining - stopObject.getStopOffset();
                  if (this.distanceComparator.isClearlyGreater(length, 0.0)) {
                     this.nextStop = stopObject;
                     this.lengthRemaining = length;
                  }
               }

               // Nothing past an unavailable stop is considered.
               if (!stopObject.isAvailable()) {
                  return;
               }
            }

            // firstBlocking is the first LengthPoint of finite length, with its distance in
            // firstBlockingDistance. blockingPoint is the first finite non-LengthPoint that is a stop or the
            // approach side part, with its distance in blockingPointDistance.
            if (controlPoint instanceof HasLength) {
               if (this.firstBlocking == null && controlPoint instanceof LengthPoint) {
                  HasLength entity = (HasLength)controlPoint;
                  if (entity.getLength() < Double.POSITIVE_INFINITY) {
                     this.firstBlocking = entity;
                     this.firstBlockingDistance = remaining;
                  }
               }

               if (this.blockingPoint == null && !(controlPoint instanceof LengthPoint)) {
                  boolean junctionPart = this.approachLink != null && (controlPoint instanceof ParkingLotRoadPart || controlPoint instanceof BusStopSidePart) && controlPoint == this.approachLink;
                  if (controlPoint instanceof TrafficStop || junctionPart) {
                     HasLength entity = (HasLength)controlPoint;
                     if (entity.getLength() < Double.POSITIVE_INFINITY) {
                        this.blockingPoint = entity;
                        this.blockingPointDistance = remaining;
                     }
                  }
               }
            }
         }

         // With no pending stops, a car within minGap plus length ahead makes further scanning
         // pointless.
         if (!pending && this.blockingCar != null && this.distanceComparator.isLessOrEqual(this.blockingDistance, this.minGap + this.getLengthMeters()) && !this.blockingCar.hasPendingStop()) {
            return;
         }

         // The next segment is measured from the end of this one.
         distance += currentSegment.getLength() - startOffset;
         ++i;
      }

   }

   void updateAtMarkup() {
      if (this.control.isStateActive(atRoadMarkup)) {
         // Extension happens only in moving; path events are processed in every atRoadMarkup
         // state.
         if (this.control.isStateActive(moving)) {
            this.updateRouteArcs();
         }

         this.processPathEvents();
      }

   }

   @Override
   public RoadNetworkDescriptor getRoadNetworkDescriptor() {
      return this.roadNetworkDescriptor;
   }

   @Override
   public RoadNetwork getRoadNetwork() {
      return this.roadNetworkDescriptor.getRoadNetwork();
   }

   @Override
   public void highlight(boolean isHighlighted) {
   }

   /**
    * Must be called before the car reaches a state that calls moveTo.
    */
   void setMoveTo(CarMoveTo moveTo) {
      this.moveTo = moveTo;
   }

   /**
    * The pose is refreshed before it is returned.
    */
   Vec2D getPoint() {
      this.refreshPosition();
      return this.position;
   }

   // Recomputes the drawn position, heading, slope and z of the car for the current time
   void updatePosition(boolean force) {
      // Cached: recomputed only when forced or when the model time is clearly past the last update
      // time kept in lastPositionUpdateTime.
      if (force || this.timeComparator.isClearlyGreater(this.time(), this.lastPositionUpdateTime)) {
         // Taken only when not at road markup and either isStopping is false or a node is set. The
         // atRoadMarkup test inside the parentheses is always false here. This branch never
         // updates the timestamp in lastPositionUpdateTime, so the next call recomputes again.
         if (!this.control.isStateActive(atRoadMarkup) && (this.control.isStateActive(atRoadMarkup) || !this.isStopping || this.currentNode != null)) {
            if (this.currentNode != null) {
               this.position = this.currentNode.getValue().getCentralPoint();
               if (this.currentNode.getFirstArcOut() != null) {
                  // The heading is pi/2 minus the segment angle. A node with no outgoing arc gets
                  // zero heading, slope and z.
                  this.heading = -this.currentNode.getFirstArcOut().getValue().firstSegment().getSpan() + 1.5707963267948966;
                  this.slope = -this.currentNode.getFirstArcOut().getValue().firstSegment().getSlope();
                  this.z = this.currentNode.getFirstArcOut().getValue().firstSegment().getStartValue();
               } else {
                  this.heading = 0.0;
                  this.slope = 0.0;
                  this.z = 0.0;
               }
            }
         } else {
            // Constant-acceleration step from the time stored in lastUpdateTime, with dt in seconds:
            // ds = (v0 + a*dt/2)*dt. For example, speed = 10, acceleration = 2 and dt = 3
            // give dv = 6 and ds = (10 + 3) * 3 = 39.
            double dt = (this.time() - this.lastUpdateTime) / this.second();
            double dv = this.acceleration * dt;
            double ds = (this.speed + 0.5 * dv) * dt;
            double segmentOffset = this.segmentDistance + ds;
            this.lastPositionUpdateTime = this.time();
            // isStopping records whether this pass saw atRoadMarkup active.
            this.isStopping = this.control.isStateActive(atRoadMarkup);
            // The drawn point is half a car length ahead of the integrated position.
            double halfLength = this.getLengthMeters() / 2.0;
            if (this.control.isStateActive(atRoadMarkup)) {
               if (this.distanceComparator.isGreaterOrEqual(this.currentSegment.getLength(), segmentOffset + halfLength)) {
                  this.position = this.currentSegment.pointAt(segmentOffset + halfLength);
                  this.heading = -this.currentSegment.getSpan() + 1.5707963267948966;
                  this.slope = -this.currentSegment.getSlope();
                  this.z = this.currentSegment.interpolateAt(segmentOffset + halfLength);
                  // Leaving a parking lane, hasRoute is cleared once the point is outside the
                  // lane's right guideline.
                  if (this.control.isStateActive(leavingSideStop) && this.currentSpot instanceof ParkingLotLane && this.hasRoute && !this.currentSpot.getRightGuideline().getPolyline().accepts(this.position)) {
                     this.hasRoute = false;
                  }
               } else if (this.routeFollower == null || this.routeFollower.isEmpty()) {
                  // With no trajectory, the car is drawn at its node, or off screen at infinity.
                  if (this.currentNode != null) {
                     this.position = this.currentNode.getValue().getCentralPoint();
                     if (this.currentNode.getFirstArcOut() != null) {
                        this.heading = -this.currentNode.getFirstArcOut().getValue().firstSegment().getSpan() + 1.5707963267948966;
                        this.slope = -this.currentNode.getFirstArcOut().getValue().firstSegment().getSlope();
                        this.z = this.currentNode.getFirstArcOut().getValue().firstSegment().getStartValue();
                     } else {
                        this.heading = 0.0;
                        this.slope = 0.0;
                        this.z = 0.0;
                     }
                  } else {
                     this.position = new Vec2D(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
                     this.heading = 0.0;
                     this.slope = 0.0;
                     this.z = 0.0;
                  }
               } else {
                  // How far past the current segment's end the drawn point lies.
                  double remaining = halfLength + segmentOffset - this.currentSegment.getLength();
                  for (GuidelineSegment segment : this.routeFollower.getSegments()) {
                     if (segment != this.currentSegment) {
                        if (this.distanceComparator.isGreaterOrEqual(segment.getLength(), remaining)) {
                           this.position = segment.pointAt(remaining);
                           this.heading = -segment.getSpan() + 1.5707963267948966;
                           this.slope = -segment.getSlope();
                           this.z = segment.interpolateAt(remaining);
                           if (this.control.isStateActive(leavingSideStop) && this.currentSpot instanceof ParkingLotLane && this.hasRoute && !this.currentSpot.getRightGuideline().getPolyline().accepts(this.position)) {
                              this.hasRoute = false;
                           }

                           return;
                        }

                        // The point lies past this segment, so its length is consumed.
                        remaining -= segment.getLength();
                     }
                  }

                  // Beyond the end of the route: extrapolate along the last segment
                  this.position = this.routeFollower.getLast().pointAt(this.routeFollower.getLast().getLength() + remaining);
                  this.heading = -this.routeFollower.getLast().getSpan() + 1.5707963267948966;
                  this.slope = -this.routeFollower.getLast().getSlope();
                  this.z = this.routeFollower.getLast().interpolateBeyond(remaining);
                  if (this.control.isStateActive(leavingSideStop) && this.currentSpot instanceof ParkingLotLane && this.hasRoute && !this.currentSpot.getRightGuideline().getPolyline().accepts(this.position)) {
                     this.hasRoute = false;
                  }

                  return;
               }
            } else if (!this.control.isStateActive(atSideStop) && (!this.control.isStateActive(notInNetwork) || this.currentSpot == null)) {
               // Outside the network and not parked, the car is drawn off screen.
               this.position = new Vec2D(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
               this.heading = 0.0;
               this.slope = 0.0;
               this.z = 0.0;
            } else if (this.currentSpot instanceof ParkingLotLane) {
               // In a parking lane the car is drawn half a length further along the lane, facing
               // along it.
               Guideline segment = this.currentSpot.getRightGuideline();
               Vec2D p1 = segment.getPolyline().pointAtLength(this.segmentDistance);
               Vec2D p2 = segment.getPolyline().pointAtLength(this.segmentDistance + halfLength);
               LineSegment substitute = new LineSegment(p1, p2);
               this.position = p2;
               this.heading = -substitute.getSpan() + 1.5707963267948966;
               this.slope = 0.0;
               this.z = segment.firstSegment().getStartValue();
            } else {
               // At other spots the car is drawn on the entry trajectory, past the spot's total
               // length.
               Trajectory beforeTrajectory = this.currentSpot.getBeforeTrajectory();
               Vec2D p1 = this.currentSpot.getStartSegment().getEnd();
               Vec2D p2 = this.currentSpot.getEndSegment().getStart();
               LineSegment substitute = new LineSegment(p1, p2);
               this.position = beforeTrajectory.toPath().pointAtLength(this.currentSpot.getTotalLength() + halfLength);
               this.heading = -substitute.getSpan() + 1.5707963267948966;
               this.slope = -this.currentSpot.getLeftGuideline().lastSegment().getSlope();
               this.z = this.currentSpot.getLeftGuideline().lastSegment().getEndValue();
               this.z = this.currentSpot.getRightGuideline().coordinateAt(halfLength);
            }
         }
      }

   }

   double getAngle() {
      this.refreshPosition();
      // hasRoute draws the car turned by pi.
      return this.hasRoute ? this.heading + 3.141592653589793 : this.heading;
   }

   double getPointZ() {
      this.refreshPosition();
      return this.z;
   }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Internal Service Methods (externally invisible, important)
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * computes route to the desired logical node
     */
    private RoadEdgeRefs computeRoute(LogicalRoadGraphNode dest) {
        // Route from the car's current state to a logical node. With partial set, the logical
        // graph is searched from startNodes to destNodes. Otherwise the target is reachable from
        // the current lane or arc, and only endLane or endArc and endNode are filled. When
        // no path is found, this returns a result whose graph is null and whose name is set,
        // instead of throwing.
        RoadEdgeRefs result = new RoadEdgeRefs();
        
        // startNodes and destNodes are the logical nodes the search runs between.
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> startNodes = new ArrayList<>();
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> destNodes = new ArrayList<>();
        
        boolean partial = false;
        
        if(control.isStateActive(atSourceNode)
                ||control.isStateActive(atWrongPhysicalNode)
                ||control.isStateActive(tryingToFindRouteAtNode1)
                ||control.isStateActive(tryingToFindRouteAtNode2)
                ||control.isStateActive(tryingToFindRouteAtNode3)
                ||control.isStateActive(atTargetLogicalNode)) {
            // At a node, every logical node the physical node belongs to is a start. A start equal
            // to dest is an internal error.
            if(currentNode.getValue().getLaneSegments().size() > 0) {
                for(LogicalRoadGraphNode sourceNode : currentNode.getValue().getLaneSegments()) {
                    if(sourceNode == dest) {
                        throw error("INTERNAL ERROR: Trying to send car to the logical not where the car is currently located");
                    }
                }
                for(LogicalRoadGraphNode sourceNode : currentNode.getValue().getLaneSegments()) {
                    startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(sourceNode));
                }
                destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(dest));
                partial = true;
            } else {
                throw error("INTERNAL ERROR: Physical road graph node is node associated with any logical road graph node");
            }
        } else if(control.isStateActive(inLane)
                ||control.isStateActive(atSideStop)
                ||control.isStateActive(tryingToFindRouteAtNodeInLane)
                ||control.isStateActive(changingLane)) {
            // MultilaneRoadSegment states start from the logical nodes that can be left from the car's position on
            // the lane. If dest is among them, no search is needed.
            boolean exitLocal = false;
            // The exit groups come from the lane position, the side stop's guideline, or the lane
            // change end.
            List<LogicalRoadGraphNode> exitNodes = null;
            try {
                if(control.isStateActive(inLane)||control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    exitNodes = currentLane.getGroupsAt(getCurrentEdge(), getGuidelinePosition());
                } else if(control.isStateActive(atSideStop)) {
                    exitNodes = currentSpot.getBasicGuideline().getLane()
                            .getGroupsAt(currentSpot.getBasicGuideline(), currentSpot.getEndSegment().getStartDistance());
                } else if(control.isStateActive(changingLane)) {
                    exitNodes = currentLane.getGroupsAt(laneChangeArc, changeEndPosition);
                }
            } catch (Exception e) { error(e, "INTERNAL ERROR: Cannot calculate route from current position"); }
            // Exit nodes up to dest are added as starts; reaching dest stops the loop.
            if(exitNodes.size() > 0) {
                for(LogicalRoadGraphNode sourceNode : exitNodes) {
                    if(sourceNode == dest) {
                        exitLocal = true;
                        break;
                    } else {
                        startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(sourceNode));
                    }
                }
                if(exitLocal) {
                    if(control.isStateActive(inLane)
                            ||control.isStateActive(tryingToFindRouteAtNodeInLane)
                            ||control.isStateActive(changingLane)) {
                        result.endLane = currentLane;
                    } else if(control.isStateActive(atSideStop)) {
                        result.endLane = currentSpot.getBasicGuideline().getLane();
                    }
                    result.endNode = roadNetworkDescriptor.getLogicalGraph().getNode(dest);
                } else {
                    destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(dest));
                    partial = true;
                }
            } else {
                throw error("INTERNAL ERROR: No possible exit logical nodes for current position at multilane road segment");
            }
        } else if(control.isStateActive(atPhysicalArc)) {
            // On a physical arc, the arc's destination node decides whether the search starts
            // there.
            List<LogicalRoadGraphNode> sourceNodes = currentArc.getDest().getValue().getLaneSegments();
            RoadNode destNode = currentArc.getDest().getValue();
            if(!dest.getEdges().contains(destNode)) {
                if(sourceNodes.size() > 0) {
                    for(LogicalRoadGraphNode p : sourceNodes) {
                        startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                    }
                    destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(dest));
                    partial = true;
                } else {
                    throw error("INTERNAL ERROR: Physical road graph node is not associated with any logical road graph node");
                }
            } else {
                // The arc already leads into dest, so no search is needed.
                result.endArc = currentArc;
                result.endNode = roadNetworkDescriptor.getLogicalGraph().getNode(dest);
            }
        } else {
            throw error("INTERNAL ERROR: Cannot calculate route from current state of car");
        }
        
        if(partial) {
            // A found path sets the start lane or arc for the active state.
            result.graph = roadNetworkDescriptor.findPath(startNodes, destNodes);
            if(result.graph != null) {
                if(result.graph.getArcs().size() > 0) {
                    if(control.isStateActive(inLane)||control.isStateActive(tryingToFindRouteAtNodeInLane)||control.isStateActive(changingLane)) {
                        result.lane = currentLane;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSideStop)) {
                        result.lane = currentSpot.getBasicGuideline().getLane();
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atPhysicalArc)) {
                        result.arc = currentArc;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSourceNode)
                            ||control.isStateActive(atWrongPhysicalNode)
                            ||control.isStateActive(tryingToFindRouteAtNode1)
                            ||control.isStateActive(tryingToFindRouteAtNode2)
                            ||control.isStateActive(tryingToFindRouteAtNode3)
                            ||control.isStateActive(atTargetLogicalNode)){
                        // car stands at a node: no start lane or arc to set
                    } else {
                        throw error("INTERNAL ERROR: Inconsistent state");
                    }
                } else {
                    throw error("INTERNAL ERROR: Inconsistent state: path contains 0 arcs");
                }
            } else {
                // A missing path is reported by name, not by an exception.
                result.name = "Path not found over logical graph";
            }
        }
        return result;
    }

    /**
     * computes route to the desired routing control point
     */
    private RoadEdgeRefs computeRouteToControlPoint(RoadSidePart controlPoint) {
        // The route ends at controlPoint's lane, reached from the logical nodes that enter its
        // connector.
        RoadEdgeRefs result = new RoadEdgeRefs();
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> startNodes = new ArrayList<>();
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> destNodes = new ArrayList<>();
        boolean partial = false;
        result.endLane = controlPoint.getLane();
        result.roadSidePart = controlPoint;
        // At a node, a node that is itself an entry node needs no search.
        if(control.isStateActive(atSourceNode)
                ||control.isStateActive(atWrongPhysicalNode)
                ||control.isStateActive(tryingToFindRouteAtNode1)
                ||control.isStateActive(tryingToFindRouteAtNode2)
                ||control.isStateActive(tryingToFindRouteAtNode3)
                ||control.isStateActive(atTargetLogicalNode)) {
            partial = true;
            // Collect "entry" nodes from the chosen routing control point
            List<LogicalRoadGraphNode> entryNodes = controlPoint.getLane().getGroupsForConnector(controlPoint);
            if(entryNodes.size() > 0) {
                for(LogicalRoadGraphNode p : entryNodes) {
                    destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                }
            } else {
                result.name = "INTERNAL ERROR: There are no entry logical nodes for dest routing control point";
            }
            if(currentNode.getValue().getLaneSegments().size() > 0) {
                for(LogicalRoadGraphNode p: currentNode.getValue().getLaneSegments()) {
                    if(entryNodes.contains(p)) {
                        result.endLane = controlPoint.getLane();
                        result.roadSidePart = controlPoint;

                        partial = false;
                    }
                }
                for(LogicalRoadGraphNode p: currentNode.getValue().getLaneSegments()) {
                    startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                }
            } else {
                throw error("INTERNAL ERROR: Physical road graph node is not associated with any logical road graph node");
            }
        } else if(control.isStateActive(inLane)
                ||control.isStateActive(atSideStop)
                ||control.isStateActive(tryingToFindRouteAtNodeInLane)
                ||control.isStateActive(changingLane)) {
            // In a lane, a connector reachable from the current position needs no search.
            partial = true;

            MultilaneRoadSegment lane = null;
            if(control.isStateActive(inLane)||control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                lane = currentLane;
            } else if(control.isStateActive(changingLane)) {
                lane = laneChangeArc.getLane();
            } else {
                lane = currentSpot.getBasicGuideline().getLane();
            }
            if(controlPoint.getLane() == lane) {
                Guideline theGuideline = null;
                if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    theGuideline = getCurrentEdge();
                } else if(control.isStateActive(changingLane)) {
                    theGuideline = laneChangeArc;
                } else {
                    theGuideline = currentSpot.getBasicGuideline();
                }
                double position = 0.0;
                if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    position = getGuidelinePosition();
                } else if(control.isStateActive(changingLane)) {
                    position = changeEndPosition;
                } else {
                    position = currentSpot.getEndSegment().getStartDistance();
                }
                if(lane.findConnectorSegment(controlPoint, theGuideline, position) != null) {
                    result.endLane = lane;
                    result.roadSidePart = controlPoint;

                    partial = false;
                }
            }
            // Otherwise the search runs from the exit nodes to the connector's entry nodes.
            if(partial) {
                // Collect "entry" nodes from the chosen routing control point
                List<LogicalRoadGraphNode> aNodes = controlPoint.getLane().getGroupsForConnector(controlPoint);
                if(aNodes.size() > 0) {
                    for(LogicalRoadGraphNode p : aNodes) {
                        destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                    }
                } else {
                    result.name = "INTERNAL ERROR: There are no entry logical nodes for " + "dest routing control point";
                }
                List<LogicalRoadGraphNode> exitNodes = null;
                if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    exitNodes = currentLane.getGroupsAt(getCurrentEdge(), getGuidelinePosition());
                } else if(control.isStateActive(changingLane)) {
                    exitNodes = currentLane.getGroupsAt(laneChangeArc, changeEndPosition);
                } else if(control.isStateActive(atSideStop)) {
                    exitNodes = currentSpot.getBasicGuideline().getLane().getGroupsAt(currentSpot.getBasicGuideline(), currentSpot.getEndSegment().getStartDistance());
                }
                if(exitNodes.size() > 0) {
                    for(LogicalRoadGraphNode p : exitNodes) {
                        // An exit node that is also an entry node means no search, but every exit
                        // node is still added as a start.
                        if(aNodes.contains(p)) {
                            result.lane = lane;
                            result.startNode = roadNetworkDescriptor.getLogicalGraph().getNode(p);
                            result.graph = null;
                            result.endLane = lane;
                            result.roadSidePart = controlPoint;

                            partial = false;
                        }
                        startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                    }
                } else {
                    result.name = "INTERNAL ERROR: No possible exit logical nodes for " + "current position at multilane road segment";
                }
            }
        } else if(control.isStateActive(atPhysicalArc)) {
            // Routing from a physical arc to a side part is reported as an error.
            error("Moving from physical arc to routing control point is not yet implemented");
        } else {
            throw error("INTERNAL ERROR: Cannot calculate route from current state of car");
        }
        if(partial) {
            // If user has specified intermediate control points, create path with those
            if(roadNetworkDescriptor.getViaNodes(controlPoint).size() > 0) {
                result.graph = roadNetworkDescriptor.findPath(startNodes, roadNetworkDescriptor.getViaNodes(controlPoint), destNodes);
            } else { // if no intermediate points, just create path from start to end
                result.graph =  roadNetworkDescriptor.findPath(startNodes, destNodes);
            }
            if(result.graph != null) {
                if(result.graph.getArcs().size() > 0) {
                    if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                        result.lane = currentLane;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(changingLane)) {
                        result.lane = currentLane;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSideStop)) {
                        result.lane = currentSpot.getBasicGuideline().getLane();
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atPhysicalArc)) {
                        result.arc = currentArc;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSourceNode)
                            ||control.isStateActive(atWrongPhysicalNode)
                            ||control.isStateActive(tryingToFindRouteAtNode1)
                            ||control.isStateActive(tryingToFindRouteAtNode2)
                            ||control.isStateActive(tryingToFindRouteAtNode3)
                            ||control.isStateActive(atTargetLogicalNode)){
                        // car stands at a node: no start lane or arc to set
                    } else {
                        throw error("INTERNAL ERROR: Inconsistent state");
                    }
                } else {
                    throw error("INTERNAL ERROR: Inconsistent state: path contains 0 arcs");
                }
            } else {
                result.name = "INTERNAL ERROR: Path not found over logical graph";
            }
        }
        return result;
    }

    private void applyRoute(RoadEdgeRefs searchResult) {
        // Every field is replaced, so values from an earlier route do not survive.
        initialLane  = searchResult.lane;
        initialArc  = searchResult.arc;
        initialNode = searchResult.startNode;
        routePath = searchResult.graph;
        targetArc = searchResult.endArc;
        targetLane = searchResult.endLane;
        laneGuide = searchResult.roadPart;
        approachLink = searchResult.roadSidePart;
        targetNode = searchResult.endNode;

        // Initialize Route object that encapsulates set of path search result parameters
        plannedRoute = new Route(roadNetworkDescriptor, searchResult, currentMarkup);
    }
    
    /**
     * Offset is measured from the start of the first segment of the trajectory. It must be about 0
     * or clearly between 0 and the segment length, and any other value raises an error. For
     * example, on a 10 m segment an offset of 4 puts the car 4 m in and sets segmentDistance to
     * 4, while an offset of 10 is rejected.
     */
    private void enterSegment(double offset) {
        // Every control point can trigger again on the new segment.
        blockers.clear();
        
        // The trajectory is extended first, so it has a segment to enter.
        if(control.isStateActive(movingInLane)||control.isStateActive(atPhysicalArc)) {
            updateRouteArcs();
        }
        GuidelineSegment firstSegment = routeFollower.getFirst();
        // A partial first segment means the lane change curve is done. The car continues on the
        // base segment at the partial segment's start offset.
        if(firstSegment instanceof PartialGuidelineSegment) {
            PartialGuidelineSegment miniSegment = (PartialGuidelineSegment)firstSegment;
            currentSegment = miniSegment.getBaseSegment();
            currentGuideline = currentSegment.getGuideline();
            currentArc = roadNetworkDescriptor.getPhysicalGraph().getArc(currentGuideline);
            currentPosition = miniSegment.getStart();
            segmentDistance = miniSegment.getStartOffset();
            
            routeFollower.setFirst(currentSegment);
            // The car registers through the partial segment before it is detached.
            miniSegment.addCar(this);
            
            rescheduleEvents();
            
            miniSegment.detach();
            
            // fire the event
            control.fireEvent("LANE_CHANGING_FINISHED");

            // The lane change's control points are removed and the lane forgets the change.
            changeTime = 0.0;
            roadNetworkDescriptor.removeControlPoint(laneChangeMovement);
            roadNetworkDescriptor.removeControlPoint(mergePoint);
            
            currentLane.unregisterLaneChange(this);
        } else {
            // Zero-length segments are rejected.
            if(!distanceComparator.isClearlyGreater(firstSegment.getLength(), 0)) {
                throw error("INTERNAL ERROR: Cannot move over the segment with length = 0");
            }
            currentSegment = firstSegment;
            if(distanceComparator.approxEquals(offset, 0)) {
                currentPosition = currentSegment.getStart();
                segmentDistance = 0;
            } else if(distanceComparator.isClearlyGreater(offset, 0) && distanceComparator.isClearlyLess(offset, firstSegment.getLength())) {
                currentPosition = currentSegment.pointAtDistance(offset);
                segmentDistance = offset;
            } else throw error("INTERNAL ERROR: Cannot enter the segment at the specified offset");

            // Points at the entry distance are handled at once.
            processControlPoints(segmentDistance, null);
            
            currentSegment.addCar(this);
            
            rescheduleEvents();
        }

        AbstractRoadMarkup markup = currentSegment == null ? null : currentSegment.getMarkup();

        // On roads the lane index comes from the segment.
        if (markup instanceof Road) laneIndex = currentSegment.getSourceIndex();
        // Markup changes report exit then entry. Leaving an intersection resets the pedestrian
        // distance and ends transparency. Entering one clears the sign limit and lane index.
        if (markup != currentMarkup) {
            if (currentMarkup!= null) {


                if (markup == null || !(markup instanceof Intersection)) {
                    if (currentMarkup instanceof Intersection) pedestrianDistance = 0;
                }
                
                roadNetworkDescriptor.onMarkupExited(currentMarkup, reversed, this);
                if (currentMarkup instanceof Intersection) {
                  ignoredCars.clear();
                  transparencySpeedLimit = Double.POSITIVE_INFINITY;
                }
                currentMarkup = null;
            }

            currentMarkup = markup;

            if (currentMarkup != null) {
                if (currentMarkup instanceof Road) {
                    reversed = currentSegment.isForward();
                    laneIndex = currentSegment.getSourceIndex();
                } else if (currentMarkup instanceof Intersection) {
                    signSpeedLimit = Double.POSITIVE_INFINITY;
                    laneIndex = -1;
                }
                roadNetworkDescriptor.onMarkupEntered(currentMarkup, reversed, this);
            }
        }
    }
    
    private void leaveSegment(boolean processControlPoints, IdentifiedPoint specificControlPoint) {
        // Integrates to the end, handles points there, then moves the car off the segment.
        updateMotion();
        if(processControlPoints) processControlPoints(segmentDistance, specificControlPoint);
                
        currentPosition = currentSegment.getEnd();
        routeFollower.removeFirst();
        currentSegment.removeCar(this);
        
        // On arcs and lanes, arriving at the destination node fires EXITED_GUIDELINE; otherwise
        // the car enters the next segment.
        if(control.isStateActive(movingInLane) || control.isStateActive(atPhysicalArc)) {
            if(currentArc.getDest().getValue().getCentralPoint().isNearlyEqual(currentPosition())) {
                control.fireEvent("EXITED_GUIDELINE");
            } else {
                enterFirstSegment();
            }
        } else if(control.isStateActive(movingToSideStopInLane)
                &&currentSpot.getStartSegment().getEnd().isNearlyEqual(currentPosition())) {
            control.fireEvent("GUIDELINE_APPROACH_SEGMENT_END_REACHED");
        } else if(control.isStateActive(approachingSideStop)
                &&currentSpot.getEndPoint().isNearlyEqual(currentPosition())) {
            control.fireEvent("APPROACH_SEGMENT_END_REACHED");
        } else if(control.isStateActive(leavingSideStop)
                &&currentSpot.getEndSegment().getStart().isNearlyEqual(currentPosition())) {
            control.fireEvent("LEAVING_SEGMENT_END_REACHED");
        } else {
            // Side-stop states only fire when the car is at their end point; otherwise the next
            // segment is entered.
            enterFirstSegment();
        }
    }

  // Builds the route request towards a stop line group, starting from the car's current state
  private RoadEdgeRefs computeRouteToStopLineGroup(StopLineGroup target) {
    // The request ends at the group's lane, with the group as its road part.
    RoadEdgeRefs request = new RoadEdgeRefs();
    List fromNodes = new ArrayList();
    List toNodes = new ArrayList();
    int searchPath = 0;

    request.endLane = target.getLane();
    request.roadPart = target;
    // Node states take the else branch and route from the logical nodes of currentNode. MultilaneRoadSegment,
    // side-stop and lane-change states are handled inside. Any other state ends in an error.
    if (!this.control.isStateActive(atSourceNode) && !this.control.isStateActive(atWrongPhysicalNode) && !this.control.isStateActive(tryingToFindRouteAtNode1) && !this.control.isStateActive(tryingToFindRouteAtNode2) && !this.control.isStateActive(tryingToFindRouteAtNode3) && !this.control.isStateActive(atTargetLogicalNode)) {
      if (!this.control.isStateActive(inLane) && !this.control.isStateActive(atSideStop) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane) && !this.control.isStateActive(changingLane)) {
        if (!this.control.isStateActive(atPhysicalArc)) {
          throw this.error("INTERNAL ERROR: Cannot calculate route from current state of car");
        }

        throw this.error("INTERNAL ERROR: Moving from physical arc to routing control point is not yet implemented");
      }

      // In lane, at a side stop, or changing lane, a search is assumed needed until the group
      // proves reachable.
      searchPath = 1;
      MultilaneRoadSegment lane = null;
      if (!this.control.isStateActive(inLane) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane)) {
        if (this.control.isStateActive(changingLane)) {
          lane = this.laneChangeArc.getLane();
        }
        else if (this.control.isStateActive(atSideStop)) {
          lane = this.currentSpot.getBasicGuideline().getLane();
        }
      }
      else {
        lane = this.currentLane;
      }
      // The target lies on the lane the car is already on: no path search is needed if it is reachable directly
      if (target.getLane() == lane) {
        Guideline guideline = null;
        if (!this.control.isStateActive(inLane) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane)) {
          if (this.control.isStateActive(changingLane)) {
            guideline = this.laneChangeArc;
          }
          else {
            guideline = this.currentSpot.getBasicGuideline();
          }
        }
        else {
          guideline = this.getCurrentEdge();
        }

        double position;
        // The position follows the same state split: changeEndPosition while changing lane, the
        // start distance of the spot's end segment at a side stop, else getGuidelinePosition().
        if (!this.control.isStateActive(inLane) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane)) {
          if (this.control.isStateActive(changingLane)) {
            position = this.changeEndPosition;
          }
          else {
            position = this.currentSpot.getEndSegment().getStartDistance();
          }
        }
        else {
          position = this.getGuidelinePosition();
        }

        // A found group segment leaves the request with only endLane and roadPart set, and
        // with no graph.
        if (lane.findGroupSegment(target, guideline, position) != null) {
          searchPath = 0;
        }
      }

      if (searchPath != 0) {
        // Entry groups of the target become search destinations.
        List targetGroups = target.getLane().getGroupsForGroup(target);
        if (targetGroups.size() > 0) {
          Iterator targetIterator = targetGroups.iterator();

          while (targetIterator.hasNext()) {
            LogicalRoadGraphNode targetGroup = (LogicalRoadGraphNode) targetIterator.next();
            toNodes.add(this.roadNetworkDescriptor.getLogicalGraph().getNode(targetGroup));
          }
        }
        else {
          request.name = "INTERNAL ERROR: There are no entry logical nodes for dest routing control point";
        }

        // Exit groups at the current position become starts; one shared with the target skips the
        // search.
        List currentGroups = null;
        if (!this.control.isStateActive(inLane) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane)) {
          if (this.control.isStateActive(changingLane)) {
            currentGroups = this.currentLane.getGroupsAt(this.laneChangeArc, this.changeEndPosition);
          }
          else if (this.control.isStateActive(atSideStop)) {
            currentGroups = this.currentSpot.getBasicGuideline().getLane().getGroupsAt(this.currentSpot.getBasicGuideline(), this.currentSpot.getEndSegment().getStartDistance());
          }
        }
        else {
          currentGroups = this.currentLane.getGroupsAt(this.getCurrentEdge(), this.getGuidelinePosition());
        }

        if (currentGroups.size() > 0) {
          Iterator currentIterator = currentGroups.iterator();

          while (currentIterator.hasNext()) {
            LogicalRoadGraphNode currentGroup = (LogicalRoadGraphNode) currentIterator.next();
            if (targetGroups.contains(currentGroup)) {
              request.lane = lane;
              request.startNode = this.roadNetworkDescriptor.getLogicalGraph().getNode(currentGroup);
              request.graph = null;
              searchPath = 0;
            }

            fromNodes.add(this.roadNetworkDescriptor.getLogicalGraph().getNode(currentGroup));
          }
        }
        else {
          request.name = "INTERNAL ERROR: No possible exit logical nodes for current position at multilane road segment";
        }
      }
    }
    else {
      // At a node, the node's logical nodes are starts, and one shared with the target skips the
      // search.
      searchPath = 1;
      List targetGroups = target.getLane().getGroupsForGroup(target);
      if (targetGroups.size() > 0) {
        Iterator targetIterator = targetGroups.iterator();

        while (targetIterator.hasNext()) {
          LogicalRoadGraphNode targetGroup = (LogicalRoadGraphNode) targetIterator.next();
          toNodes.add(this.roadNetworkDescriptor.getLogicalGraph().getNode(targetGroup));
        }
      }
      else {
        request.name = "INTERNAL ERROR: There are no entry logical nodes for dest routing control point";
      }

      if (this.currentNode.getValue().getLaneSegments().size() <= 0) {
        throw this.error("INTERNAL ERROR: Physical road graph node is not associated with any logical road graph node");
      }

      Iterator nodeIterator = this.currentNode.getValue().getLaneSegments().iterator();

      while (nodeIterator.hasNext()) {
        LogicalRoadGraphNode logicalNode = (LogicalRoadGraphNode) nodeIterator.next();
        if (targetGroups.contains(logicalNode)) {
          searchPath = 0;
        }
      }

      nodeIterator = this.currentNode.getValue().getLaneSegments().iterator();

      while (nodeIterator.hasNext()) {
        LogicalRoadGraphNode logicalNode = (LogicalRoadGraphNode) nodeIterator.next();
        fromNodes.add(this.roadNetworkDescriptor.getLogicalGraph().getNode(logicalNode));
      }
    }

    if (searchPath != 0) {
      // Via nodes for the target are passed to the search.
      if (this.roadNetworkDescriptor.getViaNodes(target).size() > 0) {
        request.graph = this.roadNetworkDescriptor.findPath(fromNodes, this.roadNetworkDescriptor.getViaNodes(target), toNodes);
      }
      else {
        request.graph = this.roadNetworkDescriptor.findPath(fromNodes, toNodes);
      }

      if (request.graph != null) {
        if (request.graph.getArcs().size() <= 0) {
          throw this.error("INTERNAL ERROR: Inconsistent state: path contains 0 arcs");
        }

        if (!this.control.isStateActive(inLane) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane) && !this.control.isStateActive(changingLane)) {
          if (this.control.isStateActive(atSideStop)) {
            request.lane = this.currentSpot.getBasicGuideline().getLane();
            request.startNode = request.graph.firstNode();
          }
          else if (this.control.isStateActive(atPhysicalArc)) {
            request.arc = this.currentArc;
            request.startNode = request.graph.firstNode();
          }
          else if (!this.control.isStateActive(atSourceNode) && !this.control.isStateActive(atWrongPhysicalNode) && !this.control.isStateActive(tryingToFindRouteAtNode1) && !this.control.isStateActive(tryingToFindRouteAtNode2) && !this.control.isStateActive(tryingToFindRouteAtNode3) && !this.control.isStateActive(atTargetLogicalNode)) {
            throw this.error("INTERNAL ERROR: Inconsistent state");
          }
        }
        else {
          request.lane = this.currentLane;
          request.startNode = request.graph.firstNode();
        }
      }
      else {
        request.name = "INTERNAL ERROR: Path not found over logical graph";
      }
    }

    return request;
  }

  /**
   * The destination type decides which builder runs.
   */
  private RoadEdgeRefs computeRouteToDestination(RoadTag destination) {
    RoadEdgeRefs request = new RoadEdgeRefs();
    if (destination instanceof LogicalRoadGraphNode) {
      request = this.computeRoute((LogicalRoadGraphNode) destination);
    }
    else if (destination instanceof RoadSidePart) {
      request = this.computeRouteToControlPoint((RoadSidePart) destination);
    }
    else if (destination instanceof StopLineGroup) {
      request = this.computeRouteToStopLineGroup((StopLineGroup) destination);
    }
    else {
      // Other types report an error, and the empty request is returned.
      this.error("Incorrect type of destination: " + (destination == null ? "null" : destination.getClass().getName()));
    }

    return request;
  }

  void removeFromNetwork() {
    // exitsClosed lets branch10 end in removedFromNetworkOk.
    this.exitsClosed = true;
    this.followers.clear();
    this.neighbours.clear();
    this.candidateSides.clear();
    // A lane change in progress removes its control points and lane registration first.
    if (this.isChangingLane()) {
      this.roadNetworkDescriptor.removeControlPoint(this.laneChangeMovement);
      this.roadNetworkDescriptor.removeControlPoint(this.mergePoint);
      this.currentLane.unregisterLaneChange(this);
    }

    this.clearRouteState();
    // REMOVE_FROM_NETWORK is taken by whichever removal transition is active.
    this.control.fireEvent("REMOVE_FROM_NETWORK");
  }

  /**
   * Decides whether laneGuide stops halt the car.
   */
  void setStopBeforeLine(boolean stopBeforeLine) {
    this.stopBeforeLine = stopBeforeLine;
  }

  private void notifyStopped() {
    // STOPPED_BEFORE_TARGET_STOP_LINE needs all of these: nextStop is one of the stops of
    // laneGuide, the remaining length is at most the car length plus the stopping distance at
    // the current route position, and stopBeforeLine is set. onStop is reported in every case.
    if (this.nextStop != null && this.laneGuide != null && this.laneGuide.getStops().contains(this.nextStop) && this.distanceComparator.isLessOrEqual(this.lengthRemaining, this.getLengthMeters() + this.getStoppingDistance(this.currentSpeed())) && this.stopBeforeLine) {
      this.control.fireEvent("STOPPED_BEFORE_TARGET_STOP_LINE");
    }

    // onStop is reported in every case.
    this.roadNetworkDescriptor.onStop(this.agent, this.getRoad(), this.reversed);
  }

  /**
   * Resuming is reported with the road and direction.
   */
  private void notifyResumed() {
    this.roadNetworkDescriptor.onResumeMoving(this.agent, this.getRoad(), this.reversed);
  }

  /**
   * wasMoving holds the moving state seen on the previous call, so onStop and onResumeMoving are
   * reported only when that state changes.
   */
  private void updateStoppedState() {
    if (!this.isMoving() && this.wasMoving) {
      // On a stop, motion is reset and speed and acceleration are zeroed before listeners are
      // notified.
      this.clearPendingEvents();
      this.speed = 0.0D;
      this.acceleration = 0.0D;
      this.notifyStopped();
    }
    else if (this.isMoving() && !this.wasMoving) {
      // A start after a stop is reported once.
      this.notifyResumed();
    }

    this.wasMoving = this.isMoving();
  }

  /**
   * A split point at the segment start, pending for this car, is remembered in mergePoint and
   * registered with the network.
   */
  private void createSplitPoint(GuidelineSegment from, GuidelineSegment to, double offset) {
    SplitControlPoint point = new SplitControlPoint(from.getStart(), to, offset, from, this.toInternalLength(1.9D, LengthUnits.METER), this.toInternalLength(100.0D, LengthUnits.METER), this);
    point.markPending(this);
    this.mergePoint = point;
    this.roadNetworkDescriptor.addControlPoint(point);
  }

  /**
   * The nearest car ahead from the last scan.
   */
  Car_xjal getBlockingCar() {
    return this.blockingCar;
  }

  // The speed check is cached so that it is evaluated at most once per model time
  public boolean isMoving() {
    double now = this.time();
    if (Tolerances.isClearlyLess(this.movingCheckTime, now)) {
      // Moving means at least 0.1 km/h.
      this.cachedMoving = this.comparator.isGreaterOrEqual(this.getSpeed(SpeedUnits.KPH), 0.1D);
      this.movingCheckTime = now;
    }

    return this.cachedMoving;
  }

  /**
   * Kind of the last blocking conflict.
   */
  PositionKind getConflictType() {
    return this.conflictType;
  }

  void ignoreCars(Collection<Car_xjal> cars, double duration) {
    this.ignoredCars.addAll(cars);
    // duration is in seconds and is scaled by second() into model time. transparencySpeedLimit receives
    // 10 km/h in internal speed units.
    this.transparencySpeedLimit = this.toInternalSpeed(10.0D, SpeedUnits.KPH);
    this.create_TransparencyEndEvent(duration * this.second());
  }

  double getRequiredDistance() {
    // For example, length 5, minGap 2, timeHeadway 1.5 and speed 10 give 5 + 2 + 15 = 22.
    return this.getLengthMeters() + this.minGap + this.timeHeadway * this.currentSpeed();
  }

  /**
   * Slope of the refreshed pose.
   */
  double getSlope() {
    this.refreshPosition();
    return this.slope;
  }

  /**
   * Read by neighbours to avoid mutual blocking.
   */
  Car_xjal getLeaderCandidate() {
    return this.leaderCandidate;
  }

  /**
   * The car gives way. Its speed limit drops to 0 for 2 s, and the yield sequence then runs
   * through the three end events.
   */
  private void yieldTo(Car_xjal car) {
    this.changeTime = 0.0D;
    this.giveWaySpeedLimit = 0.0D;
    this.beingNosed = true;
    this.create_GiveWayEndEvent(2.0D * this.second());
  }

  @Override public boolean isHighlighted() { return false; }

  /**
   * The live set, not a copy.
   */
  Collection<Car_xjal> getIgnoredCars() {
    return this.ignoredCars;
  }

  /**
   * True while the yield sequence is running.
   */
  private boolean isBeingNosed() {
    return this.beingNosed;
  }

  private double getMergeElapsed() {
    // Time since mergeStartTime while merging, for example time 120 and mergeStartTime 115 give 5.
    // Otherwise 0.
    if (this.isMerging) {
      return this.time() - this.mergeStartTime;
    }
    else {
      return 0.0D;
    }
  }

  // Finds the neighbouring car that overlaps this one and decides which car gives way
  private void updateLeaderCandidate(List<CarNeighborhood> neighbourhoods) {
    // Set to 1 when a clear gap exists beside the car.
    int hasGapAhead = 0;
    double farthestDistance = Double.NEGATIVE_INFINITY;
    this.leaderCandidate = null;
    Iterator iterator = neighbourhoods.iterator();

    // The loop body runs once; each path ends in return.
    while (true) {
      while (iterator.hasNext()) {
        CarNeighborhood neighbourhood = (CarNeighborhood) iterator.next();
        if (this.leaderCandidate == null) {
          farthestDistance = Math.max(farthestDistance, neighbourhood.getDistanceToBehind());
        }

        // Behind cars that already follow this one are skipped.
        if (neighbourhood.getBehindCar() != null && neighbourhood.getBehindCar().getBlockingCar() != this) {
          Car_xjal behindCar = neighbourhood.getBehindCar();
          double distance = neighbourhood.getDistanceToBehind();
          double gapStart = neighbourhood.getDistanceToBehind() - this.getLengthMeters();
          // Overlap for a 5 m car: a car 7 m behind gives 3, so it becomes the leader; 12 m behind
          // gives −2 and a gap.
          double overlap = Math.min(distance, this.getLengthMeters()) - Math.max(gapStart, 0.0D);
          if (overlap <= 0.0D && gapStart > 0.0D) {
            hasGapAhead = 1;
          }

          if (overlap > 0.0D) {
            this.leaderCandidate = behindCar;
          }
        }
      }

      double reach = farthestDistance + this.getLengthMeters();
      // With no overlap, no gap and the node within the required distance, extraNodeDistance grows by a
      // third of the car length, for example 5 / 3 ≈ 1.67 m for a 5 m car.
      if (this.leaderCandidate == null && hasGapAhead == 0 && Tolerances.isLessOrEqual(this.distanceToNode, this.getRequiredDistance())) {
        this.extraNodeDistance += 0.3333333333333333D * this.getLengthMeters();
      }
      else if (this.leaderCandidate == null || this.leaderCandidate.isMoving()) {
        // A car far enough behind is made to yield, and the change starts at once.
        for (int index = 0; index < neighbourhoods.size(); ++index) {
          CarNeighborhood neighbourhood = neighbourhoods.get(index);
          if (neighbourhood.getBehindCar() != null && this.distanceComparator.isClearlyLess(neighbourhood.getDistanceToBehind(), 0.0D) && Math.abs(neighbourhood.getDistanceToBehind()) > neighbourhood.getBehindCar().getRequiredDistance() - neighbourhood.getBehindCar().getLengthMeters() && !neighbourhood.getBehindCar().isBeingNosed() && neighbourhood.getBehindCar().isJumping() && neighbourhood.getBehindCar().getCurrentEdge().getLane() != null) {
            neighbourhood.getBehindCar().yieldTo(this);
            this.startLaneChange(this.nextSign.getDestLane());
            if (Tolerances.isLessOrEqual(this.distanceToNode, this.getRequiredDistance())) {
              this.extraNodeDistance += 0.3333333333333333D * this.getLengthMeters();
            }

            return;
          }
        }
      }
      else if ((this != this.leaderCandidate.getLeaderCandidate() || this.getMergeElapsed() >= this.leaderCandidate.getMergeElapsed()) && hasGapAhead == 0 && !this.leaderCandidate.isBeingNosed() && this.leaderCandidate.isJumping() && this.leaderCandidate.getCurrentEdge().getLane() != null) {
        // A stopped leader yields if this car has merged at least as long, or if the pair are not
        // each other's leaders.
        this.leaderCandidate.yieldTo(this);
        if (Tolerances.isLessOrEqual(this.distanceToNode, this.getRequiredDistance())) {
          this.extraNodeDistance += 2.0D * this.getLengthMeters();
        }
      }

      return;
    }
  }

  @Override public double getRoadOffset(LengthUnits units) {
    double roadOffset = this.getRoadOffset();
    // -1 passes through unconverted.
    return roadOffset == -1.0D ? roadOffset : LengthUnits.METER.convertTo(roadOffset, units);
  }

  /**
   * Non-forced, so cached poses are reused.
   */
  void refreshPosition() {
    this.updatePosition(false);
  }

  /**
   * Always enters at offset 0.
   */
  private void enterFirstSegment() {
    this.enterSegment(0.0D);
  }

  CarMoveTo getMoveTo() {
    return this.moveTo;
  }

  /**
   * Must be called before the car moves.
   */
  void setComparators(ToleranceComparator timeComparator, ToleranceComparator distanceComparator, ToleranceComparator comparator, ToleranceComparator accelerationComparator) {
    this.timeComparator = timeComparator;
    this.distanceComparator = distanceComparator;
    this.comparator = comparator;
    this.accelerationComparator = accelerationComparator;
  }

  MultilaneRoadSegment getTargetLane() {
    return this.targetLane;
  }

  StopLineGroup getStopLineGroup() {
    return this.laneGuide;
  }

  RoadSidePart getApproachLink() {
    return this.approachLink;
  }

  RoadTag getExitEvent() {
    return this.exitEvent;
  }

  GraphPath<LogicalRoadGraphNode, RoadSegment> getRoutePath() {
    return this.routePath;
  }

  RoadEdgeRefs getRouteRequest() {
    return this.routeRequest;
  }

  private boolean isJumping() {
    return this.isJumping;
  }

  /**
   * Look-ahead: the largest of the intersection distance, maxSegmentLength, and stopping distance
   * plus length. A standing 5 m car with minGap 2 gives 12, so the 20 m default wins.
   */
  private double computeMinimumDistance() {
    double intersectionDistance = 0.0D;
    if (this.currentMarkup instanceof Intersection) {
      intersectionDistance = this.roadNetworkDescriptor.getIntersectionDistance((Intersection) this.currentMarkup);
    }

    return Math.max(intersectionDistance, Math.max(this.maxSegmentLength, this.getStoppingDistance(Math.max(this.currentSpeed(), this.roadNetworkDescriptor.getMinSpeed())) + this.getLengthMeters()));
  }

  /**
   * Same as computeMinimumDistance, but at the current speed only.
   */
  private double computeMinimumStopDistance() {
    double intersectionDistance = 0.0D;
    if (this.currentMarkup instanceof Intersection) {
      intersectionDistance = this.roadNetworkDescriptor.getIntersectionDistance((Intersection) this.currentMarkup);
    }

    return Math.max(intersectionDistance, Math.max(this.maxSegmentLength, this.getStoppingDistance(this.currentSpeed()) + this.getLengthMeters()));
  }

  double getChangeLength() {
    return this.changeLength;
  }

  /**
   * Direction flag on roads, otherwise false.
   */
  @Override public boolean isOnForwardSide() {
    if (this.currentSegment != null && this.currentSegment.getMarkup() != null && this.currentSegment.getMarkup() instanceof Road) {
      return this.reversed;
    }
    else {
      return this.currentMarkup != null && this.currentMarkup instanceof Road ? this.reversed : false;
    }
  }

  double getMinGap() {
    return this.minGap;
  }

  /**
   * Odometer over waited seconds.
   */
  @Override public double getAverageSpeed() {
    return this.fromInternalSpeed(this.odometer / this.waitTime, SpeedUnits.MPS);
  }

  @Override public double getAverageSpeed(SpeedUnits units) {
    return this.fromInternalSpeed(this.odometer / this.waitTime, units);
  }

  /**
   * Mark 100 and now 130 add 30 s.
   */
  private void accumulateWaitTime() {
    if (this.waitTimerRunning) {
      double now = this.time(SECOND);
      this.waitTime += now - this.waitTimerMark;
      this.waitTimerMark = now;
    }
  }

  /**
   * Times are in seconds.
   */
  void startWaitTimer() {
    this.waitTimerRunning = true;
    this.waitTimerMark = this.time(SECOND);
  }

  /**
   * Stopping the timer also drops the route object.
   */
  void stopWaitTimer() {
    this.accumulateWaitTime();
    this.waitTimerRunning = false;
    this.plannedRoute = null;
  }

  /**
   * Stored for outside readers.
   */
  void setRoadPosition(Road road, int segmentIndex) {
    this.currentRoad = road;
    this.roadSegmentIndex = segmentIndex;
  }

  void setCurrentIntersection(Intersection intersection) {
    this.currentIntersection = intersection;
  }

  Road getCurrentRoad() {
    return this.currentRoad;
  }

  int getRoadSegmentIndex() {
    return this.roadSegmentIndex;
  }

  Intersection getCurrentIntersection() {
    return this.currentIntersection;
  }

  /**
   * Null until a route is applied.
   */
  @Override public Route getRoute() {
    return this.plannedRoute;
  }

  @MireMexInternalCodegenAPI private static final double[] accelerationTableXValues() {
    return new double[] {-90.0D, -27.0D, -10.0D, -1.0D, 0.0D, 5.0D, 9.0D, 25.0D, 50.0D};
  }

  @MireMexInternalCodegenAPI private static final double[] accelerationTableYValues() {
    return new double[] {1.0D, 0.8D, 0.7D, 0.3D, 0.0D, 0.5D, 0.9D, 0.95D, 1.0D};
  }

  /**
   * Interpolated fraction for a speed difference.
   */
  private final double lookupAcceleration(double x) {
    return this.accelerationTable.get(x);
  }

  @MireMexInternalCodegenAPI private static final double[] decelerationTableXValues() {
    return new double[] {-7.5D, -5.0D, -2.5D, 0.0D, 2.5D, 5.0D, 7.5D, 10.0D, 25.0D, 50.0D};
  }

  @MireMexInternalCodegenAPI private static final double[] decelerationTableYValues() {
    return new double[] {-180.0D, -54.0D, -36.0D, 0.0D, 4.5D, 10.0D, 20.0D, 30.0D, 50.0D, 70.0D};
  }

  /**
   * Speed for a distance.
   */
  private final double lookupDeceleration(double x) {
    return this.decelerationTable.get(x);
  }

  @MireMexInternalCodegenAPI private static final double[] createBranchTable() {
    return new double[] {0.0D, 10.0D, 20.0D, 30.0D, 50.0D, 90.0D, 180.0D};
  }

  @MireMexInternalCodegenAPI private static final double[] speedTableYValues() {
    return new double[] {0.0D, 10.0D, 15.0D, 25.0D, 30.0D, 50.0D, 100.0D};
  }

  /**
   * Gap distance for a speed.
   */
  private final double lookupSpeed(double x) {
    return this.speedTable.get(x);
  }

  @MireMexInternalCodegenAPI public boolean isPublicPresentationDefined() { return false; } 
  @Override @MireMexInternalCodegenAPI public boolean isEmbeddedAgentPresentationVisible(Agent agent) {return super.isEmbeddedAgentPresentationVisible(agent);}

  /**
   * The level gets no elements.
   */
  @MireMexInternalCodegenAPI private void initRouteState() {
    this.level.addAll(new LevelElement[0]);
  }
  public Level[] getLevels() { return this.levels; }

    @MireMexInternalCodegenAPI
    private void onCreateHook() {
    }

    @MireMexInternalCodegenAPI
    private void onCreateHookTwo() {
    }

    @MireMexInternalCodegenAPI
    private void onCreateHookThree() {
    }

    /**
     * One 2D/3D level is created.
     */
    private void createLevels() {
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
        levels = new Level[] {
            level
        };
        onCreateHook();
    }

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
     * Creation through a population builds the structure at once.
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

    /**
     * Empty constructor; parameters are set later.
     */
    public Car_xjal() {
    }

    /**
     * Parameters are set directly and marked as set.
     */
    public Car_xjal(RoadNetworkDescriptor roadNetworkDescriptor, Agent agent) {
        super();
        markParametersAreSet();
        this.roadNetworkDescriptor = roadNetworkDescriptor;
        this.agent = agent;

    }

    /**
     * Plain variables come before presentation.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        initPlainVariables();
        onCreateHookTwo();
        initRouteState();

        level.initialize();
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[] {level});

        modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.road.Car_xjal.icon", "modelElementDescriptors"), new Object[0]);
        modelElementsGroup.setIconOffsets(0.0, 0.0);


        setupInitialConditions_xjal(Car_xjal.class);
        onCreateHookThree();
    }

    /**
     * Spatial extensions start at zero speed, without automatic rotation.
     */
    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        if (ext instanceof ExtAgentWithSpatialMetrics) {
            if (ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
                ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.0, MPS);
            }

        }
        if (ext instanceof ExtAgentWithSpatialMetrics) {
            if (tryExt(ExtAgentWithSpatialMetrics.class) == null) {
                ((ExtAgentWithSpatialMetrics)ext).setAutomaticHorizontalRotation(false);
            }
        }
    }

    /**
     * The statechart starts after the base start.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        control.start();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        initPlainVariables();
    }

    /**
     * Defaults; minGap, horizonFactor and the two counters are random per car.
     */
    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
        this.neighbours = new ArrayList();
        this.maxSegmentLength = toInternalLength(20, LengthUnits.METER);
        this.minGap = uniform(toInternalLength(1, LengthUnits.METER), toInternalLength(3, LengthUnits.METER));
        this.maxDeceleration = -toInternalAcceleration(4, AccelerationUnits.MPS_SQ);
        this.maxAccel = toInternalAcceleration(2.8, AccelerationUnits.MPS_SQ);
        this.preferredSpeed = toInternalSpeed(60, SpeedUnits.KPH);
        this.nextStop = null;
        this.followers = new ArrayList();
        this.routePath = null;
        this.moveTo = null;
        this.timeHeadway = 1.0;
        this.laneChangeMovement = null;
        this.laneChangeDistance = 0.8;
        this.candidateSides = new ArrayList();
        this.length = toInternalLength(5, LengthUnits.METER);
        this.width = toInternalLength(1.9 , LengthUnits.METER);
        this.odometer = 0.0;
        this.odometerAtReset = 0.0;
        this.signSpeedLimit = Double.POSITIVE_INFINITY;
        this.position = new Vec2D(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        this.heading = 0.0;
        this.z = 0.0;
        this.stopBeforeLine = false;
        // wasMoving starts true, so a standing car reports a stop on its first check.
        this.wasMoving = true;
        this.blockers = new LinkedHashSet();
        this.mergePoint = null;
        this.isStopping = true;
        this.ignoredCars = new LinkedHashSet();
        this.slope = 0.0;
        this.pedestrianDistance = 0.0;
        // Infinity until a finite limit is assigned.
        this.controlPointSpeedLimit = Double.POSITIVE_INFINITY;
        this.extraNodeDistance = 0.0;
        // Infinity until a finite limit is assigned.
        this.giveWaySpeedLimit = Double.POSITIVE_INFINITY;
        this.transparencySpeedLimit = Double.POSITIVE_INFINITY;
        this.beingNosed = false;
        this.isMerging = false;
        this.mergeStartTime = -1.0 * 1.0;
        this.changeTime = 0.0;
        this.exitsClosed = false;
        this.fromLaneIndex = -1;
        this.routeEndIndex = -1;
        this.hasRoute = false;
        this.changingFlag = false;
        this.movingCheckTime = -1.0 * 1.0;
        this.cachedMoving = false;
        this.changeEndPosition = 0.0;
        this.horizonFactor = uniform(1.0, 3.0);
        this.laneChangeLockCount = uniform_discr(4);
        // A new car can be asked to yield.
        this.isJumping = true;
        this.changeLength = Double.NEGATIVE_INFINITY;
        this.blockCounter = uniform_discr(2);
        this.waitTimerRunning = false;
    }

    /**
     * The owner when it is a descriptor, otherwise null.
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

    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
    }

    /**
     * Motion events are not logged.
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(EventOriginator eventOriginator) {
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
        control.onChange();
    }

    /**
     * The statechart is destroyed before the base class.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        control.onDestroy();
        super.onDestroy();
    }
    /**
     * Errors go through the agent when one is set.
     */
    @Override
    public RuntimeException error(String message) {
        if (agent != null) {
            return agent.error(message);
        }
        return super.error(message);
    }

    @Override
    public RuntimeException error(String messagePattern, Object... messageArgs) {
        if (agent != null) {
            return agent.error(messagePattern, messageArgs);
        }
        return super.error(messagePattern, messageArgs);
    }

    /**
     * Shows the id and index.
     */
    @Override
    public String toString() {

        return "Car id=" + carId + " index=" + getIndex();
    }
	
	/**
	 * States without containerState are top level; the others nest through it.
	 */
	public enum control_state implements IStatechartState<Car_xjal, control_state> {

		notInNetwork,
		atSourceNode,
		atRoadMarkup,
		atPhysicalArc {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atTargetLogicalNode,
		atWrongPhysicalNode {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNode3 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atMultilaneRoadSegment {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		inLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atMultilaneRoadSegment;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		changingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atMultilaneRoadSegment;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		onLaneChangingTrajectory {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atTargetStopLineChangingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		movingInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		movingToSideStopInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		approachingSideStop {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		/**
		 * atSideStop is top level, outside atRoadMarkup.
		 */
		atSideStop,
		leavingSideStop {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNode2,
		unableToReserveParkingPlace {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNodeInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		moving {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atTargetStopLineInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		beforeTargetStopLineInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNodeChangingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		beforeTargetStopLineChangingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNode1,
		branch10,
		branch6,
		branch {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch1 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch2 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch3 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch4 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch12 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch13,
		branch9 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch5 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch7,
		branch8 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch14 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch11,
		removedFromNetworkOk,
		couldNotImmediatelyLeaveTargetNode,
		couldNotFollowRouteToDestination4,
		couldNotFollowRouteToDestination3 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotImmediatelyLeaveStopLine {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination1,
		couldNotReserveParkingPlace {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination2 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination4 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination3,
		couldNotReserveParkingPlaceWhileJumping;

		// Lazily computed caches of the state hierarchy
		@MireMexInternalCodegenAPI private Collection<control_state> simpleStatesDeep;
		/**
		 * Computed on first use.
		 */
		@MireMexInternalCodegenAPI private Set<control_state> fullState;
		@MireMexInternalCodegenAPI private Set<control_state> statesInside;

		@MireMexInternalCodegenAPI
		public Collection<control_state> getSimpleStatesDeep() {
			Collection simpleStates = simpleStatesDeep;
			if (simpleStates == null) {
				simpleStatesDeep = simpleStates = calculateAllSimpleStatesDeep();
			}
			return simpleStates;
		}

		public Set<control_state> getFullState() {
			Set full = fullState;
			if (full == null) {
				fullState = full = calculateFullState();
			}
			return full;
		}

		@MireMexInternalCodegenAPI
		public Set<control_state> getStatesInside() {
			Set inside = statesInside;
			if (inside == null) {
				statesInside = inside = calculateStatesInside();
			}
			return inside;
		}

		@Override
		@MireMexInternalCodegenAPI
		public Statechart<control_state> getStatechart(Car_xjal t) {
			return t.control;
		}
	}
	
	/**
	 * Carries the control point to reach.
	 */
	public static class CallbackControlPointEvent extends DynamicEvent {

		public IdentifiedPoint callbackControlPoint;
		public CallbackControlPointEvent(Car_xjal agent_, double endTime_, IdentifiedPoint callbackControlPoint) {
			this(agent_, endTime_, false, callbackControlPoint);
		}
		public CallbackControlPointEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_, IdentifiedPoint callbackControlPoint) {
			this(agent_, endTime_, timeUnit_, false, callbackControlPoint);
		}
		public CallbackControlPointEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_, IdentifiedPoint callbackControlPoint) {
			super(agent_, deltaTime_, useShortLabel_);
			this.callbackControlPoint = callbackControlPoint;
		}
		public CallbackControlPointEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_, IdentifiedPoint callbackControlPoint) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
			this.callbackControlPoint = callbackControlPoint;
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			super.execute();
			((Car_xjal)getAgent()).on_CallbackControlPointEvent_xjal(callbackControlPoint);
		}	
	}

	/**
	 * Carries the flag and point for leaveSegment.
	 */
	public static class SegmentEndEvent extends DynamicEvent {

		public boolean alsoProcessCallbackPoints;
		public IdentifiedPoint callbackControlPoint;
		public SegmentEndEvent(Car_xjal agent_, double endTime_, boolean alsoProcessCallbackPoints, IdentifiedPoint callbackControlPoint) {
			this(agent_, endTime_, false, alsoProcessCallbackPoints, callbackControlPoint);
		}
		public SegmentEndEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_, boolean alsoProcessCallbackPoints, IdentifiedPoint callbackControlPoint) {
			this(agent_, endTime_, timeUnit_, false, alsoProcessCallbackPoints, callbackControlPoint);
		}
		public SegmentEndEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_, boolean alsoProcessCallbackPoints, IdentifiedPoint callbackControlPoint) {
			super(agent_, deltaTime_, useShortLabel_);
			this.alsoProcessCallbackPoints = alsoProcessCallbackPoints;
			this.callbackControlPoint = callbackControlPoint;
		}
		public SegmentEndEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_, boolean alsoProcessCallbackPoints, IdentifiedPoint callbackControlPoint) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
			this.alsoProcessCallbackPoints = alsoProcessCallbackPoints;
			this.callbackControlPoint = callbackControlPoint;
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			super.execute();
			((Car_xjal)getAgent()).on_SegmentEndEvent_xjal(alsoProcessCallbackPoints, callbackControlPoint);
		}	
	}

    /**
     * Case numbers of the states in enterState and exitState: the states in their declaration
     * order, from 1.
     */
    @MireMexInternalCodegenAPI
    private static int[] controlStateSwitchMap() {
        // ordinal 0 maps to 1.
        int[] map = new int[control_state.values().length];
        for (int i = 0; i < map.length; i++) {
            map[i] = i + 1;
        }
        return map;
    }

    /**
     * Motion has changed: the pending stop, segment end and control point events are dropped and
     * the next one due is scheduled again.
     */
    private void rescheduleEvents() {
        // Clears, then schedules the next due event.
        clearPendingEvents();
        scheduleNextEvent();
    }

    /**
     * The car is put on the markup of its route: the route is first extended ahead of it, then the
     * car enters the route's first segment.
     */
    private void notifyMarkupEntered() {
        // The trajectory is extended before entry.
        updateRouteArcs();
        enterFirstSegment();
    }

    /**
     * Half the length.
     */
    private double getHalfLength() {
        return getLengthMeters() / 2;
    }

    /**
     * The car is to stop before its target stop line.
     */
    boolean hasPendingStop() {
        return stopBeforeLine;
    }

    /**
     * Distance driven since {@link #resetPassedDistance()}; crossings measure their cars' progress
     * with it from the distances registered at that moment.
     */
    double getPassedDistance() {
        // Integrated first.
        updateMotion();
        return passedDistance;
    }

    void resetPassedDistance() {
        updateMotion();
        // A control point reached just now is handled before the update reschedules the car's events.
        if (currentSegment != null) {
            processControlPoints(segmentDistance, null);
        }
        // Zeroed after points are handled.
        passedDistance = 0;
    }

    /**
     * Forgets the route: path, targets and the route object.
     */
    private void clearRouteState() {
        // Lanes and arcs are kept; only the path, targets and route are cleared.
        routePath = null;
        initialNode = null;
        targetNode = null;
        approachLink = null;
        laneGuide = null;
        plannedRoute = null;
    }
}
