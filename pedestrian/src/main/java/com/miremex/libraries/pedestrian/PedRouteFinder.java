/*
 * Builds pedestrian routes over the nav-mesh graph of the source location's level, running one
 * shared NavMeshGraphPathFinder with a provider factory per call. findRoute first searches with
 * width and density costs only and gives up if that fails. Otherwise, on levels with restricted
 * areas, it runs a second, area-penalized search and hands both results to PedRoute2.
 * findPlainRoute instead turns the portals crossed by the walk route into bounded placements for
 * PedRoute.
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

class PedRouteFinder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient, so it is restored by the engine's custom serialization rather than
	 * by default Java serialization.
	 */
	@MireMexCustomSerialization
	private final transient PedSettings settings;
	private final NavMeshGraphPathFinder pathFinder = new NavMeshGraphPathFinder();

	PedRouteFinder(PedSettings settings) {
		this.settings = settings;
	}

	RouteData findWalkRoute(Agent agent, IRouteLocation source, IRouteLocation target) {
		PedLevel_xjal pedLevel = settings.getPedLevel(source.getLevel());
		// The path finder calls this factory with its own dynamic source and target vertices, so
		// each search gets a fresh provider.
		return pathFinder.find((s, t) -> new WidthAwareGraphAStarProvider(settings, agent, s, t), //
				pedLevel.getLevelSystem().getGraph(), settings, source, target);
	}

	RouteData findRestrictedRoute(Agent agent, IRouteLocation source, IRouteLocation target) {
		PedLevel_xjal pedLevel = settings.getPedLevel(source.getLevel());
		// A new AreaAwareGraphAStarProvider per search means access verdicts cached during one
		// search never carry into the next.
		return pathFinder.find((s, t) -> new AreaAwareGraphAStarProvider(settings, agent, s, t), //
				pedLevel.getLevelSystem().getGraph(), settings, source, target);
	}

	PedRoute2 findRoute(Agent agent, PedAreaPlacement destination) {

		IRouteLocation source = new XYZRouteLocation(agent.getLevel(), agent.getPosition());
		IRouteLocation target = new XYZRouteLocation(destination.getArea().getLevel().markup,
				new Position(destination.getCenter()));

		RouteData walkRoute = findWalkRoute(agent, source, target);
		// A failed plain search ends here without trying the restricted one; the area penalty only
		// adds cost and removes no edges.
		if (walkRoute == null) {
			return null;
		}

		RouteData routeToUse = walkRoute;
		// Checked on the agent's current level, which is also the source level used by both
		// searches.
		boolean isRestrictedAreasPresent = settings.getPedLevel(agent.getLevel()).getLevelSystem().hasRestrictedAreas();
		if (isRestrictedAreasPresent) {
			routeToUse = findRestrictedRoute(agent, source, target);
		}

		double agentRadius = PedExtension.findExtension(agent).getCollisionRadius();
		// The unpenalized route is passed alongside the chosen one, even when both are the same
		// object.
		return new PedRoute2(routeToUse, walkRoute, destination, agentRadius);
	}

	PedRoute findPlainRoute(Agent agent, IRouteLocation source, IRouteLocation target) {
		RouteData navRoute = findWalkRoute(agent, source, target);
		if (navRoute == null) {
			return null;
		}
		double agentRadius = PedExtension.findExtension(agent).getCollisionRadius();
		List<PedBoundedPlacement> targets = new ArrayList<>(navRoute.size());
		// Only plain movements that have a portal become targets, so the list can be shorter than
		// the route.
		for (IMovement mov : navRoute) {
			if (mov instanceof NavMeshPlainMovement) {
				NavMeshPlainMovement nmpmov = (NavMeshPlainMovement) mov;
				if (nmpmov.getPortal() == null) {
					continue;
				}
				Point colL = nmpmov.getPortal().getLeft().clone();
				Point colR = nmpmov.getPortal().getRight().clone();
				Point wideL = nmpmov.getPortal().getLeft(agentRadius, AgentConstants.METER, null);
				Point wideR = nmpmov.getPortal().getRight(agentRadius, AgentConstants.METER, null);
				// Both segments run from the right endpoint to the left. The collision segment
				// uses the portal's own endpoints; the wide segment uses endpoints computed with
				// the agent's collision radius in meters.
				Segment collisionSegment = new Segment(colR, colL);
				Segment wideSegment = new Segment(wideR, wideL);
				PortalSegment portalSegment = new PortalSegment(settings.getPedLevel(agent.getLevel()), collisionSegment, wideSegment);
				targets.add(new PedBoundedPlacement(portalSegment, null, PedConstants.defaultSpeed));
			}
		}
		return new PedRoute(navRoute, targets, source.getPosition(), target.getPosition());
	}

}
