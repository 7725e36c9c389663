/*
 * Builds a small level in doCreate. At startup it derives level data and a navigation mesh from
 * that level, searches the mesh for a route between the two configured points and string-pulls it,
 * then drops agents near the start point into a density grid. report prints what those steps
 * produced. doCreate must run before onStartup, because onStartup reads level and path, and report
 * assumes onStartup has set levelData, mesh, route and densitySystem. Every coordinate is a meter
 * parameter multiplied by PX into pixels, and report divides by PX to print meters again.
 */
package com.miremex.examples.modules;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.XYZRouteLocation;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.modules.core.AbstractDensityGrid;
import com.miremex.libraries.modules.core.DensityMapSystem;
import com.miremex.libraries.modules.core.GridPattern;
import com.miremex.libraries.modules.core.GridPatterns;
import com.miremex.libraries.modules.core.IDensityGrid;
import com.miremex.libraries.modules.core.IDensityMapController;
import com.miremex.libraries.modules.core.IDensityMapFactory;
import com.miremex.libraries.modules.core.IDensityMapProcessor;
import com.miremex.libraries.modules.level_system.LevelData;
import com.miremex.libraries.modules.level_system.LevelDataStorage;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;
import com.miremex.libraries.modules.navigation_mesh.NavMesh;
import com.miremex.libraries.modules.navigation_mesh.NavMeshBuilder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshFunnelAlgorithm;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraph;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphAStarProvider;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphBuilder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphPathFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGrid;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;

/**
 * The shared modules: a level with a wall, a restricted area node and a network path between two
 * point nodes, placed from the parameters; its level data (levelsystem: constraints, where the path enters
 * and leaves the area) and navigation mesh (navigationmesh) are built and a smoothed path between the two points
 * is found; a few agents
 * stand at random places and their density per grid cell (core) is counted. Lengths are in meters
 * (10 pixels per meter).
 */
public class SharedModulesModel extends ExampleModel {
    /**
     * Pixels per meter. Every meter parameter passes through this factor, so fromX 10 becomes x
     * 100 px.
     */
    private static final double PX = 10;
    /**
     * The single density type used everywhere. The level's DensityMap, each agent's registration,
     * the factory's isAccessed check and the grid lookup in report must all agree on it, together
     * with basis SPACE.
     */
    private static final DensityMapType TYPE = DensityMapType.PEDESTRIAN;

    private Level level;
    private Path path;
    private LevelData levelData;
    private NavMesh mesh;
    /**
     * Null when the path finder finds no route; report prints a fallback line in that case.
     */
    private RouteData route;
    private DensityMapSystem densitySystem;
    /**
     * Agents placed at startup, kept so that report can print each one's cell density.
     */
    private final List<Agent> walkers = new ArrayList<>();

    public SharedModulesModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    @Override
    public double stopTime() {
        return parameter("stopTime", 0.0);
    }

