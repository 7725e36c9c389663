// Stand-in for the simulation engine (host): what a traffic light shows to a stop line.
package com.miremex.engine.markup;

public enum TrafficLightSignal {
    SIGNAL_NONE, SIGNAL_RED, SIGNAL_YELLOW, SIGNAL_GREEN
}
