package com.miremex.libraries.processmodeling;

/**
 * When a Release block gives a released unit its wrap-up task.
 */
public enum WrapUpPolicy {
    /** Always, before any other task of the unit. */
    WRAP_UP_ALWAYS,
    /** Only when the unit has no other task waiting. */
    WRAP_UP_IF_NO_TASKS,
    /** Ordered with the unit's other tasks by priority. */
    WRAP_UP_PRIORITY_BASED
}
