// Stand-in for the simulation engine (host): the direction a stacker crane runs along its rail.
package com.miremex.engine.markup.material_handling.stacker_crane;

public enum StackerCraneDirection {
    FORWARD, BACKWARD, NONE
}
