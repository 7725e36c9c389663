/*
 * Maps points from a nested object's local space outward. By default an object has no outer space,
 * so transformToOutermostSpace returns the result of a single transformToOuterSpace call.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;

public interface INestedObject {
    Point transformToOuterSpace(Point p, Point offset);
    default boolean isOuterSpaceNestedObject() {
        return false;
    }
    default INestedObject getOuterSpace() {
        return null;
    }
    default Point transformToOutermostSpace(Point p, Point offset) {
        Point p1 = transformToOuterSpace(p, offset);
        INestedObject o = this;
        // Each pass moves up one level and feeds the previous result back in, until an object
        // reports that it is not nested.
        while (o.isOuterSpaceNestedObject()) {
            o = o.getOuterSpace();
            p1 = o.transformToOuterSpace(p1, p1);
        }
        return p1;
    }
}
