package com.miremex.libraries.fluid;

/**
 * Static public utilities.
 */
public final class Utils {
	
	/**
	 * The flow rates in the simulation are usually limited by the capacity before they reach this value.
	 */
	static public final double MAXIMUM_RATE = 1e10;
	
	/**
	 * Small values that appear in the model dynamics due to rounding errors up to this number are considered zero and ignored.
	 */
	static public final double TOLERANCE = 1e-6;   		// ignore flows smaller than this
	
	/**
	 * Small rate values that appear in the model dynamics due to rounding errors up to this number are considered zero and ignored.
	 */
	static public final double RATE_TOLERANCE = 1e-9;   	// ignore value differences up to this

	/**
	 * 0.01 x model time per batch.
	 */
	static public final double MINIMUM_RELATIVE_BATCH_LENGTH = 0.01;
}
