package com.miremex.libraries.road;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Car agent moving through a road network. The control statechart tracks whether the car is
 * outside the network, at a source node, on a road markup or changing lane, and most public
 * getters read state that only holds in some of these.
 */
public class Car_xjal extends Agent implements ICar {
    public RoadNetworkDescriptor roadNetworkDescriptor;
    public Agent agent;
    private MotionState motionState;
    private double laneOffset2;
    private double currentSpotPosition;
    private double acceleration;
    private Vec2D currentSideStop;
    private double acceleration2;
    private StopEvent stopEvent;
    private SegmentEndEvent segmentEndEvent;
    private GuidelineSegment currentSegment;
    private int carId;
    @MireMexCustomSerialization
    private transient Car_xjal blockingCar;
    private double blockingDistance;
    private double remainingDistance;
    private int arcIndex;
    private int arcIndex2;
    private Graph<PhysicalNode, Guideline>.Node currentPhysicalNode;
    private double distanceToNode;
    private Graph<PhysicalNode, Guideline>.Node sourceNode;
    private MultilaneRoadSegment currentLane;
    private Guideline controlPoint;
    private double lastSpeed;
    private AbstractRoadMarkup currentMarkup;
    private boolean reversed;
    private int laneIndex;
    private StoppingPlace currentSpot;
    private RoadSidePart approachLink;
    private MultilaneRoadSegment currentLaneFinder;
    private StopLineGroup laneGuide;
    private Graph<LogicalRoadGraphNode, RoadSegment>.Node initialNode;
    private RouteStage routeMode;
    private Graph<LogicalRoadGraphNode, RoadSegment>.Node targetNode;
    private double enteredSpeed;
    private SplitControlPoint splitPoint;
    @MireMexCustomSerialization
    private transient Car_xjal leaderCandidate;
    private ToleranceComparator distanceComparator;
    private ToleranceComparator comparator;
    private ToleranceComparator accelerationComparator;
    private Guideline laneChangeArc;
    private HasLength targetSpot;
    private double lateralOffset;
    private double laneChangeStartTime;
    private double arcStartPosition;
    private double arcLengthRemaining;
    private double desiredGap;
    private double initialRoadOffset;
    private double minGap;
    private double maxDeceleration;
    private double maxAccel;
    private double brakeDistance;
    private GraphPath<LogicalRoadGraphNode, RoadSegment> routePath;
    private double timeHeadway;
    private LaneEndpoint laneChangeMovement;
    private List<CarNeighborhood> candidateSides;
    double length;
    double width;
    private double energyUse;
    @MireMexCustomSerialization
    private transient Set<IdentifiedPoint> blockers;
    private double controlPointDistance;
    private double extraGap;
    private boolean inLaneChange;
    private int fromLaneIndex;
    private boolean hasRoute;
    private int laneChangeLockCount;

    @MireMexInternalCodegenAPI
    protected static final int CLASS_VERSION = 1;
    public Statechart<control_state> control = new Statechart(this, (short) 7);
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state notInNetwork = control_state.notInNetwork;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atSourceNode = control_state.atSourceNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atRoadMarkup = control_state.atRoadMarkup;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state changingLane = control_state.changingLane;

    enum TrajectoryRelation {
        ON_TRAJECTORY,
        CROSSING,
        MERGING,
        SPLIT
    }

    private enum RouteStage {
        INITIAL,
        PATH,
        TARGET
    }

    Guideline getCurrentEdge() {
        return currentSegment.getGuideline();
    }

