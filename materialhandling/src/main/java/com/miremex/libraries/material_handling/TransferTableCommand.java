package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTransferTable;

import java.io.Serializable;

/**
 * Command naming a transfer table with an incoming and an outgoing conveyor path. All three fields
 * are transient and restored through MireMex custom serialization.
 */
class TransferTableCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    final transient ConveyorTransferTable table;

    @MireMexCustomSerialization
    final transient ConveyorPath inPath;

    @MireMexCustomSerialization
    final transient ConveyorPath outPath;

    TransferTableCommand(ConveyorTransferTable table, ConveyorPath inPath, ConveyorPath outPath) {
        this.table = table;
        this.inPath = inPath;
        this.outPath = outPath;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TRANSFER_TABLE;
    }
}
