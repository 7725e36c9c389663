/*
 * Describes one stacker crane system: speed callbacks, per-crane state, statistics and geometry
 * queries, most of them passed on to a StackerCraneSystemController_xjal. The controller is either
 * set through setController or built lazily by initializeController, which needs the markup to be
 * set first and creates default MHLSettings when none exist. Queries guarded by a null controller
 * return neutral values such as IDLE, 0, false or empty lists. Methods that go through
 * getController force initialization. statisticsStartTime is kept in seconds and supplies IDLE
 * time while no controller exists. doCreate builds the single level, the presentation group and
 * the icon.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneMovementMode;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageResourceManagementUnitState;
import com.miremex.engine.markup.material_handling.IStackerCraneSystemDescriptor;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneState;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains configuration of the Stacker Crane system and its animation
 */
public class StackerCraneSystemDescriptor<T extends Agent> extends com.miremex.engine.Agent implements IStackerCraneSystemDescriptor<T>
 {
 /**
  * Restored through MireMex's custom serialization rather than default Java serialization.
  */
 @MireMexCustomSerialization
 private transient StackerCraneSystem<T> markup;
 /**
  * Null until set or initialized; most queries below check it before use.
  */
 @MireMexCustomSerialization
 private transient StackerCraneSystemController_xjal controller;
 /**
  * Start of the statistics window, in seconds of model time, set at variable initialization and by
  * either resetStats.
  */
 private double statisticsStartTime;

 /**
  * The same step-by-step mode for every instance, returned by getMovementMode.
  */
 private static final com.miremex.engine.markup.StackerCraneMovementMode movementMode = com.miremex.engine.markup.StackerCraneMovementMode.STACKER_CRANE_MOVEMENT_STEP_BY_STEP;

 /**
  * Built once per class and returned by getElementDesciptors.
  */
 @MireMexInternalCodegenAPI
 private static Map<String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = createElementDescriptors(StackerCraneSystemDescriptor.class);


/**
 * Returns the travel speed, in meters per second
 * @param agent the agent
 * @param loaded loaded flag
 * @return the travel speed
 */
@com.miremex.engine.MireMexCustomProposalType(
							  value = com.miremex.engine.MireMexCustomProposalType.Label.MPS
							)
 public double travelSpeed(T agent, boolean loaded)
 {


  	// Default of 1 meter per second whatever the agent or load; subclasses can override this
  	// public method.
  	return  1;

 }

/**
 * @return travel speed in units specified
 */
 public final double travelSpeed(T agent, boolean loaded, com.miremex.engine.SpeedUnits unitsOFF){
    // Final wrapper that converts the overridable value from meters per second into the requested
    // units.
    return com.miremex.engine.SpeedUnits.MPS.convertTo(travelSpeed(agent, loaded), unitsOFF);
 }

@MireMexInternalCodegenAPI
 public com.miremex.engine.SpeedUnits getUnitsForCodeOf_travelSpeed(){
    // The value returned by the code is in meters per second, as getUnitsOf_travelSpeed also
    // reports.
    return com.miremex.engine.SpeedUnits.MPS;
 }

@MireMexInternalCodegenAPI public  com.miremex.engine.SpeedUnits getUnitsOf_travelSpeed() {
return com.miremex.engine.SpeedUnits.MPS;
}

/**
 * Returns the lift speed, in meters per second
 * @param agent the agent
 * @param loaded loaded flag
 * @return the lift speed
 */
@com.miremex.engine.MireMexCustomProposalType(
							  value = com.miremex.engine.MireMexCustomProposalType.Label.MPS
							)
 public double liftSpeed(T agent, boolean loaded)
 {


  	// Default lift speed of 1 meter per second, ignoring agent and load.
  	return  1;

 }

/**
 * @return lift speed in units specified
 */
 public final double liftSpeed(T agent, boolean loaded, com.miremex.engine.SpeedUnits unitsOFF){
    // Final wrapper converting the lift speed from meters per second.
    return com.miremex.engine.SpeedUnits.MPS.convertTo(liftSpeed(agent, loaded), unitsOFF);
 }

@MireMexInternalCodegenAPI
 public com.miremex.engine.SpeedUnits getUnitsForCodeOf_liftSpeed(){
    return com.miremex.engine.SpeedUnits.MPS;
 }

@MireMexInternalCodegenAPI public  com.miremex.engine.SpeedUnits getUnitsOf_liftSpeed() {
return com.miremex.engine.SpeedUnits.MPS;
}

/**
 * Returns the transfer speed, in meters per second
 * @param agent the agent
 * @return the transfer speed
 */
@com.miremex.engine.MireMexCustomProposalType(
							  value = com.miremex.engine.MireMexCustomProposalType.Label.MPS
							)
 public double transferSpeed(T agent)
 {


  	// Default transfer speed of 1 meter per second for any agent.
  	return  1;

 }

/**
 * @return transfer speed in units specified
 */
 public final double transferSpeed(T agent, com.miremex.engine.SpeedUnits unitsOFF){
    // Final wrapper converting the transfer speed from meters per second.
    return com.miremex.engine.SpeedUnits.MPS.convertTo(transferSpeed(agent), unitsOFF);
 }

@MireMexInternalCodegenAPI
 public com.miremex.engine.SpeedUnits getUnitsForCodeOf_transferSpeed(){
    return com.miremex.engine.SpeedUnits.MPS;
 }

@MireMexInternalCodegenAPI public  com.miremex.engine.SpeedUnits getUnitsOf_transferSpeed() {
return com.miremex.engine.SpeedUnits.MPS;
}

/**
 * Called when new Storage Resource Management Unit appears
 */
 public void onNewSRMUnit(StorageResourceManagementUnit unit)
 {

 }
/**
 * Called when new Storage Resource Management Unit changed state
 */
 public void onUnitStateChanged(StorageResourceManagementUnit unit, StorageResourceManagementUnitState state)
 {

 }

/**
 * Returns to default values the elements of this object that were declared as parameters.
 */
 public void setParametersToDefaultValues() {
   super.setParametersToDefaultValues();
 }


@MireMexInternalCodegenAPI public  Map<String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors() { return elementDescriptors; }

/**
 * Package-level entry for installing the controller directly.
 */
void setController(StackerCraneSystemController_xjal controller) {
  this.controller = controller;
}

/**
 * The markup must be a StackerCraneSystem, or the cast throws ClassCastException.
 */
public void setMarkup(com.miremex.engine.markup.AbstractMarkup markup) { this.markup = (StackerCraneSystem<T>) markup; }
public com.miremex.engine.markup.AbstractMarkup getMarkup() { return markup; }

/**
 * Plain get-style aliases that pass straight to the speed callbacks above.
 */
public double getLiftSpeed(T agent, boolean loaded, SpeedUnits units) { return liftSpeed(agent, loaded, units); }
public double getLiftSpeed(T agent, boolean loaded) { return liftSpeed(agent, loaded); }
public double getTravelSpeed(T agent, boolean loaded, SpeedUnits units) { return travelSpeed(agent, loaded, units); }
public double getTravelSpeed(T agent, boolean loaded) { return travelSpeed(agent, loaded); }
public double getTransferSpeed(T agent, SpeedUnits units) { return transferSpeed(agent, units); }
public double getTransferSpeed(T agent) { return transferSpeed(agent); }
/**
 * Initializes first, so callers get the controller as far as initializeController produces it.
 */
public StackerCraneSystemController_xjal getController() { initializeController(); return controller; }
@MireMexInternalLibraryAPI public StackerCraneMovementMode getMovementMode() { return movementMode; }

/**
 * Reports false when no controller exists, without creating one.
 */
public boolean isReady(StackerCrane crane) { return controller != null ? controller.isReady(crane) : false; }
public void repair(StackerCrane crane) { if (controller != null) controller.repair(crane); }
/**
 * Unlike repair, fail builds the controller first, so a failure can be recorded before any other
 * use.
 */
public void fail(StackerCrane crane) {
  initializeController();
  if (controller != null)
    controller.fail(crane);
}
public boolean isFailed(StackerCrane crane) { return controller != null ? controller.isFailed(crane) : false; }
public boolean isLoaded(StackerCrane crane) { return controller != null ? controller.isLoaded(crane) : false; }

/**
 * Does nothing once a controller exists. Otherwise it needs the markup, obtains the startup
 * settings or a default set, and asks them for the controller of this markup as a Crane.
 */
void initializeController() {
  if (controller != null)
    return;
  // Reports an error when the markup has not been set yet.
  if (markup == null) 
    error("Internal error: markup is not ready yet!");
  MHLSettings sett = MaterialHandlingUtils.getStartupConfig(this).getSettings();
  // Default settings are owned by this descriptor; onDestroy later destroys them for that reason.
  if (sett == null) {
    // create default settings if user didn't create ones
    sett = new MHLSettings(this.getEngine(), this, null);
    sett.setParametersToDefaultValues();
    sett.create();
    sett.start();
  }
  sett.getController((Crane) markup);
}

/**
 * A system without a controller reports every crane as IDLE.
 */
public StackerCraneState getState(StackerCrane crane) {
  return controller != null
      ? controller.getCraneState(crane) 
      : StackerCraneState.IDLE;
}
/**
 * Average times, utilization and cycle count are 0 until a controller exists.
 */
public double averagePickingTime(StackerCrane crane) {
  return controller != null ? controller.averagePickingTime(crane) : 0;
}
public double averagePickingTime(StackerCrane crane, TimeUnits units) {
  return controller != null ? controller.averagePickingTime(crane, units) : 0;
}
public double averageStorageTime(StackerCrane crane) {
  return controller != null ? controller.averageStorageTime(crane) : 0;
}
public double averageStorageTime(StackerCrane crane, TimeUnits units) {
  return controller != null ? controller.averageStorageTime(crane, units) : 0;
}
/**
 * Without a controller, the whole window since statisticsStartTime counts as IDLE and every other
 * state as 0. For example, a start of 120 seconds in a model whose time unit is minutes, at time
 * 5, gives 5 − 2 = 3.
 */
public double timeInState(StackerCrane crane, StackerCraneState state) {
  if (controller != null)
    return controller.getTimeInState(crane, state);
  
  if (state == StackerCraneState.IDLE)
    return time() - toModelTime(statisticsStartTime, TimeUnits.SECOND);
  
  return 0;
}
public double timeInState(StackerCrane crane, StackerCraneState state, TimeUnits units) {
  if (controller != null)
    return controller.getTimeInState(crane, state, units);

  // Works in seconds and then converts: at 300 seconds with a start of 120 seconds, 180 seconds
  // becomes 3 when minutes are requested.
  if (state == StackerCraneState.IDLE)
    return TimeUnits.SECOND.convertTo(
        time(TimeUnits.SECOND) - statisticsStartTime, 
        units
      );
  
  return 0;
}
public double getUtilization(StackerCrane crane) {
  return controller != null ? controller.getUtilization(crane) : 0;
}
public int numberOfAgentsHandled(StackerCrane crane) {
  return controller != null ? controller.getCycleCount(crane) : 0;
}
/**
 * The window restarts even with no controller, so IDLE time before initialization also starts
 * over.
 */
public void resetStats(StackerCrane crane) {
  this.statisticsStartTime = time(SECOND);
  if (controller != null) 
    controller.resetStats(crane);
}

public Agent getServicedAgent(StackerCrane crane) {
  return controller == null ? null : controller.getSeizer((Crane) crane);
}
public List<Agent> getAgents(StackerCrane crane) {
  // A one-element list holding the serviced agent whenever an agent is being serviced.
  Agent serviced = getServicedAgent(crane);
  return serviced != null ? List.of(serviced) : Collections.emptyList();
}
/**
 * Waiting agents are the controller's seize requests for the crane.
 */
public List<Agent> getAgentsInQueue(StackerCrane crane) {
  return controller != null ? controller.getSeizeRequestAgents((Crane) crane) : Collections.emptyList();
}

/**
 * These calls go through getController and so build the controller when needed.
 */
public void moveToInputStation(StackerCrane crane) {
  getController().moveToInputStation(crane);
}
/**
 * The trolley position is the controller's fork position, the frame position its base, and the
 * mast position its lift.
 */
public Position getTrolleyPosition(StackerCrane crane) {
  return getController().getForkPosition(crane);
}

public Position getFramePosition(StackerCrane crane) {
  return getController().getBasePosition(crane);
}

public Position getMastPosition(StackerCrane crane) {
  return getController().getLiftPosition(crane);
}

public void setState(StackerCrane crane, StackerCraneState state) {
  getController().setCraneState(crane, state);
}

/**
 * Rescales the controller's hook point into this system's space.
 */
public com.miremex.engine.Point getCurrentHookPosition(StackerCrane crane){
	initializeController();
	
	if(controller==null){
		error("Controller is null");
		return null;
	}
	
	Point result = controller.getHookPoint(crane);
    // Ratio of the markup space's pixels per meter to the controller scale's pixels per meter;
    // with 10 and 5 the factor is 2, and a point (3, 4, 0) becomes (6, 8, 0).
    double scale = controller.markup.getSpace().toPixels(1, METER) 
        / controller.getScale().toPixels(1, METER);
	// Scales the point returned by the controller in place.
	result.x *= scale;
	result.y *= scale;
	result.z *= scale;
	return result;
}

/**
 * Returned as the controller gives it, with no rescaling.
 */
public com.miremex.engine.Position getAbsoluteHookPosition(StackerCrane agv){
  return getController().getCraneHookPosition(agv);
}

/**
 * Resets the window and the controller's statistics for the whole system, not a single crane.
 */
public void resetStats() {
  this.statisticsStartTime = time(SECOND);
  if (controller != null)
    controller.resetStats();
}

public double getStatisticsStartTime() {
  return statisticsStartTime;
}

/**
 * Input and output nodes and conveyors are looked up per crane.
 */
public PointNode getInputNode(StackerCrane agv){
  return getController().getInputPointNode(agv);
  
}
public PointNode getOutputNode(StackerCrane agv){
  return getController().getOutputPointNode(agv);
}
public ConveyorPath getInputConveyor(StackerCrane agv){
  return getController().getInputConveyor(agv);
}
public ConveyorPath getOutputConveyor(StackerCrane agv){
  return getController().getOutputConveyor(agv);
}
/**
 * The nearest nodes and conveyors are looked up per storage cell.
 */
public PointNode getNearestInputNode(StorageCell cell){
  return getController().getCellInputPointNode(cell);
}

public PointNode getNearestOutputNode(StorageCell cell){
  return getController().getCellOutputPointNode(cell);
}
public ConveyorPath getNearestInputConveyor(StorageCell cell){
  return getController().getCellInputConveyor(cell);
}
public ConveyorPath getNearestOutputConveyor(StorageCell cell){
  return getController().getCellOutputConveyor(cell);
}

/**
 * Private helper returning the current model time.
 */
private double currentTime() { return time(); }

@MireMexInternalCodegenAPI public  boolean isPublicPresentationDefined(){ return false; }
@MireMexInternalCodegenAPI public  boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent) { return super.isEmbeddedAgentPresentationVisible(agent); }
/**
 * Empty hooks called at fixed points of level creation and doCreate.
 */
