// Stand-in for the simulation engine (host): the states of an overhead crane bridge.
package com.miremex.engine.markup;

public enum OverheadCraneBridgeState {
    IDLE, WAITING, MOVING_LOADED, MOVING_UNLOADED, MOVING_HOME, LOADING, UNLOADING, FAILED, MAINTENANCE, CUSTOM_DOWNTIME
}
