// Stand-in for the simulation engine (host): the order in which a lift serves the agents waiting for it.
package com.miremex.engine.markup;

public enum LiftSelectionMode {
    LIFT_SELECTION_MODE_FIFO,
    LIFT_SELECTION_MODE_PRIORITY,
    LIFT_SELECTION_MODE_COMPARISON
}
