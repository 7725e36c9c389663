// Stand-in for the simulation engine (host): a triangle of a triangulation, by its three vertices.
package com.miremex.engine.graph.algorithms.triangulation;

import com.miremex.engine.graph.Vertex;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Triangle implements Serializable {
    private final List<Vertex> vertices;

    public Triangle(Vertex a, Vertex b, Vertex c) {
        vertices = Arrays.asList(a, b, c);
    }

    public List<Vertex> getVertices() {
        return vertices;
    }
}
