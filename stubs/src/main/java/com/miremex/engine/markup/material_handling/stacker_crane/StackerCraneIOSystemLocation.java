// Stand-in for the simulation engine (host): where an input/output station stands at an aisle.
package com.miremex.engine.markup.material_handling.stacker_crane;

public enum StackerCraneIOSystemLocation {
    FRONT_LEFT, FRONT_RIGHT, BACK_LEFT, BACK_RIGHT
}
