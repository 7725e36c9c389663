/*
 * Serializable callback reporting that an agent moved from a previous task to a next task under a
 * given preemption policy.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

import java.io.Serializable;

interface TaskChangeListener extends Serializable {
    /**
     * The only abstract method, so a lambda can implement the listener; the overload below
     * delegates here.
     */
    void taskChanged(Agent unitEntity, ResourceUnitTask prevTask, ResourceUnitTask nextTask, TaskPreemptionPolicy preemptionMode, boolean preserve);

    /**
     * Convenience overload that always passes preserve = true.
     */
    default void onTaskChange(Agent unitEntity, ResourceUnitTask prevTask, ResourceUnitTask nextTask, TaskPreemptionPolicy preemptionMode) {
        taskChanged(unitEntity, prevTask, nextTask, preemptionMode, true);
    }
}
