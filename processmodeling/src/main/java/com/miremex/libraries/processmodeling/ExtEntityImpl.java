/*
 * Per-agent extension that tracks an entity as it moves through flowchart blocks. It records the
 * entity's current block and activity type, logging both, and holds the resource units it has
 * seized, the agents it contains, its size in meters, its animation offsets, its color and a
 * sequential id. During a hand-off between blocks it keeps a stack of out ports: setOutPort
 * pushes, cancel pops back to a given port, and finishTransfer empties it. savePosition and
 * restorePosition form a pair, and updatePosition does nothing while a snapshot is being captured.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtAgentWithSpatialMetricsDelegate;
import com.miremex.engine.ExtDefaultAnimationProvider;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Adds entity state on top of EntityPortState; one instance is created per agent by the factory
 * that registerFactory installs.
 */
class ExtEntityImpl extends EntityPortState {

    /**
     * Computed once per class load; supportsInterface answers with a plain membership test on this
     * set.
     */
    private static final Set<Class<?>> SUPPORTED_INTERFACES = getSupportedInterfaces_xjal(ExtEntityImpl.class);

    private static final long serialVersionUID = 1L;

    /**
     * Registers one factory under both the public ExtEntity key and this class, so a lookup by
     * either key builds an ExtEntityImpl; create simply delegates to createEntity.
     */
    static void registerFactory() {
        AgentExtensionFactory<ExtEntityImpl> f = new AgentExtensionFactory<ExtEntityImpl>() {
            public ExtEntityImpl createEntity(Agent agent) {
                return new ExtEntityImpl(agent);
            }

            @Override
            public AgentExtension create(Agent agent) {
                return createEntity(agent);
            }
        };
        AgentExtensionFactory.register(ExtEntity.class, f);
        AgentExtensionFactory.register(ExtEntityImpl.class, f);
    }

    @MireMexInternalAPI
    public boolean supportsInterface(Class<?> i) {
        return SUPPORTED_INTERFACES.contains(i);
    }

    public enum Visibility {
        DEFAULT, SHOW, HIDE
    }

    /**
     * DEFAULT defers to the superclass decision in isAnimationVisible_xjal, while SHOW and HIDE
     * override it.
     */
    private Visibility visibility = Visibility.DEFAULT;

    /**
     * 100 colors spread over the spectrum; colorFor picks one by identity hash.
     */
    static final Color[] COLOR_PALETTE = new Color[100];

    static {
        for (int i = 0; i < COLOR_PALETTE.length; i++) {
            // Each spectrum color is passed through UtilitiesColor.darker with a factor of 0.9
            // before it is stored.
            COLOR_PALETTE[i] = UtilitiesColor.darker(UtilitiesColor.spectrumColor(i, COLOR_PALETTE.length), 0.9);
        }
    }

    /**
     * Built lazily by getDefaultAnimation and cached here.
     */
    ShapeTopLevelPresentationGroup defaultAnimation = null;

    private Color color;

    @Override
    public Class<ExtAgentWithSpatialMetrics> extClass() {
        return ExtAgentWithSpatialMetrics.class;
    }

    /**
     * Length, units: m
     */
    private double length = 1;
    /**
     * Width, units: m
     */
    private double width = 1;
    /**
     * Height, units: m
     */
    private double height = 1;

    private int id;

    /**
     * animation offset from actual agent position
     */
    private double offsetX, offsetY, offsetZ;
    private double offsetRotation;
    private double offsetVerticalRotation;

    private FlowchartBlock currentBlock = null;

    /**
     * Null until the first seize; units stay in seize order because seizeResource appends at the
     * end.
     */
    LinkedList<Agent> resourceUnits;

    /**
     * Index of the next pending unit slot.
     */
    private int pendingCounter = 0;

    /**
     * Created on the first addAgentToContents; contents() returns an empty list while it is null.
     */
    LinkedList<Agent> contents = null;

    /**
     * NaN until assigned elsewhere; getFlowchartEntryTime returns it unchanged.
     */
    double flowchartEntryTime = Double.NaN;

