package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;

/**
 * Subtask for {@link ResourceEntityServiceTask}. Extends {@link AbstractResourceUnitTask}
 *
 * <p> Stores references to owner task, and entity, that is attached to this subtask (if any).
 */
public class ResourceUnitEntityServiceSubtask extends AbstractResourceUnitTask implements ResourceUnitEntityTask {

    /**
     * Creates an {@link ResourceUnitEntityServiceSubtask}.
     *
     * @param serviceTask owner service task
     * @param owner       unit owner
     */
    public ResourceUnitEntityServiceSubtask(ResourceEntityServiceTask serviceTask, Agent owner) {
        super(owner);
        this.serviceTask = serviceTask;
    }

    /**
     * @return {@link ResourceTaskType#TASK_ENTITY}
     */
    @Override
    public ResourceTaskType taskType() {
        return ResourceTaskType.TASK_ENTITY;
    }

    /**
     * Sets the {@link #prepared} flag and calls the {@link ResourceEntityServiceTask#tryComplete(Agent)} method
     * for the resource unit.
     */
    public void onPreparedUnit() {
        // The flag is set before tryComplete, so the service task already counts this unit as
        // prepared.
        prepared = true;
        serviceTask.tryComplete(unit);
    }

    /**
     * Triggers the {@link ResourceEntityServiceTask#requeueSubtask(ResourceUnitEntityServiceSubtask)} method.
     */
    @Override
    public void onStart() {
        serviceTask.requeueSubtask(this);
    }

    /**
     * Clears the {@link #prepared} flag and calls the {@link ResourceEntityServiceTask#staffSubtask(ResourceUnitEntityServiceSubtask)} method.
     */
    public void onSuspend() {
        // The flag is cleared before restaffing, so a suspended unit never counts as prepared.
        prepared = false;
        serviceTask.staffSubtask(this);
    }

    /**
     * Calls the {@link ResourceEntityServiceTask#applyPreemption(ResourceUnitEntityServiceSubtask)} method.
     */
    @Override
    public void onTerminate() {
        serviceTask.applyPreemption(this);
    }

    /**
     * @return {@link ResourceEntityServiceTask#priority}.
     */
    @Override
    public double priority() {
        // Priority, preemptibility and policy all come from the owning service task, so every
        // subtask of one service shares them.
        return serviceTask.priority;
    }

    /**
     * @return {@link #serviceTask}.{@link ResourceEntityServiceTask#preemptible preemptible}
     */
    @Override
    public boolean mayPreempt() {
        return serviceTask.preemptible;
    }

    /**
     * @return {@link ResourceEntityServiceTask#policy}
     */
    @Override
    public TaskPreemptionPolicy preemptionPolicy() {
        return serviceTask.policy;
    }


    /**
     * Returns the serviced entity.
     *
     * @return agent-owner of the {@link #serviceTask}
     * @see ResourceUnitEntityTask#getEntity()
     */
    @Override
    public Agent getEntity() {
        return serviceTask.owner;
    }

    /**
     * Owner service task.
     */
    final ResourceEntityServiceTask serviceTask;

    /**
     * Returns the position index of this subtask.
     *
     * @return position index of this subtask
     */
    int getQueueIndex() {
        return queueIndex;
    }

    /**
     * Updates waiting index after removal from queue.
     *
     * @param removedIndex removed index
     */
    void decrementIndexIfAbove(int removedIndex) {
        // Only subtasks behind the removed position move up. With 2 removed, index 5 becomes 4,
        // while 1 and 2 stay.
        if (queueIndex > removedIndex) {
            queueIndex--;
        }
    }

    void attachTo(Agent entity) {
        // Attaching to the entity already attached, including null to null, changes nothing, and
        // the queue index stays as it is.
        if (entity == getAttachedTo()) {
            return;
        }

        // the index is updated in the port state of the previous entity, then of the new one
        if (attachedEntity != null) {
            ExtEntityImpl portState = attachedEntity.ext(Utils.ENTITY_CLASS);
            queueIndex = portState.reservePendingSlot(unit, queueIndex);
        }

        attachedEntity = entity;

        // A null entity only detaches, so the index keeps the value the previous port state
        // returned.
        if (entity != null) {
            ExtEntityImpl portState = entity.ext(Utils.ENTITY_CLASS);
            queueIndex = portState.reservePendingSlot(unit, queueIndex);
        }
    }

    public Agent getAttachedTo() {
        return attachedEntity;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + serviceTask.seize.getFullName() + ":" + getEntity().getFullName();
    }

    /**
     * Casts the given task to an entity service subtask, reporting an error
     * through the given pool if it is not one.
     */
    @MireMexInternalAPI
    public static ResourceUnitEntityServiceSubtask ensureTaskIsEntityService(ResourceUnitTask task, ResourcePool pool) {
        // Only entity service subtasks may carry this preemption policy.
        if (!(task instanceof ResourceUnitEntityServiceSubtask)) {
            pool.error("Only entity service task may have %s preemption policy: %s (trying to add to pool %s)",
                task.preemptionPolicy(), task, Utilities.getFullName(pool));
        }
        return (ResourceUnitEntityServiceSubtask) task;
    }

    /**
     * Position index of this subtask.
     */
    private int queueIndex = -1;

    /**
     * {@code attachedEntity} is the reference to attached entity
     */
    private Agent attachedEntity;

    /**
     * Whether the resource unit of this subtask has been prepared.
     */
    boolean prepared = false;

    private static final long serialVersionUID = 1L;
}
