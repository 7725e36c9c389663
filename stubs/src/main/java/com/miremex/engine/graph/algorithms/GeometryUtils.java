// Stand-in for the simulation engine (host): geometry of graph vertices.
package com.miremex.engine.graph.algorithms;

import com.miremex.engine.graph.Vertex;

public final class GeometryUtils {
    private GeometryUtils() {
    }

    /** A point where two segments meet. */
    public static final class Point {
        private final double x, y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }

    /**
     * Where segment (x1,y1)-(x2,y2) meets segment (x3,y3)-(x4,y4), or null; with {@code asLines} the
     * two are taken as infinite lines (null only when parallel).
     */
    public static Point intersectionSegments(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
            double y4, boolean asLines) {
        double d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        if (d == 0) {
            return null;
        }
        double t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        double u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
        if (!asLines && (t < 0 || t > 1 || u < 0 || u > 1)) {
            return null;
        }
        return new Point(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
    }

    /** Where the vertex lies. */
    public static IVertexGeometryInfo getGeometryInfo(Vertex vertex) {
        return vertex;
    }
}
