package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.libraries.modules.rack_system_module.IStoragePolicy.SlotDirection;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

/**
 * This class implements a single slot in a rack storage.
 */
class RackSlot implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A collection of cells in this slot.
     */
    RackCell[] cells;

    /**
     * Stores agents that reserved this slot, independently of the selected cell to move in.
     */
    List<Agent> reserved = new LinkedList<>();

    /**
     * Slot coordinates.
     */
    private final SlotPointer slotPointer;

    /**
     * I/O direction of this slot.
     */
    private SlotDirection direction;

    /**
     * Shift state of a slot. The coordinate is used as a reference point
     * that reflects agent shifting situations.
     */
    RackCell.ShiftState shiftState;

    /**
     * cells stays null until allocateCells runs, and every cell-based method throws
     * NullPointerException before then.
     */
    RackSlot(SlotPointer slotPointer) {
        this.slotPointer = slotPointer;
    }

    /**
     * Allocates cells by their type.
     *
     * @param cellsNum   Number of cells to occupy along the depth.
     * @param cellsType  Type of default RackCell.
     */
    void allocateCells(int cellsNum, int cellsType) {
        // Any previous cells are replaced. Each pointer copies the slot coordinates and uses the
        // array index as its depth, so with cellsNum 3 the depths are 0, 1 and 2.
        cells = new RackCell[cellsNum];

        for (int i = 0; i < cellsNum; i++) {
            if (cellsType == 1) {
                CellPointer cellPointer = new CellPointer();
                cellPointer.set(slotPointer);
                cellPointer.setDepth(i);
                cells[i] = new RackCell(cellPointer);
            }
        }
    }

    /**
     * Gets a stream of agents between two coordinates inside the slot.
     *
     * @param from Starting position (inclusive).
     * @param to   Final position (exclusive).
     */
    Stream<Agent> cellStream(int from, int to) {
        // Throws ArrayIndexOutOfBoundsException if from or to lies outside the array. Cells for
        // which h() is true are skipped, and agents are returned in cell order from from to to-1.
        return Arrays.stream(cells, from, to).filter(cell -> !cell.h()).flatMap(cell -> cell.c().stream());
    }

    /**
     * Places the agent inside the cell.
     *
     * @param where An absolute cell pointer on the Rack.
     * @param what  The agent that wants to placed inside the cell.
     */
    void placeAgent(CellPointer where, Agent what) {
        // The reservation is dropped first, so a placed agent no longer counts in occupiedCount
        // through reserved. Only the depth of where is used; its slot coordinates are not compared
        // with this slot.
        reserved.remove(what);
        cells[where.getDepth()].a(what);
    }

    /**
     * Reserves the agent for the slot.
     *
     * @param what The agent to reserve.
     */
    void reserveAgent(Agent what) {
        // This check runs before canReserve because canReserve accepts a repeat reservation; here
        // a repeat throws instead.
        if (reserved.contains(what)) {
            throw new SlotOperationException(String.format("Internal error: slot already reserved by the agent %s", what), slotPointer);
        }

        if (!canReserve(what)) {
            throw new SlotOperationException("Internal error: slot has no reservable cells", slotPointer);
        }
        // Adding to reserved raises occupiedCount by one.
        reserved.add(what);
    }

    /**
     * Removes the agent from the cell.
     *
     * @param where An absolute cell pointer on the Rack.
     * @param what  The agent that wants to placed on top of the cell.
     */
    void removeAgent(CellPointer where, Agent what) {
        // Removing an agent that is not in reserved leaves the list unchanged.
        reserved.remove(what);
        cells[where.getDepth()].c(what);
    }

    /**
     * Gets agents inside a cell specified by the ordinal number.
     *
     * @param cellNum Ordinal number of the cell.
     */
    List<Agent> cellAgents(int cellNum) {
        return cells[cellNum].k();
    }

    /**
     * Calculates number of cells
     *
     * @return Free capacity in this slot (may be zero). Unusable cells are not included.
     */
    int freeCapacity() {
        // Sums i() over every cell for which j() is false.
        return Arrays.stream(cells).filter(c -> !c.j()).mapToInt(c -> c.i()).sum();
    }

    /**
     * Gets total number of occupied cells by counting all agents in this slot.
     *
     * @return Total number of occupied cells.
     */
    int occupiedCount() {
        // Each reservation counts once, whatever cell it later takes. For example, 2 reservations
        // plus cells reporting e() of 1 and 0 give 3.
        return reserved.size() + Arrays.stream(cells).mapToInt(c -> c.e()).sum();
    }

    /**
     * Gets total capacity by all cells of this slot.
     *
     * @return Total number of all cells
     */
    int totalCapacity() {
        return (int) Arrays.stream(cells).mapToInt(c -> c.b()).sum();
    }

    /**
     * Checks if this slot still can be reserved.
     *
     * @param who The agent that is going to reserve this slot (can be null)
     * @return True if this slot can be reserved.
     */
    boolean canReserve(Agent who) {
        // 1) An agent reserves this slot once again
        if (who != null && reserved.contains(who)) {
            // A repeat reservation passes even when the slot is full. A null who skips this check
            // and only the capacity rule applies.
            return true;
        }

        // 2) Try to reserve the slot
        return occupiedCount() < freeCapacity();
    }

    /**
     * Checks if the cell is free.
     *
     * @param cellOffset A position to check.
     * @param who        The agent that is going to be placed or reserved (can be null)
     * @return True is the cell is free.
     */
    boolean canPlaceAt(int cellOffset, Agent who) {
        // 1) Unusable cells cannot store agents
        if (cells[cellOffset].j()) {
            // j() is tested first, so a cell it flags rejects even an agent that is already there.
            return false;
        }

        // 2) The agent placed itself once again
        if (who != null && cells[cellOffset].e(who)) {
            return true;
        }

        // 3) The agent wants to fill a new consolidation unit inside the slot.
        // First, we need to block that cell
        if (!cells[cellOffset].f()) {
            // The cell must pass f() before reservation or capacity is considered, whoever the
            // agent is.
            return false;
        }

        // 4) An agent reserves this slot once again
        if (who != null && reserved.contains(who)) {
            return true;
        }

        // 5) Try to reserve the slot

        return occupiedCount() < freeCapacity();
    }


    /**
     * Gets a clone of a slot pointer.
     */
    SlotPointer getSlotPointer() {
        return slotPointer.clone();
    }

    /**
     * Gets a copy of list of agents placed in a particular cell.
     *
     * @param cellNum Position of a cell
     * @return Copy of collection of agents in the cell
     */
    List<Agent> cellItems(int cellNum) {
        return cells[cellNum].c();
    }

    /**
     * Gets a copy of list of agents for which the particular cell was reserved.
     *
     * @param cellNum Position of a cell
     * @return Copy of collection of agents for which the cell was reserved
     */
    List<Agent> cellReservations(int cellNum) {
        return cells[cellNum].d();
    }

    /**
     * Gets a blocking status of a cell.
     *
     * @param cellNum Position of a cell
     * @return Blocking status of the cell
     */
    boolean isCellBlocked(int cellNum) {
        return cells[cellNum].h();
    }

    /**
     * Checks if a cell contains provided agent.
     *
     * @param cellNum Position of a cell
     * @param what    The agent to check
     * @return The result of check
     */
    boolean cellHolds(int cellNum, Agent what) {
        return cells[cellNum].e(what);
    }

    /**
     * Gets count of cells.
     *
     * @param cellNum Position of a cell
     * @return Count of cells
     */
    int cellCount(int cellNum) {
        return cells[cellNum].b();
    }

    /**
     * Gets count of reservations of a cells.
     *
     * @param cellNum Position of a cell
     * @return Count of reservations of a cell
     */
    int cellReservedCount(int cellNum) {
        return cells[cellNum].e();
    }

    /**
     * Sets new blocking state of a cell.
     *
     * @param cellNum    Position of a cell
     * @param newBlocked New blocking state of a cell
     */
    void setCellBlocked(int cellNum, boolean newBlocked) {
        cells[cellNum].a(newBlocked);
    }

    /**
     * Gets unusable status of a cell.
     *
     * @param cellNum Position of a cell
     * @return Provided status of unusability of a cell
     */
    boolean isCellUnusable(int cellNum) {
        return cells[cellNum].j();
    }

    /**
     * Gets free space of a cell.
     *
     * @param cellNum Position of a cell
     * @return Free space of a cell
     */
    int cellFreeSpace(int cellNum) {
        return cells[cellNum].i();
    }

    /**
     * Takes the agent from the cell. Adjusts direction if necessary.
     *
     * @param cellNum Position of a cell
     * @param agent   An agent to take
     */
    Agent takeAgent(int cellNum, Agent agent) {
        Agent takenAgent = cells[cellNum].b(agent);
        // When the sum of b() over all cells drops to zero, the direction is cleared, so
        // setDirection will accept a new non-null direction.
        if (totalCapacity() == 0) {
            setDirection(null);
        }

        return takenAgent;
    }

    /**
     * Shift consolidation units by a single cell in a particular direction.
     *
     * @param slotDirection A direction to perform the shift.
     * @param shiftState    A shift state for the slot.
     */
    private void shift(SlotDirection slotDirection, RackCell.ShiftState shiftState) {
        // INSIDE walks from index 0 upward and OUTSIDE walks from the last index downward. The
        // loop condition also stops at either end of the array.
        int start = startIndex(slotDirection);
        int step = step(slotDirection);
        int end = endIndex(slotDirection);

        RackCell.ShiftState state = shiftState;

        for (int i = start; i < cells.length && i >= 0; i += step) {
            // The state returned by each cell is passed to the next cell visited.
            state = cells[i].a(state);
            if (state.b() != null) {
                if (i == end) {
                    // Reaching the end index with a non-null b() would make cells[i + step] fall
                    // outside the array, so this throws instead.
                    throw new RuntimeException("Internal error: cannot shift to reserved cell");
                }
                RackItemExtension ext = RackItemExtension.ext(state.b());
                // Implement consolidation. First, update parent's consolidation subunit
                if (state.c()) {
                    // Leave the current subunit except of the last one
                    ext.a();
                    // Add agents to parent's subunit
                    ext.a(cells[i + step].a());
                }
                // Add to the new subunit to the child
                ext.b(cells[i + step].a());
            }
        }
    }

    /**
     * Sets a shift direction to a slot when the first agent is being placed.
     *
     * @param direction Slot direction
     */
    void setDirection(SlotDirection direction) {
        // Only null can replace an existing direction. Setting a non-null direction over another
        // non-null one throws.
        if (direction != null && this.direction != null) {
            throw new RuntimeException();
        }
        this.direction = direction;
    }

    /**
     * Performs cell shifting.
     *
     * @param slotDirection A direction to shift cells.
     */
    void shiftCells(SlotDirection slotDirection) {
        // Each call starts from a new ShiftState, so no state carries over between shifts.
        shift(slotDirection, new RackCell.ShiftState());
    }

    /**
     * Checks if a slot has a direction and can be empty.
     * A slot may grow or shrink its capacity,
     * so a slot either shouldn't be empty or have a direction.
     *
     * @return True is the direction exists.
     */
    boolean hasDirection() {
        return direction != null;
    }

    /**
     * Gets direction of a slot.
     *
     * @return Direction of a slot
     */
    SlotDirection getDirection() {
        return direction;
    }

    /**
     * Gets starting index to shift cells.
     *
     * @param slotDirection A slot direction.
     * @return Starting index of a cell to shift.
     */
    private int startIndex(SlotDirection slotDirection) {
        switch (slotDirection) {
            case INSIDE:
                return 0;
            case OUTSIDE:
                return cells.length - 1;
            default:
                throw new RuntimeException("Internal error: unsupported shift direction");
        }
    }

    /**
     * Gets shift step to move cells.
     *
     * @param slotDirection A slot direction.
     * @return Shift step of a cell. For inside, returns +1; for outside, returns -1.
     */
    static int step(SlotDirection slotDirection) {
        if (slotDirection == null) {
            // A null direction gives a step of 0 here, whereas startIndex and endIndex throw
            // NullPointerException when they switch on null.
            return 0;
        }
        switch (slotDirection) {
            case INSIDE:
                return 1;
            case OUTSIDE:
                return -1;
            default:
                throw new RuntimeException("Internal error: unsupported shift direction");
        }
    }

    /**
     * Gets ending index to shift cells.
     *
     * @param slotDirection A slot direction.
     * @return Latest index of a rack cell.
     */
    private int endIndex(SlotDirection slotDirection) {
        switch (slotDirection) {
            case INSIDE:
                return cells.length - 1;
            case OUTSIDE:
                return 0;
            default:
                throw new RuntimeException("Internal error: unsupported shift direction");
        }
    }
}
