/*
 * Holds the per-level navigation state for pedestrians. It loads the level's LevelData once and
 * eagerly builds the density map, the restricted-area states and the area-node data. The
 * navigation mesh, its graph, the lookup grid, the constraint index, the density field and their
 * animators are built lazily on first request, in a fixed chain: the grid needs the mesh, and the
 * density field needs the constraint index's envelope. The agents set is the shared state. Agents
 * added before the index or field exist are copied in when those are built, and agents added later
 * are pushed into whichever already exist.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapType;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.JTSUtils;
import com.miremex.libraries.modules.core.SpaceGridAnimator;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.level_system.ConstraintAnimator;
import com.miremex.libraries.modules.level_system.LevelData;
import com.miremex.libraries.modules.level_system.LevelDataStorage;
import com.miremex.libraries.modules.level_system.LevelSystemUtils;
import com.miremex.libraries.modules.level_system.PathData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.navigation_mesh.INavMeshVertexFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMesh;
import com.miremex.libraries.modules.navigation_mesh.NavMeshAnimator;
import com.miremex.libraries.modules.navigation_mesh.NavMeshBuilder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshCentroidsAnimator;
import com.miremex.libraries.modules.navigation_mesh.NavMeshCorridorInitializer;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraph;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphAnimator;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphBuilder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGrid;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;

class LevelNavigation implements INavMeshVertexFinder, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Clearance in meters. It is converted to pixels for the constraint index and the density
	 * field, and four times it (2 m) is passed to the nav mesh grid.
	 */
	private final double defaultClearance = 0.5;
	/**
	 * Narrowest portal width, in meters, handed to the mesh builder; it is converted to pixels
	 * before use.
	 */
	private final double minPortalWidth = 0.4;

	private final PedSettings settings;
	private final Level level;
	private final LevelData levelData;

	/**
	 * Built together with navMeshGraph by buildNavMesh. It stays null until the mesh, the graph,
	 * the grid or one of their animators is first requested.
	 */
	private NavMesh navMesh;
	private NavMeshGraph navMeshGraph;
	private NavMeshGrid navMeshGrid;
	private ConstraintIndex spatialIndex;
	private DensityField densityField;
	private PedestrianDensityMap pedestrianDensityMap;
	private Map<AreaNode<?>, RestrictedAreaState> restrictedAreas;
	private Map<AreaNode<?>, AreaNodeData> areaData;

	private ConstraintAnimator constraintAnimator;
	private NavMeshAnimator navMeshAnimator;
	private NavMeshCentroidsAnimator navMeshCentroidsAnimator;
	private IndexAnimator indexAnimator;
	private SpaceGridAnimator spaceGridAnimator;
	private AreaNodeDataList areaList;
	private NavMeshGraphAnimator navMeshGraphAnimator;

	/**
	 * Insertion-ordered set of the agents on this level. The lazily built index and field are
	 * filled from it, so it must hold every agent even before those structures exist.
	 */
	private Set<Agent> agents = new LinkedHashSet<Agent>();

	/**
	 * Looks up the level's LevelData in the storage of the level's space, then runs init, so the
	 * eager structures exist as soon as the object does.
	 */
	LevelNavigation(PedSettings settings, Level level) {
		this.settings = settings;
		this.level = level;
		this.levelData = LevelDataStorage.get(level.getSpace()).getLevelData(level);
		init();
	}

	/**
	 * buildAreaNodeData must run before getAreaList or applyAreaRestrictions, which read areaData.
	 * buildRestrictedAreas must run before hasRestrictedAreas or getRestrictedArea.
	 */
	LevelNavigation init() {
		getShapeGroup();
		buildDensityMap();
		buildRestrictedAreas();
		buildAreaNodeData();
		return this;
	}

	PedSettings getSettings() {
		return settings;
	}

	Level getLevel() {
		return level;
	}

	Envelope getEnvelope2() {
		return levelData.getEnvelope();
	}

	List<Constraint> getConstraints() {
		return levelData.getConstraints();
	}

	PathData getPathData(IPath<?> path) {
		return levelData.getPathData(path);
	}

	RestrictedAreaData getRestrictedAreaData(AreaNode<?> areaNode) {
		return levelData.getRestrictedAreaData(areaNode);
	}

	/**
	 * Mesh and graph are built in one step, and either getter triggers both, so they always come
	 * from the same build.
	 */
	NavMesh getNavMesh() {
		if (navMesh == null) {
			buildNavMesh();
		}
		return navMesh;
	}

	NavMeshGraph getNavMeshGraph() {
		if (navMeshGraph == null) {
			buildNavMesh();
		}
		return navMeshGraph;
	}

	/**
	 * Building the grid also builds the mesh if needed and initializes corridors on it.
	 */
	NavMeshGrid getNavMeshGrid() {
		if (navMeshGrid == null) {
			buildNavMeshGrid();
		}
		return navMeshGrid;
	}

	ConstraintIndex getSpatialIndex() {
		if (spatialIndex == null) {
			buildSpatialIndex();
		}
		return spatialIndex;
	}

	DensityField getDensityField() {
		if (densityField == null) {
			buildDensityField();
		}
		return densityField;
	}

	ShapeGroup getShapeGroup() {
		return AnimatorShapeGroups.getShapeGroup(level.getSpace());
	}

	ConstraintAnimator getConstraintAnimator() {
		if (constraintAnimator == null) {
			constraintAnimator = new ConstraintAnimator().addConstraints(levelData.getConstraints()).setShapeGroup(getShapeGroup());
		}
		return constraintAnimator;
	}

	NavMeshAnimator getNavMeshAnimator() {
		if (navMeshAnimator == null) {
			navMeshAnimator = new NavMeshAnimator(getNavMesh());
		}
		return navMeshAnimator;
	}

	NavMeshGraphAnimator getNavMeshGraphAnimator() {
		if (navMeshGraphAnimator == null) {
			navMeshGraphAnimator = new NavMeshGraphAnimator(getNavMeshGraph());
		}
		return navMeshGraphAnimator;
	}

	NavMeshCentroidsAnimator getNavMeshCentroidsAnimator() {
		if (navMeshCentroidsAnimator == null) {
			navMeshCentroidsAnimator = new NavMeshCentroidsAnimator().addVertices(getNavMesh().getVertices()).setShapeGroup(getShapeGroup());
		}
		return navMeshCentroidsAnimator;
	}

	IndexAnimator getIndexAnimator() {
		if (indexAnimator == null) {
			indexAnimator = new IndexAnimator(getSpatialIndex());
		}
		return indexAnimator;
	}

	SpaceGridAnimator getSpaceGridAnimator() {
		if (spaceGridAnimator == null) {
			spaceGridAnimator = new SpaceGridAnimator((AbstractSpaceGrid) getNavMeshGrid()).setShapeGroup(getShapeGroup());
		}
		return spaceGridAnimator;
	}

	/**
	 * Turns areaData into list items once, in the map's insertion order; every later call returns
	 * the same cached list.
	 */
	AreaNodeDataList getAreaList() {
		if (areaList == null) {
			List list = new LinkedList<>();
			for (AreaNodeData nodeData : areaData.values()) {
				list.add(nodeData.toListItem());
			}
			areaList = new AreaNodeDataList(list);
		}
		return areaList;
	}

	/**
	 * Answers only for this level: a lookup for any other Level returns null, so a caller holding
	 * several instances can ask each one in turn. The first lookup forces the grid, and with it
	 * the mesh, to be built.
	 */
	public NavMeshVertex findVertex(Level level, double x, double y) {
		if (this.level != level)
			return null;
		return getNavMeshGrid().findVertex(level, x, y);
	}

	Collection<Agent> getAgents() {
		return agents;
	}

	/**
	 * A duplicate add returns at once, so the index, the field and the registry never receive the
	 * agent twice. Structures not yet built are skipped here because their builders copy the whole
	 * agents set. Area restrictions are applied only when the spatial index already exists.
	 */
	void addAgent(Agent agent) {
		if (!agents.add(agent)) {
			return;
		}
		if (spatialIndex != null) {
			spatialIndex.addAgent(agent);
			applyAreaRestrictions(agent);
		}
		if (densityField != null) {
			densityField.addAgent(agent);
		}
		getSettings().getPedestrianRegistry().add(agent);
	}

	/**
	 * For each area binding of the pedestrian, adds the pedestrian to the matching AreaNodeData
	 * when there is one. For areas that apply to this agent, it also registers the agent with the
	 * area node under the condition below; an area with no restricted-area data is never
	 * registered.
	 */
	private void applyAreaRestrictions(Agent agent) {
		PedExtension pedestrian = PedExtension.of(agent);
		AreaBindings areaBindings = pedestrian.getAreaBindings();
		for (AreaBindings.AreaBinding binding : areaBindings.getBindings()) {
			AreaNode areaNode = binding.areaNode;
			AreaNodeData nodeData = getAreaNodeData(areaNode);
			if (nodeData != null) {
				nodeData.addPedestrian(pedestrian);
			}
			if (areaNode.isApplied(agent)) {
				RestrictedAreaData restrictedAreaData = getRestrictedAreaData(areaNode);
				Point position = pedestrian.getPoint();
				// register the agent if it is bound as inside or actually stands within the area
				if (restrictedAreaData == null || (!binding.inside && !restrictedAreaData.getGeometry().contains(JTSUtils.createPoint(position))))
					continue;
				areaNode.addAgent(agent);
			}
		}
	}

	/**
	 * Returns false and changes nothing if the agent was not on this level. Otherwise it removes
	 * the agent from whichever of the index and field exist, and from the registry.
	 */
	boolean removeAgent(Agent agent) {
		if (!agents.remove(agent)) {
			return false;
		}
		if (spatialIndex != null) {
			spatialIndex.removeAgent(agent);
		}
		if (densityField != null) {
			densityField.removeAgent(agent);
		}
		getSettings().getPedestrianRegistry().remove(agent);
		return true;
	}

	/**
	 * Does nothing until the index has been requested at least once; updateDensityField behaves
	 * the same way.
	 */
	void updateSpatialIndex() {
		if (spatialIndex != null) {
			spatialIndex.update();
		}
	}

	void updateDensityField() {
		if (densityField != null) {
			densityField.update();
		}
	}

	double densityAt(Point from) {
		return densityAt(from.x, from.y);
	}

	/**
	 * The first call builds the density field and, through it, the constraint index.
	 */
	double densityAt(double x, double y) {
		return getDensityField().densityAt(x, y);
	}

	RestrictedAreaState getRestrictedArea(AreaNode<?> areaNode) {
		return restrictedAreas.get(areaNode);
	}

	Collection<RestrictedAreaState> getRestrictedAreas() {
		return restrictedAreas.values();
	}

	AreaNodeData getAreaNodeData(AreaNode<?> areaNode) {
		return areaData.get(areaNode);
	}

	Collection<AreaNodeData> getAreaNodeDataAll() {
		return areaData.values();
	}

	boolean hasRestrictedAreas() {
		return !restrictedAreas.isEmpty();
	}

	/**
	 * The builder takes a fixed 1e-5 tolerance, the settings' triangulation tolerance, the minimum
	 * portal width in pixels, the level envelope as bounds and all level constraints. The graph is
	 * then derived from the finished mesh.
	 */
	private void buildNavMesh() {
		navMesh = new NavMeshBuilder().setEPS(1e-5).setTriangulationTolerance(settings.getTriangulationTolerance()).setMinimumPortalWidth(toPixels2(minPortalWidth, AgentConstants.METER)).setBounding(levelData.getEnvelope()).addConstraints(levelData.getConstraints()).build(level);
		navMeshGraph = new NavMeshGraphBuilder().build(navMesh);
	}

	private void buildNavMeshGrid() {
		NavMesh navMesh = getNavMesh();
		// Grid parameter is 4 × 0.5 m = 2 m, converted to pixels. Corridor initialization runs on
		// the same mesh right after.
		navMeshGrid = new NavMeshGrid(navMesh, toPixels2(defaultClearance * 4, AgentConstants.METER));
		new NavMeshCorridorInitializer(navMesh).initialize();
	}

	private void buildSpatialIndex() {
		spatialIndex = new ConstraintIndex(this, toPixels2(defaultClearance, AgentConstants.METER));
		spatialIndex.addConstraints(levelData.getConstraints());
		// Loads the agents that were added before the index existed.
		agents.forEach(spatialIndex::addAgent);
	}

	private void buildDensityField() {
		// The field covers the index envelope expanded by 200.0 in that envelope's units, with the
		// clearance in pixels as its last argument. Building it builds the index first.
		densityField = new DensityField(this, JTSUtils.expand(getSpatialIndex().getEnvelope(), 200.0), toPixels2(defaultClearance, AgentConstants.METER));
		agents.forEach(densityField::addAgent);
	}

	private void buildDensityMap() {
		// Only a pedestrian-type density map is used; a level without one leaves
		// pedestrianDensityMap null.
		DensityMap markup = level.getDensityMap(DensityMapType.PEDESTRIAN);
		if (markup != null) {
			pedestrianDensityMap = new PedestrianDensityMap(this, markup);
		}
	}

	private void buildRestrictedAreas() {
		restrictedAreas = new LinkedHashMap<>();
		// Keyed by area node in the order the level data returns them; a later entry for the same
		// node replaces an earlier one.
		for (RestrictedAreaData data : levelData.getAllRestrictedAreaData()) {
			restrictedAreas.put(data.getAreaNode(), new RestrictedAreaState(this, data));
		}
	}

	private void buildAreaNodeData() {
		areaData = new LinkedHashMap<>();
		// One AreaNodeData per area node collected from the level, in collection order.
		for (AreaNode<?> areaNode : LevelSystemUtils.collectAllAreaNodes(level)) {
			areaData.put(areaNode, new AreaNodeData(this, areaNode));
		}
	}

	/**
	 * Converts a length in the given units to pixels using the level's space; for example,
	 * toPixels2(0.5, METER) gives the clearance in pixels.
	 */
	double toPixels2(double lu, LengthUnits lengthUnits) {
		return level.getSpace().toPixels(lu, lengthUnits);
	}

	double toLengthUnits2(double px, LengthUnits lengthUnits) {
		return level.getSpace().toLengthUnits(px, lengthUnits);
	}

}
