/*
 * The geometry back end for shape intersection. Primitive checks take boxes before circles, and
 * only the generic and box–box checks accept a rotation flag.
 */
package com.miremex.libraries.modules.core;

public interface IShapeIntersector {
    boolean checkIntersection(IIntersectableShape shape1, IIntersectableShape shape2, boolean considerRotation);
    boolean checkObbObb(IIntersectableShapeObb obb1, IIntersectableShapeObb obb2, boolean considerRotation);
    boolean checkObbCircle(IIntersectableShapeObb obb, IIntersectableShapeCircle circle);
    boolean checkCircleCircle(IIntersectableShapeCircle circle1, IIntersectableShapeCircle circle2);
}
