// Stand-in for the simulation engine (host): PalletRackAccess.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;

public interface PalletRackAccess<T> {
    void put(int row, int position, int level, boolean inFront, Agent agent);

    void reserve(int row, int position, int level, boolean inFront);

    PalletRackLocation getFreeCell(boolean fromLeft);

    PalletRackLocation getCellOf(Agent agent);

    T remove(Agent agent);

    Position getPositionInAisle(int row, int position, boolean dockAtRack, Position reuse);

    Position getPositionAtCellEntry(int row, int position, int level, boolean dockAtRack, Position reuse);

    PalletRackApproachDirection getApproachDirection(Agent agent, int position);
}