    /**
     * Decides whether a lane change onto targetEdge is worth doing and has room. It returns false
     * while laneChangeLockCount is non-zero or when the car has no current lane or guideline.
     * Apart from storing the scan in candidateSides, it changes no state, because isGapAcceptable
     * is called with checkSplit false.
     */
    private boolean canChangeLaneTo(Guideline targetEdge) {
        if (laneChangeLockCount != 0) return false;
        if (currentLane == null || currentSegment.getGuideline() == null) return false;

        double minSafeGap = getSafeGap(currentSpeed());
        double scanRange = toLengthUnits(250.0, LengthUnits.METER);
        candidateSides = currentLane.findNeighborhoods(this, currentSegment.getGuideline(), getPosition2(), currentSegment.getSegmentIndex(), targetEdge.getLaneNumber(), scanRange + minSafeGap, scanRange);
        double avgSpeed = 0.0;
        int carCount = 0;
        double closest = Double.POSITIVE_INFINITY;
        CarNeighborhood insertionSlot = null;

        for (CarNeighborhood candidate : candidateSides) {
            if (candidate.getAheadCar() != null && candidate.getDistanceToAhead() > -getHeadroom()) {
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

        // xidz gives positive infinity when no car ahead was counted. An empty scan therefore
        // passes the "neighbours are faster" test, and closest also stays infinite.
        avgSpeed = xidz(avgSpeed, carCount, Double.POSITIVE_INFINITY);
        // Change only when the car is at least 10 km/h below its maximum speed and the nearest car
        // ahead is more than two headrooms away. One more condition must hold: either that gap
        // exceeds five headrooms, or the cars ahead average at least 10 km/h faster than this car.
        if (currentSpeed() < getMaxSpeed() - toInternalSpeed(10.0, SpeedUnits.KPH) && closest > getHeadroom() * 2.0
                && (closest > getHeadroom() * 5.0 || avgSpeed >= currentSpeed() + toInternalSpeed(10.0, SpeedUnits.KPH))) {
            // Without a slot that has a car behind and a car ahead around the current position,
            // the change is refused even if everything else allows it.
            if (insertionSlot == null) return false;
            if (!isGapAcceptable(insertionSlot, false)) return false;

            double currentProgress = currentLane.getProgress(currentSegment.getGuideline(), getPosition2());
            double distanceToGoal = currentLane.getPositionOnLane(currentProgress, targetEdge);
            // The target lane must continue for more than the safe gap past the projected
            // position, so the car does not land right at its end.
            if (!distanceComparator.isClearlyGreater(targetEdge.getPolyline().getLength() - distanceToGoal, minSafeGap)) return false;

            // On the lane that holds the target stop-line group, the first stop must still be more
            // than the safe gap ahead. A null laneGuide refuses the change here.
            if (currentLane == currentLaneFinder) {
                return laneGuide != null && Tolerances.isClearlyGreater(((TrafficStop) laneGuide.getStops().get(0)).getPosition() - getPosition2(), minSafeGap);
            }
            return true;
        }
        return false;
    }

    /**
     * Spacing kept to a leader at the given speed: own length + minGap + timeHeadway × speed.
     */
    private double getHeadwaySpacing(double safeDistance) {
        return getLengthMeters() + minGap + timeHeadway * safeDistance;
    }

    double getLengthMeters() {
        return length;
    }

    /**
     * Treated as following only when both cars are below maximum speed and the leader is within
     * the stopping distance at maximum speed. A leader that is changing lane never counts.
     */
    private boolean isFollowingCarInFront() {
        if (blockingCar != null && blockingCar.currentSpeed() < getMaxSpeed() && currentSpeed() < getMaxSpeed() && blockingDistance <= getStoppingDistance(getMaxSpeed())) {
            return !blockingCar.isChangingLane();
        } else {
            return false;
        }
    }

    /**
     * Creates the lane endpoint that steers the car toward targetLaneIndex. It is registered with
     * the network descriptor and also kept as laneChangeMovement. The side depends on whether the
     * network drives on the right.
     */
    private void enterRoutingLane(GuidelineSegment segment, GuidelineSegment segment2, double targetLaneIndex) {
        LaneEndpoint ajs = new LaneEndpoint(
                segment.getStartNode(),
                segment2, targetLaneIndex, segment,
                toLengthUnits(1.9, LengthUnits.METER),
                toLengthUnits(100.0, LengthUnits.METER),
                this,
                roadNetworkDescriptor.getRoadNetwork().getDrivingDirection() == ROAD_RIGHT_HAND);

        laneChangeMovement = ajs;
        roadNetworkDescriptor.addLaneEndpoint(ajs);
    }

    /**
     * Distance needed to stop relative to a car moving slower by safeDistance; a negative
     * difference is clamped to 0. The reaction terms use this car's own speed, and only the
     * braking term uses the difference, at 80% of maximum deceleration. Example: length 5, minGap
     * 2, timeHeadway 1, current speed 10, difference 4, deceleration 5 gives decelTime 1 and 5 + 6
     * + 2 + 10 + 2 = 25.
     */
    private double getStoppingDistance(double safeDistance) {
        safeDistance = Math.max(0.0, safeDistance);
        // maxDeceleration is stored negative by the setters, hence Math.abs.
        double decelTime = safeDistance / (0.8 * Math.abs(maxDeceleration));
        return getLengthMeters() + currentSpeed() * 2.0 * 0.3 + minGap + timeHeadway * currentSpeed() + safeDistance * decelTime / 2.0;
    }

    /**
     * Distances to the car behind are negative, so the behind check compares against the negated
     * requirement. The car behind needs room only when it is clearly faster: its stopping distance
     * for the closing speed. Otherwise it needs none.
     */
    private boolean isGapAcceptable(CarNeighborhood neighborhood, boolean checkSplit) {
        double behindMinSafeDistance = getHeadroom();
        if (neighborhood.getBehindCar() != null) {
            behindMinSafeDistance = comparator.isClearlyGreater(neighborhood.getBehindCar().currentSpeed(), currentSpeed()) ? neighborhood.getBehindCar().getStoppingDistance(neighborhood.getBehindCar().currentSpeed() - currentSpeed()) : 0.0;
        }

        double aheadMinSafeDistance = getHeadroom();
        // The ahead requirement stays at one headroom unless checkSplit is set. In that case it
        // becomes the stopping distance for the closing speed minus minGap.
        if (checkSplit && neighborhood.getAheadCar() != null) {
            Car_xjal aheadCar = neighborhood.getAheadCar();
            aheadMinSafeDistance = getStoppingDistance(currentSpeed() - aheadCar.currentSpeed()) - minGap;

            double overlapBefore = neighborhood.getDistanceToAhead();
            // Longitudinal overlap with the car ahead. With distance -2, ahead length 4 and own
            // length 5: min(2, 5) - 0 = 2, so they overlap. With distance 6: min(10, 5) - 6 = -1,
            // so they do not.
            double overlapAfter = Math.min(overlapBefore + aheadCar.getLengthMeters(), getLengthMeters()) - Math.max(overlapBefore, 0.0);

            // the car ahead overlaps this car side by side
            if (overlapAfter > 0.0) {
                leaderCandidate = aheadCar;
                if (leaderCandidate.getLeader() == this && leaderCandidate.isFollowable()
                    && getLaneIndex() < leaderCandidate.getLaneIndex() && !leaderCandidate.isLaneChangeLocked()
                    && leaderCandidate.isReadyToYield() && leaderCandidate.getCurrentEdge().getLane() != null) {
                    // Side effect of the check. When the overlapping car already leads this one
                    // and can yield, it takes this car via enterAgent. Close to the node, a third
                    // of this car's length is added to extraGap.
                    leaderCandidate.enterAgent(this);
                    if (Tolerances.isLessOrEqual(distanceToNode, getHeadroom())) {
                        extraGap += getLengthMeters() * 0.3333333333333333;
                    }
                }
            }
        }

        return distanceComparator.isLessOrEqual(neighborhood.getDistanceToBehind(), -behindMinSafeDistance)
                && distanceComparator.isGreaterOrEqual(neighborhood.getDistanceToAhead(), aheadMinSafeDistance);
    }

    /**
     * Runs only while on a road markup. The descriptor's per-road position record is updated only
     * when the markup is a Road.
     */
    void updateRoadPosition() {
        if (control.isStateActive(atRoadMarkup)) {
            findNearestObstacle();
            updateControlState();
            computeSpeedConstraints();
            resetLaneChangeState();
            if (currentMarkup instanceof Road) {
                roadNetworkDescriptor.updateCarPosition((Road) currentMarkup, reversed, getRoadOffset(), getSpeed());
            }
        }
    }

    public int getId() {
        return carId;
    }

    /**
     * Returns the first cached control point, in list order, that is not yet handled and lies
     * clearly beyond n. The distance is measured from n. Returns null when there is none.
     */
    private Pair<IdentifiedPoint, Double> findNextControlPoint(double n) {
        for (Pair<IdentifiedPoint, Double> pair : currentSegment.getCachedControlPoints()) {
            if (!blockers.contains(pair.getFirst()) && distanceComparator.isClearlyGreater(pair.getSecond(), n))
                return new Pair<>(pair.getFirst(), pair.getSecond() - n);
        }
        return null;
    }

    /**
     * Every handled point goes into blockers, so a point at the same position, or passed again on
     * this segment, is never handled twice.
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
     * One point may match several branches below, for example a RoadSidePart that is also a
     * TrafficStop, and each matching branch runs.
     */
    private void handleControlPoint(IdentifiedPoint markup) {
        if (markup instanceof RoadSidePart) {
            if (approachLink != null && markup == approachLink) {
                control.fireEvent("TARGET_ROUTING_CONTROL_POINT_REACHED");
                if (markup instanceof HasLength) {
                    controlPointDistance = ((HasLength) markup).getLength();
                }
            } else if (laneGuide != null && markup instanceof TrafficStop && ((TrafficStop) markup).getGroup() == laneGuide) {
                control.fireEvent("TARGET_STOP_LINE_REACHED");
            }
        }
        if (markup instanceof SplitControlPoint) {
            splitPoint = (SplitControlPoint) markup;
            splitPoint.markPending(this);
        }
        if (markup instanceof TrafficStop) {
            TrafficStop stop = (TrafficStop) markup;
            StopLine line = stop.getStopLine();
            if (line != null) {
                if (line.isSpeedLimitSign()) {
                    energyUse = toInternalSpeed(line.getSpeedLimit(SpeedUnits.KPH), SpeedUnits.KPH);
                }
                // Checked after the speed limit, so a line that is both a limit and an
                // end-of-limit leaves energyUse at infinity, meaning no limit.
                if (line.isEndOfSpeedLimitSign()) {
                    energyUse = Double.POSITIVE_INFINITY;
                }
                line.onCarPassed(this.agent, this.getLaneIndex());
            }
            if (stop.isTracked()) {
                roadNetworkDescriptor.onStopPassed(stop);
            }
        }
    }

    /**
     * Negative initial speed is rejected within tolerance. Registration happens only from
     * notInNetwork, but the entrance event is fired in every state.
     */
    void enterNetwork(RoadMarker entrance, double speedMetersPerSecond) {
        if (Tolerances.isClearlyLess(speedMetersPerSecond, 0.0)) {
            error("Initial speed of the car cannot be negative");
        }
        if (control.isStateActive(notInNetwork)) {
            roadNetworkDescriptor.onEnterNetwork(agent);
            if (entrance instanceof PhysicalNode) {
                sourceNode = roadNetworkDescriptor.getPhysicalGraph().getNode((PhysicalNode) entrance);
                ((PhysicalNode) sourceNode.getValue()).addCar(this);
                enteredSpeed = toInternalSpeed(speedMetersPerSecond, SpeedUnits.MPS);

                // Only the first outgoing arc of the source node decides the starting markup.
                // Lane, offset and direction are recorded only when that markup is a Road.
                List arcs = roadNetworkDescriptor.getPhysicalGraph().getNode((PhysicalNode) entrance).getArcsOut();
                if (arcs.size() > 0) {
                    Guideline firstOutgoing = (Guideline) ((Graph.Arc) arcs.get(0)).getValue();
                    if (firstOutgoing.getSegments().size() > 0) {
                        currentMarkup = firstOutgoing.getFirstSegment().getMarkup();
                        if (currentMarkup instanceof Road) {
                            initialRoadOffset = firstOutgoing.getFirstSegment().getOffset();
                            laneIndex = firstOutgoing.getFirstSegment().getLaneIndex();
                            reversed = firstOutgoing.getFirstSegment().isReversed();
                            roadNetworkDescriptor.addCarToMarkup(currentMarkup, reversed, this);
                        } else {
                            roadNetworkDescriptor.addCarToMarkup(currentMarkup, true, this);
                        }
                    }
                }
            } else if (entrance instanceof RoadTag) {
                RoadTag roadTag = (RoadTag) entrance;
                SideStop spot = roadTag.getSideStop();
                if (spot != null) {
                    currentSpot = spot;
                    currentSpot.addCar(this);
                    currentMarkup = roadTag.getMarkup();
                    roadNetworkDescriptor.addCarToMarkup(currentMarkup, true, this);
                    if (currentSpot instanceof ParkingLotLane) {
                        hasRoute = true;
                        // In a parking lot lane the car starts at the end of the path minus its
                        // own length, clamped at 0. A 12 m path and a 5 m car give 7.
                        currentSpotPosition = Math.max(0.0, currentSpot.getLane().getPath().getLength() - getLengthMeters());
                        currentSideStop = currentSpot.getLane().getPath().getPointAt(currentSpotPosition);
                    } else {
                        currentSideStop = currentSpot.getLane().getPath().getStartPoint();
                        currentSpotPosition = 0.0;
                    }
                }
                // Entry from a road tag always starts at rest, even when the tag has no side stop.
                acceleration2 = 0.0;
                acceleration = 0.0;
                laneOffset2 = time();
                enteredSpeed = 0.0;
            }
        }
        control.fireEvent(entrance);
    }

    void onDeparture(DepartureRequest n, double speed) {
        control.fireEvent(n);
        if (Tolerances.isClearlyLess(speed, 0.0)) {
            error("Initial speed of the car cannot be negative");
        }
        enteredSpeed = toInternalSpeed(speed, SpeedUnits.MPS);
    }

    /**
     * Returns the lane change toward the current routing goal and how many lanes away it is. The
     * distance is the nearer edge of the goal's lane range: source 0 and lanes 2..4 give 2. In
     * INITIAL mode the distance stays 1.
     */
    Pair<LaneChange, Integer> getRoutingDescriptor(Guideline arc, double lateralOffset) {
        LaneChange descriptor = null;
        int distance = 1;
        int sourceLane = controlPoint.getLaneNumber();
        if (routeMode == RouteStage.INITIAL) {
            descriptor = currentLane.getLaneChangeToNode(initialNode.getValue(), arc, lateralOffset);
        } else if (routeMode == RouteStage.PATH) {
            Graph.Arc nextArc = (Graph.Arc) routePath.getArcs().get(arcIndex2);
            LogicalRoadGraphNode nextNode = (LogicalRoadGraphNode) nextArc.getDest().getValue();
            descriptor = currentLane.getLaneChangeToNode((LogicalRoadGraphNode) nextArc.getDest().getValue(), arc, lateralOffset);
            distance = Math.min(Math.abs(nextNode.getFirstLaneIndex() - sourceLane), Math.abs(nextNode.getLastLaneIndex() - sourceLane));
        } else {
            if (routeMode != RouteStage.TARGET) {
                throw error("INTERNAL ERROR: Inconsistsent state while obtaining multilane routing descriptor");
            }
            // In TARGET mode the approach link wins over the stop-line group, which wins over the
            // target node. With none of them set this is an error.
            if (approachLink != null) {
                descriptor = currentLane.getLaneChangeToControlPoint(approachLink, arc, lateralOffset);
                distance = Math.abs(sourceLane - approachLink.getRoad().getLaneNumber());
            } else if (laneGuide != null) {
                descriptor = currentLane.getLaneChangeToStopLine(laneGuide, arc, lateralOffset);
                distance = Math.min(Math.abs(laneGuide.getFirstLaneIndex() - sourceLane), Math.abs(laneGuide.getLastLaneIndex() - sourceLane));
            } else {
                if (targetNode == null) throw error("INTERNAL ERROR: Inconsistsent state while obtaining multilane routing descriptor");
                descriptor = currentLane.getLaneChangeToNode(targetNode.getValue(), arc, lateralOffset);
                distance = Math.min(Math.abs(targetNode.getValue().getFirstLaneIndex() - sourceLane), Math.abs(targetNode.getValue().getLastLaneIndex() - sourceLane));
            }
        }
        return new Pair<>(descriptor, distance);
    }

    double getRoadAngle() {
        // Turns the segment angle into the drawing angle: negated and shifted by π/2, so angle 0
        // becomes π/2. Without a segment the result is 0.
        return currentSegment != null ? (-currentSegment.getAngle() + Math.PI / 2) : 0.0;
    }

    /**
     * Tries the adjacent lanes that exist, in an order shuffled with the engine's default
     * generator, so runs repeat under a fixed seed. The first lane that passes all checks starts
     * the change.
     */
    private void tryChangeLane(boolean n) {
        List<Integer> options = new ArrayList<>();
        if (getCurrentEdge().getLaneNumber() < currentLane.getLaneCount() - 1) {
            options.add(getCurrentEdge().getLaneNumber() + 1);
        }
        if (getCurrentEdge().getLaneNumber() > 0) {
            options.add(getCurrentEdge().getLaneNumber() - 1);
        }
        Collections.shuffle(options, getEngine().getDefaultRandomGenerator());
        for (int option : options) {
            Pair<Guideline, CarPositionState> target = currentLane.findPositionOnAdjacentLane(getCurrentEdge(), getPosition2(), currentSegment.getSegmentIndex(), option);
            if (target == null) continue;

            Guideline laneEdge = target.getFirst();
            double laneOffset = target.getSecond().getLateralOffset();

            if (!distanceComparator.isClearlyLess(laneOffset, laneEdge.getPolyline().getLength() - getSafeGap(currentSpeed()))) continue;

            Pair<LaneChange, Integer> desc = getRoutingDescriptor(laneEdge, laneOffset);
            // With n set, a lane is skipped when routing gives no descriptor or still asks for a
            // lane change there. canChangeLaneTo must pass in either case.
            if (n && (desc.getFirst() == null || desc.getFirst().isLaneChanging()) ||
                    !canChangeLaneTo(laneEdge)) continue;

            startLaneChange(laneEdge);
            return;
        }
    }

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
        return fromInternalAcceleration(Math.abs(maxDeceleration), AccelerationUnits.MPS_SQ);
    }

    @Override
    public double getMaxDeceleration(AccelerationUnits u) {
        return fromInternalAcceleration(Math.abs(maxDeceleration), u);
    }

    @Override
    public void setMaxAcceleration(double v) {
        // Zero and negative values are refused within tolerance.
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
        // Stored negated; the getters return the absolute value.
        maxDeceleration = -toInternalAcceleration(v, AccelerationUnits.MPS_SQ);
    }

    @Override
    public void setMaxDeceleration(double v, AccelerationUnits u) {
        if (accelerationComparator.isLessOrEqual(v, 0.0)) {
            throw error("Cannot set zero or negative maximum deceleration to a car");
        }
        maxDeceleration = -toInternalAcceleration(v, u);
    }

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
        refreshState();
        // While the car waits at a source node, or has a source node but has not entered yet, the
        // speed reported is the entry speed rather than the motion speed.
        boolean e = (control.isStateActive(atSourceNode) || (control.isStateActive(notInNetwork) && sourceNode != null));
        return fromInternalSpeed(e ? enteredSpeed : currentSpeed(), SpeedUnits.MPS);
    }

