/*
 * Immutable route target that names a parking lot's space chain together with a destination rule
 * and an index, the same pair of choices that ParkingLotSpaces.findSpace takes.
 */
package com.miremex.libraries.road;

import com.miremex.libraries.road.RoadTrafficLibraryConstants.CarParkingLotDestination;

class ParkingRequest implements RouteTarget
{
    final ParkingLotSpaces owner;
    final CarParkingLotDestination destination;
    final int index;

    private static final long serialVersionUID = 1L;

    ParkingRequest(ParkingLotSpaces owner, CarParkingLotDestination destination, int index)
    {
        this.owner = owner;
        this.index = index;
        this.destination = destination;
    }

    CarParkingLotDestination getDestination()
    {
        return destination;
    }

    int getIndex()
    {
        return index;
    }
}
