package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.io.Serializable;

/**
 * Base for a motion segment: a start position and speed, acceleration, jerk, duration and limit,
 * with shared limits held in profile.
 */
abstract class MotionState implements Serializable {
    private static final long serialVersionUID = 1L;

    double startPosition;
    double startSpeed;
    double acceleration;
    double duration;
    double limit;
    double jerk;
    MotionLimits profile;

    MotionState(double startPosition, double startSpeed, double acceleration, double duration, double limit, double jerk, MotionLimits profile) {
        this.startPosition = startPosition;
        this.startSpeed = startSpeed;
        this.acceleration = acceleration;
        this.limit = limit;
        this.jerk = jerk;
        this.duration = duration;
        this.profile = profile;
    }

    abstract void placeAt(double elapsed, Point point);

    abstract Position positionAt(double elapsed, Position point);

    abstract void advance(double elapsed);

    abstract void setParameters(double[] values);

    abstract double speedAt(double elapsed);

    abstract double accelerationAt(double elapsed);

    abstract double timeAt(double distance);

    abstract double totalLength();

    @Deprecated
    abstract void adjustLimit(double elapsed);

    /**
     * This writes into the profile object, so every state holding the same profile sees the
     * change.
     */
    void setDuration(double duration) {
        profile.maxDistance = duration;
        // Keeps limit no larger than the new value; a smaller limit is left as it is.
        if (limit > duration) {
            limit = duration;
        }
    }

    void setAcceleration(double acceleration) {
        profile.maxJerk = acceleration;
    }

    void setStartSpeed(double speed) {
        profile.maxDeceleration = speed;
    }
}
