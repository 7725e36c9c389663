package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rack program.
 * <p>
 * A rack program holds two lists of commands, one for the primary actor and one
 * for the secondary actor. Commands of the two lists may be linked to each other as pairs.
 * <p>
 * The class provides builders that assemble such programs.
 */
public class RackProgram implements Serializable {
    /**
     * Nested builders serialize with this version id as well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * List of commands to be run by the primary actor.
     */
    List<RackCommand> mainCommands;
    /**
     * List of commands to be run by the secondary actor.
     */
    List<RackCommand> secondaryCommands;

    /**
     * The lists are kept as passed, not copied, so commands added to a builder after build() also
     * appear in the program it returned.
     */
    private RackProgram(List<RackCommand> mainCommands, List<RackCommand> secondaryCommands) {
        this.mainCommands = mainCommands;
        this.secondaryCommands = secondaryCommands;
    }

    private RackProgram() {
    }

    /**
     * Creates new <b>drive in</b> program builder.
     *
     * @return program builder
     */
    static DriveInBuilder createDriveInBuilder(StorageProgramInfo info) {
        return new DriveInBuilder(info);
    }

    /**
     * Creates new <b>selective</b> program builder.
     *
     * @return program builder
     */
    static SelectiveBuilder createSelectiveBuilder(StorageProgramInfo info) {
        return new SelectiveBuilder(info);
    }

    /**
     * General program builder.
     * <p>
     * Common part of the program builders.
     */
    public static class GeneralBuilder implements Serializable {
        private static final long serialVersionUID = 1L;
        AbstractProgramInfo info;

        List<RackCommand> mainCommands = new ArrayList<>();
        List<RackCommand> secondaryCommands = new ArrayList<>();

        boolean hasDetachDelay = false;

        private GeneralBuilder(AbstractProgramInfo info) {
            this.info = info;
        }

        /**
         * Builds and returns a program.
         */
        RackProgram build() {
            return new RackProgram(mainCommands, secondaryCommands);
        }

        /**
         * Adds a pause of d to the primary list. When there is a secondary actor, an equal pause
         * is added to its list so both lists stay the same length.
         */
        void addWait(double d) {

            RackCommandWait mainCommand = new RackCommandWait(info.primaryActor, d);
            mainCommands.add(mainCommand);

            if (info.hasSecondaryActor()) {
                RackCommandWait secondaryCommand = new RackCommandWait(info.secondaryActor, d);
                secondaryCommands.add(secondaryCommand);
            }
        }

        /**
         * Adds movement to slot level.
         */
        void moveToSlotLevel() {
            // Height of the target level, e.g. cellHeight 30, level 2, outside level z 5, storage
            // z 0 gives 30*2+5+0 = 65.
            double z = info.storage.getCellHeight() * info.level + info.storage.getOutsideLevelZ() + info.storage.getZ();
            Point p = offsetToAisle(getSlotEntrancePoint());

            // z is overwritten on the next line, so only the x and y of the offset affect this
            // point.
            p.sub(info.offset);
            p.z = z;

            // Only the primary actor moves here, at lift speed. With a secondary actor, that actor
            // gets a fake entry.
            addMoveAltSpeed(true, false, p, null);
        }

        /**
         * Adds movement inside aisle from last point to slot entrance point.
         */
        void moveToEntrance() {
            // On level 0 no move is added.
            if (info.level != 0)
                addMoveAltSpeed(true, false, getSlotEntrancePoint(), null);
        }

        /**
         * Adds single or atomic move command.
         */
        void addMove(boolean moveMain, boolean moveAux, Point mainPoint, Point auxPoint) {
            // Moves inside the slot use slot speed. Lift and aisle moves use addMoveAltSpeed.
            addMoveAtSpeed(moveMain, moveAux, mainPoint, auxPoint, info.slotSpeed);
        }

        void addMoveAltSpeed(boolean moveMain, boolean moveAux, Point mainPoint, Point auxPoint) {
            addMoveAtSpeed(moveMain, moveAux, mainPoint, auxPoint, info.liftSpeed);
        }

