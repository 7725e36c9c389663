/*
 * A serializable shape whose intersection test uses double dispatch until it reaches primitives,
 * circles or oriented boxes, whose intersector does the geometry. Composite shapes are tested
 * through the collection their getPrimitives returns.
 */
package com.miremex.libraries.modules.core;

import java.io.Serializable;
import java.util.Collection;

public interface IIntersectableShape extends Serializable {

    default boolean intersects(IIntersectableShape other, boolean considerRotation) {
        // A primitive argument is tested directly by this shape's primitive methods, with the
        // rotation-aware variant only when the flag is set.
        if (other instanceof IIntersectableShapePrimitive) {
            var shape = (IIntersectableShapePrimitive)other;
            return considerRotation ? intersectPrimitiveConsideringRotation(shape) : intersectPrimitive(shape);
        }
        else if (this instanceof IIntersectableShapePrimitive) {
            // This side is a primitive but the other is not, so the roles are swapped and the
            // other shape drives the check; the flag is passed on.
            return other.intersects(this, considerRotation);
        }
        else {
            // Composite against composite gives true at the first own primitive that hits other,
            // and false for an empty collection; the rotation flag is not forwarded here.
            boolean intersected = false;
            for (var shape : getPrimitives()) {
                if (shape.intersects(other)) {
                    intersected = true;
                    break;
                }
            }
            return intersected;
        }
    }

    default boolean intersects(IIntersectableShape other) {
        return intersects(other, false);
    }

    Collection<IIntersectableShapePrimitive> getPrimitives();

    boolean intersectPrimitive(IIntersectableShapePrimitive primitive);

    boolean intersectPrimitiveConsideringRotation(IIntersectableShapePrimitive primitive);

    IShapeIntersector getIntersector();

}
