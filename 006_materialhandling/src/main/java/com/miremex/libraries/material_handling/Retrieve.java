package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackRemoveInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Retrieve block for agents of type T. Its inner flowchart blocks are public fields. The select
 * outputs pick one route for each resource kind: transporter, crane, resource, or no resource.
 */
public class Retrieve<T extends Agent> extends MHLBlock_xjal {

  public enum TakeAgentFrom {
    TAKE_FROM_CELL,
    TAKE_FROM_AISLE;
  }
  public RackResourceType resourceType;
  public boolean retrieveFromDeepPosition;
  public RackLoadUnloadType loadUnloadDefinedBy;
  public TakeAgentFrom takeAgentFrom;
  public boolean autoselectOutputStationEnabled;
  public DestinationType destinationTypeSRM;
  public DestinationType destinationType;
  public DestinationType destinationTypeTransporter;
  public ReleaseTransporter.DestinationType transporterReleaseDestinationType;
  public boolean customizeResourceChoice;
  public boolean customizeTransporterChoice;
  public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;
  /**
   * Aliases of enum values, so code written inside the block can use the short names.
   */
  public static final RackResourceType RESOURCE_PML
          = RackResourceType.RESOURCE_PML;
  public static final RackResourceType RESOURCE_TRANSPORTER
          = RackResourceType.RESOURCE_TRANSPORTER;
  public static final RackResourceType RESOURCE_SRM
          = RackResourceType.RESOURCE_SRM;
  public static final DestinationType DEST_ATTRACTOR
          = DestinationType.DEST_ATTRACTOR;
  public static final DestinationType DEST_NODE
          = DestinationType.DEST_NODE;
  public static final DestinationType DEST_AGENT
          = DestinationType.DEST_AGENT;
  public static final DestinationType DEST_NODE_XYZ
          = DestinationType.DEST_NODE_XYZ;
  public static final DestinationType DEST_RESOURCE
          = DestinationType.DEST_RESOURCE;
  public static final DestinationType DEST_XYZ
          = DestinationType.DEST_XYZ;
  public static final ReleaseTransporter.DestinationType RELEASE_PATH
          = ReleaseTransporter.DEST_PATH;
  public static final ReleaseTransporter.DestinationType RELEASE_ATTRACTOR
          = ReleaseTransporter.DEST_ATTRACTOR;
  public static final ReleaseTransporter.DestinationType RELEASE_NODE
          = ReleaseTransporter.DEST_NODE;
  public static final ReleaseTransporter.DestinationType RELEASE_XYZ
          = ReleaseTransporter.DEST_XYZ;
  public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR
          = ReleaseTransporter.DEST_CONVEYOR;
  public static final ReleaseTransporter.DestinationType RELEASE_POSITION_ON_CONVEYOR
          = ReleaseTransporter.DEST_POSITION_ON_CONVEYOR;
  public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR_STATION
          = ReleaseTransporter.DEST_CONVEYOR_STATION;
  public static final ResourcePreemptionPolicy WPP_NO_PREEMPTION
          = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
  public static final ResourcePreemptionPolicy WPP_TERMINATE
          = ResourcePreemptionPolicy.PP_TERMINATE;
  public static final WrapUpPolicy WRAP_UP_ALWAYS
          = WrapUpPolicy.WRAP_UP_ALWAYS;
  public static final WrapUpPolicy WRAP_UP_IF_NO_TASKS
          = WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
  public static final WrapUpPolicy WRAP_UP_PRIORITY_BASED
          = WrapUpPolicy.WRAP_UP_PRIORITY_BASED;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME
          = ReleaseTransporter.MP_RETURNS_TO_HOME;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME
          = ReleaseTransporter.MP_RETURNS_TO_NEAREST_HOME;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS
          = ReleaseTransporter.MP_STAYS_WHERE_IT_IS;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_GO_TO
          = ReleaseTransporter.MP_GO_TO;
  public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_EACH_TIME
          = ReleaseTransporter.RP_EACH_TIME;
  public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS
          = ReleaseTransporter.RP_IF_NO_OTHER_TASKS;
  public static final RackResourceType RESOURCE_NONE
          = RackResourceType.RESOURCE_NONE;
  public static final TaskPreemptionPolicy RPP_NO_PREEMPTION
          = TaskPreemptionPolicy.PP_NO_PREEMPTION;
  public static final TaskPreemptionPolicy RPP_SEIZE_ANY_RESOURCE
          = TaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
  public static final TaskPreemptionPolicy RPP_WAIT_FOR_ORIGINAL_RESOURCE
          = TaskPreemptionPolicy.PP_WAIT_FOR_ORIGINAL_RESOURCE;
  public static final ResourceSelectionMode RESOURCE_SELECTION_SOME_UNIT
          = ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;
  public static final ResourceSelectionMode RESOURCE_SELECTION_NEAREST
          = ResourceSelectionMode.RESOURCE_SELECTION_NEAREST;
  public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_COMPARISON
          = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_COMPARISON;
  public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_RATING_VALUE
          = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_RATING_VALUE;
  public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SOME_TRANSPORTER
          = SeizeTransporter.DISPATCHING_POLICY_SOME_TRANSPORTER;
  public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_NEAREST
          = SeizeTransporter.DISPATCHING_POLICY_NEAREST;
  public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_COMPARISON
          = SeizeTransporter.DISPATCHING_POLICY_BASED_ON_COMPARISON;
  public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_RATING_VALUE
          = SeizeTransporter.DISPATCHING_POLICY_BASED_ON_RATING_VALUE;
  public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SHORTEST_PATH
          = SeizeTransporter.DISPATCHING_POLICY_SHORTEST_PATH;
  public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_NO_PREEMPTION
          = SeizeTransporter.PP_NO_PREEMPTION;
  public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_SEIZE_ANY_RESOURCE
          = SeizeTransporter.PP_SEIZE_ANY_RESOURCE;
  public static final DestinationType DEST_PATH
          = DestinationType.DEST_PATH;
  public static final DestinationType DEST_POSITION_ON_CONVEYOR
          = DestinationType.DEST_POSITION_ON_CONVEYOR;
  public static final DestinationType DEST_CONVEYOR
          = DestinationType.DEST_CONVEYOR;
  public static final DestinationType DEST_CONVEYOR_STATION
          = DestinationType.DEST_CONVEYOR_STATION;
  public static final TakeAgentFrom TAKE_FROM_CELL
          = TakeAgentFrom.TAKE_FROM_CELL;
  public static final TakeAgentFrom TAKE_FROM_AISLE
          = TakeAgentFrom.TAKE_FROM_AISLE;
  public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_TERMINATE
          = SeizeTransporter.PP_TERMINATE;
  public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_WAIT_FOR_ORIGINAL
          = SeizeTransporter.PP_WAIT_FOR_ORIGINAL;
  /**
   * Compile-time false, so any code guarded by it is never run.
   */
  private static final boolean debugEnabled = false;
  /**
   * Per-agent state kept in insertion order, so iteration follows the order in which agents were
   * added.
   */
  private LinkedHashMap<T, Retrieve<T>.AgentState> agentStates
          = new LinkedHashMap<>();
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors6
          = createElementDescriptors(Retrieve.class);
  @MireMexCustomProposalPriority(
      type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final Scale scale  = new Scale(10.0);
  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;
  public Release<T> release;
  public PlainTransfer<T> plainTransfer;
  public MoveTo<T> moveToDest;
  public SeizeTransporter<T> seizeTrans;
  public MoveByTransporter<T> moveToDestT;
  public Seize<T> seize;
  public SeizeCrane<T> seizeCr;
  public MoveByCrane<T> moveToDestC;
  public RackRemoveInternal rackRemoveInternal;
  public SelectOutput<Agent> selectOutput;
  public SelectOutputOut<T> transporterSeize;
  public SelectOutputIn<T> selectOutputIn1;
  public SelectOutputOut<T> craneSeize;
  public SelectOutputOut<T> resourceSeize;
  public SelectOutputOut<T> withoutResource;
  public SelectOutputOut<T> transporterRelease;
  public SelectOutputOut<T> craneRelease;
  public SelectOutputOut<T> resourceRelease;
  public SelectOutputIn<T> selectOutputIn2;
  public RackBayQueue rackBayQueue;
  public Delay<T> WA_1;
  public MoveByTransporter<T> moveToDestTWithoutRelease;
  public SelectOutputOut<T> transporterWithoutRelease;
  public SelectOutputOut<T> transporterAlreadySeized;
  public Delay<T> setTransporter;
  public SelectOutputOut<T> resourceAlreadySeized;
  public Delay<T> setPML;
  public Delay<T> clearPML;
  public Delay<T> loadingCrane;
  /**
   * The size, out and in labels share this one font instance.
   */
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoSize_Font
          = new Font("SansSerif", 0, 10);
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut_Font = _iconInfoSize_Font;
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoIn_Font = _iconInfoSize_Font;
  /**
   * Shape ids for the icon elements. Each must stay unique, and _SHAPE_NEXT_ID_xjal must stay one
   * past the highest of them.
   */
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoSize = 2;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut = 3;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoIn = 4;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfo = 5;
  @MireMexInternalCodegenAPI
  protected static final int _rectangle = 6;
  @MireMexInternalCodegenAPI
  protected static final int _iconBarActive = 7;
  @MireMexInternalCodegenAPI
  protected static final int _line = 8;
  @MireMexInternalCodegenAPI
  protected static final int _line1 = 9;
  @MireMexInternalCodegenAPI
  protected static final int _line2 = 10;
  @MireMexInternalCodegenAPI
  protected static final int _rectangle1 = 11;
  @MireMexInternalCodegenAPI
  protected static final int _rectangle2 = 12;
  @MireMexInternalCodegenAPI
  protected static final int _polyline3 = 13;
  @MireMexInternalCodegenAPI
  protected static final int _polyline4 = 14;
  @MireMexInternalCodegenAPI
  protected static final int _iconMnemonic = 15;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoButton = 16;
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoButtonLine = 17;
  /**
   * Next free shape id, one past _iconInfoButtonLine.
   */
  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 18;
  protected ShapeText iconInfoSize;
  protected ShapeText iconInfoOut;
  protected ShapeText iconInfoIn;
  protected ShapeGroup iconInfo;
  protected ShapeRectangle rectangle;
  protected ShapeRectangle iconBarActive;
  protected ShapeLine line;
  protected ShapeLine line1;
  protected ShapeLine line2;
  protected ShapeRectangle rectangle1;
  protected ShapeRectangle rectangle2;
  protected ShapePolyLine polyline3;
  protected ShapePolyLine polyline4;
  protected ShapeGroup iconMnemonic;
  protected ShapePolyLine iconInfoButton;
  protected ShapeLine iconInfoButtonLine;
  protected Level level;
  private Level[] levels5;
  /**
   * Ports mapped onto this block. Agents enter through in and leave through out.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);
  public FlowchartMappedPort out = new FlowchartMappedPort(this);
  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal
          = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black,
                                                 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);
  private static volatile int[] cachedOrdinals;
  private static volatile int[] aisleIndexMap;

  /**
   * Transporters are the default resource kind.
   */
  @MireMexInternalCodegenAPI
  public RackResourceType _resourceType_DefaultValue_xjal() {
    return RESOURCE_TRANSPORTER;
  }

  /**
   * Returns early when the value is unchanged, so the change hook and onChange() run only on a
   * real change. The field is assigned before the hook runs, so the hook sees the new value in the
   * field and the previous one in oldValue.
   */
  public void set_resourceType(RackResourceType newResourceType) {
    if (newResourceType == resourceType) {
      return;
    }
    RackResourceType oldValue = resourceType;
    resourceType = newResourceType;
    onChange_resourceType_xjal(oldValue);
    onChange();
  }

  /**
   * Runs the hook without the equality check, passing the current value as the old value. For
   * resourceType this means calling it always reports the error.
   */
  protected void onChange_resourceType() {
    onChange_resourceType_xjal(resourceType);
  }

  /**
   * Every real change of resourceType ends in an error, so the resource kind must be fixed when
   * the block is set up. The field already holds the new value when the error is raised.
   */
  @MireMexInternalCodegenAPI
  protected void onChange_resourceType_xjal(RackResourceType oldValue) {
    error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("resourceType"));
  }

