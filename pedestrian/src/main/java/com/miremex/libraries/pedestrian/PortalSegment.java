package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.libraries.modules.navigation_mesh.INavMeshPortal;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;

/**
 * 1D area.
 *
 *
 */
class PortalSegment implements PedArea, Serializable
{
	// Constants
	private static final long serialVersionUID = 1;

	// Fields --------------------------------------------------------------------------------
	@MireMexCustomSerialization
	private transient PedLevel_xjal environment;

	/**
	 * Only the two-point contains test reads start. Length, distance, random points and endpoints
	 * all use end.
	 */
	private Segment start;
	private Segment end;

	// Plain movement
	@MireMexCustomSerialization
	private transient NavMeshPlainMovement movement;

	// Static --------------------------------------------------------------------------------

	/**
	 * Creates a new {@link PortalSegment} instance without a plain movement.
	 *
	 * @param environment an environment an instance of this area resides.
	 * @param start a start segment.
	 * @param end an end segment.
	 */
	PortalSegment(PedLevel_xjal environment, Segment start, Segment end)
	{
		// Without a movement, getPortal() returns null.
		this(environment, start, end, null);
	}

	/**
	 * Creates a new {@link PortalSegment} instance.
	 *
	 * @param environment an environment an instance of this area resides.
	 * @param start a start segment.
	 * @param end an end segment.
	 * @param movement the defining plain movement.
	 */
	PortalSegment(PedLevel_xjal environment, Segment start, Segment end, NavMeshPlainMovement movement)
	{
		// Initialize
		this.environment = environment;

		// Create segment
		this.start = start;
		this.end   = end;

		// Save movement
		this.movement = movement;
	}

	@Override
	public PedLevel_xjal getLevel()
	{
		return environment;
	}

	// Public --------------------------------------------------------------------------------

	/**
	 * Returns a start {@link Segment}.
	 *
	 * @return segment representing a start of the receiving area.
	 */
	Segment getStart()
	{
		return start;
	}

	/**
	 * Returns an end {@link Segment}.
	 *
	 * @return segment representing an end of the receiving area.
	 */
	Segment getEnd()
	{
		return end;
	}

	/**
	 * Returns the defining plain movement.
	 *
	 * @return the defining plain movement.
	 */
	NavMeshPlainMovement getMovement()
	{
		return movement;
	}

	/**
	 * Returns the portal of the plain movement.
	 *
	 * @return the portal of the plain movement, or {@code null} if there is no movement.
	 */
	INavMeshPortal getPortal()
	{
		return movement == null ? null : movement.getPortal();
	}

	// Basics --------------------------------------------------------------------------------

	/**
	 * Returns a segment's length.
	 *
	 * @return a segment's length.
	 */
	double getLength()
	{
		return end.getLength();
	}

	/**
	 * Returns a segment's squared length.
	 *
	 * @return a segment's squared length.
	 */
	double getLengthSq()
	{
		return end.getLengthSq();
	}

	/**
	 * Returns a start point.
	 *
	 * @return a start point.
	 */
	Point getStartPoint()
	{
		// Both the start and end points come from the end segment.
		return end.getPoint(0);
	}

	/**
	 * Returns an end point.
	 *
	 * @return an end point.
	 */
	Point getEndPoint()
	{
		return end.getPoint(1);
	}

	/**
	 * Returns a weight of this area.
	 *
	 * @return a weight of this area.
	 */
	double getWeight()
	{
		// Every portal segment has the same weight of 1.
		return 1;
	}

	// PedArea interface ---------------------------------------------------------------------

	@Override
	public final Point getRandomPoint(PedSettings settings)
	{
		return getRandomPoint(settings, null);
	}

	@Override
	public final Point getRandomPoint(PedSettings settings, Point pointHint)
	{
		// Select a random point
		double value = settings.uniform(0, end.getLength());
		// Uniform offset in [0, length of end]; a zero-length segment always gives its first
		// point's position.
		return PedGeometry.pointAlongSegment(end, value, pointHint);
	}

	@Override
	public final boolean contains(Point location)
	{
		// Default tolerance is 1e-4 m.
		return this.contains(location, 1e-4, AgentConstants.METER);
	}

	/**
	 * environment is transient, so it must be set again after deserialization before any
	 * containment test runs.
	 */
	@Override
	public final boolean contains(Point location, double value, LengthUnits units)
	{
		// Fast accuracy test
		double accuracy = environment.markup.getSpace().toPixels(value, units);

		// Strict comparison, so a point exactly at the tolerance is outside.
		if (this.getDistanceSq(location) < accuracy * accuracy)
			return true;

		return false;
	}

	@Override
	public double getDistance(Point location)
	{
		return PedGeometry.distanceToSegment(end, location);
	}

	@Override
	public double getDistanceSq(Point location)
	{
		return PedGeometry.distanceSqToSegment(end, location);
	}

	@Override
	public boolean contains(Point pt1, Point pt2, double value, LengthUnits units)
	{
		// Fast accuracy test
		double accuracy = environment.markup.getSpace().toPixels(value, units);
		double accuracySq = accuracy * accuracy;

		double distSq = pt1.distanceSq(pt2);

		double minDistSq = PedGeometry.distanceSqToSegment(end, pt1);
		// Unlike the one-point test, an endpoint exactly at the tolerance counts as contained.
		if (minDistSq <= accuracySq)
			return true;

		double minDistSqTo2Ways = minDistSq;

		minDistSq = PedGeometry.distanceSqToSegment(end, pt2);
		if (minDistSq <= accuracySq)
			return true;

		minDistSqTo2Ways = Math.min ( minDistSq, minDistSqTo2Ways );
		// The crossing test against the start segment runs only when an endpoint passes this
		// distance check; otherwise the result is false.
		if (minDistSqTo2Ways <= accuracySq + distSq)
			return PedGeometry.linesIntersect(start.getPoint(0), start.getPoint(1), pt1, pt2);
		else
			return false;
	}

}
