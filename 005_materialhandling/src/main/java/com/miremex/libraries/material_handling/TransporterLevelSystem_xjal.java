/*
 * Manages transporter navigation on one markup level. During initializeBlock it gathers the
 * level's obstacles, builds an obstacle graph and a spatial grid over it, creates the free-space
 * and line-guided navigators and, when the level has a transporter density map, a density grid. It
 * then links this level's gates and lifts to the graphs of other levels. Agents entering or
 * leaving the level are registered with the grid, the size tracker and one navigator. Route, path,
 * obstacle and navigation overlays are created on first use. Because most query and agent methods
 * read markup, spatialGrid or the navigators, initializeBlock has to run with markup set before
 * they are called.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.BoundingRectangle;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapType;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.routing.RouteData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TransporterLevelSystem_xjal extends MHLBlock_xjal
{
  /**
   * The level whose obstacles, gates, lifts and density map drive everything in initializeBlock;
   * set_markup notifies listeners, while direct assignment does not.
   */
  public Level	markup;
  @MireMexInternalCodegenAPI
  private static String[] parameterNames = null;
  
  /**
   * Embedded population of density-map controllers, filled only by createDensityGridNavigator when
   * the markup has a transporter density map.
   */
  @MireMexCustomProposalType(value = MireMexCustomProposalType.Label.POPULATION, customText = "TransporterDensityGridMapController_xjal")
  public _tdmc_xjal_Population tdmc_xjal = new _tdmc_xjal_Population(this);
  
  /**
   * Transient, so readObject replaces it with an empty set after deserialization; insertion order
   * is kept for iteration in removeAgentSize.
   */
  @MireMexCustomSerialization
  private transient LinkedHashSet<Agent> agents = new LinkedHashSet<>();
  /**
   * Obstacles after optional optimization; they feed the obstacle graph, the spatial grid and the
   * obstacle overlay.
   */
  private ArrayList<Obstacle> obstacles = new ArrayList<>();
  private ObstacleGraph obstacleGraph;
  
  private SpatialGrid spatialGrid;
  
  private PathGuide pathGuide;
  private RouteVisualizer routeVisualizer;
  private ObstacleVisualizer obstacleVisualizer;
  
  private IFreeSpaceMovementController freeSpaceController;
  private DensityGrid densityGridNavigator;
  private LineGuidanceController lineGuidanceController;
  private NavigationController navigationController;
  
  /**
   * Largest of length and width over the current agents; only grows on entry and is recomputed
   * only when a removal could have lowered it.
   */
  private double maxAgentSize;
  
  @MireMexInternalCodegenAPI
  private static Map<String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = createElementDescriptors(TransporterLevelSystem_xjal.class);
  @MireMexInternalCodegenAPI
  protected static final int LEVEL_INDEX_DEFAULT = 0;
  @MireMexInternalCodegenAPI
  private static final AgentAnimationSettings animationSettings = new AgentAnimationSettings(1000L, 1000000000L);
  @MireMexInternalCodegenAPI
  protected static final int LEVEL_INDEX_SECOND = 2;
  protected Level defaultLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
  /**
   * Built when the field initializers run, after the super constructor, so it holds the parent's
   * levels followed by defaultLevel.
   */
  private Level[] allLevels = ((Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] { this.defaultLevel }));
  @MireMexInternalCodegenAPI
  private static final long serialVersionUID = -6881313964469034991L;

@MireMexInternalCodegenAPI
public Level _markup_DefaultValue_xjal()
{
  return null;
}

/**
 * Identity comparison skips the callbacks when the same Level object is passed again.
 */
public void set_markup(Level newValue)
{
  if (newValue == this.markup)
    return;
  Level oldValue = this.markup;
  this.markup = newValue;
  onMarkupChanged(oldValue);

    onChange();
}

/**
 * Passes the current markup as the "old" value, so onMarkupChanged runs without any change of
 * level.
 */
protected void refreshMarkup()
{
  onMarkupChanged(this.markup);
}

@MireMexInternalCodegenAPI
protected void onMarkupChanged(Level oldValue) {}

