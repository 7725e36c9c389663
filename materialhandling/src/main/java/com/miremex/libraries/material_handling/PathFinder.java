package com.miremex.libraries.material_handling;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

// exit from cycle can be in two cases:
// either graph is fully explored or destination node is popped from the priority queue
// wayfinding algorithm is based on Dijkstra algorithm
class PathFinder<N, P> {

    private final NetworkAdapter<N, P> graph;

    PathFinder(NetworkAdapter<N, P> adapter) {
        this.graph = adapter;
    }

    /**
     * Find path on the base of graph system Dijkstra algorithm
     *
     * @param start destination start point of the route
     * @param end   destination end point of the route
     * @return paths leading from the start node to the end node, empty list if they coincide, or null if none found
     */
    List<P> findPath(N start, N end, RouteFilter filter) {
        if (start == null || end == null) {
            return null;
        }

        if (start == end) {
            return Collections.emptyList();
        }

        Map<N, Double> cost = new LinkedHashMap<>();
        Map<N, Double> estimate = new LinkedHashMap<>();

        // map point -> point
        Map<N, N> from = new LinkedHashMap<>();

        Set<N> open = new LinkedHashSet<>();
        Set<N> closed = new LinkedHashSet<>();

        // The comparator reads the cost map at comparison time, so a node's cost must be stored
        // before the node is queued: cost.put runs before queue.add for this reason.
        Queue<N> queue = new PriorityQueue<>(new CostComparator(cost));
        cost.put(start, 0d);
        open.add(start);
        queue.add(start);

        List<P> path = null;
        while (!queue.isEmpty()) {
            N pointCur = queue.poll();

            // Nodes rejected by the filter are dropped when popped. A rejected start or end
            // therefore yields null.
            if (filter != null && !filter.acceptNode(pointCur)) {
                continue;
            }

            // if destination node is popped from the priority queue,
            // we are sure that it has shortest path to the start point
            if (pointCur == end) {
                path = reconstructPath(start, end, from);
                break;
            }

            open.remove(pointCur);
            closed.add(pointCur);

            List<P> nextSet = graph.pathsOf(pointCur);
            for (P road : nextSet) {
                // traverse only graph elements accepted by the filter
                if (filter != null && !filter.acceptPath(road)) {
                    continue;
                }

                N pointNext = graph.otherEnd(road, pointCur);
                // skip if there is some inconsistencies in topology
                if (pointNext == null || filter != null && !filter.acceptNode(pointNext)) {
                    continue;
                }

                if (closed.contains(pointNext)) {
                    // next point is already visited/processed, skip it
                    continue;
                }

                // The cost is the cost of pointCur, plus the road length in the direction of
                // travel, plus the turn penalty from the road that reached pointCur. For example,
                // 10 + 4 + 1.5 gives 15.5.
                double costCur = edgeCost(road, pointNext, from, cost);

                if (!open.contains(pointNext)) {
                    from.put(pointNext, pointCur);
                    double estimateDistance = graph.distanceBetween(pointNext, end);
                    cost.put(pointNext, costCur);
                    estimate.put(pointNext, estimateDistance);
                    open.add(pointNext);
                    queue.add(pointNext);
                } else {
                    Double c = cost.get(pointNext);
                    // A cheaper route replaces both the cost and the predecessor, so the
                    // reconstructed path follows the cheaper route.
                    if (c > costCur) {
                        queue.remove(pointNext);
                        cost.put(pointNext, costCur);
                        from.put(pointNext, pointCur);
                        queue.add(pointNext);
                    }
                }
            }
        }

        return path;
    }

    private double edgeCost(P road, N pointNext, Map<N, N> from, Map<N, Double> cost) {
        N node = graph.otherEnd(road, pointNext);
        // turn costs
        double turnCost = 0d;
        // The start node has no predecessor, so the first leg carries no turn cost.
        N prevNode = from.get(node);
        if (prevNode != null) {
            // If parallel edges join the two nodes, the turn is measured against the shortest one.
            P prevRoad = findEdge(prevNode, node);
            turnCost = graph.turnAngleCost(node, prevRoad, road);
        }

        double cumulativeCost = cost.get(node);
        // True when the road is traversed from its start node to its end node.
        boolean directed = graph.endNode(road) == pointNext;
        return cumulativeCost + graph.lengthOf(road, directed) + turnCost;
    }

    /**
     * Walks predecessors back from end, prepending one edge per step and stopping at start. For
     * example, with from {B:A, C:B} and end C, the result is [edge(B,C) preceded by edge(A,B)]. A
     * missing predecessor gives null.
     */
    private List<P> reconstructPath(N start, N end, Map<N, N> from) {
        LinkedList<P> record = new LinkedList<>();
        N x = end;
        while (true) {
            // a node missing from the 'from' map means the route is broken

            if (x == null) {
                record = null;
                break;
            } else {
                N y = from.get(x);
                record.addFirst(findEdge(y, x));
                x = y;
                if (x == start) {
                    break;
                }
            }
        }

        return record;
    }


    /**
     * Find edge between two points with shortest length
     *
     * @param startNode the first node
     * @param endNode   the second node
     * @return connecting edge or null
     */
    P findEdge(N startNode, N endNode) {

        // Picks the shortest of the edges joining the two nodes and returns null if none does.
        P bestPath = null;
        double bestLength = Double.POSITIVE_INFINITY;

        List<P> paths = graph.pathsOf(startNode);
        for (P path : paths) {
            if (graph.startNode(path) == endNode || graph.endNode(path) == endNode) {
                double len = graph.lengthOf(path, graph.startNode(path) == endNode);
                if (len < bestLength) {
                    bestLength = len;
                    bestPath = path;
                }
            }
        }

        return bestPath;
    }

    /**
     * Orders nodes by their accumulated cost
     */
    private class CostComparator implements Comparator<N> {
        private final Map<N, Double> costs;

        public CostComparator(Map<N, Double> costs) {
            this.costs = costs;
        }

        @Override
        public int compare(N n1, N n2) {
            // Nulls sort last and the same instance compares equal before any map lookup. Any
            // other node must have a cost entry, or unboxing throws.
            if (n1 == null) {
                return 1;
            }

            if (n2 == null) {
                return -1;
            }

            if (n1 == n2) {
                return 0;
            }

            return Double.compare(costs.get(n1), costs.get(n2));
        }
    }

}
