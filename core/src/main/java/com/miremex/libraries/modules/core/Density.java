package com.miremex.libraries.modules.core;

import com.miremex.engine.markup.density_map.DensityMapUtils;

import java.io.Serializable;

/**
 * Provides density value representation.
 * The class exists to get an instance of value that catches density changes.
 */
public class Density implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The value below which density number is considered to be zero.
	 */
	private static final double ZERO_THRESHOLD = 0.001;

	private double value = 0;

	public void set(double val) {
		// Values at or below 0.001, including small negatives left by repeated additions and
		// subtractions, are stored as exactly 0. For example, -1e-17 becomes 0.
		this.value = val <= ZERO_THRESHOLD ? 0 : val;
	}

	public double get() {
		return this.value;
	}

	public double getDisplayDensity() {
		return DensityMapUtils.roundDensity(this.value);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is decided by DensityMapUtils.areDensitiesEqual, not by exact comparison of the
		// values.
		if (!(obj instanceof Density)) return false;
		return equals((Density) obj);
	}

	/**
	 * Compares two densities. Returns true if they are equal and false otherwise.
	 */
	public boolean equals(Density d) {
		return d != null && equals(d.value);
	}

	public boolean equals(double val) {
		return DensityMapUtils.areDensitiesEqual(value, val);
	}
}
