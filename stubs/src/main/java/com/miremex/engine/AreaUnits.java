// Stand-in for the simulation engine (host): area units, each the square of a length unit.
package com.miremex.engine;

public enum AreaUnits {
    SQ_METER(LengthUnits.METER);

    private final LengthUnits lengthUnits;

    AreaUnits(LengthUnits lengthUnits) {
        this.lengthUnits = lengthUnits;
    }

    /** The length unit whose square this unit is. */
    public LengthUnits getLengthUnits() {
        return lengthUnits;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, AreaUnits to) {
        double k = lengthUnits.convertTo(1, to.lengthUnits);
        return value * k * k;
    }
}
