/*
 * Base for the tasks a resource unit performs. It keeps both the agent it was made for and the
 * unit now performing it, and answers whom to notify or detach through those two fields. The task
 * works out preemption from the priority settings of the task and of its challenger. On finish it
 * asks the resource-unit extension of the performing agent to drop it.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * Base of the tasks a resource unit performs. A task is made for one unit ({@link #agent}); while
 * a unit performs it, {@link #unit()} returns that unit.
 */
public abstract class AbstractResourceUnitTask implements ResourceUnitTask {

    /** The unit the task was made for. */
    final Agent agent;

    /** The unit performing the task, or null while nobody performs it. */
    protected Agent unit;

    /**
     * The unit field starts null and is set only through setUnit.
     */
    protected AbstractResourceUnitTask(Agent agent) {
        this.agent = agent;
    }

    @Override
    public Agent unit() {
        return unit;
    }

    @Override
    public void setUnit(Agent unit) {
        this.unit = unit;
    }

    /**
     * Time spent on a task counts as busy unless the task says otherwise.
     */
    @Override
    public ResourceUsageState usageState() {
        return ResourceUsageState.USAGE_BUSY;
    }

    /**
     * A task is preempted only by a strictly higher priority that may preempt it, and never when
     * its policy is {@link TaskPreemptionPolicy#PP_NO_PREEMPTION}.
     */
    @Override
    public boolean mayBePreemptedBy(ResourceTaskPrioritySettings other) {
        // Short-circuits: other.mayPreempt is asked only if the policy allows preemption and the
        // other's priority is strictly greater, so equal priorities, such as 5 against 5, never
        // preempt.
        return preemptionPolicy() != TaskPreemptionPolicy.PP_NO_PREEMPTION
                && other.priority() > priority()
                && other.mayPreempt(this);
    }

    /**
     * Takes the task off its unit; the unit then goes on with its next task or becomes idle.
     */
    @Override
    public void finish() {
        // Falls back to the agent the task was made for when no unit is set, so finish always has
        // an extension to remove the task from.
        Agent u = unit != null ? unit : agent;
        u.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).removeTask(this);
    }

    @Override
    public String toString() {
        return taskType() + ":" + Utils.describePriority(this);
    }

    private static final long serialVersionUID = 1L;
}
