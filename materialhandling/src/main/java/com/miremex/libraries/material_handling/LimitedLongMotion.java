/*
 * Models motion that accelerates from a start speed until it hits maxSpeed and then cruises at
 * that speed, with speeds, accelerations and distances as longs and times as doubles. The
 * constructor precomputes timeToLimit and distanceToLimit, and speedAt, accelerationAt,
 * distanceBetween and timeToCover each split their work at that point. A non-finite timeToLimit
 * means the cap is never applied. Queries for times before startTime throw
 * IllegalArgumentException.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

class LimitedLongMotion implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Long.MAX_VALUE marks the absence of a speed cap; it is also the distanceToLimit of a motion
     * that never reaches its cap and the result of distanceToReach for an unreachable speed.
     */
    private static final long NO_LIMIT = Long.MAX_VALUE;

    /**
     * maxSpeed equals startSpeed, so timeToLimit and distanceToLimit are 0 and the motion is
     * capped at speed 0 from the start.
     */
    static final LimitedLongMotion ZERO = new LimitedLongMotion(0, 0, 0, 0);

    private final double startTime;
    private final long startSpeed;
    private final long acceleration;
    private final long maxSpeed;

    private final double timeToLimit;
    private final long distanceToLimit;

    LimitedLongMotion(double startTime, long startSpeed, long acceleration) {
        this(startTime, startSpeed, acceleration, NO_LIMIT);
    }

    LimitedLongMotion(double startTime, long startSpeed, long acceleration, long maxSpeed) {
        this.startTime = startTime;
        this.startSpeed = startSpeed;
        this.acceleration = acceleration;
        this.maxSpeed = maxSpeed;

        timeToLimit = computeTimeToLimit();
        distanceToLimit = Double.isFinite(timeToLimit)
                ? distanceAfter(startSpeed, acceleration, timeToLimit)
                : NO_LIMIT;
    }

    double getStartTime() {
        return startTime;
    }

    long getStartSpeed() {
        return startSpeed;
    }

    double getTimeToLimit() {
        return timeToLimit;
    }

    long getDistanceToLimit() {
        return distanceToLimit;
    }

    long getMaxSpeed() {
        return maxSpeed;
    }

    long speedAt(double time) {
        checkTime(time);
        if (Double.isFinite(timeToLimit) && time - startTime >= timeToLimit) {
            return maxSpeed;
        }
        return speedAfter(startSpeed, acceleration, time - startTime);
    }

    long accelerationAt(double time) {
        checkTime(time);
        if (Double.isFinite(timeToLimit) && time - startTime >= timeToLimit) {
            return 0L;
        }
        return acceleration;
    }

    long distanceFromStart(double time) {
        return distanceBetween(startTime, time);
    }

    long distanceBetween(double fromTime, double toTime) {
        if (startTime > fromTime || fromTime > toTime) {
            throw new IllegalArgumentException("Incorrent time window");
        }

        long distance;
        long currStartSpeed = speedAt(fromTime);
        long currStartAcc = accelerationAt(fromTime);

        // The window crosses the limit time, so it is split into an accelerating part and a cruise
        // part; e.g. v0 0, acceleration 2 and maxSpeed 4 give timeToLimit 2, and
        // distanceBetween(1, 3) is 3 from speed 2 over one second plus 4 at cruise, 7.
        if (Double.isFinite(timeToLimit) && fromTime - startTime < timeToLimit && toTime - startTime >= timeToLimit) {
            distance = distanceAfter(currStartSpeed, currStartAcc, timeToLimit - (fromTime - startTime))
                    + distanceAfter(maxSpeed, 0, toTime - startTime - timeToLimit);
        } else {
            distance = distanceAfter(currStartSpeed, currStartAcc, toTime - fromTime );
        }

        return distance;
    }

    double timeToCover(double time, long distance) {
        long currStartSpeed = speedAt(time);
        long currStartAcc = accelerationAt(time);
        long totalDistance = distanceBetween(startTime, time);

        // When the motion is already at or past the limit distance, or never reaches it, the
        // motion from time on is a single phase.
        if (distanceToLimit == NO_LIMIT || totalDistance >= distanceToLimit) {
            return solveTime(currStartSpeed, currStartAcc, distance);
        }

        // The requested distance spans the limit, so the result is the time to reach the limit
        // plus the cruise time for the rest; with the motion above, time 1 and distance 5 give 1
        // second to cover 3 and 0.5 seconds to cover 2 at speed 4, 1.5.
        if (totalDistance + distance > distanceToLimit) {
            return solveTime(currStartSpeed, currStartAcc, distanceToLimit - totalDistance)
                    + solveTime(maxSpeed, 0, totalDistance + distance - distanceToLimit);
        }

        // Landing exactly on the limit reuses the precomputed timeToLimit instead of solving
        // again.
        if (totalDistance + distance == distanceToLimit) {
            return timeToLimit - (time - startTime);
        } else {
            return solveTime(currStartSpeed, currStartAcc, distance);
        }
    }

    double timeToCover(long distance) {
        return timeToCover(startTime, distance);
    }

    private static long speedAfter(long startSpeed, long acceleration, double time) {
        return Math.round(startSpeed + acceleration * time);
    }

    private static long distanceAfter(long startSpeed, long acceleration, double time) {
        if ((startSpeed == 0 && acceleration == 0) || time == 0) {
            return 0;
        }
        return Math.round(startSpeed * time + acceleration * time * time / 2);
    }

    /**
     * Returns the smallest non-negative t with startSpeed·t + acceleration·t²/2 = distance,
     * positive infinity when there is neither speed nor acceleration, and negative infinity when
     * no such root exists. The casts to double keep startSpeed squared from overflowing a long.
     */
    static double solveTime(long startSpeed, long acceleration, long distance) {
        if (distance == 0) {
            return 0.0;
        }

        if (acceleration == 0) {
            return startSpeed == 0 ? Double.POSITIVE_INFINITY : (double) distance / startSpeed;
        }

        double D = (double) startSpeed * startSpeed + 2.0 * acceleration * distance;

        if (D < 0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (D == 0) {
            return -(double) startSpeed / acceleration;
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
     * Distance needed to change from currentSpeed to targetSpeed; Long.MAX_VALUE when the
     * acceleration does not point toward the target, zero included, and 0 when its magnitude is
     * Long.MAX_VALUE. E.g. going from 0 to 4 at acceleration 2 takes 2 seconds and 4 units.
     */
    static long distanceToReach(long currentSpeed, long acceleration, long targetSpeed) {
        if (currentSpeed == targetSpeed) {
            return 0L;
        }

        if (Math.signum(targetSpeed - currentSpeed) != Math.signum(acceleration)) {
            return NO_LIMIT;
        }

        if (Math.abs(acceleration) == NO_LIMIT) {
            return 0L;
        }

        double time = (double) (targetSpeed - currentSpeed) / acceleration;
        return Math.round((currentSpeed + acceleration * time / 2) * time);
    }

    static long speedAfterDistance(long currentSpeed, long acceleration, long distance) {
        // A negative radicand makes sqrt return NaN, which Math.round turns into 0.
        return Math.round(Math.sqrt((double) currentSpeed * currentSpeed + 2.0 * acceleration * distance));
    }

    /**
     * Returns 0 when already at the cap, positive infinity without acceleration, and negative
     * infinity when the acceleration moves speed away from the cap.
     */
    private double computeTimeToLimit() {
        long deltaSpeed = maxSpeed - startSpeed;
        if (deltaSpeed == 0) {
            return 0.0;
        }
        if (acceleration == 0) {
            return Double.POSITIVE_INFINITY;
        }

        double diffTime = (double) deltaSpeed / acceleration;

        if (diffTime < 0) {
            return Double.NEGATIVE_INFINITY;
        }
        return diffTime;
    }

    boolean isStopped(double time) {
        checkTime(time);
        return speedAt(time) == 0 && accelerationAt(time) == 0;
    }

    boolean isEquivalentTo(LimitedLongMotion motion, double time) {
        // Equal caps, and equal accelerations and speeds at time, give the same speed from time
        // on; time must not precede either start time.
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