@Override
public void setParametersToDefaultValues() { super.setParametersToDefaultValues();this.markup = _markup_DefaultValue_xjal();
}
/**
 * The hash switch only narrows the lookup; equals confirms the name, and unknown names fall
 * through to the parent.
 */
@Override
public boolean setParameter(String parameterName, Object value, boolean errorIfNotFound)
{
  switch (parameterName.hashCode())
  {
  case -1081305560:
    if (parameterName.equals("markup"))
    {
      // With errorIfNotFound set, the value goes through set_markup and its change callbacks;
      // otherwise it is stored directly with no notification.
      if (errorIfNotFound)set_markup((Level)value); else markup = (Level)value;
      return true;
    }
    break;
  }
  return super.setParameter(parameterName, value, errorIfNotFound);
}

@Override
public <T> T getParameter(String parameterName)
{
  switch (parameterName.hashCode())
  {
  case -1081305560:
    if (parameterName.equals("markup"))
      return (T)this.markup;
    break;
  }
  return super.getParameter(parameterName);
}

/**
 * The name array is built once and cached in a static field, so all instances share the parent's
 * names plus "markup".
 */
@Override
public String[] getParameterNames()
{
  String[] copy = parameterNames;
  if (copy == null)
  {
    List l = new ArrayList(Arrays.asList(super.getParameterNames()));
    l.add("markup");
    copy = (String[])l.toArray(new String[l.size()]);
    parameterNames = copy;
  }
  return copy;
}

@Override
@MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors()
{
  return elementDescriptors;
}

@Override
public String getNameOf(Agent agent)
{
  return super.getNameOf(agent);
}

@Override
public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
{
  return super.getAnimationSettingsOf(agent);
}

@Override
public String getNameOf(AgentList<?> agentList)
{
  if (agentList == this.tdmc_xjal)
    return "tdmc_xjal";
  return super.getNameOf(agentList);
}

@Override
public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList)
{
  return super.getAnimationSettingsOf(agentList);
}

public TransporterDensityGridMapController_xjal tdmc_xjal(int index)
{
  return (TransporterDensityGridMapController_xjal)this.tdmc_xjal.get(index);
}

/**
 * The index is the population size before the new agent is appended in instantiateController, so
 * it equals the agent's position.
 */
public TransporterDensityGridMapController_xjal add_tdmc_xjal()
{
  int index = this.tdmc_xjal.size();
  TransporterDensityGridMapController_xjal agent = instantiateController(index);
  this.tdmc_xjal.callSetupParameters(agent, index);
  this.tdmc_xjal.callCreate(agent, index);
  agent.start();
  
  return agent;
}

/**
 * Marking the parameters as set and skipping callSetupParameters keeps setupControllerParameters
 * from overwriting the given density map with the default.
 */
public TransporterDensityGridMapController_xjal add_tdmc_xjal(DensityMap _markup_)
{
  int index = this.tdmc_xjal.size();
  TransporterDensityGridMapController_xjal agent = instantiateController(index);
  agent.markParametersAreSet();
  agent.markup = _markup_;
  this.tdmc_xjal.callCreate(agent, index);
  agent.start();
  
  return agent;
}

/**
 * Returns false when the agent is not in this population; otherwise it is taken out of the
 * flowchart and marked destroyed.
 */
public boolean remove_tdmc_xjal(TransporterDensityGridMapController_xjal agent)
{
  if (!this.tdmc_xjal._remove(agent))
    return false;
  agent.removeFromFlowchart();
  agent.setDestroyed();
  
  return true;
}

/**
 * The anonymous subclass turns off database logging for the controller; it is added to the
 * population before its parameters are set up.
 */
protected TransporterDensityGridMapController_xjal instantiateController(int index)
{
  TransporterDensityGridMapController_xjal agent = new TransporterDensityGridMapController_xjal(getEngine(), this, this.tdmc_xjal)
  {

	@MireMexInternalCodegenAPI
	private static final long serialVersionUID = -732400649053720300L;

	@Override
	@MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType type)
    {
      return false;
    }
  };
  this.tdmc_xjal._add(agent);
  return agent;
}

