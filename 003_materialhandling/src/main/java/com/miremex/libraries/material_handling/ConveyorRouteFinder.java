/*
 * Builds conveyor routes between custom stations and points on conveyors, in two ways. findRoute
 * does no search: it stitches a route from an ordered list of frozen conveyor paths, or from
 * direct adjacency when no list is given, and returns null when the ends cannot be joined that
 * way. findRouteFiltered hands the work to a ConveyorNetworkPathFinder. It first uses the local
 * provider factory, whose route score adds a large cost for running a bidirectional conveyor
 * against its current direction, then uses the default conveyor factory if that finds nothing.
 * Both dispatch on the location types of the two ends and wrap a found route in a RouteConnection.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.MovementType;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.IAStarProvider;
import com.miremex.engine.routing.finders.ConveyorNetworkPathFinder;
import com.miremex.engine.routing.finders.IPathFinderProviderFactory;
import com.miremex.engine.routing.finders.IRouteScoreProvider;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Both entry methods accept four pairs of location types: station to station, station to offset,
 * offset to offset and offset to station. Any other pair throws a RuntimeException.
 */
class ConveyorRouteFinder {
    /**
     * Factory for the first search attempt in each filtered finder: it pairs a
     * BidirectionalEdgeAStarProvider for the search with a score provider that starts from the
     * route distance and adds a reverse penalty.
     */
    private final IPathFinderProviderFactory providerFactory = new IPathFinderProviderFactory() {
        // Penalty in meters, converted into the caller's units when applied, so one reversed
        // bidirectional conveyor costs as much as 10000 m of extra travel; a route with no
        // reversals ranks better unless it is more than that much longer.
        private static final double REVERSE_PENALTY = 10000.0D;

        // The start and goal node objects and their points are passed straight through to the
        // provider.
        public IAStarProvider create(Object fromNode, Point fromPoint, Object toNode, Point toPoint) {
            return new BidirectionalEdgeAStarProvider(fromNode, fromPoint, toNode, toPoint);
        }

        public IRouteScoreProvider createRouteScoreProvider() {
            return new IRouteScoreProvider() {
                public double score(RouteData route, LengthUnits units) {
                    // The base score is the plain route length in the requested units; e.g. a 25 m
                    // route with one reversed bidirectional conveyor scores 25 + 10000 = 10025
                    // when the units are meters.
                    double score = route.distance(units);

                    for(Iterator iterator = route.iterator(); iterator.hasNext();) {
                        IMovement movement = (IMovement)iterator.next();
                        // Only path movements are checked; node transfers and other movement kinds
                        // add no penalty.
                        if (movement instanceof PathMovement) {
                            PathMovement pathMovement = (PathMovement)movement;
                            IPath path = pathMovement.getPath();
                            // One-way paths, and bidirectional paths that are not ConveyorPath
                            // instances, are skipped, so only conveyors whose direction can be
                            // switched are penalized.
                            if (!path.isBidirectional()) {
                                continue;
                            }

                            if (!(path instanceof ConveyorPath)) {
                                continue;
                            }

                            ConveyorPath conveyorPath = (ConveyorPath)path;
                            // Penalize moving along a bidirectional conveyor against its current direction
                            if (MhlGeometry.toPathDirection(conveyorPath.getDirection()) != pathMovement.getDirection()) {
                                // The penalty is added once per reversed movement, so a route
                                // crossing two reversed conveyors is charged twice.
                                score += AgentConstants.METER.convertTo(REVERSE_PENALTY, units);
                            }
                        }
                    }

                    return score;
                }
            };
        }
    };
    /**
     * Network search used only by the filtered finders; findRoute and its helpers never call it.
     */
    private ConveyorNetworkPathFinder pathFinder = new ConveyorNetworkPathFinder();

