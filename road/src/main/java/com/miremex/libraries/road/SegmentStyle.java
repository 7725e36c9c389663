/*
 * Pairs a segment with its drawing look: color, width, line style and visibility, all as public
 * mutable fields. The no-argument constructor leaves them at Java defaults.
 */
package com.miremex.libraries.road;

import com.miremex.engine.presentation.LineStyle;

import java.awt.Color;
import java.io.Serializable;

/**
 * Internal visual markup element
 */
class SegmentStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    public LineSegment segment;
    public Color color;
    public double width;
    public LineStyle lineStyle;
    public boolean visible;

    public SegmentStyle() {
    }

    public SegmentStyle(LineSegment segment, Color color, double width, LineStyle lineStyle, boolean visible) {
        this.segment = segment;
        this.color = color;
        this.width = width;
        this.lineStyle = lineStyle;
        this.visible = visible;
    }
}
