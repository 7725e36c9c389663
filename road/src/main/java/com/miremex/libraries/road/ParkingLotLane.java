/*
 * Splits a main guideline around a parking-lot gap into an entry path and an exit path. The
 * constructor finds where the left polyline leaves the main arc. It builds left and right
 * guidelines for the two halves of the gap and adds a merging control point where the right one
 * rejoins the arc. It then assembles the before and after trajectories from these pieces, and
 * getSegmentsAt later rebuilds a path along the main arc from the stored end segment.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Pair;
import com.miremex.engine.markup.ParkingLot;

import java.util.Arrays;

class ParkingLotLane extends ParkingSpace {
	private static final long serialVersionUID = 1L;

	ParkingLotLane(ParkingLot areaMarkup, RoadSidePart roadPart, Guideline arc, Polyline leftPolyline, Polyline rightPolyline, double lengthBehind, double entranceLength) {

		int endIndex = -1;
		int startIndex = -1;
		// Keeps the segment index of the last arc segment that ends at the left polyline's first
		// point; that value is then used as a list position, and with no match it stays -1 so the
		// get below throws.
		for (int i = 0; i < arc.getSegments().size(); i++) {
			GuidelineSegment seg = arc.getSegments().get(i);
			if (seg.getEnd().isNearlyEqual(leftPolyline.getFirstPoint())) {
					startIndex = seg.getSegmentIndex();
			}
		}
		endIndex = startIndex+1; //segment right after the one containing the start of the left polyline
		GuidelineSegment startSegment = arc.getSegments().get(startIndex);
		GuidelineSegment endSegment = arc.getSegments().get(endIndex);
		double leftStart = startSegment.getEndValue();
		double rightStart = endSegment.getStartValue();

		// Half the value gap between the two arc segments, e.g. leftStart 10 and rightStart 30
		// give 10, so the left arc spans 10..20 and the right arc 20..30.
		double splitPoint = (rightStart - leftStart) * 0.5;
		Guideline leftArc = new Guideline(-1, leftPolyline, leftStart, leftStart + splitPoint, areaMarkup, 0, 1.0, false, arc.getLaneNumber());
		GuidelineSegment leftStartSegment = leftArc.getSegments().get(0);
		// Caps the width at 1 or at half the segment length, e.g. a segment 1.4 long gets 0.7.
		leftStartSegment.setWidth(Math.min(1.0, leftStartSegment.getLength()/2.0));
		Guideline rightArc = new Guideline(-1, rightPolyline, leftStart + splitPoint, rightStart, areaMarkup, 0, 1.0, false, arc.getLaneNumber());
		GuidelineSegment rightEndSegment = rightArc.lastSegment();

		GuidelineSegment beforeSegment = arc.getSegments().get(endIndex - 1);
		GuidelineSegment afterSegment = arc.getSegments().get(endIndex);
		spec = new MergingControlPoint(afterSegment.getStart(), Arrays.asList(beforeSegment, rightEndSegment), Arrays.asList(1000d, 0d), afterSegment, lengthBehind, rightPolyline.getLength());

		this.startSegment = arc.getSegments().get(startIndex);
		this.endSegment = arc.getSegments().get(endIndex);
		this.roadPart = roadPart;
		this.basicGuideline = arc;
		this.leftGuideline = leftArc;
		this.rightGuideline = rightArc;
		this.endPoint = leftArc.getPolyline().getLastPoint();
		beforeTrajectory = new Trajectory();
		for (int i = roadPart.getRoad().getSegmentIndex(); i <= startIndex; i++) {
			GuidelineSegment segmentBefore = arc.getSegments().get(i);
			beforeTrajectory.append(segmentBefore);
		}
		for (GuidelineSegment segmentLeft : leftArc.getSegments()) {
			beforeTrajectory.append(segmentLeft);
		}
		afterTrajectory = new Trajectory();
		for (GuidelineSegment segmentRight : rightArc.getSegments()) {
			afterTrajectory.append(segmentRight);
		}
		for (int i = endIndex; i < arc.getSegments().size(); i++) {
			GuidelineSegment segmentAfter = arc.getSegments().get(i);
			afterTrajectory.append(segmentAfter);
		}
	}

	/**
	 * Steps back distance from the end segment's start, clamped at 0, e.g. 50 - 20 = 30. It
	 * returns the main arc from the polyline segment found there, paired with the point's distance
	 * from that segment.
	 */
	public Pair<Trajectory, Double> getSegmentsAt(double distance){
		double startAt = endSegment.getStartDistance();
		Pair<Vec2D, Integer> point = getStartSegment().getGuideline().getPolyline().pointAndSegmentAt(Math.max(0,startAt - distance));
		int finish = point.getSecond();
		double offset = basicGuideline.getPolyline().getSegments().get(finish).distanceTo(point.getFirst());
		Trajectory trajectory = new Trajectory();
		for (int i = finish; i<basicGuideline.getSegments().size(); i++){
			trajectory.append(basicGuideline.getSegments().get(i));

		}
		return new Pair(trajectory,offset);
	}
}
