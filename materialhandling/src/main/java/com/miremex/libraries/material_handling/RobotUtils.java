/*
 * Static helpers only, with a private constructor, so the class is never instantiated. Both model
 * factories build from the markup's link lengths and then apply the same base limit, so a
 * kinematics model and a motion model of one robot agree on the base's allowed range.
 * presetJointAngles writes the tool joint of a given model directly rather than solving for it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Robot;
import com.miremex.engine.markup.RobotApproachType;

/**
 * Helpers of the robot controller: the kinematic models of a robot's arm, made from its markup's
 * links (the base turning only outside its blocked zone), the direction the tool points in to
 * reach a point, the tool's turn before the arm sets off for an agent, and the point of a node
 * where the robot works. Points are relative to the robot's base unless said otherwise.
 */
final class RobotUtils {
    private RobotUtils() {
    }

    static RobotKinematics createKinematics(Robot<?> robot) {
        RobotKinematics kinematics = new RobotKinematics(robot.getLinkLengths());
        limitBase(robot, kinematics);
        return kinematics;
    }

    static RobotMotion createMotion(Robot<?> robot, RobotController_xjal controller) {
        RobotMotion motion = new RobotMotion(robot.getLinkLengths(), controller);
        // limitBase accepts the motion because RobotMotion is a RobotKinematics.
        limitBase(robot, motion);
        return motion;
    }

    /** The base turns from the end of the blocked sector counterclockwise round to its start. */
    private static void limitBase(Robot<?> robot, RobotKinematics kinematics) {
        if (robot.isBlockedZoneEnabled()) {
            // The loop raises the upper bound by full turns until it exceeds the lower one. For
            // example, a zone blocked from 1 to 2 rad gives limits 2 to 1 + 2π ≈ 7.28.
            double from = robot.getBlockedZoneTo();
            double to = robot.getBlockedZoneFrom();
            while (to <= from) {
                to += 2 * Math.PI;
            }
            // Index 0 is the base joint; with the zone disabled no limit is set at all.
            kinematics.setLimits(0, from, to);
        }
    }

    /**
     * The direction the tool points in at {@code point}: straight down onto an agent's top side, or
     * horizontally away from the base onto its nearest side.
     */
    static Point getApproachTarget(Point point, RobotApproachType approachType) {
        if (approachType == RobotApproachType.ROBOT_APPROACH_NEAREST_SIDE) {
            double r = Math.hypot(point.x, point.y);
            // A point on the base's vertical axis has no horizontal direction, so the direction
            // falls back to +x.
            return r < 1e-9 ? new Point(1, 0, 0) : new Point(point.x / r, point.y / r, 0);
        }
        // Every other approach type points straight down.
        return new Point(0, 0, -1);
    }

    /**
     * Before the arm sets off for {@code agent}: from the top, the tool is turned so that, once the
     * base faces the agent, the gripper lies along the agent (with the tool pointing down its
     * heading is the base's turn plus the tool's); from the side, it is not turned (the grip
     * aligns it).
     */
    static void presetJointAngles(Robot<?> robot, RobotKinematics kinematics, Agent agent, RobotApproachType approachType) {
        if (approachType == RobotApproachType.ROBOT_APPROACH_TOP_SIDE) {
            // base is the bearing the base will face. For example, an agent rotated 1.2 rad at
            // bearing 0.5 gives a tool turn of 0.7, wrapped into joint 5's limits.
            double base = Math.atan2(agent.getY() - robot.getY(), agent.getX() - robot.getX());
            kinematics.setJointAngle6(kinematics.wrapIntoLimits(agent.getRotation() - base, 5));
        } else {
            kinematics.setJointAngle6(0);
        }
    }

    /** The centre of {@code node} in the coordinates of its space (its level's height added). */
    static Point getNodePoint(Node node, RobotController_xjal controller, Agent agent) {
        Position point = node.getPosition(0, 1, null);
        if (node.getLevel() != null) {
            // The Position is adjusted in place and only then copied into a new Point.
            point.z += node.getLevel().getZ();
        }
        return new Point(point);
    }
}
