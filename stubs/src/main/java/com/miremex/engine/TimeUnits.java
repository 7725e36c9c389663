// Stand-in for the simulation engine (host): units of model time, with their length in seconds.
package com.miremex.engine;

public enum TimeUnits {
    MILLISECOND(0.001), SECOND(1), MINUTE(60), HOUR(3600);

    private final double seconds;

    TimeUnits(double seconds) {
        this.seconds = seconds;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, TimeUnits to) {
        return value * seconds / to.seconds;
    }
}
