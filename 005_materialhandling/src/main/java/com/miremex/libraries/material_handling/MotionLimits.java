/*
 * Serializable bundle of motion limits for travel distance, speed, acceleration and jerk, where
 * any limit left out is set to positive infinity so it never constrains.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

class MotionLimits implements Serializable {
    private static final long serialVersionUID = 1L;

    double maxSpeed;
    double maxAcceleration;
    double maxJerk;
    double maxDistance;

    public MotionLimits(double maxDistance, double maxSpeed, double maxAcceleration, double maxJerk) {
        this.maxDistance = maxDistance;
        this.maxAcceleration = maxAcceleration;
    	this.maxSpeed = maxSpeed;
    	this.maxJerk = maxJerk;
    }

    /**
     * The argument order differs from the four-argument form: speed is the value left out, and it
     * becomes infinite.
     */
    public MotionLimits(double maxDistance,  double maxAcceleration, double maxJerk) {
        this(maxDistance, Double.POSITIVE_INFINITY, maxAcceleration, maxJerk);
    }

    /**
     * Every limit is infinite, so nothing is bounded.
     */
    public MotionLimits() {
        this(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
}
