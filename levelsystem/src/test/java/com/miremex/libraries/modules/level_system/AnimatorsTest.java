/*
 * Checks that the constraint and path-data animators turn level-system data into shapes in a
 * ShapeGroup. Each test builds the data, passes it to an animator that has been given the group,
 * calls show(), and then reads the shapes back by type. The lines, ovals and texts come back in
 * the order the group holds them, so the tests can compare ordered lists.
 */
package com.miremex.libraries.modules.level_system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.UtilitiesColor;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AnimatorsTest {

    /**
     * Keeps only the shapes of the given class, in the group's own order, already cast. The colour
     * and text checks compare ordered lists, so this order matters.
     */
    private static <T extends Shape> List<T> shapes(ShapeGroup group, Class<T> type) {
        return group.getShapes().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Both constraints meet at (10, 0). The first holds only the wall and must be drawn red. The
     * second holds both the wall and the area and must be drawn magenta.
     */
    @Test
    void constraintsAreColouredByOriginAndSharedVertexIsMarkedOnce() {
        Point shared = new Point(10, 0);
        Obstacle wall = new Obstacle(new Point(0, 0), shared);
        RectangularNode<Agent> area = new RectangularNode<>(10, 0, 10, 10);
        ShapeGroup group = new ShapeGroup();

        new ConstraintAnimator().setShapeGroup(group)
                .addConstraints(List.of(new Constraint(new Point(0, 0), shared, List.of(wall)),
                        new Constraint(shared, new Point(10, 10), List.of(wall, area))))
                .show();

        List<ShapeLine> lines = shapes(group, ShapeLine.class);
        assertEquals(List.of(UtilitiesColor.red, UtilitiesColor.magenta), lines.stream().map(ShapeLine::getColor).collect(Collectors.toList()));
        // Two segments have four endpoints, but the shared point (10, 0) is drawn once, which
        // leaves three ovals: (0, 0), (10, 0) and (10, 10).
        assertEquals(3, shapes(group, ShapeOval.class).size());
    }

    @Test
    void restrictedAreaCrossingsAreLabelledWhereTheyLie() {
        // LevelDataStorage is looked up through this root agent, so the level must be built under
        // the same root that is later passed to LevelDataStorage.get.
        Agent root = new Agent(new Engine(), null, null);
        RectangularNode<Agent> area = new RectangularNode<>(100, 0, 100, 100);
        // Only a speed or access restriction makes the level build data for an area. Without this
        // line the path would have no crossings to label.
        area.setSpeedRestricted(true);
        Path path = new Path();
        path.addSegment(new MarkupSegmentLine(0, 50, 0, 300, 50, 0));
        Level level = new Level(root, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
        level.addAll(area, new Network(new PointNode(0, 50, 0), new PointNode(300, 50, 0), path));
        // initialize() builds the level data that LevelDataStorage returns, so it must run before
        // getPathData is called.
        level.initialize();
        ShapeGroup group = new ShapeGroup();

        new PathDataAnimator().setShapeGroup(group)
                .addPathData(LevelDataStorage.get(root).getLevelData(level).getPathData(path))
                .show();

        assertEquals(List.of("ENTER", "EXIT"), shapes(group, ShapeText.class).stream().map(ShapeText::getText).collect(Collectors.toList()));
        // The crossing marks are the ovals of radius 2. The path runs along y = 50 from x 0 to
        // 300, and the area spans x 100 to 200, so the path enters at 100 and exits at 200.
        List<ShapeOval> marks = shapes(group, ShapeOval.class).stream().filter(o -> o.getRadius() == 2).collect(Collectors.toList());
        assertEquals(List.of(100.0, 200.0), marks.stream().map(ShapeOval::getX).collect(Collectors.toList()));
    }
}
