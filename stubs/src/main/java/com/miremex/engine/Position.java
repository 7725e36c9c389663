// Stand-in for the simulation engine (host): a point with a horizontal and a vertical rotation.
package com.miremex.engine;

public class Position extends Point {
    public double rotation;
    public double verticalRotation;

    public Position() {
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public double getVerticalRotation() {
        return verticalRotation;
    }

    public void setVerticalRotation(double verticalRotation) {
        this.verticalRotation = verticalRotation;
    }

    public void setPosition(double x, double y, double z, double rotation, double verticalRotation) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotation;
        this.verticalRotation = verticalRotation;
    }

    @Override
    public Position clone() {
        return new Position(this);
    }

    public Position(double x, double y, double z) {
        super(x, y, z);
    }

    public Position(Point p) {
        this(p.x, p.y, p.z);
    }

    public Position(Position p) {
        this(p.x, p.y, p.z, p.rotation, p.verticalRotation);
    }

    public Position(Point p, double rotation, double verticalRotation) {
        this(p.x, p.y, p.z, rotation, verticalRotation);
    }

    public Position(double x, double y, double z, double rotation, double verticalRotation) {
        super(x, y, z);
        this.rotation = rotation;
        this.verticalRotation = verticalRotation;
    }
}
