/*
 * Immutable command value naming a conveyor spur, a direction and a merge flag. It reports
 * CONVEYOR_SPUR and exposes the spur itself as its markup shape.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.ConveyorDirection;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.MarkupShape;

class ConveyorSpurCommand implements ICommand {
    private static final long serialVersionUID = 1L;

    final ConveyorSpur spur;
    final ConveyorDirection direction;
    final boolean merge;

    ConveyorSpurCommand(ConveyorSpur spur, ConveyorDirection direction, boolean merge) {
        this.spur = spur;
        this.direction = direction;
        this.merge = merge;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_SPUR;
    }

    public ConveyorSpur getSpur() {
        return spur;
    }

    @Override
    public String toString() {
        // Prints the spur's name rather than the spur object, so the spur must be non-null when
        // this is called.
        return String.format("%s {spur=%s, direction=%s, merge=%s}",
                getClass().getSimpleName(),
                spur.getName(),
                direction,
                merge);
    }

    @Override
    public MarkupShape getMarkup() {
        return getSpur();
    }
}
