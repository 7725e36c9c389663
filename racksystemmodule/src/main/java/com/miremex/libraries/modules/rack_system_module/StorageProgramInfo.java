package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Storage;

import java.io.Serializable;

/**
 * Carries all the parameters of one storage command. The selective policy reads them through info.
 */
class StorageProgramInfo implements IProgramInfo, Serializable {

    AbstractProgramInfo info;
    private static final long serialVersionUID = 1L;

    public StorageProgramInfo(
            Agent forAgent, Agent shuttleAgent, Storage storage,
            double speed, RackUnit rackUnit,
            int bay, int level, int depth,
            double payloadShiftDelay, double laneExitDelay,
            boolean isAdd,
            boolean isInputChosen,
            double scanningTime,
            Point scanPoint) {
        this.info = new AbstractProgramInfo(forAgent, shuttleAgent, storage,
                speed, rackUnit, bay, level, depth, payloadShiftDelay, laneExitDelay,
                isAdd, isInputChosen, scanningTime, scanPoint);
    }

    /**
     * Leaves info null. getProgram dereferences i.info, so info must be set before use.
     */
    public StorageProgramInfo() {
    }
}
