// Stand-in for the simulation engine (host): statistics on a series of samples.
package com.miremex.engine.analysis;

import java.io.Serializable;

public class StatisticsDiscrete implements Serializable {
    private long count;
    private double sum;
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    public void add(double value) {
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    public long count() {
        return count;
    }

    /** The sum of the samples. */
    public double sum() {
        return sum;
    }

    /** Forgets the samples. */
    public void reset() {
        count = 0;
        sum = 0;
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    /** The engine's automatic update; samples come only from {@link #add(double)} here, so there is nothing to take. */
    public void update() {
    }

    /** Ends the automatic updater; the stand-in has none. */
    public void destroyUpdater_xjal() {
    }

    /** The mean of the samples; 0 when there are none. */
    public double mean() {
        return count == 0 ? 0 : sum / count;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }
}
