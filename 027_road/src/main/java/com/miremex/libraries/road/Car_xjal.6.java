package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Road;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Car_xjal extends Agent implements ICar {

    public RoadNetworkDescriptor roadNetworkDescriptor;

    @MireMexInternalCodegenAPI
    private static String[] codegenStrings;

    public Statechart<control_state> control = new Statechart(this, (short) 7);

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state changingLane = control_state.changingLane;

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state movingInLane = control_state.movingInLane;

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state movingToSideStopInLane = control_state.movingToSideStopInLane;

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state approachingSideStop = control_state.approachingSideStop;

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state leavingSideStop = control_state.leavingSideStop;

    protected Level level;
    protected ShapeTopLevelPresentationGroup presentationGroup;

    enum PositionKind {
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

    private SegmentCursor routeFollower;
    private double laneOffset2;
    private double arcStartPosition;
    private double acceleration;
    private double acceleration2;
    private double brakingDistance2;
    private StopEvent stopEvent;
    private SegmentEndEvent segmentEndEvent;
    private GuidelineSegment currentSegment;
    @MireMexCustomSerialization
    private transient Car_xjal blockingCar;
    private double blockingDistance;
    private double lengthRemaining;
    private int arcIndex;
    private int arcIndex2;
    private Graph<PhysicalNode, PhysicalArc>.Node currentNode2;
    private double distanceToNode;
    private Lane currentLane;
    private PhysicalArc controlPoint;
    private double lastSpeed;
    private boolean reversed;
    private ControlPoint approachLink;
    private HasLength blockingPoint;
    private double accelerationRate;
    private Lane currentLaneFinder;
    private LaneGuide laneGuide;
    private LaneChange nextSign;
    private Graph<LogicalRoadGraphNode, RoadSegment>.Node targetNode;
    private double enteredSpeed;
    private PositionKind conflictType;
    private SplitControlPoint splitPoint;
    @MireMexCustomSerialization
    private transient Car_xjal leaderCandidate;
    private ToleranceComparator currentLane2;
    private ToleranceComparator distanceComparator;
    private ToleranceComparator comparator;
    private ToleranceComparator accelerationComparator;
    private PhysicalArc laneChangeArc;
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
    private Road currentRoad;
    private List<Progress> neighbours;
    private double maxDeceleration;
    private double maxAccel;
    private double brakeDistance;
    private TrafficStop parkingState;
    private List<Progress> followers;
    private GraphPath<LogicalRoadGraphNode, RoadSegment> routePath;
    private List<CarNeighborhood> candidateSides;
    private double energyUse;
    @MireMexCustomSerialization
    private transient Set<Car_xjal> ignoredCars;
    private double controlPointDistance;
    private double cornerSpeed;
    private double giveWayEndTime;
    private double intersectionTime;
    private boolean isMerging;
    private double changeDistance;
    private double changeTime;
    private int fromLaneIndex;
    private int routeEndIndex;
    private boolean changingFlag;
    private double changeEndPosition;
    private double departureTime;
    private int laneChangeLockCount;
    private double changeLength;
    private int blockCounter;

    @MireMexInternalCodegenAPI
    protected static final int CLASS_VERSION = 1;

    @MireMexInternalCodegenAPI
    protected static final int CODEGEN_FLAG_D = 1;

    /**
     * Update acceleration value.
     */
    private void computeSpeedConstraints() {
        // Acceleration starts out allowed anywhere in [maxDeceleration, maxAccel]. Each constraint
        // below either lowers the upper bound or marks a band as unavailable. The final value is
        // the free acceleration nearest the desired one.
        IntervalList intervals = new IntervalList();
        intervals.addInterval(maxDeceleration, maxAccel);
        if (blockingCar != null && !ignoredCars.contains(blockingCar)) {
            // A stopped car keeps only half its length as margin. A moving one keeps its stopping
            // distance at the speed relative to the blocking car, so a car moving at the same
            // speed needs almost no margin.
            double d = comparator.approxEquals(getVelocity(), 0.0) ? getHalfLength() : getStoppingDistance(getVelocity() - blockingCar.getVelocity());
            // The constraint is recorded in leftAccelLimit. POSITIVE_INFINITY in the else branch
            // means no car blocks this one.
            double constraint = toAcceleration(Math.min(getMaxSpeed(), speedKph(blockingDistance - d)) - getVelocity());
            intervals.addBelow(constraint);
            leftAccelLimit = constraint;
        }
        else {
            leftAccelLimit = Double.POSITIVE_INFINITY;
        }
        // A neighbour is only yielded to if it is not ignored, has the higher priority, is not
        // routed by this car, and is nearer than this car's stopping distance plus its length.
        for (Progress progress : neighbours) {
            if (!ignoredCars.contains(progress.getCar())
                    && progress.getOwnPriority() < progress.getOtherPriority()
                    && progress.getCar().getRouteOwner() != this
                    && distanceComparator.isClearlyLess(progress.getDistance(), getStoppingDistance(getVelocity()) + getLengthMeters())) {
                applyNeighbourConstraint(progress, intervals);
            }
        }

        // Followers use the same test, but they skip blockingCar because it is already constrained
        // above.
        for (Progress progress : followers) {
            if (!ignoredCars.contains(progress.getCar())
                    && progress.getOwnPriority() < progress.getOtherPriority()
                    && distanceComparator.isClearlyLess(progress.getDistance(), getStoppingDistance(getVelocity()) + getLengthMeters())
                    && progress.getCar().getRouteOwner() != this
                    && progress.getCar() != blockingCar) {
                applyNeighbourConstraint(progress, intervals);
            }
        }

        // With a pending stop, the car brakes so it halts within lengthRemaining.
        if (parkingState != null) {
            double d = comparator.approxEquals(getVelocity(), 0.0) ? getHalfLength() : getStoppingDistance(getVelocity());
            double constraint = toAcceleration(Math.min(getMaxSpeed(), speedKph(lengthRemaining - d)) - getVelocity());
            intervals.addBelow(constraint);
            brakingDistance = constraint;
        }
        else {
            brakingDistance = Double.POSITIVE_INFINITY;
        }

        if (blockingPoint != null) {
            double d = getStoppingDistance(getVelocity() - blockingPoint.getSpeed());
            // Math.max keeps the target speed at least the obstacle's own speed, so the car is
            // never asked to go slower than what it follows.
            double constraint = toAcceleration(Math.min(getMaxSpeed(), Math.max(blockingPoint.getSpeed(), speedKph(accelerationRate - d))) - getVelocity());
            intervals.addBelow(constraint);
            lateralOffset = constraint;
        }
        else {
            lateralOffset = Double.POSITIVE_INFINITY;
        }

        if (firstBlocking != null) {
            double d = getStoppingDistance(getVelocity() - firstBlocking.getSpeed());
            double constraint = toAcceleration(Math.min(getMaxSpeed(), Math.max(firstBlocking.getSpeed(), speedKph(desiredGap - d))) - getVelocity());
            intervals.addBelow(constraint);
            lanePosition = constraint;
        }
        else {
            lanePosition = Double.POSITIVE_INFINITY;
        }
        if (distanceToNode < Double.POSITIVE_INFINITY) {
            double d = getStoppingDistance(getVelocity());
            // cornerSpeed is added to the distance left before the node. A negative result is
            // clamped to zero speed.
            double min = Math.min(getMaxSpeed(), Math.max(0.0, speedKph(distanceToNode - d + cornerSpeed)));
            if (control.isStateActive(changingLane)) {
                // While changing lane, the target speed never drops below 10 km/h.
                min = Math.max(toInternalSpeed(10.0, SpeedUnits.KPH), min);
            }
            double constraint = toAcceleration(min - getVelocity());
            // isMerging switches on once, when both the current and target speed fall below 5
            // km/h. changeDistance then holds the model time at which that happened.
            if (comparator.isClearlyLess(getVelocity(), toInternalSpeed(5.0, SpeedUnits.KPH)) && comparator.isClearlyLess(min, toInternalSpeed(5.0, SpeedUnits.KPH)) && !isMerging) {
                isMerging = true;
                changeDistance = time();
            }
            intervals.addBelow(constraint);
            changeAccel = constraint;
        }
        else {
            isMerging = false;
            // -1 marks changeDistance as unset while no node constraint is active.
            changeDistance = -1.0;
            changeAccel = Double.POSITIVE_INFINITY;
        }
        // The four external speed limits are saved before being combined below.
        lastProgress = giveWayEndTime;
        remainingDistance = controlPointDistance;
        maxSpeed = intersectionTime;
        laneOffset = energyUse;
        // The desired acceleration aims at the smallest of the four limits and getMaxSpeed().
        double constraint = toAcceleration(Math.min(Math.min(Math.min(Math.min(giveWayEndTime, energyUse), controlPointDistance), intersectionTime), getMaxSpeed()) - getVelocity());
        // findNearestFree picks the allowed acceleration closest to the desired one. limit then
        // clamps it into [maxDeceleration, maxAccel].
        double limit = limit(maxDeceleration, intervals.findNearestFree(constraint), maxAccel);
        // refreshState runs before the new acceleration is stored, so it still works with the
        // previous value. Events are rescheduled only once the new value is in place.
        refreshState();
        acceleration = limit;
        rescheduleEvents();
    }

    /**
     * Converts a speed difference into an acceleration bounded by the car's braking and acceleration limits.
     */
    private double toAcceleration(double d) {
        // A negative speed difference scales the braking bound and any other difference scales the
        // acceleration bound. The difference is passed to clampSpeedFactor in km/h.
        return (d < 0.0 ? maxDeceleration : maxAccel) * clampSpeedFactor(fromInternalSpeed(d, SpeedUnits.KPH));
    }

    double getMaxSpeed() {
        return brakeDistance;
    }

    /**
     * Calculate bounding conditions on acceleration based on the state of moving neighbouring vehicle.
     */
    private void applyNeighbourConstraint(Progress progress, IntervalList intervals) {
        double d2 = progress.getDistance();
        // Only cars with a positive distance ahead are considered, except while leaving a side
        // stop, when all are.
        if (distanceComparator.isClearlyGreater(d2, 0.0) || control.isStateActive(leavingSideStop)) {
            // The other car occupies [start, end] around its distance, one half length on each
            // side.
            double start = progress.getOtherDistance() - progress.getCar().getHalfLength();
            double end = progress.getOtherDistance() + progress.getCar().getHalfLength();
            double otherAccel = progress.getCar().getCurrentAcceleration();
            double otherSpeed = progress.getCar().getVelocity();
            double d3 = Double.NaN;
            if (accelerationComparator.approxEquals(otherAccel, 0.0)) {
                // At constant speed the time is linear. For example, start 40 at speed 10 gives d3
                // = 4. With zero speed as well, the division yields an infinity or NaN.
                d3 = start / otherSpeed;
            }
            else if (comparator.approxEquals(otherSpeed, 0.0) && accelerationComparator.isLessOrEqual(otherAccel, 0.0)) {
                // A car that is stopped and not accelerating never covers a positive distance, so
                // the time is infinite. Otherwise it stays NaN.
                if (start > 0.0) {
                    d3 = Double.POSITIVE_INFINITY;
                }
            }
            else {
                // The equation is otherAccel·t² + 2·otherSpeed·t − 2·start = 0, which is the same
                // as otherSpeed·t + otherAccel·t²/2 = start.
                d3 = solveQuadratic(otherAccel, 2.0 * otherSpeed, -2.0 * start);
            }
            double d4 = Double.NaN;
            if (accelerationComparator.approxEquals(otherAccel, 0.0)) {
                d4 = end / otherSpeed;
            }
            else if (comparator.approxEquals(otherSpeed, 0.0) && accelerationComparator.isLessOrEqual(otherAccel, 0.0)) {
                if (end > 0.0) {
                    d4 = Double.POSITIVE_INFINITY;
                }
            }
            else {
                d4 = solveQuadratic(otherAccel, 2.0 * otherSpeed, -2.0 * end);
            }
            // A stopped car whose two times are undefined or beyond 1/epsilon, and which is not
            // behind the reference point, adds no constraint.
            if (accelerationComparator.isLessOrEqual(otherAccel, 0.0) && comparator.approxEquals(otherSpeed, 0.0) && (Double.isNaN(d3) || currentLane2.isClearlyGreater(d3, 1.0 / currentLane2.getEpsilon()) || currentLane2.isClearlyLess(d3, -1.0 / currentLane2.getEpsilon())) && (Double.isNaN(d4) || currentLane2.isClearlyGreater(d4, 1.0 / currentLane2.getEpsilon()) || currentLane2.isClearlyLess(d4, -1.0 / currentLane2.getEpsilon())) && distanceComparator.isGreaterOrEqual(progress.getOtherDistance(), 0.0)) {
                return;
            }
            // d5 and d6 are the distances covered at d3 and d4. If both lie entirely before start
            // or after end, the roots do not describe the occupied zone and nothing is added.
            double d5 = otherSpeed * d3 + otherAccel * d3 * d3 / 2.0;
            double d6 = otherSpeed * d4 + otherAccel * d4 * d4 / 2.0;
            if (distanceComparator.isClearlyLess(d5, start) && distanceComparator.isClearlyLess(d6, start)) {
                return;
            }
            if (distanceComparator.isClearlyGreater(d5, end) && distanceComparator.isClearlyGreater(d6, end)) {
                return;
            }
            // A time beyond 1/epsilon counts as never arriving.
            if (distanceComparator.isClearlyGreater(d3, 1.0 / distanceComparator.getEpsilon())) {
                return;
            }
            if (Double.isNaN(d3) && Double.isNaN(d4)) {
                return;
            }
            double ownSpeed = getVelocity();
            double d7 = Double.NaN;
            double d8 = Double.NaN;
            if (!currentLane2.approxEquals(d3, d4)) {
                if (currentLane2.isClearlyGreater(d4, 0.0)) {
                    // This is the acceleration that brings this car over d2 − halfLength exactly
                    // when the other car clears end, from s = v·t + a·t²/2. For example, d2 30,
                    // half length 2, speed 10 and d4 2 give (56 − 40)/4 = 4.
                    d7 = (2.0 * (d2 - getHalfLength()) - 2.0 * ownSpeed * d4) / (d4 * d4);
                }
                if (currentLane2.isClearlyGreater(d3, 0.0)) {
                    // This is the acceleration that brings this car past d2 + halfLength exactly
                    // when the other car reaches start.
                    d8 = (2.0 * (d2 + getHalfLength()) - 2.0 * ownSpeed * d3) / (d3 * d3);
                }
            }
            if (Double.isNaN(d7)) {
                d7 = Double.NEGATIVE_INFINITY;
            }
            if (Double.isNaN(d8)) {
                d8 = Double.POSITIVE_INFINITY;
            }
            // Accelerations between d7 and d8 would put both cars in the zone together. A bound
            // left as NaN opens the gap to the matching infinity.
            intervals.addGap(d7, d8);
        }
    }

    /**
     * Returns a root of d * t^2 + d1 * t + d2 = 0, or NaN when there is no real root.
     */
    private double solveQuadratic(double d, double d1, double d2) {
        // The discriminant is positive for two roots, about zero for one, and negative for none.
        // The leading coefficient must be non-zero, which callers only pass when acceleration is
        // not about zero.
        double d3 = sqr(d1) - 4.0 * d * d2;
        if (comparator.isClearlyGreater(d3, 0.0)) {
            // Only the root with +√ is returned. For example, d=1, d1=2, d2=−3 gives discriminant
            // 16 and root 1.
            return (-d1 + Math.sqrt(d3)) / (2.0 * d);
        }
        if (comparator.approxEquals(d3, 0.0)) {
            return -1.0 * d1 / (2.0 * d);
        }
        return Double.NaN;
    }

    SegmentCursor getCurrentPath() {
        return routeFollower;
    }

    /**
     * Extends the route cursor with the graph arcs ahead of the car.
     */
    private void updateRouteArcs() {
        // The cursor is extended only while no destination has been appended and the part ahead of
        // arcStartPosition is shorter than the lookahead.
        if (!changingFlag && distanceComparator.isClearlyLess(this.routeFollower.getLength() - arcStartPosition, getLookaheadDistance())) {
            boolean consumed = false;
            // The loop ends at a node with no outgoing arcs, or when no arc can be chosen.
            while (!consumed && distanceComparator.isClearlyLess(this.routeFollower.getLength() - arcStartPosition, getLookaheadDistance()) && currentNode2.getArcsOut().size() > 0) {
                Graph.Arc arcOut = null;
                Graph.Arc arc = null;
                if (routePath != null && arcIndex < routePath.getArcCount()) {
                    arc = (Graph.Arc) routePath.getArcs().get(arcIndex);
                }
                // A single outgoing arc is taken whatever the route says.
                if (currentNode2.getArcsOut().size() == 1) {
                    arcOut = (Graph.Arc) currentNode2.getArcsOut().get(0);
                }
                else if (arc != null) {
                    List list = new ArrayList<>();
                    // This looks one route arc further ahead. The bound guarantees arcIndex + 1
                    // exists and is not the last arc.
                    if (currentNode2.getArcsOut().size() > 1 && arcIndex < routePath.getArcs().size() - 2) {
                        Graph.Arc arc1 = (Graph.Arc) routePath.getArcs().get(arcIndex + 1);
                        if (((RoadSegment) arc1.getValue()).getLaneSelector() != null) {
                            double d = ((RoadSegment) arc1.getValue()).getEndPosition() - ((RoadSegment) arc1.getValue()).getStartPosition();
                            // d1 is the number of lanes to cross. A mandatory change only counts
                            // if the next segment is longer than d1 safe gaps at 60 km/h.
                            double a1 = getSafeGap(toInternalSpeed(60.0, SpeedUnits.KPH));
                            for (PhysicalNode roadNode : ((LogicalRoadGraphNode) arc1.getSource().getValue()).getPhysicalNodes()) {
                                PhysicalArc physicalArc = (PhysicalArc) ((Graph.Arc) roadNetworkDescriptor.getPhysicalGraph().getNode(roadNode).getArcsOut().get(0))
                                        .getValue();
                                LogicalRoadGraphNode destNode = (LogicalRoadGraphNode) arc1.getDest().getValue();
                                LaneChange laneChange = ((RoadSegment) arc1.getValue()).getLaneSelector().findLaneChange(destNode, physicalArc, 0.0);
                                double d1 = Math.min(Math.abs(destNode.getFirstLaneIndex() - physicalArc.getLaneIndex()), Math.abs(destNode.getLastLaneIndex() - physicalArc.getLaneIndex()));
                                if (laneChange != null && (!laneChange.isMandatory() || distanceComparator.isClearlyGreater(d, d1 * a1))) {
                                    for (Graph.Arc candidate : currentNode2.getArcsOut()) {
                                        if (candidate.getDest().getValue() == roadNode && !list.contains(candidate)) {
                                            list.add(candidate);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // As a fallback, take any outgoing arc that reaches a physical node of the
                    // route's next logical node.
                    if (list.size() == 0) {
                        for (Graph.Arc arcOut1 : currentNode2.getArcsOut()) {
                            if (((LogicalRoadGraphNode) arc.getDest().getValue()).getPhysicalNodes().contains(arcOut1.getDest().getValue())
                                    && !list.contains(arcOut1)) {
                                list.add(arcOut1);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        // uniform_discr(n − 1) returns an index from 0 to n − 1 inclusive, so
                        // candidates are picked at random.
                        arcOut = (Graph.Arc) list.get(uniform_discr(list.size() - 1));
                    }
                }
                if (arcOut != null) {
                    this.routeFollower.addArc((PhysicalArc) arcOut.getValue(), roadNetworkDescriptor);
                    currentNode2 = arcOut.getDest();
                    // arcIndex advances by one route arc per physical arc added.
                    arcIndex++;
                }
                else {
                    consumed = true;
                }
            }
        }
        // Once the destination arc is in the cursor, the path is cut at the target offset and ends
        // with the entry segment. changingFlag then stops any further extension.
        if (approachLink != null && approachLink instanceof DestinationControlPoint && !control.isStateActive(movingToSideStopInLane)
                && !control.isStateActive(approachingSideStop)) {
            DestinationControlPoint destinationControlPoint = (DestinationControlPoint) approachLink;
            if (this.routeFollower.getArcs().contains(destinationControlPoint.getTarget().arc)) {
                this.routeFollower.addArcUntil(destinationControlPoint.getTarget().arc, destinationControlPoint.getTarget().offset, roadNetworkDescriptor);
                this.routeFollower.addSegment((GuidelineSegment) destinationControlPoint.getTarget().entryArc.getSegments().get(0));
                changingFlag = true;
            }
        }
    }

    double getSafeGap(double d) {
        // The gap is two car lengths plus the distance derived from the speed in km/h, converted
        // from metres.
        return 2.0 * getLengthMeters() + toInternalLength(speedToDistance(fromInternalSpeed(d, SpeedUnits.KPH)), LengthUnits.METER);
    }

    /**
     * Initiate the lane change operation.
     */
    private void startLaneChange(PhysicalArc target) {
        // Starting a change cancels any merge wait.
        if (isMerging) {
            isMerging = false;
            changeDistance = -1.0;
            cornerSpeed = 0.0;
            changeTime = 10.0;
        }
        refreshState();
        double a1 = getSafeGap(getVelocity());
        // The Bezier control points are the half gap ahead on the current segment and the span
        // from half to the full gap on the target lane.
        LineSegment startChord = currentSegment.getChord(getSegmentOffset(), getSegmentOffset() + 0.5 * a1);
        double a2 = currentLane.toLanePosition(currentSegment.getArc(), getPosition2());
        double a3 = currentLane.fromLanePosition(a2, target);
        // If the target lane has less than one safe gap left past the projected position, no
        // change starts.
        if (distanceComparator.isClearlyGreater(target.getPolyline().getLength() - a3, a1)) {
            clearPendingChange();
            fromLaneIndex = currentSegment.getLaneIndex();
            routeEndIndex = target.getLaneIndex();
            LineSegment endChord = new LineSegment(target.getPolyline().getPointAt(a3 + 0.5 * a1), target.getPolyline().getPointAt(a3 + a1));
            Point[] points = {startChord.getStart(), startChord.getEnd(), endChord.getStart(), endChord.getEnd()};
            Polyline polyline = new Polyline(CurveUtils.bezierPoints(points, 5));
            double d = a3 + a1;
            // If the curve crosses the target lane early, the curve is cut there and the change
            // length shrinks to the crossing offset.
            CurvePosition crossing = polyline.intersect(target.getPolyline());
            if (crossing != null && distanceComparator.isClearlyLess(crossing.getOffset(), polyline.getLength())) {
                polyline = polyline.subPolyline(0.0, crossing.getOffset());
                a1 = crossing.getOtherOffset() - a3;
                d = a3 + a1;
            }
            laneChangeArc = target;
            changeEndPosition = d;
            changeLength = a1;
            GuidelineSegment endSegment = (GuidelineSegment) target.getSegments().get((Integer) target.getPolyline().locate(d).getSecond());
            double b1 = endSegment.getLateralOffsetAt(d - endSegment.getStartPosition());
            // The temporary arc uses id −1. Its start elevation is taken at the car's current
            // offset.
            PhysicalArc physicalArc = new PhysicalArc(-1, polyline, getRoadAngle(), b1, currentSegment.getOwner(), currentSegment.getStartElevation() + getSegmentOffset() * currentSegment.getElevationSlope(), 1.0, currentSegment.getKind(), currentSegment.getLaneIndex());
            // The set keeps a stop markup found on both lanes from being copied twice.
            Set set = new LinkedHashSet<>();
            for (Pair pair : controlPoint.getConflictPoints(getPosition2(), getPosition2() + a1)) {
                if (pair.getFirst() instanceof TrafficStop) {
                    TrafficStop trafficStop = (TrafficStop) pair.getFirst();
                    CurvePosition position = polyline.project(trafficStop.getLocation().getPoint());
                    if (position != null && !set.contains(trafficStop.getMarkup())) {
                        int i1 = (int) Math.floor(position.getIndex());
                        GuidelineSegment segment = (GuidelineSegment) physicalArc.getSegments().get(i1);
                        double d1 = Double.POSITIVE_INFINITY;
                        // Only speed-limit signs carry a limit, converted from km/h. Other stops
                        // copy with no speed limit.
                        if (trafficStop.getMarkup().isSpeedLimitSign()) {
                            d1 = toInternalSpeed(trafficStop.getMarkup().getSpeedLimit(SpeedUnits.KPH), SpeedUnits.KPH);
                        }
                        TrafficStop stopCopy = new TrafficStop(position.getPoint(), segment, segment.getCurve().project(position.getPoint()), target.getOrientation(), trafficStop.getMarkup(), d1, trafficStop.getMarkup().getSignal(),
                                roadNetworkDescriptor.getRoadNetwork().getLaneWidth());
                        segment.addStop(stopCopy);
                        roadNetworkDescriptor.addTrafficStop(stopCopy);
                        set.add(trafficStop.getMarkup());
                    }
                }
            }
            for (Pair pair : target.getConflictPoints(a3, changeEndPosition)) {
                if (pair.getFirst() instanceof TrafficStop) {
                    TrafficStop trafficStop = (TrafficStop) pair.getFirst();
                    CurvePosition position = polyline.project(trafficStop.getLocation().getPoint());
                    if (position != null && !set.contains(trafficStop.getMarkup())) {
                        int i1 = (int) Math.floor(position.getIndex());
                        GuidelineSegment segment = (GuidelineSegment) physicalArc.getSegments().get(i1);
                        double d1 = Double.POSITIVE_INFINITY;
                        if (trafficStop.getMarkup().isSpeedLimitSign()) {
                            d1 = toInternalSpeed(trafficStop.getMarkup().getSpeedLimit(SpeedUnits.KPH), SpeedUnits.KPH);
                        }
                        TrafficStop stopCopy = new TrafficStop(position.getPoint(), segment, segment.getCurve().project(position.getPoint()), target.getOrientation(), trafficStop.getMarkup(), d1, trafficStop.getMarkup().getSignal(),
                                roadNetworkDescriptor.getRoadNetwork().getLaneWidth());
                        segment.addStop(stopCopy);
                        roadNetworkDescriptor.addTrafficStop(stopCopy);
                        set.add(trafficStop.getMarkup());
                    }
                }
            }
            // The new cursor is the change curve, then an attachment at the landing point, then
            // the remaining target segments.
            SegmentCursor movingPath = new SegmentCursor(physicalArc);
            Pair pair = target.getPolyline().locate(a3 + a1);
            GuidelineSegment targetSegment = (GuidelineSegment) target.getSegments().get((Integer) pair.getSecond());
            Double d1 = a3 + a1 - targetSegment.getStartPosition();
            movingPath.addAttachment(new Attachment(targetSegment, d1.doubleValue()));
            for (int i1 = ((Integer) pair.getSecond()).intValue() + 1; i1 < target.getSegments().size(); i1++) {
                movingPath.addSegment((GuidelineSegment) target.getSegments().get(i1));
            }
            linkToTarget(physicalArc.getLastSegment(), targetSegment, d1.doubleValue());
            linkSegments(physicalArc.getFirstSegment(), currentSegment, getSegmentOffset());
            currentLane.registerLaneChange(this, getCurrentEdge(), getPosition2(), target, a1);
            // The car leaves the current segment before the cursor is replaced.
            currentSegment.removeCar(this);
            this.routeFollower = movingPath;
            // Without a route, arcIndex is −1.
            arcIndex = routePath == null ? -1 : Math.min(routePath.getArcCount() - 1, arcIndex2 + 1);
            currentNode2 = roadNetworkDescriptor.getPhysicalGraph().getArc(target).getDest();
            // Clearing changingFlag lets updateRouteArcs extend the new path again.
            changingFlag = false;
            resetChangeState();
            control.fireEvent("LANE_CHANGING_STARTED");
        }
    }

    double getPosition2() {
        return currentSegment.getStartPosition() + getSegmentOffset();
    }

    /**
     * Verify the possibility to change lane.
     */
    @SuppressWarnings("unchecked")
    private boolean canChangeLane(PhysicalArc arc) {
        if (currentLane != null && currentSegment.getArc() != null) {
            double a1 = getSafeGap(getVelocity());
            double a2 = toInternalLength(250.0, LengthUnits.METER);
            // Neighbours are searched over a2 + a1 and a2, where a2 is 250 m.
            List list = currentLane.findNeighbours(this, currentSegment.getArc(), getPosition2(), currentSegment.getOrdinal(), arc.getLaneIndex(), a2 + a1, a2);
            candidateSides.clear();
            candidateSides = list;
            if (list.size() > 0) {
                for (CarNeighborhood neighborhood : (List<CarNeighborhood>) list) {
                    // One acceptable gap is enough, as long as the target lane still has more than
                    // a safe gap left.
                    if (isGapAcceptable(neighborhood, true)) {
                        double a3 = currentLane.toLanePosition(currentSegment.getArc(), getPosition2());
                        double a4 = currentLane.fromLanePosition(a3, arc);
                        if (distanceComparator.isClearlyGreater(arc.getPolyline().getLength() - a4, a1)) {
                            return true;
                        }
                    }
                }
                // A merging car that finds no gap asks the neighbours to yield.
                if (isMerging) {
                    requestYield(list);
                }
                return false;
            }
            // With no neighbours found, only the remaining target length is checked.
            double a3 = currentLane.toLanePosition(currentSegment.getArc(), getPosition2());
            double a4 = currentLane.fromLanePosition(a3, arc);
            if (distanceComparator.isClearlyGreater(arc.getPolyline().getLength() - a4, a1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the control state for vehicle based on the traffic situation.
     */
    private void updateControlState() {
        // laneChangeLockCount cycles through 0 to 4.
        ++laneChangeLockCount;
        if (laneChangeLockCount == 5) {
            laneChangeLockCount = 0;
        }
        leaderCandidate = null;
        distanceToNode = Double.POSITIVE_INFINITY;
        nextSign = null;
        if (control.isStateActive(movingInLane)) {
            // While creeping within half a length of a moving blocker, only every third call goes
            // on.
            if (!isStopped() && blockingCar != null && comparator.isLessOrEqual(blockingDistance, getHalfLength()) && !blockingCar.isStopped()) {
                ++blockCounter;
                if (blockCounter != 3) {
                    return;
                }
                blockCounter = 0;
            }
            Pair pair = findNextLaneChange(currentSegment.getArc(), getPosition2());
            LaneChange laneSign = (LaneChange) pair.getFirst();
            int i1 = (Integer) pair.getSecond();
            nextSign = laneSign;
            if (laneSign != null) {
                double d = laneSign.getPosition() - getPosition2();
                if (currentLane == currentLaneFinder && laneGuide != null) {
                    // On the guided lane, the distance is measured to the guide's first stop
                    // instead of the sign.
                    d = ((TrafficStop) laneGuide.getStops().get(0)).getPosition() - getPosition2();
                }
                double a1 = toInternalLength(180.0, LengthUnits.METER);
                if (laneSign.isMandatory()) {
                    // The horizon is 180 m. A mandatory sign extends it to a safe gap at 20 km/h
                    // or more for each lane to cross (i1 + 1), and departureTime scales it
                    // further.
                    a1 = Math.max(a1, getSafeGap(Math.max(getVelocity(), toInternalSpeed(20.0, SpeedUnits.KPH))) * Math.abs(i1 + 1));
                }
                if (d < a1 * departureTime) {
                    if (laneSign.isMandatory()) {
                        // Limit the speed so the car stops before the sign, keeping a safe gap per
                        // lane still to cross. computeSpeedConstraints reads this distance.
                        distanceToNode = Math.max(0.0, d - getSafeGap(toInternalSpeed(20.0, SpeedUnits.KPH)) * Math.abs(i1));
                        // Near the start of an arc, the stopping point is kept at least two car
                        // lengths away.
                        if (DefaultTolerance.isClearlyLess(getPosition2(), 2.0 * getLengthMeters())) {
                            distanceToNode = Math.max(2.0 * getLengthMeters(), distanceToNode);
                        }
                        if (canChangeLane(laneSign.getTargetArc())) {
                            startLaneChange(laneSign.getTargetArc());
                            return;
                        }
                    }
                    else if (isFollowingCarInFront()) {
                        tryChangeLane(true);
                        return;
                    }
                }
                else if (isFollowingCarInFront()) {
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
            // This is the position on laneChangeArc. For example, changeEndPosition 120,
            // changeLength 40 and position 10 give 90.
            double d = changeEndPosition - (changeLength - getPosition2());
            Pair pair = findNextLaneChange(laneChangeArc, d);
            LaneChange laneSign = (LaneChange) pair.getFirst();
            int i1 = (Integer) pair.getSecond();
            nextSign = laneSign;
            if (laneSign != null) {
                double d1 = laneSign.getPosition() - d;
                if (currentLane == currentLaneFinder && laneGuide != null) {
                    d1 = ((TrafficStop) laneGuide.getStops().get(0)).getPosition() - d;
                }
                double a1 = toInternalLength(180.0, LengthUnits.METER);
                if (laneSign.isMandatory()) {
                    a1 = Math.max(a1, getSafeGap(Math.max(getVelocity(), toInternalSpeed(20.0, SpeedUnits.KPH))) * Math.abs(i1 + 1));
                }
                // While changing lane no new change is started, and only a mandatory sign limits
                // the speed.
                if (d1 < a1 * departureTime && laneSign.isMandatory()) {
                    distanceToNode = Math.max(0.0, d1 - getSafeGap(toInternalSpeed(20.0, SpeedUnits.KPH)) * Math.abs(i1));
                    if (DefaultTolerance.isClearlyLess(d, 2.0 * getLengthMeters())) {
                        distanceToNode = Math.max(2.0 * getLengthMeters() * Math.abs(i1), distanceToNode);
                    }
                }
            }
        }
    }
}
