// Stand-in for the simulation engine (host): rotation speed units, with their value in radians per second.
package com.miremex.engine;

public enum RotationSpeedUnits {
    RAD_PER_SECOND(1), RPM(2 * Math.PI / 60);

    private final double radPerSecond;

    RotationSpeedUnits(double radPerSecond) {
        this.radPerSecond = radPerSecond;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, RotationSpeedUnits to) {
        return value * radPerSecond / to.radPerSecond;
    }
}