        /**
         * moveMain asks for a primary move and moveAux for a secondary move. With a
         * secondary actor, a call that requests at least one move adds exactly one entry to each
         * list, a fake for the side that does not move. This keeps equal indexes of the two lists
         * in step. Without a secondary actor, only a requested primary move is added.
         */
        void addMoveAtSpeed(boolean moveMain, boolean moveAux, Point mainPoint, Point auxPoint, double speed) {
            RackCommandMove mainMove = null;
            RackCommandMove auxMove = null;

            if (!info.hasSecondaryActor())
                moveAux = false;

            if (moveAux) {
                auxMove = new RackCommandMove(info.secondaryActor, auxPoint, speed);
            }

            if (moveMain) {
                mainMove = new RackCommandMove(info.primaryActor, mainPoint, speed);

                if (!info.hasSecondaryActor()) {
                    mainCommands.add(mainMove);
                    return;
                }
            }

            if (moveMain && moveAux) {
                secondaryCommands.add(auxMove);
                mainCommands.add(mainMove);
            } else if (!moveMain && info.hasSecondaryActor()) {
                // The primary actor gets a fake that refers to the secondary move in its place.
                RackCommandFake mainFake = new RackCommandFake(info.primaryActor, auxMove);
                mainCommands.add(mainFake);
                secondaryCommands.add(auxMove);
            } else if (!moveAux && info.hasSecondaryActor()) {
                RackCommandFake auxFake = new RackCommandFake(info.secondaryActor, mainMove);
                secondaryCommands.add(auxFake);
                mainCommands.add(mainMove);
            }
        }

        void addDetachDelay() {
            lastSecondaryCommand();
            // A zero detach time adds no commands to either list.
            if (info.detachTime == 0) {
                return;
            }

            RackCommandWait mainWaitCommand = new RackCommandWait(info.primaryActor, info.detachTime);
            mainCommands.add(mainWaitCommand);

            if (info.hasSecondaryActor()) {
                RackCommandWait auxWaitCommand = new RackCommandWait(info.secondaryActor, info.detachTime);
                secondaryCommands.add(auxWaitCommand);
            }
        }

        /**
         * The callback runs only on the primary actor.
         */
        void addCallback(RackCommandCallback.Action callbackAction) {
            mainCommands.add(new RackCommandCallback(info.primaryActor, callbackAction));

            if (info.hasSecondaryActor()) {
                // zero wait keeps the secondary list in step with the primary one
                secondaryCommands.add(new RackCommandWait(info.secondaryActor, 0));
            }
        }

        // ----------------------------------------

        /**
         * Links last commands.
         * <p>
         * Command linking is performed to create command pairs.
         * <p>
         * The last command of each list is linked with the previous command of the other list,
         * provided that neither of the two is linked on that side yet.
         */
        void linkCommands() {
            // Example: main [A, B] and secondary [C, D] give B.second = C, C.first = B and
            // D.second = A, A.first = D. A side whose other list holds fewer than two commands is
            // skipped.
            RackCommand mainLast = lastMainCommand();
            RackCommand secondaryLast = lastSecondaryCommand();
            RackCommand mainPrevious = previousMainCommand();
            RackCommand secondaryPrevious = previousSecondaryCommand();

            if (mainLast != null && secondaryPrevious != null) {
                if (secondaryPrevious.first == null && mainLast.second == null) {
                    mainLast.setSecond(secondaryPrevious);
                    secondaryPrevious.setFirst(mainLast);
                }
            }

            if (secondaryLast != null && mainPrevious != null) {
                if (mainPrevious.first == null && secondaryLast.second == null) {
                    secondaryLast.setSecond(mainPrevious);
                    mainPrevious.setFirst(secondaryLast);
                }
            }
        }

