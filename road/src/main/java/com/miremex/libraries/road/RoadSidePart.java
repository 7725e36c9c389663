/*
 * Base for road-side objects placed at a point on a guideline segment; it stores the segment, an
 * offset from that segment's start and a lane, and derives guideline distance, lane index and lane
 * position from them. Subclasses supply the markup side part through createSidePart.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.AbstractRoadSidePart;

abstract class RoadSidePart extends IdentifiedPoint implements RoadTag {

    /**
     * The guideline segment this part lies on.
     */
    private GuidelineSegment road;

    /**
     * Offset from the start of the guideline segment.
     */
    private double offset;

    private MultilaneRoadSegment lane;

    RoadSidePart(final Vec2D point, final GuidelineSegment road, final double offset, final MultilaneRoadSegment lane) {
        super(point);
        this.road = road;
        this.offset = offset;
        this.lane = lane;
    }

    GuidelineSegment getRoad() {
        return road;
    }

    double getOffset() {
        return offset;
    }

    /**
     * Distance along the whole guideline, e.g. a segment starting at 40 with offset 5 gives 45.
     */
    double getStartDistance() {
        return road.getStartDistance() + offset;
    }

    Guideline getArc() {
        return road.getGuideline();
    }

    MultilaneRoadSegment getLane() {
        return lane;
    }

    int getLaneIndex() {
        return road.getLaneIndex();
    }

    abstract AbstractRoadSidePart createSidePart();

    public double getLanePosition() {
        // Uses the same guideline distance as getStartDistance to ask the lane for its absolute
        // axis offset at that point.
        return lane.getAxisAbsOffset(road.getGuideline(), road.getStartDistance() + offset);
    }

    @Override
    boolean isVirtual() {
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " hash " + hashCode();
    }

    private static final long serialVersionUID = 1L;
}