private void setupControllerParameters(TransporterDensityGridMapController_xjal agent, int index, TableInput input)
{
  agent.markup = agent._markup_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void createController(TransporterDensityGridMapController_xjal agent, int index, TableInput input) {}

/**
 * The order matters: obstacles feed the graph, the graph's area sizes the spatial grid, and gate
 * and lift linking looks up vertices in the grids.
 */
@Override
void initializeBlock()
{
  super.initializeBlock();
  // A missing markup is reported here, and every later step dereferences it.
  if (this.markup == null) {
    error(MHLErrors.Message.PARAMETER_IS_NOT_SPECIFIED.format("markup"));
  }
  collectObstacles();
  buildObstacleGraph();
  
  createNavigators();
  createDensityGridNavigator();
  
  // Gate and lift linking also reads the spatial grid and obstacle graph of the paired level, so
  // that level's system must already be initialized.
  connectGates();
  connectLifts();
}

ObstacleGraph getObstacleGraph()
{
  return this.obstacleGraph;
}

/**
 * The navigation controller is created on demand by getNavigationController, so this and
 * startNavigation may build it; stop and reset only act on one that exists.
 */
void updateNavigation()
{
  getNavigationController().update();
}

void stopNavigation()
{
  if (this.navigationController != null)
    this.navigationController.stop();
}

void startNavigation()
{
  getNavigationController().start();
}

void resetNavigation()
{
  if (this.navigationController != null)
    this.navigationController.reset();
}

/**
 * spatialGrid exists only after initializeBlock; the density grid is refreshed only when the
 * markup had a transporter density map.
 */
void refreshGrid()
{
  this.spatialGrid.refresh();
  if (this.densityGridNavigator != null)
    this.densityGridNavigator.refresh();
}

/**
 * Free-space agents go to the free-space navigator; the others join the line-guided navigator only
 * when ENABLE_FREE_SPACE_FOR_LINE_GUIDED is on, and otherwise no navigator receives them.
 */
void onAgentEntered(Agent agent)
{
  TransporterData.of(agent).setLevelHandler(new DefaultLevelHandler());
  this.agents.add(agent);
  this.spatialGrid.addAgent(agent);
  addAgentSize(agent);
  if (this.densityGridNavigator != null) {
    this.densityGridNavigator.addAgent(agent);
  }
  if (TransporterExtension.ext(agent).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION)
  {
    this.freeSpaceController.addAgent(agent);
  }
  else if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED)
  {
    this.lineGuidanceController.addAgent(agent);
  }
}

/**
 * Removing the agent from the set before removeAgentSize keeps it out of the recomputed maximum;
 * the level handler is cleared last, after every structure has dropped the agent.
 */
void onAgentExited(Agent agent)
{
  this.agents.remove(agent);
  this.spatialGrid.removeAgent(agent);
  removeAgentSize(agent);
  if (this.densityGridNavigator != null)
    this.densityGridNavigator.removeAgent(agent);
  if (TransporterExtension.ext(agent).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION)
  {
    this.freeSpaceController.removeAgent(agent);
  }
  else if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED)
  {
    this.lineGuidanceController.removeAgent(agent);
  }
  TransporterData.of(agent).setLevelHandler((LevelHandler) null);
}

void resetLineGuidance()
{
  getPathGuide().start();
}


void stopPathGuide()
{
  if (this.pathGuide != null) 
    this.pathGuide.stop();
}

/**
 * Built lazily over the obstacle graph and registered once as an overlay on the markup space's
 * overlay layer.
 */
private NavigationController getNavigationController()
{
  if (this.navigationController == null)
  {
    this.navigationController = new NavigationController(this.obstacleGraph);
    getSettings().getOverlayLayer((Agent) this.markup.getSpace()).addOverlay(this.navigationController);
  }
  return this.navigationController;
}

/**
 * Same lazy pattern as the navigation controller, but the path guide works on the spatial grid.
 */
private PathGuide getPathGuide()
{
  if (this.pathGuide == null) {
    this.pathGuide = new PathGuide(this.spatialGrid);
    getSettings().getOverlayLayer((Agent) this.markup.getSpace()).addOverlay(this.pathGuide);
  }
  return this.pathGuide;
}

Collection<Agent> getAgents()
{
  return this.agents;
}

