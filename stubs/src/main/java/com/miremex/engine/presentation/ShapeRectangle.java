// Stand-in for the simulation engine (host): ShapeRectangle.
package com.miremex.engine.presentation;

public class ShapeRectangle extends Shape {
}
