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

/**
 * Encapsulates NavMesh related data for a certain level of the space.
 *
 * <p> Navigation components and animators are created lazily when needed.
 */
class LevelNavigator implements INavMeshVertexFinder, Serializable
{
	private static final long serialVersionUID = 1;

	/** Cell size and minimum portal width, in meters. */
	private final double CELL_SIZE = 0.5;
	/**
	 * Both values are converted to pixels through the level's space before use, so the on-screen
	 * size depends on the space scale.
	 */
	private final double MIN_PORTAL_WIDTH = 0.4;

	/** Environment settings. */
	private final PedSettings settings;
	/** Level itself. */
	private final Level level;
	/** Level data of the level. */
	private final LevelData levelData;

	// Level system components ---------------------------------------------------------------

	/** Creates when needed, and stores here. */
	private NavMesh mesh;
	/** Creates when needed, and stores here. */
	private NavMeshGraph graph;
	/** Creates when needed, and stores here. */
	private NavMeshGrid grid;
	/** Creates when needed. */
	private ConstraintGrid avoidanceField;
	/** Creates when needed. */
	private PedGrid proximityField;
	/** Created on initialization if the level has a pedestrian density map. */
	private DensityMapSync densityField;
	/** All restricted areas on the level. */
	private Map<AreaNode<?>, RestrictedAreaSource> restrictedAreas;
	/** Container of every area node declared on the level. */
	private Map<AreaNode<?>, PedAreaNodeState> areaData;

	// Animation -----------------------------------------------------------------------------

	/** Constraint animator. */
	private ConstraintAnimator constraintAnimator;
	/** Creates when needed to display a mesh. */
	private NavMeshAnimator meshAnimator;
	/** Creates when needed to display centroids of a mesh. */
	private NavMeshCentroidsAnimator centroidsAnimator;
	/** Creates when needed for visualization. */
	private ConstraintGridAnimator avoidanceAnimator;
	/** Creates when needed for visualization of a space grid. */
	private SpaceGridAnimator spaceGridAnimator;
	/** Collect all social fields of every area node to a single collection
	 * which can be visualized.*/
	private PedGridVisualizer areaCollection;
	/** Creates when needed for mesh graph visualization elements. */
	private NavMeshGraphAnimator graphAnimator;

	// Agents & area entries ------------------------------------------------------------------

	/** Agents list. */
	private Set<Agent> agents = new LinkedHashSet<Agent>();

	// Static --------------------------------------------------------------------------------

	/**
	 * Creates a new navigator instance for specified level.
	 *
	 * @param settings environment settings.
	 * @param level a level to create navigator for.
	 */
	LevelNavigator(PedSettings settings, Level level)
	{
		// Save model references
		this.settings = settings;
		this.level = level;

		// Must be set before init(), which reads constraints and restricted areas from it.
		this.levelData = LevelDataStorage.get(level.getSpace()).getLevelData(level);

		// Initial setup
		this.init();
	}

	/**
	 * Initializes this navigator instance.
	 *
	 * @return this navigator for further initialization.
	 */
	LevelNavigator init()
	{
		// Creates shape group
		this.getShapeGroup();
		// Creates density container
		this.createDensityField();
		// Creates restricted areas
		this.createRestrictedAreas();
		// After init(), restrictedAreas and areaData are never null, and lookups for nodes not on
		// this level return null.
		this.createAreaData();

		return this;
	}

	// Level Snapshot ------------------------------------------------------------------------

	PedSettings getSettings()
	{
		return settings;
	}

	Level getLevel()
	{
		return level;
	}

	Envelope getEnvelope()
	{
		return levelData.getEnvelope();
	}

	List<Constraint> getConstraints()
	{
		return levelData.getConstraints();
	}

	PathData getPathData(IPath<?> path)
	{
		return levelData.getPathData(path);
	}

	RestrictedAreaData getRestrictedAreaData(AreaNode<?> node)
	{
		return levelData.getRestrictedAreaData(node);
	}

	// Navigation components -----------------------------------------------------------------

	/**
	 * Creates and returns the navigation mesh for a corresponding level.
	 *
	 * @return creates (if not created before) and returns the navigation mesh.
	 */
	NavMesh getMesh()
	{
		if (mesh == null)
		{
			// Build mesh
			buildMesh();
		}

		return mesh;
	}

