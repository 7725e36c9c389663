// Stand-in for the simulation engine (host): ShapeModelElementsGroup.
package com.miremex.engine.presentation;

public class ShapeModelElementsGroup extends ShapeGroup {
}
