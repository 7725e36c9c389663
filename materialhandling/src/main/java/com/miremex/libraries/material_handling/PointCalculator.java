package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.core.IIntersectableShape;
import com.miremex.libraries.modules.core.IIntersectableShapeCircle;
import com.miremex.libraries.modules.core.IIntersectableShapeObb;
import com.miremex.libraries.modules.core.IShapeIntersector;
import com.miremex.libraries.modules.core.PoolManager;

import java.io.Serializable;

import org.locationtech.jts.geom.Coordinate;

/**
 * Singleton of 2D geometry helpers and shape-intersection checks. Helpers taking res write into
 * it, or allocate a new Point when it is null. Deprecated helpers borrow pooled points that must
 * be returned with releasePoints.
 */
public class PointCalculator implements IShapeIntersector, Serializable {

	private static final long serialVersionUID = 1L;
	static double TWO_PI = 2 * Math.PI;

	static PoolManager POOL = PoolRegistry.pools;

	/* private constructor */
	private PointCalculator() {
	}

	/* singleton instance */
	static PointCalculator getInstance() {
		// Holder idiom: the instance is created lazily on first call, once, under the JVM's
		// class-initialization guarantee.
		return Holder.instance;
	}

	@Deprecated
	static Point acquirePoint() {
		return (Point) POOL.getObject(Point.class);
	}

	@Deprecated
	static void releasePoints(Point... points) {
		for (Point p : points) {
			POOL.freeObject(Point.class, p);
		}
	}

	/**
	 * The squared forms skip sqrt, so comparisons between distances stay cheap.
	 */
	static double squaredLength(Point a) {
		return square(a.x) + square(a.y);
	}

	static double squaredLength(double x, double y) {
		return square(x) + square(y);
	}

	static double squaredDistance(Point a, Point b) {
		return square(a.x - b.x) + square(a.y - b.y);
	}

	static double length(Point a) {
		return Math.sqrt(squaredLength(a));
	}