	/**
	 * Creates and returns the corresponding navigation mesh graph.
	 *
	 * @return creates (if not created before) and returns the corresponding navigation mesh graph.
	 */
	NavMeshGraph getGraph()
	{
		// buildMesh() assigns mesh and graph together, so building either one also makes the other
		// available.
		if (graph == null)
		{
			// Builds mesh & graph
			buildMesh();
		}

		return graph;
	}

	/**
	 * Returns grid for moving agents.
	 *
	 * @return creates (if not created before) and returns the grid.
	 */
	NavMeshGrid getGrid()
	{
		// Building the grid first builds the mesh if it does not exist yet.
		if (grid == null)
		{
			// Build grid
			buildGrid();
		}

		return grid;
	}

	ConstraintGrid getAvoidanceField()
	{
		if (avoidanceField == null)
		{
			// Build grid
			buildAvoidanceField();
		}

		return avoidanceField;
	}

	PedGrid getProximityField()
	{
		// Building the proximity field first builds the avoidance field, because the proximity
		// envelope is taken from it.
		if (proximityField == null)
		{
			// Build grid
			buildProximityField();
		}

		return proximityField;
	}

	// Animation -----------------------------------------------------------------------------

	/**
	 * Returns the animator shape group associated with the level of a created instance.
	 * @return the animator shape group.
	 */
	ShapeGroup getShapeGroup()
	{
		return AnimatorShapeGroups.getShapeGroup(level.getSpace());
	}

	/**
	 * If not created before creates and returns a constraint animator.
	 *
	 * @return created or existing constraint animator.
	 */
	ConstraintAnimator getConstraintAnimator()
	{
		if (constraintAnimator == null)
		{
			// Create
			constraintAnimator = new ConstraintAnimator()
			.addConstraints(levelData.getConstraints())
			.setShapeGroup(this.getShapeGroup());
		}

		return constraintAnimator;
	}

	/**
	 * Create (if not created before), initializes and returns
	 * an instance of NavMesh animator class corresponding to a navigation mesh
	 * of a creating instance.
	 *
	 * @return created initialized instance of NavMesh animator class.
	 */
	NavMeshAnimator getMeshAnimator()
	{
		if (meshAnimator == null)
		{
			// Create
			meshAnimator = new NavMeshAnimator(this.getMesh());
		}

		// Return
		return meshAnimator;
	}

	/**
	 * Creates (if not created before) and returns the corresponding mesh graph animator.
	 *
	 * @return the corresponding mesh graph animator.
	 */
	NavMeshGraphAnimator getGraphAnimator()
	{
		if (graphAnimator == null)
		{
			// Create
			graphAnimator = new NavMeshGraphAnimator(this.getGraph());
		}

		// Return
		return graphAnimator;
	}

	/**
	 * Creates (if needed) and returns an instance of visualizer class,
	 * which displays centroid points of the associated mesh.
	 *
	 * @return created or already created instance of visualizer.
	 */
	NavMeshCentroidsAnimator getCentroidsAnimator()
	{
		if (centroidsAnimator == null)
		{
			// Create
			centroidsAnimator = new NavMeshCentroidsAnimator()
			.addVertices(this.getMesh().getVertices())
			.setShapeGroup(this.getShapeGroup());
		}

		// Return
		return centroidsAnimator;
	}

	/**
	 * Creates and returns the corresponding grid animator.
	 *
	 * @return the corresponding grid animator.
	 */
	ConstraintGridAnimator getAvoidanceAnimator()
	{
		if (avoidanceAnimator == null)
		{
			// Create
			avoidanceAnimator = new ConstraintGridAnimator(this.getAvoidanceField());
		}

		// Return
		return avoidanceAnimator;
	}

	/**
	 * Creates and returns the corresponding grid animator.
	 *
	 * @return the corresponding grid animator.
	 */
	SpaceGridAnimator getSpaceGridAnimator()
	{
		if (spaceGridAnimator == null)
		{
			// Create
			spaceGridAnimator = new SpaceGridAnimator((AbstractSpaceGrid)this.getGrid())
			.setShapeGroup(this.getShapeGroup());
		}

		// Return
		return spaceGridAnimator;
	}

	/**
	 * Creates and returns the visualizer of the social grids of all area nodes.
	 *
	 * @return the visualizer of the social grids of all area nodes.
	 */
	PedGridVisualizer getAreaCollection()
	{
		if (areaCollection == null)
		{
			List<PedSocialDistanceGrid> fields = new LinkedList<PedSocialDistanceGrid>();
			// Collected once, on first call; areaData does not change after init().
			for (PedAreaNodeState data: areaData.values())
				fields.add(data.getSocialGrid());

			// Create
			areaCollection = new PedGridVisualizer(fields);
		}

		// Return
		return areaCollection;
	}

