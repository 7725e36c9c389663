// Stand-in for the simulation engine (host): a target line of pedestrian markup: a polyline pedestrians walk to or appear on.
package com.miremex.engine.markup;

/** Points are (x + dx[i], y + dy[i]), in pixels; the first offset is normally (0, 0). */
public class TargetLine extends MarkupShape {
    private final double[] dx;
    private final double[] dy;

    /** A line through the points at the offsets, given as pairs dx, dy from (x, y). */
    public TargetLine(double x, double y, double... offsets) {
        this.x = x;
        this.y = y;
        int n = offsets.length / 2;
        dx = new double[n];
        dy = new double[n];
        for (int i = 0; i < n; i++) {
            dx[i] = offsets[2 * i];
            dy[i] = offsets[2 * i + 1];
        }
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

    @Override
    void addBounds(BoundingRectangle r) {
        for (int i = 0; i < dx.length; i++) {
            r.add(x + dx[i], y + dy[i]);
        }
    }
}
