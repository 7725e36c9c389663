// Stand-in for the simulation engine (host): ShapeTopLevelPresentationGroup.
package com.miremex.engine.presentation;

public class ShapeTopLevelPresentationGroup extends ShapeGroup {
}
