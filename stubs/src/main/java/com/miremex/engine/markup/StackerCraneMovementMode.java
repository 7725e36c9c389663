// Stand-in for the simulation engine (host): how a stacker crane's axes move.
package com.miremex.engine.markup;

public enum StackerCraneMovementMode {
    STACKER_CRANE_MOVEMENT_STEP_BY_STEP,
    STACKER_CRANE_MOVEMENT_CONCURRENT
}
