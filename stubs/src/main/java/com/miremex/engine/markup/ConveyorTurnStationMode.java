// Stand-in for the simulation engine (host): how a turn station sets the turn of an item.
package com.miremex.engine.markup;

public enum ConveyorTurnStationMode {
    /** By an angle. */
    TURN_STATION_MODE_ANGLE,
    /** By the orientation the item must have. */
    TURN_STATION_MODE_ORIENTATION
}
