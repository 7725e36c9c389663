/*
 * Holds a resource unit task whose priority, preemption right and preemption policy are fixed when
 * it is built. The three overrides return these stored values and never recompute them. Subclasses
 * only supply the task-specific behaviour required by AbstractResourceUnitTask.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * A unit task with a fixed priority, preemption right and preemption policy (custom/downtime,
 * end-of-shift and wrap-up tasks).
 */
public abstract class ResourceUnitBasicTask extends AbstractResourceUnitTask {

    private final double priority;
    private final boolean mayPreempt;
    private final TaskPreemptionPolicy preemptionPolicy;

    /**
     * All three values are final, so a task built with priority 5 and mayPreempt false reports
     * exactly those values for its whole life. To change them, build a new task.
     */
    protected ResourceUnitBasicTask(Agent unit, double priority, boolean mayPreempt, TaskPreemptionPolicy preemptionPolicy) {
        super(unit);
        this.unit = unit;
        this.priority = priority;
        this.mayPreempt = mayPreempt;
        this.preemptionPolicy = preemptionPolicy;
    }

    @Override
    public double priority() {
        return priority;
    }

    @Override
    public boolean mayPreempt() {
        return mayPreempt;
    }

    @Override
    public TaskPreemptionPolicy preemptionPolicy() {
        return preemptionPolicy;
    }

    private static final long serialVersionUID = 1L;
}
