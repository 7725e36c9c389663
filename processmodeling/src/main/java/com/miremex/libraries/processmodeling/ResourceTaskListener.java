package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

import java.io.Serializable;

/**
 * Implementations must be serializable because this interface extends Serializable.
 */
interface ResourceTaskListener extends Serializable {
    /**
     * A listener of some resource changes for various customizations.
     * @param unit the resource unit whose task is changed
     * @param oldTask resource unit task, which was in process
     * @param newTask new resource unit task which will be processed instead of the old one
     * @param preemptionPolicy policy dedicated for resumption the old task if possible
     */
    void taskChanged(Agent unit, ResourceUnitTask oldTask, ResourceUnitTask newTask, TaskPreemptionPolicy preemptionPolicy);
}
