/*
 * Builds one guideline polyline from a chain of markup line and arc segments, sampling arcs into
 * short chords, and keeps per-point z values and x/y offsets from the first point beside
 * per-segment lists of markup, direction, lane index, start distance and length scale. Without a
 * parent polyline, start distances add up along this path with scale 1. With a parent, each
 * segment's start is found by intersecting it with the parent, and short segments get a scale that
 * maps their length onto the parent distance they cover. join concatenates two containers, and
 * getZAt interpolates z by distance along the path.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Position;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.miremex.engine.Utilities.sqr;
import static com.miremex.engine.Utilities.xidz;
import static com.miremex.libraries.road.Tolerances.approxEquals;
import static com.miremex.libraries.road.Tolerances.isClearlyGreater;
import static com.miremex.libraries.road.Tolerances.isClearlyLess;

/**
 * A container for one or more segments joined together to form one piece of road.
 */
class PolylineContainer implements Serializable {

    // Coordinates of the guidelines aligned with the markup segments.
    private Polyline path;

    // offsets from the first point added to every point - used to properly shift segments when concatenating them
    private double xOffsets[], yOffsets[];

    // original markup segments
    private final List<MarkupSegment> segments = new ArrayList<>();
    // zs of the points on guideline
    private final List<Double> zValues = new ArrayList<>();
    // Markup containing every guideline point
    private final List<AbstractRoadMarkup> markups = new ArrayList<>();
    // traveled distance at the start of the corresponding guideline segment
    private final List<Double> startDistances = new ArrayList<>();
    // scale of the length of the corresponding guideline segment
    private final List<Double> lengthScales = new ArrayList<>();
    // if true - corresponding guideline segment goes forward (traveling along the road)
    private final List<Boolean> forwardFlags = new ArrayList<>();
    // lane index of the corresponding guideline segment
    private final List<Integer> laneIndexes = new ArrayList<>();
    private static final long serialVersionUID = 1L;

    /**
     * zValues holds one entry per path point, so segment i runs from z at index i (here) to z at
     * index i + 1 (getNextZ).
     */
    double getZ(int segmentIndex) {
        return zValues.get(segmentIndex);
    }

    double getNextZ(final int segmentIndex) {
        return zValues.get(segmentIndex + 1);
    }

    /**
     * These per-segment lists have one entry per path segment, one fewer than the point lists.
     */
    AbstractRoadMarkup getMarkup(final int segmentIndex) {
        return markups.get(segmentIndex);
    }

    double getStartDistance(final int segmentIndex) {
        return startDistances.get(segmentIndex);
    }

    double getLengthScale(final int segmentIndex) {
        return lengthScales.get(segmentIndex);
    }

    boolean isForward(final int segmentIndex) {
        return forwardFlags.get(segmentIndex);
    }

    int getLaneIndex(final int segmentIndex) {
        return laneIndexes.get(segmentIndex);
    }

    private static double[] toArray(final List<Double> list) {
        final double[] result = new double[list.size()];
        for (int i = 0; i < list.size(); i++)
            result[i] = list.get(i);
        return result;
    }

    /**
     * Used only by join, which fills every field of the new instance itself.
     */
    private PolylineContainer() {
    }

