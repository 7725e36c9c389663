package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Contains kinematic motion information for generic speed profile solver
 *
 */
class MotionLimits implements Serializable
{
    private static final long serialVersionUID = 1L;

    public MotionLimits(double maxSpeed, double maxTurnRate, double maxAcceleration, double maxDeceleration)
    {
        this.maxSpeed = maxSpeed;
        // Zero acceleration or deceleration means unlimited and is stored as positive infinity.
        // maxSpeed and maxTurnRate are stored as given.
        this.maxAcceleration = maxAcceleration == 0 ? Double.POSITIVE_INFINITY : maxAcceleration;
        this.maxTurnRate = maxTurnRate;
        this.maxDeceleration = maxDeceleration == 0 ? Double.POSITIVE_INFINITY : maxDeceleration;
    }

    public MotionLimits(double maxSpeed, double maxAcceleration, double maxDeceleration)
    {
        this(maxSpeed, Double.POSITIVE_INFINITY, maxAcceleration, maxDeceleration);
    }

    public MotionLimits()
    {
        // Every field starts at positive infinity, so speed and acceleration are unbounded.
        this(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
    /**
     * Maximal permitted speed
     */
    double maxSpeed;

    /**
     * Maximal turn rate
     */
    double maxTurnRate;

    /**
     * Maximal acceleration
     */
    double maxAcceleration;

    /**
     * Maximal deceleration
     */
    double maxDeceleration;

    /**
     * Deceleration limit, deceleration and base speed of the motion; unbounded unless set
     */
    double decelerationLimit = Double.POSITIVE_INFINITY;
    double deceleration = Double.POSITIVE_INFINITY;
    double baseSpeed = Double.POSITIVE_INFINITY;


}
