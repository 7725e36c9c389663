package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Pair;
import com.miremex.engine.TransitionMessage;
import com.miremex.engine.markup.Level;

/**
 * Car agent of the road network. A statechart driven by String and RoadTag messages is combined
 * with constant-acceleration motion along the current segment.
 */
public class Car_xjal extends Agent implements ICar {
    public Agent agent;
    private Trajectory trajectory;
    private double lastUpdateTime;
    private double distanceOnSegment;
    private double acceleration;
    private double speed;
    private double traveledDistance;
    private int laneIndex;
    private int targetLaneIndex;
    private SideStop splits;
    private DestinationControlPoint entryPoint;
    private RouteResult closePath;
    private RoadMarker entryPath;
    private RoadTag entryEvent;
    private double enteredSpeed;
    private double initialDeceleration;
    private double lane;
    private CarMoveTo carMoveTo;
    private boolean movingToSideStop;

    /**
     * Aliases of control_state values so that states can be named as members of Car_xjal.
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

    protected Level level;

    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf(TransitionMessage message, Object payload) {
        if (message == transition16) {
            enterStateViaTransition(Car_xjal.notInNetwork, message, true);
            RoadMarker bus = (RoadMarker) payload;
            this.entryPath = bus;
            enterState(Car_xjal.branch10, true);
            return;
        } else if (message == transition28) {
            enterStateViaTransition(Car_xjal.atSourceNode, message, true);
            RoadTag car = (RoadTag) payload;
            this.entryEvent = car;
            // The route is always stored together with the tag it was built from. Every RoadTag
            // branch refreshes both.
            this.closePath = routeFor(car);
            // The entry speed is consumed once: copied into speed and then zeroed, so these two
            // assignments must keep this order. Motion restarts with zero acceleration at distance
            // zero.
            this.speed = enteredSpeed;
            this.acceleration = 0.0D;
            this.distanceOnSegment = 0.0D;
            // Stamping the entry time keeps updateMotion from integrating time spent before
            // entering.
            this.lastUpdateTime = time();
            this.enteredSpeed = 0.0D;
            enterState(Car_xjal.branch6, true);
            return;
        } else if (message == transition43) {
            enterStateViaTransition(Car_xjal.atRoadMarkup, message, true);
            enterState(Car_xjal.removedFromNetworkOk, true);
            return;
        } else if (message == transition8) {
            enterStateViaTransition(Car_xjal.atPhysicalArc, message, true);
            enterState(Car_xjal.branch1, true);
            return;
        } else if (message == transition14) {
            enterStateViaTransition(Car_xjal.atTargetLogicalNode, message, true);
            enterState(Car_xjal.removedFromNetworkOk, true);
            return;
        } else if (message == transition56) {
            enterStateViaTransition(Car_xjal.atTargetLogicalNode, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch13, true);
            return;
        } else if (message == transition41) {
            enterStateViaTransition(Car_xjal.atWrongPhysicalNode, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch9, true);
            return;
        } else if (message == transition51) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNode3, message, true);
            RoadTag path = (RoadTag) payload;
            this.entryEvent = path;
            this.closePath = routeFor(path);
            enterState(Car_xjal.branch9, true);
            return;
        } else if (message == transition4) {
            enterStateViaTransition(Car_xjal.atMultilaneRoadSegment, message, true);
            enterState(Car_xjal.branch1, true);
            return;
        } else if (message == transition24) {
            enterStateViaTransition(Car_xjal.inLane, message, true);
            enterState(Car_xjal.changingLane, true);
            return;
        } else if (message == transition25) {
            enterStateViaTransition(Car_xjal.changingLane, message, true);
            enterState(Car_xjal.inLane, true);
            return;
        } else if (message == transition61) {
            enterStateViaTransition(Car_xjal.onLaneChangingTrajectory, message, true);
            enterState(Car_xjal.atTargetStopLineChangingLane, true);
            return;
        } else if (message == transition1) {
            enterStateViaTransition(Car_xjal.movingInLane, message, true);
            Object spot = payload;
            // A parking space is attached only when one is free; otherwise splits keeps its
            // previous value. A bus stop part supplies its split without any attach call.
            if (entryPoint instanceof ParkingLotRoadPart) {
                ParkingSpace availableSpace = ((ParkingLotRoadPart) entryPoint).findAvailableSpace();
                if (availableSpace != null) {
                    splits = availableSpace;
                    splits.attachCar(this);
                }
            } else if (entryPoint instanceof BusStopSidePart) {
                splits = ((BusStopSidePart) entryPoint).getSplit();
            }
            enterState(Car_xjal.branch5, true);
            return;
        } else if (message == transition23) {
            enterStateViaTransition(Car_xjal.movingToSideStopInLane, message, true);
            // Also passes through inLane and atMultilaneRoadSegment before approachingSideStop is
            // entered.
            enterStateViaTransition(Car_xjal.inLane, message, false);
            enterStateViaTransition(Car_xjal.atMultilaneRoadSegment, message, false);
            enterState(Car_xjal.approachingSideStop, true);
            return;
        } else if (message == transition6) {
            enterStateViaTransition(Car_xjal.approachingSideStop, message, true);
            enterStateViaTransition(Car_xjal.atRoadMarkup, message, false);
            Object sideStop = payload;
            // carMoveTo must be set by now. onArrival is called before movingToSideStop is
            // cleared.
            this.carMoveTo.onArrival(agent);
            this.movingToSideStop = false;
            enterState(Car_xjal.atSideStop, true);
            return;
        } else if (message == transition31) {
            enterStateViaTransition(Car_xjal.atSideStop, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch7, true);
            return;
        } else if (message == transition7) {
            enterStateViaTransition(Car_xjal.leavingSideStop, message, true);
            enterState(Car_xjal.atMultilaneRoadSegment, true);
            return;
        } else if (message == transition55) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNode2, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch7, true);
            return;
        } else if (message == transition40) {
            enterStateViaTransition(Car_xjal.atSideStop, message, true);
            String removeFromNetwork = (String) payload;
            // Needs splits from an earlier side stop entry. Exit and reset both run before the
            // reference is dropped.
            this.splits.onExit();
            this.splits.onReset();
            this.splits = null;
            enterState(Car_xjal.removedFromNetworkOk, true);
            return;
        } else if (message == transition48) {
            enterStateViaTransition(Car_xjal.unableToReserveParkingPlace, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch8, true);
            return;
        } else if (message == transition47) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNodeInLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch8, true);
            return;
        } else if (message == transition13) {
            enterStateViaTransition(Car_xjal.movingInLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch8, true);
            return;
        } else if (message == transition11) {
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
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch14, true);
            return;
        } else if (message == transition67) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNodeChangingLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch14, true);
            return;
        } else if (message == transition63) {
            enterStateViaTransition(Car_xjal.onLaneChangingTrajectory, message, true);
            enterState(Car_xjal.beforeTargetStopLineChangingLane, true);
            return;
        } else if (message == transition65) {
            enterStateViaTransition(Car_xjal.beforeTargetStopLineChangingLane, message, true);
            RoadTag roadTag = (RoadTag) payload;
            this.entryEvent = roadTag;
            this.closePath = routeFor(roadTag);
            enterState(Car_xjal.branch14, true);
            return;
        } else if (message == transition53) {
            enterStateViaTransition(Car_xjal.tryingToFindRouteAtNode1, message, true);
            RoadTag path = (RoadTag) payload;
            this.entryEvent = path;
            this.closePath = routeFor(path);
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
        double time = time();
        // Returns when there is no trajectory or segment, or when simulated time has not clearly
        // advanced. Repeated calls at one instant therefore integrate nothing.
        if (trajectory == null || currentSegment == null || !currentLane2.isClearlyGreater(time, lastUpdateTime)) {
            return;
        }
        // Elapsed time in seconds, since speed and acceleration are per second. With speed 10,
        // acceleration 2 and 0.5 s passed, delta2 is 1, dist is 5.25 and speed becomes 11.
        double passed = (time - lastUpdateTime) / second();
        double delta2 = acceleration * passed;
        // Uses the mean of old and new speed, which is exact under constant acceleration.
        double dist = (speed + 0.5 * delta2) * passed;
        odometer += dist;
        // Stamping the time keeps a later call at the same instant from adding this distance
        // again.
        lastUpdateTime = time;
        speed += delta2;
        distanceOnSegment += dist;
        traveledDistance += dist;
        // Both lookups use distanceOnSegment after it has been advanced.
        currentSideStop = currentSegment.positionAt(distanceOnSegment);
        lastSpeed = currentSegment.interpolateAt(distanceOnSegment);
        // Runs last, after speed, distance and position have been brought up to the current time.
        recalculateMotion();
    }

    /**
     * Motion is brought up to date first. When no position has been computed yet, the origin is
     * returned.
     */
    Vec2D currentPosition() {
        updateMotion();
        if (currentSideStop != null) {
            return currentSideStop;
        }
        return new Vec2D(0.0D, 0.0D);
    }

