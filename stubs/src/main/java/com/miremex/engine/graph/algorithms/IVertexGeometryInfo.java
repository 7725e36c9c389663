// Stand-in for the simulation engine (host): where a graph vertex lies.
package com.miremex.engine.graph.algorithms;

public interface IVertexGeometryInfo {
    double getX();

    double getY();
}
