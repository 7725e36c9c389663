/*
 * Declares the two kinds of resource unit: static and moving.
 */
package com.miremex.libraries.processmodeling;

/**
 * Kind of the units of a resource pool: static units stay where they are, moving units move to
 * the entities they serve.
 */
public enum ResourceType {
    RESOURCE_STATIC,
    RESOURCE_MOVING
}
