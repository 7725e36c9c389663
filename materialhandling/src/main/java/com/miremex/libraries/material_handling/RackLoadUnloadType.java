/*
 * With only the one constant, the blocks' loading and storing durations always come from their
 * time functions.
 */
package com.miremex.libraries.material_handling;

/**
 * What defines how long a stacker crane takes to load an agent at the input station and to unload
 * it into its cell (Store's and Retrieve's loadUnloadDefinedBy): the blocks' loading and storing
 * time functions.
 */
public enum RackLoadUnloadType {
    RACK_LOAD_UNLOAD_TYPE_TIME
}
