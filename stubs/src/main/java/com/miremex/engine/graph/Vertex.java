// Stand-in for the simulation engine (host): a vertex of a planar graph, at a point.
package com.miremex.engine.graph;

import com.miremex.engine.graph.algorithms.IVertexGeometryInfo;

import java.io.Serializable;

public class Vertex implements IVertexGeometryInfo, Serializable {
    private final double x, y;

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }
}
