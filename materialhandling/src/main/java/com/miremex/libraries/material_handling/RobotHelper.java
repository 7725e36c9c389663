/*
 * Gives a robot the points where it can grip an agent. forAgent sets the agent and returns the
 * same helper, so queries are chained onto it. Each point query works from lengthPoint, which
 * takes the agent's base point plus an offset along its rotation and expresses it relative to the
 * robot's base, subtracting the level's height from z. It then filters candidates through
 * isBlocked, which tests the robot's blocked angular sector. The agent field is transient, so
 * after deserialization it is null until forAgent runs again.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Robot;

import java.io.Serializable;

/**
 * Where the robot grips an agent: {@link #forAgent} chooses the agent, the other queries answer
 * for it, in pixels and relative to the robot's base. An agent stands on its base point, its
 * length along its rotation; gripped from the top the gripper holds it anywhere along its length,
 * from the side at the end of its length nearer to the robot.
 */
class RobotHelper implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Robot<?> markup;
    private transient Agent agent;

    RobotHelper(Robot<?> markup) {
        this.markup = markup;
    }

    RobotHelper forAgent(Agent agent) {
        this.agent = agent;
        return this;
    }

    private double toPixels(double meters) {
        // Uses the scale of the robot's own space, so the same metric length gives different pixel
        // values in spaces of different scale.
        return markup.getSpace().getScale().toPixels(meters, AgentConstants.METER);
    }

    double getAgentHeight() {
        return toPixels(agent.getHeight());
    }

    /** The agent's extent along the conveyor it lies on: its length. */
    double getAgentLength() {
        return toPixels(agent.getLength());
    }

    /** True if the agent's base point lies within the arm's reach. */
    boolean isAgentPlacementValid() {
        return Math.hypot(agent.getX() - markup.getX(), agent.getY() - markup.getY()) <= markup.getMaxArmReach();
    }

    /** The end of the agent's length nearer to the robot. */
    Point getNearestSidePoint() {
        Point front = lengthPoint(0.5);
        Point back = lengthPoint(-0.5);
        // Squared distances to the origin, which is the robot's base in these relative points; on
        // a tie the front end, at plus half a length, is chosen.
        return front.distanceSq2D(new Point()) <= back.distanceSq2D(new Point()) ? front : back;
    }

    /** The point along the agent's length nearest to its middle that lies outside the blocked zone, or null. */
    Point getTopSidePointOutsideBlockedZone() {
        // Tries offsets of 0, ±5%, ±10% up to ±50% of the length, the positive side first at each
        // step, so the middle is checked first (twice, as 0 has no sign).
        final int steps = 10;
        for (int i = 0; i <= steps; i++) {
            for (double sign : new double[]{1, -1}) {
                Point p = lengthPoint(sign * 0.5 * i / steps);
                if (!isBlocked(p)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The nearer end of the agent's length if it lies outside the blocked zone, else the other end if that does, else null. */
    Point getNearestSidePointOutsideBlockedZone() {
        Point nearest = getNearestSidePoint();
        if (!isBlocked(nearest)) {
            return nearest;
        }
        // If both ends coincide, as with a zero length, the other point is the same point and so
        // also comes back blocked.
        Point other = lengthPoint(0.5).equals(nearest) ? lengthPoint(-0.5) : lengthPoint(0.5);
        return isBlocked(other) ? null : other;
    }

    /** The point {@code fraction} of the agent's length from its base point along its rotation. */
    private Point lengthPoint(double fraction) {
        double d = fraction * toPixels(agent.getLength());
        // A robot with no level is taken to stand at height zero.
        double levelZ = markup.getLevel() == null ? 0 : markup.getLevel().getZ();
        return new Point(agent.getX() - markup.getX() + d * Math.cos(agent.getRotation()),
                agent.getY() - markup.getY() + d * Math.sin(agent.getRotation()),
                agent.getZ() - markup.getZ() - levelZ);
    }

    /** True if the direction from the base to {@code p} lies in the blocked sector (counterclockwise from its start to its end). */
    private boolean isBlocked(Point p) {
        if (!markup.isBlockedZoneEnabled()) {
            return false;
        }
        double full = 2 * Math.PI;
        double from = markup.getBlockedZoneFrom();
        // Both the sector's span and the point's bearing are reduced into [0, 2π) from the
        // sector's start, so a sector across the ±π seam works. For example, from 3 to −3 rad
        // gives a span of about 0.283, and a bearing of π gives about 0.142, which is blocked. A
        // zero span blocks nothing, and p.z plays no part.
        double span = ((markup.getBlockedZoneTo() - from) % full + full) % full;
        double angle = ((Math.atan2(p.y, p.x) - from) % full + full) % full;
        return angle < span;
    }
}
