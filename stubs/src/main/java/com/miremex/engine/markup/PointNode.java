// Stand-in for the simulation engine (host): PointNode.
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import java.util.ArrayList;
import java.util.List;

public class PointNode extends Node implements StackerCraneIOSystemUnit {
    private final double radius;
    private final List<Path> paths = new ArrayList<>();
    private final List<PathConnector> connectors = new ArrayList<>();

    /** A node at (x, y) with the given radius, in pixels; path ends within the radius connect to it. */
    public PointNode(double x, double y, double radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    /** The node's centre. */
    @Override
    public double getNearestPoint(Point p, Point out) {
        out.setLocation(x, y, z);
        return p.distance(out);
    }

    @Override
    public boolean contains(double px, double py) {
        return Utilities.getLength(px - x, py - y) <= Math.max(radius, 1e-6);
    }

    void connect(Path path) {
        if (!paths.contains(path)) {
            paths.add(path);
        }
    }

    /**
     * One connector per pair of connected paths; where their ends at this node lie apart, the
     * connector holds an internal straight path joining them.
     */
    void createConnectors() {
        connectors.clear();
        for (int i = 0; i < paths.size(); i++) {
            for (int j = i + 1; j < paths.size(); j++) {
                Point a = endAt(paths.get(i));
                Point b = endAt(paths.get(j));
                Path internal = null;
                if (!a.equals2D(b, 1e-9)) {
                    internal = new Path();
                    internal.addSegment(new MarkupSegmentLine(a.x, a.y, a.z, b.x, b.y, b.z));
                    internal.setOwner(getOwner());
                    internal.setLevel_xjal(getLevel());
                    internal.setEnds_xjal(this, this);
                }
                connectors.add(new PathConnector(paths.get(i), paths.get(j), internal));
            }
        }
    }

    private Point endAt(Path path) {
        return path.getSource() == this ? path.getStartPoint() : path.getEndPoint();
    }

    /** The connector of the two paths at this node (in either order), or null if they do not both end here. */
    public PathConnector getConnector(Path path1, Path path2) {
        for (PathConnector c : connectors) {
            if ((c.getPath1() == path1 && c.getPath2() == path2) || (c.getPath1() == path2 && c.getPath2() == path1)) {
                return c;
            }
        }
        return null;
    }

    public List<PathConnector> getConnectors() {
        return connectors;
    }

    /** The paths other than {@code path} that end at this node. */
    public List<Path> getConnectedExternalPaths(Path path) {
        List<Path> result = new ArrayList<>(paths);
        result.remove(path);
        return result;
    }

    /** The internal connector paths joining {@code path} to the other paths at this node. */
    public List<Path> getConnectedInternalPaths(Path path) {
        List<Path> result = new ArrayList<>();
        for (PathConnector c : connectors) {
            if ((c.getPath1() == path || c.getPath2() == path) && c.getPathConnector() != null) {
                result.add(c.getPathConnector());
            }
        }
        return result;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        r.add(x - radius, y - radius);
        r.add(x + radius, y + radius);
    }

    /** Every position in a point node is its centre. */
    @Override
    public Position getPosition(int index, int count, Position out) {
        Position p = out != null ? out : new Position();
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }
}
