package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores data for the current simulation step, and N previous simulation steps.
 */
class BucketedAverage implements Serializable {

    private final List<Bucket> buckets = new ArrayList<>();
    private double bucketWidth;
    private boolean forward;
    private double length;

    /**
     * One bucket per bucketWidth of length, rounded up. Example: length 25 and width 10 give 3
     * buckets, the last covering only 20 to 25. A length of 0 gives no buckets, and then addSample
     * and averageAt fail. Each bucket keeps stepBackwardsCount steps.
     */
    BucketedAverage(final double length, final double bucketWidth, final int stepBackwardsCount, final boolean forward) {
        this.bucketWidth = bucketWidth;
        final int n = (int) Math.ceil(length / bucketWidth);
        for (int i = 0; i < n; i++) {
            buckets.add(new Bucket(stepBackwardsCount));
        }
        this.forward = forward;
        this.length = length;
    }

    void advance() {
        for (final Bucket b : buckets) {
            b.advance();
        }
    }

    /**
     * Adds sample value to the corresponding bucket.
     * <p>
     * forward is a "positive" direction relative to the position.
     * backward is a "negative" direction.
     *
     * @param value    value to add
     * @param position position along the edge to add the value to
     */
    void addSample(double value, double position) {
        final int bucketIndex;
        if (forward) {
            // Forward positions are measured from the start and backward ones from the end, so
            // bucket 0 is always entered first in travel direction. Out-of-range positions are
            // clamped. Example: length 25, width 10, backward at 22 maps to bucket 0.
            bucketIndex = Utilities.limit(0, (int)Math.floor(position / bucketWidth), buckets.size() - 1);
        } else {
            bucketIndex = Utilities.limit(0, (int)Math.floor((length - position) / bucketWidth), buckets.size() - 1);
        }
        buckets.get(bucketIndex).add(value);
    }

    /**
     * Returns the average of the bucket at the given position, or 0 if that bucket has no samples.
     *
     * @param position position along the edge
     * @return average at the given position
     */
    double averageAt(double position) {
        // Backward positions are mirrored and clamped as in addSample. Forward positions are
        // clamped only from above, so a negative forward position throws.
        final int bucketIndex;
        if (forward) {
            bucketIndex = Math.min(buckets.size() - 1, (int)Math.floor(position / bucketWidth));
        } else {
            bucketIndex = Utilities.limit(0, (int)Math.floor((length - position) / bucketWidth), buckets.size() - 1);
        }
        final double result = buckets.get(bucketIndex).getAverage();
        return result == Double.POSITIVE_INFINITY ? 0 : result;
    }

    /**
     * @param index index
     * @return a bucket
     */
    Bucket getBucket(final int index) {
        return buckets.get(index);
    }

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return super.toString();
    }
}
