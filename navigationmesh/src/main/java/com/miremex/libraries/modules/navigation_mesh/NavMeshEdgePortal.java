/*
 * Represents a portal as a segment from a left to a right point on a nav mesh, caching its
 * midpoint, unit direction and pixel length once at construction. The radius-aware getters convert
 * a clearance to pixels through the level's space and pull each end inward by it, falling back to
 * the midpoint when the portal is too narrow for the clearance on both sides.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.libraries.modules.level_system.Constraint;

public class NavMeshEdgePortal implements INavMeshPortal {

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient NavMesh navMesh;
	@MireMexCustomSerialization
	private final transient Constraint constraint;

	private Point left;
	private Point right;
	private Point centroid;
	private double dirX;
	private double dirY;
	private double width;

	NavMeshEdgePortal(NavMesh navMesh, Point left, Point right, Constraint constraint) {
		this.navMesh = navMesh;
		this.constraint = constraint;
		this.left = left;
		this.right = right;
		computeGeometry();
	}

	/**
	 * A zero-length segment keeps width and direction at zero instead of dividing by zero;
	 * otherwise dir becomes a unit vector, e.g. left (0,0) and right (6,8) give width 10 and dir
	 * (0.6,0.8).
	 */
	void computeGeometry() {
		centroid = new Point((left.x + right.x) * 0.5, (left.y + right.y) * 0.5f);
		dirX = right.x - left.x;
		dirY = right.y - left.y;
		if (dirX == 0 && dirY == 0) {
			width = 0;
		} else {
			width = Utilities.getLength(dirX, dirY);
			dirX /= width;
			dirY /= width;
		}
	}

	@Override
	public NavMesh getNavMesh() {
		return navMesh;
	}

	@Override
	public Constraint getConstraint() {
		return constraint;
	}

	@Override
	public Point getLeft() {
		return left;
	}

	@Override
	public Point getLeft(double radius, LengthUnits units, Point result) {
		double pixels = navMesh.getLevel().getSpace().toPixels(radius, units);
		if (result == null) result = new Point();
		// Both ends need the clearance, so with width 10 a radius of 3 px yields left plus 3 px
		// toward right, (1.8,2.4) in the example above, while 6 px needs 12 and returns the
		// centroid.
		if (width < pixels * 2) return result.setLocation(centroid);
		return result.setLocation(left.x + dirX * pixels, left.y + dirY * pixels);
	}

	@Override
	public Point getRight() {
		return right;
	}

	@Override
	public Point getRight(double radius, LengthUnits units, Point result) {
		double pixels = navMesh.getLevel().getSpace().toPixels(radius, units);
		if (result == null) result = new Point();
		if (width < pixels * 2) return result.setLocation(centroid);
		return result.setLocation(right.x - dirX * pixels, right.y - dirY * pixels, 0);
	}

	@Override public Point getCentroid() { return centroid; }

	@Override public double getWidthInPx() { return width; }

	@Override public double getWidth(LengthUnits units) { return navMesh.getLevel().getSpace().toLengthUnits(width, units); }
}
