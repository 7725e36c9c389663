// Stand-in for the simulation engine (host): the cars and spaces of a parking lot, supplied by the road library.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.List;

public interface ParkingLotDataSource {
    List<Agent> getCars();

    int nCars();

    Agent getCarOnSpace(int spaceIndex);

    int[] getFreeSpaceIndexes();

    int nFree();

    int randomFreeSpaceIndex();
}
