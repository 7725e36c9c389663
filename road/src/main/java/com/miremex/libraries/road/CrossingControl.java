/*
 * Models the crossing of two guideline segments and tracks, per side, the cars approaching it. The
 * constructor fills the inherited conflict table for the pair through addConflicts. It then sets
 * the side priorities to 1 and 0 according to hasConflict. addCar files each car by the segment it
 * comes from. nextCarToGo, entriesFor and getArrivalTime look the car up in the maps that addCar
 * fills, so the car must have been added since the last clearEntries.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Control point at the crossing of two lane segments; tracks the cars approaching it from both sides.
 */
class CrossingControl extends LaneConflictTable implements Serializable {

	@MireMexCustomSerialization
	private transient GuidelineSegment firstPoint;
	/**
	 * Ends up as 0 or 1, because updatePriority replaces the constructor argument.
	 */
	private double firstPriority;
	@MireMexCustomSerialization
	private transient GuidelineSegment secondPoint;
	private double secondPriority;

	@MireMexCustomSerialization
	private final transient List<CarEntry> firstEntries = new ArrayList<CarEntry>();
	@MireMexCustomSerialization
	private final transient List<CarEntry> secondEntries = new ArrayList<CarEntry>();
	@MireMexCustomSerialization
	private final transient Map<Car_xjal, Integer> sideByCar = new LinkedHashMap<Car_xjal, Integer>();
	@MireMexCustomSerialization
	private final transient Map<Car_xjal, CarEntry> entryByCar = new LinkedHashMap<Car_xjal, CarEntry>();


	CrossingControl(Vec2D location, GuidelineSegment point1, double priority1, GuidelineSegment point2, double priority2,
			double width, boolean isRightside) {
		super(location);
		this.firstPoint = point1;
		this.firstPriority = priority1;
		this.secondPoint = point2;
		this.secondPriority = priority2;
		addConflicts(point1, point2, width);
		updatePriority(width, isRightside);
	}


	/**
	 * hasConflict compares where the first polyline meets the second shifted by half the width
	 * with where the unshifted lines cross. With isRightside it is true when the shifted crossing
	 * lies farther along; otherwise it is true when it lies no farther. A true result gives
	 * priority 1 to the second side, otherwise to the first.
	 */
	private void updatePriority(double width, boolean isRightside) {
		boolean priority = hasConflict(firstPoint.getGuideline().getPolyline(), secondPoint.getGuideline().getPolyline(),
				width, isRightside);
		if (priority) {
			firstPriority = 0;
			secondPriority = 1;
		} else {
			firstPriority = 1;
			secondPriority = 0;
		}
	}


	void clearEntries() {
		firstEntries.clear();
		secondEntries.clear();
		sideByCar.clear();
		entryByCar.clear();
	}


	/**
	 * The arrival time is the side's priority plus dwellTime; for example, 1 + 4.5 gives 5.5 on
	 * the priority-1 side. Adding a car again replaces its map entries, but its older entry stays
	 * in the side list.
	 */
	void addCar(Car_xjal car, GuidelineSegment from, double distance, double dwellTime) {
		sideByCar.put(car, from == firstPoint ? 1 : 2);
		CarEntry p = new CarEntry(car, distance, from, from == firstPoint ? firstPriority + dwellTime : secondPriority + dwellTime);
		if (from == firstPoint) {
			firstEntries.add(p);
		} else {
			secondEntries.add(p);
		}
		entryByCar.put(car, p);
	}


