package com.miremex.libraries.road;

import com.miremex.engine.Pair;

import java.util.ArrayList;

import static com.miremex.libraries.road.Tolerances.approxEquals;
import static com.miremex.libraries.road.Tolerances.isGreaterOrEqual;
import static com.miremex.libraries.road.Tolerances.isLessOrEqual;

/**
 * Line segment.
 * Has start and end points, provides access to segment's length and performs geometrical operations.
 *
 */
class LineSegment extends RoadCarFilter {
    /**
     * Setters recompute the length at once. They only mark the line coefficients, bounding box and
     * span stale; those are rebuilt on next use.
     */
    private static final long serialVersionUID = 1L;

    private Vec2D start; // first point

    public Vec2D getStart() {
        return start;
    }

    public void setStart(Vec2D start) {
        this.start = start;
        length = start.distance(end);
        coefficientsStale = true;
        spanStale = true;
    }

    public void setEnd(Vec2D end) {
        this.end = end;
        length = start.distance(end);
        coefficientsStale = true;
        spanStale = true;
    }

    private Vec2D end; // second point

    // cached values, recomputed lazily when marked stale
    private double length; // segment length

    public Vec2D getEnd() {
        return end;
    }

    public double getLength() {
        return length;
    }

    /**
     * Returns the angle from the start point to the end point, computed lazily
     */
    public double getSpan() {
        // The span is computed on the first request after construction or a setter call, then
        // cached until the next change.
        if (spanStale)
            computeSpan();
        return span;
    }

    private double span;
    private boolean spanStale;

    /**
     * X-displacement between the segment's points
     */

    public double getDeltaX() {
        return end.getX() - start.getX();
    }

    /**
     * Y-displacement between the segment's points
     */
    public double getDeltaY() {
        return end.getY() - start.getY();
    }

    private boolean coefficientsStale; // indicates whether the line coefficients need recomputing
    private double coefA, coefB, coefC; // coefficients for lines equation: Ax+By+C=0

    private double maxX, minX, maxY, minY; // enclosing rectangle of the segment

    /**
     * The bounding box is filled eagerly here; computeCoefficients rebuilds it after a setter.
     */
    public LineSegment(Vec2D startPoint, Vec2D endPoint) {
        this.start = startPoint;
        this.end = endPoint;
        this.length = start.distance(end);
        coefficientsStale = true;
        spanStale = true;
        maxX = Math.max(start.getX(), end.getX());
        minX = Math.min(start.getX(), end.getX());
        maxY = Math.max(start.getY(), end.getY());
        minY = Math.min(start.getY(), end.getY());
    }

    public LineSegment(double x1, double y1, double x2, double y2) {
        this(new Vec2D(x1, y1), new Vec2D(x2, y2));
    }

    /**
     * Builds Ax+By+C=0 through both points and refreshes the bounding box. Example: (0,0) to (2,1)
     * gives A=-1, B=2, C=0, and at (2,1) that is -2+2+0=0.
     */
    protected void computeCoefficients() {
        double dX = end.getX() - start.getX();
        double dY = end.getY() - start.getY();
        // A zero-length segment gets 0,0,1, so the equation evaluates to 1 at every point.
        if (dX == 0 && dY == 0) { // now no segment but point
            coefA = 0;
            coefB = 0;
            coefC = 1;
        } else if (dX == 0) {
            coefA = 1;
            coefB = 0;
            coefC = -start.getX();
        } else if (dY == 0) {
            coefA = 0;
            coefB = 1;
            coefC = -start.getY();
        } else {
            coefA = -dY;
            coefB = dX;
            coefC = start.getX() * end.getY() - start.getY() * end.getX();
        }

        maxX = Math.max(start.getX(), end.getX());
        minX = Math.min(start.getX(), end.getX());
        maxY = Math.max(start.getY(), end.getY());
        minY = Math.min(start.getY(), end.getY());

        coefficientsStale = false;
    }

    protected void computeSpan() {
        span = start.angleTo(end);
        spanStale = false;
    }

    /**
     * Checks whether a point lies on the segment, given a tolerance
     *
     * @param point     point to be checked
     * @param endPoints if true, segment's end points are considered to be included
     */
    public boolean containsPoint(Vec2D point, boolean endPoints) {
        // Without end points only the end point is excluded. The start point still counts as lying
        // on the segment.
        if (endPoints)
            return accepts(point);
        else
            return accepts(point) && !point.isNearlyEqual(end);

    }

