/*
 * Turns a JTS geometry into presentation shapes and keeps them in a ShapeGroup. attachShapes
 * builds the shapes once from the geometry, styling each with the current line and fill settings,
 * and adds them to the group if one is set. detachShapes removes them and drops the list, and
 * setGroup moves any built shapes from the old group to the new one. The style setters only affect
 * shapes built after they are called, so call them before attachShapes.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Utilities;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

/**
 * Used to visualize geometry in MireMex presentation
 */
class GeometryAnimator implements ShapeAnimator2 {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default Java serialization skips it; it is final and set only by the
     * constructor.
     */
    @MireMexCustomSerialization
    private final transient Geometry geometry;
    private Color lineColor = UtilitiesColor.CORNFLOWER_BLUE;
    private LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;
    private double lineWidth = 0.5;
    /**
     * Alpha 50 of 255 makes polygon fills largely see-through; only polygons use this color, and
     * line strings ignore it.
     */
    private Color fillColor = new Color(100, 149, 237, 50);
    @MireMexCustomSerialization
    private transient ShapeGroup group;
    /**
     * Null means not yet built or already detached; attachShapes and detachShapes both test this.
     */
    @MireMexCustomSerialization
    private transient List<Shape> shapes;

    GeometryAnimator(Geometry geometry) {
        this.geometry = geometry;
    }

    GeometryAnimator setLineColor(Color lineColor) {
        this.lineColor = lineColor;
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
        // For the same group, returning early avoids removing and re-adding every shape.
        if (this.group == group) {
            return;
        }
        if (this.group != null && shapes != null) {
            shapes.forEach(shape -> this.group.remove(shape));
        }
        this.group = group;
        // Shapes that are not built yet are skipped here; attachShapes adds them later to whatever
        // group is set then.
        if (this.group != null && shapes != null) {
            shapes.forEach(shape -> group.add(shape));
        }
    }

    /**
     * Left empty because the shapes are built once and not refreshed on update.
     */
    @Override
    public void update() {
    }

    void attachShapes() {
        if (shapes != null) {
            return;
        }
        // The list must exist before addGeometry runs, because the add methods append to it.
        shapes = new ArrayList<>();
        addGeometry(geometry);
        if (group != null) {
            shapes.forEach(shape -> group.add(shape));
        }
    }

    void detachShapes() {
        if (shapes == null) {
            return;
        }
        if (group != null) {
            shapes.forEach(shape -> group.remove(shape));
        }
        // Clearing the list lets a later attachShapes rebuild the shapes with the current style.
        shapes = null;
    }

    private void addGeometry(Geometry geometry) {
        // Matches on the JTS type name. Multi-part types recurse through addCollection, so a
        // MultiPolygon of two polygons gives two polylines. Other types, such as Point, are only
        // traced and add no shape.
        switch (geometry.getGeometryType()) {
            case "Polygon" -> addPolygon((Polygon) geometry);
            case "MultiPolygon", "MultiLineString", "GeometryCollection" ->
                    addCollection((GeometryCollection) geometry);
            case "LineString" -> addLineString((LineString) geometry);
            default -> Utilities.traceln("Unsupported geometry type: " + geometry.getGeometryType());
        }
    }

    private void addCollection(GeometryCollection collection) {
        for (int i = 0; i < collection.getNumGeometries(); i++) {
            addGeometry(collection.getGeometryN(i));
        }
    }

    private void addPolygon(Polygon polygon) {
        ShapePolyLine line = GeometryConverter.toShapePolyLine(polygon);
        line.setFillColor(fillColor);
        line.setLineColor(lineColor);
        line.setLineStyle(lineStyle);
        line.setLineWidth(lineWidth);
        shapes.add(line);
    }

    /**
     * A line string becomes a ShapeLine with no fill, and its color is set through setColor rather
     * than setLineColor.
     */
    private void addLineString(LineString string) {
        ShapeLine line = GeometryConverter.toShapeLine(string);
        line.setColor(lineColor);
        line.setLineStyle(lineStyle);
        line.setLineWidth(lineWidth);
        shapes.add(line);
    }

}
