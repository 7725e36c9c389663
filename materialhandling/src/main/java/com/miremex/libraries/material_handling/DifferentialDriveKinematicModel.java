package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.io.Serializable;

/**
 * The stored state (x, y, heading, linear speed and turn rate at a time) is held in the fields
 * inherited from MotionState. Its own field acceleration is the linear acceleration.
 */
public class DifferentialDriveKinematicModel extends MotionState implements Serializable {

	private static final long serialVersionUID = 1L;
	
	double acceleration;
	
	private double distanceTravelled;
	
	/**
	 * Scratch array for x, y, heading and speed, overwritten on every call by positionAt and
	 * advance.
	 */
	private double[] stateBuffer = new double[4];

	DifferentialDriveKinematicModel(
			double t, 
			double x,
			double y,
			double phi,
			double v,
			double turnRate, 
			MotionLimits profile
	) {
		super(t, x, y, phi, v, turnRate, profile);
	}
	

	
	@Override
	Position positionAt(double t, Position p) {
		computeState(t, stateBuffer);
		if (p == null) {
			p = new Position(stateBuffer[0], stateBuffer[1], stateBuffer[2]);
		} else {
			p.setLocation(stateBuffer[0], stateBuffer[1]);
			p.setRotation(stateBuffer[2]);
		}
		return p;
	}
	
	@Deprecated
	@Override
	void setSpeed(double speed) {
		this.speed = speed;
	}
	
	@Override
	void placeAt(double t, Point p) {
		// advance runs first, so motion up to t is counted before speed, acceleration and turn
		// rate are zeroed. A null point keeps the current location.
		advance(t);
		this.speed = 0;
		this.acceleration = 0;
		this.turnRate = 0;
		if (p == null) {
			return;
		}
		this.x = p.x;
		this.y = p.y;
		if (p instanceof Position) {
			// The heading is replaced only when the point is a Position.
			this.heading = ((Position)p).getRotation();
		}
	}
	
	private double[] computeState(double t, double[] states) {
		double speed = this.speed;
		double x, y, phi;
		phi = this.heading;
		double deltaT = t - this.time;
		// Evaluating at a time before the stored state throws.
		if (deltaT < 0) {
			throw new RuntimeException("currentTime lesser then kinematic model t");
		} else if (deltaT > 0) {
			speed = this.speed + acceleration * deltaT;
			if (Math.abs(speed) < 1e-05) {
				speed = 0;
			}
			double deltaTlinear;
			// Speed is clamped to [0, profile.maxSpeed]. deltaTlinear is the time spent
			// accelerating, and deltaT0 is the remainder spent at the clamped speed. Example: with
			// speed 1, acceleration 1, maxSpeed 2 and deltaT 4, speed would reach 5. That gives
			// deltaTlinear = 1 and deltaT0 = 3, so a straight path covers 1.5 + 3 × 2 = 7.5.
			if (speed > profile.maxSpeed) {
				if (acceleration > 1e-05) {
					deltaTlinear = deltaT - Math.min(deltaT, (speed - profile.maxSpeed) / acceleration);
				} else {
					deltaTlinear = deltaT;
				}
				speed = profile.maxSpeed;
			} else if (speed < 0) {
				if (Math.abs(acceleration) > 1e-05) {
					deltaTlinear = deltaT - speed / acceleration;
				} else {
					deltaTlinear = deltaT;
				}
				speed = 0;
			} else {
				deltaTlinear = deltaT;
			}
			double deltaT0 = deltaT - deltaTlinear;
			// With a turn rate the position comes from the closed-form arc integral. A rate below
			// 1e-05 is treated as straight motion along heading.
			if (Math.abs(this.turnRate) > 1e-05) {
				double cx = this.x
						- this.speed / this.turnRate * Math.sin(this.heading)
						- this.acceleration / ORCASolver.square(this.turnRate) * Math.cos(this.heading);
				double cy = this.y
						+ this.speed / this.turnRate * Math.cos(this.heading)
						- this.acceleration / ORCASolver.square(this.turnRate) * Math.sin(this.heading);
				double phi0 = this.turnRate * deltaTlinear + this.heading;
				x = cx + (this.turnRate * speed * Math.sin(phi0) + this.acceleration * Math.cos(phi0)) / ORCASolver.square(this.turnRate);
				y = cy + (-this.turnRate * speed * Math.cos(phi0) + this.acceleration * Math.sin(phi0)) / ORCASolver.square(this.turnRate);
				phi = phi0;
				if (deltaT0 != 0) {
					x += speed / this.turnRate * (-Math.sin(phi0) + Math.sin(deltaT0 * this.turnRate + phi0));
					y += speed / this.turnRate * (Math.cos(phi0) - Math.cos(deltaT0 * this.turnRate + phi0));
					phi += deltaT0 * this.turnRate;
				}
				phi = ORCASolver.normalizeAngle(phi);
			} else {
				x = this.x;
				y = this.y;
				x += (this.acceleration * ORCASolver.square(deltaTlinear) / 2 + deltaTlinear * this.speed) * Math.cos(this.heading); 
				y += (this.acceleration * ORCASolver.square(deltaTlinear) / 2 + deltaTlinear * this.speed) * Math.sin(this.heading);
				if (deltaT0 != 0) {
					x += deltaT0 * speed * Math.cos(this.heading);
					y += deltaT0 * speed * Math.sin(this.heading);
				}
			}
		} else {
			x = this.x;
			y = this.y;
			phi = this.heading;
		}
		
		if (states == null) {
			states = new double[4];
			states[0] = x;
			states[1] = y;
			states[2] = phi;
			states[3] = speed;
		} else {
			if (states.length < stateBuffer.length) {
				throw new RuntimeException("internal error: array for result has no enough length");
			}
			states[0] = x;
			states[1] = y;
			states[2] = phi;
			states[3] = speed;
		}

		return states;
	}