SpatialGrid getSpatialGrid()
{
  return this.spatialGrid;
}

/**
 * The radius is converted to pixels through the markup space, since the grid works in pixel
 * coordinates.
 */
void updatePathGuideAt(Point point, double actionRadius, LengthUnits units)
{
  getPathGuide().updateAt(point, this.markup.getSpace().toPixels(actionRadius, units));
}

void resetPathGuide()
{
  getPathGuide().reset();
}

void clearPathGuide()
{
  getPathGuide().clear();
}

void stopPathGuideAnimation()
{
  if (this.pathGuide != null)
    this.pathGuide.stopAnimation();
}

/**
 * Any previous route overlay is stopped and removed first, so at most one route visualizer is
 * attached at a time.
 */
void startRoute(RouteData routeData)
{
  clearRoute();
  this.routeVisualizer = new RouteVisualizer(routeData);
  getSettings().getOverlayLayer((Agent) this.markup.getSpace()).addOverlay(this.routeVisualizer);
  this.routeVisualizer.start();
}

void clearRoute()
{
  if (this.routeVisualizer != null)
  {
    this.routeVisualizer.stop();
    getSettings().getOverlayLayer((Agent) this.markup.getSpace()).removeOverlay(this.routeVisualizer);
    this.routeVisualizer = null;
  }
}

/**
 * Both proximity queries convert the range to pixels and delegate to the spatial grid buckets.
 */
Iterator<Obstacle> getObstaclesNear(Point point, double range, LengthUnits units)
{
  return this.spatialGrid.getObstaclesNear(point, this.markup.getSpace().toPixels(range, units));
}

Iterator<Agent> getAgentsNear(Point point, double range, LengthUnits units)
{
  return this.spatialGrid.getAgentsNear(point, this.markup.getSpace().toPixels(range, units));
}

/**
 * The visualizer is created and attached once; later calls only show it again, and
 * stopObstacleVisualizer hides it while leaving the overlay attached.
 */
void startObstacleVisualizer()
{
  if (this.obstacleVisualizer == null)
  {
    this.obstacleVisualizer = new ObstacleVisualizer(this.obstacles);
    getSettings().getOverlayLayer((Agent) this.markup.getSpace()).addOverlay(this.obstacleVisualizer);
  }
  this.obstacleVisualizer.show();
}

void stopObstacleVisualizer()
{
  if (this.obstacleVisualizer != null) {
    this.obstacleVisualizer.hide();
  }
}

/**
 * With OPTIMIZE_OBSTACLES on, the markup obstacles are replaced by the optimizer's output at
 * OBSTACLE_TOLERANCE before being stored.
 */
private void collectObstacles()
{
  List markupObstacles = this.markup.getObstacles();
  
  if (MHLSettings.OPTIMIZE_OBSTACLES)
  {
    markupObstacles = new ObstacleOptimizer(markupObstacles).withTolerance(MHLSettings.OBSTACLE_TOLERANCE).optimize();
  }
  this.obstacles.addAll(markupObstacles);
}

/**
 * The grid covers the graph's area with cells of LEVEL_GRID_CELL_SIZE meters converted to pixels;
 * obstacles and graph vertices are then indexed into their cells.
 */
private void buildObstacleGraph()
{
  this.obstacleGraph = new ObstacleGraphBuilder().withObstacles(this.obstacles).withLevel(this.markup).build();
  this.spatialGrid = new SpatialGrid(getSettings(), this.obstacleGraph.getArea(), this.markup.getSpace().toPixels(MHLSettings.LEVEL_GRID_CELL_SIZE, LengthUnits.METER));
  this.obstacles.forEach(obstacle -> this.spatialGrid.addObstacle(obstacle));
  this.obstacleGraph.getVertices().forEach(vertex -> this.spatialGrid.addVertex(vertex));
}

/**
 * Prints the cell containing the point, or "null" when the point lies outside the grid, followed
 * by its agents, obstacle segments and vertices.
 */