        /**
         * Returns slot point without any offsets
         *
         * @return slot point (without offset)
         */
        Point computeSlotPoint() {
            Point slot = new Point();
            // Example: slot depth 100, aisle width 50, unit index 2, cell depth 20, depth 1 give x
            // = 150*2 + 20*1 = 320.
            slot.x = (info.storage.getSlotDepth() + info.storage.getAisleWidth()) * info.rackUnit.getUnitIndex() + info.storage.getCellDepth() * info.depth;
            // The +0.5 puts y at the middle of the bay, e.g. cell width 40, bay 3 gives 140.
            slot.y = info.storage.getCellWidth() * (info.bay + 0.5);

            // Converted in place from rack coordinates to those of the outer space.
            RackUtils.toOuterSpaceInPlace(info.storage, slot);

            return slot;
        }

        /**
         * Returns slot entrance point.
         *
         * @return slot entrance point
         */
        Point getSlotEntrancePoint() {
            return RackModuleHelper.getHelper(info.primaryActor).getStorageController(info.storage)
                    .getSlotEntranceAdd(info.rackUnit.getUnitIndex(), info.bay);
        }

        /**
         * Returns path exit point.
         *
         * @return path exit point
         */
        Point getPathExitPoint() {
            return RackModuleHelper.getHelper(info.primaryActor).getStorageController(info.storage)
                    .getPathExit(info.rackUnit.getUnitIndex(), info.bay);
        }

        /**
         * Returns point raised to level.
         *
         * @param point - input point
         * @return raised point
         */
        Point raiseToLevel(Point point) {
            // Works on a copy, so the argument is left unchanged. Example: level 2, cell height 30
            // raises z by 60.
            Point raised = new Point(point);
            raised.z += info.level * info.storage.getCellHeight();
            return raised;
        }

        /**
         * Returns point moved to the aisle.
         * <p>
         * The length of movement is half the length of the secondary actor.
         * The side of movement is determined by {@link AbstractProgramInfo#activeSide}.
         * <p>
         * Without a secondary actor the point is returned unchanged.
         *
         * @param point - input point
         * @return moved point
         */
        Point offsetToAisle(Point point) {
            // The argument itself is returned, not a copy.
            if (!info.hasSecondaryActor()) {
                return point;
            }

            Point offset = new Point(point);

            // Secondary actor length converted from meters to pixels and halved, e.g. 2 m at 10 px
            // per meter gives 10.
            double halfSize = info.storage.getSpace()
                    .toPixels(info.secondaryActor.getLength(), AgentConstants.METER)
                    / 2;
            int direction = info.activeSide ? 1 : -1;

            // move across aisle
            Point offsetCurrent = new Point(halfSize * direction, 0.0);
            // Turns the offset from rack axes to the storage orientation before it is added.
            RackUtils.rotateInPlace(info.storage, offsetCurrent);
            offset.add(offsetCurrent);

            return offset;
        }

        ////////////////////////////////////////////////////////////////////
        // command reference getters
        ////////////////////////////////////////////////////////////////////

        RackCommand lastSecondaryCommand() {
            // Each of these getters returns null when the list is null or too short.
            if (secondaryCommands == null || secondaryCommands.isEmpty())
                return null;

            return secondaryCommands.get(secondaryCommands.size() - 1);
        }

        RackCommand previousSecondaryCommand() {
            if (secondaryCommands == null || secondaryCommands.size() < 2)
                return null;

            return secondaryCommands.get(secondaryCommands.size() - 2);
        }

        RackCommand lastMainCommand() {
            if (mainCommands == null || mainCommands.isEmpty())
                return null;

            return mainCommands.get(mainCommands.size() - 1);
        }

        RackCommand previousMainCommand() {
            if (mainCommands == null || mainCommands.size() < 2)
                return null;

            return mainCommands.get(mainCommands.size() - 2);
        }
    }

    /**
     * Drive in program builder.
     * <p>
     * Build program for Drive In carrier units.
     * <p>For info see {@link GeneralBuilder}.
     */
    public static class DriveInBuilder extends GeneralBuilder implements Serializable {
        private static final long serialVersionUID = 1L;

