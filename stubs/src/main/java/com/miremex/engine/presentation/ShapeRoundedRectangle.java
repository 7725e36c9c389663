// Stand-in for the simulation engine (host): ShapeRoundedRectangle.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeRoundedRectangle extends ShapeRectangle {
    private final double radius;

    /** A rectangle at (x, y) with corners rounded by {@code radius}; kept, not drawn. */
    public ShapeRoundedRectangle(boolean isPublic, double x, double y, double rotation, Color lineColor, Color fillColor,
            double width, double height, double radius, double lineWidth, LineStyle lineStyle) {
        super(ShapeDrawMode.SHAPE_DRAW_2D, isPublic, x, y, 0, rotation, lineColor, fillColor, width, height, 0, lineWidth, lineStyle);
        this.radius = radius;
    }
}
