/*
 * Turns a polyline into an ordered chain of guideline segments, one per line segment and linked
 * both ways, each holding its distance from the polyline start and a value that changes linearly
 * along it. The three constructors differ only in where those per-segment values come from: a
 * polyline container optionally tied to a multilane road segment, a linear ramp from a start to an
 * end value, or explicit per-segment lists. insertPoint later splits a segment while keeping the
 * polyline, links and indices in step, and the query methods map distances along the whole
 * polyline onto segments, values, cars and control points.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;
import com.miremex.engine.markup.AbstractRoadMarkup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class Guideline implements Serializable {
	private int index;
	private final List<GuidelineSegment> segments = new ArrayList<GuidelineSegment>();
	private Polyline polyline;
	/**
	 * Stays -1 until a constructor sets it; the container-based constructor assigns it only inside
	 * its segment loop.
	 */
	private int laneNumber = -1;
	@MireMexCustomSerialization
	private transient MultilaneRoadSegment lane = null;
	private static final long serialVersionUID = 1L;

	int getIndex() {
		return index;
	}

	/**
	 * Segment i takes its start and end values from the container's Z at i and its next Z, and its
	 * offset, width and source index from the container's start distance, length scale and lane
	 * index. Path scale is always 1, so the slope follows the Z change per unit length.
	 */
	Guideline(int index, PolylineContainer polyline, int laneNumber, final MultilaneRoadSegment lane) {
		this.index = index;
		this.lane = lane;
		if (polyline.getPath().getSegments().size() > 0) {
			this.polyline = polyline.getPath();
			double pathPosition = 0.0;
			int segmentIndex = 0;
			for (LineSegment segment : polyline.getPath().getSegments()) {

				GuidelineSegment newGuidelineSegment;
				
				// With a lane, the lane variant also records the lane, the lane number and the
				// lane's axis offset for this segment as its arc scale.
				boolean hasLane = (lane != null);

				if (hasLane) {
					 newGuidelineSegment = new GuidelineSegment(this, segment.getStart(), segment.getEnd(), segmentIndex, pathPosition, lane, laneNumber, lane.findAxisOffset(segment), polyline.getZ(segmentIndex), polyline.getNextZ(segmentIndex), 1, polyline.getMarkup(segmentIndex), polyline.getStartDistance(segmentIndex), polyline.getLengthScale(segmentIndex),
							polyline.isForward(segmentIndex), polyline.getLaneIndex(segmentIndex));
					
				} else {
					newGuidelineSegment = new GuidelineSegment(this,segment.getStart(),segment.getEnd(), segmentIndex, pathPosition , polyline.getZ(segmentIndex), polyline.getNextZ(segmentIndex), 1, polyline.getMarkup(segmentIndex), polyline.getStartDistance(segmentIndex), polyline.getLengthScale(segmentIndex),
							polyline.isForward(segmentIndex), polyline.getLaneIndex(segmentIndex));
				}
				this.laneNumber = laneNumber;

				// remember created segment in guideline
				segments.add(newGuidelineSegment);

				// The running total of lengths becomes the next segment's start distance: for
				// lengths 3 and 4 the segments start at 0 and 3.
				pathPosition += segment.getLength();
				segmentIndex += 1;
			}

			// link segments between each other
			for (int segIndex=0; segIndex<segments.size()-1; segIndex += 1) {
				// Each neighbour pair is linked both ways, so the first segment has no previous
				// and the last has no next within this guideline.
				GuidelineSegment left = segments.get(segIndex);
				GuidelineSegment right = segments.get(segIndex+1);
				left.linkNext(right);
				right.linkPrevious(left);
			}
			
			if (lane != null) {
				GuidelineSegment lastSegment = segments.get(segments.size() - 1);
				lastSegment.subsegment(1,2);
			}

		} else {
			throw new RuntimeException("INTERNAL ERROR: Polyline should contain at least 1 segment to create guideline");
		}
	}

	/**
	 * Values ramp linearly with position along the whole path: for a path 100 long going from 0 to
	 * 10, a segment spanning 40 to 60 gets 4 and 6. Offset moves by signedWidth per unit length,
	 * up when forward and down otherwise, so offset 2 and signedWidth 0.5 at position 40 give 22
	 * forward and -18 backward; width is 1.
	 */
	Guideline(int index, Polyline path, double startValue, double endValue, AbstractRoadMarkup markup, double offset, double signedWidth, boolean forward, int sourceIndex) {
		this.index = index;
		this.laneNumber = sourceIndex;
		if (path.getSegments().size() > 0) {
			this.polyline = path;
			double pathPosition = 0.0;
			int segmentIndex = 0;
			for (LineSegment segment : path.getSegments()) {
				GuidelineSegment newGuidelineSegment = new GuidelineSegment(this, segment.getStart(), segment.getEnd(), segmentIndex, pathPosition, startValue + (endValue - startValue) * (pathPosition / path.getLength()), startValue + (endValue - startValue) * (pathPosition + segment.getLength()) / path.getLength(), 1, markup,
						offset + (forward ? 1 : -1) * pathPosition * signedWidth, 1, forward, sourceIndex);

				// remember created segment in guideline
				segments.add(newGuidelineSegment);
			
				pathPosition += segment.getLength();
				segmentIndex += 1;
			}
			// link segments between each other
			for (int segIndex=0; segIndex<segments.size()-1; segIndex += 1) {
				GuidelineSegment left = segments.get(segIndex);
				GuidelineSegment right = segments.get(segIndex+1);
				left.linkNext(right);
				right.linkPrevious(left);
			}
		} else {
			throw new RuntimeException("INTERNAL ERROR: Polyline should contain at least 1 segment to create guideline");
		}
	}

	/**
	 * Like the ramp constructor, but segment i takes its values from startValues i and i+1 and its
	 * path scale from pathScales i, so startValues needs one more entry than the path has
	 * segments.
	 */
	Guideline(int index, Polyline path, List<Double> startValues, List<Double> pathScales, AbstractRoadMarkup markup, double offset, double signedWidth, boolean forward, int sourceIndex) {
		this.index = index;
		this.laneNumber = sourceIndex;
		if (path.getSegments().size() > 0) {
			this.polyline = path;
			double pathPosition = 0.0;
			int segmentIndex = 0;
			for (LineSegment segment : path.getSegments()) {
				GuidelineSegment newGuidelineSegment = new GuidelineSegment(this, segment.getStart(), segment.getEnd(), segmentIndex, pathPosition, startValues.get(segmentIndex), startValues.get(segmentIndex + 1), pathScales.get(segmentIndex), markup,
						offset + (forward ? 1 : -1) * pathPosition * signedWidth, 1, forward, sourceIndex);

				// remember created segment in guideline
				segments.add(newGuidelineSegment);
			
				pathPosition += segment.getLength();
				segmentIndex += 1;
			}
			// link segments between each other
			for (int segIndex=0; segIndex<segments.size()-1; segIndex += 1) {
				GuidelineSegment left = segments.get(segIndex);
				GuidelineSegment right = segments.get(segIndex+1);
				left.linkNext(right);
				right.linkPrevious(left);
			}
		} else {
			throw new RuntimeException("INTERNAL ERROR: Polyline should contain at least 1 segment to create guideline");
		}	
	}

	/**
	 * Splits the first segment that accepts the point strictly inside it, beyond tolerance from
	 * both ends; a point on no segment or at an end leaves the guideline unchanged.
	 */
	void insertPoint(Vec2D newPoint) {
		for (int segIndex = 0; segIndex<segments.size(); segIndex += 1) {
			GuidelineSegment segment = segments.get(segIndex);
			if (segment.accepts(newPoint)) {
				double distanceFromBeginningOfSegment = segment.getStart().distance(newPoint);
				if (Tolerances.isClearlyGreater(distanceFromBeginningOfSegment, 0) &&
						Tolerances.isClearlyLess(distanceFromBeginningOfSegment, segment.getLength()) ) {
					
					// try to insert to polyline
					List<Vec2D> points = polyline.getPoints();
					// Inserting at segIndex+1 puts the point right after the split segment's
					// start, which relies on point i being the start of segment i.
					points.add(segIndex+1, newPoint);
					polyline = new Polyline(points);
					
					// create two new segments on the place segmentToDivide
					GuidelineSegment newSegment1 = new GuidelineSegment(this, segment.getStart(), newPoint, segment.getSegmentIndex(), segment.getStartDistance(), segment.getLane(), segment.getLaneIndex(), segment.getArcScale(), segment.getStartValue(), segment.getStartValue() + (segment.getEndValue() - segment.getStartValue())*distanceFromBeginningOfSegment/segment.getLength(), 1,
							segment.getMarkup(), segment.getOffset(), segment.getWidth(), segment.isForward(), segment.getSourceIndex());
					// The split value is interpolated by distance: for values 0 to 5 over length
					// 10 split at 4, the halves run 0 to 2 and 2 to 5. The second half shifts
					// start distance and arc scale by the split distance and its offset by that
					// distance times width, signed by direction; both halves get path scale 1.
					GuidelineSegment newSegment2 = new GuidelineSegment(this, newPoint, segment.getEnd(), segment.getSegmentIndex() + 1, segment.getStartDistance() + distanceFromBeginningOfSegment, segment.getLane(), segment.getLaneIndex(), segment.getArcScale() + distanceFromBeginningOfSegment, newSegment1.getEndValue(), segment.getEndValue(), 1, segment.getMarkup(), 
							segment.getOffset() + (segment.isForward() ? 1 : -1) * distanceFromBeginningOfSegment * segment.getWidth(), segment.getWidth(), segment.isForward(), segment.getSourceIndex());
					
					// remove old segment from segments
					GuidelineSegment old = segments.remove(segIndex);
					
					// insert new segments
					segments.add(segIndex, newSegment1);
					segments.add(segIndex+1, newSegment2);
					
					// add link to previous and next segments
					segments.get(segIndex).previousSegments.addAll(old.getPreviousSegments());
					// The first half inherits the old predecessors and the second half the old
					// successors, and the two halves are linked to each other.
					segments.get(segIndex).nextSegments.add(segments.get(segIndex+1));
					segments.get(segIndex + 1).previousSegments.add(segments.get(segIndex));
					segments.get(segIndex + 1).nextSegments.addAll(old.getNextSegments());
					// Neighbours drop the old segment and point to the new halves; removal goes
					// through equals, which matches by guideline and nearly equal endpoints.
					for (GuidelineSegment prev : old.getPreviousSegments()) {
						prev.nextSegments.remove(old);
						prev.nextSegments.add(newSegment1);
					}
					for (GuidelineSegment next : old.getNextSegments()) {
						next.previousSegments.remove(old);
						next.previousSegments.add(newSegment2);
					}
					
					// change segmentIndex of all subsequent segments
					for (int i=segIndex+2; i<segments.size(); i+=1) {
						segments.get(i).setSegmentIndex(i);
					}
					return;
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this guideline.
	 */
	List<GuidelineSegment> getSegments() {
		return segments;
	}

	Polyline getPolyline() {
		return polyline;
	}

	GuidelineSegment lastSegment() {
		if (segments.size() > 0) {
			return segments.get(segments.size() - 1);
		} else {
			return null;
		}
	}

	GuidelineSegment firstSegment() {
		if (segments.size() > 0) {
			return segments.get(0);
		} else {
			return null;
		}
	}

	int getLaneNumber() {
		return laneNumber;
	}

	MultilaneRoadSegment getLane() {
		return lane;
	}

	
	Vec2D startPoint() {
		if (segments.size() > 0) {
			return segments.get(0).getStart();
		} else {
			return null;
		}
	}

	/**
	 * Markers come out in path order: segments in sequence, and each segment's control points
	 * sorted by distance.
	 */
	List<RoadSidePart> getMarkers() {
		List<RoadSidePart> result = new ArrayList<RoadSidePart>();
		for (GuidelineSegment segment : segments)
			for (Pair<IdentifiedPoint, Double> controlPoint : segment.getControlPoints()) {
				IdentifiedPoint obj = controlPoint.getFirst();
				if (obj instanceof RoadSidePart)
					result.add((RoadSidePart) obj);
			}
		return result;
	}

	/**
	 * Distance must lie within the polyline length. Both ends are answered directly; otherwise
	 * whole segment lengths are subtracted until the remainder fits in one segment, whose values
	 * are then interpolated. With lengths 10 and 20 and values 0 to 1 then 1 to 3, distance 15
	 * leaves 5 in the second segment and gives 1.5.
	 */
	double coordinateAt(double distance) {
		if (Tolerances.approxEquals(distance, 0)) {
			return segments.get(0).getStartValue();
		} else if (Tolerances.approxEquals(distance, polyline.getLength())) {
			return segments.get(segments.size() - 1).getEndValue();
		}
		int index = 0;
		while (Tolerances.isClearlyGreater(distance, segments.get(index).getLength())) {
			distance -= segments.get(index).getLength();
			index += 1;
		}
		return segments.get(index).getStartValue() + (segments.get(index).getEndValue() - segments.get(index).getStartValue()) * (distance / segments.get(index).getLength());
	}

	/**
	 * A car's position is its segment's start distance plus its current distance; the scan ends at
	 * the first car past end, relying on each segment listing its cars in increasing distance.
	 */
	List<Car_xjal> carsBetween(double start, double end) {
		List<Car_xjal> result = new ArrayList<Car_xjal>();
		double d = 0.0;
		boolean finish = false;
		Iterator<GuidelineSegment> segIter = segments.iterator();

		while (segIter.hasNext()) {
			GuidelineSegment segment = segIter.next();

			Iterator<Car_xjal> carIter = segment.getCars().iterator();
			while (carIter.hasNext()) {
				Car_xjal c = carIter.next();
				double s = c.currentDistance();
				if (Tolerances.isGreaterOrEqual(d + s, start)) {
					if (Tolerances.isLessOrEqual(d + s, end)) {
						result.add(c);
					} else {
						finish = true;
						break;
					}
				}
			}
		

			d += segment.getLength();
			if (finish) {
				return result;
			}
		}
		return result;
	}

	List<Pair<IdentifiedPoint, Double>> controlPointsBetween(double start, double end) {
		List<Pair<IdentifiedPoint, Double>> results = new ArrayList<Pair<IdentifiedPoint, Double>>();
		
		boolean finish = false;
		Pair<Vec2D, Integer> pointAndIndex = polyline.pointAndSegmentAt(start);


		if (pointAndIndex != null) {
			// Position becomes the start distance of the segment holding start, so adding a
			// control point's stored distance gives its distance along the whole polyline; if no
			// point is found at start, the result is empty.
			double position = start - pointAndIndex.getFirst().distance(polyline.getSegments().get(pointAndIndex.getSecond()).getStart());
			int segIndex = pointAndIndex.getSecond();
			// Guideline segments and polyline segments share indices, which insertPoint keeps
			// aligned; the loop stops at the first control point past end, since each segment
			// keeps its points sorted.
			for (int i = segIndex; i < polyline.getSegments().size(); i++) {
				GuidelineSegment segment = segments.get(i);

				for (Pair<IdentifiedPoint, Double> controlPointWithIndex : segment.getControlPoints()) {
					if (Tolerances.isGreaterOrEqual(position + controlPointWithIndex.getSecond(), start)) {
						if (Tolerances.isLessOrEqual(position + controlPointWithIndex.getSecond(), end)) {
							results.add(controlPointWithIndex);
						} else {
							finish = true;
							break;
						}
					}
				}

				position += segment.getLength();
				if (finish) {
					break;
				}
			}
		}
		return results;
	}

	
	@Override
	public String toString() {
		return ""+index;
	}

}
