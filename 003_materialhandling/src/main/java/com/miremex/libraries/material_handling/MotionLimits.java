/*
 * Holds four motion limits: maximum length, speed, acceleration and deceleration. Any limit a
 * shorter constructor does not take is set to positive infinity, meaning no bound.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

class MotionLimits implements Serializable {
    private static final long serialVersionUID = 1L;
    double maxLength;
    double maxAcceleration;
    double maxDeceleration;
    double maxSpeed;

    /**
     * Parameters come in the order speed, distance, acceleration, deceleration, which differs from
     * the field order.
     */
    public MotionLimits(
            double maxLinearSpeed,
            double maxDistance,
            double maxLinearAcceleration,
            double maxLinearDeceleration
    ) {
        this.maxSpeed = maxLinearSpeed;
        this.maxAcceleration = maxLinearAcceleration;
        this.maxLength = maxDistance;
        this.maxDeceleration = maxLinearDeceleration;
    }

    public MotionLimits(
            double maxLinearSpeed,
            double maxLinearAcceleration,
            double maxLinearDeceleration
    ){
        this(maxLinearSpeed, Double.POSITIVE_INFINITY,
                maxLinearAcceleration, maxLinearDeceleration);
    }

    public MotionLimits() {
        this(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
}
