/*
 * A service task for one-by-one requests that adds subtasks as units arrive and uses a three-state
 * gate to decide when the base completion check may run. FILLING blocks completion until the
 * request calls markStaffed. STAFFED hands off to the base check and moves to PREPARED on success.
 * Staffing a subtask again drops PREPARED back to STAFFED, so preparation is checked anew.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;

@MireMexInternalAPI
public class ResourceEntityServiceTaskOneByOnePolicy extends ResourceEntityServiceTask implements Serializable {
	private enum OneByOneState{
		FILLING, STAFFED, PREPARED;
	}
	
	private OneByOneState state = OneByOneState.FILLING;
	private static final long serialVersionUID = 1L;
	
	public ResourceEntityServiceTaskOneByOnePolicy(ResourceRequestOneByOne owner) {
		super(owner);
		// There is room for the largest remaining set's unit total, and each addSubtask call takes
		// one slot.
		this.subtasks = new ResourceUnitEntityServiceSubtask[owner.maxSetSize()];
		this.subtaskCount=0;
	}
	
	void addSubtask(Agent entityWaitingForTask) {
		ResourceUnitEntityServiceSubtask subtask = new ResourceUnitEntityServiceSubtask(this, entityWaitingForTask);
		subtasks[subtaskCount++]=subtask; //push back		
		subtask.agent.<ResourceUnitExtension>ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).addTask(subtask);
	}
	
	void markStaffed() {
		if (state != OneByOneState.FILLING) return;
		state = OneByOneState.STAFFED;
		// Checks completion at once with no waiting entity.
		tryComplete(null);

	}
	
	@Override
	void staffSubtask(ResourceUnitEntityServiceSubtask subtask) {
		super.staffSubtask(subtask);
		if (state == OneByOneState.PREPARED) state = OneByOneState.STAFFED;
	}

	@Override
	boolean tryComplete(Agent entityWaitingForTask) {
		switch(state) {
		case FILLING: //not all units are reserved yet
			return false;
		case STAFFED:
			boolean prepared = super.tryComplete(entityWaitingForTask);
			if(prepared)state = OneByOneState.PREPARED;
			return prepared;
		case PREPARED:
			return true;
		default:
			throw new RuntimeException("Internal error: " + state);
		}
	}
}
