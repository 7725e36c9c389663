// Stand-in for the simulation engine (host): ShapeRoundedRectangle.
package com.miremex.engine.presentation;

public class ShapeRoundedRectangle extends ShapeRectangle {
}
