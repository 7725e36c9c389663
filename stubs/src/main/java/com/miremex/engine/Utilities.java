// Stand-in for the simulation engine (host): geometry, formatting and trace helpers.
package com.miremex.engine;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Utilities {
    public static final double PI = Math.PI;

    /** {@code a / b}, or 0 when {@code b} is 0 ("zero if divided by zero"). */
    /** Makes the model error and throws it (an agent reports it as its own); returned so {@code throw error(...)} compiles. */
    public RuntimeException error(String format, Object... args) {
        throw new RuntimeException(args.length == 0 ? format : String.format(format, args));
    }

    public static double zidz(double a, double b) {
        return b == 0 ? 0 : a / b;
    }

    /** {@code a / b}, or {@code x} when {@code b} is 0 ("x if divided by zero"). */
    public static double xidz(double a, double b, double x) {
        return b == 0 ? x : a / b;
    }

    /** {@code value} clamped to [{@code min}, {@code max}]. */
    public static double limit(double min, double value, double max) {
        return Math.max(min, Math.min(value, max));
    }

    public static int limit(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** {@code value}, or {@code min} when it is smaller. */
    public static double limitMin(double min, double value) {
        return Math.max(min, value);
    }

    /** The angle of the vector (x, y) (an approximation in the engine; exact here). */
    public static double atan2fast(double y, double x) {
        return Math.atan2(y, x);
    }

    /** True for a value that is neither infinite nor NaN. */
    public static boolean isFinite(double v) {
        return Double.isFinite(v);
    }

    public static double sqr(double v) {
        return v * v;
    }

    public static double getLengthSq(double dx, double dy) {
        return dx * dx + dy * dy;
    }

    public static double getLength(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double getLength(double dx, double dy, double dz) {
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double getDistance(double x1, double y1, double x2, double y2) {
        return getLength(x2 - x1, y2 - y1);
    }

    public static double getDistanceSq(double x1, double y1, double x2, double y2) {
        return sqr(x2 - x1) + sqr(y2 - y1);
    }

    /** True if (px, py) lies in the rectangle from (x, y) of the given width (along x) and height (along y). */
    public static boolean isPointInsideRectangle(double x, double y, double width, double height, double px, double py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * The point of segment (x1,y1)-(x2,y2) nearest to (px,py), written into {@code out} (a new
     * point when null) and returned.
     */
    public static Point getNearestPointOnSegment(Point out, double x1, double y1, double x2, double y2, double px, double py) {
        double dx = x2 - x1, dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2));
        if (out == null) {
            out = new Point();
        }
        return out.setLocation(x1 + t * dx, y1 + t * dy);
    }

    public static double getDistanceFromPointToSegmentSq(double x1, double y1, double x2, double y2, double px, double py) {
        Point p = getNearestPointOnSegment(null, x1, y1, x2, y2, px, py);
        return sqr(p.x - px) + sqr(p.y - py);
    }

    /** True if segment (x1,y1)-(x2,y2) and segment (x3,y3)-(x4,y4) have a point in common. */
    public static boolean isLineIntersectingLine(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        return java.awt.geom.Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4);
    }

    /** True if the segment has a point in the rectangle from (rx, ry) of the given width and height. */
    public static boolean isLineIntersectingRectangle(double x1, double y1, double x2, double y2, double rx, double ry, double width, double height) {
        return new java.awt.geom.Rectangle2D.Double(rx, ry, width, height).intersectsLine(x1, y1, x2, y2);
    }

    /** Distance from (px, py, pz) to the segment (x1, y1, z1)-(x2, y2, z2). */
    public static double getDistanceFromPointToSegment(double x1, double y1, double z1, double x2, double y2, double z2,
                                                       double px, double py, double pz) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double l2 = dx * dx + dy * dy + dz * dz;
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy + (pz - z1) * dz) / l2));
        return getLength(x1 + t * dx - px, y1 + t * dy - py, z1 + t * dz - pz);
    }

    public static double getDistanceFromPointToSegment(double x1, double y1, double x2, double y2, double px, double py) {
        Point p = getNearestPointOnSegment(null, x1, y1, x2, y2, px, py);
        return getDistance(p.x, p.y, px, py);
    }

    public static String format(double v) {
        if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return String.format("%.3f", v).replaceAll("0+$", "");
    }

    public static String format(int v) {
        return Integer.toString(v);
    }

    public static String format(long v) {
        return Long.toString(v);
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String getName(Object o) {
        return o instanceof Agent ? ((Agent) o).getName() : String.valueOf(o);
    }

    public static String getFullName(Object o) {
        return o instanceof Agent ? ((Agent) o).getFullName() : String.valueOf(o);
    }

    /** A constant of {@code type} chosen with equal probability from {@code random}. */
    public static <E extends Enum<E>> E randomFrom(Class<E> type, Random random) {
        E[] values = type.getEnumConstants();
        return values[random.nextInt(values.length)];
    }

    public static void traceln(Object o) {
        System.out.println(o);
    }

    /** Prints {@code o}; the stand-in's console has no colours. */
    public static void traceln(Color color, Object o) {
        traceln(o);
    }

    /** An amount with its units, e.g. "2.5 m3". */
    public static String formatAmountUnits(double value, AmountUnits units) {
        return format(value) + " " + units.getName();
    }

    /** A flow rate with its units, e.g. "0.5 m3/s". */
    public static String formatFlowRateUnits(double value, FlowRateUnits units) {
        return format(value) + " " + units.getName();
    }

    public static void traceln(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
