package com.miremex.libraries.road;

import java.awt.Color;
import java.io.Serializable;

/**
 * A point with a color and a value.
 */
class StyledPoint implements Serializable {
    /**
     * Public mutable fields; point and color start null and value starts 0.
     */
    public RoadPoint2D point;
    public Color color;
    public double value;

    private static final long serialVersionUID = 1L;
}
