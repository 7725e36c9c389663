// Stand-in for the simulation engine (host): finds routes over a conveyor network: from a point on
// a conveyor path or a node, to a point on a conveyor path or a node, along paths in their
// direction, passing the planned paths (if any) in their order.
package com.miremex.engine.routing.finders;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.AStar;
import com.miremex.engine.routing.astar.GraphRoute;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class ConveyorNetworkPathFinder implements Serializable {
    private final AStar aStar = new AStar();

    /** A path filter that lets every path through but the given ones. */
    public static Predicate<ConveyorPath<?>> notContains(ConveyorPath<?>... paths) {
        List<ConveyorPath<?>> excluded = Arrays.asList(paths);
        return path -> !excluded.contains(path);
    }

    /** From {@code offset} on {@code from} to the node {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorPath<?> from, double offset, ConveyorNode<?> to, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        RouteData route = new RouteData();
        route.addMovement(new PathMovement(from, offset, from.length(units), units));
        return betweenNodes(factory, route, from, from.getTarget(), to, null, nodeFilter, pathFilter, plannedPath) ? route : null;
    }

    /** From {@code offset} on {@code from} to {@code toOffset} on {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorPath<?> from, double offset, ConveyorPath<?> to, double toOffset, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        RouteData route = new RouteData();
        if (from == to && toOffset >= offset && (plannedPath == null || plannedPath.length == 0)) {
            route.addMovement(new PathMovement(from, offset, toOffset, units));
            return route;
        }
        route.addMovement(new PathMovement(from, offset, from.length(units), units));
        if (!betweenNodes(factory, route, from, from.getTarget(), to.getSource(), to, nodeFilter, pathFilter, plannedPath)) {
            return null;
        }
        route.addMovement(new PathMovement(to, 0, toOffset, units));
        return route;
    }

    /** From the node {@code from} to the node {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorNode<?> from, ConveyorNode<?> to, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        RouteData route = new RouteData();
        return betweenNodes(factory, route, null, from, to, null, nodeFilter, pathFilter, plannedPath) ? route : null;
    }

    /** From the node {@code from} to {@code toOffset} on {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorNode<?> from, ConveyorPath<?> to, double toOffset, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        RouteData route = new RouteData();
        if (!betweenNodes(factory, route, null, from, to.getSource(), to, nodeFilter, pathFilter, plannedPath)) {
            return null;
        }
        route.addMovement(new PathMovement(to, 0, toOffset, units));
        return route;
    }

    /**
     * Adds to {@code route} the paths from node {@code from} to node {@code to}, through the planned
     * paths in order, with a node passage wherever one path is left for the next (after
     * {@code arrivedBy}, and before {@code leaveBy} at the end). False if some stretch has no route.
     */
    private boolean betweenNodes(IPathFinderProviderFactory factory, RouteData route, ConveyorPath<?> arrivedBy, ConveyorNode<?> from, ConveyorNode<?> to,
                                 ConveyorPath<?> leaveBy, Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>[] plannedPath) {
        ConveyorPath<?>[] last = {arrivedBy};
        ConveyorNode<?> at = from;
        if (plannedPath != null) {
            for (ConveyorPath<?> planned : plannedPath) {
                if (planned == arrivedBy || planned == leaveBy) {
                    continue;
                }
                if (!stretch(factory, route, last, at, planned.getSource(), nodeFilter, pathFilter)) {
                    return false;
                }
                enter(route, last, planned);
                at = planned.getTarget();
            }
        }
        if (!stretch(factory, route, last, at, to, nodeFilter, pathFilter)) {
            return false;
        }
        if (leaveBy != null && last[0] != null) {
            route.addNodeTransferMovement(to, last[0], leaveBy);
        }
        return true;
    }

    /** Adds the cheapest stretch from {@code at} to {@code to}, updating the last path taken; false if there is none. */
    private boolean stretch(IPathFinderProviderFactory factory, RouteData route, ConveyorPath<?>[] last, ConveyorNode<?> at, ConveyorNode<?> to,
                            Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter) {
        if (at == null || to == null) {
            return false;
        }
        GraphRoute graphRoute = aStar.compute(factory.create(at, null, to, null), at, to,
                nodeFilter == null ? null : v -> v == to || nodeFilter.test((ConveyorNode<?>) v),
                pathFilter == null ? null : e -> pathFilter.test((ConveyorPath<?>) e));
        if (graphRoute == null) {
            return false;
        }
        for (Object edge : graphRoute.getEdges()) {
            enter(route, last, (ConveyorPath<?>) edge);
        }
        return true;
    }

    private static void enter(RouteData route, ConveyorPath<?>[] last, ConveyorPath<?> path) {
        if (last[0] != null) {
            route.addNodeTransferMovement(path.getSource(), last[0], path);
        }
        route.addPathMovement(path, true);
        last[0] = path;
    }
}