void debugGridCell(Point point)
{
  GridCell cell = this.spatialGrid.getCell(point);
  if (cell == null) {
    traceln("GridCell: null");
    return;
  }
  traceln("GridCell: {%s, %s}", new Object[] { Integer.valueOf(cell.getColumn()), Integer.valueOf(cell.getRow()) });
  traceln(">> Agents:");
  for (Agent ag : cell.getAgents()) {
    traceln("	" + ag);
  }
  traceln(">> Obstacles:");
  for (GridObstacle go : cell.getObstacles()) {
    traceln("	{%s, %s}", new Object[] { go.getSegment().getP1(), go.getSegment().getP2() });
  }
  traceln(">> Vertices:");
  // the vertex located at the given point is marked with ">>"
  for (GridVertex v : cell.getVertices())
    traceln((v.isAt(point.x, point.y) ? "\t>>" : "\t") + v.getPosition());
}

void refreshNavigation()
{
  getNavigationController().refresh();
}

void stopNavigationAnimation()
{
  if (this.navigationController != null) {
    this.navigationController.stopAnimation();
  }
}

IFreeSpaceMovementController getFreeSpaceController()
{
  return this.freeSpaceController;
}

/**
 * Both navigators receive this system, through which they can reach the grid, agents and
 * obstacles.
 */
private void createNavigators()
{
  this.freeSpaceController = new FreeSpaceNavigator(this);
  this.lineGuidanceController = new LineGuidedNavigator(this);
}

/**
 * The bounding rectangle is enlarged by 200 before the grid is built; the controller's
 * initializeBlock runs only after the DensityGrid has been built.
 */
private void createDensityGridNavigator()
{
  DensityMap densityMap = this.markup.getDensityMap(DensityMapType.TRANSPORTER);
  if (densityMap != null)
  {
    TransporterDensityGridMapController_xjal densityController = add_tdmc_xjal(densityMap);
    Agent space = this.markup.getSpace();
    BoundingRectangle boundingRect = this.markup.getBoundingRectangle().expandByOffset(200.0);
    this.densityGridNavigator = new DensityGrid(densityController, space, boundingRect, 0.5);
    
    densityController.initializeBlock();
  }
}

DensityGrid getDensityGridNavigator()
{
  return this.densityGridNavigator;
}

/**
 * Only gates whose paired port is another LevelGate are linked; unpaired gates get no cross-level
 * edge.
 */
private void connectGates()
{
  for (LevelGate gate : (List<LevelGate>) (List) this.markup.getGates())
    if ((gate.getPairedPort() instanceof LevelGate)) {
      connectGatePair(gate, (LevelGate)gate.getPairedPort());
    }
}

/**
 * A lift that is neither a main landing nor names one only triggers a warning; linking continues.
 */
private void connectLifts()
{
  for (Lift lift : (List<Lift>) (List) this.markup.getLifts())
  {
    if ((!lift.isMainLanding()) && (lift.getMainLanding() == null)) {
      MHLLogger.warning(Lift.class, "Main landing not specified for {lift='%s', level='%s'}", new Object[] {
        lift.getName(), lift.getLevel().getName() });
    }
    // landings of this lift on the other levels
    List landings = lift.collectAllPairedPorts(p -> ((p instanceof LevelGate)) && (((LevelGate)p).getLevel() != this.markup));
    // Each lift port paired with a gate is linked to every landing on another level except itself.
    // For landings A on this level and B and C elsewhere, landings is [B, C]; A links to B and C,
    // and B skips itself and links to C.
    for (MarkupPort port : (List<MarkupPort>) (List) lift.ports())
    {
      if ((port.getPairedPort() instanceof LevelGate))
      {
        LevelGate landing1 = (LevelGate)port.getPairedPort();
        
        for (MarkupPort landing2 : (List<MarkupPort>) landings)
        {
          if (landing2 == landing1)
            continue;
          connectGatePair(landing1, (LevelGate)landing2);
        }
      }
    }
  }
}

/**
 * One edge joins the vertices at the two gate centroids; it is added to both vertices and to both
 * levels' edge lists, so each graph can route across it.
 */
