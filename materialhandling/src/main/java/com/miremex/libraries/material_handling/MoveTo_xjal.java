/*
 * Moves each agent that passes through along a per-agent movement path, holding it in an embedded
 * manual Delay until the path's end is reached. When an agent enters the delay, startMove records
 * a MoveToInfo in moveInfos and, through the MoveHook listener, installs a MoveBehavior on the
 * agent's MovingEntityDelegate; when it exits, stopMove undoes both. MoveToInfo models the travel
 * as a chain of motion profiles, each with a start time, a start speed and a constant
 * acceleration, and schedules TargetReachEvent and ProgressEvent on the settings' event executor.
 * A target-reach event ends the agent's stay in the delay, and a progress event restarts the
 * profile at maximum speed once the speed change is over. Speeds, accelerations, distances and
 * times are handled in m/s, m/s², meters and seconds.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.processmodeling.Delay;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generic in the agent type T; the in and out ports are mapped onto the embedded delay's ports in
 * doCreate.
 */
public class MoveTo_xjal<T extends Agent> extends MHLBlock_xjal {
   /**
    * Listener built by createMovementCallbacks; every MoveBehavior returns it from getListener,
    * and startMove and stopMove call it to install and clear the agent's motion controller.
    */
   private AgentMovementListener movementCallbacks;
   /**
    * One record per agent now moving, kept in insertion order; added in startMove and removed in
    * stopMove, and MoveBehavior and the event handlers look agents up here.
    */
   @MireMexCustomSerialization
   private transient LinkedHashMap<T, MoveToInfo> moveInfos;
   @MireMexInternalCodegenAPI
   private static Map<String, IElementDescriptor> elementDescriptors;
   @MireMexInternalCodegenAPI
   protected static final int BASE_ELEMENT_ID = 0;
   /**
    * Embedded manual delay that holds the moving agents; built by createDelay in initStructure and
    * configured in doCreate.
    */
   public Delay<T> delay;
   public ViewArea _origin_VA;
   @MireMexInternalCodegenAPI
   protected static final int RECTANGLE_ID = 2;
   @MireMexInternalCodegenAPI
   protected static final int OVAL_ID = 3;
   @MireMexInternalCodegenAPI
   protected static final int LINE_ID = 4;
   @MireMexInternalCodegenAPI
   protected static final int POLY_LINE_ID = 5;
   @MireMexInternalCodegenAPI
   protected static final int GROUP_ID = 6;
   @MireMexInternalCodegenAPI
   protected static final int LEVEL_ID = 7;
   protected ShapeRectangle rectangle;
   protected ShapeOval oval;
   protected ShapeLine line;
   protected ShapePolyLine polyLine;
   protected ShapeGroup group;
   protected Level level;
   private Level[] levels;
   public Port<Object, Object> in;
   public Port<Object, Object> out;
   /**
    * Resolved through the owner chain by bindOwnerRefs; null when the owner is not a
    * TransporterSendTo_xjal or that owner gives none.
    */
   @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
   public transient Store store;
   @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
   public transient Retrieve retrieve;

   /**
    * The default returns null, which makes startMove report the movement parameter as unspecified,
    * so a working block overrides this to give each agent its path.
    */
   public IMovement movement(T agent) {
      MoveTo_xjal self = this;
      return null;
   }

   /** The distance (meters) still to go of the agent moving along {@code movement}; 0 when none moves along it. */
   double distanceLeft(IMovement movement) {
      // Linear scan that compares movements by identity, so an equal but distinct IMovement object
      // yields 0.
      for (MoveToInfo info : this.moveInfos.values()) {
         if (info.movement == movement) {
            return info.distance - info.currentOffset();
         }
      }
      return 0.0D;
   }

