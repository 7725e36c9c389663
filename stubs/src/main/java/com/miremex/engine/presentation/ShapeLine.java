// Stand-in for the simulation engine (host): ShapeLine.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeLine extends Shape {
    private Color color;
    private double endX, endY, endZ;
    private double zHeight;

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    private double lineWidth = 1;
    private LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;

    public ShapeLine() {
    }

    /** Line from (x, y) to (x + dx, y + dy); draw mode, z and height are not kept. */
    public ShapeLine(ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, Color color, double dx,
            double dy, double dz, double lineWidth, double zHeight, LineStyle lineStyle) {
        setPos(x, y);
        this.color = color;
        this.endX = x + dx;
        this.endY = y + dy;
        this.lineWidth = lineWidth;
        this.lineStyle = lineStyle;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    /** Sets the end point relative to the current position. */
    public void setDx(double dx) {
        this.endX = getX() + dx;
    }

    public void setDy(double dy) {
        this.endY = getY() + dy;
    }

    public void setEndX(double endX) {
        this.endX = endX;
    }

    public void setEndY(double endY) {
        this.endY = endY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    public void setEndZ(double endZ) {
        this.endZ = endZ;
    }

    public void setZHeight(double zHeight) {
        this.zHeight = zHeight;
    }

    /** The end point relative to the position. */
    public double getDx() {
        return endX - getX();
    }

    public double getDy() {
        return endY - getY();
    }
}
