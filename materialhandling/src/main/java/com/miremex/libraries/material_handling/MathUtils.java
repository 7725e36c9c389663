package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Represents a piecewise linear function of time with a given initial time, speed, acceleration and speed limit.
 * <br/><br/>
 * When the motion reaches the speed limit, the speed stays constant and the acceleration becomes zero.
 * <br/><br/>
 * Unlike {@code ItemMotionProfile}, {@code MathUtils} supports speed limit in the motion specification.
 */
class MathUtils implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Zero speed and zero limit make computeTimeToLimit return 0, so this profile is at its limit
     * from the start.
     */
    final static MathUtils ZERO = new MathUtils(0, 0, 0, 0);

    private final double startTime;
    private final double startSpeed;
    private final double acceleration;
    private final double limit; // speed limit

    /**
     * 0 when starting at the limit, positive infinity without acceleration, and negative infinity
     * when acceleration moves the speed away from the limit. The cap applies only when this is
     * finite.
     */
    private final double timeToLimit;
    private final double distanceToLimit; // might be infinite. Means no speed limit.
    /**
     * Creates an instance of MathUtils for motion with speed
     * limit If full specification is not available, use {@code ItemMotionProfile} instead
     */
    MathUtils(double startTime, double startSpeed, double startAcceleration, double speedLimit){
        this.startTime = startTime;
        this.startSpeed = startSpeed;
        this.acceleration = startAcceleration;
        this.limit = speedLimit;
        // Must follow the field assignments, because computeTimeToLimit reads limit, startSpeed
        // and acceleration. Example: v0 = 1, a = 2, limit = 5 gives timeToLimit 2 and
        // distanceToLimit 1*2 + 2*4/2 = 6.
        this.timeToLimit = computeTimeToLimit();
        this.distanceToLimit = Double.isFinite(timeToLimit)
                ? distanceAfter(startSpeed, startAcceleration, timeToLimit)
                : Double.POSITIVE_INFINITY;
    }


    MathUtils(double startTime, double startSpeed, double startAcceleration){
        // An infinite limit makes timeToLimit infinite, so the speed is never capped.
        this(startTime, startSpeed, startAcceleration, Double.POSITIVE_INFINITY);
    }

    double getStartTime(){
        return startTime;
    }

    double getStartSpeed() {
        return startSpeed;
    }

    double getTimeToLimit() {
        return timeToLimit;
    }

    double getDistanceToLimit(){
        return distanceToLimit;
    }

    double getLimit() {
        return limit;
    }

    double speedAt(double time){
        checkTime(time);
        // Once the limit is reached, the exact limit is returned instead of v0 + a*t, so rounding
        // cannot overshoot it.
        if(Double.isFinite(timeToLimit) && time - startTime >= timeToLimit){
            return limit;
        }
        return velocityAfter(startSpeed, acceleration, time-startTime);
    }

    double accelerationAt(double time) {
        checkTime(time);
        if(Double.isFinite(timeToLimit) && time - startTime >= timeToLimit){
            return 0;
        }
        return acceleration;
    }

    double distanceTo(double t){
        return distanceBetween(startTime, t);
    }

    double timeToDistance(double s){
        return timeToDistance(startTime, s);
    }

    /**
     * The result is a duration measured from t.
     */
    double timeToDistance(double t, double s){
        double currentSpeed = speedAt(t);
        double currentAccel = accelerationAt(t);
        double passed = distanceBetween(startTime, t);

        // A distance that crosses the point where the limit is reached is split into an
        // accelerating part and a constant-speed part. With the example above, starting at
        // startTime with s = 10: 2 for the first 6, then 4 / 5 = 0.8, for 2.8 in total.
        if(Double.isFinite(distanceToLimit) && passed < distanceToLimit){
            if(passed + s > distanceToLimit){
                double tau1 = timeForDistance(currentSpeed, currentAccel, distanceToLimit - passed);
                double tau2 = timeForDistance(limit, 0, passed + s - distanceToLimit);
                return tau1 + tau2;
            }
            if(passed + s == distanceToLimit){
                return timeToLimit - (t - startTime);
            }
        }
        return timeForDistance(currentSpeed, currentAccel, s);
    }

    double distanceBetween(double t1, double t2){
        // Requires startTime <= t1 <= t2.
        if((startTime > t1) || t1 > t2){
            throw new IllegalArgumentException("Incorrent time window");
        }
        else{
            double v = this.speedAt(t1);
            double a = this.accelerationAt(t1);
            // When the window straddles the limit point, the motion accelerates for dt1 and then
            // travels at the limit for dt2.
            if(Double.isFinite(timeToLimit) && t1 - startTime < timeToLimit && t2 - startTime >= timeToLimit){
                double dt1 = timeToLimit - (t1 - startTime);
                double dt2 = t2 - startTime - timeToLimit;
                return distanceAfter(v, a, dt1) + distanceAfter(limit, 0, dt2);
            }
            double duration = t2 - t1;
            return distanceAfter(v, a, duration);
        }
    }

    /**
     * Returns true, if both speed and acceleration are 0.
     * @param t - time to be checked
     */
    boolean isStoppedAt(double t){
        checkTime(t);
        if((speedAt(t) == 0) && accelerationAt(t) == 0){
            return true;
        }
        return false;
    }

    boolean sameAs(MathUtils mu, double t){
        // Compares limit, speed and acceleration at t only. Start times and start speeds are not
        // compared.
        return (this.limit == mu.limit) && (this.accelerationAt(t) == mu.accelerationAt(t)) && (this.speedAt(t) == mu.speedAt(t));
    }

    static double velocityAfter(double initialSpeed, double acceleration, double duration) {
        return initialSpeed + acceleration * duration;
    }

    /**
     * lim [as when v0 -> 0, a -> Inf.]= v0 * t + a * t^2 / 2. -> 0.
     * @param initialSpeed - initial speed
     * @param acceleration - acceleration
     * @param duration - duration of period of time
     */
    private static double distanceAfter(double initialSpeed, double acceleration, double duration){
        // Avoids a NaN from 0 * infinity, e.g. infinite acceleration with zero duration, which the
        // limit above says should be 0.
        if((initialSpeed == 0 && acceleration == 0) || duration == 0){
            return 0;
        }
        return initialSpeed * duration + acceleration * duration * duration / 2.0;
    }

    /**
     * Calculates time when an object would travel the specified distance. The first root of the equation x(t) =  x + distance is calculated.
     * @param initialSpeed - initial speed
     * @param acceleration - acceleration
     * @param distance - distance which need to be covered
     * @return double - simulation time needed to cover the specified distance. If it will be never covered, POSITIVE or
     *                   NEGATIVE infinity will return.
     */
    static double timeForDistance(double initialSpeed, double acceleration, double distance) {

        // Zero distance takes zero time, even with no speed or acceleration.
        if(distance == 0){
            return 0;
        }

        if(acceleration == 0){
            // A distance that is never covered gives positive infinity.
            return initialSpeed == 0 ? Double.POSITIVE_INFINITY : distance / initialSpeed;
        }

        double d = initialSpeed * initialSpeed + 2 * acceleration * distance;
        // Negative infinity when the motion decelerates to a stop short of the distance.
        if(d < 0){
            return Double.NEGATIVE_INFINITY;
        }
        if(d == 0){
            return -initialSpeed / acceleration;
        }
        double t1 = (Math.sqrt(d) - initialSpeed) / acceleration;
        double t2 = (-Math.sqrt(d) - initialSpeed) / acceleration;
        // The smallest non-negative root wins, with negative infinity if there is none.
        double tPositive = Double.NEGATIVE_INFINITY;
        if(t1 >= 0){
            tPositive = t1;
        }
        if(t2 >= 0){
            if((t1 < 0) || (t2 < t1)){
                tPositive = t2;
            }
        }
        return tPositive;
    }

    /**
     * Returns distance which need to be covered to reach is sign same as acceleration one
     * zero acceleration means inf distance
     * @param from - starting speed
     * @param a - acceleration
     * @param to - ending speed
     * @return distance to travel
     */
    static double distanceToSpeed(double from, double a, double to){
        if(from == to){
            return 0;
        }
        // Zero acceleration also lands here, since its signum is 0. The result carries the sign of
        // to - from.
        if(Math.signum(to - from) != Math.signum(a)){
            // sign is incompatible -> never reach `to`
            return Double.POSITIVE_INFINITY * Math.signum(to - from);
        }
        if(Math.abs(a) == Double.POSITIVE_INFINITY){
            return 0;
        }
        double t = (to - from) / a;
        // Example: from = 2, a = 1, to = 4 gives t = 2 and distance (2 + 1) * 2 = 6.
        return (from + a * t / 2) * t;
    }

    static double startSpeedFor(double a, double d, double v){
        // Inverse of v^2 = u^2 + 2ad, e.g. a = 1, d = 6, v = 4 gives 2. The result is NaN when v^2
        // < 2ad.
        return Math.sqrt(v * v - 2 * a * d);
    }

    private double computeTimeToLimit(){
        double deltaVel = limit - startSpeed;
        if(deltaVel == 0){
            // already on the limit
            return 0;
        }
        if(acceleration == 0){
            return Double.POSITIVE_INFINITY;
        }
        double t = deltaVel / acceleration;
        if(t < 0){
            return Double.NEGATIVE_INFINITY;
        }
        return t;
    }

    private void checkTime(double t){
        if(t < startTime){
            throw new IllegalArgumentException("Incorrent current time");
        }
    }

    @Override
    public String toString() {
        return "t0 = " + startTime
                + "\nv0 = " + startSpeed
                + "\na = " + acceleration
                + "\nvmax = " + limit
                + "\ntime to reach speed limit = " + timeToLimit
                + "\ndistance to reach speed limit = " + distanceToLimit;
    }

}
