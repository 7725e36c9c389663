/*
 * Links a markup road and its start connection point to a lane group, a lane index and an end
 * connection point. The road and start point are fixed at construction, while the lane index, lane
 * group and end point can be reassigned later through the setters.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadConnectionPoint;

import java.io.Serializable;

class RoadConnection implements Serializable {

	private final Road road;
	private int laneIndex;
	private LaneGroup laneGroup;
	private final RoadConnectionPoint startPoint;
	private RoadConnectionPoint endPoint;

	private static final long serialVersionUID = 1L;

	RoadConnection( LaneGroup laneGroup, int laneIndex, Road road, RoadConnectionPoint startPoint, RoadConnectionPoint endPoint ) {
		this.laneGroup = laneGroup;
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

	LaneGroup getLaneGroup() {
		return laneGroup;
	}

	RoadConnectionPoint getStartPoint() {
		return startPoint;
	}

	RoadConnectionPoint getEndPoint() {
		return endPoint;
	}

	/**
	 * Nothing here checks the new index against the lane group.
	 */
	void setLaneIndex( int laneIndex ) {
		this.laneIndex = laneIndex;
	}

	void setLaneGroup( LaneGroup laneGroup ) {
		this.laneGroup = laneGroup;
	}

	void setEndPoint( RoadConnectionPoint endPoint ) {
		this.endPoint = endPoint;
	}
}
