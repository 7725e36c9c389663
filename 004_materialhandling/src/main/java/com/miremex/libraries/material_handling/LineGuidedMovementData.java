/*
 * Holds the movement state of one line-guided transporter and links it to the shared
 * LineGuidedMovementController. The constructor builds the route, motion and vision info objects
 * from this instance and registers the instance as the motion of the movable extension. Engine
 * callbacks for start, stop, end, speed and transporter-state changes are forwarded to the
 * controller, and reset is forwarded to the route info. Suspension records an owner agent, and
 * resuming chooses WAITING or ACTIVE from the fleet's resume delay. It also builds the route
 * location reported to the engine from the send-to command and trims vision entries that are
 * mutual.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class LineGuidedMovementData extends AbstractTransporterMovementData {

  @MireMexCustomSerialization
  private final transient LineGuidedMovementController controller;
  private final LineGuidedRouteProcessor.RouteInfo routeInfo;
  private final LineGuidedMotionProcessor.AgentMotionState motionInfo;
  private final LineGuidedVisionProcessor.VisionInfo visionInfo;

  /**
   * Created lazily; stays null until a route is added or getRoutes is called.
   */
  private List<List<LineGuidedRouteProcessor.RouteBlock>> routes;
  /**
   * Snapshot of the transporter state taken at the end of each halt.
   */
  private TransporterState lastState;

  @MireMexCustomSerialization
  private transient Agent servicedAgent;

  LineGuidedMovementData(final LineGuidedMovementController controller, final Agent agent) {
    super(agent);
    this.controller = controller;

    this.routeInfo = new LineGuidedRouteProcessor.RouteInfo(this);
    this.motionInfo = new LineGuidedMotionProcessor.AgentMotionState(this);
    this.visionInfo = new LineGuidedVisionProcessor.VisionInfo(this);

    // Registration happens after the route, motion and vision info objects are built from this
    // instance.
    this.movableExt.setMotion(this);
  }

  double getRemainingDistance() {
    return movableExt.getRemainingDistance(AgentConstants.METER);
  }

  @Override
  void start2() {
    this.routeInfo.start();
  }

  @Override
  void halt() {
    // For a tugger that is not inactive, the tugger component is given this movement's current
    // route data whenever the two differ.
    updateRotation();
    if (TuggerUtils.isTugger(transporterExt)) {
      TuggerComponent tugger = this.transporterExt.tugger();
      if (getCurrentRouteData() != null && !transporterExt.isInactive() && !getCurrentRouteData().equals(tugger.getCurrentRouteData())) {
        tugger.setCurrentRouteData(getCurrentRouteData());
      }
    }
    updateMovementState();
    // Taken after updateMovementState, so getLastState returns the state as of the end of the last
    // halt.
    this.lastState = transporterExt.getState();
  }

  @Override
  Agent getOwner() {
    return servicedAgent;
  }

  @Override
  void stop2() {
    suspendForAgent(null);
  }

  /**
   * Only the pending new state is set; the current state changes elsewhere.
   */
  void suspendForAgent(Agent agent) {
    this.newMovementState = MovementState.SUSPENDED;
    this.servicedAgent = agent;
  }

  void resumeMovement() {
    this.servicedAgent = null;
    // A resume delay of 2 s gives WAITING and a delay of 0 gives ACTIVE.
    this.newMovementState = getResumeDelay() > 0.0 ? MovementState.WAITING : MovementState.ACTIVE;
  }

  TransporterState getLastState() {
    return lastState;
  }

  /**
   * Null when the agent has no line-guided send-to command; callers such as getTargetDistance and
   * getRouteLocation check for this.
   */
  RouteSegment getSendToCommand() {
    return (RouteSegment) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
  }

  RouteData getCurrentRouteData() {
    return getRouteInfo().getRouteData();
  }

  double getRouteDistanceIn(LengthUnits unit) {
    return AgentConstants.METER.convertTo(getMotionInfo().getTotalDistance(), unit);
  }

  @Override
  double getTargetDistance() {
    // Returns the length of the current movement minus the offset already covered, for example 20
    // m − 7.5 m = 12.5 m, or 0 with no command or movement.
    final AbstractTransporterCommand command = getSendToCommand();
    if (command == null || command.getCurrentMovement() == null) {
      return 0.0;
    } else {
      return command.getCurrentMovement().distance(AgentConstants.METER) - getRouteInfo().getOffset();
    }
  }

  LineGuidedRouteProcessor.RouteInfo getRouteInfo() {
    return this.routeInfo;
  }

  LineGuidedMotionProcessor.AgentMotionState getMotionInfo() {
    return this.motionInfo;
  }

  double getStoppingDistanceIn(LengthUnits unit) {
    return this.transporterExt.getStoppingDistance(unit);
  }

  LineGuidedVisionProcessor.VisionInfo getVisionInfo() {
    return this.visionInfo;
  }

  void addRoute(final List<LineGuidedRouteProcessor.RouteBlock> route) {
    if (this.routes == null) {
      this.routes = new ArrayList<>();
    }
    this.routes.add(route);
  }

  /**
   * Does nothing when no route list was ever created.
   */
  void removeRoute(int i) {
    if (this.routes == null) {
      return;
    }
    this.routes.remove(i);
  }

  void clearRoutes() {
    if (this.routes == null) {
      return;
    }
    this.routes.clear();
  }

  /**
   * Callers get a read-only view; changes go through addRoute, removeRoute and clearRoutes.
   */
  List<List<LineGuidedRouteProcessor.RouteBlock>> getRoutes() {
    if (this.routes == null) {
      this.routes = new ArrayList<>();
    }
    return Collections.unmodifiableList(this.routes);
  }

  public LineGuidedMovementController getController() {
    return controller;
  }

  @Override
  public double getSpeed(final SpeedUnits unit) {
    return AgentConstants.MPS.convertTo(this.motionInfo.getCurrentPosition(), unit);
  }

  @Override
  public void setSpeed(final double value, final SpeedUnits unit) {
    this.controller.onCustomSpeed(this, value, unit);
  }

  @Override
  public double getDistance(final LengthUnits unit) {
    return this.motionInfo.distanceIn(unit);
  }

  @Override
  public void resetMovement() {
    this.routeInfo.reset();
  }

  @Override
  public void endMovement() {
    this.controller.onMovementEnd(this);
  }

  @Override
  public void stopMovement() {
    this.controller.onMovementStop(this);
  }

  @Override
  public void startMovement() {
    this.controller.onMovementStart(this);
  }

  @Override
  public void onTransporterStateChanged() {
    this.controller.reactivate(this);
  }

  /**
   * Drops from this vision any line-guided agent that does not hold this transporter as an active
   * entry but can see it at the collision-delay distance. This leaves a single entry between the
   * pair. Removals are collected first and applied after the loop over getMovementAgents ends.
   */
  void addBlockingAgentsToVision() {
    Collection<Agent> blockingAgents = null;
    for (final Agent agent : getVisionInfo().getMovementAgents()) {
      final MovingEntityDelegate foreignMovableExt = MovingEntityDelegate.findDelegate(agent);
      if (foreignMovableExt == null || !(foreignMovableExt.getMotion() instanceof LineGuidedMovementData)) {
        continue;
      }
      final LineGuidedMovementData foreignMovementData = (LineGuidedMovementData) foreignMovableExt.getMotion();
      if (!foreignMovementData.isInVisionOf(this) && foreignMovementData.canSee(this)) {
        if (blockingAgents == null) {
          blockingAgents = new ArrayList<>();
        }
        blockingAgents.add(agent);
      }
    }

    if (blockingAgents != null) {
      final LineGuidedVisionProcessor.VisionInfo visionInfo = getVisionInfo();
      for (Agent blockingAgent : blockingAgents) {
        visionInfo.removeEntry(blockingAgent);
      }
    }
  }

  private boolean isInVisionOf(LineGuidedMovementData mover) {
    return this.visionInfo.isEntryActive(mover.agent);
  }

  /**
   * The distance comes from computeCollisionDelay with this transporter as the mover; the result
   * is whatever tryUpdateEntry reports.
   */
  private boolean canSee(LineGuidedMovementData mover) {
    final double maxEndDistance = LineGuidedCollisionResolver.computeCollisionDelay(this, mover.agent);
    return getVisionInfo().tryUpdateEntry(mover.agent, maxEndDistance);
  }

  void addRestrictedArea(RestrictedAreaData data) {
    routeInfo.addRestrictedArea(data);
  }

  void onRestrictedAreaLeft(RestrictedAreaData data) {
  }

  /**
   * Is false without route data or with a negative segment index; otherwise RouteDataHelper checks
   * the route from the current segment index onward.
   */
  boolean isOnPath(IPath<?> path) {
    if (routeInfo.getRouteData() == null || routeInfo.getSegmentIndex() < 0) {
      return false;
    }
    return RouteDataHelper.containsElementFrom(routeInfo.getRouteData(), (INetworkMarkupElement) path, routeInfo.getSegmentIndex());
  }

  /**
   * The loop stops at the first block past the window, so it relies on route blocks being ordered
   * by distance. With 40 m travelled and length 10 m, a block at 35 m is skipped, ENTER blocks at
   * 42 m and 50 m are kept, and a block at 51 m ends the loop.
   */
  List<LineGuidedRouteProcessor.RouteBlock> getEnterAreasWithin(double length) {
    final LineGuidedRouteProcessor.RouteInfo routeInfo = getRouteInfo();
    if (routeInfo.getRouteMovement() == null) {
      return Collections.emptyList();
    }
    final double agentDistance = motionInfo.getTotalDistance();
    final double minDistance = agentDistance + length;
    List<LineGuidedRouteProcessor.RouteBlock> res = null;
    final List<LineGuidedRouteProcessor.RouteBlock> blocks = routeInfo.getRouteBlocks();
    for (final LineGuidedRouteProcessor.RouteBlock block : blocks) {
      final double distance = block.getDistance();
      if (!block.isActive() || distance < agentDistance)
        continue;
      if (distance > minDistance)
        break;
      if (block.getIntersection().getType() == RestrictedAreaIntersectionType.ENTER) {
        if (res == null) {
          res = new ArrayList<>(0);
        }
        res.add(block);
      }
    }
    return res == null ? Collections.<LineGuidedRouteProcessor.RouteBlock>emptyList() : res;
  }

  void updatePosition() {
    movableExt.updatePosition();
  }

  @Override
  boolean isStopped() {
    return getVisionInfo().isStopRequested();
  }

  /**
   * Returns null without route data, without a send-to command, or when the route movement is
   * empty and no movement is active.
   */
  @Override
  IRouteLocation getRouteLocation() {
    if (getCurrentRouteData() == null) {
      return null;
    }
    final LineGuidedRouteProcessor.RouteInfo routeInfo = getRouteInfo();

    final RouteSegment segment = getSendToCommand();
    if (segment == null) {
      return null;
    }

    final IRouteLocation res;

    // While rotating toward a target, the location is the plan's destination instead of a point
    // along the route.
    if (segment.isRotating() && segment.getRotationTarget() != null) {
      res = ILocation.convert(segment.getPlan().getDestination());
    } else {
      final IMovement movement = routeInfo.getRouteMovement();
      if (RouteDataHelper.isEmptyMovement(movement) && routeInfo.getActiveMovement() == null) {
        return null;
      }
      res = movement.getLocationAtOffset(routeInfo.getOffset(), AgentConstants.METER, null);
    }

    double currentRotation = agent.getRotation();
    final double pathRotationOffset = MaterialHandlingUtils.getCommandTargetRotation(segment);
    // The difference to the command's target rotation is wrapped to a symmetric range. The
    // reported rotation then moves by the clampRotation result of that difference.
    double rotationDiff = MaterialHandlingUtils.wrapAngleSymmetric(pathRotationOffset - currentRotation);
    // A zero difference while the segment reports its rotation unfinished is treated as an
    // internal error.
    if (rotationDiff == 0.0 && segment != null && !segment.isRotationFinished()) {
      throw new RuntimeException("Internal error: transporter requires rotation but rotation target is reached");
    }
    res.getPosition().setRotation(currentRotation + clampRotation(rotationDiff));
    return res;
  }

  /**
   * Falls back to infinity when the transporter has no deceleration; getMaxLimit does the same for
   * acceleration.
   */
  double getMinLimit() {
    return MaterialHandlingUtils.getDecelerationOrInfinity(this.transporterExt);
  }

  double getMaxLimit() {
    return MaterialHandlingUtils.getAccelerationOrInfinity(this.transporterExt);
  }

  double getMaximumSpeed() {
    return this.transporterExt.getMaximumSpeed(AgentConstants.MPS);
  }

  double getMaximumCurvedSpeed() {
    return this.transporterExt.getMaximumSpeedOnCurvedSegment(AgentConstants.MPS);
  }

  double getStopDistance() {
    return this.transporterExt.getStoppingDistance(AgentConstants.METER);
  }

  double getResumeDelay() {
    return this.transporterExt.getFleet().delayToResumeMovement(AgentConstants.SECOND);
  }

  double getSafetyDistance() {
    return this.transporterExt.getStoppingDistance(AgentConstants.METER);
  }

  boolean isBlocked() {
    return this.transporterExt.isBlocked();
  }

  boolean isRecognizeAllTransporters() {
    return this.transporterExt.isRecognizeAllTransporters();
  }

  /**
   * Vision is fixed whenever the adaptive-vision setting is off.
   */
  boolean isFixedVision() {
    return !MHLSettings.LINE_GUIDED_ADAPTIVE_VISION;
  }

  TransporterState getTransporterState() {
    return this.transporterExt.getState();
  }

  IRouteLocation getStartLocation() {
    return this.motionTracker.getStartLocation();
  }

  IRouteLocation getEndLocation() {
    return this.motionTracker.getEndLocation();
  }

  void setRouteLocation(final IRouteLocation location) {
    this.motionTracker.setLocation(location);
  }

  /**
   * This is the transporter's serviced entity, not the servicedAgent field that getOwner returns.
   */
  Agent getServicedAgent() {
    return transporterExt.getServicedEntity();
  }

  @Deprecated
  TransporterExtension getTransporterExtension() {
    return transporterExt;
  }

  @Override
  public IRouteLocation getTrailerLocation(final TrailerDelegate trailerDelegate) {
    return routeInfo.getTrailerLocation(trailerDelegate);
  }

  @Override
  AbstractTransporterCommand getCommand() {
    return getSendToCommand();
  }

  @Override
  public AgentListener getAgentListener() {
    return getController();
  }

  private static final long serialVersionUID = 1L;
}
