/*
 * Turns JTS geometries into engine shapes and hands them to a ShapeAnimator, which shows, hides
 * and clears them in the shape group given. addGeometry walks collections recursively and builds
 * one polyline per polygon ring or line string and one oval per point, reading the current line
 * colour, fill colour, width and style as it goes, so the setters change only later additions. A
 * click callback, when given, is wired into each shape through an anonymous subclass.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.function.Consumer;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Draws JTS geometries: each polygon ring and line string becomes a polyline, each point a small
 * oval. The style in force when a geometry is added is the one its shapes get.
 */
public class JTSGeometryAnimator implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the shapes made so far; visibility and group membership are managed there.
	 */
	private final ShapeAnimator animator = new ShapeAnimator();
	private Color lineColor = Color.BLACK;
	/**
	 * Null by default, so polygon exteriors stay unfilled until a colour is set.
	 */
	private Color fillColor;
	private double lineWidth = 1.0;
	private LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;

	public JTSGeometryAnimator setShapeGroup(ShapeGroup group) {
		animator.setShapeGroup(group);
		return this;
	}

	public JTSGeometryAnimator setLineColor(Color lineColor) {
		this.lineColor = lineColor;
		return this;
	}

	public JTSGeometryAnimator setFillColor(Color fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public JTSGeometryAnimator setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
		return this;
	}

	public JTSGeometryAnimator setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
		return this;
	}

	public JTSGeometryAnimator addGeometry(Geometry geometry) {
		return addGeometry(geometry, null);
	}

	/**
	 * A null geometry adds nothing. A click on any shape of the geometry calls onClick with that
	 * shape.
	 */
	public JTSGeometryAnimator addGeometry(Geometry geometry, Consumer<Shape> onClick) {
		if (geometry == null) {
			return this;
		}
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Geometry g = geometry.getGeometryN(i);
			// For a single geometry JTS returns the geometry itself as its only part; anything
			// else is a part of a collection and goes through recursion, so nested collections are
			// flattened.
			if (g != geometry) {
				addGeometry(g, onClick);
			} else if (g instanceof Polygon) {
				Polygon polygon = (Polygon) g;
				// Only the exterior ring gets the fill colour; holes are drawn as unfilled
				// outlines.
				addLine(polygon.getExteriorRing().getCoordinates(), true, fillColor, onClick);
				for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
					addLine(polygon.getInteriorRingN(h).getCoordinates(), true, null, onClick);
				}
			} else if (g instanceof LineString) {
				// An empty line string has no coordinates and is dropped in addLine.
				addLine(g.getCoordinates(), false, null, onClick);
			} else if (g instanceof Point && !g.isEmpty()) {
				// The anonymous subclass is made only when a callback exists, so shapes without
				// one stay plain ShapeOval instances.
				ShapeOval oval = onClick == null ? new ShapeOval() : new ShapeOval() {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean onClick(double x, double y) {
						onClick.accept(this);
						return false;
					}
				};
				oval.setPos(((Point) g).getX(), ((Point) g).getY());
				// The dot's radius follows the line width and it is filled with the line colour,
				// with no outline.
				oval.setRadius(lineWidth);
				oval.setFillColor(lineColor);
				oval.setLineColor(null);
				animator.addShape(oval);
			}
		}
		return this;
	}

	public JTSGeometryAnimator addGeometries(Collection<? extends Geometry> geometries) {
		// Each geometry is added without a click callback.
		geometries.forEach(this::addGeometry);
		return this;
	}

	public void show() {
		animator.show();
	}

	public void hide() {
		animator.hide();
	}

	public void clear() {
		animator.clear();
	}

	/**
	 * Points are stored relative to the first coordinate, which is the shape position.
	 */
	private void addLine(Coordinate[] coords, boolean closed, Color fill, Consumer<Shape> onClick) {
		if (coords.length == 0) {
			return;
		}
		ShapePolyLine polyline = onClick == null ? new ShapePolyLine() : new ShapePolyLine() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean onClick(double x, double y) {
				onClick.accept(this);
				return false;
			}
		};
		polyline.setNPoints(coords.length);
		polyline.setClosed(closed);
		polyline.setPos(coords[0].x, coords[0].y);
		// With coordinates (10,10), (20,10), (20,20) the polyline sits at (10,10) with points
		// (0,0), (10,0), (10,10).
		for (int i = 0; i < coords.length; i++) {
			polyline.setPoint(i, coords[i].x - coords[0].x, coords[i].y - coords[0].y);
		}
		polyline.setLineColor(lineColor);
		polyline.setFillColor(fill);
		polyline.setLineWidth(lineWidth);
		polyline.setLineStyle(lineStyle);
		animator.addShape(polyline);
	}
}