	@Override
	void setParameters(double[] p) {
		acceleration = p[0];
		turnRate = p[1];
		// Magnitudes under 1e-05 become 0 first. Then positive acceleration is capped by
		// maxAcceleration and negative by maxDeceleration. The turn rate is capped in magnitude by
		// maxTurnRate and keeps its sign.
		if (Math.abs(acceleration) < 1e-05) {
			acceleration = 0;
		}
		if (acceleration > 0) {
			acceleration = Math.min(acceleration, profile.maxAcceleration);
		} else {
			acceleration = -Math.min(-acceleration, profile.maxDeceleration);
		}
		turnRate = Math.signum(turnRate) * Math.min(Math.abs(turnRate), profile.maxTurnRate);
	}

	@Override
	void advance(double t) {
		if (time < t) {
			double deltaT = t - time;
			// The distance must be added before speed and time are rebased to t.
			double speed = computeState(t, stateBuffer)[3];
			double deltaTlinear = Math.abs(acceleration) > 1e-05
					? Math.min(deltaT, (speed - this.speed) / acceleration) : deltaT;
			distanceTravelled += this.speed * deltaTlinear + 0.5 * acceleration * deltaTlinear * deltaTlinear
					+ speed * (deltaT - deltaTlinear);
			this.x = stateBuffer[0];
			this.y = stateBuffer[1];
			this.heading = stateBuffer[2];
			this.speed = stateBuffer[3];
			this.time = t;
		}
	}

	@Override
	double velocityXAt(double t) {
		double speed = speedAt(t);
		// Projects the clamped speed onto the stored heading; velocityYAt returns the sine
		// component.
		return speed * Math.cos(heading);
	}

	@Override
	double velocityYAt(double t) {
		double speed = speedAt(t);
		return speed * Math.sin(heading);
	}
	
	@Override
	double speedAt(double t) {
		double deltaT = t - time;
		if (deltaT < 0) {
			throw new RuntimeException("currentTime lesser then kinematic model t");
		}
		double speed = acceleration * deltaT + this.speed;
		if (speed > profile.maxSpeed) {
			speed = profile.maxSpeed;
		} else if (speed < 0) {
			speed = 0;
		}
		return speed;
	}

	@Override
	double totalLength() {
		return distanceTravelled;
	}
	
}
