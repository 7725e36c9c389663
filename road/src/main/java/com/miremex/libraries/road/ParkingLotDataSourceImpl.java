/*
 * Answers the engine's queries about one parking lot. Car lists and counts are passed on to the
 * network descriptor. Space queries rescan the road part's space list on each call, so they
 * reflect the current space states.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.ParkingLotDataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link ParkingLotDataSource} for a particular {@link ParkingLot}.
 *
 */
class ParkingLotDataSourceImpl implements ParkingLotDataSource, Serializable
{
	private final ParkingLot parkingLot;
	
	@MireMexCustomSerialization
	private final transient RoadNetworkDescriptor network;
	
	private final ParkingLotRoadPart spaces;
	
	
	private static final long serialVersionUID = 1L;

	
	ParkingLotDataSourceImpl(ParkingLot parkingLot, ParkingLotRoadPart spaces, RoadNetworkDescriptor network) {
		this.parkingLot = parkingLot;
		this.network = network;
		this.spaces = spaces;
	}

	@Override
	public List<Agent> getCars() {
		return network.carsIn(parkingLot);
	}

	@Override
	public int nCars() {
		return network.carCount(parkingLot);
	}

	@Override
	public Agent getCarOnSpace(final int spaceIndex) {
		final List<ParkingSpace> spaces = this.spaces.getSpaces();
		if (spaceIndex < 0 || spaceIndex >= spaces.size()) {
			return null;
		}

		final ParkingSpace sp = spaces.get(spaceIndex);
		final Car_xjal c = sp.getCar();
		return c != null ? c.agent : null;
	}

	@Override
	public int[] getFreeSpaceIndexes() {
		final List<Integer> freeSpaceIndexes = new ArrayList<Integer>();
		final List<ParkingSpace> spaces = this.spaces.getSpaces();

		//collect available spaces
		for (int i=0; i<spaces.size(); ++i) {
			ParkingSpace spc = spaces.get(i);
			if (spc.getState() == ParkingSpace.ParkingSpaceState.AVAILABLE)
				freeSpaceIndexes.add(i);
		}

		return toIntArray(freeSpaceIndexes);
	}

	private int[] toIntArray(final List<Integer> indexes) {
		final int[] result = new int[indexes.size()];
		for (int j = 0; j < result.length; j++) {
			result[j] = indexes.get(j);
		}
		return result;
	}

	@Override
	public int nFree()
	{
		return getFreeSpaceIndexes().length;
	}

	@Override
	public int randomFreeSpaceIndex()
	{
		final int[] freeSpaceIndexes = getFreeSpaceIndexes();
		if (freeSpaceIndexes.length > 0) {
			//select random
			return freeSpaceIndexes[network.uniform_discr(freeSpaceIndexes.length-1)];
		} 

		return -1;
	}
}
