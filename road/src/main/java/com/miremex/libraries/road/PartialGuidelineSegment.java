package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of a guideline segment that starts at a given offset along the base segment.
 * Cars and control points are taken from the base segment.
 */
class PartialGuidelineSegment extends GuidelineSegment {

    /**
     * Not written by default serialization; restoring it relies on the custom serialization
     * mechanism this annotation marks.
     */
    @MireMexCustomSerialization
    private final transient GuidelineSegment baseSegment;
    private final double startOffset; //offset from the start of the base segment
    private static final long serialVersionUID = 1L;

    GuidelineSegment getBaseSegment() {
        return baseSegment;
    }
	
	double getStartOffset() {
		return startOffset;
	}

	/**
	 * Start distance is the base start plus startOffset. The offset is base offset + startOffset * base
	 * width, e.g. 10 + 2 * 3 = 16.
	 */
	PartialGuidelineSegment(GuidelineSegment base, double startOffset) {
        super(null, base.pointAtDistance(startOffset), base.getEnd(), base.getSegmentIndex(), base.getStartDistance() + startOffset,
                base.getLane(), base.getLaneIndex(), -1, base.interpolateAt(startOffset), base.getEndValue(), 1,
                base.getMarkup(), base.getOffset() + startOffset * base.getWidth(), base.getWidth(),
                base.isForward(), base.getSourceIndex());
        this.baseSegment = base;
        this.startOffset = startOffset;
        // Registers this part with the base; detach() is the only shown call that removes it.
        base.addAttachment(this);
    }

    @Override
    void linkNext(GuidelineSegment segment) {
        // Linking is refused because the next segments always come from the base segment.
        throw new RuntimeException("INTERNAL ERROR: addNextSegment() cannot be called for PartialGuidelineSegment");
    }

    @Override
    List<Car_xjal> getCars() {
        List<Car_xjal> result = new ArrayList<Car_xjal>();
        for (Car_xjal car : baseSegment.getCars()) {
            // Keeps only base cars at or past startOffset, compared within tolerance.
            if (Tolerances.isGreaterOrEqual(car.currentDistance(), startOffset)) {
                result.add(car);
            }
        }
        return result;
    }

    @Override
    List<Pair<IdentifiedPoint, Double>> getControlPoints() {
        // Covers the base from startOffset to its end.
        return baseSegment.controlPointsWithin(startOffset, baseSegment.getLength());
    }

    @Override
    List<GuidelineSegment> getPreviousSegments() {
        return previousSegments;
    }

    @Override
    List<GuidelineSegment> getNextSegments() {
        // Next segments are those of the base guideline
        return baseSegment.getNextSegments();
    }

    // Detaches this part from the base segment
    void detach() {
        baseSegment.removeAttachment(this);
    }

    @Override
    List<Pair<IdentifiedPoint, Double>> controlPointsWithin(double fromB, double toB) {
        // Converts local distances into base distances, e.g. 0..5 with startOffset 3 becomes 3..8.
        return baseSegment.controlPointsWithin(fromB + startOffset, toB + startOffset);
    }

    @Override
    void addControlPoint(IdentifiedPoint cp) {
    }

    @Override
    void addCar(Car_xjal car) {
        // Finds the first base car whose lane offset is not below startOffset. The comparison is
        // strict and without tolerance, unlike getCars().
        int index = 0;
        while (index < baseSegment.getCars().size() && baseSegment.getCars().get(index).currentDistance() < startOffset) {
            index++;
        }
        // The car goes into the base list, so it also shows up in the base segment's getCars().
        baseSegment.insertCar(index, car);
    }

    @Override
    void removeCar(Car_xjal car) {
        // Removal is refused on this part.
        throw new RuntimeException("INTERNAL ERROR: removeCar() cannot be called for PartialGuidelineSegment");
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
