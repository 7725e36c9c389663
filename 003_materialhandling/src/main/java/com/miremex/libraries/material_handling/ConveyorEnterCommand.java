/*
 * Base for commands that put an agent onto a conveyor. It holds the agent, the conveyor location,
 * a direction, an orientation and three offsets, reports itself as CONVEYOR_ENTER, and leaves
 * execute to subclasses.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorDirection;

abstract class ConveyorEnterCommand implements ICommand {
    private static final long serialVersionUID = 1L;
    @MireMexCustomSerialization
    final transient Agent agent;
    final LocationConveyorOffset location;
    final ConveyorDirection direction;
    final AgentOrientation orientation;
    final double offset;
    final double lateralOffset;
    final double heightOffset;

    ConveyorEnterCommand(
            Agent agent,
            LocationConveyorOffset location, ConveyorDirection direction,
            AgentOrientation orientation,
            double offset, double lateralOffset, double heightOffset) {
        this.agent = agent;
        this.location = location;
        this.direction = direction;
        this.orientation = orientation;
        this.offset = offset;
        this.lateralOffset = lateralOffset;
        this.heightOffset = heightOffset;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_ENTER;
    }

    abstract void execute();

    @Override
    public String toString() {
        // Prints only the location and direction, not the agent, orientation or offsets.
        return String.format("%s {location=%s, direction=%s}", getClass().getSimpleName(), location, direction);
    }
}
