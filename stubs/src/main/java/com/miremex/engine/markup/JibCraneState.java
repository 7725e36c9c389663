// Stand-in for the simulation engine (host): the states of a jib crane.
package com.miremex.engine.markup;

public enum JibCraneState {
    IDLE, WAITING, MOVING_LOADED, MOVING_UNLOADED, MOVING_HOME, LOADING, UNLOADING, FAILED, MAINTENANCE, CUSTOM_DOWNTIME
}