   /**
    * Default of 1 m/s; the overload that takes units converts this MPS value.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double currentSpeed(T agent) {
      MoveTo_xjal self = this;
      return 1.0D;
   }

   public final double currentSpeed(T agent, SpeedUnits units) {
      return MPS.convertTo(this.currentSpeed(agent), units);
   }

   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_currentSpeed() {
      return MPS;
   }

   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_currentSpeed() {
      return MPS;
   }

   /**
    * Read again by MoveToInfo.restart on every restart, so an override may return a new value per
    * call; default 1 m/s.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double maxSpeed(T agent) {
      MoveTo_xjal self = this;
      return 1.0D;
   }

   public final double maxSpeed(T agent, SpeedUnits units) {
      return MPS.convertTo(this.maxSpeed(agent), units);
   }

   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_maxSpeed() {
      return MPS;
   }

   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_maxSpeed() {
      return MPS;
   }

   /**
    * Default 0 m/s²; with zero acceleration, restart sets the speed straight to maxSpeed instead
    * of ramping up.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
   public double acceleration(T agent) {
      MoveTo_xjal self = this;
      return 0.0D;
   }

   public final double acceleration(T agent, AccelerationUnits units) {
      return MPS_SQ.convertTo(this.acceleration(agent), units);
   }

   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsForCodeOf_acceleration() {
      return MPS_SQ;
   }

   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsOf_acceleration() {
      return MPS_SQ;
   }

   /**
    * Used negated when an agent starts above maxSpeed; the default 0 makes the speed drop to
    * maxSpeed at once.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
   public double deceleration(T agent) {
      MoveTo_xjal self = this;
      return 0.0D;
   }

   public final double deceleration(T agent, AccelerationUnits units) {
      return MPS_SQ.convertTo(this.deceleration(agent), units);
   }

   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsForCodeOf_deceleration() {
      return MPS_SQ;
   }

   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsOf_deceleration() {
      return MPS_SQ;
   }

   /**
    * Called by delayEnter after startMove, so the agent is already placed on its path.
    */
   public void onEnter(T agent) {
      MoveTo_xjal self = this;
   }

   /**
    * Called by delayExit after stopMove has removed the agent's move record.
    */
   public void onExit(T agent) {
      MoveTo_xjal self = this;
   }

   /**
    * Called when the embedded delay reports a removal; move cleanup is done by remove(Agent,
    * FlowchartBlock), not here.
    */
   public void onRemove(T agent) {
      MoveTo_xjal self = this;
   }

   /**
    * Called from targetReached before the agent's motion is stopped and its delay ended.
    */
   public void onTargetReach(T agent) {
      MoveTo_xjal self = this;
   }

