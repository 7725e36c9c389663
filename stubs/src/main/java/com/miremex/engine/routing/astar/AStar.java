// Stand-in for the simulation engine (host): AStar, a plain A* search over an IAStarProvider.
package com.miremex.engine.routing.astar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

public class AStar implements Serializable {

    /**
     * Cheapest route from {@code source} to {@code target}, or null when there is none. A search
     * state is a vertex (told apart by equals) together with the edge it was entered by, since the provider's edges and
     * costs may depend on that edge. Leaving vertex v (entered by edge p) along edge e to w costs
     * {@code getVertexScore(v, p, e) + getEdgeScore(e, v, w)}. Vertices the vertex filter rejects
     * and edges {@link IAStarProvider#skipEdge} rejects are not used; null filters accept all.
     */
    public GraphRoute compute(IAStarProvider provider, Object source, Object target,
                              Predicate<Object> vertexFilter, Predicate<Object> edgeFilter) {
        if (source == target) {
            return new GraphRoute(source, target, new ArrayList<>(), new ArrayList<>());
        }
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        Map<Key, Double> best = new HashMap<>();
        Set<Key> closed = new HashSet<>();
        Node start = new Node(source, null, null, 0, provider.getHeuristicScore(source, target));
        open.add(start);
        best.put(start.key(), 0.0);
        while (!open.isEmpty()) {
            Node n = open.poll();
            if (n.vertex == target) {
                return toRoute(n, source, target);
            }
            if (!closed.add(n.key())) {
                continue;
            }
            for (Object e : provider.getOutgoingEdges(n.vertex, n.edge)) {
                if (provider.skipEdge(e, edgeFilter)) {
                    continue;
                }
                for (Object w : provider.getOppositeVertices(n.vertex, e)) {
                    if (w == null || (vertexFilter != null && !vertexFilter.test(w))) {
                        continue;
                    }
                    Key k = new Key(w, e);
                    if (closed.contains(k)) {
                        continue;
                    }
                    double g = n.g + provider.getVertexScore(n.vertex, n.edge, e) + provider.getEdgeScore(e, n.vertex, w);
                    Double known = best.get(k);
                    if (known != null && known <= g) {
                        continue;
                    }
                    best.put(k, g);
                    open.add(new Node(w, e, n, g, g + provider.getHeuristicScore(w, target)));
                }
            }
        }
        return null;
    }

    private static GraphRoute toRoute(Node last, Object source, Object target) {
        List<Object> vertices = new ArrayList<>();
        List<Object> edges = new ArrayList<>();
        for (Node n = last; n != null; n = n.parent) {
            vertices.add(n.vertex);
            if (n.edge != null) {
                edges.add(n.edge);
            }
        }
        Collections.reverse(vertices);
        Collections.reverse(edges);
        return new GraphRoute(source, target, vertices, edges);
    }

    private static final class Node {
        final Object vertex;
        final Object edge;
        final Node parent;
        final double g;
        final double f;

        Node(Object vertex, Object edge, Node parent, double g, double f) {
            this.vertex = vertex;
            this.edge = edge;
            this.parent = parent;
            this.g = g;
            this.f = f;
        }

        Key key() {
            return new Key(vertex, edge);
        }
    }

    private static final class Key {
        final Object vertex;
        final Object edge;

        Key(Object vertex, Object edge) {
            this.vertex = vertex;
            this.edge = edge;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && Objects.equals(((Key) o).vertex, vertex) && ((Key) o).edge == edge;
        }

        @Override
        public int hashCode() {
            return Objects.hash(Objects.hashCode(vertex), System.identityHashCode(edge));
        }
    }
}