@MireMexInternalCodegenAPI private void onLevelsCreated() {}
@MireMexInternalCodegenAPI private void onBeforeLevelsInit() {}
@MireMexInternalCodegenAPI private void onCreateFinished() {}


// declare level and layers
 protected Level level;
 /**
  * Holds only the single level built by createLevels.
  */
 private Level[] levels;

 protected ShapeTopLevelPresentationGroup presentation;
 protected ShapeModelElementsGroup icon;


@MireMexInternalCodegenAPI private void addLevelElements() {

	 level.addAll();


}
public Level[] getLevels() { return levels; }
/**
 * Builds the one 2D/3D level and then calls the onLevelsCreated hook.
 */
private void createLevels() {

	 level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);

	levels = new Level[]{ level };


	onLevelsCreated();
}

@MireMexInternalCodegenAPI  public  ShapeTopLevelPresentationGroup getPresentationShape() { return presentation; }

@MireMexInternalCodegenAPI  public  ShapeModelElementsGroup getModelElementsShape() { return icon; }


/**
 * Builds the level structure at once, so level exists before doCreate uses it.
 */
public StackerCraneSystemDescriptor(com.miremex.engine.Engine engine, com.miremex.engine.Agent owner, com.miremex.engine.AgentList<? extends StackerCraneSystemDescriptor> parentList)
{
  super(engine, owner, parentList);
  initializeStructure();
}

