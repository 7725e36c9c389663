// Stand-in for the simulation engine (host): PolygonalNode.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

public class PolygonalNode<T extends Agent> extends AreaNode<T> {
    private final double[] dx;
    private final double[] dy;

    /**
     * A polygon whose first vertex is (x, y); {@code offsets} gives the further vertices as pairs
     * dx, dy relative to (x, y), in pixels.
     */
    public PolygonalNode(double x, double y, double... offsets) {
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

    /** Number of vertices after the first one. */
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
    public boolean contains(double px, double py) {
        // ray casting over the closed ring (x, y), (x + dx[0], y + dy[0]), ...
        boolean inside = false;
        int n = dx.length + 1;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = x + (i == 0 ? 0 : dx[i - 1]), yi = y + (i == 0 ? 0 : dy[i - 1]);
            double xj = x + (j == 0 ? 0 : dx[j - 1]), yj = y + (j == 0 ? 0 : dy[j - 1]);
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        r.add(x, y);
        for (int i = 0; i < dx.length; i++) {
            r.add(x + dx[i], y + dy[i]);
        }
    }
}
