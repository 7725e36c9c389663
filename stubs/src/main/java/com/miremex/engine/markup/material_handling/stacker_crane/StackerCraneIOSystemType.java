// Stand-in for the simulation engine (host): what an input/output station of a stacker crane system is.
package com.miremex.engine.markup.material_handling.stacker_crane;

public enum StackerCraneIOSystemType {
    POINT_NODE, CONVEYOR
}
