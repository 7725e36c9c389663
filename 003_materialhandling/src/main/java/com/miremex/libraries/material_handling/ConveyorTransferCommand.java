/*
 * Serializable command value holding a target location and an optional conveyor direction, typed
 * CONVEYOR_TRANSFER.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.ConveyorDirection;

import java.io.Serializable;

class ConveyorTransferCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;
    final ILocation location;
    final ConveyorDirection direction;

    ConveyorTransferCommand(ILocation location) {
        // The one-argument form leaves direction null, which toString then prints as null.
        this(location, null);
    }

    ConveyorTransferCommand(ILocation location, ConveyorDirection direction) {
        this.location = location;
        this.direction = direction;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TRANSFER;
    }

    @Override
    public String toString() {
        return String.format("%s {target=%s, direction=%s}", getClass().getSimpleName(), location, direction);
    }
}
