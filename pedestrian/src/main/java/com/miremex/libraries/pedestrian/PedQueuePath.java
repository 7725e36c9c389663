package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.QueuePath;
import com.miremex.libraries.modules.level_system.Constraint;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;

/**
 * A convenience class for work with {@link QueuePath} in {@link PedLevel_xjal}s.
 *
 */
class PedQueuePath implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Local level unit space is different from a global level meter space, so we need to scale most values */
    @MireMexCustomSerialization
    private transient PedLevel_xjal level;

    @MireMexCustomSerialization
    private transient QueuePath queuePath;

    private Position startPosition;
    private BoundingBox bounds;
    private Point endPoint;
    private Point startPoint;
    /**
     * Length of the path in meters, taken at construction.
     */
    private double length;
    private Segment exitRay;
    private double offset;
    /**
     * Reused by pointAt so queue lookups allocate no Position; each result is still a new Point.
     */
    private Position scratchPosition = new Position();

    PedQueuePath(PedLevel_xjal level, QueuePath qp) {
        this.level = level;
        queuePath = qp;
        {
            Point qStartPoint = qp.getStartPoint();
            Point qEndPoint = qp.getEndPoint();
            endPoint = new Point(qEndPoint.x, qEndPoint.y);
            startPoint = new Point(qStartPoint.x, qStartPoint.y);
        }
        // Path length is kept in meters, while the queue path and exit ray stay in level pixels.
        length = level.toMeters(qp.length());
        startPosition = qp.getPositionAtOffset(0, new Position());
        bounds = new BoundingBox(qp.getBounds().getMinX(), qp.getBounds().getMinY(),
                qp.getBounds().getMaxX(), qp.getBounds().getMaxY());
    }

    PedLevel_xjal getLevel() {
        return level;
    }

    QueuePath getQueuePath() {
        return queuePath;
    }

    double getOffset() {
        return offset;
    }

    void setOffset(double offset) {
        this.offset = offset;
    }

    /**
     * @return The starting position of the path.
     */
    public Position getStartPosition() {
        return startPosition;
    }

    /**
     * @return The length of the path in meters.
     */
    public double getLength() {
        return length;
    }

    /**
     * @return A reference to the end point of the path of internal representation. Do not modify.
     */
    public Point getEndPoint() {
        return endPoint;
    }
    /**
     * @return A reference to the start point of the path of internal representation. Do not modify.
     */
    public Point getStartPoint() {
        return startPoint;
    }

    /**
     * @param distance - distance to trace; if bigger than queue length, then we will search for a hidden exit ray;
     */
    public Point pointAt(double distance) {
        // Distance is in meters and counts from the end of the queue. Past the queue length, the
        // overrun continues from the start point along the exit ray. Example: a length of 10 with
        // distance 12 gives 2 m along the ray.
        if (distance > length) {
            if (exitRay == null) {
                // Without an exit ray, every distance past the length gives a copy of the start
                // point.
                return new Point(startPoint);
            }
            double exitDistance = distance - this.length;
            double exitDistancePixels = level.toPixels(exitDistance);
            // Clamped to the far end of the ray, so large distances never run beyond it.
            if (exitDistancePixels > exitRay.getLength()) {
                return new Point(exitRay.getPoint(1));
            }
            return PedGeometry.pointAlongSegment(exitRay, exitDistancePixels);
        } else {
            queuePath.getPositionAtOffsetFromEnd(level.toPixels(distance), this.scratchPosition);
            return new Point(this.scratchPosition.x, this.scratchPosition.y);
        }
    }

    /**
     * @return Queue length plus the hidden exit ray length (if included and exists).
     */
    public double getLengthWithExit(boolean includeHidden) {
        double length = this.length;
        if (includeHidden && exitRay != null) {
            length += level.toMeters(exitRay.getLength());
        }
        return length;
    }


    public Segment getExitRay() {
        return exitRay;
    }

    /**
     * Computes the exit ray from the start point of the queue, shortened at the nearest constraint it crosses.
     * @param obstacles - level to search for the constraints that may block the exit path.
     */
    public void computeExitRay(PedLevel_xjal obstacles) {
        // Must be called before pointAt or getLengthWithExit can use an exit ray. Until then they
        // behave as if there were none.
        final Envelope bounds = obstacles.getEnvelope();
        /* Let l be the sum of height and width of the level bounds, longer than any of its diagonals */
        final double l = bounds.getHeight() + bounds.getWidth();
        final double angle = this.startPosition.getRotation();
        /* Vector of length l pointing opposite to the start direction. */
        final double dx = -l * Math.sin(angle + Math.PI / 2);
        final double dy =  l * Math.cos(angle + Math.PI / 2);
        this.exitRay = new Segment(startPoint.x, startPoint.y, startPoint.x + dx, startPoint.y + dy);

        double minDistance = Double.POSITIVE_INFINITY;
        for (Constraint c : obstacles.getConstraints()) {
            Segment s = new Segment(c.getA().x, c.getA().y, c.getB().x, c.getB().y);
            Point p = PedGeometry.intersectionSegments(s, exitRay);
            // Constraints the ray does not cross do not shorten it.
            if (p == null) {
                continue;
            }
            double distance = PedGeometry.distance(p, exitRay.getPoint(0));
            if (distance < minDistance) {
                minDistance = distance;
            }
        }
        // If no constraint is crossed, the ray keeps its full length l.
        if (Double.isFinite(minDistance)) {
            /* We remove space that pedestrian will take for free passage. */
            final double offset = minDistance - obstacles.toPixels(0.5);
            exitRay = new Segment(startPoint.x, startPoint.y,
                    startPoint.x + -offset * Math.sin(angle + Math.PI / 2),
                    startPoint.y + offset * Math.cos(angle + Math.PI / 2));
        }
    }

    public boolean containsPoint(Point p) {
        return queuePath.contains(p.x, p.y);
    }

    public boolean containsPointAtRadius(Point point, double radius) {
        return queuePath.contains(point.x, point.y, level.toPixels(radius));
    }

    public BoundingBox getBounds() {
        return bounds;
    }
}
