/*
 * Represents the wrap-up a resource unit performs after a Release block frees it. The constructor
 * stores the release block, the finished service subtask and the usage state to report, and passes
 * timing and preemption settings to the base task. Start and termination are reported back to the
 * release block, and the served entity is read from the subtask.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

/**
 * Wrap-up task performed by a resource unit after it is released by a Release block.
 *
 */
public class ResourceUnitWrapUpTask extends ResourceUnitBasicTask implements ResourceUnitEntityTask {
  private final Release release;
  private final ResourceUnitEntityServiceSubtask serviceSubtask;
  private final ResourceUsageState usage;

  private static final long serialVersionUID = 1L;
  
  public ResourceUnitWrapUpTask(Release release,
                                Agent unit,
                                double time,
                                boolean preemptible,
                                ResourcePreemptionPolicy preemptionPolicy,
                                ResourceUnitEntityServiceSubtask serviceSubtask,
                                ResourceUsageState usage) {
    super(unit, time, preemptible, preemptionPolicy.getTaskPreemptionPolicy());

    this.release = release;
    this.serviceSubtask = serviceSubtask;
    this.usage = usage;
  }
  
  @MireMexInternalAPI
  public Release getReleaseBlock() {
    return release;
  }
  
  /**
   * Never preempts its own service subtask; otherwise the base preemptible setting decides.
   */
  @Override
  public boolean mayPreempt(ResourceTaskPrioritySettings other) {
    return mayPreempt() &&
           other != serviceSubtask;
  }

  @Override
  public ResourceTaskType taskType() {
    return ResourceTaskType.TASK_WRAP_UP;
  }

  @Override
  public ResourceUsageState usageState() {
    return usage;
  }

  // callbacks

  @Override
  public void onStart() {
    release.onWrapUpStart(this); 
  }

  @Override
  public void onTerminate() {
    release.onWrapUpTerminate(this);
  }

  @Override
  public Agent getEntity() {
    // Null when the wrap-up has no service subtask.
    return serviceSubtask != null ? serviceSubtask.getEntity(): null;
  }

  @Override
  public String toString() {
    return super.toString() + ":" + release.getFullName();
  }

}
