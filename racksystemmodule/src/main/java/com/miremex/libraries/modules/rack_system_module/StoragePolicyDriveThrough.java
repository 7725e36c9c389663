/*
 * Storage policy for drive-through racks, where the cells of a slot are reached in order along the
 * depth axis. Adding scans from the start depth in the add direction, and reserving for removal
 * scans from the end depth in the remove direction. getProgram builds the put or remove command
 * sequence. The accessibility checks need the bay column between the start depth and the target to
 * be free, and the find methods scan bays, levels and depths. Lookups signal no result with a -1
 * index, null or an empty list.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StoragePolicyDriveThrough implements StoragePolicy<StorageProgramInfo>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final boolean useLegacyAccess = false;
    private static final boolean allowPutInBay = true;
    private static final boolean allowRemoveInBay = true;
    private static final boolean allowPutOnly = false;
    @Override
    public RackProgram getProgram(StorageProgramInfo info, RackProgramType action) {
        switch (action) {
            case PROGRAM_PUT:
                return buildProgram(info, true);
            case PROGRAM_REMOVE:
                return buildProgram(info, false);
            default:
                info.info.primaryActor.error("Internal error: unsupported rack program type");
                return null;
        }
    }

    /**
     * Without a fixed delay, the sequence is: entry move, a lift to slot level for puts, slot
     * move, detach delay, callback, return move, a move to the entrance for removes, then exit
     * move. linkCommands is called between these groups.
     */
    private RackProgram buildProgram(StorageProgramInfo info, boolean isPut) {
        RackCommandCallback.Action action = isPut ? RackCommandCallback.Action.PUT : RackCommandCallback.Action.REMOVE;
        RackProgram.DriveInBuilder builder = RackProgram.createDriveInBuilder(info);
        // -1 means no fixed delay; any other value replaces all movement with one wait and the
        // callback.
        if (info.info.fixedDelay != -1) {
            builder.addWait(info.info.fixedDelay);
            builder.addCallback(action);
            return builder.build();
        }

        // Agents already at the cell skip both the entry and the exit move.
        if (!info.info.atCell)
            builder.addEntryMove(isPut);
        if (isPut)
            builder.moveToSlotLevel();
        builder.linkCommands();
        builder.addSlotMove(isPut);
        builder.linkCommands();
        builder.addDetachDelay();
        // The callback runs after the detach delay and before the return move, while the agent is
        // still at the slot.
        builder.addCallback(action);
        builder.linkCommands();
        builder.addReturnMove(isPut);
        builder.linkCommands();
        if (!isPut)
            builder.moveToEntrance();
        if (!info.info.atCell)
            builder.addExitMove(isPut);
        builder.linkCommands();
        return builder.build();
    }

    @Override
    public boolean isAccessibleToAdd(RackUnit unit, CellPointer cell) {
        return isAccessibleToAdd(unit, cell.getBay(), cell.getLevel(), cell.getDepth());
    }

    /**
     * The level is ignored, and only the bay column up to the target depth is checked.
     */
    @Override
    public boolean isAccessibleToAdd(RackUnit unit, int bay, int level, int cell) {
        return isAccessibleAt(unit, bay, cell);
    }

    @Override
    public boolean isAccessibleToRemove(RackUnit unit, CellPointer cell) {
        return isAccessibleToRemove(unit, cell.getBay(), cell.getLevel(), cell.getDepth());
    }

    @Override
    public boolean isAccessibleToRemove(RackUnit unit, int bay, int level, int cell) {
        return isAccessibleAt(unit, bay, cell);
    }

    /**
     * The start depth is always accessible. Start 0, remove direction -1 and cell 3 lead to the
     * call isColumnFree(bay, 0, 2).
     */
    private boolean isAccessibleAt(RackUnit unit, int bay, int cell) {
        int start = unit.getStartDepth();
        if (cell != start)
            return unit.isColumnFree(bay, start, cell + (int) unit.getRemoveDirection());
        return true;
    }

    @Override
    public boolean hasAvailableCells(RackUnit unit, Agent requester) {
        // Returns true as soon as any bay has an available cell.
        int bays = unit.getBayCount();
        for (int bay = 0; bay < bays; bay++) {
            if (hasAvailableCellsInBay(unit, bay, requester))
                return true;
        }
        return false;
    }

    @Override
    public boolean hasAvailableCellsInBay(RackUnit unit, int bay, Agent requester) {
        int levels = unit.getLevelCount();
        SlotPointer slot = unit.createSlotPointer(bay, -1);
        for (int level = levels - 1; level >= 0; --level) {
            slot.setLevel(level);
            if (hasAvailableCellsInSlot(unit, slot, requester))
                return true;
        }
        return false;
    }

    @Override
    public boolean hasAvailableCellsInSlot(RackUnit unit, SlotPointer slot, Agent requester) {
        // onlyNearest stops at the first usable depth, which is enough for a yes or no answer.
        int cell = findFirstAccessibleDepth(unit, slot, requester, true, true);
        if (cell != -1)
            return true;
        else
            return false;
    }

    /**
     * Scans depths from the start in the add direction and stops after the first depth where any
     * level is occupied. The level ends as the lowest reservable level at the last scanned depth
     * that had one, or -1. The slot is updated in place and returned.
     */
    @Override
    public SlotPointer findNextAvailableSlotInBay(RackUnit unit, SlotPointer slot, Agent requester) {
        int bay = slot.getBay();
        int level = -1;
        int step = (int) unit.getAddDirection();
        int start = unit.getStartDepth();
        boolean allEmpty = true;
        for (int i = start; i <= unit.getCellsPerSlot() - 1 && i >= 0 && allEmpty; i += step) {
            for (int j = unit.getLevelCount() - 1; j >= 0; --j) {
                 if (!unit.isCellFree(bay, j, i))
                     allEmpty = false;
                if (unit.canReserveCellAt(bay, j, i, requester))
                    level = j;
            }
        }
        slot.setLevel(level);
        return slot;
    }

    /**
     * Scans from the end depth in the remove direction, and within each depth from level 0 upward;
     * the first reservable cell's level wins.
     */
    @Override
    public SlotPointer findNextReservableSlotInBay(RackUnit unit, SlotPointer slot, Agent requester) {
        int bay = slot.getBay();
        int step = (int) unit.getRemoveDirection();
        for (int i = unit.getEndDepth(); i <= unit.getCellsPerSlot() - 1 && i >= 0; i += step) {
            for (int j = 0; j < unit.getLevelCount(); j++) {
                if (unit.canReserveCellAt(bay, j, i, requester)) {
                    slot.setLevel(j);
                    return slot;
                }
            }
        }
        slot.setLevel(-1);
        return slot;
    }

    @Override
    public BayPointer findNextAvailableBayInUnit(RackUnit unit, BayPointer bay, Agent requester) {
        // The index is reset to -1 first so that it stays -1 when no bay qualifies.
        bay.setBay(-1);
        for (int i = 0; i < unit.getBayCount(); i++) {
            if (hasAvailableCellsInBay(unit, i, requester)) {
                bay.setBay(i);
                break;
            }
        }
        return bay;
    }

    @Override
    public BayPointer findNextReservableBayInUnit(RackUnit unit, BayPointer bay, Agent requester) {
        bay.setBay(-1);
        for (int i = 0; i < unit.getBayCount(); i++) {
            if (unit.canReserveBayAt(i, requester)) {
                bay.setBay(i);
                break;
            }
        }
        return bay;
    }

    @Override
    public CellPointer findNextReservableCellInSlot(RackUnit unit, SlotPointer slot, CellPointer cell, Agent requester) {
        // Without either flag, this returns the last reservable depth along the add direction, or
        // -1.
        int depth = findFirstAccessibleDepth(unit, slot, requester, false, false);
        cell.set(slot);
        cell.setDepth(depth);
        return cell;
    }

    @Override
    public CellPointer findNextAvailableCellInSlot(RackUnit unit, SlotPointer slot, CellPointer cell, Agent requester) {
        int depth = findFirstAccessibleDepth(unit, slot, requester, true, false);
        cell.set(slot);
        cell.setDepth(depth);
        return cell;
    }

    /**
     * Walks depths from the start by the add direction while they stay within [0, cells per slot -
     * 1]. With skipReserved, a reservable depth whose previous column (i - step) is not free ends
     * the search and returns the best depth found so far. For example, with start 0, step 1,
     * depths 1 and 2 reservable and column 1 occupied, the result is 1.
     */
    private int findFirstAccessibleDepth(RackUnit unit, SlotPointer slot, Agent requester, boolean skipReserved, boolean onlyNearest) {
        int level = slot.getLevel();
        int bay = slot.getBay();
        int step = (int) unit.getAddDirection();
        int cell = -1;
        int start = unit.getStartDepth();
        for (int i = start; i <= unit.getCellsPerSlot() - 1 && i >= 0; i += step) {
            if (unit.canReserveCellAt(bay, level, i, requester)) {
                if (skipReserved && i != start && !unit.isColumnFree(bay, i - step, i - step)) {
                    return cell;
                } else {
                    cell = i;
                    if (onlyNearest)
                        return cell;
                }
            }
        }
        return cell;
    }

    @Override
    public Collection<SlotPointer> findAvailableSlots(RackUnit unit, Agent requester) {
        // res stays null until the first hit, so the empty case returns the immutable
        // Collections.emptyList.
        Collection<SlotPointer> res = null;
        unit.getStartDepth();
        SlotPointer cp = unit.createSlotPointer(-1, -1);
        for (int b = 0; b < unit.getBayCount(); b++) {
            cp.setBay(b);
            for (int l = 0; l < unit.getLevelCount(); l++) {
                cp.setLevel(l);
                if (hasAvailableCellsInSlot(unit, cp, requester)) {
                    if (res == null)
                        res = new ArrayList<>();
                    // cp is reused on every iteration, so each hit is cloned before it is stored.
                    res.add(cp.clone());
                }
            }
        }
        if (res == null)
            res = Collections.emptyList();
        return res;
    }

    @Override
    public CellPointer findNextCellToRetrieve(RackUnit unit, SlotPointer slot) {
        int bay = slot.getBay();
        int level = slot.getLevel();
        for (int i = unit.getStartDepth(); i >= 0 && i <= unit.getCellsPerSlot() - 1; i += unit.getAddDirection())
            if (!unit.isCellFree(bay, level, i))
                return unit.createCellPointer(bay, level, i);
        return null;
    }

    @Override
    public CellPointer findNextCellToRetrieve(RackUnit unit, BayPointer bay) {
        int b = bay.getBay();
        for (int i = unit.getStartDepth(); i >= 0 && i <= unit.getCellsPerSlot() - 1; i += unit.getAddDirection())
            for (int l = unit.getLevelCount() - 1; l >= 0; --l)
                if (!unit.isCellFree(b, l, i))
                    return unit.createCellPointer(b, l, i);
        return null;
    }

    @Override
    public CellPointer findNextCellToRetrieve(RackUnit unit) {
        BayPointer bay = unit.createBayPointer(-1);
        // Bays are scanned from the last to the first.
        for (int b = unit.getBayCount() - 1; b >= 0; --b) {
            bay.setBay(b);
            CellPointer cp = findNextCellToRetrieve(unit, bay);
            if (cp != null)
                return cp;
        }
        return null;
    }

    @Override
    public void pendBayEnter(RackUnit unit, int bay, Agent user, IBayQueueListener listener) {
        unit.enterBayQueue(bay, user, listener);
    }

    /**
     * Advances a cursor in place by level first, then by depth in the remove direction from the
     * end depth, then by bay, then by unit. null starts the walk at unit 0, bay 0, level 0 and the
     * end depth. After the last unit it resets the unit to 0 and returns null.
     * units.get(cp.getUnit()) must be the unit the pointer refers to.
     */
    @Override
    public CellPointer increment(CellPointer cp, List<RackUnit> units) {
        if (cp == null) {
            int u = 0;
            int bay = 0;
            int level = 0;
            RackUnit unit = units.get(0);
            int cell = unit.getEndDepth();
            return new CellPointer(unit.getStorage(), u, bay, level, cell);
        }
        RackUnit unit = units.get(cp.getUnit());
        int numberOfLevels = unit.getStorage().getNumberOfShelves();
        int level = cp.getLevel() + 1;
        if (level < numberOfLevels) {
            cp.setLevel(level);
            return cp;
        }
        cp.setLevel(0);
        int cell = cp.getDepth() + (int) unit.getRemoveDirection();
        // When the next depth falls outside this range, the depth resets to the end depth and the
        // bay advances.
        if (cell < 0 || cell > cp.getDepth() - 1) {
            cp.setDepth(unit.getEndDepth());
            int bays = unit.getStorage().getNumberOfBays();
            int bay = cp.getBay() + 1;
            if (bay < bays) {
                cp.setBay(bay);
                return cp;
            }
            cp.setBay(0);
            int numberOfUnits = unit.getStorage().getNumberOfRacks();
            int u = cp.getUnit() + 1;
            if (u < numberOfUnits) {
                cp.setUnit(u);
                cp.setDepth(unit.getEndDepth());
                return cp;
            }
            cp.setUnit(0);
            return null;
        }
        else {
            cp.setDepth(cell);
            return cp;
        }
    }

    @Override
    public CellPointer incrementInsideBay(CellPointer cp, int bay, RackUnit unit) {
        if (cp == null) {
            int level = 0;
            int cell = unit.getEndDepth();
            return new CellPointer(unit.getStorage(), unit.getUnitIndex(), bay, level, cell);
        }
        int numberOfLevels = unit.getStorage().getNumberOfShelves();
        int level = cp.getLevel() + 1;
        if (level < numberOfLevels) {
            cp.setLevel(level);
            return cp;
        }
        cp.setLevel(0);
        int cell = cp.getDepth() + (int) unit.getRemoveDirection();
        if (cell < 0 || cell > cp.getDepth() - 1) {
            cp.setDepth(-1);
            return null;
        }
        else {
            cp.setDepth(cell);
            return cp;
        }
    }
}
