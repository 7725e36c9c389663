/*
 * Coordinates one level of the material handling layer. It loads the level's constraints, paths
 * and restricted areas from the shared level data storage. From that data it builds, on first use,
 * the navigation mesh and its grid, the level grid, the movement controllers and the debug
 * animators. It also tracks which agents are on the level and how large the largest of them is.
 * initialize() must run before restricted area sources are looked up, because it creates their map
 * and registers the transporter density maps. Agent entry and exit go through addAgent and
 * removeAgent, which keep the agent set, movement controllers, level grid, restricted areas and
 * density containers consistent with each other. The intersection methods turn a movement into
 * restricted area crossings ordered along the direction of travel.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.IAgentContainer;
import com.miremex.libraries.modules.core.IDensityMapProcessor;
import com.miremex.libraries.modules.core.IIntersectableShape;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.level_system.ConstraintAnimator;
import com.miremex.libraries.modules.level_system.LevelData;
import com.miremex.libraries.modules.level_system.LevelDataStorage;
import com.miremex.libraries.modules.level_system.LevelSystemUtils;
import com.miremex.libraries.modules.level_system.PathData;
import com.miremex.libraries.modules.level_system.PathDataAnimator;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;
import com.miremex.libraries.modules.navigation_mesh.INavMeshVertexFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMesh;
import com.miremex.libraries.modules.navigation_mesh.NavMeshAnimator;
import com.miremex.libraries.modules.navigation_mesh.NavMeshBuilder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshCentroidsAnimator;
import com.miremex.libraries.modules.navigation_mesh.NavMeshCorridorInitializer;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGrid;
import com.miremex.libraries.modules.navigation_mesh.NavMeshLevelGateInitializer;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.locationtech.jts.geom.Envelope;

/**
 * Also answers navigation mesh vertex lookups, but only for its own level.
 */
