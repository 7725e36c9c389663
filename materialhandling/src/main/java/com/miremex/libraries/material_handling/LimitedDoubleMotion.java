package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Describes the motion which 
 * <ul>
 * <li>starts at t0 with initial speed v0 and constant acceleration a</li>
 * <li>never exceeds vmax</li>
 * </ul>
 */
class LimitedDoubleMotion implements Serializable {

	private static final long serialVersionUID = 1L;

	static final LimitedDoubleMotion ZERO = new LimitedDoubleMotion(0, 0, 0, 0);

	private final double startTime;
	private final double startSpeed;
	private final double acceleration;
	private final double speedLimit;

	private final double timeToLimit;
	private final double distanceToLimit;

	LimitedDoubleMotion(double startTime, double startSpeed, double acceleration) {
		// Without a limit, speedLimit is infinite. computeTimeToLimit then returns an infinite
		// time, and distanceToLimit stays infinite.
		this(startTime, startSpeed, acceleration, Double.POSITIVE_INFINITY);
	}

	LimitedDoubleMotion(double startTime, double startSpeed, double acceleration, double speedLimit) {
		this.startTime = startTime;
		this.startSpeed = startSpeed;
		this.acceleration = acceleration;
		this.speedLimit = speedLimit;
		// The NaN check runs before the derived fields are computed, so NaN never reaches
		// timeToLimit or distanceToLimit.
		if (Double.isNaN(acceleration) || Double.isNaN(speedLimit) || Double.isNaN(startSpeed) || Double.isNaN(startTime)) {
			throw new RuntimeException("Internal error: Invalid motion paramaters");
		}
		this.timeToLimit = computeTimeToLimit();
		this.distanceToLimit = Double.isFinite(timeToLimit) ? accelDistance(startSpeed, acceleration, timeToLimit) : Double.POSITIVE_INFINITY;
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

	double getSpeedLimit() {
		return speedLimit;
	}

	/**
	 * 
	 * @param currentTime
	 * @return the speed v(time)
	 */
	double speedAt(double currentTime) {
		// The speed is clamped to speedLimit once timeToLimit has elapsed. For example, v0=4, a=2
		// and an elapsed 1.5 give 7.
		checkTime(currentTime);
		if (Double.isFinite(timeToLimit) && (currentTime - startTime >= timeToLimit)) {
			return speedLimit;
		}
		return speedAfter(startSpeed, acceleration, currentTime - startTime);
	}

	/**
	 * 
	 * @param currentTime
	 * @return the acceleration a(t) in given moment of time
	 */
	double accelerationAt(double currentTime) {
		checkTime(currentTime);
		if (Double.isFinite(timeToLimit) && (currentTime - startTime >= timeToLimit)) {
			return 0;
		}
		return acceleration;
	}

	/**
	 * Returns the same value as {@link #distanceBetween(double, double) distanceBetween(startTime, time)}.
	 */
	double distanceAtTime(double time) {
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
	double distanceBetween(double from, double to) {
		// from must not be before startTime, and to must not be before from.
		if (startTime > from || from > to) throw new IllegalArgumentException("Incorrent time window");
		double speed = speedAt(from);
		double accel = accelerationAt(from);

		if (Double.isFinite(timeToLimit) && from - startTime < timeToLimit && to - startTime >= timeToLimit) {
			return accelDistance(speed, accel, timeToLimit-(from - startTime)) +
					accelDistance(speedLimit, 0, to - startTime - timeToLimit);
		}
		return accelDistance(speed, accel, to - from);
	}
	
	/**
	 * @return the time required to cover the given distance, starting at the given moment
	 */
	double timeToCover(double time, double distance) {
		double speed = speedAt(time);
		double accel = accelerationAt(time);
		
		
		double coveredDistance = distanceBetween(startTime, time);

		if ((Double.isFinite(distanceToLimit)) && (coveredDistance < distanceToLimit)) {
			// The distance crosses the point where the limit is reached. It is split into an
			// accelerating part and a part at constant speedLimit.
			if ((coveredDistance + distance) > distanceToLimit) {
				double timeToLimitFromLogTime = timeToReach(speed, accel, distanceToLimit - coveredDistance);
				return timeToLimitFromLogTime + timeToReach(speedLimit, 0, coveredDistance + distance - distanceToLimit);
			}
			else if (coveredDistance + distance == distanceToLimit) {
				return timeToLimit - (time - startTime);
			}
		}
		return timeToReach(speed, accel, distance);
		
	}
	
	double timeToCover(double distance) {
		return timeToCover(startTime, distance);
	}
	
	/**
	 * Checks if the agent is "stopped" (current speed and acceleration are 0) at the given point of time. 
	 *
	 * @return true if the motion is stopped, false otherwise
	 */
	boolean isStopped(double time) {
		checkTime(time);
		return speedAt(time) == 0 && accelerationAt(time) == 0;
	}

	/**
	 * Checks whether the properties of these motions are such that they are equal for all t starting from given moment.
	 * The assumption is that both motions have the same startTime.
	 */
	boolean isEquivalentTo(LimitedDoubleMotion another, double from) {
		if (this.speedLimit != another.speedLimit) return false;
		if ((this.accelerationAt(from) != another.accelerationAt(from))) return false;
		if ((this.speedAt(from) != another.speedAt(from))) return false;
		return true;
	}

	private static double speedAfter(double initialSpeed, double acceleration, double time) {
		return initialSpeed+acceleration*time;
	}

	/**
	 * Special case in order to avoid  0*infinity expressions
	 * As well as inapropriate short period of acceleration
	 * @param initialSpeed
	 * @param acceleration
	 * @param t
	 * @return
	 */
	private static double accelDistance(double initialSpeed, double acceleration, double t) {
		// If speedLimit is infinite and t is 0, the product would be NaN. The guard returns 0
		// instead.
		if ((initialSpeed == 0 && acceleration == 0) || t == 0) return 0;
		return initialSpeed*t + acceleration*t*t/2;
	}

	/**
	 * Solve[distance==v0*t+a*t^2/2,t]
	 * @param distance length of distance to travel
	 * @return time required to cover given distance
	 */
	static double timeToReach(double initialSpeed, double acceleration, double distance) {
		// Returns the smallest non-negative root. Zero speed with no acceleration gives
		// POSITIVE_INFINITY. NEGATIVE_INFINITY means no non-negative root.
		if (distance == 0) return 0;
		if (acceleration == 0) {
			if (initialSpeed == 0) return Double.POSITIVE_INFINITY;
			return distance / initialSpeed;
		}
		final double discriminant = initialSpeed*initialSpeed+(2*acceleration*distance);
		if (discriminant < 0) return Double.NEGATIVE_INFINITY;
		if (discriminant == 0) return -initialSpeed / acceleration;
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
	static double distanceToSpeed(double initialSpeed, double acceleration, double speed) {
		if (initialSpeed == speed) return 0;
		// An unreachable speed gives an infinity signed like speed-initialSpeed: positive when the
		// target is above, negative when below.
		if (Math.signum(speed-initialSpeed) != Math.signum(acceleration)) return Double.POSITIVE_INFINITY * Math.signum(speed-initialSpeed);
		if (Math.abs(acceleration) == Double.POSITIVE_INFINITY) return 0;
		final double deltaT = (speed-initialSpeed)/acceleration;
		return  (initialSpeed + acceleration*deltaT/2) * deltaT;
	}

	static double speedAtDistance(double distance, double acceleration, double finalSpeed) {
		return Math.sqrt(finalSpeed*finalSpeed-2*distance*acceleration);
	}

	/**
	 * An infinite speedLimit gives an infinite dV. That yields POSITIVE_INFINITY for zero or
	 * positive acceleration, and NEGATIVE_INFINITY for negative acceleration.
	 */
	private double computeTimeToLimit() {
		final double dV = speedLimit - startSpeed;
		if (dV == 0) return 0;
		if (acceleration == 0) return Double.POSITIVE_INFINITY;
		final double time = dV / acceleration;
		return time >= 0 ? time : Double.NEGATIVE_INFINITY;
	}

	private void checkTime(double time) {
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
