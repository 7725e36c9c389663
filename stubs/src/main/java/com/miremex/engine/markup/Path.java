// Stand-in for the simulation engine (host): Path.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.material_handling.IPathDescriptor;
import com.miremex.engine.Utilities;
import java.util.ArrayList;
import java.util.List;

import com.miremex.engine.Path3D;

public class Path extends MarkupShape implements IPath<Path>, Path3D, INetworkMarkupElement, Iterable<MarkupSegment> {
    private final List<MarkupSegment> segments = new ArrayList<>();
    private Node source;
    private Node target;
    private Network network;

    public void addSegment(MarkupSegment segment) {
        segments.add(segment);
    }

    /** The path's segments from its start to its end. */
    @Override
    public java.util.Iterator<MarkupSegment> iterator() {
        return segments.iterator();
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

    /** The network the path belongs to (set when its level is initialized), or null. */
    public Network getNetwork() {
        return network;
    }

    void setNetwork_xjal(Network network) {
        this.network = network;
    }

    /** The point of the path nearest to {@code p} (arcs taken as 16 chords), written into {@code out}; returns its distance. */
    @Override
    public double getNearestPoint(Point p, Point out) {
        double best = Double.POSITIVE_INFINITY;
        Point a = new Point(), b = new Point();
        for (MarkupSegment segment : segments) {
            int chords = segment instanceof MarkupSegmentLine ? 1 : 16;
            segment.getStart(a);
            for (int i = 1; i <= chords; i++) {
                if (i == chords) {
                    segment.getEnd(b);
                } else {
                    b.setLocation(segment.getPositionAtOffset(segment.length() * i / chords, new Position()));
                }
                double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
                double lengthSq = dx * dx + dy * dy + dz * dz;
                double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / lengthSq));
                Point q = new Point(a.x + t * dx, a.y + t * dy, a.z + t * dz);
                double d = p.distance(q);
                if (d < best) {
                    best = d;
                    out.setLocation(q);
                }
                a.setLocation(b);
            }
        }
        return best;
    }

    void setEnds_xjal(Node source, Node target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public Point getStartPoint() {
        return segments.get(0).getStart(new Point());
    }

    /** Prepares the path after its segments were added; the stand-in keeps nothing derived from them. */
    public void initializeInternal() {
    }

    /** The start point of the path, facing along its first segment. */
    public Position getStartPosition() {
        return segments.get(0).getPositionAtOffset(0, new Position());
    }

    /** The end point of the path, facing along its last segment. */
    public Position getEndPosition() {
        MarkupSegment last = segments.get(segments.size() - 1);
        return last.getPositionAtOffset(last.length(), new Position());
    }

    /** The start point of the path, written into {@code out}. */
    public Point getStartPoint(Point out) {
        return segments.get(0).getStart(out);
    }

    /**
     * The point of the path nearest to the ray from (x1, y1) through (x2, y2), in the XY plane,
     * written into {@code out}: where the path crosses the ray, else the nearest of the path's and
     * the ray's ends (arcs are taken as 16 chords). Returns its offset from the path's start
     * (pixels), or -1 if it lies behind the ray's start.
     */
    public double getNearestPointOnRay(double x1, double y1, double x2, double y2, Point out) {
        double len = Utilities.getLength(x2 - x1, y2 - y1);
        double dx = (x2 - x1) / len, dy = (y2 - y1) / len;
        double best = Double.POSITIVE_INFINITY, bestOffset = 0, offset = 0;
        Point a = new Point(), b = new Point(), nearest = new Point();
        Position at = new Position();
        for (MarkupSegment segment : segments) {
            int pieces = segment instanceof MarkupSegmentArc ? 16 : 1;
            double chord = segment.length() / pieces;
            segment.getStart(a);
            for (int k = 1; k <= pieces; k++, offset += chord) {
                segment.getPositionAtOffset(chord * k, at);
                b.setLocation(at.x, at.y, at.z);
                double ex = b.x - a.x, ey = b.y - a.y;
                double cross = ex * dy - ey * dx;
                double[] s = new double[4], d = new double[4];
                if (cross != 0) {
                    s[0] = ((x1 - a.x) * dy - (y1 - a.y) * dx) / cross;
                    double t = ((x1 - a.x) * ey - (y1 - a.y) * ex) / cross;
                    d[0] = s[0] >= 0 && s[0] <= 1 && t >= 0 ? 0 : Double.POSITIVE_INFINITY;
                } else {
                    d[0] = Double.POSITIVE_INFINITY;
                }
                s[1] = 0;
                s[2] = 1;
                double e2 = ex * ex + ey * ey;
                s[3] = e2 == 0 ? 0 : Math.max(0, Math.min(1, ((x1 - a.x) * ex + (y1 - a.y) * ey) / e2));
                for (int i = 1; i < 4; i++) {
                    double px = a.x + s[i] * ex, py = a.y + s[i] * ey;
                    double t = i == 3 ? 0 : Math.max(0, (px - x1) * dx + (py - y1) * dy);
                    d[i] = Utilities.getDistanceSq(px, py, x1 + t * dx, y1 + t * dy);
                }
                for (int i = 0; i < 4; i++) {
                    if (d[i] < best) {
                        best = d[i];
                        bestOffset = offset + s[i] * chord;
                        nearest.setLocation(a.x + s[i] * ex, a.y + s[i] * ey, a.z + s[i] * (b.z - a.z));
                    }
                }
                a.setLocation(b);
            }
        }
        out.setLocation(nearest);
        return (nearest.x - x1) * dx + (nearest.y - y1) * dy < 0 ? -1 : bestOffset;
    }

    @Override
    public Point getEndPoint() {
        return segments.get(segments.size() - 1).getEnd(new Point());
    }

    @Override
    public double length(LengthUnits units) {
        return getSpace().toLengthUnits(IMarkupSegment.chainLength(segments), units);
    }

    @Override
    public Position getPositionAtOffset(double offset, LengthUnits units, Position out) {
        double pixels = getSpace() == null ? offset : getSpace().toPixels(offset, units);
        return IMarkupSegment.positionAlong(segments, pixels, out != null ? out : new Position());
    }

    /** Point at {@code offset} (in {@code units}) from the start, clamped to the path's ends, written into {@code out} (a new point when null). */
    public Point getPointAtOffset(double offset, LengthUnits units, Point out) {
        Position p = IMarkupSegment.positionAlong(segments, getSpace().toPixels(offset, units), new Position());
        return (out != null ? out : new Point()).setLocation(p.x, p.y, p.z);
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

    private boolean bidirectional = true;
    private double maxSpeed = Double.POSITIVE_INFINITY;
    private int maxNumberOfTransporters = Integer.MAX_VALUE;
    private IPathDescriptor<?> materialLibraryDescriptor;

    /** True (the default) if agents may move along the path both ways, false if only from its start to its end. */
    public boolean isBidirectional() {
        return bidirectional;
    }

    /** True if a speed limit was set on the path. */
    public boolean isLimitSpeed() {
        return maxSpeed != Double.POSITIVE_INFINITY;
    }

    public double getMaxSpeed(SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(maxSpeed, units);
    }

    /** True if the number of transporters on the path at once is limited. */
    public boolean isLimitNumberOfTransporters() {
        return maxNumberOfTransporters != Integer.MAX_VALUE;
    }

    public int getMaxNumberOfTransporters() {
        return maxNumberOfTransporters;
    }

    /** The material handling library's descriptor of the path, or null. */
    public IPathDescriptor<?> getMaterialLibraryDescriptor() {
        return materialLibraryDescriptor;
    }

    public void setMaterialLibraryDescriptor(IPathDescriptor<?> descriptor) {
        this.materialLibraryDescriptor = descriptor;
    }

    /** The transporters on the path now, as its descriptor keeps them (none without one). */
    @SuppressWarnings("unchecked")
    public List<Agent> getTransporters() {
        return materialLibraryDescriptor == null ? new ArrayList<>() : (List<Agent>) materialLibraryDescriptor.getTransporters();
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
