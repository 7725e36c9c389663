// Stand-in for the simulation engine (host): the queue of a service with lines, a chain of segments.
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Coordinates are in pixels; the segments run from the back of the queue to its front, at the service. */
public class QueuePath implements Serializable {
    private final ServiceWLine<?> owner;
    private final List<MarkupSegment> segments = new ArrayList<>();

    public QueuePath(ServiceWLine<?> owner) {
        this.owner = owner;
    }

    /** The service the queue belongs to. */
    public ServiceWLine<?> getOwner() {
        return owner;
    }

    public void addSegment(MarkupSegment segment) {
        segments.add(segment);
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public MarkupSegment getSegment(int index) {
        return segments.get(index);
    }

    public Point getStartPoint() {
        return segments.get(0).getStart(new Point());
    }

    public Point getEndPoint() {
        return segments.get(segments.size() - 1).getEnd(new Point());
    }

    public double length() {
        return IMarkupSegment.chainLength(segments);
    }

    /** The point {@code offset} pixels from the start (clamped to the ends), written into {@code out}. */
    public Position getPositionAtOffset(double offset, Position out) {
        return IMarkupSegment.positionAlong(segments, offset, out);
    }

    /** The point {@code offset} pixels back from the end, written into {@code out}. */
    public Position getPositionAtOffsetFromEnd(double offset, Position out) {
        return getPositionAtOffset(length() - offset, out);
    }

    public BoundingRectangle getBounds() {
        BoundingRectangle r = new BoundingRectangle();
        for (MarkupSegment s : segments) {
            r.add(s.getStartX(), s.getStartY());
            r.add(s.getEndX(), s.getEndY());
        }
        return r;
    }

    /** True if (x, y) lies within {@code distance} pixels of the queue's line. */
    public boolean contains(double x, double y, double distance) {
        for (MarkupSegment s : segments) {
            if (Utilities.getDistanceFromPointToSegment(s.getStartX(), s.getStartY(), s.getEndX(), s.getEndY(), x, y) <= distance) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(double x, double y) {
        return contains(x, y, 0);
    }
}
