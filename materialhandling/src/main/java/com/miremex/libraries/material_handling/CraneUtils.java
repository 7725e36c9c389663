/*
 * Holds the shared crane helpers: unit conversion of points, listener wrappers, motion-segment
 * arithmetic, the task and request objects a crane controller queues, priority ordering, and a
 * runner for planned shuttle motions. A finished request reaches its listener through notifyDone,
 * and the wrappers first hand it to the agent's current MoveByCrane block. computeMotion turns the
 * remaining distance and speed limits into one MotionParams segment, and that result comes back as
 * oldParams for the next call. SynchronousMovement builds a path, plans motions and starts the
 * first one, then moves on each time a shuttle reports that it is done.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.JibCrane;
import com.miremex.engine.markup.JibCraneMovementMode;
import com.miremex.engine.markup.OverheadCraneMovementMode;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneMovementMode;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.routing.RouteData;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleSupplier;

/**
 * This class contains utils for crane model
 */
class CraneUtils {

    /**
     * Converts each coordinate from meters to the owner's length units and returns a new object,
     * so the input point is never changed.
     */
    static Point toLengthPoint(Point point, Agent owner) {
        double x = owner.toLengthUnits(point.x, AgentConstants.METER);
        double y = owner.toLengthUnits(point.y, AgentConstants.METER);
        double z = owner.toLengthUnits(point.z, AgentConstants.METER);
        Point res;
        // A Position input yields a Position, built from the input, so a caller that casts the
        // result back keeps working; the coordinates are overwritten just after.
        if (point instanceof Position) {
            res = new Position(point);
        }
        else {
            res = new Point();
        }
        res.setLocation(x, y, z);
        return res;
    }

    /**
     * The returned listener first tells the agent's current block, if it is a MoveByCrane, that
     * the crane request is done, then forwards to the given listener. A null listener is allowed
     * and skipped.
     */
    static ICraneRequestDoneListener wrapListener(Agent agent, ICraneRequestDoneListener listener) {
        return (request) -> {
            FlowchartBlock blk = agent.currentBlock();
            if (blk instanceof MoveByCrane) {
                ((MoveByCrane) blk).onCraneRequestDone(agent);
            }
            if (listener != null)
                listener.notifyRequestDone(request);
        };
    }


    /**
     * One motion segment: starting position, velocity and acceleration, and how long they hold;
     * timeLeft may be positive infinity, meaning the segment holds until something replans it.
     */
    static final class MotionParams implements Serializable {
        private static final long serialVersionUID = 1L;
        final double position;
        final double velocity;
        final double acceleration;
        final double timeLeft;
        /**
         * Not final; computeMotion reads it from oldParams only in its branch for infinite
         * acceleration.
         */
        boolean endsAtStop;

        public MotionParams(Crane crane, double vPosition, double vVelocity,
                double vAcceleration, double vTimeLeft) {
            this(crane, vPosition, vVelocity, vAcceleration, vTimeLeft, false);
        }

        public MotionParams(Crane crane, double vPosition, double vVelocity,
                double vAcceleration, double vTimeLeft, boolean endsAtStop) {
            // Infinite or NaN acceleration and NaN time are reported through crane.error, while an
            // infinite timeLeft is accepted.
            if (!Utilities.isFinite(vAcceleration) || Double.isNaN(vTimeLeft)) {
                crane.error("Unsupported value for motion parameters");
            }
            position = vPosition;
            velocity = vVelocity;
            acceleration = vAcceleration;
            timeLeft = vTimeLeft;
            this.endsAtStop = endsAtStop;
        }
    }

    /**
     * True for every crane except a StackerCraneSystem or a StackerCrane.
     */
    static boolean isNotStacker(Crane crane) {
        return !(crane instanceof StackerCraneSystem) && !(crane instanceof StackerCrane);
    }

    /**
     * Stretches a motion interval that is shorter than the ulp of the position to one ulp.
     *
     * @param crane
     * @param params
     * @return the passed params, or the stretched ones
     */
    static MotionParams normalizeParams(Crane crane, MotionParams params) {
        // The ulp of the position serves as the smallest usable time step, so it grows with the
        // magnitude of the position.
        double deltaT = Math.ulp(params.position);
        if (params.timeLeft >= deltaT) {
            return params;
        }
        // With no acceleration a short interval changes no velocity, so it can stay as it is.
        if (params.acceleration == 0.0) {
            return params;
        }
        // Keeps the velocity change acceleration times time unchanged: timeLeft 1e-12 at
        // acceleration 2 with a step of 1e-10 becomes acceleration 0.02 over 1e-10.
        double scaledAcceleration = params.timeLeft * params.acceleration / deltaT;
        return new MotionParams(crane, params.position, params.velocity, scaledAcceleration, deltaT, params.endsAtStop);
    }

