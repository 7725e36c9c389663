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
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.engine.AgentList;
import com.miremex.engine.presentation.AgentAnimationSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.miremex.engine.Point;
import com.miremex.engine.database.TableInput;
import java.io.Serializable;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.markup.Crane;
import com.miremex.libraries.modules.rack_system_module.BayPointer;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import com.miremex.libraries.processmodeling.RackStore;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.StorageRetrievalSystem;
import com.miremex.libraries.processmodeling.ResourceType;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.Port;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import java.util.LinkedList;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemType;

/**
 * T is the agent type carried through the embedded blocks; most private callbacks receive a plain
 * Agent and cast it to T, so agents entering through in are expected to be of type T.
 */
public class Retrieve<T extends Agent> extends MHLBlock_xjal {

  /**
   * Chooses where the retrieving time is spent. With TAKE_FROM_AISLE, computeDistance asks the
   * user retrievingTime and prepareRemoval and finishRemoval fire onRetrievalStart and
   * onRetrievalFinished; with TAKE_FROM_CELL the distance is -1 and neither callback fires.
   */
  public enum TakeAgentFrom {
    TAKE_FROM_CELL,
    TAKE_FROM_AISLE;
  }
  /**
   * Picks the route through the block: RESOURCE_PML seizes a unit from a resource pool,
   * RESOURCE_TRANSPORTER a transporter from a fleet, RESOURCE_SRM a stacker crane, and
   * RESOURCE_NONE nothing. seizeOutputOf, releaseOutputOf, suspend, resume, nWaitingForResource
   * and the recalculate methods all switch on it, and set_resourceType reports an error on any
   * change.
   */
  public RackResourceType resourceType;
  /**
   * When true, accessibility is ignored by rackRemoveInternal, rackBayQueue and checkBayAccess, so
   * an agent can be taken from a cell that other agents block.
   */
  public boolean retrieveFromDeepPosition;
  /**
   * Only RACK_LOAD_UNLOAD_TYPE_TIME makes getRetrievingTime and getUnloadingTime call the SRM time
   * callbacks; any other value yields negative infinity, which the crane delays clamp to zero.
   */
  public RackLoadUnloadType loadUnloadDefinedBy;
  /**
   * Read when the agent is registered and again in prepareRemoval and finishRemoval;
   * set_takeAgentFrom reports an error on any change.
   */
  public TakeAgentFrom takeAgentFrom;
  /**
   * For SRM retrieval, true makes prepareSrmDestination ask the crane controller for an output
   * station; false makes it use destinationTypeSRM together with destinationNodeSRM or
   * destinationConveyorSRM.
   */
  public boolean autoselectOutputStationEnabled;
  /**
   * Read only by prepareSrmDestination when output-station autoselection is off; there only
   * DEST_NODE and DEST_CONVEYOR are accepted and every other value is reported as an internal
   * error.
   */
  public DestinationType destinationTypeSRM;
  /**
   * Destination kind for moveToDest, used by RESOURCE_PML and RESOURCE_NONE routes;
   * prepareDestination supports DEST_NODE, DEST_ATTRACTOR, DEST_RESOURCE, DEST_AGENT, DEST_XYZ and
   * DEST_NODE_XYZ and reports an error for the rest.
   */
  public DestinationType destinationType;
  /**
   * Destination kind given to both transporter move blocks through getMoveByTransporterType;
   * DEST_RESOURCE maps to null there.
   */
  public DestinationType destinationTypeTransporter;
  /**
   * Where a transporter is released after delivering; copied into moveToDestT at creation and
   * pushed to both transporter move blocks when changed.
   */
  public ReleaseTransporter.DestinationType transporterReleaseDestinationType;
  /**
   * Copied into seize at creation and on change, so seize consults the resource choice callbacks
   * only when this is true.
   */
  public boolean customizeResourceChoice;
  /**
   * Copied into seizeTrans at creation and on change, switching transporterChoiceCondition on or
   * off.
   */
  public boolean customizeTransporterChoice;
  /**
   * Dispatching policy copied into seizeTrans; the default is DISPATCHING_POLICY_NEAREST.
   */
  public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;
  /**
   * Aliases of library enum values, letting code in this class and its subclasses write
   * RESOURCE_PML instead of RackResourceType.RESOURCE_PML; the constants below follow the same
   * pattern.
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
  /**
   * Release destinations belong to ReleaseTransporter rather than to this block's DestinationType
   * and are the values transporterReleaseDestinationType takes.
   */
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
  /**
   * Preemption choices for the wrap-up task, returned by wrapUpTaskPreemptionPolicy and passed to
   * the embedded release block.
   */
  public static final ResourcePreemptionPolicy WPP_NO_PREEMPTION
          = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
  public static final ResourcePreemptionPolicy WPP_TERMINATE
          = ResourcePreemptionPolicy.PP_TERMINATE;
  /**
   * Wrap-up policies returned by wrapUpTaskPolicyType; the default is WRAP_UP_ALWAYS.
   */
  public static final WrapUpPolicy WRAP_UP_ALWAYS
          = WrapUpPolicy.WRAP_UP_ALWAYS;
  public static final WrapUpPolicy WRAP_UP_IF_NO_TASKS
          = WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
  public static final WrapUpPolicy WRAP_UP_PRIORITY_BASED
          = WrapUpPolicy.WRAP_UP_PRIORITY_BASED;
  /**
   * Moving policies for a released transporter, returned by transporterReleaseMovingPolicy; the
   * default is MP_RETURNS_TO_HOME.
   */
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME
          = ReleaseTransporter.MP_RETURNS_TO_HOME;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME
          = ReleaseTransporter.MP_RETURNS_TO_NEAREST_HOME;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS
          = ReleaseTransporter.MP_STAYS_WHERE_IT_IS;
  public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_GO_TO
          = ReleaseTransporter.MP_GO_TO;
  /**
   * Return policies for a released transporter; transporterReleaseReturnPolicy returns
   * RP_IF_NO_OTHER_TASKS by default.
   */
  public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_EACH_TIME
          = ReleaseTransporter.RP_EACH_TIME;
  public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS
          = ReleaseTransporter.RP_IF_NO_OTHER_TASKS;
  public static final RackResourceType RESOURCE_NONE
          = RackResourceType.RESOURCE_NONE;
  /**
   * Task preemption choices for the pool seize; resourceTaskPreemptionPolicy returns
   * RPP_NO_PREEMPTION by default.
   */
  public static final TaskPreemptionPolicy RPP_NO_PREEMPTION
          = TaskPreemptionPolicy.PP_NO_PREEMPTION;
  public static final TaskPreemptionPolicy RPP_SEIZE_ANY_RESOURCE
          = TaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
  public static final TaskPreemptionPolicy RPP_WAIT_FOR_ORIGINAL_RESOURCE
          = TaskPreemptionPolicy.PP_WAIT_FOR_ORIGINAL_RESOURCE;
  /**
   * Selection modes returned by resourceSelectionMode and passed to seize for each pool.
   */
  public static final ResourceSelectionMode RESOURCE_SELECTION_SOME_UNIT
          = ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;
  public static final ResourceSelectionMode RESOURCE_SELECTION_NEAREST
          = ResourceSelectionMode.RESOURCE_SELECTION_NEAREST;
  public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_COMPARISON
          = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_COMPARISON;
  public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_RATING_VALUE
          = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_RATING_VALUE;
  /**
   * Dispatching policies for seizeTrans, one of which is held in dispatchingPolicy.
   */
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
  /**
   * Transporter task preemption choices, returned by transporterTaskPreemptionPolicy and
   * TransporterSeizeAtDowntimePolicy.
   */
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
  private static final boolean debugEnabled = false;
  /**
   * Per-agent retrieval state: registerRetrieval adds an entry when WA_1 admits the agent,
   * onPlainTransferExit and the remove methods drop it, and size reports how many entries exist;
   * the linked map keeps entry order.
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
  /**
   * Embedded blocks, all created in resetPlainVariables and configured and connected in doCreate.
   * release frees everything taken by seize and sits on the false exit of selectOutput, so only
   * RESOURCE_PML agents pass it.
   */
  public Release<T> release;
  /**
   * Last block of every route; its onEnter does the exit bookkeeping and its out port is mapped to
   * this block's out.
   */
  public PlainTransfer<T> plainTransfer;
  /**
   * Carries RESOURCE_PML and RESOURCE_NONE agents to the destination stored in their AgentState.
   */
  public MoveTo<T> moveToDest;
  /**
   * Seizes a transporter from the fleet and sends it to the agent's entrance point.
   */
  public SeizeTransporter<T> seizeTrans;
  /**
   * Carries the agent with the transporter seized earlier, unloads it and releases the
   * transporter.
   */
  public MoveByTransporter<T> moveToDestT;
  public Seize<T> seize;
  /**
   * Seizes the stacker crane system of the agent's storage; moveToDestC then moves with that
   * crane.
   */
  public SeizeCrane<T> seizeCr;
  public MoveByCrane<T> moveToDestC;
  /**
   * Performs the removal from the cell; its callbacks prepare and finish the removal in
   * prepareRemoval and finishRemoval.
   */
  public RackRemoveInternal rackRemoveInternal;
  /**
   * After moveToDest, sends agents to clearPML when resourceType is not RESOURCE_PML and to
   * release otherwise.
   */
  public SelectOutput<Agent> selectOutput;
  /**
   * Exit of selectOutputIn1 leading to seizeTrans; the other exits bound to selectOutputIn1 are
   * craneSeize, resourceSeize, withoutResource, transporterAlreadySeized and
   * resourceAlreadySeized.
   */
  public SelectOutputOut<T> transporterSeize;
  /**
   * Chooses the seize route per agent through seizeOutputOf.
   */
  public SelectOutputIn<T> selectOutputIn1;
  public SelectOutputOut<T> craneSeize;
  public SelectOutputOut<T> resourceSeize;
  public SelectOutputOut<T> withoutResource;
  /**
   * Exits bound to selectOutputIn2 are transporterRelease, craneRelease, resourceRelease and
   * transporterWithoutRelease; releaseOutputOf picks among the first three.
   */
  public SelectOutputOut<T> transporterRelease;
  public SelectOutputOut<T> craneRelease;
  public SelectOutputOut<T> resourceRelease;
  /**
   * Chooses the delivery route per agent through releaseOutputOf after the removal.
   */
  public SelectOutputIn<T> selectOutputIn2;
  /**
   * Holds agents by bay before removal; every seize route ends here, and its exit check reports
   * cells that cannot be removed from.
   */
  public RackBayQueue rackBayQueue;
  /**
   * Zero-time entry delay; in is mapped to its input and its onEnter registers the agent's
   * retrieval state before anything else reads it.
   */
  public Delay<T> WA_1;
  /**
   * Transporter move that keeps the transporter seized; its input is fed only by
   * transporterWithoutRelease.
   */
  public MoveByTransporter<T> moveToDestTWithoutRelease;
  public SelectOutputOut<T> transporterWithoutRelease;
  public SelectOutputOut<T> transporterAlreadySeized;
  /**
   * Zero-time delay that records the transporter an agent already rides on as its seized resource.
   */
  public Delay<T> setTransporter;
  public SelectOutputOut<T> resourceAlreadySeized;
  /**
   * Zero-time delay that records an already seized moving resource unit and adopts its speed.
   */
  public Delay<T> setPML;
  /**
   * Zero-time delay between selectOutput's true exit and plainTransfer.
   */
  public Delay<T> clearPML;
  /**
   * Delay lasting the SRM retrieving time, between craneRelease and moveToDestC; its callbacks
   * register the crane's loading state and fire the SRM retrieval callbacks.
   */
  public Delay<T> loadingCrane;
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoSize_Font
          = new Font("SansSerif", 0, 10);
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut_Font = _iconInfoSize_Font;
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoIn_Font = _iconInfoSize_Font;
  /**
   * Shape ids used by onShapeClick and the shape click overrides; _SHAPE_NEXT_ID_xjal is the first
   * id not taken.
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
  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 18;
  /**
   * Icon shapes built in initDataSets and grouped into iconInfo and iconMnemonic by createLevels.
   */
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
  /**
   * Presentation level created in createLevel; levels5 holds it after the inherited levels and
   * getLevels returns that array.
   */
  protected Level level;
  private Level[] levels5;
  /**
   * Mapped to WA_1.in in doCreate, so agents arriving here start in WA_1.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);
  /**
   * Mapped to plainTransfer.out in doCreate.
   */
  public FlowchartMappedPort out = new FlowchartMappedPort(this);
  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal
          = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black,
                                                 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);
  private static volatile int[] cachedOrdinals;
  private static volatile int[] aisleIndexMap;

  @MireMexInternalCodegenAPI
  public RackResourceType _resourceType_DefaultValue_xjal() {
    // Default used by setParametersToDefaultValues: transporter-based retrieval.
    return RESOURCE_TRANSPORTER;
  }

  /**
   * Stores the new value before calling the change hook, so the field already holds it when the
   * hook reports its error; passing the current value returns early with no hook and no onChange.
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
   * Reruns the change hook with the current value rather than the previous one.
   */
  protected void onChange_resourceType() {
    onChange_resourceType_xjal(resourceType);
  }

  @MireMexInternalCodegenAPI
  protected void onChange_resourceType_xjal(RackResourceType oldValue) {
    // Any change of the resource type after creation is reported as
    // PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.
    error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("resourceType"));
  }

  /**
   * Must be overridden for RESOURCE_PML: registerRetrieval stores the result in the AgentState and
   * reports ARGUMENT_IS_NULL when it is null, and seizePools then offers seize exactly this one
   * pool.
   */
  public ResourcePool resourcePool(T agent) {
    return null;
  }

  /**
   * Must be overridden for RESOURCE_TRANSPORTER: a null fleet is reported by registerRetrieval,
   * and the fleet's navigation type later decides between free-space and path-guided handling.
   */
  public TransporterFleet fleet(T agent) {
    return null;
  }

  @MireMexInternalCodegenAPI
  public boolean _retrieveFromDeepPosition_DefaultValue_xjal() {
    // Default used by setParametersToDefaultValues: accessibility checks stay on.
    return false;
  }

  /**
   * Same pattern as the other setters: an equal value returns early, otherwise the field is
   * stored, the hook receives the old value, and onChange runs.
   */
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

  @MireMexInternalCodegenAPI
  protected void onChange_retrieveFromDeepPosition_xjal(boolean oldValue) {
    // Keeps both embedded blocks in step with the new value; configureRackRemove and
    // configureRackBayQueue set the same flag at creation.
    rackRemoveInternal.set_ignoreAccessibility(retrieveFromDeepPosition);
    rackBayQueue.set_ignoreAccessibility(retrieveFromDeepPosition);
  }

  @MireMexInternalCodegenAPI
  public RackLoadUnloadType _loadUnloadDefinedBy_DefaultValue_xjal() {
    // Default: loading and unloading durations come from the time callbacks.
    return RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME;
  }

  /**
   * Its change hook is empty, so a new value takes effect at the next getRetrievingTime or
   * getUnloadingTime call.
   */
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

  @MireMexInternalCodegenAPI
  protected void onChange_loadUnloadDefinedBy_xjal(RackLoadUnloadType oldValue) {
  }

  @MireMexInternalCodegenAPI
  public TakeAgentFrom _takeAgentFrom_DefaultValue_xjal() {
    // Default: the agent is taken from the cell without the aisle timing callbacks.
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

  @MireMexInternalCodegenAPI
  protected void onChange_takeAgentFrom_xjal(TakeAgentFrom oldValue) {
    // Any change of takeAgentFrom after creation is reported as
    // PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.
    error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("takeAgentFrom"));
  }

  @MireMexCustomProposalType(
      value = MireMexCustomProposalType.Label.MPS
  )
  public double loweringSpeed(Agent agent, Agent resource) {
    return .2;
  }

  public final double loweringSpeed(Agent agent, Agent resource, SpeedUnits timeUnits) {
    // Converts the metres-per-second value into the requested unit.
    return MPS.convertTo(loweringSpeed(agent, resource),timeUnits);
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsForCodeOf_loweringSpeed() {
    return MPS;
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsOf_loweringSpeed() {
    return MPS;
  }

  @MireMexCustomProposalType(
      value = MireMexCustomProposalType.Label.SECOND
  )
  public double retrievingTime(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, Agent srm) {
    return 0.0;
  }

  public final double retrievingTime(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, Agent srm, TimeUnits timeUnits) {
    // Converts the seconds value into the requested unit.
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

  @MireMexCustomProposalType(
      value = MireMexCustomProposalType.Label.SECOND
  )
  public double retrievingTimeSRM(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, StorageResourceManagementUnit srm) {
    return 0.0;
  }

  public final double retrievingTimeSRM(Agent agent, Storage storage, StorageSystem ss,
          StorageCell point, StorageResourceManagementUnit srm, TimeUnits timeUnits) {
    // Converts the seconds value into the requested unit.
    return SECOND.convertTo(retrievingTimeSRM(agent, storage, ss, point, srm),timeUnits);
  }

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_retrievingTimeSRM() {
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_retrievingTimeSRM() {
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_transporterUnloadingTime() {
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_transporterUnloadingTime() {
		return TimeUnits.SECOND;
	}

    /**
     * Contains time to unload an agent from the transporter.
     * @param self the agent
     * @return time to unload an agent from the transporter
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double transporterUnloadingTime(T self) {
		// Each call draws a fresh sample from triangular(0.5, 1.0, 1.5); moveByUnloadingTime
		// requests it in seconds for moveToDestT.
		return triangular(0.5, 1.0, 1.5);
	}

	public final double transporterUnloadingTime(T self, TimeUnits units) {
		// Converts the seconds value into the requested unit.
		return TimeUnits.SECOND.convertTo(transporterUnloadingTime(self), units);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_unloadingTimeSRM() {
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_unloadingTimeSRM() {
		return TimeUnits.SECOND;
	}

    /**
     * Contains time for the storage resource management unit to unload an agent.
     * @param self the agent
     * @return time to unload an agent
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double unloadingTimeSRM(T self) {
		// Sampled the same way; getUnloadingTime uses it only with RACK_LOAD_UNLOAD_TYPE_TIME and
		// moveByCraneMax clamps the result at zero.
		return triangular(0.5, 1.0, 1.5);
	}

	public final double unloadingTimeSRM(T self, TimeUnits units) {
		return TimeUnits.SECOND.convertTo(unloadingTimeSRM(self), units);
	}

	@MireMexInternalCodegenAPI
	public boolean _autoselectOutputStationEnabled_DefaultValue_xjal() {
		// Default: the crane controller picks the output station.
		return true;
	}

	/**
	 * Property autoselectOutputStationEnabled setter
	 *
	 * @param autoselectOutputStationEnabled  new value
	 */
	public void set_autoselectOutputStationEnabled(boolean autoselectOutputStationEnabled) {
		// Same early return on an equal value as the other setters; the change hook is empty, so
		// the new value is read at the next agent's registration.
		if (autoselectOutputStationEnabled == this.autoselectOutputStationEnabled) return;
		boolean _old = this.autoselectOutputStationEnabled;
		this.autoselectOutputStationEnabled = autoselectOutputStationEnabled;
		onChange_autoselectOutputStationEnabled_xjal(_old);
		onChange();
	}

	protected void onChange_autoselectOutputStationEnabled() {
		onChange_autoselectOutputStationEnabled_xjal(this.autoselectOutputStationEnabled);
	}

	/**
	 * Override point for autoselectOutputStationEnabled
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_autoselectOutputStationEnabled_xjal(boolean _valueOld) {
	}

	@MireMexInternalCodegenAPI
	public DestinationType _destinationTypeSRM_DefaultValue_xjal() {
		// Default used only when autoselection is off.
		return DEST_NODE;
	}

	/**
	 * Property destinationTypeSRM setter
	 *
	 * @param destinationTypeSRM  new value
	 */
	public void set_destinationTypeSRM(DestinationType destinationTypeSRM) {
		// The change hook is empty; prepareSrmDestination reads the field when each agent is
		// registered.
		if (destinationTypeSRM == this.destinationTypeSRM) return;
		DestinationType _old = this.destinationTypeSRM;
		this.destinationTypeSRM = destinationTypeSRM;
		onChange_destinationTypeSRM_xjal(_old);
		onChange();
	}

	protected void onChange_destinationTypeSRM() {
		onChange_destinationTypeSRM_xjal(this.destinationTypeSRM);
	}

	/**
	 * Override point for destinationTypeSRM
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_destinationTypeSRM_xjal(DestinationType _valueOld) {
	}

    /**
     * Returns a node to which the agent is brought, if destination type
     * is {@link Retrieve.DestinationType#DEST_NODE}.
     * 
     * Availability depends on the parameter 'destinationTypeSRM'.
     * 
     * @param self the agent
     * @param srm storage resource management unit
     * @return node to bring an agent to
     */
	public Node destinationNodeSRM(T self, StorageResourceManagementUnit srm) { return  null; }

    /**
     * Returns a conveyor onto which the agent is put.
     * 
     * Availability depends on the parameter 'destinationTypeSRM'.
     * 
     * @param self the agent
     * @param srm storage resource management unit
     * @return Conveyor path to put the agent onto
     */
	public ConveyorPath destinationConveyorSRM(T self, StorageResourceManagementUnit srm) {return null;}

	@MireMexInternalCodegenAPI
	public DestinationType _destinationType_DefaultValue_xjal() {
		// Default destination kind for moveToDest.
		return DEST_NODE;
	}

	/**
	 * Property destinationType setter
	 *
	 * @param destinationType  new value
	 */
	public void set_destinationType(DestinationType destinationType) {
		// The hook pushes the matching MoveTo kind into moveToDest.
		if (destinationType == this.destinationType) return;
		DestinationType _old = this.destinationType;
		this.destinationType = destinationType;
		onChange_destinationType_xjal(_old);
		onChange();
	}

	protected void onChange_destinationType() {
		onChange_destinationType_xjal(this.destinationType);
	}

	/**
	 * Override point for destinationType
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_destinationType_xjal(DestinationType _valueOld) {
        // DEST_PATH, DEST_CONVEYOR, DEST_POSITION_ON_CONVEYOR and DEST_CONVEYOR_STATION have no
        // MoveTo kind, so null is passed for them.
        this.moveToDest.set_destinationType(this.destinationType.getMoveToType());
	}
	
    /**
     * Returns a node to which the agent is sent, if destination type
     * is {@link Retrieve.DestinationType#DEST_NODE}.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return node to bring an agent to
     */
	public INode destinationNode(T self) { return null; }

    /**
     * Returns an attractor to which the agent is sent.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return attractor to bring an agent to
     */
	public Attractor destinationAttractor(T self) { return null; }


    /**
     * Returns the resource pool to which the agent is sent.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return pool to send an agent to
     */
	public ResourcePool destinationResource(T self) { return null; }
	
	/**
	 * Target agent for DEST_AGENT; prepareDestination calls it once, at registration, and stores
	 * the result in the agent's Destination.
	 */
	public Agent destinationAgent(T self) { return null; }

    /**
     * Returns x coordinate of destination point.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return x coordinate of destination point
     */
	public double destinationX(T self) { return 0; }

    /**
     * Returns y coordinate of destination point.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return y coordinate of destination point
     */
	public double destinationY(T self) { return 0; }

    /**
     * Returns z coordinate of destination point.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return z coordinate of destination point
     */
	public double destinationZ(T self) { return 0; }

	@MireMexInternalCodegenAPI
	public DestinationType _destinationTypeTransporter_DefaultValue_xjal() {
		// Default destination kind for both transporter move blocks.
		return DEST_NODE;
	}

	/**
	 * Property destinationTypeTransporter setter
	 *
	 * @param destinationTypeTransporter  new value
	 */
	public void set_destinationTypeTransporter(DestinationType destinationTypeTransporter) {
		// The hook pushes the matching MoveByTransporter kind into both transporter move blocks.
		if (destinationTypeTransporter == this.destinationTypeTransporter) return;
		DestinationType _old = this.destinationTypeTransporter;
		this.destinationTypeTransporter = destinationTypeTransporter;
		onChange_destinationTypeTransporter_xjal(_old);
		onChange();
	}

	protected void onChange_destinationTypeTransporter() {
		onChange_destinationTypeTransporter_xjal(this.destinationTypeTransporter);
	}

	/**
	 * Override point for destinationTypeTransporter
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_destinationTypeTransporter_xjal(DestinationType _valueOld) {
		// Both blocks receive the same kind, so the releasing and non-releasing routes deliver to
		// the same sort of target.
		this.moveToDestT.set_destinationType(this.destinationTypeTransporter.getMoveByTransporterType());
		this.moveToDestTWithoutRelease.set_destinationType(this.destinationTypeTransporter.getMoveByTransporterType());
	}

    /**
     * Returns a node to which the transporter brings the agent, if destination type
     * is {@link Retrieve.DestinationType#DEST_NODE}.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return node where the transporter goes to in order to put agent
     */
	public Node destinationNodeTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns an attractor to which the transporter brings the agent, if destination type
     * is {@link Retrieve.DestinationType#DEST_ATTRACTOR}.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return attractor where the transporter goes to in order to put agent
     */
	public Attractor destinationAttractorTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns x coordinate of the transporter's destination point.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return x coordinate of destination point of transporter
     */
	public double destinationXTransporter(T self, Agent transporter) { return 0; }

    /**
     * Returns y coordinate of the transporter's destination point.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return y coordinate of destination point of transporter
     */
	public double destinationYTransporter(T self, Agent transporter) { return 0; }

    /**
     * Returns z coordinate of the transporter's destination point.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return z coordinate of destination point of transporter
     */
	public double destinationZTransporter(T self, Agent transporter) { return 0; }

    /**
     * Returns the path to which the transporter delivers the agent.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return destination path of transporter
     */
	public Path destinationPathTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns true if the offset on the destination path is measured from the beginning of the path, false otherwise.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     */
	public boolean destinationPathOffsetFromBeginningTransporter(T self, Agent transporter) { return true; }

    /**
     * Contains the offset on the destination path where the agent should be placed.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return offset to deliver an agent to
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double destinationPathOffsetTransporter(T self, Agent transporter) {
		// Offset in metres; moveByPathOffset and transporterPathOffset request it in METER.
		return 0;
	}

	public final double destinationPathOffsetTransporter(T self, Agent transporter, LengthUnits units) {
		// Converts the metres value into the requested unit.
		return LengthUnits.METER.convertTo(destinationPathOffsetTransporter(self, transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_destinationPathOffsetTransporter() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_destinationPathOffsetTransporter() {
		return LengthUnits.METER;
	}

    /**
     * Returns the conveyor to which the transporter delivers the agent.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return destination conveyor of transporter
     */
	public ConveyorPath destinationConveyorTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns true if the offset on the destination conveyor is measured from the beginning of the conveyor, false otherwise.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     */
	public boolean destinationConveyorOffsetFromBeginningTransporter(T self, Agent transporter) { return true; }

    /**
     * Contains the offset on the destination conveyor where the agent should be placed.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return offset to deliver an agent to
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double destinationConveyorOffsetTransporter(T self, Agent transporter) {
		// Offset in metres; both transporter move blocks request it in METER.
		return 0;
	}

	public final double destinationConveyorOffsetTransporter(T self, Agent transporter, LengthUnits units) {
		// Converts the metres value into the requested unit.
		return LengthUnits.METER.convertTo(destinationConveyorOffsetTransporter(self, transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_destinationConveyorOffsetTransporter() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_destinationConveyorOffsetTransporter() {
		return LengthUnits.METER;
	}

    /**
     * Returns a position on conveyor of the transporter's destination place.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return position on conveyor of destination point of transporter
     */
	public PositionOnConveyor destinationPositionOnConveyorTransporter(T self, Agent transporter) {
		// Position on a conveyor for DEST_POSITION_ON_CONVEYOR; both transporter move blocks ask
		// for it through forwarding methods.
		return null;
	}

	/**
	 * Conveyor station for DEST_CONVEYOR_STATION, asked for by both transporter move blocks.
	 */
	public ConveyorStation destinationConveyorStationTransporter(T self, Agent transporter) {
		return null;
	}

	/**
	 * if <i>true</i> an agent will be turned before moving, 
	 * false - by default
	 */
	public boolean changeOrientation(T self){	return false;}

	/**
	 * Defines how the agent should be turned.
	 * Default value is AGENT_ORIENTATION_FRONT.
	 * @param self the agent
	 * @return agent's orientation
	 */
	public AgentOrientation orientation(T self){	return AGENT_ORIENTATION_FRONT;} 

	/**
	 * Availability depends on the parameter 'destinationTypeTransporter'.
	 * @return true if the destination is defined in a network, false otherwise. Default value is false.
	 */
	public boolean destinationInNetworkTransporter(T self, Agent transporter) {  return false;}

	@MireMexInternalCodegenAPI
	public ReleaseTransporter.DestinationType _transporterReleaseDestinationType_DefaultValue_xjal() {
		// Default release destination kind for transporters.
		return RELEASE_NODE;
	}

	/**
	 * Property transporterReleaseDestinationType setter
	 *
	 * @param transporterReleaseDestinationType  new value
	 */
	public void set_transporterReleaseDestinationType(ReleaseTransporter.DestinationType transporterReleaseDestinationType) {
		// The hook pushes the new kind into both transporter move blocks.
		if (transporterReleaseDestinationType == this.transporterReleaseDestinationType) return;
		ReleaseTransporter.DestinationType _old = this.transporterReleaseDestinationType;
		this.transporterReleaseDestinationType = transporterReleaseDestinationType;
		onChange_transporterReleaseDestinationType_xjal(_old);
		onChange();
	}

	protected void onChange_transporterReleaseDestinationType() {
		onChange_transporterReleaseDestinationType_xjal(this.transporterReleaseDestinationType);
	}

	/**
	 * Override point for transporterReleaseDestinationType
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_transporterReleaseDestinationType_xjal(ReleaseTransporter.DestinationType _valueOld) {
		// moveToDestTWithoutRelease also receives the kind, although configureMoveToDestT sets its
		// releaseTransporter to false.
		this.moveToDestT.set_releaseDestinationType(this.transporterReleaseDestinationType);
		this.moveToDestTWithoutRelease.set_releaseDestinationType(this.transporterReleaseDestinationType);
	}

	/**
	 * Network of the transporter's destination, read through moveByNetwork and transporterNetwork.
	 */
	public INetwork destinationNetworkTransporter(T self, Agent transporter) { return null; }

	/**
	 * Level of the transporter's destination, read through moveByLevel and transporterLevel.
	 */
	public Level destinationLevelTransporter(T self, Agent transporter) { return null; }

	/**
	 * Returns a path to release the transporter at.
	 * @param transporter transporter delivering an agent 
	 * @return path where transporter should be released
	 */
	public Path transporterReleaseDestinationPath(Agent transporter) { return null; }

	/**
	 * Whether the release path offset counts from the path start; read by moveToDestT.
	 */
	public boolean transporterReleaseDestinationPathOffsetFromBeginning(Agent transporter) { return true; }

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double transporterReleaseDestinationPathOffset(Agent transporter) {
		// Offset in metres, requested in METER by releaseDestinationPathOffset2.
		return 0;
	}

	public final double transporterReleaseDestinationPathOffset(Agent transporter, LengthUnits units) {
		// Converts the metres value into the requested unit.
		return LengthUnits.METER.convertTo(transporterReleaseDestinationPathOffset(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_transporterReleaseDestinationPathOffset() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_transporterReleaseDestinationPathOffset() {
		return LengthUnits.METER;
	}

	/**
	 * Release targets for the remaining release destination kinds, each read by moveToDestT
	 * through a forwarding method.
	 */
	public Attractor transporterReleaseDestinationAttractor(Agent transporter) { return null; }

	public Node transporterReleaseDestinationNode(Agent transporter) { return null; }

	public ConveyorPath transporterReleaseDestinationConveyor(Agent transporter) { return null; }

	/**
	 * Whether the release conveyor offset counts from the conveyor start.
	 */
	public boolean transporterReleaseDestinationConveyorOffsetFromBeginning(Agent transporter) { return true; }

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double transporterReleaseDestinationConveyorOffset(Agent transporter) {
		// Offset in metres, requested in METER by releaseDestinationConveyorOffset2.
		return 0;
	}

	public final double transporterReleaseDestinationConveyorOffset(Agent transporter, LengthUnits units) {
		// Converts the metres value into the requested unit.
		return LengthUnits.METER.convertTo(transporterReleaseDestinationConveyorOffset(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_transporterReleaseDestinationConveyorOffset() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_transporterReleaseDestinationConveyorOffset() {
		return LengthUnits.METER;
	}

	public PositionOnConveyor transporterReleaseDestinationPositionOnConveyor(Agent transporter) { return null; }

	public ConveyorStation transporterReleaseDestinationConveyorStation(Agent transporter) { return null; }

	/**
	 * X coordinate, where the transporter should be released.
	 */
	public double transporterReleaseDestinationX(Agent transporter) { return 0; }

	/**
	 * Y coordinate, where the transporter should be released.
	 */
	public double transporterReleaseDestinationY(Agent transporter) { return 0; }

	/**
	 * Z coordinate, where the transporter should be released.
	 */
	public double transporterReleaseDestinationZ(Agent transporter) { return 0; }

	/**
	 * Release network, level and network flag read by moveToDestT when the release target is given
	 * by coordinates.
	 */
	public boolean transporterReleaseDestinationInNetwork(Agent transporter) { return false;}

	public INetwork transporterReleaseDestinationNetwork(Agent transporter) { return null; }

	public Level transporterReleaseDestinationLevel(Agent transporter) { return null; }

	/**
	 * Should return the moving policy for a released transporter.
	 * 
	 *  See {@link ReleaseTransporter.TransporterReleaseMovingPolicy} for possible values.
	 *  Default value is  MP_RETURNS_TO_HOME.
	 */
	public ReleaseTransporter.TransporterReleaseMovingPolicy transporterReleaseMovingPolicy(Agent transporter) {
		// Returned to moveToDestT through releaseMovingPolicy2.
		return MP_RETURNS_TO_HOME;
	}


	/**
	 * Defines whether or not a transporter goes to its home area after delivering an agent.
	 * Default value is true.
	 * 
	 * @param self the agent
	 * @param transporter transporter delivering the agent
	 */
	public boolean afterReleaseGoHome(T self, Agent transporter) {return true;}

	/**
	 * Defines what to do with the storage resource management unit after it is released.
	 * Default value is SRM_RELEASE_MOVING_POLICY_GO_HOME.
	 * @param srm storage resource management unit
	 */
	public SRMReleaseMovingPolicy releaseMovingPolicySRM(StorageResourceManagementUnit srm) {
		// moveByCraneReleasePolicy passes this value through toCraneReleasePolicy, which maps only
		// MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS and MP_STAYS_WHERE_IT_IS.
		return SRMReleaseMovingPolicy.SRM_RELEASE_MOVING_POLICY_GO_HOME;
	}

	/**
	 * Determines the return policy of a released transporter.
	 * 
	 *  See {@link ReleaseTransporter.TransporterReleaseReturnPolicy} for possible values.
	 *  Default value is  RP_IF_NO_OTHER_TASKS.
	 */
	public ReleaseTransporter.TransporterReleaseReturnPolicy transporterReleaseReturnPolicy(Agent transporter) {
		// Returned to moveToDestT through releaseReturnPolicy2.
		return RP_IF_NO_OTHER_TASKS;
	}

	/**
	 * Returns the priority of the task.
	 * Default value is 0.
	 * 
	 * @param self the agent
	 * @return priority of the task
	 */
	public double priority(T self) {
		// Task priority given to seize, seizeTrans and seizeCr.
		return 0;
	}


	/**
	 * Returns true if the task may preempt other tasks.
	 * 
	 * Default value is true.
	 * @param self the agent 
	 * @return whether the task may preempt other tasks
	 */
	public boolean taskMayPreemptOtherTasks(T self){
		// Passed only to seize.
		return true;
	}
	
	/**
	 * Returns a {@link TaskPreemptionPolicy} value that defines how a task with higher priority preempts a currently processed task of lower priority.
	 * 
	 * Default value is RPP_NO_PREEMPTION.
	 * @return preemption policy
	 */
	public TaskPreemptionPolicy resourceTaskPreemptionPolicy(T self){
		// Passed only to seize through seizePreemptionPolicy.
		return RPP_NO_PREEMPTION;
	}

	/**
	 * Returns a value to determine how a new transporter task with a higher priority preempts the current transporter task.
	 *  
	 * Default value is TPP_NO_PREEMPTION.
	 * @param self the agent
	 * @return preemption policy
	 */
	public SeizeTransporter.TransporterTaskPreemptionPolicy transporterTaskPreemptionPolicy(T self){
		// Passed to seizeTrans through seizeTransporterPreemption.
		return TPP_NO_PREEMPTION;
	}

	/**
	 * Determines how the transporter's tasks should be treated at a downtime.
	 *
	 * Default value is TPP_WAIT_FOR_ORIGINAL.
	 * @param self the agent 
	 * @param transporter the transporter
	 * @param downtime transporter's downtime
	 * @return Policy to preempt tasks
	 */
	public SeizeTransporter.TransporterTaskPreemptionPolicy TransporterSeizeAtDowntimePolicy(T self, Agent transporter,
			Downtime downtime){
		// Passed to seizeTrans as its downtime policy.
		return TPP_WAIT_FOR_ORIGINAL;
	}

	/**
	 * Returns the Enter block to which terminated transporter tasks should be put.
	 *
	 * Default value is null.
	 * @param self the agent 
	 * @param transporter the transporter
	 * @return Enter to put terminated tasks to.
	 */
	public Enter TransporterSeizeTerminatedTasksEnter(T self, Agent transporter){
		// Passed to seizeTrans as the Enter for terminated tasks.
		return null;
	}

	/**
	 * Defines the policy of the transporter's wrap-up task.
	 *
	 *  See {@link WrapUpPolicy} for possible values.
	 *  Default value is  WRAP_UP_ALWAYS.
	 */
	public WrapUpPolicy wrapUpTaskPolicyType(T self, Agent transporter) {
		// The embedded release block asks for this through wrapUpPolicyOfRelease, passing the
		// released resource unit as transporter.
		return WRAP_UP_ALWAYS;
	}

	/**
	 * Returns the priority of the transporter's wrap-up task.
	 * Default value is 0.
	 */
	public double wrapUpTaskPriority(T self, Agent transporter) {
		// Wrap-up priority for the release block, reached through wrapUpPriorityOfRelease.
		return 0;
	}

	/**
	 * Returns the preemption policy of the transporter's wrap-up task.
	 *  
	 *  See {@link ResourcePreemptionPolicy} for possible values.
	 *  Default value is  WPP_NO_PREEMPTION.
	 * @param self the agent
	 * @param transporter the transporter
	 */
	public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T self, Agent transporter){
		// Wrap-up preemption for the release block, reached through wrapUpPreemptionOfRelease.
		return WPP_NO_PREEMPTION;
	}

	@MireMexInternalCodegenAPI
	public boolean _customizeResourceChoice_DefaultValue_xjal() {
		// Default: seize does not consult the resource choice callbacks.
		return false;
	}

	/**
	 * Property customizeResourceChoice setter
	 *
	 * @param customizeResourceChoice  new value
	 */
	public void set_customizeResourceChoice(boolean customizeResourceChoice) {
		// An equal value returns early; otherwise the hook copies the new value into seize.
		if (customizeResourceChoice == this.customizeResourceChoice) return;
		boolean _old = this.customizeResourceChoice;
		this.customizeResourceChoice = customizeResourceChoice;
		onChange_customizeResourceChoice_xjal(_old);
		onChange();
	}

	protected void onChange_customizeResourceChoice() {
		onChange_customizeResourceChoice_xjal(this.customizeResourceChoice);
	}

	/**
	 * Override point for customizeResourceChoice
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_customizeResourceChoice_xjal(boolean _valueOld) {
		// Copies the current value, not the old one passed in.
		this.seize.set_customizeResourceChoice(this.customizeResourceChoice);
	}

	@MireMexInternalCodegenAPI
	public boolean _customizeTransporterChoice_DefaultValue_xjal() {
		// Default: seizeTrans does not consult transporterChoiceCondition.
		return false;
	}

    /**
     * An equal value returns early; otherwise the hook copies the new value into seizeTrans.
     */
    public void set_customizeTransporterChoice(boolean customizeTransporterChoice) {
        if (customizeTransporterChoice == this.customizeTransporterChoice) {
            return;
        }
        boolean oldValue = this.customizeTransporterChoice;
        this.customizeTransporterChoice = customizeTransporterChoice;
        onChange_customizeTransporterChoice_xjal(oldValue);
        onChange();
    }

    protected void onChange_customizeTransporterChoice() {
        onChange_customizeTransporterChoice_xjal(customizeTransporterChoice);
    }

    /** Passes the current value on to the embedded transporter seize block. */
    @MireMexInternalCodegenAPI
    protected void onChange_customizeTransporterChoice_xjal(boolean oldValue) {
        seizeTrans.set_customizeTransporterChoice(customizeTransporterChoice);
    }

    /**
     * Consulted by seize through seizeChoiceCondition when customizeResourceChoice is on; the
     * default accepts every unit.
     */
    public boolean resourceChoiceCondition(T agent, Agent unit, ResourcePool pool) {
        return true;
    }

    /**
     * Consulted by seizeTrans through transporterChoice; the default accepts every transporter.
     */
    public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
        return true;
    }

    /**
     * Rating for the rating-based dispatching policy, reached through transporterRatingOf.
     */
    public double transporterRating(Agent transporter, T agent) {
        return 0.0;
    }

    /**
     * Selection mode seize uses for each pool; the default takes some available unit.
     */
    public ResourceSelectionMode resourceSelectionMode(T agent, ResourcePool pool) {
        return RESOURCE_SELECTION_SOME_UNIT;
    }

    @MireMexInternalCodegenAPI
    public SeizeTransporter.DispatchingPolicy _dispatchingPolicy_DefaultValue_xjal() {
        // Default used by setParametersToDefaultValues.
        return DISPATCHING_POLICY_NEAREST;
    }

    /**
     * An equal value returns early; otherwise the hook copies the new policy into seizeTrans.
     */
    public void set_dispatchingPolicy(SeizeTransporter.DispatchingPolicy dispatchingPolicy) {
        if (dispatchingPolicy == this.dispatchingPolicy) {
            return;
        }
        SeizeTransporter.DispatchingPolicy oldValue = this.dispatchingPolicy;
        this.dispatchingPolicy = dispatchingPolicy;
        onChange_dispatchingPolicy_xjal(oldValue);
        onChange();
    }

    protected void onChange_dispatchingPolicy() {
        onChange_dispatchingPolicy_xjal(dispatchingPolicy);
    }

    /** Passes the current value on to the embedded transporter seize block. */
    @MireMexInternalCodegenAPI
    protected void onChange_dispatchingPolicy_xjal(SeizeTransporter.DispatchingPolicy oldValue) {
        seizeTrans.set_dispatchingPolicy(dispatchingPolicy);
    }

    /**
     * Rating for rating-based resource selection, reached through seizeRating.
     */
    public double resourceRating(Agent unit, T agent) {
        return 0.0;
    }

    /**
     * Pairwise comparison for comparison-based resource selection, reached through
     * seizeComparison.
     */
    public boolean resourceComparison(Agent unit1, Agent unit2, T agent) {
        return false;
    }

    /**
     * Pairwise comparison for comparison-based transporter dispatching, reached through
     * transporterComparisonOf.
     */
    public boolean transporterComparison(Agent transporter1, Agent transporter2, T agent) {
        return false;
    }

    /**
     * Called from WA_1 right after the agent's state is registered, with the StorageCell its cell
     * pointer names.
     */
    public void onEnter(T agent, StorageCell cell) { }

    /**
     * Called from seize when a unit is seized, after the unit is recorded as the seized resource
     * and before the agent adopts the unit's speed.
     */
    public void onSeizeResource(T agent, Agent resource) { }

    /**
     * Called from seizeTrans after the agent is marked as on a transporter and the transporter is
     * recorded as its seized resource.
     */
    public void onSeizeTransporter(T agent, Agent transporter) { }

    /**
     * Called from seizeCr with the aisle's stacker crane; loadState receives the unit index of the
     * agent's cell pointer.
     */
    public void onSeizeSRM(T agent, StorageResourceManagementUnit unit, int loadState) { }

    /**
     * Called from seize's onPrepareUnit with the arriving unit.
     */
    public void onResourceArrived(final T agent, final Agent arrivedResource) { }

    /**
     * Called in prepareRemoval only for TAKE_FROM_AISLE; time is AgentState.distance, the
     * retrieving time in seconds.
     */
    public void onRetrievalStart(T agent, Agent transporter, double time, StorageCell cell) { }

    /**
     * Called when loadingCrane admits the agent, with that delay's duration in seconds and the
     * cell being emptied.
     */
    public void onRetrievalStartSRM(T agent, StorageResourceManagementUnit unit, double time, StorageCell cell) { }

    /**
     * Called from finishRemoval only for TAKE_FROM_AISLE.
     */
    public void onRetrievalFinished(T agent) { }

    /**
     * Called as the agent leaves loadingCrane, after the crane's onLoading.
     */
    public void onRetrievalFinishedSRM(T agent) { }

    /**
     * Transporter unloading start and end, forwarded from moveToDestT.
     */
    public void onUnloadingStart(T agent, Agent transporter) { }

    /**
     * Crane unloading start and end, forwarded from moveToDestC after the crane type is checked.
     */
    public void onUnloadingStartSRM(T agent, StorageResourceManagementUnit unit) { }

    public void onUnloadingFinished(T agent, Agent resource) { }

    public void onUnloadingFinishedSRM(T agent, StorageResourceManagementUnit unit) { }

    /**
     * Called by the release block for each unit it frees.
     */
    public void onReleaseResource(T agent, Agent resource) { }

    /**
     * Called from moveToDestT after the agent's seized resource is cleared.
     */
    public void onReleaseTransporter(T agent, Agent transporter) { }

    /**
     * Called from moveToDestC after the crane is recorded as the agent's SRM unit.
     */
    public void onReleaseSRM(T agent, StorageResourceManagementUnit unit) { }

    /**
     * Called as the agent enters plainTransfer, after its state is dropped and its saved speed
     * restored.
     */
    public void onExit(final T agent) { }

    /**
     * Called when any of moveToDest, seizeTrans, moveToDestT, seize, seizeCr, moveToDestC,
     * rackBayQueue, WA_1 or moveToDestTWithoutRelease reports a removal.
     */
    public void onRemove(T agent) { }

    /**
     * Called from seizeTrans before the agent's on-transporter flag is cleared.
     */
    public void TransporterOnTaskTerminated(T agent, Agent transporter) { }

    /**
     * Suspend and resume callbacks, each called after the seized resource and transporter flags
     * are updated.
     */
    public void onTaskSuspendedTransporter(T agent, Agent transporter) { }

    public void onTaskSuspendedResource(T agent, Agent resource) { }

    public void onTaskResumedTransporter(T agent, Agent transporter) { }

    public void onTaskResumedResource(T agent, Agent resource) { }

    @Override
    public <T> T getParameter(final String parameterName) {
        // Boolean parameters are boxed before the unchecked cast; unknown names fall through to
        // the superclass. The method's own type variable T hides the class's T.
        switch (parameterName) {
        case "resourceType" : return (T) resourceType;
        case "retrieveFromDeepPosition" : return (T) (Boolean)retrieveFromDeepPosition;
        case "loadUnloadDefinedBy" : return (T) loadUnloadDefinedBy;
        case "takeAgentFrom" : return (T) takeAgentFrom;
        case "autoselectOutputStationEnabled" : return (T) (Boolean)autoselectOutputStationEnabled;
        case "destinationTypeSRM" : return (T) destinationTypeSRM;
        case "destinationType" : return (T) destinationType;
        case "destinationTypeTransporter" : return (T) destinationTypeTransporter;
        case "transporterReleaseDestinationType" : return (T) transporterReleaseDestinationType;
        case "customizeResourceChoice" : return (T) (Boolean)customizeResourceChoice;
        case "customizeTransporterChoice" : return (T) (Boolean)customizeTransporterChoice;
        case "dispatchingPolicy" : return (T) dispatchingPolicy;
        }
        return super.getParameter(parameterName);
    }

    @Override
    public void setParametersToDefaultValues() {
        // Writes the fields directly, so no change hook and no onChange runs; the superclass
        // defaults are applied first.
        super.setParametersToDefaultValues();
        resourceType = _resourceType_DefaultValue_xjal();
        retrieveFromDeepPosition = _retrieveFromDeepPosition_DefaultValue_xjal();
        loadUnloadDefinedBy = _loadUnloadDefinedBy_DefaultValue_xjal();
        takeAgentFrom = _takeAgentFrom_DefaultValue_xjal();
        autoselectOutputStationEnabled = _autoselectOutputStationEnabled_DefaultValue_xjal();
        destinationTypeSRM = _destinationTypeSRM_DefaultValue_xjal();
        destinationType = _destinationType_DefaultValue_xjal();
        destinationTypeTransporter = _destinationTypeTransporter_DefaultValue_xjal();
        transporterReleaseDestinationType = _transporterReleaseDestinationType_DefaultValue_xjal();
        customizeResourceChoice = _customizeResourceChoice_DefaultValue_xjal();
        customizeTransporterChoice = _customizeTransporterChoice_DefaultValue_xjal();
        dispatchingPolicy = _dispatchingPolicy_DefaultValue_xjal();
    }

    @Override
    public String[] getParameterNames() {
        // Lists the superclass names first, then this block's twelve in declaration order; because
        // the array is cached in a static field, the first call fixes the list for every instance.
        if (parameterNames == null) {
            List<String> parameters = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
            parameters.add("resourceType");
            parameters.add("retrieveFromDeepPosition");
            parameters.add("loadUnloadDefinedBy");
            parameters.add("takeAgentFrom");
            parameters.add("autoselectOutputStationEnabled");
            parameters.add("destinationTypeSRM");
            parameters.add("destinationType");
            parameters.add("destinationTypeTransporter");
            parameters.add("transporterReleaseDestinationType");
            parameters.add("customizeResourceChoice");
            parameters.add("customizeTransporterChoice");
            parameters.add("dispatchingPolicy");
        return parameterNames = parameters.toArray(new String[parameters.size()]);
        }
        return parameterNames;
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors6;
    }

    @Override
    public boolean setParameter(final String parameterName, final Object parameterValue, final boolean useSetters) {
        // With useSetters the set_ methods run, so change hooks fire and resourceType or
        // takeAgentFrom changes are reported as errors; otherwise the field is written directly.
        // Boolean values are unboxed, so a null value throws a NullPointerException.
        switch (parameterName) {
        case "resourceType" : if (useSetters) set_resourceType((RackResourceType)parameterValue); else resourceType = (RackResourceType)parameterValue; return true;
        case "retrieveFromDeepPosition" : if (useSetters) set_retrieveFromDeepPosition((Boolean)parameterValue); else retrieveFromDeepPosition = (Boolean)parameterValue; return true;
        case "loadUnloadDefinedBy" : if (useSetters) set_loadUnloadDefinedBy((RackLoadUnloadType)parameterValue); else loadUnloadDefinedBy = (RackLoadUnloadType)parameterValue; return true;
        case "takeAgentFrom" : if (useSetters) set_takeAgentFrom((TakeAgentFrom)parameterValue); else takeAgentFrom = (TakeAgentFrom)parameterValue; return true;
        case "autoselectOutputStationEnabled" : if (useSetters) set_autoselectOutputStationEnabled((Boolean)parameterValue); else autoselectOutputStationEnabled = (Boolean)parameterValue; return true;
        case "destinationTypeSRM" : if (useSetters) set_destinationTypeSRM((DestinationType)parameterValue); else destinationTypeSRM = (DestinationType)parameterValue; return true;
        case "destinationType" : if (useSetters) set_destinationType((DestinationType)parameterValue); else destinationType = (DestinationType)parameterValue; return true;
        case "destinationTypeTransporter" : if (useSetters) set_destinationTypeTransporter((DestinationType)parameterValue); else destinationTypeTransporter = (DestinationType)parameterValue; return true;
        case "transporterReleaseDestinationType" : if (useSetters) set_transporterReleaseDestinationType((ReleaseTransporter.DestinationType)parameterValue); else transporterReleaseDestinationType = (ReleaseTransporter.DestinationType)parameterValue; return true;
        case "customizeResourceChoice" : if (useSetters) set_customizeResourceChoice((Boolean)parameterValue); else customizeResourceChoice = (Boolean)parameterValue; return true;
        case "customizeTransporterChoice" : if (useSetters) set_customizeTransporterChoice((Boolean)parameterValue); else customizeTransporterChoice = (Boolean)parameterValue; return true;
        case "dispatchingPolicy" : if (useSetters) set_dispatchingPolicy((SeizeTransporter.DispatchingPolicy)parameterValue); else dispatchingPolicy = (SeizeTransporter.DispatchingPolicy)parameterValue; return true;
        }
        return super.setParameter(parameterName, parameterValue, useSetters);
    }

    @Override
    public Scale getScale() { return scale; }

    @Override
    public String getNameOf(Agent object) {
        // Matches by identity against each embedded block and falls back to the superclass for
        // anything else.
        if (object == release) { return "release";}
        if (object == plainTransfer) { return "plainTransfer";}
        if (object == moveToDest) { return "moveToDest";}
        if (object == seizeTrans) { return "seizeTrans";}
        if (object == moveToDestT) { return "moveToDestT";}
        if (object == seize) { return "seize";}
        if (object == seizeCr) { return "seizeCr";}
        if (object == moveToDestC) { return "moveToDestC";}
        if (object == rackRemoveInternal) { return "rackRemoveInternal";}
        if (object == selectOutput) { return "selectOutput";}
        if (object == transporterSeize) { return "transporterSeize";}
        if (object == selectOutputIn1) { return "selectOutputIn1";}
        if (object == craneSeize) { return "craneSeize";}
        if (object == resourceSeize) { return "resourceSeize";}
        if (object == withoutResource) { return "withoutResource";}
        if (object == transporterRelease) { return "transporterRelease";}
        if (object == craneRelease) { return "craneRelease";}
        if (object == resourceRelease) { return "resourceRelease";}
        if (object == selectOutputIn2) { return "selectOutputIn2";}
        if (object == rackBayQueue) { return "rackBayQueue";}
        if (object == WA_1) { return "WA_1";}
        if (object == moveToDestTWithoutRelease) { return "moveToDestTWithoutRelease";}
        if (object == transporterWithoutRelease) { return "transporterWithoutRelease";}
        if (object == transporterAlreadySeized) { return "transporterAlreadySeized";}
        if (object == setTransporter) { return "setTransporter";}
        if (object == resourceAlreadySeized) { return "resourceAlreadySeized";}
        if (object == setPML) { return "setPML";}
        if (object == clearPML) { return "clearPML";}
        if (object == loadingCrane) { return "loadingCrane";}
        return super.getNameOf(object);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent object) {
        return super.getAnimationSettingsOf(object);
    }

    @Override
    public String getNameOf(AgentList<?> list) {
        return super.getNameOf(list);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
        return super.getAnimationSettingsOf(list);
    }

	private Level[] levels;

	/**
	 * Destination of a movement: exactly one of node, attractor, resource pool, agent,
	 * point (optionally with a node) or conveyor, tagged with its type.
	 */
	private static class Destination implements Serializable {
		/**
		 * Set by whichever constructor built the object and matching the single target field it
		 * filled.
		 */
		private DestinationType type;
		private INode node;
		private Attractor attractor;
		private ResourcePool resourcePool;
		private Agent agent;
		private Point point;
		private ConveyorPath conveyorPath;
		/**
		 * Each constructor fills only its own target and leaves the other fields null, so readers
		 * such as moveToX need a destination built with a Point.
		 */
		Destination(INode node)                   { this.node          = node;        type = DestinationType.DEST_NODE; }
		Destination(Attractor attractor)          { this.attractor     = attractor;   type = DestinationType.DEST_ATTRACTOR; }
		Destination(ResourcePool resourcePool)    { this.resourcePool  = resourcePool;type = DestinationType.DEST_RESOURCE; }
		Destination(Agent agent)                  { this.agent         = agent;       type = DestinationType.DEST_AGENT; }
		Destination(Point point)                  { this.point         = point;       type = DestinationType.DEST_XYZ; }
		/**
		 * The only two-field form, used for DEST_NODE_XYZ: a node together with a point.
		 */
		Destination(INode node, Point point)      { this.node = node; this.point = point;  type = DestinationType.DEST_NODE_XYZ; }
		Destination(ConveyorPath conveyorPath)    { this.conveyorPath  = conveyorPath;type = DestinationType.DEST_CONVEYOR; }
	}

	protected Release<T> instantiate_release_xjal() {
		// Anonymous Release whose callbacks forward to this block's private methods; its onExit
		// clears the seized resource and restores the agent's speed from before the seize.
		return new Release<T>(getEngine(), this, null) {
			public boolean movingGoHome(T agent, Agent resourceUnit) {
				return Retrieve.this.shouldGoHomeAfterRelease(this, agent, resourceUnit);
			}

			public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent resourceUnit) {
				return Retrieve.this.wrapUpPolicyOfRelease(this, agent, resourceUnit);
			}

			public double wrapUpTaskPriority(T agent, Agent resourceUnit) {
				return Retrieve.this.wrapUpPriorityOfRelease(this, agent, resourceUnit);
			}

			public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T agent, Agent resourceUnit) {
				return Retrieve.this.wrapUpPreemptionOfRelease(this, agent, resourceUnit);
			}

			public void onReleaseUnit(T agent, Agent resourceUnit) {
				Retrieve.this.handleReleaseResource(this, agent, resourceUnit);
			}

			public void onExit(T agent) {
				Retrieve.this.resetSeizedOnRelease(this, agent);
			}

		};
	}
	private void setupRelease(Release<T> release, TableInput input) {
		// Releases everything taken by the embedded seize block, so a pool unit is freed once the
		// agent reaches release after moveToDest.
		release.releaseMode = Release.ALL_FROM_SEIZES;
		release.seizeBlocks = new Seize[] {seize};
	}
	@MireMexInternalCodegenAPI
	private void setupReleaseFromTable(Release<T> release, TableInput input) {
		
	}
	protected PlainTransfer<T> instantiate_plainTransfer_xjal() {
		// onEnter, not onExit, runs the exit bookkeeping: the state is dropped, the saved speed
		// restored and the user onExit called as the agent enters.
		return new PlainTransfer<T>(getEngine(), this, null) {
			public void onEnter(T agent) {
				Retrieve.this.onPlainTransferExit(this, agent);
			}

		};
	}
	private void setupPlainTransfer(PlainTransfer<T> transfer, TableInput input) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupPlainTransferFromTable(PlainTransfer<T> transfer, TableInput input) {
		
	}
	protected MoveTo<T> instantiate_moveToDest_xjal() {
		// Destination getters read AgentState.destination, which prepareDestination fills once at
		// registration.
		return new MoveTo<T>(getEngine(), this, null) {
			public INode destinationNode(T agent) {
				return Retrieve.this.moveToNode(this, agent);
			}

			public Attractor destinationAttractor(T agent) {
				return Retrieve.this.moveToAttractor(this, agent);
			}

			public ResourcePool destinationResource(T agent) {
				return Retrieve.this.moveToPool(this, agent);
			}

			public Agent destinationAgent(T agent) {
				return Retrieve.this.moveToAgent(this, agent);
			}

			public double destinationX(T agent) {
				return Retrieve.this.moveToX(this, agent);
			}

			public double destinationY(T agent) {
				return Retrieve.this.moveToY(this, agent);
			}

			public double destinationZ(T agent) {
				return Retrieve.this.moveToZ(this, agent);
			}

			// Rotation is taken from AgentState.waitTime.
			public double destinationRotation(T agent) {
				return Retrieve.this.moveToAux(this, agent);
			}

			// Always true, so speed is requested for every agent.
			public boolean setSpeed(T agent) {
				return Retrieve.this.isMoveToAllowed(this, agent);
			}

			// Uses getItemSpeed: the seized resource's speed, or the agent's saved speed when
			// nothing is seized.
			public double speed(T agent) {
				return Retrieve.this.moveToDelay(this, agent);
			}

			@MireMexInternalCodegenAPI
			public SpeedUnits getUnitsForCodeOf_speed() {
				return MPS;
			}

			// Attaches the agent to its seized unit on entry, so they travel together.
			public void onEnter(T agent) {
				Retrieve.this.attachToSeizedResource(this, agent);
			}

			public void onRemove(T agent) {
				Retrieve.this.onMoveToRemove(this, agent);
			}

		};
	}
	private void setupMoveToDest(MoveTo<T> to, TableInput input) {
		to.mode = to._mode_DefaultValue_xjal();
		// Taken from the destinationType parameter at creation; later changes go through
		// onChange_destinationType_xjal.
		to.destinationType = this.destinationType.getMoveToType();
		to.destinationInNetwork = to._destinationInNetwork_DefaultValue_xjal();
		to.useOffsets = to._useOffsets_DefaultValue_xjal();
		to.straightMovement = to._straightMovement_DefaultValue_xjal();
		// Rotation is requested through destinationRotation, which moveToAux answers.
		to.destinationUseRotation = true;
		to.restoreSpeedOnArrival = to._restoreSpeedOnArrival_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupMoveToDestFromTable(MoveTo<T> to, TableInput input) {
		
	}
	protected SeizeTransporter<T> instantiate_seizeTrans_xjal() {
		// Anonymous SeizeTransporter that sends the transporter to the agent's entrance point on
		// the storage's level and forwards every policy to the public override points.
		return new SeizeTransporter<T>(getEngine(), this, null) {
			public TransporterFleet fleet(T agent) {
				return Retrieve.this.seizeFleet(this, agent);
			}

			public double destinationX(T agent, Agent unit) {
				return Retrieve.this.seizeTransporterX(this, agent, unit);
			}

			public double destinationY(T agent, Agent unit) {
				return Retrieve.this.seizeTransporterY(this, agent, unit);
			}

			public double destinationZ(T agent, Agent unit) {
				return Retrieve.this.seizeTransporterZ(this, agent, unit);
			}

			public Level destinationLevel(T agent, Agent unit) {
				return Retrieve.this.seizeTransporterLevel(this, agent, unit);
			}

			public double priority(T agent) {
				return Retrieve.this.seizeTransporterPriority(this, agent);
			}

			public TransporterTaskPreemptionPolicy taskPreemptionPolicy(T agent) {
				return Retrieve.this.seizeTransporterPreemption(this, agent);
			}

			public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
				return Retrieve.this.transporterChoice(this, agent, transporter, fleet);
			}

			public boolean transporterComparison(Agent transporter0, Agent transporter1, T agent) {
				return Retrieve.this.transporterComparisonOf(this, transporter0, transporter1, agent);
			}

			public double transporterRating(Agent transporter, T agent) {
				return Retrieve.this.transporterRatingOf(this, transporter, agent);
			}

			public TransporterTaskPreemptionPolicy atDowntimePolicy(T agent, Agent transporter, Downtime downtime) {
				return Retrieve.this.seizeAtDowntimePreemption(this, agent, transporter, downtime);
			}

			public Enter terminatedTasksEnter(T agent, Agent transporter) {
				return Retrieve.this.seizeTerminatedEnter(this, agent, transporter);
			}

			public void onSeizeTransporter(T agent, Agent transporter) {
				Retrieve.this.onSeizeTransporterHandler(this, agent, transporter);
			}

			public void onTaskTerminated(T agent, Agent transporter) {
				Retrieve.this.onTaskTerminatedTransporter(this, agent, transporter);
			}

			public void onRemove(T agent) {
				Retrieve.this.onSeizeTransporterRemove(this, agent);
			}

			// On exit the transporter record in the level system is refreshed; see
			// releaseSeizedTransporter.
			public void onExit(T agent) {
				Retrieve.this.releaseSeizedTransporter(this, agent);
			}

			public void onTaskSuspended(T agent, Agent transporter) {
				Retrieve.this.onTaskSuspendedTransporterHandler(this, agent, transporter);
			}

			public void onTaskResumed(T agent, Agent transporter) {
				Retrieve.this.onTaskResumedTransporterHandler(this, agent, transporter);
			}

		};
	}
	private void setupSeizeTrans(SeizeTransporter<T> transporter, TableInput input) {
		// XYZ matches the destinationX/Y/Z overrides, which return the entrance point.
		transporter.destinationType = SeizeTransporter.DEST_XYZ;
		transporter.customizeTransporterChoice = customizeTransporterChoice;
		transporter.dispatchingPolicy = dispatchingPolicy;
		transporter.canceledDestinationType = transporter._canceledDestinationType_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupSeizeTransFromTable(SeizeTransporter<T> transporter, TableInput input) {
		
	}
	protected MoveByTransporter<T> instantiate_moveToDestT_xjal() {
		// Anonymous MoveByTransporter whose destination and release getters forward to the public
		// transporter callbacks, with offsets requested in METER and unloading time in seconds.
		return new MoveByTransporter<T>(getEngine(), this, null) {
			public Path destinationPath(T agent, Agent transporter) {
				return Retrieve.this.moveByPath(this, agent, transporter);
			}

			public boolean destinationPathOffsetFromBeginning(T agent, Agent transporter) {
				return Retrieve.this.moveByPathOffsetFromBeginning(this, agent, transporter);
			}

			public double destinationPathOffset(T agent, Agent transporter) {
				return Retrieve.this.moveByPathOffset(this, agent, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
				return METER;
			}

			public Attractor destinationAttractor(T agent, Agent transporter) {
				return Retrieve.this.moveByAttractor(this, agent, transporter);
			}

			public Node destinationNode(T agent, Agent transporter) {
				return Retrieve.this.moveByNode(this, agent, transporter);
			}

			public ConveyorPath destinationConveyor(T agent, Agent transporter) {
				return Retrieve.this.moveByConveyor(this, agent, transporter);
			}

			public boolean destinationConveyorOffsetFromBeginning(T agent, Agent transporter) {
				return Retrieve.this.moveByConveyorOffsetFromBeginning(this, agent, transporter);
			}

			public double destinationConveyorOffset(T agent, Agent transporter) {
				return Retrieve.this.moveByConveyorOffset(this, agent, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
				return METER;
			}

			public PositionOnConveyor destinationPositionOnConveyor(T agent, Agent transporter) {
				return Retrieve.this.moveByPositionOnConveyor(this, agent, transporter);
			}

			public ConveyorStation destinationConveyorStation(T agent, Agent transporter) {
				return Retrieve.this.moveByConveyorStation(this, agent, transporter);
			}

			public boolean changeOrientation(T agent) {
				return Retrieve.this.moveByChangeOrientation(this, agent);
			}

			public AgentOrientation orientation(T agent) {
				return Retrieve.this.moveByOrientation(this, agent);
			}

			public double destinationX(T agent, Agent transporter) {
				return Retrieve.this.moveByX(this, agent, transporter);
			}

			public double destinationY(T agent, Agent transporter) {
				return Retrieve.this.moveByY(this, agent, transporter);
			}

			public double destinationZ(T agent, Agent transporter) {
				return Retrieve.this.moveByZ(this, agent, transporter);
			}

			public boolean destinationInNetwork(T agent, Agent transporter) {
				return Retrieve.this.moveByInNetwork(this, agent, transporter);
			}

			public INetwork destinationNetwork(T agent, Agent transporter) {
				return Retrieve.this.moveByNetwork(this, agent, transporter);
			}

			public Level destinationLevel(T agent, Agent transporter) {
				return Retrieve.this.moveByLevel(this, agent, transporter);
			}

			public double unloadingTime(T agent) {
				return Retrieve.this.moveByUnloadingTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_unloadingTime() {
				return SECOND;
			}

			public ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy(Agent transporter) {
				return Retrieve.this.releaseMovingPolicy2(this, transporter);
			}

			public Path releaseDestinationPath(Agent transporter) {
				return Retrieve.this.releaseDestinationPath2(this, transporter);
			}

			public boolean releaseDestinationPathOffsetFromBeginning(Agent transporter) {
				return Retrieve.this.releaseDestinationPathOffsetFromBeginning2(this, transporter);
			}

			public double releaseDestinationPathOffset(Agent transporter) {
				return Retrieve.this.releaseDestinationPathOffset2(this, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_releaseDestinationPathOffset() {
				return METER;
			}

			public Attractor releaseDestinationAttractor(Agent transporter) {
				return Retrieve.this.releaseDestinationAttractor2(this, transporter);
			}

			public Node releaseDestinationNode(Agent transporter) {
				return Retrieve.this.releaseDestinationNode2(this, transporter);
			}

			public ConveyorPath releaseDestinationConveyor(Agent transporter) {
				return Retrieve.this.releaseDestinationConveyor2(this, transporter);
			}

			public boolean releaseDestinationConveyorOffsetFromBeginning(Agent transporter) {
				return Retrieve.this.releaseDestinationConveyorOffsetFromBeginning2(this, transporter);
			}

			public double releaseDestinationConveyorOffset(Agent transporter) {
				return Retrieve.this.releaseDestinationConveyorOffset2(this, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_releaseDestinationConveyorOffset() {
				return METER;
			}

			public PositionOnConveyor releaseDestinationPositionOnConveyor(Agent transporter) {
				return Retrieve.this.releaseDestinationPositionOnConveyor2(this, transporter);
			}

			public ConveyorStation releaseDestinationConveyorStation(Agent transporter) {
				return Retrieve.this.releaseDestinationConveyorStation2(this, transporter);
			}

			public double releaseDestinationX(Agent transporter) {
				return Retrieve.this.releaseDestinationX2(this, transporter);
			}

			public double releaseDestinationY(Agent transporter) {
				return Retrieve.this.releaseDestinationY2(this, transporter);
			}

			public double releaseDestinationZ(Agent transporter) {
				return Retrieve.this.releaseDestinationZ2(this, transporter);
			}

			public boolean releaseDestinationInNetwork(Agent transporter) {
				return Retrieve.this.releaseDestinationInNetwork2(this, transporter);
			}

			public INetwork releaseDestinationNetwork(Agent transporter) {
				return Retrieve.this.releaseDestinationNetwork2(this, transporter);
			}

			public Level releaseDestinationLevel(Agent transporter) {
				return Retrieve.this.releaseDestinationLevel2(this, transporter);
			}

			public ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy(Agent transporter) {
				return Retrieve.this.releaseReturnPolicy2(this, transporter);
			}

			public void onRemove(T agent) {
				Retrieve.this.onMoveByRemove(this, agent);
			}

			public void onReleaseTransporter(T agent, Agent transporter) {
				Retrieve.this.onReleaseTransporterHandler(this, agent, transporter);
			}

			public void onUnloadingStarted(T agent, Agent transporter) {
				Retrieve.this.onUnloadingStartHandler(this, agent, transporter);
			}

			public void onUnloadingFinished(T agent, Agent transporter) {
				Retrieve.this.onUnloadingFinishedHandler(this, agent, transporter);
			}

		};
	}
	private void setupMoveToDestT(MoveByTransporter<T> transporter, TableInput input) {
		// The destination kind comes from destinationTypeTransporter at creation; later changes go
		// through onChange_destinationTypeTransporter_xjal.
		transporter.destinationType = this.destinationTypeTransporter.getMoveByTransporterType();
		// False because the transporter is seized earlier on the route, by seizeTrans or
		// setTransporter.
		transporter.seizeTransporter = false;
		transporter.seizeDestinationType = transporter._seizeDestinationType_DefaultValue_xjal();
		transporter.customizeTransporterChoice = transporter._customizeTransporterChoice_DefaultValue_xjal();
		transporter.dispatchingPolicy = transporter._dispatchingPolicy_DefaultValue_xjal();
		transporter.canceledDestinationType = transporter._canceledDestinationType_DefaultValue_xjal();
		// Release stays at the block default, while the release destination kind comes from this
		// block's parameter.
		transporter.releaseTransporter = transporter._releaseTransporter_DefaultValue_xjal();
		transporter.releaseDestinationType = this.transporterReleaseDestinationType;
		
	}
	@MireMexInternalCodegenAPI
	private void setupMoveToDestTFromTable(MoveByTransporter<T> transporter, TableInput input) {
		
	}
	protected Seize<T> instantiate_seize_xjal() {
		// Anonymous Seize that asks for one pool, sends units to the agent's entrance point and
		// reports canceled units to this block's release.
		return new Seize<T>(getEngine(), this, null) {
			public ResourcePool[][] resourceSets(T agent) {
				return Retrieve.this.seizePools(this, agent);
			}

			public boolean sendResources(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeAlwaysAllowed(this, agent, seizeLocation);
			}

			public double destinationX(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeX(this, agent, seizeLocation);
			}

			public double destinationY(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeY(this, agent, seizeLocation);
			}

			public double destinationZ(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeZ(this, agent, seizeLocation);
			}

			public double priority(T agent) {
				return Retrieve.this.seizePriority(this, agent);
			}

			public boolean taskMayPreemptOtherTasks(T agent) {
				return Retrieve.this.seizeMayPreempt(this, agent);
			}

			public TaskPreemptionPolicy taskPreemptionPolicy(T agent) {
				return Retrieve.this.seizePreemptionPolicy(this, agent);
			}

			public boolean resourceChoiceCondition(T agent, Agent seizeLocation, ResourcePool pool) {
				return Retrieve.this.seizeChoiceCondition(this, agent, seizeLocation, pool);
			}

			public ResourceSelectionMode resourceSelectionMode(T agent, ResourcePool pool) {
				return Retrieve.this.seizeSelectionMode(this, agent, pool);
			}

			public double resourceRating(Agent seizeLocation, T agent) {
				return Retrieve.this.seizeRating(this, seizeLocation, agent);
			}

			public boolean resourceComparison(Agent seizeLocation, Agent resourceUnit0, T agent) {
				return Retrieve.this.seizeComparison(this, seizeLocation, resourceUnit0, agent);
			}

			public Release canceledUnitsRelease(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeRelease(this, agent, seizeLocation);
			}

			public void onSeizeUnit(T agent, Agent seizeLocation) {
				Retrieve.this.onSeizeResourceHandler(this, agent, seizeLocation);
			}

			public void onPrepareUnit(T agent, Agent seizeLocation) {
				Retrieve.this.onResourceArrivedHandler(this, agent, seizeLocation);
			}

			public void onRemove(T agent) {
				Retrieve.this.onSeizeRemove(this, agent);
			}

			public void onTaskSuspended(T agent, Agent seizeLocation) {
				Retrieve.this.onTaskSuspendedResourceHandler(this, agent, seizeLocation);
			}

			public void onTaskResumed(T agent, Agent seizeLocation) {
				Retrieve.this.onTaskResumedResourceHandler(this, agent, seizeLocation);
			}

		};
	}
	private void setupSeize(Seize<T> seize, TableInput input) {
		seize.seizeFromOnePool = seize._seizeFromOnePool_DefaultValue_xjal();
		seize.seizePolicy = seize._seizePolicy_DefaultValue_xjal();
		seize.capacity = seize._capacity_DefaultValue_xjal();
		// With maximum capacity, agents are not limited by the block's capacity while waiting.
		seize.maximumCapacity = true;
		// Units are sent to the XYZ point answered by seizeX, seizeY and seizeZ, the agent's
		// entrance.
		seize.destinationType = Seize.DEST_XYZ;
		seize.entityLocationQueue = seize._entityLocationQueue_DefaultValue_xjal();
		// Terminated tasks take the agent out of the flowchart rather than back into a queue.
		seize.terminatedTaskProcessing = Seize.TERMINATED_REMOVE_FROM_FLOWCHART;
		seize.suspendResumeEntities = seize._suspendResumeEntities_DefaultValue_xjal();
		seize.customizeResourceChoice = customizeResourceChoice;
		seize.taskStartBlocksAreConnected = seize._taskStartBlocksAreConnected_DefaultValue_xjal();
		seize.taskStartBlocks = seize._taskStartBlocks_DefaultValue_xjal();
		seize.enableTimeout = seize._enableTimeout_DefaultValue_xjal();
		seize.enablePreemption = seize._enablePreemption_DefaultValue_xjal();
		// Canceled units go through the wrap-up of the Release that seizeRelease returns, which is
		// this block's release.
		seize.canceledUnitsBehavior = Seize.CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
		seize.pushProtocol = seize._pushProtocol_DefaultValue_xjal();
		seize.restoreEntityLocationOnExit = seize._restoreEntityLocationOnExit_DefaultValue_xjal();
		seize.forceStatisticsCollection = seize._forceStatisticsCollection_DefaultValue_xjal();
		
	}
	@MireMexInternalCodegenAPI
	private void setupSeizeFromTable(Seize<T> seize, TableInput input) {
		
	}

  protected SelectOutputIn<T> instantiate_selectOutputIn1_xjal() {
    // The choice is recomputed for each agent from the current resourceType.
    return new SelectOutputIn<T>(this.getEngine(), this, null) {
      public SelectOutputOut choice(T agent) {
        return Retrieve.this.seizeOutput(this, agent);
      }
    };
  }

  private void configureSelectOutputIn1(SelectOutputIn<T> block, TableInput params) {
    // Deterministic, volatile choice: the same choice method decides for every agent.
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
  }

  @MireMexInternalCodegenAPI
  private void resetSelectOutputIn1(SelectOutputIn<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_craneSeize_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureCraneSeize(SelectOutputOut<T> block, TableInput params) {
    // Binding the exit to selectOutputIn1 makes it one of that block's possible answers.
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetCraneSeize(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterSeize_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterSeize(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterSeize(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_resourceSeize_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureResourceSeize(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetResourceSeize(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_withoutResource_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureWithoutResource(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetWithoutResource(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputIn<T> instantiate_selectOutputIn2_xjal() {
    // onEnter lifts the no-preemption flag prepareRemoval put on the seized resource; the choice
    // then routes by resourceType.
    return new SelectOutputIn<T>(this.getEngine(), this, null) {
      public SelectOutputOut choice(T agent) {
        return Retrieve.this.releaseOutput(this, agent);
      }

      public void onEnter(T agent) {
        Retrieve.this.allowPreemption(this, agent);
      }
    };
  }

  private void configureSelectOutputIn2(SelectOutputIn<T> block, TableInput params) {
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
  }

  @MireMexInternalCodegenAPI
  private void resetSelectOutputIn2(SelectOutputIn<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterRelease(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_craneRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureCraneRelease(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetCraneRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_resourceRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureResourceRelease(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetResourceRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SeizeCrane<T> instantiate_seizeCr_xjal() {
    // Anonymous SeizeCrane that seizes the storage's stacker crane system and sends it to the
    // agent's entrance point; safe height is zero for both supported crane types.
    return new SeizeCrane<T>(this.getEngine(), this, null) {
      @Override
      public Crane crane(T agent) {
        return Retrieve.this.seizeCrane(this, agent);
      }

      @Override
      public double destinationX(T agent) {
        return Retrieve.this.seizeCraneX(this, agent);
      }

      @Override
      public double destinationY(T agent) {
        return Retrieve.this.seizeCraneY(this, agent);
      }

      @Override
      public double destinationZ(T agent) {
        return Retrieve.this.seizeCraneZ(this, agent);
      }

      @Override
      public double priority(T agent) {
        return Retrieve.this.seizeCranePriority(this, agent);
      }

      @Override
      public double safeHeight(Agent agent, Crane crane) {
        return Retrieve.this.seizeCraneTime(this, agent, crane);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_safeHeight() {
        return METER;
      }

      @Override
      public void onEnter(T agent) {
        // Looks up the stacker crane of the agent's aisle through getSrmUnit; the result is not
        // kept.
        Retrieve.this.craneSeizeAttach(this, agent);
      }

      @Override
      public void onRemove(T agent) {
        Retrieve.this.onSeizeCraneRemove(this, agent);
      }

      @Override
      public void onSeize(T agent, Crane crane) {
        Retrieve.this.onSeizeSRMHandler(this, agent, crane);
      }
    };
  }

  private void configureSeizeCrane(SeizeCrane<T> block, TableInput params) {
    // XYZ matches the destination overrides, which return the entrance point.
    block.destinationType = SeizeCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetSeizeCrane(SeizeCrane<T> block, TableInput params) {
  }

  protected MoveByCrane<T> instantiate_moveToDestC_xjal() {
    // Anonymous MoveByCrane that carries the agent to the output point stored by
    // prepareSrmDestination and forwards release and unloading events to the SRM callbacks.
    return new MoveByCrane<T>(this.getEngine(), this, null) {
      @Override
      public double destinationX(T agent) {
        return Retrieve.this.moveByCraneX(this, agent);
      }

      @Override
      public double destinationY(T agent) {
        return Retrieve.this.moveByCraneY(this, agent);
      }

      @Override
      public double destinationZ(T agent) {
        return Retrieve.this.moveByCraneZ(this, agent);
      }

      @Override
      public Level destinationLevel(T agent) {
        return Retrieve.this.moveByCraneLevel(this, agent);
      }

      @Override
      public double safeHeight(T agent, Crane crane) {
        return Retrieve.this.moveByCraneTime(this, agent, crane);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_safeHeight() {
        return METER;
      }

      @Override
      public double unloadingTime(T agent) {
        // Unloading time is clamped at zero; see moveByCraneMax.
        return Retrieve.this.moveByCraneMax(this, agent);
      }

      @Override
      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_unloadingTime() {
        return SECOND;
      }

      @Override
      public ReleaseCrane.CraneReleaseMovingPolicy returnToInitialPositionPolicy(Crane crane) {
        return Retrieve.this.moveByCraneReleasePolicy(this, crane);
      }

      @Override
      public void onRemove(T agent) {
        Retrieve.this.onMoveByCraneRemove(this, agent);
      }

      @Override
      public void onRelease(T agent, Crane crane) {
        Retrieve.this.onReleaseSRMHandler(this, agent, crane);
      }

      @Override
      public void onUnloadingStarted(T agent, Crane crane) {
        Retrieve.this.onUnloadingStartSRMHandler(this, agent, crane);
      }

      @Override
      public void onUnloadingFinished(T agent, Crane crane) {
        Retrieve.this.onUnloadingFinishedSRMHandler(this, agent, crane);
      }
    };
  }

  private void configureMoveByCrane(MoveByCrane<T> block, TableInput params) {
    block.destinationType = MoveByCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
    // False because seizeCr already holds the crane.
    block.seizeCrane = false;
    block.releaseCrane = block._releaseCrane_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetMoveByCrane(MoveByCrane<T> block, TableInput params) {
  }

  protected RackRemoveInternal instantiate_rackRemoveInternal_xjal() {
    // Anonymous RackRemoveInternal whose entry and exit callbacks prepare and finish the removal
    // and whose timing comes from AgentState.distance.
    return new RackRemoveInternal(this.getEngine(), this, null) {
      @MireMexInternalAPI
      public boolean shouldResourceMove(Agent agent) {
        // Tugger agents are not moved by the removal block; every other resource is.
        return !TuggerUtils.isTuggerAgent(agent);
      }

      public void onEnter(Agent agent) {
        Retrieve.this.prepareRemoval(this, agent);
      }

      public void onExit(Agent agent) {
        Retrieve.this.finishRemoval(this, agent);
      }

      public Boolean isFreeSpace(Agent agent) {
        // Answered by AgentState.isFreeSpaceTransport.
        return Retrieve.this.isDeepRemoval(this, agent);
      }

      public double delayTime(Agent agent) {
        // The delay is AgentState.distance: the aisle retrieving time, 0 for SRM, or -1 for
        // TAKE_FROM_CELL.
        return Retrieve.this.removalTime(this, agent);
      }

      public double liftSpeed(Agent agent, Agent agent1) {
        return Retrieve.this.loweringTime(this, agent, agent1);
      }
    };
  }

  private void configureRackRemove(RackRemoveInternal block, TableInput params) {
    // Taken from the parameter at creation; later changes come through
    // onChange_retrieveFromDeepPosition_xjal.
    block.ignoreAccessibility = this.retrieveFromDeepPosition;
  }

  @MireMexInternalCodegenAPI
  private void resetRackRemove(RackRemoveInternal block, TableInput params) {
  }

  protected SelectOutput<Agent> instantiate_selectOutput_xjal() {
    // The condition is true for every resource type except RESOURCE_PML, sending those agents to
    // clearPML.
    return new SelectOutput<Agent>(this.getEngine(), this, null) {
      public boolean condition(Agent agent) {
        return Retrieve.this.isNotPmlResource(this, agent);
      }
    };
  }

  private void configureSelectOutput(SelectOutput<Agent> block, TableInput params) {
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
  }

  @MireMexInternalCodegenAPI
  private void resetSelectOutput(SelectOutput<Agent> block, TableInput params) {
  }

  protected RackBayQueue instantiate_rackBayQueue_xjal() {
    // Anonymous RackBayQueue that queues agents by the bay of their cell pointer and checks cell
    // accessibility as each leaves.
    return new RackBayQueue(this.getEngine(), this, null) {
      public BayPointer bay(Agent agent) {
        return Retrieve.this.getBay(this, agent);
      }

      public void onExit(Agent agent, BayPointer bayPointer) {
        Retrieve.this.checkBayAccess(this, agent, bayPointer);
      }

      public void onRemove(Agent agent) {
        Retrieve.this.onBayRemove(this, agent);
      }
    };
  }

  private void configureRackBayQueue(RackBayQueue block, TableInput params) {
    // store is false, matching a queue in front of a removal rather than a put.
    block.store = false;
    block.ignoreAccessibility = this.retrieveFromDeepPosition;
  }

  @MireMexInternalCodegenAPI
  private void resetRackBayQueue(RackBayQueue block, TableInput params) {
  }

  protected Delay<T> instantiate_WA_1_xjal() {
    // Zero-time delay whose onEnter registers the agent; the registration must precede every other
    // block's callbacks.
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.seizeDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onSeizeDelayEnd(this, agent, currentTime);
      }

      public void onRemove(T agent) {
        Retrieve.this.onDelayRemove(this, agent);
      }
    };
  }

  private void configureWA1Delay(Delay<T> block, TableInput params) {
    block.type = block._type_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    // Unlimited capacity, so no agent waits at entry.
    block.maximumCapacity = true;
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetWA1Delay(Delay<T> block, TableInput params) {
  }

  protected MoveByTransporter<T> instantiate_moveToDestTWithoutRelease_xjal() {
    // Anonymous MoveByTransporter reading the same transporter callbacks as moveToDestT but
    // without any release settings; on exit it clears the agent's recorded seized resource.
    return new MoveByTransporter<T>(this.getEngine(), this, null) {
      @Override
      public Path destinationPath(T agent, Agent transporter) {
        return Retrieve.this.transporterPath(this, agent, transporter);
      }

      @Override
      public boolean destinationPathOffsetFromBeginning(T agent, Agent transporter) {
        return Retrieve.this.transporterPathOffsetOrigin(this, agent, transporter);
      }

      @Override
      public double destinationPathOffset(T agent, Agent transporter) {
        return Retrieve.this.transporterPathOffset(this, agent, transporter);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
        return METER;
      }

      @Override
      public Attractor destinationAttractor(T agent, Agent transporter) {
        return Retrieve.this.transporterAttractor(this, agent, transporter);
      }

      @Override
      public Node destinationNode(T agent, Agent transporter) {
        return Retrieve.this.transporterNode(this, agent, transporter);
      }

      @Override
      public ConveyorPath destinationConveyor(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyor(this, agent, transporter);
      }

      @Override
      public boolean destinationConveyorOffsetFromBeginning(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyorOffsetOrigin(this, agent, transporter);
      }

      @Override
      public double destinationConveyorOffset(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyorOffset(this, agent, transporter);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
        return METER;
      }

      @Override
      public PositionOnConveyor destinationPositionOnConveyor(T agent, Agent transporter) {
        return Retrieve.this.transporterPositionOnConveyor(this, agent, transporter);
      }

      @Override
      public ConveyorStation destinationConveyorStation(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyorStation(this, agent, transporter);
      }

      @Override
      public boolean changeOrientation(T agent) {
        return Retrieve.this.isTransporterOrientationChanged(this, agent);
      }

      @Override
      public AgentOrientation orientation(T agent) {
        return Retrieve.this.transporterOrientation(this, agent);
      }

      @Override
      public double destinationX(T agent, Agent transporter) {
        return Retrieve.this.transporterX(this, agent, transporter);
      }

      @Override
      public double destinationY(T agent, Agent transporter) {
        return Retrieve.this.transporterY(this, agent, transporter);
      }

      @Override
      public double destinationZ(T agent, Agent transporter) {
        return Retrieve.this.transporterZ(this, agent, transporter);
      }

      @Override
      public boolean destinationInNetwork(T agent, Agent transporter) {
        return Retrieve.this.isTransporterInNetwork(this, agent, transporter);
      }

      @Override
      public INetwork destinationNetwork(T agent, Agent transporter) {
        return Retrieve.this.transporterNetwork(this, agent, transporter);
      }

      @Override
      public Level destinationLevel(T agent, Agent transporter) {
        return Retrieve.this.transporterLevel(this, agent, transporter);
      }

      @Override
      public void onExit(T agent) {
        Retrieve.this.clearTransporterSeize(this, agent);
      }

      @Override
      public void onRemove(T agent) {
        Retrieve.this.onTransporterRemove(this, agent);
      }
    };
  }

  private void configureMoveToDestT(MoveByTransporter<T> block, TableInput params) {
    // Same destination kind as moveToDestT, read from the parameter at creation.
    block.destinationType = this.destinationTypeTransporter.getMoveByTransporterType();
    block.seizeTransporter = false;
    block.seizeDestinationType = block._seizeDestinationType_DefaultValue_xjal();
    block.customizeTransporterChoice = block._customizeTransporterChoice_DefaultValue_xjal();
    block.dispatchingPolicy = block._dispatchingPolicy_DefaultValue_xjal();
    block.canceledDestinationType = block._canceledDestinationType_DefaultValue_xjal();
    // The transporter stays seized after delivery.
    block.releaseTransporter = false;
    block.releaseDestinationType = block._releaseDestinationType_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetMoveToDestT(MoveByTransporter<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterWithoutRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterWithoutRelease(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterWithoutRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterAlreadySeized_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterAlreadySeized(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterAlreadySeized(SelectOutputOut<T> block, TableInput params) {
  }

  protected Delay<T> instantiate_setTransporter_xjal() {
    // Zero-time delay whose onEnter adopts the transporter that already carries the agent.
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.transferDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onTransporterSeized(this, agent, currentTime);
      }
    };
  }

  private void configureSetTransporter(Delay<T> block, TableInput params) {
    block.type = block._type_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    block.maximumCapacity = true;
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetSetTransporter(Delay<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_resourceAlreadySeized_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureResourceAlreadySeized(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetResourceAlreadySeized(SelectOutputOut<T> block, TableInput params) {
  }

  protected Delay<T> instantiate_setPML_xjal() {
    // Zero-time delay whose onEnter adopts the single moving resource unit found among the agent's
    // units.
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.unloadDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onTransferSeized(this, agent, currentTime);
      }
    };
  }

  private void configureSetPML(Delay<T> block, TableInput params) {
    block.type = block._type_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    block.maximumCapacity = true;
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetSetPML(Delay<T> block, TableInput params) {
  }

  protected Delay<T> instantiate_clearPML_xjal() {
    // Zero-time delay with an empty entry callback on the non-PML branch after moveToDest.
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.craneSeizeDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onUnloadDelayEnd(this, agent, currentTime);
      }
    };
  }
   private static final boolean DEBUG = false;

   /**
    * Default delay settings with unlimited capacity, used for clearPML.
    */
   private void setDelayDefaults(Delay<T> obj, TableInput _data) {
      obj.type = obj._type_DefaultValue_xjal();
      obj.capacity = obj._capacity_DefaultValue_xjal();
      obj.maximumCapacity = true;
      obj.entityLocation = obj._entityLocation_DefaultValue_xjal();
      obj.pushProtocol = obj._pushProtocol_DefaultValue_xjal();
      obj.restoreEntityLocationOnExit = obj._restoreEntityLocationOnExit_DefaultValue_xjal();
      obj.forceStatisticsCollection = obj._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void unusedDelayHook(Delay<T> obj, TableInput _data) {
   }

   protected Delay<T> instantiate_loadingCrane_xjal() {
      // Delay lasting the clamped SRM retrieving time; entry registers the crane's loading state
      // and fires onRetrievalStartSRM, and exit calls the crane's onLoading and
      // onRetrievalFinishedSRM.
      return new Delay<T>(this.getEngine(), this, null) {
         public double delayTime(T who) {
            return Retrieve.this.craneLoadDelayTime(this, who);
         }

         @MireMexInternalCodegenAPI
         public TimeUnits getUnitsForCodeOf_delayTime() {
            return SECOND;
         }

         public void onEnter(T who, double delayTime) {
            Retrieve.this.onCraneSeizeDelayEnd(this, who, delayTime);
         }

         public void onExit(T who) {
            Retrieve.this.onCraneLoadDelayEnd(this, who);
         }
      };
   }

   /**
    * Same settings as setDelayDefaults except that the agent's location is not restored on exit;
    * used for loadingCrane.
    */
   private void setDelayDefaultsNoRestore(Delay<T> obj, TableInput _data) {
      obj.type = obj._type_DefaultValue_xjal();
      obj.capacity = obj._capacity_DefaultValue_xjal();
      obj.maximumCapacity = true;
      obj.entityLocation = obj._entityLocation_DefaultValue_xjal();
      obj.pushProtocol = obj._pushProtocol_DefaultValue_xjal();
      obj.restoreEntityLocationOnExit = false;
      obj.forceStatisticsCollection = obj._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void unusedDelayHook2(Delay<T> obj, TableInput _data) {
   }

   /**
    * Adapters between the release block's callbacks and this block's public override points; the
    * release block itself is not passed on.
    */
   private boolean shouldGoHomeAfterRelease(Release<T> release, T agent, Agent resource) {
      return this.afterReleaseGoHome(agent, resource);
   }

   private WrapUpPolicy wrapUpPolicyOfRelease(Release<T> release, T agent, Agent resource) {
      return this.wrapUpTaskPolicyType(agent, resource);
   }

   private double wrapUpPriorityOfRelease(Release<T> release, T agent, Agent resource) {
      return this.wrapUpTaskPriority(agent, resource);
   }

   private ResourcePreemptionPolicy wrapUpPreemptionOfRelease(Release<T> release, T agent, Agent resource) {
      return this.wrapUpTaskPreemptionPolicy(agent, resource);
   }

   private void handleReleaseResource(Release<T> release, T agent, Agent resource) {
      this.onReleaseResource(agent, resource);
   }

   /**
    * Clears the seized resource and restores the speed that onSeizeResourceHandler or
    * onTransferSeized saved in AgentState.travelTime, so it needs the agent's state still present.
    */
   private void resetSeizedOnRelease(Release<T> release, T agent) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      agent.setSpeed(this.infoOf(agent).travelTime);
   }

   /**
    * Drops the state first, so infoOf reports an error for this agent afterwards; then the speed
    * saved in the item extension is restored in metres per second and the user onExit runs.
    */
   private void onPlainTransferExit(PlainTransfer<T> plainTransfer, T agent) {
      this.agentStates.remove(agent);
      agent.setSpeed(RackItemExtension.ext(agent).getSavedSpeed(), MPS);
      this.onExit(agent);
   }

   /**
    * These readers return the Destination built once at registration, so destination callbacks
    * that change later do not affect agents already inside.
    */
   private INode moveToNode(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.node;
   }

   private Attractor moveToAttractor(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.attractor;
   }

   private ResourcePool moveToPool(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.resourcePool;
   }

   private Agent moveToAgent(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.agent;
   }

   /**
    * point is null unless the destination was built from a Point, so these are only valid for
    * DEST_XYZ and DEST_NODE_XYZ.
    */
   private double moveToX(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.point.x;
   }

   private double moveToY(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.point.y;
   }

   private double moveToZ(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.point.z;
   }

   /**
    * Rotation value taken from AgentState.waitTime.
    */
   private double moveToAux(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).waitTime;
   }

   /**
    * Always true, so MoveTo always uses the speed from moveToDelay.
    */
   private boolean isMoveToAllowed(MoveTo<T> moveTo, T agent) {
      return true;
   }

   private double moveToDelay(MoveTo<T> moveTo, T agent) {
      return this.getItemSpeed(agent);
   }

   /**
    * Attaches the agent to its seized unit and puts it on the unit's network; with no seized
    * resource, as on the RESOURCE_NONE route, it does nothing.
    */
   private void attachToSeizedResource(MoveTo<T> moveTo, T who) {
      Agent resource = who.ext(RackItemExtension.class).getSeizedResource();
      if (resource != null) {
         resource.ext(ResourceUnitExtension.class).setAttached(who);
         who.setNetwork(resource.getNetwork());
      }
   }

   /**
    * Forwards removal from moveToDest to the user onRemove.
    */
   private void onMoveToRemove(MoveTo<T> moveTo, T who) {
      this.onRemove(who);
   }

   /**
    * Fleet stored by registerRetrieval for RESOURCE_TRANSPORTER.
    */
   private TransporterFleet seizeFleet(SeizeTransporter<T> seizeTransporter, T agent) {
      return this.infoOf(agent).fleet;
   }

   /**
    * Transporters, pool units and cranes are all sent to the entrance point computed by locate.
    */
   private double seizeTransporterX(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).entrance.x;
   }

   private double seizeTransporterY(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).entrance.y;
   }

   private double seizeTransporterZ(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).entrance.z;
   }

   /**
    * The transporter's destination level is the level of the agent's storage.
    */
   private Level seizeTransporterLevel(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).cellPointer.getStorage().getLevel();
   }

   private double seizeTransporterPriority(SeizeTransporter<T> seizeTransporter, T agent) {
      return this.priority(agent);
   }

   private SeizeTransporter.TransporterTaskPreemptionPolicy seizeTransporterPreemption(SeizeTransporter<T> seizeTransporter, T agent) {
      return this.transporterTaskPreemptionPolicy(agent);
   }

   private boolean transporterChoice(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
      return this.transporterChoiceCondition(agent, transporter, fleet);
   }

   private boolean transporterComparisonOf(SeizeTransporter<T> seizeTransporter, Agent agent, Agent agent2, T agent3) {
      return this.transporterComparison(agent, agent2, agent3);
   }

   private double transporterRatingOf(SeizeTransporter<T> seizeTransporter, Agent agent, T agent2) {
      return this.transporterRating(agent, agent2);
   }

   private SeizeTransporter.TransporterTaskPreemptionPolicy seizeAtDowntimePreemption(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2, Downtime downtime) {
      return this.TransporterSeizeAtDowntimePolicy(agent, agent2, downtime);
   }

   private Enter seizeTerminatedEnter(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      return this.TransporterSeizeTerminatedTasksEnter(agent, agent2);
   }

   /**
    * Flags are set before the user callback, so the callback sees the agent as on a transporter
    * with the transporter recorded.
    */
   private void onSeizeTransporterHandler(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      MaterialItemExtension.ext(agent).setOnTransporter(true);
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      this.onSeizeTransporter(agent, agent2);
   }

   /**
    * The user callback runs before the on-transporter flag is cleared.
    */
   private void onTaskTerminatedTransporter(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      this.TransporterOnTaskTerminated(agent, agent2);
      MaterialItemExtension.ext(agent).setOnTransporter(false);
   }

   /**
    * The user callback runs before the on-transporter flag is cleared.
    */
   private void onSeizeTransporterRemove(SeizeTransporter<T> seizeTransporter, T agent) {
      this.onRemove(agent);
      MaterialItemExtension.ext(agent).setOnTransporter(false);
   }

   /**
    * Runs as the agent leaves seizeTrans for rackBayQueue: the level system refreshes its record
    * of the seized transporter, and for path-guided fleets the reservation is dropped. It expects
    * a seized resource to be recorded.
    */
   private void releaseSeizedTransporter(SeizeTransporter<T> seizeTransporter, T agent) {
      Agent transporter = agent.ext(RackItemExtension.class).getSeizedResource();
      Level level = transporter.getLevel();
      this.getSettings().getLevelSystem(level).updateTransporters(TransporterExtension.ext(transporter));
      if (this.infoOf(agent).isPathGuided()) {
         TransporterExtension.ext(transporter).setReserved(false);
      }
   }

   /**
    * A suspended task no longer counts as carrying the agent; the resume handler below restores
    * both records.
    */
   private void onTaskSuspendedTransporterHandler(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      MaterialItemExtension.ext(agent).setOnTransporter(false);
      this.onTaskSuspendedTransporter(agent, agent2);
   }

   private void onTaskResumedTransporterHandler(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      MaterialItemExtension.ext(agent).setOnTransporter(true);
      this.onTaskResumedTransporter(agent, agent2);
   }

   /**
    * Forwarders from moveToDestT to the public transporter callbacks; offsets are requested in
    * METER to match the block's declared unit.
    */
   private Path moveByPath(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPathTransporter(agent, agent2);
   }

   private boolean moveByPathOffsetFromBeginning(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPathOffsetFromBeginningTransporter(agent, agent2);
   }

   private double moveByPathOffset(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPathOffsetTransporter(agent, agent2, METER);
   }

   private Attractor moveByAttractor(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationAttractorTransporter(agent, agent2);
   }

   private Node moveByNode(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationNodeTransporter(agent, agent2);
   }

   private ConveyorPath moveByConveyor(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorTransporter(agent, agent2);
   }

   private boolean moveByConveyorOffsetFromBeginning(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorOffsetFromBeginningTransporter(agent, agent2);
   }

   private double moveByConveyorOffset(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorOffsetTransporter(agent, agent2, METER);
   }

   private PositionOnConveyor moveByPositionOnConveyor(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPositionOnConveyorTransporter(agent, agent2);
   }

   private ConveyorStation moveByConveyorStation(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorStationTransporter(agent, agent2);
   }

   private boolean moveByChangeOrientation(MoveByTransporter<T> moveByTransporter, T agent) {
      return this.changeOrientation(agent);
   }

   private AgentOrientation moveByOrientation(MoveByTransporter<T> moveByTransporter, T agent) {
      return this.orientation(agent);
   }

   private double moveByX(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationXTransporter(agent, agent2);
   }

   private double moveByY(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationYTransporter(agent, agent2);
   }

   private double moveByZ(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationZTransporter(agent, agent2);
   }

   private boolean moveByInNetwork(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationInNetworkTransporter(agent, agent2);
   }

   private INetwork moveByNetwork(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationNetworkTransporter(agent, agent2);
   }

   private Level moveByLevel(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationLevelTransporter(agent, agent2);
   }

   /**
    * Requested in seconds to match moveToDestT's declared unloading time unit.
    */
   private double moveByUnloadingTime(MoveByTransporter<T> moveByTransporter, T agent) {
      return this.transporterUnloadingTime(agent, SECOND);
   }

   /**
    * Forwarders from moveToDestT's release getters to the public transporter release callbacks.
    */
   private ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseMovingPolicy(agent);
   }

   private Path releaseDestinationPath2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPath(agent);
   }

   private boolean releaseDestinationPathOffsetFromBeginning2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPathOffsetFromBeginning(agent);
   }

   private double releaseDestinationPathOffset2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPathOffset(agent, METER);
   }

   private Attractor releaseDestinationAttractor2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationAttractor(agent);
   }

   private Node releaseDestinationNode2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationNode(agent);
   }

   private ConveyorPath releaseDestinationConveyor2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyor(agent);
   }

   private boolean releaseDestinationConveyorOffsetFromBeginning2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyorOffsetFromBeginning(agent);
   }

   private double releaseDestinationConveyorOffset2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyorOffset(agent, METER);
   }

   private PositionOnConveyor releaseDestinationPositionOnConveyor2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPositionOnConveyor(agent);
   }

   private ConveyorStation releaseDestinationConveyorStation2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyorStation(agent);
   }

   private double releaseDestinationX2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationX(agent);
   }

   private double releaseDestinationY2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationY(agent);
   }

   private double releaseDestinationZ2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationZ(agent);
   }

   private boolean releaseDestinationInNetwork2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationInNetwork(agent);
   }

   private INetwork releaseDestinationNetwork2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationNetwork(agent);
   }

   private Level releaseDestinationLevel2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationLevel(agent);
   }

   private ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseReturnPolicy(agent);
   }

   private void onMoveByRemove(MoveByTransporter<T> moveByTransporter, T agent) {
      this.onRemove(agent);
   }

   /**
    * The seized resource is cleared before the user callback runs.
    */
   private void onReleaseTransporterHandler(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      this.onReleaseTransporter(agent, agent2);
   }

   private void onUnloadingStartHandler(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      this.onUnloadingStart(agent, agent2);
   }

   private void onUnloadingFinishedHandler(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      this.onUnloadingFinished(agent, agent2);
   }

   /**
    * One set containing one pool: the pool stored by registerRetrieval.
    */
   private ResourcePool[][] seizePools(Seize<T> seize, T agent) {
      return new ResourcePool[][]{{this.infoOf(agent).resourcePool}};
   }

   /**
    * Always true, so seized units are sent to the agent's entrance point.
    */
   private boolean seizeAlwaysAllowed(Seize<T> seize, T agent, Agent resource) {
      return true;
   }

   private double seizeX(Seize<T> seize, T agent, Agent resource) {
      return this.infoOf(agent).entrance.x;
   }

   private double seizeY(Seize<T> seize, T agent, Agent resource) {
      return this.infoOf(agent).entrance.y;
   }

   private double seizeZ(Seize<T> seize, T agent, Agent resource) {
      return this.infoOf(agent).entrance.z;
   }

   private double seizePriority(Seize<T> seize, T agent) {
      return this.priority(agent);
   }

   private boolean seizeMayPreempt(Seize<T> seize, T agent) {
      return this.taskMayPreemptOtherTasks(agent);
   }

   private TaskPreemptionPolicy seizePreemptionPolicy(Seize<T> seize, T agent) {
      return this.resourceTaskPreemptionPolicy(agent);
   }

   private boolean seizeChoiceCondition(Seize<T> seize, T agent, Agent resource, ResourcePool pool) {
      return this.resourceChoiceCondition(agent, resource, pool);
   }

   private ResourceSelectionMode seizeSelectionMode(Seize<T> seize, T agent, ResourcePool pool) {
      return this.resourceSelectionMode(agent, pool);
   }

   private double seizeRating(Seize<T> seize, Agent resource, T agent) {
      return this.resourceRating(resource, agent);
   }

   private boolean seizeComparison(Seize<T> seize, Agent resource1, Agent resource2, T agent) {
      return this.resourceComparison(resource1, resource2, agent);
   }

   /**
    * Canceled units go to this block's release.
    */
   private Release seizeRelease(Seize<T> seize, T agent, Agent resource) {
      return this.release;
   }

   /**
    * Saves the agent's own speed in travelTime before adopting the unit's. For example, an agent
    * at 1.0 seizing a unit at 2.5 ends with travelTime 1.0 and speed 2.5, and resetSeizedOnRelease
    * later sets 1.0 back.
    */
   private void onSeizeResourceHandler(Seize<T> seize, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      this.onSeizeResource(agent, agent2);
      this.infoOf(agent).travelTime = agent.getSpeed();
      agent.setSpeed(agent2.getSpeed());
   }

   private void onResourceArrivedHandler(Seize<T> seize, T agent, Agent agent2) {
      this.onResourceArrived(agent, agent2);
   }

   private void onSeizeRemove(Seize<T> seize, T agent) {
      this.onRemove(agent);
   }

   /**
    * The seized record is cleared on suspension and set again on resume, so removal and speed code
    * see no resource while suspended.
    */
   private void onTaskSuspendedResourceHandler(Seize<T> seize, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      this.onTaskSuspendedResource(agent, agent2);
   }

   private void onTaskResumedResourceHandler(Seize<T> seize, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      this.onTaskResumedResource(agent, agent2);
   }

   /**
    * The crane seized is the storage's stacker crane system, not a single crane.
    */
   private Crane seizeCrane(SeizeCrane<T> seizeCrane, T agent) {
      return this.getStackerCraneSystem(agent);
   }

   private double seizeCraneX(SeizeCrane<T> seizeCrane, T agent) {
      return this.infoOf(agent).entrance.x;
   }

   private double seizeCraneY(SeizeCrane<T> seizeCrane, T agent) {
      return this.infoOf(agent).entrance.y;
   }

   private double seizeCraneZ(SeizeCrane<T> seizeCrane, T agent) {
      return this.infoOf(agent).entrance.z;
   }

   private double seizeCranePriority(SeizeCrane<T> seizeCrane, T agent) {
      return this.priority(agent);
   }

   /**
    * Safe height is 0 for both stacker crane types; any other type is reported through
    * checkCraneType.
    */
   private double seizeCraneTime(SeizeCrane<T> seizeCrane, Agent agent, Crane crane) {
      return this.checkCraneType(crane);
   }

   /**
    * Looks up the aisle crane; the result is not kept.
    */
   private void craneSeizeAttach(SeizeCrane<T> seizeCrane, T agent) {
      this.getSrmUnit(agent);
   }

   private void onSeizeCraneRemove(SeizeCrane<T> seizeCrane, T agent) {
      this.onRemove(agent);
   }

   /**
    * Records the crane of the agent's aisle as its SRM unit and passes the cell pointer's unit
    * index as loadState; with no cell pointer or no crane it returns without any callback.
    */
   private void onSeizeSRMHandler(SeizeCrane<T> seizeCrane, T agent, Crane crane) {
      CellPointer cp = this.infoOf(agent).cellPointer;
      StorageResourceManagementUnit unit = this.getStackerCraneOf(cp);
      if (cp == null || unit == null) {
         return;
      }

      RackItemExtension.ext(agent).setSeizedSRMUnit(unit);
      this.onSeizeSRM(agent, unit, cp.getUnit());
   }

   /**
    * The destination point is the output station point set by prepareSrmDestination.
    */
   private double moveByCraneX(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).destination.point.getX();
   }

   private double moveByCraneY(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).destination.point.getY();
   }

   private double moveByCraneZ(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).destination.point.getZ();
   }

   /**
    * Moves on the level of the agent's storage.
    */
   private Level moveByCraneLevel(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).cellPointer.getStorage().getLevel();
   }

   private double moveByCraneTime(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      return this.checkCraneType(crane);
   }

   /**
    * Clamps the unloading time at zero; for example, a loadUnloadDefinedBy other than
    * RACK_LOAD_UNLOAD_TYPE_TIME gives negative infinity and this returns 0.
    */
   private double moveByCraneMax(MoveByCrane<T> moveByCrane, T agent) {
      return Math.max(0.0, this.getUnloadingTime(agent));
   }

   private ReleaseCrane.CraneReleaseMovingPolicy moveByCraneReleasePolicy(MoveByCrane<T> moveByCrane, Crane crane) {
      // The crane passed in is cast to StorageResourceManagementUnit before asking
      // releaseMovingPolicySRM.
      return this.toCraneReleasePolicy(this.releaseMovingPolicySRM((StorageResourceManagementUnit)crane));
   }

   private void onMoveByCraneRemove(MoveByCrane<T> moveByCrane, T agent) {
      this.onRemove(agent);
   }

   /**
    * A crane of another type is reported; a null crane passes through the cast as null.
    */
   private void onReleaseSRMHandler(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      if (crane != null && !(crane instanceof StorageResourceManagementUnit)) {
         this.error("Internal error: unsupported crane type");
      } else {
         StorageResourceManagementUnit unit = (StorageResourceManagementUnit)crane;
         RackItemExtension.ext(agent).setSeizedSRMUnit(unit);
         this.onReleaseSRM(agent, unit);
      }
   }

   private void onUnloadingStartSRMHandler(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      if (crane != null && !(crane instanceof StorageResourceManagementUnit)) {
         this.error("Internal error: illegal type of the rerieval unit");
      } else {
         this.onUnloadingStartSRM(agent, (StorageResourceManagementUnit)crane);
      }
   }

   private void onUnloadingFinishedSRMHandler(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      if (crane != null && !(crane instanceof StorageResourceManagementUnit)) {
         this.error("Internal error: illegal type of the rerieval unit");
      } else {
         this.onUnloadingFinishedSRM(agent, (StorageResourceManagementUnit)crane);
      }
   }

	/**
	 * Runs as the agent enters rackRemoveInternal and prepares the seized resource, the retrieving
	 * time and the aisle callback before the removal delay starts.
	 */
	private void prepareRemoval(RackRemoveInternal removeModule, Agent agent) {
		AgentState info = infoOf(agent);
		CellPointer cellPointer = info.cellPointer;
		Agent resource = RackItemExtension.ext(agent).getSeizedResource();
		if (resource != null) {
			// Marks the resource as not preemptible for the removal; allowPreemption clears the
			// mark when the agent reaches selectOutputIn2.
			resource.ext(ResourceUnitExtension.class).setCannotBePreempted(true);
		}
		// Free-space resources other than tuggers are placed at the slot entrance adjusted for
		// their length; any other seized resource is placed at the entrance point from locate.
		if (resource != null && info.isFreeSpaceTransport()) {
			if (!TuggerUtils.isTuggerAgent(resource))
				resource.setPosition(controllerOf(cellPointer.getStorage()).getLengthAdjustedSlotEntrance(cellPointer.getUnit(), cellPointer.getBay(), resource));
		} else if (resource != null) {
			resource.setPosition(info.entrance);
		}
		// Computed here, so the removal delay reflects takeAgentFrom and the current retrieving
		// callbacks.
		info.computeDistance((T) agent);

		if (takeAgentFrom == TakeAgentFrom.TAKE_FROM_AISLE) {
			StorageCell cell = info.cellPointer.getStorage().getCell(info.cellPointer.getUnit(), info.cellPointer.getBay(), info.cellPointer.getLevel(), info.cellPointer.getDepth());
			onRetrievalStart((T) agent, resource, info.distance, cell);
		}

		// Saves the resource's automatic horizontal rotation and turns it off for the removal;
		// finishRemoval puts the saved value back.
		if (resource != null) {
			info.autoselected = resource.isAutomaticHorizontalRotation();
			resource.setAutomaticHorizontalRotation(false);
		}
	}

	/**
	 * Runs as the agent leaves rackRemoveInternal and undoes prepareRemoval's changes, returning
	 * the resource to the level system and the agent to its entrance point.
	 */
	private void finishRemoval(RackRemoveInternal removeModule, Agent agent) {
		AgentState info = infoOf(agent);
		CellPointer cellPointer = info.cellPointer;
		Agent resource = agent.ext(RackItemExtension.class).getSeizedResource();
		// The bay is free again for the next agent waiting in the bay queue, as Store's put
		// tells it when it leaves.
		controllerOf(cellPointer.getStorage()).notifyBayExit(cellPointer.slot().bay());

		// A fleet is set only for RESOURCE_TRANSPORTER, so only a transporter is added back to the
		// level system, after onTransporterSeized took it out.
		if (infoOf(agent).fleet != null) {
			Level level = cellPointer.getStorage().getLevel();
			getSettings().getLevelSystem(level).addAgent(resource);
		}

		// Only a non-SRM TAKE_FROM_CELL removal keeps distance at -1; every other removal snaps
		// the agent to its entrance point.
		if (infoOf(agent).distance != -1) {
			agent.setPosition(originalPosition(agent));
		}

		if (takeAgentFrom == TakeAgentFrom.TAKE_FROM_AISLE) {
			onRetrievalFinished((T) agent);
		}

		if (resource != null) {
			resource.setAutomaticHorizontalRotation(info.autoselected);
		}

		// The agent no longer counts as stored once removal finishes.
		MaterialItemExtension.ext(agent).setInStorage(false);
		if (resource != null) {
			// Only a multi-load transporter is told about the finished loading; a tugger also
			// moves its agents to their cargo positions, and a free-space motion is reset.
			TransporterExtension resExt = TransporterExtension.tryExt(resource);
			if (resExt != null && resExt.isMultiLoad()) {
				resExt.onLoadingFinished(agent);
				if (TuggerUtils.isTugger(resExt)) {
					resExt.tugger().updateAgentsPositionToCargoPos();
				}
				TransporterMovementController motion = MovingEntityDelegate.getDelegate(resource).getMotion();
				if (motion instanceof FreeSpaceMovementData) {
					((FreeSpaceMovementData) motion).reset();
				}
			}
		}
	}

	/**
	 * The removal block's free-space question is answered by the agent's state.
	 */
	private Boolean isDeepRemoval(RackRemoveInternal removeModule, Agent agent) {
		return infoOf(agent).isFreeSpaceTransport();
	}

	private double removalTime(RackRemoveInternal removeModule, Agent agent) {
		return infoOf(agent).distance;
	}

	/**
	 * Requests the lowering speed in metres per second.
	 */
	private double loweringTime(RackRemoveInternal removeModule, Agent p, Agent p1) {
		return loweringSpeed(p, p1, SpeedUnits.MPS);
	}

	/**
	 * Depends only on the block parameter, not on the agent.
	 */
	private boolean isNotPmlResource(SelectOutput<Agent> selectoutput, Agent p) {
		return resourceType != RESOURCE_PML;
	}

	private SelectOutputOut seizeOutput(SelectOutputIn<T> selectoutputin, T p) {
		return this.seizeOutputOf(p);
	}

	private SelectOutputOut releaseOutput(SelectOutputIn<T> selectoutputin, T p) {
		return this.releaseOutputOf(p);
	}

	/**
	 * Clears the no-preemption mark set in prepareRemoval; with no seized resource it does
	 * nothing.
	 */
	private void allowPreemption(SelectOutputIn<T> selectoutputin, T p) {
		Agent resource = RackItemExtension.ext(p).getSeizedResource();
		if (resource != null) {
			resource.ext(ResourceUnitExtension.class).setCannotBePreempted(false);
		}
	}

	/**
	 * The bay of the agent's cell, used as the queue key.
	 */
	private BayPointer getBay(RackBayQueue bayQueue, Agent p) {
		return infoOf(p).cellPointer.slot().bay();
	}

	/**
	 * Unless deep retrieval is on, the storage controller must report the current cell as
	 * removable; otherwise the cell is highlighted and CELL_IS_NOT_ACCESSIBLE_REMOVE is reported.
	 */
	private void checkBayAccess(RackBayQueue bayQueue, Agent p, BayPointer po) {
		final RackItemExtension ext = RackItemExtension.ext(p);
		StorageController controller = controllerOf(ext.getStorage());
		boolean canAccess = retrieveFromDeepPosition || controller.isCellAccessibleRemove(ext.getCurrentCell());
		if (!canAccess) {
			CellPointer cellPointer = ext.getCurrentCell();
			RackModuleHelper.highlightCell(cellPointer);
			error(MaterialHandlingMessages.ErrorMessage.CELL_IS_NOT_ACCESSIBLE_REMOVE.getFormattedText(cellPointer, p));
		}
	}

	private void onBayRemove(RackBayQueue bayQueue, Agent p) {
		onRemove((T) p);
	}

	/**
	 * WA_1 takes zero time; it exists for its entry callback.
	 */
	private double seizeDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	/**
	 * Registration runs before the user onEnter, so the callback can rely on the agent's state;
	 * the cell passed is looked up from the cell pointer's unit, bay, level and depth.
	 */
	private void onSeizeDelayEnd(Delay<T> delay, T p, double delayTime) {
		registerRetrieval(p);
		AgentState info = infoOf(p);
		onEnter(p, info.cellPointer.getStorage().getCell(info.cellPointer.getUnit(), info.cellPointer.getBay(), info.cellPointer.getLevel(), info.cellPointer.getDepth()));
	}

	private void onDelayRemove(Delay<T> delay, T p) {
		onRemove(p);
	}

	private Path transporterPath(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPathTransporter(p, p1);
	}

	private boolean transporterPathOffsetOrigin(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPathOffsetFromBeginningTransporter(p, p1);
	}

	private double transporterPathOffset(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPathOffsetTransporter(p, p1, METER);
	}

	private Attractor transporterAttractor(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationAttractorTransporter(p, p1);
	}

	private Node transporterNode(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationNodeTransporter(p, p1);
	}

	private ConveyorPath transporterConveyor(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorTransporter(p, p1);
	}

	private boolean transporterConveyorOffsetOrigin(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorOffsetFromBeginningTransporter(p, p1);
	}

	private double transporterConveyorOffset(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorOffsetTransporter(p, p1, METER);
	}

	private PositionOnConveyor transporterPositionOnConveyor(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPositionOnConveyorTransporter(p, p1);
	}

	private ConveyorStation transporterConveyorStation(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorStationTransporter(p, p1);
	}

	private boolean isTransporterOrientationChanged(MoveByTransporter<T> movebytransporter, T p) {
		return changeOrientation(p);
	}

	private AgentOrientation transporterOrientation(MoveByTransporter<T> movebytransporter, T p) {
		return orientation(p);
	}

	private double transporterX(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationXTransporter(p, p1);
	}

	private double transporterY(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationYTransporter(p, p1);
	}

	private double transporterZ(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationZTransporter(p, p1);
	}

	private boolean isTransporterInNetwork(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationInNetworkTransporter(p, p1);
	}

	private INetwork transporterNetwork(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationNetworkTransporter(p, p1);
	}

	private Level transporterLevel(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationLevelTransporter(p, p1);
	}

	/**
	 * Clears the seized resource as the agent leaves moveToDestTWithoutRelease.
	 */
	private void clearTransporterSeize(MoveByTransporter<T> movebytransporter, T p) {
		RackItemExtension.ext(p).setSeizedResource(null);
	}

	private void onTransporterRemove(MoveByTransporter<T> movebytransporter, T p) {
		onRemove(p);
	}

	private double transferDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	/**
	 * Adopts the transporter already carrying the agent, takes it out of its level system
	 * (finishRemoval adds it back) and, for path-guided fleets, marks it as not free.
	 */
	private void onTransporterSeized(Delay<T> delay, T p, double delayTime) {
		Agent vehicle = MaterialHandlingUtils.getTransporterOfItem(p);

		RackItemExtension.ext(p).setSeizedResource(vehicle);
		Level level = vehicle.getLevel();

		getSettings().getLevelSystem(level).removeAgent(vehicle);

		if (infoOf(p).isPathGuided()) {
			TransporterExtension.ext(vehicle).setFree(false);
		}
	}

	private double unloadDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	/**
	 * Adopts the single moving unit that findMovingResourceUnit returns and, like
	 * onSeizeResourceHandler, saves the agent's speed before taking the unit's.
	 */
	private void onTransferSeized(Delay<T> delay, T p, double delayTime) {
		Agent movingResourceUnit = findMovingResourceUnit(p);
		RackItemExtension.ext(p).setSeizedResource(movingResourceUnit);

		infoOf(p).travelTime = p.getSpeed();
		p.setSpeed(movingResourceUnit.getSpeed());
	}

	private double craneSeizeDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	private void onUnloadDelayEnd(Delay<T> delay, T p, double delayTime) {}

	/**
	 * Clamps the retrieving time at zero; negative infinity from a non-time load definition gives
	 * 0.
	 */
	private double craneLoadDelayTime(Delay<T> delay, T p) {
		return Math.max(0, getRetrievingTime(p));
	}

	/**
	 * Registers the crane's loading state with the controller of the storage's crane system, then
	 * reports the start with this delay's duration in seconds.
	 */
	private void onCraneSeizeDelayEnd(Delay<T> delay, T p, double delayTime) {
		Crane crane = CraneItemExtension.getExt(p).getCrane();

		ICraneController controller = getSettings().getController(getStackerCraneSystem(p));
		controller.registerLoadingState(crane);

		CellPointer cellPointer = infoOf(p).cellPointer;
		StorageCell cellArrived = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(),
				cellPointer.getDepth());

		onRetrievalStartSRM(p, (StorageResourceManagementUnit) crane, delay.delayTime(p, SECOND), cellArrived);
	}

	/**
	 * Tells the crane the agent is loaded before the user's finished callback runs.
	 */
	private void onCraneLoadDelayEnd(Delay<T> delay, T p) {
		Crane crane = CraneItemExtension.getExt(p).getCrane();
		crane.onLoading(p);
		onRetrievalFinishedSRM(p);
	}

	/**
	 * Builds a fresh state for each arriving agent: pool or fleet checked by resource type,
	 * storage and current cell read from the item extension, then locate computes entrance and
	 * destination. An existing entry for the same agent is replaced.
	 */
	private void registerRetrieval(T agent) {
		AgentState info = new AgentState(agent);
		if (resourceType == RackResourceType.RESOURCE_PML) {
			info.resourcePool = resourcePool(agent);
			if (info.resourcePool == null) {
				error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("resourcePool"));
			}
		}
		if (resourceType == RackResourceType.RESOURCE_TRANSPORTER) {
			info.fleet = fleet(agent);
			if (info.fleet == null) {
				error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("fleet"));
			}
		}
		info.storage = RackItemExtension.ext(agent).getStorage();
		if (info.storage == null) {
			error(MaterialHandlingMessages.ErrorMessage.FAILED_TO_REMOVE_AGENT_NOT_IN_STORAGE.getFormattedText(agent));
		}
		info.cellPointer = RackItemExtension.ext(agent).getCurrentCell();
		info.locate(agent);
		agentStates.put(agent, info);
	}

	/**
	 * Every state reader goes through here; an agent with no entry is reported as an internal
	 * error.
	 */
	private Retrieve<T>.AgentState infoOf(Agent agent) {
		AgentState ret = agentStates.get(agent);
		if (ret == null)
			error("Internal error: no info about agent %s", agent);
		return ret;
	}

	/**
	 * Controllers are kept per storage by the settings object.
	 */
	private StorageController controllerOf(Storage storageStore) {
		return getSettings().storageController(storageStore);
	}

	/**
	 * Counts agents between registration in WA_1 and entry into plainTransfer.
	 */
	public int size() {
		return agentStates.size();
	}

	/**
	 * RESOURCE_PML to resourceSeize, RESOURCE_TRANSPORTER to transporterSeize, RESOURCE_SRM to
	 * craneSeize, anything else to withoutResource.
	 */
	private SelectOutputOut seizeOutputOf(Agent agent) {
		switch (resourceType) {
		case RESOURCE_PML:
			return resourceSeize;
		case RESOURCE_TRANSPORTER:
			return transporterSeize;
		case RESOURCE_SRM:
			return craneSeize;
		default:
			return withoutResource;
		}
	}

	/**
	 * RESOURCE_PML and RESOURCE_NONE share resourceRelease, which leads to moveToDest and then
	 * selectOutput.
	 */
	private SelectOutputOut releaseOutputOf(Agent agent) {
		switch (resourceType) {
		case RESOURCE_TRANSPORTER:
			return transporterRelease;
		case RESOURCE_SRM:
			return craneRelease;
		default:
			return resourceRelease;
		}
	}

	/**
	 * Asks the user retrievingTime in seconds for the agent's cell, passing the seized resource,
	 * and reports a negative result.
	 */
	private double retrievingDuration(Agent p) {
		AgentState info = infoOf(p);
		StorageSystem storageSystem = (StorageSystem) info.cellPointer.getStorage().getStorageSystem();
		Storage storage = info.cellPointer.getStorage();
		Agent resource = RackItemExtension.ext(p).getSeizedResource();
		StorageCell cell = storage.getCell(info.cellPointer.getUnit(), info.cellPointer.getBay(), info.cellPointer.getLevel(), info.cellPointer.getDepth());
		double delayTime = retrievingTime(p, storage, storageSystem, cell, resource, TimeUnits.SECOND);

		if (delayTime < 0) {
			error(MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText("delayTime", delayTime));
		}
		return delayTime;
	}

	/**
	 * The entrance point computed by locate, or the position where a PML agent was suspended.
	 */
	private Position originalPosition(Agent agent) {
		return infoOf(agent).entrance;
	}

	@Override
	public Agent remove(Agent agent) {
		if (seizeTrans.remove(agent) == null && seizeCr.remove(agent) == null && seize.remove(agent) == null
				&& rackBayQueue.remove(agent) == null && WA_1.remove(agent) == null) {
			// A moving agent loses its item extension and state, and its seized units are
			// released.
			if (moveToDest.remove(agent) != null) {
				AgentState info = infoOf(agent);
				if (info != null) {
					agent.removeExt_xjal(agent.tryExt(RackItemExtension.class));
					agentStates.values().remove(info);
				}
				release.releaseUnitsOf((T) agent);
				return agent;
			}
			// An agent in the middle of removal is left in place and null is returned.
			if (RackItemExtension.ext(agent).isInsideRemoveInternal()) {
				MHLLogger.warning(Store.class, MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_RETRIEVAL_NOT_FINISHED.getFormattedText(), new Object[] { agent });
				return null;
			}
			// A tracked agent found in none of the blocks above is refused with a warning.
			if (agentStates.containsKey(agent)) {
				MHLLogger.warning(RackStore.class, MaterialHandlingMessages.ErrorMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getFormattedText(), new Object[] { agent });
				return null;
			}
			if (moveToDestT.remove(agent) != null) {
				return agent;
			}
			return null;
		}
		// For the seize, queue and entry blocks, the seized resource is cleared and the state
		// dropped.
		RackItemExtension rie = agent.tryExt(RackItemExtension.class);
		if (rie != null) {
			rie.setSeizedResource(null);
		}
		agentStates.remove(agent);
		return agent;
	}

	@MireMexInternalAPI
	@Override
	public Agent suspend(Agent agent) {
		// The bay queue is tried first for every resource type; after that only the blocks of the
		// current resource type are tried.
		Agent ret = rackBayQueue.suspend(agent);
		if (ret != null)
			return ret;

		Agent ag;
		switch (resourceType) {
		case RESOURCE_NONE:
			error(MaterialHandlingMessages.ErrorMessage.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.getFormattedText(agent));
			break;
		case RESOURCE_PML:
			if ((ag = seize.suspend(agent)) != null)
				return ag;
			if ((ag = moveToDest.suspend(agent)) != null) {
				// Records where the agent stopped as its entrance, so seizeX and the other
				// entrance readers use that point afterwards.
				infoOf(agent).entrance = agent.getPosition();
				return ag;
			}
			MHLLogger.warning(RackStore.class, "Can't suspend agent PML=%s", new Object[] { agent });
			break;
		case RESOURCE_TRANSPORTER:
			if ((ag = seizeTrans.suspend(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't suspend agent=%s", new Object[] { agent });
			break;
		case RESOURCE_SRM:
			if ((ag = seizeCr.suspend(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't suspend agent=%s", new Object[] { agent });
			break;
		default:
			break;
		}
		return null;
	}

	@MireMexInternalAPI
	@Override
	public Agent resume(Agent agent) {
		// Mirrors suspend: bay queue first, then the blocks of the current resource type.
		Agent ret = rackBayQueue.resume(agent);
		if (ret != null)
			return ret;

		Agent ag;
		switch (resourceType) {
		case RESOURCE_NONE:
			error(MaterialHandlingMessages.ErrorMessage.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.getFormattedText(agent));
			break;
		case RESOURCE_PML:
			if ((ag = seize.resume(agent)) != null)
				return ag;
			if ((ag = moveToDest.resume(agent)) != null) {
				// Reattaches the resumed agent to its seized unit, undoing the detach of the
				// suspension.
				RackItemExtension.ext(ag).getSeizedResource().ext(ResourceUnitExtension.class).setAttached(ag);
				return ag;
			}
			MHLLogger.warning(RackStore.class, "Can't resume agent=%s", new Object[] { agent });
			break;
		case RESOURCE_TRANSPORTER:
			if ((ag = seizeTrans.resume(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't resume agent=%s", new Object[] { agent });
			break;
		case RESOURCE_SRM:
			if ((ag = seizeCr.resume(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't resume agent=%s", new Object[] { agent });
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Counts agents in the seize block of the current resource type; RESOURCE_NONE has none and
	 * gives 0.
	 */
	public int nWaitingForResource() {
		switch (resourceType) {
		case RESOURCE_PML:
			return seize.size();
		case RESOURCE_TRANSPORTER:
			return seizeTrans.size();
		case RESOURCE_SRM:
			return seizeCr.size();
		default:
			return 0;
		}
	}

	/**
	 * Forwards to the seize block of the current type; RESOURCE_NONE is reported and RESOURCE_SRM
	 * does nothing.
	 */
	public void recalculateResourceChoiceConditions(T agent) {
		switch (resourceType) {
		case RESOURCE_PML:
			seize.recalculateResourceChoiceConditions(agent);
			break;
		case RESOURCE_TRANSPORTER:
			seizeTrans.recalculateResourceChoiceConditions(agent);
			break;
		case RESOURCE_NONE:
			error(MaterialHandlingMessages.ErrorMessage.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.getFormattedText());
			break;
		default:
			break;
		}
	}

	/**
	 * Forwards to the seize block of the current type; RESOURCE_NONE is reported and RESOURCE_SRM
	 * does nothing.
	 */
	public void recalculateResourceChoiceConditions() {
		switch (resourceType) {
		case RESOURCE_PML:
			seize.recalculateResourceChoiceConditions();
			break;
		case RESOURCE_TRANSPORTER:
			seizeTrans.recalculateResourceChoiceConditions();
			break;
		case RESOURCE_NONE:
			error(MaterialHandlingMessages.ErrorMessage.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.getFormattedText());
			break;
		default:
			break;
		}
	}

	/**
	 * Only the pool seize supports priority recalculation; every other resource type is reported.
	 */
	public void recalculateAgentPriority(T agent)
	{
		switch(resourceType)
		{
		case RESOURCE_PML:
			seize.recalculateAgentPriority(agent);
			break;
		default:
			error(MaterialHandlingMessages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.getFormattedText());
		}
	}
	
	/**
	 * Only the pool seize supports priority recalculation; every other resource type is reported.
	 */
	public void recalculatePriorities()
	{
		switch(resourceType)
		{
		case RESOURCE_PML:
			seize.recalculatePriorities();
			break;
		default:
			error(MaterialHandlingMessages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.getFormattedText());
		}
	}
	
	@Override
	public String toString() {
		// Summary with the port counts, the number of tracked agents and the number waiting for a
		// resource.
		return getFullName() + ": Retrieve"
		+ "\n" + "  In:                  " + in.count()
		+ "\n" + "  Out:                 " + out.count()
		+ "\n" + "  Contains:            " + size()
		+ "\n" + "  Number of waiting:   " + nWaitingForResource()
		+ "\n";
	}
	
	/**
	 * Returns the seized resource's speed in metres per second, or the agent's saved speed when
	 * nothing is seized.
	 */
	private double getItemSpeed(Agent rackItem) {
		double speed;
		RackItemExtension ext = RackItemExtension.ext(rackItem);
		Agent seizedResource = ext.getSeizedResource();
		if (seizedResource != null) {
			speed = seizedResource.getSpeed(MPS);		
		} else {
			speed = ext.getSavedSpeed();
		}
		return speed;
	}

	/**
	 * Looks among the agent's units for one from a moving pool that is not a transporter; one such
	 * unit is returned, none or more than one gives null. For example, units A moving and B static
	 * give A, while two moving units give null.
	 */
	private Agent findMovingResourceUnit(Agent resource) {
		Agent resourceUnit = null;
		for (Agent unit : resource.resourceUnits()) {
			ResourceUnitExtension ext = unit.tryExt(ResourceUnitExtension.class);
			if (ext != null) {
				ResourcePool pool = ext.resourcePool();
				if (pool != null && pool.type == ResourceType.RESOURCE_MOVING && !(unit instanceof ITransporter)) {
					if (resourceUnit == null) {
						resourceUnit = unit;
					} else {
						return null;
					}
				}
			}
		}
		return resourceUnit;
	}

	@Override
	public Agent remove_xjal(Agent agent) {
		if (
				seizeTrans.remove_xjal(agent) == null &&
				seizeCr.remove_xjal(agent) == null &&
				seize.remove_xjal(agent) == null &&
				rackBayQueue.remove_xjal(agent) == null &&
				WA_1.remove_xjal(agent) == null) {
			if (moveToDest.remove_xjal(agent) != null) {
				AgentState info = infoOf(agent);
				if (info != null) {
					agent.removeExt_xjal(agent.tryExt(RackItemExtension.class));
					agentStates.values().remove(info);
				}
				release.releaseUnitsOf((T) agent);
				return agent;
			} else if (RackItemExtension.ext(agent).isInsideRemoveInternal()) {
				MHLLogger.warning(Store.class, MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_RETRIEVAL_NOT_FINISHED.getFormattedText(), new Object[]{agent});
			}else if (agentStates.containsKey(agent)) {
				MHLLogger.warning(RackStore.class, MaterialHandlingMessages.ErrorMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getFormattedText(), new Object[]{agent});
			} else if (moveToDestT.remove_xjal(agent) != null) {
				return agent;
			}
			return null;
		}
		
		RackItemExtension ext = agent.tryExt(RackItemExtension.class);
		if (ext != null) {
			ext.setSeizedResource(null);
		}
		
		agentStates.remove(agent);
		return agent;
	}
	
	/**
	 * Crane of the agent's aisle.
	 */
	private StorageResourceManagementUnit getSrmUnit(Agent rackItem) {
		CellPointer cellPointer = infoOf(rackItem).cellPointer;
		return getStackerCraneOf(cellPointer);
	}

	/**
	 * Reports a missing storage or retrieval system, and any retrieval system that is not a
	 * StackerCraneSystem.
	 */
	private StackerCraneSystem getStackerCraneSystem(Agent rackItem) {
		CellPointer pointer = infoOf(rackItem).cellPointer;
		Storage storage = pointer.getStorage();
		if (storage == null)
			error(MaterialHandlingMessages.ErrorMessage.RETRIEVE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.getFormattedText(getFullName()));
		if (storage.getRetrievalSystem() == null)
			error(MaterialHandlingMessages.ErrorMessage.STORAGE_HAS_NO_RETRIEVAL_SYSTEM.getFormattedText(storage.getFullName()));
		StorageRetrievalSystem srs = storage.getRetrievalSystem();
		StackerCraneSystem stackerCraneSystem = null;
		if (srs instanceof StackerCraneSystem) {
			stackerCraneSystem = (StackerCraneSystem) srs;
		} else {
			error("Internal error: Unsupported storage and retrieval system");
		}
		
		return stackerCraneSystem;
	}
	
	/**
	 * Maps only MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS and MP_STAYS_WHERE_IT_IS; every
	 * other value is reported and null is returned.
	 */
	private ReleaseCrane.CraneReleaseMovingPolicy toCraneReleasePolicy(SRMReleaseMovingPolicy releaseMoving) {
		ReleaseCrane.CraneReleaseMovingPolicy crPolicy = null;
		switch (releaseMoving) {
			case MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS:
				crPolicy = ReleaseCrane.CraneReleaseMovingPolicy.MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS;
				break;
			case MP_STAYS_WHERE_IT_IS:
				crPolicy = ReleaseCrane.CraneReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS;
				break;
			default:
				error("Undefined SRM release moving policy %s", releaseMoving.toString());
		}
		return crPolicy;
	}

	/**
	 * Gives a safe height of 0 for a stacker crane system or a single stacker crane and throws the
	 * error for any other crane.
	 */
	private double checkCraneType(Crane crane) {
		if (crane instanceof StackerCraneSystem) {
			return 0.0;
		} else if (crane instanceof StackerCrane) {
			return 0.0;
		} else {
			throw error("Internal error: unsupported crane type");
		}
	}

	/**
	 * With time-defined loading, asks retrievingTimeSRM in seconds for the agent's cell and aisle
	 * crane; otherwise returns negative infinity, which callers clamp to zero.
	 */
	double getRetrievingTime(Agent rackItem) {
		if (loadUnloadDefinedBy == RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
			CellPointer cell = infoOf(rackItem).cellPointer;
			Storage storage = cell.getStorage();
			RackUnitAggregator storageSystem = storage.getStorageSystem();
			StorageSystem ss = storageSystem instanceof StorageSystem ? (StorageSystem) storageSystem : null;
			return retrievingTimeSRM(rackItem, storage, ss, 
					cell.getStorage().getCell(cell.getUnit(), cell.getBay(), cell.getLevel(), cell.getDepth()), 
					getStackerCraneOf(cell), SECOND);
		} else {
			return Double.NEGATIVE_INFINITY;
		}
	}

	/**
	 * With time-defined unloading, samples unloadingTimeSRM in seconds; otherwise returns negative
	 * infinity for callers to clamp.
	 */
	double getUnloadingTime(Agent rackItem) {
		if (loadUnloadDefinedBy == RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
			return unloadingTimeSRM((T) rackItem, SECOND);
		} else {
			return Double.NEGATIVE_INFINITY; 
		}
	}
	
	/**
	 * Picks the crane of the cell's aisle from the storage's stacker crane system.
	 */
	private StorageResourceManagementUnit getStackerCraneOf(CellPointer cell) {
		cell.getUnit();
		// aisle index of the cell, used to pick its stacker crane
		int aisle = MarkupUtils.getRackIndexOfPointer(cell);
		return cell.getStorage().getStackerCraneSystem().getStackerCrane(aisle);
	}
		
	/**
	 * Read by prepareSrmDestination for each agent.
	 */
	public boolean isAutoselectOutputStationEnabled() {
		return autoselectOutputStationEnabled;
	}

	private double currentTime(){ 
		return time();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent rackItem) {
		return super.isEmbeddedAgentPresentationVisible(rackItem);
	}
	
	/**
	 * Relative vertex offsets of polyline3: (0,0), (4,4), (0,8).
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline3_pointsDX_xjal(){
		return new double[]{ 0.0, 4.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline3_pointsDY_xjal(){
		return new double[]{ 0.0, 4.0, 8.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline3_pointsDZ_xjal(){
		return new double[]{ 0.0, 0.0, 0.0 };
	}
	
	/**
	 * Relative vertex offsets of polyline4: (0,0), (3,0), (3,8), (9,8).
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline4_pointsDX_xjal(){
		return new double[]{ 0.0, 3.0, 3.0, 9.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline4_pointsDY_xjal(){
		return new double[]{ 0.0, 0.0, 8.0, 8.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline4_pointsDZ_xjal(){
		return new double[]{ 0.0, 0.0, 0.0, 0.0 };
	}
	
	/**
	 * Relative vertex offsets of the info button triangle: (0,0), (10,10), (10,0).
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDX_xjal(){
		return new double[]{ 0.0, 10.0, 10.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDY_xjal(){
		return new double[]{ 0.0, 10.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDZ_xjal(){
		return new double[]{ 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	private void initEvents()
	{
		// Adds an empty element list to the level.
		level.addAll(new LevelElement[0]);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int object, double x, double y) {
		switch (id) {
			case _iconInfo: /* iconInfo->onClick */
				setCountersVisible(false);
				return false;
			case _rectangle: /* rectangle->onClick */
				return true;
			case _iconInfoButton: /* iconInfoButton->onClick */
				if (!isCountersVisible()) {
					setCountersVisible(true);
				} else {
					setCountersVisible(false);
				}
				return false;
		}
		return super.onShapeClick(id, object, x, y);
	}

	@MireMexInternalCodegenAPI
	private void updateSizeText(com.miremex.engine.presentation.ShapeText element)
	{
		// Shows the number of tracked agents.
		element.setX(20.0);
		element.setY(-27.0);
		element.setText(size());
	}
	@MireMexInternalCodegenAPI
	private void updateOutText(com.miremex.engine.presentation.ShapeText element)
	{
		// Shows the out port count.
		element.setX(41.0);
		element.setY(0.0);
		element.setText(out.count());
	}
	@MireMexInternalCodegenAPI
	private void updateInText(com.miremex.engine.presentation.ShapeText element)
	{
		// Shows the in port count.
		element.setX(-1.0);
		element.setY(0.0);
		element.setText(in.count());
	}
	
	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(com.miremex.engine.presentation.ShapeGroup element)
	{
		// Counter texts follow the counters-visible flag toggled by onShapeClick.
		element.setVisible(isCountersVisible());
	}
	@MireMexInternalCodegenAPI
	private void updateInColor(com.miremex.engine.presentation.ShapeRectangle element)
	{
		// The icon's fill reflects whether any agent has ever entered.
		element.setFillColor(ShapeColors.statusColor(in.count() > 0L));
	}
	@MireMexInternalCodegenAPI
	private void updateSizeBar(com.miremex.engine.presentation.ShapeRectangle element)
	{
		// Width from ShapeColors.blinkPhase given whether the block holds agents and a full width
		// of 40, the icon rectangle's width.
		element.setWidth(ShapeColors.blinkPhase(this, size() > 0, 40.0));
		element.setFillColor(ShapeColors.activeColorAlt);
	}
	@MireMexInternalCodegenAPI
	private void updateInfoButtonFill(com.miremex.engine.presentation.ShapePolyLine element)
	{
		element.setFillColor(ShapeColors.highlightColor);
	}
	@MireMexInternalCodegenAPI
	private void updateLineColor(com.miremex.engine.presentation.ShapeLine element)
	{
		element.setColor(ColorConstants.white);
	}
	
	@Override
	public Level[] getLevels(){
		// Inherited levels followed by this block's own level, as built in createLevel.
		return levels5;
	}

	@MireMexInternalCodegenAPI
	private void initDataSets(){
		iconInfoSize = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true, 20.0, -15.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoSize_Font, ALIGNMENT_CENTER){
			@Override
			public void updateDynamicProperties(){
				updateSizeText(this);
				super.updateDynamicProperties();
			}			
		};
		
		iconInfoOut = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut_Font, ALIGNMENT_LEFT){
			@Override
			public void updateDynamicProperties(){
				updateOutText(this);
				super.updateDynamicProperties();
			}			
		};
		
		iconInfoIn = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoIn_Font, ALIGNMENT_RIGHT){
			@Override
			public void updateDynamicProperties(){
				updateInText(this);
				super.updateDynamicProperties();
			}			
		};
		
		rectangle = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -25.0, -15.0, 0.0, 0.0, null, ColorConstants.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateInColor(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return Retrieve.this.onShapeClick(_rectangle, 0, x, y);
			}
		};
		
		iconBarActive = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -25.0, -15.0, 0.0, 0.0, null, ColorConstants.purple, 10.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateSizeBar(this);
				super.updateDynamicProperties();
			}			
		};
		
		line = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, -16.0, -2.0, 0.0, ColorConstants.white, 10.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		line1 = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, -16.0, 9.0, 0.0, ColorConstants.white, 10.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		line2 = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, -17.0, -11.0, 0.0, ColorConstants.white, 0.0, 22.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		rectangle1 = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -13.0, 2.0, 0.0, 0.0, null, ColorConstants.white, 7.0, 4.0, 10.0, 1.0, LINE_STYLE_SOLID);
		rectangle2 = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -13.0, -9.0, 0.0, 0.0, null, ColorConstants.white, 7.0, 4.0, 10.0, 1.0, LINE_STYLE_SOLID);
		
		polyline3 = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D, true, 5.0, -3.0, 0.0, ColorConstants.white, null, 3, _polyline3_pointsDX_xjal(), _polyline3_pointsDY_xjal(), _polyline3_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		polyline4 = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D, true, -4.0, -7.0, 0.0, ColorConstants.white, null, 4, _polyline4_pointsDX_xjal(), _polyline4_pointsDY_xjal(), _polyline4_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		
		iconInfoButton = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D, true, 510.0, -405.0, 0.0, null, ColorConstants.purple, 3, _iconInfoButton_pointsDX_xjal(), _iconInfoButton_pointsDY_xjal(), _iconInfoButton_pointsDZ_xjal(), true, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateInfoButtonFill(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return Retrieve.this.onShapeClick(_iconInfoButton, 0, x, y);
			}
		};
		iconInfoButtonLine = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, 510.0, -405.0, 0.0, ColorConstants.white, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateLineColor(this);
				super.updateDynamicProperties();
			}			
		};
		
	}

	@MireMexInternalCodegenAPI
	private void createLevels(){
		iconInfo = 
        new com.miremex.engine.presentation.ShapeGroup(this, SHAPE_DRAW_2D, true, 480.0, -390.0, 0.0, 0.0,
        		new Object[]{
        		iconInfoSize,
        		iconInfoOut,
        		iconInfoIn
        		}
        ){
			@Override
			public void updateDynamicProperties(){
				updateCountersVisibility(this);
				super.updateDynamicProperties();
			}			
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return Retrieve.this.onShapeClick(_iconInfo, 0, x, y);
			}
        		
        };
		iconMnemonic = 
        new com.miremex.engine.presentation.ShapeGroup(this, SHAPE_DRAW_2D, true, 505.0, -390.0, 0.0, 0.0,
        		new Object[]{
        		rectangle,
        		iconBarActive,
        		line,
        		line1,
        		line2,
        		rectangle1,
        		rectangle2,
        		polyline3,
        		polyline4
        		}
        );
    }
    
    @MireMexInternalCodegenAPI
	private void initialize(){
	}

	/**
	 * Creates the level, combines it with the inherited levels and builds the shapes;
	 * resetPlainVariables calls it after every embedded block exists.
	 */
	private void createLevel(){
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels5 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level} );
		
		initDataSets();
	}
    private volatile static int[] switchTable;

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        if (port == in) {
            return "in";
        }
        if (port == out) {
            return "out";
        }
        return super.getNameOf(port);
    }

    /**
     * Builds the embedded blocks and shapes right away.
     */
    public Retrieve(Engine engine, Agent owner, AgentList<? extends Retrieve> population) {
        super(engine, owner, population);
        resetPlainVariables();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        getRootBlock();
    }

    /**
     * Instantiates embedded objects only, doesn't instantiate connections
     */
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        resetPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void resetPlainVariables() {
        this.release = instantiate_release_xjal();
        this.plainTransfer = instantiate_plainTransfer_xjal();
        this.moveToDest = instantiate_moveToDest_xjal();
        this.seizeTrans = instantiate_seizeTrans_xjal();
        this.moveToDestT = instantiate_moveToDestT_xjal();
        this.seize = instantiate_seize_xjal();
        this.seizeCr = instantiate_seizeCr_xjal();
        this.moveToDestC = instantiate_moveToDestC_xjal();
        this.rackRemoveInternal = instantiate_rackRemoveInternal_xjal();
        this.selectOutput = instantiate_selectOutput_xjal();
        this.transporterSeize = instantiate_transporterSeize_xjal();
        this.selectOutputIn1 = instantiate_selectOutputIn1_xjal();
        this.craneSeize = instantiate_craneSeize_xjal();
        this.resourceSeize = instantiate_resourceSeize_xjal();
        this.withoutResource = instantiate_withoutResource_xjal();
        this.transporterRelease = instantiate_transporterRelease_xjal();
        this.craneRelease = instantiate_craneRelease_xjal();
        this.resourceRelease = instantiate_resourceRelease_xjal();
        this.selectOutputIn2 = instantiate_selectOutputIn2_xjal();
        this.rackBayQueue = instantiate_rackBayQueue_xjal();
        this.WA_1 = instantiate_WA_1_xjal();
        this.moveToDestTWithoutRelease = instantiate_moveToDestTWithoutRelease_xjal();
        this.transporterWithoutRelease = instantiate_transporterWithoutRelease_xjal();
        this.transporterAlreadySeized = instantiate_transporterAlreadySeized_xjal();
        this.setTransporter = instantiate_setTransporter_xjal();
        this.resourceAlreadySeized = instantiate_resourceAlreadySeized_xjal();
        this.setPML = instantiate_setPML_xjal();
        this.clearPML = instantiate_clearPML_xjal();
        this.loadingCrane = instantiate_loadingCrane_xjal();
        // createLevel runs only after all embedded fields are assigned, so it never sees a null
        // block.
        this.createLevel();
        this.getRootBlock();
    }

    @MireMexInternalCodegenAPI
    private void getRootBlock() {
    }

    /**
     * Leaves the embedded blocks unset until instantiateBaseStructure_xjal runs.
     */
    public Retrieve() {
    }

    public Retrieve(RackResourceType resourceType, boolean retrieveFromDeepPosition, RackLoadUnloadType loadUnloadDefinedBy, Retrieve.TakeAgentFrom takeAgentFrom, boolean autoselectOutputStationEnabled, Retrieve.DestinationType destinationTypeSRM, Retrieve.DestinationType destinationType, Retrieve.DestinationType destinationTypeTransporter, ReleaseTransporter.DestinationType transporterReleaseDestinationType, boolean customizeResourceChoice, boolean customizeTransporterChoice, SeizeTransporter.DispatchingPolicy dispatchingPolicy) {
        // Marks the parameters as set, then writes the fields directly, so no change hook runs.
        markParametersAreSet();
        this.resourceType = resourceType;
        this.retrieveFromDeepPosition = retrieveFromDeepPosition;
        this.loadUnloadDefinedBy = loadUnloadDefinedBy;
        this.takeAgentFrom = takeAgentFrom;
        this.autoselectOutputStationEnabled = autoselectOutputStationEnabled;
        this.destinationTypeSRM = destinationTypeSRM;
        this.destinationType = destinationType;
        this.destinationTypeTransporter = destinationTypeTransporter;
        this.transporterReleaseDestinationType = transporterReleaseDestinationType;
        this.customizeResourceChoice = customizeResourceChoice;
        this.customizeTransporterChoice = customizeTransporterChoice;
        this.dispatchingPolicy = dispatchingPolicy;
    }

    @MireMexInternalCodegenAPI
    private void prepareCreate() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Order matters: presentation and icon first, then each embedded block is configured and
        // created, then the ports are connected, and only then are initial conditions applied.
        super.doCreate();
        prepareCreate();
        setupPlainState();
        // Asks the root agent's extension for the UsdCollections custom object, supplying an empty
        // LinkedHashMap factory; the result is not used here.
        Map customObject = getRootAgent().ext(ExtRootModelAgent.class).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
        createLevels();
        initEvents();
        level.initialize();
        presentation.initialize_xjal(false, false, new Object[]{level});
        presentation.getConfiguration3D().setEnvironmentRotationX(0.0f);
        presentation.getConfiguration3D().setEnvironmentRotationY(0.0f);
        presentation.getConfiguration3D().setEnvironmentRotationZ(0.0f);
        presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
        presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
        presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
        presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
        presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
        prepareCreate();
        // The icon receives its descriptors and the four top shapes; the offsets place it at the
        // shape group's coordinates.
        icon.initialize_xjal(
                (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.Retrieve.icon", "modelElementDescriptors"),
                true, true, new Object[]{iconInfo, iconMnemonic, iconInfoButton, iconInfoButtonLine});
        icon.setIconOffsets(480.0, -400.0);
        // create release
        setupRelease(release, null);
        setupReleaseFromTable(release, null);
        release.createAsEmbedded();
        // create plainTransfer
        setupPlainTransfer(plainTransfer, null);
        setupPlainTransferFromTable(plainTransfer, null);
        plainTransfer.createAsEmbedded();
        // create moveToDest
        setupMoveToDest(moveToDest, null);
        setupMoveToDestFromTable(moveToDest, null);
        moveToDest.createAsEmbedded();
        // create seizeTrans
        setupSeizeTrans(seizeTrans, null);
        setupSeizeTransFromTable(seizeTrans, null);
        seizeTrans.createAsEmbedded();
        // create moveToDestT
        setupMoveToDestT(moveToDestT, null);
        setupMoveToDestTFromTable(moveToDestT, null);
        moveToDestT.createAsEmbedded();
        // create seize
        setupSeize(seize, null);
        setupSeizeFromTable(seize, null);
        seize.createAsEmbedded();
        // create seizeCr
        configureSeizeCrane(seizeCr, null);
        resetSeizeCrane(seizeCr, null);
        seizeCr.createAsEmbedded();
        // create moveToDestC
        configureMoveByCrane(moveToDestC, null);
        resetMoveByCrane(moveToDestC, null);
        moveToDestC.createAsEmbedded();
        // create rackRemoveInternal
        configureRackRemove(rackRemoveInternal, null);
        resetRackRemove(rackRemoveInternal, null);
        rackRemoveInternal.createAsEmbedded();
        // create selectOutput
        configureSelectOutput(selectOutput, null);
        resetSelectOutput(selectOutput, null);
        selectOutput.createAsEmbedded();
        // create transporterSeize
        configureTransporterSeize(transporterSeize, null);
        resetTransporterSeize(transporterSeize, null);
        transporterSeize.createAsEmbedded();
        // create selectOutputIn1
        configureSelectOutputIn1(selectOutputIn1, null);
        resetSelectOutputIn1(selectOutputIn1, null);
        selectOutputIn1.createAsEmbedded();
        // create craneSeize
        configureCraneSeize(craneSeize, null);
        resetCraneSeize(craneSeize, null);
        craneSeize.createAsEmbedded();
        // create resourceSeize
        configureResourceSeize(resourceSeize, null);
        resetResourceSeize(resourceSeize, null);
        resourceSeize.createAsEmbedded();
        // create withoutResource
        configureWithoutResource(withoutResource, null);
        resetWithoutResource(withoutResource, null);
        withoutResource.createAsEmbedded();
        // create transporterRelease
        configureTransporterRelease(transporterRelease, null);
        resetTransporterRelease(transporterRelease, null);
        transporterRelease.createAsEmbedded();
        // create craneRelease
        configureCraneRelease(craneRelease, null);
        resetCraneRelease(craneRelease, null);
        craneRelease.createAsEmbedded();
        // create resourceRelease
        configureResourceRelease(resourceRelease, null);
        resetResourceRelease(resourceRelease, null);
        resourceRelease.createAsEmbedded();
        // create selectOutputIn2
        configureSelectOutputIn2(selectOutputIn2, null);
        resetSelectOutputIn2(selectOutputIn2, null);
        selectOutputIn2.createAsEmbedded();
        // create rackBayQueue
        configureRackBayQueue(rackBayQueue, null);
        resetRackBayQueue(rackBayQueue, null);
        rackBayQueue.createAsEmbedded();
        // create WA_1
        configureWA1Delay(WA_1, null);
        resetWA1Delay(WA_1, null);
        WA_1.createAsEmbedded();
        // create moveToDestTWithoutRelease
        configureMoveToDestT(moveToDestTWithoutRelease, null);
        resetMoveToDestT(moveToDestTWithoutRelease, null);
        moveToDestTWithoutRelease.createAsEmbedded();
        // create transporterWithoutRelease
        configureTransporterWithoutRelease(transporterWithoutRelease, null);
        resetTransporterWithoutRelease(transporterWithoutRelease, null);
        transporterWithoutRelease.createAsEmbedded();
        // create transporterAlreadySeized
        configureTransporterAlreadySeized(transporterAlreadySeized, null);
        resetTransporterAlreadySeized(transporterAlreadySeized, null);
        transporterAlreadySeized.createAsEmbedded();
        // create setTransporter
        configureSetTransporter(setTransporter, null);
        resetSetTransporter(setTransporter, null);
        setTransporter.createAsEmbedded();
        // create resourceAlreadySeized
        configureResourceAlreadySeized(resourceAlreadySeized, null);
        resetResourceAlreadySeized(resourceAlreadySeized, null);
        resourceAlreadySeized.createAsEmbedded();
        // create setPML
        configureSetPML(setPML, null);
        resetSetPML(setPML, null);
        setPML.createAsEmbedded();
        // create clearPML
        setDelayDefaults(clearPML, null);
        unusedDelayHook(clearPML, null);
        clearPML.createAsEmbedded();
        // create loadingCrane
        setDelayDefaultsNoRestore(loadingCrane, null);
        unusedDelayHook2(loadingCrane, null);
        loadingCrane.createAsEmbedded();
        // connections:
        rackBayQueue.in.connect(seize.out);
        rackBayQueue.in.connect(seizeCr.out);
        moveToDestC.out.connect(plainTransfer.in);
        out.map(plainTransfer.out);
        selectOutputIn2.in.connect(rackRemoveInternal.out);
        moveToDest.out.connect(selectOutput.in);
        selectOutput.outF.connect(release.in);
        release.out.connect(plainTransfer.in);
        moveToDestT.out.connect(plainTransfer.in);
        transporterSeize.out.connect(seizeTrans.in);
        craneSeize.out.connect(seizeCr.in);
        resourceSeize.out.connect(seize.in);
        withoutResource.out.connect(rackBayQueue.in);
        transporterRelease.out.connect(moveToDestT.in);
        resourceRelease.out.connect(moveToDest.in);
        rackBayQueue.out.connect(rackRemoveInternal.in);
        selectOutputIn1.in.connect(WA_1.out);
        // Arriving agents enter WA_1 first, so they are registered before any routing.
        in.map(WA_1.in);
        moveToDestTWithoutRelease.out.connect(plainTransfer.in);
        transporterWithoutRelease.out.connect(moveToDestTWithoutRelease.in);
        transporterAlreadySeized.out.connect(setTransporter.in);
        setTransporter.out.connect(rackBayQueue.in);
        resourceAlreadySeized.out.connect(setPML.in);
        setPML.out.connect(rackBayQueue.in);
        selectOutput.outT.connect(clearPML.in);
        clearPML.out.connect(plainTransfer.in);
        craneRelease.out.connect(loadingCrane.in);
        loadingCrane.out.connect(moveToDestC.in);
        seizeTrans.out.connect(rackBayQueue.in);
        setupInitialConditions_xjal(Retrieve.class);
        this.initialize();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        // Starts each embedded block after the superclass.
        super.doStart();
        release.startAsEmbedded();
        plainTransfer.startAsEmbedded();
        moveToDest.startAsEmbedded();
        seizeTrans.startAsEmbedded();
        moveToDestT.startAsEmbedded();
        seize.startAsEmbedded();
        seizeCr.startAsEmbedded();
        moveToDestC.startAsEmbedded();
        rackRemoveInternal.startAsEmbedded();
        selectOutput.startAsEmbedded();
        transporterSeize.startAsEmbedded();
        selectOutputIn1.startAsEmbedded();
        craneSeize.startAsEmbedded();
        resourceSeize.startAsEmbedded();
        withoutResource.startAsEmbedded();
        transporterRelease.startAsEmbedded();
        craneRelease.startAsEmbedded();
        resourceRelease.startAsEmbedded();
        selectOutputIn2.startAsEmbedded();
        rackBayQueue.startAsEmbedded();
        WA_1.startAsEmbedded();
        moveToDestTWithoutRelease.startAsEmbedded();
        transporterWithoutRelease.startAsEmbedded();
        transporterAlreadySeized.startAsEmbedded();
        setTransporter.startAsEmbedded();
        resourceAlreadySeized.startAsEmbedded();
        setPML.startAsEmbedded();
        clearPML.startAsEmbedded();
        loadingCrane.startAsEmbedded();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        setupPlainState();
    }

    @MireMexInternalCodegenAPI
    private void setupPlainState() {
    }

    @Override
    public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
        return _childrenCommonAnimationSettings_xjal;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void drawLinksToAgents(boolean shouldDrawBelowAgents, LinkToAgentAnimator animator) {
        super.drawLinksToAgents(shouldDrawBelowAgents, animator);
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        List<Object> nestedObjects = super.getEmbeddedObjects();
        if (nestedObjects == null) {
            nestedObjects = new LinkedList<>();
        }
        nestedObjects.add(release);
        nestedObjects.add(plainTransfer);
        nestedObjects.add(moveToDest);
        nestedObjects.add(seizeTrans);
        nestedObjects.add(moveToDestT);
        nestedObjects.add(seize);
        nestedObjects.add(seizeCr);
        nestedObjects.add(moveToDestC);
        nestedObjects.add(rackRemoveInternal);
        nestedObjects.add(selectOutput);
        nestedObjects.add(transporterSeize);
        nestedObjects.add(selectOutputIn1);
        nestedObjects.add(craneSeize);
        nestedObjects.add(resourceSeize);
        nestedObjects.add(withoutResource);
        nestedObjects.add(transporterRelease);
        nestedObjects.add(craneRelease);
        nestedObjects.add(resourceRelease);
        nestedObjects.add(selectOutputIn2);
        nestedObjects.add(rackBayQueue);
        nestedObjects.add(WA_1);
        nestedObjects.add(moveToDestTWithoutRelease);
        nestedObjects.add(transporterWithoutRelease);
        nestedObjects.add(transporterAlreadySeized);
        nestedObjects.add(setTransporter);
        nestedObjects.add(resourceAlreadySeized);
        nestedObjects.add(setPML);
        nestedObjects.add(clearPML);
        nestedObjects.add(loadingCrane);
        return nestedObjects;
    }

    @Override
    public AgentList<? extends Retrieve> getPopulation() {
        return (AgentList<? extends Retrieve>) super.getPopulation();
    }

    @Override
    public List<? extends Retrieve> agentsInRange(double radius) {
        return (List<? extends Retrieve>) super.agentsInRange(radius);
    }
    /**
     * Destination kinds with their counterparts in MoveTo, MoveByTransporter and SeizeCrane; a
     * null counterpart marks a kind that block cannot take.
     */
    public
    enum DestinationType {
        /**
         * Only DEST_NODE and DEST_CONVEYOR have a SeizeCrane counterpart.
         */
        DEST_NODE(MoveTo.DEST_NODE, MoveByTransporter.DEST_NODE, SeizeCrane.DEST_NODE),
        DEST_ATTRACTOR(MoveTo.DEST_ATTRACTOR, MoveByTransporter.DEST_ATTRACTOR, null),
        DEST_RESOURCE(MoveTo.DEST_RESOURCE, null, null),
        /**
         * An agent or node-plus-XYZ target is passed to a transporter as a plain XYZ position.
         * Only MoveTo keeps the exact kind.
         */
        DEST_AGENT(MoveTo.DEST_AGENT, MoveByTransporter.DEST_XYZ, null),
        DEST_XYZ(MoveTo.DEST_XYZ, MoveByTransporter.DEST_XYZ, null),
        DEST_NODE_XYZ(MoveTo.DEST_NODE_XYZ, MoveByTransporter.DEST_XYZ, null),
        /**
         * The path and conveyor kinds exist only for transporter delivery.
         */
        DEST_PATH(null, MoveByTransporter.DEST_PATH, null),
        DEST_CONVEYOR(null, MoveByTransporter.DEST_CONVEYOR, SeizeCrane.DEST_CONVEYOR),
        DEST_POSITION_ON_CONVEYOR(null, MoveByTransporter.DEST_POSITION_ON_CONVEYOR, null),
        DEST_CONVEYOR_STATION(null, MoveByTransporter.DEST_CONVEYOR_STATION, null);
        
        private final com.miremex.libraries.processmodeling.MoveTo.DestinationType moveToType;
        private final MoveByTransporter.DestinationType moveByTransporterType;
        private final SeizeCrane.DestinationType seizeCraneType;
        private DestinationType(com.miremex.libraries.processmodeling.MoveTo.DestinationType moveToType, MoveByTransporter.DestinationType moveByTransporterType, SeizeCrane.DestinationType seizeCraneType) {
            this.moveToType = moveToType;
            this.moveByTransporterType = moveByTransporterType;
            this.seizeCraneType = seizeCraneType;
        }
        
        /**
         * Used by onChange_destinationType_xjal and setupMoveToDest.
         */
        MoveTo.DestinationType getMoveToType() {
            return moveToType;
        }
        
        /**
         * Used for both transporter move blocks.
         */
        MoveByTransporter.DestinationType getMoveByTransporterType() {
            return moveByTransporterType;
        }
        
        SeizeCrane.DestinationType getSeizeCraneType() {
            return seizeCraneType;
        }
    }
    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        in.onDestroy();
        out.onDestroy();
        release.onDestroy();
        plainTransfer.onDestroy();
        moveToDest.onDestroy();
        seizeTrans.onDestroy();
        moveToDestT.onDestroy();
        seize.onDestroy();
        seizeCr.onDestroy();
        moveToDestC.onDestroy();
        rackRemoveInternal.onDestroy();
        selectOutput.onDestroy();
        transporterSeize.onDestroy();
        selectOutputIn1.onDestroy();
        craneSeize.onDestroy();
        resourceSeize.onDestroy();
        withoutResource.onDestroy();
        transporterRelease.onDestroy();
        craneRelease.onDestroy();
        resourceRelease.onDestroy();
        selectOutputIn2.onDestroy();
        rackBayQueue.onDestroy();
        WA_1.onDestroy();
        moveToDestTWithoutRelease.onDestroy();
        transporterWithoutRelease.onDestroy();
        transporterAlreadySeized.onDestroy();
        setTransporter.onDestroy();
        resourceAlreadySeized.onDestroy();
        setPML.onDestroy();
        clearPML.onDestroy();
        loadingCrane.onDestroy();
        super.onDestroy();
    }
    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        release.doFinish();
        plainTransfer.doFinish();
        moveToDest.doFinish();
        seizeTrans.doFinish();
        moveToDestT.doFinish();
        seize.doFinish();
        seizeCr.doFinish();
        moveToDestC.doFinish();
        rackRemoveInternal.doFinish();
        selectOutput.doFinish();
        transporterSeize.doFinish();
        selectOutputIn1.doFinish();
        craneSeize.doFinish();
        resourceSeize.doFinish();
        withoutResource.doFinish();
        transporterRelease.doFinish();
        craneRelease.doFinish();
        resourceRelease.doFinish();
        selectOutputIn2.doFinish();
        rackBayQueue.doFinish();
        WA_1.doFinish();
        moveToDestTWithoutRelease.doFinish();
        transporterWithoutRelease.doFinish();
        transporterAlreadySeized.doFinish();
        setTransporter.doFinish();
        resourceAlreadySeized.doFinish();
        setPML.doFinish();
        clearPML.doFinish();
        loadingCrane.doFinish();
        
    }
    // Retrieving state kept for one agent
    private class AgentState implements Serializable {
        /**
         * Rotation value passed to moveToDest through moveToAux.
         */
        double waitTime;
        /**
         * Where resources are sent and where the agent is put back after removal; computed by
         * locate and changed by suspend on the PML route.
         */
        Position entrance;
        Storage storage;
        /**
         * Captures the resource type at creation, so isSrm, isFreeSpaceTransport and isPathGuided
         * keep the type the agent was registered with.
         */
        RackResourceType resourceKind = resourceType;
        ResourcePool resourcePool;
        TransporterFleet fleet;
        /**
         * Replaced in registerRetrieval by the item extension's current cell.
         */
        CellPointer cellPointer = new CellPointer();
        /**
         * Filled by prepareDestination or prepareSrmDestination; stays null on the transporter
         * route.
         */
        Destination destination;
        /**
         * Removal delay: 0 for SRM, the aisle retrieving time for TAKE_FROM_AISLE, otherwise -1.
         */
        double distance;
        /**
         * The resource's automatic horizontal rotation saved by prepareRemoval.
         */
        boolean autoselected;
        /**
         * The agent's own speed saved before it adopts a seized unit's speed.
         */
        double travelTime;
        final T agent;
        
        AgentState(T agent) {
            this.agent = agent;
        }
        
        /**
         * SRM returns 0; otherwise TAKE_FROM_AISLE asks retrievingDuration and TAKE_FROM_CELL
         * gives -1, which finishRemoval reads as not moving the agent.
         */
        void computeDistance(T agent) {
            if (isSrm()) {
                distance = 0;
                return;
            }
            if (takeAgentFrom == Retrieve.TAKE_FROM_AISLE) {
                distance = retrievingDuration(agent);
            } else {
                distance = -1.0;
            }
        }
        
        /**
         * Chooses the entrance by resource kind: SRM uses the cell's x and y at its lower edge,
         * free-space transport uses the slot entrance, and other kinds use the path exit,
         * reporting a missing one. The destination is then prepared for the MoveTo or crane
         * routes.
         */
        void locate(T agent) {
            if (isSrm()) {
                StorageCell storageCell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth());
                // The slot entrance is fetched first and then moved onto the cell's own
                // coordinates below.
                entrance = controllerOf(cellPointer.getStorage()).getSlotEntranceRemove(cellPointer.getUnit(), cellPointer.getBay());
                // The shelf height is converted to pixels so it can be subtracted from the cell's
                // z. For example, a cell at z = 100 with a 40-pixel shelf gives a load height of
                // 80.
                double shelfHeight = cellPointer.getStorage().getShelfHeight(METER);
                double pixels = cellPointer.getStorage().getSpace().toPixels(shelfHeight, METER);
                // the agent is taken at the bottom of the cell
                double loadHeight = storageCell.getZ() - pixels / 2.0;
                entrance.setLocation(storageCell.getX(), storageCell.getY(), loadHeight);
            } else if(isFreeSpaceTransport()){
                entrance = controllerOf(cellPointer.getStorage()).getSlotEntranceRemove(cellPointer.getUnit(), cellPointer.getBay());
            } else {
                // A null path exit means the bay has no network connection, which is reported as
                // FAILED_TO_RETRIEVE_AGENT_NO_NETWORK.
                entrance = controllerOf(cellPointer.getStorage()).getPathExit(cellPointer.getUnit(), cellPointer.getBay());
                if(entrance == null) {
                    error(MaterialHandlingMessages.ErrorMessage.FAILED_TO_RETRIEVE_AGENT_NO_NETWORK.getFormattedText(agent, cellPointer.getStorage().getName(), cellPointer.getBay(), cellPointer.getUnit()));
                }
            }
            // Only the MoveTo route and the crane route need a prepared Destination; transporters
            // read their targets from the callbacks directly.
            if (resourceType == RESOURCE_NONE || resourceType == RESOURCE_PML) {
                prepareDestination(agent);
            }
            if (resourceType == RESOURCE_SRM) {
                prepareSrmDestination(agent);
            }
        }

        /**
         * Finds the aisle's stacker crane and sets the destination to an output point, chosen by
         * the controller or by destinationTypeSRM. A missing crane, a mismatched input/output
         * system type, or a node or conveyor the controller rejects is reported.
         */
        private void prepareSrmDestination(T agent) {
            StorageRetrievalSystem retrievalSystem = storage.getRetrievalSystem();

            if ( (retrievalSystem instanceof StackerCraneSystem) ) {
                StackerCraneSystem stackerCraneSystem = (StackerCraneSystem)retrievalSystem;
                StackerCrane stackerCrane = stackerCraneSystem.getStackerCrane(MarkupUtils.getRackIndexOfPointer(cellPointer));

                if ( stackerCrane == null ) {
                    error(MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_RETRIEVING.getFormattedText(
                            stackerCraneSystem.getName(),
                            agent.getName(),
                            agent.getXYZ()));
                }

                StackerCraneSystemController_xjal controller = getSettings().controllerOf(stackerCraneSystem);

                String errorMessage = MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_OUTPUT_STATION_IS_NOT_FOUND.getFormattedText(
                        stackerCrane.getFullName(),
                        stackerCraneSystem.getFullName());
                // With autoselection, the controller fills ioPoint; a null answer is reported with
                // a message chosen by the system's input/output type.
                if ( isAutoselectOutputStationEnabled() ) {
                    Point ioPoint = new Point();
                    if ( controller.getIOUnit(stackerCrane, false, ioPoint) == null ) {
                        String error = switch (stackerCraneSystem.getInputOutputSystemType()) {
                            case POINT_NODE -> MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_RETRIEVING.getFormattedText(
                                        stackerCraneSystem.getName(),
                                        stackerCrane.getIndex());
                            case CONVEYOR -> MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_RETRIEVING.getFormattedText(
                                        stackerCraneSystem.getName(),
                                        stackerCrane.getIndex());
                        };
                        error(error);
                    }
                    destination = new Destination(ioPoint);
                } else {
                    // Without autoselection, the user target is registered as the crane's output
                    // unit and the controller is asked again for the resulting point.
                    switch(destinationTypeSRM) {
                        case DEST_NODE:
                            if ( stackerCraneSystem.getInputOutputSystemType() !=
                                    StackerCraneIOSystemType.POINT_NODE ) {
                                error(errorMessage);
                            }
                            Node node = destinationNodeSRM(agent, stackerCrane);

                            // Only a PointNode can serve as the output unit.
                            if ( node instanceof PointNode ) {
                                PointNode pointNode = (PointNode)node;
                                if ( !controller.trySetIOUnit(stackerCrane, pointNode, false) ) {
                                    error(errorMessage);
                                }
                                Point ioPoint = new Point();
                                controller.getIOUnit(stackerCrane, false, ioPoint);
                                destination = new Destination(ioPoint);
                            } else {
                                error(errorMessage);
                            }
                            break;
                        case DEST_CONVEYOR:
                            if ( stackerCraneSystem.getInputOutputSystemType() !=
                                    StackerCraneIOSystemType.CONVEYOR ) {
                                error(errorMessage);
                            }
                            // The conveyor from destinationConveyorSRM must be accepted by the
                            // controller as the output unit.
                            if ( !controller.trySetIOUnit(
                                    stackerCrane,
                                    destinationConveyorSRM(agent, stackerCrane),
                                    false) ) {
                                error(errorMessage);
                            }
                            Point ioPoint = new Point();
                            controller.getIOUnit(stackerCrane, false, ioPoint);
                            destination = new Destination(ioPoint);
                            break;
                        default:
                            error("Internal error: unsupported SRM destination type");
                            break;
                    }

                }
            } else {
                error("Internal error: unsupported SRM type");
            }
        }

        /**
         * Calls the user destination callbacks once, at registration, and wraps the result in a
         * Destination of the matching kind; DEST_NODE_XYZ calls destinationNode and the three
         * coordinate callbacks.
         */
        private void prepareDestination(T agent) {
            switch(destinationType) {
                case DEST_NODE:
                    INode node = destinationNode(agent);
                    destination = new Destination(node);
                    break;
                case DEST_ATTRACTOR:
                    Attractor attractor = destinationAttractor(agent);
                    destination = new Destination(attractor);
                    break;
                case DEST_RESOURCE:
                    ResourcePool resourcePool = destinationResource(agent);
                    destination = new Destination(resourcePool);
                    break;
                case DEST_AGENT:
                    Agent targetAgent = destinationAgent(agent);
                    destination = new Destination(targetAgent);
                    break;
                case DEST_XYZ:
                    double x = destinationX(agent);
                    double y = destinationY(agent);
                    double z = destinationZ(agent);
                    destination = new Destination(new Point(x, y, z));
                    break;
                case DEST_NODE_XYZ:
                    INode tgtNode = destinationNode(agent);
                    x = destinationX(agent);
                    y = destinationY(agent);
                    z = destinationZ(agent);
                    destination = new Destination(tgtNode, new Point(x, y, z));
                    break;
                default:
                    error("Unsupported destination type");
                    break;
            }
        }

        /**
         * Compares the kind captured at registration.
         */
        private boolean isSrm() {
            return resourceKind == Retrieve.RESOURCE_SRM;
        }
        
        /**
         * Transporters count as free-space when the fleet uses free-space navigation; any other
         * kind counts as free-space when the bay has no path exit. For example, a pool unit at a
         * bay with a path exit is not free-space.
         */
        private boolean isFreeSpaceTransport() {
            ResourcePool pool = null;
            if (resourceKind == Retrieve.RESOURCE_TRANSPORTER) {
                return fleet != null && fleet.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION;
            } else {
                return getPathExit() == null  ;
            }
        }
        
        /**
         * True only for the transporter kind with a path-guided fleet; a null fleet gives false.
         */
        private boolean isPathGuided() {
            TransporterFleet fleet = null;
            if (resourceKind == RESOURCE_TRANSPORTER) {
                fleet = this.fleet;
            }
            return fleet != null && fleet.navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION;
        }
        
        /**
         * Path exit of the agent's bay, null when the bay has no network connection.
         */
        private Position getPathExit() {
            return controllerOf(cellPointer.getStorage()).getPathExit(cellPointer.getUnit(), cellPointer.getBay());
        }
        
        /**
         * Slot entrance used for removal at the agent's bay.
         */
        private Position getSlotEntrance() {
            return controllerOf(cellPointer.getStorage()).getSlotEntranceRemove(cellPointer.getUnit(), cellPointer.getBay());
        }
    }

}
