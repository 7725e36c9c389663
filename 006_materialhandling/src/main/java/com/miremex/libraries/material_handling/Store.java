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

/**
 * Store block for agents of type T. Its parameters select which resource moves the agent
 * (transporter, crane, resource pool or none) and how it is released. Agents pass from the in port
 * to the out port through the embedded blocks.
 */
public class Store<T extends Agent> extends MHLBlock_xjal

{
	/**
	 * Where the moved agent ends up, either the cell itself or the aisle. Changing it at runtime
	 * raises an error.
	 */
	public static enum AgentDestination {AGENT_DESTINATION_CELL, AGENT_DESTINATION_AISLE }
	
	// Parameters
	public boolean useAlreadySeized;
	public RackResourceType resourceType;
	public RackLoadUnloadType loadUnloadDefinedBy;
	public AgentDestination moveAgentTo;
	public SeizeTransporter.DestinationType seizeDestinationType;
	public SlottingPolicy slottingPolicy;
	public ReleaseTransporter.DestinationType releaseDestinationType;
	public boolean movingGoHome;
	public boolean customizeTransporterChoice;
	public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
	public boolean customizeResourceChoice;
	@MireMexInternalCodegenAPI
	private static String[] cachedParameterNames;
	/**
	 * Aliases of library enum values, so that expressions inside this block can use the short
	 * names.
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
	 * Short names for the two AgentDestination values, used the same way as the aliases above.
	 */
	public static final AgentDestination AGENT_DESTINATION_AISLE = AgentDestination.AGENT_DESTINATION_AISLE;
	public static final AgentDestination AGENT_DESTINATION_CELL = AgentDestination.AGENT_DESTINATION_CELL;
	
	/**
	 * Per-agent state keyed by the agent. LinkedHashMap keeps insertion order, so iteration visits
	 * agents in the order they were first added. Putting the same agent again replaces its state
	 * without moving its position.
	 */
	private LinkedHashMap<T, Store<T>.AgentState> agentStates = new LinkedHashMap<T, Store<T>.AgentState>();
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Store.class);
	@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new Scale(10.0);
	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	public MoveTo<T> moveToBay;
	public MoveByTransporter<T> moveToTarget;
	public RackPutInternal rackPutInternal;
	public Seize<T> seize;
	public PlainTransfer<Agent> plainTransfer;
	public SeizeCrane<T> seizeCr;
	public MoveByCrane<T> moveByCrane;
	public ReleaseTransporter<T> releaseTrans;
	@MireMexInternalAPI
	public Release<T> release;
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
	public SelectOutputOut<T> withoutResourceExit;
	// Element: selectOutputIn2
	public SelectOutputIn<T> selectOutputIn2;
	// Element: rackBayQueue
	public RackBayQueue rackBayQueue;
	public SeizeTransporter<T> seizeTrans;
	public Delay<T> loading;
	public Delay<T> WA_1;
	public SelectOutputOut<T> transporterAlreadySeized;
	// Element: pmlAlreadySeized
	public SelectOutputOut<T> pmlAlreadySeized;
	// Element: setTransporter
	public Delay<T> setTransporter;
	// Element: setPML
	public Delay<T> setPML;
	// Element: loadingCrane
	public Delay<T> loadingCrane;
	public MoveByCrane<T> moveToCellByCrane;
	// Element: selectStoragePutLogic
	public SelectOutputIn<Agent> selectStoragePutLogic;
	// Element: storagePutLogicInternal
	public SelectOutputOut<T> storagePutLogicInternal;
	// Element: unloadingCrane
	public Delay<T> unloadingCrane;
	public ReleaseCrane<T> releaseCr;
	// Element: craneRelease
	public SelectOutputOut<T> craneRelease;
	/**
	 * Entry and exit ports of the block. They are mapped onto the embedded flowchart, which is
	 * built from the blocks declared above.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1d, LINE_STYLE_SOLID, ARROW_NONE, 0.0);
	
	@MireMexInternalCodegenAPI
	public boolean _useAlreadySeized_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return false;
	}


	/**
	 * The early return means the hooks and onChange() run only for a real change. The old value is
	 * captured before the assignment so the hook can see what was replaced.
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
	 * Reruns the change hook without going through the setter, so no equality check applies. The
	 * hook receives the current value in its oldValue argument.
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
		// No action on change; the new value is simply used from then on.
		;
	}

	@MireMexInternalCodegenAPI
	public RackResourceType _resourceType_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return RESOURCE_TRANSPORTER;
	}


	/**
	 * Any real change is stored in the field first and only then rejected by the hook's error, so
	 * the new value is already in place when the error is raised. Passing the current value
	 * returns early without an error.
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

	/**
	 * Reruns the change hook without going through the setter. For this parameter the hook always
	 * raises an error, even when nothing changed.
	 */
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
		error(ConveyorErrorMessage.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("resourceType"));
	}

	@MireMexInternalCodegenAPI
	public RackLoadUnloadType _loadUnloadDefinedBy_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME;
	}


	/**
	 * Same pattern as the other setters: equal values return early, and a change runs the hook and
	 * then onChange().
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
		// No action on change; the new value is simply used from then on.
		;
	}

	/**
	 * Per-agent choice of resource pool. This default returns null, so whatever uses it gets no
	 * pool unless the method is overridden.
	 */
	public ResourcePool resourcePool(T agent)
	{
		final Store<T> this_ = this;
		return null;
	}

	/**
	 * Per-agent choice of transporter fleet. This default returns null, the same as resourcePool.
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
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoOut_Font = _iconInfoSize_Font ;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoIn_Font = _iconInfoSize_Font ;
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
	/**
	 * Shape ids above run without gaps from 2 to 17. A new shape must take this value as its id,
	 * and this constant must then be raised by one.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 18;
	protected Level level2 ;
	/**
	 * volatile covers only the array reference. A newly assigned array is visible to every thread,
	 * but later writes into its elements are not ordered by it.
	 */
	static private volatile int[] cachedIndices;
	/**
	 * Same visibility rule as cachedIndices: only the reference is volatile, and it is shared by
	 * all Store instances.
	 */
	static private volatile int[] aisleIndexes;
	private Level[] levels9 ;
	
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double loadingTime(T me)
	{
		final Store<T> this_ = this;
		return triangular(0.5, 1, 1.5);
	}

	/**
	 * Converts the seconds value into the requested units. For example, a 1.2 s draw requested in
	 * minutes gives 0.02.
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

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double loadingTimeSRM(T me)
	{
		final Store<T> this_ = this;
		return triangular(0.5, 1, 1.5);
	}

	/**
	 * Same conversion as loadingTime, applied to the crane loading time.
	 */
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

	@MireMexInternalCodegenAPI
	public AgentDestination _moveAgentTo_DefaultValue_xjal()
	{
		final Store<T> this_ = this;
		return AGENT_DESTINATION_CELL;
	}


	/**
	 * Same pattern as set_resourceType: a real change is stored and then rejected with an error.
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
		error(ConveyorErrorMessage.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("moveAgentTo"));
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double elevationSpeed(Agent selectedParent, Agent me)
	{
		final Store<T> this_ = this;
		return 0.2D;
	}

	/**
	 * For example, 0.2 m/s requested in km/h gives 0.72.
	 */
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
}
