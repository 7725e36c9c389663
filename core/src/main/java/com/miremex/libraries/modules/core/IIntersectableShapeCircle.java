/*
 * A circle primitive that sends each intersection check to its intersector, picking the check by
 * the other primitive's type.
 */
package com.miremex.libraries.modules.core;

public interface IIntersectableShapeCircle extends IIntersectableShapePrimitive {

    double getRadius();

    @Override
    default boolean intersectPrimitive(IIntersectableShapePrimitive primitive) {
        // Any primitive that is neither a box nor a circle throws a RuntimeException.
        if (primitive instanceof IIntersectableShapeObb) {
            // The box goes first to match the intersector's checkObbCircle signature.
            return getIntersector().checkObbCircle((IIntersectableShapeObb)primitive, this);
        }
        else if (primitive instanceof IIntersectableShapeCircle) {
            return getIntersector().checkCircleCircle(this, (IIntersectableShapeCircle)primitive);
        }
        else throw new RuntimeException("Internal error: unimplemented intersectable shape interface");
    }

    /**
     * A circle is unchanged by rotation, so the rotation-aware check is the plain one.
     */
    @Override
    default boolean intersectPrimitiveConsideringRotation(IIntersectableShapePrimitive primitive) {
        return intersectPrimitive(primitive);
    }

}
