// Stand-in for the simulation engine (host): one cell of a storage, as the library hands it to the model.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

public interface StorageCell {
    StorageCellState getState();

    Storage getStorage();

    int getRack();

    int getBay();

    int getShelf();

    int getDeepPosition();

    /** The agent stored in the cell, or null. */
    Agent getAgent();

    boolean isFree();

    boolean isActive();

    boolean isAvailableToStore();

    boolean isAvailableToRetrieve();

    void store(Agent agent);

    Agent retrieve();

    void setReservation(Agent agent);

    Agent cancelReservation();

    void deactivate();

    /** The middle of the cell, in the coordinates of the storage's space. */
    default double getX() {
        return position().x;
    }

    default double getY() {
        return position().y;
    }

    default double getZ() {
        return position().z;
    }

    private Point position() {
        return getStorage().getCellPosition(getRack(), getBay(), getShelf(), getDeepPosition());
    }
}
