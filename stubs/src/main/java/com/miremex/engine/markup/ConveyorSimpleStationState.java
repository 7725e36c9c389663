// Stand-in for the simulation engine (host): the states of a simple conveyor station.
package com.miremex.engine.markup;

public enum ConveyorSimpleStationState {
    IDLE, PROCESSING, WAITING_FOR_RESOURCES, FAILED
}
