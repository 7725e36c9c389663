/*
 * Stores agents into rack storage cells as a composite flowchart block. Each agent enters through
 * in and gets a per-agent AgentState with a chosen and reserved cell in the zero-length WA_1
 * delay. selectOutputIn1 then routes it to a transporter, resource pool, stacker crane,
 * no-resource or already-held-resource branch; it travels to the bay, waits in rackBayQueue and is
 * put into the cell. selectOutputIn2 sends it to the matching release branch, and it leaves
 * through plainTransfer to out. The embedded blocks are anonymous subclasses whose callbacks
 * forward into private Store methods sharing agentStates and each agent's RackItemExtension.
 * Blocks are built in the constructor or instantiateBaseStructure_xjal, configured and wired in
 * doCreate, and started in doStart.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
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
import com.miremex.engine.markup.StorageServiceType;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackPutInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.ResourceUsageState;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageSlot;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.engine.AgentList;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.miremex.engine.markup.Crane;
import com.miremex.libraries.modules.rack_system_module.BayPointer;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.modules.rack_system_module.RackReservation;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.engine.Pair;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.SlotPointer;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import java.util.Collection;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StorageRetrievalSystem;
import com.miremex.libraries.processmodeling.ResourceType;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.Point;
import com.miremex.engine.markup.StackerCraneIOSystemUnit;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * Generic over the agent type T that flows through the block. Besides the embedded blocks' own
 * queues, it keeps a per-agent map of storing state. Its public parameters are assigned either by
 * the argument constructor or by setParametersToDefaultValues. resourceType, moveAgentTo and
 * slottingPolicy raise an error when changed through their setters, so the branch layout stays as
 * configured.
 */
public class Store<T extends Agent> extends MHLBlock_xjal

{
	/**
	 * Values for moveAgentTo. With AGENT_DESTINATION_AISLE on a non-crane branch, updateDistance
	 * stores the user storingTime as the put delay, and enterRackPutInternal and
	 * exitRackPutInternal fire onStorageStart and onStorageFinished. With AGENT_DESTINATION_CELL
	 * the distance is -1 and the put block fires neither hook.
	 */
	public static enum AgentDestination {AGENT_DESTINATION_CELL, AGENT_DESTINATION_AISLE }
	
	// Parameters
	public boolean useAlreadySeized;
	/**
	 * Selects the seize and release branches through resourceTypeSwitchTable: transporter 1, pool
	 * 2, crane 3, none 4. It is also copied into every AgentState at creation. set_resourceType
	 * raises an error after storing any new value.
	 */
	public RackResourceType resourceType;
	/**
	 * Only RACK_LOAD_UNLOAD_TYPE_TIME lets loadingTimeOf and storingTimeOf call the user's SRM
	 * time functions. Any other value makes them return negative infinity, which the crane delays
	 * clamp to zero.
	 */
	public RackLoadUnloadType loadUnloadDefinedBy;
	/**
	 * Read when the put block starts and ends, and in AgentState.updateDistance; changing it
	 * through set_moveAgentTo raises an error.
	 */
	public AgentDestination moveAgentTo;
	/**
	 * Copied into seizeTrans by configureSeizeTransporter during doCreate, and again by the change
	 * hook whenever set_seizeDestinationType assigns a different value.
	 */
	public SeizeTransporter.DestinationType seizeDestinationType;
	/**
	 * Decides how createEntry picks the cell. SP_SPECIFIC_SLOT takes the cell from slot() and is
	 * the only policy reserveAndStore accepts for an agent that already carries a rack
	 * reservation; the other two raise an error for such agents.
	 */
	public SlottingPolicy slottingPolicy;
	/**
	 * Copied into releaseTrans at creation and whenever set_releaseDestinationType changes it.
	 */
	public ReleaseTransporter.DestinationType releaseDestinationType;
	/**
	 * The answer given to the release block's movingGoHome question for every agent and unit;
	 * shouldGoHome passes it on unchanged.
	 */
	public boolean movingGoHome;
	/**
	 * Mirrored into seizeTrans at creation by configureSeizeTransporter and on change by its hook.
	 */
	public boolean customizeTransporterChoice;
	/**
	 * Mirrored into seizeTrans at creation and on change; the default dispatches the nearest
	 * transporter.
	 */
	public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
	/**
	 * Mirrored into the seize block at creation by applySeizeDefaults and on change by its hook.
	 */
	public boolean customizeResourceChoice;
	@MireMexInternalCodegenAPI
	private static String[] cachedParameterNames;
	/**
	 * Aliases of library enum constants, so code written inside this block's customizable
	 * functions can name policy values without qualifying them. They hold no state of their own.
	 */
	public static final SlottingPolicy SP_ACCORDING_TO_STORAGE = SlottingPolicy.SP_ACCORDING_TO_STORAGE;
	public static final SlottingPolicy SP_RANDOM_AVAILABLE = SlottingPolicy.SP_RANDOM_AVAILABLE;
	public static final SlottingPolicy SP_SPECIFIC_SLOT = SlottingPolicy.SP_SPECIFIC_SLOT;
	public static final RackResourceType RESOURCE_TRANSPORTER = RackResourceType.RESOURCE_TRANSPORTER;
	public static final RackResourceType RESOURCE_SRM = RackResourceType.RESOURCE_SRM;
	public static final RackResourceType RESOURCE_PML = RackResourceType.RESOURCE_PML;
	public static final RackResourceType RESOURCE_NONE = RackResourceType.RESOURCE_NONE;
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME = ReleaseTransporter.MP_RETURNS_TO_HOME;
	public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_EACH_TIME = ReleaseTransporter.RP_EACH_TIME;
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME = ReleaseTransporter.MP_RETURNS_TO_NEAREST_HOME;
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_GO_TO = ReleaseTransporter.MP_GO_TO;
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS = ReleaseTransporter.MP_STAYS_WHERE_IT_IS;
	public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS = ReleaseTransporter.RP_IF_NO_OTHER_TASKS;
	public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR = ReleaseTransporter.DEST_CONVEYOR;
	public static final ReleaseTransporter.DestinationType RELEASE_NODE = ReleaseTransporter.DEST_NODE;
	public static final ReleaseTransporter.DestinationType RELEASE_XYZ = ReleaseTransporter.DEST_XYZ;
	public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR_STATION = ReleaseTransporter.DEST_CONVEYOR_STATION;
	public static final ReleaseTransporter.DestinationType RELEASE_POSITION_ON_CONVEYOR = ReleaseTransporter.DEST_POSITION_ON_CONVEYOR;
	public static final ReleaseTransporter.DestinationType RELEASE_PATH = ReleaseTransporter.DEST_PATH;
	public static final ReleaseTransporter.DestinationType RELEASE_ATTRACTOR = ReleaseTransporter.DEST_ATTRACTOR;
	public static final ResourceUsageState USAGE_BUSY = ResourceUsageState.USAGE_BUSY;
	public static final ResourceUsageState USAGE_IDLE = ResourceUsageState.USAGE_IDLE;
	public static final ResourceUsageState USAGE_NOT_COUNTED = ResourceUsageState.USAGE_NOT_COUNTED;
	public static final ResourcePreemptionPolicy WPP_NO_PREEMPTION = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
	public static final ResourcePreemptionPolicy WPP_TERMINATE = ResourcePreemptionPolicy.PP_TERMINATE;
	public static final WrapUpPolicy WRAP_UP_ALWAYS = WrapUpPolicy.WRAP_UP_ALWAYS;
	public static final WrapUpPolicy WRAP_UP_IF_NO_TASKS = WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
	public static final WrapUpPolicy WRAP_UP_PRIORITY_BASED = WrapUpPolicy.WRAP_UP_PRIORITY_BASED;
	public static final TaskPreemptionPolicy RPP_NO_PREEMPTION = TaskPreemptionPolicy.PP_NO_PREEMPTION;
	public static final TaskPreemptionPolicy RPP_SEIZE_ANY_RESOURCE = TaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
	public static final TaskPreemptionPolicy RPP_WAIT_FOR_ORIGINAL_RESOURCE = TaskPreemptionPolicy.PP_WAIT_FOR_ORIGINAL_RESOURCE;
	public static final ResourceSelectionMode RESOURCE_SELECTION_SOME_UNIT = ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;
	public static final ResourceSelectionMode RESOURCE_SELECTION_NEAREST = ResourceSelectionMode.RESOURCE_SELECTION_NEAREST;
	public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_COMPARISON = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_COMPARISON;
	public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_RATING_VALUE = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_RATING_VALUE;
	public static final SeizeTransporter.DestinationType PICKUP_CONVEYOR = SeizeTransporter.DEST_CONVEYOR;
	public static final SeizeTransporter.DestinationType PICKUP_NODE = SeizeTransporter.DEST_NODE;
	public static final SeizeTransporter.DestinationType PICKUP_XYZ = SeizeTransporter.DEST_XYZ;
	public static final SeizeTransporter.DestinationType PICKUP_PATH = SeizeTransporter.DEST_PATH;
	public static final SeizeTransporter.DestinationType PICKUP_ATTRACTOR = SeizeTransporter.DEST_ATTRACTOR;
	public static final SeizeTransporter.DestinationType PICKUP_CONVEYOR_STATION = SeizeTransporter.DEST_CONVEYOR_STATION;
	public static final SeizeTransporter.DestinationType PICKUP_AGENT = SeizeTransporter.DEST_AGENT;
	public static final SeizeTransporter.DestinationType PICKUP_POSITION_ON_CONVEYOR = SeizeTransporter.DEST_POSITION_ON_CONVEYOR;
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SOME_TRANSPORTER = SeizeTransporter.DISPATCHING_POLICY_SOME_TRANSPORTER;
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_NEAREST = SeizeTransporter.DISPATCHING_POLICY_NEAREST;
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_COMPARISON = SeizeTransporter.DISPATCHING_POLICY_BASED_ON_COMPARISON;
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_RATING_VALUE = SeizeTransporter.DISPATCHING_POLICY_BASED_ON_RATING_VALUE;
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SHORTEST_PATH = SeizeTransporter.DISPATCHING_POLICY_SHORTEST_PATH;
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_NO_PREEMPTION = SeizeTransporter.PP_NO_PREEMPTION;
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_WAIT_FOR_ORIGINAL = SeizeTransporter.PP_WAIT_FOR_ORIGINAL;
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_SEIZE_ANY_RESOURCE = SeizeTransporter.PP_SEIZE_ANY_RESOURCE;
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_TERMINATE = SeizeTransporter.PP_TERMINATE;

	
	/**
	 * Same alias pattern for this block's destination enum and for the markup constants compared
	 * in reserveAndStore, selectRandomSlot and SlottingPolicy.
	 */
	public static final AgentDestination AGENT_DESTINATION_AISLE = AgentDestination.AGENT_DESTINATION_AISLE;
	public static final AgentDestination AGENT_DESTINATION_CELL = AgentDestination.AGENT_DESTINATION_CELL;
	public static final StorageServiceType STORAGE_SERVICE_TYPE_STACKER_CRANES = StorageServiceType.STORAGE_SERVICE_TYPE_STACKER_CRANES;
	public static final RackType RACK_TYPE_DRIVE_IN = RackType.RACK_TYPE_DRIVE_IN;
	
