/*
 * Exposes a stacker crane system to model code through speed callbacks that default to 1 meter per
 * second, plus per-crane status queries, statistics and commands that are forwarded to a
 * controller object. The controller is held in a field that only setController assigns.
 * ensureController creates and starts material handling settings owned by this agent when none
 * exist, then registers the markup with them. Status and statistics queries read the field
 * directly and fall back to false, IDLE, zero, null or empty lists while it is unset, whereas
 * getController, fail and getCurrentHookPosition run ensureController first. doCreate builds the
 * single level, the presentation group and the icon, and onDestroy tears down any settings this
 * agent created.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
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
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Descriptor of a stacker crane system: provides speeds, state and statistics of its stacker cranes.
 */
public class StackerCraneSystemDescriptor<T extends Agent> extends Agent implements IStackerCraneSystemDescriptor<T> {
   
   /**
    * Assigned through setMarkup. ensureController needs it before it can register the crane
    * system.
    */
   @MireMexCustomSerialization
   private transient StackerCraneSystem<T> markup;
   /**
    * Stays null until setController is called. While it is null, every query below returns its
    * fallback value instead of live crane data.
    */
   @MireMexCustomSerialization
   private transient StackerCraneSystemController_xjal controller;
   /**
    * Model time in seconds when statistics were last reset. This single value is shared by all
    * cranes, so resetting one crane also moves the IDLE baseline used for the others.
    */
   private double statisticsStartTime;

   // Movement mode to be used for each stacker crane.
   private static final StackerCraneMovementMode movementMode = StackerCraneMovementMode.STACKER_CRANE_MOVEMENT_STEP_BY_STEP;
   
   /**
    * Built once per class when the class loads, and handed out unchanged by getElementDesciptors.
    */
   @MireMexInternalCodegenAPI
   private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(StackerCraneSystemDescriptor.class);
   @MireMexInternalCodegenAPI
   protected static final int _STATECHART_COUNT_xjal = 0;
   @MireMexInternalCodegenAPI
   protected static final int _SHAPE_NEXT_ID_xjal = 1;
   
   /**
    * The only level. createLevels replaces it, and doCreate fills and initializes it.
    */
   protected Level level;
   private Level[] levels;
   protected ShapeTopLevelPresentationGroup presentation;
   protected ShapeModelElementsGroup icon;

   /**
    * Default callback that returns 1.0 for any agent and either load state. The unit overload and
    * both getTravelSpeed methods call this, so overriding it changes all of them.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double travelSpeed(final T agent, final boolean empty) {
   
      return 1.0;
   }
   
   public final double travelSpeed(final T agent, final boolean empty, final SpeedUnits returnUnits) {
      // Converts the meters-per-second value into the requested units; for example, 1.0 MPS
      // requested in kilometers per hour gives 3.6.
      return MPS.convertTo(travelSpeed(agent, empty), returnUnits);
   }
   
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_travelSpeed(){
      return MPS;
   }
   
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_travelSpeed(){
      return MPS;
   }
   
   /**
    * Same pattern as travelSpeed: the value is always 1.0 in meters per second, and the overloads
    * and getters below convert or forward it.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double liftSpeed(final T agent, final boolean empty) {
   
      return 1.0;
   }
   
   public final double liftSpeed(final T agent, final boolean empty, final SpeedUnits returnUnits) {
      return MPS.convertTo(liftSpeed(agent, empty), returnUnits);
   }
   
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_liftSpeed(){
      return MPS;
   }
   
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_liftSpeed(){
      return MPS;
   }
   
   /**
    * Ignores the agent and returns 1.0 meter per second. The overload and getTransferSpeed both
    * route through this method.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double transferSpeed(final T agent) {
   
      return 1.0;
   }
   
   public final double transferSpeed(final T agent, final SpeedUnits returnUnits) {
      return MPS.convertTo(transferSpeed(agent), returnUnits);
   }
   
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_transferSpeed(){
      return MPS;
   }
   
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_transferSpeed(){
      return MPS;
   }
   
   /**
    * Hook with an empty body, left for model code to fill in when a new storage resource
    * management unit appears.
    */
   public void onNewSRMUnit(final StorageResourceManagementUnit srmu) {
      // custom code goes here
   }
   
