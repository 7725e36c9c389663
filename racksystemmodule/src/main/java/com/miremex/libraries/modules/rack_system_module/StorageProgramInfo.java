/*
 * Wraps the program parameters in an AbstractProgramInfo, which program builders and policies read
 * through the info field.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Storage;

import java.io.Serializable;

class StorageProgramInfo implements IProgramInfo, Serializable {

    AbstractProgramInfo info;
    private static final long serialVersionUID = 1L;

    public StorageProgramInfo(
            Agent primaryActor, Agent secondaryActor, Storage storage,
            double detachTime, RackUnit rackUnit,
            int level, int bay, int depth,
            double slotSpeed, double liftSpeed,
            boolean activeSide,
            boolean atCell,
            double fixedDelay,
            Point offset) {
        // All arguments are forwarded in the same order to the wrapped info.
        this.info = new AbstractProgramInfo(primaryActor, secondaryActor, storage,
                detachTime, rackUnit, level, bay, depth, slotSpeed, liftSpeed,
                activeSide, atCell, fixedDelay, offset);
    }

    /**
     * Leaves info null, so it must be assigned before use, because readers such as the policy
     * dereference info without a check.
     */
    public StorageProgramInfo() {
    }
}