    /**
     * Updates first so the speed refers to the current time, not the last update.
     */
    double currentSpeed() {
        updateMotion();
        return speed;
    }

    /**
     * Updates first so the distance refers to the current time, not the last update.
     */
    double currentDistance() {
        updateMotion();
        return distanceOnSegment;
    }

    // Schedules the nearest stop, segment end or control point event if it is due within 0.3 s.
    private void scheduleNextEvent() {
        if (currentSegment == null) {
            return;
        }
        // Can be negative once distanceOnSegment overshoots the length. The clamp below turns that
        // into zero.
        double remainingLength = currentSegment.getLength() - distanceOnSegment;
        double distance2controlPoint = Double.POSITIVE_INFINITY;
        IdentifiedPoint nearestControlPoint = null;
        // Null when no control point lies ahead. The distance then stays infinite and only the
        // segment end counts.
        Pair<IdentifiedPoint, Double> nearestCP = findNextControlPoint(distanceOnSegment);
        if (nearestCP != null) {
            nearestControlPoint = nearestCP.getFirst();
            distance2controlPoint = nearestCP.getSecond();
        }
        // Clamped at zero so a position slightly past the segment end or control point yields an
        // immediate event rather than a negative distance.
        double distance = Math.max(0d, Math.min(remainingLength, distance2controlPoint));
        double dt_segmentEnd = Double.POSITIVE_INFINITY;
        double dt_stop = Double.POSITIVE_INFINITY;
        if (!accelerationComparator.approxEquals(acceleration, 0.0D)) {
            double delta = speed * speed + 2.0D * acceleration * distance;
            if (accelerationComparator.isGreaterOrEqual(delta, 0.0D)) {
                double sqrtDelta = 0d;
                if (delta > 0) {
                    sqrtDelta = Math.sqrt(delta);
                }
                // The two roots of speed*t + acceleration*t²/2 = distance, scaled from seconds to
                // model time. With speed 10, acceleration 2 and distance 24, delta is 196, time2
                // is (14 - 10) / 2 = 2 s and time1 is -2 s.
                double time1 = second() * (-sqrtDelta + speed) / acceleration;
                double time2 = second() * (sqrtDelta + -speed) / acceleration;
                // A negative root becomes infinite, so the minimum below picks the earliest
                // non-negative arrival time.
                if (currentLane2.isClearlyLess(time1, 0.0D)) {
                    time1 = Double.POSITIVE_INFINITY;
                }

                if (currentLane2.isClearlyLess(time2, 0.0D)) {
                    time2 = Double.POSITIVE_INFINITY;
                }
                dt_segmentEnd = Math.min(time1, time2);
            } else if (accelerationComparator.isClearlyLess(acceleration, 0.0D)) {
                dt_stop = second() * Math.max(0.0D, speed / Math.abs(acceleration));
            }
        } else if (comparator.isClearlyGreater(speed, 0.0D)) {
            dt_segmentEnd = second() * distance / speed;
        }
        double dt = Math.min(dt_stop, dt_segmentEnd);
        // Only an event due within 0.3 s is scheduled. Otherwise this call schedules nothing and
        // leaves any pending event in place.
        if (currentLane2.isLessOrEqual(dt, second() * 0.3)) {
            // The stop is chosen only when it is strictly earlier. On a tie the segment end or
            // control point event is taken.
            if (currentLane2.isClearlyLess(dt_stop, dt_segmentEnd)) {
                // Near-zero delays are snapped to exactly zero so the event is created at the
                // current time.
                if (currentLane2.approxEquals(dt_stop, 0.0D)) {
                    dt_stop = 0.0D;
                }
                // At most one of the three events is pending: the earlier ones are cancelled
                // before the new one is created.
                clearPendingEvents();
                stopEvent = create_StopEvent_absoluteTime_xjal(time() + dt_stop);
            } else if (currentLane2.isLessOrEqual(dt_segmentEnd, dt_stop)) {
                if (currentLane2.approxEquals(dt_segmentEnd, 0.0D)) {
                    dt_segmentEnd = 0.0D;
                }
                clearPendingEvents();
                // The segment end and the control point are told apart by distance, not by time.
                // When they coincide, one segment end event carries the control point with the
                // flag set to true.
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
     * Cancels and forgets each pending stop, segment end and control point event. Events that are
     * already null are skipped.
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

}
