// Stand-in for the simulation engine (host): a function given by a table of points.
package com.miremex.engine;

import java.io.Serializable;

/** Linear interpolation between the points; outside their range the value at the nearest end. */
public class TableFunction implements Serializable {
    public static final int INTERPOLATION_LINEAR = 1;
    public static final int OUTOFRANGE_NEAREST = 1;

    private final double[] xs;
    private final double[] ys;

    /**
     * @param xs arguments, ascending
     * @param ys values, one for each argument
     * @param interpolation {@link #INTERPOLATION_LINEAR}, the only kind the stand-in draws
     * @param order order of the interpolation (1: linear)
     * @param outOfRange {@link #OUTOFRANGE_NEAREST}, the only kind the stand-in draws
     * @param outOfRangeValue value for a custom out-of-range kind (unused by the nearest kind)
     */
    public TableFunction(double[] xs, double[] ys, int interpolation, int order, int outOfRange, double outOfRangeValue) {
        if (interpolation != INTERPOLATION_LINEAR || outOfRange != OUTOFRANGE_NEAREST || xs.length != ys.length || xs.length == 0) {
            throw new IllegalArgumentException("table function: linear interpolation over a non-empty table only");
        }
        this.xs = xs.clone();
        this.ys = ys.clone();
    }

    public double get(double x) {
        if (x <= xs[0]) {
            return ys[0];
        }
        for (int i = 1; i < xs.length; i++) {
            if (x <= xs[i]) {
                return ys[i - 1] + (ys[i] - ys[i - 1]) * (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
            }
        }
        return ys[ys.length - 1];
    }
}
