// Stand-in for the simulation engine (host): finds routes over a conveyor network: from a point on
// a conveyor path or a node, to a point on a conveyor path or a node, along paths in their
// direction and through spurs (from a side conveyor's port onto the conveyor it merges into, or off
// a conveyor at a spur to the port its side conveyors leave), passing the planned paths (if any) in
// their order.
package com.miremex.engine.routing.finders;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPortImpl;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.AStar;
import com.miremex.engine.routing.astar.GraphRoute;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ConveyorNetworkPathFinder implements Serializable {
    private final AStar aStar = new AStar();

    /** A place on {@code path} at {@code offset}: a route's start or end there, or where a merged item enters it. */
    private record At(ConveyorPath<?> path, double offset) {
    }

    /** The stretch of {@code path} from {@code from} to {@code to}, leading to {@code end} (a node, a spur to split at, or an end). */
    private record Leg(ConveyorPath<?> path, double from, double to, Object end) {
    }

    /** The pass through {@code spur}: from its paired port onto its conveyor (a merge) or off its conveyor to the port (a split). */
    private record Cross(ConveyorSpur<?> spur, boolean merge) {
    }

    /** A path filter that lets every path through but the given ones. */
    public static Predicate<ConveyorPath<?>> notContains(ConveyorPath<?>... paths) {
        List<ConveyorPath<?>> excluded = Arrays.asList(paths);
        return path -> !excluded.contains(path);
    }

    /** From {@code offset} on {@code from} to the node {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorPath<?> from, double offset, ConveyorNode<?> to, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        return route(factory, new At(from, offset), to, units, nodeFilter, pathFilter, plannedPath);
    }

    /** From {@code offset} on {@code from} to {@code toOffset} on {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorPath<?> from, double offset, ConveyorPath<?> to, double toOffset, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        return route(factory, new At(from, offset), new At(to, toOffset), units, nodeFilter, pathFilter, plannedPath);
    }

    /** From the node {@code from} to the node {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorNode<?> from, ConveyorNode<?> to, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        return route(factory, from, to, units, nodeFilter, pathFilter, plannedPath);
    }

    /** From the node {@code from} to {@code toOffset} on {@code to}; null if there is no route. */
    public RouteData find(IPathFinderProviderFactory factory, ConveyorNode<?> from, ConveyorPath<?> to, double toOffset, LengthUnits units,
                          Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... plannedPath) {
        return route(factory, from, new At(to, toOffset), units, nodeFilter, pathFilter, plannedPath);
    }

    /**
     * The route from {@code start} to {@code end} (nodes or places on paths), through the planned
     * paths in order (but the paths it starts or ends on), with a node passage wherever one path
     * is left for the next; null if some stretch has no route.
     */
    private RouteData route(IPathFinderProviderFactory factory, Object start, Object end, LengthUnits units,
                            Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>[] plannedPath) {
        RouteData route = new RouteData();
        ConveyorPath<?>[] last = {null};
        Object at = start;
        if (plannedPath != null) {
            for (ConveyorPath<?> planned : plannedPath) {
                if (start instanceof At && ((At) start).path() == planned || end instanceof At && ((At) end).path() == planned) {
                    continue;
                }
                if (!stretch(factory, route, last, at, planned.getSource(), units, nodeFilter, pathFilter)) {
                    return null;
                }
                add(route, last, planned, units);
                at = planned.getTarget();
            }
        }
        return stretch(factory, route, last, at, end, units, nodeFilter, pathFilter) ? route : null;
    }

    /** Adds the cheapest stretch from {@code at} to {@code to}, updating the last path taken; false if there is none. */
    private boolean stretch(IPathFinderProviderFactory factory, RouteData route, ConveyorPath<?>[] last, Object at, Object to, LengthUnits units,
                            Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter) {
        if (at == null || to == null) {
            return false;
        }
        GraphRoute graphRoute = aStar.compute(withSpurs(factory.create(at, null, to, null), to, units), at, to,
                nodeFilter == null ? null : v -> v == to || !(v instanceof ConveyorNode) || nodeFilter.test((ConveyorNode<?>) v),
                pathFilter == null ? null : e -> e instanceof Cross || pathFilter.test(e instanceof Leg ? ((Leg) e).path() : (ConveyorPath<?>) e));
        if (graphRoute == null) {
            return false;
        }
        for (Object edge : graphRoute.getEdges()) {
            add(route, last, edge, units);
        }
        return true;
    }

    /**
     * The provider {@code base} (nodes and whole paths) with the places on paths and the spurs: a
     * path is also left at its spurs that lead to a port with conveyors leaving it, and at
     * {@code end} when it lies on it; a port a spur is paired with leads through it onto the spur's
     * conveyor, where the item goes on from its enter offset.
     */
    private static IAStarProvider withSpurs(IAStarProvider base, Object end, LengthUnits units) {
        Map<Object, Object> made = new HashMap<>();
        return new IAStarProvider() {
            @Override
            public List<Object> getOutgoingEdges(Object vertex, Object previousEdge) {
                List<Object> edges = new ArrayList<>();
                if (vertex instanceof At) {
                    At at = (At) vertex;
                    edges.add(edge(new Leg(at.path(), at.offset(), at.path().length(units), at.path().getTarget())));
                    addLegs(edges, at.path(), at.offset());
                } else if (vertex instanceof ConveyorSpur) {
                    edges.add(edge(new Cross((ConveyorSpur<?>) vertex, false)));
                } else {
                    for (Object path : base.getOutgoingEdges(vertex, previousEdge)) {
                        edges.add(path);
                        addLegs(edges, (ConveyorPath<?>) path, 0);
                    }
                    MarkupPort paired = vertex instanceof ConveyorPortImpl ? ((ConveyorPortImpl) vertex).getPairedPort() : null;
                    if (paired instanceof ConveyorSpur && !((ConveyorNode<?>) vertex).getIncomingPaths().isEmpty()) {
                        edges.add(edge(new Cross((ConveyorSpur<?>) paired, true)));
                    }
                }
                return edges;
            }

            /** The stretches of {@code path} from {@code from} to its spurs and to the end ahead on it. */
            private void addLegs(List<Object> edges, ConveyorPath<?> path, double from) {
                for (ConveyorSpur<?> spur : path.getSpurs()) {
                    double offset = spur.getOffset(units);
                    if (offset >= from && spur.getPairedPort() instanceof ConveyorPortImpl
                            && !((ConveyorPortImpl) spur.getPairedPort()).getOutgoingPaths().isEmpty()) {
                        edges.add(edge(new Leg(path, from, offset, spur)));
                    }
                }
                if (end instanceof At && ((At) end).path() == path && ((At) end).offset() >= from) {
                    edges.add(edge(new Leg(path, from, ((At) end).offset(), end)));
                }
            }

            /** The one instance of an edge of this search (the search tells edges apart by identity). */
            private Object edge(Object edge) {
                return made.computeIfAbsent(edge, e -> e);
            }

            @Override
            public List<Object> getOppositeVertices(Object vertex, Object edge) {
                if (edge instanceof Leg) {
                    return List.of(((Leg) edge).end());
                }
                if (edge instanceof Cross) {
                    ConveyorSpur<?> spur = ((Cross) edge).spur();
                    return List.of(((Cross) edge).merge() ? new At(spur.getConveyor(), spur.getItemEnterOffset(units)) : spur.getPairedPort());
                }
                return base.getOppositeVertices(vertex, edge);
            }

            @Override
            public double getEdgeScore(Object edge, Object vertex, Object oppositeVertex) {
                if (edge instanceof Leg) {
                    return units.convertTo(((Leg) edge).to() - ((Leg) edge).from(), LengthUnits.METER);
                }
                if (edge instanceof Cross) {
                    return ((Cross) edge).spur().getTransition().length(LengthUnits.METER);
                }
                return base.getEdgeScore(edge, vertex, oppositeVertex);
            }

            @Override
            public double getVertexScore(Object vertex, Object incomingEdge, Object outgoingEdge) {
                return 0;
            }

            @Override
            public double getHeuristicScore(Object vertex, Object targetVertex) {
                return 0;
            }
        };
    }

    /**
     * Adds the movement of {@code edge}: a whole path or a stretch of one (after a node passage
     * from the last path, if the route came by one) or the pass through a spur (after which no
     * path leads into a node).
     */
    private static void add(RouteData route, ConveyorPath<?>[] last, Object edge, LengthUnits units) {
        if (edge instanceof Cross) {
            ConveyorSpur<?> spur = ((Cross) edge).spur();
            MarkupPort port = spur.getPairedPort();
            PortMovement pass = ((Cross) edge).merge() ? new PortMovement(port, spur) : new PortMovement(spur, port);
            pass.getSourcePosition().setLocation(pass.getSource().getXYZ());
            pass.getTargetPosition().setLocation(pass.getTarget().getXYZ());
            route.addMovement(pass);
            last[0] = null;
            return;
        }
        ConveyorPath<?> path = edge instanceof Leg ? ((Leg) edge).path() : (ConveyorPath<?>) edge;
        if (last[0] != null) {
            route.addNodeTransferMovement(path.getSource(), last[0], path);
        }
        if (edge instanceof Leg) {
            route.addMovement(new PathMovement(path, ((Leg) edge).from(), ((Leg) edge).to(), units));
        } else {
            route.addPathMovement(path, true);
        }
        last[0] = path;
    }
}
