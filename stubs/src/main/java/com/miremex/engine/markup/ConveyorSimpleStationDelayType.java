// Stand-in for the simulation engine (host): how a simple conveyor station's processing ends.
package com.miremex.engine.markup;

public enum ConveyorSimpleStationDelayType {
    /** After the process time. */
    CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT,
    /** When the station's process is stopped. */
    CONVEYOR_SIMPLE_STATION_DELAY_TYPE_UNTIL_STOP
}
