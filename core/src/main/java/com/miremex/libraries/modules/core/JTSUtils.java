/*
 * Builds JTS geometry from engine points and markup nodes through one shared GeometryFactory and
 * answers small queries on polygons and envelopes. The polygon builders assemble a coordinate ring
 * and repeat its first coordinate at the end, since JTS needs closed rings.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Point;
import com.miremex.engine.markup.PolygonalNode;
import com.miremex.engine.markup.RectangularNode;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.locate.SimplePointInAreaLocator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.Polygon;

/**
 * Conversions between engine points and JTS geometry, in x-y (the z coordinate is dropped).
 */
public final class JTSUtils {

	/**
	 * Shared by every builder here and by grid cells for their polygons; built with default
	 * precision.
	 */
	public static final GeometryFactory FACTORY = new GeometryFactory();

	private JTSUtils() {
	}

	public static Coordinate createCoordinate(Point p) {
		return new Coordinate(p.x, p.y);
	}

	public static org.locationtech.jts.geom.Point createPoint(Point p) {
		// The JTS point type is written in full because the engine Point holds the short name
		// here.
		return FACTORY.createPoint(createCoordinate(p));
	}

	public static Point createPoint(Coordinate c) {
		return new Point(c.x, c.y);
	}

	public static LineString createLineString(Point start, Point end) {
		return createLineString(start.x, start.y, end.x, end.y);
	}

	public static LineString createLineString(double x1, double y1, double x2, double y2) {
		return FACTORY.createLineString(new Coordinate[] { new Coordinate(x1, y1), new Coordinate(x2, y2) });
	}

	/** The outline of a polygonal node: its first point and the points at its offsets. */
	public static Polygon createPolygon(PolygonalNode<?> node) {
		// Two extra places: one for the node's own position at the front and one to close the
		// ring. A node with n points gives n + 2 coordinates; JTS rejects rings of fewer than
		// four, so a node with one point fails in createPolygon.
		Coordinate[] ring = new Coordinate[node.getNPoints() + 2];
		ring[0] = new Coordinate(node.getX(), node.getY());
		for (int i = 0; i < node.getNPoints(); i++) {
			// Node points are offsets from the node's position, so they are added to it.
			ring[i + 1] = new Coordinate(node.getX() + node.getPointDx(i), node.getY() + node.getPointDy(i));
		}
		ring[ring.length - 1] = ring[0];
		return FACTORY.createPolygon(ring);
	}

	/** The outline of a rectangular node, from its corners. */
	public static Polygon createPolygon(RectangularNode<?> node) {
		Point[] corners = node.getPoints();
		Coordinate[] ring = new Coordinate[corners.length + 1];
		for (int i = 0; i < corners.length; i++) {
			ring[i] = createCoordinate(corners[i]);
		}
		// Four corners become five coordinates, the last equal to the first.
		ring[corners.length] = ring[0];
		return FACTORY.createPolygon(ring);
	}

	/**
	 * Every edge of the polygon's outline (shell and holes) as a two-point line.
	 */
	public static LineString[] getLines(Polygon polygon) {
		List<LineString> lines = new ArrayList<>();
		// The boundary holds one line string per ring; an empty polygon has an empty boundary and
		// gives no lines.
		Geometry boundary = polygon.getBoundary();
		for (int r = 0; r < boundary.getNumGeometries(); r++) {
			Coordinate[] c = boundary.getGeometryN(r).getCoordinates();
			// Consecutive coordinates give the edges; a closed square ring of five coordinates
			// yields four lines.
			for (int i = 1; i < c.length; i++) {
				lines.add(FACTORY.createLineString(new Coordinate[] { c[i - 1], c[i] }));
			}
		}
		return lines.toArray(new LineString[0]);
	}

	/**
	 * True for a point inside the polygon or on its boundary.
	 */
	public static boolean contains(Polygon polygon, double x, double y) {
		// Anything not EXTERIOR counts, so points on the boundary are contained as well as
		// interior ones.
		return SimplePointInAreaLocator.locate(new Coordinate(x, y), polygon) != Location.EXTERIOR;
	}

	/**
	 * A copy of the envelope grown by distance on every side.
	 */
	public static Envelope expand(Envelope envelope, double distance) {
		// Copying leaves the caller's envelope unchanged.
		Envelope result = new Envelope(envelope);
		result.expandBy(distance);
		return result;
	}
}