	/**
	 * One AgentState per agent currently inside the block, in arrival order. reserveAndStore adds
	 * the entry while the agent is in WA_1, and onPlainTransferAtExit removes it on the way out.
	 * remove and remove_xjal drop it when an agent is pulled out early. size() reports its count,
	 * and getEntry returns null for any agent not in it.
	 */
	private LinkedHashMap<T, Store<T>.AgentState> agentStates = new LinkedHashMap<T, Store<T>.AgentState>();
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Store.class);
	@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new Scale(10.0);
	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	/**
	 * Moves the agent to AgentState.position with its rotation. The resource-pool, no-resource and
	 * already-held-pool branches all feed into it as their approach to the bay.
	 */
	public MoveTo<T> moveToBay;
	/**
	 * Carries the agent on its transporter to AgentState.position. It neither seizes nor releases:
	 * seizeTrans or setTransporter supplies the transporter beforehand, and releaseTrans frees it
	 * after the put.
	 */
	public MoveByTransporter<T> moveToTarget;
	/**
	 * Puts the agent from the bay into the reserved cell. Its releaseBlock is chosen by
	 * resolveRelease during doCreate, and its enter and exit callbacks run enterRackPutInternal
	 * and exitRackPutInternal.
	 */
	public RackPutInternal rackPutInternal;
	/**
	 * Pool-branch seize; its only resource set is the single pool stored in the agent's
	 * AgentState.
	 */
	public Seize<T> seize;
	/**
	 * Last block on every path. Its onEnter reports onExit and deletes the agent's AgentState, and
	 * its output is mapped to the block's out port.
	 */
	public PlainTransfer<Agent> plainTransfer;
	/**
	 * Crane-branch seize, aimed at the input point of the stacker crane nearest to the agent.
	 */
	public SeizeCrane<T> seizeCr;
	/**
	 * Carries the agent by crane from the input point to the bay position, ahead of the bay queue.
	 */
	public MoveByCrane<T> moveByCrane;
	/**
	 * Releases the transporter on the transporter branch after the put.
	 */
	public ReleaseTransporter<T> releaseTrans;
	@MireMexInternalAPI
	public Release<T> release;
	/**
	 * Exit owned by selectOutputIn1 that leads to seizeTrans. Like the other SelectOutputOut
	 * fields, it has no logic of its own and is taken when getSeizeOutput or getReleaseOutput
	 * returns it.
	 */
	public SelectOutputOut<T> transporterSeize;
	// Element: selectOutputIn1
	public SelectOutputIn<T> selectOutputIn1;
	// Element: craneSeize
	public SelectOutputOut<T> craneSeize;
	// Element: resourceSeize
	public SelectOutputOut<T> resourceSeize;
	// Element: withoutResource
	public SelectOutputOut<T> withoutResource;
	// Element: transporterRelease
	public SelectOutputOut<T> transporterRelease;
	// Element: storagePutLogicByCrane
	public SelectOutputOut<T> storagePutLogicByCrane;
	// Element: resourceRelease
	public SelectOutputOut<T> resourceRelease;
	/**
	 * Exit of selectOutputIn2 that skips any release and goes straight to plainTransfer.
	 */
	public SelectOutputOut<T> withoutResourceExit;
	// Element: selectOutputIn2
	public SelectOutputIn<T> selectOutputIn2;
	// Element: rackBayQueue
	public RackBayQueue rackBayQueue;
	/**
	 * Transporter-branch seize; its fleet and destination queries forward to this block's public
	 * functions.
	 */
	public SeizeTransporter<T> seizeTrans;
	/**
	 * Load-onto-transporter delay, timed by loadingTime and shared by the seizeTrans path and the
	 * already-held transporter path.
	 */
	public Delay<T> loading;
	/**
	 * Zero-length entrance delay. Its onEnter creates the agent's AgentState, chooses and reserves
	 * the cell, and computes the target position before selectOutputIn1 routes the agent.
	 */
	public Delay<T> WA_1;
	/**
	 * Exit of selectOutputIn1 for agents already riding a transporter when useAlreadySeized is on.
	 */
	public SelectOutputOut<T> transporterAlreadySeized;
	// Element: pmlAlreadySeized
	public SelectOutputOut<T> pmlAlreadySeized;
	// Element: setTransporter
	public Delay<T> setTransporter;
	// Element: setPML
	public Delay<T> setPML;
	// Element: loadingCrane
	public Delay<T> loadingCrane;
	/**
	 * Carries the agent by crane from the bay queue to the reserved cell's position, which lies
	 * half a shelf height below the cell.
	 */
	public MoveByCrane<T> moveToCellByCrane;
	// Element: selectStoragePutLogic
	public SelectOutputIn<Agent> selectStoragePutLogic;
	// Element: storagePutLogicInternal
	public SelectOutputOut<T> storagePutLogicInternal;
	// Element: unloadingCrane
	public Delay<T> unloadingCrane;
	/**
	 * Releases the stacker crane and clears the agent's SRM unit.
	 */
	public ReleaseCrane<T> releaseCr;
	// Element: craneRelease
	public SelectOutputOut<T> craneRelease;
	/**
	 * Block input; doCreate maps it to WA_1's input, so every arriving agent first gets its
	 * AgentState.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	/**
	 * Block output; doCreate maps plainTransfer's output onto it.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1d, LINE_STYLE_SOLID, ARROW_NONE, 0.0);
	
	/**
	 * Default false, so unless configured otherwise the block seizes its own resource according to
	 * resourceType.
	 */
	@MireMexInternalCodegenAPI
	public boolean _useAlreadySeized_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return false;
	}


	/**
	 * Every parameter setter follows this shape. An equal value returns at once without hooks.
	 * Otherwise the field is assigned first, then the parameter's hook receives the previous
	 * value, then onChange runs. Because assignment comes first, a hook that raises an error
	 * leaves the new value stored.
	 */
	public void set_useAlreadySeized( boolean _useAlreadySeized )
	{
		if ( _useAlreadySeized == this.useAlreadySeized )
		{
			return;
		}
		
		final boolean oldValue = this.useAlreadySeized;
		this.useAlreadySeized = _useAlreadySeized;
		onChange_useAlreadySeized_xjal(oldValue);
		onChange();
	}

	/**
	 * Runs the hook again, passing the current value as its argument.
	 */
	protected void onChange_useAlreadySeized()
	{
		onChange_useAlreadySeized_xjal(useAlreadySeized);
	}

	/**
	 * Called after useAlreadySeized is changed; receives the previous value.
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_useAlreadySeized_xjal(boolean oldValue)
	{
		;
	}

	/**
	 * Default is the transporter branch, so an unconfigured block needs a fleet() override;
	 * otherwise createEntry raises an error on the first agent.
	 */
	@MireMexInternalCodegenAPI
	public RackResourceType _resourceType_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return RESOURCE_TRANSPORTER;
	}


	/**
	 * Same setter shape. Its hook raises PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY on any real
	 * change, after the field already holds the new value.
	 */
	public void set_resourceType( RackResourceType _resourceType )
	{
		if ( _resourceType == this.resourceType )
		{
			return;
		}
		
		final RackResourceType oldValue = this.resourceType;
		this.resourceType = _resourceType;
		onChange_resourceType_xjal(oldValue);
		onChange();
	}

	protected void onChange_resourceType()
	{
		onChange_resourceType_xjal(resourceType);
	}

	/**
	 * Called after resourceType is changed; this parameter cannot be changed at runtime, so an error is raised.
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_resourceType_xjal(RackResourceType oldValue)
	{
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("resourceType"));
	}

	/**
	 * Default TIME, the only value for which the SRM loading and storing time functions are
	 * consulted.
	 */
	@MireMexInternalCodegenAPI
	public RackLoadUnloadType _loadUnloadDefinedBy_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME;
	}


	/**
	 * Setter with an empty hook, so a change only affects later calls of loadingTimeOf and
	 * storingTimeOf.
	 */
	public void set_loadUnloadDefinedBy( RackLoadUnloadType _loadUnloadDefinedBy )
	{
		if ( _loadUnloadDefinedBy == this.loadUnloadDefinedBy )
		{
			return;
		}
		
		final RackLoadUnloadType oldValue = this.loadUnloadDefinedBy;
		this.loadUnloadDefinedBy = _loadUnloadDefinedBy;
		onChange_loadUnloadDefinedBy_xjal(oldValue);
		onChange();
	}

	protected void onChange_loadUnloadDefinedBy()
	{
		onChange_loadUnloadDefinedBy_xjal(loadUnloadDefinedBy);
	}

	/**
	 * Called after loadUnloadDefinedBy is changed; receives the previous value.
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_loadUnloadDefinedBy_xjal(RackLoadUnloadType oldValue)
	{
		;
	}

	/**
	 * Pool for the agent on the RESOURCE_PML branch. createEntry stores the result in the agent's
	 * AgentState and raises an ARGUMENT_IS_NULL error when it is null. With this default, the pool
	 * branch therefore fails on the first agent unless overridden.
	 */
	public ResourcePool resourcePool(T agent)
	{
		final Store<T> this_ = this;
		return null;
	}

	/**
	 * Fleet for the agent on the RESOURCE_TRANSPORTER branch. createEntry stores it and raises an
	 * error on null, and seizeTrans asks for it again through seizeFleet. Because the default
	 * resourceType is the transporter branch, the default setup needs this override.
	 */
	public TransporterFleet fleet(T agent)
	{
		final Store<T> this_ = this;
		return null;
	}

	// ANIMATION
	protected ShapeText iconInfoSize ;
	protected ShapeText iconInfoOut ;
	protected ShapeText iconInfoIn ;
	protected ShapeGroup iconInfo ;
	protected ShapeRectangle rectangle ;
	protected ShapeRectangle iconBarActive ;
	protected ShapeLine line ;
	protected ShapeLine line1 ;
	protected ShapeLine line2 ;
	protected ShapeRectangle rectangle1 ;
	protected ShapeRectangle rectangle2 ;
	protected ShapePolyLine polyline3 ;
	protected ShapePolyLine polyline4 ;
	protected ShapeGroup iconMnemonic ;
	protected ShapePolyLine iconInfoButton ;
	protected ShapeLine iconInfoButtonLine ;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoSize_Font = new Font("SansSerif",Font.PLAIN,10) ;
	/**
	 * The three counter texts share one plain 10-point sans-serif font object.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoOut_Font = _iconInfoSize_Font ;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoIn_Font = _iconInfoSize_Font ;
	/**
	 * Shape ids passed to onShapeClick. Only _iconInfo, _rectangle and _iconInfoButton have cases
	 * there. _SHAPE_NEXT_ID_xjal is the first id after the last one used, 17.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoSize =2 ;
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoOut =3 ;
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoIn =4 ;
	@MireMexInternalCodegenAPI
	protected static final int _iconInfo =5 ;
	@MireMexInternalCodegenAPI
	protected static final int _rectangle =6 ;
	@MireMexInternalCodegenAPI
	protected static final int _iconBarActive =7 ;
	@MireMexInternalCodegenAPI
	protected static final int _line =8 ;
	@MireMexInternalCodegenAPI
	protected static final int _line1 =9 ;
	@MireMexInternalCodegenAPI
	protected static final int _line2 =10 ;
	@MireMexInternalCodegenAPI
	protected static final int _rectangle1 =11 ;
	@MireMexInternalCodegenAPI
	protected static final int _rectangle2 =12 ;
	@MireMexInternalCodegenAPI
	protected static final int _polyline3 =13 ;
	@MireMexInternalCodegenAPI
	protected static final int _polyline4 =14 ;
	@MireMexInternalCodegenAPI
	protected static final int _iconMnemonic =15 ;
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoButton =16 ;
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoButtonLine =17 ;
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 18;
	/**
	 * The block's own level, created in createLevel and appended after the superclass levels in
	 * levels8.
	 */
	protected Level level2 ;
	/**
	 * Cache behind releasePolicySwitchTable, filled on its first call.
	 */
	static private volatile int[] cachedIndices;
	static private volatile int[] aisleIndexes;
	private Level[] levels9 ;
	
	/**
	 * Seconds to load the agent onto the transporter in the loading delay. It is drawn on every
	 * call from triangular(0.5, 1, 1.5), so successive agents normally get different times.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double loadingTime(T me)
	{
		final Store<T> this_ = this;
		return triangular(0.5, 1, 1.5);
	}

	/**
	 * Converts the seconds result into the requested units; for example, a draw of 1 second asked
	 * for in minutes yields 1/60.
	 */
	public final double loadingTime(T me, TimeUnits units)
	{
		return SECOND.convertTo(loadingTime(me), units);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_loadingTime()
	{
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_loadingTime()
	{
		return SECOND;
	}

	/**
	 * Crane loading time in seconds, reached through loadingTimeOf only when loadUnloadDefinedBy
	 * is TIME; loadingCrane clamps a negative result to zero.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double loadingTimeSRM(T me)
	{
		final Store<T> this_ = this;
		return triangular(0.5, 1, 1.5);
	}

	public final double loadingTimeSRM(T me, TimeUnits units)
	{
		return SECOND.convertTo(loadingTimeSRM(me), units);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_loadingTimeSRM()
	{
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_loadingTimeSRM()
	{
		return SECOND;
	}

	/**
	 * Default CELL, for which updateDistance stores -1 and the put block fires no storage start or
	 * finish hook.
	 */
	@MireMexInternalCodegenAPI
	public AgentDestination _moveAgentTo_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return AGENT_DESTINATION_CELL;
	}


	/**
	 * Setter whose hook raises an error on any real change, after the assignment.
	 */
	public void set_moveAgentTo( AgentDestination _moveAgentTo )
	{
		if ( _moveAgentTo == this.moveAgentTo )
		{
			return;
		}
		
		final AgentDestination oldValue = this.moveAgentTo;
		this.moveAgentTo = _moveAgentTo;
		onChange_moveAgentTo_xjal(oldValue);
		onChange();
	}

	protected void onChange_moveAgentTo()
	{
		onChange_moveAgentTo_xjal(moveAgentTo);
	}

	/**
	 * Called after moveAgentTo is changed; this parameter cannot be changed at runtime, so an error is raised.
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_moveAgentTo_xjal(AgentDestination oldValue)
	{
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("moveAgentTo"));
	}

	/**
	 * Vertical speed in metres per second, handed to rackPutInternal as liftSpeed. The put block's
	 * callback passes the agent as selectedParent and the seized resource as me, in that order.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double elevationSpeed(Agent selectedParent, Agent me)
	{
		final Store<T> this_ = this;
		return 0.2D;
	}

	public final double elevationSpeed(Agent selectedParent, Agent me, SpeedUnits units)
	{
		return MPS.convertTo(elevationSpeed(selectedParent, me), units);
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_elevationSpeed()
	{
		return MPS;
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_elevationSpeed()
	{
		return MPS;
	}

    //FUNCTIONS:
    //dynamic:
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double storingTimeSRM(T agent, StorageSystem store, Storage storage, StorageCell cell, StorageResourceManagementUnit storageResourceManagementUnit) {
        return 0.0D;
    }

    public final double storingTimeSRM(T agent, StorageSystem store, Storage storage, StorageCell cell, StorageResourceManagementUnit storageResourceManagementUnit, TimeUnits units) {
        return SECOND.convertTo(storingTimeSRM(agent, store, storage, cell, storageResourceManagementUnit), units);
    }

    @MireMexInternalCodegenAPI public TimeUnits getUnitsForCodeOf_storingTimeSRM() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI public TimeUnits getUnitsOf_storingTimeSRM() {
        return TimeUnits.SECOND;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double storingTime(Agent storingAgent, StorageSystem store, Storage storage, StorageCell cell, Agent storingAgent1) {
        return 0.0D;
    }

    public final double storingTime(Agent storingAgent, StorageSystem store, Storage storage, StorageCell cell, Agent storingAgent1, TimeUnits units) {
        return SECOND.convertTo(storingTime(storingAgent, store, storage, cell, storingAgent1), units);
    }

    @MireMexInternalCodegenAPI public TimeUnits getUnitsForCodeOf_storingTime() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI public TimeUnits getUnitsOf_storingTime() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI
    public SeizeTransporter.DestinationType _seizeDestinationType_DefaultValue_xjal() {
        return PICKUP_AGENT;
    }

    /**
     * Use to assign the value for
     * {@link #seizeDestinationType} parameter.
     */
    public void set_seizeDestinationType(SeizeTransporter.DestinationType v) {
        if (v != this.seizeDestinationType) {
            SeizeTransporter.DestinationType oldV = this.seizeDestinationType;
            this.seizeDestinationType = v;
            onChange_seizeDestinationType_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_seizeDestinationType() {
        onChange_seizeDestinationType_xjal(this.seizeDestinationType);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_seizeDestinationType_xjal(SeizeTransporter.DestinationType oldV) {
        SeizeTransporter<?> seizeTrans_xjal = this.seizeTrans;
        SeizeTransporter.DestinationType seizeDestinationType_xjal = this.seizeDestinationType;
        this.seizeTrans.set_destinationType(this.seizeDestinationType);
    }

    /**
     * The seizeDestination functions supply the pickup place for seizeTrans. Each is reached
     * through a private forwarder that drops the block argument, and the two offsets are requested
     * in metres.
     */
    public Path seizeDestinationPath(T agent, Agent destinationAgent) {
        return null;
    }

    public boolean seizeDestinationPathOffsetFromBeginning(T agent, Agent destinationAgent) {
        return false;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double seizeDestinationPathOffset(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public final double seizeDestinationPathOffset(T agent, Agent destinationAgent, LengthUnits units) {
        return METER.convertTo(seizeDestinationPathOffset(agent, destinationAgent), units);
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_seizeDestinationPathOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_seizeDestinationPathOffset() {
        return LengthUnits.METER;
    }

    public Attractor seizeDestinationAttractor(T agent, Agent destinationAgent) {
        return null;
    }

    public Node seizeDestinationNode(T agent, Agent destinationAgent) {
        return null;
    }

    public ConveyorPath seizeDestinationConveyor(T agent, Agent destinationAgent) {
        return null;
    }

    public boolean seizeDestinationConveyorOffsetFromBeginning(T agent, Agent destinationAgent) {
        return false;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double seizeDestinationConveyorOffset(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public final double seizeDestinationConveyorOffset(T agent, Agent destinationAgent, LengthUnits units) {
        return METER.convertTo(seizeDestinationConveyorOffset(agent, destinationAgent), units);
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_seizeDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_seizeDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    public PositionOnConveyor seizeDestinationPositionOnConveyor(T agent, Agent destinationAgent) {
        return null;
    }

    public ConveyorStation seizeDestinationConveyorStation(T agent, Agent destinationAgent) {
        return null;
    }

    /**
     * Pickup coordinates for DEST_XYZ; all three default to zero.
     */
    public double seizeDestinationX(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public double seizeDestinationY(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public double seizeDestinationZ(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public boolean seizeDestinationInNetwork(T agent, Agent destinationAgent) {
        return false;
    }

    public INetwork seizeDestinationNetwork(T agent, Agent destinationAgent) {
        return null;
    }

    public Level seizeDestinationLevel(T agent, Agent destinationAgent) {
        return null;
    }

    @MireMexInternalCodegenAPI
    public SlottingPolicy _slottingPolicy_DefaultValue_xjal() {
        return SP_ACCORDING_TO_STORAGE;
    }

    /**
     * Setter whose hook raises an error on any real change.
     */
    public void set_slottingPolicy(SlottingPolicy v) {
        if (v != this.slottingPolicy) {
            SlottingPolicy oldV = this.slottingPolicy;
            this.slottingPolicy = v;
            onChange_slottingPolicy_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_slottingPolicy() {
        onChange_slottingPolicy_xjal(this.slottingPolicy);
    }

    // The slotting policy is fixed once the block is set up
    @MireMexInternalCodegenAPI
    protected void onChange_slottingPolicy_xjal(SlottingPolicy oldV) {
        error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("slottingPolicy"));
    }

    /**
     * Where to store when slottingPolicy is not SP_SPECIFIC_SLOT. createEntry raises an error on
     * null. It treats a StorageSystem result as a system to search and any other result as a
     * single Storage.
     */
    public RackUnitAggregator storage(T agent) {
        return null;
    }

    /**
     * Target slot for SP_SPECIFIC_SLOT. pointerFromSlot raises an error on null and casts the slot
     * to the SlotPointer it works with.
     */
    public StorageSlot slot(T agent) {
        return null;
    }

    /**
     * Task priority shared by all three seize blocks (pool, crane and transporter) through their
     * forwarders.
     */
    public double priority(T agent) {
        return 0.0D;
    }

    /**
     * Default true; both the pool and the transporter seize ask it.
     */
    public boolean taskMayPreemptOtherTasks(T agent) {
        return true;
    }

    /**
     * Preemption policy for the pool seize; the default is no preemption.
     */
    public TaskPreemptionPolicy resourceTaskPreemptionPolicy(T agent) {
        return RPP_NO_PREEMPTION;
    }

    /**
     * Preemption policy for the transporter seize; the default is no preemption.
     */
    public SeizeTransporter.TransporterTaskPreemptionPolicy transporterTaskPreemptionPolicy(T agent) {
        return TPP_NO_PREEMPTION;
    }

    /**
     * What the transporter seize does with this task when a transporter enters downtime; the
     * default waits for the original transporter.
     */
    public SeizeTransporter.TransporterTaskPreemptionPolicy TransporterSeizeAtDowntimePolicy(T agent, Agent transporter, Downtime downtime) {
        return TPP_WAIT_FOR_ORIGINAL;
    }

    /**
     * Block that receives agents whose transporter task was terminated; the default is null.
     */
    public Enter TransporterSeizeTerminatedTasksEnter(T agent, Agent transporter) {
        return null;
    }

    /**
     * Moving policy handed to releaseTrans; the default returns the transporter home.
     */
    public ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy(Agent agent) {
        return MP_RETURNS_TO_HOME;
    }

    /**
     * Crane moving policy after release. releaseMovingPolicy3 casts the crane to a
     * StorageResourceManagementUnit, and craneReleaseMovingPolicy translates the value through
     * releasePolicySwitchTable.
     */
    public SRMReleaseMovingPolicy releaseMovingPolicySRM(StorageResourceManagementUnit storageResourceManagementUnit) {
        return SRMReleaseMovingPolicy.SRM_RELEASE_MOVING_POLICY_GO_HOME;
    }

    @MireMexInternalCodegenAPI
    public ReleaseTransporter.DestinationType _releaseDestinationType_DefaultValue_xjal() {
        return RELEASE_NODE;
    }

    /**
     * Setter whose hook pushes the value into releaseTrans.
     */
    public void set_releaseDestinationType(ReleaseTransporter.DestinationType v) {
        if (v != this.releaseDestinationType) {
            ReleaseTransporter.DestinationType oldV = this.releaseDestinationType;
            this.releaseDestinationType = v;
            onChange_releaseDestinationType_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_releaseDestinationType() {
        onChange_releaseDestinationType_xjal(this.releaseDestinationType);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_releaseDestinationType_xjal(ReleaseTransporter.DestinationType oldV) {
        ReleaseTransporter<?> releaseTrans_xjal = this.releaseTrans;
        ReleaseTransporter.DestinationType releaseDestinationType_xjal = this.releaseDestinationType;
        this.releaseTrans.set_destinationType(this.releaseDestinationType);
    }

    /**
     * The releaseDestination functions supply the place a released transporter goes. releaseTrans
     * reaches each through a resolveRelease forwarder, and the two offsets are requested in
     * metres.
     */
    public Path releaseDestinationPath(Agent agent) {
        return null;
    }

    /**
     * Default true: the path offset is measured from the path's start.
     */
    public boolean releaseDestinationPathOffsetFromBeginning(Agent agent) {
        return true;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double releaseDestinationPathOffset(Agent agent) {
        return 0.0D;
    }

    public final double releaseDestinationPathOffset(Agent agent, LengthUnits units) {
        return METER.convertTo(releaseDestinationPathOffset(agent), units);
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_releaseDestinationPathOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_releaseDestinationPathOffset() {
        return LengthUnits.METER;
    }

    public Attractor releaseDestinationAttractor(Agent agent) {
        return null;
    }

    public Node releaseDestinationNode(Agent agent) {
        return null;
    }

    public ConveyorPath releaseDestinationConveyor(Agent agent) {
        return null;
    }

    public boolean releaseDestinationConveyorOffsetFromBeginning(Agent agent) {
        return true;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double releaseDestinationConveyorOffset(Agent agent) {
        return 0.0D;
    }

    public final double releaseDestinationConveyorOffset(Agent agent, LengthUnits units) {
        return METER.convertTo(releaseDestinationConveyorOffset(agent), units);
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_releaseDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_releaseDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    public PositionOnConveyor releaseDestinationPositionOnConveyor(Agent agent) {
        return null;
    }

    public ConveyorStation releaseDestinationConveyorStation(Agent agent) {
        return null;
    }

    public double releaseDestinationX(Agent agent) {
        return 0.0D;
    }

    public double releaseDestinationY(Agent agent) {
        return 0.0D;
    }

    public double releaseDestinationZ(Agent agent) {
        return 0.0D;
    }

    public boolean releaseDestinationInNetwork(Agent agent) {
        return false;
    }

    /**
     * Default true: released pool units go home.
     */
    @MireMexInternalCodegenAPI
    public boolean _movingGoHome_DefaultValue_xjal() {
        return true;
    }

    public void set_movingGoHome(boolean v) {
        if (v != this.movingGoHome) {
            boolean oldV = this.movingGoHome;
            this.movingGoHome = v;
            onChange_movingGoHome_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_movingGoHome() {
        onChange_movingGoHome_xjal(this.movingGoHome);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_movingGoHome_xjal(boolean oldV) {}

    public INetwork releaseDestinationNetwork(Agent agent) {
        return null;
    }

    public Level releaseDestinationLevel(Agent agent) {
        return null;
    }

    /**
     * Default returns the transporter only when it has no other tasks.
     */
    public ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy(Agent agent) {
        return RP_IF_NO_OTHER_TASKS;
    }

    /**
     * Pairwise transporter comparison used by seizeTrans; the default is false.
     */
    public boolean transporterComparison(Agent transporter1, Agent transporter2, T agent) {
        return false;
    }

    /**
     * The four wrap-up functions feed the release block's wrap-up task. Defaults: wrap up only
     * when there are no other tasks, priority 0, no preemption, counted as busy.
     */
    public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent resource) {
        return WRAP_UP_IF_NO_TASKS;
    }

    public double wrapUpTaskPriority(T agent, Agent resource) {
        return 0.0D;
    }

    public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T agent, Agent resource) {
        return WPP_NO_PREEMPTION;
    }

    public ResourceUsageState wrapUpUsageState(T agent, Agent resource) {
        return USAGE_BUSY;
    }

    @MireMexInternalCodegenAPI
    public boolean _customizeTransporterChoice_DefaultValue_xjal() {
        return false;
    }

    /**
     * Setter whose hook forwards the value to seizeTrans.
     */
    public void set_customizeTransporterChoice(boolean v) {
        if (v != this.customizeTransporterChoice) {
            boolean oldV = this.customizeTransporterChoice;
            this.customizeTransporterChoice = v;
            onChange_customizeTransporterChoice_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_customizeTransporterChoice() {
        onChange_customizeTransporterChoice_xjal(this.customizeTransporterChoice);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_customizeTransporterChoice_xjal(boolean oldV) {
        SeizeTransporter<?> seizeTrans_xjal = this.seizeTrans;
        boolean customizeTransporterChoice_xjal = this.customizeTransporterChoice;
        this.seizeTrans.set_customizeTransporterChoice(this.customizeTransporterChoice);
    }

    /**
     * Transporter filter for seizeTrans; the default accepts every transporter.
     */
    public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
        return true;
    }

    @MireMexInternalCodegenAPI
    public SeizeTransporter.DispatchingPolicy _dispatchingPolicy_DefaultValue_xjal() {
        // Default dispatches the nearest transporter.
        return DISPATCHING_POLICY_NEAREST;
    }

    /**
     * Setter whose hook forwards the value to seizeTrans.
     */
    public void set_dispatchingPolicy(SeizeTransporter.DispatchingPolicy v) {
        if (v != this.dispatchingPolicy) {
            SeizeTransporter.DispatchingPolicy oldV = this.dispatchingPolicy;
            this.dispatchingPolicy = v;
            onChange_dispatchingPolicy_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_dispatchingPolicy() {
        onChange_dispatchingPolicy_xjal(this.dispatchingPolicy);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_dispatchingPolicy_xjal(SeizeTransporter.DispatchingPolicy oldV) {
        SeizeTransporter<?> seizeTrans_xjal = this.seizeTrans;
        SeizeTransporter.DispatchingPolicy dispatchingPolicy_xjal = this.dispatchingPolicy;
        this.seizeTrans.set_dispatchingPolicy(this.dispatchingPolicy);
    }

    /**
     * Per-transporter rating for seizeTrans; the default is 0.
     */
    public double transporterRating(Agent transporter, T agent) {
        return 0.0D;
    }

    @MireMexInternalCodegenAPI
    public boolean _customizeResourceChoice_DefaultValue_xjal() {
        return false;
    }

    /**
     * Setter whose hook forwards the value to the seize block.
     */
    public void set_customizeResourceChoice(boolean v) {
        if (v != this.customizeResourceChoice) {
            boolean oldV = this.customizeResourceChoice;
            this.customizeResourceChoice = v;
            onChange_customizeResourceChoice_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_customizeResourceChoice() {
        onChange_customizeResourceChoice_xjal(this.customizeResourceChoice);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_customizeResourceChoice_xjal(boolean oldV) {
        Seize<?> seize_xjal = this.seize;
        boolean customizeResourceChoice_xjal = this.customizeResourceChoice;
        this.seize.set_customizeResourceChoice(this.customizeResourceChoice);
    }

    /**
     * Unit filter for the pool seize; the default accepts every unit.
     */
    public boolean resourceChoiceCondition(T agent, Agent resource, ResourcePool resourcePool) {
        return true;
    }

    /**
     * Default selection takes some available unit.
     */
    public ResourceSelectionMode resourceSelectionMode(T agent, ResourcePool resourcePool) {
        return RESOURCE_SELECTION_SOME_UNIT;
    }

    /**
     * Rating and comparison for the pool seize; defaults are 0 and false.
     */
    public double resourceRating(Agent resource, T agent) {
        return 0.0D;
    }

    public boolean resourceComparison(Agent resource1, Agent resource2, T agent) {
        return false;
    }

    /**
     * Fired at the end of reserveAndStore, after the cell is reserved, the target position is
     * computed and the AgentState is in the map.
     */
    public void onEnter(T agent) {
    }

    /**
     * Fired when a pool unit is seized, or when setPML takes the agent's single moving unit on the
     * already-held path. The agent's speed has just been set to the unit's speed read in metres
     * per second. Whatever speed the agent has afterwards is saved for restoreSpeed.
     */
    public void onSeizeResource(T agent, Agent resource) {
    }

    /**
     * Fired by seizeTrans after the transporter is recorded as the agent's seized resource.
     */
    public void onSeizeTransporter(T agent, Agent transporter) {
    }

    @MireMexInternalCodegenAPI
    static private Map<String, IElementDescriptor> elementDescriptors9 = createElementDescriptors(Store.class);

    /**
     * Fired by seizeSRMUnit once the stacker crane for the reserved cell is known; i is the unit
     * index of the agent's cell pointer.
     */
    public void onSeizeSRM(T agent, StorageResourceManagementUnit unit, int i) {
        Store<T> self = this;
    }

    /**
     * Fired by the pool seize when the unit has arrived.
     */
    public void onResourceArrived(T agent, Agent resource) {
        Store<T> self = this;
    }

    /**
     * Fired when the transporter loading delay starts, with the resource recorded in the agent's
     * RackItemExtension.
     */
    public void onLoadingStart(T agent, Agent resource) {
        Store<T> self = this;
    }

    /**
     * Fired when the crane loading delay starts, after the crane's controller has registered the
     * loading state.
     */
    public void onLoadingStartSRM(T agent, StorageResourceManagementUnit unit) {
        Store<T> self = this;
    }

    /**
     * Fired when the transporter loading delay ends.
     */
    public void onLoadingFinished(T agent, Agent resource) {
        Store<T> self = this;
    }

    /**
     * Fired when the crane loading delay ends.
     */
    public void onLoadingFinishedSRM(T agent, StorageResourceManagementUnit unit) {
        Store<T> self = this;
    }

    /**
     * Fired only with AGENT_DESTINATION_AISLE on a non-crane branch, as the put starts. time is
     * the storingTime result in seconds, which rackPutInternal also uses as its delay.
     */
    public void onStorageStart(T agent, Agent resource, double time, StorageCell cell) {
        Store<T> self = this;
    }

    /**
     * Fired when the crane unloading delay starts; time is that delay in seconds, already clamped
     * to at least zero.
     */
    public void onStorageStartSRM(T agent, StorageResourceManagementUnit unit, double time, StorageCell cell) {
        Store<T> self = this;
    }

    /**
     * Fired when a non-crane put ends under AGENT_DESTINATION_AISLE, and for every crane agent
     * when unloadingCrane finishes.
     */
    public void onStorageFinished(T agent) {
        Store<T> self = this;
    }

    /**
     * Fired after releaseUnit has reset a released pool unit's rotation, preemption lock and
     * seized reference.
     */
    public void onReleaseResource(T agent, Agent resource) {
        Store<T> self = this;
    }

    /**
     * Fired after releaseUnit has reset a released transporter. The transporter may already have
     * been added back to its level's system and marked idle.
     */
    public void onReleaseTransporter(T agent, Agent transporter) {
        Store<T> self = this;
    }

    /**
     * Fired when the crane is released, after the agent's SRM unit is cleared.
     */
    public void onReleaseSRM(T agent, StorageResourceManagementUnit unit) {
        Store<T> self = this;
    }

    /**
     * Fired as the agent enters plainTransfer, just before its AgentState is deleted. It receives
     * the cell of the state's pointer and that storage's system.
     */
    public void onExit(T agent, StorageSystem system, StorageCell cell) {
        Store<T> self = this;
    }

    /**
     * Shared removal hook. It is called from the remove callbacks of moveToBay, moveToTarget (via
     * exitTransporterMove), seize, seizeCr, moveByCrane, moveToCellByCrane, seizeTrans, loading,
     * WA_1 and loadingCrane.
     */
    public void onRemove(T agent) {
        Store<T> self = this;
    }

    /**
     * Fired when seizeTrans terminates the agent's transporter task.
     */
    public void TransporterOnTaskTerminated(T agent, Agent transporter) {
        Store<T> self = this;
    }

    /**
     * Suspend and resume hooks. Before each fires, the agent's seized resource is cleared on
     * suspend and set back on resume.
     */
    public void onTaskSuspendedTransporter(T agent, Agent transporter) {
        Store<T> self = this;
    }

    public void onTaskSuspendedResource(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onTaskResumedResource(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onTaskResumedTransporter(T agent, Agent transporter) {
        Store<T> self = this;
    }

    /**
     * Fills every parameter from its default method after the superclass defaults. Fields are
     * assigned directly, so no change hooks run here.
     */
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues            ( );
        useAlreadySeized = _useAlreadySeized_DefaultValue_xjal();
        resourceType = _resourceType_DefaultValue_xjal();
        loadUnloadDefinedBy = _loadUnloadDefinedBy_DefaultValue_xjal();
        moveAgentTo = _moveAgentTo_DefaultValue_xjal();
        seizeDestinationType = _seizeDestinationType_DefaultValue_xjal();
        slottingPolicy = _slottingPolicy_DefaultValue_xjal();
        releaseDestinationType = _releaseDestinationType_DefaultValue_xjal();
        movingGoHome = _movingGoHome_DefaultValue_xjal();
        customizeTransporterChoice   = _customizeTransporterChoice_DefaultValue_xjal();
        dispatchingPolicy = _dispatchingPolicy_DefaultValue_xjal();
        customizeResourceChoice = _customizeResourceChoice_DefaultValue_xjal();
    }

    /**
     * Sets a parameter by name. With notify, the typed setter runs, including hooks that raise
     * errors for fixed parameters; without it, the field is assigned directly. The value is cast,
     * so a wrong type throws ClassCastException and null for a boolean throws on unboxing. Names
     * not listed go to the superclass.
     */
    @Override
    public boolean setParameter(String name, Object value, boolean notify) {
        switch (name) {
            case "useAlreadySeized": { if (notify) set_useAlreadySeized((Boolean) value); else useAlreadySeized = (Boolean) value; } return true;
            case "resourceType": { if (notify) set_resourceType((RackResourceType) value); else resourceType = (RackResourceType) value; } return true;
            case "loadUnloadDefinedBy": { if (notify) set_loadUnloadDefinedBy((RackLoadUnloadType) value); else loadUnloadDefinedBy = (RackLoadUnloadType) value; } return true;
            case "moveAgentTo": { if (notify) set_moveAgentTo((AgentDestination) value); else moveAgentTo = (AgentDestination) value; } return true;
            case "seizeDestinationType": { if (notify) set_seizeDestinationType((SeizeTransporter.DestinationType) value); else seizeDestinationType = (SeizeTransporter.DestinationType) value; } return true;
            case "slottingPolicy": { if (notify) set_slottingPolicy((SlottingPolicy) value); else slottingPolicy = (SlottingPolicy) value; } return true;
            case "releaseDestinationType": { if (notify) set_releaseDestinationType((ReleaseTransporter.DestinationType) value); else releaseDestinationType = (ReleaseTransporter.DestinationType) value; } return true;
            case "movingGoHome": { if (notify) set_movingGoHome((Boolean) value); else movingGoHome = (Boolean) value; } return true;
            case "customizeTransporterChoice": { if (notify) set_customizeTransporterChoice((Boolean) value); else customizeTransporterChoice = (Boolean) value; } return true;
            case "customizeResourceChoice": { if (notify) set_customizeResourceChoice((Boolean) value); else customizeResourceChoice = (Boolean) value; } return true;
            case "dispatchingPolicy": { if (notify) set_dispatchingPolicy((SeizeTransporter.DispatchingPolicy) value); else dispatchingPolicy = (SeizeTransporter.DispatchingPolicy) value; } return true;
        }

        return super.setParameter(name, value, notify);
    }

    /**
     * This method's own type variable T shadows the block's T. Because of the unchecked cast, a
     * wrong expected type fails only where the caller uses the result.
     */
    @Override
    public <T> T getParameter(String name) {
        Object value;
        switch (name) {
            case "useAlreadySeized": { value = useAlreadySeized; break; }
            case "resourceType": { value = resourceType; break; }
            case "loadUnloadDefinedBy": { value = loadUnloadDefinedBy; break; }
            case "moveAgentTo": { value = moveAgentTo; break; }
            case "seizeDestinationType": { value = seizeDestinationType; break; }
            case "slottingPolicy": { value = slottingPolicy; break; }
            case "releaseDestinationType": { value = releaseDestinationType; break; }
            case "movingGoHome": { value = movingGoHome; break; }
            case "customizeTransporterChoice": { value = customizeTransporterChoice; break; }
            case "customizeResourceChoice": { value = customizeResourceChoice; break; }
            case "dispatchingPolicy": { value = dispatchingPolicy; break; }
            default : return super.getParameter(name);
        }
        return (T) value;
    }

    /**
     * Built once: superclass names first, then this block's names in the order added, ending with
     * dispatchingPolicy and then customizeResourceChoice.
     */
    @Override
    public String[] getParameterNames() {
        if (cachedParameterNames == null) {
            List<String> names = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
            names.add("useAlreadySeized");
            names.add("resourceType");
            names.add("loadUnloadDefinedBy");
            names.add("moveAgentTo");
            names.add("seizeDestinationType");
            names.add("slottingPolicy");
            names.add("releaseDestinationType");
            names.add("movingGoHome");
            names.add("customizeTransporterChoice");
            names.add("dispatchingPolicy");
            names.add("customizeResourceChoice");
            cachedParameterNames = names.toArray(new String[names.size()]);
        }
        return cachedParameterNames;
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors9;
    }

    @Override
    public Scale getScale() { return scale;}

    /**
     * Matches by identity against each embedded block; anything else goes to the superclass.
     */
    @Override
    public String getNameOf(Agent agent) {
        if (agent == moveToBay) return "moveToBay";
        if (agent == moveToTarget) return "moveToTarget";
        if (agent == rackPutInternal) return "rackPutInternal";
        if (agent == seize) return "seize";
        if (agent == plainTransfer) return "plainTransfer";
        if (agent == seizeCr) return "seizeCr";
        if (agent == moveByCrane) return "moveByCrane";
        if (agent == releaseTrans) return "releaseTrans";
        if (agent == release) return "release";
        if (agent == transporterSeize) return "transporterSeize";
        if (agent == selectOutputIn1) return "selectOutputIn1";
        if (agent == craneSeize) return "craneSeize";
        if (agent == resourceSeize) return "resourceSeize";
        if (agent == withoutResource) return "withoutResource";
        if (agent == transporterRelease) return "transporterRelease";
        if (agent == storagePutLogicByCrane) return "storagePutLogicByCrane";
        if (agent == resourceRelease) return "resourceRelease";
        if (agent == withoutResourceExit) return "withoutResourceExit";
        if (agent == selectOutputIn2) return "selectOutputIn2";
        if (agent == rackBayQueue) return "rackBayQueue";
        if (agent == seizeTrans) return "seizeTrans";
        if (agent == loading) return "loading";
        if (agent == WA_1) return "WA_1";
        if (agent == transporterAlreadySeized) return "transporterAlreadySeized";
        if (agent == pmlAlreadySeized) return "pmlAlreadySeized";
        if (agent == setTransporter) return "setTransporter";
        if (agent == setPML) return "setPML";
        if (agent == loadingCrane) return "loadingCrane";
        if (agent == moveToCellByCrane) return "moveToCellByCrane";
        if (agent == selectStoragePutLogic) return "selectStoragePutLogic";
        if (agent == storagePutLogicInternal) return "storagePutLogicInternal";
        if (agent == unloadingCrane) return "unloadingCrane";
        if (agent == releaseCr) return "releaseCr";
        if (agent == craneRelease) return "craneRelease";
        return super.getNameOf(agent);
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
     * The anonymous MoveTo asks this block for its coordinates and rotation, which come from the
     * agent's AgentState.position; its removal hook runs onRemove.
     */
    protected MoveTo<T> instantiate_moveToBay_xjal() {
        return new MoveTo<T>(getEngine(), this, null) {
            public double destinationX(T agent) {
                return Store.this.getMoveToDestinationX(this, agent);
            }

            public double destinationY(T agent) {
                return Store.this.getMoveToDestinationY(this, agent);
            }

            public double destinationZ(T agent) {
                return Store.this.getMoveToDestinationZ(this, agent);
            }

            public double destinationRotation(T agent) {
                return Store.this.getMoveToRotation(this, agent);
            }

            public void onRemove(T agent) {
                Store.this.clearMoveToAgent(this, agent);
            }
        };
    }

    /**
     * XYZ destination with rotation on; the other settings take MoveTo defaults. doCreate passes
     * null for the table argument.
     */
    private void setupMoveToBayParameters(MoveTo<T> self, TableInput input) {
        self.mode = self._mode_DefaultValue_xjal();
        self.destinationType = MoveTo.DEST_XYZ;
        self.destinationInNetwork = self._destinationInNetwork_DefaultValue_xjal();
        self.useOffsets = self._useOffsets_DefaultValue_xjal();
        self.straightMovement = self._straightMovement_DefaultValue_xjal();
        self.destinationUseRotation = true;
        self.restoreSpeedOnArrival = self._restoreSpeedOnArrival_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void prepareMoveToBay(MoveTo<T> self, TableInput input) {}

    /**
     * beforeMove calls prioritizeCurrentTask for multi-load transporters ahead of the move.
     */
    protected MoveByTransporter<T> instantiate_moveToTarget_xjal() {
        return new MoveByTransporter<T>(getEngine(), this, null) {
            @Override
            void beforeMove(Agent transporter) {
                TransporterExtension extension = transporter.ext(TransporterExtension.class);
                if (extension.isMultiLoad()) {
                    transporter.ext(ResourceUnitMultiExtension.class).prioritizeCurrentTask();
                }
            }

            @Override
            public double destinationX(T agent, Agent transporter) {
                return Store.this.getMoveByTransporterDestinationX(this, agent, transporter);
            }

            @Override
            public double destinationY(T agent, Agent transporter) {
                return Store.this.getMoveByTransporterDestinationY(this, agent, transporter);
            }

            @Override
            public double destinationZ(T agent, Agent transporter) {
                return Store.this.getMoveByTransporterDestinationZ(this, agent, transporter);
            }

            @Override
            public Level destinationLevel(T agent, Agent transporter) {
                return Store.this.getMoveByTransporterLevel(this, agent, transporter);
            }

            // enterTransporterMove is the method that runs when the agent leaves this block.
            @Override
            public void onExit(T agent) {
                Store.this.enterTransporterMove(this, agent);
            }

            @Override
            public void onRemove(T agent) {
                Store.this.exitTransporterMove(this, agent);
            }
        };
    }

    /**
     * XYZ destination taken from AgentState. seizeTransporter and releaseTransporter are off
     * because agents arrive already holding a transporter, and releaseTrans frees it later.
     */
    private void setupMoveToTargetParameters(MoveByTransporter<T> self, TableInput input) {
        self.destinationType = MoveByTransporter.DEST_XYZ;
        self.seizeTransporter = false;
        self.seizeDestinationType = self._seizeDestinationType_DefaultValue_xjal();
        self.customizeTransporterChoice = self._customizeTransporterChoice_DefaultValue_xjal();
        self.dispatchingPolicy = self._dispatchingPolicy_DefaultValue_xjal();
        self.canceledDestinationType = self._canceledDestinationType_DefaultValue_xjal();
        self.releaseTransporter = false;
        self.releaseDestinationType = self._releaseDestinationType_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void prepareMoveToTarget(MoveByTransporter<T> self, TableInput input) {}

    protected RackPutInternal instantiate_rackPutInternal_xjal() {
        // Tugger transporters neither apply the cargo position offset nor move into the slot;
        // every other resource does both.
        return new RackPutInternal(getEngine(), this, null) {
            @MireMexInternalAPI
            public boolean useCargoPositionOffset(Agent resource) {
                return !TuggerUtils.isTuggerAgent(resource);
            }

            @MireMexInternalAPI
            public boolean shouldResourceMove(Agent resource) {
                return !TuggerUtils.isTuggerAgent(resource);
            }

            // A multi-load transporter finishes its current task as soon as it is released early
            @MireMexInternalAPI
            public void onEarlyRelease(Agent resource) {
                TransporterExtension extension = resource.ext(TransporterExtension.class);
                if (extension.isMultiLoad()) {
                    resource.ext(ResourceUnitMultiExtension.class).removePriorityTask();
                    resource.ext(ResourceUnitMultiExtension.class).onTaskFinished();
                }
            }

            // The put block's queries map onto this block's state: the free-space flag, the delay
            // from AgentState.distance, the lift speed from elevationSpeed, and a detach time of
            // 0.
            public void onEnter(Agent agent) {
                Store.this.enterRackPutInternal(this, agent);
            }

            public void onExit(Agent agent) {
                Store.this.exitRackPutInternal(this, agent);
            }

            public Boolean isFreeSpace(Agent agent) {
                return Store.this.freeSpaceNavigationOf(this, agent);
            }

            public double delayTime(Agent agent) {
                return Store.this.distanceOf(this, agent);
            }

            public double liftSpeed(Agent agent, Agent resource) {
                return Store.this.rackPutElevationSpeed(this, agent, resource);
            }

            public int detachTime(Agent agent) {
                return Store.this.rackPutLimit(this, agent);
            }
        };
    }

    /**
     * releaseBlock depends on useAlreadySeized and resourceType as they stand during doCreate. It
     * is null with useAlreadySeized on or with no resource.
     */
    private void setupRackPutInternalParameters(RackPutInternal self, TableInput input) {
        self.releaseBlock = resolveRelease();
    }

    @MireMexInternalCodegenAPI
    private void prepareRackPutInternal(RackPutInternal self, TableInput input) {}

  private LinkedHashMap<T, Store<T>.AgentState> agentRecords = new LinkedHashMap<>();

  /**
   * Every seize callback forwards with the block itself as the first argument. Most private
   * forwarders ignore that argument and call the public customizable function.
   */
  protected Seize<T> instantiate_seize_xjal() {
    return new Seize<T>(getEngine(), this, null) {
        @Override
        public ResourcePool[][] resourceSets(T t) {
            return Store.this.seizeResourcePools(this, t);
        }

        @Override
        public boolean sendResources(T t, Agent resource) {
            return Store.this.isSeizeResourceAllowed(this, t, resource);
        }

        @Override
        public boolean attachResources(T t, Agent resource) {
            return Store.this.isSeizeAvailable(this, t, resource);
        }

        @Override
        public double priority(T t) {
            return Store.this.seizeResourcePriority(this, t);
        }

        @Override
        public boolean taskMayPreemptOtherTasks(T t) {
            return Store.this.seizeMayPreemptOthers(this, t);
        }

        @Override
        public TaskPreemptionPolicy taskPreemptionPolicy(T t) {
            return Store.this.seizePreemptionPolicy(this, t);
        }

        @Override
        public boolean resourceChoiceCondition(T t, Agent resource, ResourcePool pool) {
            return Store.this.seizeChoiceCondition(this, t, resource, pool);
        }

        @Override
        public ResourceSelectionMode resourceSelectionMode(T t, ResourcePool pool) {
            return Store.this.seizeSelectionMode(this, t, pool);
        }

        @Override
        public double resourceRating(Agent resource, T t) {
            return Store.this.seizeRating(this, resource, t);
        }

        @Override
        public boolean resourceComparison(Agent resource1, Agent resource2, T t) {
            return Store.this.seizeComparison(this, resource1, resource2, t);
        }

        // Units canceled during seizing go to this block's release block, consistent with
        // CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP set in applySeizeDefaults.
        @Override
        public Release canceledUnitsRelease(T t, Agent resource) {
            return Store.this.releaseOf(this, t, resource);
        }

        @Override
        public void onSeizeUnit(T t, Agent resource) {
            Store.this.onResourceSeized(this, t, resource);
        }

        @Override
        public void onPrepareUnit(T t, Agent resource) {
            Store.this.resourceArrived(this, t, resource);
        }

        @Override
        public void onRemove(T t) {
            Store.this.removeSeized(this, t);
        }

        @Override
        public void onTaskSuspended(T t, Agent resource) {
            Store.this.onResourceSuspended(this, t, resource);
        }

        @Override
        public void onTaskResumed(T t, Agent resource) {
            Store.this.onResourceResumed(this, t, resource);
        }
    };
}

/**
 * Block defaults except: unlimited capacity, terminated tasks removed from the flowchart, canceled
 * units sent to release wrap-up, and customizeResourceChoice copied from this block's parameter.
 */
private void applySeizeDefaults(Seize<T> block, TableInput table){
    block.seizeFromOnePool = block._seizeFromOnePool_DefaultValue_xjal();
    block.seizePolicy = block._seizePolicy_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    block.maximumCapacity = true;
    block.destinationType = block._destinationType_DefaultValue_xjal();
    block.entityLocationQueue = block._entityLocationQueue_DefaultValue_xjal();
    block.terminatedTaskProcessing = Seize.TERMINATED_REMOVE_FROM_FLOWCHART;
    block.suspendResumeEntities = block._suspendResumeEntities_DefaultValue_xjal();
    block.customizeResourceChoice = customizeResourceChoice;
    block.taskStartBlocksAreConnected = block._taskStartBlocksAreConnected_DefaultValue_xjal();
    block.taskStartBlocks = block._taskStartBlocks_DefaultValue_xjal();
    block.enableTimeout = block._enableTimeout_DefaultValue_xjal();
    block.enablePreemption = block._enablePreemption_DefaultValue_xjal();
    block.canceledUnitsBehavior = Seize.CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishSeizeSetup(Seize<T> block, TableInput table){
}

protected PlainTransfer<Agent> instantiate_plainTransfer_xjal() {
    return new PlainTransfer<Agent>(getEngine(), this, null) {
        // Entering plainTransfer is where the block's bookkeeping ends: onPlainTransferAtExit
        // reports onExit and forgets the agent.
        public void onEnter(Agent t) {
            Store.this.onPlainTransferAtExit(this, t);
        }
    };
}

private void applyPlainTransferDefaults(PlainTransfer<Agent> block, TableInput table){
}

@MireMexInternalCodegenAPI
private void finishPlainTransferSetup(PlainTransfer<Agent> block, TableInput table){
}

/**
 * The crane seize targets the crane system of the agent's storage, at the input point of the crane
 * nearest the agent. Its safeHeight is 0 after the crane type check.
 */
protected SeizeCrane<T> instantiate_seizeCr_xjal() {
    return new SeizeCrane<T>(getEngine(), this, null) {

        @Override
        public Crane crane(T agent) {
            return Store.this.craneForSeize(this, agent);
        }

        @Override
        public double destinationX(T agent) {
            return Store.this.seizeCraneX(this, agent);
        }

        @Override
        public double destinationY(T agent) {
            return Store.this.seizeCraneY(this, agent);
        }

        @Override
        public double destinationZ(T agent) {
            return Store.this.seizeCraneZ(this, agent);
        }

        @Override
        public double priority(T agent) {
            return Store.this.seizeCranePriority(this, agent);
        }

        @Override
        public double safeHeight(Agent agent, Crane crane) {
            return Store.this.seizeCraneTravelTime(this, agent, crane);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_safeHeight() {
            return METER;
        }

        @Override
        public void onEnter(T agent) {
            Store.this.validateSeizeCrane(this, agent);
        }

        @Override
        public void onRemove(T agent) {
            Store.this.removeSeizeCrane(this, agent);
        }

        @Override
        public void onSeize(T agent, Crane crane) {
            Store.this.seizeSRMUnit(this, agent, crane);
        }
    };
}

/**
 * XYZ destination; the other settings take their defaults.
 */
private void applySeizeCraneDefaults(SeizeCrane<T> block, TableInput table){
    block.destinationType = SeizeCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishSeizeCraneSetup(SeizeCrane<T> block, TableInput table){
}

/**
 * The crane moves to AgentState.position lowered by waitTime, on the storage's level.
 */
protected MoveByCrane<T> instantiate_moveByCrane_xjal() {
    return new MoveByCrane<T>(getEngine(), this, null) {
        @Override
        public double destinationX(T agent) {
            return Store.this.getCraneX(this, agent);
        }

        @Override
        public double destinationY(T agent) {
            return Store.this.getCraneY(this, agent);
        }

        @Override
        public double destinationZ(T agent) {
            return Store.this.getCraneElevation(this, agent);
        }

        @Override
        public Level destinationLevel(T agent) {
            return Store.this.getCraneLevel(this, agent);
        }

        @Override
        public double safeHeight(T agent, Crane crane) {
            return Store.this.craneTravelTime(this, agent, crane);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_safeHeight() {
            return METER;
        }

        @Override
        public void onRemove(T agent) {
            Store.this.removeByCrane(this, agent);
        }
    };
}

/**
 * seizeCrane and releaseCrane are off: seizeCr holds the crane beforehand and releaseCr frees it
 * after the put.
 */
private void applyMoveByCraneDefaults(MoveByCrane<T> block, TableInput table){
    block.destinationType = MoveByCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
    block.seizeCrane = false;
    block.releaseCrane = false;
}

@MireMexInternalCodegenAPI
private void finishMoveByCraneSetup(MoveByCrane<T> block, TableInput table){
}

/**
 * Every destination query goes to a resolveRelease forwarder, with offsets in metres.
 * onReleaseTransporter runs releaseUnit with prematurely set to true.
 */
protected ReleaseTransporter<T> instantiate_releaseTrans_xjal() {
    return new ReleaseTransporter<T>(getEngine(), this, null) {
        @Override
        public ReleaseTransporter.TransporterReleaseMovingPolicy movingPolicy(Agent t) {
            return Store.this.resolveReleaseMovingPolicy(this, t);
        }

        @Override
        public Path destinationPath(Agent t) {
            return Store.this.resolveReleasePath(this, t);
        }

        @Override
        public boolean destinationPathOffsetFromBeginning(Agent t) {
            return Store.this.resolveReleasePathOffsetFromBeginning(this, t);
        }

        @Override
        public double destinationPathOffset(Agent t) {
            return Store.this.resolveReleasePathOffset(this, t);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
            return METER;
        }

        @Override
        public Attractor destinationAttractor(Agent t) {
            return Store.this.resolveReleaseAttractor(this, t);
        }

        @Override
        public Node destinationNode(Agent t) {
            return Store.this.resolveReleaseNode(this, t);
        }

        @Override
        public ConveyorPath destinationConveyor(Agent t) {
            return Store.this.resolveReleaseConveyor(this, t);
        }

        @Override
        public boolean destinationConveyorOffsetFromBeginning(Agent t) {
            return Store.this.resolveReleaseConveyorOffsetFromBeginning(this, t);
        }

        @Override
        public double destinationConveyorOffset(Agent t) {
            return Store.this.resolveReleaseConveyorOffset(this, t);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
            return METER;
        }

        @Override
        public PositionOnConveyor destinationPositionOnConveyor(Agent t) {
            return Store.this.resolveReleasePositionOnConveyor(this, t);
        }

        @Override
        public ConveyorStation destinationConveyorStation(Agent t) {
            return Store.this.resolveReleaseConveyorStation(this, t);
        }

        @Override
        public double destinationX(Agent t) {
            return Store.this.resolveReleaseX(this, t);
        }

        @Override
        public double destinationY(Agent t) {
            return Store.this.resolveReleaseY(this, t);
        }

        @Override
        public double destinationZ(Agent t) {
            return Store.this.resolveReleaseZ(this, t);
        }

        @Override
        public boolean destinationInNetwork(Agent t) {
            return Store.this.resolveReleaseInNetwork(this, t);
        }

        @Override
        public INetwork destinationNetwork(Agent t) {
            return Store.this.resolveReleaseNetwork(this, t);
        }

        @Override
        public Level destinationLevel(Agent t) {
            return Store.this.resolveReleaseLevel(this, t);
        }

        @Override
        public ReleaseTransporter.TransporterReleaseReturnPolicy returnPolicy(Agent t) {
            return Store.this.resolveReleaseReturnPolicy(this, t);
        }

        @Override
        public void onReleaseTransporter(T t, Agent seizedTransporter) {
            Store.this.notifyReleaseTransporter(this, t, seizedTransporter);
        }
    };
}

/**
 * Takes the block parameter; its change hook keeps the two in step afterwards.
 */
private void applyReleaseTransporterDefaults(ReleaseTransporter<T> block, TableInput table){
    block.destinationType = releaseDestinationType;
}

@MireMexInternalCodegenAPI
private void finishReleaseTransporterSetup(ReleaseTransporter<T> block, TableInput table){
}

/**
 * Wrap-up settings come from the public wrap-up functions. onReleaseUnit resets the unit, and
 * onExit restores the agent speed saved when the unit was seized.
 */
protected Release<T> instantiate_release_xjal() {
    return new Release<T>(getEngine(), this, null) {
        @Override
        public boolean movingGoHome(T agent, Agent resource) {
            return Store.this.shouldGoHome(this, agent, resource);
        }

        @Override
        public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent resource) {
            return Store.this.wrapUpPolicyOf(this, agent, resource);
        }

        @Override
        public double wrapUpTaskPriority(T agent, Agent resource) {
            return Store.this.wrapUpPriorityOf(this, agent, resource);
        }

        @Override
        public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T agent, Agent resource) {
            return Store.this.wrapUpPreemptionPolicyOf(this, agent, resource);
        }

        @Override
        public ResourceUsageState wrapUpUsageState(T agent, Agent resource) {
            return Store.this.wrapUpUsageStateOf(this, agent, resource);
        }

        @Override
        public void onReleaseUnit(T t, Agent resource) {
            Store.this.notifyReleaseResource(this, t, resource);
        }

        @Override
        public void onExit(T t) {
            Store.this.restoreSpeed(this, t);
        }
    };
}

private void applyReleaseDefaults(Release<T> block, TableInput table){
    block.releaseMode = block._releaseMode_DefaultValue_xjal();
    block.seizeBlocks = block._seizeBlocks_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishReleaseSetup(Release<T> block, TableInput table){
    // Speed of 10 m/s given to the release block after its configuration.
    block.setSpeed(10.0, MPS);
}

/**
 * Exit object, tied to selectOutputIn1 by linkTransporterSeizeOutput. The raw constructor gives an
 * unchecked conversion to SelectOutputOut<T>, as with the other exits.
 */
protected SelectOutputOut<T> instantiate_transporterSeize_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkTransporterSeizeOutput(SelectOutputOut<T> block, TableInput table){
block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishTransporterSeizeOutput(SelectOutputOut<T> block, TableInput table){
}

/**
 * Selector after WA_1: getSeizeOutput picks the exit for each arriving agent.
 */
protected SelectOutputIn<T> instantiate_selectOutputIn1_xjal() {
    return new SelectOutputIn<T>(getEngine(), this, null) {
        public SelectOutputOut choice (T t){
            return Store.this.seizeOutputOf(this, t);
        }
    };
}

/**
 * Non-probabilistic choice with choiceIsVolatile set on, the same as the other two selectors.
 */
private void applySelectOutputIn1Defaults(SelectOutputIn<T> block, TableInput table){
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
}

@MireMexInternalCodegenAPI
private void finishSelectOutputIn1Setup(SelectOutputIn<T> block, TableInput table){
}

/**
 * Exit of selectOutputIn1 leading to seizeCr.
 */
protected SelectOutputOut<T> instantiate_craneSeize_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkCraneSeizeOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishCraneSeizeOutput(SelectOutputOut<T> block, TableInput table){
}

/**
 * Exit of selectOutputIn1 leading to the pool seize.
 */
protected SelectOutputOut<T> instantiate_resourceSeize_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkResourceSeizeOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishResourceSeizeOutput(SelectOutputOut<T> block, TableInput table){
}

/**
 * Exit of selectOutputIn1 leading straight to moveToBay when no resource is used.
 */
protected SelectOutputOut<T> instantiate_withoutResource_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkWithoutResourceOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishWithoutResourceOutput(SelectOutputOut<T> block, TableInput table){
}

/**
 * Exit of selectOutputIn2 leading to releaseTrans.
 */
protected SelectOutputOut<T> instantiate_transporterRelease_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkTransporterReleaseOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn2;
}

@MireMexInternalCodegenAPI
private void finishTransporterReleaseOutput(SelectOutputOut<T> block, TableInput table){
}

/**
 * Exit of selectStoragePutLogic leading to moveToCellByCrane.
 */
protected SelectOutputOut<T> instantiate_storagePutLogicByCrane_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkStoragePutLogicByCraneOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectStoragePutLogic;
}

@MireMexInternalCodegenAPI
private void finishStoragePutLogicByCraneOutput(SelectOutputOut<T> block, TableInput table){
}

/**
 * Exit of selectOutputIn2 leading to the pool release.
 */
protected SelectOutputOut<T> instantiate_resourceRelease_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkResourceReleaseOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn2;
}

@MireMexInternalCodegenAPI
private void finishResourceReleaseOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_withoutResourceExit_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkWithoutResourceExitOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn2;
}

@MireMexInternalCodegenAPI
private void finishWithoutResourceExitOutput(SelectOutputOut<T> block, TableInput table){
}

/**
 * Selector after the put. onEnter first clears the no-preemption lock that enterRackPutInternal
 * placed on the seized resource, then getReleaseOutput picks the release exit.
 */
protected SelectOutputIn<T> instantiate_selectOutputIn2_xjal() {
    return new SelectOutputIn<T>(getEngine(), this, null) {
        public SelectOutputOut choice (T t){
            return Store.this.releaseOutputOf(this, t);
        }

        public void onEnter(T t) {
            Store.this.releasePreemptionLock(this, t);
        }
    };
}

private void applySelectOutputIn2Defaults(SelectOutputIn<T> block, TableInput table){
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
}

@MireMexInternalCodegenAPI
private void finishSelectOutputIn2Setup(SelectOutputIn<T> block, TableInput table){
}

/**
 * The queue keys agents by the bay of their cell pointer. On leaving the queue, the storage
 * controller is told the bay is being accessed for storing.
 */
protected RackBayQueue instantiate_rackBayQueue_xjal() {
    return new RackBayQueue(getEngine(), this, null) {
        public BayPointer bay(Agent agent) {
            return Store.this.bayPointerOf(this, agent);
        }

        public void onExit(Agent agent, BayPointer pointer) {
            Store.this.notifyBayAccessStoring(this, agent, pointer);
        }
    };
}

private void applyRackBayQueueDefaults(RackBayQueue block, TableInput table){
    block.store = block._store_DefaultValue_xjal();
    block.ignoreAccessibility = block._ignoreAccessibility_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishRackBayQueueSetup(RackBayQueue block, TableInput table){
}

	/**
	 * Every transporter seize query forwards to a public function of this block, with offsets in
	 * metres. Seize, suspend and resume keep the agent's seized resource in RackItemExtension up
	 * to date.
	 */
	protected SeizeTransporter<T> instantiate_seizeTrans_xjal() {
		return new SeizeTransporter<T>(getEngine(), this, null) {
			@Override
			public TransporterFleet fleet(T agent) {
				return Store.this.seizeFleet(this, agent);
			}

			@Override
			public Path destinationPath(T agent, Agent transporter) {
				return Store.this.seizeDestinationPath2(this, agent, transporter);
			}

			@Override
			public boolean destinationPathOffsetFromBeginning(T agent, Agent transporter) {
				return Store.this.seizePathOffsetFromBeginning(this, agent, transporter);
			}

			@Override
			public double destinationPathOffset(T agent, Agent transporter) {
				return Store.this.seizePathOffset(this, agent, transporter);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
				return METER;
			}

			@Override
			public Attractor destinationAttractor(T agent, Agent transporter) {
				return Store.this.seizeAttractor(this, agent, transporter);
			}

			@Override
			public Node destinationNode(T agent, Agent transporter) {
				return Store.this.seizeNode(this, agent, transporter);
			}

			@Override
			public ConveyorPath destinationConveyor(T agent, Agent transporter) {
				return Store.this.seizeConveyor(this, agent, transporter);
			}

			@Override
			public boolean destinationConveyorOffsetFromBeginning(T agent, Agent transporter) {
				return Store.this.seizeConveyorOffsetFromBeginning(this, agent, transporter);
			}

			@Override
			public double destinationConveyorOffset(T agent, Agent transporter) {
				return Store.this.seizeConveyorOffset(this, agent, transporter);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
				return METER;
			}

			@Override
			public PositionOnConveyor destinationPositionOnConveyor(T agent, Agent transporter) {
				return Store.this.seizePositionOnConveyor(this, agent, transporter);
			}

			@Override
			public ConveyorStation destinationConveyorStation(T agent, Agent transporter) {
				return Store.this.seizeConveyorStation(this, agent, transporter);
			}

			@Override
			public double destinationX(T agent, Agent transporter) {
				return Store.this.seizeX(this, agent, transporter);
			}

			@Override
			public double destinationY(T agent, Agent transporter) {
				return Store.this.seizeY(this, agent, transporter);
			}

			@Override
			public double destinationZ(T agent, Agent transporter) {
				return Store.this.seizeZ(this, agent, transporter);
			}

			@Override
			public boolean destinationInNetwork(T agent, Agent transporter) {
				return Store.this.seizeInNetwork(this, agent, transporter);
			}

			@Override
			public INetwork destinationNetwork(T agent, Agent transporter) {
				return Store.this.seizeNetwork(this, agent, transporter);
			}

			@Override
			public Level destinationLevel(T agent, Agent transporter) {
				return Store.this.seizeLevel(this, agent, transporter);
			}

			@Override
			public double priority(T agent) {
				return Store.this.seizePriority(this, agent);
			}

			@Override
			public boolean taskMayPreemptOtherTasks(T agent) {
				return Store.this.transporterMayPreemptOthers(this, agent);
			}

			@Override
			public SeizeTransporter.TransporterTaskPreemptionPolicy taskPreemptionPolicy(T agent) {
				return Store.this.transporterPreemptionPolicyOf(this, agent);
			}

			@Override
			public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
				return Store.this.transporterChoiceConditionOf(this, agent, transporter, fleet);
			}

			@Override
			public boolean transporterComparison(Agent bestTransporter, Agent transporter, T agent) {
				return Store.this.transporterComparisonOf(this, bestTransporter, transporter, agent);
			}

			@Override
			public double transporterRating(Agent transporter, T agent) {
				return Store.this.transporterRatingOf(this, transporter, agent);
			}

			@Override
			public SeizeTransporter.TransporterTaskPreemptionPolicy atDowntimePolicy(T agent, Agent transporter,
					Downtime downtime) {
				return Store.this.seizeDowntimePolicy(this, agent, transporter, downtime);
			}

			@Override
			public Enter terminatedTasksEnter(T agent, Agent transporter) {
				return Store.this.seizeTerminatedTasksEnter2(this, agent, transporter);
			}

			@Override
			public void onSeizeTransporter(T agent, Agent transporter) {
				Store.this.notifySeizeTransporter(this, agent, transporter);
			}

			@Override
			public void onTaskTerminated(T agent, Agent transporter) {
				Store.this.notifyTaskTerminated(this, agent, transporter);
			}

			@Override
			public void onRemove(T agent) {
				Store.this.removeSeizeTransporter(this, agent);
			}

			@Override
			public void onTaskSuspended(T agent, Agent transporter) {
				Store.this.notifyTaskSuspended(this, agent, transporter);
			}

			@Override
			public void onTaskResumed(T agent, Agent transporter) {
				Store.this.notifyTaskResumed(this, agent, transporter);
			}
		};
	}

	/**
	 * Copies the three block parameters and leaves canceledDestinationType at its default.
	 */
	private void configureSeizeTransporter(SeizeTransporter<T> seizeTrans, TableInput table) {
		seizeTrans.destinationType = seizeDestinationType;
		seizeTrans.customizeTransporterChoice = customizeTransporterChoice;
		seizeTrans.dispatchingPolicy = dispatchingPolicy;
		seizeTrans.canceledDestinationType = seizeTrans._canceledDestinationType_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void emptySeizeTransporterSetup(SeizeTransporter<T> seizeTrans, TableInput table) {
	}

	/**
	 * Delay with database logging off. Its duration comes from loadingTime in seconds, with the
	 * loading hooks fired on enter and exit.
	 */
	protected Delay<T> instantiate_loading_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.loadingDelayTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double maxTimeOut) {
				Store.this.onDelayEntered(this, agent, maxTimeOut);
			}

			public void onExit(T agent) {
				Store.this.onLoadingDelayExited(this, agent);
			}

			public void onRemove(T agent) {
				Store.this.onDelayRemoved(this, agent);
			}
		};
	}

	/**
	 * Unlimited capacity; the other settings take their defaults.
	 */
	private void configureLoadingDelay(Delay<T> loadingDelay, TableInput table) {
		loadingDelay.type = loadingDelay._type_DefaultValue_xjal();
		loadingDelay.capacity = loadingDelay._capacity_DefaultValue_xjal();
		loadingDelay.maximumCapacity = true;
		loadingDelay.entityLocation = loadingDelay._entityLocation_DefaultValue_xjal();
		loadingDelay.pushProtocol = loadingDelay._pushProtocol_DefaultValue_xjal();
		loadingDelay.restoreEntityLocationOnExit = loadingDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		loadingDelay.forceStatisticsCollection = loadingDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	/**
	 * Speed of 10 m/s applied after configuration, as for the other delays that set it.
	 */
	@MireMexInternalCodegenAPI
	private void setLoadingDelaySpeed(Delay<T> loadingDelay, TableInput table) {
		loadingDelay.setSpeed(10.0, MPS);
	}

	/**
	 * Zero-length delay whose onEnter does all per-agent setup in reserveAndStore; the time
	 * argument is not read.
	 */
	protected Delay<T> instantiate_WA_1_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			public double delayTime(T agent) {
				return Store.this.zeroLoadingDelay(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double moveStartTime) {
				Store.this.reserveAndStore(this, agent, moveStartTime);
			}

			public void onRemove(T agent) {
				Store.this.removeAgent(this, agent);
			}
		};
	}

	/**
	 * Unlimited capacity; the other settings take their defaults.
	 */
	private void configureWA1Delay(Delay<T> wa1Delay, TableInput table) {
		wa1Delay.type = wa1Delay._type_DefaultValue_xjal();
		wa1Delay.capacity = wa1Delay._capacity_DefaultValue_xjal();
		wa1Delay.maximumCapacity = true;
		wa1Delay.entityLocation = wa1Delay._entityLocation_DefaultValue_xjal();
		wa1Delay.pushProtocol = wa1Delay._pushProtocol_DefaultValue_xjal();
		wa1Delay.restoreEntityLocationOnExit = wa1Delay._restoreEntityLocationOnExit_DefaultValue_xjal();
		wa1Delay.forceStatisticsCollection = wa1Delay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void emptyWA1DelaySetup(Delay<T> wa1Delay, TableInput table) {
	}

	/**
	 * Exit of selectOutputIn1 leading to setTransporter, for agents that arrive on a transporter.
	 */
	protected SelectOutputOut<T> instantiate_transporterAlreadySeized_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configureTransporterAlreadySeized(SelectOutputOut<T> transporterAlreadySeized, TableInput table) {
		transporterAlreadySeized.selectOutputIn = selectOutputIn1;
	}

	@MireMexInternalCodegenAPI
	private void emptyTransporterAlreadySeizedSetup(SelectOutputOut<T> transporterAlreadySeized, TableInput table) {
	}

	/**
	 * Exit of selectOutputIn1 leading to setPML, for agents holding a single moving pool unit.
	 */
	protected SelectOutputOut<T> instantiate_pmlAlreadySeized_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configurePmlAlreadySeized(SelectOutputOut<T> pmlAlreadySeized, TableInput table) {
		pmlAlreadySeized.selectOutputIn = selectOutputIn1;
	}

	@MireMexInternalCodegenAPI
	private void emptyPmlAlreadySeizedSetup(SelectOutputOut<T> pmlAlreadySeized, TableInput table) {
	}

	/**
	 * Zero-length delay that records the transporter carrying the agent as its seized resource
	 * before loading.
	 */
	protected Delay<T> instantiate_setTransporter_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.zeroStoringDelay(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double moveStartTime) {
				Store.this.seizeResource(this, agent, moveStartTime);
			}
		};
	}

	private void configureSetTransporterDelay(Delay<T> setTransporterDelay, TableInput table) {
		setTransporterDelay.type = setTransporterDelay._type_DefaultValue_xjal();
		setTransporterDelay.capacity = setTransporterDelay._capacity_DefaultValue_xjal();
		setTransporterDelay.maximumCapacity = true;
		setTransporterDelay.entityLocation = setTransporterDelay._entityLocation_DefaultValue_xjal();
		setTransporterDelay.pushProtocol = setTransporterDelay._pushProtocol_DefaultValue_xjal();
		setTransporterDelay.restoreEntityLocationOnExit = setTransporterDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		setTransporterDelay.forceStatisticsCollection = setTransporterDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setSetTransporterDelaySpeed(Delay<T> setTransporterDelay, TableInput table) {
		setTransporterDelay.setSpeed(10.0, MPS);
	}

	/**
	 * Zero-length delay that takes the agent's single moving unit and handles it as the pool seize
	 * would a seized unit.
	 */
	protected Delay<T> instantiate_setPML_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.zeroSeizeDelay(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double moveStartTime) {
				Store.this.startSeizeResource(this, agent, moveStartTime);
			}
		};
	}

	private void configureSetPmlDelay(Delay<T> setPmlDelay, TableInput table) {
		setPmlDelay.type = setPmlDelay._type_DefaultValue_xjal();
		setPmlDelay.capacity = setPmlDelay._capacity_DefaultValue_xjal();
		setPmlDelay.maximumCapacity = true;
		setPmlDelay.entityLocation = setPmlDelay._entityLocation_DefaultValue_xjal();
		setPmlDelay.pushProtocol = setPmlDelay._pushProtocol_DefaultValue_xjal();
		setPmlDelay.restoreEntityLocationOnExit = setPmlDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		setPmlDelay.forceStatisticsCollection = setPmlDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setSetPmlDelaySpeed(Delay<T> setPmlDelay, TableInput table) {
		setPmlDelay.setSpeed(10.0, MPS);
	}

	/**
	 * Crane loading delay, timed by loadingTimeSRM clamped at zero. onEnter registers the crane's
	 * loading state, and onExit fires the finish hook.
	 */
	protected Delay<T> instantiate_loadingCrane_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.getSeizeDelay(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double delayTime) {
				Store.this.startLoading(this, agent, delayTime);
			}

			public void onExit(T agent) {
				Store.this.finishLoading(this, agent);
			}

			public void onRemove(T agent) {
				Store.this.removeDelivered(this, agent);
			}
		};
	}

	private void configureLoadingCraneDelay(Delay<T> loadingCraneDelay, TableInput table) {
		loadingCraneDelay.type = loadingCraneDelay._type_DefaultValue_xjal();
		loadingCraneDelay.capacity = loadingCraneDelay._capacity_DefaultValue_xjal();
		loadingCraneDelay.maximumCapacity = true;
		loadingCraneDelay.entityLocation = loadingCraneDelay._entityLocation_DefaultValue_xjal();
		loadingCraneDelay.pushProtocol = loadingCraneDelay._pushProtocol_DefaultValue_xjal();
		loadingCraneDelay.restoreEntityLocationOnExit = loadingCraneDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		loadingCraneDelay.forceStatisticsCollection = loadingCraneDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setLoadingCraneDelaySpeed(Delay<T> loadingCraneDelay, TableInput table) {
		loadingCraneDelay.setSpeed(10.0, MPS);
	}

	/**
	 * Moves the crane to the reserved cell's position; its safeHeight is 0 after the crane type
	 * check.
	 */
	protected MoveByCrane<T> instantiate_moveToCellByCrane_xjal() {
		return new MoveByCrane<T>(getEngine(), this, null) {
			@Override
			public double destinationX(T agent) {
				return Store.this.moveToCellByCraneDestinationX(this, agent);
			}

			@Override
			public double destinationY(T agent) {
				return Store.this.moveToCellByCraneDestinationY(this, agent);
			}

			@Override
			public double destinationZ(T agent) {
				return Store.this.moveToCellByCraneDestinationZ(this, agent);
			}

			@Override
			public Level destinationLevel(T agent) {
				return Store.this.moveToCellByCraneDestinationLevel(this, agent);
			}

			@Override
			public double safeHeight(T loadOwner, Crane crane) {
				return Store.this.moveToCellByCraneSafeHeight(this, loadOwner, crane);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_safeHeight() {
				return METER;
			}

			@Override
			public void onRemove(T agent) {
				Store.this.onMoveToCellByCraneRemove(this, agent);
			}
		};
	}

	private void configureMoveToCellByCrane(MoveByCrane<T> moveToCellByCrane, TableInput table) {
		moveToCellByCrane.destinationType = MoveByCrane.DEST_XYZ;
		moveToCellByCrane.useOperationTime = moveToCellByCrane._useOperationTime_DefaultValue_xjal();
		moveToCellByCrane.seizeCrane = false;
		moveToCellByCrane.releaseCrane = false;
	}

	@MireMexInternalCodegenAPI
	private void emptyMoveToCellByCraneSetup(MoveByCrane<T> moveToCellByCrane, TableInput table) {
	}

	/**
	 * Selector after rackBayQueue: putLogicOf sends crane agents to storagePutLogicByCrane and all
	 * others to storagePutLogicInternal.
	 */
	protected SelectOutputIn<Agent> instantiate_selectStoragePutLogic_xjal() {
		return new SelectOutputIn<Agent>(getEngine(), this, null) {
			@Override
			public SelectOutputOut choice(Agent agent) {
				return Store.this.selectOutput(this, agent);
			}
		};
	}

	private void configureStoragePutSelectIn(SelectOutputIn<Agent> storagePutSelectIn, TableInput table) {
		storagePutSelectIn.conditionIsProbabilistic = false;
		storagePutSelectIn.choiceIsVolatile = true;
	}

	@MireMexInternalCodegenAPI
	private void emptyStoragePutSelectInSetup(SelectOutputIn<Agent> storagePutSelectIn, TableInput table) {
	}

	/**
	 * Exit of selectStoragePutLogic leading straight to rackPutInternal.
	 */
	protected SelectOutputOut<T> instantiate_storagePutLogicInternal_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configureStoragePutLogic(SelectOutputOut<T> storagePutLogicInternal, TableInput table) {
		storagePutLogicInternal.selectOutputIn = selectStoragePutLogic;
	}

	@MireMexInternalCodegenAPI
	private void emptyStoragePutLogicSetup(SelectOutputOut<T> storagePutLogicInternal, TableInput table) {
	}

	/**
	 * Crane unloading delay between moveToCellByCrane and rackPutInternal, timed by storingTimeOf
	 * clamped at zero.
	 */
	protected Delay<T> instantiate_unloadingCrane_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			public double delayTime(T agent) {
				return Store.this.getUnloadingTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double maxTimeOut) {
				Store.this.startStorage(this, agent, maxTimeOut);
			}

			public void onExit(T agent) {
				Store.this.finishStorage(this, agent);
			}
		};
	}

	private void configureUnloadingCraneDelay(Delay<T> unloadingCraneDelay, TableInput table) {
		unloadingCraneDelay.type = unloadingCraneDelay._type_DefaultValue_xjal();
		unloadingCraneDelay.capacity = unloadingCraneDelay._capacity_DefaultValue_xjal();
		unloadingCraneDelay.maximumCapacity = true;
		unloadingCraneDelay.entityLocation = unloadingCraneDelay._entityLocation_DefaultValue_xjal();
		unloadingCraneDelay.pushProtocol = unloadingCraneDelay._pushProtocol_DefaultValue_xjal();
		// Set to false here, while the other delays keep the block default.
		unloadingCraneDelay.restoreEntityLocationOnExit = false;
		unloadingCraneDelay.forceStatisticsCollection = unloadingCraneDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void emptyUnloadingCraneDelaySetup(Delay<T> unloadingCraneDelay, TableInput table) {
	}

	/**
	 * Release policy comes from releaseMovingPolicySRM. onRelease clears the SRM unit and fires
	 * onReleaseSRM, and onExit clears the SRM unit as the agent leaves.
	 */
	protected ReleaseCrane<T> instantiate_releaseCr_xjal() {
		return new ReleaseCrane<T>(getEngine(), this, null) {
			@Override
			public ReleaseCrane.CraneReleaseMovingPolicy returnToInitialPositionPolicy(Crane crane) {
				return Store.this.releaseMovingPolicy3(this, crane);
			}

			@Override
			public double safeHeight(T loadOwner, Crane crane) {
				return Store.this.releaseCraneTime(this, loadOwner, crane);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_safeHeight() {
				return METER;
			}

			@Override
			public void onExit(T agent) {
				Store.this.clearSeizedSRMUnit(this, agent);
			}

			@Override
			public void onRelease(T agent, Crane releasedCrane) {
				Store.this.releaseSRMUnit(this, agent, releasedCrane);
			}
		};
	}

	private void emptyReleaseCraneSetup(ReleaseCrane<T> release, TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void postReleaseCraneSetup(ReleaseCrane<T> release, TableInput table) {
	}

	/**
	 * Exit of selectOutputIn2 leading to releaseCr.
	 */
	protected SelectOutputOut<T> instantiate_craneRelease_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configureCraneRelease(SelectOutputOut<T> craneRelease, TableInput table) {
		craneRelease.selectOutputIn = selectOutputIn2;
	}

	@MireMexInternalCodegenAPI
	private void emptyCraneReleaseSetup(SelectOutputOut<T> craneRelease, TableInput table) {
	}

	/**
	 * The MoveTo coordinates come from AgentState.position, set by computeSlotPosition in
	 * reserveAndStore. The agent must still have its entry; otherwise getEntry returns null and
	 * the field access throws.
	 */
	private double getMoveToDestinationX(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.x;
	}

	private double getMoveToDestinationY(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.y;
	}

	private double getMoveToDestinationZ(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.z;
	}

	private double getMoveToRotation(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.rotation;
	}

	private void clearMoveToAgent(MoveTo<T> moveTo, T agent) {
		onRemove(agent);
	}

	/**
	 * Same target as moveToBay, read through the Position getters.
	 */
	private double getMoveByTransporterDestinationX(MoveByTransporter<T> moveByTransporter, T agent,
			Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.getX();
	}

	private double getMoveByTransporterDestinationY(MoveByTransporter<T> moveByTransporter, T agent,
			Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.getY();
	}

	private double getMoveByTransporterDestinationZ(MoveByTransporter<T> moveByTransporter, T agent,
			Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.getZ();
	}

	/**
	 * Level of the storage that holds the agent's target cell.
	 */
	private Level getMoveByTransporterLevel(MoveByTransporter<T> moveByTransporter, T agent, Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		return state.cellPointer.getStorage().getLevel();
	}

	/**
	 * Runs when the agent leaves moveToTarget. The carrying transporter is taken out of its level
	 * system, a path-guided fleet's transporter is unblocked, and the item is flagged as on the
	 * transporter. exitRackPutInternal adds the resource back to the level system when the entry
	 * has a fleet.
	 */
	private void enterTransporterMove(MoveByTransporter<T> moveByTransporter, T agent) {
		Agent transporter = MaterialHandlingUtils.getTransporterOfItem(agent);
		Level level = transporter.getLevel();
		getSettings().getLevelSystem(level).unlinkAgent(transporter);
		TransporterExtension ext = TransporterExtension.tryExt(transporter);
		if ((ext != null && ext.getFleet() != null)
				&& ext.getFleet().navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
			ext.setBlocked(false);
		}
		MaterialItemExtension materialExt = MaterialItemExtension.ext(agent);
		materialExt.setOnTransporter(true);
	}

	/**
	 * Runs when the agent is removed from moveToTarget; it clears the on-transporter flag after
	 * the removal hook.
	 */
	private void exitTransporterMove(MoveByTransporter<T> moveByTransporter, T agent) {
		onRemove(agent);
		MaterialItemExtension materialExt = MaterialItemExtension.ext(agent);
		materialExt.setOnTransporter(false);
	}

    /**
     * Prepares the agent and its resource as the put into the cell begins.
     */
    private void enterRackPutInternal(RackPutInternal self, Agent agent) {
        RackItemExtension extension = RackItemExtension.ext(agent);
        Storage storage = extension.getStorage();
        Agent seized = RackItemExtension.ext(agent).getSeizedResource();
        // The resource cannot be preempted while the put runs; selectOutputIn2 or releaseUnit
        // lifts this lock afterwards.
        if (seized != null) {
            ResourceUnitExtension resourceUnitExtension = seized.ext(ResourceUnitExtension.class);
            resourceUnitExtension.setCannotBePreempted(true);
        }
        final AgentState state = getEntry(agent);
        if (seized != null) {
            // The resource is detached from the agent. Unless it is a tugger, it is placed at the
            // length-adjusted slot entrance under free-space navigation, or at the bay position
            // computed by computeSlotPosition.
            seized.ext(ResourceUnitExtension.class).setAttached(null);

            if (!TuggerUtils.isTuggerAgent(seized)) {
                if (state.isFreeSpaceNavigation()) {
                    RackReservation rackReservation = extension.getReservation();
                    seized.setPosition(getStorageController(storage).getLengthAdjustedSlotEntrance(
                        rackReservation.getUnit(), rackReservation.getReservedBay().getBay(), seized));
                } else {
                    seized.setPosition(state.position);
                }
            }
        }
        // For a tugger, the agent itself is placed at the slot entrance, at the height of its
        // cargo position on the tugger.
        if (state.usesTransporter()) {
            TransporterExtension transporterExtension = TransporterExtension.ext(seized);
            if (TuggerUtils.isTugger(transporterExtension)) {
                Position facingElement = getStorageController(storage).getSlotEntranceAdd(
                    extension.getReservation().getUnit(),
                    extension.getReservation().getReservedBay().getBay());
                facingElement.z = transporterExtension.tugger().getAgentCargoPosition(agent).getZ();
                agent.setPosition(facingElement);
            }
        }
        // In-slot speed, first match wins: a speed set on the storage; else the transporter
        // fleet's maximum speed or the resource's own speed in m/s; else the agent's own speed.
        if (storage.isSpecifiedInslotSpeed()) {
            extension.setInslotSpeed(storage.getInslotSpeed(SpeedUnits.MPS));
        } else if (seized != null) {
            extension.setInslotSpeed(state.usesTransporter() ? TransporterExtension.ext(seized).getFleet().maximumSpeed(seized)
                : seized.getSpeed(SpeedUnits.MPS));
        } else {
            extension.setInslotSpeed(agent.getSpeed(MPS));
        }
        // Recomputes the put delay for the reserved cell; with AISLE on a non-crane branch, the
        // same value is reported to onStorageStart.
        state.updateDistance((T) agent, extension.getReservedCell());
        if (moveAgentTo == AGENT_DESTINATION_AISLE && !state.isSrm()) {
            CellPointer cellPointer = extension.getReservedCell();
            StorageCell cell = storage.getCell(cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(),
                cellPointer.getDepth());
            onStorageStart((T) agent, seized, state.distance, cell);
        }
        // Saves whether the resource rotated automatically and switches that off for the put;
        // exitRackPutInternal and releaseUnit restore the saved flag.
        if (seized != null) {
            state.resolved = seized.isAutomaticHorizontalRotation();
            seized.setAutomaticHorizontalRotation(false);
        }
    }

    /**
     * Runs when the put into the cell finishes.
     */
    private void exitRackPutInternal(RackPutInternal self, Agent agent) {
        final AgentState state = getEntry(agent);
        // The bay is free again for the next agent waiting in the bay queue (the 005 copy's
        // onRackPutExit; nothing else opens a bay queue once it has let an agent in).
        CellPointer reserved = RackItemExtension.ext(agent).getReservedCell();
        getStorageController(reserved.getStorage()).notifyBayExit(reserved.slot().bay());
        // With a fleet in the entry, the resource goes back into its level system, undoing the
        // unlink done when it left moveToTarget.
        Agent resource = agent.ext(RackItemExtension.class).getSeizedResource();
        if (getEntry(agent).fleet != null && resource != null) {
            Level level = agent.getLevel();
            getSettings().getLevelSystem(level).addAgent(resource);
        }
        if (moveAgentTo == AGENT_DESTINATION_AISLE && !state.isSrm()) {
            onStorageFinished((T) agent);
        }
        // Restores automatic rotation. For a multi-load transporter, it also drops the priority
        // task and marks the task finished.
        if (resource != null) {
            resource.setAutomaticHorizontalRotation(state.resolved);
            TransporterExtension tryExt = resource.tryExt(TransporterExtension.class);
            if (tryExt != null && tryExt.isMultiLoad()) {
                resource.ext(ResourceUnitMultiExtension.class).removePriorityTask();
                ResourceUnitMultiExtension ext = resource.ext(ResourceUnitMultiExtension.class);
                ext.onTaskFinished();
            }
        }
        // The entry now points at the cell actually reserved, which onPlainTransferAtExit later
        // reports through onExit.
        state.cellPointer.set(RackItemExtension.ext(agent).getReservedCell());
        MaterialItemExtension.ext(agent).setStoredFlag(false);
    }

    /**
     * Put-block queries answered from the agent's entry.
     */
    private Boolean freeSpaceNavigationOf(RackPutInternal self, Agent agent) {
        return getEntry(agent).isFreeSpaceNavigation();
    }

    /**
     * Delay the put block takes: the storing time in seconds with AISLE, 0 on the crane branch, -1
     * with CELL.
     */
    private double distanceOf(RackPutInternal self, Agent agent) {
        return getEntry(agent).distance;
    }

    private double rackPutElevationSpeed(RackPutInternal self, Agent agent, Agent resource) {
        return elevationSpeed(agent, resource, SpeedUnits.MPS);
    }

    /**
     * A detach time of 0 for every agent.
     */
    private int rackPutLimit(RackPutInternal self, Agent agent) {
        return 0;
    }

    /**
     * Wraps the entry's pool as the only alternative set.
     */
    private ResourcePool[][] seizeResourcePools(Seize<T> self, T agent) {
        return new ResourcePool[][] { new ResourcePool[] { getEntry(agent).resourcePool } };
    }

    /**
     * Both checks accept every resource.
     */
    private boolean isSeizeResourceAllowed(Seize<T> self, T agent, Agent resource) {
        return true;
    }

    private boolean isSeizeAvailable(Seize<T> self, T agent, Agent resource) {
        return true;
    }

    /**
     * Forwarders from the seize block to the public customizable functions; the block argument is
     * not read.
     */
    private double seizeResourcePriority(Seize<T> self, T agent) {
        return priority(agent);
    }

    private boolean seizeMayPreemptOthers(Seize<T> self, T agent) {
        return taskMayPreemptOtherTasks(agent);
    }

    private TaskPreemptionPolicy seizePreemptionPolicy(Seize<T> self, T agent) {
        return resourceTaskPreemptionPolicy(agent);
    }

    private boolean seizeChoiceCondition(Seize<T> self, T agent, Agent resource, ResourcePool resourcePool) {
        return resourceChoiceCondition(agent, resource, resourcePool);
    }

    private ResourceSelectionMode seizeSelectionMode(Seize<T> self, T agent, ResourcePool resourcePool) {
        return resourceSelectionMode(agent, resourcePool);
    }

    private double seizeRating(Seize<T> self, Agent resource, T agent) {
        return resourceRating(resource, agent);
    }

    private boolean seizeComparison(Seize<T> self, Agent resource, Agent resource2, T agent) {
        return resourceComparison(resource, resource2, agent);
    }

    /**
     * Canceled units always go to this block's release block.
     */
    private Release releaseOf(Seize<T> self, T agent, Agent resource) {
        return release;
    }

    /**
     * Records the unit, then runs onSeizeResource with the agent at the unit's speed read in m/s.
     * The agent's speed after the hook is saved in entry.elapsed for restoreSpeed, and finally the
     * agent gets the unit's speed in default units.
     */
    private void onResourceSeized(Seize<T> self, T agent, Agent resource) {
        RackItemExtension.ext(agent).setSeizedResource(resource);
        agent.setSpeed(resource.getSpeed(MPS));
        onSeizeResource(agent, resource);
        getEntry(agent).elapsed = agent.getSpeed();
        agent.setSpeed(resource.getSpeed());
    }

    private void resourceArrived(Seize<T> self, T agent, Agent resource) {
        onResourceArrived(agent, resource);
    }

    private void removeSeized(Seize<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * While suspended, the agent has no seized resource; resuming records the unit again.
     */
    private void onResourceSuspended(Seize<T> self, T agent, Agent resource) {
        RackItemExtension.ext(agent).setSeizedResource(null);
        onTaskSuspendedResource(agent, resource);
    }

    private void onResourceResumed(Seize<T> self, T agent, Agent resource) {
        RackItemExtension.ext(agent).setSeizedResource(resource);
        onTaskResumedResource(agent, resource);
    }

    /**
     * Reports the final cell and drops the entry. After this, getEntry returns null for the agent,
     * so no later step may read its state.
     */
    private void onPlainTransferAtExit(PlainTransfer<Agent> self, Agent agent) {
        CellPointer cellPointer = getEntry(agent).cellPointer;
        StorageCell cell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(),
            cellPointer.getLevel(), cellPointer.getDepth());
        onExit((T) agent, (StorageSystem) cellPointer.getStorage().getStorageSystem(), cell);
        agentStates.remove(agent);
    }

    /**
     * The crane system of the agent's storage serves as the crane to seize.
     */
    private Crane craneForSeize(SeizeCrane<T> self, T agent) {
        return craneSystemOf(agent);
    }

    /**
     * Crane pickup coordinates: the nearest crane's input point, resolved once and cached in the
     * entry.
     */
    private double seizeCraneX(SeizeCrane<T> self, T agent) {
        return getEntry(agent).getInputPoint().getX();
    }

    private double seizeCraneY(SeizeCrane<T> self, T agent) {
        return getEntry(agent).getInputPoint().getY();
    }

    private double seizeCraneZ(SeizeCrane<T> self, T agent) {
        return getEntry(agent).getInputPoint().getZ();
    }

    private double seizeCranePriority(SeizeCrane<T> self, T agent) {
        return priority(agent);
    }

    /**
     * The second parameter is the crane; the result is 0, or an exception from
     * checkCraneSupported.
     */
    private double seizeCraneTravelTime(SeizeCrane<T> self, Agent crane, Crane agent) {
        return checkCraneSupported(agent);
    }

    /**
     * Any effect comes from craneSystemOf, which raises errors for a storage without a stacker
     * crane system; the null check returns in both cases.
     */
    private void validateSeizeCrane(SeizeCrane<T> self, T agent) {
        if (craneSystemOf(agent) == null) {
            return;
        }
    }

    private void removeSeizeCrane(SeizeCrane<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * Finds the stacker crane for the agent's cell. If none is found, the agent gets no SRM unit
     * and onSeizeSRM is not fired.
     */
    private void seizeSRMUnit(SeizeCrane<T> self, T agent, Crane resource) {
        CellPointer cellPointer = getEntry(agent).cellPointer;
        StorageResourceManagementUnit unit = stackerCraneOf(cellPointer);
        if (cellPointer == null || unit == null) {
            return;
        }
        RackItemExtension.ext(agent).setSeizedSRMUnit(unit);
        onSeizeSRM(agent, unit, cellPointer.getUnit());
    }

    private double getCraneX(MoveByCrane<T> self, T agent) {
        return getEntry(agent).position.x;
    }

    private double getCraneY(MoveByCrane<T> self, T agent) {
        return getEntry(agent).position.y;
    }

    /**
     * Target height is the bay position minus waitTime. waitTime starts at 0 in each AgentState,
     * so by default the crane goes to position.z.
     */
    private double getCraneElevation(MoveByCrane<T> self, T agent) {
        return getEntry(agent).position.z - getEntry(agent).waitTime;
    }

    private Level getCraneLevel(MoveByCrane<T> self, T agent) {
        return getEntry(agent).cellPointer.getStorage().getLevel();
    }

    private double craneTravelTime(MoveByCrane<T> self, T agent, Crane crane) {
        return checkCraneSupported(crane);
    }

    private void removeByCrane(MoveByCrane<T> self, T agent) {
        onRemove(agent);
    }

	/**
	 * Cell position from reservedCellPosition, recomputed from the agent's reservation on each
	 * query.
	 */
	private double moveToCellByCraneDestinationX(MoveByCrane<T> p_block, T p_item)
	{
		return reservedCellPosition(p_item).getX();
	}

	private double moveToCellByCraneDestinationY(MoveByCrane<T> p_block, T p_item)
	{
		return reservedCellPosition(p_item).getY();
	}

	private double moveToCellByCraneDestinationZ(MoveByCrane<T> p_block, T p_item)
	{
		return reservedCellPosition(p_item).getZ();
	}

	private Level moveToCellByCraneDestinationLevel(MoveByCrane<T> p_block, T p_item)
	{
		return getEntry(p_item).cellPointer.getStorage().getLevel();
	}

	private double moveToCellByCraneSafeHeight(MoveByCrane<T> p_block, T p_item, Crane p_crane)
	{
		return checkCraneSupported(p_crane);
	}

	private void onMoveToCellByCraneRemove(MoveByCrane<T> p_block, T p_item)
	{
		onRemove(p_item);
	}

    /**
     * Forwarders from releaseTrans to the public releaseDestination functions; the two offsets are
     * requested in metres to match METER as the code units.
     */
    private ReleaseTransporter.TransporterReleaseMovingPolicy resolveReleaseMovingPolicy(ReleaseTransporter<T> self,
            Agent agent) {
        return releaseMovingPolicy(agent);
    }

    private Path resolveReleasePath(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationPath(agent);
    }

    private boolean resolveReleasePathOffsetFromBeginning(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationPathOffsetFromBeginning(agent);
    }

    private double resolveReleasePathOffset(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationPathOffset(agent, METER);
    }

    private Attractor resolveReleaseAttractor(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationAttractor(agent);
    }

    private Node resolveReleaseNode(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationNode(agent);
    }

    private ConveyorPath resolveReleaseConveyor(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyor(agent);
    }

    private boolean resolveReleaseConveyorOffsetFromBeginning(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyorOffsetFromBeginning(agent);
    }

    private double resolveReleaseConveyorOffset(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyorOffset(agent, METER);
    }

    private PositionOnConveyor resolveReleasePositionOnConveyor(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationPositionOnConveyor(agent);
    }

    private ConveyorStation resolveReleaseConveyorStation(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyorStation(agent);
    }

    private double resolveReleaseX(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationX(agent);
    }

    private double resolveReleaseY(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationY(agent);
    }

    private double resolveReleaseZ(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationZ(agent);
    }

    private boolean resolveReleaseInNetwork(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationInNetwork(agent);
    }

    private INetwork resolveReleaseNetwork(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationNetwork(agent);
    }

    private Level resolveReleaseLevel(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationLevel(agent);
    }

    private ReleaseTransporter.TransporterReleaseReturnPolicy resolveReleaseReturnPolicy(ReleaseTransporter<T> self,
            Agent agent) {
        return releaseReturnPolicy(agent);
    }

    /**
     * A transporter release counts as premature. releaseUnit may therefore return the transporter
     * to its level's system as idle before onReleaseTransporter runs.
     */
    private void notifyReleaseTransporter(ReleaseTransporter<T> self, T agent, Agent resource) {
        releaseUnit(agent, resource, true);
        onReleaseTransporter(agent, resource);
    }

    /**
     * The same value for every agent and unit.
     */
    private boolean shouldGoHome(Release<T> self, T agent, Agent resource) {
        return movingGoHome;
    }

    private WrapUpPolicy wrapUpPolicyOf(Release<T> self, T agent, Agent resource) {
        return wrapUpTaskPolicyType(agent, resource);
    }

    private double wrapUpPriorityOf(Release<T> self, T agent, Agent resource) {
        return wrapUpTaskPriority(agent, resource);
    }

    private ResourcePreemptionPolicy wrapUpPreemptionPolicyOf(Release<T> self, T agent, Agent resource) {
        return wrapUpTaskPreemptionPolicy(agent, resource);
    }

    private ResourceUsageState wrapUpUsageStateOf(Release<T> self, T agent, Agent resource) {
        return wrapUpUsageState(agent, resource);
    }

    /**
     * A pool unit release is not premature, so only the rotation flag, the preemption lock and the
     * seized reference are reset.
     */
    private void notifyReleaseResource(Release<T> self, T agent, Agent resource) {
        releaseUnit(agent, resource, false);
        onReleaseResource(agent, resource);
    }

    /**
     * Restores the speed saved in entry.elapsed when the unit was seized.
     */
    private void restoreSpeed(Release<T> self, T agent) {
        agent.setSpeed(getEntry(agent).elapsed);
    }

    private SelectOutputOut seizeOutputOf(SelectOutputIn<T> self, T agent) {
        return getSeizeOutput(agent);
    }

    private SelectOutputOut releaseOutputOf(SelectOutputIn<T> self, T agent) {
        return getReleaseOutput(agent);
    }

    /**
     * Lifts the no-preemption lock placed on the resource when the put started.
     */
    private void releasePreemptionLock(SelectOutputIn<T> self, T agent) {
        Agent seized = RackItemExtension.ext(agent).getSeizedResource();
        if (seized != null) {
            ResourceUnitExtension ext = seized.ext(ResourceUnitExtension.class);
            ext.setCannotBePreempted(false);
        }
    }

    /**
     * Queue key: the bay of the agent's target slot.
     */
    private BayPointer bayPointerOf(RackBayQueue self, Agent agent) {
        return getEntry(agent).cellPointer.slot().bay();
    }

    /**
     * Tells the controller of the reserved storage that the bay is being accessed for storing,
     * passing the agent's whole rack extension.
     */
    private void notifyBayAccessStoring(RackBayQueue self, Agent agent, BayPointer bayPointer) {
        RackItemExtension extension = RackItemExtension.ext(agent);
        getStorageController(extension.getReservation().getStorage()).onBayAccessStoring(extension);
    }

    /**
     * Forwarders from seizeTrans to the public functions. The Agent argument is the transporter
     * under consideration, and offsets are requested in metres.
     */
    private TransporterFleet seizeFleet(SeizeTransporter<T> self, T agent) {
        return fleet(agent);
    }

    private Path seizeDestinationPath2(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPath(agent, request);
    }

    private boolean seizePathOffsetFromBeginning(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPathOffsetFromBeginning(agent, request);
    }

    private double seizePathOffset(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPathOffset(agent, request, METER);
    }

    private Attractor seizeAttractor(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationAttractor(agent, request);
    }

    private Node seizeNode(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationNode(agent, request);
    }

    private ConveyorPath seizeConveyor(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyor(agent, request);
    }

    private boolean seizeConveyorOffsetFromBeginning(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyorOffsetFromBeginning(agent, request);
    }

    private double seizeConveyorOffset(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyorOffset(agent, request, METER);
    }

    private PositionOnConveyor seizePositionOnConveyor(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPositionOnConveyor(agent, request);
    }

    private ConveyorStation seizeConveyorStation(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyorStation(agent, request);
    }

    private double seizeX(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationX(agent, request);
    }

    private double seizeY(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationY(agent, request);
    }

    private double seizeZ(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationZ(agent, request);
    }

    private boolean seizeInNetwork(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationInNetwork(agent, request);
    }

    private INetwork seizeNetwork(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationNetwork(agent, request);
    }

    private Level seizeLevel(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationLevel(agent, request);
    }

    private double seizePriority(SeizeTransporter<T> self, T agent) {
        return priority(agent);
    }

    private boolean transporterMayPreemptOthers(SeizeTransporter<T> self, T agent) {
        return taskMayPreemptOtherTasks(agent);
    }

    private SeizeTransporter.TransporterTaskPreemptionPolicy transporterPreemptionPolicyOf(SeizeTransporter<T> self,
            T agent) {
        return transporterTaskPreemptionPolicy(agent);
    }

    private boolean transporterChoiceConditionOf(SeizeTransporter<T> self, T agent, Agent transporter,
            TransporterFleet<?, ?> fleet) {
        return transporterChoiceCondition(agent, transporter, fleet);
    }

    private boolean transporterComparisonOf(SeizeTransporter<T> self, Agent transporter1, Agent transporter2,
            T agent) {
        return transporterComparison(transporter1, transporter2, agent);
    }

    private double transporterRatingOf(SeizeTransporter<T> self, Agent transporter, T agent) {
        return transporterRating(transporter, agent);
    }

    private SeizeTransporter.TransporterTaskPreemptionPolicy seizeDowntimePolicy(SeizeTransporter<T> self, T agent,
            Agent transporter, Downtime downtime) {
        return TransporterSeizeAtDowntimePolicy(agent, transporter, downtime);
    }

    private Enter seizeTerminatedTasksEnter2(SeizeTransporter<T> self, T agent, Agent resource) {
        return TransporterSeizeTerminatedTasksEnter(agent, resource);
    }

    /**
     * The transporter becomes the agent's seized resource before onSeizeTransporter runs, so the
     * hook and later steps find it in RackItemExtension.
     */
    private void notifySeizeTransporter(SeizeTransporter<T> self, T agent, Agent transporter) {
        RackItemExtension.ext(agent).setSeizedResource(transporter);
        onSeizeTransporter(agent, transporter);
    }

    private void notifyTaskTerminated(SeizeTransporter<T> self, T agent, Agent transporter) {
        TransporterOnTaskTerminated(agent, transporter);
    }

    private void removeSeizeTransporter(SeizeTransporter<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * Suspension clears the seized resource, and resumption restores it.
     */
    private void notifyTaskSuspended(SeizeTransporter<T> self, T agent, Agent resource2) {
        RackItemExtension.ext(agent).setSeizedResource(null);
        onTaskSuspendedTransporter(agent, resource2);
    }

    private void notifyTaskResumed(SeizeTransporter<T> self, T agent, Agent transporter) {
        RackItemExtension.ext(agent).setSeizedResource(transporter);
        onTaskResumedTransporter(agent, transporter);
    }

    /**
     * Loading time converted to seconds, the delay's code units.
     */
    private double loadingDelayTime(Delay<T> self, T agent) {
        return loadingTime(agent, SECOND);
    }

    /**
     * The timeout argument is not read; the hook gets the resource from the rack extension.
     */
    private void onDelayEntered(Delay<T> self, T agent, double timeOut) {
        onLoadingStart(agent, RackItemExtension.ext(agent).getSeizedResource());
    }

    private void onLoadingDelayExited(Delay<T> self, T agent) {
        onLoadingFinished(agent, RackItemExtension.ext(agent).getSeizedResource());
    }

    private void onDelayRemoved(Delay<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * WA_1 takes no simulated time.
     */
    private double zeroLoadingDelay(Delay<T> self, T agent) {
        return 0;
    }
	/**
	 * Lazily built tables mapping enum ordinals to switch case numbers.
	 */
	private static volatile int[] resourceTypeCases;
	private static volatile int[] slottingPolicyCases;

	/**
	 * The case number of each resource type in this block's switches: 1 transporter, 2 resource
	 * pool, 3 stacker crane, 4 none, by the type's ordinal.
	 */
	private static int[] resourceTypeSwitchTable()
	{
		// Built on first use and published through the volatile field; two threads racing on the
		// first call would each build an identical table. Example: RESOURCE_SRM's ordinal maps to
		// 3, the crane case.
		int[] cases = resourceTypeCases;
		if (cases == null)
		{
			cases = new int[RackResourceType.values().length];
			cases[RackResourceType.RESOURCE_TRANSPORTER.ordinal()] = 1;
			cases[RackResourceType.RESOURCE_PML.ordinal()] = 2;
			cases[RackResourceType.RESOURCE_SRM.ordinal()] = 3;
			cases[RackResourceType.RESOURCE_NONE.ordinal()] = 4;
			resourceTypeCases = cases;
		}
		return cases;
	}

	/**
	 * The case number of each stacker crane release policy in craneReleaseMovingPolicy: 1 returns to
	 * its initial position, 2 stays where it is.
	 */
	private static int[] releasePolicySwitchTable()
	{
		// Ordinals without a listed policy stay 0, which craneReleaseMovingPolicy sends to its
		// error branch.
		int[] cases = cachedIndices;
		if (cases == null)
		{
			cases = new int[SRMReleaseMovingPolicy.values().length];
			cases[SRMReleaseMovingPolicy.MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS.ordinal()] = 1;
			cases[SRMReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS.ordinal()] = 2;
			cachedIndices = cases;
		}
		return cases;
	}

	/**
	 * Entry setup run from WA_1. It creates the AgentState with its chosen cell, checks any
	 * existing reservation, reserves the slot or bay, computes the bay position, stores the entry,
	 * saves the agent's speed and fires onEnter.
	 */
	private void reserveAndStore(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{

		AgentState entry = createEntry(p_item);

		Storage storage = entry.cellPointer.getStorage();
		StorageController controller = getStorageController(storage);

		//ensure that we may put the item to the slot
		RackItemExtension ext = RackItemExtension.ext(p_item);
		RackReservation reservation = ext.getReservation();

		// A reservation is accepted only under SP_SPECIFIC_SLOT, and only when the chosen slot
		// matches it. Either failure raises an error naming the agent and the reservation.
		if (reservation != null)
		{
			//slotting policies according to storage and random available can't be used with reservation
			if (slottingPolicy == SlottingPolicy.SP_ACCORDING_TO_STORAGE || slottingPolicy == SlottingPolicy.SP_RANDOM_AVAILABLE)
			{
				error(MaterialHandlingMessages.ErrorMessage.CANNOT_STORE_AGENT_WITH_RESERVATION_DUE_TO_SLOTTING_POLICY.getFormattedText(p_item, reservation.toUserFriendlyString(), getFullName()));
			}
			else if (StorageController.isSlotMismatch(reservation, entry.cellPointer.slot()))
			{
				error(MaterialHandlingMessages.ErrorMessage.STORE_ERROR_BECAUSE_OTHER_RESERVATION.getFormattedText(p_item, entry.cellPointer.slot(), reservation.toUserFriendlyString()));
			}
		}

		// Drive-in rack: with no reservation, the level is set to -1 and the whole bay is reserved
		// for the agent; with a reservation, nothing more is reserved.
		if (storage.getRackType() == RACK_TYPE_DRIVE_IN)
		{
			if (reservation == null)
			{
				entry.cellPointer.setLevel(-1);
				controller.reserveBay(entry.cellPointer.slot().bay(), p_item);
			}
		}
		else
		{
			// Other racks: the slot is reserved when there is no reservation or a BAY-type one.
			// Reservations of any other type reserve nothing more here.
			if (reservation == null || reservation.getType() == RackReservation.Type.BAY)
			{
				controller.reserveSlot(entry.cellPointer.slot(), p_item);
			}
		}

		// The target position depends on the cell and the navigation mode, so it is computed after
		// the reservation.
		entry.computeSlotPosition(p_item);

		agentStates.put(p_item, entry);
		// Saves the agent's speed in its extension before any seize changes it.
		RackItemExtension.ext(p_item).saveSpeed();
		onEnter(p_item);
	}

	private void removeAgent(Delay<T> p_block, T p_item)
	{
		onRemove(p_item);
	}

	private double zeroStoringDelay(Delay<T> p_block, T p_item)
	{
		return 0D;
	}

	/**
	 * The transporter the item rides on becomes the seized resource. getSeizeOutput sends agents
	 * here only when such a transporter exists.
	 */
	private void seizeResource(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		ext.setSeizedResource(MaterialHandlingUtils.getTransporterOfItem(p_item));
	}

	private double zeroSeizeDelay(Delay<T> p_block, T p_item)
	{
		return 0D;
	}

	/**
	 * Same steps as onResourceSeized, but with the agent's single moving unit. Agents reach setPML
	 * only when they ride no transporter, and createEntry then required findSingleMovingUnit to
	 * find a unit, so seized is non-null unless the agent's units changed in between.
	 */
	private void startSeizeResource(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		Agent seized = findSingleMovingUnit(p_item);
		RackItemExtension ext = RackItemExtension.ext(p_item);
		ext.setSeizedResource(seized);
		p_item.setSpeed(seized.getSpeed(MPS));
		onSeizeResource(p_item, seized);
		AgentState entry = getEntry(p_item);
		entry.elapsed = p_item.getSpeed();
		p_item.setSpeed(seized.getSpeed());
	}

	/**
	 * Example: with loadUnloadDefinedBy not TIME, loadingTimeOf gives negative infinity and the
	 * delay is 0; a user time of -2 also becomes 0.
	 */
	private double getSeizeDelay(Delay<T> p_block, T p_item)
	{
		return Math.max(0D, loadingTimeOf(p_item));
	}

	/**
	 * Registers the crane's loading state with its controller before the hook fires.
	 */
	private void startLoading(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		StorageResourceManagementUnit seizedSRMUnit = ext.getSeizedSRMUnit();

		CraneItemExtension craneItemExtension = CraneItemExtension.getExt(p_item);
		Crane craneA = craneItemExtension.getCrane();
		getSettings().getController(craneA).registerLoadingState(craneA);

		onLoadingStartSRM(p_item, seizedSRMUnit);
	}

	/**
	 * Fires the loading-finished hook with the agent's SRM unit.
	 */
	private void finishLoading(Delay<T> p_block, T p_item)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		StorageResourceManagementUnit seizedSRMUnit = ext.getSeizedSRMUnit();
		onLoadingFinishedSRM(p_item, seizedSRMUnit);
	}

	private void removeDelivered(Delay<T> p_block, T p_item)
	{
		onRemove(p_item);
	}


	/**
	 * Delegates to putLogicOf, which depends only on resourceType.
	 */
	private SelectOutputOut selectOutput(SelectOutputIn<Agent> p_block, Agent p_item)
	{
		return putLogicOf(p_item);
	}

	/**
	 * Same clamping as getSeizeDelay, applied to unloading.
	 */
	private double getUnloadingTime(Delay<T> p_block, T p_item)
	{
		return Math.max(0, storingTimeOf(p_item));
	}

	/**
	 * Registers the crane's unloading state, resolves the reserved cell, and fires the hook with
	 * this delay's time in seconds.
	 */
	private void startStorage(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		CraneItemExtension craneItemExtension = CraneItemExtension.getExt(p_item);
		Crane craneA = craneItemExtension.getCrane();
		getSettings().getController(craneA).registerUnloadingState(craneA);

		RackItemExtension ext = RackItemExtension.ext(p_item);
		CellPointer reservedCell = ext.getReservedCell();
		StorageCell cell = reservedCell.getStorage().getCell(reservedCell.getUnit(),
				reservedCell.getBay(),
				reservedCell.getLevel(),
				reservedCell.getDepth());

		onStorageStartSRM(p_item, srmUnitOf(p_item), p_block.delayTime(p_item, TimeUnits.SECOND), cell);
	}

	/**
	 * Fires onStorageFinished when the crane unloading delay ends.
	 */
	private void finishStorage(Delay<T> p_block, T p_item)
	{
		CraneItemExtension craneItemExtension = CraneItemExtension.getExt(p_item);
		craneItemExtension.getCrane();
		onStorageFinished(p_item);
	}

	/**
	 * Casts the crane to a StorageResourceManagementUnit and translates the user's SRM policy into
	 * the crane block's policy.
	 */
	private ReleaseCrane.CraneReleaseMovingPolicy releaseMovingPolicy3(ReleaseCrane<T> ca, Crane p_resource)
	{
		return craneReleaseMovingPolicy(releaseMovingPolicySRM((StorageResourceManagementUnit) p_resource));
	}

	private double releaseCraneTime(ReleaseCrane<T> ca, T p_item, Crane p_resource)
	{
		return checkCraneSupported(p_resource);
	}

	/**
	 * Clears the SRM unit as the agent leaves releaseCr.
	 */
	private void clearSeizedSRMUnit(ReleaseCrane<T> p_block, T p_item)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		ext.setSeizedSRMUnit(null);
	}

	/**
	 * A crane that is not an SRM unit returns early. A null crane passes through and reaches
	 * onReleaseSRM as null.
	 */
	private void releaseSRMUnit(ReleaseCrane<T> p_block, T p_item, Crane p_resource)
	{
		if (p_resource != null && (!(p_resource instanceof StorageResourceManagementUnit)))
			return;
		StorageResourceManagementUnit unit = (StorageResourceManagementUnit) p_resource;
		clearSeizedSRMUnitOf(p_item, unit);
		onReleaseSRM(p_item, unit);

	}

	/**
	 * rackBayQueue is tried first; after that, only the blocks of the branch the resource type
	 * uses are tried.
	 */
	@Override
	@MireMexInternalAPI
	public Agent suspend(Agent agent)
	{
		Agent suspended = null;
		suspended = rackBayQueue.suspend(agent);
		if (suspended != null)
			return suspended;
		if (useAlreadySeized)
		{
			error(MaterialHandlingMessages.ErrorMessage.CANNOT_SUSPEND_AGENT_WITH_ALREADY_SEIZED_RESOURCE.getFormattedText(agent));
		}
		else
		{
			// cases: 1 - transporter, 2 - resource pool, 3 - crane, 4 - no resource
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				// Pool branch: the agent is either waiting to seize or on its way to the bay.
				case 2:
					suspended = seize.suspend(agent);
					if (suspended == null)
					{
						suspended = moveToBay.suspend(agent);
						if (suspended == null)
							MHLLogger.warning(Store.class, "Can't suspend agent=%s", agent);
					}
					break;
				// Transporter branch: only the seize step is tried.
				case 1:
					suspended = seizeTrans.suspend(agent);
					if (suspended == null)
					{
						MHLLogger.warning(Store.class, "Can't suspend agent=%s", agent);
					}
					break;
				// Crane branch, tried in flow order: seize, loading, move to the bay, unloading,
				// move to the cell.
				case 3:
					suspended = seizeCr.suspend(agent);
					if (suspended == null)
					{
						suspended = loadingCrane.suspend(agent);
						if (suspended == null)
						{
							suspended = moveByCrane.suspend(agent);
							if (suspended == null)
							{
								suspended = unloadingCrane.suspend(agent);
								if (suspended == null)
								{
									suspended = moveToCellByCrane.suspend(agent);
									if (suspended == null)
										MHLLogger.warning(Store.class, "Can't suspend agent=%s", agent);
								}
							}
						}
					}
					break;
				case 4:
					error(MaterialHandlingMessages.ErrorMessage.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.getFormattedText(agent));
					break;
				default:
					break;
			}
		}

		return null;
	}

	/**
	 * Probes the embedded blocks in three groups and cleans up only if one of them held the agent.
	 */
	@Override
	public Agent remove(Agent agent)
	{
		boolean inRemoveBlocks = false;
		// Each group uses ||, so probing in a group stops at the first block that held the agent;
		// moveToCellByCrane.release is the release field of the crane move.
		if (releaseTrans.remove(agent) != null ||
				seizeTrans.remove(agent) != null ||
				seize.remove(agent) != null ||
				seizeCr.remove(agent) != null ||
				moveToCellByCrane.release.remove(agent) != null ||
				rackBayQueue.remove(agent) != null ||
				WA_1.remove(agent) != null
		)
		{
			inRemoveBlocks = true;
		}
		if (loadingCrane.remove(agent) != null ||
				moveByCrane.remove(agent) != null ||
				unloadingCrane.remove(agent) != null ||
				moveToCellByCrane.remove(agent) != null
		)
		{
			inRemoveBlocks = true;
		}
		// These blocks are probed on their own because an agent removed from moveToBay or
		// moveToTarget already holds units from the seize step, and those units are released here.
		if (moveToBay.remove(agent) != null || moveToTarget.remove(agent) != null)
		{
			inRemoveBlocks = true;
			release.releaseUnitsOf((T) agent);
		}
		// Cleanup needs both a holding block and an entry: the storage controller drops the
		// reservation, the rack extension is detached, and the entry is removed by value.
		AgentState entry = getEntry(agent);
		if (inRemoveBlocks && entry != null)
		{
			StorageController controller = getStorageController(entry.cellPointer.getStorage());
			controller.unreserve(agent);
			//detach the rack extension from the item
			RackItemExtension ext = agent.tryExt(RackItemExtension.class);
			agent.removeExt_xjal(ext);
			agentStates.values().remove(entry);
			return agent;
		}
		else
		{
			// Nothing was removed. An agent mid-put is reported as not removable, and one still in
			// the map is reported as being delivered; both cases return null.
			RackItemExtension ext = RackItemExtension.ext(agent);
			if (ext.isInsidePutInternal())
			{
				MHLLogger.warning(Store.class, MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_STORAGE_NOT_FINISHED.getFormattedText(), agent);
				return null;
			}
			if (agentStates.containsKey(agent))
			{
				MHLLogger.warning(Store.class, MaterialHandlingMessages.ErrorMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getFormattedText(), agent);
			}
			return null;
		}
	}

	/**
	 * Builds the state and resolves the target cell, checking the resource setup first. With
	 * useAlreadySeized, the agent must ride a transporter or hold exactly one moving unit;
	 * otherwise the pool or fleet function for the configured type must return non-null.
	 */
	private AgentState createEntry(T p_item)
	{
		AgentState state = new AgentState(p_item);
		if (useAlreadySeized)
		{
			boolean hasTransporter = MaterialHandlingUtils.getTransporterOfItem(p_item) != null;
			if (!hasTransporter && findSingleMovingUnit(p_item) == null)
				throw error("Impossible to store item in block [%s] because the agent [%s] has no seized resources or transporters. Consider seizing a resource/agent within the block by switching \"Use already seized resources\" off.", this, p_item);
		}
		else
		{
			if (resourceType == RESOURCE_PML)
			{
				state.resourcePool = resourcePool(p_item);
				if (state.resourcePool == null)
				{
					error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("resourcePool"));
				}
			}
			if (resourceType == RESOURCE_TRANSPORTER)
			{
				state.fleet = fleet(p_item);
				if (state.fleet == null)
				{
					error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("fleet"));
				}
			}
		}
		// storage() is not called under SP_SPECIFIC_SLOT. unitAggregator then stays null, the else
		// branch below casts null to Storage, and pointerForStorage ignores the storage for that
		// policy.
		if (slottingPolicy != SP_SPECIFIC_SLOT)
		{
			state.unitAggregator = storage(p_item);
			if (state.unitAggregator == null)
			{
				error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("storage"));
			}
		}

		if (state.unitAggregator instanceof StorageSystem)
		{
			StorageSystem sSystem = (StorageSystem) state.unitAggregator;
			state.cellPointer.set(slottingPolicy.pointerForSystem(this, p_item, sSystem));
		}
		else
		{
			Storage st = (Storage) state.unitAggregator;
			state.cellPointer.set(slottingPolicy.pointerForStorage(this, p_item, st));
		}

		return state;
	}

	/**
	 * Null for any agent the block does not hold.
	 */
	private AgentState getEntry(Agent p_item)
	{
		return agentStates.get(p_item);
	}

	/**
	 * Controller for the given storage, from the engine settings.
	 */
	private StorageController getStorageController(Storage storage)
	{
		return getSettings().storageController(storage);
	}

	/**
	 * First storage with free cells for this agent, in the collection's iteration order.
	 */
	private Storage selectStorage(Agent p_item, StorageSystem p_storageSystem)
	{
		Collection<Storage> accessible = p_storageSystem.findStoragesWithAvailableCells(p_item);
		if (accessible == null || accessible.isEmpty())
		{
			error(MaterialHandlingMessages.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.getFormattedText(p_storageSystem.getName()));
		}

		return accessible.iterator().next();
	}

	/**
	 * Searches the pointer's unit for the next free slot, checking cell accessibility unless the
	 * storage ignores it, and copies the result into slot. An invalid result highlights the unit
	 * and raises NO_AVAILABLE_CELLS_IN_RANGE.
	 */
	private void findNextSlot(Agent agent, SlotPointer slot)
	{
		StorageController controller = getSettings().storageController(slot.getStorage());
		controller.findNextAvailableSlotInUnit(slot.getUnit(), slot, agent, !controller.markup.isIgnoreCellAccessibility());
		SlotPointer pointerInUnit = slot.isValid() ? slot.clone() : null;
		if (pointerInUnit == null)
		{
			RackModuleHelper.highlightUnit(slot.getStorage(), slot.getUnit());
			error(MaterialHandlingMessages.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.getFormattedText(RackModuleHelper.unitToString(slot.getStorage(), slot.getUnit())));
		}
		slot.set(pointerInUnit);
	}

	/**
	 * Searches every rack, units 0 to getNumberOfRacks()-1.
	 */
	private int findRackIndex(Agent p_item, Storage p_storage)
	{
		return findAvailableCell(p_item, p_storage, 0, p_storage.getNumberOfRacks() - 1);
	}

	/**
	 * Like selectStorage, but a random one of the storages with free cells.
	 */
	private Storage selectRandomStorage(Agent p_item, StorageSystem p_storageSystem)
	{
		Collection<Storage> accessible = p_storageSystem.findStoragesWithAvailableCells(p_item);
		if (accessible == null || accessible.isEmpty())
		{
			error(MaterialHandlingMessages.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.getFormattedText(p_storageSystem.getName()));
		}
		return randomFrom(accessible);
	}

	/**
	 * Returns number of agents currently in block.
	 *
	 * @return current number of agents in block.
	 */
	public int size()
	{
		return agentStates.size();
	}

	/**
	 * Compute storing time using {@link #storingTime(Agent, StorageSystem, Storage, StorageCell, Agent, TimeUnits)} function.
	 *
	 * @param p_item      agent to store
	 * @param p_cellPointer pointer to the cell
	 */

	private double getStoringTime(Agent p_item, CellPointer p_cellPointer)
	{
		StorageSystem storageSystem = (StorageSystem) p_cellPointer.getStorage().getStorageSystem();
		Storage storage = p_cellPointer.getStorage();
		RackItemExtension ext = RackItemExtension.ext(p_item);
		Agent resource = ext.getSeizedResource();
		StorageCell cell = p_cellPointer.getStorage().getCell(
				p_cellPointer.getUnit(),
				p_cellPointer.getBay(),
				p_cellPointer.getLevel(),
				p_cellPointer.getDepth());
		double delayInSeconds = storingTime(p_item, storageSystem, storage, cell, resource, TimeUnits.SECOND);
		if (delayInSeconds < 0)
		{
			error(MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText("delayTime", delayInSeconds));
		}
		return delayInSeconds;
	}

	/**
	 * Chooses the exit through which the agent goes to seize its resource.
	 */
	private SelectOutputOut getSeizeOutput(Agent p_item)
	{
		// With useAlreadySeized, the branch depends only on whether the item rides a transporter.
		if (useAlreadySeized)
		{
			boolean hasTransporter = MaterialHandlingUtils.getTransporterOfItem(p_item) != null;
			if (hasTransporter)
				return transporterAlreadySeized;
			else
				return pmlAlreadySeized;
		}
		else
		{
			// Example: RESOURCE_PML maps to 2 and gives resourceSeize; RESOURCE_NONE maps to 4 and
			// takes the default exit, withoutResource.
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					return resourceSeize;
				case 1:
					return transporterSeize;
				case 3:
					return craneSeize;
				default:
					return withoutResource;
			}
		}
	}

	/**
	 * Picks the release exit that matches the seize branch taken.
	 */
	private SelectOutputOut getReleaseOutput(Agent p_item)
	{
		if (useAlreadySeized)
		{
			boolean hasTransporter = MaterialHandlingUtils.getTransporterOfItem(p_item) != null;
			if (hasTransporter)
				return transporterRelease;
			else
				return resourceRelease;
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					return resourceRelease;
				case 1:
					// On the transporter branch, an item no longer on a transporter skips the
					// release.
					return MaterialHandlingUtils.getTransporterOfItem(p_item) != null ? transporterRelease : withoutResourceExit;
				case 3:
					return craneRelease;
				case 4:
					return withoutResourceExit;
			}
		}
		return withoutResourceExit;
	}

	/**
	 * Mirror of suspend, trying the same blocks in the same order for each branch.
	 */
	@Override
	@MireMexInternalAPI
	public Agent resume(Agent agent)
	{
		Agent resumed = null;
		resumed = rackBayQueue.resume(agent);
		if (resumed != null)
			return resumed;
		if (useAlreadySeized)
		{
			error(MaterialHandlingMessages.ErrorMessage.CANNOT_RESUME_AGENT_WITH_ALREADY_SEIZED_RESOURCE.getFormattedText(agent));
		}
		else
		{
			// cases: 1 - transporter, 2 - resource pool, 3 - crane, 4 - no resource
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					resumed = seize.resume(agent);
					if (resumed == null)
					{
						resumed = moveToBay.resume(agent);
						if (resumed == null)
							MHLLogger.warning(Store.class, "Can't resume agent=%s", agent);
					}
					break;
				case 1:
					resumed = seizeTrans.resume(agent);
					if (resumed == null)
					{
						MHLLogger.warning(Store.class, "Can't resume agent=%s", agent);
					}
					break;
				case 3:
					resumed = seizeCr.resume(agent);
					if (resumed == null)
					{
						resumed = loadingCrane.resume(agent);
						if (resumed == null)
						{
							resumed = moveByCrane.resume(agent);
							if (resumed == null)
							{
								resumed = unloadingCrane.resume(agent);
								if (resumed == null)
								{
									resumed = moveToCellByCrane.resume(agent);
									if (resumed == null)
										MHLLogger.warning(Store.class, "Can't resume agent=%s", agent);
								}
							}
						}
					}
					break;
				case 4:
					error(MaterialHandlingMessages.ErrorMessage.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.getFormattedText(agent));
					break;
				default:
					break;
			}
		}
		return null;
	}

	/**
	 * Picks a random free slot in the pointer's storage and writes it into targetCell, raising an
	 * error if no slot is free.
	 */
	private void selectRandomSlot(Agent agent, SlotPointer targetCell)
	{
		Storage storage = targetCell.getStorage();
		StorageController controller = getSettings().storageController(storage);
		Collection<SlotPointer> pointers;
		if (storage.getServiceType() == STORAGE_SERVICE_TYPE_STACKER_CRANES)
		{
			// only the racks served by the crane that can reach the agent are considered
			StackerCraneSystem system = stackerCraneSystemOf(storage);
			StackerCrane_xjal crane = getSettings().controllerOf(system).selectCrane(agent.getPosition(), null);
			if (crane == null)
			{
				error(MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_ACCESSIBLE.getFormattedText(agent.getName(), agent.getPosition()));
			}
			Pair<Integer, Integer> rackRange = MarkupUtils.getRackRange(storage, crane.markup.getIndex());
			pointers = controller.getAvailableSlotsInRackRange(agent, rackRange.getFirst(), rackRange.getSecond());
		}
		else
		{
			pointers = controller.getAvailableSlots(agent);
		}

		if (pointers.isEmpty())
		{
			error(MaterialHandlingMessages.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.getFormattedText(targetCell.getStorage().getName()));
		}

		targetCell.set(randomFrom(pointers));
	}

	/**
	 * Number of agents currently waiting to seize the resource.
	 */
	public int nWaitingForResource()
	{
		// Counts only agents queued in the seize block of the configured branch; the result is 0
		// with no resource or with useAlreadySeized.
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method nWaitingForResource always returns 0 if \"Use already seized resources\" is switched on");
			return 0;
		}
		switch (resourceTypeSwitchTable()[resourceType.ordinal()])
		{
			case 2:
				return seize.size();
			case 1:
				return seizeTrans.size();
			case 3:
				return seizeCr.size();
			case 4:
				return 0;
		}
		return 0;
	}

	/**
	 * Recalculates resource choice conditions for a specific agent.
	 *
	 * @param p_p_agent agent to re-calculate
	 */
	public void recalculateResourceChoiceConditions(T p_p_agent)
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculateResourceChoiceConditions does nothing if \"Use already seized resources\" is switched on");
		}
		else
		{
			// Crane branch: there is nothing to recalculate; no resource raises an error.
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculateResourceChoiceConditions(p_p_agent);
					break;
				case 1:
					seizeTrans.recalculateResourceChoiceConditions(p_p_agent);
					break;
				case 3:
					break;
				case 4:
					error(MaterialHandlingMessages.ErrorMessage.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.getFormattedText());
					break;
			}
		}
	}

	/**
	 * Recalculates resource choice conditions of all agents waiting in the seize queue.
	 */
	public void recalculateResourceChoiceConditions()
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculateResourceChoiceConditions does nothing if \"Use already seized resources\" is switched on");
		}
		else
		{
			// Same dispatch, applied to all waiting agents.
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculateResourceChoiceConditions();
					break;
				case 1:
					seizeTrans.recalculateResourceChoiceConditions();
					break;
				case 3:
					break;
				case 4:
					error(MaterialHandlingMessages.ErrorMessage.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.getFormattedText());
					break;
			}
		}
	}

	/**
	 * Force recalculation of priority for an agent that is waiting to seize a resource.
	 * Only available when the block seizes resources of a resource pool; otherwise an error is raised.
	 */
	public void recalculateAgentPriority(T agent)
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculateAgentPriority does nothing if \"Use already seized resources\" is switched on", agent);
		}
		else
		{
			// Only the pool seize supports priority recalculation.
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculateAgentPriority(agent);
					break;
				default:
					error(MaterialHandlingMessages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.getFormattedText());
					break;
			}
		}
	}

	/**
	 * Force recalculation of priorities for ALL agents that are waiting to seize a resource.
	 * Only available when the block seizes resources of a resource pool; otherwise an error is raised.
	 */
	public void recalculatePriorities()
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculatePriorities does nothing if \"Use already seized resources\" is switched on");
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculatePriorities();
					break;
				default:
					error(MaterialHandlingMessages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.getFormattedText());
					break;
			}
		}
	}

	/**
	 * Returns a text summary of this block.
	 */
	@Override
	public String toString() {
		// Four counters under the block's full name, for example In 5, Out 3, Contains 2 and
		// Number of waiting 1.
		StringBuilder sb = new StringBuilder();
		sb.append(getFullName()).append(": Store\n");
		sb.append("  In:                  ").append(in.count()).append("\n");
		sb.append("  Out:                 ").append(out.count()).append("\n");
		sb.append("  Contains:            ").append(size()).append("\n");
		sb.append("  Number of waiting:   ").append(nWaitingForResource()).append("\n");
		return sb.toString();
	}

    // Cached mapping from resource type ordinals to switch cases
    private static volatile int[] resourceTypeSwitchMap;

    /**
     * Release block used by rackPutInternal: releaseTrans's release for transporters, the pool
     * release block, or the release of releaseCr's plain transfer for cranes; null with
     * useAlreadySeized or with no resource.
     */
    private Release resolveRelease() {
        if (useAlreadySeized) {
            return null;
        }
        switch (resourceTypeSwitchTable()[resourceType.ordinal()]) {
            case 1:
                return releaseTrans.release;
            case 2:
                return release;
            case 3:
                return releaseCr.plainTransfer.get_Release();
            default:
                return null;
        }
    }

    /**
     * When the release is premature, the unit goes back to the depot of the main agent's level and
     * becomes IDLE. That happens only if units were seized beforehand or the entry names a fleet.
     * Requires a state entry for mainAgent.
     */
    private void releaseUnit(Agent mainAgent, Agent unit, boolean prematurely) {
        // Only a premature (transporter) release with useAlreadySeized or an entry fleet sends the
        // unit back to the level's system and marks it IDLE.
        if (prematurely) {
            if (useAlreadySeized || getEntry(mainAgent).fleet != null) {
                final Level l = mainAgent.getLevel();
                getSettings().getLevelSystem(l).addAgent(unit);
                TransporterExtension.ext(unit).setState(TransporterState.IDLE);
            }
        }
        // Restores the rotation flag saved in enterRackPutInternal, lifts the no-preemption lock
        // and forgets the seized resource. The agent must still have its entry.
        unit.setAutomaticHorizontalRotation(
                getEntry(mainAgent).resolved);
        unit.ext(
                ResourceUnitExtension.class).setCannotBePreempted(false);
        RackItemExtension.ext(mainAgent).setSeizedResource(null);
    }

    /**
     * Looks for the one unit among the agent's resource units whose pool is of moving type and
     * which is not a transporter. Example: one such unit yields that unit, none yields null, and a
     * second match returns null immediately.
     */
    private Agent findSingleMovingUnit(Agent mainAgent) {
        Agent result = null;
        for (Agent a : mainAgent.resourceUnits()) {
            ResourceUnitExtension ue = a.tryExt(ResourceUnitExtension.class);
            if(ue != null) {
                ResourcePool pool = ue.resourcePool();
                boolean isMoving = null != pool && pool.type == ResourceType.RESOURCE_MOVING;
                if (isMoving && !(a instanceof ITransporter)) {
                    if (result == null) {
                        result = a;
                    } else {
                        return null;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same removal as remove, probing the blocks through remove_xjal and in a slightly different
     * order within the first group.
     */
    @Override
    public Agent remove_xjal(Agent a) {
        boolean removed = false;

        if (null != releaseTrans.remove_xjal(a) || null != seizeTrans.remove_xjal(a)
                || null != seizeCr.remove_xjal(a) || null != moveToCellByCrane.release.remove_xjal(a)
                || null != seize.remove_xjal(a) || null != rackBayQueue.remove_xjal(a)
                || null != WA_1.remove_xjal(a)) {
            removed = true;
        }
        //crane
        if (null != loadingCrane.remove_xjal(a) || null != moveByCrane.remove_xjal(a)
                || null != unloadingCrane.remove_xjal(a) || null != moveToCellByCrane.remove_xjal(a)) {
            removed = true;
        }
        //mainTransfer
        if (null != moveToBay.remove_xjal(a) || null != moveToTarget.remove_xjal(a)) {
            release.releaseUnitsOf((T) a);
            removed = true;
        }

        AgentState entry = getEntry(a);
        if(removed && entry != null) {
            CellPointer cellPointer = entry.cellPointer;
            getStorageController(cellPointer.getStorage()).unreserve(a);
            a.removeExt_xjal(a.tryExt(RackItemExtension.class));
            agentStates.values().remove(entry);
            return a;
        } else if (RackItemExtension.ext(a).isInsidePutInternal()) {
            MHLLogger.warning(Store.class, MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_STORAGE_NOT_FINISHED.getFormattedText(), new Object[]{a});
        } else if (agentStates.containsKey(a)) {
            MHLLogger.warning(Store.class, MaterialHandlingMessages.ErrorMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getFormattedText(), new Object[]{a});
        }
        return null;
    }

    private void clearSeizedSRMUnitOf(Agent mainAgent, StorageResourceManagementUnit ret) {
	    RackItemExtension.ext(mainAgent).setSeizedSRMUnit(null);
    }

    /**
     * Stacker crane serving the agent's target cell.
     */
    private StorageResourceManagementUnit srmUnitOf(Agent mainAgent) {
        return stackerCraneOf(getEntry(mainAgent).cellPointer);
    }

    private StackerCraneSystem craneSystemOf(Agent mainAgent) {
        return stackerCraneSystemOf(getEntry(mainAgent).cellPointer.getStorage());
    }

    /**
     * Translates the policy through releasePolicySwitchTable; an ordinal without a case raises
     * "Undefined SRM release moving policy".
     */
    private ReleaseCrane.CraneReleaseMovingPolicy craneReleaseMovingPolicy(SRMReleaseMovingPolicy policy) {
        ReleaseCrane.CraneReleaseMovingPolicy result;
        switch (releasePolicySwitchTable()[policy.ordinal()]) {
            case 1:
                result = ReleaseCrane.CraneReleaseMovingPolicy.MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS;
                break;
            case 2:
                result = ReleaseCrane.CraneReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS;
                break;
            default:
                error("Undefined SRM release moving policy %s", policy.toString());
                result = null;
        }
        return result;
    }

    /**
     * Only stacker crane systems and stacker cranes pass the check. The 0 returned is the value
     * every crane block here receives for safeHeight.
     */
    private double checkCraneSupported(Crane crane) {
        if (!(crane instanceof StackerCraneSystem) && !(crane instanceof StackerCrane)) {
            throw error("Internal error: unsupported crane type");
        }
        return 0;
    }

    /**
     * Linear scan from fromUnit to toUnit inclusive. Example: for range 2..5 with unit 2 full and
     * unit 3 free, the result is 3. If no unit is free, an error is raised.
     */
    private int findAvailableCell(Agent mainAgent, Storage storage, int fromUnit, int toUnit) {
        int available = -1;
        for (int unit = fromUnit; unit <= toUnit; unit++) {
            if (storage.unitHasAvailableCells(unit, mainAgent)) {
                available = unit;
                break;
            }
        }
        if (available == -1) {
            error(MaterialHandlingMessages.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.getFormattedText(storage.getName()));
        }
        return available;
    }

    /**
     * Raises an error for a null storage, a storage without a retrieval system, or a retrieval
     * system that is not a stacker crane system.
     */
    private StackerCraneSystem stackerCraneSystemOf(Storage storage) {
        if (storage == null) {
            error(MaterialHandlingMessages.ErrorMessage.STORE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.getFormattedText(getFullName()));
        }
        if (storage.getRetrievalSystem() == null) {
            error(MaterialHandlingMessages.ErrorMessage.STORAGE_HAS_NO_RETRIEVAL_SYSTEM.getFormattedText(storage.getFullName()));
        }
        StorageRetrievalSystem system = storage.getRetrievalSystem();
        if (system instanceof StackerCraneSystem) {
            return (StackerCraneSystem) system;
        } else {
            error("Internal error: Unsupported storage and retrieval system");
            return null;
        }
    }

    /**
     * Negative infinity means no time-based unloading, and getUnloadingTime turns it into 0. It is
     * also the result when the agent has no reserved cell.
     */
    double storingTimeOf(Agent mainAgent) {
        if (loadUnloadDefinedBy != RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
            return Double.NEGATIVE_INFINITY;
        }
        CellPointer cellPointer = RackItemExtension.ext(mainAgent).getReservedCell();
        if (cellPointer == null) {
            return Double.NEGATIVE_INFINITY;
        }
        Storage storage = cellPointer.getStorage();
        RackUnitAggregator aggregator = storage.getStorageSystem();
        StorageSystem system = aggregator instanceof StorageSystem ? (StorageSystem) aggregator : null;
        StorageCell cell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(),
                cellPointer.getLevel(), cellPointer.getDepth());
        return storingTimeSRM((T) mainAgent, system, storage, cell, stackerCraneOf(cellPointer), SECOND);
    }

    /**
     * Cell position lowered by half the shelf height converted to pixels. Example: a 2 m shelf in
     * a space mapping 1 m to 10 px gives 20 px, so z becomes the cell's z minus 10.
     */
    Position reservedCellPosition(Agent mainAgent) {
        CellPointer cellPointer = RackItemExtension.ext(mainAgent).getReservedCell();
        StorageCell cell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(),
                cellPointer.getLevel(), cellPointer.getDepth());
        double height = cellPointer.getStorage().getShelfHeight(METER);
        double halfHeight = cellPointer.getStorage().getSpace().toPixels(height, METER) / 2;
        Position position = new Position();
        position.setLocation(cell.getX(), cell.getY(), cell.getZ() - halfHeight);
        return position;
    }

    /**
     * The crane branch puts through the crane move and unloading delay; every other branch goes
     * straight to rackPutInternal.
     */
    private SelectOutputOut putLogicOf(Agent mainAgent) {
        if (resourceType == RESOURCE_SRM) {
            return storagePutLogicByCrane;
        } else {
            return storagePutLogicInternal;
        }
    }

    /**
     * The crane is chosen by the rack index of the pointer; the result is null if the system has
     * no crane at that index.
     */
    private StorageResourceManagementUnit stackerCraneOf(CellPointer cellPointer) {
        int storageUnit = cellPointer.getUnit();
        int storageLevel = MarkupUtils.getRackIndexOfPointer(cellPointer);
        StackerCrane crane = stackerCraneSystemOf(cellPointer.getStorage()).getStackerCrane(storageLevel);
        return crane == null ? null : (StorageResourceManagementUnit) crane;
    }

    /**
     * Negative infinity when the mode is not TIME; getSeizeDelay clamps it to 0.
     */
    double loadingTimeOf(Agent mainAgent) {
        if (loadUnloadDefinedBy != RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
            return Double.NEGATIVE_INFINITY;
        }
        return loadingTimeSRM((T) mainAgent, SECOND);
    }

    private double simTime() {
	    return time();
    }

	/**
	 * @return true if public presentation element is defined, otherwise false
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent){
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    /**
     * Point offsets relative to the shape's origin; polyline3 runs through (0,0), (4,4) and (0,8).
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline3_pointsDX_xjal(){
        return new double[]{0.0,4.0,0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline3_pointsDY_xjal(){
        return new double[]{0.0,4.0,8.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline3_pointsDZ_xjal(){
        return new double[]{0.0,0.0,0.0};
    }

    /**
     * polyline4 runs through (0,0), (4,0), (4,-7) and (8,-7).
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline4_pointsDX_xjal(){
        return new double[]{0.0,4.0,4.0,8.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline4_pointsDY_xjal(){
        return new double[]{0.0,0.0,-7.0,-7.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline4_pointsDZ_xjal(){
        return new double[]{0.0,0.0,0.0,0.0};
    }

    /**
     * The info button is the triangle (0,0), (10,10), (10,0).
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDX_xjal(){
        return new double[]{0.0,10.0,10.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDY_xjal(){
        return new double[]{0.0,10.0,0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDZ_xjal(){
        return new double[]{0.0,0.0,0.0};
    }

    /**
     * The level gets no extra elements; the array is empty.
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements(){
        level2.addAll(new LevelElement[]{
        });
    }

    /**
     * Clicking the counter group hides the counters, and the info button toggles them; both return
     * false after breaking out. A click on the rectangle is consumed and returns true. Other ids
     * go to the superclass.
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int elementId, int shapeIndex, double localX, double localY) {
        switch(elementId) {
        case _iconInfo: {
            ShapeGroup elem5 = this.iconInfo;
            setCountersVisible(false);
            break;
        }
        case _rectangle: {
            ShapeRectangle elem6 = this.rectangle;
            return true;
        }
        case _iconInfoButton: {
            ShapePolyLine elem16 = this.iconInfoButton;
            if (!isCountersVisible()) {
                setCountersVisible(true);
                break;
            }
            setCountersVisible(false);
            break;
        }
        default:
            return super.onShapeClick(elementId, shapeIndex, localX, localY);
        }
        return false;
    }

    /**
     * The size counter shows size() at (20, -27).
     */
    @MireMexInternalCodegenAPI
    private void updateSizeText(ShapeText elem20) {
                elem20.setX(20.0);
    elem20.setY(-27.0);
        elem20.setText(size());
    }

    /**
     * The out counter shows out.count() at (41, 0).
     */
    @MireMexInternalCodegenAPI
    private void updateOutText(ShapeText elem21) {
                elem21.setX(41.0);
    elem21.setY(0.0);
        elem21.setText(out.count());
    }

    /**
     * The in counter shows in.count() at (-1, 0).
     */
    @MireMexInternalCodegenAPI
    private void updateInText(ShapeText elem22) {
                elem22.setX(-1.0);
    elem22.setY(0.0);
        elem22.setText(in.count());
    }

    /**
     * The counter group is visible only while the counters are switched on.
     */
    @MireMexInternalCodegenAPI
    private void updateInfoGroup(ShapeGroup elem18) {
                elem18.setVisible(isCountersVisible());
    }

    /**
     * The status colour depends on whether in.count() is above zero.
     */
    @MireMexInternalCodegenAPI
    private void updateRectangleFill(ShapeRectangle elem7) {
        elem7.setFillColor(ShapeColors.statusColor(in.count()> 0));
    }

    /**
     * The width comes from ShapeColors.blinkPhase, given whether the block holds any agent and a
     * full width of 40.
     */
    @MireMexInternalCodegenAPI
    private void updateBarActive(ShapeRectangle elem14) {
        elem14.setWidth(ShapeColors.blinkPhase(this,
            size() > 0, 40.0));
        elem14.setFillColor(ShapeColors.activeColorAlt);
    }

    @MireMexInternalCodegenAPI
    private void updateButtonFill(ShapePolyLine elemROOT) {
        elemROOT.setFillColor(ShapeColors.highlightColor);
    }

    @MireMexInternalCodegenAPI
    private void updateLineColor(ShapeLine elem19) {
        elem19.setColor(ColorConstants.white);
    }

    /**
     * Superclass levels followed by level2, as assembled in createLevel.
     */
    @Override
    public Level[] getLevels() {
        return levels8;
    }

    private Level[] levels8;
    /**
     * Builds the icon shapes, whose dynamic text and fill updates run before the superclass
     * update. It runs from createLevel during getRootBlock, so the shapes exist before initialize
     * groups them in doCreate.
     */
    @MireMexInternalCodegenAPI
    private void createLevels() {
        iconInfoSize = new ShapeText(SHAPE_DRAW_2D, true,
			20.0,-15.0,0.0,
			0.0,ColorConstants.blue,"0", _iconInfoSize_Font,
			ALIGNMENT_CENTER) {
            @Override
            public void updateDynamicProperties() {
                updateSizeText(this);
                super.updateDynamicProperties();
            }
        };

        iconInfoOut = new ShapeText(SHAPE_DRAW_2D, true,
			30.0,0.0,0.0,
			0.0,ColorConstants.blue,"0", _iconInfoOut_Font,
			ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                updateOutText(this);
                super.updateDynamicProperties();
            }
        };

        iconInfoIn = new ShapeText(SHAPE_DRAW_2D, true,
			10.0,0.0,0.0,
			0.0,ColorConstants.blue,"0", _iconInfoIn_Font,
			ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                updateInText(this);
                super.updateDynamicProperties();
            }
        };

        rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true,
			-20.0,-15.0,0.0,
			0.0,null,ColorConstants.purple,40.0,
			30.0,10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateRectangleFill(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            @Override
            public boolean onClick(double localX, double localY) {
                return Store.this.onShapeClick(_rectangle, 0, localX, localY);
            }
        };

        iconBarActive = new ShapeRectangle(SHAPE_DRAW_2D, true,
			-20.0,-15.0,0.0,
			0.0,null,ColorConstants.purple,10.0,
			30.0,10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateBarActive(this);
                super.updateDynamicProperties();
            }
        };

        line = new ShapeLine(SHAPE_DRAW_2D, true,
			2.0,-3.0,0.0,
			ColorConstants.white,10.0,0.0,
			0.0,2.0, 10.0, LINE_STYLE_SOLID);

        line1 = new ShapeLine(SHAPE_DRAW_2D, true,
			2.0,8.0,0.0,
			ColorConstants.white,10.0,0.0,
			0.0,2.0, 10.0, LINE_STYLE_SOLID);

        line2 = new ShapeLine(SHAPE_DRAW_2D, true,
			13.0,-11.0,0.0,
			ColorConstants.white,0.0,22.0,
			0.0,2.0, 10.0, LINE_STYLE_SOLID);

        rectangle1 = new ShapeRectangle(SHAPE_DRAW_2D, true,
			2.0,1.0,0.0,
			0.0,null,ColorConstants.white,7.0,
			4.0,10.0, 1.0, LINE_STYLE_SOLID);

        rectangle2 = new ShapeRectangle(SHAPE_DRAW_2D, true,
			2.0,-10.0,0.0,
			0.0,null,ColorConstants.white,7.0,
			4.0,10.0, 1.0, LINE_STYLE_SOLID);

        polyline3 = new ShapePolyLine(SHAPE_DRAW_2D, true,
			-5.0,-11.0,0.0,
			ColorConstants.white,null,3,
			_polyline3_pointsDX_xjal(),_polyline3_pointsDY_xjal(),_polyline3_pointsDZ_xjal(),
			false, 10.0, 2.0, LINE_STYLE_SOLID);

        polyline4 = new ShapePolyLine(SHAPE_DRAW_2D, true,
			-13.0,0.0,0.0,
			ColorConstants.white,null,4,
			_polyline4_pointsDX_xjal(),_polyline4_pointsDY_xjal(),_polyline4_pointsDZ_xjal(),
			false, 10.0, 2.0, LINE_STYLE_SOLID);

        iconInfoButton = new ShapePolyLine(SHAPE_DRAW_2D, true,
			340.0,-425.0,0.0,
			null,ColorConstants.purple,3,
			_iconInfoButton_pointsDX_xjal(),_iconInfoButton_pointsDY_xjal(),_iconInfoButton_pointsDZ_xjal(),
			true, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateButtonFill(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            @Override
            public boolean onClick(double localX, double localY) {
                return Store.this.onShapeClick(_iconInfoButton, 0, localX, localY);
            }
        };

        iconInfoButtonLine = new ShapeLine(SHAPE_DRAW_2D, true,
			340.0,-425.0,0.0,
			ColorConstants.white,10.0,10.0,
			0.0,1.0, 10.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateLineColor(this);
                super.updateDynamicProperties();
            }
        };
    }
	
	/**
	 * Groups the shapes built by createLevels; iconInfo forwards its clicks to onShapeClick.
	 */
	@MireMexInternalCodegenAPI
	private void initialize() {
		iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 310, -410, 0, 0, new Object[] {
			iconInfoSize,
			iconInfoOut,
			iconInfoIn
		}) {
			@Override
			public void updateDynamicProperties() {
				Store.this.updateInfoGroup(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return Store.this.onShapeClick(_iconInfo, 0, x, y);
			}
		};
		iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 330, -410, 0, 0, new Object[] {
			rectangle,
			iconBarActive,
			line,
			line1,
			line2,
			rectangle1,
			rectangle2,
			polyline3,
			polyline4
		});
	}
	
	
	
	@MireMexInternalCodegenAPI
	private void onOwnerSet() {
		
	}
	
	
	
	
	
	/**
	 * Creates level2, appends it to the superclass levels, and builds the shapes; getLevels
	 * returns levels8 from then on.
	 */
	private void createLevel() {
		level2 = new Level(this, "level2", SHAPE_DRAW_2D3D, 0, true, true);
		levels8 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level2});
		createLevels();
	}
	
	
	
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
	
	
	
	/**
	 * Port names are matched by identity.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> p) {
		if(p == in) {
			return "in";
		}
		if(p == out) {
			return "out";
		}
		return super.getNameOf(p);
	}
	
	
	/** Constructs Store block instance */
	public Store(Engine engine, Agent owner, AgentList<? extends Store> ownerPopulation) {
		super(engine, owner, ownerPopulation);
		getRootBlock();
	}
	
	
	/** Called when the owner of this agent changes */
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		refreshOwner();
	}
	
	
	/**
	 * Builds the embedded blocks for instances created through the no-argument or parameter
	 * constructors, which do not build them.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		getRootBlock();
	}
	
	
	
	/** Creates the embedded blocks, then the levels */
	@MireMexInternalCodegenAPI
	private void getRootBlock() {
		// Instantiation order does not matter for links, because every cross reference is set
		// later in doCreate.
		moveToBay = instantiate_moveToBay_xjal();
		moveToTarget = instantiate_moveToTarget_xjal();
		rackPutInternal = instantiate_rackPutInternal_xjal();
		seize = instantiate_seize_xjal();
		plainTransfer = instantiate_plainTransfer_xjal();
		seizeCr = instantiate_seizeCr_xjal();
		moveByCrane = instantiate_moveByCrane_xjal();
		releaseTrans = instantiate_releaseTrans_xjal();
		release = instantiate_release_xjal();
		transporterSeize = instantiate_transporterSeize_xjal();
		selectOutputIn1 = instantiate_selectOutputIn1_xjal();
		craneSeize = instantiate_craneSeize_xjal();
		resourceSeize = instantiate_resourceSeize_xjal();
		withoutResource = instantiate_withoutResource_xjal();
		transporterRelease = instantiate_transporterRelease_xjal();
		storagePutLogicByCrane = instantiate_storagePutLogicByCrane_xjal();
		resourceRelease = instantiate_resourceRelease_xjal();
		withoutResourceExit = instantiate_withoutResourceExit_xjal();
		selectOutputIn2 = instantiate_selectOutputIn2_xjal();
		rackBayQueue = instantiate_rackBayQueue_xjal();
		seizeTrans = instantiate_seizeTrans_xjal();
		loading = instantiate_loading_xjal();
		WA_1 = instantiate_WA_1_xjal();
		transporterAlreadySeized = instantiate_transporterAlreadySeized_xjal();
		pmlAlreadySeized = instantiate_pmlAlreadySeized_xjal();
		setTransporter = instantiate_setTransporter_xjal();
		setPML = instantiate_setPML_xjal();
		loadingCrane = instantiate_loadingCrane_xjal();
		moveToCellByCrane = instantiate_moveToCellByCrane_xjal();
		selectStoragePutLogic = instantiate_selectStoragePutLogic_xjal();
		storagePutLogicInternal = instantiate_storagePutLogicInternal_xjal();
		unloadingCrane = instantiate_unloadingCrane_xjal();
		releaseCr = instantiate_releaseCr_xjal();
		craneRelease = instantiate_craneRelease_xjal();
		createLevel();
		refreshOwner();
	}
	
	
	
	@MireMexInternalCodegenAPI
	private void refreshOwner() {
		
	}
	
	
	/**
	 * Leaves the embedded blocks unbuilt; instantiateBaseStructure_xjal creates them.
	 */
	public Store() {
	}
	
	
	
	/** Arguments-based constructor: sets the given parameter values. */
	public Store(boolean useAlreadySeized, RackResourceType resourceType, RackLoadUnloadType loadUnloadDefinedBy, AgentDestination moveAgentTo, SeizeTransporter.DestinationType seizeDestinationType, SlottingPolicy slottingPolicy, ReleaseTransporter.DestinationType releaseDestinationType, boolean movingGoHome, boolean customizeTransporterChoice, SeizeTransporter.DispatchingPolicy dispatchingPolicy, boolean customizeResourceChoice) {
		// Assigns every parameter directly, so no change hooks run.
		markParametersAreSet();
        this.useAlreadySeized = useAlreadySeized;
        this.resourceType = resourceType;
        this.loadUnloadDefinedBy = loadUnloadDefinedBy;
        this.moveAgentTo = moveAgentTo;
        this.seizeDestinationType = seizeDestinationType;
        this.slottingPolicy = slottingPolicy;
        this.releaseDestinationType = releaseDestinationType;
        this.movingGoHome = movingGoHome;
        this.customizeTransporterChoice = customizeTransporterChoice;
        this.dispatchingPolicy = dispatchingPolicy;
        this.customizeResourceChoice = customizeResourceChoice;
    }
	
	
	
	@MireMexInternalCodegenAPI
	private void preparePresentation() {
		
	}
	
	
	
	/**
	 * Runs in a fixed order: presentation and icon first; then, for each embedded block, its
	 * settings, its finishing step and createAsEmbedded; then port wiring and initial conditions.
	 * The settings read block parameters and the exit link steps read selector fields set in
	 * getRootBlock, so both must hold values before this runs.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		preparePresentation();
		setupVariables();
		Map customObject = getRootAgent().ext(ExtRootModelAgent.class).getCustomObject("UsdCollections", () -> new LinkedHashMap<String,Object>());
		initialize();
	    addLevelElements();
	    level2.initialize();
	    presentation.initialize_xjal(false, false, new Object[] {
	    	level2
	    });
		presentation.getConfiguration3D().setEnvironmentRotationX(((float)(0.0)));
		presentation.getConfiguration3D().setEnvironmentRotationY(((float)(0.0)));
		presentation.getConfiguration3D().setEnvironmentRotationZ(((float)(0.0)));
		presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
		presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
		presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
		presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
		presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
		preparePresentation();
		icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.Store.icon", "modelElementDescriptors"), true, true, new Object[] {
			iconInfo,
			iconMnemonic,
			iconInfoButton,
			iconInfoButtonLine
		});
		icon.setIconOffsets(310, -420);
	    setupMoveToBayParameters(moveToBay, null);
	    prepareMoveToBay(moveToBay, null);
	    moveToBay.createAsEmbedded();
	    setupMoveToTargetParameters(moveToTarget, null);
	    prepareMoveToTarget(moveToTarget, null);
	    moveToTarget.createAsEmbedded();
	    setupRackPutInternalParameters(rackPutInternal, null);
	    prepareRackPutInternal(rackPutInternal, null);
	    rackPutInternal.createAsEmbedded();
	    applySeizeDefaults(seize, null);
	    finishSeizeSetup(seize, null);
	    seize.createAsEmbedded();
	    applyPlainTransferDefaults(plainTransfer, null);
	    finishPlainTransferSetup(plainTransfer, null);
	    plainTransfer.createAsEmbedded();
	    applySeizeCraneDefaults(seizeCr, null);
	    finishSeizeCraneSetup(seizeCr, null);
	    seizeCr.createAsEmbedded();
	    applyMoveByCraneDefaults(moveByCrane, null);
	    finishMoveByCraneSetup(moveByCrane, null);
	    moveByCrane.createAsEmbedded();
	    applyReleaseTransporterDefaults(releaseTrans, null);
	    finishReleaseTransporterSetup(releaseTrans, null);
	    releaseTrans.createAsEmbedded();
	    applyReleaseDefaults(release, null);
	    finishReleaseSetup(release, null);
	    release.createAsEmbedded();
	    linkTransporterSeizeOutput(transporterSeize, null);
	    finishTransporterSeizeOutput(transporterSeize, null);
	    transporterSeize.createAsEmbedded();
	    applySelectOutputIn1Defaults(selectOutputIn1, null);
	    finishSelectOutputIn1Setup(selectOutputIn1, null);
	    selectOutputIn1.createAsEmbedded();
	    linkCraneSeizeOutput(craneSeize, null);
	    finishCraneSeizeOutput(craneSeize, null);
	    craneSeize.createAsEmbedded();
	    linkResourceSeizeOutput(resourceSeize, null);
	    finishResourceSeizeOutput(resourceSeize, null);
	    resourceSeize.createAsEmbedded();
	    linkWithoutResourceOutput(withoutResource, null);
	    finishWithoutResourceOutput(withoutResource, null);
	    withoutResource.createAsEmbedded();
	    linkTransporterReleaseOutput(transporterRelease, null);
	    finishTransporterReleaseOutput(transporterRelease, null);
	    transporterRelease.createAsEmbedded();
	    linkStoragePutLogicByCraneOutput(storagePutLogicByCrane, null);
	    finishStoragePutLogicByCraneOutput(storagePutLogicByCrane, null);
	    storagePutLogicByCrane.createAsEmbedded();
	    linkResourceReleaseOutput(resourceRelease, null);
	    finishResourceReleaseOutput(resourceRelease, null);
	    resourceRelease.createAsEmbedded();
	    linkWithoutResourceExitOutput(withoutResourceExit, null);
	    finishWithoutResourceExitOutput(withoutResourceExit, null);
	    withoutResourceExit.createAsEmbedded();
	    applySelectOutputIn2Defaults(selectOutputIn2, null);
	    finishSelectOutputIn2Setup(selectOutputIn2, null);
	    selectOutputIn2.createAsEmbedded();
	    applyRackBayQueueDefaults(rackBayQueue, null);
	    finishRackBayQueueSetup(rackBayQueue, null);
	    rackBayQueue.createAsEmbedded();
	    configureSeizeTransporter(seizeTrans, null);
	    emptySeizeTransporterSetup(seizeTrans, null);
	    seizeTrans.createAsEmbedded();
	    configureLoadingDelay(loading, null);
	    setLoadingDelaySpeed(loading, null);
	    loading.createAsEmbedded();
	    configureWA1Delay(WA_1, null);
	    emptyWA1DelaySetup(WA_1, null);
	    WA_1.createAsEmbedded();
	    configureTransporterAlreadySeized(transporterAlreadySeized, null);
	    emptyTransporterAlreadySeizedSetup(transporterAlreadySeized, null);
	    transporterAlreadySeized.createAsEmbedded();
	    configurePmlAlreadySeized(pmlAlreadySeized, null);
	    emptyPmlAlreadySeizedSetup(pmlAlreadySeized, null);
	    pmlAlreadySeized.createAsEmbedded();
	    configureSetTransporterDelay(setTransporter, null);
	    setSetTransporterDelaySpeed(setTransporter, null);
	    setTransporter.createAsEmbedded();
	    configureSetPmlDelay(setPML, null);
	    setSetPmlDelaySpeed(setPML, null);
	    setPML.createAsEmbedded();
	    configureLoadingCraneDelay(loadingCrane, null);
	    setLoadingCraneDelaySpeed(loadingCrane, null);
	    loadingCrane.createAsEmbedded();
	    configureMoveToCellByCrane(moveToCellByCrane, null);
	    emptyMoveToCellByCraneSetup(moveToCellByCrane, null);
	    moveToCellByCrane.createAsEmbedded();
	    configureStoragePutSelectIn(selectStoragePutLogic, null);
	    emptyStoragePutSelectInSetup(selectStoragePutLogic, null);
	    selectStoragePutLogic.createAsEmbedded();
	    configureStoragePutLogic(storagePutLogicInternal, null);
	    emptyStoragePutLogicSetup(storagePutLogicInternal, null);
	    storagePutLogicInternal.createAsEmbedded();
	    configureUnloadingCraneDelay(unloadingCrane, null);
	    emptyUnloadingCraneDelaySetup(unloadingCrane, null);
	    unloadingCrane.createAsEmbedded();
	    emptyReleaseCraneSetup(releaseCr, null);
	    postReleaseCraneSetup(releaseCr, null);
	    releaseCr.createAsEmbedded();
	    configureCraneRelease(craneRelease, null);
	    emptyCraneReleaseSetup(craneRelease, null);
	    craneRelease.createAsEmbedded();
	    // wiring of the embedded blocks
	    out.map((Port) plainTransfer.out);
	    // Three feeders reach moveToBay: the no-resource exit, the pool seize and setPML.
	    moveToBay.in.connect((Port) withoutResource.out);
	    rackPutInternal.out.connect((Port) selectOutputIn2.in);
	    moveToBay.in.connect((Port) seize.out);
	    seizeCr.in.connect((Port) craneSeize.out);
	    moveByCrane.out.connect((Port) rackBayQueue.in);
	    // All four release paths end in plainTransfer: releaseTrans, release, withoutResourceExit
	    // and releaseCr.
	    plainTransfer.in.connect((Port) releaseTrans.out);
	    plainTransfer.in.connect((Port) release.out);
	    moveToBay.out.connect((Port) rackBayQueue.in);
	    resourceSeize.out.connect((Port) seize.in);
	    transporterRelease.out.connect((Port) releaseTrans.in);
	    resourceRelease.out.connect((Port) release.in);
	    withoutResourceExit.out.connect((Port) plainTransfer.in);
	    moveToTarget.out.connect((Port) rackBayQueue.in);
	    transporterSeize.out.connect((Port) seizeTrans.in);
	    // The seize selector follows WA_1, so each agent has its state before it is routed.
	    selectOutputIn1.in.connect((Port) WA_1.out);
	    in.map((Port) WA_1.in);
	    transporterAlreadySeized.out.connect((Port) setTransporter.in);
	    // Both transporter paths share the loading delay and moveToTarget.
	    setTransporter.out.connect((Port) loading.in);
	    pmlAlreadySeized.out.connect((Port) setPML.in);
	    setPML.out.connect((Port) moveToBay.in);
	    loadingCrane.out.connect((Port) moveByCrane.in);
	    seizeCr.out.connect((Port) loadingCrane.in);
	    storagePutLogicByCrane.out.connect((Port) moveToCellByCrane.in);
	    // After the bay queue, the put selector chooses between the crane path and the direct put.
	    selectStoragePutLogic.in.connect((Port) rackBayQueue.out);
	    storagePutLogicInternal.out.connect((Port) rackPutInternal.in);
	    moveToCellByCrane.out.connect((Port) unloadingCrane.in);
	    unloadingCrane.out.connect((Port) rackPutInternal.in);
	    craneRelease.out.connect((Port) releaseCr.in);
	    releaseCr.out.connect((Port) plainTransfer.in);
	    loading.out.connect((Port) moveToTarget.in);
	    seizeTrans.out.connect((Port) loading.in);
		setupInitialConditions_xjal(Store.class);
		onOwnerSet();
	}
	
	
	
	/**
	 * Starts the superclass first, then every embedded block.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		moveToBay.startAsEmbedded();
		moveToTarget.startAsEmbedded();
		rackPutInternal.startAsEmbedded();
		seize.startAsEmbedded();
		plainTransfer.startAsEmbedded();
		seizeCr.startAsEmbedded();
		moveByCrane.startAsEmbedded();
		releaseTrans.startAsEmbedded();
		release.startAsEmbedded();
		transporterSeize.startAsEmbedded();
		selectOutputIn1.startAsEmbedded();
		craneSeize.startAsEmbedded();
		resourceSeize.startAsEmbedded();
		withoutResource.startAsEmbedded();
		transporterRelease.startAsEmbedded();
		storagePutLogicByCrane.startAsEmbedded();
		resourceRelease.startAsEmbedded();
		withoutResourceExit.startAsEmbedded();
		selectOutputIn2.startAsEmbedded();
		rackBayQueue.startAsEmbedded();
		seizeTrans.startAsEmbedded();
		loading.startAsEmbedded();
		WA_1.startAsEmbedded();
		transporterAlreadySeized.startAsEmbedded();
		pmlAlreadySeized.startAsEmbedded();
		setTransporter.startAsEmbedded();
		setPML.startAsEmbedded();
		loadingCrane.startAsEmbedded();
		moveToCellByCrane.startAsEmbedded();
		selectStoragePutLogic.startAsEmbedded();
		storagePutLogicInternal.startAsEmbedded();
		unloadingCrane.startAsEmbedded();
		releaseCr.startAsEmbedded();
		craneRelease.startAsEmbedded();
	}
	
	
	
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		setupVariables();
	}
	
	
	
	@MireMexInternalCodegenAPI
	private void setupVariables() {
	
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
	public void drawLinksToAgents(boolean rise, LinkToAgentAnimator animator) {
		super.drawLinksToAgents(rise, animator);
	}
	
	/**
	 * Enum for slotting strategy:
	 * {@link #SP_ACCORDING_TO_STORAGE} - agent assigned according to selected storage
	 * {@link #SP_RANDOM_AVAILABLE} - random cell is selected from the storage
	 * {@link #SP_SPECIFIC_SLOT} - cell given by the slot of the agent
	 */
	public enum SlottingPolicy {
		SP_ACCORDING_TO_STORAGE,
		SP_RANDOM_AVAILABLE,
		SP_SPECIFIC_SLOT;

		/**
		 * Picks a storage within the system first (the first with free cells, or a random one),
		 * then a slot in it; SP_SPECIFIC_SLOT ignores the system.
		 */
		SlotPointer pointerForSystem(Store store, Agent agent, StorageSystem system) {
			switch (this) {
				case SP_ACCORDING_TO_STORAGE:
					return pointerForRacks(store, store.selectStorage(agent, system), agent);
				case SP_RANDOM_AVAILABLE:
					return randomAvailablePointer(store, store.selectRandomStorage(agent, system), agent);
				case SP_SPECIFIC_SLOT:
					return pointerFromSlot(store, agent);
				default:
					store.error("Unsupported slotting policy: %s", this);
					return null;
			}
		}

		/**
		 * Same choice within a single given storage.
		 */
		SlotPointer pointerForStorage(Store store, Agent agent, Storage storage) {
			switch (this) {
				case SP_ACCORDING_TO_STORAGE:
					return pointerForRacks(store, storage, agent);
				case SP_RANDOM_AVAILABLE:
					return randomAvailablePointer(store, storage, agent);
				case SP_SPECIFIC_SLOT:
					return pointerFromSlot(store, agent);
				default:
					store.error("Unsupported slotting policy: %s", this);
					return null;
			}
		}

		/**
		 * Raises an error for a null slot. The cast through Object requires the slot object to be
		 * a SlotPointer at run time.
		 */
		private SlotPointer pointerFromSlot(Store store, Agent agent) {
			StorageSlot slot = store.slot(agent);
			if (slot == null) {
				store.error("Slot is null");
			}
			return (SlotPointer) (Object) slot;
		}

		// For stacker crane storages only the racks served by the crane nearest to the agent are considered
		private SlotPointer pointerForRacks(Store store, Storage storage, Agent agent) {
			SlotPointer pointer = new SlotPointer();
			pointer.setStorage(storage);
			int firstRackIndex = 0;
			int lastRackIndex = storage.getNumberOfRacks() - 1;
			if (storage.getServiceType() == Store.STORAGE_SERVICE_TYPE_STACKER_CRANES) {
				StackerCraneSystem system = store.stackerCraneSystemOf(storage);
				StackerCrane_xjal crane_xjal = store.getSettings().controllerOf(system).selectCrane(agent.getPosition(), null);
				if (crane_xjal == null) {
					store.error(MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_ACCESSIBLE.getFormattedText(agent.getName(), agent.getPosition()));
				}
				Pair pr = MarkupUtils.getRackRange(storage, crane_xjal.markup.getIndex());
				firstRackIndex = (Integer) pr.getFirst();
				lastRackIndex = (Integer) pr.getSecond();
			}

			// The unit is the first rack in range with free cells, then the next free slot within
			// that unit.
			pointer.setUnit(store.findAvailableCell(agent, storage, firstRackIndex, lastRackIndex));
			store.findNextSlot(agent, pointer);

			return pointer;
		}

		/**
		 * A random free slot of the storage, written into a fresh pointer.
		 */
		private SlotPointer randomAvailablePointer(Store store, Storage storage, Agent agent) {
			SlotPointer pointer = new SlotPointer();
			pointer.setStorage(storage);
			store.selectRandomSlot(agent, pointer);
			return pointer;
		}
	}

	/**
	 * Storing state of one agent: target cell, resource and positions.
	 */
	private class AgentState implements Serializable {

		/**
		 * The agent this state belongs to, used by the lazily resolved queries.
		 */
		final T agent;
		CellPointer cellPointer;
		/**
		 * Whether the resource rotated automatically before the put; restored afterwards.
		 */
		boolean resolved;
		/**
		 * Agent speed saved after onSeizeResource, restored by restoreSpeed.
		 */
		double elapsed;
		/**
		 * Result of storage(); null under SP_SPECIFIC_SLOT.
		 */
		RackUnitAggregator unitAggregator;
		/**
		 * Bay position the agent and its resource move to, set by computeSlotPosition.
		 */
		Position position;
		/**
		 * Subtracted from position.z for the crane move; it starts at 0.
		 */
		double waitTime;
		ResourcePool resourcePool;
		/**
		 * Crane input point; null until getInputPoint first resolves it.
		 */
		Point inputPoint = null;

		/**
		 * Copy of the block's resourceType taken at creation; isSrm reads this copy.
		 */
		RackResourceType resourceType;
		TransporterFleet fleet;

		/**
		 * Put delay in seconds, set by updateDistance.
		 */
		double distance;

		AgentState(T agent) {
			resourceType = Store.this.resourceType;
			cellPointer = new CellPointer();
			this.agent = agent;
		}

		/**
		 * Example: the crane branch gives 0, AISLE with a storingTime of 4 s gives 4, and CELL
		 * gives -1.
		 */
		void updateDistance(T agent, CellPointer cell) {
			if (isSrm()) {
				this.distance = 0.0;
			} else if (moveAgentTo == AGENT_DESTINATION_AISLE) {
				this.distance = getStoringTime(agent, cell);
			} else {
				this.distance = -1;
			}
		}

		/**
		 * Finds the crane nearest the agent and takes its input IO point. If that point is
		 * missing, it asks the controller for the crane's IO unit and reads the point again. It
		 * raises an error matching the system's input-output type when no unit exists, and an
		 * internal error if the point is still null.
		 */
		void resolveInputPoint() {
			StackerCraneSystem system = cellPointer.getStorage().getStackerCraneSystem();
			StackerCraneSystemController_xjal controller = getSettings().controllerOf(system);
			StackerCrane_xjal closestCrane = controller.selectCrane(agent.getXYZ(), null);
			if (closestCrane == null) {
				throw error(MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_STORING
					.getFormattedText(system.getName(), agent.getName(), agent.getXYZ()));
			}
			this.inputPoint = closestCrane.getIOPoint(true);
			if (inputPoint != null) {
				return;
			}

			StackerCraneIOSystemUnit ioUnit = controller.getIOUnit(closestCrane.markup, true, null);
			this.inputPoint = closestCrane.getIOPoint(true);

			if (ioUnit == null) {
				String msg;
				switch (system.getInputOutputSystemType()) {
					case CONVEYOR:
						msg = MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_STORING
							.getFormattedText(system.getName(), closestCrane.markup.getIndex());
						break;
					case POINT_NODE:
						msg = MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_STORING
							.getFormattedText(system.getName(), closestCrane.markup.getIndex());
						break;
					default:
						throw new IncompatibleClassChangeError();
				}
				throw error(msg);
			}

			if (inputPoint == null) {
				throw new RuntimeException("Internal error: The position of the stacker crane input station is still null.");
			}
		}

		// Resolved lazily on first request
		Point getInputPoint() {
			if (inputPoint == null) {
				resolveInputPoint();
			}
			return inputPoint;
		}

		/**
		 * Crane branch: the slot entrance is replaced by the crane's rail point at the agent's
		 * current height. Free-space navigation: the slot entrance. Otherwise: the path exit of
		 * the unit and bay, with an error when none exists.
		 */
		void computeSlotPosition(T agent) {
			if (isSrm()) {
				position = getSlotEntrancePosition();

				// Replace the slot entrance by the crane's point for it, at the agent's height
				Point rp = getSettings().controllerOf(cellPointer.getStorage().getStackerCraneSystem())
						.getRailPoint((StackerCrane) stackerCraneOf(cellPointer), position);
				rp.z = ILocation.getXYZ(MarkupUtils.getAgentLocation(agent)).getZ();
				position.setLocation(rp);
			} else if (isFreeSpaceNavigation()) {
				position = getSlotEntrancePosition();
			} else {
				position = getPathExitPosition();
				if (position == null) {
					error(MaterialHandlingMessages.ErrorMessage.FAILED_TO_STORE_AGENT_NO_NETWORK.getFormattedText(agent, cellPointer.getStorage().getName(), cellPointer.getBay(), cellPointer.getUnit()));
				}
			}
		}

		/**
		 * Free space only for a fleet with FREE_SPACE_NAVIGATION. When no transporter is involved,
		 * the answer falls back to whether the bay lacks a path exit.
		 */
		private boolean isFreeSpaceNavigation() {
			TransporterFleet fleet = null;
			if (useAlreadySeized) {
				Agent agentOnTransp = MaterialHandlingUtils.getTransporterOfItem(agent);
				if  (agentOnTransp == null) {
					return getPathExitPosition() == null;
				}
				TransporterExtension state = agentOnTransp.ext(TransporterExtension.class);
				fleet = state.getFleet();
			} else {
				if (resourceType != RESOURCE_TRANSPORTER) {
					return getPathExitPosition() == null;
				}
				fleet = this.fleet;
			}
			if (fleet != null && fleet.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
				return true;
			}
			return false;
		}

		/**
		 * With useAlreadySeized, whether the item rides a transporter at this moment; otherwise,
		 * whether the branch is the transporter branch.
		 */
		private boolean usesTransporter() {
			if (useAlreadySeized) {
				return MaterialHandlingUtils.getTransporterOfItem(agent) != null;
			} else {
				return resourceType == RESOURCE_TRANSPORTER;
			}
		}

		/**
		 * Reads the snapshot taken at creation, not the block's current parameter.
		 */
		private boolean isSrm() {
			return resourceType == RESOURCE_SRM;
		}

		/**
		 * Network exit of the target unit and bay; null when none exists.
		 */
		private Position getPathExitPosition() {
			return getStorageController(cellPointer.getStorage()).getPathExit(cellPointer.getUnit(), cellPointer.getBay());
		}

		/**
		 * Entrance point of the target unit and bay.
		 */
		private Position getSlotEntrancePosition() {
			return getStorageController(cellPointer.getStorage()).getSlotEntranceAdd(cellPointer.getUnit(), cellPointer.getBay());
		}
	}

	/**
	 * The superclass list, or a new list if that is null, followed by every embedded block in
	 * instantiation order.
	 */
	@Override
	public List<Object> getEmbeddedObjects() {
		List result = super.getEmbeddedObjects();
		if(result == null) result = new LinkedList();
		result.add(moveToBay);
		result.add(moveToTarget);
		result.add(rackPutInternal);
		result.add(seize);
		result.add(plainTransfer);
		result.add(seizeCr);
		result.add(moveByCrane);
		result.add(releaseTrans);
		result.add(release);
		result.add(transporterSeize);
		result.add(selectOutputIn1);
		result.add(craneSeize);
		result.add(resourceSeize);
		result.add(withoutResource);
		result.add(transporterRelease);
		result.add(storagePutLogicByCrane);
		result.add(resourceRelease);
		result.add(withoutResourceExit);
		result.add(selectOutputIn2);
		result.add(rackBayQueue);
		result.add(seizeTrans);
		result.add(loading);
		result.add(WA_1);
		result.add(transporterAlreadySeized);
		result.add(pmlAlreadySeized);
		result.add(setTransporter);
		result.add(setPML);
		result.add(loadingCrane);
		result.add(moveToCellByCrane);
		result.add(selectStoragePutLogic);
		result.add(storagePutLogicInternal);
		result.add(unloadingCrane);
		result.add(releaseCr);
		result.add(craneRelease);
		return result;
	}

	@Override
	public AgentList<? extends Store> getPopulation() {
		return (AgentList<? extends Store>) super.getPopulation();
	}

	@Override
	public List<? extends Store> agentsInRange(double distance) {
		return (List<? extends Store>) super.agentsInRange(distance);
	}

	/**
	 * Destroys both ports and every embedded block before the superclass.
	 */
	@MireMexInternalCodegenAPI
	@Override public void onDestroy(){
		in.onDestroy();
		out.onDestroy();
		moveToBay.onDestroy();
		moveToTarget.onDestroy();
		rackPutInternal.onDestroy();
		seize.onDestroy();
		plainTransfer.onDestroy();
		seizeCr.onDestroy();
		moveByCrane.onDestroy();
		releaseTrans.onDestroy();
		release.onDestroy();
		transporterSeize.onDestroy();
		selectOutputIn1.onDestroy();
		craneSeize.onDestroy();
		resourceSeize.onDestroy();
		withoutResource.onDestroy();
		transporterRelease.onDestroy();
		storagePutLogicByCrane.onDestroy();
		resourceRelease.onDestroy();
		withoutResourceExit.onDestroy();
		selectOutputIn2.onDestroy();
		rackBayQueue.onDestroy();
		seizeTrans.onDestroy();
		loading.onDestroy();
		WA_1.onDestroy();
		transporterAlreadySeized.onDestroy();
		pmlAlreadySeized.onDestroy();
		setTransporter.onDestroy();
		setPML.onDestroy();
		loadingCrane.onDestroy();
		moveToCellByCrane.onDestroy();
		selectStoragePutLogic.onDestroy();
		storagePutLogicInternal.onDestroy();
		unloadingCrane.onDestroy();
		releaseCr.onDestroy();
		craneRelease.onDestroy();
		super.onDestroy();
	}

	/**
	 * Finishes the superclass first, then every embedded block.
	 */
	@MireMexInternalCodegenAPI
	@Override public void doFinish() {
		super.doFinish();
		moveToBay.doFinish();
		moveToTarget.doFinish();
		rackPutInternal.doFinish();
		seize.doFinish();
		plainTransfer.doFinish();
		seizeCr.doFinish();
		moveByCrane.doFinish();
		releaseTrans.doFinish();
		release.doFinish();
		transporterSeize.doFinish();
		selectOutputIn1.doFinish();
		craneSeize.doFinish();
		resourceSeize.doFinish();
		withoutResource.doFinish();
		transporterRelease.doFinish();
		storagePutLogicByCrane.doFinish();
		resourceRelease.doFinish();
		withoutResourceExit.doFinish();
		selectOutputIn2.doFinish();
		rackBayQueue.doFinish();
		seizeTrans.doFinish();
		loading.doFinish();
		WA_1.doFinish();
		transporterAlreadySeized.doFinish();
		pmlAlreadySeized.doFinish();
		setTransporter.doFinish();
		setPML.doFinish();
		loadingCrane.doFinish();
		moveToCellByCrane.doFinish();
		selectStoragePutLogic.doFinish();
		storagePutLogicInternal.doFinish();
		unloadingCrane.doFinish();
		releaseCr.doFinish();
		craneRelease.doFinish();
	}
}
