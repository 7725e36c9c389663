// Stand-in for the simulation engine (host): a point in space (x, y, z).
package com.miremex.engine;

import java.io.Serializable;

public class Point implements Serializable {
    public double x;
    public double y;
    public double z;

    public Point() {
    }

    public Point(double x, double y) {
        this(x, y, 0);
    }

    public Point(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point(Point p) {
        this(p.x, p.y, p.z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Point setLocation(Point p) {
        return setLocation(p.x, p.y, p.z);
    }

    /** Sets x and y; z is kept. */
    public Point setLocation(double x, double y) {
        return setLocation(x, y, z);
    }

    public Point setLocation(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** Adds {@code p} to this point; returns this point. */
    public Point add(Point p) {
        return setLocation(x + p.x, y + p.y, z + p.z);
    }

    /** Subtracts {@code p} from this point; returns this point. */
    public Point sub(Point p) {
        return setLocation(x - p.x, y - p.y, z - p.z);
    }

    @Override
    public Point clone() {
        return new Point(this);
    }

    /** Distance in 3D. */
    public double distance(Point p) {
        return Utilities.getLength(p.x - x, p.y - y, p.z - z);
    }

    /** Distance in 3D to (x, y, z). */
    public double distance(double x, double y, double z) {
        return Utilities.getLength(x - this.x, y - this.y, z - this.z);
    }

    /** Distance in the XY plane. */
    public double distance2D(Point p) {
        return Math.sqrt(distanceSq2D(p));
    }

    /** True if the points lie within {@code tolerance} of each other in x, y and z. */
    public boolean equals(Point p, double tolerance) {
        return equals2D(p, tolerance) && Math.abs(p.z - z) <= tolerance;
    }

    /** Square of the distance in 3D. */
    public double distanceSq(Point p) {
        return (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y) + (p.z - z) * (p.z - z);
    }

    /** Square of the distance in the XY plane. */
    public double distanceSq2D(Point p) {
        return (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
    }

    /** True if both points lie within {@code tolerance} of each other in x and in y. */
    public boolean equals2D(Point p, double tolerance) {
        return Math.abs(p.x - x) <= tolerance && Math.abs(p.y - y) <= tolerance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y && ((Point) o).z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