    @Deprecated
    boolean discarded = false;

    private FlowchartActivityType activityType = FlowchartActivityType.NONE;

    private double activityStartTime;

    /**
     * NaN while the entity is in no block, so timeInBlock also yields NaN then.
     */
    double blockEnterTime = Double.NaN;

    double auxValue1, auxValue2, auxValue3, auxValue4;

    Object payload;

    /**
     * Every new entity starts with its own empty request list.
     */
    LinkedList<ResourceRequest> resourceRequests = new LinkedList<>();

    /**
     * LinkedHashSet keeps tasks in insertion order and ignores duplicates.
     */
    Set<ResourceEntityServiceTask> pendingServiceTasks = new LinkedHashSet<>();

    /**
     * One snapshot object per entity, reused on every savePosition call.
     */
    LocationSnapshot savedPosition;

    /**
     * Stack of out ports; only the first pendingPortCount slots are valid. It starts as the shared
     * zero-length array and grows only through ensureOutPortCapacity.
     */
    OutPort[] pendingPorts = EMPTY_OUT_PORTS;

    int pendingPortCount = 0;

    /**
     * The in port the entity is being delivered to; cancel and finishTransfer reset it to null.
     */
    InPort inPort = null;

    /**
     * At most one out port at a time may hold a pending 'ready' notification for this entity.
     */
    private OutPort readyPort = null;

    /**
     * The color comes from the agent's identity hash. The id counter is kept as a custom object on
     * the root model and is created at 0 on first use, so ids are shared across all entities of
     * one model run.
     */
    public ExtEntityImpl(Agent agent) {
        super(agent);
        this.color = colorFor(agent);
        ExtRootModelAgent rootModel = agent.getRootAgent().ext(ExtRootModelAgent.class);
        IdCounter counter = (IdCounter) rootModel.getCustomObject(Utils.SettingsKey.ENTITY_ID_COUNTER);
        if (counter == null) {
            counter = new IdCounter(0);
            rootModel.setCustomObject(Utils.SettingsKey.ENTITY_ID_COUNTER, counter);
        }
        // Pre-increment, so the first entity gets id 1, the next gets 2, and so on.
        this.id = ++counter.value;
        // Activity time starts at creation, so the first logged activity period is measured from
        // this moment.
        this.activityStartTime = getAgent().time();
    }

    /**
     * Single-bit values 1, 2, 4 and 8, so they can be ORed together into flags.
     */
    static final int FLAG_NONE = 0;
    static final int FLAG_FIRST = 1;
    static final int FLAG_SECOND = 1 << 1;
    static final int FLAG_THIRD = 1 << 2;
    static final int FLAG_FOURTH = 1 << 3;

    int flags;

    /**
     * True only when every bit of flag is set; FLAG_NONE always gives true because its mask is 0.
     */
    boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    void setFlag(int flag){
        flags |= flag;
    }

    void clearFlag(int flag) {
        flags &= (~flag);
    }

    public double getFlowchartEntryTime() {
        return flowchartEntryTime;
    }

    /**
     * Appends the unit before notifying the agent, so the callback already sees the unit in the
     * list.
     */
    void seizeResource(Agent unit) {
        if (resourceUnits == null) {
            resourceUnits = new LinkedList<>();
        }
        resourceUnits.addLast(unit);
        getAgent().onSeizeResource(unit);
    }

    /**
     * Removes only the first occurrence; the release callback fires only if something was actually
     * removed.
     */
    boolean releaseResource(Agent unit) {
        if (resourceUnits == null) {
            return false;
        }
        boolean removed = resourceUnits.remove(unit);
        if (removed) {
            getAgent().onReleaseResource(unit);
        }
        return removed;
    }

