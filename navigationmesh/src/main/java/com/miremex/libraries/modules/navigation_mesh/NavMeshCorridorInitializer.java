/*
 * Groups navigation-mesh vertices into corridors, then splits the corridors at sharp bends.
 * initialize first follows chains of vertices that have one or two outgoing edges and registers
 * each chain of two or more vertices as a corridor on the NavMesh. Each corridor is then walked in
 * both directions from its narrowest edge by a CorridorWalker. At the first vertex whose two
 * portals are both wide and meet at a large enough angle, the rest of the corridor in the walking
 * direction is cut off into a new corridor, which is processed the same way. Corridor membership
 * is read back through each vertex's getCorridor.
 */
package com.miremex.libraries.modules.navigation_mesh;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NavMeshCorridorInitializer {

    /**
     * Smallest angle, in radians as Math.asin returns them, at which two wide portals count as a
     * corner.
     */
    private static final double MIN_ANGLE = 0.3141592653589793;

    private final NavMesh navMesh;

    private static CorridorWalker.Direction forwardDirection = CorridorWalker.Direction.FORWARD;
    private static CorridorWalker.Direction backwardDirection = CorridorWalker.Direction.BACKWARD;

    public NavMeshCorridorInitializer(NavMesh navMesh) {
        this.navMesh = navMesh;
    }

    public void initialize() {
        Set<NavMeshVertex> visited = new HashSet<>();

        // Collect vertices of corridors.
        for (NavMeshVertex vertex : navMesh.getVertices()) {
            if (visited.contains(vertex))
                continue;

            visited.add(vertex);

            // A vertex that is not a candidate is still marked visited, so it never joins a
            // corridor.
            if (!isCandidate(vertex))
                continue;

            List<NavMeshVertex> chain = collectChain(vertex);
            if (chain.isEmpty())
                continue;

            visited.addAll(chain);

            // Single-vertex chains are dropped, but their vertex stays marked as visited.
            if (chain.size() > 1)
                navMesh.addCorridor(chain);
        }

        // Split corridors at vertices where two wide portals meet at a large enough
        // angle.
        List<NavMeshCorridor> corridors = new ArrayList<>(navMesh.getCorridors());
        for (NavMeshCorridor corridor : corridors)
            initializeCorridor(corridor);
    }

    private void initializeCorridor(NavMeshCorridor corridor) {
        // Use threshold width based on narrowest corridor edge's portal width.

        double threshold = 3 * corridor.getWidthInPx();
        scan(corridor, new CorridorWalker(forwardDirection, corridor), threshold, MIN_ANGLE);
        scan(corridor, new CorridorWalker(backwardDirection, corridor), threshold, MIN_ANGLE);
    }

    private void scan(NavMeshCorridor corridor, CorridorWalker walker, double minWidth, double minAngle) {
        NavMeshVertex p = walker.firstVertex();
        // The walk stops when the walker runs out, when the vertex no longer belongs to this
        // corridor, or at a vertex without exactly two outgoing edges; only the first corner found
        // in each direction causes a split.
        while (p != null && p.getCorridor() == corridor) {

            int size = p.getOutgoingEdges().size();
            if (size != 2)
                break;

            if (isCorner(p, minWidth, minAngle)) {
                NavMeshCorridor newCorridor = splitCorridor(p, walker);
                if (newCorridor != null)
                    initializeCorridor(newCorridor);
                break;
            }

            p = walker.advance();
        }
    }

    private boolean isCorner(NavMeshVertex vertex, double minWidth, double minAngle) {
        List<NavMeshEdge> edges = vertex.getOutgoingEdges();
        INavMeshPortal portal1 = edges.get(0).getPortal();
        INavMeshPortal portal2 = edges.get(1).getPortal();

        double width1 = portal1.getWidthInPx();
        double width2 = portal2.getWidthInPx();

        double vertexArea = vertex.getPolygon().getArea();

        // Treats the two portals as triangle sides meeting at a shared corner, so area = width1 *
        // width2 * sin(angle) / 2. For example, widths of 10 and 10 with area 50 give a sine of 1
        // and an angle of pi/2. asin returns at most pi/2, so an obtuse angle is measured as its
        // supplement.
        double sine = 2 * vertexArea / width1 / width2;
        double angle = Math.asin(sine);

        if (!(width1 > minWidth) || !(width2 > minWidth))
            return false;

        // A sine above 1 makes the angle NaN, which fails this test, so such a vertex is not
        // treated as a corner.
        if (!(angle > minAngle))
            return false;

        return true;
    }

    /**
     * Takes the pivot and every following vertex the walker reaches out of the corridor. The pivot
     * is dropped, and the rest forms a new corridor only if there are at least two of them. For
     * example, with A-B-C-D-E walked forward and a corner at B, B through E leave the old corridor
     * and C-D-E become a new one.
     */
    private NavMeshCorridor splitCorridor(NavMeshVertex pivotVertex, CorridorWalker walker) {
        NavMeshCorridor corridor = pivotVertex.getCorridor();

        boolean isFirst = true;
        List<NavMeshVertex> chain = null;
        NavMeshVertex p = pivotVertex;
        while (p != null && p.getCorridor() == corridor) {
            if (!isFirst) {
                if (chain == null)
                    chain = new ArrayList<>();
                chain.add(p);
            }
            p.setCorridor(null);
            corridor.getVertices().remove(p);
            p = walker.advance();
            isFirst = false;
        }

        if (chain != null && chain.size() > 1) {
            return navMesh.addCorridor(chain);
        }

        return null;
    }

    /**
     * Follows firstVertex's first outgoing edge and appends vertices to the end, then follows its
     * second edge and prepends vertices to the front, so the result is ordered along the chain.
     * Each branch stops at a visited vertex, a non-candidate or a dead end, and the result always
     * contains firstVertex.
     */
    private static List<NavMeshVertex> collectChain(NavMeshVertex firstVertex) {
        Set<NavMeshVertex> visited = new HashSet<>();
        LinkedList<NavMeshVertex> path = new LinkedList<>();

        visited.add(firstVertex);
        path.add(firstVertex);

        boolean forward = true;
        for (NavMeshEdge edge : firstVertex.getOutgoingEdges()) {
            NavMeshVertex previous = firstVertex;
            NavMeshVertex current = edge.getTarget();
            while (current != null) {
                if (visited.contains(current))
                    break;

                if (!isCandidate(current))
                    break;

                visited.add(current);
                if (forward)
                    path.add(current);
                else
                    path.addFirst(current);

                NavMeshVertex next = nextVertex(current, previous);

                previous = current;

                current = next;
            }
            forward = false;
        }

        return new ArrayList<>(path);
    }

    /**
     * Returns the first neighbour other than the vertex just left, or null at a dead end.
     */
    private static NavMeshVertex nextVertex(NavMeshVertex current, NavMeshVertex previous) {
        for (NavMeshEdge edge : current.getOutgoingEdges())
            if (edge.getTarget() != previous)
                return edge.getTarget();
        return null;
    }

    /**
     * Candidates have one or two outgoing edges, so they lie either at the end of a chain or
     * inside one.
     */
    private static boolean isCandidate(NavMeshVertex vertex) {
        int size = vertex.getOutgoingEdges().size();
        if (size != 1 && size != 2)
            return false;
        return true;
    }

    /**
     * Steps through a corridor starting from its narrowest edge: FORWARD starts at the edge's
     * target with the source behind it, and BACKWARD does the reverse.
     */
    private static class CorridorWalker {

        enum Direction {
            FORWARD, BACKWARD;

            Direction opposite() {
                switch (this) {
                    case FORWARD:
                        return BACKWARD;
                    case BACKWARD:
                        return FORWARD;
                }
                return null;
            }
        }

        private NavMeshVertex previousVertex;

        private NavMeshVertex currentVertex;

        private NavMeshEdge edge;

        private Direction direction;

        private int steps;

        private int maxSteps;

        CorridorWalker(Direction direction, NavMeshCorridor corridor) {
            edge = corridor.getNarrowestEdge();
            this.direction = direction;
            currentVertex = CorridorWalker.vertexAt(edge, direction);
            previousVertex = vertexAt(edge, direction.opposite());
            // The walk is limited to size - 1 advances, counted from the vertex list as it was
            // when the walker was created.
            maxSteps = corridor.getVertices().size() - 1;
            steps = 0;
        }

        /**
         * Returns null once the steps are used up or when the current vertex does not have exactly
         * two outgoing edges.
         */
        NavMeshVertex advance() {
            if (steps >= maxSteps)
                return null;
            int size = currentVertex.getOutgoingEdges().size();
            if (size != 2)
                return null;
            NavMeshVertex nextVertex = nextVertex(currentVertex, previousVertex);
            previousVertex = currentVertex;
            currentVertex = nextVertex;
            ++steps;
            return currentVertex;
        }

        NavMeshVertex firstVertex() {
            return vertexAt(edge, direction);
        }

        private static NavMeshVertex vertexAt(NavMeshEdge edge, Direction direction) {
            switch (direction) {
                case FORWARD:
                    return edge.getTarget();
                case BACKWARD:
                    return edge.getSource();
            }
            return null;
        }
    }

}
