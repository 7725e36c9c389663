// Stand-in for the simulation engine (host): Path.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import java.util.ArrayList;
import java.util.List;

import com.miremex.engine.Path3D;

public class Path extends MarkupShape implements IPath<Path>, Path3D {
    private final List<MarkupSegment> segments = new ArrayList<>();
    private Node source;
    private Node target;

    public void addSegment(MarkupSegment segment) {
        segments.add(segment);
    }

    @Override
    public int getSegmentCount() {
        return segments.size();
    }

    @Override
    public MarkupSegment getSegment(int index) {
        return segments.get(index);
    }

    /** The node at the path's start, set when its network is initialized (null if none). */
    @Override
    public Node getSource() {
        return source;
    }

    /** The node at the path's end, set when its network is initialized (null if none). */
    @Override
    public Node getTarget() {
        return target;
    }

    void setEnds_xjal(Node source, Node target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public Point getStartPoint() {
        return segments.get(0).getStart(new Point());
    }

    @Override
    public Point getEndPoint() {
        return segments.get(segments.size() - 1).getEnd(new Point());
    }

    private double lengthPixels() {
        double length = 0;
        for (MarkupSegment segment : segments) {
            length += segment.length();
        }
        return length;
    }

    @Override
    public double length(LengthUnits units) {
        return getSpace().toLengthUnits(lengthPixels(), units);
    }

    /** Point at {@code offset} (in {@code units}) from the start, clamped to the path's ends, written into {@code out}. */
    public Point getPointAtOffset(double offset, LengthUnits units, Point out) {
        double rest = Math.max(0, Math.min(lengthPixels(), getSpace().toPixels(offset, units)));
        Position p = new Position();
        for (int i = 0; i < segments.size(); i++) {
            MarkupSegment segment = segments.get(i);
            double length = segment.length();
            if (rest <= length || i == segments.size() - 1) {
                segment.getPositionAtOffset(Math.min(rest, length), p);
                break;
            }
            rest -= length;
        }
        return out.setLocation(p.x, p.y, p.z);
    }

    /** Points of the path: the start of each segment, then the end of the last one. */
    @Override
    public int getNPoints() {
        return segments.isEmpty() ? 0 : segments.size() + 1;
    }

    private Point point(int i) {
        return i < segments.size() ? segments.get(i).getStart(new Point()) : segments.get(i - 1).getEnd(new Point());
    }

    @Override
    public double getPointDx(int i) {
        return point(i).x - getX();
    }

    @Override
    public double getPointDy(int i) {
        return point(i).y - getY();
    }

    @Override
    public double getPointDz(int i) {
        return point(i).z - getZ();
    }

    /** A path has no height offset of its own. */
    @Override
    public double getZOffset() {
        return 0;
    }

    /** The agent that reports for this path (its owner). */
    public Agent getPresentable() {
        return getOwner();
    }

    @Override
    void addBounds(BoundingRectangle r) {
        Point p = new Point();
        for (MarkupSegment segment : segments) {
            segment.getStart(p);
            r.add(p.x, p.y);
            segment.getEnd(p);
            r.add(p.x, p.y);
        }
    }
}
