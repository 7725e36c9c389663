/*
 * A directed navigation-graph edge that crosses one mesh polygon from a source graph vertex to a
 * target graph vertex and records the portal at the target. The graph, the two endpoints and the
 * polygon are transient and marked for the engine's custom serialization. distance gives the
 * straight-line length converted to the requested units.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;

import java.io.Serializable;

/**
 * Represents edge of the navigation graph.
 */
public class NavMeshGraphEdge implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient NavMeshGraph graph;
    @MireMexCustomSerialization
    private final transient NavMeshGraphVertex source;
    @MireMexCustomSerialization
    private final transient NavMeshGraphVertex target;
    /**
     * The only field left to default serialization; NavMeshGraphBuilder sets it to the target
     * vertex's side in the edge's polygon.
     */
    private final INavMeshPortal targetPortal;
    @MireMexCustomSerialization
    private final transient NavMeshVertex polygon;

    NavMeshGraphEdge(NavMeshGraph graph,
                     NavMeshGraphVertex source,
                     NavMeshGraphVertex target,
                     INavMeshPortal targetPortal,
                     NavMeshVertex polygon) {
        this.graph = graph;
        this.source = source;
        this.target = target;
        this.targetPortal = targetPortal;
        this.polygon = polygon;
    }

    public NavMeshGraph getGraph() {
        return graph;
    }


    public NavMeshGraphVertex getSource() {
        return source;
    }

    public NavMeshGraphVertex getTarget() {
        return target;
    }

    public INavMeshPortal getTargetPortal() {
        return targetPortal;
    }

    public NavMeshVertex getPolygon() {
        return polygon;
    }

    /**
     * Matches by identity; a vertex that is neither endpoint throws. On an edge whose source and
     * target are the same object, the target is returned.
     */
    public NavMeshGraphVertex getOpposite(NavMeshGraphVertex vertex) {
        if (source == vertex) {
            return target;
        }
        if (target == vertex) {
            return source;
        }
        throw new RuntimeException();
    }

    /**
     * Measures the raw distance in space coordinates, then converts it through the space of the
     * mesh level that owns the graph.
     */
    public double distance(LengthUnits units) {
        double length = source.getPosition().distance(target.getPosition());
        return graph.getNavMesh().getLevel().getSpace().toLengthUnits(length, units);
    }
}
