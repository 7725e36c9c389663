package com.miremex.libraries.road;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Statechart;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.presentation.UtilitiesColor;

public class Car_xjal extends Agent implements ICar {
    public RoadNetworkDescriptor roadNetworkDescriptor;
    public Agent agent;
    private SegmentCursor cursor;
    private double sideStopEnterTime;
    private double arcStartPosition;
    private double acceleration;
    private Point currentSideStop;
    private double startSpeed;
    private SegmentEndEvent segmentEndEvent;
    private RoadSegment currentSegment;
    private int carId;
    private int routeSegmentIndex;
    private int pathArcIndex;
    private Graph<PhysicalNode, PhysicalArc>.Node routeOriginNode;
    private Graph<PhysicalNode, PhysicalArc>.Node currentNode;
    private Graph<PhysicalNode, PhysicalArc>.Arc currentArc;
    private Lane currentLane;
    private PhysicalArc currentPhysicalArc;
    private AbstractRoadMarkup currentMarkup;
    private boolean reversed;
    private RoadSidePart currentSpot;
    private Graph<PhysicalNode, PhysicalArc>.Arc targetArc;
    private Lane targetLane;
    private Lane initialLane;
    private Graph<LogicalNode, LogicalArc>.Node initialNode;
    private RouteStage routeMode;
    private RouteSearchResult routeSearchResult;
    private Destination destination;
    private RouteMessage routeMessage;
    private Graph<LogicalNode, LogicalArc>.Node targetNode;
    private double enteredSpeed;
    private Tolerance comparator;
    private Tolerance distanceComparator;
    private Tolerance speedComparator;
    private PhysicalArc laneChangeArc;
    private CarMotion motion;
    private double accelerationLimit;
    private double controlPointDistance;
    private double cornerSpeed;
    private double desiredSpeed;
    private RoutePath<LogicalNode, LogicalArc> routePath;
    private CarMoveTo moveTo;
    private double parkingWaitTime;
    private double distanceAfterNode;
    private boolean canLeaveNetwork;
    private boolean inParkingLot;
    private boolean movingToSideStop;

    public Statechart<control_state> control = new Statechart<>(this, (short) 7);
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state notInNetwork = control_state.notInNetwork;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atSourceNode = control_state.atSourceNode;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atRoadMarkup = control_state.atRoadMarkup;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atPhysicalArc = control_state.atPhysicalArc;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atTargetLogicalNode = control_state.atTargetLogicalNode;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atWrongPhysicalNode = control_state.atWrongPhysicalNode;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state tryingToFindRouteAtNode3 = control_state.tryingToFindRouteAtNode3;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atMultilaneRoadSegment = control_state.atMultilaneRoadSegment;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state inLane = control_state.inLane;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state onLaneChangingTrajectory = control_state.onLaneChangingTrajectory;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atTargetStopLineChangingLane = control_state.atTargetStopLineChangingLane;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state movingInLane = control_state.movingInLane;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state movingToSideStopInLane = control_state.movingToSideStopInLane;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state approachingSideStop = control_state.approachingSideStop;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state atSideStop = control_state.atSideStop;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state leavingSideStop = control_state.leavingSideStop;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state tryingToFindRouteAtNode2 = control_state.tryingToFindRouteAtNode2;
    @MireMexCustomProposalPriority(
            type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
    )
    public static final control_state unableToReserveParkingPlace = control_state.unableToReserveParkingPlace;

