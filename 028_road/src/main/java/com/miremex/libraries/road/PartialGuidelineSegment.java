/*
 * Presents the tail of a base guideline segment, from a given offset onward, as a segment of its
 * own by translating distances to and from the base. Cars and control points stay with the base:
 * queries filter or shift the base's data, and addCar inserts straight into the base's car list.
 * The instance registers itself with the base on construction and is unregistered through detach.
 * Adding next segments or removing cars through it throws.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The class represents a part of another guideline segment starting at the given offset.
 * Its cars are the cars of the base segment located at or beyond the offset.
 */
class PartialGuidelineSegment extends GuidelineSegment
{
    @MireMexCustomSerialization
    private final transient GuidelineSegment base;
    private final double offset;

    private static final long serialVersionUID = 1L;

    GuidelineSegment getBase() {
        return base;
    }

    double getOffset() {
        return offset;
    }

    PartialGuidelineSegment(GuidelineSegment betterBaseSegment, double offset) {
        // Geometry, path offset, road start and start shift are advanced by offset, while road end
        // and shift rate are kept; for a start shift of 0.5, a shift rate of 0.1 and an offset of
        // 3, the new start shift is 0.8.
        super(null,
                betterBaseSegment.applyOffset(offset),
                betterBaseSegment.getStartPoint(),
                betterBaseSegment.getIndex(),
                betterBaseSegment.getPathOffset() + offset,
                betterBaseSegment.getLane(),
                betterBaseSegment.getRoad(),
                -1,
                betterBaseSegment.getRoadPositionAt(offset),
                betterBaseSegment.getRoadEnd(),
                1,
                betterBaseSegment.getSide(),
                betterBaseSegment.getStartShift() + offset * betterBaseSegment.getShiftRate(),
                betterBaseSegment.getShiftRate(),
                betterBaseSegment.getStartNode(),
                betterBaseSegment.getEndNode());
        this.base = betterBaseSegment;
        this.offset = offset;
        betterBaseSegment.addPartialSegment(this);
    }

    @Override
    void addNextSegment(GuidelineSegment next) {
        throw new RuntimeException("INTERNAL ERROR: addNextSegment() cannot be called for PartialGuidelineSegment");
    }

    @Override
    List<Car_xjal> getCars() {
        List cars = new ArrayList();

        // Keeps the base cars whose position on the base is at least offset, compared through
        // NumericUtils.
        for (Car_xjal car : base.getCars()) {
            if (NumericUtils.isGreaterOrEqual(((Car_xjal) car).getPositionOnSegment(), this.offset))
                cars.add(car);
        }
        return cars;
    }

    @Override
    List<Pair<ControlPoint, Double>> getControlPoints() {
        // Bounds are in base coordinates, running from offset to the end of the base.
        return base.getControlPointsBetween(offset, base.getSegmentLength());
    }

    @Override
    List<GuidelineSegment> getNextSegments() {
        return nextSegments;
    }

    @Override
    List<GuidelineSegment> getPreviousSegments() {
        return base.getPreviousSegments();
    }

    /**
     * Undoes the registration made by the constructor.
     */
    void detach() {
        base.removePartialSegment(this);
    }

    @Override
    List<Pair<ControlPoint, Double>> getControlPointsBetween(double d1, double d2) {
        // Converts local distances to base ones, so with offset 3 the range 0..5 asks the base for
        // 3..8.
        return base.getControlPointsBetween(d1 + offset, d2 + offset);
    }

    @Override
    void addControlPoint(ControlPoint ce) { }

    @SuppressWarnings("unchecked")
    @Override
    void addCar(Car_xjal car) {
        int index;
        // Stops at the first base car whose position is not below offset and inserts the new car
        // there, ahead of cars already in this part; with cars at 1, 2 and 5 and offset 3, the
        // index is 2.
        for (index = 0; base.getCars().size() > index && ((Car_xjal) base.getCars().get(index)).getPositionOnSegment() < offset; index++) {
        }
        this.base.insertCar(index, car);
    }

    @Override
    void removeCar(Car_xjal pc) {
        throw new RuntimeException("INTERNAL ERROR: removeCar() cannot be called for PartialGuidelineSegment");
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
