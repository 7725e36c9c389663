package com.miremex.libraries.processmodeling;

/**
 * Kind of the units of a resource pool: static units stay where they are, moving units move to
 * the entities they serve, portable units are carried by the entities.
 */
public enum ResourceType {
    RESOURCE_STATIC,
    RESOURCE_MOVING,
    RESOURCE_PORTABLE
}
