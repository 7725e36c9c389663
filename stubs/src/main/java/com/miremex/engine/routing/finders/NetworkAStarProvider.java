// Stand-in for the simulation engine (host): the graph of a path network for an A* search. Nodes
// are the vertices and paths the edges; a path is taken from its source to its target, and back
// too when it is bidirectional. A path costs its length, passing a node the distance between the
// ends of the two paths in it (or from the start point to the first path), in meters.
package com.miremex.engine.routing.finders;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.util.ArrayList;
import java.util.List;

public class NetworkAStarProvider implements IAStarProvider {
    protected final Object sourceVertex;
    protected final Point sourcePoint;
    protected final Object targetVertex;
    protected final Point targetPoint;

    public NetworkAStarProvider(Object sourceVertex, Point sourcePoint, Object targetVertex, Point targetPoint) {
        this.sourceVertex = sourceVertex;
        this.sourcePoint = sourcePoint;
        this.targetVertex = targetVertex;
        this.targetPoint = targetPoint;
    }

    /** Paths that can be left from {@code vertex}. */
    @Override
    public List<Object> getOutgoingEdges(Object vertex, Object previousEdge) {
        List<Object> result = new ArrayList<>();
        if (vertex instanceof Node) {
            Node node = (Node) vertex;
            for (int i = 0; i < node.getConnectionsCount(); i++) {
                Path p = (Path) node.getConnection(i);
                if (p.getSource() == node || p.isBidirectional()) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /** Paths by which {@code vertex} can be reached. */
    public List<Object> getIngoingEdges(Object vertex, Object nextEdge) {
        List<Object> result = new ArrayList<>();
        if (vertex instanceof Node) {
            Node node = (Node) vertex;
            for (int i = 0; i < node.getConnectionsCount(); i++) {
                Path p = (Path) node.getConnection(i);
                if (p.getTarget() == node || p.isBidirectional()) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /** The node at the other end of {@code edge}. */
    @Override
    public List<Object> getOppositeVertices(Object vertex, Object edge) {
        List<Object> result = new ArrayList<>();
        if (edge instanceof Path) {
            Path p = (Path) edge;
            if (p.getSource() == vertex) {
                result.add(p.getTarget());
            } else if (p.getTarget() == vertex) {
                result.add(p.getSource());
            }
        }
        return result;
    }

    /** Nodes reached from {@code vertex} along {@code edge}. */
    public List<Object> getOutgoingVertices(Object vertex, Object edge) {
        return getOppositeVertices(vertex, edge);
    }

    /** Nodes {@code vertex} is reached from along {@code edge}. */
    public List<Object> getIngoingVertices(Object vertex, Object edge) {
        return getOppositeVertices(vertex, edge);
    }

    @Override
    public double getEdgeScore(Object edge, Object vertex, Object oppositeVertex) {
        return edge instanceof Path ? ((Path) edge).length(LengthUnits.METER) : 0;
    }

    @Override
    public double getVertexScore(Object vertex, Object incomingEdge, Object outgoingEdge) {
        if (!(vertex instanceof Node) || !(outgoingEdge instanceof Path)) {
            return 0;
        }
        Node node = (Node) vertex;
        Path out = (Path) outgoingEdge;
        Point from = incomingEdge instanceof Path ? endAt((Path) incomingEdge, node)
                : vertex == sourceVertex ? sourcePoint : null;
        if (from == null) {
            return 0;
        }
        return out.getSpace().toLengthUnits(from.distance(endAt(out, node)), LengthUnits.METER);
    }

    @Override
    public double getHeuristicScore(Object vertex, Object targetVertex) {
        return 0;
    }

    /** The end of {@code path} that lies at {@code node}. */
    static Point endAt(Path path, Node node) {
        return path.getSource() == node ? path.getStartPoint() : path.getEndPoint();
    }
}
