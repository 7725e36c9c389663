// Stand-in for the simulation engine (host): ShapeArc.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeArc extends Shape {
    private Color lineColor, fillColor;
    private double radiusX, radiusY, angleStart, angle, lineWidth;

    public ShapeArc(ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, double rotation,
            Color lineColor, Color fillColor, double radiusX, double radiusY, double zHeight, double angleStart,
            double angle, double lineWidth, double zOffset, LineStyle lineStyle) {
        setPos(x, y);
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.angleStart = angleStart;
        this.angle = angle;
        this.lineWidth = lineWidth;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }
}
