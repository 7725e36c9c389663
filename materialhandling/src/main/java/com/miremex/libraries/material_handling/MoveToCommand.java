/*
 * Immutable command of type CONVEYOR_MOVE_TO that carries one target location, set in the
 * constructor and read through getLocation.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

class MoveToCommand implements ICommand {
    private static final long serialVersionUID = 1L;

    private final ILocation location;

    MoveToCommand(ILocation location) {
        this.location = location;
    }

    ILocation getLocation() {
        return location;
    }

    void apply(Agent src) {
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_MOVE_TO;
    }
}
