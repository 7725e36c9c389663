/*
 * Serializable command of type CONVEYOR_TRANSFER that holds one location. The location field is
 * not transient, so it is written out with the command.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

class TransferCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    final ILocation location;

    TransferCommand(ILocation location) {
        this.location = location;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TRANSFER;
    }
}