    /**
     * For each held unit, first releases the units that unit holds itself (recursively), then
     * detaches it, finishes its current task and notifies this agent. Each unit is expected to
     * have both entity and resource-unit extensions and a current task. The list is cleared after
     * the loop, not during it, so the iteration is not disturbed.
     */
    void releaseAllResources() {
        if (resourceUnits == null || resourceUnits.isEmpty()) {
            return;
        }
        for (Agent unit : resourceUnits) {
            ExtEntityImpl entityExt = unit.ext(Utils.ENTITY_CLASS);
            entityExt.releaseAllResources();
            AbstractResourceUnitExtension unitExt = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
            ResourceUnitTask task = unitExt.currentTask();
            unitExt.setAttached(null);
            task.finish();
            getAgent().onReleaseResource(unit);
        }
        resourceUnits.clear();
    }

    /**
     * Read-only view of the live list, not a copy; an entity that never seized gets an empty list.
     */
    public List<Agent> resourceUnits() {
        return resourceUnits != null
                ? Collections.unmodifiableList(resourceUnits)
                : Collections.emptyList();
    }

    boolean hasResourceUnits() {
        return resourceUnits != null && !resourceUnits.isEmpty();
    }

    /**
     * Returns a new read-only list of the units whose extension reports isServicing for the given
     * seize, kept in seize order.
     */
    public List<Agent> resourceUnitsOfSeize(Agent seize) {
        if (resourceUnits == null) {
            return Collections.emptyList();
        }
        List<Agent> list = new ArrayList<>();
        for (Agent unitOriginal : resourceUnits) {
            if (unitOriginal.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).isServicing(seize)) {
                list.add(unitOriginal);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Matches pools by reference (==), not by equals.
     */
    public List<Agent> resourceUnitsOfPool(Agent pool) {
        if (resourceUnits == null) {
            return Collections.emptyList();
        }
        List<Agent> list = new ArrayList<>();
        for (Agent unitOriginal : resourceUnits) {
            if (unitOriginal.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool() == pool) {
                list.add(unitOriginal);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns the earliest-seized unit from the pool, or null if none matches or nothing was ever
     * seized.
     */
    public Agent resourceUnitOfPool(Agent pool) {
        if (resourceUnits != null) {
            for (Agent unitOriginal : resourceUnits) {
                if (unitOriginal.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool() == pool) {
                    return unitOriginal;
                }
            }
        }
        return null;
    }

    /**
     * Like resourceUnitOfPool, but it skips the one unit given as except; for example, with units
     * [u1, u2], both from the pool, and except = u1, it returns u2.
     */
    Agent findOtherUnitInPool(ResourcePool pool, Agent except) {
        if (resourceUnits == null) {
            return null;
        }
        for (Agent unit : resourceUnits) {
            if (unit == except) {
                continue;
            }
            AbstractResourceUnitExtension ext = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
            if (ext.resourcePool() == pool) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The list is created lazily; adding the same agent twice stores it twice.
     */
    @Override
    public void addAgentToContents(Agent agent) {
        if (contents == null) {
            contents = new LinkedList<>();
        }
        contents.add(agent);
    }

    @Override
    public boolean removeAgentFromContents(Agent agent) {
        if (contents == null) {
            return false;
        }
        return contents.remove(agent);
    }

    @Override
    public final double getLength() {
        return length;
    }

    @Override
    public final double getLength(LengthUnits units) {
        // The value is stored in meters, so it is converted from METER to the requested units.
        return AgentConstants.METER.convertTo(getLength(), units);
    }

    /**
     * The test !(length > 0) rejects NaN as well as zero and negative values.
     */
    @Override
    public void setLength(double length) {
        if (!(length > 0)) {
            error("Length should be a positive number: %f", length);
        }
        // Length cannot change while the current block is a Conveyor.
        if (this.currentBlock() instanceof Conveyor) {
            error("Cannot change entity (%s) length while moving in a conveyor (%s)", this, this.currentBlock().getFullName());
        }
        this.length = length;
    }

    @Override
    public final void setLength(double length, LengthUnits units) {
        // Converts to meters first, so the same validation applies whatever units are given.
        setLength(units.convertTo(length, AgentConstants.METER));
    }

    @Override
    public final double getWidth() {
        return width;
    }

    @Override
    public final double getWidth(LengthUnits units) {
        return AgentConstants.METER.convertTo(getWidth(), units);
    }

    @Override
    public void setWidth(double width) {
        // As with length, NaN fails the positive check.
        if (!(width > 0)) {
            error("Width should be a positive number: %f", width);
        }
        this.width = width;
    }

    @Override
    public final void setWidth(double width, LengthUnits units) {
        setWidth(units.convertTo(width, AgentConstants.METER));
    }

    @Override
    public final double getHeight() {
        return height;
    }

    @Override
    public final double getHeight(LengthUnits units) {
        return AgentConstants.METER.convertTo(getHeight(), units);
    }

    @Override
    public void setHeight(double height) {
        if (!(height > 0)) {
            // NaN, zero and negative heights all fail this check.
            error("Height should be a positive number: %f", height);
        }
        this.height = height;
    }

    @Override
    public final void setHeight(double height, LengthUnits units) {
        setHeight(units.convertTo(height, AgentConstants.METER));
    }

    /**
     * Reports an error when the agent is not placed in any space.
     */
    private void checkSpace() {
        if (getSpace() == null) {
            error("Agent should live in some space");
        }
    }

    @Override
    public List<Agent> contents() {
        return contents != null ? Collections.unmodifiableList(contents) : Collections.emptyList();
    }

    /**
     * Unwinds the out-port stack down to and including outPort. Example: stack [A, B, C],
     * cancel(B): C is popped (onEntryReady false), then B is popped (true), one entry remains, and
     * inPort becomes A's in port.
     */
    final void cancel(OutPort outPort) {
        final InPort inPort;
        if ((inPort = this.inPort) == null) {
            // With no destination, the only accepted state is exactly one pending port and no held
            // resource units; that case returns without changes.
            if (pendingPortCount != 1) {
                throw error("Internal error: cancelling entity with some path but unknown destination: %s", this);
            }
            if (this.hasResourceUnits()) {
                throw error("Internal error: cancelling entity with unknown destination: %s", this);
            }
            return;
        }
        final Agent entity = getAgent();
        // A known destination with an empty stack means the entity has no source; the in port is
        // marked before the error is raised.
        if (pendingPortCount == 0) {
            inPort.markError();
            throw error("Internal error: Entity '%s' has no source. Occurred at block '%s'.", entity, inPort.getAgent().getFullName());
        }
        this.inPort = null;
        // Pops from the top. The in port is told whether it is the current source, and the out
        // port whether it is the one being cancelled. If the given port is not on the stack, every
        // entry is popped and inPort stays null.
        while (pendingPortCount > 0) {
            OutPort port = pendingPorts[pendingPortCount - 1];
            InPort input = port.requireInPort();
            // Each popped in port is told whether it is the destination that was current before
            // cancelling.
            input.entityCancelled(entity, input == inPort);
            port.onEntryReady(entity, port == outPort);
            // Nulls the freed slot so the array holds no reference past pendingPortCount.
            pendingPorts[--pendingPortCount] = null;
            if (port == outPort) {
                // Once outPort is popped, the port below it, if any, becomes the new destination.
                if (pendingPortCount > 0) {
                    this.inPort = pendingPorts[pendingPortCount - 1].requireInPort();
                }
                break;
            }
        }
    }

    /**
     * Placeholder text keeps toString usable when the entity is in no block.
     */
    private String blockName() {
        return currentBlock != null ? currentBlock.getFullName() : "<null>";
    }

    /**
     * Nulls each used slot but keeps the array, so later pushes can reuse its capacity.
     */
    final void finishTransfer() {
        for (int i = 0; i < pendingPortCount; i++) {
            pendingPorts[i] = null;
        }
        pendingPortCount = 0;
        this.inPort = null;
    }

    /**
     * Push; ensureOutPortCapacity is called first, so the array always has room.
     */
    final void setOutPort(OutPort outPort) {
        ensureOutPortCapacity(pendingPortCount + 1);
        pendingPorts[pendingPortCount++] = outPort;
    }

    /**
     * Grows to exactly the requested size, with no spare room: pushing onto a length-0 array gives
     * length 1, then length 2. Only the valid entries are copied.
     */
    final void ensureOutPortCapacity(int capacity) {
        if (pendingPorts.length >= capacity) {
            return;
        }
        OutPort[] newPorts = new OutPort[capacity];
        if (pendingPortCount > 0) {
            System.arraycopy(pendingPorts, 0, newPorts, 0, pendingPortCount);
        }
        pendingPorts = newPorts;
    }

    void enterFlowchartBlock(FlowchartBlock b) {
        // Re-entering the same block fires no callbacks and writes no log entry.
        if (b == currentBlock) {
            return;
        }
        FlowchartBlock oldBlock = currentBlock;
        // Runs while currentBlock is still the old block, so the period that just ended is logged
        // against it. With b null, the activity type stays as it is.
        setFlowchartActivityType(b != null ? b.defaultAgentActivityType() : activityType, b);

        currentBlock = b;

        blockEnterTime = b != null ? getAgent().time() : Double.NaN;

        // Exit is signalled before entry, and the enter callback gets the previous block too.
        if (oldBlock != null) {
            getAgent().onExitFlowchartBlock(oldBlock);
        }
        if (b != null) {
            getAgent().onEnterFlowchartBlock(oldBlock, b);
        }
        // A flowchart-entry log is written when leaving all blocks (b null) or when the new block
        // logs to the database.
        if (b == null || b.isLoggingToDB(LoggingType.LOGGING)) {
            UtilitiesDatabase.logIfNeeded(getAgent(), LoggingType.LOGGING_FLOWCHART_ENTRIES, () -> LogEntryFactory.flowchartEntry(getAgent(), b));
        }
    }

    /**
     * DEBlock targets first queue this entity on their transfer monitor. The target is then
     * resolved to its representative for this agent. It is an error only if the entity is already
     * in a different block; if it is already in the same block, enterFlowchartBlock returns early.
     */
    void moveToFlowchartBlock(FlowchartBlock target) {
        if (target instanceof DEBlock) {
            ((DEBlock) target).getTransferMonitor().enqueue(this);
        }
        // follow the hierarchy
        FlowchartBlock b = target.getFlowchartBlockRepresentative(this.getAgent());
        if (currentBlock != null && currentBlock != b) {
            // entity is in one block but should move to another that is different
            this.error(Messages.get(Messages.MSG_FLOWCHART_CONFLICT, this, b.getFullName(), currentBlock.getFullName()));
        }
        this.enterFlowchartBlock(b);
    }

    @Override
    public void setFlowchartActivityType(FlowchartActivityType activityType, FlowchartBlock block) {
        if (block != null) {
            block = block.getFlowchartBlockRepresentative(getAgent());
        }

        if (activityType == this.activityType && block == currentBlock) {
            return;
        }

        // registering activity
        double currentTime = getAgent().time();

        // A period is logged only if time has advanced, the entity is in a block and the activity
        // was not NONE. Example: an activity started at t=5 and changed at t=5 logs nothing;
        // changed at t=8, it logs with start 5 converted to date milliseconds.
        if (currentTime != activityStartTime
                && currentBlock != null
                && this.activityType != FlowchartActivityType.NONE) {
            if (currentBlock == null || currentBlock.isLoggingToDB(LoggingType.LOGGING)) {
                UtilitiesDatabase.logIfNeeded(getAgent(), LoggingType.LOGGING_FLOWCHART_PROCESS_STATES, () -> {
                    return LogEntryFactory.flowchartProcessStateChangedLogEntry(
                            getAgent(),
                            currentBlock,
                            this.activityType,
                            getAgent().getEngine().timeToDateInMillis(activityStartTime)
                    );
                });
            }
        }

        // The new activity starts now, whether or not a log entry was written.
        this.activityType = activityType;
        this.activityStartTime = currentTime;
    }

    /**
     * Bottom of the stack, the first port pushed; lastOutPort gives the top.
     */
    final OutPort getOutPort() {
        return pendingPortCount > 0 ? pendingPorts[0] : null;
    }

    final OutPort lastOutPort() {
        return pendingPortCount > 0 ? pendingPorts[pendingPortCount - 1] : null;
    }

    /**
     * True while the entity is offered through the given out port.
     */
    final boolean hasReadyNotificationLock(OutPort port) {
        for (int i = 0; i < pendingPortCount; i++) {
            if (pendingPorts[i] == port) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list must hold twice as many entries as there are out ports, and its first entry must be
     * the current source in port. Out ports are checked against every second entry counted back
     * from the end. Example: with 2 out ports and 4 entries, pendingPorts[0] must equal ports[3] and
     * pendingPorts[1] must equal ports[1]. The other even-indexed entries are not checked. An empty
     * list never matches, even when no out ports are held.
     */
    final boolean matchesPorts(List<DEPort> ports) {
        if (ports.size() == pendingPortCount * 2 && !ports.isEmpty() && ports.get(0) == inPort) {
            for (int i = 0, j = ports.size() - 1; i < pendingPortCount; i++, j -= 2) {
                if (pendingPorts[i] != ports.get(j)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Example output: "(Agent#7[block]:p1->p2->in)", with "Unit" in place of "Agent" when the
        // agent has a resource-unit extension.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pendingPortCount; i++) {
            sb.append(Utils.portName(pendingPorts[i])).append("->");
        }
        return String.format("(%s#%d[%s]:%s%s)",
                getAgent().tryExt(Utils.RESOURCE_UNIT_EXTENSION_CLASS) != null ? "Unit" : "Agent",
                getId(),
                blockName(), sb.toString(), Utils.portName(inPort));
    }

    @Override
    public void destroyEntity() {
        // check that we are trying to discard entity but not a unit
        AbstractResourceUnitExtension resourceUnit = getAgent().tryExt(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        // Units that belong to a pool cannot be destroyed here.
        if (resourceUnit != null) {
            if (resourceUnit.resourcePool() != null) {
                this.error("Resource units can't be discarded in such way. Please use ResourceTaskEnd block instead.%nOccurred for unit: %s, from pool: %s.", getAgent(),
                        Utilities.getFullName(resourceUnit.resourcePool()));
            }
        }

        // An entity still holding units is reported with their count and the pool of the first
        // one.
        if (resourceUnits != null) {
            int size = resourceUnits.size();
            if (size > 0) {
                Agent firstUnit = resourceUnits.get(0);
                this.error(Messages.get(Messages.MSG_RESOURCE_UNITS_REMAIN),
                        size, Utilities.getFullName(firstUnit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool()));
            }
        }

        // Contained agents are destroyed first, depth-first, each through its own entity
        // extension.
        if (contents != null) {
            for (Agent agent : contents) {
                ExtEntityImpl entityImpl = agent.ext(Utils.ENTITY_CLASS);
                entityImpl.destroyEntity();
            }
        }
        // Leaving all blocks fires the exit callback and the entry log before the agent deletes
        // itself.
        this.enterFlowchartBlock((FlowchartBlock) null);
        getAgent().deleteSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public FlowchartBlock currentBlock() {
        return currentBlock;
    }

    @Override
    public double getBlockEnterTime() {
        return blockEnterTime;
    }

    public double timeInBlock() {
        // NaN when the entity is in no block, because blockEnterTime is NaN then.
        return getAgent().time() - blockEnterTime;
    }

    /**
     * Leaves offsetZ and offsetVerticalRotation unchanged; setFullOffset sets all five.
     */
    public void setOffset(double x, double y, double rotation) {
        offsetX = x;
        offsetY = y;
        offsetRotation = rotation;
    }

    public void setFullOffset(double x, double y, double z, double rotation, double verticalRotation) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        offsetRotation = rotation;
        offsetVerticalRotation = verticalRotation;
    }

    public void resetOffsets() {
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        offsetRotation = 0;
        offsetVerticalRotation = 0;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getOffsetZ() {
        return offsetZ;
    }

    public double getOffsetRotation() {
        return offsetRotation;
    }

    public double getOffsetVerticalRotation() {
        return offsetVerticalRotation;
    }

    @Override
    public void setRotation(double a) {
        getAgent().setInternalRotation(a);
    }

    @Override
    public void updatePosition() {
        // While savePosition is filling the snapshot (IN_PROGRESS), no position update happens.
        if (savedPosition != null && savedPosition.state == LocationSnapshot.SnapshotState.IN_PROGRESS) {
            return; // skip while a position snapshot is being taken
        }
        boolean animated = false;
        // A block that moves entities itself takes precedence; the default update runs only when
        // it reports no animation was done.
        if (currentBlock instanceof EntityLocationUpdater) {
            animated = ((EntityLocationUpdater) currentBlock).updateCoordinates(getAgent(), false);
        }
        if (!animated) {
            super.updatePosition();
        }
    }

    @Override
    public double getAnimationX() {
        // The offsets affect only animation coordinates, not the agent's model position.
        return super.getAnimationX() + offsetX;
    }

    @Override
    public double getAnimationY() {
        return super.getAnimationY() + offsetY;
    }

    @Override
    public double getAnimationZ() {
        return super.getAnimationZ() + offsetZ;
    }

    @Override
    public Position getAnimationPosition(Position p) {
        // Adjusts the Position returned by the superclass in place and returns that same object.
        p = super.getAnimationPosition(p);
        p.x += offsetX;
        p.y += offsetY;
        p.z += offsetZ;
        p.rotation += offsetRotation;
        p.verticalRotation += offsetVerticalRotation;
        return p;
    }

    void setVisibility(Visibility value) {
        this.visibility = value;
    }

    @Override
    public boolean isAnimationVisible_xjal() {
        switch (visibility) {
            case HIDE:
                return false;
            case SHOW:
                return true;
            default:
                return super.isAnimationVisible_xjal();
        }
    }

    /**
     * With a negative index, returns the current counter and advances it: counter 3 gives 3, then
     * the counter is 4. Otherwise it calls decrementIndexIfAbove(index) on the entity service
     * subtask of each other held unit, lowers the counter by one and returns -1.
     */
    int reservePendingSlot(Agent unit, int index) {
        if (index < 0) {
        	// none was given, this is a normal way
            return pendingCounter++;
        } else {
        	// user has chosen index
            if (resourceUnits != null) {
                for (Agent entityOfAnotherUnit : resourceUnits) {
                    if (entityOfAnotherUnit == unit) {
                        continue;
                    }
                    AbstractResourceUnitExtension taskable = entityOfAnotherUnit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
                    ResourceUnitTask cTask = taskable.currentTask();
                    if (cTask instanceof ResourceUnitEntityServiceSubtask) {
                        ((ResourceUnitEntityServiceSubtask) cTask).decrementIndexIfAbove(index);
                    }
                }
            }
            pendingCounter--;
        }
        return -1;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color value) {
        this.color = value;
    }

    private static Color colorFor(Agent agent) {
        // Example: identity hash 12345 gives bucket 45, so an agent always maps to the same
        // palette entry.
        return COLOR_PALETTE[identityBucket(agent)];
    }

    private static int identityBucket(Agent agent) {
        return System.identityHashCode(agent) % COLOR_PALETTE.length;
    }

    /**
     * Reports the initial palette bucket even after setColor has changed the color.
     */
    int colorIndex() {
        return identityBucket(getAgent());
    }

    @Override
    @MireMexInternalAPI
    public ShapeTopLevelPresentationGroup getDefaultAnimation() {
        // Created once through the agent's ExtDefaultAnimationProvider extension, then cached.
        if (defaultAnimation == null) {
            defaultAnimation = getAgent().ext(ExtDefaultAnimationProvider.class).createDefaultAnimation();
        }
        return defaultAnimation;
    }

    @Override
    @MireMexInternalAPI
    public ShapeTopLevelPresentationGroup createDefaultAnimation() {
        // Default look is a ResourceUnitOvalShape with zero placement values.
        return new ShapeTopLevelPresentationGroup(getAgent(), true, 0, 0, 0, 0, new ResourceUnitOvalShape(getAgent()));
    }

    @Override
    @MireMexInternalAPI
    public boolean onClick() {
        return false;
    }

    public void markDiscarded() {
        this.discarded = true;
    }

    public boolean isDiscarded() {
        return this.discarded;
    }

    /**
     * Passing true captures space, network, level, node and position, then marks the snapshot
     * VALID. The state is IN_PROGRESS while the fields are copied, so updatePosition returns
     * early. Passing false marks an existing snapshot NONE, which turns restorePosition into a
     * no-op.
     */
    void savePosition(boolean save) {
        if (save) {
            if (savedPosition == null) {
                savedPosition = new LocationSnapshot();
            }
            savedPosition.state = LocationSnapshot.SnapshotState.IN_PROGRESS;
            savedPosition.space = getSpace();
            savedPosition.network = getNetwork();
            savedPosition.level = getLevel();
            savedPosition.networkNode = getNetworkNode();
            getAgent().getPosition(savedPosition);
        }
        if (savedPosition != null) {
            savedPosition.state = save ? LocationSnapshot.SnapshotState.VALID : LocationSnapshot.SnapshotState.NONE;
        }
    }

    /**
     * A snapshot can be restored only once, because the state is reset to NONE before anything
     * else.
     */
    void restorePosition() {
        if (savedPosition == null || savedPosition.state != LocationSnapshot.SnapshotState.VALID) {
            // no position was saved
            return;
        }
        savedPosition.state = LocationSnapshot.SnapshotState.NONE;
        // Priority order is network node, then network, then level, then plain space. The node
        // case hands the whole snapshot to setNetworkNode and skips the setPosition below.
        if (savedPosition.networkNode != null) {
            setNetworkNode(savedPosition.networkNode, savedPosition);
            return;
        } else if (savedPosition.network != null) {
            setNetwork(savedPosition.network);
        } else if (savedPosition.level != null) {
            setLevel(savedPosition.level);
        } else {
            getAgent().setSpace(savedPosition.space);
        }
        // Coordinates are applied only if the agent ended up in a space.
        if (getSpace() != null) {
            getAgent().setPosition(savedPosition);
        }
    }

    @Override
    public void setSpeed(double speed) {
        // A MoveTo block is notified before the superclass applies the new speed.
        if (currentBlock instanceof MoveTo) {
            ((MoveTo) currentBlock).onSpeedChange(getAgent());
        }
        super.setSpeed(speed);
    }

    void removeServiceTask(ResourceEntityServiceTask task) {
        // Null tasks are ignored, and removing a task that is not present changes nothing.
        if (task != null) {
            pendingServiceTasks.remove(task);
        }
    }

    void setReadyPort(OutPort port) {
        // The error names the previous port and is raised on the agent that owns the new port.
        if (this.readyPort != null) {
            port.getAgent().error("Internal error: agent %s is already pending as 'ready' on some other port: %s", this.getAgent(), Utils.portName(this.readyPort));
        }
        this.readyPort = port;
    }

    boolean isReadyPort(OutPort port) {
        return this.readyPort == port;
    }

    void clearReadyPort(OutPort expected) {
        // Whatever the check finds, the ready port is cleared.
        if (this.readyPort != expected) {
            expected.getAgent().error("Internal error: agent %s expected as pending 'ready' notification but its source changed: %s",
                    this.getAgent(),
                    Utils.portName(this.readyPort)
            );
        }
        this.readyPort = null;
    }

    /**
     * Shared zero-length array, so a new entity allocates no port storage until its first push.
     */
    private static final OutPort[] EMPTY_OUT_PORTS = new OutPort[0];

}