    PolylineContainer(final List<MarkupSegment> markupSegments,
                      final AbstractRoadMarkup markup,
                      final Polyline parent,
                      final boolean forward,
                      final int laneIndex,
                      final double slopeMaxGradient,
                      final RoadNetworkDescriptor roadModel) {
        // Accumulated path length; used for start distances only when there is no parent.
        double distance = 0;
        final double laneWidth = roadModel.getRoadNetwork().getLaneWidth();
        // Distance from the road center to the outer edge of the lanes in the chosen direction,
        // e.g. median 2 and 3 lanes of 3.5 give 1 + 10.5 = 11.5; it stays 0 for markup that is not
        // a Road and is passed to the parent intersection search.
        double offset = 0;
        if (markup instanceof Road) {
            final Road road = (Road) markup;
            if (forward) {
                offset = road.getMedianStripWidth() / 2.0 + road.getForwardLanesCount() * laneWidth;
            } else {
                offset = road.getMedianStripWidth() / 2.0 + road.getBackwardLanesCount() * laneWidth;
            }
        }
        if (markupSegments.size() > 0) {
            final List<Vec2D> pointList = new ArrayList<>(markupSegments.size() + 1);
            final List<Double> xOffsetList = new ArrayList<>();
            final List<Double> yOffsetList = new ArrayList<>();
            // The first point's offset from itself is zero, which keeps the offset lists aligned
            // with zValues, one entry per point.
            xOffsetList.add(0.0);
            yOffsetList.add(0.0);
            // Markup segments are joined by their end points, so we extract the start point only from the first segment,
            // then just add end points for every segment.
            final Vec2D startPoint = new Vec2D(markupSegments.get(0).getStartX(), markupSegments.get(0).getStartY());
            pointList.add(startPoint);
            zValues.add(markupSegments.get(0).getStartZ());
            for (final MarkupSegment markupSegment : markupSegments) {
                if (markupSegment instanceof MarkupSegmentLine) {
                    // Add only the end point of the segment
                    pointList.add(new Vec2D(markupSegment.getEndX(), markupSegment.getEndY()));
                    zValues.add(markupSegment.getEndZ());
                    markups.add(markup);
                    forwardFlags.add(forward);
                    laneIndexes.add(laneIndex);
                    // Start distances and scales are filled here only without a parent; with a
                    // parent they are computed after the whole path exists.
                    if (parent == null) {
                        startDistances.add(distance);
                        lengthScales.add(1.0);
                        // Chord length from the markup's own end points, equal to the length of
                        // the path segment just added.
                        distance += length((MarkupSegmentLine) markupSegment);
                    }
                    xOffsetList.add(markupSegment.getEndX() - startPoint.getX());
                    yOffsetList.add(markupSegment.getEndY() - startPoint.getY());
                } else {
                    // Approximate the arc by intermediate points placed along it, then add its end point
                    final MarkupSegmentArc arcSegment = (MarkupSegmentArc) markupSegment;
                    // slopeMaxGradient serves as the sampling step along the arc: points are
                    // placed at step, 2 × step and so on while strictly before the arc length,
                    // then the end point follows, e.g. length 10 and step 4 give points at 4, 8
                    // and 10.
                    for (double offsetAlongArc = slopeMaxGradient; offsetAlongArc < arcSegment.length(); offsetAlongArc += slopeMaxGradient) {
                        final Position p = arcSegment.getPositionAtOffset(offsetAlongArc, null);
                        final Vec2D vp = new Vec2D(p.x, p.y);
                        pointList.add(vp);
                        zValues.add(p.z);
                        markups.add(markup);
                        forwardFlags.add(forward);
                        laneIndexes.add(laneIndex);
                        if (parent == null) {
                            startDistances.add(distance);
                            // The new point is already in the list, so size - 2 is the previous
                            // point and this adds the chord just created.
                            distance += vp.distance(pointList.get(pointList.size() - 2));
                            lengthScales.add(1.0);
                        }
                        xOffsetList.add(p.x - startPoint.getX());
                        yOffsetList.add(p.y - startPoint.getY());
                    }
                    final Vec2D vp = new Vec2D(arcSegment.getEndX(), arcSegment.getEndY());
                    pointList.add(vp);
                    zValues.add(arcSegment.getEndZ());
                    markups.add(markup);
                    forwardFlags.add(forward);
                    laneIndexes.add(laneIndex);
                    if (parent == null) {
                        startDistances.add(distance);
                        distance += vp.distance(pointList.get(pointList.size() - 2));
                        lengthScales.add(1.0);
                    }
                    xOffsetList.add(arcSegment.getEndX() - startPoint.getX());
                    yOffsetList.add(arcSegment.getEndY() - startPoint.getY());
                }
            }
            xOffsets = toArray(xOffsetList);
            yOffsets = toArray(yOffsetList);
            path = new Polyline(pointList);
            segments.addAll(markupSegments);
            if (parent != null) {
                double cutDistance = 0;
                int fromIndex = 0;
                // cutDistance is the distance along this path to the start of segment i, and
                // fromIndex carries the parent segment found last time so the next search starts
                // there.
                for (int i = 0; i < markups.size(); i++) {
                    final LineSegment lineSegment = path.getSegments().get(i);
                    final CarPositionState intersection = MultilaneRoadSegment.findIntersection(parent, path, cutDistance, fromIndex, offset, laneWidth, laneWidth, roadModel);
                    // The integer part of the segment position is the parent segment index,
                    // clamped to the parent's last segment.
                    fromIndex = Math.min(parent.getSegments().size() - 1, (int) Math.floor(intersection.getSegmentPosition()));
                    startDistances.add(intersection.getDistance());
                    cutDistance += lineSegment.getLength();
                }
                for (int i = 0; i < markups.size(); i++) {
                    final LineSegment lineSegment = path.getSegments().get(i);
                    final double sDistance = startDistances.get(i);
                    // A segment ends where the next one starts on the parent; the last one ends at
                    // the parent's full length.
                    final double eDistance = (i < markups.size() - 1) ? startDistances.get(i + 1) : parent.getLength();
                    double scale = 1.0;
                    // Scaling applies only if the segment or the parent span it covers is clearly
                    // shorter than a lane width and that span is non-zero; e.g. a 2 m segment
                    // covering 3 m of parent with 3.5 m lanes gets scale 1.5, and xidz yields 1
                    // for a zero-length segment.
                    if ((isClearlyLess(lineSegment.getLength(), laneWidth) || isClearlyLess(Math.abs(eDistance - sDistance), laneWidth)) &&
                            isClearlyGreater(Math.abs(eDistance - sDistance), 0.0)) {
                        scale = xidz(Math.abs(eDistance - sDistance), lineSegment.getLength(), 1);
                    }
                    lengthScales.add(scale);
                }
            }
        } else {
            // A container needs at least one markup segment to have a start point.
            throw new RuntimeException("INTERNAL ERROR: Trying to create a polyline container with 0 markup segments.");
        }
    }

