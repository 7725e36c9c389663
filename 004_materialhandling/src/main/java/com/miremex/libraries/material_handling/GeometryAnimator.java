/*
 * Converts one JTS geometry into drawable shapes and keeps them attached to a shape group.
 * createShapes walks the geometry recursively: polygons become filled polylines, line strings
 * become lines, multi-geometries and collections are descended into, and other types are traced
 * and skipped. The style setters only change fields that are read while building. Call them before
 * createShapes, or follow them with removeShapes and createShapes, for the change to show.
 * setGroup, createShapes and removeShapes together keep the built shapes present in the current
 * group only.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Utilities;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.libraries.modules.core.Animator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

/**
 * Draws a JTS geometry as MireMex shapes. Shapes are built lazily by createShapes and belong to
 * whatever group is current at the time.
 */
class GeometryAnimator implements Animator {
  private static final long serialVersionUID = 1L;

  @MireMexCustomSerialization private final transient Geometry geometry;
  @MireMexCustomSerialization private transient ShapeGroup group;
  /**
   * Null means the shapes are not built yet; an empty list means they were built but the geometry
   * produced nothing drawable.
   */
  @MireMexCustomSerialization private transient List<Shape> shapes;
  private Color color = ColorConstants.CORNFLOWER_BLUE;
  private LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;
  private double lineWidth = .5;
  /**
   * An alpha of 50 out of 255 makes the polygon fill translucent, so whatever lies beneath stays
   * visible.
   */
  private Color fillColor = new Color(100, 149, 237, 50);

  GeometryAnimator(Geometry geometry) {
    this.geometry = geometry;
  }

  GeometryAnimator setColor(Color color) {
    this.color = color;
    return this;
  }

  GeometryAnimator setLineStyle(LineStyle lineStyle) {
    this.lineStyle = lineStyle;
    return this;
  }

  GeometryAnimator setLineWidth(double lineWidth) {
    this.lineWidth = lineWidth;
    return this;
  }

  GeometryAnimator setFillColor(Color fillColor) {
    this.fillColor = fillColor;
    return this;
  }

  @Override
  public void setGroup(ShapeGroup group) {
    // Returning early for the same group skips a pointless remove and re-add. While shapes is
    // still null, only the group is recorded and createShapes attaches the shapes later.
    if (this.group == group) return;
    if (this.group != null && shapes != null) shapes.forEach(sh -> this.group.remove(sh));
    this.group = group;
    if (this.group != null && shapes != null) shapes.forEach(sh -> group.add(sh));
  }

  @Override
  public void update() {}

  void createShapes() {
    // This guard keeps repeated calls from adding duplicate shapes to the group.
    if (shapes != null) return;
    shapes = new ArrayList<>();
    addShapes(geometry);
    if (group != null) shapes.forEach(sh -> group.add(sh));
  }

  void removeShapes() {
    if (shapes == null) return;
    if (group != null) shapes.forEach(sh -> group.remove(sh));
    // Resetting to null lets the next createShapes rebuild the shapes with the current style
    // values.
    shapes = null;
  }

  /**
   * Dispatch is by type name, so LinearRing, Point and MultiPoint reach the default branch and
   * draw nothing.
   */
  private void addShapes(Geometry geometry) {
    switch (geometry.getGeometryType()) {
      case "Polygon":
        addPolygon((Polygon) geometry);
        break;
      case "LineString":
        addLine((LineString) geometry);
        break;
      case "MultiPolygon":
      case "MultiLineString":
      case "GeometryCollection":
        addShapes((GeometryCollection) geometry);
        break;
      default:
        Utilities.traceln("Unsupported geometry type: " + geometry.getGeometryType());
    }
  }

  private void addShapes(GeometryCollection collection) {
    // The recursion flattens nesting: a collection holding a two-polygon MultiPolygon and one line
    // yields three shapes.
    for (int i = 0; i < collection.getNumGeometries(); i++) addShapes(collection.getGeometryN(i));
  }

  private void addPolygon(Polygon polygon) {
    ShapePolyLine shape = GeometryConverter.toShapePolyLine(polygon);
    shape.setFillColor(fillColor);
    shape.setLineColor(color);
    shape.setLineStyle(lineStyle);
    shape.setLineWidth(lineWidth);
    shapes.add(shape);
  }

  private void addLine(LineString line) {
    ShapeLine shape = GeometryConverter.toShapeLine(line);
    shape.setColor(color);
    shape.setLineStyle(lineStyle);
    shape.setLineWidth(lineWidth);
    shapes.add(shape);
  }
}
