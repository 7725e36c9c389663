// Stand-in for the simulation engine (host): TaskPreemptionPolicy.
package com.miremex.engine;

public enum TaskPreemptionPolicy {
    PP_NO_PREEMPTION, PP_WAIT_FOR_ORIGINAL_RESOURCE, PP_TERMINATE_SERVING, PP_SEIZE_ANY_RESOURCE, PP_CONTINUE_WITHOUT_RESOURCE
}