    private double length(final MarkupSegmentLine lineSegment) {
        return Math.sqrt(sqr(lineSegment.getEndX() - lineSegment.getStartX()) +
                sqr(lineSegment.getEndY() - lineSegment.getStartY()));
    }

    Polyline getPath() {
        return path;
    }

    List<MarkupSegment> getSegments() {
        return segments;
    }

    /**
     * Per-segment lists are copied from this container and then from c; offset arrays are sized
     * for one joint point shared by both.
     */
    PolylineContainer join(final PolylineContainer c) {
        final PolylineContainer result = new PolylineContainer();
        result.path = path.append(c.getPath());
        result.segments.addAll(segments);
        result.segments.addAll(c.segments);
        result.xOffsets = new double[xOffsets.length + c.xOffsets.length - 1];
        result.yOffsets = new double[yOffsets.length + c.yOffsets.length - 1];
        // copy marking segments as they do not depend on the x/y offsets
        for (int segmentIndex = 0; segmentIndex < path.getSegments().size(); segmentIndex++) {
            result.markups.add(markups.get(segmentIndex));
            result.forwardFlags.add(forwardFlags.get(segmentIndex));
            result.laneIndexes.add(laneIndexes.get(segmentIndex));
            result.startDistances.add(startDistances.get(segmentIndex));
            result.lengthScales.add(lengthScales.get(segmentIndex));
        }
        for (int segmentIndex = 0; segmentIndex < c.path.getSegments().size(); segmentIndex++) {
            result.markups.add(c.markups.get(segmentIndex));
            result.forwardFlags.add(c.forwardFlags.get(segmentIndex));
            result.laneIndexes.add(c.laneIndexes.get(segmentIndex));
            result.startDistances.add(c.startDistances.get(segmentIndex));
            result.lengthScales.add(c.lengthScales.get(segmentIndex));
        }
        // Every point of this container except its last is copied, and c's points then fill the
        // slots from that last index on, so c's first point takes the joint.
        for (int segmentIndex = 0; segmentIndex < zValues.size() - 1; segmentIndex++) {
            result.xOffsets[segmentIndex] = xOffsets[segmentIndex];
            result.yOffsets[segmentIndex] = yOffsets[segmentIndex];
            result.zValues.add(zValues.get(segmentIndex));
        }
        for (int segmentIndex = 0; segmentIndex < c.zValues.size(); segmentIndex++) {
            result.xOffsets[zValues.size() - 1 + segmentIndex] = c.xOffsets[segmentIndex] + c.xOffsets[0] -
                    result.path.getFirstPoint().getX();
            result.yOffsets[zValues.size() - 1 + segmentIndex] = c.yOffsets[segmentIndex] + c.yOffsets[0] -
                    result.path.getFirstPoint().getY();
            result.zValues.add(c.zValues.get(segmentIndex));
        }
        return result;
    }

    /**
     * Returns the Z coordinate at the specified distance from the beginning.
     *
     * @param distance distance
     * @return Z coordinate at the specified distance
     */
    double getZAt(double distance) {
        // Near either end, within tolerance, z snaps to the first or last point's value instead of
        // being interpolated.
        if (approxEquals(distance, 0.0)) {
            return getZ(0);
        }
        if (approxEquals(distance, path.getLength())) {
            return getNextZ(path.getSegments().size() - 1);
        }
        // Segment lengths are subtracted until the rest fits in one segment, then z is linear
        // within it; e.g. segments 10 and 20 with point z 0, 2, 8 at distance 15 leave 5 in
        // segment 1, giving 2 + 6 × 5 / 20 = 3.5.
        int segmentIndex = 0;
        while (isClearlyGreater(distance, path.getSegments().get(segmentIndex).getLength())) {
            distance -= path.getSegments().get(segmentIndex).getLength();
            ++segmentIndex;
        }
        return getZ(segmentIndex) + (getNextZ(segmentIndex) - getZ(segmentIndex)) *
                (distance / path.getSegments().get(segmentIndex).getLength());
    }

    @Override
    public String toString() {
        // Prints only the path, not the per-segment data.
        return path.toString();
    }
}
