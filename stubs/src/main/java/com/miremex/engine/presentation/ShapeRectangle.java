// Stand-in for the simulation engine (host): ShapeRectangle.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeRectangle extends Shape {
    private Color fillColor;
    private Color lineColor;
    private double lineWidth = 1;
    private double width, height;
    private double zHeight;
    private double scaleZ = 1;
    private LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;

    public ShapeRectangle() {
    }

    public ShapeRectangle(ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, double rotation,
            Color lineColor, Color fillColor, double width, double height, double zHeight, double lineWidth,
            LineStyle lineStyle) {
        setPos(x, y);
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.width = width;
        this.height = height;
        this.zHeight = zHeight;
        this.lineWidth = lineWidth;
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

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setZHeight(double zHeight) {
        this.zHeight = zHeight;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setScaleZ(double scaleZ) {
        this.scaleZ = scaleZ;
    }
}
