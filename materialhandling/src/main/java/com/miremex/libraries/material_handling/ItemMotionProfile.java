package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Specifies the motion of the item along single axis during some time period.
 * <br/><br/>
 * The speed of agents is specified using a piecewise linear function of time.
 * Item coordinate can be calculated only on one axis, because if coordinate is calculated along different axes, the function will be nonlinear.
 */
class ItemMotionProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A stationary profile starting at time 0. Any time >= 0 gives speed and distance 0.
     */
    final static ItemMotionProfile ZERO = new ItemMotionProfile(0.0, 0.0, 0.0);

    final double startTime;
    final double startSpeed;
    final double acceleration;

    /**
     * Creates an instance of ItemMotionProfile. The speed is assumed to be linear during the period of time.
     */
    ItemMotionProfile(double time, double speed, double acceleration){
        this.startTime = time;
        this.startSpeed = speed;
        this.acceleration = acceleration;
    }

    /**
     *  Returns speed at the specified moment of time
     */
    double speedAt(double time){
        // Times before startTime throw, because the profile is not extrapolated backwards.
        if(time < startTime){
            throw new RuntimeException();
        }
        double dt = time - startTime;
        return startSpeed + acceleration * dt;
    }

    /**
     *  Returns distance at the specified moment of time (relative to {@code startTime})
     */
    double distanceAt(double t){
        if(t < startTime){
            throw new RuntimeException();
        }
        double dt = t - startTime;
        // Distance from startTime, e.g. v0 = 2, a = 1, dt = 2 gives 4 + 2 = 6.
        return startSpeed * dt + acceleration * Math.pow(dt, 2) / 2.0;
    }

    /**
     * Calculates time when an object would travel the specified distance. The first root of the equation x(t) =  x + distance is calculated.
     */
    double timeToDistance(double startTime, double distance){
        // The parameter startTime shadows the field. The result is a duration measured from it,
        // not an absolute time.
        if(startTime < this.startTime){
            throw new RuntimeException();
        }

        double v = speedAt(startTime);

        // Unlike MathUtils.timeForDistance, zero speed with zero acceleration yields negative
        // infinity here.
        if(acceleration == 0){
            return v == 0 ? Double.NEGATIVE_INFINITY : distance / v;
        }

        double d = Math.pow(v, 2) + 2 * acceleration * distance;
        // A negative discriminant means the item stops before covering the distance.
        if(d < 0){
            return Double.NEGATIVE_INFINITY;
        }
        if(d == 0){
            // A single root is the moment the speed reaches zero, e.g. v = 2, a = -1, distance = 2
            // gives 2.
            return -v / acceleration;
        }
        double t1 = (Math.sqrt(d) - v) / acceleration;
        double t2 = (-Math.sqrt(d) - v) / acceleration;
        // The smallest non-negative root wins, e.g. v = 0, a = 2, distance = 4 has roots 2 and -2
        // and gives 2. If both roots are negative the result is negative infinity.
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
     * Returns true if motion profile is zero
     */
    boolean isStationary(){
        if(startSpeed == 0.0 && acceleration == 0.0){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Fields are hashed by their bits, as in equals. So 0.0 and -0.0 differ, NaN equals NaN,
        // and hashCode stays consistent with equals.
        temp = Double.doubleToLongBits(acceleration);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(startTime);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(startSpeed);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ItemMotionProfile other = (ItemMotionProfile) obj;
        if (Double.doubleToLongBits(acceleration) != Double.doubleToLongBits(other.acceleration))
            return false;
        if (Double.doubleToLongBits(startTime) != Double.doubleToLongBits(other.startTime))
            return false;
        if (Double.doubleToLongBits(startSpeed) != Double.doubleToLongBits(other.startSpeed))
            return false;
        return true;
    }

    /**
     * Returns the distance covered between the specified time moments
     * @deprecated
     */
    @Deprecated
    double distanceBetween(double t1, double t2) {
        // Requires startTime <= t1 <= t2, otherwise IllegalStateException.
        if((startTime > t1) || t1 > t2){
            throw new IllegalStateException();
        }
        else{
            double tau = t1 - startTime;
            double v = this.speedAfter(startSpeed, acceleration, tau);
            double dt = t2 - t1;
            return distanceAfter(v, acceleration, dt);
        }
    }

    /**
     * Returns the distance covered between the specified time moment and some later moment
     */
    double distanceFrom(double t1, double duration) {
        ItemMotionProfile newProfile = new ItemMotionProfile(t1, speedAt(t1), acceleration);
        return newProfile.distanceAt(t1 + duration);
    }

    /**
     * Returns speed after the specified period of time. Assumes that acceleration is constant during the period
     * @deprecated
     */
    @Deprecated
    private static double speedAfter(double initialSpeed, double acceleration, double duration){
        return initialSpeed + acceleration * duration;
    }

    /**
     * @deprecated
     */
    @Deprecated
    private static double distanceAfter(double initialSpeed, double acceleration, double duration){
        return initialSpeed * duration + acceleration * Math.pow(duration, 2) / 2.0;
    }

    /**
     * Returns {@code true} if distance between motion profiles is more or equals to gap at any moment of time from curTime to end.
     * @deprecated
     */
    @Deprecated
    boolean isClearOf(ItemMotionProfile other, double gap, double curTime){
        // A gap within 1e-4 of zero, including a negative one, is raised to 1e-4.
        if(Math.abs(gap) < 0.0001){
            gap = 0.0001;
        }
        return (gapTo(other, gap, curTime) >= 0);
    }

    /**
     * @deprecated
     */
    @Deprecated
    double gapTo(ItemMotionProfile motionProfile, double gap, double curTime) {
        // get item parameters
        double a1 = this.acceleration;
        double v1 = this.speedAt(curTime);
        double a2 = motionProfile.acceleration;
        double v2 = motionProfile.speedAt(curTime);
        // time before the distance between items becomes smaller than the specified gap
        return gapTime(v1, a1, v2, a2, gap);
    }

    /**
     * Returns the time before the distance between two motion profiles
     * @deprecated
     */
    @Deprecated
    private static double gapTime(double v1, double a1, double v2, double a2, double gap){
        if( v1 == v2 && a1 == a2) {
            // same speed and acceleration: the distance between profiles never changes
            return -1;
        }
        // Negative gaps down to -1e-4 count as rounding noise and become 0. Larger negative gaps
        // throw.
        if(gap < 0){
            double incorrectDistance = Math.abs(gap);
            if(incorrectDistance <= 0.0001) {
                gap = 0;
            }
            else{
                throw new RuntimeException("Incorrect distance: "+gap);
            }
        }
        // Works on relative motion: speed v1 - v2 and acceleration a1 - a2.
        return firstPositiveRoot(v1 - v2, a1 - a2, gap);
    }

    /**
     * Returns the first positive root of an equation defined by the input parameters.
     * If there is no real root, {@code -1} is returned; if no root is positive, negative infinity is returned.
     * @deprecated
     */
    @Deprecated
    private static double firstPositiveRoot(double firstSpeed, double acceleration, double distance) {
        // solve 0.5 * t * t * a + v * t - s = 0;
        if(acceleration == 0){
            // With zero relative speed and acceleration the distance never changes, which is
            // reported as -1.
            return firstSpeed == 0 ? -1 : distance / firstSpeed;
        } else {
            double d = firstSpeed * firstSpeed + 2 * acceleration * distance;
            if (d < 0) {
                return -1;
            } else {
                double t1 = (Math.sqrt(d) - firstSpeed) / acceleration;
                double t2 = (-Math.sqrt(d) - firstSpeed) / acceleration;
                double tPositive = Double.NEGATIVE_INFINITY;
                if (t1 >= 0) {
                    tPositive = t1;
                }
                if (t2 >= 0) {
                    if ((t1 < 0) || (t2 < t1)) {
                        tPositive = t2;
                    }
                }
                return tPositive;
            }
        }
    }

    @Override
    public String toString(){
        return getClass().getSimpleName()+"{t0="+startTime+", v0="+startSpeed+", a="+acceleration+"}";
    }

    boolean sameAs(ItemMotionProfile profile) {
        // When both accelerations are zero, only start speeds are compared, whatever the start times.
        if(this.acceleration == 0.0 && profile.acceleration == 0.0){
            return this.startSpeed == profile.startSpeed;
        }
        return (this.startTime == profile.startTime) && (this.startSpeed == profile.startSpeed) && (this.acceleration == profile.acceleration);
    }

    MathUtils withSpeedLimit(double speedLimit){
        // The same motion with its speed capped at speedLimit.
        return new MathUtils(startTime, startSpeed, acceleration, speedLimit);
    }
}
