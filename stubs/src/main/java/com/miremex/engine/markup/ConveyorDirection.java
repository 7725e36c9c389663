// Stand-in for the simulation engine (host): the direction an item moves along a conveyor.
package com.miremex.engine.markup;

public enum ConveyorDirection {
    CONVEYOR_FORWARD, CONVEYOR_BACKWARD
}
