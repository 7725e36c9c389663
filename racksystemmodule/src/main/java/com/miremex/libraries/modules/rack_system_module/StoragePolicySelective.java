/*
 * Implements a selective rack policy that builds the put and remove command programs for a rack
 * unit and answers where agents can be stored or retrieved. All cell searches share one
 * accessibility rule: a cell away from the start depth counts only if the unit reports the depths
 * between the start depth and that cell as free. Add and remove checks apply that rule
 * identically. Searches walk bays, levels and depths using the unit's direction and depth getters,
 * and they report results by changing the caller's pointers, with -1 or null meaning nothing was
 * found. The increment methods walk every cell in a fixed order so callers can iterate.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Selective storage policy for rack units.
 * Provides methods for Storage.
 */
public class StoragePolicySelective implements StoragePolicy<StorageProgramInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public RackProgram getProgram(StorageProgramInfo i, RackProgramType programType) {
        // Only put and remove are supported. Any other type is reported as an error on the primary
        // actor and returns null, so callers must handle a null program.
        switch (programType) {
            case PROGRAM_PUT: return getProgramPut(i);
            case PROGRAM_REMOVE: return getProgramRemove(i);
            default:
                i.info.primaryActor.error("Internal error: unsupported rack program type");
                return null;
        }
    }

    /**
     * Builds the program that puts the agent into its cell.
     * A fixed delay, if set, replaces the movement steps.
     */
    public RackProgram getProgramPut(StorageProgramInfo i) {
        RackProgram.SelectiveBuilder builder = RackProgram.createSelectiveBuilder(i);
        // A fixed delay of -1.0 means none is set; any other value reduces the program to a single
        // wait followed by the PUT callback.
        if (i.info.fixedDelay != -1.0) {
            builder.addWait(i.info.fixedDelay);
            builder.addCallback(RackCommandCallback.Action.PUT);
            return builder.build();
        } else {
            // Entry and exit moves are added only when the actor is not already at the cell; the
            // put program passes true to its move steps where the remove program passes false.
            if (!i.info.atCell) {
                builder.addEntryMove(true);
            }
            builder.moveToSlotLevel();
            builder.addSlotMove(true);
            builder.addDetachDelay();

            // The PUT callback runs after the slot move and detach delay and before any exit move.
            builder.addCallback(RackCommandCallback.Action.PUT);

            if (!i.info.atCell) {
                builder.addExitMove(true);
            }
            return builder.build();
        }
    }

    /**
     * Builds the program that removes the agent from its cell.
     * A fixed delay, if set, replaces the movement steps.
     */
    public RackProgram getProgramRemove(StorageProgramInfo i) {
        RackProgram.SelectiveBuilder builder = RackProgram.createSelectiveBuilder(i);
        // Uses the same -1.0 sentinel as the put program: with a fixed delay, removal is just the
        // wait and the REMOVE callback.
        if (i.info.fixedDelay != -1.0) {
            builder.addWait(i.info.fixedDelay);
            builder.addCallback(RackCommandCallback.Action.REMOVE);
            return builder.build();
        } else {
            if (!i.info.atCell) {
                builder.addEntryMove(false);
            }
            // The sequence is: entry move (only if not at the cell), detach delay, REMOVE
            // callback, return move, move to entrance, exit move (only if not at the cell).
            // linkCommands is called after the detach delay, after the callback and at the end.
            builder.addDetachDelay();
            builder.linkCommands();
            builder.addCallback(RackCommandCallback.Action.REMOVE);
            builder.linkCommands();
            builder.addReturnMove(false);
            builder.moveToEntrance();
            if (!i.info.atCell) {
                builder.addExitMove(false);
            }
            builder.linkCommands();
            return builder.build();
        }
    }

    @Override
    public boolean isAccessibleToAdd(RackUnit unit, CellPointer cp) {
        return isAccessibleToAdd(unit, cp.getBay(), cp.getLevel(), cp.getDepth());
    }

    @Override
    public boolean isAccessibleToAdd(RackUnit unit, int bay, int level, int depth) {
        return isAccessible(unit, bay, level, depth);
    }

    @Override
    public boolean isAccessibleToRemove(RackUnit unit, CellPointer cp) {
        return isAccessibleToRemove(unit, cp.getBay(), cp.getLevel(), cp.getDepth());
    }

    @Override
    public boolean isAccessibleToRemove(RackUnit unit, int bay, int level, int depth) {
        return isAccessible(unit, bay, level, depth);
    }

    /**
     * Is the cell accessible from the start depth of the slot
     */
    private boolean isAccessible(RackUnit unit, int bay, int level, int depth) {
        // A cell at the start depth is always reachable. Otherwise testDepth is the neighbouring
        // depth one step in the remove direction, and the unit is asked whether the range from the
        // start depth to it is free. For example, with start depth 0, remove direction -1 and
        // depth 3, the unit is asked about the range 0 to 2.
        int startDepth = unit.getStartDepth();
        if (depth != startDepth) {
            int testDepth = depth + (int) unit.getRemoveDirection();
            return unit.isDepthRangeFree(bay, level, startDepth, testDepth);
        }
        return true;
    }

    @Override
    public boolean hasAvailableCells(RackUnit unit, Agent a) {
        final int numBays = unit.getBayCount();
        for (int bay = 0; bay < numBays; bay++) {
            if (hasAvailableCellsInBay(unit, bay, a)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAvailableCellsInBay(RackUnit unit, int bay, Agent a) {
        final int numLevels = unit.getLevelCount();
        // One slot pointer, created with level -1, is reused for every level; only its level is
        // changed.
        final SlotPointer slotPointer = unit.createSlotPointer(bay, -1);
        for (int level = 0; level < numLevels; level++) {
            slotPointer.setLevel(level);
            if (hasAvailableCellsInSlot(unit, slotPointer, a)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAvailableCellsInSlot(RackUnit unit, SlotPointer slotPointer, Agent a) {
        int bay = slotPointer.getBay();
        int level = slotPointer.getLevel();
        int startDepth = unit.getStartDepth();
        int endDepth = unit.getCellsPerSlot() - 1;
        int addDirection = (int) unit.getAddDirection();
        // Walks depths from the start depth in the add direction, staying within 0 to
        // cellsPerSlot-1; for example, four cells per slot, start depth 0 and add direction 1
        // visit 0, 1, 2, 3. Only the first reservable cell is judged: if it is inaccessible the
        // loop breaks and the slot counts as having no available cell.
        for (int depth = startDepth; depth <= endDepth && depth >= 0; depth += addDirection) {
            if (unit.canReserveCellAt(bay, level, depth, a)) {
                if (isAccessible(unit, bay, level, depth)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public SlotPointer findNextAvailableSlotInBay(RackUnit unit, SlotPointer slotPointer, Agent agent) {
        return findNextSlot(unit, slotPointer, agent, true);
    }

    @Override
    public SlotPointer findNextReservableSlotInBay(RackUnit unit, SlotPointer slotPointer, Agent agent) {
        return findNextSlot(unit, slotPointer, agent, false);
    }

    /**
     * Find the first slot with free cells.
     */
    private SlotPointer findNextSlot(RackUnit unit, SlotPointer slotPointer, Agent agent, boolean toAdd) {
        // The level is reset to -1 first, so the caller gets -1 back when no level in the bay has
        // a matching cell.
        slotPointer.setLevel(-1);
        int removeDirection = (int) unit.getRemoveDirection();
        int endDepth = unit.getEndDepth();
        int currentLevel = 0;
        int bay = slotPointer.getBay();
        for (; currentLevel < unit.getLevelCount(); currentLevel++) {
            // toAdd is passed as the accessibility flag, so the available search requires an
            // accessible cell while the reservable search needs only a reservable one.
            int availableDepth = findNextCellDepth(unit, bay, currentLevel, agent, toAdd);
            if (availableDepth != -1) {
                slotPointer.setLevel(currentLevel);
                return slotPointer;
            }
        }
        return slotPointer;
    }

    @Override
    public BayPointer findNextAvailableBayInUnit(RackUnit unit, BayPointer bayPointer, Agent a) {
        int currentBay;
        // Bay -1 is the not-found result; otherwise the lowest bay with an available cell is
        // chosen.
        bayPointer.setBay(-1);
        for (currentBay = 0; currentBay < unit.getBayCount(); currentBay++) {
            if (hasAvailableCellsInBay(unit, currentBay, a)) {
                bayPointer.setBay(currentBay);
                break;
            }
        }
        return bayPointer;
    }

    @Override
    public BayPointer findNextReservableBayInUnit(RackUnit unit, BayPointer bayPointer, Agent a) {
        bayPointer.setBay(-1);
        for (int currentBay = 0; currentBay < unit.getBayCount(); currentBay++) {
            if (unit.canReserveBayAt(currentBay, a)) {
                bayPointer.setBay(currentBay);
                break;
            }
        }
        return bayPointer;
    }

    @Override
    public CellPointer findNextAvailableCellInSlot(RackUnit unit, SlotPointer slotPointer, CellPointer nextAvailable, Agent a) {
        int level = slotPointer.getLevel();
        int bay = slotPointer.getBay();
        // Only the depth of the given pointer is written, possibly -1; its bay and level stay as
        // the caller set them.
        int depth = findNextCellDepth(unit, bay, level, a, true);
        nextAvailable.setDepth(depth);
        return nextAvailable;
    }

    @Override
    public CellPointer findNextReservableCellInSlot(RackUnit unit, SlotPointer slotPointer, CellPointer nextPointer, Agent a) {
        int level = slotPointer.getLevel();
        int bay = slotPointer.getBay();
        int depth = findNextCellDepth(unit, bay, level, a, false);
        nextPointer.setDepth(depth);
        return nextPointer;
    }

    /**
     * Find the next available depth in the slot, or -1 if there is none.
     */
    private int findNextCellDepth(RackUnit unit, int forBay, int forLevel, Agent a, boolean checkAccessibility) {
        // Scans from the unit's end depth, stepping by the remove direction within 0 to
        // cellsPerSlot-1; for example, end depth 3 with remove direction -1 visits 3, 2, 1, 0.
        // Unlike hasAvailableCellsInSlot, an inaccessible reservable cell is skipped and the scan
        // continues rather than stopping.
        int start = unit.getEndDepth();
        int removeDirection = (int) unit.getRemoveDirection();
        for (int currentDepth = start; currentDepth <= unit.getCellsPerSlot() - 1 && currentDepth >= 0; currentDepth += removeDirection) {
            if (unit.canReserveCellAt(forBay, forLevel, currentDepth, a)) {
                if (!checkAccessibility || isAccessible(unit, forBay, forLevel, currentDepth)) {
                    return currentDepth;
                }
            }
        }
        return -1;
    }

    @Override
    public Collection<SlotPointer> findAvailableSlots(RackUnit unit, Agent a) {
        Collection<SlotPointer> list = null;
        int startDepth = unit.getStartDepth();
        SlotPointer slP = unit.createSlotPointer(-1, -1);
        for (int bay = 0; bay < unit.getBayCount(); bay++) {
            slP.setBay(bay);
            for (int level = 0; level < unit.getLevelCount(); level++) {
                slP.setLevel(level);
                if (hasAvailableCellsInSlot(unit, slP, a)) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    // The same pointer is changed throughout the scan, so each hit is cloned
                    // before it is stored.
                    list.add(slP.clone());
                }
            }
        }
        // With no hits an immutable empty list is returned, so callers cannot add to the result.
        if (list == null) {
            list = Collections.emptyList();
        }
        return list;
    }

    @Override
    public CellPointer findNextCellToRetrieve(RackUnit unit, SlotPointer slotPointer) {
        int bay = slotPointer.getBay();
        int level = slotPointer.getLevel();
        // Returns the first occupied cell found walking from the start depth in the add direction,
        // or null if the slot is empty.
        int depth = unit.getStartDepth();
        while (depth >= 0 && depth <= unit.getCellsPerSlot() - 1) {
            if (!unit.isCellFree(bay, level, depth)) {
                return unit.createCellPointer(bay, level, depth);
            }
            depth = (int) (depth + unit.getAddDirection());
        }
        return null;
    }

    @Override
    public CellPointer findNextCellToRetrieve(RackUnit unit, BayPointer bayPointer) {
        int bay = bayPointer.getBay();
        // find the highest slot with cells to retrieve
        SlotPointer slP = unit.createSlotPointer(bay, -1);
        for (int level = unit.getLevelCount() - 1; level >= 0; level--) {
            slP.setLevel(level);
            CellPointer cellPointer = findNextCellToRetrieve(unit, slP);
            if (cellPointer != null) {
                return cellPointer;
            }
        }
        return null;
    }

    @Override
    public CellPointer findNextCellToRetrieve(RackUnit unit) {
        BayPointer bayPointer = unit.createBayPointer(-1);
        // Bays are scanned from the last index down, so the result comes from the highest-numbered
        // bay with stock and, within it, the highest level.
        for (int currentBay = unit.getBayCount() - 1; currentBay >= 0; currentBay--) {
            bayPointer.setBay(currentBay);
            CellPointer cellPointer = findNextCellToRetrieve(unit, bayPointer);
            if (cellPointer != null) {
                return cellPointer;
            }
        }
        return null;
    }

    @Override
    public void pendBayEnter(RackUnit unit, int bay, Agent a, IBayQueueListener l) {
        unit.enterBayQueue(bay, a, l);
    }

    /**
     * Iterates over the cells of all units.
     */
    @Override
    public CellPointer increment(CellPointer cellPointer, List<RackUnit> units) {
        // A null pointer starts the walk at unit 0, bay 0, level 0 and the first unit's end depth;
        // this requires units to be non-empty.
        if (cellPointer == null) {
            int firstUnit = 0;
            int firstBay = 0;
            int firstLevel = 0;
            RackUnit rackUnit = units.get(0);
            int firstDepth = rackUnit.getEndDepth();
            return new CellPointer(rackUnit.getStorage(), firstUnit, firstBay, firstLevel, firstDepth);
        }

        int unitIndex = cellPointer.getUnit();
        RackUnit currentRackUnit = units.get(unitIndex);
        // Depth moves by the remove direction only while the result is non-negative and below the
        // current depth. For example, end depth 2 with direction -1 yields 2, 1, 0 and then resets
        // to 2 on the next level.
        int testDepth = cellPointer.getDepth() + (int) currentRackUnit.getRemoveDirection();
        if (testDepth >= 0 && testDepth <= cellPointer.getDepth() - 1) {
            cellPointer.setDepth(testDepth);
            return cellPointer;
        }
        // The carry order is depth, then level, then bay, then unit, with each limit read from the
        // storage's shelf, bay and rack counts; the pointer is changed in place.
        cellPointer.setDepth(currentRackUnit.getEndDepth());
        int maxShelves = currentRackUnit.getStorage().getNumberOfShelves();
        int testLevel = cellPointer.getLevel() + 1;
        if (testLevel < maxShelves) {
            cellPointer.setLevel(testLevel);
            return cellPointer;
        }
        cellPointer.setLevel(0);
        int maxRacks = currentRackUnit.getStorage().getNumberOfBays();
        int testBay = cellPointer.getBay() + 1;
        if (testBay < maxRacks) {
            cellPointer.setBay(testBay);
            return cellPointer;
        }
        cellPointer.setBay(0);
        maxRacks = currentRackUnit.getStorage().getNumberOfRacks();
        int testUnit = cellPointer.getUnit() + 1;
        if (testUnit < maxRacks) {
            cellPointer.setUnit(testUnit);
            cellPointer.setDepth(currentRackUnit.getEndDepth());
            return cellPointer;
        }
        // After the last unit the pointer is reset to unit 0, and null signals the end of
        // iteration.
        cellPointer.setUnit(0);
        return null;
    }

    /**
     * Iterates cells inside a bay.
     */
    @Override
    public CellPointer incrementInsideBay(CellPointer cellPointer, int bay, RackUnit rackUnit) {
        // Uses the same depth and level stepping as increment but stays within one bay of the
        // given unit; a null pointer starts at level 0 and the end depth.
        if (cellPointer == null) {
            int level = 0;
            int depth = rackUnit.getEndDepth();
            return new CellPointer(rackUnit.getStorage(), rackUnit.getUnitIndex(), bay, level, depth);
        }

        int testDepth = cellPointer.getDepth() + (int) rackUnit.getRemoveDirection();
        if (testDepth >= 0 && testDepth <= cellPointer.getDepth() - 1) {
            cellPointer.setDepth(testDepth);
            return cellPointer;
        }
        cellPointer.setDepth(rackUnit.getEndDepth());
        int maxShelves = rackUnit.getStorage().getNumberOfShelves();
        int testLevel = cellPointer.getLevel() + 1;
        if (testLevel < maxShelves) {
            cellPointer.setLevel(testLevel);
            return cellPointer;
        }
        // Past the last shelf the level is set to -1, and null ends iteration.
        cellPointer.setLevel(-1);
        return null;
    }
}