	/**
	 * Considers only opposite-side cars whose remaining distance (stored distance minus distance
	 * passed) is clearly below this car's conflict distance, and picks the nearest. For example,
	 * with a conflict distance of 10 and opposite cars at 3 and 7 remaining, the car at 3 is
	 * chosen. It returns that car with this car's own remaining distance, or null with positive
	 * infinity when none qualifies.
	 */
	Pair<Car_xjal, Double> nextCarToGo(Car_xjal car) {
		Car_xjal min = null;
		double minDistance = Double.POSITIVE_INFINITY;
		double nearest = Double.POSITIVE_INFINITY;
		GuidelineSegment myPoint = sideByCar.get(car) == 1 ? firstPoint : secondPoint;
		GuidelineSegment oppositePoint = sideByCar.get(car) == 1 ? secondPoint : firstPoint;
		List<CarEntry> entries = sideByCar.get(car) == 1 ? secondEntries : firstEntries;
		CarEntry carEntry = entryByCar.get(car);
		double myDistance = getConflictDistance(myPoint, oppositePoint);

		for (CarEntry e : entries) {
			if (Tolerances.isClearlyLess(e.distance - e.car.getPassedDistance(), myDistance)) {
				double distanceToConflict = getConflictDistance(oppositePoint, myPoint);
				// If this car's stored distance is not clearly positive, no opposite car is ever
				// chosen.
				if (Tolerances.isClearlyGreater(carEntry.distance, 0)) {
					// The nearest opposite car is the one to give way to; the distance reported
					// is this car's own to the crossing, as its caller's blocking distance.
					double d = e.distance - e.car.getPassedDistance();
					if (d < nearest) {
						nearest = d;
						minDistance = carEntry.distance - car.getPassedDistance();
						min = e.car;
					}
				}
			}
		}
		return new Pair<Car_xjal, Double>(min, minDistance);
	}


	/**
	 * Applies nextCarToGo's filter keyed by a segment instead of a car, and returns every
	 * qualifying opposite car in insertion order. A segment other than firstPoint is treated as
	 * the second side.
	 */
	List<Car_xjal> carsCanPass(GuidelineSegment from) {
		List<Car_xjal> result = new ArrayList<Car_xjal>();
		GuidelineSegment myPoint = from;
		GuidelineSegment oppositePoint = from == firstPoint ? secondPoint : firstPoint;
		List<CarEntry> entries = from == firstPoint ? secondEntries : firstEntries;
		double myDistance = getConflictDistance(myPoint, oppositePoint);
		for (CarEntry e : entries) {
			if (Tolerances.isClearlyLess(e.distance - e.car.getPassedDistance(), myDistance)) {
				result.add(e.car);
			}
		}
		return result;
	}


	/** Returns the entries of the opposite leg of the crossing that have not yet come closer than the given car's conflict distance */
	List<CarEntry> entriesFor(Car_xjal car) {
		List<CarEntry> result = new ArrayList<CarEntry>();
		GuidelineSegment myPoint = sideByCar.get(car) == 1 ? firstPoint : secondPoint;
		GuidelineSegment oppositePoint = sideByCar.get(car) == 1 ? secondPoint : firstPoint;
		List<CarEntry> entries = sideByCar.get(car) == 1 ? secondEntries : firstEntries;
		CarEntry carEntry = entryByCar.get(car);
		double myDistance = getConflictDistance(myPoint, oppositePoint);

		for (CarEntry e : entries) {
			// isGreaterOrEqual is the near-complement of the clearly-less test in nextCarToGo, so
			// the entries returned here are the ones that test leaves out.
			if (Tolerances.isGreaterOrEqual(e.distance - e.car.getPassedDistance(), myDistance)) {
				result.add(e);
			}
		}
		return result;
	}


	/**
	 * Returns the stored arrival time, and throws for a car never added.
	 */
	double getArrivalTime(Car_xjal car) {
		return entryByCar.get(car).arrivalTime;
	}


	GuidelineSegment getFirstPoint() {
		return firstPoint;
	}


	GuidelineSegment getSecondPoint() {
		return secondPoint;
	}


	@Override
	public String toString() {
		return new StringBuilder("CrossingControlPoint Point = ").append(super.toString()).toString();
	}


	/**
	 * Immutable record of one approaching car: its distance when added, the segment it comes from
	 * and its arrival time. The car and the segment are transient.
	 */
	class CarEntry implements Serializable {

		@MireMexCustomSerialization
		public final transient Car_xjal car;
		public final double distance;
		@MireMexCustomSerialization
		public final transient GuidelineSegment point;
		public final double arrivalTime;


		public CarEntry(Car_xjal car, double distance, GuidelineSegment point, double arrivalTime) {
			this.car = car;
			this.distance = distance;
			this.point = point;
			this.arrivalTime = arrivalTime;
		}


		private static final long serialVersionUID = 1L;

	}


	private static final long serialVersionUID = 1L;

}
