/*
 * Exercises the navigation mesh end to end: each test builds a Level of walls, derives a NavMesh
 * from its envelope and constraints, indexes it in a NavMeshGrid and a NavMeshGraph, then asks the
 * graph path finder or the mesh A* path finder for a route. Routes are checked raw and after
 * string pulling with the funnel algorithm, for continuity, for not crossing the wall and for
 * length in meters. Unreachable or off-mesh targets must give null. One test joins two levels by
 * paired gates and follows the route through its port movement.
 */
package com.miremex.libraries.modules.navigation_mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.XYZRouteLocation;
import com.miremex.libraries.modules.core.JTSUtils;
import com.miremex.libraries.modules.level_system.LevelData;
import com.miremex.libraries.modules.level_system.LevelDataStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.LineString;

/**
 * A level (10 px per meter) with a wall from (200, 80) to (200, 300) and a closed room spanning
 * (400..500, 100..200). The way from (100, 200) to (300, 200) must pass around the wall's lower end.
 */
class NavMeshPathTest {

    /**
     * At 10 px per meter this is the 5 px clearance the corner check looks for.
     */
    private static final double RADIUS = 0.5; // meters, 5 px

    private Level level;
    private NavMesh mesh;
    private NavMeshGrid grid;
    private NavMeshGraph graph;

    @BeforeEach
    void buildMesh() {
        // An Agent with no owner is the root that owns the level and keys the LevelDataStorage
        // lookup.
        Agent root = new Agent(new Engine(), null, null);
        level = new Level(root, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true);
        // The first wall cuts the straight line between (100, 200) and (300, 200); the other four
        // enclose the room on all sides.
        level.addAll(wall(200, 80, 200, 300),
                wall(400, 100, 500, 100), wall(500, 100, 500, 200), wall(500, 200, 400, 200), wall(400, 200, 400, 100));
        level.initialize();

        LevelData levelData = LevelDataStorage.get(root).getLevelData(level);
        mesh = new NavMeshBuilder()
                .setBounding(levelData.getEnvelope())
                .addConstraints(levelData.getConstraints())
                .build(level);
        grid = new NavMeshGrid(mesh, 20);
        graph = new NavMeshGraphBuilder().build(mesh);
    }

    private static Obstacle wall(double x1, double y1, double x2, double y2) {
        return new Obstacle(new Point(x1, y1), new Point(x2, y2));
    }

    private XYZRouteLocation at(double x, double y) {
        return new XYZRouteLocation(level, new Position(x, y, 0));
    }

    /**
     * The grid maps both end points to mesh vertices, and the provider factory supplies the A*
     * search over the graph.
     */
    private RouteData graphRoute(double x1, double y1, double x2, double y2) {
        return new NavMeshGraphPathFinder().find(NavMeshGraphAStarProvider::new, graph, grid, at(x1, y1), at(x2, y2));
    }

    /**
     * The cast throws ClassCastException for any other movement type, such as the PortMovement of
     * a gate pass.
     */
    private static Point start(IMovement m) {
        return ((NavMeshPlainMovement) m).getSource();
    }

    private static Point end(IMovement m) {
        return ((NavMeshPlainMovement) m).getTarget();
    }

    /**
     * JTS intersects is true for any shared point, so a leg that merely touches the wall or its
     * end counts as crossing.
     */
    private static boolean crossesWall(RouteData route) {
        LineString wall = JTSUtils.createLineString(new Point(200, 80), new Point(200, 300));
        for (IMovement m : route.getMovements()) {
            if (JTSUtils.createLineString(start(m), end(m)).intersects(wall)) {
                return true;
            }
        }
        return false;
    }

    /** Asserts the route runs from (x1, y1) to (x2, y2), each movement starting where the previous one ended. */
    private static void assertContinuous(RouteData route, double x1, double y1, double x2, double y2) {
        // A tolerance of 1e-6 px absorbs floating error from smoothing.
        assertTrue(start(route.getMovement(0)).equals2D(new Point(x1, y1), 1e-6));
        assertTrue(end(route.getLastMovement()).equals2D(new Point(x2, y2), 1e-6));
        // From the second movement on, each start must match the previous end; a one-movement
        // route only has its ends checked.
        for (int i = 1; i < route.size(); i++) {
            assertTrue(end(route.getMovement(i - 1)).equals2D(start(route.getMovement(i)), 1e-6));
        }
    }

