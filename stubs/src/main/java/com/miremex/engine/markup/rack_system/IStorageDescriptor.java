// Stand-in for the simulation engine (host): the rack library's side of a storage, which the markup
// hands the questions it cannot answer from its geometry.
package com.miremex.engine.markup.rack_system;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.StorageCell;

public interface IStorageDescriptor {
    void setMarkup(AbstractMarkup markup);

    boolean isUnitAccessibleFromLeftAdd(int unit);

    boolean isUnitAccessibleFromRightAdd(int unit);

    boolean isUnitAccessibleFromRightRemove(int unit);

    void onAgentStorage(Agent agent, StorageCell cell);

    void onAgentRetrieval(Agent agent, StorageCell cell);

    StorageCell getCell(int unit, int bay, int level, int depth);

    /** Agents stored. */
    int size();

    /** Cells that can take an agent. */
    int capacity();

    /** Cells reserved. */
    int nReserved();

    boolean unitHasAvailableCells(int unit, Agent agent);

    /** Whether the storage has a speed of its own for agents moving in its slots. */
    boolean isSpecifiedInslotSpeed();

    double getInslotSpeed(SpeedUnits units);
}
