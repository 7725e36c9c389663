package com.miremex.libraries.road;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores a union of intervals on a number line.
 * <p>
 * Can be used to build a list of gaps among other intervals.
 */
class IntervalList {

    /**
     * Stores boundaries of intervals.
     */
    private List<IntervalBound> bounds = new ArrayList<>();

    /**
     * A value counts as free only where the number of open intervals equals this count, that is,
     * where it lies in every added interval. A gap adds two pieces but counts as one interval.
     */
    private int intervalCount = 0;

    /**
     * Finds value which is free and is nearest or equal to the given value.
     *
     * @param value value to find nearest free value for
     * @return nearest free value
     */
    double findNearestFree(final double value) {
        // Sorting runs on every call because bounds may have been added since the last one.
        Collections.sort(bounds);
        int intervalsStarted = 0;
        int index = -1;
        final int n = bounds.size() - 1;
        if (n == -1) {
            return value;
        }
        while (index < n && intervalsStarted != intervalCount) {
            index++;
            if (bounds.get(index).isStart) {
                intervalsStarted++;
            } else {
                intervalsStarted--;
            }
        }
        // No value lies in all intervals at once.
        if (index == n) {
            return Double.NEGATIVE_INFINITY;
        }
        double l = bounds.get(index).value;
        double u = bounds.get(index + 1).value;
        if (value <= l) {
            return l;
        }
        if (value < u) {
            return value;
        }
        // The value lies above the first free range, so later free ranges are scanned. On reaching
        // the next one, the nearer of the previous upper end u and the new lower end l is
        // returned; at the exact midpoint l wins. Example: free [0,2] and [6,9] give 2 for value 3
        // and 6 for value 5.
        do {
            if (intervalsStarted == intervalCount) {
                l = bounds.get(index).value;
                if (value <= l) {
                    if (value < (u + l) / 2) {
                        return u;
                    }
                    return l;
                }
                u = bounds.get(index + 1).value;
                if (value < u) {
                    return value;
                }
            }
            index++;
            if (bounds.get(index).isStart) {
                intervalsStarted++;
            } else {
                intervalsStarted--;
            }
        } while (index < n);
        // The value is above every free range, so the upper end of the last one is returned, which
        // may be positive infinity.
        return u;
    }

    /**
     * Represents boundary of the interval, either left or right.
     */
    private class IntervalBound implements Comparable<Object> {

        private double value;
        private boolean isStart;

        IntervalBound(final double value, final boolean isStart) {
            this.value = value;
            this.isStart = isStart;
        }

        @Override
        public int compareTo(Object b) {
            int result = Double.compare(value, ((IntervalBound) b).value);
            // At equal values, end bounds sort before start bounds, because false orders before
            // true.
            if (result == 0) {
                result = Boolean.compare(isStart, ((IntervalBound) b).isStart);
            }
            return result;
        }
    }

    /**
     * Adds an interval containing all number line below the specified
     * value, including it.
     *
     * @param value maximum value of the interval to add
     */
    void addBelow(final double value) {
        ++intervalCount;
        bounds.add(new IntervalBound(Double.NEGATIVE_INFINITY, true));
        bounds.add(new IntervalBound(value, false));
    }

    /**
     * Adds an interval containing all number line above the specified
     * value, including it.
     *
     * @param value minimum value of the interval to add
     */
    void addAbove(final double value) {
        ++intervalCount;
        bounds.add(new IntervalBound(value, true));
        bounds.add(new IntervalBound(Double.POSITIVE_INFINITY, false));
    }

    /**
     * Adds a crop that removes [a - b] range from the number line, including endpoints.
     */
    void addGap(final double a, final double b) {
        // An empty or reversed range (a >= b) adds nothing, unlike addInterval, which swaps its
        // ends.
        if (a < b) {
            ++intervalCount;
            bounds.add(new IntervalBound(Double.NEGATIVE_INFINITY, true));
            bounds.add(new IntervalBound(a, false));
            bounds.add(new IntervalBound(b, true));
            bounds.add(new IntervalBound(Double.POSITIVE_INFINITY, false));
        }
    }

    /**
     * Adds an interval containing all numbers between given values, including them.
     *
     * @param from from
     * @param to   to
     */
    void addInterval(double from, double to) {
        ++intervalCount;
        if (from > to) {
            final double tmp = from;
            from = to;
            to = tmp;
        }
        bounds.add(new IntervalBound(from, true));
        bounds.add(new IntervalBound(to, false));
    }
}
