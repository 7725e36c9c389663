/*
 * Gives a single positioned shape the primitive view of IIntersectableShape by returning a
 * one-element list holding only itself, so callers can treat primitives and composite shapes
 * alike.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Position;

import java.util.Collection;
import java.util.Collections;

/**
 * A single box or circle placed at its position; it is its own only primitive.
 */
public interface IIntersectableShapePrimitive extends IIntersectableShape {

	Position getPosition();

	@Override
	default Collection<IIntersectableShapePrimitive> getPrimitives() {
		return Collections.singletonList(this);
	}
}
