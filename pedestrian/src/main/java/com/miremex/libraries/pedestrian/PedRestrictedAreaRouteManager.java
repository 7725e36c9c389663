/*
 * Keeps restricted-area counters in step with a pedestrian's planned route. For each
 * navigation-mesh step of the primary route it adjusts entry counts, and for each step of the
 * secondary route it adjusts exit counts, on every area that the step's portal constraint names
 * and that the step crosses into. The two notify methods choose the counter action and pass it
 * down through the route, movement and portal walkers.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.function.Consumer;

class PedRestrictedAreaRouteManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PedSettings settings;

	PedRestrictedAreaRouteManager(PedSettings settings) {
		this.settings = settings;
	}

	/**
	 * Adds one to the entry count of each matching area on the primary route and one to the exit
	 * count of each matching area on the secondary route; a null route half is skipped.
	 */
	void notifyEnterRestrictedAreas(Agent agent, PedRoute2 pedRoute) {
		if (pedRoute.getPrimaryRoute() != null) {
			forEachRouteRestrictedArea(agent,
					pedRoute.getPrimaryRoute(),
					restrictedAreaController -> restrictedAreaController.incrementEntryCount(agent));
		}
		if (pedRoute.getSecondaryRoute() != null) {
			forEachRouteRestrictedArea(agent,
					pedRoute.getSecondaryRoute(),
					restrictedAreaController -> restrictedAreaController.incrementExitCount(agent));
		}
	}

	/**
	 * Mirrors notifyEnterRestrictedAreas with decrements on the same counters, so calling it with
	 * the same route reverses the earlier increments.
	 */
	void notifyLeaveRestrictedAreas(Agent agent, PedRoute2 pedRoute) {
		if (pedRoute.getPrimaryRoute() != null) {
			forEachRouteRestrictedArea(agent,
					pedRoute.getPrimaryRoute(),
					restrictedAreaController -> restrictedAreaController.decrementEntryCount(agent));
		}
		if (pedRoute.getSecondaryRoute() != null) {
			forEachRouteRestrictedArea(agent,
					pedRoute.getSecondaryRoute(),
					restrictedAreaController -> restrictedAreaController.decrementExitCount(agent));
		}
	}

	private void forEachRouteRestrictedArea(Agent agent,
			RouteData routeData,
			Consumer<RestrictedAreaSource> consumer) {
		for (Iterator<?> iterator = routeData.iterator(); iterator.hasNext();) {
			// The cast expects every route element to be an IMovement; any other element type
			// throws ClassCastException.
			IMovement movement = (IMovement) iterator.next();
			forEachMovementRestrictedArea(agent, movement, consumer);
		}
	}

	private void forEachMovementRestrictedArea(Agent agent,
			IMovement movement,
			Consumer<RestrictedAreaSource> consumer) {
		// Movements of any other type never touch a restricted-area counter.
		if (movement instanceof NavMeshPlainMovement) {
			forEachPortalRestrictedArea(agent, (NavMeshPlainMovement)movement, consumer);
		}
	}

	private void forEachPortalRestrictedArea(Agent agent,
			NavMeshPlainMovement plainMovement,
			Consumer<RestrictedAreaSource> consumer) {
		if (plainMovement.getPortal() == null) {
			return;
		}
		Constraint constraint = plainMovement.getPortal().getConstraint();
		if (constraint == null) {
			return;
		}
		for (Object o : constraint.getUserObjects()) {
			// An area counts only when the step crosses into it: the source vertex is outside and
			// the target vertex is inside. A step that stays inside area A, or leaves A, is not
			// counted.
			if (o instanceof AreaNode && !plainMovement.getSourceVertex().getAreas().contains((AreaNode)o)
					&& plainMovement.getTargetVertex().getAreas().contains((AreaNode)o)) {
				AreaNode area = (AreaNode)o;
				RestrictedAreaSource restrictedAreaController = settings.getRestrictedAreaController(area);
				// Areas that have no controller registered in the settings are skipped.
				if (restrictedAreaController != null) {
					consumer.accept(restrictedAreaController);
				}
			}
		}
	}

}
