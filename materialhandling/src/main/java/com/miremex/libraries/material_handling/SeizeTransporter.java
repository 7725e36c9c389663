/*
 * Lets an incoming agent seize one transporter from a fleet, waits while that transporter travels
 * to the destination chosen by destinationType, and then lets the agent leave through out. The in
 * port maps to an embedded Seize block. The seized transporter unit comes out of taskStart, and
 * two SelectOutput blocks route it to one of three movement blocks, all of which feed
 * seize.preparedUnits; seize.out maps to out. The inner blocks ask their questions through private
 * adapters, which forward them to this block's overridable callbacks for fleet, destination,
 * priority, preemption and dispatching. Transporter state and the agent's assigned transporter are
 * kept in TransporterExtension and MaterialItemExtension as tasks are seized, moved, suspended,
 * resumed or terminated, and units whose task is canceled go to the embedded ReleaseTransporter.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.ResourceTaskStart;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;

/**
 * T is the type of agent that requests a transporter, and the callbacks below receive it as
 * entity. The ResourceCompatibleBlock operations (suspend, resume, size, get, remove) are answered
 * by delegating to the embedded blocks.
 */
public class SeizeTransporter<T extends Agent> extends MHLBlock_xjal implements ResourceCompatibleBlock {
  /**
   * Selects which destination callback resolveDestination consults. Change it through
   * set_destinationType or setParameter with callOnChange so the change hook runs; the default is
   * DEST_AGENT.
   */
  public DestinationType destinationType;
  /**
   * When true, isTransporterAvailable also asks transporterChoiceCondition. When false, every
   * transporter that passes the state checks qualifies.
   */
  public boolean customizeTransporterChoice;
  /**
   * Its stored selectionMode is what Seize uses to pick among eligible transporters.
   * DISPATCHING_POLICY_SHORTEST_PATH also makes shortestPathRating compute route lengths instead
   * of calling transporterRating.
   */
  public DispatchingPolicy dispatchingPolicy;
  /**
   * Destination type for transporters whose task is canceled. configureRelease copies it into the
   * embedded release block at creation, and onCanceledDestinationTypeChanged copies it again after
   * each real change.
   */
  public ReleaseTransporter.DestinationType canceledDestinationType;
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;
  /**
   * Public aliases of the nested enum values and of ReleaseTransporter constants, assigned in the
   * static block so that model code can reach them through this class.
   */
  public static final DestinationType DEST_AGENT;
  public static final DestinationType DEST_PATH;
  public static final TransporterTaskPreemptionPolicy PP_NO_PREEMPTION;
  public static final TransporterTaskPreemptionPolicy PP_SEIZE_ANY_RESOURCE;
  public static final TransporterTaskPreemptionPolicy PP_TERMINATE;
  public static final TransporterTaskPreemptionPolicy PP_WAIT_FOR_ORIGINAL;
  public static final DestinationType DEST_ATTRACTOR;
  public static final DestinationType DEST_NODE;
  public static final DestinationType DEST_XYZ;
  public static final DestinationType DEST_CONVEYOR;
  public static final DestinationType DEST_POSITION_ON_CONVEYOR;
  public static final DestinationType DEST_CONVEYOR_STATION;
  public static final DispatchingPolicy DISPATCHING_POLICY_SOME_TRANSPORTER;
  public static final DispatchingPolicy DISPATCHING_POLICY_NEAREST;
  public static final DispatchingPolicy DISPATCHING_POLICY_BASED_ON_COMPARISON;
  public static final DispatchingPolicy DISPATCHING_POLICY_BASED_ON_RATING_VALUE;
  public static final DispatchingPolicy DISPATCHING_POLICY_SHORTEST_PATH;
  public static final ReleaseTransporter.DestinationType CANCELED_PATH;
  public static final ReleaseTransporter.DestinationType CANCELED_ATTRACTOR;
  public static final ReleaseTransporter.DestinationType CANCELED_NODE;
  public static final ReleaseTransporter.DestinationType CANCELED_XYZ;
  public static final ReleaseTransporter.DestinationType CANCELED_CONVEYOR;
  public static final ReleaseTransporter.DestinationType CANCELED_POSITION_ON_CONVEYOR;
  public static final ReleaseTransporter.DestinationType CANCELED_CONVEYOR_STATION;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS;
  public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_EACH_TIME;
  public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_GO_TO;
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors;
  /**
   * doCreate maps in onto seize.in and out onto seize.out, so the counts these ports report are
   * the counts the counter texts show.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);
  public FlowchartMappedPort out = new FlowchartMappedPort(this);
  /**
   * Embedded blocks, instantiated by createBaseStructure and then configured, created, wired and
   * started in doCreate and doStart.
   */
  public Seize<T> seize;
  public ResourceTaskStart<Agent> taskStart;
  public TransporterSendTo_xjal<Agent> sendTo;
  public SelectOutput<Agent> selectOutput;
  public FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo;
  public LineGuidedSendTo_xjal<Agent> lineGuidedSendTo;
  public SelectOutput<Agent> selectOutput1;
  public ReleaseTransporter<Agent> release;
  /**
   * Derived from the owner chain by bindStoreAndRetrieve and refreshed whenever the owner changes.
   * Either one is null when neither the owner nor an owning MoveByTransporter supplies it.
   */
  @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
  public transient Store store;
  @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
  public transient Retrieve retrieve;
  @MireMexInternalCodegenAPI
  protected static final int zeroIndex = 0;
  /**
   * A single Font shared by all three counter texts; the left and right fields refer to the same
   * object.
   */
  @MireMexInternalCodegenAPI
  protected static final Font textFont;
  @MireMexInternalCodegenAPI
  protected static final Font textFontLeft;
  @MireMexInternalCodegenAPI
  protected static final Font textFontRight;
  @MireMexInternalCodegenAPI
  protected static final int index2 = 2;
  @MireMexInternalCodegenAPI
  protected static final int index3 = 3;
  @MireMexInternalCodegenAPI
  protected static final int index4 = 4;
  @MireMexInternalCodegenAPI
  protected static final int index5 = 5;
  @MireMexInternalCodegenAPI
  protected static final int index6 = 6;
  @MireMexInternalCodegenAPI
  protected static final int index7 = 7;
  @MireMexInternalCodegenAPI
  protected static final int index8 = 8;
  @MireMexInternalCodegenAPI
  protected static final int index9 = 9;
  @MireMexInternalCodegenAPI
  protected static final int index10 = 10;
  @MireMexInternalCodegenAPI
  protected static final int index11 = 11;
  @MireMexInternalCodegenAPI
  protected static final int index12 = 12;
  @MireMexInternalCodegenAPI
  protected static final int index13 = 13;
  @MireMexInternalCodegenAPI
  protected static final int index14 = 14;
  @MireMexInternalCodegenAPI
  protected static final int index15 = 15;
  @MireMexInternalCodegenAPI
  protected static final int index16 = 16;
  @MireMexInternalCodegenAPI
  protected static final int index17 = 17;
  @MireMexInternalCodegenAPI
  protected static final int index18 = 18;
  @MireMexInternalCodegenAPI
  protected static final int index19 = 19;
  @MireMexInternalCodegenAPI
  protected static final int index20 = 20;
  @MireMexInternalCodegenAPI
  protected static final int index21 = 21;
  /**
   * Icon shapes built in createTextShapes and grouped in createGroupShapes. Several of them
   * recompute their look in updateDynamicProperties.
   */
  protected ShapeText sizeText;
  protected ShapeText outText;
  protected ShapeText inText;
  protected ShapeGroup countersGroup;
  protected ShapeRectangle seizeBodyRect;
  protected ShapeRectangle seizeBarRect;
  protected ShapePolyLine bodyPolyLine;
  protected ShapeLine bodyLine;
  protected ShapePolyLine arrowPolyLine;
  protected ShapeOval wheelOval;
  protected ShapeArc wheelArcOuter;
  protected ShapeArc wheelArcInner;
  protected ShapeOval hubOval;
  protected ShapePolyLine linkPolyLine;
  protected ShapeOval linkOval;
  protected ShapeGroup iconGroup;
  protected ShapePolyLine ringPolyLine;
  protected ShapeLine ringLine;
  protected ShapePolyLine helpPolyLine;
  /**
   * The level holding this block's presentation. createLevels builds allLevels from the superclass
   * levels plus mainLevel, and getLevels returns it.
   */
  protected Level mainLevel;
  private Level[] allLevels;

  /**
   * Returns null by default. fleetResourcePool reports PARAMETER_IS_NOT_SPECIFIED for fleet when
   * the result is null, so a working block has to override this.
   */
  public TransporterFleet fleet(T entity) {
    return null;
  }

  @MireMexInternalCodegenAPI
  public SeizeTransporter.DestinationType _destinationType_DefaultValue_xjal() {
    return SeizeTransporter.DestinationType.DEST_AGENT;
  }

  /**
   * All four parameter setters follow this pattern. An equal value returns early and runs no
   * hooks. Otherwise the field is written first, the change hook then receives the previous value,
   * and onChange runs last.
   */
  public void set_destinationType(SeizeTransporter.DestinationType v) {
    if (v == this.destinationType) {
      return;
    }
    SeizeTransporter.DestinationType oldVal = this.destinationType;
    this.destinationType = v;
    this.onDestinationTypeChanged(oldVal);
    this.onChange();
  }

  /**
   * Runs the change hook again with the current value passed as the old value, so the hook sees
   * old and new as equal.
   */
  protected void notifyDestinationTypeChanged() {
    this.onDestinationTypeChanged(this.destinationType);
  }

  @MireMexInternalCodegenAPI
  protected void onDestinationTypeChanged(SeizeTransporter.DestinationType oldVal) {
  }

  /**
   * Read by pathOffsetLocation only when destinationType is DEST_PATH; a null result is reported
   * as an unspecified parameter.
   */
  public Path destinationPath(T entity, Agent fleetTransporter) {
    return null;
  }

  /**
   * True measures the offset from the start of the path. False makes pathOffsetLocation subtract
   * the offset from the path length.
   */
  public boolean destinationPathOffsetFromBeginning(T entity, Agent fleetTransporter) {
    return true;
  }

