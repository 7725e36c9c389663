/*
 * Runs the library's shared setup and holds its shared services. On startup it copies the list of
 * registered blocks, walks every level's networks to build a conveyor system for each conveyor
 * network that has none and to attach node and path descriptors on the other networks, then builds
 * each block but itself and switches to auto-build. Most other members are lazy getters that make
 * a service on first call and return the same one afterwards. Controllers of lifts, robots, cranes
 * and transporter networks are kept in maps keyed by markup and made in the order
 * createAsEmbedded, startAsEmbedded, then build. Transporter movement is updated by an event that
 * reschedules itself while any level holds a transporter, and parallel updates run on a thread
 * pool that onDestroy() shuts down.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.JibCrane;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.markup.Robot;

import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.libraries.modules.level_system.PathData;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;
import com.miremex.libraries.modules.navigation_mesh.INavMeshVertexFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPathFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import com.miremex.engine.AreaUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.libraries.modules.core.DensityMapSystem;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings block of a model that uses the library: one per model, made by the first block that
 * starts (or placed by the model) and registered with the startup configuration. It holds what
 * the blocks share: the event executor, the level systems, the transporter control, and the
 * conveyor systems (one per conveyor network of the model's levels) with their controllers. When it
 * starts it builds the conveyor systems and then every block registered so far.
 */
public class MHLSettings extends MHLBlock_xjal implements INavMeshVertexFinder {
	private static final long serialVersionUID = 1L;

	/** Conveyed items are drawn at their own position (true) or midway between their ends on the conveyors (false). */
	static final boolean CONVEYOR_ANIMATION_BY_CENTER = false;

	/**
	 * Made on first call to getEventExecutor(), so every block that asks shares one executor.
	 */
	@MireMexCustomSerialization
	private transient EventExecutor eventExecutor;
	/**
	 * Insertion order is kept, so updates visit the levels in the order their systems were first
	 * asked for.
	 */
	@MireMexCustomSerialization
	private transient Map<Level, LevelSystem> levelSystems = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private transient TransporterControl<?> transporterControl;
	/**
	 * One system per conveyor network; systemOf() searches it by network identity.
	 */
	@MireMexCustomSerialization
	private transient List<ConveyorSystem_xjal> conveyorSystems = new ArrayList<>();
	@MireMexCustomSerialization
	private transient ConveyorRouter router = new ConveyorRouter();

	public MHLSettings(Engine engine, Agent owner, AgentList<? extends MHLSettings> population) {
		super(engine, owner, population);
		// Runs for every settings object made, before its startup.
		ExtensionRegistry.registerAll();
	}

	@Override
	public void onStartup() {
		// the blocks so far; the conveyor systems made now build their own controllers
		List<MHLBlock_xjal> blocks = new ArrayList<>(getStartupConf().getBlocks());
		// A model without levels skips straight to building the blocks.
		Level[] levels = getRootAgent().getLevels();
		if (levels != null) {
			for (Level level : levels) {
				for (Network network : level.getNetworks()) {
					// A conveyor network already given a system, for instance through activate(),
					// is skipped; non-conveyor networks get a node and path descriptor for every
					// element.
					if (network instanceof ConveyorNetwork && systemOf((ConveyorNetwork) network) == null) {
						buildConveyorSystem((ConveyorNetwork) network);
					} else if (!(network instanceof ConveyorNetwork)) {
						network.nodes().forEach(this::describe);
						network.paths().forEach(this::describe);
					}
				}
			}
		}
		for (MHLBlock_xjal block : blocks) {
			// The settings are not built again if they appear among the blocks.
			if (block != this) {
				block.build();
			}
		}
		// Set after the registered blocks are built; blocks that start from now on build
		// themselves.
		autoBuild = true;
	}

	/** Makes the conveyor system of {@code network} and the controllers of its elements. */
	private void buildConveyorSystem(ConveyorNetwork network) {
		// Transition descriptors are attached before the system is made and built, so they already
		// exist when its build runs.
		network.nodes().forEach(node -> describeTransitions((ConveyorNode<?>) node));
		ConveyorSystem_xjal system = new ConveyorSystem_xjal(getEngine(), this, null);
		system.network = network;
		system.createAsEmbedded();
		system.startAsEmbedded();
		// Added to the list before build(), so a lookup through systemOf() during the build
		// already finds this system.
		conveyorSystems.add(system);
		system.build();
	}