    /**
     * Computes the next motion segment for the given remaining distance.
     */
    static MotionParams computeMotion(Crane crane, double position, double distance,
            MotionParams oldParams,
            double maxVelocity, double targetVelocity, double acceleration, double deceleration) {
        // Distances under eps count as arrived, and velocityEps, derived from eps by
        // DoubleUtils.tolerance, is the slack allowed when speeds are compared.
        final double eps = 0.0001;
        double velocityEps = DoubleUtils.tolerance(eps);
        // Nothing left to cover: the segment is a standstill with no end time.
        if (distance <= 0.0) {
            return new MotionParams(crane, position, 0.0, 0.0, Double.POSITIVE_INFINITY);
        }
        // A remnant under eps is covered at target speed with no end time instead of planning
        // acceleration for it.
        if (distance < eps) {
            return new MotionParams(crane, position, targetVelocity, 0.0, Double.POSITIVE_INFINITY);
        }
        // The carried-over velocity is capped at maxVelocity, and a tiny negative value left by
        // rounding is set to zero so it does not count as motion backwards.
        double velocity = Math.min(maxVelocity, oldParams.velocity);
        if (velocity < 0.0 && velocity > -velocityEps) {
            velocity = 0.0;
        }
        double currentAcceleration = oldParams.acceleration;
        double timeLeft = oldParams.timeLeft;
        // With no acceleration in force or set, the crane moves at target speed straight away and
        // keeps the previous time limit.
        if (currentAcceleration == 0.0 && acceleration == 0.0 && deceleration == 0.0) {
            return new MotionParams(crane, position, targetVelocity, 0.0,
                    Math.min(Double.POSITIVE_INFINITY, timeLeft));
        }
        // Faster than the target, so brake down to it: velocity 2, target 1 and deceleration 0.5
        // give a segment of (2-1)/0.5 = 2 seconds.
        if (velocity > targetVelocity + velocityEps) {
            return new MotionParams(crane, position, velocity, -deceleration, (velocity - targetVelocity) / deceleration);
        }
        // Infinite deceleration means stopping takes no distance, so no braking point is planned.
        // An accelerating crane keeps its acceleration until it reaches the target speed, if it
        // reaches it within the distance: velocity 0, target 1 and acceleration 0.5 give 2 seconds
        // over 1 meter. In every other case the old segment is returned unchanged.
        if (deceleration == Double.POSITIVE_INFINITY) {
            if (velocity != targetVelocity && currentAcceleration > 0.0) {
                double timeToTarget = (targetVelocity - velocity) / currentAcceleration;
                double distToTarget = (targetVelocity * targetVelocity - velocity * velocity)
                        / (2.0 * currentAcceleration);
                if (distToTarget > 0.0 && distToTarget < distance) {
                    return new MotionParams(crane, position, velocity, currentAcceleration,
                            Math.min(timeToTarget, timeLeft));
                }
            }
            return oldParams;
        }
        // Infinite acceleration after a segment that ended at a stop: the speed jumps to the
        // target, unless the distance is too short to brake from that speed.
        if (acceleration == Double.POSITIVE_INFINITY && oldParams.endsAtStop) {
            // Target 2 and deceleration 1 need 4/2 = 2 meters to stop, so over 1 meter the crane
            // instead brakes from sqrt(2*1*1), about 1.414, with no end time. A velocity above
            // that by more than eps is reported as an error.
            if (targetVelocity * targetVelocity / (2.0 * deceleration) > distance) {
                double stopVelocity = Math.sqrt(2.0 * distance * deceleration);
                if (velocity > stopVelocity + eps) {
                    crane.error("Internal error in bridge speed computations");
                }
                return new MotionParams(crane, position, Math.max(stopVelocity, velocity), -deceleration,
                        Double.POSITIVE_INFINITY);
            }
            velocity = targetVelocity;
            currentAcceleration = 0.0;
        }
        // Braking distance from the current speed, v squared over 2 times the deceleration:
        // velocity 2 and deceleration 1 give 2 meters.
        double distToStop = velocity * velocity / (2.0 * deceleration);
        // Braking must begin now when it would use up the distance left, within eps. A time left
        // near zero is replaced by infinity so the braking segment does not end at once.
        if (distToStop > distance - eps) {
            double time = Math.abs(timeLeft) > eps ? timeLeft : Double.POSITIVE_INFINITY;
            return new MotionParams(crane, position, velocity, -deceleration, time);
        }
        // A crane already at target speed keeps its current acceleration. Otherwise a crane not
        // accelerating starts to use the configured acceleration, but only if that value is
        // finite.
        if (Math.abs(velocity - targetVelocity) < velocityEps) {
        } else if (currentAcceleration == 0.0 && Utilities.isFinite(acceleration)) {
            currentAcceleration = acceleration;
        }
        // Cruising: the segment lasts until braking must start. Distance 10, braking distance 2
        // and target 2 give (10-2)/2 = 4 seconds, capped by the time left.
        if (currentAcceleration == 0.0) {
            double time;
            // Zero deceleration makes the braking distance infinite, or NaN when the velocity is
            // also zero; then the whole distance counts as cruise.
            if (!Double.isInfinite(distToStop) && !Double.isNaN(distToStop)) {
                time = (distance - distToStop) / targetVelocity;
            }
            else {
                time = distance / targetVelocity;
            }
            return new MotionParams(crane, position, velocity, 0.0, Math.min(time, timeLeft));
        }
        // A crane already slowing keeps that rate when it stops short of the end, or when the rate
        // equals the configured braking.
        if (currentAcceleration < 0.0 && (velocity * velocity / (-2.0 * currentAcceleration) < distance
                || currentAcceleration == -deceleration)) {
            return new MotionParams(crane, position, velocity, currentAcceleration, timeLeft);
        }
        // Solves v*t + a*t*t/2 + (v+a*t)^2/(2d) = distance for the moment to switch from
        // acceleration a to braking d. With v 0, a 1, d 1 and distance 4 this gives t = 2: it
        // reaches 2 m/s over 2 meters, then brakes over 2 meters.
        double time = (velocity * (currentAcceleration + deceleration)
                - Math.sqrt(deceleration * (deceleration + currentAcceleration)
                        * (2.0 * currentAcceleration * distance + Utilities.sqr(velocity))))
                / (currentAcceleration * (-deceleration - currentAcceleration));
        if (time < 0.0) {
            crane.error("Internal error: negative time for motion update event");
        }
        // If the speed would pass the target first, acceleration ends when the target is reached:
        // in the example above, target 1.5 gives t = 1.5.
        if (velocity + currentAcceleration * time > targetVelocity + velocityEps) {
            time = (targetVelocity - velocity) / currentAcceleration;
        }
        return new MotionParams(crane, position, velocity, currentAcceleration, Math.min(time, timeLeft));
    }