    /**
     * frozenPaths is the ordered conveyor sequence the route must follow; when it is null or empty
     * only trivial routes are produced. A null result means the ends cannot be joined, while
     * mismatched location types and broken sequences throw instead.
     */
    RouteConnection findRoute(ILocation from, ILocation to, ConveyorPath<?>... frozenPaths) {
        RouteData route;
        if (from.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION && to.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION) {
            // Custom stations are cast to ConveyorNode so they can be matched against the source
            // and target nodes of conveyors.
            route = this.routeNodes((ConveyorNode)((LocationConveyorCustomStation)from).getCustomStation(), (ConveyorNode)((LocationConveyorCustomStation)to).getCustomStation(), frozenPaths);
            return route == null ? null : new RouteConnection(from, to, route);
        } else if (from.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION && to.getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
            route = this.routeStationToOffset((LocationConveyorCustomStation)from, (LocationConveyorOffset)to, frozenPaths);
            return route == null ? null : new RouteConnection(from, to, route);
        } else if (from.getType() == LocationType.LOCATION_CONVEYOR_OFFSET && to.getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
            route = this.routeOffsetToOffset((LocationConveyorOffset)from, (LocationConveyorOffset)to, frozenPaths);
            return route == null ? null : new RouteConnection(from, to, route);
        } else if (from.getType() == LocationType.LOCATION_CONVEYOR_OFFSET && to.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION) {
            route = this.routeOffsetToStation((LocationConveyorOffset)from, (LocationConveyorCustomStation)to, frozenPaths);
            return route == null ? null : new RouteConnection(from, to, route);
        } else {
            throw new RuntimeException("Incorrect location");
        }
    }

    /**
     * Builds a route from a station onto a conveyor, ending at the given offset. With frozen paths
     * it first routes to the conveyor's source node, then transfers onto the conveyor and rides
     * from 0 to the offset; without them the station must itself be that source node.
     */
    private RouteData routeStationToOffset(LocationConveyorCustomStation from, LocationConveyorOffset to, ConveyorPath<?>... frozenPaths) {
        RouteData finalRoute = new RouteData(new IMovement[0]);
        if (frozenPaths != null && frozenPaths.length != 0) {
            RouteData routeToSource = this.routeNodes((ConveyorNode)from.getCustomStation(), to.getConveyor().getSource(), frozenPaths);
            if (routeToSource == null) {
                return null;
            } else if (routeToSource.getMovements().isEmpty()) {
                if (from.getCustomStation() == to.getConveyor().getSource()) {
                    finalRoute.addPathMovement(to.getConveyor(), 0.0D, to.getOffset(), AgentConstants.METER);
                    return finalRoute;
                } else {
                    return null;
                }
            } else {
                finalRoute.add(routeToSource);
                // The last movement of the joined route names the conveyor the item arrives on,
                // which the node transfer onto the destination conveyor needs.
                IMovement movement = (IMovement)finalRoute.getMovements().get(finalRoute.getMovements().size() - 1);
                // The transfer is added only when that last movement is a path movement; otherwise
                // the ride along the destination follows directly.
                if (movement.getType() == MovementType.PATH) {
                    finalRoute.addNodeTransferMovement(to.getConveyor().getSource(), ((PathMovement)movement).getPath(), to.getConveyor());
                }

                // The offset is in meters; e.g. an offset of 3 gives a movement over the first 3 m
                // of the destination conveyor.
                finalRoute.addPathMovement(to.getConveyor(), 0.0D, to.getOffset(), AgentConstants.METER);
                return finalRoute;
            }
        } else if (from.getCustomStation() == to.getConveyor().getSource()) {
            finalRoute.addPathMovement(to.getConveyor(), 0.0D, to.getOffset(), AgentConstants.METER);
            return finalRoute;
        } else {
            return null;
        }
    }