    /**
     * Checks whether a point lies on the segment, given a tolerance
     *
     * @param point point to be checked
     */
    @Override
    public boolean accepts(Vec2D point) {
        if (coefficientsStale) computeCoefficients();
        // A point must satisfy the line equation within tolerance and also fall inside the
        // bounding box, both checks with tolerance.
        if (approxEquals(coefA * point.x + coefB * point.y + coefC, 0D)) { // coordinates are included in line's equation
            return isGreaterOrEqual(maxX, point.x) && isGreaterOrEqual(point.x, minX)
                    && isGreaterOrEqual(maxY, point.y) && isGreaterOrEqual(point.y, minY);
        }

        return false;
    }

    /**
     * Checks whether this segment intersects another segment
     *
     * @param seg another segment
     */
    public boolean intersects(LineSegment seg) {
        // d1 and d2 are twice the signed areas that place seg's endpoints relative to this line.
        // d3 and d4 place this segment's endpoints relative to seg.
        double d1 = start.x * (end.y - seg.start.y) + end.x * (seg.start.y - start.y) + seg.start.x * (start.y - end.y);
        double d2 = start.x * (end.y - seg.end.y) + end.x * (seg.end.y - start.y) + seg.end.x * (start.y - end.y);
        double d3 = seg.start.x * (seg.end.y - start.y) + seg.end.x * (start.y - seg.start.y) + start.x * (seg.start.y - seg.end.y);
        double d4 = seg.start.x * (seg.end.y - end.y) + seg.end.x * (end.y - seg.start.y) + end.x * (seg.start.y - seg.end.y);

        // segments collinear?
        if (approxEquals(d1, 0D) && approxEquals(d2, 0D) && approxEquals(d3, 0D) && approxEquals(d4, 0D)) {
            // now checking whether they overlap
            return isGreaterOrEqual(Math.max(start.x, end.x), Math.min(seg.start.x, seg.end.x))
                    && isGreaterOrEqual(Math.max(seg.start.x, seg.end.x), Math.min(start.x, end.x))
                    && isGreaterOrEqual(Math.max(start.y, end.y), Math.min(seg.start.y, seg.end.y))
                    && isGreaterOrEqual(Math.max(seg.start.y, seg.end.y), Math.min(start.y, end.y));
        } else {
            // now check as usual
            return isLessOrEqual(d1 * d2, 0D) && isLessOrEqual(d3 * d4, 0D);
        }
    }


    /**
     * Checks whether this segment intersects another segment
     *
     * @param seg       another segment
     * @param endPoints if true, segment's end points are considered to be included
     */
    public boolean intersects(LineSegment seg, boolean endPoints) {
        if (endPoints)
            return intersects(seg);
        else {
            // Rejects cases where either end point lies on the other segment. A shared start point
            // still counts.
            return intersects(seg) && !this.accepts(seg.end) && !seg.accepts(this.end);
        }
    }


    /**
     * Distance from a point to the segment
     */
    public double distanceTo(Vec2D v) {
        return this.closestPoint(v).distance(v);
    }

    /**
     * The closest to a given point segment's point
     */
    public Vec2D closestPoint(Vec2D v) {
        // Projects v onto the line, and dot/lengthSE is the ratio along it, clamped to the ends.
        // Example: (0,0)-(4,0) with v=(1,3) gives dot=4, lengthSE=16, ratio 0.25, so (1,0). A
        // zero-length segment returns start.
        Vec2D differenceSE = end.subtract(start);
        Vec2D differencePS = v.subtract(start);
        double dot = (differencePS.getX() * differenceSE.getX()) + (differencePS.getY() * differenceSE.getY());
        double lengthSE = differenceSE.getX() * differenceSE.getX() + differenceSE.getY() * differenceSE.getY();

        if (dot <= 0) {
            return start;
        } else if (lengthSE <= dot) {
            return end;
        } else {
            return this.pointAt(dot / lengthSE);
        }
    }

