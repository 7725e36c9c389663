/*
 * Static 2D geometry helpers for the pedestrian code: distances delegated to engine Utilities,
 * interpolation along segments and polylines, nearest points, intersections, polygon centroid,
 * area and containment, and the orientation tests that PathFunnel relies on. Overload chains
 * unpack Segments and Points into raw coordinates and end in one working method. Methods that take
 * a result Point fill it and return it, or allocate a new one when it is null.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.graph.Vertex;
import com.miremex.engine.graph.algorithms.GeometryUtils;
import com.miremex.engine.graph.algorithms.IVertexGeometryInfo;
import com.miremex.engine.graph.algorithms.triangulation.Triangle;

import java.awt.geom.Line2D;
import java.util.Iterator;

class PedGeometry {

	public static final double HALF_PI       = Math.PI / 2.0;
	public static final double PI            = Math.PI;
	public static final double TWO_PI        = Math.PI * 2.0;
	public static final double THREE_HALF_PI = ( ( Math.PI * 3.0 ) / 2.0 );

	public static double distance(Point a, Point b) {
		return Utilities.getDistance(a.x, a.y, b.x, b.y);
	}

	public static double distanceSq(Point a, Point b) {
		return Utilities.getDistanceSq(a.x, a.y, b.x, b.y);
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		return Utilities.getDistance(x1, y1, x2, y2);
	}

	public static double distanceSq(double x1, double y1, double x2, double y2) {
		return Utilities.getDistanceSq(x1, y1, x2, y2);
	}

	public static double length(double dx, double dy) {
		return Utilities.getLength(dx, dy);
	}

	public static double lengthSq(double dx, double dy) {
		return Utilities.getLengthSq(dx, dy);
	}

	public static double distanceToSegment(Segment segment, Point query) {
		return distanceToSegment(segment.getPoint(0), segment.getPoint(1), query);
	}

	public static double distanceToSegment(Point segmentStart, Point segmentEnd, Point query) {
		return Utilities.getDistanceFromPointToSegment(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y, query.x, query.y);
	}

	public static double distanceSqToSegment(Segment segment, Point query) {
		return distanceSqToSegment(segment.getPoint(0), segment.getPoint(1), query);
	}

	public static double distanceSqToSegment(Point segmentStart, Point segmentEnd, Point query) {
		return Utilities.getDistanceFromPointToSegmentSq(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y, query.x, query.y);
	}

	public static Point pointAlongPath(PointPath path, double distance) {
		return pointAlongPath(path, distance, null);
	}

	/**
	 * Sums segment lengths until the running total reaches distance, then interpolates within that
	 * segment at the leftover offset. For (0,0),(3,0),(3,4) and distance 5 the totals are 3 then
	 * 7, so the point lies 2 along the second segment, at (3,2). A distance past the total length,
	 * or a path with fewer than two points, gives null.
	 */
	public static Point pointAlongPath(PointPath path, double distance, Point result) {
		Point[] points = path.getPoints();

		Point start = null;
		Point end = null;

		double currentDistance = 0.0;
		double last = 0.0;

		for (int i = 1; i < points.length; ++i) {
			start = points[i-1];
			end = points[i];

			last = currentDistance;
			currentDistance += distance(start, end);

			if (currentDistance >= distance) {
				return pointAlongSegment(start, end, distance - last, result);
			}
		}

		return null;
	}

	public static Point pointAlongSegment(Segment segment, double distance) {
		return pointAlongSegment(segment, distance, null);
	}

	public static Point pointAlongSegment(Segment segment, double distance, Point result) {
		return pointAlongSegment(segment.getPoint(0), segment.getPoint(1), distance, result);
	}

	public static Point pointAlongSegment(Point from, Point to, double distance) {
		return pointAlongSegment(from, to, distance, null);
	}

	public static Point pointAlongSegment(Point from, Point to, double distance, Point result) {
		return pointAlongSegment(from.x, from.y, to.x, to.y, distance, result);
	}

	public static Point pointAlongSegment(double x0, double y0, double x1, double y1, double distance) {
		return pointAlongSegment(x0, y0, x1, y1, distance, null);
	}

	/**
	 * Moves distance units from (x0,y0) along the unit direction toward (x1,y1) without clamping,
	 * so larger distances extrapolate past the end; for (0,0) to (4,0) and distance 1 the point is
	 * (1,0). Coinciding ends divide by a zero length and give NaN coordinates.
	 */
	public static Point pointAlongSegment(double x0, double y0, double x1, double y1, double distance, Point result) {
		double length = distance(x0, y0, x1, y1);

		double directionX = (x1 - x0) / length;
		double directionY = (y1 - y0) / length;

		double x = x0 + (directionX * distance);
		double y = y0 + (directionY * distance);

		if (result == null) {
			return new Point(x, y);
		}

		result.setLocation(x, y);
		return result;
	}

	public static final Point nearestPointOnSegment(Segment segment, Point query) {
		return nearestPointOnSegment(segment, query, null);
	}

	public static final Point nearestPointOnSegment(Segment segment, Point query, Point result) {
		return nearestPointOnSegment(segment.getPoint(0), segment.getPoint(1), query, result);
	}

	public static final Point nearestPointOnSegment(Point segmentStart, Point segmentEnd, Point query) {
		return nearestPointOnSegment(segmentStart, segmentEnd, query, null);
	}

	public static final Point nearestPointOnSegment(Point segmentStart, Point segmentEnd, Point query, Point result) {
		return nearestPointOnSegment(
				segmentStart.x,
				segmentStart.y,
				segmentEnd.x,
				segmentEnd.y,
				query.x,
				query.y,
				result);
	}

	public static final Point nearestPointOnSegment(double x0, double y0, double x1, double y1, double x, double y) {
		return nearestPointOnSegment(x0, y0, x1, y1, x, y, null);
	}

	/**
	 * Projects the query onto the segment's unit direction with a dot product and clamps the
	 * projected length l2 to [0, l1]. For (0,0)-(10,0), query (4,3) gives l2 = 4 and the point
	 * (4,0), while query (-2,5) gives l2 = -2 and the start point. A zero-length segment makes l2
	 * NaN, so both tests fail and the result is NaN.
	 */
	public static final Point nearestPointOnSegment(double x0, double y0, double x1, double y1, double x, double y, Point result) {
		if (result == null) {
			result = new Point();
		}

		double e1x = x1 - x0;
		double e1y = y1 - y0;
		double e2x = x - x0;
		double e2y = y - y0;

		// project e2 onto e1 (length l2 along e1, in the direction e1)
		// divide e1 by its magnitude to get the normalized direction d1
		// get the magnitude of e1, aka the length
		double l1 = length(e1x, e1y);
		double d1x = e1x / l1;
		double d1y = e1y / l1;
		double l2 = (e2x * d1x) + (e2y * d1y);

		if (l2 <= 0) {
			result.x = x0;
			result.y = y0;
		} else if (l2 >= l1) {
			result.x = x1;
			result.y = y1;
		} else {
			result.x = x0 + (d1x * l2);
			result.y = y0 + (d1y * l2);
		}

		return result;
	}

	public static Point nearestPointOnSegmentCopy(double x1, double y1, double x2, double y2, double x, double y) {
		Point result = new Point();
		nearestPointOnSegmentInto(result, x1, y1, x2, y2, x, y);
		return result;
	}

	/**
	 * Reaches the same answer by another route. A degenerate segment returns its single point.
	 * Otherwise the query is projected onto the infinite line, and a foot outside the segment is
	 * replaced by the endpoint nearer by squared distance, with ties going to the second endpoint.
	 */
	public static void nearestPointOnSegmentInto(Point r, double x1, double y1, double x2, double y2, double x, double y) {
		if (x1 == x2 && y1 == y2) {
			r.setLocation(x1, y1);
			return;
		}

		projectOntoLine(r, x1, y1, x2, y2, x, y);

		if (!isWithinSegmentBounds(r, x1, y1, x2, y2)) {
			double dist1 = squaredDistance(x1, y1, x, y);
			double dist2 = squaredDistance(x2, y2, x, y);

			if (dist1 < dist2) {
				r.x = x1;
				r.y = y1;
			} else {
				r.x = x2;
				r.y = y2;
			}
		}
	}

	/**
	 * Writes the line as e*x + f*y + g = 0, which both endpoints satisfy, and computes the foot of
	 * the perpendicular from (x, y). For the line (0,0)-(2,0) and query (1,5): e = 0, f = -2, g =
	 * 0, h = 2 and d = 0.25, giving (1,0). The endpoints must be distinct, since d divides by e*e
	 * + f*f.
	 */
	private static final void projectOntoLine(Point r, double x1, double y1, double x2, double y2, double x, double y) {
		double e = y2 - y1;
		double f = x1 - x2;
		double g = (x2 * y1) - (x1 * y2);
		double h = (e * y) - (f * x);
		double d = 1.0 / ((e * e) + (f * f));

		r.setLocation(-((e*g) + (f*h)) * d, ((-f*g) + (e*h)) * d);
	}

	/**
	 * Tests only the axis along which the segment extends more, inclusive at both ends, which is
	 * enough for a point already on the segment's line. For (0,0)-(10,2) only 0 <= r.x <= 10 is
	 * checked. Equal extents fall through to the y test.
	 */
	private static final boolean isWithinSegmentBounds(Point r, double x1, double y1, double x2, double y2) {
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
			if ((x2 >= x1 && x2 >= r.x && r.x >= x1) || (x2 < x1 && x1 >= r.x && r.x >= x2)) {
				return true;
			}

			return false;
		}

		if ((y2 >= y1 && y2 >= r.y && r.y >= y1) || (y2 < y1 && y1 >= r.y && r.y >= y2)) {
			return true;
		}

		return false;
	}

	final static double squaredDistance(double x0, double y0, double x1, double y1) {
		double dx = x1 - x0;
		double dy = y1 - y0;
		return (dx * dx) + (dy * dy);
	}

	final static double squaredLength(double x, double y) {
		return (x * x) + (y * y);
	}

	/**
	 * After the range test on the dominant axis, axis-aligned segments pass at once. Otherwise the
	 * query's fractional positions along x and along y are compared, and these agree for points on
	 * the line. For a=(0,0) and b=(10,10), query (5,6) gives 0.5 and 0.6, so the difference 0.1 is
	 * compared with angleDispersion.
	 */
	static boolean isPointBeforeSegment(Segment segment, Point query, double angleDispersion) {
		Point a = segment.getPoint(0);
		Point b = segment.getPoint(1);

		if (!isWithinSegmentBounds(query, a.x, a.y, b.x, b.y)) {
			return false;
		}

		double dx = b.x - a.x;
		double dy = b.y - a.y;

		if (dx == 0 || dy == 0) {
			return true;
		}

		double ax = (query.x - a.x) / dx;
		double ay = (query.y - a.y) / dy;

		return Math.abs(ax - ay) < angleDispersion;
	}

	/**
	 * Tests closed segments, so touching ends and collinear overlaps count as intersecting.
	 */
	static boolean linesIntersect(Point a1, Point a2, Point b1, Point b2) {
		return Line2D.linesIntersect(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y, b2.x, b2.y);
	}

	static Point intersectionSegments(Segment a, Segment b) {
		return intersectionPoint(a.getPoint(0), a.getPoint(1), b.getPoint(0), b.getPoint(1));
	}

	/**
	 * Converts the GeometryUtils point to an engine Point, and passes through null when no
	 * intersection point is returned.
	 */
	static Point intersectionPoint(Point a1, Point a2, Point b1, Point b2) {
		GeometryUtils.Point entryPoint = GeometryUtils.intersectionSegments(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y, b2.x, b2.y, false);

		if (entryPoint == null) {
			return null;
		}

		return new Point(entryPoint.getX(), entryPoint.getY());
	}

	static Point intersectionPoint(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		GeometryUtils.Point entryPoint = GeometryUtils.intersectionSegments(x1, y1, x2, y2, x3, y3, x4, y4, false);
		if (entryPoint == null) {
			return null;
		}

		return new Point(entryPoint.getX(), entryPoint.getY());
	}

	/**
	 * Shoelace centroid: each edge adds its cross term to twice the signed area and weighted terms
	 * to the coordinate sums, and dividing by 6 * area cancels the sign, so either winding works.
	 * For the square (0,0),(2,0),(2,2),(0,2) the terms are 0, 4, 4 and a closing 0, giving area 4
	 * and sums of 24, hence (1,1). A repeated closing point adds a zero term. Collinear points
	 * make the area zero.
	 */
	static Point centroidPolygon(PointPath polygon) {
		Point centroid = new Point();
		double factor = 0;
		double area = 0;

		Point first = polygon.getPoint(0);
		Point last = first;

		for (int i = 0; i < polygon.getPoints().length - 1; i++) {
			Point p1 = polygon.getPoint(i);
			Point p2 = polygon.getPoint(i+1);
			last = p2;

			factor = (p1.x * p2.y) - (p2.x * p1.y);
			area += factor;
			centroid.x += (p1.x + p2.x) * factor;
			centroid.y += (p1.y + p2.y) * factor;
		}

		// closing edge from the last point back to the first
		factor = (last.x * first.y) - (first.x * last.y);
		area += factor;
		centroid.x += (last.x + first.x) * factor;
		centroid.y += (last.y + first.y) * factor;

		area *= 0.5;
		centroid.x /= (6.0 * area);
		centroid.y /= (6.0 * area);
		return centroid;
	}

	static Point midpoint(Segment segment) {
		return midpoint(segment.getPoint(0), segment.getPoint(1));
	}

	static Point midpoint(Point from, Point to) {
		return new Point((from.x + to.x) * 0.5, (from.y + to.y) * 0.5);
	}

	/**
	 * Even-odd test along a ray toward increasing y. The edge from the previous vertex to
	 * points[i] counts when it straddles query.x and the query has a smaller y than the edge
	 * there. Straddling means one end is strictly left of query.x and the other at or right of it,
	 * so a shared vertex is counted once. Ordering the ends by x keeps rightEnd.x - leftEnd.x
	 * positive, so the cross-multiplied comparison does not flip.
	 */
	static boolean containsPoint(PointPath polygon, Point query) {
		boolean odd = false;
		Point[] points = polygon.getPoints();

		if (points.length < 3) {
			return odd;
		}

		Point point = points[points.length - 1];
		for (int i = 0; i < points.length; i++) {
			Point leftEnd;
			Point rightEnd;
			boolean overlap = (points[i].x < query.x);

			if (points[i].x > point.x) {
				leftEnd = point;
				rightEnd = points[i];
			} else {
				leftEnd = points[i];
				rightEnd = point;
			}

			if (overlap == ((query.x <= point.x) ? true : false) && ((query.y - leftEnd.y) * (rightEnd.x - leftEnd.x) < (rightEnd.y - leftEnd.y) * (query.x - leftEnd.x))) {
				odd = !odd;
			}

			point = points[i];
		}

		return odd;
	}

	/**
	 * Returns the negated cross product of (lineStart - point) and (lineEnd - point). It is zero
	 * for collinear points and negative when lineEnd is counterclockwise from lineStart in y-up
	 * axes. For point (0,0), lineStart (1,0) and lineEnd (0,1) it gives -1. PathFunnel reads these
	 * signs to decide whether a portal point narrows a funnel side.
	 */
	static double crossProduct(Point point, Point lineStart, Point lineEnd) {
		double dx0 = lineStart.x - point.x;
		double dy0 = lineStart.y - point.y;

		double dx1 = lineEnd.x - point.x;
		double dy1 = lineEnd.y - point.y;

		return (dx1 * dy0) - (dx0 * dy1);
	}

	static double euclideanDistance(Point point1, Point point2) {
		double dx = point2.x - point1.x;
		double dy = point2.y - point1.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The comparison is strict, so points exactly epsilon apart are not within distance.
	 */
	static boolean isWithinDistance(Point point1, Point point2, double epsilon) {
		if (euclideanDistance(point1, point2) < epsilon) {
			return true;
		}
		return false;
	}

	/**
	 * Shoelace sum including the closing edge, taken in absolute value so that winding does not
	 * matter. An empty point array fails at points[0] with an index exception.
	 */
	static double polygonArea(PointPath polygon) {
		double area = 0;

		Point[] points = polygon.getPoints();

		for (int i = 1; i < points.length; i++) {
			area += points[i].x * points[i - 1].y;
			area -= points[i - 1].x * points[i].y;
		}

		area += points[0].x  * points[points.length - 1].y;
		area -= points[points.length - 1].x * points[0].y;

		return Math.abs(area * 0.5);
	}

	public static boolean samePoint(Point p1, Point p2) {
		if (p1 == p2) {
			return true;
		} else if ((p1.getX() == p2.getX()) && (p1.getY() == p2.getY())) {
			return true;
		}

		return false;
	}

	public static boolean sameSegment(Segment segment0, Segment segment1) {
		if (segment0 == segment1) {
			return true;
		} else if ((samePoint(segment0.getPoint(0), segment1.getPoint(0))) && (samePoint(segment0.getPoint(1), segment1.getPoint(1)))) {
			return true;
		} else if ((samePoint(segment0.getPoint(0), segment1.getPoint(1))) && (samePoint(segment0.getPoint(1), segment1.getPoint(0)))) {
			return true;
		}

		return false;
	}

	/**
	 * Cross product of (l1p1 - l2p2) and (l1p2 - l2p2); its sign gives the orientation of the three points.
	 */
	public static double orientation(Point l1p1, Point l1p2, Point l2p2) {
		return (l1p1.getX() - l2p2.getX()) * (l1p2.getY() - l2p2.getY()) - (l1p2.getX() - l2p2.getX()) * (l1p1.getY() - l2p2.getY());
	}

	/**
	 * Same code as {@link #orientation(Point, Point, Point)}, but with extracted parameters.
	 */
	public static double crossProductAt(double l1p1x, double l1p1y, double l1p2x, double l1p2y, double l2px, double l2py) {
		return (l1p1x - l2px) * (l1p2y - l2py) - (l1p2x - l2px) * (l1p1y - l2py);
	}

	/**
	 * Returns whether the point lies inside the triangle.
	 *
	 * @param tri the triangle to check
	 * @param p the point to check
	 * @return true if the point is on the same side of all three edges, false otherwise.
	 */
	public static boolean triangleContains(Triangle tri, Point p) {
		// Uses the first three vertices the triangle's iterator yields and checks which side of
		// each edge p lies on; equal signs on all three mean inside, whatever the winding. A zero
		// cross product, for a point on an edge's line, counts the same as a positive one.
		Iterator<Vertex> it = tri.getVertices().iterator();
        Vertex n1 = it.next();
        Vertex n2 = it.next();
        Vertex n3 = it.next();

        IVertexGeometryInfo n1i = GeometryUtils.getGeometryInfo(n1);
        IVertexGeometryInfo n2i = GeometryUtils.getGeometryInfo(n2);
        IVertexGeometryInfo n3i = GeometryUtils.getGeometryInfo(n3);

		boolean d1 = (crossProductAt(p.getX(), p.getY(), n1i.getX(), n1i.getY(), n2i.getX(), n2i.getY()) < 0);
		boolean d2 = (crossProductAt(p.getX(), p.getY(), n2i.getX(), n2i.getY(), n3i.getX(), n3i.getY()) < 0);
		boolean d3 = (crossProductAt(p.getX(), p.getY(), n3i.getX(), n3i.getY(), n1i.getX(), n1i.getY()) < 0);

		return (d1 == d2) && (d2 == d3);
	}

	public static Point vertexPoint(Vertex v) {
	    IVertexGeometryInfo vi = GeometryUtils.getGeometryInfo(v);
		return new Point(vi.getX(), vi.getY());
	}

	public static Vector2D differenceVector(Point p1, Point p2) {
		Vector2D d = new Vector2D();

		d.setX(p2.getX() - p1.getX());
		d.setY(p2.getY() - p1.getY());

		return d;
	}

}
