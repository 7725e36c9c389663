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
    private final double offset2; //offset from the start of the base segment
    private static final long serialVersionUID = 1L;

    GuidelineSegment getBaseSegment() {
        return baseSegment;
    }
	
	double getOffset2() {
		return offset2;
	}

	/**
	 * Start distance is the base start plus offset2. The offset is base offset + offset2 * base
	 * width, e.g. 10 + 2 * 3 = 16.
	 */
	PartialGuidelineSegment(GuidelineSegment base, double offset2) {
        super(null, base.pointAtDistance(offset2), base.getEnd(), base.getSegmentIndex(), base.getStartDistance() + offset2,
                base.getLane(), base.getLaneIndex(), -1, base.interpolateAt(offset2), base.getEndValue(), 1,
                base.getMarkup(), base.getOffset() + offset2 * base.getWidth(), base.getWidth(),
                base.isForward(), base.getSourceIndex());
        this.baseSegment = base;
        this.offset2 = offset2;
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
            // Keeps only base cars at or past offset2, compared within tolerance.
            if (Tolerances.isGreaterOrEqual(car.currentDistance(), offset2)) {
                result.add(car);
            }
        }
        return result;
    }

    @Override
    List<Pair<IdentifiedPoint, Double>> getControlPoints() {
        // Covers the base from offset2 to its end.
        return baseSegment.controlPointsWithin(offset2, baseSegment.getLength());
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
        // Converts local distances into base distances, e.g. 0..5 with offset2 3 becomes 3..8.
        return baseSegment.controlPointsWithin(fromB + offset2, toB + offset2);
    }

    @Override
    void addControlPoint(IdentifiedPoint cp) {
    }

    @Override
    void addCar(Car_xjal car) {
        // Finds the first base car whose lane offset is not below offset2. The comparison is
        // strict and without tolerance, unlike getCars().
        int index = 0;
        while (index < baseSegment.getCars().size() && baseSegment.getCars().get(index).currentDistance() < offset2) {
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
