// Stand-in for the simulation engine (host): length units, with their length in meters.
package com.miremex.engine;

public enum LengthUnits {
    MILLIMETER(0.001), CENTIMETER(0.01), METER(1), KILOMETER(1000), INCH(0.0254), FOOT(0.3048), YARD(0.9144), MILE(1609.344);

    private final double meters;

    LengthUnits(double meters) {
        this.meters = meters;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, LengthUnits to) {
        return value * meters / to.meters;
    }
}
