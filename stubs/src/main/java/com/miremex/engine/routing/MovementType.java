// Stand-in for the simulation engine (host): MovementType.
package com.miremex.engine.routing;

public enum MovementType {
    MOVE_SPEED, MOVE_TRIP_TIME, PLAIN, PATH, PORT
}
