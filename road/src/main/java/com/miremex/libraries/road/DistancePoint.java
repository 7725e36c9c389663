/*
 * A point carrying one distance that serves as both its weight and its HasLength length; it always
 * reports itself as virtual.
 */
package com.miremex.libraries.road;

class DistancePoint extends IdentifiedPoint implements HasLength {
    private double distance;

    private static final long serialVersionUID = 1L;

    DistancePoint(Vec2D point, double length) {
        super(point);

        this.distance = length;
    }

    double getWeight() {
        return distance;
    }

    @Override
    public double getLength() {
        return distance;
    }

    @Override
    boolean isVirtual() {
        return true;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
