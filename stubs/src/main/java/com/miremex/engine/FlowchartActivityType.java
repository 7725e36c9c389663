// Stand-in for the simulation engine (host): FlowchartActivityType.
package com.miremex.engine;

public enum FlowchartActivityType {
    NONE, WAIT, MOVE
}
