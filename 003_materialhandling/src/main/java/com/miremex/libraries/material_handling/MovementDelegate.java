package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;

import java.io.Serializable;

/**
 * A delegate that handles generic logic of movement, such as getting and setting speed limits,
 * current speed and position along the path.
 * <p>
 * If there is a {@link Mover Mover} attached to this delegate, then speed and position are taken from it.
 * <p>
 * Use {@link com.miremex.libraries.material_handling.MovementDelegate#fromAgent(Agent)} or
 * {@link com.miremex.libraries.material_handling.MovementDelegate#fromAgentOrNull(Agent)} to get an instance of
 * {@link MovementDelegate Movement delegate} from an {@link Agent}.
 * <p>
 * This is an internal low-level class, use at your own risk.
 */
class MovementDelegate extends ExtEntityDelegate<ExtEntity> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Limits are stored in SI units and converted on every get and set. All default to 1.
     */
    private double maxSpeed = 1.0;      // in meter per second
    private double maxAcceleration = 1.0;   // in meter per second squared
    private double maxDeceleration = 1.0;// in meter per second squared

    /**
     * Negative infinity never equals a model time, so cachedSpeed is ignored until recordSpeed is
     * first called.
     */
    private double speedTime = Double.NEGATIVE_INFINITY;
    private double cachedSpeed;

    @MireMexCustomSerialization
    private transient Mover movement;

    /**
     * NaN never equals anything, so the first updatePosition always starts the mover.
     */
    private double lastUpdateTime = Double.NaN; // time of the last position update

    /**
     * Sum of the lengths travelled by previously attached movers, in meters. markedPosition is an
     * absolute path position in meters.
     */
    private double basePosition = 0.0;
    private double markedPosition = 0.0;

    /**
     * Constructs new {@link MovementDelegate Movement delegate} bound to the specified {@link Agent}.
     */
    MovementDelegate(Agent agent) {
        super(agent);
    }

    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }

    /**
     * Returns the maximal speed of this {@link MovementDelegate movement delegate}.
     *
     * @param unit units in which the speed should be returned.
     * @return the maximal speed in the given units.
     * @see #setMaxSpeed(double, SpeedUnits)
     */
    public double getMaxSpeed(SpeedUnits unit) {
        return AgentConstants.MPS.convertTo(maxSpeed, unit);
    }

    /**
     * Sets the new maximal speed for this {@link MovementDelegate movement delegate} and notifies
     * the {@link Mover moving} object that is currently attached to it, if any.
     *
     * @param speed new speed (in the given units)
     * @param unit  units in which the {@code speed} is represented
     * @see #setMaxAcceleration(double, AccelerationUnits)
     * @see #setMaxDeceleration(double, AccelerationUnits)
     */
    public void setMaxSpeed(double speed, SpeedUnits unit) {
        double oldSpeed = maxSpeed;
        maxSpeed = unit.convertTo(speed, AgentConstants.MPS);
        if (movement != null) {
            movement.stop();
        }
    }

    /**
     * Returns the maximal acceleration of this {@link MovementDelegate movement delegate}.
     *
     * @param unit units in which the acceleration should be returned.
     * @return the maximal acceleration in the given units.
     * @see #getMaxDeceleration(AccelerationUnits)
     * @see #setMaxAcceleration(double, AccelerationUnits)
     */
    public double getMaxAcceleration(AccelerationUnits unit) {
        return AgentConstants.MPS_SQ.convertTo(maxAcceleration, unit);
    }

    /**
     * Sets the maximal acceleration for this {@link MovementDelegate movement delegate} and notifies
     * the {@link Mover moving} object that is currently attached to it, if any.
     *
     * @param acceleration new maximal acceleration that this {@link MovementDelegate movement delegate} can have
     * @param unit         units in which the {@code acceleration} is represented
     * @see #setMaxSpeed(double, SpeedUnits)
     * @see #setMaxDeceleration(double, AccelerationUnits)
     */
    public void setMaxAcceleration(double acceleration, AccelerationUnits unit) {
        maxAcceleration = unit.convertTo(acceleration, AgentConstants.MPS_SQ);
        if (movement != null) {
            movement.pause();
        }
    }

    /**
     * Returns the maximal deceleration of this {@link MovementDelegate movement delegate}.
     *
     * @param unit units in which the deceleration should be returned.
     * @return the maximal deceleration in the given units.
     * @see #getMaxAcceleration(AccelerationUnits)
     * @see #setMaxDeceleration(double, AccelerationUnits)
     */
    public double getMaxDeceleration(AccelerationUnits unit) {
        return AgentConstants.MPS_SQ.convertTo(maxDeceleration, unit);
    }

    /**
     * Sets the maximal deceleration for this {@link MovementDelegate movement delegate} and notifies
     * the {@link Mover moving} object that is currently attached to it, if any.
     *
     * @param deceleration new maximal deceleration that this {@link MovementDelegate movement delegate} can have
     * @param unit         units in which the {@code deceleration} is represented
     */
    public void setMaxDeceleration(double deceleration, AccelerationUnits unit) {
        maxDeceleration = unit.convertTo(deceleration, AgentConstants.MPS_SQ);
        if (movement != null) {
            movement.resume();
        }
    }

    /**
     * Returns true if this {@link MovementDelegate movement delegate} is moving; and
     * false otherwise.
     * <p>
     * If a {@link Mover mover} is attached, the delegate is moving when the speed of the
     * {@link Mover mover} is not zero; otherwise the {@link ExtEntity entity} decides.
     *
     * @return true if this {@link MovementDelegate movement delegate} is moving; false otherwise.
     */
    @Override
    public boolean isMoving(){
        // With a mover attached, only its speed decides. The entity's own state is ignored.
        if (movement != null) {
            if (movement.getSpeedIn(AgentConstants.MPS) != 0.0) {
                return true;
            }
            return false;
        }
        return super.isMoving();
    }

    /**
     * Returns the current speed of this {@link MovementDelegate movement delegate}.
     * If a speed was recorded at the current time, it is returned; otherwise, if there is
     * a {@link Mover mover} attached, the current speed of the {@link Mover mover} is returned,
     * else the speed of the {@link ExtEntity entity}.
     *
     * @param unit units in which speed is represented.
     * @return current speed of {@link MovementDelegate movement delegate}.
     */
    @Override
    public double getSpeed(SpeedUnits unit) {
        // The recorded speed wins only within the exact model time it was recorded at. Afterwards
        // the live speed is used.
        if (speedTime == getAgent().time()) {
            return AgentConstants.MPS.convertTo(cachedSpeed, unit);
        }
        else {
            return movement == null ? super.getSpeed(unit) : movement.getSpeedIn(unit);
        }
    }

    /**
     * Sets speed for this {@link MovementDelegate movement delegate}.
     * If there is a {@link Mover mover} attached to the same agent, then sets speed for
     * that {@link Mover mover}. Otherwise, sets speed of {@link ExtEntity entity}.
     *
     * @param speed speed for this agent.
     * @param unit  units in which speed is specified.
     */
    @Override
    public void setSpeed(double speed, SpeedUnits unit) {
        if ( movement != null ) {
            movement.setSpeed(speed, unit);
        }
        else {
            super.setSpeed(speed, unit);
        }
    }

    /**
     * Returns the current speed of this {@link MovementDelegate movement delegate}.
     *
     * @return current speed of {@link MovementDelegate movement delegate} in meters per second
     */
    public double getSpeed() {
        return getSpeed( AgentConstants.MPS );
    }

    @Override
    public void updatePosition() {
        if (movement != null) {
            double time = getAgent().time();
            // The mover is started at most once per model time. Repeated calls at the same time do
            // nothing.
            if (lastUpdateTime != time) {
                movement.start();
                lastUpdateTime = time;
            }
        }
        else {
            super.updatePosition();
        }
    }

    double getDistanceSinceMark(LengthUnits unit) {
        // Example: basePosition 10 and mover length 3 give position 13. Marking there and later
        // reaching 20 gives 7.
        return getPathPosition(unit) - AgentConstants.METER.convertTo(markedPosition, unit);
    }

    /**
     * Returns the position along the path of the object in the provided length units, measured from
     * the beginning of the path.
     *
     * @param unit units in which the distance is represented
     * @return the position of the object measured from the beginning of the path.
     */
    double getPathPosition(LengthUnits unit) {
        double meters = AgentConstants.METER.convertTo(basePosition, unit);
        if (movement != null) {
            meters += movement.getLengthIn(unit);
        }
        return meters;
    }

    /**
     * Remembers the position at the current path from which the distance will be measured
     * when calling {@link #getDistanceSinceMark(LengthUnits)}.
     */
    void markPosition() {
        markedPosition = getPathPosition(AgentConstants.METER);
    }

    /**
     * Gets {@link MovementDelegate movement delegate} from {@link Agent agent}.
     * If this {@link MovementDelegate movement delegate} has not been added to the {@link Agent agent}
     * it is automatically added.
     *
     * @param agent which movement delegate will be retrieved.
     * @return {@link MovementDelegate movement delegate}.
     */
    public static MovementDelegate fromAgent(Agent agent){
        return agent.ext(MovementDelegate.class);
    }

    /**
     * Gets {@link MovementDelegate movement delegate} from {@link Agent agent}.
     * If this {@link MovementDelegate movement delegate} has not been added to the {@link Agent agent}
     * then just returns {@code null}.
     *
     * @param agent which movement delegate will be retrieved.
     * @return {@link MovementDelegate movement delegate} if the movement delegate has been added to the agent;
     * {@code null} otherwise.
     */
    public static MovementDelegate fromAgentOrNull(Agent agent) {
        return agent.tryExt(MovementDelegate.class);
    }

    /**
     * Sets the given {@link Mover movement} for this delegate.
     * @param movement movement to be set
     */
    void setMovement(Mover movement) {
        // Re-attaching the same mover returns early so its length is not added to basePosition
        // twice.
        if (this.movement == movement) {
            return;
        }
        if (this.movement != null) {
            // The outgoing mover's length is folded into basePosition before replacement, so the
            // path position stays continuous. Passing null detaches the mover.
            basePosition += this.movement.getLengthIn(AgentConstants.METER);
        }
        this.movement = movement;
    }

    /**
     * Gets {@link Mover movement} from this delegate.
     *
     * @param <T>  type of the movement
     * @return associated movement, {@code null} if no movement is added to this delegate.
     */
    <T extends Mover> T getMovement() {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
        // result.
        return (T) movement;
    }

    void refreshSpeed() {
        // At most one refresh per model time. Without a mover the recorded speed is left
        // unchanged.
        if (speedTime == getAgent().time()) {
            return;
        }
        if (movement != null) {
            recordSpeed( movement.getSpeedIn( AgentConstants.MPS ) );
        }
    }

    /**
     * The speed is expected in meters per second, since getSpeed converts it from MPS.
     */
    void recordSpeed(double speed) {
        cachedSpeed = speed;
        speedTime = getAgent().time();
    }
}
