package com.miremex.libraries.processmodeling;

import java.io.Serializable;

/**
 * Holds priority settings for a resource task.
 */
public interface ResourceTaskPrioritySettings extends Serializable {

    /**
     * Returns priority value of a task.
     *
     * @return priority value of a task
     */
    double priority();

    /**
     * Returns whether a task may preempt lower priority tasks.
     *
     * @return true if a task may preempt lower priority tasks.
    */
    boolean mayPreempt();

    /**
     * Returns whether this task may preempt the given task.
     * By default delegates to {@link #mayPreempt()}.
     *
     * @param lowerPriority task to check
     * @return true if this task may preempt the given task
     */
    default boolean mayPreempt(ResourceTaskPrioritySettings lowerPriority) {
        // The default ignores lowerPriority, so the answer is the same for every task; override to
        // decide per task pair.
        return mayPreempt();
    }

    /**
     * Returns a preemption policy for the resource task.
     */
    TaskPreemptionPolicy preemptionPolicy();

    /**
     * Whether the task is suspended (waiting to be resumed); on equal priority a suspended task
     * goes first.
     */
    default boolean isSuspended() {
        return false;
    }
}