    /**
     * Mirror of routeStationToOffset: ride from the offset to the end of the conveyor, transfer at
     * its target node onto the first frozen path, then follow the rest of the sequence.
     */
    private RouteData routeOffsetToStation(LocationConveyorOffset from, LocationConveyorCustomStation to, ConveyorPath<?>... frozenPaths) {
        RouteData finalRoute = new RouteData(new IMovement[0]);
        if (frozenPaths != null && frozenPaths.length != 0) {
            RouteData routeToTarget = this.routeNodes(from.getConveyor().getTarget(), (ConveyorNode)to.getCustomStation(), frozenPaths);
            if (routeToTarget == null) {
                return null;
            } else if (routeToTarget.getMovements().isEmpty()) {
                if (from.getConveyor().getTarget() == to.getCustomStation()) {
                    // Running from the current offset to the full length in meters means the item
                    // leaves the conveyor at its target node.
                    finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), from.getConveyor().length(AgentConstants.METER), AgentConstants.METER);
                    return finalRoute;
                } else {
                    return null;
                }
            } else {
                finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), from.getConveyor().length(AgentConstants.METER), AgentConstants.METER);
                // The first movement of the inner route names the conveyor to transfer onto; the
                // transfer is added before appending, so it sits between the two rides.
                IMovement movement = (IMovement)routeToTarget.getMovements().get(0);
                if (movement.getType() == MovementType.PATH) {
                    finalRoute.addNodeTransferMovement(from.getConveyor().getTarget(), from.getConveyor(), ((PathMovement)movement).getPath());
                }

                finalRoute.add(routeToTarget);
                return finalRoute;
            }
        } else if (from.getConveyor().getTarget() == to.getCustomStation()) {
            finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), from.getConveyor().length(AgentConstants.METER), AgentConstants.METER);
            return finalRoute;
        } else {
            return null;
        }
    }

    /**
     * Combines both halves: leave the start conveyor at its target, follow the frozen paths to the
     * destination conveyor's source, then ride to the destination offset.
     */
    private RouteData routeOffsetToOffset(LocationConveyorOffset from, LocationConveyorOffset to, ConveyorPath<?>... frozenPaths) {
        RouteData finalRoute = new RouteData(new IMovement[0]);
        if (frozenPaths != null && frozenPaths.length != 0) {
            RouteData routeToSource = this.routeNodes(from.getConveyor().getTarget(), to.getConveyor().getSource(), frozenPaths);
            if (routeToSource == null) {
                return null;
            } else if (routeToSource.getMovements().isEmpty()) {
                if (from.getConveyor() == to.getConveyor()) {
                    // On one conveyor the item can only move forward; e.g. offsets 2 to 5 give one
                    // movement of 3 m, while 5 to 2 yields null.
                    if (from.getOffset() > to.getOffset()) {
                        return null;
                    } else {
                        finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), to.getOffset(), AgentConstants.METER);
                        return finalRoute;
                    }
                } else if (from.getConveyor().getTarget() == to.getConveyor().getSource()) {
                    finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), from.getConveyor().length(AgentConstants.METER), AgentConstants.METER);
                    finalRoute.addNodeTransferMovement(from.getConveyor().getTarget(), from.getConveyor(), to.getConveyor());
                    finalRoute.addPathMovement(to.getConveyor(), 0.0D, to.getOffset(), AgentConstants.METER);
                    return finalRoute;
                } else {
                    return null;
                }
            } else {
                finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), from.getConveyor().length(AgentConstants.METER), AgentConstants.METER);
                IMovement movement = (IMovement)routeToSource.getMovements().get(0);
                if (movement.getType() == MovementType.PATH) {
                    finalRoute.addNodeTransferMovement(from.getConveyor().getTarget(), from.getConveyor(), ((PathMovement)movement).getPath());
                }

                finalRoute.add(routeToSource);
                // The last movement is read again after appending the inner route, because the
                // transfer onto the destination conveyor must follow the final frozen path.
                movement = (IMovement)finalRoute.getMovements().get(finalRoute.getMovements().size() - 1);
                if (movement.getType() == MovementType.PATH) {
                    finalRoute.addNodeTransferMovement(to.getConveyor().getSource(), ((PathMovement)movement).getPath(), to.getConveyor());
                }

                finalRoute.addPathMovement(to.getConveyor(), 0.0D, to.getOffset(), AgentConstants.METER);
                return finalRoute;
            }
        } else if (from.getConveyor() == to.getConveyor()) {
            if (from.getOffset() > to.getOffset()) {
                return null;
            } else {
                finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), to.getOffset(), AgentConstants.METER);
                return finalRoute;
            }
        } else if (from.getConveyor().getTarget() == to.getConveyor().getSource()) {
            finalRoute.addPathMovement(from.getConveyor(), from.getOffset(), from.getConveyor().length(AgentConstants.METER), AgentConstants.METER);
            finalRoute.addNodeTransferMovement(from.getConveyor().getTarget(), from.getConveyor(), to.getConveyor());
            finalRoute.addPathMovement(to.getConveyor(), 0.0D, to.getOffset(), AgentConstants.METER);
            return finalRoute;
        } else {
            return null;
        }
    }

    /**
     * Turns the frozen sequence into path movements joined by node transfers. A first path that
     * only leads into from and a last path that only leads out of to are trimmed; if the sequence
     * does not touch from and to at its ends, a RuntimeException is thrown.
     */
    private RouteData routeNodes(ConveyorNode<?> from, ConveyorNode<?> to, ConveyorPath<?>... frozenPaths) {
        if (frozenPaths != null && frozenPaths.length != 0) {
            int max = frozenPaths.length - 1;
            ConveyorPath<?> firstPath = frozenPaths[0];
            int min;
            // Skip the first path if it ends at the start node
            if (firstPath.getTarget() == from) {
                min = 1;
            } else {
                if (firstPath.getSource() != from) {
                    throw new RuntimeException("Incorrect conveyor sequence");
                }

                min = 0;
            }

            ConveyorPath<?> lastPath = frozenPaths[max];
            // Skip the last path if it starts at the end node
            if (lastPath.getSource() == to) {
                // Example: frozen [A, B, C], where A ends at from and C starts at to, gives min =
                // 1 and max = 1, so only B is used, and B must run from from to to.
                --max;
            } else {
                if (lastPath.getTarget() != to) {
                    throw new RuntimeException("Incorrect conveyor sequence");
                }

                max = frozenPaths.length - 1;
            }

            RouteData finalRoute = new RouteData(new IMovement[0]);
            // A single remaining path must itself connect from and to. If trimming removed every
            // path (min greater than max), the loop below adds nothing and an empty route comes
            // back, which callers check for separately.
            if (min == max) {
                ConveyorPath<?> frozenPath = frozenPaths[min];
                if (frozenPath.getSource() == from && frozenPath.getTarget() == to) {
                    finalRoute.addPathMovement(frozenPath, true);
                    return finalRoute;
                } else {
                    return null;
                }
            } else {
                ConveyorPath<?> nextPath = null;

                for(int i = min; i <= max; ++i) {
                    ConveyorPath<?> currPath = frozenPaths[i];
                    if (nextPath != null) {
                        // Consecutive paths must share a node, and the transfer is recorded at
                        // that node between the previous path and the current one.
                        if (nextPath.getTarget() != currPath.getSource()) {
                            throw new RuntimeException("Incorrect conveyor sequence");
                        }

                        finalRoute.addNodeTransferMovement(nextPath.getTarget(), nextPath, currPath);
                    }

                    finalRoute.addPathMovement(currPath, true);
                    nextPath = currPath;
                }

                return finalRoute;
            }
        } else {
            // Without a sequence no search is done: only identical nodes give a route, and that
            // route is empty.
            return from == to ? new RouteData(new IMovement[0]) : null;
        }
    }

    /**
     * Same dispatch as findRoute, but each case searches the network under the given node and path
     * filters and forwards frozenPaths to the path finder.
     */
    RouteConnection findRouteFiltered(ILocation from, ILocation to, Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... frozenPaths) {
        if (from.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION && to.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION) {
            return this.findRouteStationToStation((LocationConveyorCustomStation)from, (LocationConveyorCustomStation)to, nodeFilter, pathFilter, frozenPaths);
        } else if (from.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION && to.getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
            return this.findRouteStationToOffset((LocationConveyorCustomStation)from, (LocationConveyorOffset)to, nodeFilter, pathFilter, frozenPaths);
        } else if (from.getType() == LocationType.LOCATION_CONVEYOR_OFFSET && to.getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
            return this.findRouteOffsetToOffset((LocationConveyorOffset)from, (LocationConveyorOffset)to, nodeFilter, pathFilter, frozenPaths);
        } else if (from.getType() == LocationType.LOCATION_CONVEYOR_OFFSET && to.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION) {
            return this.findRouteOffsetToStation((LocationConveyorOffset)from, (LocationConveyorCustomStation)to, nodeFilter, pathFilter, frozenPaths);
        } else {
            throw new RuntimeException("Incorrect location");
        }
    }

    // Each finder tries the direction-aware factory first and falls back to the default one
    RouteConnection findRouteOffsetToStation(LocationConveyorOffset from, LocationConveyorCustomStation to, Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... frozenPaths) {
        // The start is given as conveyor, offset and movement direction, so the search can begin
        // partway along a conveyor; the goal is the station node.
        RouteData route = this.pathFinder.find(this.providerFactory, from.getConveyor(), from.getOffset(), from.getMovementDirection(), (ConveyorNode)to.getCustomStation(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        // A null here means the penalized search found nothing; the retry passes every argument
        // unchanged except the factory.
        if (route == null) {
            route = this.pathFinder.find(IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY, from.getConveyor(), from.getOffset(), from.getMovementDirection(), (ConveyorNode)to.getCustomStation(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        }

        return route == null ? null : new RouteConnection(from, to, route);
    }

    RouteConnection findRouteOffsetToOffset(LocationConveyorOffset from, LocationConveyorOffset to, Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... frozenPaths) {
        // Both ends carry conveyor, offset and movement direction, so the search runs between two
        // points inside conveyors.
        RouteData route = this.pathFinder.find(this.providerFactory, from.getConveyor(), from.getOffset(), from.getMovementDirection(), to.getConveyor(), to.getOffset(), to.getMovementDirection(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        if (route == null) {
            route = this.pathFinder.find(IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY, from.getConveyor(), from.getOffset(), from.getMovementDirection(), to.getConveyor(), to.getOffset(), to.getMovementDirection(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        }

        return route == null ? null : new RouteConnection(from, to, route);
    }

    RouteConnection findRouteStationToStation(LocationConveyorCustomStation from, LocationConveyorCustomStation to, Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... frozenPaths) {
        // The station nodes are passed directly as start and goal; no offsets or directions are
        // involved.
        RouteData route = this.pathFinder.find(this.providerFactory, (ConveyorNode)from.getCustomStation(), (ConveyorNode)to.getCustomStation(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        if (route == null) {
            route = this.pathFinder.find(IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY, (ConveyorNode)from.getCustomStation(), (ConveyorNode)to.getCustomStation(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        }

        return route == null ? null : new RouteConnection(from, to, route);
    }

    RouteConnection findRouteStationToOffset(LocationConveyorCustomStation from, LocationConveyorOffset to, Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter, ConveyorPath<?>... frozenPaths) {
        // The goal is a point inside the destination conveyor, given by its offset and movement
        // direction.
        RouteData route = this.pathFinder.find(this.providerFactory, (ConveyorNode)from.getCustomStation(), to.getConveyor(), to.getOffset(), to.getMovementDirection(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        if (route == null) {
            route = this.pathFinder.find(IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY, (ConveyorNode)from.getCustomStation(), to.getConveyor(), to.getOffset(), to.getMovementDirection(), AgentConstants.METER, nodeFilter, pathFilter, frozenPaths);
        }

        // When both searches return null, the result is a null connection rather than an
        // exception.
        return route == null ? null : new RouteConnection(from, to, route);
    }
}
