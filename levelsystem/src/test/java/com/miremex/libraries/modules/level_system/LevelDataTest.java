/*
 * Checks the LevelData built from a level's markup. The helpers build a level under one shared
 * root agent, initialize it, and fetch its data from LevelDataStorage. The tests then read the
 * envelope, the constraints, the path geometry, the restricted-area data and the ENTER/EXIT
 * crossings, with offsets converted to meters. At 10 px per meter, an area edge at x = 100 px
 * gives an offset of 10 m.
 */
package com.miremex.libraries.modules.level_system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.routing.PlainMovement;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

/**
 * Level data built from a level's markup (10 pixels per meter).
 */
class LevelDataTest {

    /**
     * One root per test instance. LevelDataStorage.get(root) finds the data only for levels
     * created under this agent.
     */
    private final Agent root = new Agent(new Engine(), null, null);

    /**
     * Builds and initializes a level holding the elements. initialize() must run before the stored
     * LevelData exists.
     */
    private LevelData levelData(LevelElement... elements) {
        Level level = new Level(root, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
        level.addAll(elements);
        level.initialize();
        return LevelDataStorage.get(root).getLevelData(level);
    }

    private static Path path(double x1, double y1, double x2, double y2) {
        Path path = new Path();
        path.addSegment(new MarkupSegmentLine(x1, y1, 0, x2, y2, 0));
        return path;
    }

    /**
     * Access restriction makes the level build RestrictedAreaData for the area. A plain
     * RectangularNode gets none, as the freeArea check shows.
     */
    private static RectangularNode<Agent> restrictedArea(double x, double y, double w, double h) {
        RectangularNode<Agent> area = new RectangularNode<>(x, y, w, h);
        area.setAccessRestricted(true);
        return area;
    }

    private static List<RestrictedAreaMovementIntersection> intersections(LevelData data, Path path) {
        return data.getPathData(path).getRestrictedAreaIntersection();
    }

    /** Asserts one ENTER at enterMeters followed by one EXIT at exitMeters. */
    private static void assertEntersAndExits(List<RestrictedAreaMovementIntersection> list, double enterMeters, double exitMeters) {
        // Offsets are compared in meters with a 1e-9 tolerance, so a path that starts at x = 0 px
        // gives offsets equal to x / 10.
        assertEquals(2, list.size());
        assertEquals(RestrictedAreaIntersectionType.ENTER, list.get(0).getType());
        assertEquals(enterMeters, list.get(0).getOffset(AgentConstants.METER), 1e-9);
        assertEquals(RestrictedAreaIntersectionType.EXIT, list.get(1).getType());
        assertEquals(exitMeters, list.get(1).getOffset(AgentConstants.METER), 1e-9);
    }

    @Test
    void levelWithWallAndPathGivesConstraintsAndPathData() {
        Obstacle wall = new Obstacle(new Point(100, 100), new Point(300, 100));
        Path path = path(0, 200, 400, 200);
        LevelData data = levelData(wall, new Network(new PointNode(0, 200, 0), new PointNode(400, 200, 0), path));

        // bounds 0..400 x 100..200, grown by the default 25 m = 250 px
        assertEquals(new Envelope(-250, 650, -150, 450), data.getEnvelope());
        // the wall plus the four edges of the envelope
        assertEquals(5, data.getConstraints().size());
        // The wall's constraint is found through its user objects. The four envelope edges do not
        // contain the wall.
        Constraint wallConstraint = data.getConstraints().stream()
                .filter(c -> c.getUserObjects().contains(wall)).findFirst().orElseThrow();
        assertEquals(new Point(100, 100), wallConstraint.getA());
        assertEquals(new Point(300, 100), wallConstraint.getB());
        // the path's line is extended at both ends by 0.5 px
        Coordinate[] coords = data.getPathData(path).getGeometry().getCoordinates();
        assertEquals(new Coordinate(-0.5, 200), coords[0]);
        assertEquals(new Coordinate(400.5, 200), coords[1]);
        // The level has no access- or speed-restricted area, so no restricted-area data is built.
        assertTrue(data.getAllRestrictedAreaData().isEmpty());
    }

    @Test
    void pathCrossingRestrictedAreaEntersAndExits() {
        RectangularNode<Agent> area = restrictedArea(100, 0, 100, 100);
        RectangularNode<Agent> freeArea = new RectangularNode<>(300, 300, 50, 50);
        Path path = path(0, 50, 300, 50);
        LevelData data = levelData(area, freeArea, new Network(new PointNode(0, 50, 0), new PointNode(300, 50, 0), path));

        // The path runs along y = 50 from x 0 to 300 and crosses the area's edges at x 100 and 200
        // px, that is, at 10 m and 20 m.
        assertEntersAndExits(intersections(data, path), 10, 20);
        RestrictedAreaData areaData = data.getRestrictedAreaData(area);
        // The area's geometry is its 100 × 100 px rectangle, which gives 10000 px².
        assertEquals(10000, areaData.getGeometry().getArea(), 1e-9);
        // The path and the area are linked both ways: the area lists the path's data, and the path
        // lists the area's data.
        assertEquals(List.of(data.getPathData(path)), areaData.getPathData());
        assertEquals(List.of(areaData), data.getPathData(path).getRestrictedAreaData());
        // an area without access or speed restriction gets no data
        assertNull(data.getRestrictedAreaData(freeArea));
    }

    @Test
    void pathWithinRestrictedAreaIsLinkedWithoutIntersections() {
        RectangularNode<Agent> area = restrictedArea(100, 0, 100, 100);
        Path path = path(120, 50, 180, 50);
        LevelData data = levelData(area, new Network(new PointNode(120, 50, 0), new PointNode(180, 50, 0), path));

        // A path from x 120 to 180 lies wholly inside the 100–200 area. It crosses no edge, yet it
        // is still linked to the area.
        assertTrue(intersections(data, path).isEmpty());
        assertEquals(List.of(data.getPathData(path)), data.getRestrictedAreaData(area).getPathData());
    }

    @Test
    void pathStartingAtRestrictedAreaNodeEntersAtItsStart() {
        RectangularNode<Agent> area = restrictedArea(100, 0, 100, 100);
        Path path = path(150, 50, 400, 50);
        // The area itself is a node of the network here, so the path's source is the area rather
        // than a PointNode.
        LevelData data = levelData(new Network(area, new PointNode(400, 50, 0), path));

        assertSame(area, path.getSource());
        // The path starts at x = 150 inside the area, so it counts as entering at offset 0. It
        // leaves at the edge x = 200, which is 50 px or 5 m along the path.
        assertEntersAndExits(intersections(data, path), 0, 5);
    }

    @Test
    void coincidentIntersectionOfNextPathAtNodeIsPruned() {
        RectangularNode<Agent> area = restrictedArea(100, 0, 100, 100);
        PointNode onBoundary = new PointNode(100, 50, 0);
        Path outside = path(0, 50, 100, 50);
        Path inside = path(100, 50, 150, 50);
        // The shared node lies on the area's left edge at x = 100. Both paths touch the boundary
        // there.
        LevelData data = levelData(area, new Network(new PointNode(0, 50, 0), onBoundary, new PointNode(150, 50, 0), outside, inside));

        // one ENTER at the node, kept on the path leading to it
        List<RestrictedAreaMovementIntersection> list = intersections(data, outside);
        assertEquals(1, list.size());
        assertEquals(RestrictedAreaIntersectionType.ENTER, list.get(0).getType());
        // The outside path ends at x = 100, which is 10 m from its start, and keeps the ENTER
        // there.
        assertEquals(10, list.get(0).getOffset(AgentConstants.METER), 1e-9);
        // the next path's ENTER at the same place is removed, and with it its link to the area
        assertTrue(intersections(data, inside).isEmpty());
        assertTrue(data.getPathData(inside).getRestrictedAreaData().isEmpty());
        assertEquals(List.of(data.getPathData(outside)), data.getRestrictedAreaData(area).getPathData());
    }

    /**
     * The gate's endpoints are checked after the level is built. The level data is not needed.
     */
    @Test
    void gateEndsAreStretchedOutwards() {
        LevelGate gate = new LevelGate(50, 20, 0, 20, 0);
        levelData(gate);

        // 0.05 m = 0.5 px on each side
        assertEquals(new Point(49.5, 20), gate.getLeft());
        assertEquals(new Point(70.5, 20), gate.getRight());
    }

    @Test
    void plainMovementCrossingsAreFoundAndCornerTouchIsDropped() {
        RectangularNode<Agent> area = restrictedArea(100, 0, 100, 100);
        RestrictedAreaData areaData = levelData(area).getRestrictedAreaData(area);

        // Plain movement along y = 50 from x 0 to 300 crosses the area at 10 m and 20 m, the same
        // offsets a markup path gives.
        assertEntersAndExits(LevelSystemUtils.findIntersections(
                new PlainMovement(root, new Point(0, 50), new Position(300, 50, 0)), areaData, 0.1, AgentConstants.METER), 10, 20);

        // passes the corner (100, 0) from outside to outside
        assertTrue(LevelSystemUtils.findIntersections(
                new PlainMovement(root, new Point(0, 100), new Position(200, -100, 0)), areaData, 0.1, AgentConstants.METER).isEmpty());
    }
}
