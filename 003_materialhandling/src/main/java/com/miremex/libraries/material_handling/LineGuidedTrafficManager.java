/*
 * Coordinates line guided traffic by pairing a route controller, which records each agent's
 * routes, with a collision controller that answers collision and stop queries. The event methods
 * onSendToCommand, onIndexReached and onRouteEnd pass route progress to the route controller and,
 * when automatic navigation is on, to the collision controller. When the global
 * LINE_GUIDED_TRAFFIC_CONTROL flag is off these events do nothing. Starting and ending a route
 * also refresh the agent's line guided movement controller.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.routing.IMovement;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A centralized line guided movement management module.
 */
class LineGuidedTrafficManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private final MHLSettings settings;
	private final LineGuidedTrafficRouteController routeController;
	private final LineGuidedTrafficCollisionController collisionController;

	LineGuidedTrafficManager(MHLSettings settings) {
		this.routeController = new LineGuidedTrafficRouteController(this);
		this.collisionController = new LineGuidedTrafficCollisionController(this);
		this.settings = settings;
	}

	MHLSettings getSettings() {
		return settings;
	}

	LineGuidedTrafficRouteController getRouteController() {
		return routeController;
	}

	LineGuidedTrafficCollisionController.CollisionState getCollisionState(Agent agent) {
		return collisionController.getCollisionState(agent);
	}

	List<Agent> getCollidingAgents(Agent agent) {
		return collisionController.getCollidingAgents(agent);
	}

	boolean isColliding(Agent agent, Agent agent2) {
		return collisionController.isColliding(agent, agent2);
	}

	boolean isStopped(Agent agent) {
		return collisionController.isStopped(agent);
	}

	/**
	 * Returns routes for the agent.
	 */
	List<LineGuidedTrafficRouteController.RouteEntry> getAgentRoutes(Agent agent) {
		// An agent with no route record gets an empty, unmodifiable list rather than null.
		LineGuidedTrafficRouteController.AgentRoutes controller = routeController.getAgentRoutes(agent);
		if(controller == null) {
			return Collections.emptyList();
		}
		return controller.getRoutes();
	}

	/**
	 * Returns routes to the movement specified {@link IMovement}
	 */
	List<LineGuidedTrafficRouteController.RouteEntry> getRoutesForMovement(Agent agent, IMovement movement) {
		LineGuidedTrafficRouteController.AgentRoutes controller = routeController.getAgentRoutes(agent);
		if(controller == null) {
			return Collections.emptyList();
		}
		return controller.findRoutes(movement);
	}

	void onSendToCommand(Agent agent) {
		if(!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
			return;
		}
		AgentCommandExtension ext = AgentCommandExtension.from(agent);
		// Precondition: the agent's current LINE_GUIDED_SEND_TO command is a
		// LineGuidedSendToCommand, otherwise this cast throws ClassCastException.
		LineGuidedSendToCommand command = (LineGuidedSendToCommand) ext.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
		routeController.startRoute(agent, command.getRoute().getStart(), command.getRoute().getEnd(), command.getMovementIndex());
		if(settings.getNavigationSettings().automaticNavigation) {
			collisionController.onRouteStarted(agent);
		}
		notifyNavigator(agent);
	}

	void onRouteEnd(Agent agent) {
		if(!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
			return;
		}
		// Ending a route updates the same controllers as starting one, in the same order: routes
		// first, then collisions, then the navigator.
		routeController.endRoute(agent);
		if(settings.getNavigationSettings().automaticNavigation) {
			collisionController.onRouteEnded(agent);
		}
		notifyNavigator(agent);
	}

	void onIndexReached(Agent agent, int index) {
		if(!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
			return;
		}
		// Unlike route start and end, reaching an index does not refresh the navigator.
		routeController.advance(agent, index);
		if(settings.getNavigationSettings().automaticNavigation) {
			collisionController.onIndexReached(agent);
		}
	}

	private void notifyNavigator(Agent agent) {
		Mover mover = MovementDelegate.fromAgent(agent).getMovement();
		// Only line guided movers have a controller to refresh; other movement kinds are left
		// untouched.
		if(mover instanceof LineGuidedMovementData) {
			LineGuidedMovementData data = (LineGuidedMovementData) mover;
			data.getController().refresh(agent);
		}
	}
}
