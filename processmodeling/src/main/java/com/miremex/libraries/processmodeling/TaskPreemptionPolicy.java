package com.miremex.libraries.processmodeling;

/**
 * Chooses what happens to a lower priority Task being served when its Resource is taken away.
 */
public enum TaskPreemptionPolicy {
    /**
     * Do not stop servicing low priority Task.
     */
    PP_NO_PREEMPTION,

    /**
     * Stop servicing Task.
     */
    PP_TERMINATE_SERVING,

    /**
     * Servicing Task continues without the Resource.
     */
    PP_CONTINUE_WITHOUT_RESOURCE,

    /**
     * Stop servicing Task, seize another Resource to continue its servicing.
     */
    PP_SEIZE_ANY_RESOURCE,

    /**
     * Stop servicing Task, wait till original Resources can serve it again.
     */
    PP_WAIT_FOR_ORIGINAL_RESOURCE;
}
