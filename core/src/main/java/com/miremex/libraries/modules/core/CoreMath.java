/*
 * Offers static geometry on engine points and markup paths. The path methods walk the segments in
 * order, keeping a running start offset so a segment's local offset maps to an offset along the
 * whole path; getOffsetOfPoint relies on offsetOnSegment, which projects onto a straight chord or
 * onto an arc's circle with help from sweep. Segment intersection and the signed area test work on
 * plain coordinates, and everything shares the tolerance EPS.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.IMarkupSegment;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.MarkupSegmentArc;

/**
 * Plane geometry helpers: offsets along markup paths (in pixels of the path's space unless units
 * are given), segment intersection and the funnel algorithm's orientation test.
 */
public final class CoreMath {

	/**
	 * Tolerance for near-zero lengths, determinants and parameter bounds, used across the class.
	 */
	private static final double EPS = 1e-9;

	private CoreMath() {
	}

	/**
	 * Offset along the path, in the given units, of the path point nearest to the given point.
	 */
	public static double getOffsetOfPoint(IPath<?> path, Point point, LengthUnits units) {
		double bestDistance = Double.POSITIVE_INFINITY;
		double bestOffset = 0;
		double start = 0;
		Position p = new Position();
		// Each segment offers its own nearest point; the closest of these over all segments wins,
		// and on a tie the earlier segment is kept because the comparison is strict.
		for (int i = 0; i < path.getSegmentCount(); i++) {
			IMarkupSegment segment = path.getSegment(i);
			double length = segment.length();
			double local = offsetOnSegment(segment, length, point);
			segment.getPositionAtOffset(local, p);
			double d = (p.x - point.x) * (p.x - point.x) + (p.y - point.y) * (p.y - point.y);
			if (d < bestDistance) {
				bestDistance = d;
				bestOffset = start + local;
			}
			start += length;
		}
		// A path with no segments skips the loop and returns offset 0 in the given units.
		return path.getSpace().toLengthUnits(bestOffset, units);
	}

	/** Position at the offset (in the given units) from the path start, as below. */
	public static Position getPositionAtOffset(IPath<?> path, double offset, LengthUnits units) {
		return getPositionAtOffset(path, path.getSpace().toPixels(offset, units), (Position) null);
	}

	/**
	 * Position at the offset (pixels) from the path start, written into result (a new Position if
	 * null). An offset before the start or past the end continues the path straight along its
	 * first or last direction; a path without segments throws.
	 */
	public static Position getPositionAtOffset(IPath<?> path, double offset, Position result) {
		if (result == null) {
			result = new Position();
		}
		double start = 0;
		for (int i = 0; i < path.getSegmentCount(); i++) {
			IMarkupSegment segment = path.getSegment(i);
			double length = segment.length();
			// EPS lets an offset a hair past a segment's end stay on that segment instead of
			// moving to the next; the last segment takes every remaining offset, so offsets past
			// the end never fall out of the loop.
			if (offset <= start + length + EPS || i == path.getSegmentCount() - 1) {
				double local = offset - start;
				// beyond is the overshoot past either end: negative before the start, positive
				// past the end, zero inside. With segments of length 10 and 5 and offset 17, the
				// second segment gets local 7, is placed at its end 5, and beyond is 2.
				double beyond = local < 0 ? local : Math.max(0, local - length);
				segment.getPositionAtOffset(Math.max(0, Math.min(length, local)), result);
				// The clamped end position is pushed by beyond along its own rotation, so offset
				// -3 lands 3 back from the start along the first direction.
				result.x += Math.cos(result.rotation) * beyond;
				result.y += Math.sin(result.rotation) * beyond;
				return result;
			}
			start += length;
		}
		// Reached only when the path has no segments, since the last segment always returns.
		throw new RuntimeException("Offset " + offset + " is out of the path range [0, " + start + "]");
	}

	/**
	 * Crossing point of segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), end points included, written
	 * into result. Null when they do not cross or are parallel.
	 */
	public static Point intersectionSegments(double x1, double y1, double x2, double y2,
			double x3, double y3, double x4, double y4, Point result) {
		// Cross product of the two direction vectors; zero for parallel or collinear segments,
		// which have no single crossing and give null.
		double d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		if (Math.abs(d) < EPS) {
			return null;
		}
		// t and u are the parameters along the first and second segment; both within 0..1 (with
		// EPS slack) means the crossing lies on both. Segments (0,0)-(2,0) and (1,-1)-(1,1) give d
		// = 4, t = 0.5, u = 0.5 and the point (1,0).
		double t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
		double u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
		// result is left untouched whenever null is returned.
		if (t < -EPS || t > 1 + EPS || u < -EPS || u > 1 + EPS) {
			return null;
		}
		result.x = x1 + t * (x2 - x1);
		result.y = y1 + t * (y2 - y1);
		return result;
	}