    @Override
    public double getSpeed(SpeedUnits u) {
        refreshState();
        boolean e = (control.isStateActive(atSourceNode) || (control.isStateActive(notInNetwork) && sourceNode != null));
        return fromInternalSpeed(e ? enteredSpeed : currentSpeed(), u);
    }

    double getPosition3() {
        refreshState();
        return lastSpeed;
    }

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

    @Override
    public double getLength() {
        return fromLengthUnits(getLengthMeters(), LengthUnits.METER);
    }

    @Override
    public double getLength(LengthUnits u) {
        return fromLengthUnits(getLengthMeters(), u);
    }

    @Override
    public double getWidth() {
        return fromLengthUnits(width, LengthUnits.METER);
    }

    @Override
    public double getWidth(LengthUnits u) {
        return fromLengthUnits(width, u);
    }

    @Override
    public void setLength(double v) {
        // Length feeds every spacing and stopping distance, so it may change only outside the
        // network.
        if (!control.isStateActive(notInNetwork)) {
            throw error("Cannot set the length of the car, because the car is in the road network. Length can be set only to a car that is not in the road network.");
        }
        if (distanceComparator.isLessOrEqual(v, 0.0)) {
            throw error("Length of the car cannot be <= 0");
        }
        length = toLengthUnits(v, LengthUnits.METER);
    }