    /**
     * Returns segment's intersection with this one or null if segments does not intersect.
     * Both segments structures stay the same.
     *
     * @param endPoints if true, segment's end points are considered to be included
     * @return intersection point or null
     */
    public Vec2D intersection(LineSegment seg, boolean endPoints) {
        if (coefficientsStale) computeCoefficients();
        if (seg.coefficientsStale) seg.computeCoefficients();

        // Cheap rejection by the bounding boxes with tolerance, rebuilt above when a setter marked
        // them stale.
        if (Tolerances.isClearlyGreater(minX, seg.maxX) || Tolerances.isClearlyLess(maxX, seg.minX) || Tolerances.isClearlyGreater(minY, seg.maxY) || Tolerances.isClearlyLess(maxY, seg.minY))
            return null;

        Vec2D resultPoint = null;
        // This is A1*B2 - B1*A2, tested for exact zero, which means parallel lines.
        double denominator = seg.coefB * coefA - coefB * seg.coefA;
        double x, y;
        if (denominator == 0)
            // lines are parallel
            // if lines are equal the comparison (coefC/coefA == segment.coefC/segment.coefA) never works because coefA is 0
            if (((approxEquals(coefA, 0D)) && approxEquals(seg.coefA, 0D) && approxEquals(coefC, seg.coefC) && approxEquals(coefB, seg.coefB)
                    || !approxEquals(coefA, 0D) && !approxEquals(seg.coefA, 0D) && approxEquals(coefB / coefA, seg.coefB / seg.coefA) && approxEquals(coefC / coefA, seg.coefC / seg.coefA))) {
                // start points (because they are collinear) that can belong to the intersection
                ArrayList<Vec2D> startPoints = new ArrayList<>();
                // Candidates are endpoints lying on the other segment. End points join only when
                // endPoints is true, and the one nearest this.start wins. If there are no
                // candidates the result is null.
                if (accepts(seg.start))
                    startPoints.add(seg.start);
                if (seg.accepts(this.start))
                    startPoints.add(this.start);
                if (endPoints) {
                    if (seg.accepts(this.end))
                        startPoints.add(this.end);
                    if (this.accepts(seg.end))
                        startPoints.add(seg.end);
                }
                for (Vec2D startPoint : startPoints) {
                    if (resultPoint == null || this.start.squaredDistance(startPoint) < this.start.squaredDistance(resultPoint))
                        resultPoint = startPoint;
                }
            } else {
                // there is no point of intersection
            }
        else {
            // check intersection
            x = (coefB * seg.coefC - coefC * seg.coefB) / denominator;
            y = (coefC * seg.coefA - coefA * seg.coefC) / denominator;
            // The point must lie in both bounding boxes. endPoints is not used in this branch, so
            // touching ends are returned.
            if (isGreaterOrEqual(maxX, x) && isGreaterOrEqual(x, minX) && isGreaterOrEqual(maxY, y) && isGreaterOrEqual(y, minY)
                    && isGreaterOrEqual(seg.maxX, x) && isGreaterOrEqual(x, seg.minX) && isGreaterOrEqual(seg.maxY, y) && isGreaterOrEqual(y, seg.minY)) {
                resultPoint = new Vec2D(x, y);
            }
        }
        return resultPoint;
    }

    /**
     * Returns segment's intersection with this one or null if segments does not intersect.
     * Both segments structures stay the same.
     *
     * @return intersection point or null
     */
    public Vec2D intersection(LineSegment seg) {
        return intersection(seg, true);
    }

    /**
     * Returns segment's intersection with this one or null if segments does not intersect.
     * Both segments structures stay the same. Also returns relative distance from start
     * point of this segment to collision point.
     *
     * @return intersection point with ratio or null
     * @deprecated use {@link LineSegment#intersectionInfo(LineSegment, boolean)}.
     */
    @Deprecated
    public Pair<Vec2D, Double> intersectionWithRatio(LineSegment seg, boolean endPoints) {
        Vec2D point = intersection(seg, endPoints);
        if (point != null)
            return new Pair<>(point, start.distance(point) / length);
        else
            return null;
    }

    /**
     * Returns segment's intersection with this one or null if segments does not intersect.
     * Both segments structures stay the same. Also returns relative distance from start
     * point of this segment to collision point.
     *
     * @return intersection point with ratio or null
     * @deprecated use {@link LineSegment#intersectionInfo(LineSegment)}.
     */
    @Deprecated
    public Pair<Vec2D, Double> intersectionWithRatio(LineSegment seg) {
        return intersectionWithRatio(seg, true);

    }

    /**
     * Returns segment's intersection with this one or null if segments does not intersect.
     * Both segments structures stay the same. Also returns absolute distance from start
     * point of this segment to collision point.
     *
     * @return intersection point with distance or null
     * @deprecated use {@link LineSegment#intersectionInfo(LineSegment, boolean)}.
     */
    @Deprecated
    public Pair<Vec2D, Double> intersectionWithDistance(LineSegment seg, boolean endPoints) {
        Vec2D point = intersection(seg, endPoints);
        if (point != null)
            return new Pair<>(point, start.distance(point));
        else
            return null;
    }

    /**
     * Returns segment's intersection with this one or null if segments does not intersect.
     * Both segments structures stay the same. Also returns relative and absolute distances
     * from the start points of both segments to the intersection point.
     *
     * @param endPoints if true, segment's end points are considered to be included
     * @return intersection info or null
     */
    public CarPositionState intersectionInfo(LineSegment seg, boolean endPoints) {
        // Ratios are relative to each segment's own length. Distances are measured from each
        // segment's start.
        Vec2D point = intersection(seg, endPoints);
        if (point != null)
            return new CarPositionState(point, start.distance(point) / length, start.distance(point),
                    seg.start.distance(point) / seg.length, seg.start.distance(point));
        else
            return null;
    }

