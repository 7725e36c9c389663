/*
 * Command naming a transfer table together with a source and a target conveyor path. It is typed
 * CONVEYOR_TRANSFER_TABLE and uses the table as its markup shape. All three references are
 * transient and tagged for custom serialization, so default Java serialization writes none of
 * them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.MarkupShape;

import java.io.Serializable;

class ConveyorTransferTableCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    final transient ConveyorTransferTable transferTable;
    @MireMexCustomSerialization
    final transient ConveyorPath sourcePath;
    @MireMexCustomSerialization
    final transient ConveyorPath targetPath;

    ConveyorTransferTableCommand(
            ConveyorTransferTable transferTable,
            ConveyorPath sourcePath, ConveyorPath targetPath) {
        this.transferTable = transferTable;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    public ConveyorTransferTable getTransferTable() {
        return transferTable;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TRANSFER_TABLE;
    }

    @Override
    public String toString() {
        // Reads the name of each of the three references, so none of them may be null when this is
        // called.
        return String.format("%s {transferTable=%s, sourcePath=%s, targetPath=%s}",
                getClass().getSimpleName(),
                transferTable.getName(),
                sourcePath.getName(),
                targetPath.getName());
    }

    @Override
    public MarkupShape getMarkup() {
        return getTransferTable();
    }
}
