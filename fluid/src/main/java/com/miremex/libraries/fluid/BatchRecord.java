package com.miremex.libraries.fluid;

import com.miremex.engine.AmountUnits;
import com.miremex.engine.Utilities;

import java.awt.Color;
import java.io.Serializable;

/**
 * Represents one batch of fluid within the fluid supply piped through multiple branches.
 */
public class BatchRecord implements Serializable {

    /**
     * Batch ID.
     */
    public Object batch;

    /**
     * Size of the batch in amount of fluid.  <code>0</code> in case of varying density.
     */
    public double size;

    /**
     * Color of the batch.
     */
    public Color color;

    /**
     * Length of the batch in varying density pipes.
     */
    public double length;

    /**
     * Density of the fluid that contained in the batch.
     */
    public double density;

    private static final long serialVersionUID = 1L;

    public BatchRecord() { }

    /**
     * Fixed-density form: the amount is given directly as size, so length and density stay 0.
     */
    public BatchRecord(Object batch, double size, Color color) {
        this.batch = batch;
        this.size = size;
        this.color = color;
        this.length = 0;
        this.density = 0.0;
    }

    /**
     * Varying-density form: size stays 0 and the amount is derived as length * density.
     */
    public BatchRecord(Object batch, Color color, double length, double density) {
        this.batch = batch;
        this.size = 0;
        this.color = color;
        this.length = length;
        this.density = density;
    }

    /**
     * Returns batch size to be shown at the presentation.
     */
    @Override
    public String toString() {
        // A positive length marks a varying-density record; e.g. length 10 with density 2 shows as
        // 20.
        if (length > 0.0)
            return batch + " [" + Utilities.format(length * density) + "]";
        else
            return batch + " [" + Utilities.format(size) + "]";
    }

    /**
     * Returns batch size to be shown at the presentation.
     */
    public String toString(AmountUnits units) {
        // Same choice as toString(), but the amount is formatted in the given units.
        if (length > 0.0)
            return batch + " [" + Utilities.formatAmountUnits(length * density, units) + "]";
        else
            return batch + " [" + Utilities.formatAmountUnits(size, units) + "]";
    }
}
