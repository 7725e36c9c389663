// Stand-in for the simulation engine (host): speed units, with their value in meters per second.
package com.miremex.engine;

public enum SpeedUnits {
    MPS(1), KPH(1000.0 / 3600), MPH(1609.344 / 3600);

    private final double mps;

    SpeedUnits(double mps) {
        this.mps = mps;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, SpeedUnits to) {
        return value * mps / to.mps;
    }
}
