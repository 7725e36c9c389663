/*
 * Answers the car queries for one bus stop by passing the stored stop to the road network
 * descriptor, which does all the counting and listing.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.RoadBasicDataSource;

import java.io.Serializable;
import java.util.List;

class BusStopDataSource implements RoadBasicDataSource, Serializable {

	private BusStop busStop;
	/**
	 * This field is transient, so standard Java serialization writes only busStop.
	 */
	@MireMexCustomSerialization
	private transient RoadNetworkDescriptor network;


	BusStopDataSource(BusStop busStop, RoadNetworkDescriptor network) {
		this.busStop = busStop;
		this.network = network;
	}


	@Override
	public List<Agent> getCars() {
		return network.getCarsAt(busStop);
	}


	@Override
	public int nCars() {
		return network.countCarsAt(busStop);
	}


	private static final long serialVersionUID = 1L;

}
