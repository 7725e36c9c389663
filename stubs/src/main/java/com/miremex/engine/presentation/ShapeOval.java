// Stand-in for the simulation engine (host): ShapeOval.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeOval extends Shape {
    private Color fillColor;
    private Color lineColor;
    private double radius;
    private double lineWidth;
    private LineStyle lineStyle;
    private double scaleZ = 1;
    private double zHeight;

    public ShapeOval() {
    }

    /** Oval at (x, y) with radii radiusX/radiusY; draw mode, z, rotation, height and line are not kept. */
    public ShapeOval(ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, double rotation,
            Color lineColor, Color fillColor, double radiusX, double radiusY, double zHeight, double lineWidth,
            LineStyle lineStyle) {
        setPos(x, y);
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.radius = radiusX;
    }

    public void setScaleZ(double scaleZ) {
        this.scaleZ = scaleZ;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setZHeight(double zHeight) {
        this.zHeight = zHeight;
    }
}
