/*
 * Represents a polygon area on a pedestrian level. The constructor caches the bounding box, area
 * and centroid from the shape once, so later edits to the PointPath do not change them. The
 * bounding box gives a cheap pre-check before exact polygon tests and is the window for drawing
 * random points. Distance and containment queries treat any interior point as distance zero and
 * otherwise measure to the edges between consecutive vertices.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

import java.io.Serializable;

class PolygonArea implements PedArea, Serializable {

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private transient PedLevel_xjal level;
	private PointPath shape;
	private Point centroid;
	private double area;
	private BoundingBox bounds;

	public PolygonArea(PedLevel_xjal level, PointPath shape) {
		this.level = level;
		this.shape = shape;

		computeBounds();
	}

	private void computeBounds() {
		// One pass over the vertices tracks the running extremes of x and y.
		double maxx = Double.MIN_VALUE, maxy = Double.MIN_VALUE, minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
		for (Point p : shape.getPoints()) {
			if (maxx < p.x)
				maxx = p.x;
			if (maxy < p.y)
				maxy = p.y;
			if (minx > p.x)
				minx = p.x;
			if (miny > p.y)
				miny = p.y;
		}
		bounds = new BoundingBox(minx, miny, maxx, maxy);

		area = PedGeometry.polygonArea(shape);
		centroid = PedGeometry.centroidPolygon(shape);
	}

	public PointPath getShape() {
		return shape;
	}

	BoundingBox getBounds() {
		return bounds;
	}

	public PedLevel_xjal getLevel() {
		return level;
	}

	protected double getArea() {
		return area;
	}

	protected Point getCentroid() {
		return centroid;
	}

	public final Point getRandomPoint(PedSettings settings) {
		return getRandomPoint(settings, null);
	}

	public final Point getRandomPoint(PedSettings settings, Point newPoint) {
		if (newPoint == null) {
			newPoint = new Point();
		}
		boolean outOfBoundaries;
		// This is rejection sampling: uniform points are drawn in the bounding box until one lands
		// inside the polygon. The expected number of draws is the box area divided by the polygon
		// area; a right triangle filling half its box needs two on average. The polygon must have
		// non-zero area for the loop to end.
		do {
			newPoint.setLocation(settings.uniform(bounds.getX1(), bounds.getX2()),
					settings.uniform(bounds.getY1(), bounds.getY2()));
			outOfBoundaries = !PedGeometry.containsPoint(shape, newPoint);
		} while (outOfBoundaries);
		return newPoint;
	}

	public final boolean contains(Point point) {
		return contains(point, 0.0001, AgentConstants.METER);
	}

	public final boolean contains(Point point, double threshold, LengthUnits units) {
		double distEps = level.markup.getSpace().toPixels(threshold, units);

		// Squared distances are compared strictly, and a point inside the polygon has distance
		// zero, so it always passes.
		if (getDistanceSq(point) < distEps * distEps) {
			return true;
		} else {
			return false;
		}
	}

	public double getDistance(Point point) {
		return Math.sqrt(getDistanceSq(point));
	}

	public double getDistanceSq(Point point) {
		if (bounds.contains(point.x, point.y) && PedGeometry.containsPoint(shape, point)) {
			return 0; // fast bounding box check first, then the exact polygon test
		}

		// With fewer than two vertices the loop never runs and Double.MAX_VALUE is returned. Only
		// segments between consecutive entries of getPoints are measured.
		double distSq = Double.MAX_VALUE;
		Point[] points = shape.getPoints();
		for (int i = 1; i < points.length; ++i) {
			double segmentDistSq = PedGeometry.distanceSqToSegment(points[i - 1], points[i], point);
			if (segmentDistSq < distSq) {
				distSq = segmentDistSq;
			}
		}
		return distSq;
	}

	public boolean contains(Point start, Point end, double threshold, LengthUnits units) {
		// Only the two endpoints are tested: first for lying inside the polygon, then for lying
		// within the tolerance of an edge.
		if (bounds.contains(start.x, start.y) && PedGeometry.containsPoint(shape, start) //
				|| bounds.contains(end.x, end.y) && PedGeometry.containsPoint(shape, end))
			return true;

		double distEps = level.markup.getSpace().toPixels(threshold, units);
		// The tolerance is squared once so each edge comparison needs no square root.
		distEps *= distEps;

		Point[] points = shape.getPoints();
		for (int i = 1; i < points.length; i++) {
			Point prevPoint = points[i - 1];
			Point currentPoint = points[i];
			if (PedGeometry.distanceSqToSegment(prevPoint, currentPoint, start) <= distEps)
				return true;
			if (PedGeometry.distanceSqToSegment(prevPoint, currentPoint, end) <= distEps)
				return true;
		}
		return false;
	}
}
