package com.miremex.libraries.road;

import java.io.Serializable;

/**
 * Subclasses inherit Serializable, so any state they hold must be serializable or transient.
 */
abstract class RoadCarFilter implements Serializable {
	/**
	 * Checks whether given vehicle is accepted or not.
	 *
	 * @param vehicle The vehicle to test.
	 * @return {@code true} if given vehicle is accepted by filter, {@code false} otherwise.
	 */
	abstract boolean accepts(Vec2D vehicle);

	private static final long serialVersionUID = 1L;
}
