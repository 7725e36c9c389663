/*
 * The agent extension that makes an agent a unit of a resource pool. Through it the unit reports
 * its pool and type, whether it is busy or idle, the entity it serves, and its current task. It
 * also gives time statistics per downtime kind and usage state, failure metrics, utilization, and
 * a home location or position. Methods marked as internal expose the current task, pending entity
 * service subtasks, the individual task queue and the no-preemption flag.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.INode;

import java.io.Serializable;
import java.util.function.Predicate;

public interface ResourceUnitExtension
		extends
			AgentExtension, ExtEntity, ExtResourceUnit, ResourceUnitTaskHandler.IMaintenanceableProxy,
				StatisticManager.StatisticController<ResourceState, ResourceUnitTask>,
			Serializable {
	
	ResourcePool resourcePool();
	
	default ResourceType getResourceType() {
		// The type is not stored on the unit. It is read from the pool on each call.
		return resourcePool().type;
	}
	
	/**
	 * Checks if the unit is performing a task.
	 *
	 */
	boolean isBusy();

	/**
	 * Checks if the unit is not performing a task.
	 *
	 */
	boolean isIdle();
	
	Agent getServicedEntity();
	
	void setAttached(Agent entity);
	/**
	 * This overload also takes the task on whose behalf the unit is attached.
	 */
	void setAttached(Agent entity, ResourceUnitTask task);
	
	/**
	 * Returns a task that satisfies the given test.
	 */
	ResourceUnitTask findTask(Predicate<ResourceUnitTask> test);
	
	double totalDowntime();
	
	double totalRepairTime();
	
	double totalMaintenanceTime();
	
	double totalBreaksTime();
	
	double totalCustomTasksTime();
	
	double totalDowntime(TimeUnits timeUnits);
	
	double totalRepairTime(TimeUnits timeUnits);
	
	double totalMaintenanceTime(TimeUnits timeUnits);
	
	double totalBreaksTime(TimeUnits timeUnits);
	
	double totalCustomTasksTime(TimeUnits timeUnits);
	
	double timeInState(ResourceUsageState resourceUsageState);
	
	/**
	 * Mean time to repair and mean time between failures, over all failure downtimes or for one.
	 */
	double mttr();
	
	/**
	 * Overloads that take TimeUnits give the same quantity in the given units.
	 */
	double mttr(TimeUnits timeUnits);
	
	/**
	 * These overloads restrict the metric to a single failure downtime.
	 */
	double mttr(Downtime downtime);
	
	double mttr(Downtime downtime, TimeUnits timeUnits);
	
	double mtbf();
	
	double mtbf(TimeUnits timeUnits);
	
	double mtbf(Downtime downtime);
	
	double mtbf(Downtime downtime, TimeUnits timeUnits);
	
	double timeInState(ResourceUsageState resourceUsageState, TimeUnits timeUnits);
	
	double getUtilization();
	
	public void resetStats();
	
	ResourceTaskType currentTaskType();
	
	void setHomeLocation(INode home);

	INode getHomeLocation();
	
	void setHomePosition(double x, double y);
	
	void setHomePosition(double x, double y, double z);

	double getHomeX();
	
	double getHomeY();
	
	double getHomeZ();
	
	double getHomeRotation();

	@MireMexInternalAPI
	double currentTaskStartTime();
	
	@MireMexInternalAPI
	void setCannotBePreempted(boolean value);
	
	@MireMexInternalAPI
	boolean cannotBePreempted();
	
	@MireMexInternalAPI
	ResourceUnitTask currentTaskInternal();
	
	@MireMexInternalAPI
	ResourceUnitEntityServiceSubtask pendingAgentTask();
	
	/**
	 * Returns the pending entity service subtask for the given agent.
	 */
	@MireMexInternalAPI
	ResourceUnitEntityServiceSubtask pendingAgentTask(Agent agent);

	@MireMexInternalAPI
	void addToIndividualQueue(ResourceUnitTask task); 

	@MireMexInternalAPI
	boolean canSwitchToTask(ResourceUnitTask task);

}
