// Stand-in for the simulation engine (host): HistogramSmartData.
package com.miremex.engine.analysis;

/** Keeps the statistics of the added values; the stand-in draws no chart. */
public class HistogramSmartData extends StatisticsDiscrete {

    /** The interval and percentile settings only shape the chart, which the stand-in does not draw. */
    public HistogramSmartData(int nIntervals, double initialIntervalWidth, boolean calcCDF, boolean calcPercentiles, double lowPercent, double highPercent) {
    }

    @Override
    public String toString() {
        return count() == 0 ? "no data" : "count=" + count() + " mean=" + mean() + " min=" + min() + " max=" + max();
    }
}
