// Stand-in for the simulation engine (host): ShapeOval.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeOval extends Shape {
    private Color fillColor;
    private Color lineColor;
    private double radius;

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }
}