    @Test
    void graphRouteAroundWallIsSmoothedToItsLowerEnd() {
        // The line y = 200 hits the wall (x = 200, y 80 to 300), so even the raw route has to go
        // around it.
        RouteData route = graphRoute(100, 200, 300, 200);
        assertNotNull(route);
        assertFalse(crossesWall(route));

        // String pulling rewrites the legs in place, so the stored distance is recalculated before
        // it is read.
        new NavMeshFunnelAlgorithm().stringPull(route, RADIUS, true);
        route.recalculateDistance();

        assertContinuous(route, 100, 200, 300, 200);
        assertFalse(crossesWall(route));
        // The bend lies at the wall's lower end, kept 5 px (the radius) away from it.
        boolean cornerAtWallEnd = route.getMovements().stream()
                .anyMatch(m -> Math.abs(end(m).distance(new Point(200, 300)) - 5) < 1e-6);
        assertTrue(cornerAtWallEnd);
        // Two legs of about sqrt(100^2 + 105^2) px: around 29 m, far shorter than via the upper end.
        double length = route.distance(AgentConstants.METER);
        // One leg is hypot(10, 10.5) m, about 14.50, so two give about 29.00; via the upper end
        // with clearance the legs would be hypot(10, 12.5) m each, about 32.02 in all, far outside
        // the 0.3 m tolerance.
        assertEquals(2 * Math.hypot(10, 10.5), length, 0.3);
    }

    @Test
    void meshRouteAroundWallIsSmoothed() {
        // NavMeshAStarProvider is built from the end points themselves, while the graph finder
        // takes a provider factory.
        RouteData route = new NavMeshPathFinder().find(new NavMeshAStarProvider(at(100, 200), at(300, 200)), grid, at(100, 200), at(300, 200));
        assertNotNull(route);

        new NavMeshFunnelAlgorithm().stringPull(route, RADIUS, true);
        route.recalculateDistance();

        assertContinuous(route, 100, 200, 300, 200);
        assertFalse(crossesWall(route));
        // Bounds bracket the lower-end detour: 2 * hypot(10, 10), about 28.28 m, is the path
        // through (200, 300) with no clearance, and 2 * hypot(10, 12), about 31.24 m, is the
        // upper-end path with no clearance.
        assertTrue(route.distance(AgentConstants.METER) > 2 * Math.hypot(10, 10));
        assertTrue(route.distance(AgentConstants.METER) < 2 * Math.hypot(10, 12));
    }

    @Test
    void visibleTargetIsReachedInAStraightLine() {
        // Both points lie below the wall's lower end (y 400 and 420 against 300), so nothing
        // blocks the straight segment.
        RouteData route = graphRoute(100, 400, 300, 420);
        assertNotNull(route);
        new NavMeshFunnelAlgorithm().stringPull(route, RADIUS, true);
        route.recalculateDistance();

        assertContinuous(route, 100, 400, 300, 420);
        // The straight line is hypot(200, 20) px, that is hypot(20, 2) m, about 20.10 m; matching
        // it to 1e-6 shows the smoothed route takes no detour.
        assertEquals(Math.hypot(20, 2), route.distance(AgentConstants.METER), 1e-6);
    }

    @Test
    void pointsInOnePolygonGiveOneMovement() {
        // The interior point and the centroid of one mesh polygon; the test relies on both lying
        // in that polygon.
        NavMeshVertex vertex = mesh.getVertices().get(0);
        org.locationtech.jts.geom.Point c = vertex.getPolygon().getInteriorPoint();
        org.locationtech.jts.geom.Point c2 = vertex.getPolygon().getCentroid();
        RouteData route = graphRoute(c.getX(), c.getY(), c2.getX(), c2.getY());

        assertEquals(1, route.size());
        assertContinuous(route, c.getX(), c.getY(), c2.getX(), c2.getY());
        // With no polygon boundary crossed, the single movement carries no portal.
        assertNull(((NavMeshPlainMovement) route.getMovement(0)).getPortal());
    }

    @Test
    void closedRoomIsUnreachable() {
        // The room's walls enclose (450, 150), so its vertices belong to a different network than
        // those at (100, 200).
        NavMeshVertex inRoom = grid.findVertex(450, 150);
        NavMeshVertex outside = grid.findVertex(100, 200);
        assertNotEquals(outside.getNetworkId(), inRoom.getNetworkId());

        // Both finders return null rather than a partial route when the networks differ.
        assertNull(graphRoute(100, 200, 450, 150));
        assertNull(new NavMeshPathFinder().find(new NavMeshAStarProvider(at(100, 200), at(450, 150)), grid, at(100, 200), at(450, 150)));
    }

