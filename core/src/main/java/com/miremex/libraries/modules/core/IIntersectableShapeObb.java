/*
 * An oriented box primitive described by half extents and axis vectors. Both intersection entry
 * points go to one private dispatcher, which differs only in the rotation flag it hands to the
 * intersector.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Point;

public interface IIntersectableShapeObb extends IIntersectableShapePrimitive {

    double getHalfWidth();
    double getHalfHeight();
    Point getXUnit();
    Point getYUnit();
    Point getXHalfWidth();
    Point getYHalfHeight();

    default double getBoundingRadius() {
        return Math.sqrt(getBoundingRadiusSq());
    }

    /**
     * This is the squared distance from the centre to a corner. For example, half width 3 and half
     * height 4 give 25, so getBoundingRadius returns 5.
     */
    default double getBoundingRadiusSq() {
        double w = getHalfWidth();
        double h = getHalfHeight();
        return w * w + h * h;
    }

    @Override
    default boolean intersectPrimitive(IIntersectableShapePrimitive primitive) {
        return checkPrimitive(primitive, false);
    }

    @Override
    default boolean intersectPrimitiveConsideringRotation(IIntersectableShapePrimitive primitive) {
        return checkPrimitive(primitive, true);
    }

    /**
     * Only the box–box check receives the rotation flag; box–circle ignores it, and other
     * primitive types throw a RuntimeException.
     */
    private boolean checkPrimitive(IIntersectableShapePrimitive primitive, boolean considerRotation) {
        if (primitive instanceof IIntersectableShapeObb) {
            return getIntersector().checkObbObb(this, (IIntersectableShapeObb)primitive, considerRotation);
        }
        else if (primitive instanceof IIntersectableShapeCircle) {
            return getIntersector().checkObbCircle(this, (IIntersectableShapeCircle)primitive);
        }
        else throw new RuntimeException("Internal error: unimplemented intersectable shape interface");
    }

}