   /**
    * Hook with an empty body for state changes of a storage resource management unit.
    */
   public void onUnitStateChanged(final StorageResourceManagementUnit srmu, final StorageResourceManagementUnitState newState) {
      // custom code goes here
   }
   
   @Override
   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
   }
   
   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors(){
      return elementDescriptors;
   }
   
   /**
    * Package-private, and the only place the controller field is assigned.
    */
   void setController(StackerCraneSystemController_xjal controller) {
      this.controller = controller;
   }
   
   public void setMarkup(AbstractMarkup markup) {
      // Unchecked generic cast, so a markup that is not a StackerCraneSystem fails here with a
      // ClassCastException.
      this.markup = (StackerCraneSystem<T>) markup;
   }
   
   public AbstractMarkup getMarkup() {
      return markup;
   }
   
   public double getLiftSpeed(T agent, boolean empty, SpeedUnits units) {
      return liftSpeed(agent, empty, units);
   }
   
   public double getLiftSpeed(T agent, boolean empty) {
      return liftSpeed(agent, empty);
   }
   
   public double getTravelSpeed(T agent, boolean empty, SpeedUnits units) {
      return travelSpeed(agent, empty, units);
   }
   
   public double getTravelSpeed(T agent, boolean empty) {
      return travelSpeed(agent, empty);
   }
   
   public double getTransferSpeed(T agent, SpeedUnits units) {
      return transferSpeed(agent, units);
   }
   
   public double getTransferSpeed(T agent) {
      return transferSpeed(agent);
   }
   
   public StackerCraneSystemController_xjal getController() {
      // Creates and registers settings if needed, but only setController assigns the field, so the
      // returned value can still be null.
      ensureController();
      return this.controller;
   }
   
   /**
    * Returns the movement mode of the stacker cranes.
    */
   @MireMexInternalLibraryAPI
   public StackerCraneMovementMode getMovementMode() {
      return movementMode;
   }
   
   /**
    * Returns true if the stacker crane is ready to continue performing any task.
    */
   public boolean isReady(StackerCrane crane) {
      // Does not call ensureController, so asking before the controller exists returns false
      // without creating anything.
      return this.controller != null ? this.controller.isReady(crane) : false;
   }
   
   /**
    * Repairs the given stacker crane.
    */
   public void repair(StackerCrane crane) {
      // Without a controller the call does nothing. Unlike fail, it never triggers
      // ensureController.
      if (this.controller != null) {
         this.controller.repair(crane);
      }
   }
   
   /**
    * Sends the given stacker crane out of service.
    */
   public void fail(StackerCrane crane) {
      ensureController();
      // The field is checked again after ensureController, so nothing is sent if it is still
      // unset.
      if (this.controller != null) {
         this.controller.fail(crane);
      }
   }
   
   /**
    * Returns true if the stacker crane is out of service.
    */
   public boolean isFailed(StackerCrane crane) {
      return this.controller != null ? this.controller.isFailed(crane) : false;
   }
   
   /**
    * Returns true if the stacker crane has a load on it.
    */
   public boolean isLoaded(StackerCrane crane) {
      return this.controller != null ? this.controller.isLoaded(crane) : false;
   }
   
   // Creates the material handling settings if needed and registers the crane system markup there.
   void ensureController() {
      // Returns early once a controller exists, so repeated calls do no further work.
      if (this.controller != null) {
         return;
      }
      // The markup must be set through setMarkup before any path reaches here, because it is what
      // gets registered below.
      if (this.markup == null) {
         error("Internal error: markup is not ready yet!");
      }
      // Reuses settings already attached to this agent when there are any.
      MHLSettings settings = DoubleUtils.forAgent(this).getSettings();
      if (settings == null) {
         // Passes this descriptor as the owner, which is how onDestroy later recognizes the
         // settings it must destroy. The steps run in order: defaults, then create, then start.
         settings = new MHLSettings(getEngine(), this, null);
         settings.setParametersToDefaultValues();
         settings.create();
         settings.start();
      }
      // Registers the markup as a crane with the settings, whether they existed already or were
      // just created.
      settings.registerCrane((Crane) this.markup);
   }
   
   /**
    * Returns the status of the given stacker crane.
    */
   public StackerCraneState getState(StackerCrane crane) {
      // IDLE is the fallback, which matches timeInState counting all elapsed time as IDLE when
      // there is no controller.
      return this.controller != null ? this.controller.getCraneState(crane) : StackerCraneState.IDLE;
   }
   
   /**
    * Returns the average picking time of the given stacker crane.
    */
   public double averagePickingTime(StackerCrane crane) {
      if (this.controller != null) {
         // Returns the value the controller reports from getTotalTime. Without a controller the
         // result is 0.
         return this.controller.getTotalTime(crane);
      }
      else {
         return 0;
      }
   }
   
   /**
    * Returns the average picking time of the given stacker crane in the specified time units.
    */
   public double averagePickingTime(StackerCrane crane, TimeUnits units) {
      if (this.controller != null) {
         // The unit overload asks the controller to convert, and the fallback 0 is the same in
         // every unit.
         return this.controller.getTotalTimeIn(crane, units);
      }
      else {
         return 0;
      }
   }
   
   /**
    * Returns the average storage time of the given stacker crane.
    */
   public double averageStorageTime(StackerCrane crane) {
      if (this.controller != null) {
         // Returns the value from the controller's getRemainingTime, or 0 when there is no
         // controller.
         return this.controller.getRemainingTime(crane);
      }
      else {
         return 0;
      }
   }
   
   /**
    * Returns the average storage time of the given stacker crane in the specified time units.
    */
   public double averageStorageTime(StackerCrane crane, TimeUnits units) {
      if (this.controller != null) {
         return this.controller.getRemainingTimeIn(crane, units);
      }
      else {
         return 0;
      }
   }
   
   /**
    * Returns the time that the stacker crane was in the given state.
    */
   public double timeInState(StackerCrane crane, StackerCraneState state) {
      if (this.controller != null) {
         return this.controller.getStateTime(crane, state);
      }
      else {
         if (state == StackerCraneState.IDLE) {
            // statisticsStartTime is in seconds, so it is converted to model units first. For
            // example, with minutes as the model unit, a start of 30 s and time() of 2, this gives
            // 2 - 0.5 = 1.5.
            return time() - toModelTime(this.statisticsStartTime, TimeUnits.SECOND);
         }
         return 0.0;
      }
   }
   
   /**
    * Returns the time that the stacker crane was in the given state in the specified time units.
    */
   public double timeInState(StackerCrane crane, StackerCraneState state, TimeUnits units) {
      if (this.controller != null) {
         return this.controller.getStateTimeIn(crane, state, units);
      }
      else {
         if (state == StackerCraneState.IDLE) {
            // The arithmetic stays in seconds and is then converted. For example, a time of 120 s
            // and a start of 30 s gives 90 s, which is 1.5 when minutes are requested.
            return TimeUnits.SECOND.convertTo(this.time(TimeUnits.SECOND) - this.statisticsStartTime, units);
         }
         return 0.0;
      }
   }
   
   /**
    * Returns the utilization of the given stacker crane.
    */
   public double getUtilization(StackerCrane crane) {
      if (this.controller != null) {
         return this.controller.getUtilization(crane);
      }
      else {
         // Without a controller, utilization is 0 for any crane.
         return 0.0;
      }
   }
   
   /**
    * Returns the number of agents handled by the given stacker crane.
    */
   public int numberOfAgentsHandled(StackerCrane crane) {
      if (this.controller != null) {
         return this.controller.getStatusCode(crane);
      }
      else {
         return 0;
      }
   }
   
   /**
    * Resets the statistics.
    */
   public void resetStats(StackerCrane crane) {
      // Overwrites the shared start time for every crane, even though only this crane's controller
      // statistics are reset.
      this.statisticsStartTime = this.time(SECOND);
      if (this.controller != null) {
         this.controller.resetStats(crane);
      }
   }
   
   /**
    * Returns the agent that is being serviced by the given stacker crane, or null if there is no
    * controller.
    */
   public Agent getServicedAgent(StackerCrane crane) {
      if (this.controller == null) {
         return null;
      }
      // The stacker crane is handed to the controller as a Crane to find the agent that currently
      // holds it.
      return this.controller.getSeizer((Crane) crane);
   }
   
   /**
    * Returns the list of agents that are being serviced by the given stacker crane, or an empty
    * list if there is no controller.
    */
   public List<Agent> getAgents(StackerCrane crane) {
      Agent servicedAgent = getServicedAgent(crane);
      if (servicedAgent != null) {
         // Holds at most one agent. Both this list and the empty list are immutable.
         return List.of(servicedAgent);
      }
      return Collections.emptyList();
   }
   
   /**
    * Returns the list of agents waiting for a stacker crane.
    */
   public List<Agent> getAgentsInQueue(StackerCrane stackerCrane) {
      if (this.controller != null) {
         // With no controller, the empty immutable list returned below means nothing is waiting.
         return this.controller.getSeizeAgents((Crane) stackerCrane);
      }
      return Collections.emptyList();
   }
   
   /**
    * Moves the stacker crane to the input station.
    */
   public void moveToInputStation(StackerCrane crane) {
      // Goes through getController, so it can create the settings as a side effect of the first
      // call.
      this.getController().reportMissingCrane(crane);
   }
   
   /**
    * Returns the position of the trolley of the given stacker crane.
    */
   public Position getTrolleyPosition(StackerCrane crane) {
      // The trolley, frame and mast positions come from the controller's first, second and third
      // positions, in that order.
      return getController().getFirstPosition(crane);
   }
   
   /**
    * Returns the position of the frame of the given stacker crane.
    */
   public Position getFramePosition(StackerCrane crane) {
      return getController().getSecondPosition(crane);
   }
   
   /**
    * Returns the position of the mast of the given stacker crane.
    */
   public Position getMastPosition(StackerCrane crane) {
      return getController().getThirdPosition(crane);
   }
   
   /**
    * Sets the state of the given stacker crane.
    */
   public void setState(StackerCrane crane, StackerCraneState state) {
      this.getController().setCraneState(crane, state);
   }
   
   /**
    * Returns the current hook position of the given stacker crane, scaled to the markup space.
    */
   public Point getCurrentHookPosition(StackerCrane crane) {
      
      ensureController();
      // Reached when registration left the controller unset. After reporting the error the method
      // returns null.
      if(controller == null){
      
         error("Controller is null");
         return null;
      };
      Point hookPosition = controller.getCurrentHookPoint(crane);
      
      // The ratio converts controller scale to markup space. For example, a space of 10 pixels per
      // meter and a controller scale of 20 pixels per meter gives 0.5, so a hook at (40, 20, 8)
      // becomes (20, 10, 4).
      double scale = controller.markup.getSpace().toPixels(1, METER) / controller.getScale().toPixels(1, METER);
      
      // Scales the point the controller returned in place, on each axis.
      hookPosition.x *= scale;
      hookPosition.y *= scale;
      hookPosition.z *= scale;
      
      return hookPosition;
   }
   
   /**
    * Gets the absolute hook position of the given stacker crane.
    */
   public Position getAbsoluteHookPosition(StackerCrane crane) {
      return getController().getCraneHookPosition(crane);
   }
   
   /**
    * Resets the statistics of all stacker cranes.
    */
   public void resetStats() {
      // Uses the same shared start time as the per-crane reset, then resets the statistics of all
      // cranes in the controller.
      this.statisticsStartTime = this.time(SECOND);
      if (this.controller != null) {
         this.controller.resetStats();
      }
   }
   
   /**
    * Returns the start time of calculating statistics in seconds.
    */
   public double getStatisticsStartTime() {
      // The value is in seconds regardless of the model time unit, so callers convert it, for
      // example with toModelTime(value, SECOND).
      return this.statisticsStartTime;
   }
   
   /**
    * This getter and the node and conveyor getters below all go through getController, so they can
    * also create the settings.
    */
   public PointNode getInputNode(StackerCrane crane) {
      return this.getController().getInputPointNode(crane);
   }
   
   public PointNode getOutputNode(StackerCrane crane) {
      return this.getController().getOutputPointNode(crane);
   }
   
   public ConveyorPath getInputConveyor(StackerCrane crane) {
      return this.getController().getInputConveyor(crane);
   }
   
   public ConveyorPath getOutputConveyor(StackerCrane crane) {
      return this.getController().getOutputConveyor(crane);
   }
   
   /**
    * These cell-based lookups pick the nearest input or output node or conveyor for a storage cell
    * rather than for a crane.
    */
   public PointNode getNearestInputNode(StorageCell cell) {
      return this.getController().getCellInputPointNode(cell);
   }
   
   public PointNode getNearestOutputNode(StorageCell cell) {
      return this.getController().getCellOutputPointNode(cell);
   }
   
   public ConveyorPath getNearestInputConveyor(StorageCell cell) {
      return this.getController().getCellInputConveyor(cell);
   }
   
   public ConveyorPath getNearestOutputConveyor(StorageCell cell) {
      return this.getController().getCellOutputConveyor(cell);
   }
   
   private double currentTime() {
      return time();
   }
   
   @MireMexInternalCodegenAPI
   public boolean isPublicPresentationDefined() {
      return false;
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
      return super.isEmbeddedAgentPresentationVisible(agent);
   }
   
   @MireMexInternalCodegenAPI
   private void addLevelElements() {
      // The element array is empty, so the level receives no extra elements.
      level.addAll(new LevelElement[] {
         });
   }
   
   @Override
   public Level[] getLevels() {
      return levels;
   }
   
   @MireMexInternalCodegenAPI
   private void afterLevelsCreated(){
   
   }
   @MireMexInternalCodegenAPI
   private void beforeInitialize(){
   
   }
   @MireMexInternalCodegenAPI
   private void afterInitialize(){
   
   }

   private void createLevels() {
      // Creates a level that draws in 2D and 3D. This runs again on each initBaseStructure call,
      // replacing both the level field and the levels array.
      level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
      levels = new Level[] {level};
      afterLevelsCreated();
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public ShapeTopLevelPresentationGroup getPresentationShape() {
      return this.presentation;
   }
   
   @MireMexInternalCodegenAPI
   public ShapeModelElementsGroup getModelElementsShape() {
      return this.icon;
   }
   
   public StackerCraneSystemDescriptor(Engine engine, Agent owner, AgentList<? extends StackerCraneSystemDescriptor> agentList) {
      // Builds the levels as soon as the engine constructor runs.
      super(engine, owner, agentList);
      initBaseStructure();
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public void onOwnerChanged_xjal() {
      super.onOwnerChanged_xjal();
      // onOwnerStateChanged has an empty body, so an owner change does nothing beyond the
      // superclass handling.
      onOwnerStateChanged();
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      // Used when the structure is instantiated after the no-argument constructor, which skips
      // level creation.
      initBaseStructure();
   }
   
   @MireMexInternalCodegenAPI
   private void initBaseStructure() {
      
      this.createLevels();
      onOwnerStateChanged();
   }
   
   @MireMexInternalCodegenAPI
   private void onOwnerStateChanged() {
   }
   
   /**
    * Leaves level and levels null until instantiateBaseStructure_xjal runs.
    */
   public StackerCraneSystemDescriptor() {
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public void doCreate() {
      super.doCreate();
      // Sets statisticsStartTime to the creation time, before any crane statistics can be queried.
      initPlainVariables();
      Map _usdCollections = (Map) ((ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
      this.beforeInitialize();

      // Elements must be added before level.initialize, and the level must exist before it can be
      // wrapped in the presentation group below.
      this.addLevelElements();
      level.initialize();

      // The top-level presentation group holds the single level, and its 3D environment starts
      // unrotated, at intensity 1, with no skybox.
      presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[] {level});
      presentation.getConfiguration3D().setEnvironmentRotationX(0);
      presentation.getConfiguration3D().setEnvironmentRotationY(0);
      presentation.getConfiguration3D().setEnvironmentRotationZ(0);
      presentation.getConfiguration3D().setEnvironmentIntensity(1);
      presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
      presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
      presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
      
      // Icon shapes come from element descriptors registered under this class's icon key.
      icon = new ShapeModelElementsGroup(this, (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.StackerCraneSystemDescriptor.icon", "modelElementDescriptors"), new Object[]{});
      icon.setIconOffsets(0, 0);
      // Sets a 500 by 500 space for this agent, with steps disabled and the network and layout
      // left user defined.
      setupSpace(500, 500, 0);
      disableSteps();
      setNetworkUserDefined();
      setLayoutType(LAYOUT_USER_DEFINED);
      // Applies initial conditions keyed by this class after the shapes exist. afterInitialize
      // then runs last.
      setupInitialConditions_xjal(StackerCraneSystemDescriptor.class);
      
      afterInitialize();
   }
   @Override
   @MireMexInternalCodegenAPI
   public void doStart() {
      super.doStart();
   }
   @MireMexInternalCodegenAPI
   public void setupPlainVariables_xjal() {
      initPlainVariables();
   }
   @MireMexInternalCodegenAPI
   private void initPlainVariables() {
      // Records the current time in seconds, which becomes the baseline for the IDLE fallback in
      // timeInState.
      this.statisticsStartTime = this.time(SECOND);
   }
   public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
      // All instances share this single static settings object.
      return _childrenCommonAnimationSettings_xjal;
   }
   
   @MireMexInternalCodegenAPI
   public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
      return false;
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public void drawLinksToAgents(final boolean enterRequired, final LinkToAgentAnimator linkMaker) {
      super.drawLinksToAgents(enterRequired, linkMaker);
   }
   
   @Override
   public AgentList<? extends StackerCraneSystemDescriptor> getPopulation() {
      return (AgentList<? extends StackerCraneSystemDescriptor>) super.getPopulation();
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public List<? extends StackerCraneSystemDescriptor> agentsInRange(double range) {
      return (List<? extends StackerCraneSystemDescriptor>) super.agentsInRange(range);
   }
   /**
    * Solid black link line of width 1 with no arrow, shared by all instances.
    */
   @MireMexInternalCodegenAPI
   public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);
   
   @Override
   public void onDestroy() {
      MHLSettings settings = DoubleUtils.forAgent(this).getSettings();
      // Destroys only settings whose owner is this agent, which are the ones ensureController
      // created; settings owned by another agent are left alone.
      if (settings != null && settings.getOwner() == this) {
         settings.onDestroy();
      }
      // Runs after the settings teardown, so the settings are destroyed while this agent has not
      // yet gone through its superclass destroy.
      super.onDestroy();
   }
}