private void connectGatePair(LevelGate g1, LevelGate g2)
{
  TransporterLevelSystem_xjal level1 = getSettings().getLevelSystem(g1.getLevel());
  TransporterLevelSystem_xjal level2 = getSettings().getLevelSystem(g2.getLevel());
  
  Point gp1 = g1.getCentroid();
  Point gp2 = g2.getCentroid();
  
  GridVertex v1 = level1.getSpatialGrid().getVertexAt(gp1.x, gp1.y);
  GridVertex v2 = level2.getSpatialGrid().getVertexAt(gp2.x, gp2.y);
  
  GatePair gatePair = new GatePair(g1, g2);
  GraphEdge edge = new GraphEdge(v1, v2, gatePair);
  
  v1.addEdge(edge);
  v2.addEdge(edge);
  level1.obstacleGraph.getEdges().add(edge);
  level2.obstacleGraph.getEdges().add(edge);
}

void updateNavigationState()
{
  getNavigationController().updateState();
}

void stopNavigationState()
{
  if (this.navigationController != null) {
    this.navigationController.stopState();
  }
}

LineGuidanceController getLineGuidanceController()
{
  return this.lineGuidanceController;
}

void updateFreeSpace()
{
  this.freeSpaceController.update();
}

/**
 * Line-guided agents are only tracked when ENABLE_FREE_SPACE_FOR_LINE_GUIDED is on, so the update
 * is skipped otherwise.
 */
void updateLineGuidance()
{
  if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED)
    this.lineGuidanceController.update();
}

private void addAgentSize(Agent agent)
{
  this.maxAgentSize = Math.max(Math.max(agent.getLength(), agent.getWidth()), this.maxAgentSize);
}

/**
 * Only an agent at least as large as the current maximum can lower it. With sizes 3 and 5,
 * removing the 3 returns at once, while removing the 5 (5 is not less than 5) rescans the
 * remaining agents and sets the maximum to 3.
 */
private void removeAgentSize(Agent agent)
{
  double size = Math.max(agent.getLength(), agent.getWidth());
  if (size < this.maxAgentSize) {
    return;
  }
  // the removed agent may have been the largest one, so recompute the maximum
  this.maxAgentSize = 0.0D;
  for (Agent ag : this.agents)
  {
    double newSize = Math.max(ag.getLength(), ag.getWidth());
    if (newSize > this.maxAgentSize) {
      this.maxAgentSize = newSize;
    }
  }
}

double getMaxAgentSize()
{
  return this.maxAgentSize;
}

/**
 * The parent is still called, but this class always reports that a public presentation is defined.
 */
@Override
@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined()
{
  super.isPublicPresentationDefined();
  return true;
}

@Override
@MireMexInternalCodegenAPI
public boolean isEmbeddedAgentPresentationVisible(Agent agent)
{
  return super.isEmbeddedAgentPresentationVisible(agent);
}

