/*
 * Holds each incoming entity in an embedded Wait block until the resource units it asks for are
 * seized and prepared. On entry, requestUnits turns one pool with a quantity, or several
 * alternative pool sets, into a pool array and a quantity matrix and submits a whole-set or
 * one-by-one request. Each reserved unit then passes through startUnitsAsync, a ResourceTaskStart
 * chain or defaultStart, optional movement by sendTo, and preparedUnitExit into
 * processReadyResource, after which onTaskPrepared frees the entity. Timeout, preemption,
 * suspension and removal cancel the requests and pass seized units to a Release, and doCreate must
 * build and wire the seven embedded blocks before any of this runs.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The embedded queue answers the entity-facing operations size, get, suspend, resume,
 * updateCoordinates and getInPort. Seize itself keeps only the bookkeeping around resource
 * requests: the FIFO of entities that need no units, the set of entities marked as removed, and
 * the lazily built map from pool to ResourceTaskStart. The generic T is the entity type that the
 * user-overridable methods receive, and it is cast from Agent wherever a task or request hands
 * back a plain agent.
 */
public class Seize<T extends Agent>
    extends DEBlockResCompatible
    implements
        EntityContainer<T>,
        EntityLocationUpdater,
        ResourceCompatibleBlock
{
    /**
     * Scheduled event that replays the resource choice for one entity or, when its agent is null,
     * for every entity in the queue. recalculateResourceChoiceConditions creates it with a zero
     * delay, so the replay runs as its own event rather than inside the caller's code.
     */
    public static class RecalculateResourceChoiceConditionsEvent<T extends Agent> extends DynamicEvent
    {
        public Agent agent;

        public RecalculateResourceChoiceConditionsEvent(
            Seize seize,
            double event_timeout,
            Agent a)
        {
            // Without time units or a flag, event_timeout is passed on with absoluteTime false, so
            // it is treated as a delay rather than as a model time.
            this(seize, event_timeout, false, a);
        }

        public RecalculateResourceChoiceConditionsEvent(
            Seize seize,
            double event_timeout,
            TimeUnits timeUnits, 
            Agent a)
        {
            this(seize, event_timeout, timeUnits, false, a);
        }

        public RecalculateResourceChoiceConditionsEvent(
            Seize seize,
            double event_timeout,
            boolean absoluteTime,
            Agent a)
        {
            // With absoluteTime true, event_timeout is read as a model time;
            // create_RecalculateResourceChoiceConditionsEvent_absoluteTime_xjal is the factory
            // that passes true.
            super(seize, event_timeout, absoluteTime);
            this.agent = a;
        }

        public RecalculateResourceChoiceConditionsEvent(
            Seize seize,
            double event_timeout,
            TimeUnits timeUnits, 
            boolean absoluteTime,
            Agent a)
        {
            super(seize, event_timeout, timeUnits, absoluteTime);
            this.agent = a;
        }

        @MireMexInternalCodegenAPI
        @Override
        public void execute() {
            // The base execution runs first. getAgent() is then cast to Seize, the block every
            // constructor hands to the superclass, and the stored agent, possibly null, is
            // forwarded to the handler.
            super.execute();
            ((Seize)getAgent()).on_RecalculateResourceChoiceConditionsEvent_xjal(agent);
        }
    }

    /**
     * Read by cancelEntityRequests to choose where units already seized for a canceled entity go.
     * The first two values take a shared Release from the library settings, and the third asks
     * canceledUnitsRelease() separately for each unit.
     */
    public static enum CanceledUnitBehavior {
        /**
         * Canceled units stay where they are and are released by the
         * release block for units staying where they are.
         */
        CANCELED_UNITS_STAY_WHERE_THEY_ARE,

        /**
         * Canceled units are released by the release block that returns
         * them to their home location.
         */
        CANCELED_UNITS_RETURN_TO_HOME_LOCATION,

        /**
         * Canceled units are passed to the Release block returned by
         * <i>canceledUnitsRelease()</i>.
         */
        CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
    }

    /**
     * Each value carries the MoveTo destination kind that sendTo is configured with. DEST_ENTITY
     * and DEST_RESOURCE share MoveTo.DEST_AGENT, so resolveDestinationAgent tells them apart by
     * this enum. For DEST_RESOURCE_HOME, which maps to MoveTo.DEST_NODE_XYZ, the resolvers return
     * the unit's home location, home coordinates and home rotation.
     */
    public static enum DestinationType {
        DEST_NODE(MoveTo.DEST_NODE),
        DEST_ATTRACTOR(MoveTo.DEST_ATTRACTOR),
        DEST_ENTITY(MoveTo.DEST_AGENT),
        DEST_RESOURCE(MoveTo.DEST_AGENT),
        DEST_RESOURCE_HOME(MoveTo.DEST_NODE_XYZ),
        DEST_XYZ(MoveTo.DEST_XYZ);

        private DestinationType(MoveTo.DestinationType moveToType) {
            this.moveToType = moveToType;
        }

        /**
         * Copied into sendTo by configureSendTo at creation and by onChange_destinationType_xjal
         * whenever the parameter changes through its setter.
         */
        private final MoveTo.DestinationType moveToType;
    }

    /**
     * Read by onServiceTerminated. Removal from the flowchart happens before onTaskTerminated
     * runs, sending to an Enter block happens after it, and doing nothing leaves only the
     * callback.
     */
    public static enum TerminatedTaskAction {
        TERMINATED_SEND_TO_ENTER_BLOCK,
        TERMINATED_REMOVE_FROM_FLOWCHART,
        TERMINATED_DO_NOTHING;
    }
    
    public static enum ResourcesSpecification {
        MODE_SINGLE_POOL_QUANTITY,
        MODE_RESOURCE_SETS;
    }

    /**
     * Aliases of enum constants so model code can name them through the Seize class, for example
     * Seize.PP_TERMINATE_SERVING or Seize.DEST_XYZ.
     */
    public static final TaskPreemptionPolicy PP_NO_PREEMPTION = TaskPreemptionPolicy.PP_NO_PREEMPTION;
    public static final TaskPreemptionPolicy PP_TERMINATE_SERVING = TaskPreemptionPolicy.PP_TERMINATE_SERVING;
    public static final TaskPreemptionPolicy PP_SEIZE_ANY_RESOURCE = TaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
    public static final TaskPreemptionPolicy PP_WAIT_FOR_ORIGINAL_RESOURCE = TaskPreemptionPolicy.PP_WAIT_FOR_ORIGINAL_RESOURCE;
    public static final TaskPreemptionPolicy PP_CONTINUE_WITHOUT_RESOURCE = TaskPreemptionPolicy.PP_CONTINUE_WITHOUT_RESOURCE;
    public static final TerminatedTaskAction TERMINATED_REMOVE_FROM_FLOWCHART = TerminatedTaskAction.TERMINATED_REMOVE_FROM_FLOWCHART;
    public static final TerminatedTaskAction TERMINATED_SEND_TO_ENTER_BLOCK = TerminatedTaskAction.TERMINATED_SEND_TO_ENTER_BLOCK;
    public static final TerminatedTaskAction TERMINATED_DO_NOTHING = TerminatedTaskAction.TERMINATED_DO_NOTHING;
    public static final DestinationType DEST_NODE = DestinationType.DEST_NODE;
    public static final DestinationType DEST_ENTITY = DestinationType.DEST_ENTITY;
    public static final DestinationType DEST_RESOURCE = DestinationType.DEST_RESOURCE;
    public static final DestinationType DEST_RESOURCE_HOME = DestinationType.DEST_RESOURCE_HOME;
    public static final DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;
    public static final DestinationType DEST_XYZ = DestinationType.DEST_XYZ;
    public static final SeizePolicy SEIZE_WHOLE_SET = SeizePolicy.SEIZE_WHOLE_SET;
    public static final SeizePolicy SEIZE_UNITS_ONE_BY_ONE = SeizePolicy.SEIZE_UNITS_ONE_BY_ONE;
    public static final CanceledUnitBehavior CANCELED_UNITS_STAY_WHERE_THEY_ARE = CanceledUnitBehavior.CANCELED_UNITS_STAY_WHERE_THEY_ARE;
    public static final CanceledUnitBehavior CANCELED_UNITS_RETURN_TO_HOME_LOCATION = CanceledUnitBehavior.CANCELED_UNITS_RETURN_TO_HOME_LOCATION;
    public static final CanceledUnitBehavior CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP = CanceledUnitBehavior.CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
    public static final ResourceSelectionMode RESOURCE_SELECTION_SOME_UNIT = ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;
    public static final ResourceSelectionMode RESOURCE_SELECTION_NEAREST = ResourceSelectionMode.RESOURCE_SELECTION_NEAREST;
    public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_COMPARISON = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_COMPARISON;
    public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_RATING_VALUE = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_RATING_VALUE;
    public static final ResourceSelectionMode RESOURCE_SELECTION_NEAREST_BY_ROUTE = ResourceSelectionMode.RESOURCE_SELECTION_NEAREST_BY_ROUTE;

    /**
     * Filled once by getParameterNames and kept in a static field, so every Seize instance returns
     * the same array.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    /**
     * ResourceTaskStart blocks by the pool they refer to, collected lazily.
     */
    private Map<ResourcePool, ResourceTaskStart> taskStartsByPool;

    /**
     * Entities that request no resources and wait to be freed by <i>freeEntitiesWOUnits</i>.
     */
    private ArrayDeque<Agent> freeEntitiesQueue = new ArrayDeque<>();

    /**
     * Entities removed from the queue by <i>remove()</i>.
     */
    private HashSet<Agent> removedEntities = new HashSet<>();

    /**
     * Descriptor map created once for the class and returned unchanged by getElementDesciptors.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Seize.class);

    /**
     * Zero-delay timeout that drains freeEntitiesQueue one entity per occurrence.
     * queueEntityWithoutUnits restarts it when the queue grows from empty to one entry, and
     * executeActionOf restarts it while entries remain.
     */
    public EventTimeout freeEntitiesWOUnits = new EventTimeout(this);

    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0;

    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

    /**
     * The five counter texts of the icon all share this one font instance.
     */
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoIn_Font = new Font("SansSerif", 0, 10);
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoOut_Font = _iconInfoIn_Font;
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoSize_Font = _iconInfoIn_Font;
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoOutPT_Font = _iconInfoIn_Font;
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoUnitIn_Font = _iconInfoIn_Font;
    /**
     * Initial fill colors of the icon background and the utilization bar; updateIconBackground and
     * updateIconBarUtilization replace them on every update.
     */
    protected static final Color _iconBackground_Fill_Color = new Color(-8740391, true);
    protected static final Color _iconBarUtilization_Fill_Color = new Color(-8740391, true);
    /**
     * Shape ids passed to onShapeClick. Only the click sensor, the info group and the info button
     * are handled there; the other ids fall through to the superclass.
     */
    @MireMexInternalCodegenAPI
    protected static final int _iconClickSensor = 1;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoIn = 2;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoOut = 3;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoSize = 4;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoOutPT = 5;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoUnitIn = 6;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfo = 7;
    @MireMexInternalCodegenAPI
    protected static final int _iconBackground = 8;
    @MireMexInternalCodegenAPI
    protected static final int _iconBarUtilization = 9;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoButton = 10;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoButtonLine = 11;
    @MireMexInternalCodegenAPI
    protected static final int _polyline10 = 12;
    @MireMexInternalCodegenAPI
    protected static final int _line = 13;
    @MireMexInternalCodegenAPI
    protected static final int _line1 = 14;
    @MireMexInternalCodegenAPI
    protected static final int _line3 = 15;
    @MireMexInternalCodegenAPI
    protected static final int _line4 = 16;
    @MireMexInternalCodegenAPI
    protected static final int _iconMnemonic = 17;
    /**
     * One past the highest shape id used by this block.
     */
    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 18;
    protected ShapePolyLine iconClickSensor;
    protected ShapeText iconInfoIn;
    protected ShapeText iconInfoOut;
    protected ShapeText iconInfoSize;
    protected ShapeText iconInfoOutPT;
    protected ShapeText iconInfoUnitIn;
    protected ShapeGroup iconInfo;
    protected ShapeRectangle iconBackground;
    protected ShapeRectangle iconBarUtilization;
    protected ShapePolyLine iconInfoButton;
    protected ShapeLine iconInfoButtonLine;
    protected ShapePolyLine polyline10;
    protected ShapeLine line;
    protected ShapeLine line1;
    protected ShapeLine line3;
    protected ShapeLine line4;
    protected ShapeGroup iconMnemonic;
    protected Level level;
    private Level[] levels;
    protected ShapeTopLevelPresentationGroup presentation;
    protected ShapeModelElementsGroup icon;

    /**
     * Static link settings shared by all Seize instances and returned by
     * getChildrenLinkToAgentCommonAnimationSettings_xjal.
     */
    @MireMexInternalCodegenAPI
    public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false,
            ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);
    
    // region [Parameters]

    /**
     * If true, units are seized from the single pool defined by <i>resourcePool()</i>
     * in the quantity defined by <i>resourceQuantity()</i>; otherwise the sets of pools
     * are defined by <i>resourceSets()</i>.
     */
    public boolean seizeFromOnePool;

    @MireMexInternalCodegenAPI
    public boolean _seizeFromOnePool_DefaultValue_xjal() {
        return false;
    }

    /**
     * Every parameter setter in this block has this shape: a call with the value already held does
     * nothing. Otherwise the field is stored, the matching _xjal handler receives the previous
     * value, and onChange() runs last.
     */
    public void set_seizeFromOnePool(boolean seizeFromOnePool) {
        if (seizeFromOnePool == this.seizeFromOnePool) {
            return;
        }

        boolean oldVal = this.seizeFromOnePool;
        this.seizeFromOnePool = seizeFromOnePool;
        onChange_seizeFromOnePool_xjal(oldVal);
        onChange();
    }

    /**
     * Unlike the setter, this entry point hands the handler the current value. A handler that
     * needs the previous value cannot rely on its argument; the handlers that forward to the queue
     * read the field instead.
     */
    protected void onChange_seizeFromOnePool() {
        onChange_seizeFromOnePool_xjal(this.seizeFromOnePool);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_seizeFromOnePool_xjal(boolean oldValue) {}

    
    /**
     * Defines the alternative sets of resource pools for an entity. Each occurrence
     * of a pool in a set requests one unit of that pool.
     */
    public ResourcePool[][] resourceSets(
        T entity)
    {
        // By default there is one alternative holding no pools. requestUnits finds no non-null
        // pool in it and sends the entity to queueEntityWithoutUnits, so the entity is freed
        // without seizing anything.
        return new ResourcePool[][] { new ResourcePool[0] };
    }

    
    /**
     * Defines the pool to seize units from if <i>seizeFromOnePool</i> is true.
     */
    public ResourcePool resourcePool(
        T entity)
    {
        // While seizeFromOnePool is true, a null result here makes requestUnits report a
        // PARAMETER_IS_NULL error for resourcePool.
        return null;
    }

    
    /**
     * Defines number of resource units of the specified pool to be seized.
     */
    public int resourceQuantity(
        T entity)
    {
        // requestUnits reports a negative result as an invalid value and treats zero as a request
        // for no units at all.
        return 1;
    }

    
    /**
     * Defines whether the whole set of resource units is seized at once or the
     * units are seized one by one. Can't be changed dynamically.
     */
    public SeizePolicy seizePolicy;

    @MireMexInternalCodegenAPI
    public SeizePolicy _seizePolicy_DefaultValue_xjal() {
        return SeizePolicy.SEIZE_WHOLE_SET;
    }

    public void set_seizePolicy(SeizePolicy seizePolicy) {
        if (seizePolicy == this.seizePolicy) {
            return;
        }

        SeizePolicy oldVal = this.seizePolicy;
        this.seizePolicy = seizePolicy;
        onChange_seizePolicy_xjal(oldVal);
        onChange();
    }

    protected void onChange_seizePolicy() {
        onChange_seizePolicy_xjal(this.seizePolicy);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_seizePolicy_xjal(SeizePolicy seizePolicy) {
        // Any call of onChange_seizePolicy, and a different value given through set_seizePolicy,
        // ends in this error. set_seizePolicy has already stored the new value when the error is
        // raised. Shown code assigns the field without this error only through setParameter with
        // callOnChange false, through setParametersToDefaultValues and through the parameter
        // constructor.
        error(Messages.get(Messages.PARAMETER_CANNOT_BE_CHANGED, "seizePolicy"));
    }

    
    /**
     * Capacity of the Seize block, i.e. the maximum number of entities that the
     * embedded queue can hold at once.
     * 
     * @default 100
     */
    public int capacity;

    @MireMexInternalCodegenAPI
    public int _capacity_DefaultValue_xjal() {
        return 100;
    }

    public void set_capacity(int capacity) {
        if (capacity == this.capacity) {
            return;
        }

        int oldVal = this.capacity;
        this.capacity = capacity;
        onChange_capacity_xjal(oldVal);
        onChange();
    }

    protected void onChange_capacity() {
        onChange_capacity_xjal(this.capacity);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_capacity_xjal(int capacity) {
        // Reads the field rather than the argument, so the right value is forwarded whether the
        // call comes from set_capacity with the old value or from onChange_capacity with the
        // current one.
        this.queue.set_capacity(this.capacity);
    }

    
    /**
     * If enabled, the embedded queue has maximum capacity and <i>capacity</i> is ignored.
     *
     * @default false
     */
    public boolean maximumCapacity;

    @MireMexInternalCodegenAPI
    public boolean _maximumCapacity_DefaultValue_xjal() {
        return false;
    }

    public void set_maximumCapacity(boolean maximumCapacity) {
        if (maximumCapacity == this.maximumCapacity) {
            return;
        }

        boolean oldVal = this.maximumCapacity;
        this.maximumCapacity = maximumCapacity;
        onChange_maximumCapacity_xjal(oldVal);
        onChange();
    }

    protected void onChange_maximumCapacity() {
        onChange_maximumCapacity_xjal(this.maximumCapacity);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_maximumCapacity_xjal(boolean maximumCapacity) {
        // Same pattern as the capacity handler: the embedded queue receives the field value, not
        // the argument.
        this.queue.set_maximumCapacity(this.maximumCapacity);
    }

    
    /**
     * Defines whether the seized unit should be sent to its destination.
     * Only units of moving resource pools are sent.
     */
    public boolean sendResources(
        T entity,
        Agent unit)
    {
        // Checked in two places. In handleUnitStart, true routes a unit that has no
        // ResourceTaskStart of its own to defaultStart. In shouldSendUnit, true sends the unit to
        // sendTo, but only if its pool type is RESOURCE_MOVING.
        return false;
    }

    
    /**
     * Defines type of destination the seized units are sent to.
     * 
     * @default DEST_ENTITY
     */
    public DestinationType destinationType;

    @MireMexInternalCodegenAPI
    public DestinationType _destinationType_DefaultValue_xjal() {
        return DestinationType.DEST_ENTITY;
    }

    public void set_destinationType(DestinationType destinationType) {
        if (destinationType == this.destinationType) {
            return;
        }

        DestinationType oldVal = this.destinationType;
        this.destinationType = destinationType;
        onChange_destinationType_xjal(oldVal);
        onChange();
    }

    protected void onChange_destinationType() {
        onChange_destinationType_xjal(this.destinationType);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_destinationType_xjal(DestinationType destinationType) {
        this.sendTo.destinationType = this.destinationType.moveToType;
        MoveTo.DestinationType mtd = this.destinationType.moveToType;
        this.sendTo.set_destinationType(mtd);

        // Offsets apply only when the MoveTo kind is DEST_AGENT, that is for DEST_ENTITY and
        // DEST_RESOURCE, and rotation on arrival applies only to DEST_RESOURCE_HOME.
        // configureSendTo applies the same two rules at creation, so both places must stay in
        // step.
        boolean useOffsets = this.destinationType.moveToType == MoveTo.DEST_AGENT;
        this.sendTo.set_useOffsets(useOffsets);

        boolean rotateToDestinationUI = this.destinationType == DestinationType.DEST_RESOURCE_HOME;
        this.sendTo.set_destinationUseRotation(rotateToDestinationUI);
    }

    
    /**
     * Defines the destination node to move the unit to, if 
     * destinationType is set to 'Node'.
     */
    public INode destinationNode(
        T entity,
        Agent unit)
    {
        // Consulted by resolveDestinationNode only when destinationType is DEST_NODE. The entity
        // argument is the one Utils.getResourceEntity returns for the unit.
        return null;
    }

    
    /**
     * Defines the destination attractor to move the unit to, 
     * if destinationType is set to 'Attractor'.
     */
    public Attractor destinationAttractor(
        T entity,
        Agent unit)
    {
        // Called by resolveDestinationAttractor on every attractor query, whatever destinationType
        // is.
        return null;
    }

    
    /**
     * Defines the resource pool whose unit, seized by the same entity, is used
     * as the destination for the unit.
     */
    public ResourcePool destinationResource(
        T entity,
        Agent unit)
    {
        // resolveEntityForUnit passes this pool to findOtherUnitInPool on the entity that owns the
        // unit's current subtask. The unit then targets another unit of that pool held by the same
        // entity, or null if none is found.
        return null;
    }

    
    /**
     * Defines the X coordinate of the destination.
     */
    public double destinationX(
        T entity,
        Agent unit)
    {
        // resolveDestinationX, resolveDestinationY and resolveDestinationZ call these three only
        // for DEST_XYZ; the other destination types use the unit's home coordinates.
        return 0;
    }

    
    /**
     * Defines the Y coordinate of the destination.
     */
    public double destinationY(
        T entity,
        Agent unit)
    {
        return 0;
    }

    
    /**
     * Defines the Z coordinate of the destination.
     */
    public double destinationZ(
        T entity,
        Agent unit)
    {
        return 0;
    }

    
    /**
     * Defines whether the seized unit is attached to the entity.
     * Static resources are never attached.
     */
    public boolean attachResources(
        T entity,
        Agent unit)
    {
        // Read by processReadyResource, which attaches only units whose resource type is not
        // RESOURCE_STATIC. It is also read by handleUnitStart, where true sends a unit without a
        // matching ResourceTaskStart through defaultStart.
        return false;
    }

    /**
     * Location of the entities waiting in the embedded queue.
     */
    public AnimationStaticLocationProvider entityLocationQueue;

    @MireMexInternalCodegenAPI
    public AnimationStaticLocationProvider _entityLocationQueue_DefaultValue_xjal() {
        return null;
    }

    public void set_entityLocationQueue(
        AnimationStaticLocationProvider entityLocationQueue)
    {
        if (entityLocationQueue == this.entityLocationQueue) {
            return;
        }

        AnimationStaticLocationProvider oldVal = this.entityLocationQueue;
        this.entityLocationQueue = entityLocationQueue;
        onChange_entityLocationQueue_xjal(oldVal);
        onChange();
    }

    protected void onChange_entityLocationQueue() {
        onChange_entityLocationQueue_xjal(this.entityLocationQueue);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_entityLocationQueue_xjal(AnimationStaticLocationProvider entityLocationQueue) {
        this.queue.set_entityLocation(this.entityLocationQueue);
    }

    
    /**
     * Defines entity priority for seizing the resource units before other entities.
     * A higher priority entity is served first.
     */
    public double priority(
        T entity)
    {
        // Passed to every request created by requestUnits. hasHigherPriority compares it strictly
        // for preemption inside the queue, and updatePriorities re-reads it when asked to
        // recalculate.
        return 0;
    }

    /**
     * Defines if the entity's task may preempt tasks of other entities.
     * 
     * @default true
     */
    public boolean taskMayPreemptOtherTasks(
        T entity)
    {
        // hasHigherPriority requires this to be true for the entity that preempts; the value is
        // also passed to each request.
        return true;
    }

    
    /**
     * Defines the policy applied when the entity's task is preempted.
     */
    public TaskPreemptionPolicy taskPreemptionPolicy(
        T entity)
    {
        // When the waiting entity's policy is PP_NO_PREEMPTION, hasHigherPriority never lets
        // another entity preempt it in the queue.
        return PP_NO_PREEMPTION;
    }

    @MireMexInternalCodegenAPI
    public TerminatedTaskAction _terminatedTaskProcessing_DefaultValue_xjal() {
        return TERMINATED_SEND_TO_ENTER_BLOCK;
    }

    public void set_terminatedTaskProcessing(TerminatedTaskAction terminatedTaskProcessing) {
        if (terminatedTaskProcessing == this.terminatedTaskProcessing) {
            return;
        }

        TerminatedTaskAction oldVal = this.terminatedTaskProcessing;
        this.terminatedTaskProcessing = terminatedTaskProcessing;
        onChange_terminatedTaskProcessing_xjal(oldVal);
        onChange();
    }

    protected void onChange_terminatedTaskProcessing() {
        onChange_terminatedTaskProcessing_xjal(this.terminatedTaskProcessing);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_terminatedTaskProcessing_xjal(TerminatedTaskAction terminatedTaskProcessing) {}

    
    /**
     * Defines what happens to the entity whose task was terminated.
     * 
     * @default TERMINATED_SEND_TO_ENTER_BLOCK
     */
    public TerminatedTaskAction terminatedTaskProcessing;

    
    /**
     * Defines what Enter block entities are sent to after their task was
     * terminated, if <i>terminatedTaskProcessing</i> is
     * <i>TERMINATED_SEND_TO_ENTER_BLOCK</i>.
     */
    public Enter terminatedTasksEnter(
        T entity,
        Agent unit)
    {
        // Under TERMINATED_SEND_TO_ENTER_BLOCK, onServiceTerminated reports an error if this
        // returns null. Otherwise the entity is removed from its current block and given to the
        // returned Enter.
        return null;
    }

    /**
     * Defines if the entity is suspended in its current block while its task is
     * suspended, and resumed when the task resumes.
     * 
     * @default true
     */
    public boolean suspendResumeEntities;

    @MireMexInternalCodegenAPI
    public boolean _suspendResumeEntities_DefaultValue_xjal() {
        return true;
    }

    public void set_suspendResumeEntities(boolean suspendResumeEntities) {
        if (suspendResumeEntities == this.suspendResumeEntities) {
            return;
        }

        boolean oldVal = this.suspendResumeEntities;
        this.suspendResumeEntities = suspendResumeEntities;
        onChange_suspendResumeEntities_xjal(oldVal);
        onChange();
    }

    protected void onChange_suspendResumeEntities() {
        onChange_suspendResumeEntities_xjal(this.suspendResumeEntities);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_suspendResumeEntities_xjal(boolean suspendResumeEntities) {}

    /**
     * If "true", <i>resourceChoiceCondition()</i> decides whether a unit is acceptable.
     */
    public boolean customizeResourceChoice;

    @MireMexInternalCodegenAPI
    public boolean _customizeResourceChoice_DefaultValue_xjal() {
        return false;
    }

    public void set_customizeResourceChoice(boolean customizeResourceChoice) {
        if (customizeResourceChoice == this.customizeResourceChoice) {
            return;
        }

        boolean oldVal = this.customizeResourceChoice;
        this.customizeResourceChoice = customizeResourceChoice;
        onChange_customizeResourceChoice_xjal(oldVal);
        onChange();
    }

    protected void onChange_customizeResourceChoice() {
        onChange_customizeResourceChoice_xjal(this.customizeResourceChoice);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_customizeResourceChoice_xjal(boolean customizeResourceChoice) {}

    
    /**
     * Defines whether the unit of the given pool may be seized for the entity.
     * Used only if <i>customizeResourceChoice</i> is enabled.
     */
    public boolean resourceChoiceCondition(
        T entity,
        Agent unit,
        ResourcePool resourcePool)
    {
        // Used by isUnitSuitable only while customizeResourceChoice is true.
        // recalculateResourceChoiceConditions puts requests back into their pools so a changed
        // condition can be applied to entities that are already waiting.
        return true;
    }

    
    /**
     * Defines how a unit is chosen among the available ones: some unit, the nearest
     * one, by route, by comparison or by rating.
     */
    public ResourceSelectionMode resourceSelectionMode(
        T entity,
        ResourcePool resourcePool)
    {
        // performCheckForBetterUnit switches on this value. Its cases cover nearest, nearest by
        // route, comparison and rating; any other mode reaches UnsupportedOperationException
        // there.
        return ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;
    }

    
    /**
     * Rating of the unit for the entity; the unit with the highest rating is preferred.
     */
    public double resourceRating(
        Agent unit,
        T entity)
    {
        // performCheckForBetterUnit keeps the current best unit unless this rating is strictly
        // greater, so with equal ratings the earlier unit stays.
        return 0.0;
    }

    
    /**
     * Returns "true" if the "from" unit should be preferred to the "to" unit.
     */
    public boolean resourceComparison(
        Agent from,
        Agent to,
        T entity)
    {
        // performCheckForBetterUnit calls this with the candidate as from and the current best as
        // to; true makes the candidate the new best unit.
        return false;
    }

    /**
     * If true, ResourceTaskStart blocks are found by following the connections of the
     * <i>preparedUnits</i> port; otherwise they are listed in <i>taskStartBlocks</i>.
     * 
     * @default true
     */
    public boolean taskStartBlocksAreConnected;

    @MireMexInternalCodegenAPI
    public boolean _taskStartBlocksAreConnected_DefaultValue_xjal() {
        return true;
    }

    public void set_taskStartBlocksAreConnected(boolean taskStartBlocksAreConnected) {
        if (taskStartBlocksAreConnected == this.taskStartBlocksAreConnected) {
            return;
        }

        boolean oldVal = this.taskStartBlocksAreConnected;
        this.taskStartBlocksAreConnected = taskStartBlocksAreConnected;
        onChange_taskStartBlocksAreConnected_xjal(oldVal);
        onChange();
    }

    protected void onChange_taskStartBlocksAreConnected() {
        onChange_taskStartBlocksAreConnected_xjal(this.taskStartBlocksAreConnected);
    }

    /**
     * The map built by getTaskStartForPool stays cached until resetPlainVariables clears it. This
     * handler does nothing, so a changed value only matters if the map has not been built yet or
     * is rebuilt.
     */
    @MireMexInternalCodegenAPI
    protected void onChange_taskStartBlocksAreConnected_xjal(boolean taskStartBlocksAreConnected) {}
    
    /**
     * If <i>taskStartBlocksAreConnected == false</i>, then specify
     * all <i>ResourceTaskStart</i> blocks serving this Seize here.
     */
    public ResourceTaskStart[] taskStartBlocks;

    @MireMexInternalCodegenAPI
    public ResourceTaskStart[] _taskStartBlocks_DefaultValue_xjal() {
        return null;
    }

    public void set_taskStartBlocks(ResourceTaskStart[] taskStartBlocks) {
        if (taskStartBlocks == this.taskStartBlocks) {
            return;
        }

        ResourceTaskStart[] oldVal = this.taskStartBlocks;
        this.taskStartBlocks = taskStartBlocks;
        onChange_taskStartBlocks_xjal(oldVal);
        onChange();
    }

    protected void onChange_taskStartBlocks() {
        onChange_taskStartBlocks_xjal(this.taskStartBlocks);
    }

    /**
     * As with taskStartBlocksAreConnected, a new array only affects lookups once the pool map is
     * built or rebuilt.
     */
    @MireMexInternalCodegenAPI
    protected void onChange_taskStartBlocks_xjal(ResourceTaskStart[] taskStartBlocks) {}

    /**
     * It defines whether timeout for entity waiting for resources should be enabled.
     * 
     * @default false
     */
    public boolean enableTimeout;

    @MireMexInternalCodegenAPI
    public boolean _enableTimeout_DefaultValue_xjal() {
        return false;
    }

    public void set_enableTimeout(boolean enableTimeout) {
        if (enableTimeout == this.enableTimeout) {
            return;
        }

        boolean oldVal = this.enableTimeout;
        this.enableTimeout = enableTimeout;
        onChange_enableTimeout_xjal(oldVal);
        onChange();
    }

    protected void onChange_enableTimeout() {
        onChange_enableTimeout_xjal(this.enableTimeout);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_enableTimeout_xjal(boolean enableTimeout) {
        this.queue.set_enableTimeout(this.enableTimeout);
    }

    
    /**
     * Specifies timeout for waiting for resources, per entity.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double timeout(
        T entity)
    {
        // Value in seconds, as getUnitsOf_timeout states, so the default 100 means 100 seconds.
        // The embedded queue reads it through queueTimeout.
        return 100;
    }

    public final double timeout(
        T entity, TimeUnits timeoutUnits)
    {
        // Converts from seconds to the requested unit. Example: the default 100 seconds asked for
        // in MINUTE gives about 1.67.
        return SECOND.convertTo(timeout(entity), timeoutUnits);
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsForCodeOf_timeout() {
        // Both unit getters answer SECOND, matching the unit the two-argument timeout assumes.
        return SECOND;
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsOf_timeout() {
        return SECOND;
    }

    /**
     * If "true", an entity in the queue can preempt other entities.
     * 
     * @default false
     */
    public boolean enablePreemption;

    @MireMexInternalCodegenAPI
    public boolean _enablePreemption_DefaultValue_xjal() {
        return false;
    }

    public void set_enablePreemption(boolean enablePreemption) {
        if (enablePreemption == this.enablePreemption) {
            return;
        }

        boolean oldVal = this.enablePreemption;
        this.enablePreemption = enablePreemption;
        onChange_enablePreemption_xjal(oldVal);
        onChange();
    }

    protected void onChange_enablePreemption() {
        onChange_enablePreemption_xjal(this.enablePreemption);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_enablePreemption_xjal(boolean enablePreemption) {
        this.queue.set_enablePreemption(this.enablePreemption);
    }

    /**
     * Defines what happens to the units already seized for an entity whose
     * request is canceled.
     * 
     * @default CANCELED_UNITS_STAY_WHERE_THEY_ARE
     */
    public CanceledUnitBehavior canceledUnitsBehavior;

    @MireMexInternalCodegenAPI
    public CanceledUnitBehavior _canceledUnitsBehavior_DefaultValue_xjal() {
        return CanceledUnitBehavior.CANCELED_UNITS_STAY_WHERE_THEY_ARE;
    }

    public void set_canceledUnitsBehavior(CanceledUnitBehavior canceledUnitsBehavior) {
        if (canceledUnitsBehavior == this.canceledUnitsBehavior) {
            return;
        }

        CanceledUnitBehavior oldVal = this.canceledUnitsBehavior;
        this.canceledUnitsBehavior = canceledUnitsBehavior;
        onChange_canceledUnitsBehavior_xjal(oldVal);
        onChange();
    }

    protected void onChange_canceledUnitsBehavior() {
        onChange_canceledUnitsBehavior_xjal(this.canceledUnitsBehavior);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_canceledUnitsBehavior_xjal(CanceledUnitBehavior canceledUnitsBehavior) {}

    
    /**
     * Defines the Release block for canceled units, if <i>canceledUnitsBehavior</i>
     * is <i>CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP</i>.
     */
    public Release canceledUnitsRelease(
        T entity,
        Agent unit)
    {
        // Consulted by cancelEntityRequests only under CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP, once
        // for each canceled unit. A null result is reported as PARAMETER_IS_NULL.
        return null;
    }

    
    /**
     * Push protocol setting of the embedded queue.
     * 
     * @default false
     */
    public boolean pushProtocol;

    @MireMexInternalCodegenAPI
    public boolean _pushProtocol_DefaultValue_xjal() {
        return false;
    }

    public void set_pushProtocol(boolean pushProtocol) {
        if (pushProtocol == this.pushProtocol) {
            return;
        }

        boolean oldVal = this.pushProtocol;
        this.pushProtocol = pushProtocol;
        onChange_pushProtocol_xjal(oldVal);
        onChange();
    }

    protected void onChange_pushProtocol() {
        onChange_pushProtocol_xjal(this.pushProtocol);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_pushProtocol_xjal(boolean pushProtocol) {
        this.queue.set_pushProtocol(this.pushProtocol);
    }

    /**
     * Restores a queued entity's location on exit from the embedded queue.
     * 
     * @default true
     */
    public boolean restoreEntityLocationOnExit;

    @MireMexInternalCodegenAPI
    public boolean _restoreEntityLocationOnExit_DefaultValue_xjal() {
        return true;
    }

    public void set_restoreEntityLocationOnExit(boolean restoreEntityLocationOnExit) {
        if (restoreEntityLocationOnExit == this.restoreEntityLocationOnExit) {
            return;
        }

        boolean oldVal = this.restoreEntityLocationOnExit;
        this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
        onChange_restoreEntityLocationOnExit_xjal(oldVal);
        onChange();
    }

    protected void onChange_restoreEntityLocationOnExit() {
        onChange_restoreEntityLocationOnExit_xjal(this.restoreEntityLocationOnExit);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_restoreEntityLocationOnExit_xjal(boolean restoreEntityLocationOnExit) {
        this.queue.set_restoreEntityLocationOnExit(this.restoreEntityLocationOnExit);
    }

    /**
     * Forces the block to collect statistics even if overall model statistics 
     * collection is turned off.
     * 
     * @default false
     */
    public boolean forceStatisticsCollection;

    @MireMexInternalCodegenAPI
    public boolean _forceStatisticsCollection_DefaultValue_xjal() {
        return false;
    }

    public void set_forceStatisticsCollection(boolean forceStatisticsCollection) {
        if (forceStatisticsCollection == this.forceStatisticsCollection) {
            return;
        }

        boolean oldVal = this.forceStatisticsCollection;
        this.forceStatisticsCollection = forceStatisticsCollection;
        onChange_forceStatisticsCollection_xjal(oldVal);
        onChange();
    }

    protected void onChange_forceStatisticsCollection() {
        onChange_forceStatisticsCollection_xjal(this.forceStatisticsCollection);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_forceStatisticsCollection_xjal(boolean forceStatisticsCollection) {
        // The field is also read by this block's own isStatisticsCollected, not only by the queue.
        this.queue.set_forceStatisticsCollection(this.forceStatisticsCollection);
    }

    /**
     * Executed when an entity enters the block.
     */
    public void onEnter(
        T entity)
    {
    }

    
    /**
     * Executed when entity exits the block by timeout.
     */
    public void onExitTimeout(
        T entity)
    {
    }

    
    /**
     * Executed when the entity exits the block being preempted.
     */
    public void onExitPreempted(
        T entity)
    {
    }

    
    /**
     * Executed when the resource unit is seized.
     */
    public void onSeizeUnit(
        T entity,
        Agent unit)
    {
    }

    
    /**
     * Executed when the resource unit is prepared for the entity.
     */
    public void onPrepareUnit(
        T entity,
        Agent unit)
    {
    }

    
    /**
     * Executed on entity exit.
     */
    public void onExit(
        T entity)
    {
    }

    
    /**
     * Executed when the entity is removed from the block.
     */
    @Override
    public void onRemove(
        T entity)
    {
    }

    
    /**
     * Executed when entity's task is terminated.
     */
    public void onTaskTerminated(
        T entity,
        Agent unit)
    {
    }

    
    /**
     * Executed when entity's task is suspended.
     */
    public void onTaskSuspended(
        T entity,
        Agent unit)
    {
    }

    
    /**
     * Executed when entity's task resumes.
     */
    public void onTaskResumed(
        T entity,
        Agent unit)
    {
    }

    /**
     * These fields are assigned without their change handlers, so none of the values reaches the
     * embedded blocks here. configureQueue and configureSendTo copy the fields when doCreate runs.
     */
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        seizeFromOnePool = _seizeFromOnePool_DefaultValue_xjal();
        seizePolicy = _seizePolicy_DefaultValue_xjal();
        capacity = _capacity_DefaultValue_xjal();
        maximumCapacity = _maximumCapacity_DefaultValue_xjal();
        destinationType = _destinationType_DefaultValue_xjal();
        entityLocationQueue = _entityLocationQueue_DefaultValue_xjal();
        terminatedTaskProcessing = _terminatedTaskProcessing_DefaultValue_xjal();
        suspendResumeEntities = _suspendResumeEntities_DefaultValue_xjal();
        customizeResourceChoice = _customizeResourceChoice_DefaultValue_xjal();
        taskStartBlocksAreConnected = _taskStartBlocksAreConnected_DefaultValue_xjal();
        taskStartBlocks = _taskStartBlocks_DefaultValue_xjal();
        enableTimeout = _enableTimeout_DefaultValue_xjal();
        enablePreemption = _enablePreemption_DefaultValue_xjal();
        canceledUnitsBehavior = _canceledUnitsBehavior_DefaultValue_xjal();
        pushProtocol = _pushProtocol_DefaultValue_xjal();
        restoreEntityLocationOnExit = _restoreEntityLocationOnExit_DefaultValue_xjal();
        forceStatisticsCollection = _forceStatisticsCollection_DefaultValue_xjal();
    }

    /**
     * When callOnChange is true the named setter runs, with its equality check, handler and
     * onChange(); otherwise only the field is written. Names not handled here fall through to the
     * superclass, and every name handled here returns true.
     */
    @Override
    public boolean setParameter(String name, Object value, boolean callOnChange) {
        switch (name) {
            case "destinationType":
                if (callOnChange) {
                    set_destinationType((DestinationType) value);
                } else {
                    destinationType = (DestinationType) value;
                }
                return true;
            case "suspendResumeEntities":
                if (callOnChange) {
                    set_suspendResumeEntities((Boolean) value);
                } else {
                    suspendResumeEntities = (Boolean) value;
                }
                return true;
            case "entityLocationQueue":
                if (callOnChange) {
                    set_entityLocationQueue((AnimationStaticLocationProvider) value);
                } else {
                    entityLocationQueue = (AnimationStaticLocationProvider) value;
                }
                return true;
            case "canceledUnitsBehavior":
                if (callOnChange) {
                    set_canceledUnitsBehavior((CanceledUnitBehavior) value);
                } else {
                    canceledUnitsBehavior = (CanceledUnitBehavior) value;
                }
                return true;
            case "enableTimeout":
                if (callOnChange) {
                    set_enableTimeout((Boolean) value);
                } else {
                    enableTimeout = (Boolean) value;
                }
                return true;
            case "maximumCapacity":
                if (callOnChange) {
                    set_maximumCapacity((Boolean) value);
                } else {
                    maximumCapacity = (Boolean) value;
                }
                return true;
            case "terminatedTaskProcessing":
                if (callOnChange) {
                    set_terminatedTaskProcessing((TerminatedTaskAction) value);
                } else {
                    terminatedTaskProcessing = (TerminatedTaskAction) value;
                }
                return true;
            case "capacity":
                if (callOnChange) {
                    // Any Number is accepted and truncated by intValue, so 12.7 becomes 12.
                    // Boolean parameters need a Boolean and enum parameters the exact enum type,
                    // or the cast fails.
                    set_capacity(((Number) value).intValue());
                } else {
                    capacity = ((Number) value).intValue();
                }
                return true;
            case "seizePolicy":
                if (callOnChange) {
                    set_seizePolicy((SeizePolicy) value);
                } else {
                    seizePolicy = (SeizePolicy) value;
                }
                return true;
            case "pushProtocol":
                if (callOnChange) {
                    set_pushProtocol((Boolean) value);
                } else {
                    pushProtocol = (Boolean) value;
                }
                return true;
            case "restoreEntityLocationOnExit":
                if (callOnChange) {
                    set_restoreEntityLocationOnExit((Boolean) value);
                } else {
                    restoreEntityLocationOnExit = (Boolean) value;
                }
                return true;
            case "seizeFromOnePool":
                if (callOnChange) {
                    set_seizeFromOnePool((Boolean) value);
                } else {
                    seizeFromOnePool = (Boolean) value;
                }
                return true;
            case "forceStatisticsCollection":
                if (callOnChange) {
                    set_forceStatisticsCollection((Boolean) value);
                } else {
                    forceStatisticsCollection = (Boolean) value;
                }
                return true;
            case "taskStartBlocksAreConnected":
                if (callOnChange) {
                    set_taskStartBlocksAreConnected((Boolean) value);
                } else {
                    taskStartBlocksAreConnected = (Boolean) value;
                }
                return true;
            case "customizeResourceChoice":
                if (callOnChange) {
                    set_customizeResourceChoice((Boolean) value);
                } else {
                    customizeResourceChoice = (Boolean) value;
                }
                return true;
            case "enablePreemption":
                if (callOnChange) {
                    set_enablePreemption((Boolean) value);
                } else {
                    enablePreemption = (Boolean) value;
                }
                return true;
            case "taskStartBlocks":
                if (callOnChange) {
                    set_taskStartBlocks((ResourceTaskStart[]) value);
                } else {
                    taskStartBlocks = (ResourceTaskStart[]) value;
                }
                return true;
            default:
                break;
        }
        return super.setParameter(name, value, callOnChange);
    }

    /**
     * Primitive fields are boxed before returning. The method's type parameter T shadows the
     * class's T and is only an unchecked cast, so a caller asking for the wrong type fails at its
     * own assignment.
     */
    @Override
    public <T> T getParameter(String name) {
        switch (name) {
            case "destinationType":
                return (T) destinationType;
            case "suspendResumeEntities":
                return (T) Boolean.valueOf(suspendResumeEntities);
            case "entityLocationQueue":
                return (T) entityLocationQueue;
            case "canceledUnitsBehavior":
                return (T) canceledUnitsBehavior;
            case "enableTimeout":
                return (T) Boolean.valueOf(enableTimeout);
            case "maximumCapacity":
                return (T) Boolean.valueOf(maximumCapacity);
            case "terminatedTaskProcessing":
                return (T) terminatedTaskProcessing;
            case "capacity":
                return (T) Integer.valueOf(capacity);
            case "seizePolicy":
                return (T) seizePolicy;
            case "pushProtocol":
                return (T) Boolean.valueOf(pushProtocol);
            case "restoreEntityLocationOnExit":
                return (T) Boolean.valueOf(restoreEntityLocationOnExit);
            case "seizeFromOnePool":
                return (T) Boolean.valueOf(seizeFromOnePool);
            case "forceStatisticsCollection":
                return (T) Boolean.valueOf(forceStatisticsCollection);
            case "taskStartBlocksAreConnected":
                return (T) Boolean.valueOf(taskStartBlocksAreConnected);
            case "customizeResourceChoice":
                return (T) Boolean.valueOf(customizeResourceChoice);
            case "enablePreemption":
                return (T) Boolean.valueOf(enablePreemption);
            case "taskStartBlocks":
                return (T) taskStartBlocks;
            default:
                break;
        }
        return (T) super.getParameter(name);
    }

    /**
     * The superclass names come first, followed by this block's seventeen names in a fixed order.
     * The array is built by the first call and then shared by every instance through the static
     * cache.
     */
    @Override
    public String[] getParameterNames() {
        String[] names = parameterNames;
        if (names == null) {
            List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            list.add("seizeFromOnePool");
            list.add("seizePolicy");
            list.add("capacity");
            list.add("maximumCapacity");
            list.add("destinationType");
            list.add("entityLocationQueue");
            list.add("terminatedTaskProcessing");
            list.add("suspendResumeEntities");
            list.add("customizeResourceChoice");
            list.add("taskStartBlocksAreConnected");
            list.add("taskStartBlocks");
            list.add("enableTimeout");
            list.add("enablePreemption");
            list.add("canceledUnitsBehavior");
            list.add("pushProtocol");
            list.add("restoreEntityLocationOnExit");
            list.add("forceStatisticsCollection");
            names = list.toArray(new String[list.size()]);
            parameterNames = names;
        }
        return names;
    }

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    // endregion

    // region [Timeouts]

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(EventTimeout timeout) {
        // The timeout callbacks below recognize freeEntitiesWOUnits by identity and leave every
        // other timeout to the superclass.
        if (timeout == freeEntitiesWOUnits) {
            return "freeEntitiesWOUnits";
        }
        return super.getNameOf(timeout);
    }

    @Override
    @MireMexInternalCodegenAPI
    public EventTimeout.Mode getModeOf(EventTimeout timeout) {
        if (timeout == freeEntitiesWOUnits) {
            // User mode, matching that this timeout is driven by the restart() calls in
            // queueEntityWithoutUnits and executeActionOf.
            return EVENT_TIMEOUT_MODE_USER;
        }
        return super.getModeOf(timeout);
    }

    @Override
    @MireMexInternalCodegenAPI
    public double getFirstOccurrenceTime(EventTimeout timeout) {
        // Zero minutes for both the first occurrence and the later ones, so each restart fires at
        // the same model time.
        if (timeout == freeEntitiesWOUnits) {
            return toModelTime(0.0, MINUTE);
        }
        return super.getFirstOccurrenceTime(timeout);
    }

    @Override
    @MireMexInternalCodegenAPI
    public double evaluateTimeoutOf(EventTimeout timeout) {
        if (timeout == freeEntitiesWOUnits) {
            return toModelTime(0.0, MINUTE);
        }
        return super.evaluateTimeoutOf(timeout);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf(EventTimeout timeout) {
        if (timeout == freeEntitiesWOUnits) {
            // frees one entity that requests no resources per occurrence
            Agent entity = freeEntitiesQueue.removeFirst();
            // The finally block keeps the drain going even if freeing this entity throws. Example:
            // three entities added at one instant cause a restart only on the first addition.
            // Three occurrences then free them in arrival order, and the last one finds the queue
            // empty and does not restart.
            try {
                queue.free(entity);
            } finally {
                if (!freeEntitiesQueue.isEmpty()) {
                    timeout.restart();
                }
            }
            return;
        }
        super.executeActionOf(timeout);
    }

    /**
     * Both public factories create the event with a relative delay; the _absoluteTime_xjal variant
     * reads its time as a model time instead.
     */
    public RecalculateResourceChoiceConditionsEvent create_RecalculateResourceChoiceConditionsEvent(double timeout,
            Agent agent) {
        return new RecalculateResourceChoiceConditionsEvent<>(this, timeout, agent);
    }

    public RecalculateResourceChoiceConditionsEvent create_RecalculateResourceChoiceConditionsEvent(double timeout,
            TimeUnits units, Agent agent) {
        return new RecalculateResourceChoiceConditionsEvent<>(this, timeout, units, agent);
    }

    @MireMexInternalAPI
    public RecalculateResourceChoiceConditionsEvent create_RecalculateResourceChoiceConditionsEvent_absoluteTime_xjal(double time,
            Agent agent) {
        return new RecalculateResourceChoiceConditionsEvent<>(this, time, true, agent);
    }

    @MireMexInternalCodegenAPI
    public void on_RecalculateResourceChoiceConditionsEvent_xjal(Agent agent) {
        // A null agent, as sent by the no-argument recalculateResourceChoiceConditions, means
        // every entity now in the queue. recalculateChoiceConditionsFor reports an error for any
        // of them that holds no request from this block.
        if (agent == null) {
            queue.forEach(this::recalculateChoiceConditionsFor);
        } else {
            recalculateChoiceConditionsFor(agent);
        }
    }

    // endregion

    // region [Embedded Objects]

    @Override
    public String getNameOf(Agent agent) {
        // Identity checks map each embedded block to its field name, and anything else goes to the
        // superclass.
        if (agent == preparedUnitExit) {
            return "preparedUnitExit";
        }
        if (agent == queue) {
            return "queue";
        }
        if (agent == sendTo) {
            return "sendTo";
        }
        if (agent == sendOrNot) {
            return "sendOrNot";
        }
        if (agent == defaultStart) {
            return "defaultStart";
        }
        if (agent == unitInput_xjal) {
            return "unitInput_xjal";
        }
        if (agent == startUnitsAsync) {
            return "startUnitsAsync";
        }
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
     * Embedded Exit block receiving the prepared units, which are then made ready
     * for serving.
     */
    @MireMexInternalAPI
    public Exit<Agent> preparedUnitExit;

    /**
     * Exit block at the end of the unit chain; its onExit hands each unit to processReadyResource
     * through processPreparedUnitExit.
     */
    protected Exit<Agent> instantiate_preparedUnitExit_xjal() {
        return new Exit<Agent>(getEngine(), this, null) {
                @MireMexInternalAPI
                public FlowchartBlock getFlowchartBlockRepresentative() {
                    return this;
                }

                @MireMexInternalAPI
                @Override
                public FlowchartBlock getFlowchartBlockRepresentative(Agent entity) {
                    return this;
                }

                @Override
                public void onExit(
                    Agent entity)
                {
                    Seize.this.processPreparedUnitExit(this, entity);
                }
            };
    }

    private void configureExit(Exit<Agent> block, TableInput tableInput) {}

    @MireMexInternalCodegenAPI
    private void setExitSpeed(Exit<Agent> block, TableInput tableInput) {
        block.setSpeed(10, MPS);
    }

    /**
     * Embedded Wait block where entities wait for resources.
     */
    @MireMexInternalAPI
    public Wait<T> queue;

    /**
     * The embedded queue holds the entities. Its callbacks forward to private Seize methods, so
     * the resource logic runs when an entity enters, exits, times out, is preempted or is removed.
     */
    protected Wait<T> instantiate_queue_xjal() {
        return new Wait<T>(getEngine(), this, null) {
                @Override
                @MireMexInternalCodegenAPI
                public boolean isLoggingToDB(LoggingType loggingType) {
                    // The queue's own activity is kept out of database logging for every logging
                    // type.
                    return false;
                }

                @Override
                public double timeout(
                    T entity)
                {
                    // Timeout converted to seconds, matching getUnitsForCodeOf_timeout just below.
                    return Seize.this.queueTimeout(this, entity);
                }

                @Override
                @MireMexInternalCodegenAPI
                public TimeUnits getUnitsForCodeOf_timeout() {
                    return SECOND;
                }

                @Override
                public boolean comparisonForPreemption(
                    T entity1,
                    T entity2)
                {
                    // Whether one queued entity may preempt another is decided by
                    // hasHigherPriority.
                    return Seize.this.canPreemptInQueue(this, entity1, entity2);
                }

                @Override
                public void onEnter(
                    T entity)
                {
                    Seize.this.enterQueue(this, entity);
                }

                @Override
                public void onExit(
                    T entity)
                {
                    Seize.this.exitQueue(this, entity);
                }

                @Override
                public void onExitTimeout(
                    T entity)
                {
                    Seize.this.exitQueueTimeout(this, entity);
                }

                @Override
                public void onExitPreempted(
                    T entity)
                {
                    Seize.this.exitQueuePreempted(this, entity);
                }

                @Override
                public void onRemove(
                    T entity)
                {
                    Seize.this.removeFromQueue(this, entity);
                }
            };
    }

    /**
     * Copies the parameter fields once, at creation; later changes reach the queue only through
     * the onChange handlers. Queuing is fixed to comparison and has no parameter of its own.
     */
    private void configureQueue(Wait<T> block, TableInput tableInput) {
        block.capacity = capacity;
        block.maximumCapacity = maximumCapacity;
        block.entityLocation = entityLocationQueue;
        block.enableTimeout = enableTimeout;
        block.enablePreemption = enablePreemption;
        block.queuing = Wait.QUEUING_COMPARISON;
        block.pushProtocol = pushProtocol;
        block.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
        block.forceStatisticsCollection = forceStatisticsCollection;
    }

    @MireMexInternalCodegenAPI
    private void setQueueSpeed(Wait<T> block, TableInput tableInput) {
        block.setSpeed(10, MPS);
    }

    /**
     * Embedded MoveTo block that moves seized units to their destination.
     */
    @MireMexInternalAPI
    public MoveTo<Agent> sendTo;

    /**
     * MoveTo that moves the units for which shouldSendUnit is true. Every destination query is
     * answered by a resolve method that uses this block's destinationType.
     */
    protected MoveTo<Agent> instantiate_sendTo_xjal() {
        return new MoveTo<Agent>(getEngine(), this, null) {
                @MireMexInternalAPI
                public FlowchartBlock getFlowchartBlockRepresentative() {
                    return this;
                }

                @MireMexInternalAPI
                @Override
                public FlowchartBlock getFlowchartBlockRepresentative(Agent entity) {
                    return this;
                }

                @Override
                public INode destinationNode(
                    Agent entity)
                {
                    return Seize.this.resolveDestinationNode(this, entity);
                }

                @Override
                public Attractor destinationAttractor(
                    Agent entity)
                {
                    return Seize.this.resolveDestinationAttractor(this, entity);
                }

                @Override
                public Agent destinationAgent(
                    Agent entity)
                {
                    return Seize.this.resolveDestinationAgent(this, entity);
                }

                @Override
                public double destinationX(
                    Agent entity)
                {
                    return Seize.this.resolveDestinationX(this, entity);
                }

                @Override
                public double destinationY(
                    Agent entity)
                {
                    return Seize.this.resolveDestinationY(this, entity);
                }

                @Override
                public double destinationZ(
                    Agent entity)
                {
                    return Seize.this.resolveDestinationZ(this, entity);
                }

                @Override
                public double offsetX(
                    Agent entity)
                {
                    return Seize.this.resolveOffsetX(this, entity);
                }

                @Override
                public double destinationRotation(
                    Agent entity)
                {
                    return Seize.this.resolveDestinationRotation(this, entity);
                }
            };
    }

    /**
     * Uses the MoveTo defaults except for destination kind, offsets and rotation, which are
     * derived from destinationType by the same rules as onChange_destinationType_xjal.
     */
    private void configureSendTo(MoveTo<Agent> block, TableInput tableInput) {
        block.mode = block._mode_DefaultValue_xjal();
        block.destinationType = this.destinationType.moveToType;
        block.destinationInNetwork = block._destinationInNetwork_DefaultValue_xjal();
        block.useOffsets = this.destinationType.moveToType == MoveTo.DEST_AGENT;
        block.straightMovement = block._straightMovement_DefaultValue_xjal();
        block.destinationUseRotation = this.destinationType == DestinationType.DEST_RESOURCE_HOME;
        block.restoreSpeedOnArrival = block._restoreSpeedOnArrival_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setSendToSpeed(MoveTo<Agent> block, TableInput tableInput) {
        block.setSpeed(10, MPS);
    }

    /**
     * Embedded SelectOutput block: units for which <i>sendResources()</i> is "true"
     * and whose pool is moving go to <i>sendTo</i>, the others go straight to
     * <i>preparedUnitExit</i>.
     */
    @MireMexInternalAPI
    public SelectOutput<Agent> sendOrNot;

    /**
     * Routes each unit coming from unitInput_xjal or defaultStart: outT leads to sendTo, and outF
     * leads straight to preparedUnitExit.
     */
    protected SelectOutput<Agent> instantiate_sendOrNot_xjal() {
        return new SelectOutput<Agent>(getEngine(), this, null) {
                @MireMexInternalAPI
                public FlowchartBlock getFlowchartBlockRepresentative() {
                    return this;
                }

                @MireMexInternalAPI
                @Override
                public FlowchartBlock getFlowchartBlockRepresentative(Agent entity) {
                    return this;
                }

                @Override
                public boolean condition(
                    Agent entity)
                {
                    return Seize.this.shouldSendUnit(this, entity);
                }
            };
    }

    private void configureSendOrNot(SelectOutput<Agent> block, TableInput tableInput) {
        block.conditionIsProbabilistic = false;
        block.choiceIsVolatile = true;
    }

    @MireMexInternalCodegenAPI
    private void setSendOrNotSpeed(SelectOutput<Agent> block, TableInput tableInput) {
        block.setSpeed(10, MPS);
    }

    /**
     * ResourceTaskStart used for units that are sent or attached when no other
     * ResourceTaskStart block refers to their pool.
     */
    @MireMexInternalAPI
    public ResourceTaskStart<Agent> defaultStart;

    /**
     * Fallback starter used by handleUnitStart for units that must be sent or attached but have no
     * ResourceTaskStart for their pool and none for all pools. collectTaskStarts never registers
     * it.
     */
    protected ResourceTaskStart<Agent> instantiate_defaultStart_xjal() {
        return new ResourceTaskStart<Agent>(getEngine(), this, null) {
                @MireMexInternalAPI
                public FlowchartBlock getFlowchartBlockRepresentative() {
                    return this;
                }

                @MireMexInternalAPI
                @Override
                public FlowchartBlock getFlowchartBlockRepresentative(Agent entity) {
                    return this;
                }

            };
    }

    private void configureDefaultStart(ResourceTaskStart<Agent> block, TableInput tableInput) {
        block.defaultUnitsStart = block._defaultUnitsStart_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setDefaultStartSpeed(ResourceTaskStart<Agent> block, TableInput tableInput) {
        block.setSpeed(10, MPS);
    }

    /**
     * Input for the prepared units; checks that each unit has a current task.
     */
    @MireMexInternalAPI
    public PlainTransfer<Agent> unitInput_xjal;

    /**
     * Entry behind the preparedUnits port; every arriving unit is checked by validateUnitTask
     * before it moves on to sendOrNot.
     */
    protected PlainTransfer<Agent> instantiate_unitInput_xjal_xjal() {
        return new PlainTransfer<Agent>(getEngine(), this, null) {
                @MireMexInternalAPI
                public FlowchartBlock getFlowchartBlockRepresentative() {
                    return this;
                }

                @MireMexInternalAPI
                @Override
                public FlowchartBlock getFlowchartBlockRepresentative(Agent entity) {
                    return this;
                }

                @Override
                public void onAtEnter(
                    Agent entity)
                {
                    Seize.this.validateUnitInput(this, entity);
                }
            };
    }

    private void configureUnitInput(PlainTransfer<Agent> block, TableInput tableInput) {}

    @MireMexInternalCodegenAPI
    private void setUnitInputSpeed(PlainTransfer<Agent> block, TableInput tableInput) {
        block.setSpeed(10, MPS);
    }

    /**
     * Starts the preparation of seized units asynchronously.
     */
    @MireMexInternalAPI
    public AsynchronousExecutor_xjal<Agent> startUnitsAsync;

    /**
     * Executor that calls handleUnitStart for each scheduled unit. restartUnitAsync schedules a
     * unit after cancelling any pending schedule, and cancelEntityRequests cancels the schedule of
     * units it takes back.
     */
    protected AsynchronousExecutor_xjal<Agent> instantiate_startUnitsAsync_xjal() {
        return new AsynchronousExecutor_xjal(getEngine(), this, null) {
                @Override
                @MireMexInternalCodegenAPI
                public boolean isLoggingToDB(LoggingType loggingType) {
                    return false;
                }

                public void startUnit(
                    Agent unit)
                {
                    Seize.this.handleUnitStart(this, unit);
                }

                @Override
                public void action(
                    Object object)
                {
                    // Objects given to the executor are cast to Agent without a check.
                    startUnit((Agent) object);
                }
            };
    }

    private void configureStartUnitsAsync(AsynchronousExecutor_xjal<Agent> block, TableInput tableInput) {}

    @MireMexInternalCodegenAPI
    private void setStartUnitsAsyncSpeed(AsynchronousExecutor_xjal<Agent> block, TableInput tableInput) {
        block.setSpeed(10, MPS);
    }

    // endregion

    // region [Port Fields]

    /**
     * <div>Input port of Seize (and the queue contained within the object).</div>
     */
    public FlowchartMappedPort in = new FlowchartMappedPort(this);
    /**
     * <div>Output port of Seize.</div>
     */
    public FlowchartMappedPort out = new FlowchartMappedPort(this);
    /**
     * <div>Input port for the units prepared by ResourceTaskStart blocks.</div>
     */
    public FlowchartMappedPort preparedUnits = new FlowchartMappedPort(this);
    /**
     * <div>Output port for the entities whose waiting for resources was broken by timeout.</div>
     */
    public FlowchartMappedPort outTimeout = new FlowchartMappedPort(this);
    /**
     * <div>Output port for the entities preempted while waiting for resources.</div>
     */
    public FlowchartMappedPort outPreempted = new FlowchartMappedPort(this);

    // endregion 

    // region [Client Code]

    /**
     * Return the host as Service, for other cases null 
     */
    public Service get_Service()
    {
        // Each get_ accessor tests the owner's type and returns null otherwise, so callers must
        // check the result.
        Agent owner = getOwner();
        if (owner instanceof Service)
            return (Service) owner;
        return null;
    }

    /**
     * Return the host as RackPick, for other cases null 
     */
    public RackPick get_RackPick()
    {
        Agent owner = getOwner();
        if (owner instanceof RackPick)
            return (RackPick) owner;
        return null;
    }

    /**
     * Return the host as RackStore, for other cases null 
     */
    public RackStore get_RackStore()
    {
        Agent owner = getOwner();
        if (owner instanceof RackStore)
            return (RackStore) owner;
        return null;
    }

    /**
     * Return the host as Downtime, for other cases null 
     */
    public Downtime get_Downtime()
    {
        Agent owner = getOwner();
        if (owner instanceof Downtime)
            return (Downtime) owner;
        return null;
    }

    /**
     * Return the second level host as Assembler, for other cases null 
     */
    public Assembler get_Assembler()
    {
        // Two levels up: an Assembler is reached only through a Service owner's get_Assembler; any
        // other owner gives null.
        Service service = get_Service();
        if (service != null) {
            Assembler assembler = service.get_Assembler();
            if (assembler != null)
                return assembler;
        }
        return null;
    }

    private void processPreparedUnitExit(
        Exit<Agent> exit, Agent entity)
    {
        processReadyResource(entity);
    }

    private double queueTimeout(Wait<T> p, T entity) {
        // Gives the queue this block's timeout converted to seconds.
        return this.timeout(entity, SECOND);
    }

    private boolean canPreemptInQueue(Wait<T> p, T o1, T o2) {
        return hasHigherPriority(o1, o2);
    }

    /**
     * The order of steps matters. The removal mark is cleared first so that an entity entering
     * again is not treated as removed. onEnter runs before any request, and if user code removes
     * the entity there through remove(), the mark that remove() sets makes the block skip
     * requestUnits.
     */
    private void enterQueue(Wait<T> block, T agent) {
        removedEntities.remove(agent);
        onEnter(agent);
        queue.updateCoordinates(agent, true);
        if (!removedEntities.contains(agent)) {
            requestUnits(agent);
        }
    }

    /**
     * onExit still sees the entity's resource state; clearResourceState drops it, together with
     * this block's requests, only afterwards.
     */
    private void exitQueue(Wait<T> p, T entity) {
        onExit(entity);
        clearResourceState(entity);
    }

    /**
     * Requests are canceled and seized units released before onExitTimeout runs, so the callback
     * sees the entity without them. Preemption follows the same order.
     */
    private void exitQueueTimeout(Wait<T> p, T entity) {
        cancelEntityRequests(entity);
        onExitTimeout(entity);
    }

    private void exitQueuePreempted(Wait<T> p, T entity) {
        cancelEntityRequests(entity);
        onExitPreempted(entity);
    }

    private void removeFromQueue(Wait<T> p, T entity) {
        removedEntities.remove(entity);
        onRemove(entity);
        clearResourceState(entity);
    }

    /**
     * For DEST_NODE the node comes from destinationNode(); for any other type the unit's home
     * location is returned.
     */
    private INode resolveDestinationNode(MoveTo<Agent> block, Agent u) {
        return this.destinationType == DestinationType.DEST_NODE
            ? this.destinationNode(
                Utils.getResourceEntity(u), u)
            : u.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeLocation();
    }

    private Attractor resolveDestinationAttractor(MoveTo<Agent> block, Agent u) {
        return this.destinationAttractor(
            Utils.getResourceEntity(u), u);
    }

    /**
     * DEST_ENTITY targets the entity that seized the unit. Other types look for another unit of
     * destinationResource's pool, held by the owner of the unit's current subtask, and get null if
     * the unit has no service subtask.
     */
    private Agent resolveDestinationAgent(MoveTo<Agent> block, Agent u) {
        return this.destinationType == DestinationType.DEST_ENTITY
            ? Utils.getResourceEntity(u)
            : resolveEntityForUnit(u);
    }

    /**
     * X, Y and Z share one rule: the user coordinates for DEST_XYZ, otherwise the unit's home
     * coordinates.
     */
    private double resolveDestinationX(MoveTo<Agent> block, Agent u) {
        return this.destinationType == DestinationType.DEST_XYZ
            ? this.destinationX(Utils.getResourceEntity(u), u)
            : u.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeX();
    }

    private double resolveDestinationY(MoveTo<Agent> block, Agent u) {
        return this.destinationType == DestinationType.DEST_XYZ
            ? this.destinationY(Utils.getResourceEntity(u), u)
            : u.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeY();
    }

    private double resolveDestinationZ(MoveTo<Agent> block, Agent u) {
        return this.destinationType == DestinationType.DEST_XYZ
            ? this.destinationZ(Utils.getResourceEntity(u), u)
            : u.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeZ();
    }

    private double resolveOffsetX(MoveTo<Agent> block, Agent u) {
        return 0;
    }

    private double resolveDestinationRotation(MoveTo<Agent> block, Agent u) {
        // Always the home rotation; configureSendTo and the destinationType handler enable
        // rotation only for DEST_RESOURCE_HOME.
        return u.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeRotation();
    }

    private boolean shouldSendUnit(SelectOutput<Agent> block, Agent entity) {
        Agent unit = entity;
        T requestingEntity = Utils.getResourceEntity(unit);
        // Both conditions are needed. Example: if sendResources is true but the unit's pool type
        // is not RESOURCE_MOVING, the unit leaves through outF straight to preparedUnitExit.
        return this.sendResources(requestingEntity, unit) && entity.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool().type == ResourcePool.RESOURCE_MOVING;
    }

    private void validateUnitInput(PlainTransfer<Agent> block, Agent unit) {
        validateUnitTask(unit);
    }

    /**
     * Does nothing unless the unit's current task is a service subtask of this Seize, so a start
     * scheduled earlier is ignored once the unit serves something else.
     */
    private void handleUnitStart(AsynchronousExecutor_xjal<Agent> block, Agent unit) {
        AbstractResourceUnitExtension unitExt = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        ResourceUnitTask currentServiceTask = currentTask(unitExt.getAgent());
        if (currentServiceTask instanceof ResourceUnitEntityServiceSubtask &&
            ((ResourceUnitEntityServiceSubtask)(currentServiceTask)).serviceTask.seize == this) {
            // Lookup order: a ResourceTaskStart for the unit's pool, then one registered under the
            // null key, then defaultStart when the unit must be sent or attached. Otherwise the
            // unit is treated as ready at once.
            ResourceTaskStart starterBlock = getTaskStartForPool(unitExt.resourcePool());
            if (starterBlock == null) {
                // The null key holds a ResourceTaskStart whose getResourcePool() is null, which
                // registerTaskStart's conflict message calls 'All resources'.
                starterBlock = this.getTaskStartForPool(null);
            }
            if (starterBlock != null) {
                starterBlock.takeUnit(unit);
            } else {
                T entity = (T)Utils.getUnitEntity(unitExt);
                if (this.sendResources(entity, unit) || this.attachResources(entity, unit)) {
                    defaultStart.takeUnit(unit);
                } else {
                    processReadyResource(unit);
                }
            }
        }
    }

    /**
     * Makes the unit ready for serving: attaches it to the entity if required
     * and notifies the subtask.
     * 
     * @param unit
     */
    @MireMexInternalAPI
    public void processReadyResource(
        Agent unit)
    {
        // Expects the unit's current task to be a ResourceUnitEntityServiceSubtask; the cast fails
        // otherwise.
        AbstractResourceUnitExtension unitExt = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        ResourceUnitEntityServiceSubtask subtask = (ResourceUnitEntityServiceSubtask) unitExt.currentTask();
        T entity = (T) subtask.getEntity();
        // Static units are never attached, whatever attachResources returns.
        if (unitExt.getResourceType() != ResourceType.RESOURCE_STATIC) {
            if (attachResources(entity, unit)) {
                unitExt.setAttached(entity);
            }
        }
        // onPrepareUnit runs before the subtask learns that the unit is prepared, so the callback
        // sees the entity before that notification acts on it.
        onPrepareUnit(entity, unit);
        subtask.onPreparedUnit();
    }

    /**
     * Whole-set requests create their task only once the request is satisfied, and then add all of
     * its subtasks together.
     */
    void onRequestSatisfied(ResourceRequestWholeSet request) {
        createWholeSetTaskInstance(request).addAllSubtasks();
    }

    /**
     * Builds the pool map on first use and returns the starter for pool p, or null if none refers
     * to it. The map then stays until resetPlainVariables clears it.
     */
    ResourceTaskStart getTaskStartForPool(ResourcePool p) {
        if (taskStartsByPool == null) {
            taskStartsByPool = new HashMap<ResourcePool, ResourceTaskStart>();
            this.unitInput_xjal.in.setOptionalOut(true);
            // Either walks backward from unitInput_xjal's in port through the connected blocks, or
            // registers the listed taskStartBlocks. With taskStartBlocksAreConnected false and no
            // list, the map stays empty and every lookup returns null.
            if (this.taskStartBlocksAreConnected) {
                collectTaskStarts(this.taskStartsByPool, this.unitInput_xjal.in, new HashSet<OutPort>());
            } else if (this.taskStartBlocks != null) {

                for(ResourceTaskStart rts : this.taskStartBlocks) {
                    registerTaskStart(rts, taskStartsByPool);
                }

            }
        }
        return taskStartsByPool.get(p);
    }

    /**
     * Example: a ResourceTaskStart A, then a pass-through block B, then preparedUnits. From
     * unitInput_xjal's in port the search finds B's out port, B.getInPort gives B's in port, and
     * the recursion reaches A. A.getInPort returns null, so A is registered.
     */
    private void collectTaskStarts(
        Map<ResourcePool, ResourceTaskStart> map,
        InPort in,
        Set<OutPort> processed)
    {
        for(OutPort out : in.getOutPortsChecked()) {
            // processed prevents visiting an out port twice, which also ends the walk when the
            // unit chain contains a loop.
            if (!processed.add(out)) {
                continue;
            }
            FlowchartBlock sourceBlock = out.getFlowchartBlockRepresentative(null);
            // Every block upstream must be resource compatible; reportInvalidTaskBlock names the
            // offending block and gives Enter a message of its own.
            if (!(sourceBlock instanceof ResourceCompatibleBlock)) {
                reportInvalidTaskBlock(sourceBlock);
            }
            ResourceCompatibleBlock step = (ResourceCompatibleBlock) sourceBlock;
            InPort prevIn = step.getInPort(out);
            if (prevIn != null) {
                collectTaskStarts(map, prevIn, processed);
            } else {
                ResourceTaskStart starterBlock;
                // A chain start is registered only if it is a ResourceTaskStart other than the
                // embedded defaultStart, whose out port also feeds sendOrNot.
                if ((sourceBlock instanceof ResourceTaskStart) && (starterBlock = (ResourceTaskStart) sourceBlock) != defaultStart) {
                    registerTaskStart(starterBlock, map);
                }
            }
        }
    }

    @Override
    public int size()
    {
        return queue.size();
    }

    /**
     * Cancels only the requests made by this block, drops them through clearResourceState, and
     * removes the first pending service task of this block. If units are seized, only those whose
     * current task comes from this Seize are released; units serving other blocks stay with the
     * entity.
     */
    private void cancelEntityRequests(T entity) {
        for(ResourceRequest req : entity.ext(Utils.ENTITY_CLASS).resourceRequests) {
            if (req.seize != this) {
                continue;
            }
            req.cancel();
        }
        clearResourceState(entity);
        // cancel pending tasks
        ResourceEntityServiceTask targetTask = null;
        for(ResourceEntityServiceTask task : entity.ext(Utils.ENTITY_CLASS).pendingServiceTasks) {
            if (task.seize == this) {
                targetTask = task;
                break;
            }
        }
        if (targetTask != null) {
            entity.ext(Utils.ENTITY_CLASS).removeServiceTask(targetTask);
        }

        // With nothing seized, cancelling stops after the requests and the pending task.
        if (!hasSeizedUnits(entity)) {
            return;
        }
        Release p = null;
        // The two fixed behaviors take a Release shared through the library settings.
        // GO_TO_RELEASE_WRAP_UP leaves p null, so each unit asks canceledUnitsRelease() on its
        // own.
        switch (this.canceledUnitsBehavior) {
            case CANCELED_UNITS_STAY_WHERE_THEY_ARE:
                p = getLibrarySettings().releaseForCanceledUnitsStayingWhereTheyAre;
                break;
            case CANCELED_UNITS_RETURN_TO_HOME_LOCATION:
                p = getLibrarySettings().releaseForCanceledUnitsReturningHome;
                break;
            case CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP:
                p = null;
                break;
            default:
                throw error(Messages.get(Messages.INVALID_PARAMETER_VALUE, "canceledUnitsBehavior", this.canceledUnitsBehavior));
        }
        Iterator<Agent> it = getSeizedUnits(entity).iterator();
        while(it.hasNext()) {
            Agent nextUnit = it.next();
            if (!isCurrentTaskFromSeize(nextUnit)) {
                continue;
            }
            // Removing through the iterator takes the unit out of the entity's own resourceUnits
            // list before it is released.
            it.remove();
            // Any start still scheduled for the unit is cancelled, so the executor does not start
            // a unit that is being released.
            this.startUnitsAsync.cancel(nextUnit);
            // get a release to deal with the unit
            Release resolvedRelease = p;
            if (resolvedRelease == null) {
                resolvedRelease = canceledUnitsRelease(entity, nextUnit);
                if (resolvedRelease == null) {
                    throw error(Messages.get(Messages.PARAMETER_IS_NULL, "canceledUnitsRelease"));
                }
            }
            // A unit that is in some flowchart block is taken out of it before the Release
            // receives it.
            if (nextUnit.currentBlock() != null) {
                nextUnit.currentBlock().remove_xjal(nextUnit);
            }
            resolvedRelease.releaseUnit(entity, nextUnit);
        }
    }

    /**
     * Builds pools, the distinct pools in first-seen order, and qty, with one row per alternative
     * set and one column per pool. Null pools are ignored. A null or empty array of sets, an empty
     * or all-null alternative, or a zero quantity sends the entity to queueEntityWithoutUnits
     * instead.
     */
    private void requestUnits(T entity) {
        ExtEntityImpl ee = entity.ext(Utils.ENTITY_CLASS);
        ResourcePool[] pools;
        int[][] qty;

        if (!seizeFromOnePool) {
            ResourcePool[][] set = resourceSets(entity);
            if (set == null || set.length == 0) {
                queueEntityWithoutUnits(entity);
                return;
            }
            if (set.length == 1) {
                ResourcePool[] pset = set[0];
                // One alternative: repeats of a pool are counted. Example: {A, A, B} gives pools
                // [A, B] and qty [[2, 1]].
                Map<ResourcePool, IdCounter> poolsAndQty = new LinkedHashMap<ResourcePool, IdCounter>();
                for(ResourcePool rp : pset) {
                    if (rp == null) {
                        continue;
                    }
                    IdCounter count = poolsAndQty.get(rp);
                    if (count == null) {
                        poolsAndQty.put(rp, new IdCounter(1));
                    } else {
                        count.value ++;
                    }
                }
                if (poolsAndQty .isEmpty()) {
                    queueEntityWithoutUnits(entity);
                    return;
                }
                pools = new ResourcePool[poolsAndQty.size()];
                poolsAndQty.keySet().toArray(pools);
                qty = new int [1][poolsAndQty.size()];
                int num = 0;
                for(IdCounter bq : poolsAndQty.values()) {
                    qty[0][num++] = bq.value;
                }
            } else {
                // Several alternatives: first each distinct pool gets a column, and the walk stops
                // at the first empty alternative; then occurrences are counted per row. Example:
                // {{A, B}, {C, C}} gives pools [A, B, C] and qty [[1, 1, 0], [0, 0, 2]].
                Map<ResourcePool, Integer> ids = new LinkedHashMap<ResourcePool, Integer>();

                for(int i=0; i<set.length; i++) {
                    ResourcePool[] pset = set[i];
                    boolean empty = true;
                    for(ResourcePool rp : pset) {
                        if (rp == null) {
                            continue;
                        }
                        empty = false;
                        if (!ids.containsKey(rp)) {
                            ids.put(rp, ids.size());
                        }
                    }
                    // One empty alternative is enough to treat the whole entity as needing no
                    // units, even if other alternatives name pools.
                    if (empty) {
                        queueEntityWithoutUnits(entity);
                        return;
                    }
                }

                pools = new ResourcePool[ids.size()];
                ids.keySet().toArray(pools);
                qty = new int[set.length][ids.size()];
                for(int i=0; i<set.length; i++) {
                    ResourcePool[] pset = set[i];
                    int[] q = qty[i];
                    for(ResourcePool rp : pset) {
                        if (rp == null) {
                            continue;
                        }
                        q[ids.get(rp)] ++;
                    }
                }

            }
        } else {
            // Single-pool mode. Example: quantity 3 from pool P gives pools [P] and qty [[3]].
            int defaultQuantity = this.resourceQuantity(entity);
            if (defaultQuantity < 0) {
                error(Messages.get(Messages.INVALID_PARAMETER_VALUE, "resourceQuantity", defaultQuantity));
            }
            if (defaultQuantity == 0) {
                queueEntityWithoutUnits(entity);
                return;
            }
            ResourcePool rp = resourcePool(entity);
            if (rp == null) {
                error(Messages.get(Messages.PARAMETER_IS_NULL, "resourcePool"));
            }
            pools = new ResourcePool[] { rp };
            qty = new int[][] {{ defaultQuantity }};
        }
        
        ResourceRequestGeneral request;
        // Both request types receive the same arguments; the policy only selects the class.
        switch (this.seizePolicy) {
            case SEIZE_WHOLE_SET:
                request = new ResourceRequestWholeSet(
                    this,
                    entity,
                    this.priority(entity),
                    this.taskMayPreemptOtherTasks(entity),
                    this.taskPreemptionPolicy(entity),
                    pools, qty);
                break;
            case SEIZE_UNITS_ONE_BY_ONE:
                request = new ResourceRequestOneByOne(
                    this,
                    entity,
                    this.priority(entity),
                    this.taskMayPreemptOtherTasks(entity),
                    this.taskPreemptionPolicy(entity),
                    pools, qty);
                break;
            default:
                throw error(Messages.get(Messages.INVALID_PARAMETER_VALUE, "seizePolicy", this.seizePolicy));
        }
        // Submitting hands the request to the resource logic. The entity stays in the queue until
        // onTaskPrepared frees it.
        request.registerWithPools();
    }

    /**
     * When this Seize sits in another block's unit chain, collectTaskStarts asks it for the in
     * port matching an out port, and the embedded queue answers.
     */
    @Override
    @MireMexInternalAPI
    public InPort getInPort(Port<?, ?> port) {
        return this.queue.getInPort(port);
    }

    /**
     * True only when o1's priority is strictly higher, o1 may preempt, and o2's policy is not
     * PP_NO_PREEMPTION. Example: priorities 5 and 3 with o2 on PP_TERMINATE_SERVING give true;
     * equal priorities give false.
     */
    private boolean hasHigherPriority(T o1, T o2) {
        if (priority(o1) > priority(o2) &&
            this.taskMayPreemptOtherTasks(o1) &&
            taskPreemptionPolicy(o2) != TaskPreemptionPolicy.PP_NO_PREEMPTION) {
            return true;
        }
        return false;
    }

    /**
     * Tries to free the task's owner from the queue. If that succeeds and the task is flagged as
     * seized, the flag is cleared and the owner resumed. The result tells the caller whether the
     * entity was freed.
     */
    boolean onTaskPrepared(ResourceEntityServiceTask task) {
        boolean freeNow = queue.free(task.owner);
        if (freeNow && task.seized) {
            task.seized = false;
            queue.resume(task.owner);
        }
        return freeNow;
    }

    void enqueueSubtask(
        ResourceUnitEntityServiceSubtask task)
    {
        // onSeizeUnit runs first, so a removal made inside that callback is caught by the check
        // that follows.
        onSeizeUnit((T)task.getEntity(), task.unit);
        if (removedEntities.contains(task.getEntity())) {
            error(Messages.get(Messages.UNIT_SEIZED_FOR_REMOVED_AGENT));
        }
        if (task.unit != null) {
            restartUnitAsync(task.unit);
        } else {
            error("Internal error: unexpected state after On seize unit action");
        }

    }

    /**
     * Cancelling a pending schedule first keeps at most one start pending for each unit.
     */
    private void restartUnitAsync(Agent unit) {
        if (this.startUnitsAsync.isScheduled(unit)) {
            this.startUnitsAsync.cancel(unit);
        }
        this.startUnitsAsync.schedule(unit);
    }

    void onServiceTerminated(
        T entity, Agent unit)
    {
        // REMOVE_FROM_FLOWCHART takes the entity out before onTaskTerminated. SEND_TO_ENTER_BLOCK
        // runs the callback first and then moves the entity. DO_NOTHING only runs the callback.
        if (this.terminatedTaskProcessing == TerminatedTaskAction.TERMINATED_REMOVE_FROM_FLOWCHART) {
            entity.currentBlock().remove_xjal(entity);
        }
        onTaskTerminated(entity, unit);
        if (this.terminatedTaskProcessing == TerminatedTaskAction.TERMINATED_SEND_TO_ENTER_BLOCK) {
            Enter target = terminatedTasksEnter(entity, unit);
            if (target == null) {
                error("Enter block isn't specified for terminated agent %s", entity);
            }
            entity.currentBlock().remove_xjal(entity);
            target.take(entity);
        }
    }

    void onSeized(
        T entity, Agent unit)
    {
        // With suspendResumeEntities the entity is suspended in whatever block it is in now, not
        // necessarily this one, and onTaskSuspended runs either way. onReleased does the matching
        // resume.
        if (suspendResumeEntities) {
            entity.currentBlock().suspend(entity);
        }
        onTaskSuspended(entity, unit);
    }

    /**
     * Resuming the entity itself is left to onReleased. Here only the callback runs.
     */
    void enqueueEntity(
        T entity, Agent unit)
    {
        onTaskResumed(entity, unit);
    }

    /**
     * Finds the entity that owns the unit's current service subtask and returns another unit it
     * holds from destinationResource's pool. Returns null when the current task is not a service
     * subtask.
     */
    private Agent resolveEntityForUnit(Agent unit) {
        ResourceUnitTask servingTask = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).currentTask();
        if (servingTask instanceof ResourceUnitEntityServiceSubtask) {
            Agent owningEntity = ((ResourceUnitEntityServiceSubtask)servingTask).getEntity();
            ResourcePool p = this.destinationResource((T) owningEntity, unit);
            return owningEntity.ext(Utils.ENTITY_CLASS).findOtherUnitInPool(p, unit);
        }
        return null;
    }

    /**
     * Removes the given entity from the block.
     */
    public T remove(
        Agent entity)
    {
        return remove(entity, null);
    }

    @Override
    @MireMexInternalAPI
    public boolean updateCoordinates(
        Agent entity, boolean b)
    {
        return queue.updateCoordinates(entity, b);
    }

    private double computeUnitOffset(Agent unit) {
        T realEntity = Utils.getResourceEntity(unit);
        Agent virtualEntity = (this.destinationType == DestinationType.DEST_ENTITY ? realEntity : resolveEntityForUnit(unit));
        Position entityPos = virtualEntity.getPosition();
        double resourceUnitOffset = getLibrarySettings().offsetForAttachedUnits;

        double dx = 0;

        Collection<Agent> units = realEntity.ext(Utils.ENTITY_CLASS).resourceUnits;
        double distanceSq = sqr(resourceUnitOffset/2);
        Position scratch = null;

        outer:
        while(true) {
            dx -= resourceUnitOffset;
            entityPos.x -= resourceUnitOffset;

            if (entityPos.distanceSq2D(realEntity.getPosition(scratch)) < distanceSq) {
                continue; // position is occupied by the entity
            }

            if (units == null) {
                break;
            }
            for(Agent u : units) {
                if (entityPos.distanceSq2D(u.getPosition(scratch)) < distanceSq) {
                    continue outer; // position is occupied by another unit
                }
            }
            break;
        }
        return dx;
    }

    /**
     * Returns the entity at the given position in the queue.
     */
    public T get(
        int ordinal)
    {
        return queue.get(ordinal);
    }

    /**
     * Only the first warning of this kind is shown: the same message is then disabled in the
     * engine. The entity joins the FIFO that the timeout drains.
     */
    private void queueEntityWithoutUnits(Agent entity) {
        String msg = Messages.get(Messages.AGENT_REQUESTS_NO_RESOURCES);
        warning(msg, entity);
        getEngine().disableWarning(msg);
        freeEntitiesQueue.addLast(entity);
        // The timeout is restarted only when the queue grows from empty to one. With more entries
        // an occurrence is already pending, since executeActionOf restarts while entries remain.
        if (freeEntitiesQueue.size() == 1) {
            freeEntitiesWOUnits.restart();
        }
    }

    /**
     * For one-by-one requests, each reserved unit becomes a subtask of the request's task policy
     * at once.
     */
    void onUnitReserved(ResourceRequestOneByOne request, Agent unit) {
        request.getTaskPolicy().addSubtask(unit);
    }

    private void registerTaskStart(
        ResourceTaskStart starterBlock,
        Map<ResourcePool, ResourceTaskStart> map)
    {
        // map.put returns the previous starter for the same pool. Two starters for one pool, or
        // two with a null pool, are reported as a conflict that names both.
        ResourceTaskStart prevBlock = map.put(starterBlock.getResourcePool(), starterBlock);
        if (prevBlock != null) {
            error("Found several conflicting ResourceTaskStart blocks which refer to %s: %s and %s",
                starterBlock.getResourcePool() != null ? starterBlock.getResourcePool().getFullName() : "'All resources'",
                prevBlock.getFullName(),
                starterBlock.getFullName()
            );
        }
    }

    @Override
    public T suspend(
        Agent entity)
    {
        T res = queue.suspend(entity);
        // Only an entity actually held by the queue has its reservation and requests canceled. Its
        // seized units then go to a Release chosen by canceledUnitsBehavior.
        if (res != null) {
            cancelReservation(res);
            cancelEntityRequests(res);
        }
        return res;
    }

    @Override
    public T resume(
        Agent entity)
    {
        return queue.resume(entity);
    }

    /**
     * Besides the superclass state, every request of this block is dropped from the entity's list.
     */
    @Override void clearResourceState(Agent entity) {
        super.clearResourceState(entity);
        removeRequests(entity);
    }

    /**
     * Every unit is acceptable unless customizeResourceChoice is on.
     */
    boolean isUnitSuitable(Agent entity, Agent unitAgent, ResourcePool rp) {
        if (this.customizeResourceChoice) {
            return this.resourceChoiceCondition((T)entity, unitAgent, rp);
        } else {
            return true;
        }
    }

    /**
     * Assigns the unit to the subtask of the staffed request and adds the
     * subtask to the unit's tasks.
     * 
     * @param req
     * @param unitAgent
     */
    @MireMexInternalAPI
    public void onUnitReserved(
        ResourceRequestOneUnit req,
        Agent unitAgent)
    {
        // The link goes both ways: the subtask gets the unit, and the unit gets the subtask added
        // to its tasks.
        ResourceUnitEntityServiceSubtask sut = req.getSubtask();
        sut.setUnit(unitAgent);
        unitAgent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).addTask(sut);
    }

    /**
     * The start is rescheduled only for a subtask whose unit is not prepared (again).
     */
    void onSubtaskUnstaffed(ResourceUnitEntityServiceSubtask serviceTask) {
        // Goes through restartUnitAsync, so a start already pending for the unit is replaced
        // rather than duplicated.
        if (!serviceTask.prepared) {
            restartUnitAsync(serviceTask.unit);
        }
    }

    // endregion

    // region [Override]

    @Override
    public String toString()
    {
        // Text summary: a capacity line unless maximumCapacity is set, the timeout and preemption
        // states, the port lines, and up to 100 queued entities. Example: with 150 entities, 100
        // are listed, followed by '...'.
        String result = getFullName() + ": " + "Seize" + "\n";

        if (!maximumCapacity) {
            result += Messages.get(Messages.CAPACITY_LABEL) + Utils.formatValue(capacity, maximumCapacity) + "\n";
        }
        result += Messages.get(Messages.TIMEOUT_LABEL) + (enableTimeout ? Messages.get(Messages.ENABLED) : Messages.get(Messages.DISABLED)) + "\n" + Messages.get(Messages.PREEMPTION_LABEL) + (enablePreemption ? Messages.get(Messages.ENABLED) : Messages.get(Messages.DISABLED)) + "\n" + Messages.get(Messages.IN_PORT_LABEL) + in + "\n" + Messages.get(Messages.OUT_PORT_LABEL) + out + "\n";
        if (enableTimeout) {
            result += Messages.get(Messages.OUT_TIMEOUT_PORT_LABEL) + outTimeout + "\n";
        }
        if (enablePreemption) {
            result += Messages.get(Messages.OUT_PREEMPTED_PORT_LABEL) + outPreempted + "\n";
        }
        result += Messages.get(Messages.CONTENTS_LABEL) + format(size()) + "\n";
        int num = 0;
        for(T e : queue) {
            result += "  " + e + "\n";
            num++;
            if (num >= 100) break;
        }
        if (queue.size() > 100)
            result += "  ...";
        return result;
    }

    @Override
    @MireMexInternalAPI
    public FlowchartActivityType defaultAgentActivityType() {
        return FlowchartActivityType.WAIT;
    }

    // endregion

    @MireMexInternalAPI
    public T remove(
        Agent entity, FlowchartBlock causeTransition)
    {
        // On top of removing the entity from the queue, this cancels its reservation and requests
        // and marks it as removed. enqueueSubtask checks that mark.
        T res = queue.remove(entity, causeTransition);
        // A null result means the entity was not in the queue; then nothing is canceled or marked.
        if (res != null) {
            cancelReservation(res);
            cancelEntityRequests(res);
            removedEntities.add(res);
        }
        return res;
    }

    /**
     * Both overloads require customizeResourceChoice and schedule the recalculation with zero
     * delay instead of running it immediately.
     */
    public void recalculateResourceChoiceConditions() {
        if (!this.customizeResourceChoice) {
            throw error("Custom resource choice is off");
        }
        create_RecalculateResourceChoiceConditionsEvent(0, null);
    }

    public void recalculateResourceChoiceConditions(Agent entity) {
        if (!this.customizeResourceChoice) {
            throw error("Custom resource choice is off");
        }
        create_RecalculateResourceChoiceConditionsEvent(0, entity);
    }

    /**
     * Resumes the entity if no task of a block that suspends entities keeps it
     * suspended, and drops its requests if it has left this block.
     */
    void onReleased(T entity) {
        if (suspendResumeEntities) {
            boolean keepSuspended = false;
            for (ResourceEntityServiceTask task : entity.ext(Utils.ENTITY_CLASS).pendingServiceTasks) {
                // The entity stays suspended if any pending task of a block that suspends entities
                // is not yet prepared or not resumed. Example: one Seize's task is prepared and
                // resumed while another's is still unprepared, so the entity is not resumed.
                if (task.seize.suspendResumeEntities && (!task.isPrepared() || !task.isResumed())) {
                    keepSuspended = true;
                    break;
                }
            }
            if (!keepSuspended) {
                entity.currentBlock().resume(entity);
            }
        }
        // This block's requests are dropped once the entity's current block is not this Seize.
        if (entity.currentBlock() != this) {
            removeRequests(entity);
        }
    }

    /**
     * Each request of this block is put back into all its pools so the choice condition can be
     * evaluated again. An entity without such a request is reported as an error.
     */
    private void recalculateChoiceConditionsFor(Agent entity) {
        ExtEntityImpl ext = Utils.getEntityImpl(entity);
        boolean found = false;
        for (ResourceRequest request : ext.resourceRequests) {
            if (request.seize != this) {
                continue;
            }
            found = true;
            request.enqueueInAllPools();
        }
        if (!found) {
            error("There are no requests for resources from agent %s in Seize block %s. Recalculation had no effect.",
                    entity, getFullName());
        }
    }

    /**
     * Returns the value the caller should keep as best: the current bestValue when unit is not
     * better, otherwise the unit's distance or rating as a Double, or the unit itself in
     * comparison mode. With no best unit yet, any candidate wins.
     */
    @MireMexInternalAPI
    public Object performCheckForBetterUnit(T entity, Agent unit, ResourcePool pool, Agent bestUnit, Object bestValue,
            boolean preferIdle) {
        boolean replaced = false;
        // preferIdle ranks idle units, those with currentSizeInternal zero, ahead of busy ones. An
        // idle unit against a busy best is taken whatever the metric says, and a busy unit against
        // an idle best is rejected at once.
        if (preferIdle && bestUnit != null) {
            AbstractResourceUnitExtension unitExt = unit.ext(AbstractResourceUnitExtension.class);
            AbstractResourceUnitExtension bestExt = bestUnit.ext(AbstractResourceUnitExtension.class);
            if (unitExt.currentSizeInternal() == 0 && bestExt.currentSizeInternal() > 0) {
                bestUnit = unit;
                replaced = true;
            } else if (unitExt.currentSizeInternal() > 0 && bestExt.currentSizeInternal() == 0) {
                return bestValue;
            }
        }
        switch (resourceSelectionMode(entity, pool)) {
            case RESOURCE_SELECTION_NEAREST:
                {
                    double distanceTo = entity.distanceTo(unit);
                    // A strictly smaller distance wins, and a tie keeps the current best. Example:
                    // with best 12.0, a candidate at 8.0 returns 8.0, and a candidate at 12.0
                    // returns the old 12.0.
                    return bestUnit != null && !(distanceTo < ((Double) bestValue).doubleValue()) && !replaced ? bestValue
                            : Double.valueOf(distanceTo);
                }
            case RESOURCE_SELECTION_NEAREST_BY_ROUTE:
                {
                    double distanceByRoute = unit.distanceByRoute(entity);
                    // Same rule, by the route distance measured from the unit to the entity.
                    return bestUnit != null && !(distanceByRoute < ((Double) bestValue).doubleValue()) && !replaced ? bestValue
                            : Double.valueOf(distanceByRoute);
                }
            case RESOURCE_SELECTION_BASED_ON_COMPARISON:
                // In this mode the returned value is a unit, not a number.
                return bestUnit != null && !resourceComparison(unit, bestUnit, entity) && !replaced ? bestValue : unit;
            case RESOURCE_SELECTION_BASED_ON_RATING_VALUE:
                {
                    double resourceRating = resourceRating(unit, entity);
                    // A strictly larger rating wins, and a tie keeps the current best.
                    return bestUnit != null && !(resourceRating > ((Double) bestValue).doubleValue()) && !replaced ? bestValue
                            : Double.valueOf(resourceRating);
                }
            default:
                throw new UnsupportedOperationException();
        }
    }

    public void recalculatePriorities() {
        updatePriorities(null);
    }

    public void recalculateAgentPriority(T entity) {
        updatePriorities(entity);
    }

    /**
     * With a null entity, all waiting and suspended entities of the queue are updated. Each
     * request of this block gets the new priority, and only requests whose priority changed are
     * collected, along with their pools.
     */
    private void updatePriorities(T entity) {
        List changedRequests = new ArrayList<>();
        Set affectedPools = new LinkedHashSet<>();
        (entity == null ? Stream.concat(queue.waitingEntities.stream(), queue.suspendedEntities.stream()) : Stream.of(entity)).forEach(requester -> {
            List requests = requester.ext(Utils.ENTITY_CLASS).resourceRequests;
            double priority = priority(requester);
            boolean found = false;
            for (ResourceRequest request : (List<ResourceRequest>) requests) {
                if (request.seize != this) {
                    continue;
                }
                found = true;
                double oldPriority = request.priority;
                request.priority = priority;
                // One-unit requests also carry the new priority into their subtask's service task.
                if (request instanceof ResourceRequestOneUnit) {
                    ((ResourceRequestOneUnit) request).getSubtask().serviceTask.priority = priority;
                }
                if (oldPriority != request.priority) {
                    changedRequests.add(request);
                    affectedPools.addAll(request.getPools());
                }
            }
            // An entity without requests from this block is reported as an error.
            if (!found) {
                error("There are no requests for resources from agent %s in Seize block %s. Recalculation had no effect.",
                        requester, getFullName());
            }
        });
        // Changed requests are sorted by their natural order. Then every affected non-null pool
        // reorders its requests, and finally each changed request is re-enqueued if needed, in
        // that sorted order.
        Collections.sort(changedRequests);
        for (ResourcePool pool : (Set<ResourcePool>) affectedPools) {
            if (pool == null) {
                continue;
            }
            pool.reorderRequests();
        }
        for (ResourceRequest request : (List<ResourceRequest>) changedRequests) {
            request.enqueueIfNeeded();
        }
    }

    /**
     * Null entries are swept out together with this block's requests.
     */
    void removeRequests(Agent entity) {
        entity.ext(Utils.ENTITY_CLASS).resourceRequests.removeIf(request -> request == null || request.seize == this);
    }

    @Override
    public boolean isStatisticsCollected() {
        // Forced collection overrides a disabled superclass setting.
        if (!forceStatisticsCollection && !super.isStatisticsCollected()) {
            return false;
        }
        return true;
    }

    @MireMexInternalAPI
    private void validateUnitTask(Agent unit) {
        // A prepared unit must have the resource unit extension, a pool and a current task.
        if (unit.tryExt(Utils.RESOURCE_UNIT_EXTENSION_CLASS) == null || unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool() == null
                || unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).currentTask() == null) {
            error(Messages.get(Messages.INVALID_PREPARED_UNIT));
        }
    }

    private void reportInvalidTaskBlock(Agent block) {
        if (block instanceof Enter) {
            error(Messages.get(Messages.ENTER_IN_UNIT_CHAIN));
        } else {
            error(Messages.get(Messages.INCOMPATIBLE_BLOCK_IN_UNIT_CHAIN), block.getFullName());
        }
    }

    @MireMexInternalAPI
    public ResourceEntityServiceTaskWholeSetPolicy createWholeSetTaskInstance(ResourceRequestWholeSet req) {
        return new ResourceEntityServiceTaskWholeSetPolicy(req);
    }

    @MireMexInternalAPI
    public boolean isSuspended(Agent entity) {
        // An entity counts as suspended when it is in the queue's suspendedEntities.
        return queue.suspendedEntities.contains(entity);
    }

    @MireMexInternalAPI
    public boolean isCurrentTaskFromSeize(Agent unit) {
        // cancelEntityRequests uses this test to pick the units it releases.
        return unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).isServicing(this);
    }

    @MireMexInternalAPI
    public void cancelReservation(T entity) {}

    @MireMexInternalAPI
    public ResourceUnitTask currentTask(Agent unit) {
        return unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).currentTask();
    }

    private boolean hasSeizedUnits(T entity) {
        LinkedList<Agent> seizedUnits = getSeizedUnits(entity);
        return seizedUnits != null && !seizedUnits.isEmpty();
    }

    public LinkedList<Agent> getSeizedUnits(T entity) {
        // Returns the entity's own resourceUnits list, not a copy; cancelEntityRequests removes
        // units through its iterator.
        return entity.ext(Utils.ENTITY_CLASS).resourceUnits;
    }

    private double currentTime() {
        return time();
    }

    // region [Presentation]

    @Override
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> map) {
        if (map != null) {
            map.put("_origin_VA", _origin_VA);
        }
        // Counts this block's one view area on top of the superclass's.
        return 1 + super.getViewAreas(map);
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
    protected static final double[] _iconClickSensor_pointsDX_xjal() {
        return new double[]{0.0, 0.0, 38.0, 38.0, 29.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconClickSensor_pointsDY_xjal() {
        return new double[]{0.0, 28.0, 28.0, 9.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconClickSensor_pointsDZ_xjal() {
        return new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDX_xjal() {
        return new double[]{0.0, 10.0, 10.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDY_xjal() {
        return new double[]{0.0, 10.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDZ_xjal() {
        return new double[]{0.0, 0.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline10_pointsDX_xjal() {
        return new double[]{0.0, 7.0, 14.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline10_pointsDY_xjal() {
        return new double[]{0.0, -9.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline10_pointsDZ_xjal() {
        return new double[]{0.0, 0.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        level.addAll(new LevelElement[0]);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int shapeId, int rolloverIndex, double localX, double localY) {
        // The click sensor consumes the click. A click on the info group hides the counters, and
        // the info button toggles them; both return false.
        switch(shapeId) {
            case _iconClickSensor:
                return true;
            case _iconInfo:
                setCountersVisible(false);
                return false;
            case _iconInfoButton:
                if (!isCountersVisible()) {
                    setCountersVisible(true);
                    return false;
                } else {
                    setCountersVisible(false);
                    return false;
                }
            default:
                return super.onShapeClick(shapeId, rolloverIndex, localX, localY);
        }
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfoIn(ShapeText text) {
        text.setX(-1.0);
        text.setY(0.0);
        text.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfoOut(ShapeText text) {
        text.setX(41.0);
        text.setY(0.0);
        text.setText(out.count());
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfoSize(ShapeText text) {
        text.setX(18.0);
        text.setY(-27.0);
        text.setText(queue.size());
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfoOutPT(ShapeText text) {
        // Shown only when the combined count of the outPreempted and outTimeout ports is above
        // zero, and the text is that sum.
        boolean visible = outPreempted.count() + outTimeout.count() > 0L;
        text.setVisible(visible);
        if (visible) {
            text.setX(41.0);
            text.setY(-17.0);
            text.setText(outPreempted.count() + outTimeout.count());
        }
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfoUnitIn(ShapeText text) {
        text.setX(8.0);
        text.setY(14.0);
        text.setText(preparedUnits.count());
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfo(ShapeGroup group) {
        group.setVisible(isCountersVisible());
    }

    @MireMexInternalCodegenAPI
    private void updateIconBackground(ShapeRectangle rectangle) {
        // The background color depends on whether in.count() is above zero.
        rectangle.setFillColor(ShapeColors.activityColor(in.count() > 0L));
    }

    @MireMexInternalCodegenAPI
    private void updateIconBarUtilization(ShapeRectangle rectangle) {
        // Bar width is derived from the current size against capacity, with maximumCapacity passed
        // along.
        rectangle.setWidth(ShapeColors.barWidth(size(), capacity, maximumCapacity, 40.0));
        rectangle.setFillColor(ShapeColors.BAR_COLOR);
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfoButton(ShapePolyLine line) {
        line.setFillColor(ShapeColors.FILL_COLOR);
    }

    @MireMexInternalCodegenAPI
    private void updateIconInfoButtonLine(ShapeLine line) {
        line.setColor(ColorConstants.white);
    }

    public Level[] getLevels() {
        return levels;
    }

    /**
     * Called from createLevels during instantiation. The groups that wrap these shapes are built
     * later by createShapeGroups in doCreate, so the shapes must exist first.
     */
    @MireMexInternalCodegenAPI
    private void createShapes() {
        iconClickSensor = new ShapePolyLine(SHAPE_DRAW_2D, true, 61.0, 36.0, 0.0, null, null, 5,
                _iconClickSensor_pointsDX_xjal(), _iconClickSensor_pointsDY_xjal(), _iconClickSensor_pointsDZ_xjal(),
                true, 10.0, 1.0, LINE_STYLE_SOLID) {
            @MireMexInternalCodegenAPI
            public boolean onClick(double clickX, double clickY) {
                return Seize.this.onShapeClick(_iconClickSensor, 0, clickX, clickY);
            }
        };
        iconInfoIn = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 1.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoIn_Font,
                ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfoIn(this);
                super.updateDynamicProperties();
            }
        };
        iconInfoOut = new ShapeText(SHAPE_DRAW_2D, true, 32.0, 1.0, 0.0, 0.0, ColorConstants.blue, "0",
                _iconInfoOut_Font, ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfoOut(this);
                super.updateDynamicProperties();
            }
        };
        iconInfoSize = new ShapeText(SHAPE_DRAW_2D, true, 9.0, -14.0, 0.0, 0.0, ColorConstants.blue, "0",
                _iconInfoSize_Font, ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfoSize(this);
                super.updateDynamicProperties();
            }
        };
        iconInfoOutPT = new ShapeText(SHAPE_DRAW_2D, true, 32.0, -14.0, 0.0, 0.0, ColorConstants.blue, "0",
                _iconInfoOutPT_Font, ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfoOutPT(this);
                super.updateDynamicProperties();
            }
        };
        iconInfoUnitIn = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 2.0, 0.0, 0.0, ColorConstants.blue, "0",
                _iconInfoUnitIn_Font, ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfoUnitIn(this);
                super.updateDynamicProperties();
            }
        };
        iconBackground = new ShapeRectangle(SHAPE_DRAW_2D, true, 60.0, 35.0, 0.0, 0.0, null, _iconBackground_Fill_Color,
                40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconBackground(this);
                super.updateDynamicProperties();
            }
        };
        iconBarUtilization = new ShapeRectangle(SHAPE_DRAW_2D, true, 100.0, 65.0, 0.0, 3.141592653589793, null,
                _iconBarUtilization_Fill_Color, 5.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconBarUtilization(this);
                super.updateDynamicProperties();
            }
        };
        iconInfoButton = new ShapePolyLine(SHAPE_DRAW_2D, true, 90.0, 35.0, 0.0, null, null, 3,
                _iconInfoButton_pointsDX_xjal(), _iconInfoButton_pointsDY_xjal(), _iconInfoButton_pointsDZ_xjal(), true,
                10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfoButton(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double clickX, double clickY) {
                return Seize.this.onShapeClick(_iconInfoButton, 0, clickX, clickY);
            }
        };
        iconInfoButtonLine = new ShapeLine(SHAPE_DRAW_2D, true, 90.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0,
                LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfoButtonLine(this);
                super.updateDynamicProperties();
            }
        };
        polyline10 = new ShapePolyLine(SHAPE_DRAW_2D, true, -1.0, 4.0, 0.0, null, ColorConstants.white, 3,
                _polyline10_pointsDX_xjal(), _polyline10_pointsDY_xjal(), _polyline10_pointsDZ_xjal(), false, 10.0, 2.0,
                LINE_STYLE_SOLID);
        line = new ShapeLine(SHAPE_DRAW_2D, true, -9.0, 3.0, 0.0, ColorConstants.white, 0.0, -8.0, 0.0, 2.0, 10.0,
                LINE_STYLE_SOLID);
        line1 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, 4.0, 0.0, ColorConstants.white, 0.0, -10.0, 0.0, 2.0, 10.0,
                LINE_STYLE_SOLID);
        line3 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, 3.0, 0.0, ColorConstants.white, -9.0, 0.0, 0.0, 2.0, 10.0,
                LINE_STYLE_SOLID);
        line4 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, -5.0, 0.0, ColorConstants.white, -9.0, 0.0, 0.0, 2.0, 10.0,
                LINE_STYLE_SOLID);
    }

    @MireMexInternalCodegenAPI
    private void createShapeGroups() {
        iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0,
                new Object[]{iconInfoIn, iconInfoOut, iconInfoSize, iconInfoOutPT, iconInfoUnitIn}) {
            @Override
            public void updateDynamicProperties() {
                Seize.this.updateIconInfo(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double clickX, double clickY) {
                return Seize.this.onShapeClick(_iconInfo, 0, clickX, clickY);
            }
        };
        iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 80.0, 51.0, 0.0, 0.0,
                new Object[]{polyline10, line, line1, line3, line4});
    }

    @MireMexInternalCodegenAPI
    private void onCreateFinished() {}

    /**
     * Creates the single level and then the shapes.
     */
    private void createLevels() {
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = new Level[]{level};
        createShapes();
    }

    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    // endregion

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        if (port == in) {
            return "in";
        }
        if (port == out) {
            return "out";
        }
        if (port == preparedUnits) {
            return "preparedUnits";
        }
        if (port == outTimeout) {
            return "outTimeout";
        }
        if (port == outPreempted) {
            return "outPreempted";
        }
        return super.getNameOf(port);
    }

    /**
     * Embedded blocks and shapes are created here; their configuration and wiring wait for
     * doCreate.
     */
    public Seize(Engine engine, Agent owner, AgentList<? extends Seize> ownerPopulation) {
        super(engine, owner, ownerPopulation);
        instantiateEmbeddedObjects();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        setupOwnerDependents();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        // Creates the embedded blocks and shapes again when the base structure is instantiated.
        super.instantiateBaseStructure_xjal();
        instantiateEmbeddedObjects();
    }

    @MireMexInternalCodegenAPI
    private void instantiateEmbeddedObjects() {
        preparedUnitExit = instantiate_preparedUnitExit_xjal();
        queue = instantiate_queue_xjal();
        sendTo = instantiate_sendTo_xjal();
        sendOrNot = instantiate_sendOrNot_xjal();
        defaultStart = instantiate_defaultStart_xjal();
        unitInput_xjal = instantiate_unitInput_xjal_xjal();
        startUnitsAsync = instantiate_startUnitsAsync_xjal();
        createLevels();
        setupOwnerDependents();
    }

    @MireMexInternalCodegenAPI
    private void setupOwnerDependents() {}

    public Seize() {}

    public Seize(boolean seizeFromOnePool, SeizePolicy seizePolicy, int capacity, boolean maximumCapacity,
            DestinationType destinationType, AnimationStaticLocationProvider entityLocationQueue,
            TerminatedTaskAction terminatedTaskProcessing, boolean suspendResumeEntities,
            boolean customizeResourceChoice, boolean taskStartBlocksAreConnected, ResourceTaskStart[] taskStartBlocks,
            boolean enableTimeout, boolean enablePreemption, CanceledUnitBehavior canceledUnitsBehavior,
            boolean pushProtocol, boolean restoreEntityLocationOnExit, boolean forceStatisticsCollection) {
        // Marks the parameters as set and assigns them directly, without change handlers. This
        // constructor neither creates nor configures the embedded blocks.
        markParametersAreSet();
        this.seizeFromOnePool = seizeFromOnePool;
        this.seizePolicy = seizePolicy;
        this.capacity = capacity;
        this.maximumCapacity = maximumCapacity;
        this.destinationType = destinationType;
        this.entityLocationQueue = entityLocationQueue;
        this.terminatedTaskProcessing = terminatedTaskProcessing;
        this.suspendResumeEntities = suspendResumeEntities;
        this.customizeResourceChoice = customizeResourceChoice;
        this.taskStartBlocksAreConnected = taskStartBlocksAreConnected;
        this.taskStartBlocks = taskStartBlocks;
        this.enableTimeout = enableTimeout;
        this.enablePreemption = enablePreemption;
        this.canceledUnitsBehavior = canceledUnitsBehavior;
        this.pushProtocol = pushProtocol;
        this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
        this.forceStatisticsCollection = forceStatisticsCollection;
    }

    @MireMexInternalCodegenAPI
    private void prepareCreate() {}

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        prepareCreate();
        // Clears taskStartsByPool, so the ResourceTaskStart lookup is rebuilt on its first use.
        resetPlainVariables();
        Map customObject = (Map) getRootAgent().ext(ExtRootModelAgent.class)
                .getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
        createShapeGroups();
        addLevelElements();
        level.initialize();
        presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[]{level});
        presentation.getConfiguration3D().setEnvironmentRotationX(0.0F);
        presentation.getConfiguration3D().setEnvironmentRotationY(0.0F);
        presentation.getConfiguration3D().setEnvironmentRotationZ(0.0F);
        presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
        presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
        presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
        presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
        presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
        prepareCreate();
        icon = new ShapeModelElementsGroup(this,
                (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.processmodeling.Seize.icon",
                "modelElementDescriptors"),
                new Object[]{iconClickSensor, iconInfo, iconBackground, iconBarUtilization, iconInfoButton,
                iconInfoButtonLine, iconMnemonic});
        icon.setIconOffsets(60.0, 30.0);
        setupSpace(500.0, 500.0, 0.0);
        disableSteps();
        setNetworkUserDefined();
        setLayoutType(LAYOUT_USER_DEFINED);
        // Each embedded block is configured from the parameter fields, given a speed and created
        // before any port is mapped or connected.
        configureExit(preparedUnitExit, (TableInput) null);
        setExitSpeed(preparedUnitExit, (TableInput) null);
        preparedUnitExit.createAsEmbedded();
        configureQueue(queue, (TableInput) null);
        setQueueSpeed(queue, (TableInput) null);
        queue.createAsEmbedded();
        configureSendTo(sendTo, (TableInput) null);
        setSendToSpeed(sendTo, (TableInput) null);
        sendTo.createAsEmbedded();
        configureSendOrNot(sendOrNot, (TableInput) null);
        setSendOrNotSpeed(sendOrNot, (TableInput) null);
        sendOrNot.createAsEmbedded();
        configureDefaultStart(defaultStart, (TableInput) null);
        setDefaultStartSpeed(defaultStart, (TableInput) null);
        defaultStart.createAsEmbedded();
        configureUnitInput(unitInput_xjal, (TableInput) null);
        setUnitInputSpeed(unitInput_xjal, (TableInput) null);
        unitInput_xjal.createAsEmbedded();
        configureStartUnitsAsync(startUnitsAsync, (TableInput) null);
        setStartUnitsAsyncSpeed(startUnitsAsync, (TableInput) null);
        startUnitsAsync.createAsEmbedded();
        // The outward ports are mapped onto the queue's own ports, so entities enter and leave
        // Seize through the queue.
        in.map(queue.in);
        outPreempted.map(queue.outPreempted);
        outTimeout.map(queue.outTimeout);
        out.map(queue.out);
        // Unit chain: preparedUnits leads to unitInput_xjal and then to sendOrNot, which
        // defaultStart also feeds. sendOrNot's true branch goes through sendTo, and its false
        // branch goes straight to preparedUnitExit.
        sendOrNot.outT.connect(sendTo.in);
        sendOrNot.in.connect(defaultStart.out);
        sendTo.out.connect(preparedUnitExit.in);
        sendOrNot.outF.connect(preparedUnitExit.in);
        preparedUnits.map(unitInput_xjal.in);
        unitInput_xjal.out.connect(sendOrNot.in);
        setupInitialConditions_xjal(Seize.class);
        onCreateFinished();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension extension) {
        if (extension instanceof ExtAgentWithSpatialMetrics && extension instanceof ExtWithSpaceType
                && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
            ((ExtAgentWithSpatialMetrics) extension).setSpeed(0.016666666666666666, MPS);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // The timeout is started before the embedded blocks.
        freeEntitiesWOUnits.start();
        preparedUnitExit.startAsEmbedded();
        queue.startAsEmbedded();
        sendTo.startAsEmbedded();
        sendOrNot.startAsEmbedded();
        defaultStart.startAsEmbedded();
        unitInput_xjal.startAsEmbedded();
        startUnitsAsync.startAsEmbedded();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        resetPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void resetPlainVariables() {
        taskStartsByPool = null;
    }

    public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
        return _childrenCommonAnimationSettings_xjal;
    }

    @MireMexInternalCodegenAPI
    public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void drawLinksToAgents(boolean underAgents, LinkToAgentAnimator animator) {
        super.drawLinksToAgents(underAgents, animator);
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        // Appends the seven embedded blocks to the superclass list, creating a list if the
        // superclass returns null.
        List<Object> embeddedObjects = super.getEmbeddedObjects();
        if (embeddedObjects == null) {
            embeddedObjects = new LinkedList<>();
        }
        embeddedObjects.add(preparedUnitExit);
        embeddedObjects.add(queue);
        embeddedObjects.add(sendTo);
        embeddedObjects.add(sendOrNot);
        embeddedObjects.add(defaultStart);
        embeddedObjects.add(unitInput_xjal);
        embeddedObjects.add(startUnitsAsync);
        return embeddedObjects;
    }

    @Override
    public AgentList<? extends Seize> getPopulation() {
        return super.getPopulation();
    }

    @Override
    public List<? extends Seize> agentsInRange(double distance) {
        return super.agentsInRange(distance);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(EventOriginator originator) {
        // The internal timeout never logs.
        if (originator == freeEntitiesWOUnits) {
            return false;
        }
        return super.isLoggingToDB(originator);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // The timeout, ports and embedded blocks are destroyed before the superclass.
        freeEntitiesWOUnits.onDestroy();
        in.onDestroy();
        out.onDestroy();
        preparedUnits.onDestroy();
        outTimeout.onDestroy();
        outPreempted.onDestroy();
        preparedUnitExit.onDestroy();
        queue.onDestroy();
        sendTo.onDestroy();
        sendOrNot.onDestroy();
        defaultStart.onDestroy();
        unitInput_xjal.onDestroy();
        startUnitsAsync.onDestroy();
        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        // In doFinish the superclass goes first, then each embedded block.
        super.doFinish();
        preparedUnitExit.doFinish();
        queue.doFinish();
        sendTo.doFinish();
        sendOrNot.doFinish();
        defaultStart.doFinish();
        unitInput_xjal.doFinish();
        startUnitsAsync.doFinish();
    }

}
