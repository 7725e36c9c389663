package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.libraries.modules.core.IIntersectableShapeObb;
import com.miremex.libraries.modules.core.IShapeIntersector;

/**
 * This class describes an oriented 2D bounding box, which is defined by its position (x,y,angle),
 * width and height, where width is along its local X axis, and its height is along its Y axis. 
 * "Width" and "Height" properties store the dimensions along X and Y axis respectively.
 */
class OrientedBox implements IIntersectableShapeObb {

	private static final long serialVersionUID = 1L;

	private final Position position = new Position();
	private double width;
	private double height;

	private boolean cacheValid = false;
	private final Point xUnit = new Point(), yUnit = new Point();
	private final Point xHalfWidth = new Point(), yHalfHeight = new Point();
	private double halfWidth;
	private double halfHeight;

	private double[] corners;

	@Override
	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		// The axes depend only on rotation and size, so they are invalidated only when rotation
		// changes. Corners also depend on location and are always invalidated.
		if (this.position.rotation != position.rotation) {
			cacheValid = false;
		}
		invalidateCorners();
		this.position.setLocation(position);
	}

	void setLocation(double x, double y) {
		// Moving the box does not change the axes, so only the corners are invalidated.
		invalidateCorners();
		this.position.x = x;
		this.position.y = y;
	}

	void setRotation(double rotation) {
		if (this.position.rotation != rotation) {
			cacheValid = false;
			invalidateCorners();
		}
		this.position.rotation = rotation;
	}

	double getHeight() {
		return height;
	}

	@Override
	public double getHalfHeight() {
		updateAxes();
		return halfHeight;
	}

	void setHeight(double height) {
		if (this.height != height) {
			cacheValid = false;
			invalidateCorners();
		}
		this.height = height;
	}

	double getWidth() {
		return width;
	}

	@Override
	public double getHalfWidth() {
		updateAxes();
		return halfWidth;
	}

	void setWidth(double width) {
		if (this.width != width) {
			cacheValid = false;
			invalidateCorners();
		}
		this.width = width;
	}

	/**
	 * The returned Points are internal and reused. They change after a later resize or rotation.
	 */
	@Override
	public Point getXUnit() {
		updateAxes();
		return xUnit;
	}

	@Override
	public Point getYUnit() {
		updateAxes();
		return yUnit;
	}

	@Override
	public Point getXHalfWidth() {
		updateAxes();
		return xHalfWidth;
	}

	@Override
	public Point getYHalfHeight() {
		updateAxes();
		return yHalfHeight;
	}

	/**
	 * Recomputed lazily after any change to width, height or rotation.
	 */
	private void updateAxes() {
		if (cacheValid) return;
		cacheValid = true;
		halfWidth = width * 0.5;
		halfHeight = height * 0.5;
		final double sin = Math.sin(position.rotation);
		final double cos = Math.cos(position.rotation);
		xUnit.setLocation(cos, sin);
		yUnit.setLocation(-sin, cos);
		xHalfWidth.setLocation(xUnit.x*halfWidth, xUnit.y*halfWidth);
		yHalfHeight.setLocation(yUnit.x*halfHeight, yUnit.y*halfHeight);
	}

	/**
	 * @return array of polygon points: {x0, y0, x1, y1, x2, y2, x3, y3}
	 */
	private double[] getCorners() {
		if (corners == null) {
			computeCorners();
		}
		return corners;
	}

	private void computeCorners() {
		// Brings halfWidth and halfHeight up to date before they are used. For example, at (0,0),
		// rotation 0, width 4 and height 2 the corners are (2,1), (2,-1), (-2,-1) and (-2,1).
		updateAxes();
		final double cos = Math.cos(position.rotation);
		final double sin = Math.sin(position.rotation);
		corners = new double[] {
				position.x + halfWidth*cos - halfHeight*sin,	// 0: corner 00
				position.y + halfHeight*cos + halfWidth*sin,	// 1: corner 00
				position.x + halfWidth*cos + halfHeight*sin,	// 2: corner 01
				position.y - halfHeight*cos + halfWidth*sin,	// 3: corner 01
				position.x - halfWidth*cos + halfHeight*sin,	// 4: corner 11
				position.y - halfHeight*cos - halfWidth*sin,	// 5: corner 11
				position.x - halfWidth*cos - halfHeight*sin,	// 6: corner 10
				position.y + halfHeight*cos - halfWidth*sin,	// 7: corner 10
		};
	}

	private void invalidateCorners() {
		corners = null;
	}

	/**
	 * Sets the location, rotation, width and height of this box
	 */
	void setShape(double x, double y, double rotation, double width, double height) {
		setLocation(x, y);
		setRotation(rotation);
		setWidth(width);
		setHeight(height);
	}

	/**
	 * Copies coordinates and shape of the given oriented box to this one
	 */
	void copyFrom(OrientedBox box) {
		// The fields are written directly rather than through the setters, so both caches are
		// invalidated unconditionally.
		this.position.setLocation(box.getPosition());
		this.width = box.width;
		this.height = box.height;
		cacheValid = false;
		invalidateCorners();
	}

	@Override
	public IShapeIntersector getIntersector() {
		return PointCalculator.getInstance();
	}

	/**
	 * @return minimal distance between two bounding boxes, or 0 if the intersector reports that they intersect.
	 */
	static double distanceBetween(OrientedBox bbi1, OrientedBox bbi2) {
		// Corner-to-edge distances are not 0 when one box lies inside the other, so overlap is
		// checked first.
		if (bbi1.getIntersector().checkObbObb(bbi1, bbi2, false)) return 0;
		return minDistance(bbi1, bbi2);
	}

	static double minDistance(OrientedBox bbi1, OrientedBox bbi2) {
		// Both directions are needed, because the closest pair can be a corner of either box
		// against an edge of the other. The minimum is of squared distances, so sqrt is applied
		// once.
		return Math.sqrt(Math.min(minEdgeDistance(bbi1, bbi2), minEdgeDistance(bbi2, bbi1)));
	}

	private static double minEdgeDistance(OrientedBox bbi1, OrientedBox bbi2) {
		double min = Double.POSITIVE_INFINITY;
		double[] corners2 = bbi2.getCorners();
		for (int i=0 ; i<4 ; i++) {
			int next = (i+1) % 4;
			min = Math.min(min, minSegmentDistanceSq(bbi1.getCorners(),
					corners2[2*i], corners2[2*i+1], corners2[2*next], corners2[2*next+1]));
		}
		return min;
	}

	private static double minSegmentDistanceSq(double[] p, double xs, double ys, double xe, double ye) {
		double min = Double.POSITIVE_INFINITY;
		for (int i=0 ; i<p.length ; i+=2) {
			min = Math.min(min, Utilities.getDistanceFromPointToSegmentSq(xs, ys, xe, ye, p[i], p[i+1]));
		}
		return min;
	}

}
