/*
 * Turns a triangular navigation mesh into a directed graph by placing four graph vertices along
 * each passable polygon side and linking them across each polygon's interior. build visits each
 * mesh vertex, which must be a polygon with exactly three sides, and calls connectSides once with
 * each side as side1. getSideVertices creates the vertices of a side on first use and caches them
 * in sideVertices, so a side and its neighbour share one set of vertex objects. Sides whose
 * constraint carries an Obstacle get no vertices, which switches connectSides to linking the two
 * remaining sides to each other.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Obstacle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder that converts navigation mesh
 * into a navigation graph.
 */
public class NavMeshGraphBuilder {

    /**
     * Width in meters that both other sides must strictly exceed before their outer vertices are
     * joined directly; a 10 m side does not qualify, a 10.5 m side does.
     */
    private static final double minPortalWidth = 10;

    /**
     * Offset in meters passed to getLeft/getRight for the two outer vertices, indices 0 and 3, of
     * each side.
     */
    private double edgeInset = 0.5;    // inset when placing portal vertices near the mesh sides

    /**
     * Four vertices per side, indexed 0 to 3 in the order they are created. A neighbour side maps
     * to the same objects in reverse order. The field is non-null only while build runs.
     */
    private Map<NavMeshPolygonSide, List<NavMeshGraphVertex>> sideVertices;

    /**
     * Converts the {@code navMesh} into a graph
     * and returns the resulting graph instance.
     * @param navMesh the source NavMesh
     * @return graph instance
     */
    public NavMeshGraph build(NavMesh navMesh) {
        // A fresh cache per call keeps vertices from an earlier graph out of this one.
        sideVertices = new HashMap<>();
        NavMeshGraph graph = new NavMeshGraph(navMesh);
        for (NavMeshVertex vertex: navMesh.getVertices()) {
            List<NavMeshPolygonSide> sides = vertex.getSides();
            // Only triangles are supported; any other side count aborts the whole build.
            if (sides.size() != 3) {
                throw new RuntimeException();
            }
            // The rotation makes side2 always the side before side1 in the list and side3 the side
            // after it, which the fixed index pairs in connectSides depend on.
            connectSides(graph, sides.get(0), sides.get(2), sides.get(1));
            connectSides(graph, sides.get(1), sides.get(0), sides.get(2));
            connectSides(graph, sides.get(2), sides.get(1), sides.get(0));
        }
        // The finished side-to-vertices map goes to the graph, and the field is cleared so the
        // builder holds no reference to it.
        graph.addSideVertices(sideVertices);
        sideVertices = null;
        return graph;
    }

    /**
     * Adds edges that start on side1's vertices, except when side1 has none; the reverse
     * directions come from the calls in which side2 or side3 is side1. Every edge is labelled with
     * side1's polygon.
     */
    private void connectSides(NavMeshGraph graph, NavMeshPolygonSide side1, NavMeshPolygonSide side2, NavMeshPolygonSide side3) {
        List<NavMeshGraphVertex> side1Vertices = getSideVertices(graph, side1);
        List<NavMeshGraphVertex> side2Vertices = getSideVertices(graph, side2);
        List<NavMeshGraphVertex> side3Vertices = getSideVertices(graph, side3);

        // A blocked side1 contributes nothing, so this call links side2 and side3 both ways
        // instead: vertex 0 with 2, and 1 with 3.
        if (side1Vertices.isEmpty()) {
            // side1 has no vertices
            // do not add edges if any side will not support portal
            if (!side2Vertices.isEmpty() && !side3Vertices.isEmpty()) {
                addEdge(graph, side2Vertices.get(0), side3Vertices.get(2), side1.getOrigin());
                addEdge(graph, side3Vertices.get(2), side2Vertices.get(0), side1.getOrigin());
                addEdge(graph, side2Vertices.get(1), side3Vertices.get(3), side1.getOrigin());
                addEdge(graph, side3Vertices.get(3), side2Vertices.get(1), side1.getOrigin());
                // check if both sides support large portal
                if (!side2Vertices.isEmpty() && !side3Vertices.isEmpty() &&
                    side2.getWidth(AgentConstants.METER) > minPortalWidth &&
                    side3.getWidth(AgentConstants.METER) > minPortalWidth) {
                    // add edges between outer vertices
                    addEdge(graph, side2Vertices.get(0), side3Vertices.get(3), side1.getOrigin());
                    addEdge(graph, side3Vertices.get(3), side2Vertices.get(0), side1.getOrigin());
                }
            }
            // Nothing below applies, because every edge there starts from a side1 vertex.
            return;
        }

        // side1 has vertices
        // check if both other sides support large portal
        if (!side2Vertices.isEmpty() && !side3Vertices.isEmpty() &&
            side2.getWidth(AgentConstants.METER) > minPortalWidth &&
            side3.getWidth(AgentConstants.METER) > minPortalWidth) {
            // add edges between outer vertices
            addEdge(graph, side2Vertices.get(0), side3Vertices.get(3), side1.getOrigin());
            // Outer-to-outer shortcuts between the two other sides are added in both directions.
            addEdge(graph, side3Vertices.get(3), side2Vertices.get(0), side1.getOrigin());
        }

        // Toward side2, side1's vertex 3 goes to side2's vertex 0, and each inner vertex (1, 2)
        // goes to both of side2's inner vertices, giving five edges.
        if (!side2Vertices.isEmpty()) {
            addEdge(graph, side1Vertices.get(3), side2Vertices.get(0), side1.getOrigin());
            addEdge(graph, side1Vertices.get(1), side2Vertices.get(1), side1.getOrigin());
            addEdge(graph, side1Vertices.get(1), side2Vertices.get(2), side1.getOrigin());
            addEdge(graph, side1Vertices.get(2), side2Vertices.get(1), side1.getOrigin());
            addEdge(graph, side1Vertices.get(2), side2Vertices.get(2), side1.getOrigin());
        }

        if (!side3Vertices.isEmpty()) {
            // Toward side3 the outer pair uses the opposite ends, side1's vertex 0 and side3's
            // vertex 3, and the inner pairing is the same as for side2.
            addEdge(graph, side1Vertices.get(0), side3Vertices.get(3), side1.getOrigin());
            addEdge(graph, side1Vertices.get(1), side3Vertices.get(1), side1.getOrigin());
            addEdge(graph, side1Vertices.get(1), side3Vertices.get(2), side1.getOrigin());
            addEdge(graph, side1Vertices.get(2), side3Vertices.get(1), side1.getOrigin());
            addEdge(graph, side1Vertices.get(2), side3Vertices.get(2), side1.getOrigin());
        }
    }

