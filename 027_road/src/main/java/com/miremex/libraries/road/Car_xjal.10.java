package com.miremex.libraries.road;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Road;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Car_xjal extends com.miremex.engine.Agent implements com.miremex.libraries.road.ICar {
  enum PositionKind {
    ON_TRAJECTORY,	CROSSING,	MERGING,	SPLIT;
  }
  private enum RouteStage {
    INITIAL,	PATH,	TARGET;
  }
  public RoadNetworkDescriptor roadNetworkDescriptor;
  public Agent agent;
  private Trajectory routeFollower;
  private double acceleration;
  private double acceleration2;
  private StopEvent stopEvent;
  private SegmentEndEvent segmentEndEvent;
  private GuidelineSegment currentSegment;
  @MireMexCustomSerialization private transient Car_xjal blockingCar;
  private double blockingDistance;
  private double lengthRemaining;
  private int arcIndex2;
  private double distanceToNode;
  private Graph<PhysicalRoadGraphNode, Guideline>.Node currentNode;
  private Graph<PhysicalRoadGraphNode, Guideline>.Arc currentArc;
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
  private Graph<PhysicalRoadGraphNode, Guideline>.Arc nextArc;
  private MultilaneRoadSegment currentLaneFinder;
  private StopLineGroup stopLineGroup;
  private Graph<PhysicalRoadGraphNode, Guideline>.Arc nextArc2;
  private MultilaneRoadSegment exitLane;
  private Graph<LogicalRoadGraphNode, RoadSegment>.Node initialNode;
  private RouteStage routeMode;
  private RoadEdgeRefs routeRequest;
  private RoadMarker exitChoice;
  private RoadTag exitEvent;
  private LaneChange nextSign;
  private Graph<LogicalRoadGraphNode, RoadSegment>.Node targetNode;
  private PositionKind conflictType;
  private SplitControlPoint splitPoint;
  @MireMexCustomSerialization private transient Car_xjal leaderCandidate;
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
  private TrafficStop parkingState;
  private List<Progress> followers;
  private GraphPath<LogicalRoadGraphNode, RoadSegment> routePath;
  private CarMoveTo moveTo;
  private double moveToTime;
  private MergingControlPoint laneChangeMovement;
  private List<CarNeighborhood> candidateSides;
  private double odometer;
  private boolean isParked;
  private boolean isBlocked;
  private SplitControlPoint mergePoint;
  @MireMexCustomSerialization private transient Set<Car_xjal> ignoredCars;
  private double brakeTimer;
  private double cornerSpeed;
  private double giveWayEndTime;
  private double intersectionTime;
  private boolean beingNosed;
  private boolean isMerging;
  private double changeDistance;
  private double changeTime;
  private boolean exitsClosed;
  private int routeEndIndex;
  private double reservedTime;
  private boolean isWaiting;
  private double changeEndPosition;
  private boolean isJumping;
  private double changeLength;
  private boolean isRemoved;
  public Statechart<control_state> control = new Statechart(this, (short) 7);
  @MireMexCustomProposalPriority(
          type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final control_state atSourceNode = control_state.atSourceNode;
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
  public static final control_state inLane = control_state.inLane;
  @MireMexCustomProposalPriority(
          type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final control_state changingLane = control_state.changingLane;
  @MireMexCustomProposalPriority(
          type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final control_state atSideStop = control_state.atSideStop;
  @MireMexCustomProposalPriority(
          type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final control_state tryingToFindRouteAtNode2 = control_state.tryingToFindRouteAtNode2;
  @MireMexCustomProposalPriority(
          type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final control_state tryingToFindRouteAtNodeInLane = control_state.tryingToFindRouteAtNodeInLane;
  @MireMexCustomProposalPriority(
          type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final control_state tryingToFindRouteAtNode1 = control_state.tryingToFindRouteAtNode1;
  @MireMexInternalCodegenAPI protected static final int CODEGEN_FLAG_D = 1;

  // Builds the route request towards a stop line group, starting from the car's current state
  private RoadEdgeRefs computeRouteToStopLineGroup(StopLineGroup target) {
    RoadEdgeRefs request = new RoadEdgeRefs();
    List fromNodes = new ArrayList();
    List toNodes = new ArrayList();
    // 0 means the request needs no logical-graph search. It is set to 1 for searchable states and
    // cleared again when the target is reachable without a path.
    int searchPath = 0;

    request.reverseLane = target.getLane();
    request.roadPart = target;
    // Node states take the else branch and route from the logical nodes of currentNode. Lane,
    // side-stop and lane-change states are handled inside. Any other state ends in an error.
    if (!this.control.isStateActive(atSourceNode) && !this.control.isStateActive(atWrongPhysicalNode) && !this.control.isStateActive(tryingToFindRouteAtNode1) && !this.control.isStateActive(tryingToFindRouteAtNode2) && !this.control.isStateActive(tryingToFindRouteAtNode3) && !this.control.isStateActive(atTargetLogicalNode)) {
      if (!this.control.isStateActive(inLane) && !this.control.isStateActive(atSideStop) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane) && !this.control.isStateActive(changingLane)) {
        if (!this.control.isStateActive(atPhysicalArc)) {
          throw this.error("INTERNAL ERROR: Cannot calculate route from current state of car");
        }

        throw this.error("INTERNAL ERROR: Moving from physical arc to routing control point is not yet implemented");
      }

      searchPath = 1;
      MultilaneRoadSegment lane = null;
      // The lane follows the active state: currentLane for inLane and
      // tryingToFindRouteAtNodeInLane, the lane of laneChangeArc while changing lane, or the lane
      // of the stop's basic guideline at a side stop.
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
        // start distance of the spot's end segment at a side stop, else getPosition2().
        if (!this.control.isStateActive(inLane) && !this.control.isStateActive(tryingToFindRouteAtNodeInLane)) {
          if (this.control.isStateActive(changingLane)) {
            position = this.changeEndPosition;
          }
          else {
            position = this.currentSpot.getEndSegment().getStartDistance();
          }
        }
        else {
          position = this.getPosition2();
        }

        // A found group segment leaves the request with only reverseLane and roadPart set, and
        // with no graph.
        if (lane.findGroupSegment(target, guideline, position) != null) {
          searchPath = 0;
        }
      }

      if (searchPath != 0) {
        List targetGroups = target.getLane().getGroupsForGroup(target);
        if (targetGroups.size() > 0) {
          Iterator targetIterator = targetGroups.iterator();

          while (targetIterator.hasNext()) {
            LogicalRoadGraphNode targetGroup = (LogicalRoadGraphNode) targetIterator.next();
            toNodes.add(this.roadNetworkDescriptor.getLogicalGraph().getNode(targetGroup));
          }
        }
        else {
          // This problem is reported through request.name rather than thrown, and the method still
          // returns the request, with toNodes empty.
          request.name = "INTERNAL ERROR: There are no entry logical nodes for dest routing control point";
        }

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
          currentGroups = this.currentLane.getGroupsAt(this.getCurrentEdge(), this.getPosition2());
        }

        if (currentGroups.size() > 0) {
          Iterator currentIterator = currentGroups.iterator();

          // There is no break, so every current group is added to fromNodes. If several match the
          // target, the last match becomes startNode. A null graph marks a start without a path.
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

      // A physical node that has no logical lane segments is treated as inconsistent and throws.
      if (this.currentNode.getValue().getLaneSegments().size() <= 0) {
        throw this.error("INTERNAL ERROR: Physical road graph node is not associated with any logical road graph node");
      }

      Iterator nodeIterator = this.currentNode.getValue().getLaneSegments().iterator();

      // Any current logical node that is also a target group clears the search. The second pass
      // below collects all of them as start nodes regardless.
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
      // Via nodes are passed to the search only when the target has at least one.
      if (this.roadNetworkDescriptor.getViaNodes(target).size() > 0) {
        request.graph = this.roadNetworkDescriptor.findPath(fromNodes, this.roadNetworkDescriptor.getViaNodes(target), toNodes);
      }
      else {
        request.graph = this.roadNetworkDescriptor.findPath(fromNodes, toNodes);
      }

      if (request.graph != null) {
        // A path with no arcs throws, while a missing path is only recorded in request.name.
        if (request.graph.getArcs().size() <= 0) {
          throw this.error("INTERNAL ERROR: Inconsistent state: path contains 0 arcs");
        }

        // The start reference depends on the state. Side-stop and lane states set request.lane,
        // atPhysicalArc sets request.arc, and node states leave lane, arc and startNode unset.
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

  private RoadEdgeRefs computeRouteToDestination(RoadTag destination) {
    RoadEdgeRefs request = new RoadEdgeRefs();
    // Dispatch is on the runtime type. Any other type, including null, goes to error(), and the
    // empty request created above is returned.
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
      this.error("Incorrect type of destination: " + (destination == null ? "null" : destination.getClass().getName()));
    }

    return request;
  }

  void removeFromNetwork() {
    // When the car was changing lane, both of its control points and its place in currentLane are
    // released. The route state is cleared before REMOVE_FROM_NETWORK is fired.
    this.exitsClosed = true;
    this.followers.clear();
    this.neighbours.clear();
    this.candidateSides.clear();
    if (this.isChangingLane()) {
      this.roadNetworkDescriptor.removeControlPoint(this.laneChangeMovement);
      this.roadNetworkDescriptor.removeControlPoint(this.mergePoint);
      this.currentLane.removeCar(this);
    }

    this.clearRouteState();
    this.control.fireEvent("REMOVE_FROM_NETWORK");
  }

  void setParked(boolean parked) {
    this.isParked = parked;
  }

  private void notifyStopped() {
    // STOPPED_BEFORE_TARGET_STOP_LINE needs all of these: parkingState is one of the stops of
    // stopLineGroup, the remaining length is at most the car length plus the stopping distance at
    // the current route position, and isParked is set. onStop is reported in every case.
    if (this.parkingState != null && this.stopLineGroup != null && this.stopLineGroup.getStops().contains(this.parkingState) && this.distanceComparator.isLessOrEqual(this.lengthRemaining, this.getLengthMeters() + this.getStoppingDistance(this.getRoutePosition())) && this.isParked) {
      this.control.fireEvent("STOPPED_BEFORE_TARGET_STOP_LINE");
    }

    this.roadNetworkDescriptor.onStop(this.agent, this.getRoad(), this.reversed);
  }

  private void notifyResumed() {
    this.roadNetworkDescriptor.onResumeMoving(this.agent, this.getRoad(), this.reversed);
  }

  /**
   * isBlocked holds the moving state seen on the previous call, so onStop and onResumeMoving are
   * reported only when that state changes.
   */
  private void updateStoppedState() {
    if (!this.isMoving() && this.isBlocked) {
      // On a stop, motion is reset and both accelerations are zeroed before listeners are
      // notified.
      this.resetMotion();
      this.acceleration2 = 0.0D;
      this.acceleration = 0.0D;
      this.notifyStopped();
    }
    else if (this.isMoving() && !this.isBlocked) {
      this.notifyResumed();
    }

    this.isBlocked = this.isMoving();
  }

  private void createSplitPoint(GuidelineSegment from, GuidelineSegment to, double offset) {
    // 1.9 m and 100 m are converted from meters to model length units. The point is marked pending
    // for this car before it is registered, and it is kept in mergePoint so removeFromNetwork can
    // remove it.
    SplitControlPoint point = new SplitControlPoint(from.getStartPoint(), to, offset, from, this.toLengthUnits(1.9D, LengthUnits.METER), this.toLengthUnits(100.0D, LengthUnits.METER), this);
    point.markPending(this);
    this.mergePoint = point;
    this.roadNetworkDescriptor.addControlPoint(point);
  }

  Car_xjal getBlockingCar() {
    return this.blockingCar;
  }

  // The speed check is cached so that it is evaluated at most once per model time
  boolean isMoving() {
    double now = this.time();
    if (Tolerances.isClearlyLess(this.reservedTime, now)) {
      // A car slower than 0.1 km/h counts as not moving.
      this.isWaiting = this.comparator.isGreaterOrEqual(this.getSpeed(SpeedUnits.KPH), 0.1D);
      this.reservedTime = now;
    }

    return this.isWaiting;
  }

  PositionKind getConflictType() {
    return this.conflictType;
  }

  void ignoreCars(Collection<Car_xjal> cars, double duration) {
    this.ignoredCars.addAll(cars);
    // duration is in seconds and is scaled by second() into model time. intersectionTime receives
    // 10 km/h in internal speed units.
    this.intersectionTime = this.toInternalSpeed(10.0D, SpeedUnits.KPH);
    this.create_TransparencyEndEvent(duration * this.second());
  }

  double getRequiredDistance() {
    // For example, length 5, minGap 2, moveToTime 1.5 and route position 10 give 5 + 2 + 15 = 22.
    return this.getLengthMeters() + this.minGap + this.moveToTime * this.getRoutePosition();
  }

  double getBrakeTimer() {
    this.refreshPosition();
    return this.brakeTimer;
  }

  Car_xjal getLeaderCandidate() {
    return this.leaderCandidate;
  }

  private void yieldTo(Car_xjal car) {
    // beingNosed keeps this car from being picked to yield again until the give-way end event
    // fires 2 seconds of model time later.
    this.changeTime = 0.0D;
    this.giveWayEndTime = 0.0D;
    this.beingNosed = true;
    this.create_GiveWayEndEvent(2.0D * this.second());
  }

  @Override public boolean isHighlighted() { return false; }

  Collection<Car_xjal> getIgnoredCars() {
    return this.ignoredCars;
  }

  private boolean isBeingNosed() {
    return this.beingNosed;
  }

  private double getMergeElapsed() {
    // Time since changeDistance while merging, for example time 120 and changeDistance 115 give 5.
    // Otherwise 0.
    if (this.isMerging) {
      return this.time() - this.changeDistance;
    }
    else {
      return 0.0D;
    }
  }

  // Finds the neighbouring car that overlaps this one and decides which car gives way
  private void updateLeaderCandidate(List<CarNeighborhood> neighbourhoods) {
    int hasGapAhead = 0;
    double farthestDistance = Double.NEGATIVE_INFINITY;
    this.leaderCandidate = null;
    Iterator iterator = neighbourhoods.iterator();

    // This loop body runs once: every path below returns after a single pass over the
    // neighbourhoods.
    while (true) {
      while (iterator.hasNext()) {
        CarNeighborhood neighbourhood = (CarNeighborhood) iterator.next();
        // farthestDistance only grows until a leader candidate is set, so it covers the neighbours
        // up to and including the first overlap.
        if (this.leaderCandidate == null) {
          farthestDistance = Math.max(farthestDistance, neighbourhood.getDistanceToBehind());
        }

        // A neighbour whose behind car is already blocked by this car is skipped.
        if (neighbourhood.getBehindCar() != null && neighbourhood.getBehindCar().getBlockingCar() != this) {
          Car_xjal behindCar = neighbourhood.getBehindCar();
          double distance = neighbourhood.getDistanceToBehind();
          double gapStart = neighbourhood.getDistanceToBehind() - this.getLengthMeters();
          // Overlap is positive only when 0 < distanceToBehind < 2 × length. For a 5 m car, a
          // distance of 3 gives gapStart -2 and overlap min(3,5) - 0 = 3. A distance of 12 gives
          // gapStart 7 and overlap 5 - 7 = -2, which counts as a gap ahead.
          double overlap = Math.min(distance, this.getLengthMeters()) - Math.max(gapStart, 0.0D);
          if (overlap <= 0.0D && gapStart > 0.0D) {
            hasGapAhead = 1;
          }

          if (overlap > 0.0D) {
            // No break, so the last overlapping neighbour becomes the leader candidate.
            this.leaderCandidate = behindCar;
          }
        }
      }

      double reach = farthestDistance + this.getLengthMeters();
      // With no overlap, no gap and the node within the required distance, cornerSpeed grows by a
      // third of the car length, for example 5 / 3 ≈ 1.67 m for a 5 m car.
      if (this.leaderCandidate == null && hasGapAhead == 0 && Tolerances.isLessOrEqual(this.distanceToNode, this.getRequiredDistance())) {
        this.cornerSpeed += 0.3333333333333333D * this.getLengthMeters();
      }
      else if (this.leaderCandidate == null || this.leaderCandidate.isMoving()) {
        for (int index = 0; index < neighbourhoods.size(); ++index) {
          CarNeighborhood neighbourhood = neighbourhoods.get(index);
          // Only the first behind car that qualifies yields. It must be clearly behind (negative
          // distance) by more than its own required distance minus its length, not already nosed,
          // jumping, and on a lane. This car then starts its lane change and the method returns.
          if (neighbourhood.getBehindCar() != null && this.distanceComparator.isClearlyLess(neighbourhood.getDistanceToBehind(), 0.0D) && Math.abs(neighbourhood.getDistanceToBehind()) > neighbourhood.getBehindCar().getRequiredDistance() - neighbourhood.getBehindCar().getLengthMeters() && !neighbourhood.getBehindCar().isBeingNosed() && neighbourhood.getBehindCar().isJumping() && neighbourhood.getBehindCar().getCurrentEdge().getLane() != null) {
            neighbourhood.getBehindCar().yieldTo(this);
            this.startLaneChange(this.nextSign.getDestLane());
            if (Tolerances.isLessOrEqual(this.distanceToNode, this.getRequiredDistance())) {
              this.cornerSpeed += 0.3333333333333333D * this.getLengthMeters();
            }

            return;
          }
        }
      }
      else if ((this != this.leaderCandidate.getLeaderCandidate() || this.getMergeElapsed() >= this.leaderCandidate.getMergeElapsed()) && hasGapAhead == 0 && !this.leaderCandidate.isBeingNosed() && this.leaderCandidate.isJumping() && this.leaderCandidate.getCurrentEdge().getLane() != null) {
        this.leaderCandidate.yieldTo(this);
        if (Tolerances.isLessOrEqual(this.distanceToNode, this.getRequiredDistance())) {
          this.cornerSpeed += 2.0D * this.getLengthMeters();
        }
      }

      return;
    }
  }

  @Override public double getRoadOffset(LengthUnits units) {
    double roadOffset = this.getRoadOffset();
    // -1 is passed through unconverted, and any other value is converted from meters.
    return roadOffset == -1.0D ? roadOffset : LengthUnits.METER.convertTo(roadOffset, units);
  }

  void refreshPosition() {
    this.updatePosition(false);
  }

  private void enterFirstSegment() {
    this.enterSegment(0.0D);
  }

  CarMoveTo getMoveTo() {
    return this.moveTo;
  }

  void setComparators(ToleranceComparator currentLane2, ToleranceComparator distanceComparator, ToleranceComparator comparator, ToleranceComparator accelerationComparator) {
    this.currentLane2 = currentLane2;
    this.distanceComparator = distanceComparator;
    this.comparator = comparator;
    this.accelerationComparator = accelerationComparator;
  }

  MultilaneRoadSegment getCurrentLaneFinder() {
    return this.currentLaneFinder;
  }

  StopLineGroup getStopLineGroup() {
    return this.stopLineGroup;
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

  private double computeMinimumDistance() {
    double intersectionDistance = 0.0D;
    if (this.currentMarkup instanceof Intersection) {
      intersectionDistance = this.roadNetworkDescriptor.getIntersectionDistance((Intersection) this.currentMarkup);
    }

    // This is the largest of three values: the intersection distance (only inside an
    // intersection), maxSegmentLength, and the stopping distance plus the car length. The stopping
    // distance uses at least the network minimum speed.
    return Math.max(intersectionDistance, Math.max(this.maxSegmentLength, this.getStoppingDistance(Math.max(this.getRoutePosition(), this.roadNetworkDescriptor.getMinSpeed())) + this.getLengthMeters()));
  }

  private double computeMinimumStopDistance() {
    double intersectionDistance = 0.0D;
    if (this.currentMarkup instanceof Intersection) {
      intersectionDistance = this.roadNetworkDescriptor.getIntersectionDistance((Intersection) this.currentMarkup);
    }

    // Same as computeMinimumDistance, but the stopping distance uses the current route position
    // without the minimum-speed floor.
    return Math.max(intersectionDistance, Math.max(this.maxSegmentLength, this.getStoppingDistance(this.getRoutePosition()) + this.getLengthMeters()));
  }

  double getChangeLength() {
    return this.changeLength;
  }

  @Override public boolean isOnForwardSide() {
    // Returns reversed only when the current segment's markup, or failing that currentMarkup, is a
    // Road; otherwise false.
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

  @Override public double getAverageSpeed() {
    // With waitTime 0 the double division yields Infinity, or NaN when odometer is also 0.
    return this.fromInternalSpeed(this.odometer / this.waitTime, SpeedUnits.MPS);
  }

  @Override public double getAverageSpeed(SpeedUnits units) {
    return this.fromInternalSpeed(this.odometer / this.waitTime, units);
  }

  private void accumulateWaitTime() {
    // Time adds up only between startWaitTimer and stopWaitTimer. A mark at 30 s and a current
    // time of 42 s add 12 s and move the mark to 42.
    if (this.isRemoved) {
      double now = this.time(SECOND);
      this.waitTime += now - this.accelerationLimit;
      this.accelerationLimit = now;
    }
  }

  void startWaitTimer() {
    this.isRemoved = true;
    this.accelerationLimit = this.time(SECOND);
  }

  void stopWaitTimer() {
    this.isRemoved = false;
    // Stopping the timer also clears the planned route, so getRoute() then returns null.
    this.plannedRoute = null;
  }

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

  @Override public Route getRoute() {
    return this.plannedRoute;
  }

  @MireMexInternalCodegenAPI private static final double[] accelerationTableKeys() {
    // Keys are ascending, and the key and value arrays of this table both hold nine entries.
    double[] keys = new double[] {-90.0D, -27.0D, -10.0D, -1.0D, 0.0D, 5.0D, 9.0D, 25.0D, 50.0D};
    return keys;
  }

  @MireMexInternalCodegenAPI private static final double[] accelerationTableValues() {
    double[] values = new double[] {1.0D, 0.8D, 0.7D, 0.3D, 0.0D, 0.5D, 0.9D, 0.95D, 1.0D};
    return values;
  }

  private final double lookupAcceleration(double x) {
    return this.accelerationTable.get(x);
  }

  @MireMexInternalCodegenAPI private static final double[] decelerationTableKeys() {
    // Keys are ascending, and the key and value arrays of this table both hold ten entries.
    double[] keys = new double[] {-7.5D, -5.0D, -2.5D, 0.0D, 2.5D, 5.0D, 7.5D, 10.0D, 25.0D, 50.0D};
    return keys;
  }

  @MireMexInternalCodegenAPI private static final double[] decelerationTableValues() {
    double[] values = new double[] {-180.0D, -54.0D, -36.0D, 0.0D, 4.5D, 10.0D, 20.0D, 30.0D, 50.0D, 70.0D};
    return values;
  }

  private final double lookupDeceleration(double x) {
    return this.decelerationTable.get(x);
  }

  @MireMexInternalCodegenAPI private static final double[] createBranchTable() {
    double[] keys = new double[] {0.0D, 10.0D, 20.0D, 30.0D, 50.0D, 90.0D, 180.0D};
    return keys;
  }

  @MireMexInternalCodegenAPI private static final double[] speedTableValues() {
    double[] values = new double[] {0.0D, 10.0D, 15.0D, 25.0D, 30.0D, 50.0D, 100.0D};
    return values;
  }

  private final double lookupSpeed(double x) {
    return this.speedTable.get(x);
  }

  @MireMexInternalCodegenAPI public boolean isPublicPresentationDefined() { return false; } 
  @Override @MireMexInternalCodegenAPI public boolean isEmbeddedAgentPresentationVisible(Agent agent) {return super.isEmbeddedAgentPresentationVisible(agent);}

  @MireMexInternalCodegenAPI private void initRouteState() {
    this.level.addAll(new LevelElement[0]);
  }
  public Level[] getLevels() { return this.levels; }
  protected Level level;
  protected ShapeTopLevelPresentationGroup presentationGroup;
  protected ShapeModelElementsGroup modelElementsGroup;
}
