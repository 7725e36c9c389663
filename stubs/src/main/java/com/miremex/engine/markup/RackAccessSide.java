// Stand-in for the simulation engine (host): the side of a rack unit its cells are reached from.
package com.miremex.engine.markup;

public enum RackAccessSide {
    LEFT, RIGHT
}
