// Stand-in for the simulation engine (host): ShapeCurve.
package com.miremex.engine.presentation;

public class ShapeCurve extends Shape {
}
