/*
 * Keeps cars in ascending order of entry time for a control element that always reports itself
 * inactive.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SortedCarList extends ControlElement {

	private List<Pair<Car_xjal, Double>> sortedCars = new ArrayList<Pair<Car_xjal, Double>>();
	/**
	 * Orders pairs by their Double value with Double.compare and ignores the car.
	 */
	private static Comparator<Pair<Car_xjal, Double>> timeComparator = new Comparator<Pair<Car_xjal, Double>>() {
		public int compareArrivalTimes( Pair<Car_xjal, Double> first, Pair<Car_xjal, Double> second ) {
			return Double.compare( first.getSecond(), second.getSecond() );
		}

		@Override
		public int compare( Pair<Car_xjal, Double> arg0, Pair<Car_xjal, Double> arg1 ) {
			return compareArrivalTimes( arg0, arg1 );
		}
	};

	private static final long serialVersionUID = 1L;

	SortedCarList( RoadPoint2D group ) {
		super( group );
	}

	/**
	 * Binary search finds the insertion point: inserting 6 into times [2, 5, 8] returns -3, so the
	 * index becomes 2 and the list becomes [2, 5, 6, 8]. An equal time returns a matching index,
	 * and the new car goes before that element.
	 */
	void insert( Car_xjal car, double enterTime ) {
		Pair<Car_xjal, Double> entry = new Pair<Car_xjal, Double>( car, enterTime );
		int index = Collections.binarySearch( sortedCars, entry, timeComparator );
		if ( index < 0 ) {
			index = -index - 1;
		}
		sortedCars.add( index, entry );
	}

	/**
	 * Returns the live list; adding to it directly bypasses the ordering that insert maintains.
	 */
	List<Pair<Car_xjal, Double>> getSortedCars() {
		return sortedCars;
	}

	void clear() {
		sortedCars.clear();
	}

	@Override
	boolean isActive() {
		return false;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
