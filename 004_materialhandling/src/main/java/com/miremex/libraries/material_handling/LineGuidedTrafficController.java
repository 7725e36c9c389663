/*
 * Groups the line-guided traffic logic behind one object: a route controller and a collision
 * controller, each built with this instance. Collision queries such as conflicts, yielding,
 * locking and pending collisions go straight to the collision controller. Route events drive both:
 * on assignment the plan's movements are registered, and the agent joins collision control when
 * automatic navigation is on and may be suspended if badly misaligned. Clearing removes the agent
 * from both, and progress updates the route and resets the agent's collision state. Assignment and
 * clearing end by stepping the agent's movement controller.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.routing.IMovement;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class LineGuidedTrafficController implements Serializable {

  private final MHLSettings settings;
  /**
   * Field initializers run before the constructor body, so settings is still null while these two
   * sub-controllers are constructed.
   */
  private final LineGuidedTrafficRouteController routeController = new LineGuidedTrafficRouteController(this);
  private final LineGuidedTrafficCollisionController collisionController = new LineGuidedTrafficCollisionController(this);

  LineGuidedTrafficController(final MHLSettings settings) {
    this.settings = settings;
  }

  MHLSettings getSettings() {
    return settings;
  }

  LineGuidedTrafficRouteController getRouteController() {
    return routeController;
  }

  List<Agent> getConflictingAgents(final Agent agent) {
    return collisionController.getBlockingAgents(agent);
  }

  boolean isCollidingWith(final Agent agent, final Agent competitor) {
    return collisionController.isBlockedBy(agent, competitor);
  }

  boolean isYieldingTo(final Agent self, final Agent agent) {
    return collisionController.mustYieldTo(self, agent);
  }

  boolean needsYield(final LineGuidedMovementData movementData) {
    return !collisionController.canEnter(movementData);
  }

  Map<IMovement, List<LineGuidedTrafficRouteController.MovementIntersection>> getRouteMap(final Agent agent) {
    LineGuidedTrafficRouteController.AgentInfo agentInfo = this.routeController.getAgentInfo(agent);
    // An agent unknown to the route controller yields an empty map.
    if (agentInfo == null) {
      return Collections.emptyMap();
    } else {
      return agentInfo.getIntersections();
    }
  }

  void onRouteAssigned(final Agent agent) {
    // Requires a LINE_GUIDED_SEND_TO command to be registered for the agent, since its plan is
    // read without a null check.
    final RouteSegment command =
            (RouteSegment) CommandRegistry.get(agent).getCommand(
                    ICommand.CommandType.LINE_GUIDED_SEND_TO);

    this.routeController.addRoute(agent, command.getPlan().getFirstMovement(), command.getPlan().getMovements(), command.getRouteIndex());

    if (this.settings.getTransporterControl().automaticNavigation) {
      this.collisionController.addAgent(agent);
    }

    final LineGuidedMovementData movementData = command.getLineGuidedMovementData();

    // Compares the rotation at the start of the first movement with the agent's rotation. For 180°
    // against 30° the difference of 150° exceeds 90°, so motion control is turned off and an
    // ACTIVE movement is suspended; at 60° nothing changes.
    final double initialRotation = command.getPlan().getFirstMovement().getLocationAtOffset(0.0, AgentConstants.METER, null).getPosition().getRotation();
    final double startAngleDiff = Math.abs(MaterialHandlingUtils.wrapAngleSymmetric(initialRotation - movementData.getAgent().getRotation()));
    if (startAngleDiff > Math.PI / 2) {
      movementData.getMotionInfo().setControlled(false);
      if (movementData.currentMovementState == AbstractTransporterMovementData.MovementState.ACTIVE) {
        movementData.setMovementState(AbstractTransporterMovementData.MovementState.SUSPENDED);
      }
    }
    notifyController(agent);
  }

  void onRouteCleared(final Agent agent) {
    this.routeController.removeRoute(agent);

    if (settings.getTransporterControl().automaticNavigation) {
      collisionController.removeAgent(agent);
    }
    notifyController(agent);
  }

  void onRouteProgress(final Agent agent, final int segmentIndex) {
    this.routeController.updateProgress(agent, segmentIndex);

    if (settings.getTransporterControl().automaticNavigation) {
      collisionController.resetAgent(agent);
    }
  }

  /**
   * Only agents whose motion is line-guided movement data are stepped.
   */
  private void notifyController(final Agent agent) {
    final TransporterSettings movementData = MovingEntityDelegate.getDelegate(agent).getMotion();
    if (movementData instanceof LineGuidedMovementData) {
      final LineGuidedMovementData movableTransporterPart = (LineGuidedMovementData) movementData;
      movableTransporterPart.getController().stepAgent(agent);
    }
  }

  boolean hasPendingCollision(final Agent agent) {
    return collisionController.isWaiting(agent);
  }

  boolean isLocked(final Agent agent) {
    return collisionController.isBlockedByCapacity(agent);
  }

  SelectedAgentAnimator.Marker getCollisionState(final Agent agent) {
    return collisionController.getAnimationState(agent);
  }

  private static final long serialVersionUID = 1;
}