    /**
     * Same as wrapListener, but the returned listener also forwards preemptSeize to the given
     * listener when one is present.
     */
    static ICraneRequestDoneListener wrapListenerWithPreempt(Agent agent, ICraneRequestDoneListener listener) {
        return new ICraneRequestDoneListener() {
            @Override
            public void notifyRequestDone(CraneHolder request) {
                FlowchartBlock blk = agent.currentBlock();
                if (blk instanceof MoveByCrane) {
                    ((MoveByCrane) blk).onCraneRequestDone(agent);
                }
                if (listener != null)
                    listener.notifyRequestDone(request);
            }

            @Override
            public void preemptSeize(Agent agent, ICraneController ctrl, Crane crane) {
                if (listener != null)
                    listener.preemptSeize(agent, ctrl, crane);
            }
        };
    }

    /**
     * Kind of work a crane task stands for; sameTask treats tasks of different kinds as different
     * tasks.
     */
    static enum CraneTaskType {
        IDLE_WAIT,
        TO_HOME,
        TO_DOWNTIME,
        TO_SEIZE,
        WITH_AGENT,
        MANUAL,
        UNMOVABLE_WAIT;
    }

    /**
     * A unit of crane work that a controller queues; the done flag and sameTask let the controller
     * track tasks and spot duplicates.
     */
    static interface CraneTask extends CraneRequestDone, Serializable {

        /**
         * Mark this task as done
         */
        boolean isDone();

        void setDone(boolean val);

        /**
         * Check logical equals two given crane tasks.
         */
        default boolean sameTask(CraneTask that) {
            if (this == that) {
                return true;
            }
            if (that == null) {
                return false;
            }
            // Different runtime classes are never the same task, which lets overriding subclasses
            // cast that to their own type.
            if (!getClass().equals(that.getClass())) {
                return false;
            }
            // Parents must be the same object, unless this task has no parent, in which case the
            // parent of that is not checked.
            if (!(getParent() == null || getParent() == that.getParent())) {
                return false;
            }
            if (this.getTaskType() != that.getTaskType()) {
                return false;
            }
            // Priorities are compared as references, so two Priority objects with equal value and
            // counter still count as different.
            if (this.getPriority() != that.getPriority()) {
                return false;
            }
            if (this.isPreemptive() != that.isPreemptive()) {
                return false;
            }
            return true;
        }

        /**
         * Tasks are not preemptive unless an implementation overrides this.
         */
        default boolean isPreemptive() {
            return false;
        }

        /**
         * Returns task's type.
         */
        @Override
        CraneTaskType getTaskType();
    }

    /**
     * Reads a model parameter through a supplier and falls back to a default only in the one null
     * case that resolve checks for.
     */
    static abstract class ParameterSupplier implements Serializable {
        /** serialization identifier */
        private static final long serialVersionUID = 1L;

        /**
         * Other exceptions, and a NullPointerException that fails the check, reach the caller
         * unchanged.
         */
        double resolve(DoubleSupplier param, String paramName, double defaultValue, Agent agent) {
            double value = defaultValue;
            try {
                value = param.getAsDouble();
            } catch (NullPointerException e) {
                final StackTraceElement[] trace = e.getStackTrace();
                boolean isError = true;
                // A NullPointerException is swallowed only when no agent is given and the top
                // stack frame's method name ends with paramName; the default is then returned.
                if (agent == null && trace.length != 0 && trace[0].getMethodName().endsWith(paramName)) {
                    isError = false;
                }
                
                if (isError) {
                    throw e;
                }
            }
            return value;
        }
    }

    /**
     * Reads a JibCrane's speeds for a given agent and load state and reports a speed of zero or
     * less through the crane's error.
     */
    static class SpeedProvider extends ParameterSupplier {

        /** Encapsulated crane instance */
        final JibCrane jibCrane;

        SpeedProvider(JibCrane jibCrane) {
            this.jibCrane = jibCrane;
        }

