package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class PedBounds implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean limited;
	private double maxValue;
	private double scale;
	private Vector2D velocityShift = new Vector2D(0., 0.);
	private Vector2D velocityDivisor = new Vector2D(1., 1.);

	/**
	 * Defaults: not limited, maxValue Double.MAX_VALUE, scale 1, velocity shift (0,0) and divisor
	 * (1,1).
	 */
	PedBounds() {
		reset();
	}

	boolean isLimited() {
		return limited;
	}

	void setLimited(boolean limited) {
		this.limited = limited;
	}

	double getMaxValue() {
		return maxValue;
	}

	void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	double getScale() {
		return scale;
	}

	void setScale(double scale) {
		this.scale = scale;
	}

	Vector2D getVelocityShift() {
		return velocityShift;
	}

	Vector2D getVelocityDivisor() {
		return velocityDivisor;
	}

	void reset() {
		limited = false;
		maxValue = Double.MAX_VALUE;
		scale = 1.;
		// The vectors are set in place, so references returned by the getters stay current after
		// reset.
		velocityShift.set(0., 0.);
		velocityDivisor.set(1., 1.);
	}

}
