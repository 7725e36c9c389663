package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.libraries.modules.core.IIntersectableShape;
import com.miremex.libraries.modules.core.IIntersectableShapeCircle;
import com.miremex.libraries.modules.core.IIntersectableShapeObb;
import com.miremex.libraries.modules.core.IShapeIntersector;
import com.miremex.libraries.modules.core.PoolManager;

import java.io.Serializable;

import org.locationtech.jts.geom.Coordinate;

/**
 * Utility class implementing methods which deal with points and common shapes.
 */
public class PointCalculator implements IShapeIntersector, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holder class: the instance is created on the first getInstance call, under the JVM's
	 * class-initialization guarantee.
	 */
	private static class InstanceHolder {
		private static final PointCalculator INSTANCE = new PointCalculator();
	}

	private PointCalculator()
	{
	}

	static PointCalculator getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	static double TWO_PI = 2.0 * Math.PI;

	static PoolManager poolManager = PoolRegistry.poolManager;

	/**
	 * Get point instance from pool. Do not forget to return it back to pool.
	 */
	@Deprecated
	static Point allocatePoint()
	{
		return ( Point ) poolManager.getObject( Point.class );
	}

	/**
	 * Return point instances to pool.
	 */
	@Deprecated
	static void freePoints( Point... pts )
	{
		for ( Point pt : pts )
			poolManager.freeObject( Point.class, pt );
	}

	/**
	 * Squared length of the vector |<x,y>|.
	 */
	static double squaredLength( Point v )
	{
		return square( v.x ) + square( v.y );
	}

	static double squaredLength( double x, double y )
	{
		return square( x ) + square( y );
	}

	/**
	 * Squared length of the vector |<x,y>-<x0,y0>| = |<x-x0,y-y0>|.
	 */
	static double squaredDistance( Point pt, Point pt0 )
	{
		return square( pt.x - pt0.x ) + square( pt.y - pt0.y );
	}

	/**
	 * Length of the vector |v|.
	 */
	static double length( Point v )
	{
		return Math.sqrt( squaredLength( v ) );
	}

	static double length( double x, double y )
	{
		return Math.sqrt( x * x + y * y );
	}

	/**
	 * Places vector which is negated vector <code>v</code> into a
	 * destination vector <code>dest</code> (or creates a new vector
	 * if <code>dest</code> is <code>null</code>) and returns it.
	 */
	static Point negate( Point v, Point dest )
	{
		if ( dest == null )
			dest = new Point( -v.x, -v.y );
		else
			dest.setLocation( -v.x, -v.y );
		return dest;
	}

	/**
	 * Dot product of vectors u and v
	 */
	static double dot( Point u, Point v )
	{
		return u.x * v.x + u.y * v.y;
	}

	/**
	 * Returned value is the z component of u&times;v
	 */
	static double cross( Point u, Point v )
	{
		return u.x * v.y - u.y * v.x;
	}

	/**
	 * Subtracts {@code rhs} from {@code lhs} and puts result to
	 * a destination vector {@code dest} (or creates a new one if
	 * {@code dest} is {@code null}). Always returns {@code dest}
	 * instance.
	 */
	static Point subtract( Point lhs, Point rhs, Point dest )
	{
		if ( dest == null )
			dest = new Point( lhs.x - rhs.x, lhs.y - rhs.y );
		else
			dest.setLocation( lhs.x - rhs.x, lhs.y - rhs.y );
		return dest;
	}

	static Point add( Point lhs, Point rhs, Point dest )
	{
		if ( dest == null )
			dest = new Point( lhs.x + rhs.x, lhs.y + rhs.y );
		else
			dest.setLocation( lhs.x + rhs.x, lhs.y + rhs.y );
		return dest;
	}

	/**
	 * Place the product of <code>v</code> and <code>c</code> into a destination
	 * vector <code>dest</code> (or create a new vector if <code>dest</code> is
	 * <code>null</code>) and returns it.
	 */
	static Point scale( double c, Point v, Point dest )
	{
		if ( dest == null )
			dest = new Point( c * v.x, c * v.y );
		else
			dest.setLocation( c * v.x, c * v.y );
		return dest;
	}

	/**
	 * Same as {@link #scale(double, Point, Point)} but the result is taken from the pool.
	 */
	@Deprecated
	static Point scale( double c, Point v )
	{
		Point dest = allocatePoint();
		dest.setLocation( c * v.x, c * v.y );
		return dest;
	}

	/**
	 * Returns the product of dividing <code>v</code> by its length.
	 */
	static Point normalize( Point v, Point res )
	{
		// Precondition: v must be non-zero. A zero vector gives non-finite components.
		return scale( 1.0 / Math.sqrt( squaredLength( v ) ), v, res );
	}

	/**
	 * Same thing as {@link #normalize} method but components should be passed
	 */
	static Point normalizeComponents( double xComp, double yComp, Point res )
	{
		double f = 1.0 / Math.sqrt( squaredLength( xComp, yComp ) );
		double x = f * xComp, y = f * yComp;
		if ( res == null )
			res = new Point( x, y );
		else
			res.setLocation( x, y );
		return res;
	}

	/**
	 * Calculates cross product of (pt0 - pt2) and (pt1 - pt0).
	 */
	@Deprecated
	static double crossOfDifferences( Point pt0, Point pt1, Point pt2 )
	{
		Point tmp0 = allocatePoint();
		Point tmp1 = allocatePoint();

		// The argument order fixes the sign of the result.
		double result = cross( subtract( pt0, pt2, tmp0 ), subtract( pt1, pt0, tmp1 ) );

		freePoints( tmp0, tmp1 );
		return result;
	}

	static double orientation( double ax, double ay, double bx, double by, double cx, double cy )
	{
		// Twice the signed area of triangle abc. Example: a=(0,0), b=(1,0), c=(0,1) gives 1;
		// swapping b and c gives -1. Zero means the points are collinear.
		return ( bx - ax ) * ( cy - ay ) -
			( by - ay ) * ( cx - ax );
	}

	/**
	 * Squared distance from point pt to segment (pt0,pt1)
	 *
	 * @param pt0
	 *            point 0
	 * @param pt1
	 *            point 1
	 * @param pt
	 *            point
	 * @return squared distance from pt to segment (pt0,pt1)
	 */
	static double distanceToSegment( Point pt0, Point pt1, Point pt )
	{
		Point tmp0 = allocatePoint();
		Point tmp1 = allocatePoint();

		double dist;
		// t is the projection parameter of pt onto the line, with 0 at pt0 and 1 at pt1. Values
		// outside [0,1] clamp to the nearer endpoint.
		double t = dot( subtract( pt, pt0, tmp0 ), subtract( pt1, pt0, tmp1 ) ) / squaredDistance( pt1, pt0 );
		if ( t < 0.0 )
		{
			dist = squaredDistance( pt, pt0 );
		}
		else if ( t > 1.0 )
		{
			dist = squaredDistance( pt, pt1 );
		}
		else
		{
			// tmp1 is scaled in place and tmp0 is reused, since the dot product has already been
			// computed. Example: segment (0,0)-(2,0) and pt (1,1) give t=0.5, foot (1,0) and
			// result 1 (squared).
			dist = squaredDistance( pt, add( pt0, scale( t, tmp1, tmp1 ), tmp0 ) );
		}
		// The result is read before the temporaries go back to the pool.
		freePoints( tmp0, tmp1 );
		return dist;
	}

	/**
	 * Givens a point x=x0+t cos(&alpha;) and y=y0+t sin(&alpha;), finds point, that is
	 * when t=<code>distance</code>
	 */
	static Point pointAt( Point coordinates, double angle, double distance, Point dest )
	{
		if (dest == null) dest = new Point();
		dest.x = distance * Math.cos( angle ) + coordinates.x;
		dest.y = distance * Math.sin( angle ) + coordinates.y;
		return dest;
	}

	/**
	 * Brings angle to the range (-&pi;,&pi;]
	 *
	 * @param angle
	 *            angle value
	 * @return angle value in the range (-&pi;,&pi;]
	 */
	static double normalizeAngle( double angle )
	{
		if ( Math.abs( angle ) >= TWO_PI )
			angle = Math.abs( angle ) % TWO_PI * Math.signum( angle );

		// Example: -4 becomes -4+2pi, about 2.283. -pi maps to pi, so the range stays half-open.
		if ( angle > Math.PI )
			return angle - TWO_PI;
		else if ( angle <= -Math.PI )
			return angle + TWO_PI;

		return angle;
	}

	/**
	 * @return a<sup>2</sup>
	 */
	static double square( double a )
	{
		return a * a;
	}

	/**
	 * Rotate point pt around point (ox,oy) by angle
	 */
	static void rotatePoint( double ox, double oy, Point pt, double sin, double cos )
	{
		// The sine and cosine are passed in, so callers rotating many points compute the
		// trigonometry once.
		pt.setLocation(
			( pt.x - ox ) * cos - ( pt.y - oy ) * sin + ox,
			( pt.x - ox ) * sin + ( pt.y - oy ) * cos + oy
		);
	}

	/**
	 * Rotate coordinate around point (ox,oy)
	 */
	static void rotateCoordinate( double ox, double oy, Coordinate pt, double sin, double cos )
	{
		double x = ( pt.x - ox ) * cos - ( pt.y - oy ) * sin;
		double y = ( pt.x - ox ) * sin + ( pt.y - oy ) * cos;

		pt.setX( x + ox );
		pt.setY( y + oy );
	}

	/**
	 * Rotate given point clockwise around 0,0 with given angle
	 */
	static void rotate( Point pt, double angle )
	{
		double cos = Math.cos( angle );
		double sin = Math.sin( angle );

		pt.setLocation( pt.x * cos - pt.y * sin, pt.x * sin + pt.y * cos );
	}

	/**
	 * Rotate given points clockwise around point (ox,oy) with given angle
	 */
	static void rotateCoordinates( double ox, double oy, Coordinate[] points, double angle )
	{
		double sin = Math.sin( angle );
		double cos = Math.cos( angle );
		for ( Coordinate point : points )
			rotateCoordinate( ox, oy, point, sin, cos );
	}

	/**
	 * @return true if given obbs intersects
	 */
	static boolean obbIntersects( ObbShape obb0, ObbShape obb1 )
	{
		Point f = subtract( obb1.getPosition(), obb0.getPosition(), allocatePoint() );
		boolean result = obbOverlapOnAxes( f,
			obb0.getXUnit(), obb0.getYUnit(), obb1.getXUnit(), obb1.getYUnit(),
			obb0.getXHalfWidth(), obb0.getYHalfHeight(), obb1.getXHalfWidth(), obb1.getYHalfHeight(),
			obb0.getHalfWidth(), obb0.getHalfHeight(), obb1.getHalfWidth(), obb1.getHalfHeight() );
		// The result is read before f is freed; f must not be used after this.
		freePoints( f );
		return result;
	}

	static double projectOnAngle( double x, double y, double angle )
	{
		return x * Math.cos( angle ) + y * Math.sin( angle );
	}

	static double projectDifference( double x1, double y1, double angle, double x2, double y2 )
	{
		return projectOnAngle( x2 - x1, y2 - y1, angle );
	}

	static boolean obbOverlapOnAxes(
		Point f, Point ax, Point ay, Point bx, Point by, Point ahx, Point ahy, Point bhx, Point bhy,
		double hw1, double hh1, double hw2, double hh2
	)
	{
		// Coinciding centers return true before any projection.
		if ( squaredLength( f ) == 0 )
			return true;

		// Coinciding centers are treated as overlapping.

		// check the a obb local x and y axis
		if ( Math.abs( dot( f, ax ) ) > hw1 + Math.abs( dot( bhx, ax ) ) + Math.abs( dot( bhy, ax ) ) )
			return false;
		if ( Math.abs( dot( f, ay ) ) > hh1 + Math.abs( dot( bhx, ay ) ) + Math.abs( dot( bhy, ay ) ) )
			return false;
		// local x and y axes of the b obb
		if ( Math.abs( dot( f, bx ) ) > Math.abs( dot( ahx, bx ) ) + Math.abs( dot( ahy, bx ) ) + hw2 )
			return false;
		if ( Math.abs( dot( f, by ) ) > Math.abs( dot( ahx, by ) ) + Math.abs( dot( ahy, by ) ) + hh2 )
			return false;

		return true;
	}

	public boolean checkIntersection( IIntersectableShape shape0, IIntersectableShape shape1 )
	{
		return shape0.intersects( shape1 );
	}

	public boolean checkObbObb( IIntersectableShapeObb shape0, IIntersectableShapeObb shape1 )
	{
		Point f = subtract( shape1.getPosition(), shape0.getPosition(), allocatePoint() );
		boolean result = obbOverlapOnAxes( f,
			shape0.getXUnit(), shape0.getYUnit(), shape1.getXUnit(), shape1.getYUnit(),
			shape0.getXHalfWidth(), shape0.getYHalfHeight(), shape1.getXHalfWidth(), shape1.getYHalfHeight(),
			shape0.getHalfWidth(), shape0.getHalfHeight(), shape1.getHalfWidth(), shape1.getHalfHeight() );
		freePoints( f );
		return result;
	}

	public boolean checkObbCircle( IIntersectableShapeObb shape0, IIntersectableShapeCircle shape1 )
	{
		double angle = shape0.getPosition().rotation;
		Point circleDiff = subtract(  shape1.getPosition(), shape0.getPosition(), allocatePoint() );
		// The center difference is rotated into the box's local frame, where the box is
		// axis-aligned.
		rotate( circleDiff, -angle );
		double hw = shape0.getHalfWidth();
		double hh = shape0.getHalfHeight();
		// Clamping to the half-extents gives the point of the box nearest the circle center.
		double nearestX = Math.max( -hw, Math.min( circleDiff.x, hw ) );
		double nearestY = Math.max( -hh, Math.min( circleDiff.y, hh ) );
		double distX = circleDiff.x - nearestX;
		double distY = circleDiff.y - nearestY;
		// Touching, where the distance equals the radius, counts as intersecting. The pooled point
		// circleDiff is not returned here.
		if ( square( distX ) + square( distY ) <= square( shape1.getRadius() ) )
			return true;
		else
			return false;
	}

	public boolean checkCircleCircle( IIntersectableShapeCircle shape0, IIntersectableShapeCircle shape1 )
	{
		// Circles that just touch count as intersecting.
		if ( shape0.getPosition().distance2D( shape1.getPosition() ) <= shape0.getRadius() + shape1.getRadius() )
			return true;
		else
			return false;
	}
}
