package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * 1D area.
 * 
 * 
 */
class SegmentArea implements PedArea, Serializable 
{
	// Constants
	private static final long serialVersionUID = 1;
	// Fields --------------------------------------------------------------------------------
	@MireMexCustomSerialization
	private transient PedLevel_xjal environment;
	/**
	 * The segment is shared with the caller, not copied.
	 */
	private Segment segment;
	
	// Static --------------------------------------------------------------------------------
	/**
	 * Creates a new {@link SegmentArea} instance.
	 * 
	 * @param environment an environment an instance of this area resides.
	 * @param segment a segment to locate an area in the environment geometrical space.
	 */
	protected SegmentArea(PedLevel_xjal environment, Segment segment) 
	{
		// The generation argument is ignored, so 0 has no effect.
		this(environment, segment, 0);
	}
	
	/**
	 * Creates a new {@link SegmentArea} instance.
	 * 
	 * @param environment an environment an instance of this area resides.
	 * @param segment a segment to locate an area in the environment geometrical space.
	 * @param generation unused.
	 */
	protected SegmentArea(PedLevel_xjal environment, Segment segment, double generation) 
	{
		// Initialize
		this.environment = environment;
		
		// Create segment
		this.segment = segment;
	}
	
	@Override
	public PedLevel_xjal getLevel()
	{
		return environment;
	}

	// Public --------------------------------------------------------------------------------
	/**
	 * Returns a segment representing boundaries of this area.
	 * 
	 * @return a segment representing boundaries of this area.
	 */
	protected Segment getSegment()
	{
		return segment;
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
		double value = settings.uniform(0, segment.getLength());
		// Uniform offset in [0, segment length]; a zero-length segment always gives its first
		// point's position.
		return PedGeometry.pointAlongSegment(segment, value, pointHint);
	}
 	
	@Override
	public final boolean contains(Point location)
	{
		return this.contains(location, 1e-4, AgentConstants.METER);
	}
	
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
		return PedGeometry.distanceToSegment(segment, location);
	}
	
	@Override
	public double getDistanceSq(Point location)
	{
		return PedGeometry.distanceSqToSegment(segment, location);
	}
	
	@Override
	public boolean contains(Point pt1, Point pt2, double value, LengthUnits units)
	{
		// Fast accuracy test
		double accuracy = environment.markup.getSpace().toPixels(value, units);
		double accuracySq = accuracy * accuracy;

		double distSq = pt1.distanceSq(pt2);

		double minDistSq = PedGeometry.distanceSqToSegment(segment, pt1);
		// Unlike the one-point test, an endpoint exactly at the tolerance counts as contained.
		if (minDistSq <= accuracySq)
			return true;

		double minDistSqTo2Ways = minDistSq;

		minDistSq = PedGeometry.distanceSqToSegment(segment, pt2);
		if (minDistSq <= accuracySq)
			return true;

		minDistSqTo2Ways = Math.min ( minDistSq, minDistSqTo2Ways );
		double reach = accuracySq + environment.markup.getSpace().toPixels(pt1.distance(pt2), units);
		// A move that crosses the segment comes within the move's own length of it from either
		// endpoint. A larger nearest squared distance therefore rules out a crossing and skips the
		// intersection test.
		if (minDistSqTo2Ways <= distSq)
			return PedGeometry.linesIntersect(segment.getPoint(0), segment.getPoint(1), pt1, pt2);
		else
			return false;
	}
}