  /**
   * The offset is in meters, and pathOffsetLocation rejects negative values.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double destinationPathOffset(T entity, Agent fleetTransporter) {
    return 0.0D;
  }

  /**
   * Converts the meter value from the overridable two-argument form into unit. Overrides belong on
   * that form, because this one is final.
   */
  public final double destinationPathOffset(T entity, Agent fleetTransporter, LengthUnits unit) {
    return METER.convertTo(this.destinationPathOffset(entity, fleetTransporter), unit);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_destinationPathOffset() {
    return METER;
  }

  /**
   * Used by attractorLocation for DEST_ATTRACTOR; a null result is reported as unspecified.
   */
  public Attractor destinationAttractor(T entity, Agent fleetTransporter) {
    return null;
  }

  /**
   * Used by nodeLocation for DEST_NODE; a null result is reported as unspecified.
   */
  public Node destinationNode(T entity, Agent fleetTransporter) {
    return null;
  }

  /**
   * Used by conveyorOffsetLocation for DEST_CONVEYOR, together with the two conveyor offset
   * callbacks below, which follow the same from-beginning rule as the path offsets.
   */
  public ConveyorPath destinationConveyor(T entity, Agent fleetTransporter) {
    return null;
  }

  public boolean destinationConveyorOffsetFromBeginning(T entity, Agent fleetTransporter) {
    return true;
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double destinationConveyorOffset(T entity, Agent fleetTransporter) {
    return 0.0D;
  }

  public final double destinationConveyorOffset(T entity, Agent fleetTransporter, LengthUnits unit) {
    return METER.convertTo(this.destinationConveyorOffset(entity, fleetTransporter), unit);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_destinationConveyorOffset() {
    return METER;
  }

  /**
   * Used for DEST_POSITION_ON_CONVEYOR. The position supplies both the conveyor and the offset.
   */
  public PositionOnConveyor destinationPositionOnConveyor(T entity, Agent fleetTransporter) {
    return null;
  }

  /**
   * Used for DEST_CONVEYOR_STATION; the target lies half the station's length before its offset.
   */
  public ConveyorStation destinationConveyorStation(T entity, Agent fleetTransporter) {
    return null;
  }

  /**
   * For DEST_XYZ, xyzLocation combines these three coordinates into a Point placed on a network or
   * on a level.
   */
  public double destinationX(T entity, Agent fleetTransporter) {
    return 0.0D;
  }

  public double destinationY(T entity, Agent fleetTransporter) {
    return 0.0D;
  }

  public double destinationZ(T entity, Agent fleetTransporter) {
    return 0.0D;
  }

  /**
   * Decides whether xyzLocation places the point on destinationNetwork (true) or on
   * destinationLevel (false).
   */
  public boolean destinationInNetwork(T entity, Agent fleetTransporter) {
    return false;
  }

  public INetwork destinationNetwork(T entity, Agent fleetTransporter) {
    return null;
  }

  public Level destinationLevel(T entity, Agent fleetTransporter) {
    return null;
  }

  /**
   * Passed to Seize as the task priority through priorityOf.
   */
  public double priority(T entity) {
    return 0.0D;
  }

  /**
   * Passed to Seize through mayPreemptOf.
   */
  public boolean taskMayPreemptOtherTasks(T entity) {
    return true;
  }

  /**
   * mapPreemptionPolicy translates this value into the Seize policy; a null result is reported as
   * unspecified.
   */
  public SeizeTransporter.TransporterTaskPreemptionPolicy taskPreemptionPolicy(T entity) {
    return PP_NO_PREEMPTION;
  }

  /**
   * What happens to the task of {@code entity} when its transporter goes into {@code downtime}:
   * PP_TERMINATE ends it (the agent goes to {@link #terminatedTasksEnter}), PP_WAIT_FOR_ORIGINAL
   * has it wait for the transporter.
   */
  public SeizeTransporter.TransporterTaskPreemptionPolicy atDowntimePolicy(T entity, Agent transporter, Downtime downtime) {
    return PP_WAIT_FOR_ORIGINAL;
  }

  /** The Enter block agents whose task was terminated go to. */
  public Enter terminatedTasksEnter(T entity, Agent transporter) {
    return null;
  }

  @MireMexInternalCodegenAPI
  public boolean _customizeTransporterChoice_DefaultValue_xjal() {
    return false;
  }

  public void set_customizeTransporterChoice(boolean v) {
    if (v == this.customizeTransporterChoice) {
      return;
    }
    boolean oldVal = this.customizeTransporterChoice;
    this.customizeTransporterChoice = v;
    this.onCustomizeChoiceChanged(oldVal);
    this.onChange();
  }

  protected void notifyCustomizeChoiceChanged() {
    this.onCustomizeChoiceChanged(this.customizeTransporterChoice);
  }

  @MireMexInternalCodegenAPI
  protected void onCustomizeChoiceChanged(boolean oldVal) {
  }

  /**
   * Consulted only when customizeTransporterChoice is true, and only for transporters that already
   * passed the state and reservation checks. The fleet argument is the one recorded in the
   * transporter's extension.
   */
  public boolean transporterChoiceCondition(T entity, Agent fleetTransporter, TransporterFleet<?, ?> fleet) {
    return true;
  }

  @MireMexInternalCodegenAPI
  public SeizeTransporter.DispatchingPolicy _dispatchingPolicy_DefaultValue_xjal() {
    return DISPATCHING_POLICY_NEAREST;
  }

  public void set_dispatchingPolicy(SeizeTransporter.DispatchingPolicy v) {
    if (v == this.dispatchingPolicy) {
      return;
    }
    SeizeTransporter.DispatchingPolicy oldVal = this.dispatchingPolicy;
    this.dispatchingPolicy = v;
    this.onDispatchingPolicyChanged(oldVal);
    this.onChange();
  }

  protected void notifyDispatchingPolicyChanged() {
    this.onDispatchingPolicyChanged(this.dispatchingPolicy);
  }

  @MireMexInternalCodegenAPI
  protected void onDispatchingPolicyChanged(SeizeTransporter.DispatchingPolicy oldVal) {
  }

  /**
   * Passed to Seize through resourceComparisonOf. It matters when dispatchingPolicy maps to
   * comparison-based selection.
   */
  public boolean transporterComparison(Agent fleetTransporter1, Agent fleetTransporter2, T item) {
    return false;
  }

  /**
   * shortestPathRating uses this for every dispatching policy except
   * DISPATCHING_POLICY_SHORTEST_PATH, which uses the negated route length instead.
   */
  public double transporterRating(Agent fleetTransporter, T entity) {
    return 0.0D;
  }

  /**
   * Tells a transporter whose task was canceled where to go; the release block reads it through
   * canceledMovingPolicyOf.
   */
  public ReleaseTransporter.TransporterReleaseMovingPolicy canceledMovingPolicy(Agent fleetTransporter) {
    return MP_RETURNS_TO_HOME;
  }

  @MireMexInternalCodegenAPI
  public ReleaseTransporter.DestinationType _canceledDestinationType_DefaultValue_xjal() {
    return CANCELED_NODE;
  }

  public void set_canceledDestinationType(ReleaseTransporter.DestinationType v) {
    if (v == this.canceledDestinationType) {
      return;
    }
    ReleaseTransporter.DestinationType oldVal = this.canceledDestinationType;
    this.canceledDestinationType = v;
    this.onCanceledDestinationTypeChanged(oldVal);
    this.onChange();
  }

  protected void notifyCanceledDestinationTypeChanged() {
    this.onCanceledDestinationTypeChanged(this.canceledDestinationType);
  }

  /**
   * Copies the new value into the embedded release block so the two never differ. It dereferences
   * release, so it only works once createBaseStructure has run.
   */
  @MireMexInternalCodegenAPI
  protected void onCanceledDestinationTypeChanged(ReleaseTransporter.DestinationType oldVal) {
    ReleaseTransporter releaseBlock = this.release;
    ReleaseTransporter.DestinationType newType = this.canceledDestinationType;
    this.release.set_destinationType(newType);
  }

  /**
   * The canceled callbacks mirror the destination callbacks but take only the transporter. The
   * release block reads them through the canceled...Of adapters.
   */
  public Path canceledDestinationPath(Agent fleetTransporter) {
    return null;
  }

  public boolean canceledDestinationPathOffsetFromBeginning(Agent fleetTransporter) {
    return true;
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double canceledDestinationPathOffset(Agent fleetTransporter) {
    return 0.0D;
  }

  public final double canceledDestinationPathOffset(Agent fleetTransporter, LengthUnits unit) {
    return METER.convertTo(this.canceledDestinationPathOffset(fleetTransporter), unit);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_canceledDestinationPathOffset() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_canceledDestinationPathOffset() {
    return METER;
  }

  public Attractor canceledDestinationAttractor(Agent fleetTransporter) {
    return null;
  }

  public Node canceledDestinationNode(Agent fleetTransporter) {
    return null;
  }

  public ConveyorPath canceledDestinationConveyor(Agent fleetTransporter) {
    return null;
  }

  public boolean canceledDestinationConveyorOffsetFromBeginning(Agent fleetTransporter) {
    return true;
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double canceledDestinationConveyorOffset(Agent fleetTransporter) {
    return 0.0D;
  }

  public final double canceledDestinationConveyorOffset(Agent fleetTransporter, LengthUnits unit) {
    return METER.convertTo(this.canceledDestinationConveyorOffset(fleetTransporter), unit);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_canceledDestinationConveyorOffset() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_canceledDestinationConveyorOffset() {
    return METER;
  }

  public PositionOnConveyor canceledDestinationPositionOnConveyor(Agent fleetTransporter) {
    return null;
  }

  public ConveyorStation canceledDestinationConveyorStation(Agent fleetTransporter) {
    return null;
  }

  public double canceledDestinationX(Agent fleetTransporter) {
    return 0.0D;
  }

  public double canceledDestinationY(Agent fleetTransporter) {
    return 0.0D;
  }

  public double canceledDestinationZ(Agent fleetTransporter) {
    return 0.0D;
  }

  public boolean canceledDestinationInNetwork(Agent fleetTransporter) {
    return false;
  }

  public INetwork canceledDestinationNetwork(Agent fleetTransporter) {
    return null;
  }

  public Level canceledDestinationLevel(Agent fleetTransporter) {
    return null;
  }

  /**
   * onEnter runs from onSeizeEnter after the already-seized check. onSeizeTransporter runs after
   * the agent's transporter has been recorded.
   */
  public void onEnter(T entity) {
  }

  public void onSeizeTransporter(T entity, Agent fleetTransporter) {
  }

  public void onRemove(T entity) {
  }

  public void onExit(T entity) {
  }

  /**
   * Each of these three is called only after the matching onSeizeTask adapter has updated the
   * transporter and agent state, so the callback sees the new state.
   */
  public void onTaskTerminated(T terminatedTask, Agent fleetTransporter) {
  }

  public void onTaskSuspended(T suspendedTask, Agent fleetTransporter) {
  }

  public void onTaskResumed(T resumedTask, Agent fleetTransporter) {
  }

  /**
   * Writes the fields directly, so no change hook and no onChange run here.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    this.destinationType = this._destinationType_DefaultValue_xjal();
    this.customizeTransporterChoice = this._customizeTransporterChoice_DefaultValue_xjal();
    this.dispatchingPolicy = this._dispatchingPolicy_DefaultValue_xjal();
    this.canceledDestinationType = this._canceledDestinationType_DefaultValue_xjal();
  }

  /**
   * Looks the name up by String.hashCode and then confirms it with equals, so a hash collision
   * cannot select the wrong field; unknown names go to the superclass. With callOnChange the
   * setter and its hooks run, otherwise only the field is written. A null value for
   * customizeTransporterChoice fails when it is unboxed.
   */
  @Override
  public boolean setParameter(String param, Object newValue, boolean callOnChange) {
    // -1 means the name is not one of this block's four parameters. 0 is destinationType, 1
    // canceledDestinationType, 2 customizeTransporterChoice and 3 dispatchingPolicy.
    byte paramIndex = -1;
    switch(param.hashCode()) {
      case -1762553752:
        if (param.equals("destinationType")) {
          paramIndex = 0;
        }
        break;
      case 74505871:
        if (param.equals("canceledDestinationType")) {
          paramIndex = 1;
        }
        break;
      case 779771002:
        if (param.equals("dispatchingPolicy")) {
          paramIndex = 3;
        }
        break;
      case 1203667156:
        if (param.equals("customizeTransporterChoice")) {
          paramIndex = 2;
        }
    }

    switch(paramIndex) {
      case 0:
        if (callOnChange) {
          this.set_destinationType((SeizeTransporter.DestinationType)newValue);
        } else {
          this.destinationType = (SeizeTransporter.DestinationType)newValue;
        }

        return true;
      case 1:
        if (callOnChange) {
          this.set_canceledDestinationType((ReleaseTransporter.DestinationType)newValue);
        } else {
          this.canceledDestinationType = (ReleaseTransporter.DestinationType)newValue;
        }

        return true;
      case 2:
        if (callOnChange) {
          this.set_customizeTransporterChoice((Boolean)newValue);
        } else {
          this.customizeTransporterChoice = (Boolean)newValue;
        }

        return true;
      case 3:
        if (callOnChange) {
          this.set_dispatchingPolicy((SeizeTransporter.DispatchingPolicy)newValue);
        } else {
          this.dispatchingPolicy = (SeizeTransporter.DispatchingPolicy)newValue;
        }

        return true;
      default:
        return super.setParameter(param, newValue, callOnChange);
    }
  }

  /**
   * Uses the same lookup as setParameter. The boolean is boxed, and every result is an unchecked
   * cast to the type the caller expects, so a mismatch only fails at the call site.
   */
  @Override
  public <T> T getParameter(String param) {
    byte paramIndex = -1;
    switch(param.hashCode()) {
      case -1762553752:
        if (param.equals("destinationType")) {
          paramIndex = 0;
        }
        break;
      case 74505871:
        if (param.equals("canceledDestinationType")) {
          paramIndex = 1;
        }
        break;
      case 779771002:
        if (param.equals("dispatchingPolicy")) {
          paramIndex = 3;
        }
        break;
      case 1203667156:
        if (param.equals("customizeTransporterChoice")) {
          paramIndex = 2;
        }
    }

    switch(paramIndex) {
      case 0:
        return (T) this.destinationType;
      case 1:
        return (T) this.canceledDestinationType;
      case 2:
        return (T) Boolean.valueOf(this.customizeTransporterChoice);
      case 3:
        return (T) this.dispatchingPolicy;
      default:
        return (T)super.getParameter(param);
    }
  }

  /**
   * Builds the list once: the superclass names, followed by the four added here in that order.
   * Later calls return the cached array, so every caller receives the same array object.
   */
  @Override
  public String[] getParameterNames() {
    String[] result = parameterNames;
    if (result == null) {
      List<String> params = new ArrayList(Arrays.asList(super.getParameterNames()));
      params.add("destinationType");
      params.add("customizeTransporterChoice");
      params.add("dispatchingPolicy");
      params.add("canceledDestinationType");
      result = params.toArray(new String[params.size()]);
      parameterNames = result;
    }

    return result;
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   * Maps each embedded block to its field name by identity; any other agent goes to the
   * superclass.
   */
  @Override
  public String getNameOf(Agent element) {
    if (element == this.seize) {
      return "seize";
    } else if (element == this.taskStart) {
      return "taskStart";
    } else if (element == this.sendTo) {
      return "sendTo";
    } else if (element == this.selectOutput) {
      return "selectOutput";
    } else if (element == this.freeSpaceSendTo) {
      return "freeSpaceSendTo";
    } else if (element == this.lineGuidedSendTo) {
      return "lineGuidedSendTo";
    } else if (element == this.selectOutput1) {
      return "selectOutput1";
    } else {
      return element == this.release ? "release" : super.getNameOf(element);
    }
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent element) {
    return super.getAnimationSettingsOf(element);
  }

  @Override
  public String getNameOf(AgentList<?> element) {
    return super.getNameOf(element);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> element) {
    return super.getAnimationSettingsOf(element);
  }

  /**
   * Every decision the Seize block needs is forwarded to an adapter of this class, which calls the
   * overridable callbacks. Behaviour is therefore changed on SeizeTransporter, not on the inner
   * block.
   */
  protected Seize<T> createSeize() {
    return new Seize<T>(this.getEngine(), this, null) {
      public ResourcePool resourcePool(T taskEntity) {
        return SeizeTransporter.this.resourcePoolOf(this, taskEntity);
      }

      public double priority(T taskEntity) {
        return SeizeTransporter.this.priorityOf(this, taskEntity);
      }

      public boolean taskMayPreemptOtherTasks(T taskEntity) {
        return SeizeTransporter.this.mayPreemptOf(this, taskEntity);
      }

      public TaskPreemptionPolicy taskPreemptionPolicy(T taskEntity) {
        return SeizeTransporter.this.preemptionPolicyOf(this, taskEntity);
      }

      public boolean resourceChoiceCondition(T taskEntity, Agent resource, ResourcePool rPool) {
        return SeizeTransporter.this.resourceChoiceOf(this, taskEntity, resource, rPool);
      }

      public ResourceSelectionMode resourceSelectionMode(T taskEntity, ResourcePool rPool) {
        return SeizeTransporter.this.resourceSelectionModeOf(this, taskEntity, rPool);
      }

      public double resourceRating(Agent resource, T taskEntity) {
        return SeizeTransporter.this.resourceRatingOf(this, resource, taskEntity);
      }

      public boolean resourceComparison(Agent resource1, Agent resource2, T taskEntity) {
        return SeizeTransporter.this.resourceComparisonOf(this, resource1, resource2, taskEntity);
      }

      public Enter terminatedTasksEnter(T taskEntity, Agent unit) {
        return SeizeTransporter.this.terminatedTasksEnter(taskEntity, unit);
      }

      // Canceled units are released through the release block's inner Release. This matches
      // CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP, set in configureSeize.
      public Release canceledUnitsRelease(T taskEntity, Agent caller) {
        return SeizeTransporter.this.canceledUnitsReleaseOf(this, taskEntity, caller);
      }

      public void onEnter(T taskEntity) {
        SeizeTransporter.this.onSeizeEnter(this, taskEntity);
      }

      public void onSeizeUnit(T taskEntity, Agent resource) {
        SeizeTransporter.this.onSeizeTransporterUnit(this, taskEntity, resource);
      }

      public void onExit(T taskEntity) {
        SeizeTransporter.this.onSeizeExit(this, taskEntity);
      }

      public void onRemove(T taskEntity) {
        SeizeTransporter.this.onSeizeRemove(this, taskEntity);
      }

      public void onTaskTerminated(T terminatedTask, Agent resource) {
        SeizeTransporter.this.onSeizeTaskTerminated(this, terminatedTask, resource);
      }

      public void onTaskSuspended(T suspendedTask, Agent resource) {
        SeizeTransporter.this.onSeizeTaskSuspended(this, suspendedTask, resource);
      }

      public void onTaskResumed(T resumedTask, Agent resource) {
        SeizeTransporter.this.onSeizeTaskResumed(this, resumedTask, resource);
      }
    };
  }

  /**
   * Runs in doCreate before createAsEmbedded. It seizes from a single pool with maximum capacity,
   * always evaluates the resource choice condition so that isTransporterAvailable filters the
   * candidates, and names taskStart as the task-start block without a port connection. Every other
   * field takes the Seize block's own default.
   */
  private void configureSeize(Seize<T> block, TableInput table) {
    block.seizeFromOnePool = true;
    block.seizePolicy = block._seizePolicy_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    block.maximumCapacity = true;
    block.destinationType = block._destinationType_DefaultValue_xjal();
    block.entityLocationQueue = block._entityLocationQueue_DefaultValue_xjal();
    block.terminatedTaskProcessing = block._terminatedTaskProcessing_DefaultValue_xjal();
    block.suspendResumeEntities = block._suspendResumeEntities_DefaultValue_xjal();
    block.customizeResourceChoice = true;
    block.taskStartBlocksAreConnected = false;
    block.taskStartBlocks = new ResourceTaskStart[]{this.taskStart};
    block.enableTimeout = block._enableTimeout_DefaultValue_xjal();
    block.enablePreemption = block._enablePreemption_DefaultValue_xjal();
    block.canceledUnitsBehavior = Seize.CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void configureSeizeSpeed(Seize<T> block, TableInput table) {
    block.setSpeed(10.0D, MPS);
  }

  /**
   * Its out port feeds selectOutput in doCreate. Database logging is switched off for this inner
   * block, as it is for the other inner blocks that override isLoggingToDB.
   */
  protected ResourceTaskStart<Agent> createTaskStart() {
    return new ResourceTaskStart<Agent>(this.getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType forProperty) {
        return false;
      }
    };
  }

  private void configureTaskStart(ResourceTaskStart<Agent> block, TableInput table) {
    block.defaultUnitsStart = block._defaultUnitsStart_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void configureTaskStartSpeed(ResourceTaskStart<Agent> block, TableInput table) {
    block.setSpeed(10.0D, MPS);
  }

  /**
   * Movement block for path-guided transporters when the free-space-for-line-guided setting is
   * off. It targets pathLocationTo, which is a network-snapped location.
   */
  protected TransporterSendTo_xjal<Agent> createSendTo() {
    return new TransporterSendTo_xjal<Agent>(this.getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType forProperty) {
        return false;
      }

      @Override
      public ILocation targetLocation(Agent taskEntity) {
        return SeizeTransporter.this.sendToTargetLocation(this, taskEntity);
      }

      @Override
      public void onEnter(Agent taskEntity) {
        SeizeTransporter.this.onSendToEnter(this, taskEntity);
      }

      @Override
      public void onExit(Agent taskEntity) {
        SeizeTransporter.this.onSendToExit(this, taskEntity);
      }
    };
  }

  private void configureSendTo(TransporterSendTo_xjal<Agent> block, TableInput table) {
  }

  @MireMexInternalCodegenAPI
  private void configureSendToExtra(TransporterSendTo_xjal<Agent> block, TableInput table) {
  }

  /**
   * Its condition is true for path-guided transporters, which go on to selectOutput1. Any other
   * navigation type leaves through outF to freeSpaceSendTo.
   */
  protected SelectOutput<Agent> createSelectOutput() {
    return new SelectOutput<Agent>(this.getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType forProperty) {
        return false;
      }

      public boolean condition(Agent taskEntity) {
        return SeizeTransporter.this.isPathGuidedOutput(this, taskEntity);
      }
    };
  }

  /**
   * The condition is read as a plain boolean, not as a probability.
   */
  private void configureSelectOutput(SelectOutput<Agent> block, TableInput table) {
    block.conditionIsProbabilistic = false;
  }

  @MireMexInternalCodegenAPI
  private void configureSelectOutputExtra(SelectOutput<Agent> block, TableInput table) {
  }

  /**
   * Movement block for transporters that are not path-guided. Its target comes from agentLocation
   * and is not snapped to a network.
   */
  protected FreeSpaceSendTo_xjal<Agent> createFreeSpaceSendTo() {
    return new FreeSpaceSendTo_xjal<Agent>(this.getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType forProperty) {
        return false;
      }

      @Override
      public ILocation targetLocation(Agent taskEntity) {
        return SeizeTransporter.this.freeSpaceTargetLocation(this, taskEntity);
      }

      @Override
      public void onEnter(Agent taskEntity) {
        SeizeTransporter.this.onFreeSpaceEnter(this, taskEntity);
      }

      @Override
      public void onExit(Agent taskEntity) {
        SeizeTransporter.this.onFreeSpaceExit(this, taskEntity);
      }
    };
  }

  private void configureFreeSpaceSendTo(FreeSpaceSendTo_xjal<Agent> block, TableInput table) {
  }

  @MireMexInternalCodegenAPI
  private void configureFreeSpaceSendToExtra(FreeSpaceSendTo_xjal<Agent> block, TableInput table) {
  }

  /**
   * Reached by path-guided transporters when MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED is
   * true. It targets the same network-snapped location as sendTo.
   */
  protected LineGuidedSendTo_xjal<Agent> createLineGuidedSendTo() {
    return new LineGuidedSendTo_xjal<Agent>(this.getEngine(), this, null) {
      @Override
      public ILocation targetLocation(Agent taskEntity) {
        return SeizeTransporter.this.lineGuidedTargetLocation(this, taskEntity);
      }

      @Override
      public void onEnter(Agent taskEntity) {
        SeizeTransporter.this.onLineGuidedEnter(this, taskEntity);
      }

      @Override
      public void onExit(Agent taskEntity) {
        SeizeTransporter.this.onLineGuidedExit(this, taskEntity);
      }
    };
  }

  private void configureLineGuidedSendTo(LineGuidedSendTo_xjal<Agent> block, TableInput table) {
  }

  @MireMexInternalCodegenAPI
  private void configureLineGuidedSendToExtra(LineGuidedSendTo_xjal<Agent> block, TableInput table) {
  }

  /**
   * Reads a global setting, so every transporter takes the same branch: true leads to
   * lineGuidedSendTo and false to sendTo.
   */
  protected SelectOutput<Agent> createSelectOutput1() {
    return new SelectOutput<Agent>(this.getEngine(), this, null) {
      public boolean condition(Agent taskEntity) {
        return SeizeTransporter.this.isFreeSpaceEnabledForLineGuided(this, taskEntity);
      }
    };
  }

  private void configureSelectOutput1(SelectOutput<Agent> block, TableInput table) {
    block.conditionIsProbabilistic = false;
  }

  @MireMexInternalCodegenAPI
  private void configureSelectOutput1Extra(SelectOutput<Agent> block, TableInput table) {
  }

  /**
   * The canceled callbacks answer every destination question of this release block. Offsets are
   * passed on in meters, matching the METER units this override declares.
   */
  protected ReleaseTransporter<Agent> createRelease() {
    return new ReleaseTransporter<Agent>(this.getEngine(), this, null) {
      @Override
      public ReleaseTransporter.TransporterReleaseMovingPolicy movingPolicy(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledMovingPolicyOf(this, fleetTransporter);
      }

      @Override
      public Path destinationPath(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledPathOf(this, fleetTransporter);
      }

      @Override
      public boolean destinationPathOffsetFromBeginning(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledPathOffsetFromBeginningOf(this, fleetTransporter);
      }

      @Override
      public double destinationPathOffset(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledPathOffsetOf(this, fleetTransporter);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
        return METER;
      }

      @Override
      public Attractor destinationAttractor(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledAttractorOf(this, fleetTransporter);
      }

      @Override
      public Node destinationNode(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledNodeOf(this, fleetTransporter);
      }

      @Override
      public ConveyorPath destinationConveyor(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledConveyorOf(this, fleetTransporter);
      }

      @Override
      public boolean destinationConveyorOffsetFromBeginning(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledConveyorOffsetFromBeginningOf(this, fleetTransporter);
      }

      @Override
      public double destinationConveyorOffset(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledConveyorOffsetOf(this, fleetTransporter);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
        return METER;
      }

      @Override
      public PositionOnConveyor destinationPositionOnConveyor(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledPositionOnConveyorOf(this, fleetTransporter);
      }

      @Override
      public ConveyorStation destinationConveyorStation(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledConveyorStationOf(this, fleetTransporter);
      }

      @Override
      public double destinationX(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledXOf(this, fleetTransporter);
      }

      @Override
      public double destinationY(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledYOf(this, fleetTransporter);
      }

      @Override
      public double destinationZ(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledZOf(this, fleetTransporter);
      }

      @Override
      public boolean destinationInNetwork(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledInNetworkOf(this, fleetTransporter);
      }

      @Override
      public INetwork destinationNetwork(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledNetworkOf(this, fleetTransporter);
      }

      @Override
      public Level destinationLevel(Agent fleetTransporter) {
        return SeizeTransporter.this.canceledLevelOf(this, fleetTransporter);
      }
    };
  }

  /**
   * Copies the canceled destination type at creation. Later changes reach the release block only
   * through set_canceledDestinationType, or through setParameter with callOnChange.
   */
  private void configureRelease(ReleaseTransporter<Agent> block, TableInput table) {
    block.destinationType = this.canceledDestinationType;
  }

  @MireMexInternalCodegenAPI
  private void configureReleaseExtra(ReleaseTransporter<Agent> block, TableInput table) {
  }

  private ResourcePool resourcePoolOf(Seize block, T taskEntity) {
    return this.fleetResourcePool(taskEntity);
  }

  private double priorityOf(Seize block, T taskEntity) {
    return this.priority(taskEntity);
  }

  private boolean mayPreemptOf(Seize block, T taskEntity) {
    return this.taskMayPreemptOtherTasks(taskEntity);
  }

  private TaskPreemptionPolicy preemptionPolicyOf(Seize block, T taskEntity) {
    return this.mapPreemptionPolicy(taskEntity);
  }

  private boolean resourceChoiceOf(Seize block, T taskEntity, Agent resource, ResourcePool rPool) {
    return this.isTransporterAvailable(taskEntity, resource, rPool);
  }

  /**
   * The task and the pool play no part: the selection mode comes from dispatchingPolicy alone.
   */
  private ResourceSelectionMode resourceSelectionModeOf(Seize block, T taskEntity, ResourcePool rPool) {
    return this.dispatchingSelectionMode();
  }

  /**
   * Seize calls this for rating-based selection. Both DISPATCHING_POLICY_SHORTEST_PATH and
   * DISPATCHING_POLICY_BASED_ON_RATING_VALUE map to that mode.
   */
  private double resourceRatingOf(Seize block, Agent resource, T taskEntity) {
    return this.shortestPathRating(resource, taskEntity);
  }

  private boolean resourceComparisonOf(Seize block, Agent resource1, Agent resource2, T taskEntity) {
    return this.transporterComparison(resource1, resource2, taskEntity);
  }

  /**
   * Every canceled unit is sent to the same Release, whatever the task or the unit.
   */
  private Release canceledUnitsReleaseOf(Seize block, T taskEntity, Agent resource) {
    return this.release.release;
  }

  /**
   * An agent may hold only one transporter at a time. Entering while MaterialItemExtension still
   * records a transporter is reported as AGENT_ALREADY_SEIZED_TRANSPORTER.
   */
  private void onSeizeEnter(Seize<T> block, T entity) {
    if (MaterialItemExtension.ext(entity).getTransporter() != null) {
      this.error(MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_SEIZED_TRANSPORTER.getFormattedText(entity));
    }

    this.onEnter(entity);
  }

  /**
   * Records the seized transporter on the agent before the user callback, so onSeizeTransporter
   * can already read it.
   */
  private void onSeizeTransporterUnit(Seize<T> block, T taskEntity, Agent resource) {
    MaterialItemExtension.ext(taskEntity).setTransporter(resource);
    this.onSeizeTransporter(taskEntity, resource);
  }

  private void onSeizeExit(Seize<T> block, T entity) {
    this.onExit(entity);
  }

  /**
   * Clears the agent's recorded transporter when the agent is removed from the seize block.
   */
  private void onSeizeRemove(Seize<T> block, T entity) {
    MaterialItemExtension.ext(entity).setTransporter(null);
    this.onRemove(entity);
  }

  /**
   * A terminated task frees its transporter. The unit goes back to IDLE and the agent loses its
   * transporter before the user callback runs.
   */
  private void onSeizeTaskTerminated(Seize<T> block, T terminatedTask, Agent resource) {
    TransporterExtension.ext(resource).setState(TransporterState.IDLE);
    MaterialItemExtension.ext(terminatedTask).setTransporter(null);
    this.onTaskTerminated(terminatedTask, resource);
  }

  /**
   * Remembers the transporter for consumePreempted and detaches it from the suspended agent.
   * onSeizeTaskResumed later attaches whichever unit resumes the task.
   */
  private void onSeizeTaskSuspended(Seize<T> block, T suspendedTask, Agent resource) {
    this.preemptedTransporters.add(resource);
    MaterialItemExtension.ext(suspendedTask).setTransporter(null);
    this.onTaskSuspended(suspendedTask, resource);
  }

  private void onSeizeTaskResumed(Seize<T> block, T resumedTask, Agent resource) {
    MaterialItemExtension.ext(resumedTask).setTransporter(resource);
    this.onTaskResumed(resumedTask, resource);
  }

  private ILocation sendToTargetLocation(TransporterSendTo_xjal<Agent> block, Agent taskEntity) {
    return this.pathLocationTo(taskEntity);
  }

  /**
   * All three movement blocks use the same pair of states: GOING_TO_AGENT while moving and
   * PROCESSING once the unit leaves the movement block.
   */
  private void onSendToEnter(TransporterSendTo_xjal<Agent> block, Agent taskEntity) {
    TransporterExtension.ext(taskEntity).setState(TransporterState.GOING_TO_AGENT);
  }

  private void onSendToExit(TransporterSendTo_xjal<Agent> block, Agent taskEntity) {
    TransporterExtension.ext(taskEntity).setState(TransporterState.PROCESSING);
  }

  private boolean isPathGuidedOutput(SelectOutput block, Agent taskEntity) {
    return TransporterExtension.ext(taskEntity).getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION;
  }

  /**
   * Free-space movement heads straight for the resolved destination, without snapping it to a
   * network.
   */
  private ILocation freeSpaceTargetLocation(FreeSpaceSendTo_xjal<Agent> block, Agent taskEntity) {
    return this.agentLocation(taskEntity);
  }

  private void onFreeSpaceEnter(FreeSpaceSendTo_xjal<Agent> block, Agent taskEntity) {
    TransporterExtension.ext(taskEntity).setState(TransporterState.GOING_TO_AGENT);
  }

  private void onFreeSpaceExit(FreeSpaceSendTo_xjal<Agent> block, Agent taskEntity) {
    TransporterExtension.ext(taskEntity).setState(TransporterState.PROCESSING);
  }

  private ILocation lineGuidedTargetLocation(LineGuidedSendTo_xjal<Agent> block, Agent taskEntity) {
    return this.pathLocationTo(taskEntity);
  }

  private void onLineGuidedEnter(LineGuidedSendTo_xjal<Agent> block, Agent taskEntity) {
    TransporterExtension.ext(taskEntity).setState(TransporterState.GOING_TO_AGENT);
  }

  private void onLineGuidedExit(LineGuidedSendTo_xjal<Agent> block, Agent taskEntity) {
    TransporterExtension.ext(taskEntity).setState(TransporterState.PROCESSING);
  }

  /**
   * The arguments play no part; the branch depends only on the global MHLSettings flag.
   */
  private boolean isFreeSpaceEnabledForLineGuided(SelectOutput block, Agent taskEntity) {
    return MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED;
  }

  /**
   * Adapters for the release block; each one forwards a single question to the matching canceled
   * callback.
   */
  private ReleaseTransporter.TransporterReleaseMovingPolicy canceledMovingPolicyOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledMovingPolicy(fleetTransporter);
  }

  private Path canceledPathOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationPath(fleetTransporter);
  }

  private boolean canceledPathOffsetFromBeginningOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationPathOffsetFromBeginning(fleetTransporter);
  }

  /**
   * Converting METER to METER leaves the value unchanged, so the release block receives the
   * callback's meters.
   */
  private double canceledPathOffsetOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationPathOffset(fleetTransporter, METER);
  }

  private Attractor canceledAttractorOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationAttractor(fleetTransporter);
  }

  private Node canceledNodeOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationNode(fleetTransporter);
  }

