/*
 * One lane of a road between a start and an end connection point, holding the lane's polyline
 * container and its index. The road and start point are fixed; the lane, the index and the end
 * point can be replaced through setters.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadConnectionPoint;

import java.io.Serializable;

/**
 * A lane of a road between two RoadConnectionPoints as its ends.
 */
class RoadLink implements Serializable {
	private PolylineContainer lane;
	private int laneIndex;
	final private Road road;
	final private RoadConnectionPoint startPoint;
	/**
	 * Not final, unlike startPoint, because setEndPoint can move the link's end after
	 * construction.
	 */
	private RoadConnectionPoint endPoint;
	private static final long serialVersionUID = 1L;

	RoadLink(PolylineContainer lane, int laneIndex, Road road,
			RoadConnectionPoint startPoint, RoadConnectionPoint endPoint) {
		super();
		this.lane = lane;
		this.laneIndex = laneIndex;
		this.road = road;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		
	}

	Road getRoad() {
		return road;
	}

	int getLaneIndex() {
		return laneIndex;
	}

	PolylineContainer getLane() {
		return lane;
	}

	RoadConnectionPoint getStartPoint() {
		return startPoint;
	}

	RoadConnectionPoint getEndPoint() {
		return endPoint;
	}
	
	void setLaneIndex(int newLaneIndex) {
		this.laneIndex = newLaneIndex;
	}
	
	void setLane(PolylineContainer newLane) {
		this.lane = newLane;
	}
	
	void setEndPoint(RoadConnectionPoint epoint) {
	    this.endPoint = epoint; 
	}
};
