// Stand-in for the simulation engine (host): how a robot arm approaches an agent.
package com.miremex.engine.markup;

public enum RobotApproachType {
    /** The tool points down onto the agent's top face. */
    ROBOT_APPROACH_TOP_SIDE,
    /** The tool points horizontally at the agent's face nearest to the robot. */
    ROBOT_APPROACH_NEAREST_SIDE
}
