/*
 * Speed grows from startSpeed at a constant rate until it reaches maxSpeed, then stays there.
 * timeToLimit and distanceToLimit are fixed in the constructor, and every speed, acceleration and
 * distance query switches phase at timeToLimit when it is finite. timeToCover inverts
 * distanceBetween through solveTime and splits the span at the limit distance when the request
 * crosses it.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Describes the dependency between time and {@link Mover Mover's} speed and travelled distance
 * for an accelerating motion that has a speed limit. The difference with {@link LimitedLongMotion}
 * is that this class works with {@code double} values.
 * <p>
 * This is an internal low-level class, use at your own risk.
 */
class LimitedMotion implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Start speed and cap are both 0, so timeToLimit and distanceToLimit are 0 and speedAt returns
     * 0 at every time from 0.
     */
    static final LimitedMotion ZERO = new LimitedMotion(0, 0, 0, 0);

    private final double startTime;
    private final double startSpeed;
    private final double acceleration;
    private final double maxSpeed;

    private final double timeToLimit;
    private final double distanceToLimit;

    LimitedMotion(double startTime, double startSpeed, double acceleration) {
        // With an infinite cap and a finite start speed, computeTimeToLimit yields positive
        // infinity for zero or positive acceleration and negative infinity for negative
        // acceleration, so the cap never applies and distanceToLimit is infinite.
        this(startTime, startSpeed, acceleration, Double.POSITIVE_INFINITY);
    }

    LimitedMotion(double startTime, double startSpeed, double acceleration, double maxSpeed) {
        this.startTime = startTime;
        this.startSpeed = startSpeed;
        this.acceleration = acceleration;
        this.maxSpeed = maxSpeed;

        timeToLimit = computeTimeToLimit();
        distanceToLimit = Double.isFinite(timeToLimit)
                ? distanceAfter(startSpeed, acceleration, timeToLimit)
                : Double.POSITIVE_INFINITY;
    }

    double getStartTime() {
        return startTime;
    }

    double getStartSpeed() {
        return startSpeed;
    }

    double getTimeToLimit() {
        return timeToLimit;
    }

    double getDistanceToLimit() {
        return distanceToLimit;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    double speedAt(double time) {
        checkTime(time);
        if (Double.isFinite(timeToLimit) && time - startTime >= timeToLimit) {
            return maxSpeed;
        }
        return speedAfter(startSpeed, acceleration, time - startTime);
    }

    double accelerationAt(double time) {
        checkTime(time);
        if (Double.isFinite(timeToLimit) && time - startTime >= timeToLimit) {
            return 0;
        }
        return acceleration;
    }

    double distanceFromStart(double time) {
        return distanceBetween(startTime, time);
    }

    double distanceBetween(double fromTime, double toTime) {
        if (startTime > fromTime || fromTime > toTime) {
            throw new IllegalArgumentException("Incorrent time window");
        }

        double distance;
        double currStartSpeed = speedAt(fromTime);
        double currStartAcc = accelerationAt(fromTime);

        // E.g. start 0, v0 1, acceleration 1 and maxSpeed 3 give timeToLimit 2 and distanceToLimit
        // 4; distanceBetween(0, 5) adds 4 for the first two seconds and 3·3 = 9 at cruise, 13.
        if (Double.isFinite(timeToLimit) && fromTime - startTime < timeToLimit && toTime - startTime >= timeToLimit) {
            distance = distanceAfter(currStartSpeed, currStartAcc, timeToLimit - (fromTime - startTime))
                    + distanceAfter(maxSpeed, 0, toTime - startTime - timeToLimit);
        } else {
            distance = distanceAfter(currStartSpeed, currStartAcc, toTime - fromTime );
        }

        return distance;
    }

    double timeToCover(double time, double distance) {
        double currStartSpeed = speedAt(time);
        double currStartAcc = accelerationAt(time);
        double totalDistance = distanceBetween(startTime, time);

        // Covers motions that never reach the cap and queries that start at or past the cap
        // distance, where a single formula applies.
        if (!Double.isFinite(distanceToLimit) || totalDistance >= distanceToLimit) {
            return solveTime(currStartSpeed, currStartAcc, distance);
        }

        if (totalDistance + distance > distanceToLimit) {
            return solveTime(currStartSpeed, currStartAcc, distanceToLimit - totalDistance)
                    + solveTime(maxSpeed, 0, totalDistance + distance - distanceToLimit);
        }

        // With the motion above, timeToCover(0, 4) ends exactly at the cap and returns 2 without
        // solving.
        if (totalDistance + distance == distanceToLimit) {
            return timeToLimit - (time - startTime);
        } else {
            return solveTime(currStartSpeed, currStartAcc, distance);
        }
    }

    double timeToCover(double distance) {
        return timeToCover(startTime, distance);
    }

    private static double speedAfter(double startSpeed, double acceleration, double time) {
        return startSpeed + acceleration * time;
    }

    private static double distanceAfter(double startSpeed, double acceleration, double time) {
        if ((startSpeed == 0 && acceleration == 0) || time == 0) {
            return 0;
        }
        return startSpeed * time + acceleration * time * time / 2;
    }

    /**
     * Returns the earliest non-negative root of startSpeed·t + acceleration·t²/2 = distance. For
     * braking, v0 3, acceleration -1 and distance 4 give D = 1 and roots 2 and 4; 2 is kept, while
     * 4 is where the formula returns to that distance after reversing. With v0 2 and distance 4, D
     * = -4 and the distance is never reached, giving negative infinity; with distance 2, D = 0 and
     * the stop time 2 is returned.
     */
    static double solveTime(double startSpeed, double acceleration, double distance) {
        if (distance == 0) {
            return 0.0;
        }

        if (acceleration == 0) {
            // Zero speed with zero acceleration never covers a non-zero distance, hence positive
            // infinity.
            return startSpeed == 0 ? Double.POSITIVE_INFINITY : distance / startSpeed;
        }

        double D = startSpeed * startSpeed + 2 * acceleration * distance;

        if (D < 0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (D == 0) {
            return -startSpeed / acceleration;
        }

        double result = Double.NEGATIVE_INFINITY;
        double sqrtD = Math.sqrt(D);
        double t1 = (sqrtD - startSpeed) / acceleration;
        double t2 = (-sqrtD - startSpeed) / acceleration;

        if (t1 >= 0) {
            result = t1;
        }
        if (t2 >= 0 && (t1 < 0 || t2 < t1)) {
            result = t2;
        }
        return result;
    }

    /**
     * Returns the distance needed to change speed. When the acceleration is zero or has the wrong
     * sign, the result is infinite with the sign of the required change, e.g. going from 1 to 3 at
     * -1 gives positive infinity. Going from 3 to 1 at -1 takes 2 seconds and covers (3 - 1)·2 =
     * 4.
     */
    static double distanceToReach(double currentSpeed, double acceleration, double targetSpeed) {
        if (currentSpeed == targetSpeed) {
            return 0;
        }

        if (Math.signum(targetSpeed - currentSpeed) != Math.signum(acceleration)) {
            return Double.POSITIVE_INFINITY * Math.signum(targetSpeed - currentSpeed);
        }
        // An infinite acceleration is treated as an instant change, needing no distance.
        if (Math.abs(acceleration) == Double.POSITIVE_INFINITY) {
            return 0;
        }

        double time = (targetSpeed - currentSpeed) / acceleration;
        return (currentSpeed + acceleration * time / 2) * time;
    }

    static double speedAfterDistance(double currentSpeed, double acceleration, double distance) {
        // E.g. speed 1 and acceleration 1 over distance 4 give sqrt(9) = 3; a negative radicand
        // yields NaN.
        return Math.sqrt(currentSpeed * currentSpeed + 2 * acceleration * distance);
    }

    private double computeTimeToLimit() {
        double deltaSpeed = maxSpeed - startSpeed;
        if (deltaSpeed == 0) {
            return 0.0;
        }
        if (acceleration == 0) {
            return Double.POSITIVE_INFINITY;
        }

        double diffTime = deltaSpeed / acceleration;

        if (diffTime < 0) {
            return Double.NEGATIVE_INFINITY;
        }
        return diffTime;
    }

    boolean isStopped(double time) {
        checkTime(time);
        return speedAt(time) == 0 && accelerationAt(time) == 0;
    }

    /**
     * Only the cap, the current acceleration and the current speed are compared, so motions with
     * different start times can still be equivalent at time.
     */
    boolean isEquivalentTo(LimitedMotion motion, double time) {
        if (maxSpeed != motion.maxSpeed ) {
            return false;
        }
        if (accelerationAt(time) != motion.accelerationAt(time)) {
            return false;
        }
        return speedAt(time) == motion.speedAt(time);
    }

    private void checkTime(double time) {
        if (time < startTime) {
            throw new IllegalArgumentException("Incorrent current time");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("t0 = ").append(startTime).append('\n');
        sb.append("v0 = ").append(startSpeed).append('\n');
        sb.append("a = ").append(acceleration).append('\n');

        sb.append("vmax = ").append(maxSpeed).append('\n');
        sb.append("time to reach speed limit = ").append(timeToLimit).append('\n');
        sb.append("distance to reach speed limit = ").append(distanceToLimit);

        return sb.toString();
    }
}
