/*
 * Stores distances for ordered pairs of guideline segments, plus an optional occupying car. The
 * value stored under the pair (a, b) is always measured along b's polyline. addConflicts adds
 * entries for two crossing segments. computeConflicts rebuilds the whole table for segments that
 * meet at this point, from paths built by buildPaths. Both turn intersection points into distances
 * with distanceAlong. getConflictDistance reads the table.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vec2D that keeps the distances to conflict points between pairs of lane segments.
 */
class LaneConflictTable extends IdentifiedPoint implements Serializable {

	/**
	 * Only the car constructor sets this, and nothing in this class clears it.
	 */
	private boolean hasCar = false;
	@MireMexCustomSerialization
	private transient Car_xjal car = null;
	@MireMexCustomSerialization
	private transient Map<Pair<GuidelineSegment, GuidelineSegment>, Double> conflicts = new LinkedHashMap<Pair<GuidelineSegment, GuidelineSegment>, Double>();
	/**
	 * The largest distance stored by computeConflicts. It stays negative infinity when no pair of
	 * paths intersected, or when only addConflicts has filled the table.
	 */
	private double maxConflict = Double.NEGATIVE_INFINITY;


	LaneConflictTable(Vec2D point) {
		super(point);
	}


	LaneConflictTable(Vec2D point, Car_xjal car) {
		this(point);
		hasCar = true;
		this.car = car;
	}


	boolean isOccupied() {
		return hasCar;
	}


	Car_xjal getCar() {
		return car;
	}


	/**
	 * Offsets both centre lines half the width to each side and takes the first crossing of each
	 * left/right edge pairing, giving up to four points. For each line it keeps the earliest of
	 * these points and stores its gap from where the centre lines cross. For example, centres
	 * crossing 20 along line1 with the earliest edge crossing at 18.5 store 1.5.
	 */
	void addConflicts(GuidelineSegment seg1, GuidelineSegment seg2, double width) {
		Polyline line1 = seg1.getGuideline().getPolyline();
		Polyline line2 = seg2.getGuideline().getPolyline();

		Polyline line1Left = line1.offset(-width / 2);
		Polyline line1Right = line1.offset(width / 2);
		Polyline line2Left = line2.offset(-width / 2);
		Polyline line2Right = line2.offset(width / 2);

		List<Vec2D> intersections = Arrays.asList(line1Left.firstIntersection(line2Left),
				line1Left.firstIntersection(line2Right), line1Right.firstIntersection(line2Left),
				line1Right.firstIntersection(line2Right));

		CarPositionState crossing = line1.firstIntersectionInfo(line2);
		double minDistance = Double.POSITIVE_INFINITY;
		for (Vec2D p : intersections) {
			if (p != null) {
				// If no edge pair intersects, minDistance stays infinite, and so does the stored
				// value.
				double distance = distanceAlong(line1, p, true);
				if (distance < minDistance) {
					minDistance = distance;
				}
			}
		}
		double dist = Math.abs(crossing.getDistance() - minDistance);
		// The key is (seg2, seg1) because this value is measured along seg1's line; the reversed
		// key below gets line2's value.
		Pair<GuidelineSegment, GuidelineSegment> key = new Pair<GuidelineSegment, GuidelineSegment>(seg2, seg1);
		conflicts.put(key, dist);

		minDistance = Double.POSITIVE_INFINITY;
		for (Vec2D p : intersections) {
			if (p != null) {
				double distance = distanceAlong(line2, p, true);
				if (distance < minDistance) {
					minDistance = distance;
				}
			}
		}
		dist = Math.abs(crossing.getOtherDistance() - minDistance);
		key = new Pair<GuidelineSegment, GuidelineSegment>(seg1, seg2);
		conflicts.put(key, dist);

	}


	/**
	 * Builds one path per segment, in list order. Each path starts where the segment lies at this
	 * point's straight distance from the segment start, then runs through the segment end, or its
	 * start when going backward. Backward paths are reversed at the end.
	 */
	protected List<Polyline> buildPaths(List<GuidelineSegment> lane, boolean isForward, double maxConflictLength) {
		List<Polyline> result = new ArrayList<Polyline>();
		for (GuidelineSegment firstSegment : lane) {
			List<Vec2D> points = new ArrayList<Vec2D>();
			List<GuidelineSegment> nextSegments = null;
			GuidelineSegment currentSegment;
			Vec2D currentPoint;
			if (isForward) {
				currentPoint = firstSegment.pointAt(firstSegment.getStart().distance(this));
				points.add(currentPoint);
				points.add(firstSegment.getEnd());
				nextSegments = firstSegment.getNextSegments();
			} else {
				currentPoint = firstSegment.pointAt(firstSegment.getStart().distance(this));
				points.add(currentPoint);
				points.add(firstSegment.getStart());
				nextSegments = firstSegment.getPreviousSegments();
			}
			double currentLength = points.get(0).distance(points.get(1));
			// Follows only the first continuation and may overshoot the limit. With a limit of 30,
			// an initial piece of 12 and next segments of 15 and 10, the length goes 12, 27, 37
			// and then stops.
			while (currentLength < maxConflictLength && nextSegments.size() > 0) {
				currentSegment = nextSegments.get(0);
				if (isForward) {
					nextSegments = currentSegment.getNextSegments();
				} else {
					nextSegments = currentSegment.getPreviousSegments();
				}
				points.add(isForward ? currentSegment.getEnd() : currentSegment.getStart());
				currentLength += currentSegment.getLength();
			}
			Polyline path = new Polyline(points);
			result.add(isForward ? path : path.reverse());
		}
		return result;
	}