	// Agent access --------------------------------------------------------------------------

	/**
	 * Returns a combined agent set of this environment.
	 *
	 * @return a combined agent set of this environment.
	 */
	Collection<Agent> getAgents()
	{
		// This is the live set, not a copy. Changes made through it reach neither the fields nor
		// the agent tracker.
		return agents;
	}

	/**
	 * Registers an agent at this level.
	 *
	 * @param agent an agent to be added to the receiving environment.
	 */
	void addAgent(Agent agent)
	{
		// A duplicate registration returns here, before the fields or the tracker see it.
		if (!agents.add(agent))
			return;

		// Fields not built yet are skipped. Their build methods add every agent already in the
		// set, so no agent is missed.
		if (avoidanceField != null)
		{
			avoidanceField.addAgent(agent);
			// Area entries and restricted areas are applied only while the avoidance field exists.
			applyAreas(agent);
		}
		if (proximityField != null)
			proximityField.addAgent(agent);

		// Notify settings
		this.getSettings().getAgentTracker().add(agent);
	}

	/*
	Enters the agent into its area nodes and applies restricted areas containing it.
	 */
	private void applyAreas(Agent agent)
	{
		PedExtension extension = PedExtension.findExtension(agent);
		List<ConstraintGridCell.AreaEntry> entries = extension.getConstraintCell().getAreaEntries();

		for (ConstraintGridCell.AreaEntry data : entries)
		{
			// Enter agent
			AreaNode<?> node = data.node;
			// Null for nodes not collected on this level; the agent is then not entered there.
			PedAreaNodeState nodeData = this.getAreaData(node);
			if (nodeData != null)
				nodeData.enterAgent(extension);

			// Check restricted area
			if (node.isApplied(agent))
			{
				// Validate agent position
				RestrictedAreaData areaData = this.getRestrictedAreaData(node);
				Point position = extension.getPosition();

				// An entry marked as covering applies the area without a geometry test. Otherwise
				// the agent's current position must lie inside the area geometry.
				if (areaData != null && (data.covers ||
						areaData.getGeometry().contains(JTSUtils.createPoint(position))))
				{
					// Apply restricted area
					node.addAgent(agent);
				}
			}
		}
	}

	/**
	 * Unregisters an agent from this level.
	 *
	 * @param agent agent to be removed from the receiving environment.
	 * @return {@code true} if the this environment contained the agent.
	 */
	boolean removeAgent(Agent agent)
	{
		// An agent not registered here returns false, and the tracker is not notified.
		if (!agents.remove(agent))
			return false;

		if (avoidanceField != null)
			avoidanceField.removeAgent(agent);
		if (proximityField != null)
			proximityField.removeAgent(agent);

		// Notify settings
		this.getSettings().getAgentTracker().remove(agent);

		return true;
	}

	/**
	 * Refreshes the avoidance field, if created.
	 */
	void refreshAvoidance()
	{
		if (avoidanceField != null)
			avoidanceField.refresh();
	}

	/**
	 * Fully updates internal proximity field.
	 */
	void updateProximity()
	{
		if (proximityField != null)
			proximityField.updateAll();
	}

	// NavMeshVertexFinder -------------------------------------------------------------------

	@Override
	public NavMeshVertex findVertex(Level level, double x, double y)
	{
		// Reference comparison, so any other level gets null. The grid and mesh are built on the
		// first call for this level.
		if (this.level != level)
			return null;

		return this.getGrid().findVertex(level, x, y);
	}

	// Utils ---------------------------------------------------------------------------------

	/**
	 * Shortcut to {@link #getDensity(double, double)}.
	 *
	 * @param coord the point in the space
	 * @return the value of the proximity field at the given point.
	 */
	double getDensity(Point coord)
	{
		return getDensity(coord.x, coord.y);
	}

	/**
	 * Returns the value of the proximity field at the given point.
	 *
	 * @param x the x value of a point
	 * @param y the y value of a point
	 * @return the value of the proximity field at (x, y) point.
	 */
	double getDensity(double x, double y)
	{
		// The proximity field, and with it the avoidance field, is built on first use.
		return this.getProximityField().getDensity(x, y);
	}

	/**
	 * Returns the restricted area source associated with the passed area node.
	 *
	 * @param area an area node.
	 * @return the restricted area source, or {@code null} if there is none.
	 */
	RestrictedAreaSource getRestrictedArea(AreaNode<?> area)
	{
		return restrictedAreas.get(area);
	}

