// Stand-in for the simulation engine (host): the drawing scale of a space, in pixels per meter.
package com.miremex.engine;

import java.io.Serializable;

public class Scale implements Serializable {
    private final double pixelsPerMeter;

    public Scale(double pixelsPerMeter) {
        this.pixelsPerMeter = pixelsPerMeter;
    }

    /** Pixels per one {@code units}. */
    public double pixelsPerUnit(LengthUnits units) {
        return toPixels(1, units);
    }

    /** A length given in {@code units} converted to pixels. */
    public double toPixels(double length, LengthUnits units) {
        return units.convertTo(length, LengthUnits.METER) * pixelsPerMeter;
    }

    /** A length in pixels converted to {@code units}. */
    public double toLengthUnits(double pixels, LengthUnits units) {
        return LengthUnits.METER.convertTo(pixels / pixelsPerMeter, units);
    }
}
