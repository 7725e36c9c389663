package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * A task that represents occupation of resource unit by end of shift.
 */
public class ResourceUnitEndOfShiftTask extends ResourceUnitBasicTask {

    /**
     * Creates an {@link ResourceUnitEndOfShiftTask}.
     *
     * @param owner                owner
     * @param duration             duration of occupation of the resource unit
     * @param deleteAfterTerminate determines whether resource unit is deleted when service terminates
     * @param policy               preemption policy
     * @param deleteAfterStart     determines whether resource unit is deleted when service starts
     */
    public ResourceUnitEndOfShiftTask(Agent owner,
                                      double duration,
                                      boolean deleteAfterTerminate,
                                      ResourcePreemptionPolicy policy,
                                      boolean deleteAfterStart) {
        // The resource-level preemption policy is turned into a task-level one here, so a null
        // policy fails with a NullPointerException before the task exists.
        super(owner, duration, deleteAfterTerminate, policy.getTaskPreemptionPolicy());
        this.deleteAfterStart = deleteAfterStart;
    }

    /**
     * @return {@link ResourceTaskType#TASK_END_OF_SHIFT}
     */
    @Override
    public ResourceTaskType taskType() {
        return ResourceTaskType.TASK_END_OF_SHIFT;
    }

    /**
     * {@inheritDoc}
     *
     * <p> Removes the resource unit, that this task is occupying, from its pool and deletes it,
     * if {@link #deleteAfterStart} is {@code true}
     */
    @Override
    public void onStart() {
        if (deleteAfterStart){
            ((ResourceUnitExtension) unit.ext(AgentExtensionKeys.RESOURCE_UNIT)).resourcePool().removeUnit(unit);
            // The unit is taken out of its pool first and only then deleted, so the pool never
            // keeps a reference to a deleted unit.
            unit.deleteSelf();
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p> Calls the {@link ResourcePool#finishEndOfShift}
     */
    @Override
    public void onTerminate() {
        ResourceUnitExtension ext = (ResourceUnitExtension) unit.ext(AgentExtensionKeys.RESOURCE_UNIT);
        // Both this task and the unit's extension go to the pool, which decides how the shift
        // ends.
        ext.resourcePool().finishEndOfShift(this, ext);
    }

    /**
     * @return {@link ResourceUsageState#USAGE_NOT_COUNTED}
     * @see ResourceUnitBasicTask#usageState()
     */
    @Override
    public ResourceUsageState usageState() {
        // Time spent on an end-of-shift occupation never adds to the unit's usage figures.
        return ResourceUsageState.USAGE_NOT_COUNTED;
    }

    /**
     * Determines, whether resource unit is deleted on task start
     */
    private final boolean deleteAfterStart;

    private static final long serialVersionUID = 1L;
}
