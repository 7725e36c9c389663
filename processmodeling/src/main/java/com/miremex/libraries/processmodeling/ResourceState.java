package com.miremex.libraries.processmodeling;

/**
 * Describes the freedom of a resource
 */
enum ResourceState implements StatisticManager.SmartState {
    /**
     * The resource is idle
     */
    IDLE,

    /**
     * The resource is occupied
     */
    TASK_ENTITY,
    /**
     * The resource is at the end of its shift
     */
    TASK_END_OF_SHIFT,
    /**
     * The resource is post processing
     */
    TASK_WRAP_UP,
    /**
     * The resource is in the state of a break
     */
    DT_BREAK,
    /**
     * The resource is in the state of a custom downtime
     */
    DT_CUSTOM,
    /**
     * The resource is in the state of a maintenance
     */
    DT_MAINTENANCE,
    /**
     * The resource is in the fail state
     */
    DT_FAIL;

    @Override
    public boolean isDowntimeState() {
        // The switch expression must cover every constant, so adding a state without classifying
        // it fails to compile.
        return switch (this) {
            case IDLE, TASK_ENTITY, TASK_END_OF_SHIFT, TASK_WRAP_UP -> false;
            case DT_BREAK, DT_CUSTOM, DT_MAINTENANCE, DT_FAIL -> true;
        };
    }

    @Override
    public boolean isFail() {
        return this == DT_FAIL;
    }

    @Override
    public boolean isSuspendableState() {
        return false;
    }

    /**
     * A null task means the resource is idle. Repair tasks map to the fail state, and break,
     * maintenance and custom tasks map to downtime states.
     */
    static ResourceState fromTask(ResourceUnitTask task) {
        if (task == null) {
            return IDLE;
        }
        switch (task.taskType()) {
            case TASK_ENTITY:
                return TASK_ENTITY;
            case TASK_END_OF_SHIFT:
                return TASK_END_OF_SHIFT;
            case TASK_WRAP_UP:
                return TASK_WRAP_UP;
            case TASK_BREAK:
                return DT_BREAK;
            case TASK_REPAIR:
                return DT_FAIL;
            case TASK_MAINTENANCE:
                return DT_MAINTENANCE;
            case TASK_CUSTOM:
                return DT_CUSTOM;
        }
        // Reached only for a task type not listed above, since this switch statement is not
        // checked for completeness.
        throw new IncompatibleClassChangeError();
    }

    @Override
    public boolean isUsageSpecifiedByTask() {
        // Every state except IDLE takes its usage from the current task.
        return this != IDLE;
    }

    @Override
    public StatisticManager.UsageState toUtilizationType() {
        // Only IDLE maps to a usage state. All other states return null and rely on the task
        // instead.
        switch (this) {
            case IDLE:
                return StatisticManager.UsageState.FREE;
            default:
                return null;
        }
    }
}
