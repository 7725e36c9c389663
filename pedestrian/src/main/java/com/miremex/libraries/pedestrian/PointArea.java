/*
 * Treats a single point on a pedestrian level as an area. Random sampling always yields that
 * point. Containment tests compare squared pixel distances against a threshold converted from
 * length units through the level's space.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

import java.io.Serializable;

class PointArea implements PedArea, Serializable {

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private transient PedLevel_xjal level;
	private Point point;

	public PointArea(PedLevel_xjal level, Point point) {
		this.level = level;
		this.point = point;
	}

	public Point getPoint() {
		return point;
	}

	public PedLevel_xjal getLevel() {
		return level;
	}

	public final Point getRandomPoint(PedSettings settings) {
		return getRandomPoint(settings, null);
	}

	/**
	 * When newPoint is given it is overwritten and returned so callers can reuse one instance;
	 * otherwise a new Point is built from the stored one.
	 */
	public Point getRandomPoint(PedSettings settings, Point newPoint) {
		if (newPoint == null) {
			return new Point(point);
		} else {
			newPoint.setLocation(point);
			return newPoint;
		}
	}

	public final boolean contains(Point point) {
		// The default tolerance is 0.0001 meters, converted to pixels before comparison.
		return contains(point, 0.0001, AgentConstants.METER);
	}

	public final boolean contains(Point point, double threshold, LengthUnits units) {
		double distEps = level.markup.getSpace().toPixels(threshold, units);
		// The pixel tolerance is squared to avoid a square root, and the test is strict, so a
		// point exactly at the tolerance is outside.
		if (getDistanceSq(point) < distEps * distEps) {
			return true;
		} else {
			return false;
		}
	}

	public double getDistance(Point p) {
		return PedGeometry.distance(point, p);
	}

	public double getDistanceSq(Point p) {
		return PedGeometry.distanceSq(point, p);
	}

	public boolean contains(Point start, Point end, double threshold, LengthUnits units) {
		double distEps = level.markup.getSpace().toPixels(threshold, units);
		// This test uses <=, unlike the single-point test, so a segment passing exactly at the
		// tolerance from the point still counts as touching.
		if (PedGeometry.distanceSqToSegment(start, end, point) <= distEps * distEps)
			return true;
		return false;
	}
}
