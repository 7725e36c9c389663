/*
 * Stores a mutable 2D point with distance, angle, rotation and arithmetic helpers that return new
 * vectors. Equality and the filter check both go through isNearlyEqual, which compares each
 * coordinate within the shared tolerance. The hash is cached until a setter changes a coordinate.
 */
package com.miremex.libraries.road;

/**
 * Vector in 2D space
 */
class Vec2D extends RoadCarFilter {
    protected double x = 0;
    protected double y = 0;
    private boolean hashValid = false;
    private int cachedHash = 1;
    private static final long serialVersionUID = 1L;


    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
        hashValid = false;
    }

    public void setY(double y) {
        this.y = y;
        hashValid = false;
    }

    public double distance(Vec2D v) {
        return Math.sqrt(squaredDistance(v));
    }

    public double squaredDistance(Vec2D v) {
        return (v.x - x) * (v.x - x) + (v.y - y) * (v.y - y);
    }

    /**
     * Measures the angle from the +y axis toward +x, since the arguments are passed as (dx, dy): a
     * target at relative (1, 0) gives pi/2, and one at (0, 1) gives 0.
     */
    public double angleTo(Vec2D v) {
        return Math.atan2(v.x - x, v.y - y);
    }

    public Vec2D() {
    }

    public Vec2D(double x, double y) {
        this();
        this.x = x;
        this.y = y;
    }

    public Vec2D add2(Vec2D vector) {
        return new Vec2D(x + vector.getX(), y + vector.getY());
    }

    public Vec2D subtract(Vec2D other) {
        return new Vec2D(x - other.getX(), y - other.getY());
    }


    /**
     * Positive angles turn clockwise in standard axes, e.g. (1, 0) rotated by pi/2 becomes (0,
     * -1).
     */
    public Vec2D rotate(double angle) {
        return new Vec2D(x * Math.cos(angle) + y * Math.sin(angle),
                -x * Math.sin(angle) + y * Math.cos(angle));
    }

    public Vec2D scale(double multiplier) {
        return new Vec2D(x * multiplier, y * multiplier);
    }

    public Vec2D rotateAround(double angle, Vec2D center) {
        return this.subtract(center).rotate(angle).add2(center);
    }

    @Override
    boolean accepts(Vec2D pos) {
        return isNearlyEqual(pos);
    }

    @Override
    public int hashCode() {
        // Scales each coordinate by a million, takes the remainder modulo 65536 and truncates,
        // then mixes the two as xh*33 ^ yh; e.g. (0.5, 0) gives 500000 % 65536 = 41248 and hash
        // 1361184.
        if (!hashValid) {
            double x1 = x;
            double y1 = y;
            x1 *= 1000000;
            y1 *= 1000000;
            cachedHash = new Integer((int) (x1 % 65536)).hashCode() * 0x21 ^ new Integer((int) (y1 % 65536)).hashCode();
            hashValid = true;
        }
        return cachedHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vec2D)) {
            return false;
        } else {
            Vec2D other = (Vec2D) obj;
            if (isNearlyEqual(other)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean isNearlyEqual(Vec2D other) {
        if (Tolerances.approxEquals(x, other.x) && Tolerances.approxEquals(y, other.y)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public Vec2D copy() {
        return new Vec2D(x, y);
    }

    @Override
    public String toString() {
        return "X=" + x + " Y=" + y;
    }
}