        private DriveInBuilder(StorageProgramInfo info) {
            super(info.info);
        }

        @Override
        void moveToSlotLevel() {
            super.moveToSlotLevel();
        }

        @Override
        void moveToEntrance() {
            super.moveToEntrance();
        }

        void addEntryMove(boolean sync) {
            Point entrance = offsetToAisle(getSlotEntrancePoint());
            // The clone keeps entrance unshifted for the secondary actor. Only the primary target
            // is shifted by the offset.
            Point less = entrance.clone()
                    .sub(info.offset);

            // With sync both actors move. Otherwise only the secondary moves and the primary gets
            // a fake.
            if (sync) {
                addMove(true, true, less, entrance);
            } else {
                addMove(false, true, less, entrance);
            }
        }

        void addSlotMove(boolean sync) {
            Point slot = computeSlotPoint();
            Point leveledSlot = raiseToLevel(slot);
            // The secondary target is shifted to the aisle but not raised. Only the primary target
            // is raised to the level.
            Point aisledSlot = offsetToAisle(slot);

            if (sync) {
                addMove(true, true, leveledSlot, aisledSlot);
            } else {
                addMove(false, true, leveledSlot, aisledSlot);
            }
        }

        void addReturnMove(boolean sync) {
            Point entrance = getSlotEntrancePoint();
            Point leveledEntrance = raiseToLevel(entrance);
            Point aisledEntrance = offsetToAisle(entrance);

            // The sync rule is the opposite of entry: with sync only the secondary moves, without
            // it both move.
            if (sync) {
                addMove(false, true, leveledEntrance, aisledEntrance);
            } else {
                addMove(true, true, leveledEntrance, aisledEntrance);
            }
        }

        void addExitMove(boolean sync) {
            Point exitPoint = getPathExitPoint();

            if (sync) {
                addMove(false, true, exitPoint, exitPoint);
            } else {
                addMove(true, true, exitPoint, exitPoint);
            }
        }
    }

    /**
     * Selective program builder.
     * <p>
     * Build program for carrier units that use Selective method of movement.
     * <p>For info see {@link GeneralBuilder}.
     */
    public static class SelectiveBuilder extends GeneralBuilder implements Serializable {
        private static final long serialVersionUID = 1L;

        private SelectiveBuilder(StorageProgramInfo info) {
            super(info.info);
        }

        @Override
        void moveToSlotLevel() {
            super.moveToSlotLevel();
        }

        @Override
        void moveToEntrance() {
            super.moveToEntrance();
        }

        void addEntryMove(boolean sync) {
            Point entrance = getSlotEntrancePoint();
            Point aisledEntrance = offsetToAisle(entrance);

            // The primary goes to the plain entrance. Only the secondary target is shifted to the
            // aisle.
            if (sync) {
                addMove(true, true, entrance, aisledEntrance);
            } else {
                addMove(false, true, entrance, aisledEntrance);
            }
        }

        void addSlotMove(boolean sync) {
            Point slot = computeSlotPoint();
            Point leveledSlot = raiseToLevel(slot);

            // Only a sync slot move is accepted, and only the primary moves. A non-sync request is
            // reported as an error and adds nothing.
            if (sync) {
                addMove(true, false, leveledSlot, null);
            } else {
                info.storage.error("Internal error: invalid request for movement inside rack slot");
            }
        }

        void addReturnMove(boolean sync) {
            Point entrance = getSlotEntrancePoint();
            Point leveledEntrance = raiseToLevel(entrance);

            // Only a non-sync return is accepted. A sync request is reported as an error and adds
            // nothing.
            if (sync) {
                info.storage.error("Internal error: invalid request for movement inside rack slot");
            } else {
                addMove(true, false, leveledEntrance, null);
            }
        }

        void addExitMove(boolean sync) {
            Point exitPoint = getPathExitPoint();

            if (sync) {
                addMove(false, true, exitPoint, exitPoint);
            } else {
                addMove(true, true, exitPoint, exitPoint);
            }
        }
    }
}
