/*
 * Owns a set of resource unit agents and matches them to seize requests. Requests wait in a list
 * sorted by their own ordering. A newly queued request gets free units at once, and a unit that
 * becomes free, is released or is displaced is offered to the waiting requests through an
 * asynchronous executor at the current time. adjustUnits keeps the number of units on shift equal
 * to capacity by recalling off-shift units, making new ones or giving end-of-shift tasks, and a
 * capacity schedule can drive that number. Task changes reported by the units also feed the
 * statistics for mean time to repair and mean time between failures.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.Schedule;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.INode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A pool of resource units. Entities seize units through Seize blocks: their requests wait in the
 * pool's queue (in request order: priority, then arrival) and are given units as units become
 * available. A unit performs one task at a time (serving an entity, wrap-up, downtime, end of
 * shift); tasks of higher priority may preempt it (see the unit's ResourceUnitExtension).
 *
 * <p>The pool keeps {@link #capacity} units on shift; lowering the capacity (
 * {@link #set_capacity(int)}) gives the excess units an end-of-shift task, raising it brings
 * off-shift units back or creates new ones. Units are created by {@link #newUnit()}.
 */
public class ResourcePool<T extends Agent> extends Agent implements Iterable<T> {

    static {
        // Runs once when the class loads, so both registrations are in place before any pool makes
        // units.
        ExtEntityImpl.registerFactory();
        ResourceUnitAgentExtension.initStatistics();
    }

    public static final ResourceType RESOURCE_MOVING = ResourceType.RESOURCE_MOVING;

    /** Kind of the units. */
    public ResourceType type = ResourceType.RESOURCE_MOVING;

    /** Number of units on shift. */
    public int capacity = 1;

    /** Whether static units are drawn with the default unit animation. */
    public boolean showDefaultAnimationStatic = true;

    /** Whether a unit going off shift is removed from the pool and destroyed. */
    public boolean destroyUnitsOnEndOfShift = false;

    /** Priority, preemption right and preemption policy of the end-of-shift task. */
    public double endOfShiftPriority = 0.0;
    public boolean endOfShiftMayPreempt = false;
    public ResourcePreemptionPolicy endOfShiftPreemptionPolicy = ResourcePreemptionPolicy.PP_NO_PREEMPTION;

    /** How the number of units on shift is given: {@link #capacity}, or {@link #capacitySchedule}. */
    public enum CapacityDefinitionType {
        CAPACITY_DIRECT,
        CAPACITY_SCHEDULE
    }

    /** Where the downtimes of the units come from: {@link #downtimeList}, or the Downtime blocks that name this pool. */
    public enum DowntimeSource {
        DOWNTIME_LIST,
        DOWNTIME_BLOCKS
    }

    public CapacityDefinitionType capacityDefinitionType = CapacityDefinitionType.CAPACITY_DIRECT;

    /** Number of units on shift over time (CAPACITY_SCHEDULE); the capacity changes with its value. */
    public Schedule<Integer> capacitySchedule;

    /** Parameters of other ways to define the capacity, kept with their defaults. */
    public boolean capacityBasedOnAttractors;
    public Schedule<Boolean> capacityScheduleOnOff;
    public Schedule<Boolean>[] shiftGroupSchedules;
    public int[] shiftGroupSizes;
    public Schedule<Integer> shiftGroupsPlan;

    /** Speed of new moving units (meters per second). */
    public double speed = 10.0;

    /** Network nodes that are the homes of the units, given to them in turn as they are made. */
    public INode[] homeNodes;

    public DowntimeSource downtimeSource = DowntimeSource.DOWNTIME_LIST;

    /** Downtimes the units have (DOWNTIME_LIST), besides those of the Downtime blocks that name this pool. */
    public Downtime[] downtimeList;

