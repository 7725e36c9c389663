/*
 * Checks drawing order and content of two animators: a space grid animator's lines over the
 * density test grid, and a route animator's lines and numbered markers placed in the group
 * AnimatorShapeGroups keeps for the route's space agent.
 */
package com.miremex.libraries.modules.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AnimatorsTest {

	@Test
	void spaceGridAnimatorDrawsBothEdgesOfEveryColumnAndRow() {
		DensityTestModel m = new DensityTestModel();
		ShapeGroup group = new ShapeGroup();
		SpaceGridAnimator animator = new SpaceGridAnimator(m.new Grid(m.level, AreaUnits.SQ_METER)).setShapeGroup(group);
		animator.show();
		// 10 by 5 cells of 10: 11 vertical lines x = 0..100, then 6 horizontal ones y = 0..50
		assertEquals(17, group.getShapes().size());
		// Shape 10 is the eleventh and last vertical line, at x = 100; shape 16 is the last
		// horizontal one, at y = 50.
		assertEquals(100.0, group.getShapes().get(10).getX());
		assertEquals(50.0, group.getShapes().get(16).getY());
		assertTrue(group.getShapes().get(0) instanceof ShapePolyLine);
		animator.hide();
		assertTrue(group.getShapes().isEmpty());
	}

	@Test
	void routeDataAnimatorLinesComeFirstAndMarkersNumberMovementsThenTarget() {
		ShapeTopLevelPresentationGroup presentation = new ShapeTopLevelPresentationGroup(null, true, 0, 0, 0, 0);
		// The agent is overridden only to hand back this presentation, so the test can see the
		// group added to it.
		Agent space = new Agent(new Engine(), null, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public ShapeTopLevelPresentationGroup getPresentationShape() {
				return presentation;
			}
		};
		Level level = new Level(space, "level", null, 0.0, true, true);
		RouteData route = new RouteData(List.of(
				new PlainMovement(level, new Point(0, 0), new Point(10, 0)),
				new PlainMovement(level, new Point(10, 0), new Point(10, 10))));

		new RouteDataAnimator(route).show();

		AnimatorGroup group = AnimatorShapeGroups.getShapeGroup(space);
		assertTrue(presentation.getShapes().contains(group));
		List<Shape> shapes = group.getShapes();
		assertEquals(8, shapes.size());
		assertTrue(shapes.get(0) instanceof ShapeLine && shapes.get(1) instanceof ShapeLine);
		List<String> labels = shapes.stream().filter(s -> s instanceof ShapeText)
				.map(s -> ((ShapeText) s).getText()).collect(Collectors.toList());
		assertEquals(List.of("0", "1", "2"), labels);
		// a plain movement is marked at its target, the label 2 units above the dot
		assertEquals(-2.0, shapes.get(3).getY());
	}
}
