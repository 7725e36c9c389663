package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.IIntersectableShape;
import com.miremex.libraries.modules.core.IIntersectableShapePrimitive;
import com.miremex.libraries.modules.core.IShapeIntersector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Group of circles laid out either along a route or along a heading. Route-based circles are
 * rebuilt lazily on the next read after setRoute marks the group stale. Circle objects are reused
 * between builds.
 */
public class LineGuidedVisionCircleGroup implements IIntersectableShape, Serializable, Iterable<LineGuidedVisionCircle>
{
	/**
	 * Never shrinks. It holds at least circleCount circles, and any extra entries left from an
	 * earlier, longer build are skipped by the iterator.
	 */
	List<IIntersectableShapePrimitive> primitives;

	boolean centerValid;

	private LineGuidedVisionCircle centerCircle = new LineGuidedVisionCircle();

	private int circleCount;

	private double length;

	private int farthestIndex;

	/**
	 * True at start, so the first read builds the circles. setRoute must have been called before
	 * that, because rebuild reads route and offsets.
	 */
	private boolean stale = true;

	private RouteData route;

	private double[] offsets;

	private double radius;

	private double scale;

	private static final long serialVersionUID = 1L;

	public LineGuidedVisionCircleGroup()
	{
		primitives = new ArrayList<IIntersectableShapePrimitive>(3);
		circleCount = 0;
	}

	@Override
	public Collection<IIntersectableShapePrimitive> getPrimitives()
	{
		refreshIfStale();
		return primitives;
	}

	private void refreshIfStale()
	{
		if( stale )
		{
			rebuild();
		}
	}

	public boolean intersectPrimitive( final IIntersectableShapePrimitive primitive )
	{
		return intersectsAnyCircle( primitive );
	}

	public boolean intersectPrimitiveConsideringRotation( final IIntersectableShapePrimitive primitive )
	{
		return intersectsAnyCircle( primitive, true );
	}

	private boolean intersectsAnyCircle( IIntersectableShapePrimitive primitive, boolean considerRotation )
	{
		// Only the first circleCount circles are tested, because the iterator stops there.
		final Iterator i = this.iterator();
		while(i.hasNext())
		{
			LineGuidedVisionCircle c = (LineGuidedVisionCircle) i.next();
			if( c.intersects( primitive, considerRotation ) )
				return true;
		}

		return false;
	}

	private boolean intersectsAnyCircle( IIntersectableShapePrimitive primitive )
	{
		return intersectsAnyCircle( primitive, false );
	}

	public IShapeIntersector getIntersector()
	{
		refreshIfStale();
		// Refreshes before handing out the shared calculator so that it sees the current circles.
		return PointCalculator.getInstance();
	}

	/**
	 * Returns the circle located at the center among all circles.
	 * This circle is built to be the smallest possible circle spanning the whole group.
	 * @return the center circle
	 */
	LineGuidedVisionCircle getCenterCircle()
	{
		refreshIfStale();
		// An empty group has no center circle, so callers must handle null.
		if( circleCount == 0 )
		{
			return null;
		}
		else if( !centerValid )
		{
			updateCenter();
		}
		return centerCircle;
	}

	/**
	 * Sets the center circle to match the smallest possible circle spanning the whole group.
	 */
	private void updateCenter()
	{
		// The center is the midpoint between the first circle and the one farthest from it. Its
		// radius is half that distance plus the first circle's radius, so all circles are assumed
		// to share that radius. Example: first (0,0), farthest (6,8), radius 1 gives center (3,4)
		// and radius 5 + 1 = 6.
		if( primitives.isEmpty() )
			return;

		Point firstCirleCenter = primitives.get( 0 ).getPosition();
		Point mostDistantCircleCenter = primitives.get( farthestIndex ).getPosition();

		// middle
		double x = (firstCirleCenter.x + mostDistantCircleCenter.x) / 2;
		double y = (firstCirleCenter.y + mostDistantCircleCenter.y) / 2;

		// distance from the first circle center to the given point:
		double distanceFromFirstCircleCenter = firstCirleCenter.distance( x, y );
		double newRadius = distanceFromFirstCircleCenter + getFirstRadius();

		centerCircle.setCenter( x, y );
		centerCircle.setRadius( newRadius );

		centerValid = true;
	}

	/**
	 * Returns circle number <code>index</code> among all circles in the group.
	 *
	 * @param index
	 *            the index of the circle to get
	 *
	 * @return the requested circle
	 */
	LineGuidedVisionCircle getCircle( final int index )
	{
		refreshIfStale(); // to count circles
		return (LineGuidedVisionCircle) primitives.get( index );
	}

	/**
	 * Returns the number of circles in th group.
	 *
	 * @return circles in th group
	 */
	int getCircleCount()
	{
		refreshIfStale();
		return circleCount;
	}

	void setRoute( final RouteData data, double[] offsets, double radius, double scale )
	{
		// The route is compared by identity and the offsets by content. Scale is not compared, so
		// a call that changes only the scale returns here without storing it.
		if( this.route == data && Arrays.equals( this.offsets, offsets ) && this.radius == radius )
		{
			return;
		}
		// Only marks the group stale; the circles are rebuilt on the next read.
		stale = true;
		this.route = data;
		this.offsets = offsets;
		this.radius = radius;
		this.scale = scale;
	}

