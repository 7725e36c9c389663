// Stand-in for the simulation engine (host): HistogramSmartData.
package com.miremex.engine.analysis;

import java.io.Serializable;

public class HistogramSmartData implements Serializable {
    private long count;
    private double sum, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;

    /** The interval and percentile settings only shape the chart, which the stand-in does not draw. */
    public HistogramSmartData(int nIntervals, double initialIntervalWidth, boolean calcCDF, boolean calcPercentiles, double lowPercent, double highPercent) {
    }

    public void add(double value) {
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    public long count() {
        return count;
    }

    /** Mean of the added values, 0 when there are none. */
    public double mean() {
        return count == 0 ? 0 : sum / count;
    }

    public void reset() {
        count = 0;
        sum = 0;
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    /** Ends the chart updater; the stand-in has none. */
    public void destroyUpdater_xjal() {
    }

    @Override
    public String toString() {
        return count == 0 ? "no data" : "count=" + count + " mean=" + mean() + " min=" + min + " max=" + max;
    }
}
