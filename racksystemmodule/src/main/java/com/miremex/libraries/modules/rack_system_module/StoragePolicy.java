package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.util.Collection;
import java.util.List;

interface StoragePolicy<I> {

    RackProgram getProgram(I i, RackProgramType programType);

    /**
     * The selective policy reads these ints as bay, level and depth.
     */
    boolean isAccessibleToAdd(RackUnit unit, int rack, int level, int slot);

    boolean isAccessibleToAdd(RackUnit unit, CellPointer cp);

    boolean isAccessibleToRemove(RackUnit unit, int bay, int level, int depth);

    boolean isAccessibleToRemove(RackUnit unit, CellPointer cp);

    boolean hasAvailableCells(RackUnit unit, Agent a);

    boolean hasAvailableCellsInSlot(RackUnit unit, SlotPointer sP, Agent a);

    boolean hasAvailableCellsInBay(RackUnit unit, int bay, Agent a);

    Collection<SlotPointer> findAvailableSlots(RackUnit unit, Agent a);

    /**
     * Steps a cell pointer through the cells of the given units. In the selective policy, null
     * starts the walk and a null result ends it.
     */
    CellPointer increment(CellPointer cp, List<RackUnit> rackUnits);

    CellPointer incrementInsideBay(CellPointer cellPointer, int bay, RackUnit rackUnit);

    SlotPointer findNextAvailableSlotInBay(RackUnit unit, SlotPointer sP, Agent a);

    SlotPointer findNextReservableSlotInBay(RackUnit unit, SlotPointer sP, Agent a);

    BayPointer findNextAvailableBayInUnit(RackUnit unit, BayPointer bP, Agent a);

    BayPointer findNextReservableBayInUnit(RackUnit unit, BayPointer bP, Agent a);

    CellPointer findNextAvailableCellInSlot(RackUnit unit, SlotPointer sP, CellPointer cP, Agent a);

    CellPointer findNextReservableCellInSlot(RackUnit unit, SlotPointer sP, CellPointer cP, Agent a);

    /**
     * In the selective policy, null means nothing is left to retrieve.
     */
    CellPointer findNextCellToRetrieve(RackUnit unit, SlotPointer sP);

    CellPointer findNextCellToRetrieve(RackUnit unit, BayPointer bP);

    CellPointer findNextCellToRetrieve(RackUnit unit);

    void pendBayEnter(RackUnit unit, int bay, Agent a, IBayQueueListener l);
}
