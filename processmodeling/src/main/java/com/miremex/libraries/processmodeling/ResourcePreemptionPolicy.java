/*
 * Maps each resource-level preemption choice to the task-level policy it applies; terminating maps
 * to terminating the serving task.
 */
package com.miremex.libraries.processmodeling;

public enum ResourcePreemptionPolicy {
	PP_NO_PREEMPTION(TaskPreemptionPolicy.PP_NO_PREEMPTION),
	PP_TERMINATE(TaskPreemptionPolicy.PP_TERMINATE_SERVING);


	private final TaskPreemptionPolicy taskPolicy; 
	ResourcePreemptionPolicy(TaskPreemptionPolicy t) {
		taskPolicy = t;
	}
	
	public TaskPreemptionPolicy getTaskPreemptionPolicy() {
		return taskPolicy;
	}
}
