/*
 * Represents one unit's share of an entity service task. Priority, preemption, suspension, entity
 * and seize block are read live from the shared ResourceEntityServiceTask, and start, prepare,
 * suspend and terminate events are passed on to it. The subtask also tracks which entity the unit
 * is attached to and its position in that entity's attached-unit list.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.TaskPreemptionPolicy;

public class ResourceUnitEntityServiceSubtask
        extends AbstractResourceUnitTask
        implements ResourceUnitEntityTask {

    final ResourceEntityServiceTask task;
    /**
     * Position in the attached entity's list; it starts at -1 before any attachment.
     */
    private int index = -1;
    private Agent attachedTo;
    /**
     * Set by onPreparedUnit and cleared by onSuspend.
     */
    boolean prepared = false;

    private static final long serialVersionUID = 1L;

    public ResourceUnitEntityServiceSubtask(ResourceEntityServiceTask task, Agent unit) {
        super(unit);
        this.task = task;
    }

    @Override
    public boolean isSuspended() {
        return task.suspended;
    }

    @Override
    public ResourceTaskType taskType() {
        return ResourceTaskType.TASK_ENTITY;
    }

    public Object getSeizeBlock() {
        return task.seizeBlock;
    }

    public void onPreparedUnit() {
        prepared = true;
        task.onUnitPrepared(unit);
    }

    @Override
    public void onStart() {
        task.onSubtaskStart(this);
    }

    public void onSuspend() {
        prepared = false;
        task.onSubtaskSuspend(this);
    }

    @Override
    public void onTerminate() {
        task.onTerminateSubtask(this);
    }

    @Override
    public double priority() {
        return task.priority;
    }

    @Override
    public boolean mayPreempt() {
        return task.mayPreempt;
    }

    @Override
    public TaskPreemptionPolicy preemptionPolicy() {
        return task.preemptionPolicy;
    }

    @Override
    public Agent getEntity() {
        return task.entity;
    }

    int getIndex() {
        return index;
    }

    /**
     * Only positions strictly after fromIdx move down: with fromIdx 1, index 3 becomes 2 while
     * index 1 stays 1.
     */
    void shiftIndex(int fromIdx) {
        if (this.index > fromIdx) {
            this.index--;
        }
    }


    /**
     * Attaching to the current entity does nothing; otherwise the unit is toggled off the old
     * entity using the stored index, then toggled onto the new one, whose returned index is kept.
     * Passing null only detaches.
     */
    void attachTo(Agent entity) {
        if (entity == getAttachedTo()) {
            return;
        }

        if (attachedTo != null) {
            ExtEntityImpl oldAttachedExt = attachedTo.ext(ProcessModelingExtensions.ENTITY);
            index = oldAttachedExt.toggleAttachedUnit(unit, index);
        }

        attachedTo = entity;
        if (attachedTo != null) {
            ExtEntityImpl newAttachedExt = attachedTo.ext(ProcessModelingExtensions.ENTITY);
            index = newAttachedExt.toggleAttachedUnit(unit, index);
        }
    }

    public Agent getAttachedTo() {
        return attachedTo;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + task.seizeBlock.getFullName() + ":" + getEntity().getFullName();
    }
}
