package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;

class CarPositionState implements Serializable
{
	/**
	 * road must be non-null, since sameAs and toString dereference it.
	 */
	public CarPositionState(Vec2D road, double position, double lateralOffset, double width, double height)
	{
		this.road = road;
		this.position = position;
		this.lateralOffset = lateralOffset;

		this.width = width;
		this.height = height;
	}

	public Vec2D getRoad()
	{
		return road;
	}

	public double getPosition()
	{
		return position;
	}

	public double getLateralOffset()
	{
		return lateralOffset;
	}

	public double getWidth()
	{
		return width;
	}

	public double getHeight()
	{
		return height;
	}

	/**
	 * The first argument is lateral, the second longitudinal. shift(0.5, 2) from position 10,
	 * lateral 0 gives 12 and 0.5.
	 */
	void shift(double lateralOffset, double offset)
	{
		this.lateralOffset += lateralOffset;
		this.position += offset;
	}

	@Override
	public int hashCode()
	{
		// equals compares within tolerances, so only a constant hash stays consistent with it.
		return 0;
	}

	@Override
	public boolean equals(Object another)
	{
		if(another instanceof CarPositionState && sameAs((CarPositionState)another))
			return true;
		else
			return false;
	}

	/**
	 * Compares within Tolerances rather than exactly. another must be non-null.
	 */
	public boolean sameAs(CarPositionState another)
	{
		if(road.isNearlyEqual(another.road) &&
			Tolerances.approxEquals(position, another.position) &&
			Tolerances.approxEquals(lateralOffset, another.lateralOffset) &&
			Tolerances.approxEquals(width, another.width) &&
			Tolerances.approxEquals(height, another.height))
			return true;
		else
			return false;
	}

	@Override
	public String toString()
	{
		// Format: "road  position(lateral)  width(height)".
		return new StringBuilder(road.toString()).append("  ")
			.append(Utilities.format(position)).append("(")
			.append(Utilities.format(lateralOffset)).append(")  ")
			.append(Utilities.format(width)).append("(")
			.append(Utilities.format(height)).append(")")
			.toString();
	}

	private Vec2D road;
	private double position;
	private double lateralOffset;

	private double width;
	private double height;

	private static final long serialVersionUID = 1L;
}
