/*
 * Holds a run of navigation-mesh vertices that form a corridor, together with a numeric id and the
 * width of the narrowest portal. The width and the narrowest edge are computed once, in the
 * constructor. getVertices returns the live list, and NavMeshCorridorInitializer removes vertices
 * through it when splitting without the width being recomputed.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NavMeshCorridor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared counter that gives each new corridor the next id, starting at 0.
     */
    private static int nextId = 0;

    @MireMexCustomSerialization
    private final transient NavMesh navMesh;

    private final List<NavMeshVertex> vertices = new ArrayList<>();

    private final int id;

    private double widthInPx;

    /**
     * The narrowest edge of the corridor. Walks along the corridor start from it.
     */
    private NavMeshEdge narrowestEdge;

    protected NavMeshCorridor(NavMesh navMesh, Collection<? extends NavMeshVertex> vs) {
        this.navMesh = navMesh;
        id = nextId++;
        vertices.addAll(vs);
        computeWidth();
    }

    /**
     * Scans every outgoing edge of the corridor's vertices, including edges that lead out of the
     * corridor. An empty corridor gets width 0; if no vertex has an outgoing edge, the width stays
     * infinite and narrowestEdge stays null.
     */
    private void computeWidth() {
        double minimum = 0;
        if (!vertices.isEmpty()) {
            minimum = Double.POSITIVE_INFINITY;
            NavMeshVertex start = vertices.get(0);
            for (NavMeshVertex v : vertices) {
                for (NavMeshEdge edge : v.getOutgoingEdges()) {
                    double width = edge.getPortal().getWidthInPx();
                    if (width < minimum) {
                        minimum = width;
                        narrowestEdge = edge;
                    }
                }
            }
        }
        widthInPx = minimum;
    }

    public NavMesh getNavMesh() {
        return navMesh;
    }

    public List<NavMeshVertex> getVertices() {
        return vertices;
    }

    public double getWidthInPx() {
        return widthInPx;
    }

    NavMeshEdge getNarrowestEdge() {
        return narrowestEdge;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    public int getID() {
        return id;
    }

}
