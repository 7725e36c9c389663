package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;

@MireMexInternalAPI
public class ResourceEntityServiceTask implements Serializable {
	@MireMexCustomSerialization
	final transient Agent owner;
	@MireMexCustomSerialization
	final transient Seize seize;
	
	double priority;
	final boolean preemptible;
	final TaskPreemptionPolicy policy;
	
	boolean seized = false;
	boolean releasePending = false; 

	protected ResourceUnitEntityServiceSubtask[] subtasks;
	protected int subtaskCount=0;
	
	private static final long serialVersionUID = 1L;
	
	public ResourceEntityServiceTask(ResourceRequest owner) {
		this.owner = owner.agent;
		this.seize = owner.seize;
		this.priority = owner.priority;
		this.preemptible = owner.preemptible;
		this.policy = owner.policy;
		this.owner.ext(Utils.ENTITY_CLASS).pendingServiceTasks.add(this);
	}
		
	/** Checks if all subtasks are prepared, and reports to the seize block if so.
	 * @param entityWaitingForTask agent used to settle the task if a release is pending */
	boolean tryComplete(Agent entityWaitingForTask) {
		// With subtaskCount 0 the loop is skipped and the task counts as prepared at once.
		for(int i=0; i<subtaskCount; i++ ) {
			if(!subtasks[i].prepared) return false;
		}

		// all prepared
		boolean release = releasePending;
		// The pending-release flag was read before this callback, so the settle below acts on its
		// value at entry, not on what the seize block leaves behind.
		seize.onTaskPrepared(this);
		
		if (release) settle(entityWaitingForTask);
		return true;
	}
	
	// Detaches the unit's agent from the owner; the first staffed subtask marks the task as seized
	void staffSubtask(ResourceUnitEntityServiceSubtask subtask) {
		ExtEntityImpl portState = owner.ext(Utils.ENTITY_CLASS);
		Agent ag = subtask.unit;
		portState.releaseResource(ag);
		if (!seized) {
			// notify the seize block on the first staffed unit
			seized = true;
			// The task becomes seized and release-pending together, so any task that was ever
			// staffed must later report onReleased.
			releasePending = true;
			seize.onSeized(owner, ag);
		}
	}
	
	void requeueSubtask(ResourceUnitEntityServiceSubtask subtask) {
		Agent ag = subtask.unit;
		//return agent to the entity
		Agent owner = subtask.getEntity();
		owner.ext(Utils.ENTITY_CLASS).seizeResource(ag);
		// Before the first unit is staffed, the subtask simply goes back into the seize queue.
		// Afterwards the loss is reported and the task settled with the returned agent.
		if (!seized) {
			seize.enqueueSubtask(subtask);
		} else {
			seize.onSubtaskUnstaffed(subtask);
			settle(ag);
		}
	}
	
	// true if every subtask has a unit, or if the task is not seized
	boolean isStaffed() {
		if (!seized) return true;
		for (int i=0; i<subtaskCount;i++) {
			if (subtasks[i].unit() == null) return false;
		}
		return true;
	}
	
	// true if no subtask has a unit; always false while seized
	boolean isIdle() {
		if (!seized) {
			for (int i=0; i<subtaskCount;i++) {
				if (subtasks[i].unit() != null) return false;
			}
			return true;
		}
		return false;
	}
	
	// true if every subtask is prepared, or if no release is pending
	boolean isAllReleased() {
		if (!releasePending) return true;
		for (int i=0; i<subtaskCount;i++) {
			if (!subtasks[i].prepared) return false;
		}
		return true;
	}

	// true if every subtask is prepared
	boolean isPrepared() {
		for (int i=0; i<subtaskCount;i++) {
			if (!subtasks[i].prepared) return false;
		}
		return true;
	}

	// true unless a subtask's unit was taken away and the task waits to get it back
	boolean isResumed() {
		return !seized;
	}

	/**
	 * The two checks are independent, so one call may both re-enqueue the owner and report the
	 * release.
	 */
	private void settle(Agent entityWaitingForTask) {
		if (seized && isStaffed()) {
			seized = false;
			seize.enqueueEntity(owner, entityWaitingForTask);
		}
		if (releasePending && isAllReleased()){
			releasePending = false;
			seize.onReleased(owner);
		}
	}
	
	// Reacts to the given subtask's unit being preempted, according to the task's policy
	void applyPreemption(ResourceUnitEntityServiceSubtask preemptor) {
		ExtEntityImpl portState = owner.ext(Utils.ENTITY_CLASS);
		switch(policy) {
		case PP_TERMINATE_SERVING:
			Agent preemptorEntity = preemptor.agent;
			for(int i=0; i<subtaskCount; i++) {
				ResourceUnitEntityServiceSubtask subtask = subtasks[i]; 
				Agent ag = subtask.agent;
				portState.releaseResource(ag);

				// The preemptor keeps its unit link. Every other subtask is dropped from its
				// unit's task list and loses its unit.
				if (subtask!=preemptor){
					ag.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).removeTask(subtask);
					subtask.setUnit(null);
				}
			}
			portState.removeServiceTask(this);
			seize.onServiceTerminated(owner, preemptorEntity);
			break;
		case PP_CONTINUE_WITHOUT_RESOURCE:
			portState.releaseResource(preemptor.agent);
			ResourceUnitEntityServiceSubtask[] copy = Utils.removeElement(subtasks, preemptor);
			if (copy!=subtasks) {
				// Adjusted by the length difference rather than set to copy.length, because the
				// array may have unused trailing slots. For example, length 5 to 4 with count 3
				// gives count 2.
				subtaskCount+=(copy.length - subtasks.length);
				subtasks=copy;
			}
			// The task finishes when its last subtask is removed.
			if (subtaskCount == 0) portState.removeServiceTask(this); 
			break;
		default:
			// PP_NO_PREEMPTION and any other policy end here.
			throw new IllegalStateException();
		}
	}
}
