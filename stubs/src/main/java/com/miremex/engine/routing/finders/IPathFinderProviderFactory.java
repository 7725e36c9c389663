// Stand-in for the simulation engine (host): makes the A* provider a path finder searches with.
package com.miremex.engine.routing.finders;

import com.miremex.engine.Point;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.util.ArrayList;
import java.util.List;

public interface IPathFinderProviderFactory {
    /** The provider for a search from {@code sourceVertex} to {@code targetVertex}. */
    IAStarProvider create(Object sourceVertex, Point sourcePoint, Object targetVertex, Point targetPoint);

    /** How the routes found with this factory's providers are compared: by their length by default. */
    default IRouteScoreProvider createRouteScoreProvider() {
        return IRouteScoreProvider.DISTANCE;
    }

    /** Path networks: nodes are the vertices and paths the edges (see {@link NetworkAStarProvider}). */
    IPathFinderProviderFactory DEFAULT_NETWORK_FACTORY = NetworkAStarProvider::new;

    /**
     * Conveyor networks: nodes are the vertices and conveyor paths the edges, each taken from its
     * source to its target only; a path costs its length in meters.
     */
    IPathFinderProviderFactory DEFAULT_CONVEYOR_NETWORK_FACTORY = (sourceVertex, sourcePoint, targetVertex, targetPoint) -> new IAStarProvider() {
        @Override
        public List<Object> getOutgoingEdges(Object vertex, Object previousEdge) {
            return new ArrayList<>(((ConveyorNode<?>) vertex).getOutgoingPaths());
        }

        @Override
        public List<Object> getOppositeVertices(Object vertex, Object edge) {
            List<Object> result = new ArrayList<>();
            result.add(((ConveyorPath<?>) edge).getTarget());
            return result;
        }

        @Override
        public double getEdgeScore(Object edge, Object vertex, Object oppositeVertex) {
            return ((ConveyorPath<?>) edge).length(com.miremex.engine.LengthUnits.METER);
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