    /** Parameters of the pool's own maintenance, failures, breaks and custom tasks, kept with their defaults. */
    public boolean enableMaintenance;
    public DowntimeDescriptor.TaskType maintenanceType = DowntimeDescriptor.TaskType.TASK_DELAY;
    public boolean enableFailuresRepairs;
    public boolean countBusyOnlyTimeToFailure;
    public DowntimeDescriptor.TaskType repairType = DowntimeDescriptor.TaskType.TASK_DELAY;
    public boolean enableBreaks;
    public Schedule<Boolean> breaksSchedule;
    public boolean enableCustomTasks;
    public DowntimeDescriptor<?>[] customTasks;
    public boolean customizeRequestChoice;

    /** Whether new units are also put in the population {@link #poolPopulation} gives. */
    public boolean addToCustomPopulation;

    public boolean forceStatisticsCollection;

    /** Offers a unit to the waiting requests as a separate event at the current time. */
    public AsynchronousExecutor_xjal<Agent> offerUnitToRequestsAsync;

    private AgentList<T> units;
    /**
     * Units sent off shift, in the order they went. They stay in units, so size counts them and
     * sizeActive does not.
     */
    private final Set<Agent> offShift = new LinkedHashSet<>();
    /**
     * Waiting requests, sorted again by reorderRequests each time one is added.
     */
    private final List<ResourceRequest> requests = new ArrayList<>();
    /**
     * Downtimes attached to every unit; addUnit attaches them to each new unit as well.
     */
    final List<Downtime<?>> downtimes = new ArrayList<>();
    private final HomeLocationContext homeLocationContext = new HomeLocationContext();

    public ResourcePool(Engine engine, Agent owner, AgentList<? extends ResourcePool<T>> ownerPopulation) {
        super(engine, owner, ownerPopulation);
    }

    /**
     * Makes a new unit. Override to create units of your own agent type.
     */
    @SuppressWarnings("unchecked")
    public T newUnit() {
        return (T) createPoolUnit();
    }

    /** Makes the agent of a new unit. */
    protected Agent createPoolUnit() {
        return new Agent(getEngine(), this, units);
    }

    /** The population a new unit is also put in when {@link #addToCustomPopulation} is set. */
    protected AgentList<? extends T> poolPopulation(T unit) {
        // By default this is the pool's own list, which already holds the unit, so
        // addToCustomPopulation adds nothing until this method is overridden.
        return units;
    }

    /** Called when a new unit has been added to the pool and started. */
    protected void initNewPoolUnit(T unit) {
    }

    /** Called just before a unit is removed from the pool. */
    protected void onPoolUnitRemoved(T unit) {
    }

    /**
     * Makes the handler that runs {@code downtime} for {@code unit}: a plain task handler here; a
     * pool whose units run their downtimes their own way (transporters) makes its own.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected ResourceUnitTaskHandler createTaskHandler(Agent unit, Downtime downtime, EventScheduler scheduler, String errorPrefix) {
        return new ResourceUnitTaskHandler(unit, downtime, scheduler, errorPrefix);
    }

    /** Called when a unit is given to an entity that seized it. */
    protected void onUnitCaptured(T unit, Agent entity) {
    }

    /** Called when an entity releases a unit. */
    protected void onUnitReleased(T unit, Agent entity) {
    }

    @Override
    public void doCreate() {
        super.doCreate();
        // The executor exists before any unit is made, since task changes of the units schedule
        // offers through it.
        offerUnitToRequestsAsync = new AsynchronousExecutor_xjal<Agent>(getEngine(), this, null) {
            @Override
            public void action(Object unit) {
                offerUnitToRequests((Agent) unit);
            }

            private static final long serialVersionUID = 1L;
        };
        // units must exist before adjustUnits runs. set_capacity and applyCapacitySchedule do
        // nothing while units is null, so a capacity set earlier takes effect only here.
        units = new AgentList<>();
        adjustUnits();
        // When a schedule is in use, it overrides the direct capacity just applied and arranges
        // its own later changes.
        applyCapacitySchedule();
        // Downtimes from the list are attached to the units made above; units made later get them
        // in addUnit.
        attachDowntimeList();
    }

    // ---- units ----

    /** All units of the pool, on and off shift. */
    public AgentList<T> getUnits() {
        return units;
    }

