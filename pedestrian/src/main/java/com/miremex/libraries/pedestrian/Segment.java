package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * This class represent a simple 2-point segment.
 *
 */
class Segment implements Serializable
{
	// Constants
	private static final long serialVersionUID = 1;

	// Segment points
	private Point points[] = new Point[2];

	/**
	 * Creates a new segment from coordinates.
	 *
	 * @param x1 the x-coordinate value of a start point of the new {@link Segment}.
	 * @param y1 the y-coordinate value of a start point of the new {@link Segment}.
	 * @param x2 the x-coordinate value of a end point of the new {@link Segment}.
	 * @param y2 the y-coordinate value of a end point of the new {@link Segment}.
	 */
	protected Segment(double x1, double y1, double x2, double y2)
	{
		setPoints(new Point(x1, y1), new Point(x2, y2));
	}

	/**
	 *
	 * @param start a start point of the new {@link Segment}.
	 * @param end an end point of the new {@link Segment}.
	 */
	protected Segment(Point start, Point end)
	{
		// Stores the given Point objects themselves, so later changes to them move this segment.
		setPoints(start, end);
	}

	/**
	 * Changes a values of segment start and end.
	 *
	 * @param start a new start point.
	 * @param end a new end point.
	 */
	protected final void setPoints(Point start, Point end)
	{
		setPoint(0, start);
		setPoint(1, end);
	}

	/**
	 * Copies the coordinates of the given segment's endpoints into this segment's points.
	 *
	 * @param segment a segment to copy coordinates from.
	 */
	protected final void copyFrom(Segment segment)
	{
		// Copies coordinates into this segment's own points, so no Point is shared with the source
		// afterwards.
		setCoordinates(
			segment.getPoint(0).getX(),	segment.getPoint(0).getY(),
			segment.getPoint(1).getX(),	segment.getPoint(1).getY());
	}

	/**
	 * Sets the values of the endpoints of the segment.
	 *
	 * @param startX the x-coordinate value of a start point of the new {@link Segment}.
	 * @param startY the y-coordinate value of a start point of the new {@link Segment}.
	 * @param endX the x-coordinate value of a end point of the new {@link Segment}.
	 * @param endY the y-coordinate value of a end point of the new {@link Segment}.
	 */
	protected final void setCoordinates(double startX, double startY, double endX, double endY)
	{
		// Moves the existing Point objects in place. Points that were passed in and are shared
		// elsewhere move too.
		getPoint(0).setLocation(startX, startY);
		getPoint(1).setLocation(endX, endY);
	}

	/**
	 * Returns an array points representing the coordinate of this object.
	 *
	 * @return an array points representing the coordinate of this object.
	 */
	public Point[] getPoints()
	{
		// Returns the internal array, not a copy.
		return points;
	}

	/**
	 * Returns a point of the segment extremes.
	 *
	 * @param index the segment's extreme index.
	 * @return a point of the segment extremes in the indicated index.
	 */
	public final Point getPoint(int index)
	{
		// Index 0 is the start and 1 the end; any other index throws
		// ArrayIndexOutOfBoundsException.
		return points[index];
	}

	/**
	 * Sets a point in a indicated segment's extreme index.
	 *
	 * @param index the segment's extreme index.
	 * @param point a point to the segment in the indicated index.
	 */
	public final void setPoint(int index, Point point)
	{
		points[index] = point;
	}

	/**
	 * Returns a segment's length.
	 *
	 * @return a segment's length.
	 */
	public final double getLength()
	{
		return PedGeometry.distance(getPoint(0), getPoint(1));
	}

	/**
	 * Returns a segment's squared length.
	 *
	 * @return a segment's squared length.
	 */
	public final double getLengthSq()
	{
		return PedGeometry.distanceSq(getPoint(0), getPoint(1));
	}

	/**
	 * @return a {@link String} representation of this {@link Segment}-like instance.
	 */
	@Override
	public String toString()
	{
		return String.format("{%s, %s}", getPoint(0), getPoint(1)); //$NON-NLS-1$
	}
}
