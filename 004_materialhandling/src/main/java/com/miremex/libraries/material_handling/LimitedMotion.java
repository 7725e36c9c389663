package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Describes the motion which 
 * <ul>
 * <li>starts at t0 with initial speed v0 and constant acceleration a</li>
 * <li>never exceeds vmax</li>
 * </ul>
 */
class LimitedMotion implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final long NO_LIMIT = Long.MAX_VALUE;

	static final LimitedMotion ZERO = new LimitedMotion(0, 0, 0, 0);

	private final double startTime;
	private final long startSpeed;
	private final long acceleration;
	private final long speedLimit;

	private final double timeToLimit;
	private final long distanceToLimit;

	LimitedMotion(double startTime, long startSpeed, long acceleration) {
		this(startTime, startSpeed, acceleration, NO_LIMIT);
	}

	LimitedMotion(double startTime, long startSpeed, long acceleration, long speedLimit) {
		this.startTime = startTime;
		this.startSpeed = startSpeed;
		this.acceleration = acceleration;
		this.speedLimit = speedLimit;
		this.timeToLimit = computeTimeToLimit();
		// An infinite timeToLimit means the limit is never reached, so the distance is NO_LIMIT. A
		// timeToLimit of 0 (the motion starts at the limit) gives a distance of 0.
		this.distanceToLimit = Double.isFinite(timeToLimit) ? accelDistance(startSpeed, acceleration, timeToLimit) : NO_LIMIT;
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

	long getSpeedLimit() {
		return speedLimit;
	}

	/**
	 * 
	 * @param currentTime
	 * @return the speed v(time)
	 */
	long distanceAt(double currentTime) {
		checkTime(currentTime);
		if (Double.isFinite(timeToLimit) && (currentTime - startTime >= timeToLimit)) {
			return speedLimit;
		}
		return offsetAfter(startSpeed, acceleration, currentTime - startTime);
	}

	/**
	 * 
	 * @param currentTime
	 * @return the acceleration a(t) in given moment of time
	 */
	long accelerationAt(double currentTime) {
		checkTime(currentTime);
		if (Double.isFinite(timeToLimit) && (currentTime - startTime >= timeToLimit)) {
			return 0;
		}
		return acceleration;
	}

	/**
	 * Returns the same value as {@link #distanceBetween(double, double) distanceBetween(startTime, time)}.
	 */
	long distanceAtTime(double time) {
		return distanceBetween(startTime, time);
	}

	/**
	 *
	 * @param from
	 * @param to
	 * @return an approximation for the definite integral from 'from' to 'to'.
	 * If the speed limit is reached inside the window, the integral is split into the accelerating
	 * phase up to timeToLimit and the phase at constant speedLimit after it.
	 */
	long distanceBetween(double from, double to) {
		// from must not be before startTime, and to must not be before from.
		if (startTime > from || from > to) throw new IllegalArgumentException("Incorrent time window");
		long distanceToL = distanceAt(from);
		long accel = accelerationAt(from);

		// For example, v0=0, a=2 and limit 4 give timeToLimit 2. Over [startTime, startTime+3] the
		// result is accelDistance(0,2,2)=4 plus accelDistance(4,0,1)=4, which is 8.
		if (Double.isFinite(timeToLimit) && from - startTime < timeToLimit && to - startTime >= timeToLimit) {
			return accelDistance(distanceToL, accel, timeToLimit-(from - startTime)) +
					accelDistance(speedLimit, 0, to - startTime - timeToLimit);
		}
		return accelDistance(distanceToL, accel, to - from);
	}

	/**
	 * @param currentTime
	 * @param distance
	 * @return time required to travel given length of path
	 */
	double timeToTravel(double currentTime, long distance) {
		return timeToTravelFrom(currentTime, distance, false);
	}

	/**
	 * Helper method for optimization. Faster in case we know acceleration at logTime.
	 * @param logTime
	 * @param distance
	 * @param lastAcceleration whether the motion already moves at the speed limit at logTime
	 * @return the time to travel given distance so that the motion starting from logTime is consistent with current motion
	 */
	double timeToTravelFrom(double logTime, long distance, boolean lastAcceleration) {
		long speed;
		long acceleration;
		// A caller that knows the motion is already at the limit at logTime skips evaluating the
		// speed and acceleration there.
		if (lastAcceleration) {
			speed = speedLimit;
			acceleration = 0;
		} else {
			speed = distanceAt(logTime);
			acceleration = accelerationAt(logTime);
		}
		// Distance is always measured from startTime, so it can be compared with distanceToLimit,
		// which is also measured from startTime.
		long coveredDistance = distanceBetween(startTime, logTime);

		if (distanceToLimit != NO_LIMIT && coveredDistance < distanceToLimit) {
			// It means that initially speed!=speedLimit at this point and thus this branch is eligible
			if ((coveredDistance + distance) > distanceToLimit) {
				// The travel crosses the point where the limit is reached. It is split into an
				// accelerating part and a part at constant speedLimit.
				double timeToLimitFromLogTime = timeToReach(speed, acceleration, distanceToLimit - coveredDistance);
				return timeToLimitFromLogTime + timeToReach(speedLimit, 0, coveredDistance + distance - distanceToLimit);
			}
			else if (coveredDistance + distance == distanceToLimit) {
				return timeToLimit - (logTime - startTime);
			}
		}
		double time = timeToReach(speed, acceleration, distance);
		return time;
	}

	/**
	 * @param distance
	 * @return time required to travel given length of path
	 */
	double timeToDistance(long distance) {
		return timeToTravel(startTime, distance);
	}

	/**
	 * Checks if the agent is "stopped" (current speed and acceleration are 0) at the given point of time. 
	 *
	 * @return true if the motion is stopped, false otherwise
	 */
	boolean isStopped(double time) {
		checkTime(time);
		return distanceAt(time) == 0 && accelerationAt(time) == 0;
	}

	/**
	 * Checks whether the properties of these motions are such that they are equal for all t starting from given moment.
	 * The assumption is that both motions have the same startTime.
	 */
	boolean isEquivalentTo(LimitedMotion another, double from) {
		if (this.speedLimit != another.speedLimit) return false;
		if ((this.accelerationAt(from) != another.accelerationAt(from))) return false;
		if ((this.distanceAt(from) != another.distanceAt(from))) return false;
		return true;
	}

	private static long offsetAfter(long initialOffset, long initialSpeed, double delta) {
		return Math.round(initialOffset+initialSpeed*delta);
	}

	/**
	 * Special case in order to avoid  0*infinity expressions
	 * As well as inapropriate short period of acceleration
	 * @param initialSpeed
	 * @param acceleration
	 * @param t
	 * @return
	 */
	private static long accelDistance(long initialSpeed, long acceleration, double t) {
		// With t==0 the result is 0 and no infinite or huge speed gets multiplied by 0.
		if ((initialSpeed == 0 && acceleration == 0) || t == 0) return 0;
		return Math.round(initialSpeed*t + acceleration*t*t/2);
	}

	/**
	 * Solve[distance==v0*t+a*t^2/2,t]
	 * @param distance length of distance to travel
	 * @return time required to cover given distance
	 */
	static double timeToReach(long initialSpeed, long acceleration, long distance) {
		// Returns the smallest non-negative root. A motion at zero speed with no acceleration
		// never arrives, which gives POSITIVE_INFINITY. NEGATIVE_INFINITY means no non-negative
		// root. For example, v0=2, a=2 and distance 8 give 2.
		if (distance == 0) return 0;
		if (acceleration == 0) {
			if (initialSpeed == 0) return Double.POSITIVE_INFINITY;
			return (double) distance / initialSpeed;
		}
		final double v = initialSpeed;
		final double discriminant = v*v+(2.0*acceleration*distance);
		if (discriminant < 0) return Double.NEGATIVE_INFINITY;
		if (discriminant == 0) return -((double) initialSpeed) / acceleration;
		final double d = Math.sqrt(discriminant);
		final double t1 = (d - initialSpeed) / acceleration;
		final double t2 = (-d - initialSpeed) / acceleration;
		double time = Double.NEGATIVE_INFINITY;
		if (t1 >= 0) time = t1;
		if (t2 >= 0 && ((t1 < 0) || (t2 < t1))) time = t2;
		return time;
	}

	/**
	 * Solve[speed==v0+a*t,t] or {0 if speed == v0}
	 * @param speed
	 * @return length of path required to reach given value of speed
	 */
	static long distanceToSpeed(long initialSpeed, long acceleration, long speed) {
		if (initialSpeed == speed) return 0;
		// If the acceleration points away from the target speed, the speed is never reached, which
		// gives NO_LIMIT. For example, v0=2, a=2 and speed 6 give deltaT=2 and (2+2)*2=8.
		if (Math.signum(speed-initialSpeed) != Math.signum(acceleration)) return NO_LIMIT;
		if (Math.abs(acceleration) == NO_LIMIT) return 0;
		final double deltaT = ((double)(speed-initialSpeed))/acceleration;
		return Math.round((initialSpeed + ((double)acceleration)*deltaT/2) * deltaT);
	}

	static long speedAtDistance(long initialSpeed, long acceleration, long distance) {
		return Math.round(Math.sqrt(((double) initialSpeed)*initialSpeed+2*((double) acceleration)*distance));
	}

	/**
	 * For example, limit 10, v0 4 and a 2 give 3. A negative time means the acceleration moves
	 * away from the limit, which gives NEGATIVE_INFINITY.
	 */
	private double computeTimeToLimit() {
		final long dV = speedLimit - startSpeed;
		if (dV == 0) return 0;
		if (acceleration == 0) return Double.POSITIVE_INFINITY;
		final double time = ((double) dV) / acceleration;
		return time >= 0 ? time : Double.NEGATIVE_INFINITY;
	}

	private void checkTime(double time) {
		// Every query rejects moments before startTime.
		if (time < startTime) throw new IllegalArgumentException("Incorrent current time");
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("t0 = ").append(startTime)
		.append("\nv0 = ").append(startSpeed)
		.append("\na = ").append(acceleration)
		.append("\nvmax = ").append(speedLimit)
		.append("\ntime to reach speed limit = ").append(timeToLimit)
		.append("\ndistance to reach speed limit = ").append(distanceToLimit);
		return b.toString();
	}

}
