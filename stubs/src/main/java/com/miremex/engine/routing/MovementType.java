// Stand-in for the simulation engine (host): MovementType.
package com.miremex.engine.routing;

public enum MovementType {
    PLAIN, PATH, PORT
}
