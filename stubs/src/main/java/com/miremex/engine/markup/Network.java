// Stand-in for the simulation engine (host): Network.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Network extends MarkupShape implements INetwork, HasLevel {
    private final List<Node> nodes = new ArrayList<>();
    private final List<Path> paths = new ArrayList<>();

    /** A network of the given nodes and paths; paths connect to the nodes their ends lie in when the level is initialized. */
    public Network(MarkupShape... elements) {
        for (MarkupShape e : elements) {
            if (e instanceof Node) {
                nodes.add((Node) e);
            } else if (e instanceof Path) {
                paths.add((Path) e);
            }
        }
    }

    public List<Node> nodes() {
        return nodes;
    }

    public List<Path> paths() {
        return paths;
    }

    @Override
    public INetworkMarkupElement getNearestNetworkElement(Point p, Point out) {
        INetworkMarkupElement nearest = null;
        double best = Double.POSITIVE_INFINITY;
        Point q = new Point();
        List<INetworkMarkupElement> all = new ArrayList<>(nodes);
        all.addAll(paths);
        for (INetworkMarkupElement e : all) {
            double d = e.getNearestPoint(p, q);
            if (d < best) {
                best = d;
                nearest = e;
                out.setLocation(q);
            }
        }
        return nearest;
    }

    /**
     * The networks agents can reach from this one through ports; the stand-in models no ports
     * joining networks, so a network is related to itself only.
     */
    public List<? extends Network> getRelatedNetworks() {
        return Collections.singletonList(this);
    }

    void initialize(Agent owner, Level level) {
        for (MarkupShape e : elements()) {
            if (e.getOwner() == null) {
                e.setOwner(owner);
            }
            e.setLevel_xjal(level);
        }
        nodes.forEach(n -> n.setNetwork_xjal(this));
        paths.forEach(p -> p.setNetwork_xjal(this));
        for (Path path : paths) {
            Point start = path.getStartPoint();
            Point end = path.getEndPoint();
            Node source = nodeAt(start);
            Node target = nodeAt(end);
            path.setEnds_xjal(source, target);
            for (Node n : new Node[]{source, target}) {
                if (n instanceof PointNode) {
                    ((PointNode) n).connect(path);
                }
            }
        }
        for (Node n : nodes) {
            if (n instanceof PointNode) {
                ((PointNode) n).createConnectors();
            }
        }
    }

    private Node nodeAt(Point p) {
        for (Node n : nodes) {
            if (n.contains(p.x, p.y)) {
                return n;
            }
        }
        return null;
    }

    private List<MarkupShape> elements() {
        List<MarkupShape> all = new ArrayList<>(nodes);
        all.addAll(paths);
        return all;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        elements().forEach(e -> e.addBounds(r));
    }
}
