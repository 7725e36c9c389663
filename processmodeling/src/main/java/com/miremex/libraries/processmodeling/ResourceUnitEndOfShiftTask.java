/*
 * An end-of-shift task whose time is not counted in the usage statistics. When deleteOnStart is
 * set, starting the task removes the unit from its pool and deletes the unit agent. Terminating
 * the task hands the task and the unit's extension back to the pool.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

public class ResourceUnitEndOfShiftTask extends ResourceUnitBasicTask {
	
	private final boolean deleteOnStart; 

	private static final long serialVersionUID = 1L;
	
	public ResourceUnitEndOfShiftTask(Agent agent, double priority, boolean canBePreemted, ResourcePreemptionPolicy preemptionPolicy, boolean deleteOnStart) {
		super(agent, priority, canBePreemted, preemptionPolicy.getTaskPreemptionPolicy());
		this.deleteOnStart = deleteOnStart;
	}

	@Override
	public ResourceTaskType taskType() {
		return ResourceTaskType.TASK_END_OF_SHIFT;
	}

	@Override
	public void onStart() {
		if (deleteOnStart) {
			AbstractResourceUnitExtension representative = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
			ResourcePool pool = representative.resourcePool();
			// The unit leaves its pool before it deletes itself.
			pool.removeUnit(unit);
			unit.deleteSelf();
		}
	}

	@Override
	public void onTerminate() {
		AbstractResourceUnitExtension representative = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
		ResourcePool pool = representative.resourcePool();
		pool.onEndOfShiftTaskTerminated(this, representative);
	}

	@Override
	public ResourceUsageState usageState() {
		return ResourceUsageState.USAGE_NOT_COUNTED;
	}

}
