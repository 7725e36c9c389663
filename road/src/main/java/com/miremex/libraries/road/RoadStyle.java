/*
 * Holds shared colours and a dash animation offset for drawing roads; it cannot be instantiated.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;

abstract class RoadStyle {
	private RoadStyle() {
		throw new UnsupportedOperationException();
	}

	static final Color darkLine = new Color(80, 80, 80);
	static final Color lightLine = new Color(130, 130, 130);
	static final Color darkMarking = new Color(80, 80, 80);
	static final Color idleColor = UtilitiesColor.silver;
	static final Color highlightColor = UtilitiesColor.royalBlue;
	static final Color warningColor = UtilitiesColor.red;

	static Color lineColor(boolean activeEdit) {
		return activeEdit ? darkLine : idleColor;
	}

	static Color markingColor(boolean activeEdit) {
		return activeEdit ? darkMarking : idleColor;
	}

	/**
	 * The offset advances eight units per unit of model time divided by the real-time scale and
	 * wraps at dashLength: time 1.5, scale 1 and dash 5 give 12 mod 5, which is 2.
	 */
	static double dashOffset(Agent owner, boolean moving, double dashLength) {
		if (!moving)
			return 0;
		final double multiplier = 8;
		return (multiplier * owner.time() / owner.getEngine().getRealTimeScale()) % dashLength;
	}
}