@MireMexInternalCodegenAPI public  void onOwnerChanged_xjal() { super.onOwnerChanged_xjal(); onOwnerSetup(); }

/**
 * Rebuilds the levels when the base structure is instantiated.
 */
@MireMexInternalCodegenAPI public  void instantiateBaseStructure_xjal()
{
  super.instantiateBaseStructure_xjal();
  initializeStructure();
}

@MireMexInternalCodegenAPI private void initializeStructure() {
  createLevels();
  onOwnerSetup();
}

@MireMexInternalCodegenAPI private void onOwnerSetup() { 
}


/**
 * Leaves the levels unbuilt until instantiateBaseStructure_xjal runs.
 */
public StackerCraneSystemDescriptor(){
}

/**
 * The order matters: variables are initialized first, then level elements are added and the level
 * initialized, and only then is the presentation built around that level.
 */
@MireMexInternalCodegenAPI public  void doCreate()
{
  super.doCreate();
  initializeVariables();
  
  // Fetches the root agent's custom object under this key, creating an empty insertion-ordered map
  // if absent.
  Map sharedObjects = (Map<Object, Object>)getRootAgent().ext(com.miremex.engine.ExtRootModelAgent.class).getCustomObject("UsdCollections", () -> new LinkedHashMap<Object, Object>());
  

  // create new layers  
  onBeforeLevelsInit();
  addLevelElements();
  
  // initialize layers
  level.initialize();

  
  // The top-level presentation wraps the level built above.
  presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, 
    level
  );
  presentation.getConfiguration3D().setEnvironmentRotationX(0);
  presentation.getConfiguration3D().setEnvironmentRotationY(0);
  presentation.getConfiguration3D().setEnvironmentRotationZ(0);
  presentation.getConfiguration3D().setEnvironmentIntensity(1);
  presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
  presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
  presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
  
  // The icon takes its element descriptors from the stored element property of this class.
  icon = new ShapeModelElementsGroup(this,
    (ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.material_handling.StackerCraneSystemDescriptor.icon", "modelElementDescriptors"),
    new Object[0]
    );
  icon.setIconOffsets(0, 0);

  // Sets a 500 by 500 space with no third dimension.
  setupSpace(500, 500, 0);
  
  disableSteps();



  { 
    setNetworkUserDefined();
    setLayoutType(LAYOUT_USER_DEFINED);
  }

  // Applies the class's initial conditions after the space and layout are configured.
  setupInitialConditions_xjal(StackerCraneSystemDescriptor.class);

  onCreateFinished();
}