@MireMexInternalCodegenAPI
private void addDefaultLevelElements()
{
  this.defaultLevel.addAll(new LevelElement[0]);
}

  /**
   * returns the list of levels
   */
  @Override
  public Level[] getLevels() { return this.allLevels; }

  @MireMexInternalCodegenAPI
  private void initPresentation() {}

  @MireMexInternalCodegenAPI
  private void initLevels() {}

  @MireMexInternalCodegenAPI
  private void initModelElements() {}

  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape()
  {
    return this.presentation;
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape()
  {
    return this.icon;
  }

  public TransporterLevelSystem_xjal(Engine engine, Agent owner, AgentList<? extends TransporterLevelSystem_xjal> population)
  {
    super(engine, owner, population);
    initPresentation();
    initBaseStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal()
  {
    super.onOwnerChanged_xjal();
    initOwner();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal()
  {
    super.instantiateBaseStructure_xjal();
  
    initBaseStructure();
  }

  @MireMexInternalCodegenAPI
  private void initBaseStructure()
  {
    initOwner();
  }

  @MireMexInternalCodegenAPI
  private void initOwner() {}

  public TransporterLevelSystem_xjal()
  {
    initPresentation();
  }

  /**
   * Marks the parameters as set so default initialization does not replace the given markup.
   */
  public TransporterLevelSystem_xjal(Level _markup_)
  {
    initPresentation();
    
    markParametersAreSet();
    this.markup = _markup_;
  }

  @MireMexInternalCodegenAPI
  private void initCreate()
  {
  }

  /**
   * Each existing controller gets default parameters and is created as embedded after the
   * presentation and icon are initialized.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate()
  {
    super.doCreate();
    initCreate();
    
    initPlainVariables();
    
    initLevels();
    addDefaultLevelElements();
    this.defaultLevel.initialize();
    this.presentation.initialize_xjal(false, false, new Object[] { this.defaultLevel });
    
    initCreate();
    
    this.icon.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.TransporterLevelSystem_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
    
    this.icon.setIconOffsets(0.0D, 0.0D);
    
    for (int i = 0; i < this.tdmc_xjal.size(); i++) {
      TransporterDensityGridMapController_xjal _e = (TransporterDensityGridMapController_xjal)this.tdmc_xjal.get(i);
      setupControllerParameters(_e, i, (TableInput)null);
      createController(_e, i, (TableInput)null);
      _e.createAsEmbedded();
    }
    setupInitialConditions_xjal(TransporterLevelSystem_xjal.class);
    initModelElements();
  }

  /**
   * Embedded controllers start after this agent's own start.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart()
  {
    super.doStart();
    for (Iterator iterator = this.tdmc_xjal.iterator(); iterator.hasNext(); ) { 
    	Agent _e = (Agent)iterator.next();
      _e.startAsEmbedded();
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal()
  {
    super.setupPlainVariables_xjal();
    
    initPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void initPlainVariables()
  {
  }
  
  /**
   * Returns null when the owner is not an MHLSettings.
   */
  public MHLSettings get_MHLSettings()
  {
    Agent owner = getOwner();
    return (owner instanceof MHLSettings) ? (MHLSettings)owner : null;
  }

  /**
   * When the parent returns null, a new list is created so the controller population is still
   * reported.
   */
  @Override
  public List<Object> getEmbeddedObjects()
  {
    List r = super.getEmbeddedObjects();
    if (r == null) {
      r = new LinkedList();
    }
    r.add(this.tdmc_xjal);
    return r;
  }

  @Override
  public AgentList<? extends TransporterLevelSystem_xjal> getPopulation() {
    return (AgentList<? extends TransporterLevelSystem_xjal>)super.getPopulation();
  }

  @Override
  public List<? extends TransporterLevelSystem_xjal> agentsInRange(double range) {
    return (List<? extends TransporterLevelSystem_xjal>)super.agentsInRange(range);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType type)
  {
    return false;
  }

  /**
   * Embedded controllers are destroyed before this agent; in doFinish the parent finishes first
   * and the controllers after it.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy()
  {
    for (Iterator iterator = this.tdmc_xjal.iterator(); iterator.hasNext(); ) { 
    	Agent _e = (Agent)iterator.next();
      _e.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish()
  {
    super.doFinish();
    for (Iterator iterator = this.tdmc_xjal.iterator(); iterator.hasNext(); ) { 
    	Agent _e = (Agent)iterator.next();
      _e.doFinish();
    }
  }
  /**
   * Default deserialization restores the serialized fields, and the transient agent set is
   * recreated empty.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    this.agents = new LinkedHashSet();
  }

  /**
   * Routes instantiation, parameter setup and creation of density controllers back to the owning
   * level system's methods.
   */
  public class _tdmc_xjal_Population extends AgentArrayList<TransporterDensityGridMapController_xjal>
  {
	@MireMexInternalCodegenAPI
	private static final long serialVersionUID = -732400649053720300L;

	_tdmc_xjal_Population(Agent owner)
    {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public TransporterDensityGridMapController_xjal instantiateAgent(int _index) { return TransporterLevelSystem_xjal.this.instantiateController(_index); }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(TransporterDensityGridMapController_xjal _e, int _index, TableInput _data)
    {
      TransporterLevelSystem_xjal.this.setupControllerParameters(_e, _index, _data);
    }

    /**
     * The outer createController hook runs before the controller's own create.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(TransporterDensityGridMapController_xjal _e, int _index, TableInput _data)
    {
      TransporterLevelSystem_xjal.this.createController(_e, _index, _data);
      _e.create();
    }

    /**
     * Presentation is turned off for this population.
     */
    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }
}