    public void set_capacity(int capacity) {
        // Before doCreate, only the value is stored.
        this.capacity = capacity;
        if (units != null) {
            adjustUnits();
        }
    }

    /** Number of units that have no task. */
    public int idle() {
        int n = 0;
        // Walks all units, so off-shift units with no task also count as idle.
        for (T unit : units) {
            if (extOf(unit).isIdle()) {
                n++;
            }
        }
        return n;
    }

    /** Number of units whose current task counts as busy time. */
    public int busy() {
        int n = 0;
        for (T unit : units) {
            if (extOf(unit).getUsageState() == StatisticManager.UsageState.BUSY) {
                n++;
            }
        }
        return n;
    }

    /** Mean utilization of the units (busy time over busy plus idle time). */
    public double utilization() {
        // An empty pool reports 0 rather than dividing by zero.
        if (units.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (T unit : units) {
            sum += extOf(unit).getUtilization();
        }
        // A plain mean of the per-unit values: units at 0.5 and 1.0 give 0.75.
        return sum / units.size();
    }

    public boolean containsUnit(Agent unit) {
        return units != null && units.contains(unit);
    }

    @SuppressWarnings("unchecked")
    void removeUnit(Agent unit) {
        // The hook runs while the unit is still in the pool.
        onPoolUnitRemoved((T) unit);
        units.remove(unit);
        offShift.remove(unit);
    }

    private T addUnit() {
        T unit = newUnit();
        // A unit made without an owner is placed under the root agent.
        if (unit.getOwner() == null) {
            unit.setOwner_xjal(getRootAgent(), null);
        }
        ResourceUnitAgentExtension ext = unit.ext(ResourceUnitAgentExtension.class);
        ext.setResourcePool(this);
        // Added only if absent, so a unit already in units is not listed twice.
        if (!units.contains(unit)) {
            units.add(unit);
        }
        if (addToCustomPopulation) {
            @SuppressWarnings("unchecked")
            AgentList<T> population = (AgentList<T>) poolPopulation(unit);
            if (population != null && !population.contains(unit)) {
                population.add(unit);
            }
        }
        // Only moving units get the pool's speed.
        if (type == ResourceType.RESOURCE_MOVING) {
            unit.setSpeed(speed);
        }
        if (homeNodes != null && homeNodes.length > 0) {
            // Homes are handed out in turn by the unit's place in the list. With 3 home nodes, the
            // 4th unit gets (4-1)%3 = 0, the first node.
            ext.setHomeLocation(homeNodes[(units.size() - 1) % homeNodes.length]);
        }
        unit.create();
        unit.start();
        // Downtimes are attached only after the unit has been created and started.
        for (Downtime<?> downtime : downtimes) {
            downtime.attach(this, unit);
        }
        // Marks the start of the unit's up time for the mean time between failures.
        upSince.put(unit, time());
        initNewPoolUnit(unit);
        return unit;
    }

    /**
     * Brings the number of units on shift to the capacity: off-shift units come back first (the
     * latest to leave first), then new units are made; excess units get an end-of-shift task, idle
     * ones first.
     */
    private void adjustUnits() {
        // Off-shift units are still in units, so they are subtracted.
        int onShift = units.size() - offShift.size();
        while (onShift < capacity && !offShift.isEmpty()) {
            Agent unit = null;
            // The loop leaves unit at the last element of the insertion-ordered set, which is the
            // unit that went off shift most recently.
            for (Agent u : offShift) {
                unit = u;
            }
            offShift.remove(unit);
            AbstractResourceUnitExtension ext = extOf(unit);
            // A recalled unit loses its end-of-shift task: the task is finished if it is being
            // performed, and otherwise dropped from the unit's tasks.
            ResourceUnitTask eos = ext.findTask(t -> t instanceof ResourceUnitEndOfShiftTask);
            if (eos != null) {
                if (eos == ext.currentTaskInternal()) {
                    eos.finish();
                } else {
                    ext.removeTask(eos);
                }
            }
            onShift++;
        }
        // New units are made only when no off-shift unit is left.
        while (onShift < capacity) {
            addUnit();
            onShift++;
        }
        while (onShift > capacity) {
            T unit = null;
            // Scans from the newest unit backwards and skips off-shift ones; a unit scanned later
            // replaces the choice only if it is idle and the current choice is not. With units A,
            // B, C where only A is idle, C is picked first and then replaced by A; with none idle,
            // C, the newest, goes.
            for (int i = units.size() - 1; i >= 0; i--) {
                T u = units.get(i);
                if (offShift.contains(u)) {
                    continue;
                }
                if (unit == null || extOf(u).isIdle() && !extOf(unit).isIdle()) {
                    unit = u;
                }
            }
            offShift.add(unit);
            // The unit counts as off shift from here on, before its end-of-shift task has run.
            extOf(unit).addTask(newEndOfShiftTask(unit));
            onShift--;
        }
    }

    private ResourceUnitEndOfShiftTask newEndOfShiftTask(Agent unit) {
        return new ResourceUnitEndOfShiftTask(unit, endOfShiftPriority, endOfShiftMayPreempt,
                endOfShiftPreemptionPolicy, destroyUnitsOnEndOfShift);
    }

    /**
     * A unit whose end-of-shift task was preempted still goes off shift afterwards: it gets a new
     * end-of-shift task (queued after the task that preempted it).
     */
    void onEndOfShiftTaskTerminated(ResourceUnitEndOfShiftTask task, AbstractResourceUnitExtension ext) {
        Agent unit = ext.getAgent();
        // Scheduled at the current time rather than run inline, so it comes after the task change
        // in progress. A new task is added only if the unit is still off shift and has no
        // end-of-shift task, so a capacity raised meanwhile, or a second notice, adds nothing.
        getEngine().schedule(time(), () -> {
            if (offShift.contains(unit) && ext.findTask(t -> t instanceof ResourceUnitEndOfShiftTask) == null) {
                ext.addTask(newEndOfShiftTask(unit));
            }
        });
    }

    /** Ends a timed task (downtime of type delay) at the given model time, if still performed then. */
    void scheduleTaskEnd(ResourceUnitTask task, double time) {
        getEngine().schedule(time, () -> {
            // A task with no unit is no longer being performed, so an end time that arrives after
            // it ended some other way is ignored.
            if (task.unit() != null) {
                task.finish();
            }
        });
    }

    // ---- task changes of the units ----

    /**
     * A reserved unit taking a task of its own (downtime, end of shift, wrap-up) gives its
     * reservation back; the request looks for other units.
     */
    void onBeforeTaskChange(AbstractResourceUnitExtension ext, ResourceUnitTask oldTask, ResourceUnitTask task, TaskPreemptionPolicy policy) {
        // Applies only when the new task is not an entity service subtask, and only to units with
        // an agent extension.
        if (task != null && !(task instanceof ResourceUnitEntityServiceSubtask) && ext instanceof ResourceUnitAgentExtension) {
            ResourceRequest reservation = ((ResourceUnitAgentExtension) ext).reservation;
            if (reservation != null && ext.canSatisfy(reservation)) {
                reservation.release(ext.getAgent());
                // The reservation is released now, but the request is queued again as a later
                // event at the same time, after the unit's task change is done.
                getEngine().schedule(time(), () -> returnRequest(reservation));
            }
        }
    }

    /** A unit left with no task is offered to the waiting requests. */
    void onTaskChanged(AbstractResourceUnitExtension ext, ResourceUnitTask oldTask, ResourceUnitTask task, TaskPreemptionPolicy policy) {
        // Failure statistics are updated on every task change, before the unit may be offered.
        recordFailure(ext.getAgent(), oldTask, task);
        // Only a unit left with no task and still in the pool is offered.
        if (task == null && containsUnit(ext.getAgent())) {
            offerUnitToRequestsAsync.schedule(ext.getAgent());
        }
    }

    @SuppressWarnings("unchecked")
    void onRelease(Agent unit, Agent entity) {
        onUnitReleased((T) unit, entity);
        offerUnitToRequestsAsync.schedule(unit);
    }

    void onServiceTaskCancelled(ResourceUnitEntityServiceSubtask subtask) {
        offerUnitToRequestsAsync.schedule(subtask.agent);
    }

    // ---- requests ----

    /**
     * A free unit first takes up its own waiting task (a wrap-up); then it is offered to the
     * waiting requests in order, which take it where they may preempt that task.
     */
    public void offerUnitToRequests(Agent unit) {
        // An offer scheduled earlier may arrive after the unit was removed; such units are
        // ignored.
        if (!containsUnit(unit)) {
            return;
        }
        AbstractResourceUnitExtension ext = extOf(unit);
        // A pending task of the unit's own is taken up before any request.
        if (ext.currentTaskInternal() == null) {
            ext.pollPendingTask();
        }
        // Iterates over a copy because reserving can remove requests from the list. Each request
        // is checked again: that it is still queued, still needs this pool, and that the unit is
        // still available to it.
        for (ResourceRequest request : new ArrayList<>(requests)) {
            if (requests.contains(request) && request.isNeeded(this) && isAvailableFor(unit, request)) {
                reserve(ext, request);
            }
        }
    }

    void register(ResourceRequest request) {
        enqueue(request);
    }

    void unregister(ResourceRequest request) {
        requests.remove(request);
    }

    /** Puts the request in the queue (if not there) and gives it the units it may take now. */
    void enqueue(ResourceRequest request) {
        if (!requests.contains(request)) {
            requests.add(request);
            reorderRequests();
        }
        // Each unit is tried at most once, so the loop ends even when a reservation leaves the
        // request still needing units.
        Set<Agent> tried = new HashSet<>();
        while (requests.contains(request) && request.isNeeded(this)) {
            Agent unit = selectUnit(request, tried);
            if (unit == null) {
                break;
            }
            tried.add(unit);
            reserve(extOf(unit), request);
        }
    }

    void reorderRequests() {
        // Sorts by the requests' natural order, as given by their compareTo.
        requests.sort(null);
    }

    /** A request that lost its units (or a reservation) waits again in the pools it needs. */
    void returnRequest(ResourceRequest request) {
        request.enqueueIfNeeded();
    }

    /** The reservation of the unit by the request becomes the unit's assignment. */
    @SuppressWarnings("unchecked")
    void assignUnit(Agent unit, ResourceRequest request) {
        extOf(unit).canSatisfy(request);
        onUnitCaptured((T) unit, request.agent);
    }

    void cancelReservation(Agent unit, ResourceRequest request) {
        extOf(unit).canSatisfy(request);
        // The unit freed from the reservation is offered again as a separate event.
        offerUnitToRequestsAsync.schedule(unit);
    }

    boolean isPreferredOver(ResourceRequest request, ResourceRequest other) {
        // A request earlier in the queue order is preferred.
        return request.compareTo(other) < 0;
    }

    /** A unit reserved by one request may be taken by a request of higher priority. */
    boolean canPreemptReservation(ResourceRequest request, ResourceRequest reservation) {
        // Needs strictly higher priority; a request of equal priority does not take a reserved
        // unit.
        return request.priority() > reservation.priority();
    }

    private boolean isAvailableFor(Agent unit, ResourceRequest request) {
        // The unit must accept the request given its current task and also pass the Seize block's
        // suitability check.
        return extOf(unit).canAcquire(request) && request.seize.isUnitSuitable(request.agent, unit, this);
    }

    /**
     * The unit the request's Seize block prefers among the available ones (idle units before
     * units it would preempt).
     */
    @SuppressWarnings("unchecked")
    private Agent selectUnit(ResourceRequest request, Set<Agent> tried) {
        ResourceSelectionMode mode = request.seize.resourceSelectionMode(request.agent, this);
        Agent best = null;
        Object bestValue = null;
        for (T unit : units) {
            if (tried.contains(unit) || !isAvailableFor(unit, request)) {
                continue;
            }
            // In this mode the first idle unit is returned at once; if no unit is idle, the first
            // available one is returned.
            if (mode == ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT) {
                if (extOf(unit).isIdle()) {
                    return unit;
                }
                if (best == null) {
                    best = unit;
                }
                continue;
            }
            // Other modes ask the Seize block, passing the current best and its value. A result
            // that is not the same object as bestValue makes this unit the new best, while
            // returning the same value object keeps the current one.
            Object value = request.seize.performCheckForBetterUnit(request.agent, unit, this, best, bestValue, true);
            if (best == null || value != bestValue) {
                best = unit;
                bestValue = value;
            }
        }
        return best;
    }

    private void reserve(AbstractResourceUnitExtension ext, ResourceRequest request) {
        Agent unit = ext.getAgent();
        // acquire may hand back a request that held the unit before; that request is dealt with
        // only after the new reservation.
        ResourceRequest displaced = ext.acquire(request);
        CompletionState state = request.onReserve(this, unit);
        if (!state.isSuccess()) {
            ext.canSatisfy(request);
        }
        // The request leaves this pool's queue once it needs nothing more from it.
        if (state.isPoolDone()) {
            requests.remove(request);
        }
        if (displaced != null) {
            // The displaced request gives up the unit and waits again in the pools it needs.
            displaced.release(unit);
            returnRequest(displaced);
        }
    }

    // ---- parameters ----

    public void set_capacityDefinitionType(CapacityDefinitionType type) {
        this.capacityDefinitionType = type;
        // Takes effect at once. After a switch to direct capacity, pending schedule events return
        // without changing anything.
        applyCapacitySchedule();
    }

    public void set_capacitySchedule(Schedule<Integer> schedule) {
        this.capacitySchedule = schedule;
        applyCapacitySchedule();
    }

    public void set_addToCustomPopulation(boolean add) {
        this.addToCustomPopulation = add;
    }

    /** Gives the units the downtimes of the list that they do not have yet. */
    public void set_downtimeList(Downtime[] list) {
        // Before doCreate the list is only stored; after it, only downtimes not yet attached are
        // added.
        this.downtimeList = list;
        if (units != null) {
            attachDowntimeList();
        }
    }

    @Override
    public void setSpeed(double speed) {
        super.setSpeed(speed);
        // The new speed also applies to units made from now on.
        this.speed = speed;
    }

    /** The kind of units a pool has unless its model says otherwise: units that move. */
    public ResourceType _type_DefaultValue_xjal() {
        return ResourceType.RESOURCE_MOVING;
    }

    public boolean _capacityBasedOnAttractors_DefaultValue_xjal() {
        return false;
    }

    public Schedule<Boolean> _capacityScheduleOnOff_DefaultValue_xjal() {
        return null;
    }

    public Schedule<Boolean>[] _shiftGroupSchedules_DefaultValue_xjal() {
        return null;
    }

    public int[] _shiftGroupSizes_DefaultValue_xjal() {
        return null;
    }

    public Schedule<Integer> _shiftGroupsPlan_DefaultValue_xjal() {
        return null;
    }

    public double _speed_DefaultValue_xjal() {
        return 10.0;
    }

    public INode[] _homeNodes_DefaultValue_xjal() {
        return null;
    }

    public boolean _showDefaultAnimationStatic_DefaultValue_xjal() {
        return true;
    }

    public DowntimeSource _downtimeSource_DefaultValue_xjal() {
        return DowntimeSource.DOWNTIME_LIST;
    }

    public boolean _enableMaintenance_DefaultValue_xjal() {
        return false;
    }

    public DowntimeDescriptor.TaskType _maintenanceType_DefaultValue_xjal() {
        return DowntimeDescriptor.TaskType.TASK_DELAY;
    }

    public boolean _enableFailuresRepairs_DefaultValue_xjal() {
        return false;
    }

    public boolean _countBusyOnlyTimeToFailure_DefaultValue_xjal() {
        return false;
    }

    public DowntimeDescriptor.TaskType _repairType_DefaultValue_xjal() {
        return DowntimeDescriptor.TaskType.TASK_DELAY;
    }

    public boolean _enableBreaks_DefaultValue_xjal() {
        return false;
    }

    public Schedule<Boolean> _breaksSchedule_DefaultValue_xjal() {
        return null;
    }

    public boolean _enableCustomTasks_DefaultValue_xjal() {
        return false;
    }

    public DowntimeDescriptor<?>[] _customTasks_DefaultValue_xjal() {
        return null;
    }

    public boolean _customizeRequestChoice_DefaultValue_xjal() {
        return false;
    }

    public boolean _forceStatisticsCollection_DefaultValue_xjal() {
        return false;
    }

    /**
     * In CAPACITY_SCHEDULE mode the capacity takes the schedule's value now and at each of its
     * changes.
     */
    private void applyCapacitySchedule() {
        if (units == null || capacityDefinitionType != CapacityDefinitionType.CAPACITY_SCHEDULE || capacitySchedule == null) {
            return;
        }
        Schedule<Integer> schedule = capacitySchedule;
        // A missing value counts as capacity 0.
        Integer value = schedule.getValue(time());
        set_capacity(value == null ? 0 : value);
        double next = schedule.getTimeOfNextValue(time());
        // The next change is scheduled only if there is one. The check against the current
        // schedule makes an event belonging to a replaced schedule do nothing.
        if (next < Double.POSITIVE_INFINITY) {
            getEngine().schedule(next, () -> {
                if (capacitySchedule == schedule) {
                    applyCapacitySchedule();
                }
            });
        }
    }

    private void attachDowntimeList() {
        // With DOWNTIME_BLOCKS as the source, the list is not used.
        if (downtimeSource != DowntimeSource.DOWNTIME_LIST || downtimeList == null) {
            return;
        }
        for (Downtime<?> downtime : downtimeList) {
            // Null entries and downtimes already attached are skipped, so calling this again
            // attaches only new ones.
            if (downtime != null && !downtimes.contains(downtime)) {
                downtimes.add(downtime);
                for (Agent unit : units) {
                    downtime.attach(this, unit);
                }
            }
        }
    }

    // ---- units and requests, read ----

    @Override
    public Iterator<T> iterator() {
        return units.iterator();
    }

    /** Number of units, on and off shift. */
    public int size() {
        // Returns 0 before doCreate.
        return units == null ? 0 : units.size();
    }

    /** Number of units on shift. */
    public int sizeActive() {
        return size() - offShift.size();
    }

    /** The requests waiting for units, in the order they are served. */
    public Collection<ResourceRequest> getRequests() {
        // Returns a copy, so later queue changes don't show in it and callers cannot change the
        // queue through it.
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** The units keep their usage statistics always. */
    public boolean isStatisticsCollected() {
        return true;
    }

    // ---- failures: mean time to repair and between failures ----

    private final Map<Agent, Double> upSince = new HashMap<>();
    /**
     * Totals are kept under the pool itself; per-downtime figures are kept under the task's
     * downtime descriptor.
     */
    private final Map<Object, FailureStats> failureStats = new HashMap<>();

    /** Repairs (tasks of type TASK_REPAIR) of all downtimes (key: the pool) and of each downtime. */
    private static class FailureStats implements Serializable {
        /**
         * For each unit, the time its current repair started.
         */
        final Map<Agent, Double> failedAt = new HashMap<>();
        double repairTime;
        int repairs;
        double upTime;
        int failures;

        private static final long serialVersionUID = 1L;
    }

    private void recordFailure(Agent unit, ResourceUnitTask oldTask, ResourceUnitTask task) {
        double now = time();
        // End of a repair: a repair from 25 to 31 adds 6 to repairTime and 1 to repairs, and the
        // unit counts as up again from 31.
        if (oldTask != null && oldTask.taskType() == ResourceTaskType.TASK_REPAIR) {
            for (FailureStats stats : statsOf(oldTask)) {
                Double since = stats.failedAt.remove(unit);
                if (since != null) {
                    stats.repairTime += now - since;
                    stats.repairs++;
                }
            }
            upSince.put(unit, now);
        }
        // Start of a repair: a unit up since 10 that fails at 25 adds 15 to upTime and 1 to
        // failures. Without an up-since time, only the repair start is recorded.
        if (task != null && task.taskType() == ResourceTaskType.TASK_REPAIR) {
            Double up = upSince.remove(unit);
            for (FailureStats stats : statsOf(task)) {
                stats.failedAt.put(unit, now);
                if (up != null) {
                    stats.upTime += now - up;
                    stats.failures++;
                }
            }
        }
    }

    private List<FailureStats> statsOf(ResourceUnitTask task) {
        List<FailureStats> list = new ArrayList<>();
        // The pool's totals are always updated; a task with a downtime descriptor also updates
        // that descriptor's entry.
        list.add(failureStats.computeIfAbsent(this, k -> new FailureStats()));
        if (task.getDowntimeDescriptor() != null) {
            list.add(failureStats.computeIfAbsent(task.getDowntimeDescriptor(), k -> new FailureStats()));
        }
        return list;
    }

    /** Mean time to repair (model time) over the repairs ended so far; NaN before the first. */
    public double mttr() {
        return mttrOf(this);
    }

    /** Mean time between failures (model time): a unit's time up before each failure; NaN before the first. */
    public double mtbf() {
        return mtbfOf(this);
    }

    public double mttr(TimeUnits units) {
        // The model-time value is converted to the given units.
        return toTimeUnits(mttr(), units);
    }

    public double mtbf(TimeUnits units) {
        return toTimeUnits(mtbf(), units);
    }

    /** Mean time to repair of the failures of one downtime. */
    public double mttr(Downtime<?> downtime) {
        return mttrOf(downtime);
    }

    public double mttr(Downtime<?> downtime, TimeUnits units) {
        return toTimeUnits(mttr(downtime), units);
    }

    /** Mean time between failures of one downtime. */
    public double mtbf(Downtime<?> downtime) {
        return mtbfOf(downtime);
    }

    public double mtbf(Downtime<?> downtime, TimeUnits units) {
        return toTimeUnits(mtbf(downtime), units);
    }

    private double mttrOf(Object key) {
        FailureStats stats = failureStats.get(key);
        // NaN until a repair has ended; repairs of 6 and 4 give 5.
        return stats == null || stats.repairs == 0 ? Double.NaN : stats.repairTime / stats.repairs;
    }

    private double mtbfOf(Object key) {
        FailureStats stats = failureStats.get(key);
        // NaN until a failure has happened; up times of 15 and 25 give 20.
        return stats == null || stats.failures == 0 ? Double.NaN : stats.upTime / stats.failures;
    }

    // ---- homes ----

    HomeLocationContext getHomeLocationContext() {
        return homeLocationContext;
    }

    /** Homes of the pool's units at network nodes. */
    static class HomeLocationContext implements Serializable {
        final HomeLocations locations = new HomeLocations();

        private static final long serialVersionUID = 1L;
    }

    static class HomeLocations implements Serializable {
        private final List<HomeLocation> homes = new ArrayList<>();

        HomeLocation add(INode node, Agent unit) {
            // Records the node together with the unit's coordinates at this moment.
            HomeLocation home = new HomeLocation();
            home.node = node;
            home.setLocation(unit.getX(), unit.getY(), unit.getZ());
            homes.add(home);
            return home;
        }

        void remove(HomeLocation home) {
            // Removes by identity, so only this exact home object is removed.
            homes.removeIf(h -> h == home);
        }

        private static final long serialVersionUID = 1L;
    }

    PMLSettings settings() {
        return DEBlock.getLibrarySettings(this);
    }

    static AbstractResourceUnitExtension extOf(Agent unit) {
        return unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
    }

    private static final long serialVersionUID = 1L;
}
