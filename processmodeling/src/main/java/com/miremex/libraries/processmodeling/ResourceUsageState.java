package com.miremex.libraries.processmodeling;

/**
 * How the time a resource unit spends in a task counts in its utilization.
 */
public enum ResourceUsageState {
    /** Counted as busy time. */
    USAGE_BUSY,
    /** Counted as idle time. */
    USAGE_IDLE,
    /** Counted neither as busy nor as idle time. */
    USAGE_NOT_COUNTED
}
