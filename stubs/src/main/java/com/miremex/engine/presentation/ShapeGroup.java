// Stand-in for the simulation engine (host): ShapeGroup.
package com.miremex.engine.presentation;

public class ShapeGroup extends Shape {
}