class LevelSystem implements INavMeshVertexFinder, Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Shared settings give access to the density map system, the root agent, tolerances and the
     * plain intersection cache.
     */
    private final MHLSettings settings;
    private final Level level;
    /**
     * Fetched once in the constructor from LevelDataStorage; every lazy structure below is built
     * from it.
     */
    private final LevelData levelData;

    /**
     * These three stay null until their getter first asks for them, so a level that never needs
     * navigation pays nothing for them.
     */
    private NavMesh navMesh;
    private NavMeshGrid navMeshGrid;
    private LevelGrid levelGrid;

    private LineGuidedMovementController lineGuidedController;
    private FreeSpaceMovementController freeSpaceController;
    /**
     * Null until initialize() fills it, with one entry per restricted area of the level, keyed by
     * the area node.
     */
    @MireMexCustomSerialization
    private transient Map<AreaNode<?>, RestrictedAreaSource> transporterAreaControllers;

    /**
     * Insertion order is kept and duplicates are refused, which addAgent and removeAgent rely on
     * to detect repeated calls.
     */
    private Set<Agent> agents = new LinkedHashSet<>();
    /**
     * Diagonal of the largest tracked agent, kept up to date by updateMaxAgentSize and used to
     * widen the search radius in warnIfIntersecting.
     */
    private double maxAgentSize;

    /** Animators **/
    private ConstraintAnimator constraintAnimator;
    /**
     * Each animator stays null until its getter first builds it from the level data or the lazily
     * built structures.
     */
    private NavMeshAnimator navMeshAnimator;
    private LevelGridAnimator levelGridAnimator;
    private PathDataAnimator pathDataAnimator;
    private NavMeshCentroidsAnimator navMeshCentroidsAnimator;

    LevelSystem(MHLSettings settings, Level level) {
        this(settings, level, null);
    }

    /**
     * Only stores settings and level and loads the level data; nothing is built until initialize()
     * or a getter needs it.
     */
    LevelSystem(MHLSettings settings, Level level, BiFunction<Agent, Boolean, Boolean> onAgentAdded) {
        this.settings = settings;
        this.level = level;

        levelData = LevelDataStorage.get(settings).getLevelData(level);
    }

    /**
     * Call once after construction; it returns this so it can be chained onto the constructor.
     */
    LevelSystem initialize() {
        getShapeGroup();

        //Установка полей инициализации для плотностных зон
        settings.getDensityMapFactory().registerDensityMap(
                level, DensityMapType.TRANSPORTER,
                DensityMapBasisType.SPACE, lvl -> getEnvelope()
        );
        // The SPACE density map is given a function returning the level envelope as its bounds;
        // the NETWORK one is registered with no such function.
        settings.getDensityMapFactory().registerDensityMap(
                level, DensityMapType.TRANSPORTER,
                DensityMapBasisType.NETWORK, null
        );

        //Аниматор плотностных зон
        settings.getDensityMapSystem().initializeDensityMapController(
                level, DensityMapType.TRANSPORTER, DensityMapBasisType.SPACE
        );
        // Controllers are initialized only after both density maps have been registered for this
        // level.
        settings.getDensityMapSystem().initializeDensityMapController(
                level, DensityMapType.TRANSPORTER, DensityMapBasisType.NETWORK
        );

        // Done last, so every restricted area has a source before agents start arriving.
        initRestrictedAreaControllers();

        return this;
    }

    MHLSettings getSettings() {
        return settings;
    }

    Level getLevel() {
        return level;
    }

    Envelope getEnvelope() {
        return levelData.getEnvelope();
    }

    List<Constraint> getConstraints() {
        return levelData.getConstraints();
    }

    PathData getPathData(IPath<?> path) {
        return levelData.getPathData(path);
    }

    Collection<PathData> getAllPathData() {
        return levelData.getAllPathData();
    }

    RestrictedAreaData getRestrictedAreaData(AreaNode<?> node) {
        return levelData.getRestrictedAreaData(node);
    }

    Collection<RestrictedAreaData> getAllRestrictedAreaData() {
        return levelData.getAllRestrictedAreaData();
    }

    /**
     * Building the mesh here means any caller, including the grid and the animators, triggers it
     * on first access.
     */
    NavMesh getNavMesh() {
        if (navMesh == null) {
            buildNavMesh();
        }
        return navMesh;
    }

    /**
     * Building the grid also builds the mesh if needed and runs the corridor and level gate
     * initializers on it.
     */
    NavMeshGrid getNavMeshGrid() {
        if (navMeshGrid == null) {
            buildNavMeshGrid();
        }
        return navMeshGrid;
    }

    LevelGrid getLevelGrid() {
        if (levelGrid == null) {
            buildLevelGrid();
        }
        return levelGrid;
    }

    /**
     * Looked up on every call from the density map system by level, transporter type and basis, so
     * it returns null if nothing was registered.
     */
    private IDensityMapProcessor getNetworkDensityMapProcessor() {
        return settings.getDensityMapSystem().getDensityMapProcessor(level, DensityMapType.TRANSPORTER, DensityMapBasisType.NETWORK);
    }

    private IDensityMapProcessor getSpaceDensityMapProcessor() {
        return settings.getDensityMapSystem().getDensityMapProcessor(level, DensityMapType.TRANSPORTER, DensityMapBasisType.SPACE);
    }

    /**
     * Returns the SPACE processor for this level, or null when none is registered.
     */
    IDensityMapProcessor getSpaceDensityMapController() {
        return getSpaceDensityMapProcessor() == null
                ? null : getSpaceDensityMapProcessor();
    }

    IDensityMapProcessor getNetworkDensityMapController() {
        return getNetworkDensityMapProcessor() == null
                ? null : getNetworkDensityMapProcessor();
    }

    RestrictedAreaSource getRestrictedAreaSource(AreaNode<?> node) {
        // Valid only after initialize has built the map. Before that the map is null. Areas not
        // on this level give null.
        return transporterAreaControllers.get(node);
    }

    /*
     * Получение всех 1D / 2D аниматоров **/
    ConstraintAnimator getConstraintAnimator() {
        // Built once with the level's Z, all of the level's constraints and the space's shape
        // group.
        if (constraintAnimator == null) {
            constraintAnimator = new ConstraintAnimator()
                    .setZ(level.getZ())
                    .addConstraints(levelData.getConstraints())
                    .setShapeGroup(getShapeGroup());
        }
        return constraintAnimator;
    }

    NavMeshAnimator getNavMeshAnimator() {
        if (navMeshAnimator == null) {
            // Ensures the grid is built first, which runs the corridor and gate initializers on
            // the mesh before the animator wraps it.
            getNavMeshGrid();
            navMeshAnimator = new NavMeshAnimator(getNavMesh());
        }
        return navMeshAnimator;
    }

    LevelGridAnimator getLevelGridAnimator() {
        if (levelGridAnimator == null) {
            levelGridAnimator = new LevelGridAnimator(getLevelGrid());
        }
        return levelGridAnimator;
    }

    PathDataAnimator getPathDataAnimator() {
        // Captures the path data present when first called; path data added later is not picked up
        // by this instance.
        if (pathDataAnimator == null) {
            pathDataAnimator = new PathDataAnimator()
                    .addPathData(getAllPathData())
                    .setShapeGroup(getShapeGroup());
        }

        return pathDataAnimator;
    }

    NavMeshCentroidsAnimator getNavMeshCentroidsAnimator() {
        if (navMeshCentroidsAnimator == null) {
            // Draws a marker for every vertex of the mesh, building the mesh if needed.
            navMeshCentroidsAnimator = new NavMeshCentroidsAnimator()
                    .addVertices(getNavMesh().getVertices())
                    .setShapeGroup(getShapeGroup());
        }

        return navMeshCentroidsAnimator;
    }

    LineGuidedMovementController getLineGuidedMovementController() {
        // Controllers receive this level system so they can reach the grids, the settings and the
        // agent data.
        if (lineGuidedController == null) {
            lineGuidedController = new LineGuidedMovementController(this);
        }

        return lineGuidedController;
    }

    FreeSpaceMovementController getFreeSpaceMovementController() {
        if (freeSpaceController == null) {
            freeSpaceController = new FreeSpaceMovementController(this);
        }

        return freeSpaceController;
    }

    double getMaxAgentSize() {
        return maxAgentSize;
    }

    Collection<Agent> getAgents() {
        return agents;
    }

    /**
     * Full entry of an agent into the level: shape, size tracking, movement controller, level
     * grid, restricted areas and density containers, in that order.
     */
    void addAgent(Agent agent) {
        try {
            // A second add of the same agent returns here and changes nothing.
            if (!agents.add(agent)) {
                return;
            }

            ensureShape(agent);
            updateMaxAgentSize(agent, false);

            // Free-space agents go to the free-space controller; every other navigation type goes
            // to the line-guided one.
            if (TransporterExtension.ext(agent).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
                getFreeSpaceMovementController().onAgentArrived(agent);
            } else {
                getLineGuidedMovementController().onAgentArrived(agent);
            }

            // The agent is placed in the level grid before the restricted area lookup, which
            // searches that grid at the agent's position.
            getLevelGrid().register(agent);
            // register the agent in every restricted area at its position
            getLevelGrid().restrictedAreasAt(agent.getPosition(), agent).forEachRemaining(data -> data.getAreaNode().addAgent(agent));

            registerAgentInContainers(agent);
        } catch (Throwable throwable) {
            // The throwable is first handed to rethrowFleetException; if that returns, it is
            // wrapped with the agent and the level name.
            MaterialHandlingUtils.rethrowFleetException(throwable);
            throw new TransporterFleet.FleetException(throwable, agent,
                    "Error occurred during addition to level: %s", level.getName()
            );
        }
    }

    /**
     * Lighter than addAgent: it does not put the agent in the agent set, a movement controller,
     * restricted areas or the density containers. Only its shape, size and grid entry are tracked.
     */
    void attachAgent(Agent agent) {
        ensureShape(agent);
        updateMaxAgentSize(agent, false);
        getLevelGrid().register(agent);
    }

    /** The bounding box the level's collision and vision checks use is made when the agent joins the level. */
    private static void ensureShape(Agent agent) {
        BoundingShapeDelegate geometry = BoundingShapeDelegate.get(agent);
        if (geometry.getShape() == null) {
            geometry.setShape(new ObbShape());
        }
    }

    /**
     * A processor that is null or does not implement IAgentContainer fails the instanceof test and
     * is skipped.
     */
    void registerAgentInContainers(Agent agent) {
        final IDensityMapProcessor networkController = getNetworkDensityMapController();
        if (networkController instanceof IAgentContainer) {
            ((IAgentContainer) networkController).addAgent(agent);
        }
        final IDensityMapProcessor spaceController = getSpaceDensityMapController();
        if (spaceController instanceof IAgentContainer) {
            ((IAgentContainer) spaceController).addAgent(agent);
        }
    }

    /**
     * Reverses addAgent and uses the same exception handling.
     */
    void removeAgent(Agent agent) {
        try {
            // Runs before the membership check, so density containers are cleared even for an
            // agent that is not in the set.
            removeAgentFromContainers(agent);
            if (!agents.remove(agent)) {
                return;
            }

            // The navigation type picks the controller the agent left, mirroring the choice made
            // in addAgent.
            if (TransporterExtension.ext(agent).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
                getFreeSpaceMovementController().onAgentDeparted(agent);
            }
            else {
                getLineGuidedMovementController().onAgentDeparted(agent);
            }

            getLevelGrid().unregister(agent);
            // Runs after the agent has left the set, so the rescan of remaining agents no longer
            // counts it.
            updateMaxAgentSize(agent, true);

            // Only agents that already carry the extension take part in restricted areas, hence
            // the null check.
            RestrictedAreaExtension agentExtension = RestrictedAreaExtension.tryOf(agent);
            if (agentExtension != null) {
                // The extension's collections are copied before iterating, so callbacks that
                // change them do not disturb the loop.
                new ArrayList<>(agentExtension.getReadyAreaNodes()).forEach(n -> n.notifyCancelReadyToEnter(agent));
                new ArrayList<>(agentExtension.getInsideAreaNodes()).forEach(n -> n.removeAgent(agent));
            }
        } catch (Throwable throwable) {
            MaterialHandlingUtils.rethrowFleetException(throwable);
            throw new TransporterFleet.FleetException(throwable, agent,
                    "Error occurred during removement from level: %s", level.getName()
            );
        }
    }

    /**
     * Counterpart of attachAgent: only the size tracking and the grid entry are undone.
     */
    void unlinkAgent(Agent agent) {
        updateMaxAgentSize(agent, true);
        getLevelGrid().unregister(agent);
    }

    /**
     * Same filtering as registerAgentInContainers, so only IAgentContainer processors are told
     * about the removal.
     */
    void removeAgentFromContainers(Agent agent) {
        final IDensityMapProcessor networkController = getNetworkDensityMapController();
        if (networkController instanceof IAgentContainer) {
            ((IAgentContainer) networkController).removeAgent(agent);
        }
        final IDensityMapProcessor spaceController = getSpaceDensityMapController();
        if (spaceController instanceof IAgentContainer) {
            ((IAgentContainer) spaceController).removeAgent(agent);
        }
    }

    /**
     * Проверить, не пересекается ли данный transporter с чем-нибудь
     * Используется при явном запрете учета коллизий агента
     * @param transporter transporter for warning
     */
    void warnIfIntersecting(TransporterExtension transporter) {
        //Need to be sure that all transporters are in a valid state
        settings.forceTransportersUpdate();

        Agent agent = transporter.getAgent();
        Point center = agent.getXYZ();
        // Half the agent's diagonal. For a 4 m by 3 m agent the diagonal is 5 m, giving 2.5 m.
        double radius = Math.hypot(agent.getLength(AgentConstants.METER), agent.getWidth(AgentConstants.METER)) / 2;
        //Добавим еще один максимальный радиус, чтоб гарантированно захватить все возможные пересечения
        radius += maxAgentSize / 2;
        // Adding half the largest diagonal, for example 5 m when the largest agent is 10 m across,
        // gives 7.5 m, which is then converted to the level's pixels.
        radius = toPixels(radius, AgentConstants.METER);

        Iterator<Agent> iterator = getLevelGrid().findAgentsNear(center, radius);

        IIntersectableShape shape = BoundingShapeDelegate.get(agent).getShape();
        while (iterator.hasNext()) {
            Agent other = iterator.next();
            // The agent is in the grid itself, so it has to be skipped when it is found near its
            // own center.
            if (other == agent) {
                continue;
            }
            if (BoundingShapeDelegate.get(other).getShape().intersects(shape)) {
                String warning = MaterialHandlingMessages.WarningMessage
                        .INTERSECTION_AFTER_IGNORE_COLLISION.getLocalizedText();
                agent.warning(warning, agent);
                // Stops at the first overlap, so at most one warning is raised per call.
                break;
            }
        }
    }

    /**
     * Forces every transporter to update through the settings; the argument is not read.
     */
    void updateTransporters(TransporterExtension fictitious) {
        //force all tranporters to update
        settings.forceTransportersUpdate();
    }

    /**
     * Acts only if the free-space controller already exists; this method never creates it.
     */
    void updateFreeSpace() {
        if (freeSpaceController != null) {
            freeSpaceController.update();
        }
    }

    /**
     * Acts only if the line-guided controller already exists; resetting it does not create one.
     */
    void updateLineGuided() {
        if (lineGuidedController != null) {
            lineGuidedController.reset();
        }
    }

    /*
       Nav search
     */
    public NavMeshVertex findVertex(Level level, double x, double y) {
        // Reference comparison; a query for another level gets null, so a caller can ask each
        // level system in turn.
        if (this.level != level) {
            return null;
        }
        return getNavMeshGrid().findVertex(level, x, y);
    }

    public Collection<NavMeshVertex> findVertices(Level level, double x, double y,
                                                  double width, double height) {
        if (this.level != level) {
            return null;
        }
        return getNavMeshGrid().findVertices(level, x, y, width, height);
    }

   /**
    * Reads the field directly, so the free-space controller must already exist, either from its
    * getter or from a free-space agent arriving.
    */
   void resetFreeSpaceCorridors() {
        freeSpaceController.getCorridorManager().refresh();
    }

    /* DEBUG */
    void setCorridorsVisible(boolean visible) {
        // Also depends on an existing free-space controller; the corridor manager it returns may
        // itself be null.
        FreeSpaceCorridorManager corridorManager = freeSpaceController.getCorridorManager();
        if (visible) {
            getNavMeshAnimator().showCorridors();
            if (corridorManager != null) {
                corridorManager.refresh();
            }
        } else {
            getNavMeshAnimator().hideCorridors();
        }
    }

    /**
     * Debug trace of what the level grid holds around a point; the radius is given in the caller's
     * units and converted to pixels.
     */
    void pingPoint(Point point, double radius, LengthUnits units, boolean printAgentList) {
        Set<Agent> agents = new LinkedHashSet<>();
        Set<Object> constraints = new LinkedHashSet<>();

        Iterator<LevelGridCell> cells = getLevelGrid()
                .getCellsInSpaceRadius(point, toPixels(radius, units));
        // Neighboring cells can share agents and obstacles, so the sets count each one only once.
        while (cells.hasNext()) {
            LevelGridCell cell = cells.next();
            agents.addAll(cell.getAgents());
            constraints.addAll(cell.getObstacles());
        }

        Utilities.traceln("Ping: {level=%s, point=%s, radius=%s %s}",
                level.getName(), point, radius, units);
        Utilities.traceln("- AGENTS: " + agents.size());
        if (printAgentList) {
            agents.forEach(agent -> Utilities.traceln("  - " + agent));
        }
        Utilities.traceln("- OBSTACLES: " + constraints.size());
    }

    /*
       Intersections
     */
    /**
     *  Get all restricted area intersections for the given movement
     *  @param movement the given movement
     *  @return the intersections of the movement with restricted areas
     */
    List<RestrictedAreaMovementIntersection> getRestrictedAreaIntersections(IMovement movement) {
        // Movement types other than plain and path have no restricted area intersections.
        return switch (movement.getType()) {
            case PLAIN -> getPlainIntersections((PlainMovement) movement);
            case PATH -> getPathIntersections((PathMovement) movement);
            default -> Collections.emptyList();
        };
    }

    /**
     * Uses the intersections precomputed in the path data and keeps only those inside the
     * movement's part of the path.
     */
    List<RestrictedAreaMovementIntersection> getPathIntersections(PathMovement movement) {
        if (movement.getLevel() != level) {
            throw new TransporterFleet.FleetException("Incorrect level of the movement %s", movement);
        }
        PathData pathData = getPathData(movement.getPath());
        List<RestrictedAreaMovementIntersection> result = new ArrayList<>(0);

        if (pathData == null) {
            return result;
        }
        List<RestrictedAreaMovementIntersection> intersections =
                pathData.getRestrictedAreaIntersection();
        // Keeps an intersection only when its route location falls within the stretch of path this
        // movement covers.
        for (RestrictedAreaMovementIntersection ra : intersections) {
            if (!movement.contains(ra.getRouteLocation())) {
                continue;
            }
            result.add(ra);
        }
        // Orders the result along the direction of travel. For offsets 2, 5 and 9 m, forward gives
        // 2, 5, 9 and backward gives 9, 5, 2. Any other direction leaves the path data order.
        switch (movement.getDirection()) {
            case FORWARD -> Collections.sort(
                    result,
                    (r1, r2) ->
                            Double.compare(r1.getOffset(AgentConstants.METER), r2.getOffset(AgentConstants.METER))
            );
            case BACKWARD -> Collections.sort(
                    result,
                    (r1, r2) ->
                            Double.compare(r2.getOffset(AgentConstants.METER), r1.getOffset(AgentConstants.METER))
            );
        }
        return result;
    }

    /**
     * Works out the crossings of a straight movement with restricted areas, sharing the results
     * through a cache kept on the settings.
     */
    List<RestrictedAreaMovementIntersection> getPlainIntersections(PlainMovement movement) {
        if (movement.getLevel() != level) {
            throw new TransporterFleet.FleetException("Incorrect level of the movement %s", movement);
        }
        List<RestrictedAreaMovementIntersection> result = new ArrayList<>(0);

        // The cache holds untyped values, so its entry is cast back to a list of intersections.
        List<RestrictedAreaMovementIntersection> cachedIntersections =
                (List<RestrictedAreaMovementIntersection>) settings.plainIntersectionsCache.get(movement);
        if (cachedIntersections != null) {
            for (RestrictedAreaMovementIntersection cached : cachedIntersections) {
                //Rebind cached intersections to this movement
                result.add(new RestrictedAreaMovementIntersection(
                        cached.getRestrictedAreaData(), movement, cached.getOffset(AgentConstants.METER), AgentConstants.METER, cached.getType()
                ));
            }
            return result;
        }
        // Only restricted areas the level grid reports between source and target are tested,
        // instead of every area on the level.
        for (Iterator<RestrictedAreaData> itr = getLevelGrid()
                .restrictedAreasIn(movement.getSource(), movement.getTarget());
             itr.hasNext(); ) {
            RestrictedAreaData ra = itr.next();
            // Each candidate area is intersected with the movement using a tolerance of 0.1 m.
            List<RestrictedAreaMovementIntersection> intersections =
                    LevelSystemUtils.findIntersections(movement, ra, 0.1, AgentConstants.METER);
            result.addAll(intersections);
        }
        // Plain movements run from source to target, so crossings are sorted by ascending offset.
        Collections.sort(
                result,
                (r1, r2) ->
                        Double.compare(r1.getOffset(AgentConstants.METER), r2.getOffset(AgentConstants.METER))
        );

        // The sorted list is stored under the movement, and later lookups rebuild copies of it
        // bound to the calling movement.
        settings.plainIntersectionsCache.put(movement, result);
        return result;
    }

    /*
     * Internal constructions
     */
    private void buildNavMesh() {
        // Warnings are reported on the root agent. The mesh is limited to the level envelope, and
        // portals narrower than 0.4 m, in pixels, are ruled out.
        navMesh = new NavMeshBuilder()
                .setAgentForWarnings(settings.getRootAgent())
                .setEPS(1e-4)
                //Tolerance for triangulation
                .setTriangulationTolerance(settings.triangulationTolerance)
                .setMinimumPortalWidth(toPixels(0.4, AgentConstants.METER))
                .setBounding(levelData.getEnvelope())
                .addConstraints(levelData.getConstraints())
                .build(level);
    }

    private void buildNavMeshGrid() {
        NavMesh navMesh = getNavMesh();

        // Grid cells are 2 m wide, in pixels, and index the mesh vertices for findVertex and
        // findVertices.
        navMeshGrid = new NavMeshGrid(navMesh, toPixels(2, AgentConstants.METER));

        // Corridor and level gate data are set up on the mesh once, when the grid is first built.
        new NavMeshCorridorInitializer(navMesh).initialize();
        new NavMeshLevelGateInitializer(navMesh, getSettings()).initialize();
    }

    private void buildLevelGrid() {
        // Cell size comes from the settings constant in meters; constraints are then added so grid
        // queries can report obstacles.
        levelGrid = new LevelGrid(this, toPixels(MHLSettings.LEVEL_GRID_CELL_SIZE, AgentConstants.METER));
        levelGrid.addConstraints(levelData.getConstraints());
    }

    private void initRestrictedAreaControllers() {
        // Insertion order keeps the sources in the order the level data lists the restricted
        // areas.
        transporterAreaControllers = new LinkedHashMap<>();

        for (RestrictedAreaData restrictedArea : levelData.getAllRestrictedAreaData()) {
            RestrictedAreaSource controller = new RestrictedAreaSource(this, restrictedArea);
            transporterAreaControllers.put(restrictedArea.getAreaNode(), controller);
        }
    }

    // Keeps maxAgentSize as the largest agent diagonal; sizes are compared squared
    void updateMaxAgentSize(Agent agent, boolean removing) {
        // Squared diagonal of the agent, so no square root is taken until the end.
        double agentSize = PointCalculator.square(agent.getLength()) + PointCalculator.square(agent.getWidth());

        double maxAgentSizeSq = PointCalculator.square(maxAgentSize);
        // An agent smaller than the current maximum leaves it unchanged, whether it is arriving or
        // leaving.
        if (agentSize < maxAgentSizeSq) {
            return;
        }

        final double newMaxAgentSizeSq;
        // When an agent of maximal size leaves, the remaining agents are rescanned. The scan stops
        // early if another agent matches the old maximum within 1e-4, and falls to 0 when none
        // remain.
        if (removing) {
            double maxOfOthers = 0;
            for (Agent other : agents) {
                double size = PointCalculator.square(other.getLength()) + PointCalculator.square(other.getWidth());
                if (Math.abs(size - maxAgentSizeSq) < 1e-4) {
                    maxOfOthers = maxAgentSizeSq;
                    break;
                } else if (size > maxOfOthers) {
                    maxOfOthers = size;
                }
            }
            newMaxAgentSizeSq = maxOfOthers;
        } else {
            // Example: with a maximum of 5 from a 3 by 4 agent, adding a 6 by 8 agent gives
            // max(100, 25) = 100, so maxAgentSize becomes 10.
            newMaxAgentSizeSq = Math.max(agentSize, maxAgentSizeSq);
        }
        maxAgentSize = Math.sqrt(newMaxAgentSizeSq);
    }

    /*
     * Utility-functions
     */
    double toPixels(double units, LengthUnits from) {
        // Conversion uses the space of this level, so the same length in meters may give different
        // pixel values on different levels.
        return level.getSpace().toPixels(units, from);
    }

    /**
     * Every animator built here draws into this one shape group of the level's space.
     */
    ShapeGroup getShapeGroup() {
        return AnimatorShapeGroups.getShapeGroup(level.getSpace());
    }
}
