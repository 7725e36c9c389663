package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.INode;

import java.io.Serializable;
import java.util.ArrayList;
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
public class ResourcePool<T extends Agent> extends Agent {

    static {
        ExtEntityImpl.registerFactory();
        ResourceUnitAgentExtension.initStatistics();
    }

    public static final ResourceType RESOURCE_MOVING = ResourceType.RESOURCE_MOVING;

    /** Kind of the units. */
    public ResourceType type = ResourceType.RESOURCE_STATIC;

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

    /** Offers a unit to the waiting requests as a separate event at the current time. */
    public AsynchronousExecutor_xjal<Agent> offerUnitToRequestsAsync;

    private AgentList<T> units;
    private final Set<Agent> offShift = new LinkedHashSet<>();
    private final List<ResourceRequest> requests = new ArrayList<>();
    final List<Downtime<?>> downtimes = new ArrayList<>();
    private final HomeLocationContext homeLocationContext = new HomeLocationContext();

    public ResourcePool() {
    }

    public ResourcePool(Engine engine, Agent owner, AgentList<? extends ResourcePool<T>> ownerPopulation) {
        super(engine, owner, ownerPopulation);
    }

    /**
     * Makes a new unit. Override to create units of your own agent type.
     */
    @SuppressWarnings("unchecked")
    public T newUnit() {
        return (T) new Agent(getEngine(), this, units);
    }

    @Override
    public void doCreate() {
        super.doCreate();
        offerUnitToRequestsAsync = new AsynchronousExecutor_xjal<Agent>(getEngine(), this, null) {
            @Override
            public void action(Object unit) {
                offerUnitToRequests((Agent) unit);
            }

            private static final long serialVersionUID = 1L;
        };
        units = new AgentList<>();
        adjustUnits();
    }

    // ---- units ----

    /** All units of the pool, on and off shift. */
    public AgentList<T> getUnits() {
        return units;
    }

    public void set_capacity(int capacity) {
        this.capacity = capacity;
        if (units != null) {
            adjustUnits();
        }
    }

    /** Number of units that have no task. */
    public int idle() {
        int n = 0;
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
        if (units.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (T unit : units) {
            sum += extOf(unit).getUtilization();
        }
        return sum / units.size();
    }

    public boolean containsUnit(Agent unit) {
        return units != null && units.contains(unit);
    }

    void removeUnit(Agent unit) {
        units.remove(unit);
        offShift.remove(unit);
    }

    private T addUnit() {
        T unit = newUnit();
        ResourceUnitAgentExtension ext = unit.ext(ResourceUnitAgentExtension.class);
        ext.setResourcePool(this);
        if (!units.contains(unit)) {
            units.add(unit);
        }
        unit.create();
        unit.start();
        for (Downtime<?> downtime : downtimes) {
            downtime.attach(unit);
        }
        return unit;
    }

    /**
     * Brings the number of units on shift to the capacity: off-shift units come back first (the
     * latest to leave first), then new units are made; excess units get an end-of-shift task, idle
     * ones first.
     */
    private void adjustUnits() {
        int onShift = units.size() - offShift.size();
        while (onShift < capacity && !offShift.isEmpty()) {
            Agent unit = null;
            for (Agent u : offShift) {
                unit = u;
            }
            offShift.remove(unit);
            AbstractResourceUnitExtension ext = extOf(unit);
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
        while (onShift < capacity) {
            addUnit();
            onShift++;
        }
        while (onShift > capacity) {
            T unit = null;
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
        getEngine().schedule(time(), () -> {
            if (offShift.contains(unit) && ext.findTask(t -> t instanceof ResourceUnitEndOfShiftTask) == null) {
                ext.addTask(newEndOfShiftTask(unit));
            }
        });
    }

    /** Ends a timed task (downtime of type delay) at the given model time, if still performed then. */
    void scheduleTaskEnd(ResourceUnitTask task, double time) {
        getEngine().schedule(time, () -> {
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
        if (task != null && !(task instanceof ResourceUnitEntityServiceSubtask) && ext instanceof ResourceUnitAgentExtension) {
            ResourceRequest reservation = ((ResourceUnitAgentExtension) ext).reservation;
            if (reservation != null && ext.canSatisfy(reservation)) {
                reservation.release(ext.getAgent());
                getEngine().schedule(time(), () -> returnRequest(reservation));
            }
        }
    }

    /** A unit left with no task is offered to the waiting requests. */
    void onTaskChanged(AbstractResourceUnitExtension ext, ResourceUnitTask oldTask, ResourceUnitTask task, TaskPreemptionPolicy policy) {
        if (task == null && containsUnit(ext.getAgent())) {
            offerUnitToRequestsAsync.schedule(ext.getAgent());
        }
    }

    void onRelease(Agent unit, Agent entity) {
        offerUnitToRequestsAsync.schedule(unit);
    }

    void onServiceTaskCancelled(ResourceUnitEntityServiceSubtask subtask) {
        offerUnitToRequestsAsync.schedule(subtask.agent);
    }

    // ---- requests ----

    /**
     * A free unit first takes up its own waiting tasks; otherwise it is offered to the waiting
     * requests in order.
     */
    void offerUnitToRequests(Agent unit) {
        if (!containsUnit(unit)) {
            return;
        }
        AbstractResourceUnitExtension ext = extOf(unit);
        if (ext.currentTaskInternal() == null && ext.pollPendingTask()) {
            return;
        }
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
        requests.sort(null);
    }

    /** A request that lost its units (or a reservation) waits again in the pools it needs. */
    void returnRequest(ResourceRequest request) {
        request.enqueueIfNeeded();
    }

    /** The reservation of the unit by the request becomes the unit's assignment. */
    void assignUnit(Agent unit, ResourceRequest request) {
        extOf(unit).canSatisfy(request);
    }

    void cancelReservation(Agent unit, ResourceRequest request) {
        extOf(unit).canSatisfy(request);
        offerUnitToRequestsAsync.schedule(unit);
    }

    boolean isPreferredOver(ResourceRequest request, ResourceRequest other) {
        return request.compareTo(other) < 0;
    }

    /** A unit reserved by one request may be taken by a request of higher priority. */
    boolean canPreemptReservation(ResourceRequest request, ResourceRequest reservation) {
        return request.priority() > reservation.priority();
    }

    private boolean isAvailableFor(Agent unit, ResourceRequest request) {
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
            if (mode == ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT) {
                if (extOf(unit).isIdle()) {
                    return unit;
                }
                if (best == null) {
                    best = unit;
                }
                continue;
            }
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
        ResourceRequest displaced = ext.acquire(request);
        CompletionState state = request.onReserve(this, unit);
        if (!state.isSuccess()) {
            ext.canSatisfy(request);
        }
        if (state.isPoolDone()) {
            requests.remove(request);
        }
        if (displaced != null) {
            displaced.release(unit);
            returnRequest(displaced);
        }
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
            HomeLocation home = new HomeLocation();
            home.node = node;
            home.setLocation(unit.getX(), unit.getY(), unit.getZ());
            homes.add(home);
            return home;
        }

        void remove(HomeLocation home) {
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
