/*
 * Wraps a robot markup as an agent: it holds two parameters (the end effector and the gripper
 * length in meters), builds its own level and presentation, and offers an API that forwards to a
 * RobotController_xjal once one is present. A controller arrives through attachController, or
 * ensureController asks the space's startup settings for one for the markup. Without a controller,
 * queries fall back to forward kinematics from the markup or to neutral defaults such as IDLE,
 * zero or an empty list. Control calls such as moveTo, attachAgent, canReach and fail go through
 * ensureController first. setMarkup must run before any path that reads the markup, including
 * onStartup.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Robot;
import com.miremex.engine.markup.RobotApproachType;
import com.miremex.engine.markup.RobotEndEffector;
import com.miremex.engine.markup.RobotState;
import com.miremex.engine.markup.material_handling.IRobotDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RobotDescriptor<T extends Agent> extends Agent implements IRobotDescriptor<T> {
   
   /**
    * These callbacks do nothing by default; a subclass overrides them to add behaviour.
    */
   public void onSeize(T agentInside) {}
   
   public void onRobotMovementStart() {}
   
   public void onRobotMovementEnd() {}
   
   public void onAgentProcessingStart(T agentInside) {}
   
   public void onAgentProcessingEnd(T agentInside) {}
   
   public void onRelease(T agentInside) {}
   
   public void onRobotStateChanged(T agentInside, RobotState state) {}
   
   public RobotEndEffector endEffector;
   @MireMexInternalCodegenAPI
   public RobotEndEffector _endEffector_DefaultValue_xjal() {
      return RobotEndEffector.ROBOT_END_EFFECTOR_GRIPPER;
   }
   public void set_endEffector(RobotEndEffector p_endEffector) {
      // Enum values are compared by reference, so setting the current value returns early and
      // fires no hooks.
      if(p_endEffector == endEffector) return;
      RobotEndEffector prev_endEffector = endEffector;
      endEffector = p_endEffector;
      // The hook gets the old value, then the agent-wide onChange runs.
      onChange_endEffector_xjal(prev_endEffector);
      onChange();
   }
   protected void onChange_endEffector() {
      // Passes the current value as "previous", so the hook runs without an actual change.
      onChange_endEffector_xjal(endEffector);
   }
   
   @MireMexInternalCodegenAPI
   protected void onChange_endEffector_xjal(RobotEndEffector previous) {
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
   public double gripperLength;
   @MireMexInternalCodegenAPI
   public double _gripperLength_DefaultValue_xjal() {
      return 0.3;
   }
   
   public double gripperLength(LengthUnits units) {
      // The field always holds meters; asking for centimeters turns the default 0.3 into 30.
      return METER.convertTo(gripperLength, units);
   }
   
   public void set_gripperLength(double value, LengthUnits units) {
      // Converts to meters first and then uses the notifying setter, so 30 cm is stored as 0.3.
      set_gripperLength( units.convertTo( value, METER ) );
   }
   
   public void set_gripperLength(double p_gripperLength) {
      // An exact double compare; NaN never equals itself, so setting NaN always notifies.
      if(p_gripperLength == gripperLength) return;
      double prev_gripperLength = gripperLength;
      gripperLength = p_gripperLength;
      onChange_gripperLength_xjal(prev_gripperLength);
      onChange();
   }
   protected void onChange_gripperLength() {
      onChange_gripperLength_xjal(gripperLength);
   }
   
   @MireMexInternalCodegenAPI
   protected void onChange_gripperLength_xjal(double previous) {
   }
   
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsForCodeOf_gripperLength() {
      return METER;
   }
   
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsOf_gripperLength() {
      return METER;
   }
   
   @Override
   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
      // Assigns the fields directly, so no change hooks fire for defaults.
      endEffector = _endEffector_DefaultValue_xjal();
      gripperLength = _gripperLength_DefaultValue_xjal();
   }
   
   @Override
   public boolean setParameter(String type, Object value, boolean notify) {
      // notify chooses between the hook-firing setter and a silent assignment. gripperLength takes
      // any Number, so Integer 1 becomes 1.0. A value of the wrong type throws ClassCastException,
      // and unknown names go to the superclass.
      switch ( type ) {
         case "endEffector":
            if ( notify )
               set_endEffector( (RobotEndEffector) value );
            else
               this.endEffector = (RobotEndEffector) value;
            return true;
         case "gripperLength":
            if ( notify )
               set_gripperLength( ( (Number) value ).doubleValue() );
            else
               this.gripperLength = ( (Number) value ).doubleValue();
            return true;
      }
      return super.setParameter( type, value, notify );
   }
   
   @Override
   public <T> T getParameter(String type) {
      switch ( type ) {
         case "endEffector":
            return (T) endEffector;
         case "gripperLength":
            // The double is boxed as a Double, so the caller's T must accept a Double or the
            // unchecked cast fails where the result is used.
            return (T) (Double) gripperLength;
      }
      return super.getParameter( type );
   }
   
   @MireMexInternalCodegenAPI
   private static String[] parameterNamesCache;
   
   @Override
   public String[] getParameterNames() {
      // The static cache is shared by every instance and built on first use: the superclass names,
      // then endEffector and gripperLength.
      String[] cache = parameterNamesCache;
      if ( cache == null ) {
         List<String> names = new ArrayList<>( Arrays.asList( super.getParameterNames() ) );
         names.add( "endEffector" );
         names.add( "gripperLength" );
         cache = names.toArray( new String[names.size()] );
         parameterNamesCache = cache;
      }
      return cache;
   }
   @MireMexInternalCodegenAPI
   private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RobotDescriptor.class);
   
   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors() {
      return elementDescriptors;
   }
   @MireMexCustomSerialization
   private transient RobotController_xjal controller;
   @MireMexCustomSerialization
   private transient Robot robot;
   
   /** Controller Initialization */
   void attachController(RobotController_xjal controller) {
      // The controller's engine and owner are adopted only when this agent has none of its own.
      this.controller = controller;
      if ( getEngine() == null ) {
         setEngine( controller.getEngine() );
      }
      if ( getOwner() == null ) {
         restoreOwner( controller.getOwner() );
      }
   }
   
   public void setMarkup(AbstractMarkup markup) {
      // The cast means any markup other than a Robot throws ClassCastException.
      this.robot = (Robot)markup;
   }
   
   public AbstractMarkup getMarkup() {
      return robot;
   }
   
   /** Controller Loading */
   void ensureController() {
      // Does nothing once a controller exists. Otherwise the markup must already be set, or an
      // error is reported.
      if(controller != null) return;
      if(robot == null) error("Internal error: markup is not ready yet!");
      
      // init controller from space markup
      AgentUtils.getStartupConf(robot.getSpace()).getSettings().getController(robot);
   }
   
   public void onFailed() {
   }
   
   public void onRepaired() {
   }
   
   private double currentTime() {
      return time();
   }
   @MireMexInternalCodegenAPI
   protected static final int _STATECHART_COUNT_xjal = 0;
   /**
    * A single view area at the origin, 1000 by 600.
    */
   public ViewArea _origin_VA = new ViewArea( this, "[Origin]", 
      0.0, 0.0, 1000.0, 600.0 );
   @MireMexInternalCodegenAPI
   protected static final int _SHAPE_NEXT_ID_xjal = 1;
   protected Level level;
   private Level[] levels;
   protected ShapeTopLevelPresentationGroup presentation;
   protected ShapeModelElementsGroup icon;
   
   
   @Override
   @MireMexInternalCodegenAPI
   public int getViewAreas(Map<String, ViewArea> vareas) {
      // vareas may be null when only the count is wanted; this class adds 1 to the parent's count.
      if(vareas != null) {
         vareas.put("_origin_VA", _origin_VA
         );
      }
      return 1 + super.getViewAreas(vareas);
   }
   
   @MireMexInternalCodegenAPI
   public boolean isPublicPresentationDefined() {
      return false;
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public boolean isEmbeddedAgentPresentationVisible(Agent a) {
      return super.isEmbeddedAgentPresentationVisible(a);
   }
   
   @MireMexInternalCodegenAPI
   private void addLevelElements() {
      level.addAll(
      );
   }
   
   public Level[] getLevels() {
      return levels;
   }
   
   @MireMexInternalCodegenAPI
   private void afterLevelsCreated() {
   }
   
   @MireMexInternalCodegenAPI
   private void beforeInitialize() {
   
   }
   
   @MireMexInternalCodegenAPI
   private void afterInitialize() {
   
   }
   
   private void initializeLevels() {
      // Exactly one level is created, and the levels array holds only it.
      level = new com.miremex.engine.markup.Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
      levels = new com.miremex.engine.markup.Level[] {
          level
      };
      afterLevelsCreated();
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public ShapeTopLevelPresentationGroup getPresentationShape() {
      return presentation;
   }
   
   @MireMexInternalCodegenAPI
   public ShapeModelElementsGroup getModelElementsShape() {
      return icon;
   }
   
   public RobotDescriptor(Engine __engine, Agent __owner, AgentList<? extends com.miremex.libraries.material_handling.RobotDescriptor>  __selfList) {
      // The structure is built here, so the level exists before doCreate calls initialize on it.
      super(__engine, __owner, (AgentList) __selfList);
      initStructure();
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public void onOwnerChanged_xjal() {
      // A new owner re-runs the structure-created step, not the full structure build.
      super.onOwnerChanged_xjal();
      onStructureCreated();
   }
   
   @Override
   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      initStructure();
   }
   
   @MireMexInternalCodegenAPI
   private void initStructure() {
      initializeLevels();
      onStructureCreated();
   }
   
   @MireMexInternalCodegenAPI
   private void onStructureCreated() {
   
   }
   
   
   
   public RobotDescriptor() {
   }
   
   public RobotDescriptor(
          RobotEndEffector p_endEffector,
          double p_gripperLength
   ) {
      super();
      // Fields are assigned directly after marking parameters as set, so no change hooks run.
      markParametersAreSet();
      this.endEffector = p_endEffector;
      this.gripperLength = p_gripperLength;
   }
   @Override
   @MireMexInternalCodegenAPI
   public void doCreate() {
      // Order matters: level elements are added and the level initialized before the presentation
      // group wraps that level.
      super.doCreate();
      // Init code plain variables
      onPlainVariablesSetup();
      Map<String, Object> usd = (Map<String, Object>) getRootAgent().ext( ExtRootModelAgent.class ).getCustomObject( "UsdCollections", ( ) -> new LinkedHashMap<>() );
      beforeInitialize();
      addLevelElements();
      level.initialize();
      presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0
      ,level);
      icon = new ShapeModelElementsGroup(this, ( com.miremex.engine.presentation.ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.material_handling.RobotDescriptor.icon", "modelElementDescriptors"));
      icon.setIconOffsets(0.0, 0.0);
      // The agent's own space is 500 by 500 and flat.
      setupSpace( 500.0, 500.0, 0.0 );
      
      disableSteps();
      setNetworkUserDefined();
      setLayoutType( LAYOUT_USER_DEFINED );
      setupInitialConditions_xjal(com.miremex.libraries.material_handling.RobotDescriptor.class);
      
      afterInitialize();
   }
   @Override
   @MireMexInternalCodegenAPI
   public void doStart() {
      super.doStart();
   }
   @Override
   @MireMexInternalCodegenAPI
   public void onStartup() {
      super.onStartup();
      // Builds and caches the kinematics from the markup, then pushes the gripper length in meters
      // to the markup as its width.
      getKinematics();
      robot.setGripperWidth( gripperLength( LengthUnits.METER ) );
   }
   @MireMexInternalCodegenAPI
   public void setupPlainVariables_xjal() {
      onPlainVariablesSetup();
   }
   
   @MireMexInternalCodegenAPI
   private void onPlainVariablesSetup() {
   }
   
   @Override
   public AgentList<? extends com.miremex.libraries.material_handling.RobotDescriptor> getPopulation() {
      return super.getPopulation();
   }
   
   @Override
   public List<? extends com.miremex.libraries.material_handling.RobotDescriptor> agentsInRange(double distance) {
      return super.agentsInRange(distance);
   }
   
   @MireMexInternalCodegenAPI
   public boolean isLoggingToDB(LoggingType loggingType) {
      return false;
   }
   // ____ controller access utilities _____________________________________________________
   private RobotKinematics kinematics;
   private RobotKinematics getKinematics() {
      // Built once from the markup and reused; it needs robot to be set.
      if(kinematics == null)
         kinematics = RobotUtils.createKinematics(robot);
      return kinematics;
   }
   
   private RobotController_xjal getController() {
      // Creates the controller on demand, unlike hasController, which only checks.
      ensureController();
      return controller; 
   }
   
   private boolean hasController() {
      if(controller != null)
         return true;
      return false; 
   }
   
   public double[] getLinkEnd(int link) {
      // Without a controller, link i maps to kinematic frame i+1, so link 0 reads frame 1. With a
      // controller, the index goes through unchanged.
      if(controller == null)
         return getKinematics().framePosition(link+1);
      return controller.getLinkEnd(link);
   }
   
   // ____ API methods _____________________________________________________
   
   public double getGripperLength() {
      // Returns pixels, not meters: the stored meters are scaled by the markup space.
      return robot.getSpace().getScale().toPixels(gripperLength( LengthUnits.METER ), LengthUnits.METER );
   }
   
   public void setGripperLength(double gripperLength) {
      // A silent assignment in meters with no change hooks. The markup's gripper width is pushed
      // only in onStartup.
      this.gripperLength = gripperLength;
   }
   
   public RobotEndEffector getEndEffector() {
      return endEffector;
   }
   
   public void setEndEffector(RobotEndEffector p_endEffector) {
      // A change is allowed only while IDLE or MOVING_HOME; otherwise a warning is issued and the
      // old value stays. With no controller the state reads IDLE, so it is always allowed.
      if(getState() != RobotState.IDLE && getState() != RobotState.MOVING_HOME) {
         robot.getSpace().warning(MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_CHANGE_END_EFFECTOR.getFormattedText(robot.getName()));
      } else {
         this.endEffector = p_endEffector;
      }
   }
   
   public boolean canReach(double x, double y, double z, RobotApproachType approachType) {
      // Forces a controller to exist before the reach check.
      ensureController();
      return controller.canReach(new Point(x, y, z), approachType);
   }
   
   public boolean canReach(Agent agent, RobotApproachType approachType) {
      ensureController();
      return controller.canReach(agent, approachType);
   }
   
   /** Indicates whether robot cannot execute any requests */
   public boolean isFailed() {
      // Reports not failed when there is no controller.
      if(hasController()) return controller.isStopped();
      return false;
   }
   
   /** Force robot to be failed. Robot is out of order until repair */
   public void fail() {
      // May create a controller through getController in order to stop it.
      if(!isFailed())
         getController().stop();
   }
   
   /** Turn robot to working state */
   public void repair() {
      // Acts only when failed, which needs a controller, so it never creates one.
      if(isFailed())
         getController().resume();
   }
   
   private double statisticsStartTime = 0.0;
   /** Returns time of statistics reset */
   public double getStatisticsStartTime() {
      return statisticsStartTime;
   }
   
   public double getUtilization() {
      if(hasController()) return controller.getUtilization();
      return 0.0;
   }
   
   public void resetStats() {
      // The reset time is recorded even without a controller, since timeInState(IDLE) measures
      // from it.
      statisticsStartTime = time();
      if(hasController()) controller.resetStatistics();
   }
   
   /** Reference to currently loaded agent */
   public T getAgent() {
      // An unchecked cast; it yields null when there is no controller.
      if(hasController()) return (T)controller.getCurrentAgent();
      return null;
   }
   
   /** List of agents in queue to robot */
   public List<T> getAgentsInQueue() {
      if(hasController()) {
         // Each queued agent is cast to T and collected into an unmodifiable list.
         return controller.getQueuedAgents().stream().map(v-> (T)v).collect(Collectors.toUnmodifiableList());
      }
      return Collections.emptyList();
   }
   
   /** Current state of robot */
   public RobotState getState() {
      if(hasController()) return controller.getState();
      return RobotState.IDLE;
   }
   
   /** 
    * Returns the rotations of the given link
    */
   public double[] getLinkRotations(int space) {
      // The index goes to the controller, or to frameOrientation as given.
      if(hasController()) return controller.getLinkAngles(space);
      return getKinematics().frameOrientation(space);
   }
   
   public double timeInState(RobotState state, TimeUnits units){
   	// Converts from the engine's time unit to the requested units.
   	return getEngine().getTimeUnit().convertTo(timeInState(state), units);
   }
   
   /**
    * This returns the accumulated time when robot resided in the designated state.
    * Without a controller, timeInState(IDLE) is the time since statistics reset
    **/
   public double timeInState(RobotState state) {
      if(hasController()) return controller.getTimeInState(state);
      // With a reset at 10 and a current time of 25, IDLE reports 15 and every other state reports
      // 0.
      if(state == RobotState.IDLE) return time() - statisticsStartTime;
      return 0;
   }
   
   public int numberOfItemsProcessed() {
      if(hasController()) return controller.getProcessedCount();
      return 0;
   }
   
   public double averageCycleTime() {
      // Reports 0 until a controller exists.
      if(hasController()) return controller.getAverageProcessTime();
      return 0;
   }
   
   public double averageCycleTime(TimeUnits units) {
   	return getEngine().getTimeUnit().convertTo(averageCycleTime(), units);
   }
   
   // ________ API control methods ____________________________________
   
   public void moveTo(Point destination, RobotApproachType approachType, double transitionTime, TimeUnits timeUnits, boolean attachEntity) {
      // Creates the controller on demand before moving.
      getController().moveTo(destination, approachType, transitionTime, timeUnits, attachEntity);
   }
   
   public void moveTo(T agent, RobotApproachType approachType, double transitionTime, TimeUnits timeUnits, boolean attachEntity) {
      getController().moveTo(agent, approachType, transitionTime, timeUnits, attachEntity);
   }
   
   public void attachAgent(T agent) {
      getController().attachAgent(agent);
   }
   
   public void detachAgent() {
      // Without a controller this does nothing and creates none.
      if(hasController()) controller.detachAgent();
   }
   
}
