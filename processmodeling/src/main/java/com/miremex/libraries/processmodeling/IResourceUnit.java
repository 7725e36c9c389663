/*
 * The smallest view of a unit: its pool, its busy and idle state and the entity it serves.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * A unit of a resource pool as the libraries built on the pools see it (a transporter is one):
 * its pool and whether it is free or serving an entity. {@link ExtResourceUnit} is the agent
 * extension that holds it.
 */
public interface IResourceUnit {

    ResourcePool resourcePool();

    boolean isBusy();

    boolean isIdle();

    /** The entity this unit is serving, or null. */
    Agent getServicedEntity();
}
