/*
 * Callback that receives an agent's previous task, its current task and the preemption policy when
 * its task changes.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

import java.io.Serializable;

interface TaskChangeListener extends Serializable {
    void onTaskChange(Agent agent, ResourceUnitTask prevTask, ResourceUnitTask curTask, TaskPreemptionPolicy preemptionPolicy);
}