   @Override
   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
   }

   @Override
   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors() {
      return elementDescriptors;
   }

   @Override
   public String getNameOf(Agent agent) {
      // Gives the embedded delay the fixed name delay; other agents fall back to the superclass.
      return agent == this.delay ? "delay" : super.getNameOf(agent);
   }

   @Override
   public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
      return super.getAnimationSettingsOf(agent);
   }

   @Override
   public String getNameOf(AgentList<?> list) {
      return super.getNameOf(list);
   }

   @Override
   public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
      return super.getAnimationSettingsOf(list);
   }

   /**
    * Anonymous Delay subclass that routes the delay's enter, exit and remove callbacks to this
    * block and turns off its database logging.
    */
   protected Delay<T> createDelay() {
      return new Delay<T>(this.getEngine(), this, null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType type) {
            return false;
         }

         public void onEnter(T agent, double delayTime) {
            MoveTo_xjal.this.delayEnter(this, agent, delayTime);
         }

         public void onExit(T agent) {
            MoveTo_xjal.this.delayExit(this, agent);
         }

         public void onRemove(T agent) {
            MoveTo_xjal.this.delayRemove(this, agent);
         }
      };
   }

   /**
    * Manual type keeps each agent until stopDelay is called, which targetReached does;
    * maximumCapacity is switched on, the other settings take the delay's own defaults, and input
    * is not read.
    */
   private void configureDelay(Delay<T> delay, TableInput input) {
      delay.type = Delay.MANUAL;
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureDelay(Delay<T> delay, TableInput input) {
   }

   /**
    * Motion starts before the user's onEnter so the hook sees a moving agent; delayTime is not
    * read because the move, through stopDelay, decides when the agent leaves.
    */
   private void delayEnter(Delay<T> delay, T agent, double delayTime) {
      this.startMove(agent);
      this.onEnter(agent);
   }

   /**
    * Motion stops first so the final position is fixed and the record removed before onExit runs.
    */
   private void delayExit(Delay<T> delay, T agent) {
      this.stopMove(agent);
      this.onExit(agent);
   }

   private void delayRemove(Delay<T> delay, T agent) {
      this.onRemove(agent);
   }

   /**
    * Order matters: the agent's space is set from the movement before any position is written, and
    * the record is put into moveInfos before onAgentArrived installs the MoveBehavior, whose
    * methods look the agent up there.
    */
   private void startMove(T agent) {
      IMovement movement = this.movement(agent);
      // With the default movement() this branch is always taken.
      if (movement == null) {
         this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("movement"));
      }

      agent.setSpace(movement.getSpace());
      MoveToInfo info = new MoveToInfo(agent, movement);
      this.moveInfos.put(agent, info);
      // Starts from the agent's own current speed, so an agent entering at rest with nonzero
      // acceleration ramps up toward maxSpeed.
      info.start();
      this.movementCallbacks.onAgentArrived(agent);
   }

   /**
    * Requires a record for the agent, since get returns null otherwise; stop freezes the offset
    * and cancels events before the delegate's position refresh, and the record is removed before
    * the motion controller is cleared.
    */
   private void stopMove(Agent agent) {
      this.moveInfos.get(agent).stop();
      MovingEntityDelegate.getDelegate(agent).updatePosition();
      this.moveInfos.remove(agent);
      this.movementCallbacks.onAgentDeparted(agent);
   }

   /**
    * Run by a ProgressEvent once the speed change is due; passing maxSpeed as the start speed
    * makes restart build a constant-speed profile when maxSpeed is unchanged.
    */
   private void progressMove(T agent, double speed) {
      this.moveInfos.get(agent).restart(speed);
   }

   /**
    * The null check makes a late event for an agent already gone do nothing; the motion is frozen
    * at its final offset before stopDelay hands the agent back to the delay.
    */
   private void targetReached(T agent) {
      if (this.moveInfos.get(agent) != null) {
         this.onTargetReach(agent);
         this.moveInfos.get(agent).stop();
         this.delay.stopDelay(agent);
      }
   }

   /**
    * Returns null for an agent not moving in this block; otherwise it takes the agent out of the
    * delay first and only then stops its move, throwing RuntimeException if the delay gives
    * nothing back.
    */
   @MireMexInternalAPI
   public Agent remove(Agent agent, FlowchartBlock block) {
      if (!this.moveInfos.containsKey(agent)) {
         return null;
      } else {
         Agent removed = this.delay.remove(agent, block);
         if (removed == null) {
            throw new RuntimeException();
         } else {
            this.stopMove(agent);
            return removed;
         }
      }
   }

   /**
    * Counts its one view area on top of the superclass's; map may be null when only the count is
    * wanted.
    */
   @Override
   @MireMexInternalCodegenAPI
   public int getViewAreas(Map<String, ViewArea> map) {
      if (map != null) {
         map.put("_origin_VA", this._origin_VA);
      }

      return 1 + super.getViewAreas(map);
   }

   @Override
   @MireMexInternalCodegenAPI
   public boolean isPublicPresentationDefined() {
      return super.isPublicPresentationDefined();
   }

   @Override
   @MireMexInternalCodegenAPI
   public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
      return super.isEmbeddedAgentPresentationVisible(agent);
   }

   /**
    * xPoints, yPoints and zPoints give the three vertices (0,0,0), (4,4,0) and (0,8,0) of the icon
    * polyline; their length must match the point count 3 passed in createShapes.
    */
   @MireMexInternalCodegenAPI
   protected static final double[] xPoints() {
      return new double[]{0.0D, 4.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] yPoints() {
      return new double[]{0.0D, 4.0D, 8.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] zPoints() {
      return new double[]{0.0D, 0.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   private void createLevelElements() {
      // Adds no elements, so the level stays empty.
      this.level.addAll(new LevelElement[0]);
   }

   @Override
   public Level[] getLevels() {
      return this.levels;
   }

   /**
    * createShapeGroup needs oval, line and polyLine, so these are built here during initStructure,
    * before doCreate runs.
    */
   @MireMexInternalCodegenAPI
   private void createShapes() {
      this.rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 180.0D, -215.0D, 0.0D, 0.0D, null, UtilitiesColor.purple, 40.0D, 30.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
      this.oval = new ShapeOval(SHAPE_DRAW_2D, true, -7.0D, -1.0D, 0.0D, 0.0D, null, UtilitiesColor.white, 4.0D, 4.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
      this.line = new ShapeLine(SHAPE_DRAW_2D, true, 1.0D, -1.0D, 0.0D, UtilitiesColor.white, 8.0D, 0.0D, 0.0D, 2.0D, 10.0D, LINE_STYLE_SOLID);
      this.polyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 9.0D, -5.0D, 0.0D, UtilitiesColor.white, null, 3, xPoints(), yPoints(), zPoints(), false, 10.0D, 2.0D, LINE_STYLE_SOLID);
   }

   @MireMexInternalCodegenAPI
   private void createShapeGroup() {
      // Groups the oval, line and polyline at a point inside the purple rectangle's area.
      this.group = new ShapeGroup(this, SHAPE_DRAW_2D, true, 202.0D, -198.0D, 0.0D, 0.0D, new Object[]{this.oval, this.line, this.polyLine});
   }

   @MireMexInternalCodegenAPI
   private void finishCreate() {
   }

   private void createLevels() {
      // The single level is appended to the superclass's levels, and getLevels returns the
      // combined array.
      this.level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
      this.levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.level});
      this.createShapes();
   }

   @Override
   @MireMexInternalCodegenAPI
   public ShapeTopLevelPresentationGroup getPresentationShape() {
      return this.presentation;
   }

   @Override
   @MireMexInternalCodegenAPI
   public ShapeModelElementsGroup getModelElementsShape() {
      return this.icon;
   }

   @Override
   @MireMexInternalCodegenAPI
   public String getNameOf(Port<?, ?> port) {
      if (port == this.in) {
         return "in";
      } else {
         return port == this.out ? "out" : super.getNameOf(port);
      }
   }

   /**
    * Builds the structure at once through initStructure; the no-argument constructor leaves that
    * to instantiateBaseStructure_xjal.
    */
   public MoveTo_xjal(Engine engine, Agent owner, AgentList<? extends MoveTo_xjal> population) {
      super(engine, owner, population);
      this.moveInfos = new LinkedHashMap();
      this._origin_VA = new ViewArea(this, "[Origin]", 0.0D, 0.0D, 1000.0D, 600.0D);
      this.in = new Port(this);
      this.out = new Port(this);
      this.initStructure();
   }

   @Override
   @MireMexInternalCodegenAPI
   public void onOwnerChanged_xjal() {
      super.onOwnerChanged_xjal();
      // Store and retrieve depend on the owner chain, so they are resolved again whenever the
      // owner changes.
      this.bindOwnerRefs();
   }

   @Override
   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      this.initStructure();
   }

   /**
    * The delay and the shapes must exist before doCreate uses them; bindOwnerRefs runs last.
    */
   @MireMexInternalCodegenAPI
   private void initStructure() {
      this.delay = this.createDelay();
      this.createLevels();
      this.bindOwnerRefs();
   }

   @MireMexInternalCodegenAPI
   private void bindOwnerRefs() {
      this.store = this.get_Store();
      this.retrieve = this.get_Retrieve();
   }

   public MoveTo_xjal() {
      this.moveInfos = new LinkedHashMap();
      this._origin_VA = new ViewArea(this, "[Origin]", 0.0D, 0.0D, 1000.0D, 600.0D);
      this.in = new Port(this);
      this.out = new Port(this);
   }

   @MireMexInternalCodegenAPI
   private void prepareCreate() {
   }

   @Override
   @MireMexInternalCodegenAPI
   public void doCreate() {
      // Needs initStructure to have run, since it uses level, the shapes and delay; the delay is
      // configured before createAsEmbedded, and the ports are mapped after it.
      super.doCreate();
      this.prepareCreate();
      this.createMovementCallbacks();
      this.createShapeGroup();
      this.createLevelElements();
      this.level.initialize();
      this.presentation.initialize_xjal(false, false, new Object[]{this.level});
      this.prepareCreate();
      this.icon.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.material_handling.MoveTo_xjal.icon", "modelElementDescriptors"), true, true, new Object[]{this.rectangle, this.group});
      this.icon.setIconOffsets(180.0D, -210.0D);
      this.configureDelay(this.delay, (TableInput)null);
      this.afterConfigureDelay(this.delay, (TableInput)null);
      this.delay.createAsEmbedded();
      this.in.map((Port)this.delay.in);
      this.out.map((Port)this.delay.out);
      this.setupInitialConditions_xjal(MoveTo_xjal.class);
      this.finishCreate();
   }

   @Override
   @MireMexInternalCodegenAPI
   public void doStart() {
      super.doStart();
      // The embedded delay starts only after this block has started.
      this.delay.startAsEmbedded();
   }

   @Override
   @MireMexInternalCodegenAPI
   public void setupPlainVariables_xjal() {
      super.setupPlainVariables_xjal();
      // Builds the listener here as well, because neither constructor creates it.
      this.createMovementCallbacks();
   }

   @MireMexInternalCodegenAPI
   private void createMovementCallbacks() {
      this.movementCallbacks = new MoveHook();
   }

   /**
    * Each owner accessor returns the owner cast to its block type, or null when the owner is of
    * another type.
    */
   public TransporterSendTo_xjal get_TransporterSendTo_xjal() {
      Agent owner = this.getOwner();
      if (owner instanceof TransporterSendTo_xjal) {
         return (TransporterSendTo_xjal)owner;
      } else {
         return null;
      }
   }

   public TransporterNodeController_xjal get_TransporterNodeController_xjal() {
      Agent owner = this.getOwner();
      if (owner instanceof TransporterNodeController_xjal) {
         return (TransporterNodeController_xjal)owner;
      } else {
         return null;
      }
   }

   public LiftController_xjal get_LiftController_xjal() {
      Agent owner = this.getOwner();
      if (owner instanceof LiftController_xjal) {
         return (LiftController_xjal)owner;
      } else {
         return null;
      }
   }

   /**
    * These accessors go one step further through the owner's own accessor and return null when
    * either step gives nothing.
    */
   public SeizeTransporter get_SeizeTransporter() {
      TransporterSendTo_xjal sendTo = this.get_TransporterSendTo_xjal();
      if (sendTo != null) {
         SeizeTransporter transporter = sendTo.get_SeizeTransporter();
         if (transporter != null) {
            return transporter;
         }
      }

      return null;
   }

   public MoveByTransporter get_MoveByTransporter() {
      TransporterSendTo_xjal sendTo = this.get_TransporterSendTo_xjal();
      if (sendTo != null) {
         MoveByTransporter transporter = sendTo.get_MoveByTransporter();
         if (transporter != null) {
            return transporter;
         }
      }

      return null;
   }

   public Store get_Store() {
      TransporterSendTo_xjal sendTo = this.get_TransporterSendTo_xjal();
      if (sendTo != null) {
         Store store = sendTo.get_Store();
         if (store != null) {
            return store;
         }
      }

      return null;
   }

   public Retrieve get_Retrieve() {
      TransporterSendTo_xjal sendTo = this.get_TransporterSendTo_xjal();
      if (sendTo != null) {
         Retrieve retrieve = sendTo.get_Retrieve();
         if (retrieve != null) {
            return retrieve;
         }
      }

      return null;
   }

   public ReleaseTransporter get_ReleaseTransporter() {
      TransporterSendTo_xjal sendTo = this.get_TransporterSendTo_xjal();
      if (sendTo != null) {
         ReleaseTransporter transporter = sendTo.get_ReleaseTransporter();
         if (transporter != null) {
            return transporter;
         }
      }

      return null;
   }

   public TransporterNetworkSystem_xjal get_TransporterNetworkSystem_xjal() {
      TransporterNodeController_xjal controller = this.get_TransporterNodeController_xjal();
      if (controller != null) {
         TransporterNetworkSystem_xjal system = controller.get_TransporterNetworkSystem_xjal();
         if (system != null) {
            return system;
         }
      }

      return null;
   }

   /**
    * Tries a node-controller owner first and then a lift-controller owner; the first non-null
    * settings are returned.
    */
   public MHLSettings get_MHLSettings() {
      TransporterNodeController_xjal nodeController = this.get_TransporterNodeController_xjal();
      if (nodeController != null) {
         MHLSettings settings = nodeController.get_MHLSettings();
         if (settings != null) {
            return settings;
         }
      }

      LiftController_xjal liftController = this.get_LiftController_xjal();
      if (liftController != null) {
         MHLSettings settings = liftController.get_MHLSettings();
         if (settings != null) {
            return settings;
         }
      }

      return null;
   }

   @Override
   public List<Object> getEmbeddedObjects() {
      // Adds the embedded delay to the superclass's list, creating a new list when the superclass
      // returns null.
      List embeddedObjects = super.getEmbeddedObjects();
      if (embeddedObjects == null) {
         embeddedObjects = new LinkedList();
      }

      embeddedObjects.add(this.delay);
      return embeddedObjects;
   }

   @Override
   public AgentList<? extends MoveTo_xjal> getPopulation() {
      return (AgentList<? extends MoveTo_xjal>)super.getPopulation();
   }

   @Override
   public List<? extends MoveTo_xjal> agentsInRange(double distance) {
      return (List<? extends MoveTo_xjal>)super.agentsInRange(distance);
   }

   @Override
   @MireMexInternalCodegenAPI
   public boolean isLoggingToDB(LoggingType type) {
      return false;
   }

   @Override
   @MireMexInternalCodegenAPI
   public void onDestroy() {
      // Ports and the delay are destroyed before the superclass tears down this block.
      this.in.onDestroy();
      this.out.onDestroy();
      this.delay.onDestroy();
      super.onDestroy();
   }

   @Override
   @MireMexInternalCodegenAPI
   public void doFinish() {
      super.doFinish();
      // The delay finishes after this block's own finish.
      this.delay.doFinish();
   }

   static {
      // Descriptors are built once, when the class loads, and shared by every instance.
      elementDescriptors = createElementDescriptors(MoveTo_xjal.class);
   }

   /**
    * onAgentArrived gives the agent a fresh MoveBehavior and refreshes its position at once;
    * onAgentDeparted removes it.
    */
   class MoveHook implements AgentMovementListener {
      @Override
      public void onAgentArrived(Agent agent) {
         MovingEntityDelegate delegate = MovingEntityDelegate.getDelegate(agent);
         delegate.setMotion(MoveTo_xjal.this.new MoveBehavior(agent));
         delegate.updatePosition();
      }

      @Override
      public void onAgentDeparted(Agent agent) {
         // Clearing the motion controller detaches the agent's delegate from this block once
         // stopMove has run.
         MovingEntityDelegate.getDelegate(agent).setMotion((TransporterMovementController)null);
      }
   }

   /**
    * Travel state of one agent: the distance covered is offset plus what the current profile has
    * covered since it began, and each restart or stop folds the current profile into offset and
    * begins a new one.
    */
   private class MoveToInfo implements Serializable {
      private static final long serialVersionUID = 1L;
      @MireMexCustomSerialization
      private final transient T agent;
      private final IMovement movement;
      /**
       * Total path length in meters, read once from the movement when the record is made.
       */
      private final double distance;
      private double offset = 0.0D;
      private ItemMotionProfile motion;
      private double maxSpeed;
      private double accel;
      private double decel;
      /**
       * Events scheduled for the current profile, kept so the next profile can cancel them.
       */
      private List<EventExecutor.Event> events;
      /**
       * Passed back into getLocationAtOffset on each update; null until the first updatePosition.
       */
      private transient IRouteLocation location;

      MoveToInfo(T agent, IMovement movement) {
         this.motion = ItemMotionProfile.ZERO;
         this.events = new LinkedList();
         this.agent = agent;
         this.movement = movement;
         this.distance = movement.distance(MoveTo_xjal.METER);
      }

      void start() {
         this.restart(this.agent.getSpeed(MoveTo_xjal.MPS));
      }

      /**
       * Example with maxSpeed 2 and accel 0.5: restart(0) builds a profile from 0 with
       * acceleration 0.5, and updateEvents schedules a ProgressEvent after (2 - 0) / 0.5 = 4 s.
       * From speed 3 with decel 1 the acceleration is -1 and the change comes after (2 - 3) / -1 =
       * 1 s. If the matching rate is 0, the speed becomes maxSpeed at once.
       */
      void restart(double speed) {
         // Folds the old profile into offset and cancels its events, so the new profile begins at
         // this offset and time.
         this.stop();
         double acceleration = 0.0D;
         this.maxSpeed = MoveTo_xjal.this.maxSpeed(this.agent);
         this.accel = MoveTo_xjal.this.acceleration(this.agent);
         this.decel = MoveTo_xjal.this.deceleration(this.agent);
         if (speed != this.maxSpeed) {
            acceleration = speed < this.maxSpeed ? this.accel : -this.decel;
            if (acceleration == 0.0D) {
               speed = this.maxSpeed;
            }
         }

         // The profile starts at the current model time in seconds.
         this.motion = new ItemMotionProfile(this.currentTime(), speed, acceleration);
         this.updateEvents();
      }

      void stop() {
         MovingEntityDelegate.getDelegate(this.agent).refreshSpeed();
         // Read before motion is replaced; afterwards the ZERO profile would no longer include the
         // old profile's progress.
         this.offset = this.currentOffset();
         this.motion = ItemMotionProfile.ZERO;
         // With motion ZERO, updateEvents only cancels; the agent is then placed at the frozen
         // offset.
         this.updateEvents();
         this.updatePosition();
      }

      private void updatePosition() {
         // Turns the path offset in meters into a position and writes it to the agent.
         this.location = this.movement.getLocationAtOffset(this.currentOffset(), MoveTo_xjal.METER, this.location);
         this.agent.setPosition(this.location.getPosition());
      }

      // Cancels pending events, then schedules the target-reach and speed-change events for the current motion
      private void updateEvents() {
         // Every event still scheduled is cancelled, also one due at this very instant, and the
         // list is cleared.
         this.events.stream().filter((event) -> {
            return event.isScheduled();
         }).forEach((event) -> {
            event.cancel();
         });
         this.events.clear();
         // Stationary profiles schedule nothing, so after stop the agent has no pending events.
         if (!this.motion.isStationary()) {
            double now = this.currentTime();
            double offset = this.currentOffset();
            double speed = this.currentSpeed();
            double reachTime = 0.0D;
            double remaining = this.distance - offset;
            // Within 0.1 mm of the end, reachTime stays 0 and the target-reach event is scheduled
            // with no delay.
            if (remaining > 1.0E-4D) {
               reachTime = this.motion.timeToDistance(now, remaining);
            }

            // A negative time from timeToDistance means no target-reach event for this profile.
            if (reachTime >= 0.0D) {
               this.events.add(MoveTo_xjal.this.new TargetReachEvent(reachTime, this.agent));
            }

            if (this.motion.acceleration != 0.0D) {
               // Time until the speed reaches maxSpeed under this profile's constant acceleration;
               // the ProgressEvent then restarts at maxSpeed.
               double speedChangeTime = (this.maxSpeed - speed) / this.motion.acceleration;
               this.events.add(MoveTo_xjal.this.new ProgressEvent(speedChangeTime, this.agent, this.maxSpeed));
            }

         }
      }

      private double currentOffset() {
         return this.offset + this.motion.distanceAt(this.currentTime());
      }

      private double currentSpeed() {
         return this.motion.speedAt(this.currentTime());
      }

      private double currentTime() {
         // All profile times are in model seconds, matching the m/s and m/s² units.
         return MoveTo_xjal.this.time(MoveTo_xjal.SECOND);
      }
   }

   /**
    * Motion controller held by the delegate while the agent moves here; each method looks the
    * agent's record up in moveInfos, so it is valid only between startMove and stopMove.
    */
   class MoveBehavior implements TransporterMovementController {
      private static final long serialVersionUID = 1L;
      @MireMexCustomSerialization
      private final transient Agent agent;

      MoveBehavior(Agent agent) {
         this.agent = agent;
      }

      @Override
      public AgentMovementListener getListener() {
         return MoveTo_xjal.this.movementCallbacks;
      }

      @Override
      public double getSpeed(SpeedUnits units) {
         // Reports the current profile's speed, converted from MPS.
         return MoveTo_xjal.MPS.convertTo(((MoveToInfo)MoveTo_xjal.this.moveInfos.get(this.agent)).currentSpeed(), units);
      }

      @Override
      public void setSpeed(double speed, SpeedUnits units) {
         // Caches the new speed on the delegate in MPS, then restarts the profile from the agent's
         // speed as start reads it.
         MovingEntityDelegate.getDelegate(this.agent).setCachedSpeed(units.convertTo(speed, MoveTo_xjal.MPS));
         ((MoveToInfo)MoveTo_xjal.this.moveInfos.get(this.agent)).start();
      }

      @Override
      public void onMovementStart() {
         ((MoveToInfo)MoveTo_xjal.this.moveInfos.get(this.agent)).updatePosition();
         // Also stores the agent's route location on its delegate extension.
         RouteLocationDelegate.getExtension(this.agent).setRouteLocation(RouteDataHelper.getRouteLocation(this.agent));
      }

      /**
       * Movement stop, target reached and arrival notices from the delegate all restart the
       * profile from the agent's current speed.
       */
      @Override
      public void onMovementStop() {
         ((MoveToInfo)MoveTo_xjal.this.moveInfos.get(this.agent)).start();
      }

      @Override
      public void onTargetReached() {
         ((MoveToInfo)MoveTo_xjal.this.moveInfos.get(this.agent)).start();
      }

      @Override
      public void onArrival() {
         ((MoveToInfo)MoveTo_xjal.this.moveInfos.get(this.agent)).start();
      }

      @Override
      public double getDistance(LengthUnits units) {
         return 0.0D;
      }
   }

   /**
    * Scheduling is done in the constructor, so creating the event puts it on the executor;
    * delayTime is a duration in seconds, like the speed-change time given to ProgressEvent.
    */
   private class TargetReachEvent extends EventExecutor.Event {
      private static final long serialVersionUID = 1L;
      @MireMexCustomSerialization
      private final transient T agent;

      TargetReachEvent(double delayTime, T agent) {
         this.agent = agent;
         MoveTo_xjal.this.getSettings().getEventExecutor().scheduleEvent(delayTime, this);
      }

      @Override
      public void run() {
         MoveTo_xjal.this.targetReached(this.agent);
      }
   }

   /**
    * Carries the maxSpeed read at scheduling as the new start speed; restart then compares it with
    * a freshly read maxSpeed and ramps again if they differ.
    */
   private class ProgressEvent extends EventExecutor.Event {
      private static final long serialVersionUID = 1L;
      @MireMexCustomSerialization
      private final transient T agent;
      private final double maxSpeed;

      ProgressEvent(double delayTime, T agent, double maxSpeed) {
         this.agent = agent;
         this.maxSpeed = maxSpeed;
         MoveTo_xjal.this.getSettings().getEventExecutor().scheduleEvent(delayTime, this);
      }

      @Override
      public void run() {
         MoveTo_xjal.this.progressMove(this.agent, this.maxSpeed);
      }
   }
}
