package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.io.Serializable;

/**
 * Shared state for a motion along a route. Offsets, speeds and limits are read and updated by the
 * subclass.
 */
abstract class MotionBase implements Serializable
{
    private static final long serialVersionUID = 1L;

    double startOffset;
    double endOffset;
    double maxSpeed;
    double currentSpeed;
    double totalTime;
    double maxAcceleration;

    MotionLimits limits;

    /**
     * All arguments are doubles, and their order differs from the field order below; check call
     * sites when changing it.
     */
    MotionBase(double startOffset, double endOffset, double maxSpeed, double currentSpeed, double totalTime, double maxAcceleration, MotionLimits limits)
    {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.maxSpeed = maxSpeed;
        this.totalTime = totalTime;
        this.maxAcceleration = maxAcceleration;
        this.currentSpeed = currentSpeed;
        this.limits = limits;
    }

    /**
     * Calculates and sets position along the route for the specified time
     *
     * @param time
     * @param from
     */
    abstract void placeAt(double time, Point from);

    /**
     * Calculates position along the route from a static position and returns a new position without updating
     *
     * @param time
     * @param from
     * @return
     */
    abstract Position positionAt(double time, Position from);

    /**
     * Moves agent to the route position for the specified time
     *
     * @param time
     */
    abstract void moveTo(double time);

    /**
     * Updates motion according to new parameters. Should be called on each external parameter change
     */
    abstract void update();

    /**
     * Stops motion
     */
    abstract void stop();

    /**
     * Sets speed profile for the motion
     *
     * @param profile
     */
    abstract void setProfile(double[] profile);

    /**
     * Returns time when the specified distance on the route is reached
     *
     * @param distance
     * @return
     */
    abstract double getTimeAt(double distance);

    /**
     * Returns distance traveled at specified time
     *
     * @param time
     * @return
     */
    abstract double getDistanceAt(double time);

    /**
     * Returns current speed at specified time
     *
     * @param time
     * @return
     */
    abstract double getSpeedAt(double time);

    /**
     * Returns current acceleration at specified time
     *
     * @param time
     * @return
     */
    abstract double getAccelerationAt(double time);

    /**
     * Returns position of the object at specified time.
     *
     * @param time
     * @return
     */
    abstract double getPositionAt(double time);

    /**
     * Returns position of the specified offset at specified time.
     *
     * @param time
     * @param offset
     * @return
     */
    abstract Position positionAtOffset(double time, double offset);

    /**
     * Sets total agent movement duration.
     * @param duration
     */
    abstract void setDuration(double duration);

    /**
     * Sets total agent movement duration in a legacy mode.
     * @param duration
     */
    @Deprecated
    abstract void setLegacyDuration(double duration);

    /**
     * Sets total start speed limit.
     *
     * @param v
     */
    void setTotalTime(double v)
    {
        limits.maxSpeed = v;
        if (totalTime > v)
            totalTime = v;
    }

    /**
     * Sets speed  limit.
     *
     * @param v
     */
    void setMaxSpeed(double v)
    {
        limits.maxAcceleration = v == 0 ? Double.POSITIVE_INFINITY : v;
    }

    /**
     * Sets acceleration limit.
     *
     * @param v
     */
    void setMaxAcceleration(double v)
    {
        limits.maxDeceleration = v == 0 ?  Double.POSITIVE_INFINITY : v;
    }

    /**
     * Sets current speed used in the simulation.
     *
     * @param v
     */
    void setCurrentSpeed(double v)
    {
        // Sets the field only; no limit is applied here.
        currentSpeed = v;
    }


}