    /**
     * Returns segment's intersection with this one or null if segments does not intersect.
     * Both segments structures stay the same. Also returns relative and absolute distances
     * from the start points of both segments to the intersection point.
     *
     * @return intersection info or null
     */
    public CarPositionState intersectionInfo(LineSegment seg) {
        return intersectionInfo(seg, true);
    }

    /**
     * Creates a new segment parallel to this one at given offset distance.
     *
     * @param offset offset distance
     * @return new parallel segment
     */
    public LineSegment createOffset(double offset) {
        // The direction is rotated by +90° and a helper segment of equal length is built from
        // start. pointAtDistance on it therefore shifts by exactly offset, and a negative offset
        // moves to the other side.
        Vec2D se = end.subtract(start);
        Vec2D no = se.rotate(Math.PI / 2.0);
        no = no.add2(start);
        LineSegment line = new LineSegment(start, no);
        Vec2D offsetStart = line.pointAtDistance(offset);

        return new LineSegment(offsetStart, offsetStart.add2(end.subtract(start)));
    }

    /**
     * Create new segment with swapped start and end
     *
     * @return reversed segment
     */
    public LineSegment reverse() {
        return new LineSegment(end, start);
    }

    /**
     * Create new segment with end point rotated by angle about the start point
     *
     * @param angle rotation angle
     * @return rotated segment
     */
    public LineSegment rotateEnd(double angle) {
        return new LineSegment(start, end.rotateAround(angle, start));
    }

    /**
     * Rotates segment by a given angle about point
     *
     * @return rotated segment
     */
    public LineSegment rotate(double angle, Vec2D around) {
        return new LineSegment(start.rotateAround(angle, around), end.rotateAround(angle, around));
    }

    /**
     * Returns points along the segment.
     * Ratio in range [0; 1]. 0 - start point, 1 - end point.
     */
    public LineSegment subsegment(double startRatio, double endRatio) {
        // Ratios are not clamped, so values outside [0,1] extrapolate along the line.
        return new LineSegment(pointAt(startRatio), pointAt(endRatio));
    }

    /**
     * Returns points along the segment.
     * Distance in range [0; length].
     */
    public LineSegment subsegmentByDistance(double startDistance, double endDistance) {
        return new LineSegment(pointAtDistance(startDistance), pointAtDistance(endDistance));
    }

    /**
     * Returns point along the segment.
     * Ratio in range [0; 1]. 0 - start point, 1 - end point.
     */
    public Vec2D pointAt(double ratio) {
        return new Vec2D(start.getX() * (1.0 - ratio) + end.getX() * ratio, start.getY() * (1.0 - ratio) + end.getY() * ratio);
    }

    /**
     * Returns point along the segment.
     * Distance in range [0; length].
     */
    public Vec2D pointAtDistance(double distance) {
        // The distance becomes a ratio of the length, so length 10 and distance 2.5 give 0.25. For
        // a zero-length segment this divides by zero.
        final double ratio = distance / length;
        return new Vec2D(start.getX() * (1.0 - ratio) + end.getX() * ratio,
                start.getY() * (1.0 - ratio) + end.getY() * ratio);
    }

    /**
     * Scales both points of a segment by provided {@code scaleFactor} amount
     *
     * @return scaled segment
     */
    public LineSegment scale(double scaleFactor) {
        return new LineSegment(start.scale(scaleFactor), end.scale(scaleFactor));
    }

    /**
     * Translates a segment according to offset vector
     *
     * @return translated segment
     */
    public LineSegment translate(Vec2D offset) {
        return new LineSegment(start.add2(offset), end.add2(offset));
    }

    /**
     * @return translated segment
     */
    public LineSegment translateInverse(Vec2D offset) {
        return new LineSegment(start.subtract(offset), end.subtract(offset));
    }

    @Override
    public String toString() {
        return "(" + start + ", " + end + ")";
    }

    @Override
    public int hashCode() {
        return (start.hashCode() * 33) ^ end.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is direction-sensitive, so a reversed segment is not equal.
        return obj instanceof LineSegment && sameSegment((LineSegment) obj);
    }

    public boolean sameSegment(LineSegment segment) {
        return start.isNearlyEqual(segment.start) && end.isNearlyEqual(segment.end);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Returns a new segment built on copied points instead of using Object.clone.
        return copy();
    }

    public LineSegment copy() {
        return new LineSegment(start.copy(), end.copy());
    }
}