    /** Two levels joined by paired gates: the route walks to the gate, passes it, and walks on. */
    @Test
    void routeToAnotherLevelPassesThePairedGates() {
        Agent root = level.getOwner();
        Level lower = new Level(root, "lower", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true);
        Level upper = new Level(root, "upper", ShapeDrawMode.SHAPE_DRAW_2D, 40, true, true);
        LevelGate down = new LevelGate(350, 380, 0, 0, 40);
        LevelGate up = new LevelGate(50, 50, 40, 0, 40);
        // Each gate names the other as its pair, both ways, before the gate initializer runs.
        down.setPairedPort(up);
        up.setPairedPort(down);
        lower.addAll(down, wall(200, 300, 200, 500));
        upper.addAll(up, wall(0, 0, 100, 0));
        lower.initialize();
        upper.initialize();

        NavMesh lowerMesh = buildMesh(lower);
        NavMesh upperMesh = buildMesh(upper);
        NavMeshGrid lowerGrid = new NavMeshGrid(lowerMesh, 20);
        NavMeshGrid upperGrid = new NavMeshGrid(upperMesh, 20);
        // Dispatches by level to that level's grid, so path finding can look up vertices on either
        // level.
        INavMeshVertexFinder finder = new INavMeshVertexFinder() {
            @Override
            public NavMeshVertex findVertex(Level l, double x, double y) {
                return (l == lower ? lowerGrid : upperGrid).findVertex(l, x, y);
            }

            @Override
            public java.util.Collection<NavMeshVertex> findVertices(Level l, double x1, double y1, double x2, double y2) {
                return (l == lower ? lowerGrid : upperGrid).findVertices(l, x1, y1, x2, y2);
            }
        };
        // Run on the lower mesh with the two-level finder; the route below relies on it to pass
        // from lower to upper.
        new NavMeshLevelGateInitializer(lowerMesh, finder).initialize();

        XYZRouteLocation from = new XYZRouteLocation(lower, new Position(100, 400, 0));
        XYZRouteLocation to = new XYZRouteLocation(upper, new Position(80, 60, 40));
        RouteData route = new NavMeshPathFinder().find(new NavMeshAStarProvider(from, to), finder, from, to);

        assertNotNull(route);
        // The first PortMovement is the gate pass; the movements just before and after it must be
        // plain walks on the lower and upper level.
        PortMovement pass = (PortMovement) route.getMovements().stream()
                .filter(PortMovement.class::isInstance).findFirst().orElseThrow();
        assertEquals(down, pass.getSource());
        assertEquals(up, pass.getTarget());
        int i = route.getMovements().indexOf(pass);
        assertEquals(lower, ((NavMeshPlainMovement) route.getMovement(i - 1)).getLevel());
        assertEquals(upper, ((NavMeshPlainMovement) route.getMovement(i + 1)).getLevel());
        // Even before smoothing, the upper walk starts at the exit gate's centroid.
        assertTrue(start(route.getMovement(i + 1)).equals2D(up.getCentroid(), 1e-6));
        assertTrue(end(route.getLastMovement()).equals2D(new Point(80, 60), 1e-6));

        new NavMeshFunnelAlgorithm().stringPull(route, RADIUS, true);
        // Smoothing works per level: the walk below ends at the entry gate, the one above starts at the exit gate.
        assertTrue(end(route.getMovement(i - 1)).equals2D(down.getCentroid(), 1e-6));
        assertTrue(start(route.getMovement(i + 1)).equals2D(up.getCentroid(), 1e-6));
        assertTrue(end(route.getLastMovement()).equals2D(new Point(80, 60), 1e-6));
    }

    /**
     * The same mesh construction as in the per-test setup, for any level.
     */
    private static NavMesh buildMesh(Level l) {
        LevelData levelData = LevelDataStorage.get(l.getOwner()).getLevelData(l);
        return new NavMeshBuilder().setBounding(levelData.getEnvelope()).addConstraints(levelData.getConstraints()).build(l);
    }

    @Test
    void pointOffTheMeshHasNoRoute() {
        // A point far outside the level's envelope lies on no mesh polygon, so the grid finds no
        // vertex and the route is null instead of an exception.
        assertNull(grid.findVertex(5000, 5000));
        assertNull(graphRoute(100, 200, 5000, 5000));
    }
}
