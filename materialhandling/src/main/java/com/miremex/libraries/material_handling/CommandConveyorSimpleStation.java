/*
 * Names one conveyor station to be processed, with type CONVEYOR_SIMPLE_STATION.
 * CommandConveyorSendTo adds one after moving to a station's start, or at the end of a route that
 * ends at a station offset.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorStation;

import java.io.Serializable;

public class CommandConveyorSimpleStation implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    final transient ConveyorStation station;

    public CommandConveyorSimpleStation(ConveyorStation station) {
        this.station = station;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_SIMPLE_STATION;
    }
}
