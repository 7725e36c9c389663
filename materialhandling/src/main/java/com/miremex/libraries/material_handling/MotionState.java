package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.io.Serializable;

/**
 * Base for a kinematic state: position x and y, heading, speed and turn rate at a time, with shared
 * limits held in profile.
 */
abstract class MotionState implements Serializable {
    private static final long serialVersionUID = 1L;

    double time;
    double x;
    double y;
    double heading;
    double speed;
    double turnRate;
    MotionLimits profile;

    MotionState(double time, double x, double y, double heading, double speed, double turnRate, MotionLimits profile) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.turnRate = turnRate;
        this.heading = heading;
        this.profile = profile;
    }

    abstract void placeAt(double elapsed, Point point);

    abstract Position positionAt(double elapsed, Position point);

    abstract void advance(double elapsed);

    abstract void setParameters(double[] values);

    abstract double velocityXAt(double elapsed);

    abstract double velocityYAt(double elapsed);

    abstract double speedAt(double elapsed);

    abstract double totalLength();

    @Deprecated
    abstract void setSpeed(double speed);

    /**
     * This writes into the profile object, so every state holding the same profile sees the
     * change.
     */
    void setBaseSpeed(double baseSpeed) {
        profile.maxSpeed = baseSpeed;
        // Keeps speed no larger than the new value; a smaller speed is left as it is.
        if (speed > baseSpeed) {
            speed = baseSpeed;
        }
    }

    void setDeceleration(double deceleration) {
        profile.maxDeceleration = deceleration;
    }

    void setMaxAcceleration(double maxAcceleration) {
        profile.maxAcceleration = maxAcceleration;
    }
}
