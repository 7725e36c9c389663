package com.miremex.libraries.road;

import java.io.Serializable;

/**
 * Holds two trajectories. The first runs up the basic guideline to index1 and then along the left
 * guideline. The second runs along the right guideline and then the basic guideline from index2.
 */
class SideStop implements Serializable {

    // === Main specifications
    protected Trajectory beforeTrajectory = new Trajectory(); // full trajectory that car should follow before stopping, includes "leftGuideline"
    protected Trajectory afterTrajectory = new Trajectory();  // trajectory that car should follow after stopping
    protected RoadSidePart roadPart; // road side part the stop is attached to
    protected Guideline basicGuideline; // references a rebuilt basic guideline (the one that roadPart.getRoad() refers to)
    protected Guideline leftGuideline; // note: belongs to the road that roadPart refers to
    protected Guideline rightGuideline; // note: belongs to the road that roadPart refers to
    protected GuidelineSegment startSegment;
    protected GuidelineSegment endSegment;
    protected Vec2D endPoint; // last point of leftGuideline
    protected double totalLength; // total trajectory length

    protected MergingControlPoint spec;


    private static final long serialVersionUID = 1L;

    void init(RoadSidePart roadPart, Guideline basicGuideline, Guideline leftGuideline, int index1, Guideline rightGuideline, int index2) {
        // Precondition: the road side part must sit on basicGuideline itself.
        if (roadPart.getRoad().getGuideline() != basicGuideline)
            throw new RuntimeException("INTERNAL ERROR: Error while creating a side stop: routingControlPoint should belong to basicGuideline");

        startSegment = basicGuideline.getSegments().get(index1);
        endSegment = basicGuideline.getSegments().get(index2);

        this.roadPart = roadPart;

        this.basicGuideline = basicGuideline;
        this.leftGuideline = leftGuideline;
        this.rightGuideline = rightGuideline;

        endPoint = leftGuideline.getPolyline().getLastPoint();

        // -- Fill beforeTrajectory --
        // A part of basic guideline
        // Both start and segmentIndex are included
        for (int i = roadPart.getRoad().getSegmentIndex(); i <= index1; ++i) {
            GuidelineSegment segment = basicGuideline.getSegments().get(i);
            beforeTrajectory.append(segment);
        }

        // Left guideline
        for (GuidelineSegment segment : leftGuideline.getSegments()) {
            beforeTrajectory.append(segment);
        }
        // Measured before the right guideline segments are added below. It covers only the basic
        // part and the left guideline.
        totalLength = beforeTrajectory.toPath().getLength();

        // -- Fill afterTrajectory --
        // right guideline
        for (GuidelineSegment segment : rightGuideline.getSegments()) {
            afterTrajectory.append(segment);
            // All right guideline segments except the last are also added to beforeTrajectory.
            // Because append checks adjacency, the left guideline must end where the right one
            // starts.
            if (segment != rightGuideline.lastSegment())
                beforeTrajectory.append(segment);
        }

        // AFTER trajectory continues with the rest of the basic guideline
        for (int i = index2; i < basicGuideline.getSegments().size(); ++i) {
            GuidelineSegment segment = basicGuideline.getSegments().get(i);
            afterTrajectory.append(segment);
        }
    }

    Guideline getLeftGuideline() {
        return leftGuideline;
    }

    Guideline getRightGuideline() {
        return rightGuideline;
    }

    Guideline getBasicGuideline() {
        return basicGuideline;
    }

    GuidelineSegment getStartSegment() {
        return startSegment;
    }

    GuidelineSegment getEndSegment() {
        return endSegment;
    }

    Trajectory getBeforeTrajectory() {
        // Copies are returned, so callers can consume a trajectory without changing the stored
        // one.
        return beforeTrajectory.copy();
    }

    Trajectory getAfterTrajectory() {
        return afterTrajectory.copy();
    }

    Vec2D getEndPoint() {
        return endPoint;
    }

    double getTotalLength() {
        return totalLength;
    }

    MergingControlPoint getSpec() {
        return spec;
    }

    void attachCar(Car_xjal car) {
    }

    void onStep() {
    }

    void onEnter() {
    }

    void onExit() {
    }

    void onReset() {
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