	/**
	 * Builds a series of circles to fit a curved route given as a
	 * RouteData and an array of offsets on the route.
	 * Also computes the farthest point, and the length of the group along the route.
	 * 
	 */
	private void rebuild()
	{
		// Cleared first because updateLength calls getFirstRadius, which calls refreshIfStale.
		// Leaving it set would make rebuild call itself again.
		stale = false;
		int circles = offsets.length;

		Position startPoint = null;
		farthestIndex = 0;
		double maxDistance = 0;
		double distance;

		for( int i = 0; i < circles; i++ )
		{
			// Offsets are taken in meters along the route.
			final Position position = route.getLocationAtOffset( offsets[i], AgentConstants.METER ).getPosition();

			// The list grows only when this build needs more circles than any earlier one.
			if( i > primitives.size() - 1 )
			{
				primitives.add( new LineGuidedVisionCircle() );
			}

			final LineGuidedVisionCircle circle = (LineGuidedVisionCircle) primitives.get( i );
			circle.setPosition( position );
			circle.setRadius( this.radius );

			// Distances are 2D from the first circle. Only a strictly greater distance moves
			// farthestIndex, so ties keep the earlier circle, and a single circle keeps index 0.
			if( i > 0 )
			{
				distance = position.distance2D( startPoint );
				if( distance > maxDistance )
				{
					maxDistance = distance;
					farthestIndex = i;
				}
			}
			else
			{
				startPoint = position;
			}
		}

		this.circleCount = circles;
		// The center circle is recomputed lazily by getCenterCircle.
		centerValid = false;
		// With empty offsets the length is 0 and primitives is not touched.
		updateLength( this.offsets, scale );
	}

	/**
	 * Draws a series of circles along a vector from <code>locationManager</code>
	 * in the direction defined by its <code>rotation</code>.
	 * <p>
	 * The <code>offsets</code> array defines distances from <code>locationManager</code>
	 * where to place the circles. Each subsequent offset should be greater (further from
	 * the point) than the previous one
	 * Also computes the farthest point, and the length of the group along the orientation.
	 *
	 * @param locationManager
	 * @param offsets
	 * @param radius
	 */
	void buildAlongPosition( final Position locationManager, final double[] offsets, double radius )
	{
		// Marks the group as not stale, so these circles stay in place until the next setRoute
		// that is not skipped.
		stale = false;
		int circles = offsets.length;

		Point startPoint = null;
		Point point;
		farthestIndex = 0;
		double maxDistance = 0;
		double distance;

		for( int i = 0; i < circles; i++ )
		{

			point = PointCalculator.pointAtAngle( locationManager, locationManager.rotation, offsets[i], null );

			if( i > primitives.size() - 1 )
			{
				primitives.add( new LineGuidedVisionCircle() );
			}

			final LineGuidedVisionCircle circle = (LineGuidedVisionCircle) primitives.get( i );
			circle.setCenter( point.x, point.y );
			circle.setRadius( radius );

			if( i > 0 )
			{
				distance = point.distance2D( startPoint );
				if( distance > maxDistance )
				{
					maxDistance = distance;
					farthestIndex = i;
				}
			}
			else
			{
				startPoint = point;
			}
		}

		this.circleCount = circles;
		centerValid = false;
		// Offsets here are distances along the heading, so they are not scaled.
		updateLength( offsets, 1 );
	}

	/**
	 * Updates length using the supplied offsets.
	 * <p>
	 * @param offsets - array of offsets.
	 * @param factor - value to scale the arrays by.
	 */
	private void updateLength( double[] offsets, double factor )
	{
		if( offsets.length > 0 )
		{
			final double firstOffset = offsets[0];
			final double totalRouteLength = offsets[offsets.length - 1];
			// One radius at each end plus the span between the first and last offset. Offsets are
			// expected to ascend. Example: offsets {0, 2, 5}, radius 0.5, factor 1 gives 1 + 5 =
			// 6.
			length = 2 * getFirstRadius() + (totalRouteLength - firstOffset) * factor;
		}
		else
		{
			length = 0;
		}
	}

	/**
	 * Returns the radius of the first circle in the group.
	 * <p>
	 * Behavior of this method is undefined if the group is empty.
	 * @return radius of the first circle
	 */
	private double getFirstRadius()
	{
		refreshIfStale();
		return ((LineGuidedVisionCircle) primitives.get( 0 )).getRadius();
	}

	/**
	 * Returns an angle of the line connecting first circle
	 * and last circle in the group.
	 * <p>
	 * Behavior of this method is undefined if the group has no circles.
	 * 
	 * @return the angle
	 */
	double getAngle()
	{
		// Uses the last counted circle (circleCount - 1), not the last list entry.
		refreshIfStale();
		final Point firstCenter = primitives.get( 0 ).getPosition();
		final Point lastCenter = primitives.get( getCircleCount() - 1 ).getPosition();

		double x = lastCenter.x - firstCenter.x;
		double y = lastCenter.y - firstCenter.y;
		return Utilities.atan2fast( y, x );
	}

	@Override
	public Iterator<LineGuidedVisionCircle> iterator()
	{
		refreshIfStale(); // to count circles
		return new CircleIterator();
	}

	/**
	 * Does not refresh, so this returns the length from the last build.
	 */
	double getLength()
	{
		return length;
	}

	/**
	 * Stops at circleCount so that leftover circles from a longer build are not returned.
	 */
	private class CircleIterator implements Iterator
	{
		private int index = 0;

		public LineGuidedVisionCircle nextCircle()
		{
			return (LineGuidedVisionCircle) primitives.get( index++ );
		}

		@Override
		public boolean hasNext()
		{
			if( index < circleCount && index < primitives.size() )
			{
				return true;
			}
			return false;
		}

		@Override
		public Object next()
		{
			return nextCircle();
		}
	}

}
