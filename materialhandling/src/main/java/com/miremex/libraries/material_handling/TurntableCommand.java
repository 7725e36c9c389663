package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTurntable;

import java.io.Serializable;

/**
 * Command naming a turntable with an incoming and an outgoing conveyor path. All three fields are
 * transient and restored through MireMex custom serialization.
 */
class TurntableCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    final transient ConveyorTurntable turntable;

    @MireMexCustomSerialization
    final transient ConveyorPath inPath;

    @MireMexCustomSerialization
    final transient ConveyorPath outPath;

    TurntableCommand(ConveyorTurntable turntable, ConveyorPath inPath, ConveyorPath outPath) {
        this.turntable = turntable;
        this.inPath = inPath;
        this.outPath = outPath;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TURNTABLE;
    }
}
