// Stand-in for the simulation engine (host): units of fluid flow rate, an amount unit per time unit.
package com.miremex.engine;

public enum FlowRateUnits {
    CUBIC_METER_PER_SECOND(AmountUnits.CUBIC_METER, TimeUnits.SECOND),
    KILOGRAM_PER_SECOND(AmountUnits.KILOGRAM, TimeUnits.SECOND);

    private final AmountUnits amountUnits;
    private final TimeUnits timeUnits;

    FlowRateUnits(AmountUnits amountUnits, TimeUnits timeUnits) {
        this.amountUnits = amountUnits;
        this.timeUnits = timeUnits;
    }

    public AmountUnits getAmountUnits() {
        return amountUnits;
    }

    /** Converts {@code value} given in these units into {@code to} units. */
    public double convertTo(double value, FlowRateUnits to) {
        return amountUnits.convertTo(value, to.amountUnits) / timeUnits.convertTo(1, to.timeUnits);
    }

    public String getName() {
        return amountUnits.getName() + "/" + (timeUnits == TimeUnits.SECOND ? "s" : timeUnits.name().toLowerCase());
    }
}