        double rotationSpeed(Agent agent, boolean loaded) {
            // Asked for in radians per second; the fallback is 0.5 RPM converted, about 0.052
            // rad/s.
            final double speed = resolve(() -> jibCrane.rotationSpeed(agent, loaded, AgentConstants.RAD_PER_SECOND),
                    "_controller_xjal_rotationSpeed_xjal",
                    AgentConstants.RPM.convertTo(0.5, AgentConstants.RAD_PER_SECOND), agent);
            if (speed <= 0) {
                jibCrane.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN
                        .getFormattedText("rotationSpeed", "0"));
            }
            return speed;
        }

        double liftingSpeed(Agent agent, boolean loaded) {
            // Asked for in meters per second, with 0.1 as the fallback.
            final double speed = resolve(() -> jibCrane.liftingSpeed(agent, loaded, AgentConstants.MPS),
                    "_controller_xjal_liftingSpeed_xjal", 0.1, agent);
            if (speed <= 0) {
                jibCrane.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN
                        .getFormattedText("liftingSpeed", "0"));
            }
            return speed;
        }

        double trolleySpeed(Agent agent, boolean loaded) {
            // Asked for in meters per second, with 0.5 as the fallback.
            final double speed = resolve(() -> jibCrane.trolleySpeed(agent, loaded, AgentConstants.MPS),
                    "_controller_xjal_trolleySpeed_xjal", 0.5, agent);
            if (speed <= 0) {
                jibCrane.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN
                        .getFormattedText("trolleySpeed", "0"));
            }
            return speed;
        }
    }

    /**
     * How the crane's axes move, as the tasks use it; each converter maps a markup movement mode
     * and throws a RuntimeException on any mode it does not list.
     */
    static enum CraneMode {
        INDEPENDENT_HOIST, CONCURRENT, STEP_BY_STEP;

        static CraneMode fromOverheadMode(OverheadCraneMovementMode mode) {
            switch (mode) {
            case OVERHEAD_CRANE_MOVEMENT_STEP_BY_STEP:
                return STEP_BY_STEP;
            case OVERHEAD_CRANE_MOVEMENT_CONCURRENT:
                return CONCURRENT;
            case OVERHEAD_CRANE_MOVEMENT_INDEPENDENT_HOIST:
                return INDEPENDENT_HOIST;
            default:
                throw new RuntimeException("Internal error: unsupported crane mode");
            }

        }

        /**
         * A jib crane has no independent-hoist mode here, so only step-by-step and concurrent map.
         */
        static CraneMode fromJibMode(JibCraneMovementMode mode) {
            switch (mode) {
            case JIB_CRANE_MOVEMENT_STEP_BY_STEP:
                return STEP_BY_STEP;
            case JIB_CRANE_MOVEMENT_CONCURRENT:
                return CONCURRENT;
            default:
                throw new RuntimeException("Internal error: unsupported crane mode");
            }

        }

        /**
         * Only step-by-step is mapped for stacker cranes.
         */
        static CraneMode fromStackerMode(StackerCraneMovementMode mode) {
            switch (mode) {
            case STACKER_CRANE_MOVEMENT_STEP_BY_STEP:
                return STEP_BY_STEP;
            default:
                throw new RuntimeException("Internal error: unsupported crane mode");
            }

        }
    }

    /**
     * Base of the serializable motion-state holders; its subclasses add only plain fields.
     */
    abstract static class MotionState implements Serializable {
        /** Serialization identifier. */
        private static final long serialVersionUID = 1L;

        boolean flag;
        double value;

        @Deprecated
        double legacyValue;
    }

    static class AccelState extends MotionState {
        double velocity;
        double acceleration;
        double deceleration;
        double startTime;
        double endTime;
        /**
         * Positive infinity means no velocity cap until one is set; the same holds for limit.
         */
        double maxVelocity = Double.POSITIVE_INFINITY;
        double startPosition;
        double endPosition;
        double limit = Double.POSITIVE_INFINITY;
    }

    static class SpeedState extends MotionState {
        double startSpeed;
        double endSpeed;
        double startTime;
        double endTime;
        double duration;
    }

    /**
     * The speeds (m/s) a stacker crane moves at, for its load and agent: along the rail, up and
     * down the mast, of the fork (transfer) and of the fork while it loads and unloads.
     */
    static class Speeds extends MotionState {
        double travelSpeed;
        double liftSpeed;
        double transferSpeed;
        double loadingSpeed;
        double unloadingSpeed;
    }

    static class RequestState extends MotionState {
        double position;
        double startTime;
        double endTime;
    }

    /**
     * Orders requests and tasks by value and then by an insertion-style counter, so equal values
     * still yield a total order.
     */
    static class Priority implements Serializable {
        /**
         * Hold the extreme value and counter, so every other priority sorts between them.
         */
        static Priority MIN = new Priority(Double.NEGATIVE_INFINITY, Long.MIN_VALUE);
        static Priority MAX = new Priority(Double.POSITIVE_INFINITY, Long.MAX_VALUE);
        double value;
        long counter;

        Priority(double value, long counter) {
            this.value = value;
            this.counter = counter;
        }

        @Override
        public String toString() {
            // Matches MIN and MAX by comparison, not identity, so a copy with the same extremes
            // still prints as MIN or MAX.
            if (compare(this, MIN) == 0) {
                return "Priority MIN";
            }
            if (compare(this, MAX) == 0) {
                return "Priority MAX";
            }
            return String.format("Priority: [priority = %s; counter = %s]", value, counter);
        }

        /** Compares by priority value, then by counter. */
        static int compare(Priority first, Priority second) {
            // Double.compare ranks NaN above every number; on a tie, priority (2.0, 3) sorts
            // before (2.0, 5).
            int result = Double.compare(first.value, second.value);
            if (result == 0) {
                result = Long.compare(first.counter, second.counter);
            }
            return result;
        }
    }

    /**
     * Captures a crane request, its agent, priority and end points at construction so the request
     * can be completed later through restore.
     */
    static class RequestSnapshot implements Serializable {
        /** Serialization identifier */
        private static final long serialVersionUID = 1L;

        Point from;
        Point to;
        Priority priority;
        @MireMexCustomSerialization
        transient Agent agent;
        CraneRequest request;

        RequestSnapshot(CraneRequest that) {
            // A null request is rejected with a NullPointerException carrying this message.
            Objects.requireNonNull(that, "Internal error: crane request is null");
            this.agent = that.getAgent();
            this.priority = that.getPriority();
            this.from = that.getFrom();
            this.to = that.getTo();
            this.request = that;
        }

        void restore() {
            // Sets the request's crane from the agent's extension before notifying, so the
            // listener sees the crane the agent now holds.
            request.setCrane(CraneItemExtension.getExt(agent).getCrane());
            request.notifyDone();
        }

        /**
         * Ordered by priority only, using Priority.compare.
         */
        public int compareTo(RequestSnapshot other) {
            return Priority.compare(this.priority, other.priority);
        }
    }

    /**
     * Drives a crane into downtime and also acts as the done listener for the tasks it creates;
     * subclasses supply prepare.
     */
    abstract static class SimpleDowntimeSnapshot implements ICraneRequestDoneListener, Serializable {
        @MireMexCustomSerialization
        private final transient MaintenanceController_xjal maintenanceController;
        @MireMexCustomSerialization
        private final transient ICraneController controller;
        @MireMexCustomSerialization
        private final transient Crane<?> crane;

        SimpleDowntimeSnapshot(MaintenanceController_xjal maintenanceController,
                ICraneController controller,
                Crane<?> crane) {
            this.maintenanceController = maintenanceController;
            this.controller = controller;
            this.crane = crane;
        }

        @Override
        public void notifyRequestDone(CraneHolder request) {
            // Only the end of a movement task reacts here: the maintenance move delay is stopped
            // for all, and a wait task keeps the crane at the maintenance spot, with this object
            // again as its listener.
            if (request instanceof ICraneMovementTask) {
                maintenanceController.moveToMaintLocationDelay.stopDelayForAll();
                ICraneWaitTask waitTask = controller.createWaitTask(crane, this);
                controller.addTask(waitTask);
            }
        }

        abstract void prepare();

        void executeDowntime(Point to) {
            final double safeHeight = maintenanceController.getSafeHeight();

            // A destination the crane cannot reach is reported, naming the downtime block, the
            // crane and the point.
            if (!controller.isAccessible(crane, to)) {
                crane.error(MaterialHandlingMessages.ErrorMessage.DESTINATION_IS_NOT_ACCESSIBLE
                        .getFormattedText(maintenanceController.owner.downtimeBlock.getFullName(), crane.getFullName(), to));
            }
            // prepare runs before the movement task is queued, so its work is in place before the
            // move begins.
            prepare();
            ICraneMovementTask moveToDowntime = controller.createDowntimeMovementTask(crane, this,
                    safeHeight,
                    to,
                    Double.NEGATIVE_INFINITY,
                    this);
            controller.addTask(moveToDowntime);

        }

        /**
         * Downtime without moving: prepare runs, then a wait task is queued at the current spot.
         */
        void waitInPlace() {
            prepare();
            ICraneWaitTask waitTask = controller.createWaitTask(crane, this);
            controller.addTask(waitTask);
        }
    }

    /**
     * A seize request: the crane is sent empty to the request's from point, where the agent waits,
     * and the remaining distance doubles as the target distance.
     */
    static class CraneRequest implements com.miremex.libraries.material_handling.CraneRequest, CraneTargetControl, Serializable {
        /** serialization identifier */
        private static final long serialVersionUID = 1L;

        private Point from, to;
        @MireMexCustomSerialization
        private transient Agent agent;
        private Crane crane;
        private ICraneRequestDoneListener listener;
        private Priority priority;
        private double remainingTime;
        private double remainingDistance;
        private double safeHeight;

        CraneRequest(ICraneRequestDoneListener listener, Agent agent, Crane crane, Point from, Point to,
                Priority priority, double aRemainingDistance, double aRemainingTime) {
            // The crane must be given; the listener, agent and points are stored as passed.
            Objects.requireNonNull(crane, "Internal error: crane is null");
            this.listener = listener;
            this.crane = crane;
            this.from = from;
            this.to = to;
            this.agent = agent;
            this.priority = priority;
            remainingDistance = aRemainingDistance;
            remainingTime = aRemainingTime;
        }

        public void setRemainingTime(final double aTime) {
            remainingTime = aTime;
        }

        public void setRemainingDistance(final double aDistance) {
            remainingDistance = aDistance;
        }

        public double getRemainingTime() {
            return remainingTime;
        }

        public double getRemainingDistance() {
            return remainingDistance;
        }

        /** The height the hook keeps above obstacles while it serves this request. */
        void setSafeHeight(double safeHeight) {
            this.safeHeight = safeHeight;
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        /**
         * Needs a listener, since notifyDone calls it directly.
         */
        @Override
        public void notifyDone() {
            listener.notifyRequestDone(this);
        }

        @Override
        public Crane getCrane() {
            return crane;
        }

        @Override
        public Point getFrom() {
            return from;
        }

        @Override
        public Point getTo() {
            return to;
        }

        @Override
        public void setPriority(Priority priority) {
            this.priority = priority;
        }

        @Override
        public Agent getAgent() {
            return agent;
        }

        public ICraneRequestDoneListener getListener() {
            return listener;
        }

        /** The remaining distance, as the request's target distance. */
        @Override
        public double getTargetDistance() {
            return getRemainingDistance();
        }

        @Override
        public void setTargetDistance(double distance) {
            setRemainingDistance(distance);
        }

        /** A seize request: the crane comes to the agent empty. */
        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public Agent getTargetAgent() {
            return getAgent();
        }

        /** Where the crane goes to seize the agent: the request's start. */
        @Override
        public Point getTargetPoint() {
            return getFrom();
        }

        @Override
        public void setCrane(Crane crane) {
            this.crane = crane;
        }
    }

    /**
     * Asks a controller to release a crane held by an agent; notifyDone reports back to the
     * listener, which therefore must be set.
     */
    static class ReleaseRequest implements ICraneReleaseRequest, Serializable {
        /** serialization identifier */
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private transient Agent agent;
        private Crane crane;

        private ICraneRequestDoneListener listener;

        ReleaseRequest(ICraneRequestDoneListener listener, Agent agent, Crane crane) {
            Objects.requireNonNull(crane, "Internal error: crane is null");
            this.listener = listener;
            this.crane = crane;
            this.agent = agent;
        }

        @Override
        public void notifyDone() {
            listener.notifyRequestDone(this);
        }

        @Override
        public Crane getCrane() {
            return crane;
        }

        @Override
        public Agent getAgent() {
            return agent;
        }
    }

    /**
     * A jib crane move to a target Position at a safe height, either planned from speeds or, in
     * time mode, set to take moveTime.
     */
    static class MovementTask implements CraneTask, ICraneMovementTask {
        private JibCrane crane;
        private Position target;
        private double safeHeight;
        private Priority priority;
        private ICraneRequestDoneListener listener;
        private boolean done;
        private Object parent;
        private CraneTaskType taskType;
        private CraneMode craneMode;
        private boolean timeMode = false;
        private boolean cargoAttached;
        /**
         * Remains -1 unless the time-mode constructor sets it.
         */
        double moveTime = -1.0;

        public MovementTask(JibCrane crane, Object parent, CraneTaskType taskType, Priority priority, Position target, double safeHeight, ICraneRequestDoneListener aListener) {
            this.crane = crane;
            this.taskType = taskType;
            this.target = target;
            this.listener = aListener;
            this.parent = parent;
            this.priority = priority;
            this.safeHeight = safeHeight;
            // Converts the crane's movement mode when the task is made, so a jib mode with no
            // mapping throws here.
            this.craneMode = CraneMode.fromJibMode(crane.getMovementMode());
        }

        /**
         * Time mode: the move is to last the given time; the mode is read again from the crane.
         */
        public MovementTask(JibCrane crane, Object parent, CraneTaskType taskType, Priority priority, Position target, double safeHeight, double time, ICraneRequestDoneListener aListener) {
            this(crane, parent, taskType, priority, target, safeHeight, aListener);
            this.timeMode = true;
            this.moveTime = time;
            this.craneMode = CraneMode.fromJibMode(crane.getMovementMode());
        }

        /**
         * Returns true if this task's done field was marked as true,
         * false otherwise.
         */
        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Object getParent() {
            return parent;
        }

        /**
         * Returns priority of this task.
         */
        @Override
        public Priority getPriority() {
            return priority;
        }

        @Override
        public Crane getCrane() {
            return crane;
        }

        @Override
        public double getSafeHeight() {
            return safeHeight;
        }

        public Position position() {
            return target;
        }

        @Override
        public boolean isTimeMode() {
            return timeMode;
        }

        @Override
        public CraneMode getCraneMode() {
            return craneMode;
        }

        @Override
        public double getMoveTime() {
            return moveTime;
        }

        @Override
        public ICraneRequestDoneListener getDoneListener() {
            return listener;
        }

        /**
         * Mark this task as done
         */
        @Override
        public void setDone(boolean val) {
            done = val;
        }

        public double targetRotation() {
            return target.rotation;
        }

        /**
         * Logically compare two moving tasks
         */
        @Override
        public boolean sameTask(CraneTask that) {
            if (CraneTask.super.sameTask(that)) {
                // The cast cannot fail, since the inherited check requires the same class; as a
                // double ==, a NaN rotation never matches.
                if (this.targetRotation() == ((MovementTask) that).targetRotation()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public CraneTaskType getTaskType() {
            return taskType;
        }

        @Override
        public String toString() {
            return String.format("MOVEMENT TASK (%s): %s, Parent: %s, Target: %s", taskType, priority, parent, target);
        }

        @Override
        public Point getTarget() {
            return position();
        }

        /** Whether the cargo hangs on the crane while the task runs. */
        @Override
        public boolean isCargoAttached() {
            return cargoAttached;
        }

        @Override
        public void setCargoAttached(boolean attached) {
            cargoAttached = attached;
        }
    }

    /**
     * Keeps a crane waiting where it is; it is always ranked lowest so that any other task can
     * come first.
     */
    static class WaitingTask implements CraneTask, ICraneWaitTask {
        private JibCrane crane;
        private ICraneRequestDoneListener listener;
        private boolean done;
        private Object parent;
        private CraneTaskType taskType;
        private boolean cargoAttached;

        /**
         * No listener is set by this constructor, so getDoneListener returns null.
         */
        public WaitingTask(JibCrane crane, Object parent, CraneTaskType taskType) {
            this.crane = crane;
            this.parent = parent;
            this.taskType = taskType;
        }

        public WaitingTask(JibCrane crane, Object parent, CraneTaskType taskType, double targetRotation, ICraneRequestDoneListener aListener) {
            this(crane, parent, taskType);
            this.listener = aListener;
        }

        /**
         * Returns true if this task's done field was marked as true,
         * false otherwise.
         */
        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Object getParent() {
            return parent;
        }

        /**
         * Default priority of waiting task.
         * Waiting task is always the lowest priority.
         */
        @Override
        public Priority getPriority() {
            return Priority.MIN;
        }

        @Override
        public Crane getCrane() {
            return crane;
        }

        /**
         * Mark this task as done
         */
        @Override
        public void setDone(boolean val) {
            done = val;
        }

        @Override
        public CraneTaskType getTaskType() {
            return taskType;
        }

        @Override
        public ICraneRequestDoneListener getDoneListener() {
            return listener;
        }

        @Override
        public String toString() {
            return String.format("WAITING TASK (%s), Parent: %s", taskType, parent);
        }

        /** Whether the cargo hangs on the crane while the task runs. */
        @Override
        public boolean isCargoAttached() {
            return cargoAttached;
        }

        @Override
        public void setCargoAttached(boolean attached) {
            cargoAttached = attached;
        }
    }

    /**
     * Runs a sequence of synchronous motions along a path built between two points.
     */
    abstract static class SynchronousMovement<T extends AbsSynchronousMotion, P extends MotionState, S extends Point>
            implements Serializable {
        /**
         * Path points from buildPath; onShuttleDone measures progress from its first point to its
         * last.
         */
        LinkedList<S> points;
        LinkedList<T> motions = new LinkedList<>();
        /**
         * Integer.MIN_VALUE means no shuttle count is in progress, so the count is either the
         * sentinel or a real number.
         */
        int pendingCount = Integer.MIN_VALUE;
        private S start;
        private S end;
        private CraneMode mode;
        private double height;

        SynchronousMovement(Agent agent, S start, S end, CraneMode mode, double height, Shuttle_xjal[] shuttles) {
            this.start = start;
            this.end = end;
            this.mode = mode;
            this.height = height;
        }

        abstract LinkedList<S> buildPath(S start, S end, CraneMode mode, double height);

        /**
         * The first call turns the sentinel into 0 before counting, so one call gives a count of
         * 1.
         */
        void incrementPending() {
            if (pendingCount == Integer.MIN_VALUE) {
                pendingCount = 0;
            }
            pendingCount++;
        }

        /**
         * Called by a shuttle when its part ends, or with null when a motion with no segments
         * ends, so isCounted must accept null.
         */
        void onShuttleDone(Shuttle_xjal shuttle) {
            AbsSynchronousMotion first = motions.getFirst();
            first.removeShuttle(shuttle);
            if (isCounted(shuttle)) {
                pendingCount--;
            }
            boolean motionsFinished = false;
            boolean pendingCleared = false;
            // When the first motion has no segments left, the next one starts, with this as its
            // movement; after the last one, onMotionsExhausted runs at once.
            if (first.isFinished()) {
                motions.removeFirst();
                if (!motions.isEmpty()) {
                    motions.getFirst().start(this);
                } else {
                    onMotionsExhausted();
                    motionsFinished = true;
                }
            }
            // When the count falls to zero it returns to the sentinel, and onPendingCleared runs
            // below.
            if (pendingCount == 0) {
                pendingCount = Integer.MIN_VALUE;
                pendingCleared = true;
            }
            // For a counted shuttle, update gets the path length between the first and last
            // points, before either callback below.
            if (isCounted(shuttle)) {
                update(pathLength(points.getFirst(), points.getLast()));
            }
            // onPendingCleared runs before onCompleted, so the count is finished before the
            // movement counts as complete.
            if (pendingCleared) {
                onPendingCleared();
            }
            if (motionsFinished) {
                onCompleted();
            }
        }

        abstract double pathLength(S from, S to);

        /**
         * Both start methods build the path, plan motions into the list and start the first;
         * planMotions must add at least one, or getFirst throws NoSuchElementException.
         */
        void start(P state) {
            points = buildPath(start, end, mode, height);
            planMotions(state, points);
            motions.getFirst().start(getMovement());
        }

        void start(double value) {
            points = buildPath(start, end, mode, height);
            planMotions(value, points);
            motions.getFirst().start(getMovement());
        }

        /**
         * Before start, or after all motions are done, there is nothing to stop.
         */
        void cancel() {
            if (motions.isEmpty()) {
                return;
            }
            // Only the first motion can be running, so only it is cancelled before both lists are
            // cleared.
            motions.getFirst().cancel();
            motions.clear();
            points.clear();
        }

        abstract void update(double value);

        abstract void onPendingCleared();

        abstract void onCompleted();

        abstract void onMotionsExhausted();

        abstract void planMotions(P state, LinkedList<S> path);

        abstract void planMotions(double value, LinkedList<S> path);

        abstract SynchronousMovement getMovement();

        abstract boolean isCounted(Shuttle_xjal shuttle);
    }

    /**
     * A group of shuttle segments that run together; the motion is finished once every segment has
     * been removed by its shuttle.
     */
    abstract static class AbsSynchronousMotion<T extends ShuttleMotion> implements Serializable {
        private static final long serialVersionUID = 1L;
        List<T> segments;
        double delay = 0.0;
        /**
         * Kept so that cancel can stop the delayed finish scheduled for an empty motion.
         */
        EventExecutor.Event event;

        AbsSynchronousMotion() {
            segments = new LinkedList<>();
        }

        AbsSynchronousMotion(double delay) {
            this();
            this.delay = delay;
        }

        void addSegment(T segment) {
            segments.add(segment);
        }

        boolean isFinished() {
            return segments.isEmpty();
        }

        void removeShuttle(Shuttle_xjal shuttle) {
            segments.removeIf(segment -> segment.shuttle == shuttle);
        }

        void start(SynchronousMovement movement) {
            if (segments.isEmpty()) {
                // An empty motion still has to report done so the movement moves on: at once with
                // no delay, or through an event scheduled after the delay.
                if (delay == 0.0) {
                    movement.onShuttleDone(null);
                } else {
                    event = new EventExecutor.Event() {
                        @Override
                        public void run() {
                            movement.onShuttleDone(null);
                        }
                    };
                    schedule(delay, event);
                }
            } else {
                // Every segment starts in the same step; each removes itself through removeShuttle
                // when its shuttle reports done.
                segments.forEach(segment -> segment.start());
            }
        }

        abstract void schedule(double delay, EventExecutor.Event action);

        /**
         * Cancels the pending event, if any, and clears it, then cancels every segment.
         */
        void cancel() {
            if (event != null) {
                event.cancel();
                event = null;
            }
            segments.forEach(segment -> segment.cancel());
        }
    }

    /**
     * One shuttle's move along a route; subclasses can hold it back through mustWait and react
     * through onBegin and onEnd.
     */
    abstract static class ShuttleMotion implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        final transient Shuttle_xjal shuttle;
        final RouteData route;
        final double delay;
        final double duration;
        final double acceleration;
        final double deceleration;

        ShuttleMotion(double delay, double duration, double acceleration, double deceleration,
                Shuttle_xjal shuttle, RouteData route) {
            this.delay = delay;
            this.duration = duration;
            this.acceleration = acceleration;
            this.deceleration = deceleration;
            this.route = route;
            this.shuttle = shuttle;
        }

        /**
         * Constant speed: the route length in meters over the speed, with infinite acceleration
         * and deceleration; 12 meters at 3 m/s gives 4 seconds.
         */
        ShuttleMotion(double speed, Shuttle_xjal shuttle, RouteData route) {
            delay = 0.0;
            duration = route.distance(AgentConstants.METER) / speed;
            acceleration = Double.POSITIVE_INFINITY;
            deceleration = Double.POSITIVE_INFINITY;
            this.route = route;
            this.shuttle = shuttle;
        }

        /**
         * The motion becomes the shuttle's active one; one that must wait goes no further. Instant
         * motions jump along the route, others move with the given delay, acceleration, duration
         * and deceleration; the shuttle reports the arrival (onArrived).
         */
        void start() {
            // The shuttle records this motion as its active one even when it must wait, so the
            // shuttle refers to this motion from the start.
            shuttle.activeMovement = this;
            if (mustWait()) {
                return;
            }
            onBegin();
            // A zero route at any positive speed gives duration 0, so the shuttle jumps instead of
            // moving.
            if (isInstant()) {
                shuttle.jumpTo(route);
            } else {
                shuttle.moveAlong(route, delay, acceleration, duration, deceleration);
            }
        }

        /**
         * Stops the shuttle first, then runs onCancelled, which by default ends the motion the
         * same way an arrival does.
         */
        void cancel() {
            shuttle.stopMotion();
            onCancelled();
        }

        void onArrived() {
            onEnd();
        }

        /** No delay and no time to take. */
        boolean isInstant() {
            // Written as not greater than zero, so a NaN duration also counts as instant.
            return delay == 0.0 && !(duration > 0.0);
        }

        void onCancelled() {
            onEnd();
        }

        boolean mustWait() {
            return false;
        }

        void onBegin() {
        }

        void onEnd() {
        }
    }
}
