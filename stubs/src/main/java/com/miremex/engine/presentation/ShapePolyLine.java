// Stand-in for the simulation engine (host): ShapePolyLine.
package com.miremex.engine.presentation;

import java.awt.Color;

/** Points are relative to the shape position. */
public class ShapePolyLine extends Shape {
    private double[] dx = new double[0];
    private double[] dy = new double[0];
    private boolean closed;
    private Color lineColor;
    private Color fillColor;
    private double lineWidth = 1;
    private LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;

    public ShapePolyLine() {
    }

    /** Polyline at (x, y) with nPoints points (dx[i], dy[i]); draw mode, z and height are not kept. */
    public ShapePolyLine(ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, Color lineColor,
            Color fillColor, int nPoints, double[] dx, double[] dy, double[] dz, boolean closed, double zHeight,
            double lineWidth, LineStyle lineStyle) {
        setPos(x, y);
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.dx = java.util.Arrays.copyOf(dx, nPoints);
        this.dy = java.util.Arrays.copyOf(dy, nPoints);
        this.closed = closed;
        this.lineWidth = lineWidth;
        this.lineStyle = lineStyle;
    }

    public void setNPoints(int n) {
        dx = java.util.Arrays.copyOf(dx, n);
        dy = java.util.Arrays.copyOf(dy, n);
    }

    public int getNPoints() {
        return dx.length;
    }

    public double getPointDx(int i) {
        return dx[i];
    }

    public double getPointDy(int i) {
        return dy[i];
    }

    public void setPointDx(int i, double dx) {
        this.dx[i] = dx;
    }

    public void setPointDy(int i, double dy) {
        this.dy[i] = dy;
    }

    public void setPoint(int i, double dx, double dy) {
        this.dx[i] = dx;
        this.dy[i] = dy;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }
}
