// Stand-in for the simulation engine (host): acceleration units, with their value in meters per second squared.
package com.miremex.engine;

public enum AccelerationUnits {
    MPS_SQ(1);

    private final double mpsSq;

    AccelerationUnits(double mpsSq) {
        this.mpsSq = mpsSq;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, AccelerationUnits to) {
        return value * mpsSq / to.mpsSq;
    }
}
