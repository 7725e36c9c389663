// Stand-in for the simulation engine (host): PathMovementDirection.
package com.miremex.engine.routing;

public enum PathMovementDirection {
    FORWARD, BACKWARD
}
