/*
 * Represents an end-of-shift task for a resource unit that is never counted in usage. When
 * deleteOnStart is set, starting removes the unit from its pool and then deletes the unit agent;
 * termination is reported back to the pool.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

public class ResourceUnitEndOfShiftTask extends ResourceUnitBasicTask {
    private final boolean deleteOnStart;

    private static final long serialVersionUID = 1L;

    public ResourceUnitEndOfShiftTask(Agent agent, double priority, boolean mayPreempt, ResourcePreemptionPolicy preemptionPolicy, boolean deleteOnStart) {
        super(agent, priority, mayPreempt, preemptionPolicy.getTaskPreemptionPolicy());
        this.deleteOnStart = deleteOnStart;
    }

    @Override
    public ResourceTaskType taskType() {
        return ResourceTaskType.TASK_END_OF_SHIFT;
    }

    @Override
    public void onStart() {
        // Without deleteOnStart, starting has no effect here.
        if (deleteOnStart) {
            ResourceUnitExtension unitExt = unit.ext(ProcessModelingExtensions.RESOURCE_UNIT);
            // The unit leaves its pool before the agent itself is deleted.
            unitExt.resourcePool().removeUnit(unit);
            unit.deleteSelf();
        }
    }

    @Override
    public void onTerminate() {
        ResourceUnitExtension unitExt = unit.ext(ProcessModelingExtensions.RESOURCE_UNIT);
        unitExt.resourcePool().onEndOfShiftTerminated(this, unitExt);
    }

    @Override
    public ResourceUsageState usageState() {
        return ResourceUsageState.USAGE_NOT_COUNTED;
    }
}
