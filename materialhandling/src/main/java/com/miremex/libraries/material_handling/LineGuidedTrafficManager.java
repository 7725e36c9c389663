/*
 * Single entry point for line-guided traffic: it owns one route controller and one collision
 * controller and answers state queries by delegating to them. Movement events (send-to, route
 * cancel, segment change) update the route controller. They update the collision controller only
 * when automatic navigation is on, and do nothing while the global line-guided traffic control
 * flag is off. After a route is assigned or cancelled, the agent's line-guided movement controller
 * is told to re-evaluate the agent.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.routing.IMovement;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

class LineGuidedTrafficManager implements Serializable {

    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    private final MHLSettings settings;

    /**
     * Field initializers run before the constructor body, so both controllers are built while
     * settings is still null; their constructors see getSettings() return null.
     */
    private final LineGuidedTrafficRouteController routeController = new LineGuidedTrafficRouteController(this);

    private final LineGuidedTrafficCollisionController collisionController =
            new LineGuidedTrafficCollisionController(this);

    LineGuidedTrafficManager(MHLSettings settings) {
        this.settings = settings;
    }

    MHLSettings getSettings() {
        return settings;
    }

    LineGuidedTrafficRouteController getRouteController() {
        return routeController;
    }

    LineGuidedTrafficCollisionController.CollisionState getCollisionState(Agent agent) {
        return collisionController.getState(agent);
    }

    List<Agent> getBlockingAgents(Agent agent) {
        return collisionController.getBlockingAgents(agent);
    }

    boolean isBlockedBy(Agent agent, Agent blocker) {
        return collisionController.isWaitingOn(agent, blocker);
    }

    /**
     * An agent is in collision exactly when the collision controller reports that it cannot
     * proceed.
     */
    boolean isInCollision(Agent agent) {
        return !collisionController.canProceed(agent);
    }

    List<LineGuidedTrafficRouteController.MovementEvent> getRemainingSegments(Agent agent) {
        LineGuidedTrafficRouteController.AgentRoute route = routeController.getAgentRoute(agent);
        // Agents without an assigned route get an empty list rather than null, so callers can
        // iterate the result directly.
        if (route == null) {
            return Collections.emptyList();
        }
        return route.getUpcomingAreaEvents();
    }

    List<LineGuidedTrafficRouteController.MovementEvent> getSegmentsFor(Agent agent, IMovement movement) {
        LineGuidedTrafficRouteController.AgentRoute route = routeController.getAgentRoute(agent);
        if (route == null) {
            return Collections.emptyList();
        }
        return route.getAreaEvents(movement);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Events
    // ----

    void onSendTo(Agent agent) {
        if (!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
            return;
        }
        // The cast throws ClassCastException if the registry holds a different command class under
        // this command type.
        LineGuidedSendToCommand command =
                (LineGuidedSendToCommand) CommandRegistry.get(agent).getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
        // The route is registered in both directions at the command's index before the collision
        // controller learns of the agent.
        routeController.assignRoute(agent, command.getRouteLink().getRouteData(),
                command.getRouteLink().getReverseRouteData(), command.getIndex());
        if (settings.getTransporterControl().automaticNavigation) {
            collisionController.addAgent(agent);
        }
        // Lets the movement controller re-evaluate the agent against the changed route; agents
        // whose motion is not line-guided data are skipped.
        refreshController(agent);
    }

    void onRouteCancelled(Agent agent) {
        if (!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
            return;
        }
        routeController.removeAgent(agent);
        if (settings.getTransporterControl().automaticNavigation) {
            collisionController.removeAgent(agent);
        }
        refreshController(agent);
    }

    void onSegmentChanged(Agent agent, int index) {
        if (!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
            return;
        }
        // Only advances the stored route and resets collision state; unlike route assignment or
        // cancellation, no controller refresh follows.
        routeController.advanceAgent(agent, index);
        if (settings.getTransporterControl().automaticNavigation) {
            collisionController.resetAgent(agent);
        }
    }

    private void refreshController(Agent agent) {
        TransporterMovementController movement = MovingEntityDelegate.getDelegate(agent).getMotion();
        if (movement instanceof LineGuidedTransporterData) {
            ((LineGuidedTransporterData)movement).getController().updateAgent(agent);
        }
    }
}
