// Stand-in for the simulation engine (host): IAStarProvider, the graph and costs an A* search runs on.
package com.miremex.engine.routing.astar;

import java.util.List;
import java.util.function.Predicate;

public interface IAStarProvider {
    /** Edges leaving {@code vertex}, reached through {@code previousEdge} (null at the start). */
    List<Object> getOutgoingEdges(Object vertex, Object previousEdge);

    /** Vertices reached from {@code vertex} along {@code edge}. */
    List<Object> getOppositeVertices(Object vertex, Object edge);

    /** Cost of {@code edge} taken from {@code vertex} to {@code oppositeVertex}. */
    double getEdgeScore(Object edge, Object vertex, Object oppositeVertex);

    /** Cost of passing {@code vertex}, entered through {@code incomingEdge} (null at the start) and left through {@code outgoingEdge}. */
    double getVertexScore(Object vertex, Object incomingEdge, Object outgoingEdge);

    /** Estimate of the remaining cost from {@code vertex} to {@code targetVertex}. */
    double getHeuristicScore(Object vertex, Object targetVertex);

    /** True when the search must not use {@code edge}: by default when a filter is given and rejects it. */
    default boolean skipEdge(Object edge, Predicate<Object> edgeFilter) {
        return edgeFilter != null && !edgeFilter.test(edge);
    }
}
