// Stand-in for the simulation engine (host): units of fluid amount, with their size in the base unit of their type.
package com.miremex.engine;

public enum AmountUnits {
    CUBIC_METER(AmountType.VOLUME, 1, "m3"), KILOGRAM(AmountType.MASS, 1, "kg");

    private final AmountType amountType;
    private final double base;
    private final String name;

    AmountUnits(AmountType amountType, double base, String name) {
        this.amountType = amountType;
        this.base = base;
        this.name = name;
    }

    public AmountType getAmountType() {
        return amountType;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, AmountUnits to) {
        return value * base / to.base;
    }

    public String getName() {
        return name;
    }
}
