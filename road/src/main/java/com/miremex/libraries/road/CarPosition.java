/*
 * Records the stretch of lane one car takes up, as a start and end offset, and prints it in a
 * bracketed form for debugging.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Utilities;

import java.io.Serializable;

class CarPosition implements Serializable {
    /**
     * Being transient, the car is not written by default serialization; only the two offsets are.
     */
    @MireMexCustomSerialization
    final transient Car_xjal car;
    final double startOffset;
    final double endOffset;
    
    private static final long serialVersionUID = 1L;
    CarPosition(Car_xjal car, double startOffset, double endOffset) {
        super();
        this.car = car;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
    
    @Override
    public String toString() {
        return "[" + Utilities.format(startOffset) + " ID=" + car.getId() + " " + Utilities.format(endOffset) + "]";
    }
};
