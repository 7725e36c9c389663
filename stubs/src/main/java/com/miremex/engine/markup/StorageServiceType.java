// Stand-in for the simulation engine (host): what serves a storage's cells.
package com.miremex.engine.markup;

public enum StorageServiceType {
    /** Agents are put in and taken out by transporters, resources or the blocks alone. */
    STORAGE_SERVICE_TYPE_DEFAULT,
    /** A stacker crane system serves the storage. */
    STORAGE_SERVICE_TYPE_STACKER_CRANES
}