  /**
   * The default returns null, so no pool is given unless this method is overridden.
   */
  public ResourcePool resourcePool(T agent) {
    return null;
  }

  /**
   * The default returns null, so no fleet is given unless this method is overridden.
   */
  public TransporterFleet fleet(T agent) {
    return null;
  }

  /**
   * By default only accessible cells are used.
   */
  @MireMexInternalCodegenAPI
  public boolean _retrieveFromDeepPosition_DefaultValue_xjal() {
    return false;
  }

  public void set_retrieveFromDeepPosition(boolean newRetrieveFromDeepPosition) {
    if (newRetrieveFromDeepPosition == retrieveFromDeepPosition) {
      return;
    }
    boolean oldValue = retrieveFromDeepPosition;
    retrieveFromDeepPosition = newRetrieveFromDeepPosition;
    onChange_retrieveFromDeepPosition_xjal(oldValue);
    onChange();
  }

  protected void onChange_retrieveFromDeepPosition() {
    onChange_retrieveFromDeepPosition_xjal(retrieveFromDeepPosition);
  }

  /**
   * Pushes the flag to both the rack removal block and the rack bay queue, so they agree on
   * whether blocked cells may be reached. Both blocks must already exist when the setter is
   * called.
   */
  @MireMexInternalCodegenAPI
  protected void onChange_retrieveFromDeepPosition_xjal(boolean oldValue) {
    rackRemoveInternal.set_ignoreAccessibility(retrieveFromDeepPosition);
    rackBayQueue.set_ignoreAccessibility(retrieveFromDeepPosition);
  }

