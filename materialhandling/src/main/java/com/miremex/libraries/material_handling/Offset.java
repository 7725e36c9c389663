package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Offset made of a base part and the distance a motion profile covers from a start time to a
 * given time.
 */
public class Offset implements Serializable {
    private static final long serialVersionUID = 1L;
    private double baseOffset, startTime;

    Offset(double baseOffset, double startTime) {
        this.baseOffset = baseOffset;
        this.startTime = startTime;
    }

    /**
     * An infinite time skips the profile, so only the base part applies.
     */
    double computeOffset(ItemMotionProfile p, double time) {
        if (Double.isInfinite(time)) {
            return baseOffset;
        }
        return baseOffset + p.distanceBetween(startTime, time);
    }

    /**
     * Changes this instance in place, so every holder of it sees the new values.
     */
    void setValues(double baseOffset, double startTime) {
        this.baseOffset = baseOffset;
        this.startTime = startTime;
    }
}
