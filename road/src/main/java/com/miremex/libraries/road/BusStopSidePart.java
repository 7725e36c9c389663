/*
 * Records where a bus stop sits along a road side. The constructor hands the point, guideline
 * segment, position and lane to RoadSidePart and keeps the stop and its length. The RoadSplit
 * built for the stop is stored through setSplit.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.AbstractRoadSidePart;
import com.miremex.engine.markup.BusStop;

import java.io.Serializable;

/**
 * MultilaneRoadSegment side part taken by a bus stop. Its length is fixed at construction, and the split is
 * attached later.
 */
class BusStopSidePart extends RoadSidePart implements HasLength, Serializable {

	private BusStop stop;
	private RoadSplit split;
	private double length;


	public BusStopSidePart(Vec2D p, GuidelineSegment road, double position, MultilaneRoadSegment lane, BusStop stop, double length) {
		super(p, road, position, lane);
		this.stop = stop;
		this.length = length;
	}


	public BusStop getStop() {
		return stop;
	}


	public void setSplit(RoadSplit split) {
		this.split = split;
	}


	/**
	 * Returns null until setSplit has been called.
	 */
	public RoadSplit getSplit() {
		return split;
	}

	// -----------------------------------------------< Overrides >-----------------------------------------------


	@Override
	AbstractRoadSidePart createSidePart() {
		// Returns the stored BusStop itself, so every call yields the same markup object rather
		// than a new one.
		return stop;
	}


	@Override
	public double getLength() {
		// Reports the length given at construction, which fulfils HasLength.
		return length;
	}


	@Override
	public String toString() {
		return super.toString();
	}


	private static final long serialVersionUID = 1L;

}