  private ConveyorPath canceledConveyorOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationConveyor(fleetTransporter);
  }

  private boolean canceledConveyorOffsetFromBeginningOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationConveyorOffsetFromBeginning(fleetTransporter);
  }

  private double canceledConveyorOffsetOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationConveyorOffset(fleetTransporter, METER);
  }

  private PositionOnConveyor canceledPositionOnConveyorOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationPositionOnConveyor(fleetTransporter);
  }

  private ConveyorStation canceledConveyorStationOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationConveyorStation(fleetTransporter);
  }

  private double canceledXOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationX(fleetTransporter);
  }

  private double canceledYOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationY(fleetTransporter);
  }

  private double canceledZOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationZ(fleetTransporter);
  }

  private boolean canceledInNetworkOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationInNetwork(fleetTransporter);
  }

  private INetwork canceledNetworkOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationNetwork(fleetTransporter);
  }

  private Level canceledLevelOf(ReleaseTransporter block, Agent fleetTransporter) {
    return this.canceledDestinationLevel(fleetTransporter);
  }

  /**
   * Counts only the agents held by the seize block, which is what the size counter text and
   * toString report.
   */
  public int size() {
    return this.seize.size();
  }

  /**
   * Finds the agent this transporter unit currently serves through ResourceUnitExtension and
   * resolves that agent's destination. The cast to T is unchecked.
   */
  private ILocation resolveServicedEntityLocation(Agent fleetTransporter) {
    return this.resolveDestination(fleetTransporter, (T) fleetTransporter.ext(ResourceUnitExtension.class).getServicedEntity());
  }

  /**
   * Hands out the seize block's input, so connections made to this block end up in Seize.
   */
  @MireMexInternalAPI
  public InPort getInPort(Port<?, ?> port) {
    return this.seize.getInPort(port);
  }

  /**
   * Called for each task through resourcePoolOf; the pool is the fleet's resourcePool field.
   */
  private ResourcePool fleetResourcePool(T entity) {
    TransporterFleet<?, ?> fleet = this.fleet(entity);
    if (fleet == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("fleet"));
    }

    return fleet.resourcePool;
  }

  /**
   * For DEST_AGENT the agent itself is the destination. The agent must be located in a space, and
   * when the transporter navigates in free space it must also be on a level.
   */
  private ILocation transporterLocation(T entity, Agent fleetTransporter) {
    if (entity.getSpace() == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_SPACE.getFormattedText(entity));
    }

    if (TransporterExtension.ext(fleetTransporter).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION && entity.getLevel() == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.getFormattedText(entity));
    }

    return MarkupUtils.getAgentLocation(entity);
  }

  /**
   * Example: a 50 m path with offset 10 and offset-from-beginning false gives 50 - 10 = 40 m from
   * the start. The offset is read in meters.
   */
  private ILocation pathOffsetLocation(T entity, Agent fleetTransporter) {
    Path path = this.destinationPath(entity, fleetTransporter);
    if (path == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destintationPath"));
    }

    double offset = this.destinationPathOffset(entity, fleetTransporter);
    if (offset < 0.0D) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("destinationPathOffset", 0));
    }

    if (!this.destinationPathOffsetFromBeginning(entity, fleetTransporter)) {
      offset = path.length(METER) - offset;
    }

    return new LocationPathOffset(path, offset, null);
  }

  /**
   * Translates the transporter-level enum into Seize constants. PP_TERMINATE becomes
   * PP_TERMINATE_SERVING and PP_WAIT_FOR_ORIGINAL becomes PP_WAIT_FOR_ORIGINAL_RESOURCE; the other
   * two keep their names.
   */
  private TaskPreemptionPolicy mapPreemptionPolicy(T entity) {
    SeizeTransporter.TransporterTaskPreemptionPolicy taskPP = this.taskPreemptionPolicy(entity);
    if (taskPP == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("taskPreemptionPolicy"));
    }

    switch(taskPP) {
      case PP_NO_PREEMPTION:
        return Seize.PP_NO_PREEMPTION;
      case PP_SEIZE_ANY_RESOURCE:
        return Seize.PP_SEIZE_ANY_RESOURCE;
      case PP_TERMINATE:
        return Seize.PP_TERMINATE_SERVING;
      case PP_WAIT_FOR_ORIGINAL:
        return Seize.PP_WAIT_FOR_ORIGINAL_RESOURCE;
      default:
        throw this.error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("task preemption policy"));
    }
  }

  // A transporter that is busy delivering or processing, or already has an assignment, cannot be seized
  private boolean isTransporterAvailable(T taskEntity, Agent transporterAgent, ResourcePool rPool) {
    TransporterExtension transporterExt = TransporterExtension.ext(transporterAgent);
    if (transporterExt.getState() != TransporterState.DELIVERING && transporterExt.getState() != TransporterState.PROCESSING && transporterExt.getReservedBy() == null) {
      // A unit in any other state passes the state check, for example an unreserved unit that is
      // GOING_TO_AGENT. With customizeTransporterChoice on, it must also satisfy
      // transporterChoiceCondition.
      return this.customizeTransporterChoice ? this.transporterChoiceCondition(taskEntity, transporterAgent, transporterExt.getFleet()) : true;
    } else {
      return false;
    }
  }

  /** Transporters whose task was suspended (taken by another task) since {@link #consumePreempted} last looked. */
  @MireMexCustomSerialization
  private transient Set<Agent> preemptedTransporters = new HashSet<>();

  /** Whether the task of {@code transporter} was suspended since last asked (each suspension is answered once). */
  boolean consumePreempted(Agent transporter) {
    // Set.remove returns true only when the transporter is present, and removes it. A second call
    // returns false until the transporter is suspended again, and two suspensions before one call
    // still give a single true.
    return this.preemptedTransporters.remove(transporter);
  }

  /**
   * Delegates to the seize block, which holds the waiting agents and their priorities.
   */
  public void recalculatePriorities() {
    this.seize.recalculatePriorities();
  }

  public void recalculateAgentPriority(T entity) {
    this.seize.recalculateAgentPriority(entity);
  }

  /** Whether the task of {@code entity} waiting here is suspended. */
  boolean isTaskSuspended(Agent entity) {
    return this.seize.isSuspended(entity);
  }

  /**
   * Suspend and resume are handled by the seize block, which holds the agents.
   */
  @MireMexInternalAPI
  public T suspend(Agent caller) {
    return this.seize.suspend(caller);
  }

  @MireMexInternalAPI
  public T resume(Agent caller) {
    return this.seize.resume(caller);
  }

  /**
   * Indexes into the seize block's contents, with the same numbering that size() counts.
   */
  public T get(int i) {
    return this.seize.get(i);
  }

  /**
   * Asks seize, sendTo, lineGuidedSendTo, freeSpaceSendTo and release in that order, stops at the
   * first one that gives the agent back, and returns null when none of them held it.
   */
  @MireMexInternalAPI
  public Agent remove(Agent entity, FlowchartBlock caller) {
    if (this.seize.remove(entity, caller) != null) {
      return entity;
    } else if (this.sendTo.remove(entity, caller) != null) {
      return entity;
    } else if (this.lineGuidedSendTo.remove(entity, caller) != null) {
      return entity;
    } else if (this.freeSpaceSendTo.remove(entity, caller) != null) {
      return entity;
    } else {
      return this.release.remove(entity, caller) != null ? entity : null;
    }
  }

  /**
   * The location wraps the attractor returned by destinationAttractor.
   */
  private ILocation attractorLocation(T entity, Agent fleetTransporter) {
    Attractor attractor = this.destinationAttractor(entity, fleetTransporter);
    if (attractor == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationAttractor"));
    }

    return new LocationAttractor(attractor);
  }

  /**
   * The location pairs the node with a position inside it chosen by MarkupUtils.choosePosition.
   */
  private ILocation nodeLocation(T entity, Agent fleetTransporter) {
    Node node = this.destinationNode(entity, fleetTransporter);
    if (node == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationNode"));
    }

    Position position = MarkupUtils.choosePosition(node, null);
    return new LocationNode(node, position);
  }

  /**
   * Puts the point on destinationNetwork when destinationInNetwork is true and that network is
   * non-null. Otherwise it uses destinationLevel, and a null level is reported as unspecified.
   * When destinationInNetwork is true but the network is null, the point falls back to the agent's
   * own network, then its level, then its space.
   */
  private ILocation xyzLocation(T entity, Agent fleetTransporter) {
    double x = this.destinationX(entity, fleetTransporter);
    double y = this.destinationY(entity, fleetTransporter);
    double z = this.destinationZ(entity, fleetTransporter);
    Point location = new Point(x, y, z);
    Level level;
    if (this.destinationInNetwork(entity, fleetTransporter)) {
      INetwork network = this.destinationNetwork(entity, fleetTransporter);
      if (network != null) {
        return new LocationXYZ(network, location);
      }
    } else {
      level = this.destinationLevel(entity, fleetTransporter);
      if (level != null) {
        return new LocationXYZ(level, location);
      }

      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("level"));
    }

    if (entity.getNetwork() != null) {
      return new LocationXYZ(entity.getNetwork(), location);
    } else {
      return entity.getLevel() != null ? new LocationXYZ(entity.getLevel(), location) : new LocationXYZ(entity.getSpace(), location);
    }
  }

  /**
   * Uses the same from-end rule as paths: a 30 m conveyor with offset 5 and offset-from-beginning
   * false gives 25 m.
   */
  private ILocation conveyorOffsetLocation(T entity, Agent fleetTransporter) {
    ConveyorPath conveyor = this.destinationConveyor(entity, fleetTransporter);
    if (conveyor == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationConveyor"));
    }

    double offset = this.destinationConveyorOffset(entity, fleetTransporter, METER);
    if (offset < 0.0D) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("destinationConveyorOffset", 0));
    }

    if (!this.destinationConveyorOffsetFromBeginning(entity, fleetTransporter)) {
      offset = conveyor.length(METER) - offset;
    }

    return new LocationConveyorOffset(conveyor, offset);
  }

  /**
   * Produces the same kind of location as DEST_CONVEYOR, using the position's own conveyor and its
   * offset in meters.
   */
  private ILocation positionOnConveyorLocation(T entity, Agent fleetTransporter) {
    PositionOnConveyor posOnConveyor = this.destinationPositionOnConveyor(entity, fleetTransporter);
    if (posOnConveyor == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationPositionOnConveyor"));
    }

    double offset = posOnConveyor.getOffset(METER);
    return new LocationConveyorOffset(posOnConveyor.getConveyor(), offset);
  }

  /**
   * Aims half the station's length before the station offset. For example, offset 20 m and length
   * 4 m give 20 - 2 = 18 m on the station's conveyor.
   */
  private ILocation conveyorStationLocation(T entity, Agent fleetTransporter) {
    ConveyorStation station = this.destinationConveyorStation(entity, fleetTransporter);
    if (station == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationConveyorStation"));
    }

    double offset = station.getOffset(METER) - station.getLength(METER) * 0.5D;
    return new LocationConveyorOffset(station.getConveyor(), offset);
  }

  /**
   * Prints a header with the full name, the in and out counts and the size, then one tab-indented
   * line per queued agent. It stops after 100 entries: with 150 queued it prints 100 lines and
   * then an ellipsis line, and with exactly 100 it prints no ellipsis.
   */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder().append(this.getFullName()).append(": SeizeTransporter\n").append("  In: ").append(this.in.count()).append("\n").append("  Out: ").append(this.out.count()).append("\n").append("  Contains: ").append(this.size()).append("\n");
    int count = 0;

    for(Iterator iterator = this.seize.queue.iterator(); iterator.hasNext(); ) {
      Agent item = (Agent) iterator.next();
      s.append("\t").append(item).append("\n");
      if (++count >= 100) {
        break;
      }
    }

    if (this.seize.queue.size() > 100) {
      s.append("\t...\n");
    }

    return s.toString();
  }

  /**
   * Delegates to the seize block, whose resource choice condition is isTransporterAvailable.
   */
  public void recalculateResourceChoiceConditions(Agent resource) {
    this.seize.recalculateResourceChoiceConditions(resource);
  }

  public void recalculateResourceChoiceConditions() {
    this.seize.recalculateResourceChoiceConditions();
  }

  /**
   * A null dispatchingPolicy is reported as unspecified; otherwise the enum's stored mode is
   * returned.
   */
  private ResourceSelectionMode dispatchingSelectionMode() {
    if (this.dispatchingPolicy == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("dispatchingPolicy"));
    }

    return this.dispatchingPolicy.selectionMode;
  }

  /**
   * Resolves this transporter's destination and snaps it to the transporter's network; used for
   * path-guided ratings.
   */
  private ILocation networkLocationOf(Agent resource, T taskEntity) {
    return MarkupUtils.snapToNetwork((Network)resource.getNetwork(), this.resolveDestination(resource, taskEntity));
  }

  /**
   * The resource is the transporter; its serviced agent determines the destination.
   */
  private ILocation agentLocation(Agent resource) {
    return this.resolveServicedEntityLocation(resource);
  }

  /**
   * For DISPATCHING_POLICY_SHORTEST_PATH the rating is built from the route length in meters; for
   * every other policy the user's transporterRating is used. Example: routes of 12 m and 30 m rate
   * -12 and -30. With no route found, or with another navigation type, the rating stays negative
   * infinity, below any found route.
   */
  private double shortestPathRating(Agent resource, T taskEntity) {
    if (this.dispatchingPolicy == DISPATCHING_POLICY_SHORTEST_PATH) {
      // The negated route length is the rating, so shorter routes rate higher
      RouteLink routeLink = null;
      double rating = Double.NEGATIVE_INFINITY;
      TransporterNavigationType navType = TransporterExtension.ext(resource).getNavigationType();
      switch(navType) {
        case FREE_SPACE_NAVIGATION: {
          // Free-space routes start from the transporter's level and coordinates. A conveyor
          // destination is routed to directly; any other destination is reduced to a point on its
          // level.
          LocationXYZ start = new LocationXYZ(resource.getLevel(), resource.getXYZ());
          ILocation destination = this.resolveDestinationLocation(resource, taskEntity);
          if (destination instanceof LocationConveyorOffset) {
            routeLink = this.getSettings().findRoute(resource, start, (LocationConveyorOffset)destination, false);
          } else {
            Point pt = MarkupUtils.getLocationPoint(destination);
            LocationXYZ locDest = new LocationXYZ(destination.getLevel(), pt);
            routeLink = this.getSettings().findRoute(resource, start, locDest, false);
          }

          if (routeLink != null) {
            rating = -routeLink.getRouteData().distance(METER);
          }
          break;
        }
        case PATH_GUIDED_NAVIGATION: {
          // Path-guided routes start from the current location recorded in TransporterExtension
          // and end at the network-snapped destination.
          ILocation locCur = TransporterExtension.ext(resource).getCurrentLocation();
          ILocation destination = this.networkLocationOf(resource, taskEntity);
          routeLink = this.getSettings().getTransporterControl().findFleetRoute(resource, locCur, destination);
          if (routeLink != null) {
            rating = -routeLink.getRouteData().distance(METER);
          }
          break;
        }
        default:
          break;
      }

      return rating;
    } else {
      return this.transporterRating(resource, taskEntity);
    }
  }

  // Target location of the given transporter according to destinationType
  private ILocation resolveDestination(Agent resource, T taskEntity) {
    if (this.destinationType == null) {
      this.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destintationType"));
    }

    // Each branch delegates to a helper that checks its own callback for null before building the
    // location.
    switch(this.destinationType) {
      case DEST_AGENT:
        return this.transporterLocation(taskEntity, resource);
      case DEST_NODE:
        return this.nodeLocation(taskEntity, resource);
      case DEST_ATTRACTOR:
        return this.attractorLocation(taskEntity, resource);
      case DEST_PATH:
        return this.pathOffsetLocation(taskEntity, resource);
      case DEST_CONVEYOR:
        return this.conveyorOffsetLocation(taskEntity, resource);
      case DEST_POSITION_ON_CONVEYOR:
        return this.positionOnConveyorLocation(taskEntity, resource);
      case DEST_CONVEYOR_STATION:
        return this.conveyorStationLocation(taskEntity, resource);
      case DEST_XYZ:
        return this.xyzLocation(taskEntity, resource);
      default:
        throw this.error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("destintation type"));
    }
  }

  /**
   * Returns exactly what resolveDestination returns for the same transporter and agent.
   */
  private ILocation resolveDestinationLocation(Agent resource, T taskEntity) {
    return this.resolveDestination(resource, taskEntity);
  }

  /**
   * Used by sendTo and lineGuidedSendTo. It snaps the serviced agent's destination onto the
   * transporter's network. A failed snap is reported as TRANSPORTER_PATH_NOT_FOUND, naming the
   * current location (or null when none is recorded) and the destination.
   */
  private ILocation pathLocationTo(Agent fleetTransporter) {
    Network network = (Network)fleetTransporter.getNetwork();
    ILocation locationTo = this.resolveServicedEntityLocation(fleetTransporter);
    ILocation location = MarkupUtils.snapToNetwork(network, locationTo);
    if (location == null) {
      ILocation locationFrom = TransporterExtension.ext(fleetTransporter).getCurrentLocation();
      String from = locationFrom == null ? null : locationFrom.toUserFriendlyString();
      String to = locationTo.toUserFriendlyString();
      this.error(MaterialHandlingMessages.ErrorMessage.TRANSPORTER_PATH_NOT_FOUND.getFormattedText(from, to));
    }

    return location;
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
   * Vertex coordinates for the icon polylines. Each method returns a new array, so no two shapes
   * share one.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] bodyPolygonX() {
    return new double[]{0.0D, 10.0D, 10.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] bodyPolygonY() {
    return new double[]{0.0D, 0.0D, 7.0D, 7.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] bodyPolygonZ() {
    return new double[]{0.0D, 0.0D, 0.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowPolygonX() {
    return new double[]{0.0D, 4.0D, 8.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowPolygonY() {
    return new double[]{0.0D, -4.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowPolygonZ() {
    return new double[]{0.0D, 0.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] linkPolygonX() {
    return new double[]{0.0D, 0.0D, 10.0D, 10.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] linkPolygonY() {
    return new double[]{0.0D, 4.0D, 4.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] linkPolygonZ() {
    return new double[]{0.0D, 0.0D, 0.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] ringPolygonX() {
    return new double[]{0.0D, 10.0D, 10.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] ringPolygonY() {
    return new double[]{0.0D, 10.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] ringPolygonZ() {
    return new double[]{0.0D, 0.0D, 0.0D};
  }

  /**
   * The five-point outline used by helpPolyLine.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] frameXs() {
    return new double[]{0.0D, 0.0D, 38.0D, 38.0D, 30.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] frameYs() {
    return new double[]{0.0D, 28.0D, 28.0D, 8.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] frameZs() {
    return new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    this.mainLevel.addAll(new LevelElement[0]);
  }

  /**
   * Index 5 is the counters group, 18 the ring and 20 the help outline, matching the indices their
   * onClick handlers pass. A click on the counters hides them, the ring toggles them, and the help
   * outline only reports the click as handled. Cases 5 and 18 return false; other indices go to
   * the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int i, int modifiers, double x, double y) {
    switch(i) {
      case 5: {
        ShapeGroup group = this.countersGroup;
        this.setCountersVisible(false);
        break;
      }
      case 18: {
        ShapePolyLine polyLine = this.ringPolyLine;
        if (!this.isCountersVisible()) {
          this.setCountersVisible(true);
          break;
        }
        this.setCountersVisible(false);
        break;
      }
      case 20: {
        ShapePolyLine polyLine = this.helpPolyLine;
        return true;
      }
      default:
        return super.onShapeClick(i, modifiers, x, y);
    }
    return false;
  }

  /**
   * Runs on every dynamic update of sizeText and also sets its position, replacing the y of -15
   * given at construction with -27.
   */
  @MireMexInternalCodegenAPI
  private void updateSizeText(ShapeText shapeText) {
    shapeText.setX(20.0D);
    shapeText.setY(-27.0D);
    shapeText.setText(this.size());
  }

  /**
   * Moves outText from the x of 30 given at construction to 41 and shows out.count().
   */
  @MireMexInternalCodegenAPI
  private void updateOutText(ShapeText shapeText) {
    shapeText.setX(41.0D);
    shapeText.setY(0.0D);
    shapeText.setText(this.out.count());
  }

  /**
   * Moves inText from the x of 10 given at construction to -1 and shows in.count().
   */
  @MireMexInternalCodegenAPI
  private void updateInText(ShapeText shapeText) {
    shapeText.setX(-1.0D);
    shapeText.setY(0.0D);
    shapeText.setText(this.in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup shapeGroup) {
    shapeGroup.setVisible(this.isCountersVisible());
  }

  /**
   * Used by seizeBodyRect; the fill passes ShapeColors.statusColor whether seize.in's count is
   * above zero.
   */
  @MireMexInternalCodegenAPI
  private void updateSeizeBarFill(ShapeRectangle shapeRectangle) {
    shapeRectangle.setFillColor(ShapeColors.statusColor(this.seize.in.count() > 0L));
  }

  /**
   * Used by seizeBarRect. Its width comes from ShapeColors.blinkPhase, called with this block,
   * whether size() is above zero, and 40.
   */
  @MireMexInternalCodegenAPI
  private void updateSeizeBodyWidth(ShapeRectangle shapeRectangle) {
    shapeRectangle.setWidth(ShapeColors.blinkPhase(this, this.size() > 0, 40.0D));
    shapeRectangle.setFillColor(ShapeColors.activeColorAlt);
  }

  @MireMexInternalCodegenAPI
  private void updatePolyLineFill(ShapePolyLine shapePolyLine) {
    shapePolyLine.setFillColor(ShapeColors.highlightColor);
  }

  @MireMexInternalCodegenAPI
  private void updateLineColor(ShapeLine shapeLine) {
    shapeLine.setColor(UtilitiesColor.white);
  }

  @Override
  public Level[] getLevels() {
    return this.allLevels;
  }

  /**
   * Called from createLevels during createBaseStructure, so the texts and icon parts exist before
   * createGroupShapes in doCreate puts them into groups.
   */
  @MireMexInternalCodegenAPI
  private void createTextShapes() {
    this.sizeText = new ShapeText(SHAPE_DRAW_2D, true, 20.0D, -15.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", textFont, ALIGNMENT_CENTER) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updateSizeText(this);
        super.updateDynamicProperties();
      }
    };
    this.outText = new ShapeText(SHAPE_DRAW_2D, true, 30.0D, 0.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", textFontLeft, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updateOutText(this);
        super.updateDynamicProperties();
      }
    };
    this.inText = new ShapeText(SHAPE_DRAW_2D, true, 10.0D, 0.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", textFontRight, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updateInText(this);
        super.updateDynamicProperties();
      }
    };
    this.seizeBodyRect = new ShapeRectangle(SHAPE_DRAW_2D, true, 380.0D, -455.0D, 0.0D, 0.0D, null, UtilitiesColor.purple, 40.0D, 30.0D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updateSeizeBarFill(this);
        super.updateDynamicProperties();
      }
    };
    this.seizeBarRect = new ShapeRectangle(SHAPE_DRAW_2D, true, 380.0D, -455.0D, 0.0D, 0.0D, null, UtilitiesColor.purple, 10.0D, 30.0D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updateSeizeBodyWidth(this);
        super.updateDynamicProperties();
      }
    };
    this.bodyPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, -15.0D, -2.0D, 0.0D, UtilitiesColor.white, null, 4, bodyPolygonX(), bodyPolygonY(), bodyPolygonZ(), false, 10.0D, 2.0D, LINE_STYLE_SOLID);
    this.bodyLine = new ShapeLine(SHAPE_DRAW_2D, true, -11.0D, 5.0D, 0.0D, UtilitiesColor.white, 0.0D, -7.0D, 0.0D, 2.0D, 10.0D, LINE_STYLE_SOLID);
    this.arrowPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 0.0D, 12.0D, 0.0D, null, UtilitiesColor.white, 3, arrowPolygonX(), arrowPolygonY(), arrowPolygonZ(), true, 10.0D, 1.0D, LINE_STYLE_SOLID);
    this.wheelOval = new ShapeOval(SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, null, UtilitiesColor.white, 2.0D, 2.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
    this.wheelArcOuter = new ShapeArc(SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, UtilitiesColor.white, null, 5.0D, 5.0D, 10.0D, 0.0D, 3.141592653589793D, 1.5707963267948966D, 2.0D, LINE_STYLE_SOLID);
    this.wheelArcInner = new ShapeArc(SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, UtilitiesColor.white, null, 8.0D, 8.0D, 10.0D, 0.0D, 3.141592653589793D, 1.5707963267948966D, 2.0D, LINE_STYLE_SOLID);
    this.hubOval = new ShapeOval(SHAPE_DRAW_2D, true, 7.0D, 5.0D, 0.0D, 0.0D, null, UtilitiesColor.white, 2.0D, 2.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
    this.linkPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, -1.0D, -3.0D, 0.0D, UtilitiesColor.white, null, 4, linkPolygonX(), linkPolygonY(), linkPolygonZ(), false, 10.0D, 2.0D, LINE_STYLE_SOLID);
    this.linkOval = new ShapeOval(SHAPE_DRAW_2D, true, 1.0D, 5.0D, 0.0D, 0.0D, null, UtilitiesColor.white, 2.0D, 2.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
    // The ring and the help outline pass their fixed indices 18 and 20 to onShapeClick.
    this.ringPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 410.0D, -455.0D, 0.0D, null, UtilitiesColor.purple, 3, ringPolygonX(), ringPolygonY(), ringPolygonZ(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updatePolyLineFill(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return SeizeTransporter.this.onShapeClick(18, 0, x, y);
      }
    };
    this.ringLine = new ShapeLine(SHAPE_DRAW_2D, true, 410.0D, -455.0D, 0.0D, UtilitiesColor.white, 10.0D, 10.0D, 0.0D, 1.0D, 10.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updateLineColor(this);
        super.updateDynamicProperties();
      }
    };
    this.helpPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 381.0D, -454.0D, 0.0D, null, null, 5, frameXs(), frameYs(), frameZs(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return SeizeTransporter.this.onShapeClick(20, 0, x, y);
      }
    };
  }

  /**
   * countersGroup bundles the three counter texts and shows or hides them on each update according
   * to isCountersVisible. iconGroup bundles the vehicle drawing.
   */
  @MireMexInternalCodegenAPI
  private void createGroupShapes() {
    this.countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 380.0D, -440.0D, 0.0D, 0.0D, new Object[]{this.sizeText, this.outText, this.inText}) {
      @Override
      public void updateDynamicProperties() {
        SeizeTransporter.this.updateCountersVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return SeizeTransporter.this.onShapeClick(5, 0, x, y);
      }
    };
    this.iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 401.0D, -439.0D, 0.0D, 0.0D, new Object[]{this.bodyPolyLine, this.bodyLine, this.arrowPolyLine, this.wheelOval, this.wheelArcOuter, this.wheelArcInner, this.hubOval, this.linkPolyLine, this.linkOval});
  }

  @MireMexInternalCodegenAPI
  private void onCreateHook() {
  }

  /**
   * Builds allLevels from the superclass levels plus mainLevel, then creates the text and icon
   * shapes.
   */
  private void createLevels() {
    this.mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
    this.allLevels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.mainLevel});
    this.createTextShapes();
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
   * Builds the embedded blocks immediately. The other constructors leave that to
   * instantiateBaseStructure_xjal.
   */
  public SeizeTransporter(Engine engine, Agent owner, AgentList<? extends SeizeTransporter> ownerList) {
    super(engine, owner, ownerList);
    this.createBaseStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    this.bindStoreAndRetrieve();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    this.createBaseStructure();
  }

  /**
   * After this the inner blocks exist but are not yet configured or connected; doCreate does both.
   */
  @MireMexInternalCodegenAPI
  private void createBaseStructure() {
    this.seize = this.createSeize();
    this.taskStart = this.createTaskStart();
    this.sendTo = this.createSendTo();
    this.selectOutput = this.createSelectOutput();
    this.freeSpaceSendTo = this.createFreeSpaceSendTo();
    this.lineGuidedSendTo = this.createLineGuidedSendTo();
    this.selectOutput1 = this.createSelectOutput1();
    this.release = this.createRelease();
    this.createLevels();
    this.bindStoreAndRetrieve();
  }

  @MireMexInternalCodegenAPI
  private void bindStoreAndRetrieve() {
    this.store = this.get_Store();
    this.retrieve = this.get_Retrieve();
  }

  public SeizeTransporter() {
  }

  /**
   * Stores the four parameters directly, so no change hook runs, and the release block does not
   * exist yet. configureRelease copies canceledDestinationType into it later, in doCreate.
   */
  public SeizeTransporter(SeizeTransporter.DestinationType destinationType, boolean customizeTransporterChoice, SeizeTransporter.DispatchingPolicy dispatchingPolicy, ReleaseTransporter.DestinationType canceledDestinationType) {
    this.markParametersAreSet();
    this.destinationType = destinationType;
    this.customizeTransporterChoice = customizeTransporterChoice;
    this.dispatchingPolicy = dispatchingPolicy;
    this.canceledDestinationType = canceledDestinationType;
  }

  @MireMexInternalCodegenAPI
  private void preCreateHook() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    this.preCreateHook();
    this.setupPlainHook();
    this.createGroupShapes();
    this.addLevelElements();
    this.mainLevel.initialize();
    this.presentation.initialize_xjal(false, false, new Object[]{this.mainLevel});
    this.preCreateHook();
    this.icon.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.material_handling.SeizeTransporter.icon", "modelElementDescriptors"), true, true, new Object[]{this.countersGroup, this.seizeBodyRect, this.seizeBarRect, this.iconGroup, this.ringPolyLine, this.ringLine, this.helpPolyLine});
    this.icon.setIconOffsets(380.0D, -450.0D);
    this.configureSeize(this.seize, null);
    this.configureSeizeSpeed(this.seize, null);
    this.seize.createAsEmbedded();
    this.configureTaskStart(this.taskStart, null);
    this.configureTaskStartSpeed(this.taskStart, null);
    this.taskStart.createAsEmbedded();
    this.configureSendTo(this.sendTo, null);
    this.configureSendToExtra(this.sendTo, null);
    this.sendTo.createAsEmbedded();
    this.configureSelectOutput(this.selectOutput, null);
    this.configureSelectOutputExtra(this.selectOutput, null);
    this.selectOutput.createAsEmbedded();
    this.configureFreeSpaceSendTo(this.freeSpaceSendTo, null);
    this.configureFreeSpaceSendToExtra(this.freeSpaceSendTo, null);
    this.freeSpaceSendTo.createAsEmbedded();
    this.configureLineGuidedSendTo(this.lineGuidedSendTo, null);
    this.configureLineGuidedSendToExtra(this.lineGuidedSendTo, null);
    this.lineGuidedSendTo.createAsEmbedded();
    this.configureSelectOutput1(this.selectOutput1, null);
    this.configureSelectOutput1Extra(this.selectOutput1, null);
    this.selectOutput1.createAsEmbedded();
    this.configureRelease(this.release, null);
    this.configureReleaseExtra(this.release, null);
    this.release.createAsEmbedded();
    // Ports are connected only after every inner block has been created as embedded. taskStart
    // feeds selectOutput, whose true branch goes to selectOutput1 and false branch to
    // freeSpaceSendTo. selectOutput1 sends true to lineGuidedSendTo and false to sendTo, and all
    // three movement blocks end at seize.preparedUnits.
    this.sendTo.out.connect((Port) this.seize.preparedUnits);
    this.out.map((Port) this.seize.out);
    this.sendTo.in.connect((Port) this.selectOutput1.outF);
    this.selectOutput.in.connect((Port) this.taskStart.out);
    this.selectOutput.outF.connect(this.freeSpaceSendTo.in);
    this.freeSpaceSendTo.out.connect((Port) this.seize.preparedUnits);
    this.lineGuidedSendTo.out.connect((Port) this.seize.preparedUnits);
    this.lineGuidedSendTo.in.connect((Port) this.selectOutput1.outT);
    this.selectOutput1.in.connect((Port) this.selectOutput.outT);
    // The outer in and out ports are mapped onto the seize block's ports, so agents enter and
    // leave through Seize.
    this.in.map((Port) this.seize.in);
    this.setupInitialConditions_xjal(SeizeTransporter.class);
    this.onCreateHook();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    this.seize.startAsEmbedded();
    this.taskStart.startAsEmbedded();
    this.sendTo.startAsEmbedded();
    this.selectOutput.startAsEmbedded();
    this.freeSpaceSendTo.startAsEmbedded();
    this.lineGuidedSendTo.startAsEmbedded();
    this.selectOutput1.startAsEmbedded();
    this.release.startAsEmbedded();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    this.setupPlainHook();
  }

  @MireMexInternalCodegenAPI
  private void setupPlainHook() {
  }

  /**
   * Returns the owner only when it is a MoveByTransporter, otherwise null.
   */
  public MoveByTransporter get_MoveByTransporter() {
    Agent owner = this.getOwner();
    if (owner instanceof MoveByTransporter) {
      return (MoveByTransporter) owner;
    }
    return null;
  }

  /**
   * Returns the owner itself when it is a Store, otherwise the Store of an owning
   * MoveByTransporter, and null when neither applies.
   */
  public Store get_Store() {
    Agent owner = this.getOwner();
    if (owner instanceof Store) {
      return (Store) owner;
    }
    MoveByTransporter transporter = this.get_MoveByTransporter();
    if (transporter != null) {
      Store store = transporter.get_Store();
      if (store != null) {
        return store;
      }
    }
    return null;
  }

  /**
   * Uses the same owner-then-MoveByTransporter lookup as get_Store, here for Retrieve.
   */
  public Retrieve get_Retrieve() {
    Agent owner = this.getOwner();
    if (owner instanceof Retrieve) {
      return (Retrieve) owner;
    }
    MoveByTransporter transporter = this.get_MoveByTransporter();
    if (transporter != null) {
      Retrieve retrieve = transporter.get_Retrieve();
      if (retrieve != null) {
        return retrieve;
      }
    }
    return null;
  }

  /**
   * Appends the eight inner blocks to the superclass list, starting a new LinkedList when the
   * superclass returns null.
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> result = super.getEmbeddedObjects();
    if (result == null) {
      result = new LinkedList();
    }

    result.add(this.seize);
    result.add(this.taskStart);
    result.add(this.sendTo);
    result.add(this.selectOutput);
    result.add(this.freeSpaceSendTo);
    result.add(this.lineGuidedSendTo);
    result.add(this.selectOutput1);
    result.add(this.release);
    return result;
  }

  @Override
  public AgentList<? extends SeizeTransporter> getPopulation() {
    return (AgentList)super.getPopulation();
  }

  @Override
  public List<? extends SeizeTransporter> agentsInRange(double r) {
    return (List<? extends SeizeTransporter>) super.agentsInRange(r);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType forProperty) {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    this.in.onDestroy();
    this.out.onDestroy();
    this.seize.onDestroy();
    this.taskStart.onDestroy();
    this.sendTo.onDestroy();
    this.selectOutput.onDestroy();
    this.freeSpaceSendTo.onDestroy();
    this.lineGuidedSendTo.onDestroy();
    this.selectOutput1.onDestroy();
    this.release.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    this.seize.doFinish();
    this.taskStart.doFinish();
    this.sendTo.doFinish();
    this.selectOutput.doFinish();
    this.freeSpaceSendTo.doFinish();
    this.lineGuidedSendTo.doFinish();
    this.selectOutput1.doFinish();
    this.release.doFinish();
  }

  static {
    // Assigns the public aliases from the nested enums and from ReleaseTransporter, builds the
    // element descriptors, and creates the single plain SansSerif font of size 10 used by the
    // counter texts.
    DEST_AGENT = SeizeTransporter.DestinationType.DEST_AGENT;
    DEST_PATH = SeizeTransporter.DestinationType.DEST_PATH;
    PP_NO_PREEMPTION = SeizeTransporter.TransporterTaskPreemptionPolicy.PP_NO_PREEMPTION;
    PP_SEIZE_ANY_RESOURCE = SeizeTransporter.TransporterTaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
    PP_TERMINATE = SeizeTransporter.TransporterTaskPreemptionPolicy.PP_TERMINATE;
    PP_WAIT_FOR_ORIGINAL = SeizeTransporter.TransporterTaskPreemptionPolicy.PP_WAIT_FOR_ORIGINAL;
    DEST_ATTRACTOR = SeizeTransporter.DestinationType.DEST_ATTRACTOR;
    DEST_NODE = SeizeTransporter.DestinationType.DEST_NODE;
    DEST_XYZ = SeizeTransporter.DestinationType.DEST_XYZ;
    DEST_CONVEYOR = SeizeTransporter.DestinationType.DEST_CONVEYOR;
    DEST_POSITION_ON_CONVEYOR = SeizeTransporter.DestinationType.DEST_POSITION_ON_CONVEYOR;
    DEST_CONVEYOR_STATION = SeizeTransporter.DestinationType.DEST_CONVEYOR_STATION;
    DISPATCHING_POLICY_SOME_TRANSPORTER = SeizeTransporter.DispatchingPolicy.DISPATCHING_POLICY_SOME_TRANSPORTER;
    DISPATCHING_POLICY_NEAREST = SeizeTransporter.DispatchingPolicy.DISPATCHING_POLICY_NEAREST;
    DISPATCHING_POLICY_BASED_ON_COMPARISON = SeizeTransporter.DispatchingPolicy.DISPATCHING_POLICY_BASED_ON_COMPARISON;
    DISPATCHING_POLICY_BASED_ON_RATING_VALUE = SeizeTransporter.DispatchingPolicy.DISPATCHING_POLICY_BASED_ON_RATING_VALUE;
    DISPATCHING_POLICY_SHORTEST_PATH = SeizeTransporter.DispatchingPolicy.DISPATCHING_POLICY_SHORTEST_PATH;
    CANCELED_PATH = ReleaseTransporter.DEST_PATH;
    CANCELED_ATTRACTOR = ReleaseTransporter.DEST_ATTRACTOR;
    CANCELED_NODE = ReleaseTransporter.DEST_NODE;
    CANCELED_XYZ = ReleaseTransporter.DEST_XYZ;
    CANCELED_CONVEYOR = ReleaseTransporter.DEST_CONVEYOR;
    CANCELED_POSITION_ON_CONVEYOR = ReleaseTransporter.DEST_POSITION_ON_CONVEYOR;
    CANCELED_CONVEYOR_STATION = ReleaseTransporter.DEST_CONVEYOR_STATION;
    MP_RETURNS_TO_NEAREST_HOME = ReleaseTransporter.MP_RETURNS_TO_NEAREST_HOME;
    MP_RETURNS_TO_HOME = ReleaseTransporter.MP_RETURNS_TO_HOME;
    MP_STAYS_WHERE_IT_IS = ReleaseTransporter.MP_STAYS_WHERE_IT_IS;
    RP_EACH_TIME = ReleaseTransporter.RP_EACH_TIME;
    RP_IF_NO_OTHER_TASKS = ReleaseTransporter.RP_IF_NO_OTHER_TASKS;
    MP_GO_TO = ReleaseTransporter.MP_GO_TO;
    elementDescriptors = createElementDescriptors(SeizeTransporter.class);
    textFont = new Font("SansSerif", 0, 10);
    textFontLeft = textFont;
    textFontRight = textFont;
  }

  /**
   * mapPreemptionPolicy turns each of these values into a Seize policy and handles all four.
   */
  public static enum TransporterTaskPreemptionPolicy {
    PP_NO_PREEMPTION,
    PP_SEIZE_ANY_RESOURCE,
    PP_TERMINATE,
    PP_WAIT_FOR_ORIGINAL;
  }

  /**
   * Each value carries the Seize selection mode it maps to. DISPATCHING_POLICY_SHORTEST_PATH and
   * DISPATCHING_POLICY_BASED_ON_RATING_VALUE both carry the rating mode and differ only in how
   * shortestPathRating obtains the rating.
   */
  public static enum DispatchingPolicy {
    DISPATCHING_POLICY_SOME_TRANSPORTER(ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT),
    DISPATCHING_POLICY_NEAREST(ResourceSelectionMode.RESOURCE_SELECTION_NEAREST),
    DISPATCHING_POLICY_SHORTEST_PATH(ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_RATING_VALUE),
    DISPATCHING_POLICY_BASED_ON_RATING_VALUE(ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_RATING_VALUE),
    DISPATCHING_POLICY_BASED_ON_COMPARISON(ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_COMPARISON);

    /**
     * Read by dispatchingSelectionMode and handed to Seize unchanged.
     */
    private final ResourceSelectionMode selectionMode;

    private DispatchingPolicy(ResourceSelectionMode selectionMode) {
      this.selectionMode = selectionMode;
    }
  }

  /**
   * Each value selects one branch of resolveDestination; DEST_AGENT is the default.
   */
  public static enum DestinationType {
    DEST_AGENT,
    DEST_NODE,
    DEST_ATTRACTOR,
    DEST_PATH,
    DEST_CONVEYOR,
    DEST_POSITION_ON_CONVEYOR,
    DEST_CONVEYOR_STATION,
    DEST_XYZ;
  }
}