    /**
     * The portal stored on the edge is the target vertex's side that belongs to polygon, or null
     * if the target lies on no side of it.
     */
    private NavMeshGraphEdge addEdge(NavMeshGraph graph,
                                     NavMeshGraphVertex source,
                                     NavMeshGraphVertex target,
                                     NavMeshVertex polygon) {
        return graph.addEdge(source, target, target.getSide(polygon), polygon);
    }

    /**
     * Returns an empty list for a side whose constraint holds an Obstacle. This check is not
     * cached and runs on every call. Any other side gets four vertices the first time it is asked
     * for, and later calls return the cached list.
     */
    private List<NavMeshGraphVertex> getSideVertices(NavMeshGraph graph, NavMeshPolygonSide side) {
        // do not create vertices for obstacle grounded sides
        if (side.getConstraint() != null &&
            !side.getConstraint().findUserObjects(Obstacle.class).isEmpty()) {
            return Collections.emptyList();
        }

        List<NavMeshGraphVertex> vertices = sideVertices.get(side);
        if (vertices != null) {
            return vertices;
        }
        NavMeshPolygonSide neighbourSide = side.getNeighbourSide();
        // List of vertices of the current side
        vertices = new ArrayList<>();
        sideVertices.put(side, vertices);
        // side and its neighbour share the same vertices
        List<NavMeshPolygonSide> sides = new ArrayList<>(2);
        sides.add(side);
        // A null neighbour leaves the vertices registered on this side only.
        if (neighbourSide != null) {
            sides.add(neighbourSide);
        }
        // calculate graph vertex positions
        double sideWidth = side.getWidth(AgentConstants.METER);
        Point location1 = side.getLeft(edgeInset, AgentConstants.METER, null);
        // For a 6 m side with inset 0.5, the four offsets are 0.5 and 1.98 via getLeft, then 1.98
        // and 0.5 via getRight.
        Point location2 = side.getLeft(sideWidth * 0.33, AgentConstants.METER, null);
        Point location3 = side.getRight(sideWidth * 0.33, AgentConstants.METER, null);
        Point location4 = side.getRight(edgeInset, AgentConstants.METER, null);

        // create vertices
        vertices.add(graph.addVertex(location1, sides));
        // List order is location1 to location4; connectSides relies on these indices.
        vertices.add(graph.addVertex(location2, sides));
        vertices.add(graph.addVertex(location3, sides));
        vertices.add(graph.addVertex(location4, sides));

        // reverse vertices for the neighbour side if it exists
        if (neighbourSide != null) {
            // The neighbour's list holds the same four objects reversed, so neighbour index 0 is
            // index 3 here. A later lookup of the neighbour hits this cache instead of creating
            // new vertices.
            List<NavMeshGraphVertex> reverse = new ArrayList<>(vertices);
            Collections.reverse(reverse);
            sideVertices.put(neighbourSide, reverse);
        }

        return vertices;
    }
}
