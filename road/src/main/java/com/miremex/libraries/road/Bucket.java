package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores statistical data for the current simulation step, and N previous simulation steps.
 */
class Bucket implements Serializable {

    /**
     * sums and counts form a ring of size slots, and head is the slot of the current step. total
     * and totalCount cover all slots, so the average needs no loop.
     */
    private final List<Double> sums = new ArrayList<>();
    private final List<Integer> counts = new ArrayList<>();
    private int head = 0;
    private double total = 0.0;
    private int totalCount = 0;
    private int size;

    /**
     * size Number of simulation cycles to preserve the statistics.
     */
    Bucket(final int size) {
        // size must be at least 1. With 0, add has no slot and advance divides by zero.
        this.size = size;
        for (int i = 0; i < size; i++) {
            sums.add(0.0);
            counts.add(0);
        }
    }

    /**
     * Adds the specified sample to the current simulation cycle.
     *
     * @param value value
     */
    void add(final double value) {
        total += value;
        ++totalCount;
        sums.set(head, sums.get(head) + value);
        counts.set(head, counts.get(head) + 1);
    }

    /**
     * Advances the bucket to the next simulation time cycle.
     * <p>
     * Drops the samples of the oldest cycle from the totals and reuses its slot for the new cycle.
     */
    void advance() {
        // After the move, head points at the oldest slot. Its samples are removed from the totals
        // before the slot is cleared and reused. Example: with size 3, the average covers the
        // current step and the two before it.
        head = (head + 1) % size;
        total -= sums.get(head);
        totalCount -= counts.get(head);
        sums.set(head, 0.0);
        counts.set(head, 0);
    }

    /**
     * If the number of samples was 0, returns infinity.
     *
     * @return current average
     */
    double getAverage() {
        return Utilities.xidz(total, totalCount, Double.POSITIVE_INFINITY);
    }

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return super.toString();
    }
}
