/*
 * Holds the navigation mesh of one level as three growing lists: polygon vertices, edges that join
 * two vertices through a portal, and corridors that group vertices. Vertices and edges are added
 * through package-private methods and corridors through a protected one; createVertex and
 * createEdge are overridable factories called by those add methods. Each getter returns a
 * read-only view backed by the internal list, so it reflects later additions.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.Level;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;

public class NavMesh implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient Level level;
    private final Envelope envelope;
    private final List<NavMeshVertex> vertices = new ArrayList<>();
    private final List<NavMeshEdge> edges = new ArrayList<>();
    private final List<NavMeshCorridor> corridors = new ArrayList<>();

    protected NavMesh(Level level, Envelope envelope) {
        this.level = level;
        this.envelope = envelope;
    }

    public Level getLevel() {
        return level;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public List<NavMeshVertex> getVertices() {
        return Collections.unmodifiableList(vertices);
    }

    NavMeshVertex addVertex(Polygon polygon) {
        NavMeshVertex vertex = createVertex(polygon);
        vertices.add(vertex);
        return vertex;
    }

    protected NavMeshVertex createVertex(Polygon polygon) {
        return new NavMeshVertex(this, polygon);
    }

    public List<NavMeshEdge> getEdges() {
        return Collections.unmodifiableList(edges);
    }

    NavMeshEdge addEdge(NavMeshVertex a, NavMeshVertex b, INavMeshPortal portal) {
        NavMeshEdge edge = createEdge(a, b, portal);
        // The edge is registered on both end vertices before it joins the mesh list, so either
        // vertex can reach it.
        a.addEdge(edge);
        b.addEdge(edge);
        edges.add(edge);
        return edge;
    }

    protected NavMeshEdge createEdge(NavMeshVertex a, NavMeshVertex b, INavMeshPortal portal) {
        return new NavMeshEdge(this, a, b, portal);
    }

    public List<NavMeshCorridor> getCorridors() {
        return Collections.unmodifiableList(corridors);
    }

    protected NavMeshCorridor addCorridor(Collection<NavMeshVertex> navMeshVertices) {
        NavMeshCorridor corridor = new NavMeshCorridor(this, navMeshVertices);
        // Sets a back-reference on each vertex; a vertex that already belonged to another corridor
        // is reassigned to the new one.
        navMeshVertices.forEach(vertex -> vertex.setCorridor(corridor));
        corridors.add(corridor);
        return corridor;
    }

}
