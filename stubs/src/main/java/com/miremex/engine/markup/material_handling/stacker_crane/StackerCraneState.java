// Stand-in for the simulation engine (host): the states of a stacker crane.
package com.miremex.engine.markup.material_handling.stacker_crane;

public enum StackerCraneState {
    IDLE
}