    @Override
    public void setLength(double v, LengthUnits u) {
        if (!control.isStateActive(notInNetwork)) {
            throw error("Cannot set the length of the car, because the car is in the road network. Length can be set only to a car that is not in the road network.");
        }
        if (distanceComparator.isLessOrEqual(v, 0.0)) {
            throw error("Length of the car cannot be <= 0");
        }
        length = toLengthUnits(v, u);
    }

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

    @Override
    public boolean isCarOn(AbstractRoadMarkup arg) {
        // Compares by identity with the current segment's markup only.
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
        return fromInternalSpeed(brakeDistance, SpeedUnits.MPS);
    }

    @Override
    public double getPreferredSpeed(SpeedUnits u) {
        return fromInternalSpeed(brakeDistance, u);
    }

    @Override
    public void setPreferredSpeed(double v) {
        if (comparator.isClearlyLess(v, 0.0)) {
            throw error("Speed cannot be less than 0");
        }
        // The limit is checked after converting to mph; exactly 250 mph passes.
        if (comparator.isClearlyLess(250.0, MPS.convertTo(v, MPH))) {
            throw error("The preferred speed must be less than %s mph", 250.0);
        }
        brakeDistance = toInternalSpeed(v, SpeedUnits.MPS);
    }

    @Override
    public void setPreferredSpeed(double v, SpeedUnits u) {
        if (comparator.isClearlyLess(v, 0.0)) {
            throw error("Speed cannot be less than 0");
        }
        if (comparator.isClearlyLess(250.0, u.convertTo(v, MPH))) {
            throw error("The preferred speed must be less than %s mph", 250.0);
        }
        brakeDistance = toInternalSpeed(v, u);
    }

    @Override
    public double getRoadOffset() {
        // Returns -1 when the car is not on a Road. Before the first segment is reached, the
        // offset recorded at entry is used.
        if (currentSegment == null || currentSegment.getMarkup() == null || currentSegment.getMarkup() instanceof Road == false) {
            if (currentMarkup == null || currentMarkup instanceof Road == false) {
                return -1;
            } else {
                return fromLengthUnits(initialRoadOffset, LengthUnits.METER);
            }
        }
        // The lane fraction shifts the offset forward on a reversed road and backward otherwise,
        // clamped at 0.
        double offset = reversed ? currentSegment.getOffset() + getLaneFraction() * currentSegment.getWidth() : currentSegment.getOffset() - getLaneFraction() * currentSegment.getWidth();
        return fromLengthUnits(Math.max(0.0, offset), LengthUnits.METER);
    }

    @Override
    public boolean isChangingLane() {
        return control.isStateActive(changingLane);
    }

    @Override
    public Agent getCarInFront() {
        return (blockingCar != null) ? blockingCar.agent : null;
    }

    @MireMexInternalCodegenAPI
    protected static final int CODEGEN_FLAG_D = 1;
    protected Level level;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;
}
