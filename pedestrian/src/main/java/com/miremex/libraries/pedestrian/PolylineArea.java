/*
 * Represents an open polyline on a pedestrian level as an area with no interior. Random points are
 * spread uniformly by length along the path. Distance is the shortest distance to any segment
 * between consecutive vertices. The segment containment test also catches a query segment that
 * crosses the polyline.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

import java.io.Serializable;

class PolylineArea implements PedArea, Serializable {

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private transient PedLevel_xjal level;
	private PointPath shape;

	public PolylineArea(PedLevel_xjal level, PointPath shape) {
		this.level = level;
		this.shape = shape;
	}

	public PointPath getShape() {
		return shape;
	}

	public PedLevel_xjal getLevel() {
		return level;
	}

	public final Point getRandomPoint(PedSettings settings) {
		return getRandomPoint(settings, null);
	}

	public Point getRandomPoint(PedSettings settings, Point newPoint) {
		// A uniform distance along the total length, then a walk along the path to that distance,
		// weights each segment by its length.
		double rnd = settings.uniform(0, shape.getLength());
		return PedGeometry.pointAlongPath(shape, rnd, newPoint);
	}

	public final boolean contains(Point point) {
		return contains(point, 0.0001, AgentConstants.METER);
	}

	public final boolean contains(Point point, double threshold, LengthUnits units) {
		double distEps = level.markup.getSpace().toPixels(threshold, units);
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
		// The minimum starts at positive infinity, so a shape with fewer than two points is never
		// within any tolerance.
		double distSq = Double.POSITIVE_INFINITY;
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
		double distEps = level.markup.getSpace().toPixels(threshold, units);
		distEps *= distEps;

		// This squared length of the query segment bounds the crossing test below.
		double distanceSqBetweenPoints = start.distanceSq(end);

		Point[] points = shape.getPoints();
		for (int i = 1; i < points.length; i++) {
			Point prevPoint = points[i - 1];
			Point currentPoint = points[i];
			double minDistToSegSq = PedGeometry.distanceSqToSegment(prevPoint, currentPoint, start);
			if (minDistToSegSq <= distEps)
				return true;
			double endDistToSegSq = PedGeometry.distanceSqToSegment(prevPoint, currentPoint, end);
			if (endDistToSegSq <= distEps)
				return true;

			// A crossing point lies on the query segment, so it is no farther from either endpoint
			// than the segment's length; an edge farther than that from both endpoints cannot be
			// crossed. For example, a query of length 3 (squared 9) skips the intersection test
			// for an edge at squared distance 16 from both ends.
			if (Math.min(minDistToSegSq, endDistToSegSq) <= distanceSqBetweenPoints) {
				boolean intersects = PedGeometry.linesIntersect(prevPoint, currentPoint, start, end);
				if (intersects)
					return true;
			}
		}
		return false;
	}
}
