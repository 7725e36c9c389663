package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;

class CarPositionState implements Serializable
{
	/**
	 * point must be non-null, since sameAs and toString dereference it.
	 */
	public CarPositionState(Vec2D point, double segmentPosition, double distance, double otherSegmentPosition, double otherDistance)
	{
		this.point = point;
		this.segmentPosition = segmentPosition;
		this.distance = distance;

		this.otherSegmentPosition = otherSegmentPosition;
		this.otherDistance = otherDistance;
	}

	public Vec2D getPoint()
	{
		return point;
	}

	public double getSegmentPosition()
	{
		return segmentPosition;
	}

	public double getDistance()
	{
		return distance;
	}

	public double getOtherSegmentPosition()
	{
		return otherSegmentPosition;
	}

	public double getOtherDistance()
	{
		return otherDistance;
	}

	/**
	 * The first argument is added to the distance, the second to the segment position. shift(0.5, 2)
	 * from segment position 10, distance 0 gives 12 and 0.5.
	 */
	void shift(double distanceShift, double segmentShift)
	{
		this.distance += distanceShift;
		this.segmentPosition += segmentShift;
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
		if(point.isNearlyEqual(another.point) &&
			Tolerances.approxEquals(segmentPosition, another.segmentPosition) &&
			Tolerances.approxEquals(distance, another.distance) &&
			Tolerances.approxEquals(otherSegmentPosition, another.otherSegmentPosition) &&
			Tolerances.approxEquals(otherDistance, another.otherDistance))
			return true;
		else
			return false;
	}

	@Override
	public String toString()
	{
		// Format: "point  segmentPosition(distance)  otherSegmentPosition(otherDistance)".
		return new StringBuilder(point.toString()).append("  ")
			.append(Utilities.format(segmentPosition)).append("(")
			.append(Utilities.format(distance)).append(")  ")
			.append(Utilities.format(otherSegmentPosition)).append("(")
			.append(Utilities.format(otherDistance)).append(")")
			.toString();
	}

	private Vec2D point;
	private double segmentPosition;
	private double distance;

	private double otherSegmentPosition;
	private double otherDistance;

	private static final long serialVersionUID = 1L;
}
