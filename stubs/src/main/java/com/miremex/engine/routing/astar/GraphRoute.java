// Stand-in for the simulation engine (host): GraphRoute, the result of an A* search.
package com.miremex.engine.routing.astar;

import java.io.Serializable;
import java.util.List;

public class GraphRoute implements Serializable {
    private final Object sourceVertex;
    private final Object targetVertex;
    private final List<Object> vertices;
    private final List<Object> edges;

    /** {@code vertices} run from source to target (empty when they are the same); edge i leads from vertex i to vertex i + 1. */
    public GraphRoute(Object sourceVertex, Object targetVertex, List<Object> vertices, List<Object> edges) {
        this.sourceVertex = sourceVertex;
        this.targetVertex = targetVertex;
        this.vertices = vertices;
        this.edges = edges;
    }

    public Object getSourceVertex() {
        return sourceVertex;
    }

    public Object getTargetVertex() {
        return targetVertex;
    }

    public <V> List<V> getVertices() {
        return (List<V>) vertices;
    }

    public <E> List<E> getEdges() {
        return (List<E>) edges;
    }
}