    // Runs the entry actions of a control state; with first set, composite states and branches
    // go on into their default substate or the chosen exit.
    @MireMexInternalCodegenAPI
    private void enterState(control_state state, boolean first) {
        // The case numbers come from a lookup table indexed by ordinal, so they do not follow the
        // enum's declaration order. A state with no case in the table falls to default and does
        // nothing.
        switch (controlStateSwitchTable()[state.ordinal()]) {
            case 1:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(notInNetwork);
                // A new id is drawn every time this state is entered, so a car that re-enters the
                // network gets a different carId.
                carId = roadNetworkDescriptor.nextCarId();
                transition16.start();
                return;
            case 2:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atSourceNode);
                transition28.start();
                transition60.start();
                return;
            case 3:
                logToDBEnterState(control, state);
                // Each entry into atRoadMarkup starts from a fresh cursor. Entry paths that skip
                // this state (see the route-found branch that goes straight to branch) must reset
                // the cursor themselves.
                cursor = new SegmentCursor();
                transition43.start();
                if (first) {
                    // The default substate is entered only when first is set. Callers that pass
                    // false choose the substate themselves right after this call.
                    enterState(branch, true);
                }
                return;
            case 4:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atPhysicalArc);
                // The previous markup is released before the new one is announced, so the car
                // never holds two markups at once.
                releaseMarkup();
                notifyMarkupEntered();
                currentPhysicalArc = currentSegment.getPhysicalArc();
                currentArc = roadNetworkDescriptor.getPhysicalGraph().getArc(currentPhysicalArc);
                // A plain physical arc has no lane, so any lane left over from a multilane segment
                // is cleared here.
                currentLane = null;
                // The node is released once the car is on an arc and then nulled, so the removal
                // state does not release it a second time.
                if (currentNode != null) {
                    currentNode.getValue().release();
                    currentNode = null;
                }
                transition8.start();
                return;
            case 5:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atTargetLogicalNode);
                updateTargetNode();
                moveTo.onArrival(agent);
                transition14.start();
                transition12.start();
                transition56.start();
                return;
            case 6:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atWrongPhysicalNode);
                distanceAfterNode = 0.0;
                updateTargetNode();
                if (currentMarkup != null) {
                    roadNetworkDescriptor.exitMarkup(currentMarkup, reversed, this);
                    currentMarkup = null;
                }
                control.fireEvent(routeMessage);
                transition41.start();
                return;
            case 7:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNode3);
                moveTo.onWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_OCCUPY_APPROPRIATE_LANE);
                transition50.start();
                transition51.start();
                return;
            case 8:
                logToDBEnterState(control, state);
                releaseMarkup();
                notifyMarkupEntered();
                currentPhysicalArc = currentSegment.getPhysicalArc();
                currentArc = roadNetworkDescriptor.getPhysicalGraph().getArc(currentPhysicalArc);
                currentLane = currentSegment.getLane();
                if (currentNode != null) {
                    currentNode.getValue().release();
                    currentNode = null;
                }
                // A nonzero enteredSpeed is used once as startSpeed and then zeroed. Later lane
                // entries therefore start from their own speed and not a stale one.
                if (speedComparator.differs(enteredSpeed, 0.0)) {
                    startSpeed = enteredSpeed;
                    enteredSpeed = 0.0;
                }
                transition4.start();
                if (first) {
                    // This composite enters inLane by default, which in turn enters movingInLane.
                    // A single call with first set therefore reaches the innermost state.
                    enterState(inLane, true);
                }
                return;
            case 9:
                logToDBEnterState(control, state);
                transition24.start();
                if (first) {
                    enterState(movingInLane, true);
                }
                return;
            case 10:
                logToDBEnterState(control, state);
                transition25.start();
                if (first) {
                    enterState(onLaneChangingTrajectory, true);
                }
                return;
            case 11:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(onLaneChangingTrajectory);
                transition61.start();
                transition63.start();
                return;
            case 12:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atTargetStopLineChangingLane);
                moveTo.onArrival(agent);
                transition62.start();
                transition64.start();
                return;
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
                // From here on the car follows the spot's entry cursor, not the route cursor.
                cursor = currentSpot.getEntryCursor();
                movingToSideStop = true;
                transition23.start();
                return;
            case 15:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(approachingSideStop);
                // The markup is exited and nulled before notifying, so the removal state will not
                // exit it again.
                if (currentMarkup != null) {
                    roadNetworkDescriptor.exitMarkup(currentMarkup, reversed, this);
                    currentMarkup = null;
                }
                notifyMarkupEntered();
                transition6.start();
                return;
            case 16:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atSideStop);
                if (currentSpot instanceof ParkingLotLane) {
                    inParkingLot = true;
                    // In a parking lot the car stops getStopOffset() short of the end of the stop
                    // segment, clamped at 0. For example, a length of 5 with an offset of 2 gives
                    // 3, and an offset of 7 gives 0.
                    arcStartPosition = Math.max(0.0, currentSpot.getStopCursor().getSegment().getLength() - getStopOffset());
                    currentSideStop = currentSpot.getStopCursor().getSegment().getPointAt(arcStartPosition);
                } else {
                    // Outside a parking lot the car sits at the segment's end point, and
                    // arcStartPosition is 0.
                    currentSideStop = currentSpot.getStopCursor().getSegment().getEndPoint();
                    arcStartPosition = 0.0;
                }
                // The car is stopped, so speed, acceleration and the pending entered speed are all
                // zeroed before it is placed at the stop.
                startSpeed = 0.0;
                acceleration = 0.0;
                // The arrival time is recorded here, when the car enters the side stop.
                sideStopEnterTime = time();
                enteredSpeed = 0.0;
                currentSpot.arrive();
                currentSpot.getStopCursor().getSegment().addCar(this);
                if (currentSpot instanceof ParkingLotLane) {
                    inParkingLot = true;
                }
                placeAtSideStop();
                updatePosition(true);
                transition31.start();
                transition40.start();
                return;
            case 17:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(leavingSideStop);
                currentSpot.depart();
                // The car leaves along the spot's exit cursor. The route then continues from the
                // destination node of that cursor's arc.
                cursor = currentSpot.getExitCursor();
                routeOriginNode = roadNetworkDescriptor.getPhysicalGraph().getArc(cursor.getSegment().getPhysicalArc()).getDest();
                leaveSideStop(arcStartPosition);
                transition7.start();
                return;
            case 18:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNode2);
                moveTo.onWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.WAY_DOES_NOT_EXIST);
                transition54.start();
                transition55.start();
                return;
            case 19:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(unableToReserveParkingPlace);
                // While no parking place can be reserved, the wait time is set to infinity.
                parkingWaitTime = Double.POSITIVE_INFINITY;
                moveTo.onWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_RESERVE_PARKING_SPACE);
                transition46.start();
                transition48.start();
                return;
            case 20:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNodeInLane);
                moveTo.onWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.WAY_DOES_NOT_EXIST);
                transition47.start();
                transition49.start();
                return;
            case 21:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(moving);
                transition11.start();
                transition42.start();
                return;
            case 22:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(atTargetStopLineInLane);
                moveTo.onArrival(agent);
                transition29.start();
                return;
            case 23:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(beforeTargetStopLineInLane);
                moveTo.onArrival(agent);
                return;
            case 24:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNodeChangingLane);
                moveTo.onWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_OCCUPY_APPROPRIATE_LANE);
                transition67.start();
                transition69.start();
                return;
            case 25:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(beforeTargetStopLineChangingLane);
                moveTo.onArrival(agent);
                transition65.start();
                return;
            case 26:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(tryingToFindRouteAtNode1);
                updatePosition(true);
                moveTo.onWayNotFound(agent, RoadTrafficLibraryConstants.CarWayNotFoundReason.WAY_DOES_NOT_EXIST);
                transition52.start();
                transition53.start();
                return;
            case 27:
                logToDBEnterState(control, state);
                // The choices are tested in order: a PhysicalNode destination, then a parking lot,
                // then leaving the network. If none applies, this throws, because this choice
                // point has no default exit.
                if (destination instanceof PhysicalNode) {
                    updateTargetNode();
                    // This relies on currentNode being set whenever the destination is a
                    // PhysicalNode.
                    currentSideStop = currentNode.getValue().getPoint();
                    enterState(atSourceNode, true);
                    return;
                }
                if (destination instanceof ParkingLotDestination) {
                    enterState(branch11, true);
                    return;
                }
                if (canLeaveNetwork) {
                    // The car leaves the network with no carried-over speed.
                    enteredSpeed = 0.0;
                    enterState(removedFromNetworkOk, true);
                    return;
                }
                throw new RuntimeException("All exits are closed at dynamic choice point 'branch10'");
            case 28:
                logToDBEnterState(control, state);
                // An empty search result means no route, and the car goes to the route-not-found
                // state.
                if (!routeSearchResult.isEmpty()) {
                    applyRoute(routeSearchResult);
                    // Without a logical path the car heads straight for the target, and
                    // pathArcIndex -1 marks that no path arc is current.
                    if (routePath != null) {
                        routeMode = RouteStage.PATH;
                        pathArcIndex = 0;
                    } else {
                        routeMode = RouteStage.TARGET;
                        pathArcIndex = -1;
                    }
                    updateTargetNode();
                    routeOriginNode = currentNode;
                    routeSegmentIndex = 0;
                    enterState(atRoadMarkup, true);
                    return;
                }
                enterState(tryingToFindRouteAtNode1, true);
                return;
            case 29:
                logToDBEnterState(control, state);
                // && binds tighter than ||, so each stage is checked only against its own lane. In
                // the PATH stage, pathArcIndex must point into routePath's arcs.
                if (routeMode == RouteStage.INITIAL && initialLane != null || routeMode == RouteStage.TARGET && targetLane != null
                        || routeMode == RouteStage.PATH && ((LogicalArc) ((Graph.Arc) routePath.getArcs().get(pathArcIndex)).getValue()).getLane() != null) {
                    enterState(atMultilaneRoadSegment, true);
                    return;
                }
                enterState(atPhysicalArc, true);
                return;
            case 30:
                logToDBEnterState(control, state);
                // The INITIAL stage ends once the current physical node belongs to initialNode.
                // The car then moves on to PATH if there is a path, or to TARGET otherwise.
                if (routeMode == RouteStage.INITIAL && initialNode.getValue().getPhysicalNodes().contains(currentNode.getValue())) {
                    if (routePath != null) {
                        routeMode = RouteStage.PATH;
                        pathArcIndex = 0;
                    } else {
                        // Without a path, the TARGET stage needs a target lane or arc. Having
                        // neither is treated as an internal error.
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
            case 31:
                logToDBEnterState(control, state);
                // The path index moves forward only when the car is not yet on the last path arc
                // and its node belongs to the next logical node. The index then stays within the
                // path's arcs.
                if (routeMode == RouteStage.PATH && pathArcIndex < routePath.getArcs().size() - 1
                        && ((LogicalNode) ((Graph.Node) routePath.getNodes().get(pathArcIndex + 1)).getValue()).getPhysicalNodes().contains(currentNode.getValue())) {
                    pathArcIndex++;
                    enterState(branch, true);
                    return;
                }
                enterState(branch3, true);
                return;
            case 32:
                logToDBEnterState(control, state);
                // Apart from the TARGET stage, the car is at a valid node only if it is on the
                // last path arc and its node belongs to the path's end node. Any other case counts
                // as a wrong node.
                if (routeMode != RouteStage.TARGET && (routeMode != RouteStage.PATH || pathArcIndex != routePath.getArcs().size() - 1
                        || !((LogicalNode) routePath.getEnd().getValue()).getPhysicalNodes().contains(currentNode.getValue()))) {
                    enterState(atWrongPhysicalNode, true);
                    return;
                }
                enterState(branch4, true);
                return;
            case 33:
                logToDBEnterState(control, state);
                // When the path is done and some target is left, the car switches to the TARGET
                // stage and picks its next segment again.
                if (routeMode == RouteStage.PATH && (targetLane != null || targetArc != null || targetNode != null)) {
                    routeMode = RouteStage.TARGET;
                    enterState(branch, true);
                    return;
                }
                enterState(branch12, true);
                return;
            case 34:
                logToDBEnterState(control, state);
                // Arrival needs either the PATH stage or a TARGET stage whose targetNode contains
                // the current physical node. Otherwise the node counts as wrong.
                if (routeMode != RouteStage.PATH && (routeMode != RouteStage.TARGET || targetNode == null || !targetNode.getValue().getPhysicalNodes().contains(currentNode.getValue()))) {
                    enterState(atWrongPhysicalNode, true);
                    return;
                }
                // This makes atRoadMarkup the active parent without entering its default substate,
                // so the target node state can be entered inside it.
                enterStateViaTransition(atRoadMarkup, null, false);
                enterState(atTargetLogicalNode, true);
                return;
            case 35:
                logToDBEnterState(control, state);
                if (!routeSearchResult.isEmpty()) {
                    applyRoute(routeSearchResult);
                    routeMode = RouteStage.PATH;
                    pathArcIndex = 0;
                    routeSegmentIndex = 0;
                    routeOriginNode = currentNode;
                    // atRoadMarkup is entered with first set to false, so that its default branch
                    // does not run twice. The branch is then entered explicitly.
                    enterState(atRoadMarkup, false);
                    enterState(branch, true);
                    return;
                }
                enterState(couldNotFollowRouteToDestination4, true);
                return;
            case 36:
                logToDBEnterState(control, state);
                if (!routeSearchResult.isEmpty()) {
                    applyRoute(routeSearchResult);
                    routeMode = RouteStage.PATH;
                    // atRoadMarkup is not re-entered on this path, so the cursor is reset here.
                    cursor = new SegmentCursor();
                    pathArcIndex = 0;
                    routeSegmentIndex = 0;
                    routeOriginNode = currentNode;
                    enterState(branch, true);
                    return;
                }
                enterState(tryingToFindRouteAtNode3, true);
                return;
            case 37:
                logToDBEnterState(control, state);
                if (currentSpot != null) {
                    enterState(movingToSideStopInLane, true);
                    return;
                }
                enterState(unableToReserveParkingPlace, true);
                return;
            case 38:
                logToDBEnterState(control, state);
                if (!routeSearchResult.isEmpty()) {
                    applyRoute(routeSearchResult);
                    // After a side stop, the route begins in the INITIAL stage with no path arc
                    // current. The car is placed in atRoadMarkup before it starts leaving.
                    routeMode = RouteStage.INITIAL;
                    pathArcIndex = -1;
                    routeSegmentIndex = 0;
                    enterState(atRoadMarkup, false);
                    enterState(leavingSideStop, true);
                    return;
                }
                enterState(tryingToFindRouteAtNode2, true);
                return;
            case 39:
                logToDBEnterState(control, state);
                if (!routeSearchResult.isEmpty()) {
                    applyRoute(routeSearchResult);
                    if (routePath != null) {
                        routeMode = RouteStage.INITIAL;
                        pathArcIndex = -1;
                    } else {
                        routeMode = RouteStage.TARGET;
                        pathArcIndex = -1;
                    }
                    // The new route is followed from the arc the car is on. The route's origin is
                    // taken as that arc's destination node.
                    cursor.startAt(getPhysicalArc());
                    routeSegmentIndex = 0;
                    routeOriginNode = currentArc.getDest();
                    enterState(movingInLane, true);
                    return;
                }
                enterState(tryingToFindRouteAtNodeInLane, true);
                return;
            case 40:
                logToDBEnterState(control, state);
                if (!routeSearchResult.isEmpty()) {
                    applyRoute(routeSearchResult);
                    if (routePath != null) {
                        routeMode = RouteStage.INITIAL;
                        pathArcIndex = -1;
                    } else {
                        routeMode = RouteStage.TARGET;
                        pathArcIndex = -1;
                    }
                    // Mid-lane-change, the route starts from the lane change arc and counts from
                    // its destination node.
                    cursor.startAt(laneChangeArc);
                    routeSegmentIndex = 0;
                    routeOriginNode = roadNetworkDescriptor.getPhysicalGraph().getArc(laneChangeArc).getDest();
                    enterState(onLaneChangingTrajectory, true);
                    return;
                }
                enterState(tryingToFindRouteAtNodeChangingLane, true);
                return;
            case 41:
                logToDBEnterState(control, state);
                if (currentSpot != null) {
                    enterState(atSideStop, true);
                    return;
                }
                enterState(couldNotReserveParkingPlaceWhileJumping, true);
                return;
            case 42:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(removedFromNetworkOk);
                // Statechart activity is stopped before the car releases its node, markup and
                // segment.
                control.onDestroy();
                if (currentNode != null) {
                    currentNode.getValue().release();
                    currentNode = null;
                }
                if (currentMarkup != null) {
                    roadNetworkDescriptor.exitMarkup(currentMarkup, reversed, this);
                    currentMarkup = null;
                }
                // The car is removed from its current segment, if any.
                if (currentSegment != null) {
                    currentSegment.removeCar(this);
                }
                // The network is notified of the exit before the car is removed from the
                // descriptor's car collection.
                roadNetworkDescriptor.onExitNetwork(agent);
                roadNetworkDescriptor.remove_cars_xjal(this);
                return;
            case 43:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotImmediatelyLeaveTargetNode);
                // Each failure state below stops the statechart and reports the failure before
                // raising its error.
                control.onDestroy();
                updatePosition(true);
                roadNetworkDescriptor.reportFailure(this);
                error("Car could not immediately leave end of road");
                return;
            case 44:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFollowRouteToDestination4);
                control.onDestroy();
                roadNetworkDescriptor.highlight(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to change lane (that was necessary to continue movement) or route to the specified destination cannot be found");
                return;
            case 45:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFollowRouteToDestination3);
                control.onDestroy();
                roadNetworkDescriptor.highlight(this);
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
                roadNetworkDescriptor.highlight(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to change lane (that was necessary to continue movement)");
                return;
            case 48:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotReserveParkingPlace);
                control.onDestroy();
                roadNetworkDescriptor.highlight(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to park in parking lot (no free parking spaces).");
                return;
            case 49:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFindRouteToDestination2);
                control.onDestroy();
                roadNetworkDescriptor.highlight(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Route from car's current position to the specified destination cannot be found");
                return;
            case 50:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFindRouteToDestination4);
                control.onDestroy();
                roadNetworkDescriptor.highlight(this);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to change lane (that was necessary to continue movement)");
                return;
            case 51:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotFindRouteToDestination3);
                control.onDestroy();
                roadNetworkDescriptor.highlight(this);
                roadNetworkDescriptor.reportFailure(this);
                // This failure is raised through moveTo rather than through the car.
                moveTo.error("Route to the specified destination cannot be found");
                return;
            case 52:
                logToDBEnterState(control, state);
                control.setActiveState_xjal(couldNotReserveParkingPlaceWhileJumping);
                control.onDestroy();
                // The cast requires the destination to be a ParkingLotDestination whenever this
                // state is entered.
                ParkingLot lot = ((ParkingLotDestination) destination).getParkingLot();
                roadNetworkDescriptor.highlighter_xjal.highlight(lot, UtilitiesColor.red);
                roadNetworkDescriptor.reportFailure(this);
                error("Car failed to park in " + lot.getName() + " (no free parking spaces)");
                return;
            default:
                return;
        }
    }
}
