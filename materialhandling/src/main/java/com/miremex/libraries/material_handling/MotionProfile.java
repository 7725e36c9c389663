/*
 * Abstract base for motion along a distance. It stores start, end and cruise speeds, acceleration,
 * deceleration and a limits object. Subclasses compute position, velocity, acceleration and
 * distance at a given time, report the total duration and step the motion forward.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.io.Serializable;

/**
 * Base class for the movement profile
 */
abstract class MotionProfile implements Serializable {

    private static final long serialVersionUID = 1L;
    double distance;
    double startSpeed;
    double endSpeed;
    double acceleration;
    double cruiseSpeed;
    double deceleration;
    MotionLimits limits;

    /**
     * Arguments come in the order acceleration, cruise speed, deceleration; the limits object is
     * kept by reference and is not copied.
     */
    MotionProfile(double distance, double startSpeed, double endSpeed,
                  double acceleration, double cruiseSpeed, double deceleration, MotionLimits limits) {
        this.distance = distance;
        this.startSpeed = startSpeed;
        this.endSpeed = endSpeed;
        this.cruiseSpeed = cruiseSpeed;
        this.deceleration = deceleration;
        this.acceleration = acceleration;
        this.limits = limits;
    }

    abstract void setTargetPoint(double yaw, Point point);
    abstract Position positionAt(double time, Position p);
    abstract void advance(double timeStep);
    abstract void setCoefficients(double[] d);
    abstract double velocityAt(double time);
    abstract double accelerationAt(double time);
    abstract double distanceAt(double time);
    abstract double getDuration();

    @Deprecated
    abstract void setDuration(double duration);

    /**
     * Sets the speed limit and lowers the cruise speed to it if needed.
     **/
    void setCruiseSpeed(double v) {
        limits.maxAcceleration = v;
        // Cruise speed is only ever lowered: with cruise speed 5 and v 3 it becomes 3, and with v
        // 8 it stays 5.
        if (cruiseSpeed > v) {
            cruiseSpeed = v;
        }
    }

    /**
     * Sets the deceleration limit.
     */
    void setDeceleration(double d) {
        limits.decelerationLimit = d;
    }

    void setAcceleration(double v) {
        limits.maxDeceleration = v;
    }

}
