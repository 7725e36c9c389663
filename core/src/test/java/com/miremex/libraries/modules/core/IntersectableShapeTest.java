/*
 * Tests how intersection checks are routed between compound shapes and primitives, using small
 * circle fixtures. CIRCLES is the one intersector every fixture returns: it decides only circle
 * against circle, by centre distance, and throws for any OBB pairing. circle builds a primitive at
 * a fixed position and radius, and compound wraps primitives and reports a hit if any part hits.
 */
package com.miremex.libraries.modules.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Position;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Dispatch rules of the intersectable shape interfaces: compounds test their primitives, a
 * primitive against a compound is turned around, unknown primitives fail.
 */
class IntersectableShapeTest {

	static final IShapeIntersector CIRCLES = new IShapeIntersector() {
		@Override
		public boolean checkIntersection(IIntersectableShape s1, IIntersectableShape s2, boolean rotation) {
			// Hands the pair back to the first shape's own intersects.
			return s1.intersects(s2, rotation);
		}

		@Override
		public boolean checkObbObb(IIntersectableShapeObb o1, IIntersectableShapeObb o2, boolean rotation) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean checkObbCircle(IIntersectableShapeObb obb, IIntersectableShapeCircle circle) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean checkCircleCircle(IIntersectableShapeCircle c1, IIntersectableShapeCircle c2) {
			// Touching counts as intersecting: centres 3 apart with radii 1 and 2 sum to 3, and <=
			// accepts that.
			double r = c1.getRadius() + c2.getRadius();
			return c1.getPosition().distance(c2.getPosition()) <= r;
		}
	};

	static IIntersectableShapeCircle circle(double x, double y, double radius) {
		return new IIntersectableShapeCircle() {
			private static final long serialVersionUID = 1L;

			@Override
			public double getRadius() {
				return radius;
			}

			@Override
			public Position getPosition() {
				// A new Position is made on each call, at height 0.
				return new Position(x, y, 0);
			}

			@Override
			public IShapeIntersector getIntersector() {
				return CIRCLES;
			}
		};
	}

	static IIntersectableShape compound(IIntersectableShapePrimitive... parts) {
		return new IIntersectableShape() {
			private static final long serialVersionUID = 1L;

			@Override
			public Collection<IIntersectableShapePrimitive> getPrimitives() {
				return List.of(parts);
			}

			@Override
			public boolean intersectPrimitive(IIntersectableShapePrimitive p) {
				// A hit if any part intersects p; a compound with no parts never intersects.
				return getPrimitives().stream().anyMatch(s -> s.intersects(p));
			}

			@Override
			public boolean intersectPrimitiveConsideringRotation(IIntersectableShapePrimitive p) {
				// Rotation does not matter for circles, so this just delegates.
				return intersectPrimitive(p);
			}

			@Override
			public IShapeIntersector getIntersector() {
				return CIRCLES;
			}
		};
	}

	@Test
	void compoundsIntersectWhenAnyPrimitivesTouch() {
		IIntersectableShape a = compound(circle(0, 0, 1), circle(10, 0, 1));
		IIntersectableShape b = compound(circle(10, 3, 2));
		IIntersectableShape far = compound(circle(50, 50, 1));
		// Part (10,0,1) and (10,3,2) are 3 apart with radii summing to 3, so they touch. The
		// centre of far is over 60 units from both parts, far beyond the radii.
		assertTrue(a.intersects(b));
		assertFalse(a.intersects(far, true));
		// A primitive against a compound: circle (0,2,1) touches part (0,0,1) at distance 2, with
		// radii summing to 2.
		assertTrue(circle(0, 2, 1).intersects(a));
	}

	@Test
	void unknownPrimitiveTypeFails() {
		// Implements only the base primitive interface, being neither a circle nor an OBB.
		IIntersectableShapePrimitive odd = new IIntersectableShapePrimitive() {
			private static final long serialVersionUID = 1L;

			@Override
			public Position getPosition() {
				return new Position();
			}

			@Override
			public boolean intersectPrimitive(IIntersectableShapePrimitive p) {
				return false;
			}

			@Override
			public boolean intersectPrimitiveConsideringRotation(IIntersectableShapePrimitive p) {
				return false;
			}

			@Override
			public IShapeIntersector getIntersector() {
				return CIRCLES;
			}
		};
		// assertThrows accepts RuntimeException or any subclass of it.
		assertThrows(RuntimeException.class, () -> circle(0, 0, 1).intersects(odd));
	}
}
