package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Contains kinematic motion information for generic speed profile solver
 *
 */
class MotionLimits implements Serializable
{
    private static final long serialVersionUID = 1L;

    public MotionLimits(double startSpeed, double minSpeed, double maxSpeed, double acceleration)
    {
        this.startSpeed = startSpeed;
        // Zero speed or acceleration means unlimited and is stored as positive infinity. minSpeed
        // is stored as given.
        this.maxSpeed = maxSpeed == 0 ? Double.POSITIVE_INFINITY : maxSpeed;
        this.minSpeed = minSpeed;
        this.maxAcceleration = acceleration == 0 ? Double.POSITIVE_INFINITY : acceleration;
    }

    public MotionLimits(double startSpeed, double maxSpeed, double maxAcceleration)
    {
        this(startSpeed, Double.POSITIVE_INFINITY, maxSpeed, maxAcceleration);
    }

    public MotionLimits()
    {
        // Every field starts at positive infinity, so speed and acceleration are unbounded.
        this(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
    /**
     * Initial actual speed for uniform profile, or an initial jerk start speed depending to extend the motion of the agent
     */
    double startSpeed;

    /**
     * Minimal speed if different from 0
     */
    double minSpeed;

    /**
     * Maximal permitted speed
     */
    double maxSpeed;

    /**
     * Maximal acceleration
     */
    double maxAcceleration;

    /**
     * Maximal deceleration, maximal jerk and maximal distance of the motion; unbounded unless set
     */
    double maxDeceleration = Double.POSITIVE_INFINITY;
    double maxJerk = Double.POSITIVE_INFINITY;
    double maxDistance = Double.POSITIVE_INFINITY;


}
