// Stand-in for the simulation engine (host): how the slope of an area node is given.
package com.miremex.engine.markup;

public enum SlopeType {
    /** By a direction vector (dx, dy, dz). */
    SLOPE_TYPE_LINE,
    /** By a horizontal and a vertical angle. */
    SLOPE_TYPE_ANGLES
}
