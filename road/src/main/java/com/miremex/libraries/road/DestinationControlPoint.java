/*
 * Records the point where a car leaves the guideline it is on for an entry guideline, stored as an
 * immutable Target that other code reads through getTarget. The constructor hands point, segment,
 * in-segment offset and lane to the base part, then turns that offset into a distance along the
 * whole guideline.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.AbstractRoadSidePart;

import java.io.Serializable;

/**
 * A routing control point where a car leaves the guideline it is driving on for an entry
 * guideline (its target): once the guideline is in the car's trajectory, the trajectory is cut at
 * the target offset and continues with the entry guideline's first segment.
 */
class DestinationControlPoint extends RoadSidePart {

    /** Where the car leaves {@code arc} ({@code offset} along it) and the guideline it takes there. */
    static final class Target implements Serializable {
        final Guideline arc;
        final double offset;
        final Guideline entryArc;

        Target(Guideline arc, double offset, Guideline entryArc) {
            this.arc = arc;
            this.offset = offset;
            this.entryArc = entryArc;
        }

        private static final long serialVersionUID = 1L;
    }

    private final Target target;

    DestinationControlPoint(Vec2D point, GuidelineSegment segment, double offset, MultilaneRoadSegment lane, Guideline entryArc) {
        super(point, segment, offset, lane);
        // The offset given is measured from the segment's start, so the segment's start distance
        // is added to make it guideline-wide: a segment starting 120 px along with offset 5 gives
        // a target offset of 125.
        target = new Target(segment.getGuideline(), segment.getStartDistance() + offset, entryArc);
    }

    Target getTarget() {
        return target;
    }

    /** It belongs to no side part of the markup. */
    @Override
    AbstractRoadSidePart createSidePart() {
        return null;
    }

    private static final long serialVersionUID = 1L;
}
