/*
 * Holds public drawing data for a path, namely the polyline, per-part segment styles, line and
 * fill colors, width and an enabled flag, with no behavior beyond its two constructors.
 */
package com.miremex.libraries.road;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes a painted path with line and fill colors.
 */
class RoadPaint implements Serializable {

    public Polyline path;
    public List<SegmentStyle> parts = new ArrayList<>();
    public Color lineColor, fillColor;
    public double width;
    public boolean enabled;

    public RoadPaint() {
    }

    /**
     * This constructor leaves enabled false and parts empty.
     */
    public RoadPaint(Polyline path, Color fillColor, Color lineColor, double width) {
        this.path = path;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.width = width;
    }
    private static final long serialVersionUID = 1L;
}
