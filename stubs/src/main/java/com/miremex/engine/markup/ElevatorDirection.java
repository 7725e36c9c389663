// Stand-in for the simulation engine (host): which way an elevator travels.
package com.miremex.engine.markup;

public enum ElevatorDirection {
    UP, DOWN, NONE
}
