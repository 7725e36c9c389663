// Stand-in for the simulation engine (host): ShapeArc.
package com.miremex.engine.presentation;

public class ShapeArc extends Shape {
}
