/*
 * Finds transporter routes as ordered lists of paths between two locations, where each location is
 * either a node or an offset on a path. findRoute turns each location into a graph node to start
 * or end at. It then passes the search to a PathSearch built over the GraphOps adapter. GraphOps
 * exposes paths as edges with lengths in meters, transfer lengths at nodes and straight-line
 * distances between nodes. When a target offset on a bidirectional path has no required direction,
 * both ends are searched and the shorter total is kept, while the filter limits which paths a
 * route may use.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Instance of finding path between two locations.
 */
public class TransporterPathFinder {

    /**
     * The search engine is created once per finder over a GraphOps adapter, and findRoute calls it
     * at most twice per request.
     */
    private final PathSearch<Node, Path> pathSearch;

    TransporterPathFinder() {
        pathSearch = new PathSearch<>(new GraphOps());
    }

    /**
     *  Find a path route for transporter
     *
     * @param source Source location
     * @param target Target location
     * @param filter Path filter
     * @return Path sequence of paths starting at source and finishing at target,
     *         empty if both locations lie on the same path in travel order, {@code null} if no route exists
     */
    List<Path> findRoute(ILocation source, ILocation target, TransporterPathFinder.PathFilter filter) {
        // targetNode is where the search must end, and targetNodeSearch records which way the
        // transporter then runs along the target path; FORWARD means it enters at the path's
        // source end.
        Node sourceNode, targetNode = null;
        PathMovementDirection targetNodeSearch = null;
        PathMovementDirection direction = null;
        LocationPathOffset sourceOffset;
        LocationPathOffset targetOffset;

        switch (source.getType()) {
            case LOCATION_PATH_OFFSET:
                sourceOffset = (LocationPathOffset) source;
                direction = sourceOffset.getMovementDirection();
                // A transporter on a path leaves it at the end it is heading towards: moving
                // BACKWARD it exits at the path source, otherwise (FORWARD or no direction) at the
                // path target.
                sourceNode = direction == PathMovementDirection.BACKWARD ? sourceOffset.getPath().getSource() : sourceOffset.getPath().getTarget();
                if (sourceNode == null) {
                    String initialVertex = direction == PathMovementDirection.BACKWARD ? "Source" : "Target";
                    throw new NullPointerException(String.format("%s node for path '%s' is null ", initialVertex, sourceOffset.getPath().getName()));
                }
                break;
            case LOCATION_NODE:
            case LOCATION_ATTRACTOR:
                sourceOffset = null;
                sourceNode = ((NodeLocation) source).getNode();
                break;
            default:
                throw new RuntimeException("Unsupported source location type");
        }

        // These are set only for a target on a bidirectional path with no required direction, and
        // they give a second end that is searched as well as targetNode.
        PathMovementDirection targetNode2Search = null;
        Node targetNode2 = null;

        switch (target.getType()) {
            case LOCATION_PATH_OFFSET:
                targetOffset = (LocationPathOffset) target;
                Path targetPath = targetOffset.getPath();

                if (targetOffset.getMovementDirection() == null) {
                    if (targetPath.isBidirectional()) {
                        targetNode = targetPath.getSource();
                        targetNodeSearch = PathMovementDirection.FORWARD;
                        targetNode2 = targetPath.getTarget();
                        targetNode2Search = PathMovementDirection.BACKWARD;
                        // If the path has no source node, its target end becomes the primary end
                        // instead.
                        if (targetNode == null) {
                            targetNode = targetNode2;
                            targetNodeSearch = targetNode2Search;
                        }
                    } else {
                        // A one-way path can only be entered at its source and travelled forward.
                        targetNode = targetPath.getSource();
                        targetNodeSearch = PathMovementDirection.FORWARD;
                    }
                }
                else if (targetOffset.getMovementDirection() == PathMovementDirection.FORWARD) {
                    targetNode = targetPath.getSource();
                    targetNodeSearch = PathMovementDirection.FORWARD;
                } else if (targetOffset.getMovementDirection() == PathMovementDirection.BACKWARD) {
                    // Running BACKWARD along the target path means entering it at its target end.
                    targetNode = targetPath.getTarget();
                    targetNodeSearch = PathMovementDirection.BACKWARD;
                }
                break;
            case LOCATION_NODE:
            case LOCATION_ATTRACTOR:
                targetOffset = null;
                targetNode = ((NodeLocation) target).getNode();
                break;
            default:
                throw new RuntimeException("Unsupported source location type");
        }

        // both locations on the same path with the target ahead in travel direction: nothing to traverse
        if (sourceOffset != null && targetOffset != null &&
            sourceOffset.getPath() == targetOffset.getPath() &&
            (targetNodeSearch == null || direction == targetNodeSearch)) {
            // For example, moving FORWARD from offset 2 to offset 5 needs no paths. From 5 to 2
            // the transporter must leave the path and come back round, so the search below runs.
            if (direction == PathMovementDirection.FORWARD && sourceOffset.getOffset() <= targetOffset.getOffset()
                || direction == PathMovementDirection.BACKWARD && sourceOffset.getOffset() >= targetOffset.getOffset()) {
                return Collections.emptyList();
            }
        }

        Path sourceStartPath2 = (sourceOffset == null) ? null : sourceOffset.getPath();
        // A null result means no route to targetNode was found.
        List<Path> path = pathSearch.search(sourceNode, targetNode, filter);
        // If the first end cannot be reached, the second end, if any, is tried instead.
        if (path == null) {
            // With no second end, an unreachable first end means the whole request has no route.
            return targetNode2 == null ? null : pathSearch.search(sourceNode, targetNode2, filter);
        } else {
            // for a bidirectional target path, keep the route to whichever end gives the shorter total length
            if (targetNode2 != null) {
                List<Path> path2 = pathSearch.search(sourceNode, targetNode2, filter);
                if (path2 != null) {
                    // Both candidates are measured in meters, and each then adds the stretch run
                    // on the target path itself up to the offset.
                    double l1 = PathPositioner.totalLength(path, AgentConstants.METER);
                    double l2 = PathPositioner.totalLength(path2, AgentConstants.METER);
                    if (targetOffset != null) {
                        // For example, if the target path is 10 m long and the offset is 3,
                        // entering at the source end adds 3 m and entering at the target end adds
                        // 10 - 3 = 7 m.
                        l1 += targetNodeSearch == PathMovementDirection.FORWARD ? targetOffset.getOffset() :  targetOffset.getPath().length(AgentConstants.METER) - targetOffset.getOffset();
                        l2 += targetNode2Search == PathMovementDirection.FORWARD ? targetOffset.getOffset() : targetOffset.getPath().length(AgentConstants.METER) - targetOffset.getOffset();
                    }

                    // On a tie the route to the first end is kept.
                    if (l2 < l1) {
                        path = path2;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Predicate deciding which paths a route may use
     */
    interface PathFilter extends PathPredicate<Node, Path> {}

    /**
     * Adapter that lets PathSearch treat markup nodes as vertices and paths as edges.
     */
    private class GraphOps implements PathGraph<Node, Path> {

        @Override
        public Node getSource(Path path) {
            return path.getSource();
        }

        @Override
        public Node getTarget(Path path) {
            return path.getTarget();
        }

        @Override
        public List<Path> getConnections(Node node) {
            List<Path> connections = new ArrayList<Path>();

            for (int i = 0; i < node.getConnectionsCount(); i++) {
                Path path = node.getConnection(i);
                // Only usable departures are offered: a one-way path counts only from its source
                // node, while a bidirectional path is usable from either end.
                if (path.getSource() == node || path.isBidirectional()) {
                    connections.add(path);
                }
            }
            return connections;
        }

        @Override
        public Node getOpposite(Path path, Node node) {
            // Nodes are compared by identity, and a node at neither end of the path raises an
            // exception.
            if (node == path.getSource())
                return path.getTarget();
            else if (node == path.getTarget())
                return path.getSource();
            throw new RuntimeException();
        }

        @Override
        public double getLength(Path path, boolean forward) {
            // The direction flag is ignored, so a path reports the same length in meters either
            // way.
            return path.length(AgentConstants.METER);
        }

        @Override
        public double getTransferLength(Node node, Path previousPath, Path p) {
            // The node gives the distance spent switching from previousPath to p. Its space's
            // scale converts that into meters so it adds up with path lengths.
            double d = node.getTransferDistance(previousPath, p);
            return node.getSpace().getScale().toLengthUnits(d, AgentConstants.METER);
        }

        @Override
        public double getDistance(Node node1, Node node2) {
            Point node1Point = null;
            Point node2Point = null;

            // A PointNode position comes from getXYZ, while an AreaNode position is built from its
            // X, Y and Z.
            if (node1 instanceof PointNode) {
                PointNode node1PointNode = (PointNode) node1;
                node1Point = node1PointNode.getXYZ(null);
            } else if (node1 instanceof AreaNode) {
                AreaNode node1AreaNode = (AreaNode) node1;
                node1Point = new Point(node1AreaNode.getX(), node1AreaNode.getY(), node1AreaNode.getZ());
            } else {
                throw new RuntimeException("Unsupported node type");
            }

            if (node2 instanceof PointNode) {
                PointNode node2PointNode = (PointNode) node2;
                node2Point = node2PointNode.getXYZ(null);
            } else if (node2 instanceof AreaNode) {
                AreaNode node2AreaNode = (AreaNode) node2;
                node2Point = new Point(node2AreaNode.getX(), node2AreaNode.getY(), node2AreaNode.getZ());
            } else {
                throw new RuntimeException("Unsupported node type");
            }

            // Returns the straight-line distance between the two positions; any other node kind
            // has already thrown above.
            return node1Point.distance(node2Point);
        }
    }

    /**
     * Filter for paths to avoid
     */
    static class ExcludedPathFilter implements PathFilter {

        /**
         * A set gives direct membership checks, and duplicate paths in the input collapse into one
         * entry.
         */
        private final Set<Path> excludedPaths;

        /**
         * Wrapper for the specified paths to exclude
         * @param excludedPaths paths to exclude
         */
        ExcludedPathFilter(final Path... excludedPaths) {
            // A null array is rejected, while an empty array excludes nothing.
            Objects.requireNonNull(excludedPaths);
            this.excludedPaths = new HashSet<>(Arrays.asList(excludedPaths));
        }

        @Override
        public boolean accepts(Path path) {
            // A path passes unless it is in the set, and membership follows Path's equals and
            // hashCode.
            return !excludedPaths.contains(path);
        }
    }
}
