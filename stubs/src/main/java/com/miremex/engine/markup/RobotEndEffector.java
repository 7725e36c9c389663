// Stand-in for the simulation engine (host): the tool at the end of a robot arm.
package com.miremex.engine.markup;

public enum RobotEndEffector {
    ROBOT_END_EFFECTOR_GRIPPER
}
