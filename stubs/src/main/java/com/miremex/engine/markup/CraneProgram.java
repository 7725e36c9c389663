// Stand-in for the simulation engine (host): a program of moves for a crane, which a model author
// builds and hands to the crane's library controller to run.
package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The commands in the order they were added: moving the bridge by an offset, moving the hook to a
 * point over a safe height, and waiting. Lengths are kept in meters.
 */
public class CraneProgram implements Serializable, Cloneable {
    public enum CommandType {
        MOVE_BRIDGE, MOVE_TO_POINT, DELAY
    }

    public abstract static class Command implements Serializable {
        private final CommandType type;

        Command(CommandType type) {
            this.type = type;
        }

        public CommandType getType() {
            return type;
        }
    }

    /** Moves the bridge (the crane along its rail) by an offset, meters. */
    public static class CommandMoveAtomic extends Command {
        private final double bridgeOffset;

        CommandMoveAtomic(double bridgeOffset) {
            super(CommandType.MOVE_BRIDGE);
            this.bridgeOffset = bridgeOffset;
        }

        public double getBridgeOffset() {
            return bridgeOffset;
        }

        @Override
        public String toString() {
            return "move bridge by " + bridgeOffset + " m";
        }
    }

    /** Moves the hook to a point, passing over a safe height (meters). */
    public static class CommandMoveComposite extends Command {
        private final Point point;
        private final double safeHeight;

        CommandMoveComposite(Point point, double safeHeight) {
            super(CommandType.MOVE_TO_POINT);
            this.point = point;
            this.safeHeight = safeHeight;
        }

        public Point getXYZ() {
            return point.clone();
        }

        public double getSafeHeight() {
            return safeHeight;
        }

        @Override
        public String toString() {
            return "move to " + point + " over " + safeHeight + " m";
        }
    }

    /** Waits for a time (seconds). */
    public static class CommandWait extends Command {
        private final double time;

        CommandWait(double time) {
            super(CommandType.DELAY);
            this.time = time;
        }

        public double getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "wait " + time + " s";
        }
    }

    private ArrayList<Command> commands = new ArrayList<>();

    public CraneProgram moveToPoint(Point point, double safeHeight, LengthUnits units) {
        commands.add(new CommandMoveComposite(point.clone(), units.convertTo(safeHeight, LengthUnits.METER)));
        return this;
    }

    /** The program's own list of commands: a runner removes the ones it has done. */
    public List<Command> getCommandsInternal() {
        return commands;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CraneProgram clone() {
        try {
            CraneProgram copy = (CraneProgram) super.clone();
            copy.commands = (ArrayList<Command>) commands.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