	static double length(double x, double y) {
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Negates the given vector. Store result in {@code res}
	 *
	 * @param a
	 *            Point
	 * @return negative a
	 */
	static Point negate(Point a, Point res) {
		// res may be a itself, because both arguments are evaluated before setLocation writes. The
		// same holds for subtract, add and scale.
		if (res == null) {
			res = new Point(-a.x, -a.y);
		} else {
			res.setLocation(-a.x, -a.y);
		}
		return res;
	}

	/**
	 * Scalar product of a and b
	 *
	 * @param a
	 *            Point
	 * @param b
	 *            Point
	 * @return scalar product
	 */
	static double dot(Point a, Point b) {
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * Cross product of a and b
	 *
	 * @param a
	 *            Point
	 * @param b
	 *            Point
	 * @return cross product
	 */
	static double cross(Point a, Point b) {
		return a.x * b.y - a.y * b.x;
	}

	/**
	 * Subtract a - b. Store result in {@code res}
	 *
	 * @param a
	 *            Point
	 * @param b
	 *            Point
	 * @return a - b
	 */
	static Point subtract(Point a, Point b, Point res) {
		if (res == null) {
			res = new Point(a.x - b.x, a.y - b.y);
		} else {
			res.setLocation(a.x - b.x, a.y - b.y);
		}
		return res;
	}

	/**
	 * Add a + b. Store result in {@code res}
	 *
	 * @param a
	 *            Point
	 * @param b
	 *            Point
	 * @return a + b
	 */
	static Point add(Point a, Point b, Point res) {
		if (res == null) {
			res = new Point(a.x + b.x, a.y + b.y);
		} else {
			res.setLocation(a.x + b.x, a.y + b.y);
		}
		return res;
	}

	/**
	 * Scale vector {@code a} by a factor {@code s}. Store result in {@code res}
	 *
	 * @param s
	 *            scale factor
	 * @param a
	 *            Point
	 * @param res
	 *            store {@code factor * a}
	 * @return factor * a
	 */
	static Point scale(double s, Point a, Point res) {
		if (res == null) {
			res = new Point(s * a.x, s * a.y);
		} else {
			res.setLocation(s * a.x, s * a.y);
		}
		return res;
	}

	/**
	 * Scale vector {@code a} by a factor {@code s}. Store result in new point.
	 * Return the point to pool after use for best performance.
	 * 
	 * @param s
	 *            scale factor
	 * @param a
	 *            Point
	 * @return factor * a
	 */
	@Deprecated
	static Point scale(double s, Point a) {
		// The caller owns the returned pooled point and should release it after use.
		Point p = acquirePoint();
		p.setLocation(s * a.x, s * a.y);
		return p;
	}

	/**
	 * Normalizes a. Return unit vector.
	 *
	 * @param a
	 *            Point
	 * @param res
	 *            store the result
	 * @return unit vector
	 */
	static Point normalize(Point a, Point res) {
		// A zero vector gives an infinite factor, and 0 times infinity makes both components NaN.
		double factor = 1D / Math.sqrt(squaredLength(a));
		return scale(factor, a, res);
	}

	static Point normalize(double x, double y, Point res) {
		double squaredLength = squaredLength(x, y);
		double factor = 1D / Math.sqrt(squaredLength);

		double xx = factor * x;
		double yy = factor * y;
		if (res == null) {
			res = new Point(xx, yy);
		} else {
			res.setLocation(xx, yy);
		}
		return res;
	}

	/**
	 * Cross product of (p0 - p2) and (p1 - p0).
	 */
	@Deprecated
	static double cornerCross(Point p0, Point p1, Point p2) {
		Point dp1 = acquirePoint();
		Point dp2 = acquirePoint();
		double res = cross(subtract(p0, p2, dp1), subtract(p1, p0, dp2));
		releasePoints(dp1, dp2);
		return res;
	}

	/**
	 * Calculate and return the cross product of (p1 - p0) vector and (p2 - p0) vector
	 */
	static double orientation(double x0, double y0, double x1, double y1, double x2, double y2) {
		// Positive when p2 lies counterclockwise of p0 to p1. For example, (0,0), (1,0), (0,1)
		// gives 1*1 - 0*0 = 1, and zero means the points are collinear.
		return (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
	}

	/**
	 * Return squared distance from segment {@code p0 - p1} to Point {@code p2}
	 */
	static double distanceToSegment(Point p0, Point p1, Point p2) {
		Point u = acquirePoint();
		Point v = acquirePoint();
		// t is the projection of p2 on the segment: 0 at p0 and 1 at p1. For p0=(0,0), p1=(2,0),
		// p2=(1,1), t=2/4=0.5, the closest point is (1,0) and the result is 1. A zero-length
		// segment makes t NaN or infinite.
		double t = dot(subtract(p2, p0, u), subtract(p1, p0, v)) / squaredDistance(p1, p0);

		double dist;
		if (t < 0) {
			dist = squaredDistance(p2, p0);
		} else if (t > 1) {
			dist = squaredDistance(p2, p1);
		} else {
			// u is reused as output once its value is consumed: scale writes t*v into u, then add
			// writes p0+u into u.
			dist = squaredDistance(p2, add(p0, scale(t, v, u), u));
		}

		releasePoints(u, v);
		return dist;
	}

	static Point pointAtAngle(Point center, double angle, double length, Point res) {
		if (res == null) {
			res = new Point();
		}
		res.x = length * Math.cos(angle) + center.x;
		res.y = length * Math.sin(angle) + center.y;
		return res;
	}

	/**
	 * 
	 * @param angle
	 *            angle in radians
	 * @return the angle in the range (-PI, PI]
	 */
	static double normalizeAngle(double angle) {
		// Reduces the magnitude below 2*PI and keeps the sign. For example, 7.0 becomes about
		// 0.717, and -4.0 becomes about 2.283 after the shift. PI stays PI, and -PI becomes PI.
		if (Math.abs(angle) >= TWO_PI) {
			angle = Math.abs(angle) % TWO_PI * Math.signum(angle);
		}

		if (angle > Math.PI) {
			angle -= TWO_PI;
		} else if (angle <= -Math.PI) {
			angle += TWO_PI;
		}

		return angle;
	}

	static double square(double x) {
		return x * x;
	}

	static void rotateAround(double cx, double cy, Point p, double sin, double cos) {
		// Takes precomputed sin and cos so that rotating many points costs the trig calls only
		// once.
		p.setLocation((p.x - cx) * cos - (p.y - cy) * sin + cx, (p.x - cx) * sin + (p.y - cy) * cos + cy);
	}

	static void rotateAround(double cx, double cy, Coordinate p, double sin, double cos) {
		// Both results go into locals first, because setting p.x before computing y would use the
		// rotated x.
		double x = (p.x - cx) * cos - (p.y - cy) * sin;
		double y = (p.x - cx) * sin + (p.y - cy) * cos;
		p.setX(x + cx);
		p.setY(y + cy);
	}

	static void rotate(Point p, double alpha) {
		double cos = Math.cos(alpha), sin = Math.sin(alpha);
		p.setLocation(p.x * cos - p.y * sin, p.x * sin + p.y * cos);
	}

	static void rotateAround(double cx, double cy, Coordinate[] points, double alpha) {
		double sin = Math.sin(alpha), cos = Math.cos(alpha);
		for (Coordinate p : points) {
			rotateAround(cx, cy, p, sin, cos);
		}
	}

	/**
	 * Check collision between two OBB using separating axis theorem.
	 * 
	 * @return true if two obb are colliding, false other wise
	 */
	static boolean obbOverlap(final OrientedBox obb1, final OrientedBox obb2) {
		Point dpos = subtract(obb2.getPosition(), obb1.getPosition(), acquirePoint());

		boolean res = separatingAxisTest(dpos, obb1.getXUnit(), obb1.getYUnit(), obb2.getXUnit(), obb2.getYUnit(),
				obb1.getXHalfWidth(), obb1.getYHalfHeight(), obb2.getXHalfWidth(), obb2.getYHalfHeight(),
				obb1.getHalfWidth(), obb1.getHalfHeight(), obb2.getHalfWidth(), obb2.getHalfHeight());

		// release points
		releasePoints(dpos);

		return res;
	}

	/**
	 * @param x
	 *            delta x
	 * @param y
	 *            delta y
	 * @param theta
	 *            rotation angle (axis angle)
	 * @return the project length on axis theta
	 */
	static double projectedLength(double x, double y, double theta) {
		return x * Math.cos(theta) + y * Math.sin(theta);
	}

	static double projectedOffset(double sX, double sY, double theta, double oX, double oY) {
		return projectedLength(oX - sX, oY - sY, theta);
	}

	/**
	 * Separating axis test of two oriented boxes whose centers differ by {@code dpos}.
	 */
	static boolean separatingAxisTest(Point dpos, Point w1, Point h1, Point w2, Point h2, Point x1, Point y1, Point x2,
			Point y2, double w1l, double h1l, double w2l, double h2l) {
		// Coincident centers always count as overlap, and no axis is tested.
		if (squaredLength(dpos) == 0) {
			return true;
		}

		// Each of the four box axes is tested in turn. On an axis, the projected center distance
		// is compared with the sum of both boxes' projected half extents. A box's own half extent
		// along its own axis needs no dot product. Any separating axis means no overlap.
		boolean m;
		// 4 of them are overlapping <=> rectangles are overlapping
		m = Math.abs(dot(dpos, w1)) > w1l + Math.abs(dot(x2, w1)) + Math.abs(dot(y2, w1));
		if (m) {
			return false;
		}

		m = Math.abs(dot(dpos, h1)) > h1l + Math.abs(dot(x2, h1)) + Math.abs(dot(y2, h1));
		if (m) {
			return false;
		}

		m = Math.abs(dot(dpos, w2)) > Math.abs(dot(x1, w2)) + Math.abs(dot(y1, w2)) + w2l;
		if (m) {
			return false;
		}

		m = Math.abs(dot(dpos, h2)) > Math.abs(dot(x1, h2)) + Math.abs(dot(y1, h2)) + h2l;
		if (m) {
			return false;
		}

		return true;
	}

	public boolean checkIntersection(IIntersectableShape a, IIntersectableShape b, boolean isImmobile) {
		return a.intersects(b, isImmobile);
	}

	@Override
	public boolean checkObbObb(IIntersectableShapeObb shape0, IIntersectableShapeObb shape1, boolean isImmobile) {
		Point dpos = subtract(shape1.getPosition(), shape0.getPosition(), acquirePoint());

		boolean res = false;

		// In immobile mode shape1 is treated as a circle with squared radius getBoundingRadiusSq.
		// Its center is tested against shape0's rectangle in shape0's local frame.
		if (isImmobile) {
			Position pos0 = shape0.getPosition();
			Position pos1 = shape1.getPosition();

			double dx = pos1.getX() - pos0.getX();
			double dy = pos1.getY() - pos0.getY();

			Point localX = shape0.getXUnit();
			Point localY = shape0.getYUnit();

			double localXCoord = dx * localX.getX() + dy * localX.getY();
			double localYCoord = dx * localY.getX() + dy * localY.getY();

			double hw = shape0.getHalfWidth();
			double hh = shape0.getHalfHeight();
			// Clamping gives the nearest rectangle point. A center inside the rectangle gives zero
			// distance.
			double closestX = Math.max(-hw, Math.min(localXCoord, hw));
			double closestY = Math.max(-hh, Math.min(localYCoord, hh));

			double dxCircle = localXCoord - closestX;
			double dyCircle = localYCoord - closestY;
			double rsq = dxCircle * dxCircle + dyCircle * dyCircle;
			res = rsq <= shape1.getBoundingRadiusSq();
		} else {
			res = separatingAxisTest(dpos, shape0.getXUnit(), shape0.getYUnit(), shape1.getXUnit(), shape1.getYUnit(),
					shape0.getXHalfWidth(), shape0.getYHalfHeight(), shape1.getXHalfWidth(), shape1.getYHalfHeight(),
					shape0.getHalfWidth(), shape0.getHalfHeight(), shape1.getHalfWidth(), shape1.getHalfHeight());
		}
		releasePoints(dpos);
		return res;
	}

	public boolean checkObbCircle(IIntersectableShapeObb obb, IIntersectableShapeCircle crc) {
		double theta = obb.getPosition().rotation;
		
		// Translating, then rotating by -theta, puts the circle center into the box's axis-aligned
		// local frame.
		Point p = subtract(crc.getPosition(), obb.getPosition(), acquirePoint());
		// transform to origin position
		rotate(p, -theta);
		// determine the center of the circle in obb coordinates, i.e.
		// determine the point on the obb closest to the center of the
		// circle

		double hw = obb.getHalfWidth();
		double hh = obb.getHalfHeight();

		double closestX = Math.max(-hw, Math.min(p.x, hw));
		double closestY = Math.max(-hh, Math.min(p.y, hh));

		// Squared distances avoid sqrt, and touching counts as intersecting.
		if (square(p.x - closestX) + square(p.y - closestY) <= square(crc.getRadius())) {
			return true;
		}
		return false;
	}

	public boolean checkCircleCircle(IIntersectableShapeCircle crc1, IIntersectableShapeCircle crc2) {
		// Touching circles count as intersecting.
		if (crc1.getPosition().distance2D(crc2.getPosition()) <= (crc1.getRadius() + crc2.getRadius())) {
			return true;
		}
		return false;
	}

	private static class Holder {
		private static final PointCalculator instance = new PointCalculator();
	}

}
