/*
 * Command of type CONVEYOR_TURN_STATION that names one conveyor turn station.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorTurnStation;

import java.io.Serializable;

class TurnStationCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so default deserialization leaves it null, and only the engine's
     * custom serialization can fill it in again.
     */
    @MireMexCustomSerialization
    final transient ConveyorTurnStation station;

    TurnStationCommand(ConveyorTurnStation station) {
        this.station = station;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TURN_STATION;
    }
}
