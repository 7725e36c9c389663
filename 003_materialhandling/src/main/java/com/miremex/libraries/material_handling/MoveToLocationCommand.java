/*
 * Command value carrying a target location fixed at construction and read through getLocation,
 * typed CONVEYOR_MOVE_TO; toString labels the location as targetLocation.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

class MoveToLocationCommand implements ICommand {
    private static final long serialVersionUID = 1L;
    private final ILocation location;

    MoveToLocationCommand(ILocation location) {
        this.location = location;
    }

    ILocation getLocation() {
        return location;
    }

    void execute(Agent agent) {
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_MOVE_TO;
    }

    @Override
    public String toString() {
        return String.format("%s {targetLocation=%s}", getClass().getSimpleName(), location);
    }
}
