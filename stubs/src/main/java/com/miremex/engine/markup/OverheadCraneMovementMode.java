// Stand-in for the simulation engine (host): how an overhead crane's bridge, trolley and hoist move.
package com.miremex.engine.markup;

public enum OverheadCraneMovementMode {
    OVERHEAD_CRANE_MOVEMENT_STEP_BY_STEP,
    OVERHEAD_CRANE_MOVEMENT_CONCURRENT,
    OVERHEAD_CRANE_MOVEMENT_INDEPENDENT_HOIST
}
