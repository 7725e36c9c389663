/*
 * Holds a conveyor turntable with a source and a target conveyor path as a command of type
 * CONVEYOR_TURNTABLE. The references are fixed at construction, and the turntable also serves as
 * the command's markup.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.MarkupShape;

import java.io.Serializable;

class ConveyorTurntableCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These references are transient, so default Java serialization skips them. They are handled
     * by the MireMex custom serialization that the annotation marks.
     */
    @MireMexCustomSerialization
    final transient ConveyorTurntable turntable;
    @MireMexCustomSerialization
    final transient ConveyorPath sourcePath;
    @MireMexCustomSerialization
    final transient ConveyorPath targetPath;

    /**
     * Arguments are stored as given, with no null checks.
     */
    ConveyorTurntableCommand(ConveyorTurntable turntable, ConveyorPath sourcePath, ConveyorPath targetPath) {
        this.turntable = turntable;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    public ConveyorTurntable getTurntable() {
        return this.turntable;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TURNTABLE;
    }

    @Override
    public String toString() {
        // Reads the name of all three references, so a null among them makes this throw
        // NullPointerException.
        return String.format("%s {turntable=%s, sourcePath=%s, targetPath=%s}",
                getClass().getSimpleName(),
                turntable.getName(),
                sourcePath.getName(),
                targetPath.getName()
        );
    }

    @Override
    public MarkupShape getMarkup() {
        // Returns the same object as getTurntable.
        return getTurntable();
    }
}