	/**
	 * Returns all restricted area data at this level.
	 *
	 * @return all restricted area data at this level.
	 */
	Collection<RestrictedAreaSource> getRestrictedAreas()
	{
		return restrictedAreas.values();
	}

	/**
	 * Returns an a container of a particular area node.
	 *
	 * @param area an area node to get data from.
	 * @return returns a container of a particular area node.
	 */
	PedAreaNodeState getAreaData(AreaNode<?> area)
	{
		return areaData.get(area);
	}

	/**
	 * Returns containers of all declared area nodes.
	 *
	 * @return returns containers of all declared area nodes.
	 */
	Collection<PedAreaNodeState> getAreaDataValues()
	{
		return areaData.values();
	}

	/**
	 * Gets a value indicating if there are restricted areas at this level.
	 *
	 * @return {@code true} if there are restricted areas at this level.
	 */
	boolean hasRestrictedAreas()
	{
		return !restrictedAreas.isEmpty();
	}

	// Static --------------------------------------------------------------------------------

	private void buildMesh()
	{
		// Create mesh
		mesh = new NavMeshBuilder()
		.setEPS(1e-5)
		.setTriangulationTolerance(settings.getTriangulationTolerance())
		.setMinimumPortalWidth(this.toPixels(MIN_PORTAL_WIDTH, AgentConstants.METER))
		.setBounding(levelData.getEnvelope())
		.addConstraints(levelData.getConstraints())
		.build(level);

		// Create graph
		graph = new NavMeshGraphBuilder().build(mesh);
	}

	/**
	 * Grid cell size is 2 m in pixels, e.g. 20 px at 10 px per meter. Corridors are initialized on
	 * the same mesh after the grid is created.
	 */
	private void buildGrid()
	{
		// Get mesh
		NavMesh mesh = this.getMesh();

		// Create grid
		grid = new NavMeshGrid(mesh, this.toPixels(2.0, AgentConstants.METER));

		// Initialize corridors
		new NavMeshCorridorInitializer(mesh).initialize();
	}

	/**
	 * Agents registered before the field existed are added here, which is why addAgent may skip
	 * fields that are still null.
	 */
	private void buildAvoidanceField()
	{
		// Create
		avoidanceField = new ConstraintGrid(this, this.toPixels(CELL_SIZE, AgentConstants.METER));
		avoidanceField.addConstraints(levelData.getConstraints());

		// Add agents
		agents.forEach(avoidanceField::addAgent);
	}

	/**
	 * Covers the avoidance field's envelope expanded by 200.0, with 0.5 m cells, e.g. 5 px cells
	 * at 10 px per meter.
	 */
	private void buildProximityField()
	{
		// Create
		proximityField = new PedGrid(this, JTSUtils.expand(
				getAvoidanceField().getEnvelope(), 200.0),
				this.toPixels(CELL_SIZE, AgentConstants.METER));

		// Add agents
		agents.forEach(proximityField::addAgent);
	}

	private void createDensityField()
	{
		// A level without a pedestrian density map leaves densityField null.
		DensityMap map = level.getDensityMap(DensityMapType.PEDESTRIAN);

		// Create if needed
		if (map != null)
			densityField = new DensityMapSync(this, map);
	}

	/**
	 * LinkedHashMap keeps the level data order, so getRestrictedAreas() iterates in that order.
	 */
	private void createRestrictedAreas()
	{
		// Initialize
		restrictedAreas = new LinkedHashMap<AreaNode<?>, RestrictedAreaSource>();

		// Create sources
		for (RestrictedAreaData data: levelData.getAllRestrictedAreaData())
			restrictedAreas.put(data.getAreaNode(), new RestrictedAreaSource(this, data));
	}

	private void createAreaData()
	{
		// Create hash map
		areaData = new LinkedHashMap<AreaNode<?>, PedAreaNodeState>();

		// Iterate throughout all area nodes of the specified level
		for (AreaNode<?> node: LevelSystemUtils.collectAllAreaNodes(level))
			areaData.put(node, new PedAreaNodeState(this, (AreaNode<Agent>) node));
	}

	// Measurement convertion ----------------------------------------------------------------

	double toPixels(double length, LengthUnits units)
	{
		// All conversions use the scale of this level's space.
		return level.getSpace().toPixels(length, units);
	}

	double toLengthUnits(double pixels, LengthUnits units)
	{
		return level.getSpace().toLengthUnits(pixels, units);
	}

}