  /**
   * Loading and unloading are defined by time unless set otherwise.
   */
  @MireMexInternalCodegenAPI
  public RackLoadUnloadType _loadUnloadDefinedBy_DefaultValue_xjal() {
    return RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME;
  }

  public void set_loadUnloadDefinedBy(RackLoadUnloadType newLoadUnloadDefinedBy) {
    if (newLoadUnloadDefinedBy == loadUnloadDefinedBy) {
      return;
    }
    RackLoadUnloadType oldValue = loadUnloadDefinedBy;
    loadUnloadDefinedBy = newLoadUnloadDefinedBy;
    onChange_loadUnloadDefinedBy_xjal(oldValue);
    onChange();
  }

  protected void onChange_loadUnloadDefinedBy() {
    onChange_loadUnloadDefinedBy_xjal(loadUnloadDefinedBy);
  }

  /**
   * No inner block depends on this setting, so a change needs no propagation.
   */
  @MireMexInternalCodegenAPI
  protected void onChange_loadUnloadDefinedBy_xjal(RackLoadUnloadType oldValue) {
  }

  /**
   * Agents are taken from the cell by default.
   */
  @MireMexInternalCodegenAPI
  public TakeAgentFrom _takeAgentFrom_DefaultValue_xjal() {
    return TAKE_FROM_CELL;
  }

