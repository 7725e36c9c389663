/*
 * Command of type CONVEYOR_MERGE that carries one conveyor path, fixed at construction.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.ConveyorPath;

class MergeCommand implements ICommand {
    final ConveyorPath path;

    MergeCommand(ConveyorPath path) {
        this.path = path;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_MERGE;
    }
}
