/*
 * Holds the physical parameters and starting placement of a car entering the network, in one of
 * two forms. The road form has a road, a direction and a node path. The parking-lot form has a lot
 * and its lane part. Both constructors copy their arguments and reject a maximum deceleration that
 * is zero or negative within tolerance. Nothing changes the fields afterwards except through the
 * list that getPath returns.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Snapshot of car external road state. */
class CarRoadState implements Serializable {

	/**
	 * Agent, path, enter and descriptor are transient, so standard serialization writes only the
	 * numbers, road, direction, roadDirection, parking lot and lane part.
	 */
	@MireMexCustomSerialization
	private transient Agent agent;
	private double length;
	private double preferredSpeed;
	private double maxAcceleration;
	private double initialSpeed;
	private double maxDeceleration;
	private Road road;
	private RoadTrafficLibraryConstants.CarRoadDirection direction;
	private Pair<Road, RoadTrafficLibraryConstants.CarRoadDirection> roadDirection;
	private ParkingLot parkingLot;
	@MireMexCustomSerialization
	private transient List<Graph<RoadNode, Guideline>.Node> path = new ArrayList<Graph<RoadNode, Guideline>.Node>();
	private ParkingLotRoadPart laneInfo;
	@MireMexCustomSerialization
	private transient CarEnter enter;
	@MireMexCustomSerialization
	private transient RoadNetworkDescriptor descriptor;


	CarRoadState(Agent agent, double length, double preferredSpeed, double maxAcceleration, double maxDeceleration,
			double initialSpeed, Road road, RoadTrafficLibraryConstants.CarRoadDirection direction,
			List<Graph<RoadNode, Guideline>.Node> path, CarEnter enter, RoadNetworkDescriptor descriptor) {
		this.agent = agent;
		this.length = length;
		this.preferredSpeed = preferredSpeed;
		this.maxAcceleration = maxAcceleration;
		this.initialSpeed = initialSpeed;
		this.maxDeceleration = maxDeceleration;
		this.road = road;
		this.direction = direction;
		// Road and direction are paired once, so getRoadDirection returns the same Pair object on
		// every call.
		this.roadDirection = new Pair<Road, RoadTrafficLibraryConstants.CarRoadDirection>(road, direction);
		// The caller's nodes are copied into this list, so later changes to the passed list do not
		// reach this state. A null path throws NullPointerException.
		this.path.addAll(path);
		this.enter = enter;
		this.descriptor = descriptor;

		// Runs after agent is assigned, because the error is built from that agent.
		checkDeceleration();
	}


	/**
	 * Parking-lot form: road, direction and roadDirection stay null, initialSpeed stays 0, and
	 * path stays empty.
	 */
	CarRoadState(Agent agent, double length, double preferredSpeed, double maxAcceleration, double maxDeceleration, ParkingLot parkingLot,
			ParkingLotRoadPart laneInfo, CarEnter enter, RoadNetworkDescriptor descriptor) {
		this.agent = agent;
		this.length = length;
		this.preferredSpeed = preferredSpeed;
		this.maxAcceleration = maxAcceleration;
		this.maxDeceleration = maxDeceleration;
		this.parkingLot = parkingLot;
		this.laneInfo = laneInfo;
		this.enter = enter;
		this.descriptor = descriptor;

		checkDeceleration();
	}


	private void checkDeceleration() {
		// isLessOrEqual also accepts values just above zero within epsilon. With the default 1e-7,
		// a deceleration of 5e-8 is rejected as well.
		if (Tolerances.isLessOrEqual(maxDeceleration, 0)) {
			throw agent.error("Cannot set zero or negative maximum deceleration to a car");
		}
	}


	/**
	 * Null for a car built with the parking-lot constructor.
	 */
	Pair<Road, RoadTrafficLibraryConstants.CarRoadDirection> getRoadDirection() {
		return roadDirection;
	}


	RoadNetworkDescriptor getDescriptor() {
		return descriptor;
	}


	Agent getAgent() {
		return agent;
	}


	double getLength() {
		return length;
	}


	double getPreferredSpeed() {
		return preferredSpeed;
	}


	double getMaxAcceleration() {
		return maxAcceleration;
	}


	double getInitialSpeed() {
		return initialSpeed;
	}


	double getMaxDeceleration() {
		return maxDeceleration;
	}


	Road getRoad() {
		return road;
	}


	/**
	 * Returns the internal list itself, so a caller that changes it changes this state.
	 */
	List<Graph<RoadNode, Guideline>.Node> getPath() {
		return path;
	}


	CarEnter getEnter() {
		return enter;
	}


	ParkingLotRoadPart getLaneInfo() {
		return laneInfo;
	}


	@Override
	public String toString() {
		return super.toString();
	}


	private static final long serialVersionUID = 1L;

}
