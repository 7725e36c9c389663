/*
 * Finds pedestrian routes over the navigation-mesh graph of the start location's level, and turns
 * them into route results or portal lists. findRoute builds start and destination locations from
 * the agent and the target, always computes a main route with the density-aware provider, and
 * computes an area-avoiding alternative only on levels that have restricted areas.
 * findRouteWithPortals turns each portal the route crosses into a pair of segments: one at floor
 * level and one raised by the agent's height.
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
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphPathFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class PedGraphRouteFinder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so default Java serialization skips it and writes only the path finder.
	 */
	@MireMexCustomSerialization
	private final transient PedSettings settings;

	private final NavMeshGraphPathFinder graphPathFinder;

	PedGraphRouteFinder(PedSettings settings) {
		this.graphPathFinder = new NavMeshGraphPathFinder();
		this.settings = settings;
	}

	RouteData findGraphRoute(Agent agent, IRouteLocation from, IRouteLocation to, boolean skipNarrowCheck) {
		// The factory receives the start and end dynamic vertices and builds a new provider for
		// this agent and flag. The graph comes from the level of the from location.
		return graphPathFinder.find((s1, s2) -> new PedAStarProvider(settings, agent, s1, s2, skipNarrowCheck), settings.getPedLevel(from.getLevel()).getLevelSystem().getNavMeshGraph(), settings, from, to);
	}

	RouteData findAreaRoute(Agent agent, IRouteLocation from, IRouteLocation to, boolean skipNarrowCheck) {
		return graphPathFinder.find((s1, s2) -> new PedAreaAStarProvider(settings, agent, s1, s2, skipNarrowCheck), settings.getPedLevel(from.getLevel()).getLevelSystem().getNavMeshGraph(), settings, from, to);
	}

	RouteResult findRoute(Agent agent, RouteTarget target, boolean skipNarrowCheck) {
		XYZRouteLocation start = new XYZRouteLocation(agent.getLevel(), agent.getPosition());
		XYZRouteLocation destination = new XYZRouteLocation(target.getArea().getLevel().markup, new Position(target.getPoint()));
		RouteData mainRoute = findGraphRoute(agent, start, destination, skipNarrowCheck);
		// Without a main route the result is null and no alternative is searched.
		if (mainRoute == null) {
			return null;
		}
		// On a level without restricted areas, the alternative is the same RouteData object as the
		// main route.
		RouteData alternativeRoute = mainRoute;
		if (settings.getPedLevel(agent.getLevel()).getLevelSystem().hasRestrictedAreas()) {
			alternativeRoute = findAreaRoute(agent, start, destination, skipNarrowCheck);
		}
		double height = PedExtension.of(agent).getHeight();
		return new RouteResult(alternativeRoute, mainRoute, target, height);
	}

	RouteWithPortals findRouteWithPortals(Agent agent, IRouteLocation start, IRouteLocation destination, boolean skipNarrowCheck) {
		RouteData route = findGraphRoute(agent, start, destination, skipNarrowCheck);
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
