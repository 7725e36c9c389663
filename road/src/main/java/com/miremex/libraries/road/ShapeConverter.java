/*
 * Converts presentation shapes into road geometry: a polyline into a Polyline or a point list, a
 * rectangle into its corner path, a line into a path or segment, and an oval into its position
 * point.
 */
package com.miremex.libraries.road;

import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;

import java.util.ArrayList;
import java.util.List;

class ShapeConverter {
	private ShapeConverter() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The first point is the shape's own position and later points are offsets from it; the offset
	 * of point 0 is never read. A shape at (10, 5) with point 1 at offset (3, 4) gives (10, 5)
	 * then (13, 9).
	 */
	public static Polyline polylineToPath(ShapePolyLine polyLine) {
		List<Vec2D> converted = new ArrayList<Vec2D>();
		converted.add(new Vec2D(polyLine.getX(), polyLine.getY()));
		for (int i = 1; i < polyLine.getNPoints(); i++)
			converted.add(new Vec2D(polyLine.getX() + polyLine.getPointDx(i), polyLine.getY() + polyLine.getPointDy(i)));
		return new Polyline(converted);
	}

	/**
	 * Gives the same points as polylineToPath, returned as a plain mutable list.
	 */
	public static List<Vec2D> polylineToPoints(ShapePolyLine shape) {
		List<Vec2D> converted = new ArrayList<Vec2D>();
		converted.add(new Vec2D(shape.getX(), shape.getY()));
		for (int i = 1; i < shape.getNPoints(); i++)
			converted.add(new Vec2D(shape.getX() + shape.getPointDx(i), shape.getY() + shape.getPointDy(i)));
		return converted;
	}

	/**
	 * Corners go (x, y), (x+w, y), (x+w, y+h), (x, y+h); the first corner is not repeated at the
	 * end.
	 */
	public static Polyline rectangleToPath(ShapeRectangle rectangle) {

		List<Vec2D> converted = new ArrayList<Vec2D>();
		converted.add(new Vec2D(rectangle.getX(), rectangle.getY()));
		converted.add(new Vec2D(rectangle.getX() + rectangle.getWidth(), rectangle.getY()));
		converted.add(new Vec2D(rectangle.getX() + rectangle.getWidth(), rectangle.getY() + rectangle.getHeight()));
		converted.add(new Vec2D(rectangle.getX(), rectangle.getY() + rectangle.getHeight()));
		return new Polyline(converted);
	}

	public static Polyline lineToPath(ShapeLine shapeLine) {
		List<Vec2D> converted = new ArrayList<Vec2D>();
		converted.add(new Vec2D(shapeLine.getX(), shapeLine.getY()));
		converted.add(new Vec2D(shapeLine.getEndX(), shapeLine.getEndY()));
		return new Polyline(converted);
	}

	public static LineSegment lineToSegment(ShapeLine shapeLine) {
		return new LineSegment(new Vec2D(shapeLine.getX(), shapeLine.getY()), new Vec2D(shapeLine.getEndX(), shapeLine.getEndY()));
	}

	/**
	 * Only the oval's x and y are used; its size is ignored.
	 */
	public static Vec2D ovalToPoint(ShapeOval shapeOval) {
		return new Vec2D(shapeOval.getX(), shapeOval.getY());
	}

}
