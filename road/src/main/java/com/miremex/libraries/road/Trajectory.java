package com.miremex.libraries.road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Trajectory.
 * <p>
 * Please note that trajectory can contain segments more that once.
 *
 */
class Trajectory implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<GuidelineSegment> segments = new ArrayList<>();
    private double length;

    Trajectory() {
        length = 0;
    }

    Trajectory(Guideline guideline) {
        for (GuidelineSegment segment : guideline.getSegments()) {
            segments.add(segment);
            length += segment.getLength();
        }
    }

    Trajectory(GuidelineSegment segment) {
        Guideline guideline = segment.getGuideline();
        for (int i = segment.getSegmentIndex(); i < guideline.getSegments().size(); ++i) {
            GuidelineSegment segment_ = guideline.getSegments().get(i);
            segments.add(segment_);
            length += segment_.getLength();
        }
    }

    List<GuidelineSegment> getSegments() {
        return segments;
    }

    /**
     * The first segment is accepted as is. Each later one must start nearly where the last ends,
     * and length is a running sum.
     */
    void append(GuidelineSegment segment) {
        if (segments.size() > 0)
            if (!segments.get(segments.size() - 1).getEnd().isNearlyEqual(segment.getStart()))
                throw new RuntimeException("INTERNAL ERROR: Trying to append non-adjacent guideline segment to a trajectory");
        segments.add(segment);
        length += segment.getLength();
    }

    /**
     * Drops all segments of a trajectory after a given segment and appends all segments of a guideline right after this segment
     *
     * @param segment     trajectory is trimmed after this segment
     * @param feed        trajectory gets appended with this segments
     * @param environment road network
     */
    void appendGuidelineAfter(GuidelineSegment segment, Guideline feed, RoadNetworkDescriptor environment) {
        // indexOf finds the first occurrence. Since segments may repeat, trimming keeps everything
        // up to that first one.
        int index = segments.indexOf(segment);
        if (index < 0)
            throw new RuntimeException("INTERNAL ERROR: Guideline does not contain the segment specified in appendGuidelineAfter() function");

        //trim
        while (segments.size() > index + 1) {
            length -= segments.get(segments.size() - 1).getLength();
            segments.remove(segments.size() - 1);
        }
        //append
        appendGuideline(feed, environment);
    }

    void appendGuideline(Guideline guideline, RoadNetworkDescriptor environment) {
        // The adjacency check is skipped for an empty trajectory or a guideline with no last
        // segment.
        if (segments.size() > 0 && guideline.lastSegment() != null) {
            if (!segments.get(segments.size() - 1).getEnd().isNearlyEqual(guideline.startPoint()))
                throw new RuntimeException("INTERNAL ERROR: Trying to append non-adjacent guideline segment to a trajectory");
        }
        for (GuidelineSegment segment : guideline.getSegments()) {
            segments.add(segment);
            length += segment.getLength();
        }
    }

    /**
     * The guidelines the segments belong to, in trajectory order, each once.
     */
    List<Guideline> getArcs() {
        List<Guideline> arcs = new ArrayList<>();
        for (GuidelineSegment segment : segments) {
            if (!arcs.contains(segment.getGuideline())) {
                arcs.add(segment.getGuideline());
            }
        }
        return arcs;
    }

    /**
     * Keeps the trajectory up to {@code offset} along {@code guideline} (one of its guidelines):
     * the segments after it, and those of the guideline that start at or past the offset, are
     * dropped.
     */
    void addArcUntil(Guideline guideline, double offset, RoadNetworkDescriptor environment) {
        trimToGuideline(guideline);
        while (segments.size() > 1 && getLast().getGuideline() == guideline && Tolerances.isGreaterOrEqual(getLast().getStartDistance(), offset)) {
            length -= getLast().getLength();
            segments.remove(segments.size() - 1);
        }
    }

    boolean isEmpty() {
        return (segments.size() == 0);
    }

    /**
     * Does nothing on an empty trajectory.
     */
    void removeFirst() {
        if (!isEmpty()) {
            GuidelineSegment removed = segments.remove(0);
            length -= removed.getLength();
        }
    }

    GuidelineSegment getFirst() {
        if (!isEmpty()) {
            return segments.get(0);
        } else {
            return null;
        }
    }

    void setFirst(GuidelineSegment segment) {
        if (!isEmpty()) {
            GuidelineSegment replaced = segments.set(0, segment);
            length += segment.getLength() - replaced.getLength();
        }
    }

    GuidelineSegment getLast() {
        if (segments.size() > 0) {
            return segments.get(segments.size() - 1);
        } else {
            return null;
        }
    }

    double getLength() {
        return length;
    }

    /**
     * Produces Path from a trajectory.
     *
     * @return new class instance
     */
    Polyline toPath() {
        ArrayList<Vec2D> points = new ArrayList<>();
        for (int i = 0; i < segments.size(); ++i) {
            GuidelineSegment segment = segments.get(i);
            // The first segment adds its start and every segment adds its end, so n segments give
            // n+1 points.
            if (i == 0) // add first segment to path
                points.add(segment.getStart());
            points.add(segment.getEnd());
        }
        return new Polyline(points);
    }

    Trajectory copy() {
        Trajectory trajectory = new Trajectory();
        // Shallow copy, so segment objects are shared.
        trajectory.segments.addAll(segments);
        trajectory.length = length;
        return trajectory;
    }

    /**
     * Is given segment a part of a trajectory? Result depends on exact equality of segments, not just geometrical.
     *
     * @param segment segment to look for
     * @return true is segment belongs to the trajectory
     */
    boolean contains(GuidelineSegment segment) {
        return segments.contains(segment);
    }

    /**
     * For a given guideline keeps the segments before the guideline and the guideline's own segments,
     * dropping everything that follows them.
     * Note that special care should be taken for PartialGuidelineSegments
     *
     * @param guideline guideline that is kept in a trajectory
     */
    void trimToGuideline(Guideline guideline) {
        // Keeps the prefix and the consecutive run of the target guideline, and stops at the first
        // segment after it. If the guideline never appears, every segment is kept.
        List<GuidelineSegment> trajectorySegments = new LinkedList<>();

        boolean goodSegments = false; // becomes true at the first segment of the given guideline
        length = 0;

        for (GuidelineSegment segment : segments) {
            Guideline guideline_ = null;
            // A partial segment counts as part of its base segment's guideline.
            if (segment instanceof PartialGuidelineSegment) {
                PartialGuidelineSegment partialSegment = (PartialGuidelineSegment) segment;
                guideline_ = partialSegment.getBaseSegment().getGuideline();
            } else {
                guideline_ = segment.getGuideline();
            }

            if (!goodSegments && guideline_ == guideline)
                goodSegments = true;

            if (!goodSegments || guideline_ == guideline) {
                // either road segments prior to target guideline OR target guideline segment were encountered
                trajectorySegments.add(segment);
                length += segment.getLength();
            } else {
                break;
            }
        }
        segments = trajectorySegments;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