	/**
	 * Twice the signed area of triangle a, b, c.
	 */
	public static double triarea2(Point a, Point b, Point c) {
		// Negative when a, b, c turn counterclockwise in standard axes: a = (0,0), b = (1,0), c =
		// (0,1) gives 0 * 0 - 1 * 1 = -1.
		return (c.x - a.x) * (b.y - a.y) - (b.x - a.x) * (c.y - a.y);
	}

	/**
	 * True when a and b lie closer than eps to each other in x-y.
	 */
	public static boolean vequal(Point a, Point b, double eps) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		// Squared distance against eps squared avoids a square root; points exactly eps apart
		// count as different.
		return dx * dx + dy * dy < eps * eps;
	}

	/**
	 * Offset (pixels) within the segment of its point nearest to p. Arcs are handled through the
	 * circle through their start, middle and end points; other segments as straight lines.
	 */
	private static double offsetOnSegment(IMarkupSegment segment, double length, Point p) {
		Point s = segment.getStart(new Point());
		Point e = segment.getEnd(new Point());
		// Arcs of near-zero length go the straight-line way.
		if (segment instanceof MarkupSegmentArc && length > EPS) {
			// The middle point fixes which of the two arcs between start and end this segment
			// follows.
			Point m = segment.getPositionAtOffset(length / 2, new Position());
			// d is zero when start, middle and end are collinear; such an arc falls through to the
			// straight-line projection below.
			double d = 2 * (s.x * (m.y - e.y) + m.x * (e.y - s.y) + e.x * (s.y - m.y));
			if (Math.abs(d) > EPS) {
				double ss = s.x * s.x + s.y * s.y, mm = m.x * m.x + m.y * m.y, ee = e.x * e.x + e.y * e.y;
				// Circumcentre of start, middle and end, the centre of the circle the arc follows.
				double cx = (ss * (m.y - e.y) + mm * (e.y - s.y) + ee * (s.y - m.y)) / d;
				double cy = (ss * (e.x - m.x) + mm * (s.x - e.x) + ee * (m.x - s.x)) / d;
				double as = Math.atan2(s.y - cy, s.x - cx);
				double am = Math.atan2(m.y - cy, m.x - cx);
				double ae = Math.atan2(e.y - cy, e.x - cx);
				double ap = Math.atan2(p.y - cy, p.x - cx);
				// The turning direction in which the middle point comes before the end is the
				// arc's own direction.
				int dir = sweep(as, am, 1) < sweep(as, ae, 1) ? 1 : -1;
				double total = sweep(as, ae, dir);
				// Start and end at the same angle means the arc closes on itself and sweeps the
				// whole circle.
				if (total < EPS) {
					total = 2 * Math.PI; // full circle
				}
				double t = sweep(as, ap, dir);
				// Inside the arc, the angle swept to p as a share of the whole sweep gives the
				// same share of the length.
				if (t <= total) {
					return t / total * length;
				}
				// p's angle falls in the gap after the end, so it snaps to whichever end is nearer
				// in angle: with total pi/2 and t 3pi/2 the gap past the end is pi and the way
				// back to the start pi/2, so 0 is returned.
				return (t - total) < (2 * Math.PI - t) ? length : 0;
			}
		}
		double dx = e.x - s.x;
		double dy = e.y - s.y;
		double len2 = dx * dx + dy * dy;
		// A zero-length chord cannot be projected onto, so offset 0 is used.
		if (len2 < EPS) {
			return 0;
		}
		// Projection of p onto the chord as a fraction of it, clamped to 0..1 and scaled to the
		// segment's length.
		double t = ((p.x - s.x) * dx + (p.y - s.y) * dy) / len2;
		return Math.max(0, Math.min(1, t)) * length;
	}

	/**
	 * Angle swept from a to b turning in direction dir (+1 or -1), in [0, 2 pi).
	 */
	private static double sweep(double a, double b, int dir) {
		// Java's % keeps the sign of the left side, so a negative remainder is moved into range: a
		// = 3, b = 1, dir 1 gives -2, then 2 pi - 2.
		double v = (b - a) * dir % (2 * Math.PI);
		return v < 0 ? v + 2 * Math.PI : v;
	}
}
