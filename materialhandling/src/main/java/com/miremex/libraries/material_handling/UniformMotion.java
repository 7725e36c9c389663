package com.miremex.libraries.material_handling;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Uniform motion (unconstrained), described by a quadratic function f(t) = a*t^2/2 + v0*t + x0
 */
class UniformMotion implements Serializable {

	private static final long serialVersionUID = 1L;
	
	static final UniformMotion ZERO = new UniformMotion(0, 0, 0);

	final double startTime;
	final long startRate;
	final long acceleration;

	/**
	 * Keyed by absolute moment. Entries come only from waitForCount. The cache is left out of
	 * equals and hashCode.
	 */
	private final Map<Double,Long> cache = new HashMap<>();

	UniformMotion(double startTime, long startRate, long acceleration) {
		this.startTime = startTime;
		this.startRate = startRate;
		this.acceleration = acceleration;
	}

	/*
	 * Rate v0 + a*(t - t0) at the given moment
	 */
	long rateAt(double currentTime) {
		// Moments before startTime are rejected. For example, v0=3, a=4 and
		// currentTime-startTime=0.5 give 3+4*0.5=5.
		if (currentTime < startTime) throw new RuntimeException();
		return (long) (startRate + acceleration * (currentTime - startTime));
	}

	/**
	 * @return the count accumulated over the interval [startTime, currentTime]
	 */
	long countSince(double currentTime) {
		if (currentTime < startTime) throw new RuntimeException();
		// A zero-length interval or a motion that never moves always accumulates 0.
		if (currentTime == startTime || isStationary()) return 0; // Useful to avoid costly exponentiation and invoking cache
		// A hit returns the exact count stored by waitForCount for this moment, instead of
		// recomputing and rounding it again.
		Long fromCache = cache.get(currentTime);
		if (fromCache != null) return fromCache;
		return countAfter(currentTime - startTime, startRate, acceleration);
	}

	/*
	 * @return the count accumulated over an interval of the given length
	 */
	static long countAfter(double interval, long startRate, long acceleration) {
		// Rounded to the nearest long. For example, interval 2, startRate 3 and acceleration 4
		// give 3*2+4*4/2=14.
		return Math.round(startRate*interval + acceleration*Math.pow(interval, 2)/2);
	}

	/**
	 * 
	 * @param currentTime moment of time which starts the period of waiting
	 * @param dt desired length of the period
	 * @return cutoff of the waiting interval, s, where current count added with a(t0)*t^2/2 + v(t0)*t equals to count shift after waiting 
	 */
	double waitFor(double currentTime, double dt) {
		final long dc = MaterialHandlingUtils.secondsToNanos(dt);
		return waitForCount(currentTime, dc);
	}

	/**
	 * 
	 * @param currentTime moment of time which starts the period of waiting
	 * @param dc desired length of the period
	 * @return cutoff of the waiting interval, s, where current count + a(t0)*t^2/2 + v(t0)*t == dc
	 */
	double waitForCount(double currentTime, long dc) {
		if (currentTime < startTime) throw new RuntimeException();
		// The quadratic is solved from currentTime, so it uses the rate at that moment rather than
		// v0.
		final long currentRate = rateAt(currentTime);
		final double t = timeToReach(dc, currentRate, acceleration);
		// The key is the end moment of the wait. The value is the count since startTime at that
		// moment: dc plus what had accumulated before currentTime.
		cache.put(currentTime + t, dc + countSince(currentTime));
		return t;
	}

	// solve[c==a*t^2/2+v*t,t]
	// Try to reuse this method when appropriate
	static double timeToReach(long c, long v, long a) {
		// Returns the smallest non-negative root. NEGATIVE_INFINITY means no root is non-negative,
		// or the rate and acceleration are both zero. For example, c=8, v=2 and a=2 give d=6, t1=2
		// and t2=-4, so the result is 2.
		if (c == 0) return 0;
		if (a == 0) {
			if (v == 0) return Double.NEGATIVE_INFINITY;
			return (double) c / v;
		}
		// v*v is computed in double, so large rates do not overflow long.
		final double discriminant = (double) v*v + ((double) 2)*a*c;
		if (discriminant < 0) return Double.NEGATIVE_INFINITY;
		if (discriminant == 0) return -((double) v) / a;
		final double d = Math.sqrt(discriminant);
		final double t1 = (d - v) / a;
		final double t2 = (-d - v) / a;
		double time = Double.NEGATIVE_INFINITY;
		if (t1 >= 0) time = t1;
		if (t2 >= 0 && ((t1 < 0) || (t2 < t1))) time = t2;
		return time; 
	}

	/**
	 * @return true in case velocity is zero and will remain zero for any future points in time
	 */
	boolean isStationary() {
		return startRate == 0 && acceleration == 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (acceleration ^ (acceleration >>> 32));
		long temp;
		temp = Double.doubleToLongBits(startTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (int) (startRate ^ (startRate >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		UniformMotion other = (UniformMotion) obj;
		if (acceleration != other.acceleration) return false;
		// Compared by bits, so 0.0 and -0.0 differ and NaN equals itself. This matches hashCode.
		if (Double.doubleToLongBits(startTime) != Double.doubleToLongBits(other.startTime)) return false;
		if (startRate != other.startRate) return false;
		return true;
	}

	/**
	 * @param from lower bound of integration interval
	 * @param to upper bound of integration interval
	 * @return difference between counts at the moments from and to
	 */
	long countBetween(double from, double to) {
		return countAfter(to - from, rateAt(from), acceleration);
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName())
				.append("{t0=").append(startTime)
				.append(", v0=").append(MaterialHandlingUtils.nanosToSeconds(startRate))
				.append(", a=").append(MaterialHandlingUtils.nanosToSeconds(acceleration))
				.append("}")
				.toString();
	}

	/**
	 * Checks whether the properties of these motions are such that they overlap for all t >= min(startTime1, startTime2)
	 * @param another
	 * @return
	 */
	boolean coincidesWith(UniformMotion another) {
		if (acceleration != another.acceleration) return false;
		if (startTime == another.startTime && startRate == another.startRate) return true;
		// Equal acceleration plus an equal rate at the later start time give equal rates from that
		// moment on.
		final double timeSinceBeginning = Math.max(startTime, another.startTime);
		if (rateAt(timeSinceBeginning) == another.rateAt(timeSinceBeginning)) return true;
		return false;
	}

	/**
	 * Creates the motion that starts at startTime with startRate and has the same
	 * acceleration, but reaches the speed limit of speedLimit
	 * @param speedLimit
	 * @return
	 */
	LimitedMotion withSpeedLimit(double speedLimit) {
		// speedLimit is given in seconds and converted to nanos. startRate becomes the start
		// speed.
		return new LimitedMotion(startTime, startRate, acceleration, MaterialHandlingUtils.secondsToNanos(speedLimit));
	}

}
