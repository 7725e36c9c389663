package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * A unit task done for an entity (serving it, or wrapping up after it).
 */
public interface ResourceUnitEntityTask extends ResourceUnitTask {

    /** The entity the task is done for, or null. */
    Agent getEntity();
}
