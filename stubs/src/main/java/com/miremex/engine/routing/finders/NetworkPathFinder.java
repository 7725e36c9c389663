// Stand-in for the simulation engine (host): finds routes over a path network, from a point in a
// node or an offset on a path (moving in a given direction, or either when it is null) to a point
// in a node or an offset on a path, through the planned paths (if any) in their order. A route is
// made of path movements, with a straight movement through each node passed (from the end of one
// path to the start of the next, or from or to the given point). Of the ways to leave the start
// and to reach the end, the route the factory's score provider rates lowest is kept.
package com.miremex.engine.routing.finders;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.AStar;
import com.miremex.engine.routing.astar.GraphRoute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class NetworkPathFinder implements Serializable {
    private final AStar aStar = new AStar();

    /** A filter that lets everything through but the given elements. */
    @SafeVarargs
    public static <T> Predicate<T> notContains(T... elements) {
        List<T> excluded = Arrays.asList(elements);
        return e -> !excluded.contains(e);
    }

    /** The network node a search vertex stands for (a vertex is the node itself by default). */
    protected INode extractNodeFromVertex(Object vertex) {
        return (INode) vertex;
    }

    /** From {@code offset} on {@code from} to the point {@code toPoint} in node {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, Path from, double offset, PathMovementDirection direction,
                          Node to, Point toPoint, LengthUnits units, Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... plannedPath) {
        return best(factory, departures(from, units.convertTo(offset, LengthUnits.METER), direction), arrivals(to, toPoint), null,
                nodeFilter, pathFilter, plannedPath);
    }

    /** From {@code offset} on {@code from} to {@code toOffset} on {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, Path from, double offset, PathMovementDirection direction,
                          Path to, double toOffset, PathMovementDirection toDirection, LengthUnits units,
                          Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... plannedPath) {
        double o1 = units.convertTo(offset, LengthUnits.METER), o2 = units.convertTo(toOffset, LengthUnits.METER);
        RouteData direct = null;
        if (from == to && (plannedPath == null || plannedPath.length == 0)) {
            boolean forward = o2 >= o1;
            if (forward ? allows(from, direction, true) && allows(to, toDirection, true)
                    : allows(from, direction, false) && allows(to, toDirection, false)) {
                direct = new RouteData();
                direct.addMovement(new PathMovement(from, o1, o2, LengthUnits.METER));
            }
        }
        return best(factory, departures(from, o1, direction), arrivals(to, o2, toDirection), direct,
                nodeFilter, pathFilter, plannedPath);
    }

    /** From the point {@code fromPoint} in node {@code from} to the point {@code toPoint} in node {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, Node from, Point fromPoint, Node to, Point toPoint, LengthUnits units,
                          Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... plannedPath) {
        return best(factory, departures(from, fromPoint), arrivals(to, toPoint), null, nodeFilter, pathFilter, plannedPath);
    }

    /** From the point {@code fromPoint} in node {@code from} to {@code toOffset} on {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, Node from, Point fromPoint, Path to, double toOffset,
                          PathMovementDirection toDirection, LengthUnits units,
                          Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... plannedPath) {
        return best(factory, departures(from, fromPoint), arrivals(to, units.convertTo(toOffset, LengthUnits.METER), toDirection),
                null, nodeFilter, pathFilter, plannedPath);
    }

    /** True when {@code path} may be travelled forward (or backward) by a movement of the given direction (null: either). */
    private static boolean allows(Path path, PathMovementDirection direction, boolean forward) {
        if (direction != null) {
            return (direction == PathMovementDirection.FORWARD) == forward;
        }
        return forward || path.isBidirectional();
    }

    /** Where a route may reach a node first: the node, the point it stands at there, and the movements before. */
    private static final class End {
        final Node node;
        final Point point;
        final Path path;
        final IMovement movement;

        End(Node node, Point point, Path path, IMovement movement) {
            this.node = node;
            this.point = point;
            this.path = path;
            this.movement = movement;
        }
    }

    private static List<End> departures(Node node, Point point) {
        List<End> result = new ArrayList<>();
        result.add(new End(node, point, null, null));
        return result;
    }

    private static List<End> departures(Path path, double offset, PathMovementDirection direction) {
        List<End> result = new ArrayList<>();
        double length = path.length(LengthUnits.METER);
        if (allows(path, direction, true) && path.getTarget() != null) {
            result.add(new End(path.getTarget(), path.getEndPoint(), path, new PathMovement(path, offset, length, LengthUnits.METER)));
        }
        if (allows(path, direction, false) && path.getSource() != null) {
            result.add(new End(path.getSource(), path.getStartPoint(), path, new PathMovement(path, offset, 0, LengthUnits.METER)));
        }
        return result;
    }

    private static List<End> arrivals(Node node, Point point) {
        return departures(node, point);
    }

    private static List<End> arrivals(Path path, double offset, PathMovementDirection direction) {
        List<End> result = new ArrayList<>();
        double length = path.length(LengthUnits.METER);
        if (allows(path, direction, true) && path.getSource() != null) {
            result.add(new End(path.getSource(), path.getStartPoint(), path, new PathMovement(path, 0, offset, LengthUnits.METER)));
        }
        if (allows(path, direction, false) && path.getTarget() != null) {
            result.add(new End(path.getTarget(), path.getEndPoint(), path, new PathMovement(path, length, offset, LengthUnits.METER)));
        }
        return result;
    }

    /** The lowest scored route of every departure to every arrival (and {@code direct}, if given). */
    private RouteData best(IPathFinderProviderFactory factory, List<End> departures, List<End> arrivals, RouteData direct,
                           Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path[] plannedPath) {
        IRouteScoreProvider scores = factory.createRouteScoreProvider();
        RouteData best = direct;
        double bestScore = direct == null ? Double.POSITIVE_INFINITY : scores.score(direct, LengthUnits.METER);
        for (End departure : departures) {
            for (End arrival : arrivals) {
                RouteData route = route(factory, departure, arrival, nodeFilter, pathFilter, plannedPath);
                if (route != null) {
                    double score = scores.score(route, LengthUnits.METER);
                    if (score < bestScore) {
                        best = route;
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    /** The route from {@code departure} to {@code arrival} through the planned paths, or null. */
    private RouteData route(IPathFinderProviderFactory factory, End departure, End arrival,
                            Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path[] plannedPath) {
        RouteData route = new RouteData();
        if (departure.movement != null) {
            route.addMovement(departure.movement);
        }
        Node at = departure.node;
        Point point = departure.point;
        if (plannedPath != null) {
            for (Path planned : plannedPath) {
                if (planned == departure.path || planned == arrival.path) {
                    continue;
                }
                boolean forward = true;
                List<Object> edges = stretch(factory, at, point, planned.getSource(), planned.getStartPoint(), nodeFilter, pathFilter);
                if (edges == null && planned.isBidirectional()) {
                    forward = false;
                    edges = stretch(factory, at, point, planned.getTarget(), planned.getEndPoint(), nodeFilter, pathFilter);
                }
                if (edges == null) {
                    return null;
                }
                for (Object edge : edges) {
                    Path p = (Path) edge;
                    point = enter(route, at, point, p, p.getSource() == at);
                    at = p.getSource() == at ? p.getTarget() : p.getSource();
                }
                point = enter(route, at, point, planned, forward);
                at = forward ? planned.getTarget() : planned.getSource();
            }
        }
        List<Object> edges = stretch(factory, at, point, arrival.node, arrival.point, nodeFilter, pathFilter);
        if (edges == null) {
            return null;
        }
        for (Object edge : edges) {
            Path p = (Path) edge;
            point = enter(route, at, point, p, p.getSource() == at);
            at = p.getSource() == at ? p.getTarget() : p.getSource();
        }
        if (point != null && arrival.point != null) {
            route.addMovement(new PlainMovement(at, at.getLevel(), point, arrival.point));
        }
        if (arrival.movement != null) {
            route.addMovement(arrival.movement);
        }
        return route;
    }

    /** Passes node {@code at} from {@code point} to the start of {@code path} and takes the path; returns where it ends. */
    private static Point enter(RouteData route, Node at, Point point, Path path, boolean forward) {
        Point start = forward ? path.getStartPoint() : path.getEndPoint();
        if (point != null) {
            route.addMovement(new PlainMovement(at, at.getLevel(), point, start));
        }
        route.addPathMovement(path, forward);
        return forward ? path.getEndPoint() : path.getStartPoint();
    }

    /** The paths of the cheapest way from node {@code from} to node {@code to}, or null if there is none. */
    private List<Object> stretch(IPathFinderProviderFactory factory, Node from, Point fromPoint, Node to, Point toPoint,
                                 Predicate<Node> nodeFilter, Predicate<Path> pathFilter) {
        if (from == null || to == null) {
            return null;
        }
        GraphRoute graphRoute = aStar.compute(factory.create(from, fromPoint, to, toPoint), from, to,
                nodeFilter == null ? null : v -> extractNodeFromVertex(v) == to || nodeFilter.test((Node) extractNodeFromVertex(v)),
                pathFilter == null ? null : e -> !(e instanceof Path) || pathFilter.test((Path) e));
        return graphRoute == null ? null : graphRoute.getEdges();
    }
}
