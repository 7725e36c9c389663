/*
 * Adapts one parking lot's chain of spaces to the ParkingLotDataSource view. Car listings and
 * counts come from the road network descriptor, while per-space queries scan the space list in
 * order and read each ParkingSpace's car and state. Free-space answers are recomputed on every
 * call.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.ParkingLotDataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
class ParkingLotSpaceSource implements ParkingLotDataSource, Serializable
{
    private final ParkingLot lot;
    private final ParkingLotSpaces spaces;

    @MireMexCustomSerialization
    private final transient RoadNetworkDescriptor descriptor;

    private static final long serialVersionUID = 1L;

    ParkingLotSpaceSource(ParkingLot lot, ParkingLotSpaces spaces, RoadNetworkDescriptor descriptor)
    {
        this.lot = lot;
        this.descriptor = descriptor;
        this.spaces = spaces;
    }

    public List<Agent> getCars()
    {
        return descriptor.getCars(lot);
    }

    public int nCars()
    {
        return descriptor.countCars(lot);
    }

    /**
     * Negative or too large indices and empty spaces all yield null.
     */
    public Agent getCarOnSpace(int index)
    {
        if (index >= 0)
        {
            List spaces = this.spaces.getSpaces();

            if (index < spaces.size())
            {
                Car_xjal car = ((ParkingSpace) spaces.get(index)).getCar();

                return car != null ? car.agent : null;
            }
        }

        return null;
    }

    /**
     * Linear scan that returns the first space whose car's agent equals the given one, or -1 if
     * none does.
     */
    public int getParkingSpaceIndex(Agent car)
    {
        List spaces = this.spaces.getSpaces();

        for (int i = 0; i < spaces.size(); i++)
        {
            Car_xjal car2 = ((ParkingSpace) spaces.get(i)).getCar();
            if (car2 != null && car2.agent.equals(car))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Indices come out in increasing order; for states {PARKED, AVAILABLE, AVAILABLE} the result
     * is {1, 2}.
     */
    public int[] getFreeSpaceIndexes()
    {
        List indexeList = new ArrayList();
        List spaces = this.spaces.getSpaces();

        for (int i = 0; i < spaces.size(); i++)
        {
            if (((ParkingSpace) spaces.get(i)).getState() == ParkingSpace.SpaceState.AVAILABLE)
            {
                indexeList.add(Integer.valueOf(i));
            }
        }

        return toIntArray(indexeList);
    }

    private int[] toIntArray(List<Integer> list)
    {
        int[] array = new int[list.size()];

        for (int i = 0; i < array.length; i++)
        {
            array[i] = list.get(i).intValue();
        }

        return array;
    }

    /**
     * Builds the full index array just to count it, so each call scans every space.
     */
    public int nFree()
    {
        return getFreeSpaceIndexes().length;
    }

    public int randomFreeSpaceIndex()
    {
        int[] indexes=getFreeSpaceIndexes();
        // With no free space, -1 is returned without drawing; otherwise the descriptor's
        // uniform_discr, given bound length-1, picks a slot of the free-index array.
        return indexes.length>0?indexes[descriptor.uniform_discr(indexes.length-1)]:-1;
    }
}
