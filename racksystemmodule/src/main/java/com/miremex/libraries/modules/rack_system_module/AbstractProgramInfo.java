/*
 * Carries every input a rack program is built from as one Serializable object with final
 * package-private fields. Values are stored as given; the class neither checks nor derives them,
 * apart from telling whether a secondary actor is present.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Storage;

import java.io.Serializable;

/**
 * The data a storage policy builds a rack program from, in the order RackPutInternal and
 * RackRemoveInternal hand it to StorageProgramInfo: the item (primary actor) and the resource it
 * seized (secondary actor, or null), the cell, the in-slot and lift speeds, the detach time, the
 * side the unit is served from, whether the actors already stand at the cell, and the fixed time
 * that replaces the movements (-1: none).
 */
class AbstractProgramInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    final Agent primaryActor;
    final Agent secondaryActor;
    final Storage storage;
    final double detachTime;
    final RackUnit rackUnit;
    /**
     * Level, bay and depth locate the cell within rackUnit; no range check is made here.
     */
    final int level;
    final int bay;
    final int depth;
    final double slotSpeed;
    final double liftSpeed;
    /** The unit is served from its right side: offsetToAisle shifts towards +x. */
    final boolean activeSide;
    /** The actors start and end at the slot entrance: no entry and exit moves. */
    final boolean atCell;
    final double fixedDelay;
    /** The secondary actor's position relative to the primary one. */
    final Point offset;

    /**
     * Every argument is assigned unchanged, with no null or range checks; offset and the actors
     * are kept by reference.
     */
    AbstractProgramInfo(Agent primaryActor, Agent secondaryActor, Storage storage, double detachTime,
                        RackUnit rackUnit, int level, int bay, int depth, double slotSpeed, double liftSpeed,
                        boolean activeSide, boolean atCell, double fixedDelay, Point offset) {
        this.primaryActor = primaryActor;
        this.secondaryActor = secondaryActor;
        this.storage = storage;
        this.detachTime = detachTime;
        this.rackUnit = rackUnit;
        this.level = level;
        this.bay = bay;
        this.depth = depth;
        this.slotSpeed = slotSpeed;
        this.liftSpeed = liftSpeed;
        this.activeSide = activeSide;
        this.atCell = atCell;
        this.fixedDelay = fixedDelay;
        this.offset = offset;
    }

    /**
     * False when null was passed as the secondary actor, meaning no resource was seized.
     */
    boolean hasSecondaryActor() {
        return secondaryActor != null;
    }
}
