package com.miremex.libraries.processmodeling;

/**
 * Internal kind of a task a resource unit performs; it decides the unit state reported to
 * statistics (see ResourceState.fromTask).
 */
public enum ResourceTaskType {
    /** Serving an entity (seized by a Seize block). */
    TASK_ENTITY,
    /** The unit is off shift. */
    TASK_END_OF_SHIFT,
    /** Wrap-up after the unit has been released. */
    TASK_WRAP_UP,
    /** Downtime: break. */
    TASK_BREAK,
    /** Downtime: failure and its repair. */
    TASK_REPAIR,
    /** Downtime: maintenance. */
    TASK_MAINTENANCE,
    /** Downtime: custom task. */
    TASK_CUSTOM
}
