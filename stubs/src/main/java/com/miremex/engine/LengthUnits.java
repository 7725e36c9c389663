// Stand-in for the simulation engine (host): length units, with their length in meters.
package com.miremex.engine;

public enum LengthUnits {
    CENTIMETER(0.01), METER(1);

    private final double meters;

    LengthUnits(double meters) {
        this.meters = meters;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, LengthUnits to) {
        return value * meters / to.meters;
    }
}
