// Stand-in for the simulation engine (host): the slope of an area node (a ramp): the direction it rises in.
package com.miremex.engine.markup;

import java.io.Serializable;

public class Slope implements Serializable {
    private final SlopeType type;
    private final double dx, dy, dz;
    private final double horizontalAngle, verticalAngle;

    /** A slope rising along (dx, dy, dz). */
    public Slope(double dx, double dy, double dz) {
        this.type = SlopeType.SLOPE_TYPE_LINE;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.horizontalAngle = Math.atan2(dy, dx);
        this.verticalAngle = Math.atan2(dz, Math.hypot(dx, dy));
    }

    /** A slope rising at {@code verticalAngle} in the direction {@code horizontalAngle} (radians). */
    public Slope(double horizontalAngle, double verticalAngle) {
        this.type = SlopeType.SLOPE_TYPE_ANGLES;
        this.horizontalAngle = horizontalAngle;
        this.verticalAngle = verticalAngle;
        this.dx = Math.cos(horizontalAngle) * Math.cos(verticalAngle);
        this.dy = Math.sin(horizontalAngle) * Math.cos(verticalAngle);
        this.dz = Math.sin(verticalAngle);
    }

    public SlopeType getType() {
        return type;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public double getDz() {
        return dz;
    }

    public double getHorizontalAngle() {
        return horizontalAngle;
    }

    public double getVerticalAngle() {
        return verticalAngle;
    }
}
