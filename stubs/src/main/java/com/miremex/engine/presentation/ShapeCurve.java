// Stand-in for the simulation engine (host): ShapeCurve.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeCurve extends Shape {
    private Color lineColor, fillColor;
    private double[] dxs, dys;
    private boolean closed;
    private double lineWidth;

    public ShapeCurve(boolean isPublic, double x, double y, Color lineColor, Color fillColor, int nPoints,
            boolean smooth, double[] dxs, double[] dys, boolean closed, double lineWidth, LineStyle lineStyle) {
        setPos(x, y);
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.dxs = dxs;
        this.dys = dys;
        this.closed = closed;
        this.lineWidth = lineWidth;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }
}