	/**
	 * Gives each transition path of {@code node} (a turntable's, transfer table's or turn
	 * station's) a descriptor of its own: that of the conveyor it joins, at the turntable's speed on
	 * a turntable.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void describeTransitions(ConveyorNode<?> node) {
		List<ConveyorPath> conveyors = new ArrayList<>(node.getIncomingPaths());
		conveyors.addAll(node.getOutgoingPaths());
		for (ConveyorPath conveyor : conveyors) {
			ConveyorPath transition = node.getTransition(conveyor);
			// Missing transitions are skipped, and so are transitions already described, so a
			// conveyor met both as incoming and as outgoing, or a second pass, changes nothing.
			if (transition == null || transition.getLibraryDescriptor() != null) {
				continue;
			}
			boolean turntable = node instanceof ConveyorTurntable;
			// On a turntable the turntable's speed is both the maximum and the initial speed;
			// elsewhere the conveyor's maximum and initial speeds are copied, and acceleration,
			// deceleration, cell size, gap and priority always come from the conveyor.
			double speed = turntable ? ((ConveyorTurntable<?>) node).getLibraryDescriptor().getSpeed(MPS) : conveyor.getMaxSpeed(MPS);
			ConveyorPathDescriptor<Agent> descriptor = new ConveyorPathDescriptor<>(conveyor.getType(), speed,
					turntable ? speed : conveyor.getInitialSpeed(MPS), conveyor.getAcceleration(MPS_SQ), conveyor.getDeceleration(MPS_SQ),
					conveyor.getCellSize(METER), conveyor.getGap(METER), conveyor.isMaximumPriority());
			descriptor.setMarkup(transition);
			transition.setLibraryDescriptor(descriptor);
		}
	}

	/**
	 * Makes the controllers of a markup element's network (or the controller of a crane) now, for a
	 * library descriptor that is used before the settings started (its controller is then attached
	 * to it).
	 */
	void activate(AbstractMarkup markup) {
		if (markup instanceof Crane) {
			// Cranes have no conveyor network; asking for the controller makes and builds it on
			// first use.
			getController((Crane<?>) markup);
			return;
		}
		ConveyorNetwork network;
		if (markup instanceof ConveyorPath) {
			network = ((ConveyorPath<?>) markup).getNetwork();
		} else if (markup instanceof ConveyorNode) {
			network = ((ConveyorNode<?>) markup).getNetwork();
		} else if (markup instanceof ConveyorStation) {
			network = ((ConveyorStation<?>) markup).getConveyor().getNetwork();
		} else {
			// Any markup that is not a crane and has no conveyor network fails with the
			// unsupported-element message.
			throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText(markup.getClass().getSimpleName()));
		}
		// Each network gets at most one system, however many of its elements are activated.
		if (systemOf(network) == null) {
			buildConveyorSystem(network);
		}
	}

	/** The executor all of the model's library events run on. */
	EventExecutor getEventExecutor() {
		if (eventExecutor == null) {
			eventExecutor = new EventExecutor(this);
		}
		return eventExecutor;
	}

	/** The level system of {@code level}, made on first use. */
	LevelSystem getLevelSystem(Level level) {
		LevelSystem system = levelSystems.get(level);
		if (system == null) {
			system = new LevelSystem(this, level);
			levelSystems.put(level, system);
			// The system is stored before initialize() runs, so a call for the same level made
			// during it returns this object instead of making a second one.
			system.initialize();
		}
		return system;
	}

	void registerControl(TransporterControl<?> control) {
		// A later registration replaces the earlier control.
		this.transporterControl = control;
	}

	/** The transporter control of the model; one with the default settings if the model has none. */
	@SuppressWarnings("unchecked")
	TransporterControl<Agent> getTransporterControl() {
		if (transporterControl == null) {
			TransporterControl<Agent> control = new TransporterControl<>(getEngine(), this, null);
			// The default control is given its default parameters, embedded and built; the value
			// returned is whatever transporterControl holds afterwards.
			control.setParametersToDefaultValues();
			control.createAsEmbedded();
			control.startAsEmbedded();
			control.build();
		}
		return (TransporterControl<Agent>) transporterControl;
	}

	ConveyorRouter getRouter() {
		return router;
	}

	private ConveyorSystem_xjal systemOf(ConveyorNetwork network) {
		// Linear search by network identity; null when the network has no system yet.
		for (ConveyorSystem_xjal system : conveyorSystems) {
			if (system.network == network) {
				return system;
			}
		}
		return null;
	}

	private ConveyorSystem_xjal systemOf(ConveyorPath<?> path) {
		return systemOf(path.getNetwork());
	}

	ConveyorPathController_xjal getPathController(ConveyorPath<?> path) {
		ConveyorSystem_xjal system = systemOf(path);
		// This and the following lookups return null when the element's network has no conveyor
		// system, rather than making one.
		return system == null ? null : system.getPathController(path);
	}

	ConveyorSimpleStation_xjal getSimpleStationController(ConveyorSimpleStation<?> station) {
		ConveyorSystem_xjal system = systemOf(station.getConveyor());
		return system == null ? null : system.getSimpleStationController(station);
	}

	ConveyorPositionController_xjal getPositionController(PositionOnConveyor<?> position) {
		ConveyorSystem_xjal system = systemOf(position.getConveyor());
		return system == null ? null : system.getPositionController(position);
	}

	ConveyorTurntableController_xjal getTurntableController(ConveyorTurntable<?> turntable) {
		ConveyorSystem_xjal system = systemOf(turntable.getNetwork());
		return system == null ? null : system.getTurntableController(turntable);
	}

	ConveyorTurnStationController_xjal getTurnStationController(ConveyorTurnStation<?> station) {
		ConveyorSystem_xjal system = systemOf(station.getNetwork());
		return system == null ? null : system.getTurnStationController(station);
	}

	ConveyorTransferTableController_xjal getTransferTableController(ConveyorTransferTable<?> table) {
		ConveyorSystem_xjal system = systemOf(table.getNetwork());
		return system == null ? null : system.getTransferTableController(table);
	}

	/**
	 * Keyed by the main landing, so every landing of one shaft maps to the same controller.
	 */
	@MireMexCustomSerialization
	private transient Map<Lift<?>, LiftController_xjal<?>> liftControllers = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private transient Map<Robot<?>, RobotController_xjal> robotControllers = new LinkedHashMap<>();

	/** The controller of the lift shaft that {@code lift} is a landing of, made and built on first use. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	LiftController_xjal liftController(Lift<?> lift) {
		// Two landings of one lift share a main landing and therefore one controller, built only
		// the first time.
		return liftControllers.computeIfAbsent(lift.getMainLanding(), main -> {
			LiftController_xjal controller = new LiftController_xjal(getEngine(), this, null);
			controller.markup = main;
			controller.createAsEmbedded();
			controller.startAsEmbedded();
			controller.build();
			return controller;
		});
	}

	/** The controller of {@code robot}, made and built on first use. */
	RobotController_xjal getController(Robot<?> robot) {
		return robotControllers.computeIfAbsent(robot, r -> {
			RobotController_xjal controller = new RobotController_xjal(getEngine(), this, null);
			controller.markup = r;
			controller.createAsEmbedded();
			controller.startAsEmbedded();
			controller.build();
			return controller;
		});
	}
	/**
	 * Keyed by stacker crane system, overhead crane or jib crane markup, so a crane's parts share
	 * one controller.
	 */
	@MireMexCustomSerialization
	private transient Map<Object, ICraneController> craneControllers = new LinkedHashMap<>();

	/** The rack system's controller of {@code storage}. */
	StorageController storageController(Storage<?> storage) {
		return RackModuleHelper.getHelper(this).getStorageController(storage);
	}

	/**
	 * The controller of {@code crane}, made and built on first use: a stacker crane's is its system's,
	 * an overhead crane bridge's is its crane's (one for all its bridges).
	 */
	ICraneController getController(Crane<?> crane) {
		// A single stacker crane is served by the controller of its whole system.
		if (crane instanceof StackerCrane) {
			return controllerOf(((StackerCrane<?>) crane).getStackerCraneSystem());
		}
		if (crane instanceof StackerCraneSystem) {
			return controllerOf((StackerCraneSystem<?>) crane);
		}
		if (crane instanceof OverheadCraneBridge || crane instanceof OverheadCrane) {
			// A bridge is resolved to its overhead crane, so all bridges of one crane and the
			// crane itself map to one multi-bridge controller.
			OverheadCrane<?> overheadCrane = crane instanceof OverheadCrane ? (OverheadCrane<?>) crane
					: ((OverheadCraneBridge<?>) crane).getOverheadCrane();
			return craneControllers.computeIfAbsent(overheadCrane, c -> {
				OverheadCraneMultiController_xjal controller = new OverheadCraneMultiController_xjal(getEngine(), this, null);
				controller.markup = overheadCrane;
				startCraneController(controller);
				return controller;
			});
		}
		// Any other crane is treated as a jib crane; its markup is cast to JibCrane.
		return craneControllers.computeIfAbsent(crane, c -> {
			JibCraneController_xjal controller = new JibCraneController_xjal(getEngine(), this, null);
			controller.markup = (JibCrane<?>) crane;
			startCraneController(controller);
			return controller;
		});
	}

	/** The controller of the stacker cranes of {@code system}, made and built on first use. */
	StackerCraneSystemController_xjal controllerOf(StackerCraneSystem<?> system) {
		return (StackerCraneSystemController_xjal) craneControllers.computeIfAbsent(system, s -> {
			StackerCraneSystemController_xjal controller = new StackerCraneSystemController_xjal(getEngine(), this, null);
			controller.markup = system;
			startCraneController(controller);
			return controller;
		});
	}

	private void startCraneController(MHLBlock_xjal controller) {
		// The controller is embedded and started before build() runs; build() is called through
		// the ICraneController interface.
		controller.createAsEmbedded();
		controller.startAsEmbedded();
		((ICraneController) controller).build();
	}

	// ---- Transporters: fleets, their routes, movement and traffic ----

	/**
	 * Path-guided transporters move with the line-guided movement and its traffic manager (true),
	 * or through the transporter network systems' path and node controllers (false).
	 */
	static final boolean ENABLE_FREE_SPACE_FOR_LINE_GUIDED = true;
	/** Line-guided transporters take their routes' paths and restricted areas through the traffic manager. */
	static final boolean LINE_GUIDED_TRAFFIC_CONTROL = true;
	/** A node holding more transporters than this counts as congested. */
	static final int LINE_GUIDED_PROCESSOR_MAX_AGENTS_IN_NODE = 1;
	/** The engine pauses when two path-guided transporters collide (for looking at the collision). */
	static final boolean COLLISION_DETECTION_PAUSE = false;
	/** Line-guided transporters look ahead along their route by a group of circles (true) or by a box in front of them. */
	static final boolean LINE_GUIDED_ADAPTIVE_VISION = true;
	/** Free-space transporters look at the agents round them when they choose their speed. */
	static final boolean FREE_SPACE_VISION = true;
	/** Cell size of the level grids, in meters. */
	static final double LEVEL_GRID_CELL_SIZE = 2;
	/** Distance within which a free-space transporter counts as touching its target or another agent, in meters. */
	static final double FREE_SPACE_TOUCH_TOLERANCE = 0.01;

	/** How many transporters deep a chain of line-guided transporters waiting for each other is followed to find a deadlock. */
	static final int LINE_GUIDED_DEADLOCK_CHECK_DEPTH = 10;
	/** Distance within which a free-space transporter counts as at a level gate, in meters. */
	static final double FREE_SPACE_GATE_TOUCH_TOLERANCE = 0.1;
	/** Time a free-space transporter stands still before its route is pulled straight again, in seconds. */
	static final double FREE_SPACE_STRING_PULL_TIMEOUT = 1;
	/** Time a free-space transporter makes no headway before its route is found again, in seconds. */
	static final double FREE_SPACE_ROUTE_RECALCULATION_TIMEOUT = 5;
	/** Time free-space transporters stand blocked by each other in a restricted area before it counts as a deadlock, in seconds. */
	static final double FREE_SPACE_AREA_DEADLOCK_DETECTION_TIMEOUT = 10;
	/** Time between two updates of the transporters' movement, in seconds. */
	static final double TRANSPORTER_UPDATE_TIMESTEP = 0.1;
	/** Fewest line-guided or free-space transporters a thread of a parallel update takes. */
	static final int LINE_GUIDED_MIN_AGENTS_FOR_THREAD = 10;
	static final int FREE_SPACE_MIN_AGENTS_FOR_THREAD = 10;

	/** Threads that update the movement of a level's transporters at once (1: the engine's thread only). */
	public int threadCount = 1;
	/** Tolerance of the triangulation of the levels' navigation meshes, in pixels. */
	double triangulationTolerance = 1e-3;
	/** Where straight movements cross the levels' restricted areas, kept once found. */
	@MireMexCustomSerialization
	transient Map<IMovement, List<RestrictedAreaMovementIntersection>> plainIntersectionsCache = new java.util.WeakHashMap<>();

	@MireMexCustomSerialization
	private transient TransporterDensityMapFactory densityMapFactory;
	@MireMexCustomSerialization
	private transient DensityMapSystem densityMapSystem;
	@MireMexCustomSerialization
	private transient ExecutorService threadPool;
	@MireMexCustomSerialization
	private transient TransporterUpdate transporterUpdate;
	@MireMexCustomSerialization
	private transient TransporterTrafficControl trafficControl;
	@MireMexCustomSerialization
	private transient LineGuidedTrafficManager trafficManager;
	@MireMexCustomSerialization
	private transient RestrictedAreaRouteFinder routeFinder;
	@MireMexCustomSerialization
	private transient TransporterHomeRegistry homeRegistry;
	@MireMexCustomSerialization
	private transient NavMeshPathFinder freeSpacePathFinder;
	/** Blocks that start after the settings started build themselves. */
	private boolean autoBuild;

	/** Collisions of path-guided transporters on the paths and nodes: checked and resolved here. */
	TransporterTrafficControl getTrafficControl() {
		// Made on first call, like the other service getters below; all later calls return the
		// same object.
		if (trafficControl == null) {
			trafficControl = new TransporterTrafficControl(this);
		}
		return trafficControl;
	}

	/** Routes, restricted areas and collisions of line-guided transporters. */
	LineGuidedTrafficManager getTrafficManager() {
		if (trafficManager == null) {
			trafficManager = new LineGuidedTrafficManager(this);
		}
		return trafficManager;
	}

	@MireMexCustomSerialization
	private transient FreeSpaceAreaManager areaManager;

	/** The restricted areas on the free-space transporters' routes: their entries and releases. */
	FreeSpaceAreaManager getAreaManager() {
		if (areaManager == null) {
			areaManager = new FreeSpaceAreaManager(this);
		}
		return areaManager;
	}

	/** Routes of path-guided transporters over the networks, round closed restricted areas where it can. */
	RestrictedAreaRouteFinder getRouteFinder() {
		if (routeFinder == null) {
			routeFinder = new RestrictedAreaRouteFinder(this, false);
		}
		return routeFinder;
	}

	/** The home places of the fleets' transporters on their home nodes. */
	TransporterHomeRegistry getHomeRegistry() {
		if (homeRegistry == null) {
			homeRegistry = new TransporterHomeRegistry();
		}
		return homeRegistry;
	}

	/** True once the settings started: blocks that start later build themselves. */
	boolean isAutoBuild() {
		return autoBuild;
	}

	/** The navigation mesh vertex at (x, y) of {@code level}, for routes in free space across levels. */
	@Override
	public NavMeshVertex findVertex(Level level, double x, double y) {
		// A null level gives null without making a level system; otherwise the first query for a
		// level makes and initializes its system.
		return level == null ? null : getLevelSystem(level).findVertex(level, x, y);
	}

	/**
	 * The route of a free-space transporter from {@code source} to {@code target} over the levels'
	 * navigation meshes, keeping its clearance from obstacles; with {@code considerAreas}, entering
	 * a restricted area the agent may not enter now costs more, so the route goes round it where
	 * it can. Null if there is none.
	 */
	RouteLink findRoute(Agent agent, LocationXYZ source, LocationXYZ target, boolean considerAreas) {
		// One path finder serves every free-space route query.
		if (freeSpacePathFinder == null) {
			freeSpacePathFinder = new NavMeshPathFinder();
		}
		IRouteLocation from = ILocation.convert(source);
		IRouteLocation to = ILocation.convert(target);
		// With areas considered, the search provider weighs restricted areas for this agent;
		// otherwise it keeps only the agent's clearance.
		RouteData route = freeSpacePathFinder.find(considerAreas
				? new FreeSpaceTransporterAStarProviderConsideringAreas(agent, from, to)
				: new ClearanceAStarProvider(agent, from, to), this, from, to);
		return route == null ? null : new RouteLink(source, target, route);
	}

	/** The route of a free-space transporter from {@code source} to the point of a conveyor offset, as {@link #findRoute}. */
	RouteLink findRoute(Agent agent, LocationXYZ source, LocationConveyorOffset target, boolean considerAreas) {
		// The conveyor offset is turned into a point on its level for the search, and the returned
		// route keeps the offset as its target.
		RouteLink route = findRoute(agent, source, new LocationXYZ(target.getLevel(), ILocation.getXYZ(target)), considerAreas);
		return route == null ? null : new RouteLink(source, target, route.getRouteData());
	}

	/** The data of the route {@link #findRoute} finds (restricted areas considered), or null. */
	RouteData findRouteData(Agent agent, LocationXYZ source, LocationXYZ target) {
		RouteLink route = findRoute(agent, source, target, true);
		return route == null ? null : route.getRouteData();
	}

	/** Where {@code movement} enters and leaves the restricted areas of its level. */
	List<RestrictedAreaMovementIntersection> getMovementIntersections(IMovement movement) {
		return getLevelSystem(movement.getLevel()).getRestrictedAreaIntersections(movement);
	}

	/** The library's descriptor of {@code node} (the transporters in it), attached to the node on first use. */
	@SuppressWarnings("unchecked")
	NodeDescriptor<Agent> describe(Node node) {
		if (node.getMaterialLibraryDescriptor() == null) {
			node.setMaterialLibraryDescriptor(new NodeDescriptor<Agent>(getEngine(), this, null));
		}
		return (NodeDescriptor<Agent>) node.getMaterialLibraryDescriptor();
	}

	/** The library's descriptor of {@code path} (the transporters on it), attached to the path on first use. */
	@SuppressWarnings("unchecked")
	PathDescriptor<Agent> describe(Path path) {
		if (path.getMaterialLibraryDescriptor() == null) {
			path.setMaterialLibraryDescriptor(new PathDescriptor<Agent>(getEngine(), this, null));
		}
		return (PathDescriptor<Agent>) path.getMaterialLibraryDescriptor();
	}

	/** Time between two updates of the transporters' movement. */
	double freeSpaceUpdateTimestep(TimeUnits units) {
		// The fixed step in seconds, converted: 0.1 s is 100 ms.
		return TimeUnits.SECOND.convertTo(TRANSPORTER_UPDATE_TIMESTEP, units);
	}

	/** Brings the movement of every level's line-guided and free-space transporters up to now. */
	void forceTransportersUpdate() {
		// A copy of the level systems is iterated, so a level system made during an update does
		// not disturb the loop.
		for (LevelSystem system : new ArrayList<>(levelSystems.values())) {
			system.updateLineGuided();
			system.updateFreeSpace();
		}
	}

	/**
	 * Starts the periodic update of the transporters' movement (on the event executor), if it
	 * does not run yet; it stops when no level holds a transporter.
	 */
	void startTransporterUpdates() {
		// At most one update chain runs; a call while one runs does nothing.
		if (transporterUpdate == null) {
			transporterUpdate = new TransporterUpdate();
			getEventExecutor().scheduleEvent(0, transporterUpdate);
		}
	}

	/**
	 * Each run updates all levels and schedules the next run one time step later, but only while
	 * some level still holds an agent.
	 */
	private class TransporterUpdate extends EventExecutor.Event {
		private static final long serialVersionUID = 1L;

		@Override
		void run() {
			forceTransportersUpdate();
			if (levelSystems.values().stream().anyMatch(system -> !system.getAgents().isEmpty())) {
				getEventExecutor().scheduleEvent(TRANSPORTER_UPDATE_TIMESTEP, this);
			} else {
				// With no agents left the chain ends, and the next startTransporterUpdates()
				// starts a new one.
				transporterUpdate = null;
			}
		}
	}

	boolean isParallelEnabled() {
		return threadCount > 1;
	}

	int getThreadCount() {
		// threadCount of 0 or less still counts as one thread here, though parallel work is
		// enabled only above 1.
		return Math.max(1, threadCount);
	}

	/** Runs the tasks {@code busy} keeps on the settings' threads and waits until all are done. */
	<E> void runParallel(Object caller, List<ParallelTask<E>> tasks, Predicate<ParallelTask<E>> busy) {
		if (threadPool == null) {
			// The pool's size is fixed when it is first made; a later change of threadCount takes
			// effect only after onDestroy() drops the pool.
			threadPool = new ExceptionRethrowingExecutor(getThreadCount());
		}
		List<ParallelTask<E>> running = new ArrayList<>();
		// Only tasks that pass `busy` are submitted.
		tasks.stream().filter(busy).forEach(running::add);
		try {
			// invokeAll() waits for every task; get() then rethrows the first failure in list
			// order.
			for (Future<Object> done : threadPool.invokeAll(running)) {
				done.get();
			}
		} catch (InterruptedException e) {
			// The interrupt flag is set again before the wrapped exception is thrown.
			Thread.currentThread().interrupt();
			throw new TransporterFleet.FleetException(e, "Update of %s interrupted", caller);
		} catch (ExecutionException e) {
			// The cause is offered to rethrowFleetException() first; if that returns, it is
			// wrapped in a new FleetException naming the caller.
			MaterialHandlingUtils.rethrowFleetException(e.getCause());
			throw new TransporterFleet.FleetException(e.getCause(), "Update of %s failed", caller);
		}
	}

	@Override
	public void onDestroy() {
		if (threadPool != null) {
			threadPool.shutdown();
			// Cleared so a later runParallel() makes a fresh pool.
			threadPool = null;
		}
		super.onDestroy();
	}

	/** Where the levels' transporter density maps lie, and how they are made. */
	TransporterDensityMapFactory getDensityMapFactory() {
		if (densityMapFactory == null) {
			densityMapFactory = new TransporterDensityMapFactory();
		}
		return densityMapFactory;
	}

	/** The density maps of the levels' transporters. */
	DensityMapSystem getDensityMapSystem() {
		if (densityMapSystem == null) {
			// Density is kept per square meter.
			densityMapSystem = new DensityMapSystem(getDensityMapFactory(), AreaUnits.SQ_METER);
		}
		return densityMapSystem;
	}

	/** What keeps the transporters of the restricted area {@code area}. */
	RestrictedAreaSource getRestrictedAreaSource(AreaNode<?> area) {
		return getLevelSystem(area.getLevel()).getRestrictedAreaSource(area);
	}

	@MireMexCustomSerialization
	private transient Map<Network, TransporterNetworkSystem_xjal> networkSystems = new LinkedHashMap<>();

	/** The controllers of the paths and nodes of {@code network} for path-guided transporters, made on first use. */
	TransporterNetworkSystem_xjal controllerOf(Network network) {
		// A network system is made and started on first use but, unlike the other controllers
		// here, not built.
		return networkSystems.computeIfAbsent(network, n -> {
			TransporterNetworkSystem_xjal system = new TransporterNetworkSystem_xjal(getEngine(), this, null);
			system.network = n;
			system.createAsEmbedded();
			system.startAsEmbedded();
			return system;
		});
	}

	/** The controller that takes path-guided transporters across {@code node}. */
	TransporterNodeController_xjal<Agent> nodeController(Node node) {
		return controllerOf(node.getNetwork()).forNode(node);
	}

	/** Who lets path-guided transporters into {@code node}: asked again by {@code recalculate()}. */
	TransporterNodeController_xjal<Agent> getNodeAccess(Node node) {
		// Gives the same controller as nodeController().
		return nodeController(node);
	}

	/** Who lets path-guided transporters onto {@code path}: asked again by {@code recalculate()}. */
	TransporterPathController_xjal<Agent> getPathAccess(Path path) {
		return controllerOf(path.getNetwork()).forPath(path);
	}

	/** The level data of {@code path} (its restricted area crossings). */
	PathData getPathData(Path path) {
		return getLevelSystem(path.getLevel()).getPathData(path);
	}
}
