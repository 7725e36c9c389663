// Stand-in for the simulation engine (host): how a jib crane's boom, trolley and hook move.
package com.miremex.engine.markup;

public enum JibCraneMovementMode {
    JIB_CRANE_MOVEMENT_STEP_BY_STEP,
    JIB_CRANE_MOVEMENT_CONCURRENT
}
