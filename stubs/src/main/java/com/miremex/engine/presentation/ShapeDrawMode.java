// Stand-in for the simulation engine (host): ShapeDrawMode.
package com.miremex.engine.presentation;

public enum ShapeDrawMode {
    SHAPE_DRAW_2D3D, SHAPE_DRAW_2D
}
