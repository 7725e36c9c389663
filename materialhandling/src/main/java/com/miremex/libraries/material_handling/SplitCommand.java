/*
 * Command of type CONVEYOR_SPLIT that carries the conveyor spur it refers to, fixed at
 * construction.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.ConveyorSpur;

class SplitCommand implements ICommand {
    private static final long serialVersionUID = 1L;

    final ConveyorSpur<?> spur;

    SplitCommand(ConveyorSpur<?> spur) {
        this.spur = spur;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_SPLIT;
    }
}
