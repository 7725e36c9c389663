package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;

import java.io.Serializable;

/**
 * Class to store moving entities extended data.
 *
 */
class MovingEntityDelegate extends ExtEntityDelegate<ExtEntity> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Base speed of the agent.
     */
    private double baseSpeed = 1;
    /**
     * Agent's acceleration.
     */
    private double acceleration = 1;
    /**
     * Agent's deceleration.
     */
    private double deceleration = 1;
    /**
     * Time when the speed was last evaluated.
     */
    private double speedTime = Double.NEGATIVE_INFINITY;
    /**
     * The last evaluated agent's speed.
     */
    private double cachedSpeed;
    /**
     * Last known movement controller.
     */
    @MireMexCustomSerialization
    private transient TransporterMovementController motion;
    /**
     * Time of last motion update of agent.
     */
    private double lastUpdateTime = Double.NaN;

    MovingEntityDelegate(Agent agent) {
        super(agent);
    }

    @Override
    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }

    /**
     * Speed, acceleration and deceleration are stored in m/s and m/s²; getters and setters convert
     * at the boundary, so the fields never hold caller units.
     */
    public double getBaseSpeed(SpeedUnits units) {
        return AgentConstants.MPS.convertTo(baseSpeed, units);
    }

    public void setBaseSpeed(double speed, SpeedUnits units) {
        double oldBaseSpeed = baseSpeed;
        baseSpeed = units.convertTo(speed, AgentConstants.MPS);
        if (motion != null) {
            motion.onArrival();
        }
    }

    public double getAcceleration(AccelerationUnits units) {
        return AgentConstants.MPS_SQ.convertTo(acceleration, units);
    }

    public void setAcceleration(double acceleration, AccelerationUnits units) {
        this.acceleration = units.convertTo(acceleration, AgentConstants.MPS_SQ);
        if (motion != null) {
            motion.onMovementStop();
        }
    }

    public double getDeceleration(AccelerationUnits units) {
        return AgentConstants.MPS_SQ.convertTo(deceleration, units);
    }

    public void setDeceleration(double deceleration, AccelerationUnits units) {
        this.deceleration = units.convertTo(deceleration, AgentConstants.MPS_SQ);
        if (motion != null) {
            motion.onTargetReached();
        }
    }

    /**
     * A controller's speed decides: any non-zero value, negative included, counts as moving.
     * Without a controller the engine's own answer is used.
     */
    @Override
    public boolean isMoving() {
        if (motion != null) {

            // check speed
            double speed = motion.getSpeed(AgentConstants.MPS);
            if (speed == 0) {
                return false;
            }

            return true;
        }

        return super.isMoving();
    }

    @Override
    public double getSpeed(SpeedUnits units) {
        // The cache is valid only for the exact model time it was stamped with. speedTime starts
        // at negative infinity, so nothing matches before the first setCachedSpeed.
        if (speedTime == getAgent().time()) {
            // cachedSpeed is kept in m/s and converted on read.
            return AgentConstants.MPS.convertTo(cachedSpeed, units);
        }

        // With no cached value for this time, the current controller is asked, or the engine if
        // there is none.
        return motion == null ? super.getSpeed(units) : motion.getSpeed(units);
    }

    @Override
    public void setSpeed(double speed, SpeedUnits units) {
        // With a controller attached, the speed goes to it rather than to the engine's default
        // movement.
        if (motion != null) {
            motion.setSpeed(speed, units);
        }
        else {
            super.setSpeed(speed, units);
        }
    }

    public double getSpeed() {
        return getSpeed(AgentConstants.MPS);
    }

    @Override
    public void updatePosition() {
        if (motion != null) {
            final double time = getAgent().time();
            // Runs the controller update at most once per model time. lastUpdateTime starts as
            // NaN, and NaN equals nothing, so the first call always runs.
            if (lastUpdateTime != time) {
                motion.onMovementStart();
                lastUpdateTime = time;
            }
        }
        else {
            super.updatePosition();
        }
    }

    /** When the agent's position was last brought up to date, in seconds (NaN before the first time). */
    double getLastMoveTime() {
        return getAgent().toTimeUnits(lastUpdateTime, TimeUnits.SECOND);
    }

    /**
     * Returns position of agent relative to last reference point. See also {@link #resetPositionBase()}.
     *
     * @see #resetPositionBase()
     * @return position of agent relative to last reference point
     */
    double getRelativePosition(LengthUnits units) {
        // Example: distanceBase 10 m, current controller distance 3 m, positionBase 8 m gives 13 -
        // 8 = 5 m.
        return getAbsolutePosition(units) - AgentConstants.METER.convertTo(positionBase, units);
    }

    /**
     * Returns absolute position of agent: the distance travelled with previous movement controllers plus the
     * distance of the current one. See also {@link #setMotion} and {@link #resetPositionBase()}.
     *
     * @see #resetPositionBase()
     * @see #setMotion(TransporterMovementController)
     * @return absolute position of agent
     */
    double getAbsolutePosition(LengthUnits units) {
        // distanceBase holds the metres from all earlier controllers, so the position stays
        // continuous across controller changes.
        double absPos = AgentConstants.METER.convertTo(distanceBase, units);
        if (motion != null) {
            absPos += motion.getDistance(units);
        }

        return absPos;
    }

    /**
     * Saves current agent's absolute position to reference point.
     *
     * @see #getAbsolutePosition(LengthUnits)
     * @see #getRelativePosition(LengthUnits)
     */
    void resetPositionBase() {
        // Stored in metres to match distanceBase.
        positionBase = getAbsolutePosition(AgentConstants.METER);
    }

    /**
     * Return delegate for given agent.
     *
     * @param agent agent
     * @return delegate
     */
    public static MovingEntityDelegate getDelegate(Agent agent) {
        return agent.ext(MovingEntityDelegate.class);
    }

    /**
     * Return delegate for given agent, if available.
     *
     * @param agent agent
     * @return delegate or null
     */
    public static MovingEntityDelegate findDelegate(Agent agent) {
        // Unlike getDelegate, this may return null when the agent has no such extension.
        return agent.tryExt(MovingEntityDelegate.class);
    }

    /**
     * Changes movement controller.
     *
     * @param motion new movement controller
     */
    void setMotion(TransporterMovementController motion) {
        // Re-setting the same controller must not add its distance to distanceBase a second time.
        if (this.motion == motion) {
            return;
        }

        if (this.motion != null) {
            // The outgoing controller's distance is folded in before it is dropped. Passing null
            // detaches the controller and keeps the total.
            distanceBase += this.motion.getDistance(AgentConstants.METER);
        }

        this.motion = motion;
    }

    /**
     * Returns current movement controller.
     *
     * @return current movement controller
     */
    @SuppressWarnings("unchecked")
    <T extends TransporterMovementController> T getMotion() {
        // Unchecked: the caller picks T, and a mismatch fails only where the result is used.
        return (T) motion;
    }

    /**
     * Refresh current speed.
     */
    void refreshSpeed() {
        final double time = getAgent().time();
        // Refreshes at most once per model time. With no controller the old cache is kept and
        // stays stale.
        if (speedTime == time) {
            return;
        }

        if (motion != null) {
            setCachedSpeed(motion.getSpeed(AgentConstants.MPS));
        }
    }

    /**
     * Update cached speed value.
     *
     * @param speed new speed value
     */
    void setCachedSpeed(double speed) {
        cachedSpeed = speed;
        // The value must be in m/s, since getSpeed converts it from MPS.
        speedTime = getAgent().time();
    }

    /**
     * Absolute position saved as the current reference point.
     */
    private double positionBase = 0;
    /**
     * Distance travelled with previous movement controllers.
     */
    private double distanceBase = 0;
}
