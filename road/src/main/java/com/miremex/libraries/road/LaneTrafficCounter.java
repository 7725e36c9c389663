package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.RoadLaneConnectorDataSource;

import java.io.Serializable;
import java.util.Deque;
import java.util.LinkedList;

class LaneTrafficCounter implements RoadLaneConnectorDataSource, Serializable {

	private static final long serialVersionUID = 1L;

	/** Number of seconds for tracking vehicles. */
	private static final double WINDOW_SECONDS = 300.;

	/** Factor converting the number of recent arrivals into the traffic value. */
	private static final double VEHICLE_LENGTH = 12.;

	/**
	 * Creates a new counter linked to given agent.
	 *
	 * @param agent An agent to read current time from.
	 */
	LaneTrafficCounter(Agent agent) {
		this.agent = agent;
	}

	void recordArrival() {
		double time = currentTime();

		// The deque is created lazily on the first arrival.
		if (timestamps == null) {
			timestamps = new LinkedList<>();
		}
		if (!timestamps.isEmpty()) {
			// Stamps are in arrival order. If even the newest is older than 300 s, all are dropped
			// at once. Otherwise the front is trimmed, and the loop cannot empty the deque. At
			// time 400, stamps before 100 go.
			if (timestamps.getLast() < time - WINDOW_SECONDS) {
				timestamps.clear();
			} else {
				while (timestamps.getFirst() < time - WINDOW_SECONDS) {
					timestamps.removeFirst();
				}
			}
		}
		timestamps.addLast(time);
		arrivals++;
	}

	@Override
	public int countCars() {
		// Counts arrivals since the last reset. The total in arrivals is never lowered.
		return arrivals - countAtReset;
	}

	@Override
	public int traffic() {
		if (timestamps != null) {
			double time = currentTime();
			while (!timestamps.isEmpty() && timestamps.getFirst() < time - WINDOW_SECONDS) {
				timestamps.removeFirst();
			}
		}
		if (timestamps == null || timestamps.isEmpty()) {
			return 0;
		} else {
			// Example: 5 stamps in the window give 60. Stamps are trimmed on arrival and when read.
			double value = timestamps.size() * VEHICLE_LENGTH;
			return (int) value;
		}
	}

	@Override
	public void resetStats() {
		// Moves the baseline instead of zeroing arrivals.
		countAtReset = arrivals;
		if (timestamps != null) {
			timestamps.clear();
		}
	}

	private double currentTime() {
		return agent.time(AgentConstants.SECOND);
	}

	/** Agent to read current time from. */
	@MireMexCustomSerialization
	private final transient Agent agent;

	/** Total number of recorded arrivals to a lane. */
	private int arrivals;

	/**
	 * Number of arrivals to a lane at last statistics reset.
	 * Used by {@link #countCars} to count cars arrived
	 * from last reset.
	 * Defaults to 0, which also works for countCars to count cars
	 * from the whole simulation start.
	 */
	private int countAtReset = 0;

	private double lastUpdate;

	/**
	 * The arrival times of cars, in order.
	 */
	private Deque<Double> timestamps;
}