    @Override
    public void doCreate() {
        super.doCreate();
        level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true);
        // The endpoints default to a horizontal line at y 20 m, from x 10 m to x 30 m, which is
        // (100, 200) px to (300, 200) px.
        Point from = point("fromX", 10, "fromY", 20);
        Point to = point("toX", 30, "toY", 20);
        // With the defaults the area covers x 240 to 280 px and y 160 to 240 px, taking areaX and
        // areaY as its lower corner. That puts the default path at y 200 px inside its y range.
        RectangularNode<Agent> area = new RectangularNode<>(PX * parameter("areaX", 24.0), PX * parameter("areaY", 16.0),
                PX * parameter("areaWidth", 4.0), PX * parameter("areaHeight", 8.0));
        // The restricted flag is set before the level is initialized. report later lists the
        // path's restricted-area intersections from the level data.
        area.setAccessRestricted(true);
        path = new Path();
        // One straight segment at z 0. Its ends coincide with the two point nodes that are added
        // to the network below.
        path.addSegment(new MarkupSegmentLine(from.x, from.y, 0, to.x, to.y, 0));
        // The wall defaults to x 20 m from y 8 to 30 m, so it crosses the straight line between
        // the endpoints at (20, 20) m.
        level.addAll(new Obstacle(point("wallX1", 20, "wallY1", 8), point("wallX2", 20, "wallY2", 30)), area,
                new Network(new PointNode(from.x, from.y, 0), new PointNode(to.x, to.y, 0), path),
                new DensityMap(TYPE, DensityMapBasisType.SPACE));
        // Initialized only after all markup has been added; onStartup works on the finished level.
        level.initialize();
    }

    @Override
    public void onStartup() {
        super.onStartup();
        // Level data is fetched per level from storage and supplies both the mesh's bounding
        // envelope and its constraints.
        levelData = LevelDataStorage.get(this).getLevelData(level);
        mesh = new NavMeshBuilder().setBounding(levelData.getEnvelope()).addConstraints(levelData.getConstraints()).build(level);
        // The graph over the finished mesh is what the A* search below runs on. The provider is
        // passed as a constructor reference, not as an instance.
        NavMeshGraph graph = new NavMeshGraphBuilder().build(mesh);
        // Start and goal are rebuilt from the same parameter names and defaults as in doCreate, so
        // they sit on the network's point nodes.
        route = new NavMeshGraphPathFinder().find(NavMeshGraphAStarProvider::new, graph, new NavMeshGrid(mesh, 20),
                location("fromX", 10, "fromY", 20), location("toX", 30, "toY", 20));
        // Only a found route is smoothed. String pulling moves the route's corner points, so the
        // distance is recalculated afterwards for the length that report prints.
        if (route != null) {
            new NavMeshFunnelAlgorithm().stringPull(route, parameter("clearance", 0.5), true);
            route.recalculateDistance();
        }

        // Densities are expressed per square meter. The factory decides which grid backs each
        // level and type.
        densitySystem = new DensityMapSystem(new DensityFactory(), AreaUnits.SQ_METER);
        // Counts down from the agents parameter; 0 or a negative value places no agents.
        for (int i = parameter("agents", 5); i > 0; i--) {
            Agent walker = new Agent(getEngine(), this, null);
            walker.create();
            walker.start();
            // The level is set before registration, since report looks the grid up by this same
            // level.
            walker.setLevel(level);
            // A 2-by-2 meter square around the start point, so that cells hold more than one agent.
            walker.setXY(PX * (parameter("fromX", 10.0) - 1 + uniform(2)), PX * (parameter("fromY", 20.0) - 1 + uniform(2)));
            // Registered under the same type and basis that the factory's isAccessed accepts.
            densitySystem.addAgent(walker, TYPE, DensityMapBasisType.SPACE);
            walkers.add(walker);
        }
        // A single update after all agents are placed fills the grid. Nothing in this model moves
        // the agents afterwards.
        densitySystem.update();
    }

    /**
     * Reads a meter coordinate pair, falling back to the given defaults, and scales it by PX.
     */
    private Point point(String xName, double x, String yName, double y) {
        return new Point(PX * parameter(xName, x), PX * parameter(yName, y));
    }

    /**
     * Turns a parameter point into a route location on this level at z 0, so level must already
     * exist.
     */
    private XYZRouteLocation location(String xName, double x, String yName, double y) {
        Point p = point(xName, x, yName, y);
        return new XYZRouteLocation(level, new Position(p.x, p.y, 0));
    }

    @Override
    public void report(PrintStream out) {
        out.println("level data: " + levelData.getConstraints().size() + " constraints, envelope (px) " + levelData.getEnvelope());
        StringBuilder crossings = new StringBuilder();
        // Each intersection of the network path with the restricted area becomes a " TYPE at X m"
        // fragment, with its offset converted to meters. An empty builder means no crossing.
        for (RestrictedAreaMovementIntersection crossing : levelData.getPathData(path).getRestrictedAreaIntersection()) {
            crossings.append(String.format(" %s at %.2f m", crossing.getType(), crossing.getOffset(AgentConstants.METER)));
        }
        out.println("network path: restricted area" + (crossings.length() == 0 ? " not crossed" : crossings.toString()));
        out.println("navigation mesh: " + mesh.getVertices().size() + " vertices, " + mesh.getEdges().size() + " edges");
        if (route == null) {
            out.println("path: none (unreachable or off the mesh)");
        } else {
            StringBuilder points = new StringBuilder();
            // Each movement's source is one corner of the route, and the final target is appended
            // after the loop, so n movements print n + 1 points. The casts assume every movement
            // is a NavMeshPlainMovement.
            for (IMovement movement : route.getMovements()) {
                Point source = ((NavMeshPlainMovement) movement).getSource();
                points.append(String.format("(%.2f, %.2f) ", source.x / PX, source.y / PX));
            }
            Point target = ((NavMeshPlainMovement) route.getLastMovement()).getTarget();
            points.append(String.format("(%.2f, %.2f)", target.x / PX, target.y / PX));
            out.println("path: " + points + ", length " + String.format("%.2f", route.distance(AgentConstants.METER)) + " m");
        }
        // The processor the factory created for this level, type and basis. The factory only ever
        // creates a DensityGrid.
        IDensityGrid grid = (IDensityGrid) densitySystem.tryGetDensityMapProcessor(level, TYPE, DensityMapBasisType.SPACE);
        for (Agent walker : walkers) {
            // Density is read at the agent's own pixel position, that is, for the one cell it was
            // counted in.
            out.println(String.format("agent at (%.2f, %.2f): cell density %.1f per sq m", walker.getX() / PX, walker.getY() / PX,
                    grid.getDensity(walker.getX(), walker.getY())));
        }
    }

    /** Density grid over the level's envelope, one-meter cells, each agent counted in its own cell. */
    private static class DensityGrid extends AbstractDensityGrid {
        private static final long serialVersionUID = 1L;

        /**
         * PX is passed as the cell size, so a cell is 10 px, one meter, wide.
         */
        DensityGrid(Envelope bounds, Level level, AreaUnits units) {
            super(bounds, level, PX, units);
        }

        @Override
        protected GridPattern getNeighbourIteratorPattern(Agent agent) {
            // A 0 by 0 rectangle pattern, so an agent is counted only in its own cell and in no
            // neighbour.
            return GridPatterns.getRectanglePattern(0, 0);
        }

        @Override
        protected double getNeighbourCellArea(Agent agent) {
            // The area an agent's count is spread over: pattern size times one cell's area. If the
            // single-cell pattern has size 1, a one-square-meter cell holding 2 agents reports 2
            // per square meter.
            return getNeighbourRadiusPatternSize(agent) * getCellAreaInLocalUnits();
        }

        @Override
        public void handleError(Throwable t, Agent owner) {
            // Errors are rethrown wrapped as unchecked exceptions instead of being swallowed.
            throw new RuntimeException(t);
        }
    }

    /**
     * Factory handed to the density system. It reads levelData, so the system must be created
     * after onStartup has set levelData.
     */
    private class DensityFactory implements IDensityMapFactory {
        @Override
        public IDensityMapProcessor createProcessor(Level l, DensityMapType type, DensityMapBasisType basis, AreaUnits units) {
            // Every processor covers the level data's envelope, whichever level is passed in.
            return new DensityGrid(levelData.getEnvelope(), l, units);
        }

        @Override
        public IDensityMapController createController(Level l, IDensityMapProcessor processor, DensityMap map) {
            // No controller is made for the level's DensityMap.
            return null;
        }

        @Override
        public boolean isAccessed(DensityMapType type, DensityMapBasisType basis) {
            // Only the pedestrian type on the SPACE basis is accessed.
            return type == TYPE && basis == DensityMapBasisType.SPACE;
        }
    }
}
