package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * Base interface for tasks managed by a resource unit.
 * 
 */
public interface ResourceUnitTask extends ResourceTaskPrioritySettings, StatisticManager.SmartStateInfoProvider {
  
  /**
   * The type of this task.
   */
  ResourceTaskType taskType();
  
  /**
   * Tasks report no downtime descriptor unless an implementation overrides this.
   */
  @Override
  default DowntimeDescriptor getDowntimeDescriptor() {
    return null;
  }
  
  /**
   * Returns whether this task may be preempted by the given one.
   */
  boolean mayBePreemptedBy(ResourceTaskPrioritySettings other);

  /**
   * The unit that this task belongs to.
   */
  Agent unit();
  
  /**
   * Be called when this task has started being processed by a resource unit.
   */
  void onStart();
  
  /**
   * Be called when this task terminated.
   */
  void onTerminate();
  
  /**
   * Finishes this task.
   */
  void finish();
  
  /**
   * Set the unit to which this task is assigned.
   */
  void setUnit(Agent unit);

  /**
   * The state assigned to the unit during the operation of this task.
   */
  ResourceUsageState usageState();
  
  /**
   * Statistics take the unit's usage state straight from the state this task assigns.
   */
  @Override
  default ResourceUsageState getResourceUsageState() {
    return usageState();
  }
  
}
