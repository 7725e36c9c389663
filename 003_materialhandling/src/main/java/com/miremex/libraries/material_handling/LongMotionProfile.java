/*
 * Models motion with constant acceleration from a start time, holding speed and acceleration as
 * longs and time as a double. speedAt and distanceAt give the speed and the distance travelled
 * since startTime. timeToCover inverts the distance formula through solveTime, then stores the
 * resulting distance under the arrival time in a per-instance cache that distanceAt reads before
 * computing. speedAt, distanceAt and timeToCover throw a RuntimeException for times before
 * startTime, and withSpeedLimit turns the profile into a LimitedLongMotion with the same start
 * values.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes the dependency between time and {@link Mover Mover's} speed and travelled distance.
 * <p>
 * This is an internal low-level class, use at your own risk.
 */
class LongMotionProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Start time, speed and acceleration are all zero, so isConstant holds and distanceAt returns
     * 0 for any time from 0 on.
     */
    static final LongMotionProfile ZERO = new LongMotionProfile(0, 0, 0);

    final double startTime;
    final long startSpeed;
    final long acceleration;

    /**
     * Maps an absolute time to the distance from startTime recorded by timeToCover; it is left out
     * of equals and hashCode.
     */
    private final Map<Double, Long> cache = new HashMap<>();

    LongMotionProfile(double startTime, long startSpeed, long acceleration) {
        this.startTime = startTime;
        this.startSpeed = startSpeed;
        this.acceleration = acceleration;
    }

    long speedAt(double time) {
        if (time < startTime) {
            throw new RuntimeException();
        }
        double deltaT = time - startTime;
        // The cast truncates toward zero, e.g. startSpeed 0, acceleration 3 and deltaT 0.5 give
        // 1.5 and then 1.
        return (long) (startSpeed + acceleration * deltaT);
    }

    long distanceAt(double time) {
        if (time < startTime) {
            throw new RuntimeException();
        } else if (time == startTime || isConstant()) {
            return 0;
        }
        Long dist = cache.get(time);
        if (dist != null) {
            return dist;
        }
        return distanceAfter(time - startTime, startSpeed, acceleration);
    }

    static long distanceAfter(double deltaT, long v0, long acc) {
        return Math.round(v0 * deltaT + acc * Math.pow(deltaT, 2) / 2);
    }

    double timeToCover(double time, double distance) {
        return timeToCover(time, MhlGeometry.toNanos(distance));
    }

    double timeToCover(double time, long distance) {
        if (time < startTime) {
            throw new RuntimeException();
        }
        double requiredDeltaT = solveTime(distance, speedAt(time), acceleration);
        // Records the total distance from startTime at the arrival time, so a later distanceAt for
        // exactly that time returns this sum instead of recomputing it from the formula.
        cache.put(time + requiredDeltaT, distance + distanceAt(time));
        return requiredDeltaT;
    }

    /**
     * Solves v0·t + a·t²/2 = d for t and keeps the smallest non-negative root, or negative
     * infinity when there is none; e.g. speed 2, acceleration 2 and distance 8 give D = 36, roots
     * 2 and -4, so 2. With neither acceleration nor speed the result is also negative infinity.
     */
    static double solveTime(long requiredDistance, long initialSpeed, long acceleration) {
        if (requiredDistance == 0) {
            return 0.0;
        }

        double currentSpeed = initialSpeed;
        if (acceleration == 0) {
            return currentSpeed == 0.0 ? Double.NEGATIVE_INFINITY : requiredDistance / currentSpeed;
        }
        double acc2 = acceleration;
        double D = currentSpeed * currentSpeed + 2 * acc2 * requiredDistance;

        if (D < 0) {
            return Double.NEGATIVE_INFINITY;
        } else if (D == 0) {
            return -currentSpeed / acc2;
        } else {
            double result = Double.NEGATIVE_INFINITY;
            double sqrtD = Math.sqrt(D);
            double t1 = (sqrtD - currentSpeed) / acc2;
            double t2 = (-sqrtD - currentSpeed) / acc2;

            if (t1 >= 0) {
                result = t1;
            }
            if (t2 >= 0 && (t1 < 0 || t2 < t1)) {
                result = t2;
            }
            return result;
        }
    }

    boolean isConstant() {
        return startSpeed == 0 && acceleration == 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (acceleration ^ (acceleration >>> 32));
        long temp_startTime = Double.doubleToLongBits(startTime);
        result = prime * result + (int) (temp_startTime ^ (temp_startTime >>> 32));
        result = prime * result + (int) (startSpeed ^ (startSpeed >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LongMotionProfile other = (LongMotionProfile) obj;
        if (acceleration != other.acceleration) {
            return false;
        }
        // Comparing bit patterns makes NaN start times equal to each other and 0.0 differ from
        // -0.0, matching hashCode.
        if (Double.doubleToLongBits(startTime) != Double.doubleToLongBits(other.startTime)) {
            return false;
        }
        if (startSpeed != other.startSpeed) {
            return false;
        }
        return true;
    }

    long distanceBetween(double timeFrom, double timeTo) {
        return distanceAfter(timeTo - timeFrom, speedAt(timeFrom), acceleration);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "{t0=" + startTime
                + ", v0=" + MhlGeometry.fromNanos(startSpeed)
                + ", a=" + MhlGeometry.fromNanos(acceleration) + "}";
    }

    boolean isEquivalentTo(LongMotionProfile mp) {
        if (acceleration != mp.acceleration) {
            return false;
        }
        if (startTime == mp.startTime && startSpeed == mp.startSpeed) {
            return true;
        }
        // Equal accelerations make the two speed lines parallel, so matching speeds at the later
        // start time means they agree from then on; distances are not compared.
        double time = Math.max(startTime, mp.startTime);
        if (speedAt(time) != mp.speedAt(time)) {
            return false;
        }
        return true;
    }

    LimitedLongMotion withSpeedLimit(double maxSpeed) {
        return new LimitedLongMotion(startTime, startSpeed, acceleration, MhlGeometry.toNanos(maxSpeed));
    }
}