  public void set_takeAgentFrom(TakeAgentFrom newTakeAgentFrom) {
    if (newTakeAgentFrom == takeAgentFrom) {
      return;
    }
    TakeAgentFrom oldValue = takeAgentFrom;
    takeAgentFrom = newTakeAgentFrom;
    onChange_takeAgentFrom_xjal(oldValue);
    onChange();
  }

  protected void onChange_takeAgentFrom() {
    onChange_takeAgentFrom_xjal(takeAgentFrom);
  }

  /**
   * Like resourceType, the take-from choice cannot change at run time. Any real change through the
   * setter reports an error.
   */
  @MireMexInternalCodegenAPI
  protected void onChange_takeAgentFrom_xjal(TakeAgentFrom oldValue) {
    error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("takeAgentFrom"));
  }

  /**
   * Lowering speed in metres per second. The default is 0.2 for every agent and resource.
   */
  @MireMexCustomProposalType(
      value = MireMexCustomProposalType.Label.MPS
  )
  public double loweringSpeed(Agent agent, Agent resource) {
    return .2;
  }

  /**
   * Final, so the conversion cannot be bypassed. Only the two-argument form is meant to be
   * overridden. Example: the default 0.2 m/s converted to km/h gives 0.72.
   */
  public final double loweringSpeed(Agent agent, Agent resource, SpeedUnits timeUnits) {
    return MPS.convertTo(loweringSpeed(agent, resource),timeUnits);
  }

  /**
   * The code value and the declared units are both metres per second, so no conversion is applied
   * to what the code returns.
   */
  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsForCodeOf_loweringSpeed() {
    return MPS;
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsOf_loweringSpeed() {
    return MPS;
  }

  /**
   * Retrieval time in seconds for a cell. The default is zero, so with no override retrieval takes
   * no time.
   */
  @MireMexCustomProposalType(
      value = MireMexCustomProposalType.Label.SECOND
  )
  public double retrievingTime(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, Agent srm) {
    return 0.0;
  }

  /**
   * Converts the seconds value to the requested units. For example, an override returning 90 gives
   * 1.5 when MINUTE is requested.
   */
  public final double retrievingTime(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, Agent srm, TimeUnits timeUnits) {
    return SECOND.convertTo(retrievingTime(agent, storage, ss, point, srm),timeUnits);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_retrievingTime() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_retrievingTime() {
    return SECOND;
  }

  /**
   * Same as retrievingTime, but the last argument is the storage resource management unit rather
   * than a plain agent. The default is zero seconds.
   */
  @MireMexCustomProposalType(
      value = MireMexCustomProposalType.Label.SECOND
  )
  public double retrievingTimeSRM(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, StorageResourceManagementUnit srm) {
    return 0.0;
  }

  /**
   * Converts the seconds value to the requested units, as in the plain retrievingTime overload.
   */
  public final double retrievingTimeSRM(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, StorageResourceManagementUnit srm, TimeUnits timeUnits) {
    return SECOND.convertTo(retrievingTimeSRM(agent, storage, ss, point, srm),timeUnits);
  }

}