@MireMexInternalCodegenAPI public  void doStart() { 
  super.doStart();
}

@MireMexInternalCodegenAPI public  void setupPlainVariables_xjal()
{
 initializeVariables();
}

/**
 * Called from both doCreate and setupPlainVariables_xjal, so the statistics window always starts
 * at the current time in seconds.
 */
@MireMexInternalCodegenAPI private void initializeVariables(){
  
   // initializing variables if they would be part of initial conditions  
     
   statisticsStartTime = time(SECOND);
}


public  com.miremex.engine.LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() { return _childrenCommonAnimationSettings_xjal; }
@MireMexInternalCodegenAPI public  boolean getChildrenLinkToAgentDrawAboveAgents_xjal() { return false; }
@MireMexInternalCodegenAPI public  void drawLinksToAgents(boolean end, com.miremex.engine.presentation.LinkToAgentAnimator animator) { super.drawLinksToAgents(end, animator); }

public com.miremex.engine.AgentList<? extends StackerCraneSystemDescriptor> getPopulation(){ return (com.miremex.engine.AgentList<? extends StackerCraneSystemDescriptor >) super.getPopulation(); }
public List<? extends StackerCraneSystemDescriptor> agentsInRange(double x){ return (List<? extends StackerCraneSystemDescriptor>) super.agentsInRange(x); }

/**
 * Destroys the startup settings only when this descriptor owns them, as with the defaults created
 * in initializeController.
 */
public  void onDestroy() {
  MHLSettings sett = MaterialHandlingUtils.getStartupConfig(this).getSettings();
  if (sett != null && sett.getOwner() == this) {
    sett.onDestroy();
  }
  super.onDestroy();
}


/**
 * Shared by all instances: one-way black solid links of width 1, with no arrow and zero travel
 * time.
 */
@MireMexInternalCodegenAPI public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
  false, // double-way
  ColorConstants.black, // common color
  1.0, // common linewidth
  LINE_STYLE_SOLID, // common line dashes
  ARROW_NONE, // common arrow
  0 // travel time
);


}
