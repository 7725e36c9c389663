// Stand-in for the simulation engine (host): ShapePolyLine.
package com.miremex.engine.presentation;

public class ShapePolyLine extends Shape {
}
