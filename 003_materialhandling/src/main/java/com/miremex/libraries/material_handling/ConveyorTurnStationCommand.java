/*
 * Holds a conveyor turn station with a source and a target conveyor path as a command of type
 * CONVEYOR_TURN_STATION. The three references are set once in the constructor, and the station
 * also serves as the command's markup.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.MarkupShape;

import java.io.Serializable;

class ConveyorTurnStationCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These references are transient, so default Java serialization skips them. They are handled
     * by the MireMex custom serialization that the annotation marks.
     */
    @MireMexCustomSerialization
    final transient ConveyorTurnStation turnStation;
    @MireMexCustomSerialization
    final transient ConveyorPath sourcePath;
    @MireMexCustomSerialization
    final transient ConveyorPath targetPath;

    /**
     * Arguments are stored as given, with no null checks.
     */
    ConveyorTurnStationCommand(ConveyorTurnStation turnStation, ConveyorPath sourcePath, ConveyorPath targetPath) {
        this.turnStation = turnStation;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public CommandType getType() {
        return CommandType.CONVEYOR_TURN_STATION;
    }

    public ConveyorTurnStation getTurnStation() {
        return this.turnStation;
    }

    @Override
    public String toString() {
        // Prints only the station's name, so a null station makes this throw NullPointerException.
        return String.format("%s {turnStation=%s}",
                getClass().getSimpleName(),
                turnStation.getName());
    }

    @Override
    public MarkupShape getMarkup() {
        // Returns the same object as getTurnStation.
        return getTurnStation();
    }
}
