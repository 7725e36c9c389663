// Stand-in for the simulation engine (host): the states of a stacker crane (those of an overhead
// crane bridge).
package com.miremex.engine.markup.material_handling.stacker_crane;

import com.miremex.engine.markup.StorageResourceManagementUnitState;

/** The state a stacker crane reports to its system as its unit state. */
public enum StackerCraneState implements StorageResourceManagementUnitState {
    IDLE, WAITING, MOVING_LOADED, MOVING_UNLOADED, MOVING_HOME, LOADING, UNLOADING, FAILED, MAINTENANCE, CUSTOM_DOWNTIME
}
