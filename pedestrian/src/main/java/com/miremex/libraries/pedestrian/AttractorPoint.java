package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;
import com.miremex.engine.markup.Attractor;

import java.io.Serializable;

/**
 * Represents an attractor, its location on the level and its strength.
 *
 *
 */
class AttractorPoint extends PointArea implements Serializable
{
	// Serial =============================================================================================================

	private static final long serialVersionUID = 1;

	// Fields =============================================================================================================

	private double strength;
	/**
	 * Null when built with the constructor that takes no attractor, so getAttractor() may return
	 * null.
	 */
	private Attractor attractor;

	// Constructor ========================================================================================================

	/**
	 * Creates a new instance of the receiving {@link AttractorPoint} without an attractor.
	 *
	 * @param environment
	 * @param point
	 * @param strength
	 */
	public AttractorPoint(PedLevel_xjal environment, Point point, double strength)
	{
		// Passes a null attractor.
		this(environment, point, null, strength);
	}

	/**
	 * Creates a new instance of the receiving {@link AttractorPoint}.
	 *
	 * @param environment
	 * @param point
	 * @param attractor
	 * @param strength
	 */
	public AttractorPoint(PedLevel_xjal environment, Point point, Attractor attractor, double strength)
	{
		super(environment, point);
		this.attractor = attractor;
		this.strength = strength;
	}

	// Public interface ===================================================================================================

	public Attractor getAttractor()
	{
		return attractor;
	}

	/**
	 * Returns the strength
	 *
	 * @return the strength
	 */
	public double getStrength()
	{
		return strength;
	}

}
