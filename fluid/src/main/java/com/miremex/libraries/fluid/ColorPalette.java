package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.io.Serializable;

/**
 * Lightweight module with colors used in the library
 */
abstract class ColorPalette implements Serializable{
	private static final long serialVersionUID = 1L;
	static final Color
	primaryColor = new Color(87,95,212),
	defaultBatchColor = UtilitiesColor.navy,
	
	tomato = UtilitiesColor.tomato,
	silver = UtilitiesColor.silver,
	royalBlue = UtilitiesColor.royalBlue,
	orange = UtilitiesColor.orange,
	amber = UtilitiesColor.orange,
	
	red = UtilitiesColor.red,
	lightBlue = new Color(122,161,217),
	darkBlue = new Color(53,107,186),
	
	translucentWhite = new Color(255, 255, 255, 192);

	private static final Color[] PALETTE = new Color[] {
		UtilitiesColor.cornflowerBlue,
		UtilitiesColor.blueViolet,
		UtilitiesColor.crimson,
		UtilitiesColor.darkOrange,
		UtilitiesColor.gold,
		
		UtilitiesColor.yellowGreen,
		UtilitiesColor.seaGreen,
		UtilitiesColor.deepSkyBlue,
		UtilitiesColor.teal,
		UtilitiesColor.sienna
	};
	
	/**
	 * The color associated with state of the block
	 * @param state - true for blue and false for silver
	 */
	static Color colorFor(final boolean state) {
		return state ? primaryColor : silver;
	}
	
	/**
	 * The color associated with state of the block.
	 * Returns the intermediate color when the state is true, state dependency is used and the capacity is positive.
	 */
	static Color colorForState(final boolean state, final boolean useStateDependency, final double capacity, final Color intermediateColor) {
		// Written as !(capacity <= 0), this also treats a NaN capacity as positive.
		if(useStateDependency && !(capacity <= 0) && state) {
			return intermediateColor;
		} else {
			return colorFor(state);
		}
	}
	
	/**
	 * Returns the phase of the animation period.
	 * @param period - the desired period
	 */
	static double phase(Agent agent, double period) {
		// Example: time 10, real-time scale 2 and period 3 give 80 % 3 = 2.
		return 16.0 * agent.time() /  agent.getEngine().getRealTimeScale() % period;
	}
	
	/**
	 * Get a color for a 3D batch
	 * @param batchType - a string or an object that implements <tt>Object.hashCode()</tt>
	 */
	static Color colorForBatch(final Object batchType) {
		// A null batchType throws here.
		if(batchType.equals(BatchTypes.DEFAULT_BATCH)) {
			return defaultBatchColor;
		} else {
			// The remainder can be negative, so abs maps it into 0..9. Example: hashCode -23 gives
			// -3, which becomes index 3. Equal types always get the same color, but different
			// types can share one.
			return PALETTE[Math.abs(batchType.hashCode() % PALETTE.length)];
		}
	}
}
