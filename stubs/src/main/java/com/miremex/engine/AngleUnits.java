// Stand-in for the simulation engine (host): angle units, with their value in radians.
package com.miremex.engine;

public enum AngleUnits {
    RADIAN(1), DEGREE(Math.PI / 180);

    private final double radians;

    AngleUnits(double radians) {
        this.radians = radians;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, AngleUnits to) {
        return value * radians / to.radians;
    }
}
