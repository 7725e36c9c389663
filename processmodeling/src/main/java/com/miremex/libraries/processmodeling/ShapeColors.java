/*
 * Holds the shared colours and the fill-bar arithmetic used when drawing block icons. Every member
 * is static and the constructor is private, so the class is never instantiated.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

import java.awt.Color;

/**
 * Colours and sizes of the blocks' icons.
 */
final class ShapeColors {

	static final Color FILL_COLOR = new Color(0xFF356BBA, true);
	static final Color LINE_COLOR = new Color(-11362349, true);
	static final Color ARROW_COLOR = new Color(0xFF356BBA, true);
	static final Color BAR_COLOR = new Color(0xFF7FB2E5, true);
	static final Color BLOCKED_COLOR = new Color(0xFFD9534F, true);
	static final Color UNBLOCKED_COLOR = new Color(0xFF5CB85C, true);
	private static final Color IDLE_COLOR = new Color(0xFFC8C8C8, true);

	private ShapeColors() {
	}

	/** The fill of an icon part: coloured once agents have passed, grey before. */
	static Color activityColor(boolean active) {
		return active ? FILL_COLOR : IDLE_COLOR;
	}

	/** Length of a fill bar: {@code full} for a full block; 0 for an unlimited one. */
	static double barWidth(int size, int capacity, boolean unlimited, double full) {
		// A capacity of zero or less returns 0 here, before the division below, so there is never
		// a division by zero.
		if (unlimited || capacity <= 0) {
			return 0;
		}
		// The size is capped at the capacity, so the bar never grows past full. With full 50 and
		// capacity 10, a size of 7 gives 35, and a size of 12 gives 50.
		return full * Math.min(size, capacity) / capacity;
	}

	/** Length of the bar of a block that is either empty or holds agents. */
	static double barWidth(Agent block, boolean nonEmpty, double full) {
		return nonEmpty ? full : 0;
	}
}
