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

/**
 * Finds walking routes for pedestrian agents on the navigation mesh and builds
 * pedestrian routes and corridors from them.
 */
class PedRouteFinder2 implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The settings are transient and restored by the engine's custom serialization, so they are
     * not written with this object.
     */
    @MireMexCustomSerialization
    private final transient PedSettings settings;
    private final NavMeshPathFinder pathFinder = new NavMeshPathFinder();

    PedRouteFinder2(PedSettings settings) {
        this.settings = settings;
    }

    /**
     * Finds a route for the agent between the given locations.
     *
     * @param agent - the agent that walks the route
     * @param startPosition
     * @param destination
     *
     * @return the found route or <code>null</code>.
     */
    RouteData findRoute(Agent agent, IRouteLocation startPosition, IRouteLocation destination) {
        // Uses the width-aware search provider; the result is the route that buildPedRoute checks
        // for null before doing anything else.
        return pathFinder.find(new WidthAwareAStarProvider(settings, agent, startPosition, destination),
                settings, startPosition, destination);
    }

    /**
     * Same endpoints as findRoute, but searched with the area-aware provider, so the path may
     * differ from the one findRoute gives.
     */
    RouteData findAlternateRoute(Agent agent, IRouteLocation startPosition, IRouteLocation destination) {
        return pathFinder.find(new AreaAwareAStarProvider(settings, agent, startPosition, destination),
                settings, startPosition, destination);
    }

    /**
     * A convenience method that builds a route from the agent's current position to the <code>target</code> placement.
     * @param target
     * @return the route or <code>null</code> if no route is found
     */
    PedRoute2 buildPedRoute(Agent agent, PedAreaPlacement target) {
        XYZRouteLocation start = new XYZRouteLocation(agent.getLevel(), agent.getPosition());
        XYZRouteLocation dest = new XYZRouteLocation(target.getArea().getLevel().markup, new Position(target.getCenter()));
        RouteData shortestRoute = findRoute(agent, start, dest);
        // No route means no pedestrian route, and the alternate search is not run at all.
        if (shortestRoute == null) return null;
        RouteData altRoute = findAlternateRoute(agent, start, dest);
        double actorRadius = PedExtension.findExtension(agent).getCollisionRadius();
        // The alternate route goes in as the primary route, so the corridor is built from it; the
        // shortest route is kept as the secondary one. The alternate route is passed even when it
        // is null.
        return new PedRoute2(altRoute, shortestRoute, target, actorRadius);
    }

    PedRoute buildCorridor(Agent agent, IRouteLocation startPosition, IRouteLocation destination) {
        RouteData route = findRoute(agent, startPosition, destination);
        if (route == null) return null;
        double actorRadius = PedExtension.findExtension(agent).getCollisionRadius();
        // The capacity is an upper bound: only movements that cross a portal add a placement, so
        // the list can be empty.
        List<PedBoundedPlacement> pedRoute = new ArrayList<>(route.size());
        for (IMovement icm : route) {
            if (icm instanceof NavMeshPlainMovement m && m.getPortal() != null) {
                Point l1 = m.getPortal().getLeft().clone();
                Point r1 = m.getPortal().getRight().clone();
                Point l2 = m.getPortal().getLeft(actorRadius, AgentConstants.METER, null);
                Point r2 = m.getPortal().getRight(actorRadius, AgentConstants.METER, null);
                // The master segment is the full portal. The slave segment is the portal narrowed
                // by the collision radius. Both run from right to left.
                Segment master = new Segment(r1, l1);
                Segment slave = new Segment(r2, l2);
                PortalSegment portal = new PortalSegment(settings.getPedLevel(agent.getLevel()), master, slave);
                pedRoute.add(new PedBoundedPlacement(portal, null, PedConstants.defaultSpeed));
            }
        }
        return new PedRoute(route, pedRoute, startPosition.getPosition(), destination.getPosition());
    }
}
