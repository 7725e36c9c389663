// Stand-in for the simulation engine (host): the direction an overhead crane bridge runs along its
// runway.
package com.miremex.engine.markup;

public enum BridgeDirection {
    FORWARD, BACKWARD, NONE
}
