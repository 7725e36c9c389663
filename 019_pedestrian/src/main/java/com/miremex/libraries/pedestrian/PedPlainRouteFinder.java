/*
 * Finds pedestrian routes with the navigation-mesh path finder, using plain A* providers built
 * directly from the start and end locations, and packages them the same way as the graph-based
 * finder. findRoute searches both the main route and an area-aware alternative without checking
 * whether the level has restricted areas. findRouteWithPortals turns each portal on the main route
 * into a floor segment and a copy raised by the agent's height.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.XYZRouteLocation;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPathFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class PedPlainRouteFinder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so default Java serialization skips it and writes only the path finder.
	 */
	@MireMexCustomSerialization
	private final transient PedSettings settings;

	private final NavMeshPathFinder pathFinder;

	PedPlainRouteFinder(PedSettings settings) {
		this.pathFinder = new NavMeshPathFinder();
		this.settings = settings;
	}

	RouteData findPlainRoute(Agent agent, IRouteLocation from, IRouteLocation to, boolean skipNarrowCheck) {
		// Each call creates its own provider for this agent and pair of locations.
		return pathFinder.find(new PedPlainAStarProvider(this.settings, agent, from, to), settings, from, to);
	}

	RouteData findAlternativeRoute(Agent agent, IRouteLocation from, IRouteLocation to, boolean skipNarrowCheck) {
		return pathFinder.find(new PedPlainAreaAStarProvider(this.settings, agent, from, to), settings, from, to);
	}

	RouteResult findRoute(Agent agent, RouteTarget target, boolean skipNarrowCheck) {
		XYZRouteLocation start = new XYZRouteLocation(agent.getLevel(), agent.getPosition());
		XYZRouteLocation destination = new XYZRouteLocation(target.getArea().getLevel().markup, new Position(target.getPoint()));
		RouteData mainRoute = findPlainRoute(agent, start, destination, skipNarrowCheck);
		// A missing main route ends the search before the alternative is tried; the alternative
		// stored in the result may itself be null.
		if (mainRoute == null) {
			return null;
		}
		RouteData alternativeRoute = findAlternativeRoute(agent, start, destination, skipNarrowCheck);
		double height = PedExtension.of(agent).getHeight();
		return new RouteResult(alternativeRoute, mainRoute, target, height);
	}

	RouteWithPortals findRouteWithPortals(Agent agent, IRouteLocation start, IRouteLocation destination, boolean skipNarrowCheck) {
		RouteData route = findPlainRoute(agent, start, destination, skipNarrowCheck);
		if (route == null) {
			return null;
		}

		double agentHeight = PedExtension.of(agent).getHeight();

		// Route length is used as the capacity, since at most one record is added per movement.
		List<PortalRecord> records = new ArrayList<PortalRecord>(route.size());
		for (IMovement element : route) {
			if (element instanceof NavMeshPlainMovement) {
				NavMeshPlainMovement movement = (NavMeshPlainMovement) element;
				if (movement.getPortal() != null) {
					// Both ends are copied, and the raised ends come from the portal at the
					// agent's height in meters. Each segment runs from the right end to the left
					// end.
					Point portalA = movement.getPortal().getLeft().clone();
					Point portalB = movement.getPortal().getRight().clone();
					Point portalACopyUp = movement.getPortal().getLeft(agentHeight, AgentConstants.METER, null);
					Point portalBCopyUp = movement.getPortal().getRight(agentHeight, AgentConstants.METER, null);
					PortalSegment segmentA = new PortalSegment(portalB, portalA);
					PortalSegment segmentB = new PortalSegment(portalBCopyUp, portalACopyUp);
					PortalLine portal = new PortalLine(settings.getPedLevel(agent.getLevel()), segmentA, segmentB);
					records.add(new PortalRecord(portal, null, PedConstants.PORTAL_TARGET));
				}
			}
		}

		return new RouteWithPortals(route, records, start.getPosition(), destination.getPosition());
	}

}
