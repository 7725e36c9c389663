/*
 * A navigation-graph vertex at a fixed point on a polygon side, or on a side and its neighbour,
 * with separate lists of incoming and outgoing edges. registerEdge files each edge by identity of
 * its endpoints. getSide finds the vertex's side in a given polygon, which NavMeshGraphBuilder
 * uses as an edge's portal.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents vertex in the navigation graph.
 * Portals are located at vertex position.
 */
public class NavMeshGraphVertex implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient NavMeshGraph graph;

    /**
     * The only field left to default serialization.
     */
    private final Point position;

    /**
     * Stored as passed; the builder hands all four vertices of a side the same list. getSides
     * exposes it read-only.
     */
    @MireMexCustomSerialization
    private final transient List<NavMeshPolygonSide> sides;

    @MireMexCustomSerialization
    private final transient List<NavMeshGraphEdge> incomingEdges = new ArrayList<>();

    @MireMexCustomSerialization
    private final transient List<NavMeshGraphEdge> outgoingEdges = new ArrayList<>();

    NavMeshGraphVertex(NavMeshGraph graph,
                       Point position,
                       List<NavMeshPolygonSide> sides) {
        this.graph = graph;
        this.position = position;
        this.sides = sides;
    }

    public NavMeshGraph getGraph() {
        return graph;
    }

    public Point getPosition() {
        return position;
    }

    public List<NavMeshGraphEdge> getIncomingEdges() {
        return incomingEdges;
    }

    public List<NavMeshGraphEdge> getOutgoingEdges() {
        return outgoingEdges;
    }

    /**
     * Checks the source first, so an edge from this vertex to itself is recorded only as outgoing.
     * An edge not touching this vertex throws.
     */
    void registerEdge(NavMeshGraphEdge edge) {
        if (edge.getSource() == this) {
            outgoingEdges.add(edge);
        } else if (edge.getTarget() == this) {
            incomingEdges.add(edge);
        } else {
            throw new RuntimeException();
        }
    }

    public List<NavMeshPolygonSide> getSides() {
        return Collections.unmodifiableList(sides);
    }

    /**
     * Linear scan comparing each side's origin to polygon by identity. Returns null if no side
     * belongs to that polygon.
     */
    public NavMeshPolygonSide getSide(NavMeshVertex polygon) {
        for (NavMeshPolygonSide side: sides) {
            if (side.getOrigin() == polygon) {
                return side;
            }
        }

        return null;
    }
}
