// Stand-in for the simulation engine (host): what a robot is doing.
package com.miremex.engine.markup;

public enum RobotState {
    IDLE,
    MOVING_TO_AGENT,
    TRANSPORTING,
    PROCESSING,
    MOVING_HOME
}
