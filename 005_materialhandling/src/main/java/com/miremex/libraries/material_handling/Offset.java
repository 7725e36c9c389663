package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Offset made of a base part and a part scaled by a motion profile at a given velocity.
 */
public class Offset implements Serializable {
    private static final long serialVersionUID = 1L;
    private double baseOffset, scaleOffset;

    Offset(double baseOffset, double scaleOffset) {
        this.baseOffset = baseOffset;
        this.scaleOffset = scaleOffset;
    }

    /**
     * An infinite velocity skips the profile, so only the base part applies.
     */
    double computeOffset(ItemMotionProfile p, double linearVelocity) {
        if (Double.isInfinite(linearVelocity)) {
            return baseOffset;
        }
        return baseOffset + p.computeScaledOffset(scaleOffset, linearVelocity);
    }

    /**
     * Changes this instance in place, so every holder of it sees the new values.
     */
    void setValues(double baseOffset, double scaleOffset) {
        this.baseOffset = baseOffset;
        this.scaleOffset = scaleOffset;
    }
}