	/**
	 * Replaces the whole table and resets maxConflict. paths.get(i) belongs to lane.get(i),
	 * because buildPaths adds one path per segment in order. For each pair it intersects opposite
	 * half-width edges. Where both edge pairings cross, it uses the crossing lying farther along.
	 */
	protected void computeConflicts(List<GuidelineSegment> lane, boolean isForward, double width, double maxConflictLength) {
		conflicts = new LinkedHashMap<Pair<GuidelineSegment, GuidelineSegment>, Double>();
		maxConflict = Double.NEGATIVE_INFINITY;

		List<Polyline> paths = buildPaths(lane, isForward, maxConflictLength);

		// With fewer than two segments the loop does not run, and the table stays empty.
		for (int i = 0; i < paths.size() - 1; i++) {
			Polyline first = paths.get(i);
			for (int j = i + 1; j < paths.size(); j++) {
				Polyline second = paths.get(j);
				
				Polyline shiftedFirst = first.offset(-width / 2);
				CarPositionState left = shiftedFirst.firstIntersectionInfo(second.offset(width / 2));
				CarPositionState right = first.offset(width / 2).firstIntersectionInfo(second.offset(-width / 2));
				Vec2D p = null;
				// When the edges never cross, both ordered keys store the width itself, and
				// maxConflict is left unchanged.
				if (left == null && right == null) {
					Pair<GuidelineSegment, GuidelineSegment> key = new Pair<GuidelineSegment, GuidelineSegment>(lane.get(j), lane.get(i));
					conflicts.put(key, width);
					key = new Pair<GuidelineSegment, GuidelineSegment>(lane.get(i), lane.get(j));
					conflicts.put(key, width);
				} else {
					if (left != null && right == null)
						p = left.getPoint();
					else if (right != null && left == null)
						p = right.getPoint();
					else
						p = left.getDistance() > right.getDistance() ? left.getPoint() : right.getPoint();

					Pair<GuidelineSegment, GuidelineSegment> key = new Pair<GuidelineSegment, GuidelineSegment>(lane.get(j), lane.get(i));
					conflicts.put(key, distanceAlong(first, p, isForward));
					maxConflict = Math.max(maxConflict, distanceAlong(first, p, isForward));

					key = new Pair<GuidelineSegment, GuidelineSegment>(lane.get(i), lane.get(j));
					conflicts.put(key, distanceAlong(second, p, isForward));
					maxConflict = Math.max(maxConflict, distanceAlong(second, p, isForward));
				}
			}
		}
	}


	/**
	 * Returns false when the lines do not cross. A missing shifted crossing counts as infinitely
	 * far. For example, with the lines crossing at 20 and the shifted crossing at 18, priority
	 * true gives false and priority false gives true.
	 */
	protected static boolean hasConflict(Polyline side1, Polyline side2, double width, boolean priority) {
		Polyline shiftedSide2 = side2.offset(-width / 2);

		if (side1.firstIntersectionInfo(side2, true) != null) {
			double crossLine = side1.firstIntersectionInfo(side2, true).getDistance();
			double dist = Double.POSITIVE_INFINITY;
			CarPositionState shiftedCrossing = side1.firstIntersectionInfo(shiftedSide2);
			if (shiftedCrossing != null) {
				dist = shiftedCrossing.getDistance();
			}
			return priority ? dist > crossLine : dist <= crossLine;
		} else {
			return false;
		}
	}


	/**
	 * Adds segment lengths while each segment comes closer to target. It stops at the first segment
	 * whose closest point is not its end and adds the part up to that point. For backward
	 * measurement it returns the remainder of the line instead.
	 */
	private double distanceAlong(Polyline line, Vec2D target, boolean isForward) {
		double result = 0;
		double minDistance = Double.POSITIVE_INFINITY;
		List<LineSegment> segments = line.getSegments();
		for (LineSegment l : segments) {
			Vec2D p = l.closestPoint(target);
			if (p.distance(target) < minDistance) {
				minDistance = p.distance(target);
				if (p != l.getEnd()) {
					result += l.getStart().distance(p);
					break;
				} else {
					result += l.getLength();
				}
			}
		}
		// For backward measurement, a line of length 50 with 12 accumulated returns 38.
		return isForward ? result : line.getLength() - result;
	}


	/** Returns crossing distance for the pair</br>The car with {@link GuidelineSegment} seg1 will come through the intersection </br>
	 *  sooner than the car with {@link GuidelineSegment} seg2 if <code>getConflictDistance(seg1, seg2) < getConflictDistance(seg2, seg1)</code>
	 *  @param seg1 - the "main" road segment
	 *  @param seg2 - the opposite road segment */
	double getConflictDistance(GuidelineSegment seg1, GuidelineSegment seg2) {
		Pair<GuidelineSegment, GuidelineSegment> key = new Pair<GuidelineSegment, GuidelineSegment>(seg1, seg2);
		Double value = conflicts.get(key);
		// Pairs never stored count as infinitely far, so any finite remaining distance compares
		// below them.
		if (value == null) {
			return Double.POSITIVE_INFINITY;
		}
		return value;
	}


	double getMaxConflict() {
		return maxConflict;
	}


	private static final long serialVersionUID = 1L;

}
