package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.TaskPreemptionPolicy;
import com.miremex.engine.Utilities;

public class ResourceUnitEntityServiceSubtask extends AbstractResourceUnitTask implements ResourceUnitEntityTask {
	
	final ResourceEntityServiceTask serviceTask;
	private Agent attachedAgent;
	/**
	 * -1 means the unit has no position at any attached agent.
	 */
	private int queuePosition = -1;
	boolean prepared = false;

	private static final long serialVersionUID = 1L;
	
	public ResourceUnitEntityServiceSubtask(ResourceEntityServiceTask serviceTask, Agent agent) {
		super(agent);
		this.serviceTask = serviceTask;
	}
	
	@Override
	public boolean isSuspended() {
		return serviceTask.suspended;
	}
	
	@Override
	public ResourceTaskType taskType() {
		return ResourceTaskType.TASK_ENTITY;
	}
	
	public Object getSeizeBlock() {
		return serviceTask.seizeBlock;
	}
	
	/**
	 * Called when the unit has been prepared for this subtask
	 */
	public void onPreparedUnit() {
		prepared = true;
		serviceTask.onUnitPrepared(unit);
	}
	
	@Override
	public void onStart() {
		serviceTask.onStartSubtask(this);
	}

	public void onSuspend() {
		// A suspended subtask must be prepared again via onPreparedUnit before it counts as
		// prepared.
		prepared = false;
		serviceTask.onSuspendSubtask(this);
	}
	
	@Override
	public void onTerminate() {
		serviceTask.onTerminateSubtask(this);
	}
	
	/**
	 * Priority and preemption settings come from the parent service task, so every subtask of one
	 * seize shares them.
	 */
	@Override
	public double priority() {
		return serviceTask.priority;
	}
	
	@Override
	public boolean mayPreempt() {
		return serviceTask.mayPreempt;
	}

	@Override
	public TaskPreemptionPolicy preemptionPolicy() {
		return serviceTask.preemptionPolicy;
	}

	@Override
	public Agent getEntity() {
		return serviceTask.entity;
	}
	
	/**
	 * Position of the unit at the agent it is attached to
	 */
	int getQueuePosition() {
		return queuePosition;
	}
	
	/**
	 * Closes the gap left by a removed subtask. Example: positions 0..3 and position 1 removed
	 * gives 2 becoming 1 and 3 becoming 2, while 0 stays.
	 */
	void adjustQueuePosition(int removedSubtaskQueuePosition) {
		if (queuePosition > removedSubtaskQueuePosition) {
			queuePosition--;
		}
	}
	
	void setAttachedAgent(Agent agent) {
		// Re-attaching to the same agent keeps the current position unchanged.
		if (agent == getAttachedTo()) {
			return;
		}
		if (this.attachedAgent != null) {
			// Detaches from the old agent first. Its extension returns the position to keep, and
			// the new agent's extension returns the final one.
			queuePosition = ((ExtEntityImpl) attachedAgent.ext(Utils.ENTITY_CLASS)).updateAttachedUnit(unit, queuePosition);
		}
		this.attachedAgent = agent;
		if (agent != null) {
			queuePosition = ((ExtEntityImpl) agent.ext(Utils.ENTITY_CLASS)).updateAttachedUnit(unit, queuePosition);
		}
	}
	
	public Agent getAttachedTo() {
		return attachedAgent;
	}

	@Override
	public String toString() {
		return super.toString() + ":" + serviceTask.seizeBlock.getFullName() + ":" + getEntity().getFullName();
	}

	/**
	 * Casts the given task to an entity service subtask, reporting an error
	 * through the given pool if it is not one.
	 *
	 * @param task the unit task to check
	 * @param pool the resource pool the task is being added to
	 * @return the same unit task cast to {@link ResourceUnitEntityServiceSubtask}
	 */
	@MireMexInternalAPI
	public static ResourceUnitEntityServiceSubtask ensureTaskIsEntityService(ResourceUnitTask task, ResourcePool pool) {
		// Only entity service subtasks may carry this preemption policy. Any other task is
		// reported through the pool before the cast.
		if (!(task instanceof ResourceUnitEntityServiceSubtask)) {
			pool.error("Only entity service task may have %s preemption policy: %s (trying to add to pool %s)",
				task.preemptionPolicy(), task, Utilities.getFullName(pool));
		}
		return (ResourceUnitEntityServiceSubtask) task;
	}
	
}
