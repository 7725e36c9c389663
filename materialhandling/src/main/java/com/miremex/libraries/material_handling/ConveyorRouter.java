/*
 * Builds conveyor routes between two kinds of location: a custom station, which is treated as a
 * ConveyorNode, and an offset along one conveyor path. Each result is wrapped in a RouteLink. The
 * first findRoute overload builds the route by hand from an explicit plan. routeBetweenNodes
 * checks that the planned paths join end to end and chains path and node-transfer movements
 * between them. The station and offset helpers add a partial movement on the end conveyors and a
 * transfer movement at each join. The second overload passes filters and the plan to the shared
 * ConveyorNetworkPathFinder instead. Both overloads return null when no route exists and throw for
 * unsupported location pairs.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.MovementType;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.finders.ConveyorNetworkPathFinder;
import com.miremex.engine.routing.finders.IPathFinderProviderFactory;

import java.util.function.Predicate;

/**
 * Finds route on conveyors.
 *
 */
class ConveyorRouter
{
    /**
     * Only the filter-based find* methods use this finder; the plan-only overload builds its
     * routes itself.
     */
    private ConveyorNetworkPathFinder pathFinder = new ConveyorNetworkPathFinder();

    /**
     * Finds route between two locations.
     *
     * @param origin the source location
     * @param destination the destination location
     * @param plannedPath the plan, the intermediate elements of which must include all paths
     *                    on the route, may not begin or end at any particular point
     * @return the route found, or null if destination is unreachable within the plan
     */
    RouteLink findRoute( ILocation origin, ILocation destination, ConveyorPath<?>... plannedPath )
    {
        // Dispatches on the pair of location types and casts each side to the class that matches
        // its type; a pair other than these four throws "Incorrect location".
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION )
        {
            // A custom station is cast to a ConveyorNode, so a route between two stations is a
            // plain node-to-node route over the planned paths.
            RouteData route =
                routeBetweenNodes( ( ConveyorNode )( ( LocationConveyorCustomStation )origin ).getCustomStation(),
                                   ( ConveyorNode )( ( LocationConveyorCustomStation )destination ).getCustomStation(),
                                   plannedPath );
            return route == null ? null : new RouteLink( origin, destination, route );
        }
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_OFFSET )
        {
            RouteData route =
                routeStationToOffset( ( LocationConveyorCustomStation )origin,
                                      ( LocationConveyorOffset )destination,
                                      plannedPath );
            return route == null ? null : new RouteLink( origin, destination, route );
        }
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_OFFSET &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_OFFSET )
        {
            RouteData route =
                routeOffsetToOffset( ( LocationConveyorOffset )origin, ( LocationConveyorOffset )destination, plannedPath );
            return route == null ? null : new RouteLink( origin, destination, route );
        }
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_OFFSET &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION )
        {
            RouteData route =
                routeOffsetToStation( ( LocationConveyorOffset )origin,
                                      ( LocationConveyorCustomStation )destination,
                                      plannedPath );
            return route == null ? null : new RouteLink( origin, destination, route );
        }
        throw new RuntimeException( "Incorrect location" );
    }

    /**
     * Without a plan, the offset is reachable only when the station is the source node of the
     * offset's conveyor, giving one movement from 0 to the offset in meters. With a plan, the
     * route runs from the station node to the conveyor's source, transfers onto the conveyor and
     * then moves along it.
     */
    private RouteData routeStationToOffset( LocationConveyorCustomStation station,
                                            LocationConveyorOffset offset, ConveyorPath<?>[] plannedPath )
    {
        RouteData route = new RouteData();
        if( plannedPath == null || plannedPath.length == 0 )
        {
            if( station.getCustomStation() == offset.getConveyor().getSource() )
            {
                route.addPathMovement( offset.getConveyor(), 0.0, offset.getOffset(), AgentConstants.METER );
                return route;
            }
            else
            {
                return null;
            }
        }
        RouteData r = routeBetweenNodes( ( ConveyorNode )station.getCustomStation(),
                                         offset.getConveyor().getSource(),
                                         plannedPath );
        if( r == null )
        {
            return null;
        }
        // routeBetweenNodes returns an empty route when every planned path was trimmed as
        // belonging to an end. For example, with plan [a, b], where a ends at the station and b
        // starts at the conveyor's source, no movements are left, so the same source check as the
        // no-plan case decides the result.
        if( r.getMovements().isEmpty() )
        {
            if( station.getCustomStation() == offset.getConveyor().getSource() )
            {
                route.addPathMovement( offset.getConveyor(), 0.0, offset.getOffset(), AgentConstants.METER );
                return route;
            }
            else
            {
                return null;
            }
        }
        route.add( r );
        // A transfer onto the offset's conveyor needs the incoming path, so it is added only when
        // the route ends with a path movement.
        IMovement last = route.getMovements().get( route.getMovements().size() - 1 );
        if( last.getType() == MovementType.PATH )
        {
            route.addNodeTransferMovement( offset.getConveyor().getSource(),
                                           ( ( PathMovement )last ).getPath(),
                                           offset.getConveyor() );
        }
        route.addPathMovement( offset.getConveyor(), 0.0, offset.getOffset(), AgentConstants.METER );
        return route;
    }

    /**
     * Mirror of routeStationToOffset. The agent first travels from the offset to the end of its
     * conveyor, which is the conveyor's length in meters. The rest of the route runs from the
     * conveyor's target node to the station.
     */
    private RouteData routeOffsetToStation( LocationConveyorOffset offset,
                                            LocationConveyorCustomStation station, ConveyorPath<?>[] plannedPath )
    {
        RouteData route = new RouteData();
        if( plannedPath == null || plannedPath.length == 0 )
        {
            if( offset.getConveyor().getTarget() == station.getCustomStation() )
            {
                route.addPathMovement( offset.getConveyor(), offset.getOffset(),
                                       offset.getConveyor().length( AgentConstants.METER ), AgentConstants.METER );
                return route;
            }
            else
            {
                return null;
            }
        }
        // The node route starts at the conveyor's target, because the first leg always finishes
        // the current conveyor.
        RouteData r = routeBetweenNodes( offset.getConveyor().getTarget(),
                                         ( ConveyorNode )station.getCustomStation(),
                                         plannedPath );
        if( r == null )
        {
            return null;
        }
        if( r.getMovements().isEmpty() )
        {
            if( offset.getConveyor().getTarget() == station.getCustomStation() )
            {
                route.addPathMovement( offset.getConveyor(), offset.getOffset(),
                                       offset.getConveyor().length( AgentConstants.METER ), AgentConstants.METER );
                return route;
            }
            else
            {
                return null;
            }
        }
        // The order keeps movements in travel order: first the rest of the origin conveyor, then
        // the transfer at its target node, then the node route.
        route.addPathMovement( offset.getConveyor(), offset.getOffset(),
                               offset.getConveyor().length( AgentConstants.METER ), AgentConstants.METER );
        IMovement first = r.getMovements().get( 0 );
        if( first.getType() == MovementType.PATH )
        {
            route.addNodeTransferMovement( offset.getConveyor().getTarget(),
                                           offset.getConveyor(),
                                           ( ( PathMovement )first ).getPath() );
        }
        route.add( r );
        return route;
    }

    /**
     * Without a plan there are two cases. On one conveyor the start offset must not lie past the
     * end offset: 2.0 to 5.0 gives one movement from 2.0 to 5.0, while 5.0 to 2.0 gives null. When
     * the first conveyor's target is the second conveyor's source, the route is the rest of the
     * first conveyor, a transfer, then 0 to the end offset. Any other pair gives null.
     */
    private RouteData routeOffsetToOffset( LocationConveyorOffset offset, LocationConveyorOffset end,
                                           ConveyorPath<?>[] plannedPath )
    {
        RouteData route = new RouteData();
        if( plannedPath == null || plannedPath.length == 0 )
        {
            if( offset.getConveyor() == end.getConveyor() )
            {
                if( offset.getOffset() > end.getOffset() )
                {
                    return null;
                }
                route.addPathMovement( offset.getConveyor(), offset.getOffset(), end.getOffset(), AgentConstants.METER );
                return route;
            }
            else if( offset.getConveyor().getTarget() == end.getConveyor().getSource() )
            {
                route.addPathMovement( offset.getConveyor(), offset.getOffset(),
                                       offset.getConveyor().length( AgentConstants.METER ), AgentConstants.METER );
                route.addNodeTransferMovement( offset.getConveyor().getTarget(),
                                               offset.getConveyor(), end.getConveyor() );
                route.addPathMovement( end.getConveyor(), 0.0, end.getOffset(), AgentConstants.METER );
                return route;
            }
            else
            {
                return null;
            }
        }
        // With a plan, only the node route between the two conveyors comes from the plan; the
        // partial legs on the end conveyors are added around it.
        RouteData r = routeBetweenNodes( offset.getConveyor().getTarget(), end.getConveyor().getSource(),
                                         plannedPath );
        if( r == null )
        {
            return null;
        }
        // An empty node route means the two conveyors meet directly or are the same one, so the
        // same rules apply as without a plan.
        if( r.getMovements().isEmpty() )
        {
            if( offset.getConveyor() == end.getConveyor() )
            {
                if( offset.getOffset() > end.getOffset() )
                {
                    return null;
                }
                route.addPathMovement( offset.getConveyor(), offset.getOffset(), end.getOffset(), AgentConstants.METER );
                return route;
            }
            else if( offset.getConveyor().getTarget() == end.getConveyor().getSource() )
            {
                route.addPathMovement( offset.getConveyor(), offset.getOffset(),
                                       offset.getConveyor().length( AgentConstants.METER ), AgentConstants.METER );
                route.addNodeTransferMovement( offset.getConveyor().getTarget(),
                                               offset.getConveyor(), end.getConveyor() );
                route.addPathMovement( end.getConveyor(), 0.0, end.getOffset(), AgentConstants.METER );
                return route;
            }
            else
            {
                return null;
            }
        }
        // The route is built as: the origin conveyor's tail, a transfer into the first planned
        // path, the node route, a transfer onto the end conveyor, then the end conveyor's head up
        // to the end offset.
        route.addPathMovement( offset.getConveyor(), offset.getOffset(),
                               offset.getConveyor().length( AgentConstants.METER ), AgentConstants.METER );
        IMovement first = r.getMovements().get( 0 );
        if( first.getType() == MovementType.PATH )
        {
            route.addNodeTransferMovement( offset.getConveyor().getTarget(),
                                           offset.getConveyor(),
                                           ( ( PathMovement )first ).getPath() );
        }
        route.add( r );
        IMovement last = route.getMovements().get( route.getMovements().size() - 1 );
        if( last.getType() == MovementType.PATH )
        {
            route.addNodeTransferMovement( end.getConveyor().getSource(),
                                           ( ( PathMovement )last ).getPath(),
                                           end.getConveyor() );
        }
        route.addPathMovement( end.getConveyor(), 0.0, end.getOffset(), AgentConstants.METER );
        return route;
    }

    /**
     * Without a plan, the route is empty when the two nodes are the same and null otherwise.
     * Otherwise the plan may include the origin's conveyor at its start (its target is from) and
     * the destination's conveyor at its end (its source is to); these are skipped. Any other first
     * path must start at from and any other last path must end at to, or the method throws. For
     * example, with plan [c1, c2, c3], c1.target == from and c3.source == to, only c2 is used.
     */
    private RouteData routeBetweenNodes( ConveyorNode<?> from, ConveyorNode<?> to,
                                         ConveyorPath<?>[] plannedPath )
    {
        if( plannedPath == null || plannedPath.length == 0 )
        {
            if( from == to )
            {
                return new RouteData();
            }
            return null;
        }
        int first = 0;
        if( plannedPath[first].getTarget() == from )
        {
            ++first;
        }
        else if( plannedPath[first].getSource() != from )
        {
            throw new RuntimeException( "Incorrect conveyor sequence" );
        }
        int last = plannedPath.length - 1;
        if( plannedPath[last].getSource() == to )
        {
            --last;
        }
        else if( plannedPath[last].getTarget() != to )
        {
            throw new RuntimeException( "Incorrect conveyor sequence" );
        }
        RouteData route = new RouteData();
        // A single remaining path must run exactly from `from` to `to`, or the result is null.
        if( first == last )
        {
            ConveyorPath<?> p = plannedPath[first];
            if( p.getSource() == from && p.getTarget() == to )
            {
                route.addPathMovement( p, true );
                return route;
            }
            return null;
        }
        // Consecutive planned paths must share a node, with the previous path's target equal to
        // the next path's source, or the method throws. Movements alternate: path, then a transfer
        // at the shared node, then path. When first > last the loop never runs and the route is
        // empty.
        ConveyorPath<?> previous = null;
        for( int i = first; i <= last; i++ )
        {
            ConveyorPath<?> path = plannedPath[i];
            if( previous != null )
            {
                if( previous.getTarget() != path.getSource() )
                {
                    throw new RuntimeException( "Incorrect conveyor sequence" );
                }
                route.addNodeTransferMovement( previous.getTarget(), previous, path );
            }
            route.addPathMovement( path, true );
            previous = path;
        }
        return route;
    }

    /**
     * Finds route between two locations.
     *
     * @param origin the source location
     * @param destination the destination location
     * @param nodeFilter the predicate to filter intermediate nodes
     * @param pathFilter the predicate to filter intermediate paths
     * @param plannedPath the planned conveyor paths
     * @return the route found, or null if destination is unreachable
     */
    RouteLink findRoute( ILocation origin, ILocation destination,
                         Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter,
                         ConveyorPath<?>... plannedPath )
    {
        // Uses the same four type pairs as the plan-only overload, but each case delegates to a
        // find* method that searches the network with the given filters.
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION )
        {
            return findStationToStation( ( LocationConveyorCustomStation )origin,
                                         ( LocationConveyorCustomStation )destination,
                                         nodeFilter, pathFilter, plannedPath );
        }
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_OFFSET )
        {
            return findStationToOffset( ( LocationConveyorCustomStation )origin,
                                        ( LocationConveyorOffset )destination, nodeFilter, pathFilter, plannedPath );
        }
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_OFFSET &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_OFFSET )
        {
            return findOffsetToOffset( ( LocationConveyorOffset )origin, ( LocationConveyorOffset )destination,
                                       nodeFilter, pathFilter, plannedPath );
        }
        if( origin.getType() == LocationType.LOCATION_CONVEYOR_OFFSET &&
            destination.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION )
        {
            return findOffsetToStation( ( LocationConveyorOffset )origin,
                                        ( LocationConveyorCustomStation )destination, nodeFilter, pathFilter, plannedPath );
        }
        throw new RuntimeException( "Incorrect location" );
    }

    /**
     * Offset ends are passed to the finder as conveyor and offset, and station ends as a node
     * cast. Meters are the length unit, and the filters and plan are passed through unchanged. A
     * null from the finder becomes null here.
     */
    RouteLink findOffsetToStation( LocationConveyorOffset offset, LocationConveyorCustomStation station,
                                   Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter,
                                   ConveyorPath<?>... plannedPath )
    {
        RouteData r = pathFinder.find( IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY,
                                       offset.getConveyor(), offset.getOffset(),
                                       ( ConveyorNode<?> )station.getCustomStation(), AgentConstants.METER,
                                       nodeFilter, pathFilter, plannedPath );
        return r == null ? null : new RouteLink( offset, station, r );
    }

    /**
     * Both ends are passed as a conveyor with an offset, which lets the finder handle the
     * same-conveyor case itself.
     */
    RouteLink findOffsetToOffset( LocationConveyorOffset offset, LocationConveyorOffset end,
                                  Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter,
                                  ConveyorPath<?>... plannedPath )
    {
        RouteData r = pathFinder.find( IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY,
                                       offset.getConveyor(), offset.getOffset(),
                                       end.getConveyor(), end.getOffset(), AgentConstants.METER,
                                       nodeFilter, pathFilter, plannedPath );
        return r == null ? null : new RouteLink( offset, end, r );
    }

    /**
     * Both stations are passed as nodes, so the finder searches node to node.
     */
    RouteLink findStationToStation( LocationConveyorCustomStation origin,
                                    LocationConveyorCustomStation destination,
                                    Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter,
                                    ConveyorPath<?>... plannedPath )
    {
        RouteData r = pathFinder.find( IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY,
                                       ( ConveyorNode<?> )origin.getCustomStation(),
                                       ( ConveyorNode<?> )destination.getCustomStation(), AgentConstants.METER,
                                       nodeFilter, pathFilter, plannedPath );
        return r == null ? null : new RouteLink( origin, destination, r );
    }

    RouteLink findStationToOffset( LocationConveyorCustomStation origin,
                                   LocationConveyorOffset destination,
                                   Predicate<ConveyorNode<?>> nodeFilter, Predicate<ConveyorPath<?>> pathFilter,
                                   ConveyorPath<?>... plannedPath )
    {
        RouteData r = pathFinder.find( IPathFinderProviderFactory.DEFAULT_CONVEYOR_NETWORK_FACTORY,
                                       ( ConveyorNode<?> )origin.getCustomStation(),
                                       destination.getConveyor(), destination.getOffset(), AgentConstants.METER,
                                       nodeFilter, pathFilter, plannedPath );
        return r == null ? null : new RouteLink( origin, destination, r );
    }
}
