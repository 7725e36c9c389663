package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class PedBounds implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean limited;
	private double maxValue;
	private double scale;
	private Vector2D minCorner = new Vector2D(0., 0.);
	private Vector2D maxCorner = new Vector2D(1., 1.);

	/**
	 * Defaults: not limited, maxValue Double.MAX_VALUE, scale 1, corners (0,0) and (1,1).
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

	Vector2D getMinCorner() {
		return minCorner;
	}

	Vector2D getMaxCorner() {
		return maxCorner;
	}

	void reset() {
		limited = false;
		maxValue = Double.MAX_VALUE;
		scale = 1.;
		// The corners are set in place, so references returned by the getters stay current after
		// reset.
		minCorner.set(0., 0.);
		maxCorner.set(1., 1.);
	}

}
