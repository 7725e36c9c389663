package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;

@MireMexInternalAPI
public class ResourceEntityServiceTaskWholeSetPolicy extends ResourceEntityServiceTask implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public ResourceEntityServiceTaskWholeSetPolicy(ResourceRequestWholeSet owner) {
		super(owner);
		// The array length comes from satisfiedSetSize and must equal the sum of reservedCounts,
		// or the loop below overflows or leaves null slots.
		this.subtasks = new ResourceUnitEntityServiceSubtask[owner.satisfiedSetSize];
		int subtaskIndex=0;
		for (int pool = 0;  pool < owner.pools.length; ++pool) {
			Agent[] poolUnits = owner.reservedAgents[pool];
			final int count = owner.reservedCounts[pool];
			for (int a=0; a<count; a++) {
				Agent ag = poolUnits[a];
				subtasks[subtaskIndex++] = new ResourceUnitEntityServiceSubtask(this, ag);
			}
		}
		this.subtaskCount=subtasks.length;
	}
	
	/**
	 * Each subtask is registered with its unit here, not in the constructor.
	 */
	void addAllSubtasks() {
		for (ResourceUnitEntityServiceSubtask subtask:subtasks) {
			subtask.agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).addTask(subtask);
		}
	}
}
