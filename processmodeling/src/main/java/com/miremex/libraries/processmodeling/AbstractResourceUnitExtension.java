/*
 * Serves as the shared base for a resource unit attached to an agent. It tracks the task the unit
 * is busy with and when that task started, plus a priority-ordered queue of waiting tasks. It also
 * keeps downtime task handlers keyed by descriptor, one-shot busy listeners and an optional home
 * location. Subclasses decide how requests are acquired and how the current task is switched,
 * while this class answers statistics queries through a StatisticManager and converts model-unit
 * times with the agent. The constructor builds the statistics from the agent's current time, and
 * the pool must be set before any home-location change that touches it.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.INode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Busy or idle state here is judged only by the current task; the pending queue feeds it through
 * pollPendingTask and changeCurrentTask.
 */
abstract class AbstractResourceUnitExtension extends ExtEntityDelegate<ExtEntity> implements ResourceUnitExtension {

    // statistics
    protected StatisticManager<ResourceState, ResourceUnitTask> statManager;


    /**
     * Task scheduled or being serviced.
     */
    private ResourceUnitTask currentTaskRef;

    /**
     * Model time at which the current task began; it starts at the agent's time when the
     * statistics are created and is changed only through setCurrentTaskStartTime.
     */
    private double currentTaskStart;

    /**
     * Queue used for pending tasks.
     */
    LinkedList<ResourceUnitTask> pendingTasks = null;

    /**
     * Insertion-ordered, so a listener added twice is kept once and listeners are notified in the
     * order they were added; becameBusyCallback drops each listener after notifying it.
     */
    private Set<ResourceUnitTaskHandler.BusyStateListener> busyListeners = new LinkedHashSet<>();

    @MireMexCustomSerialization
    private transient ResourcePool resourcePool;

    private int size;

    /**
     * Home location of this resource unit, or {@code null} if none is set.
     */
    @MireMexCustomSerialization
    transient HomeLocation homePosition = null;

    /**
     * Registered task handlers associated with this resource unit, keyed by their descriptors.
     */
    protected LinkedHashMap<DowntimeDescriptor, ResourceUnitTaskHandler> registeredTaskHandlers = null;

    /**
     * Tells whether this unit may not be preempted by tasks with any priority.
     */
    private boolean preemptionLocked;

    /**
     * Minimum task lifetime among all task handlers with their descriptors.
     */
    Pair<DowntimeDescriptor, Double> minTaskTime = new Pair<>(null, Double.POSITIVE_INFINITY);

    /**
     * Minimum busy time among all task handlers with their descriptors.
     */
    Pair<DowntimeDescriptor, Double> minBusyTime = new Pair<>(null, Double.POSITIVE_INFINITY);

    /**
     * Minimum trigger count among all task handlers with their descriptors.
     */
    Pair<DowntimeDescriptor, Integer> minCount = new Pair<>(null, Integer.MAX_VALUE);

    private static final long serialVersionUID = 1L;

    /**
     * The agent must already be available after super(agent), because initStatistics reads its
     * current time.
     */
    public AbstractResourceUnitExtension(Agent agent) {
        super(agent);
        initStatistics();
    }

    void setSize(int size) {
        this.size = size;
    }

    int getSize() {
        return size;
    }

    @MireMexInternalAPI
    public void setResourcePool(ResourcePool pool) {
        this.resourcePool = pool;
    }

    @Override
    public final ResourcePool resourcePool() {
        return resourcePool;
    }

    protected abstract int currentSizeInternal();

    protected abstract int getCapacity();

    protected abstract List<Agent> getReservedAgents();

    /**
     * A unit with queued tasks but no current task still reports not busy, since the queue is not
     * consulted.
     */
    @Override
    public boolean isBusy() {
        if (currentTaskRef != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isIdle() {
        if (currentTaskRef == null) {
            return true;
        }
        return false;
    }

    /**
     * Holds when the current task is not also waiting in the queue and no task appears in the
     * queue twice, as judged by equals and hashCode; with no queue it holds trivially.
     */
    protected boolean checkInvariant() {
        if ((pendingTasks != null && pendingTasks.contains(currentTaskRef))
                || (pendingTasks != null && hasDuplicates(pendingTasks))) {
            return false;
        }
        return true;
    }

    /**
     * Relies on HashSet.add returning false for a repeat, so it stops at the first duplicate;
     * collections with fewer than two elements cannot have one.
     */
    private boolean hasDuplicates(Collection<?> l) {
        if (l.size() < 2) {
            return false;
        }
        Set<Object> s = new HashSet<>();
        for (Object o : l) {
            if (!s.add(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The head of the queue is the task that addToIndividualQueue ranked first, and peek leaves it
     * in place.
     */
    @MireMexInternalAPI
    public ResourceUnitTask pendingTask() {
        return pendingTasks != null ? pendingTasks.peek() : null;
    }

    @Override
    @MireMexInternalAPI
    public ResourceUnitEntityServiceSubtask pendingAgentTask() {
        if (pendingTasks == null) {
            return null;
        }
        // Scans in queue order, so the result is the highest-ranked waiting entity service
        // subtask, or null if there is none.
        return (ResourceUnitEntityServiceSubtask) pendingTasks.stream()
                .filter(t -> t instanceof ResourceUnitEntityServiceSubtask).findFirst().orElse(null);
    }

    @Override
    @MireMexInternalAPI
    public ResourceUnitEntityServiceSubtask pendingAgentTask(Agent agent) {
        if (pendingTasks == null) {
            return null;
        }
        // The entity is matched by identity, not equals.
        return (ResourceUnitEntityServiceSubtask) pendingTasks.stream()
                .filter(t -> t instanceof ResourceUnitEntityServiceSubtask)
                .filter(t -> ((ResourceUnitEntityServiceSubtask) t).getEntity() == agent).findFirst().orElse(
                        null);
    }

    /**
     * Inserts the task by priority and lets every task that ends up behind it react to being
     * postponed.
     */
    @Override
    @MireMexInternalAPI
    public void addToIndividualQueue(ResourceUnitTask task) {
        if (pendingTasks == null) {
            pendingTasks = new LinkedList<>();
        }
        if (!pendingTasks.isEmpty()) {
            boolean over;
            // The scan starts at the tail and walks toward the head, stopping at the first task
            // for which comparePriority(existing, task) is negative.
            ListIterator<ResourceUnitTask> iter = pendingTasks.listIterator(pendingTasks.size());
            do {
                over = Utils.comparePriority(iter.previous(), task) < 0;
            }
            while (!over && iter.hasPrevious());
            // When such a task is found, next() steps back over it so the new task goes right
            // after it. For example, in [A, B, C], if the test fails for C but holds for B, the
            // result is [A, B, task, C].
            if (over) {
                iter.next();
            }
            // If no queued task passes the test, the iterator is at the head and the task becomes
            // first, so every earlier entry counts as postponed.
            iter.add(task);
            // onPendingTaskPostponed advances the iterator by one each call, so this visits each
            // task after the insertion point exactly once and ends at the tail.
            while (iter.hasNext()) {
                onPendingTaskPostponed(iter);
            }
        }
        else {
            pendingTasks.add(task);
        }
    }

    /**
     * Meant to run only while no task is current. It moves the head of the queue into the current
     * slot with no preemption policy and returns whether a task was started.
     */
    boolean pollPendingTask() {
        if (currentTaskRef != null) {
            error("Internal error: polling internal queue %s while there is currentTask %s", pendingTasks, currentTaskRef);
        }
        ResourceUnitTask nextTask = pendingTasks != null ? pendingTasks.poll() : null;
        if (nextTask != null) {
            this.changeCurrentTask(nextTask, null);
        }
        return nextTask != null;
    }

    @MireMexInternalAPI
    public boolean removePendingTask(ResourceUnitTask task) {
        // Returns false when the queue was never created.
        return pendingTasks != null ? pendingTasks.remove(task) : false;
    }

    @Override
    @MireMexInternalAPI
    public boolean cannotBePreempted() {
        return preemptionLocked;
    }

    @Override
    @MireMexInternalAPI
    public void setCannotBePreempted(boolean preempted) {
        this.preemptionLocked = preempted;
    }

    @MireMexInternalAPI
    public ResourceUnitTask changeCurrentTask(ResourceUnitTask task, TaskPreemptionPolicy primPolicy) {
        // The task being replaced is whatever is current now, which may be null when idle.
        return changeCurrentTask(task, currentTaskRef, primPolicy);
    }

    /**
     * An idle unit accepts any candidate; otherwise the current task decides.
     */
    boolean isPreemptableBy(ResourceUnitTask candidate) {
        ResourceUnitTask current = currentTask();
        if (current == null) {
            return true;
        }
        return current.mayBePreemptedBy(candidate);
    }

    @Override
    @MireMexInternalAPI
    public boolean canSwitchToTask(ResourceUnitTask candidate) {
        // Unlike isPreemptableBy, this calls the current task directly, so a current task is
        // required.
        return currentTaskInternal().mayBePreemptedBy(candidate);
    }


    @Override
    public Agent getServicedEntity() {
        ResourceUnitTask currentTask = currentTask();
        if (!(currentTask instanceof ResourceUnitEntityServiceSubtask)) {
            return null;
        }
        ResourceUnitEntityServiceSubtask entityTask = (ResourceUnitEntityServiceSubtask) currentTask;
        return entityTask.getEntity();
    }


    protected abstract ResourceUnitTask changeCurrentTask(ResourceUnitTask nextTask, ResourceUnitTask currentTask,
        TaskPreemptionPolicy primPolicy);


    @Override
    public abstract boolean isReserved();

    abstract boolean canAcquire(ResourceRequest request);

    abstract ResourceRequest acquire(ResourceRequest req);

    abstract boolean canAccept(ResourceRequest req);

    abstract boolean canSatisfy(ResourceRequest request);

    abstract void attachAgent(Agent attached);

    Agent currentAgent() {
        return Utils.getTaskEntity(currentTask());
    }

    @Override
    public void setAttached(Agent attached) {
        // Binds the agent to whatever task is current at the moment of the call.
        setAttached(attached, currentTaskInternal());
    }

    @Override
    public abstract void setAttached(Agent attached, ResourceUnitTask task);

    abstract Agent getAttachedAgent();

    boolean isServicing(Agent s) {
        ResourceUnitTask currentTask = currentTask();
        // True only when the current entity service subtask belongs to a service task whose seize
        // field is this exact object.
        if ((currentTask instanceof ResourceUnitEntityServiceSubtask)
                && ((ResourceUnitEntityServiceSubtask) currentTask).serviceTask.seize == s) {
            return true;
        }
        return false;
    }

    /**
     * Returns a task that resource unit now is busy with, or {@code null}.
     */
    @Override
    @MireMexInternalAPI
    public final ResourceUnitTask currentTaskInternal() {
        return currentTaskRef;
    }

    /**
     * A raw assignment that touches neither the start time, the statistics nor the queue.
     */
    @MireMexInternalAPI
    public final void setCurrentTaskInternal(ResourceUnitTask task) {
        currentTaskRef = task;
    }

    protected final double getCurrentTaskStartTime() {
        return currentTaskStart;
    }

    protected final void setCurrentTaskStartTime(double time) {
        currentTaskStart = time;
    }


    abstract boolean canBeScheduled(ResourceUnitTask task);

    abstract boolean anyTaskMatches(Predicate<ResourceUnitTask> p);


    @Override
    public abstract ResourceUnitTask findTask(Predicate<ResourceUnitTask> p);

    @Override
    public void becameBusyCallback() {
        // Iterating a copy lets each listener be removed from the live set during the loop without
        // a concurrent-modification failure. Listeners added by a callback wait for the next busy
        // event.
        new ArrayList<>(busyListeners).forEach(listener -> {
            listener.onBecameBusy();
            busyListeners.remove(listener);
        });
    }

    /**
     * Stores task handler keyed by its descriptor.
     *
     * @param handler task handler to register.
     */
    void registerTaskHandler(ResourceUnitTaskHandler handler) {
        if (registeredTaskHandlers == null) {
            registeredTaskHandlers = new LinkedHashMap<>();
        }
        registeredTaskHandlers.put(handler.getDescriptor(), handler);
    }

    /**
     * Removes task handler from internal storage of task handlers.
     *
     * @param handler task handler to unregister.
     */
    void unregisterTaskHandler(ResourceUnitTaskHandler handler) {
        // With no map created yet there is nothing to remove.
        if (registeredTaskHandlers == null) {
            return;
        }
        registeredTaskHandlers.remove(handler.getDescriptor());
    }

    /**
     * Retrieves registered task handler with given key descriptor.
     *
     * @param descriptor downtime descriptor to search.
     * @return task handler found or {@code null} if none was found by given key.
     */
    ResourceUnitTaskHandler getTaskHandler(DowntimeDescriptor descriptor) {
        if (registeredTaskHandlers != null) {
            return registeredTaskHandlers.get(descriptor);
        }
        return null;
    }

    @Override
    public StatisticManager.UsageState getUsageState() {
        return statManager.currentUsageState();
    }

    @Override
    public double totalDowntime() {
        // Sums the accumulated time of the failure, maintenance, break and custom downtime states,
        // all in model units.
        return totalRepairTime() + totalMaintenanceTime() + totalBreaksTime() + totalCustomTasksTime(); // all downtime
    }

    @Override
    public double totalRepairTime() {
        return statManager.getTotalStateTimeInModelUnits(ResourceState.DT_FAIL);
    }

    @Override
    public double totalMaintenanceTime() {
        return statManager.getTotalStateTimeInModelUnits(ResourceState.DT_MAINTENANCE);
    }

    @Override
    public double totalBreaksTime() {
        return statManager.getTotalStateTimeInModelUnits(ResourceState.DT_BREAK);
    }

    @Override
    public double totalCustomTasksTime() {
        return statManager.getTotalStateTimeInModelUnits(ResourceState.DT_CUSTOM);
    }

    @Override
    public double totalDowntime(TimeUnits units) {
        // These overloads compute the model-unit value first and then let the agent convert it to
        // the requested units.
        return getAgent().toTimeUnits(totalDowntime(), units);
    }

    @Override
    public double totalRepairTime(TimeUnits units) {
        return getAgent().toTimeUnits(totalRepairTime(), units);
    }

    @Override
    public double totalMaintenanceTime(TimeUnits units) {
        return getAgent().toTimeUnits(totalMaintenanceTime(), units);
    }

    @Override
    public double totalBreaksTime(TimeUnits units) {
        return getAgent().toTimeUnits(totalBreaksTime(), units);
    }

    @Override
    public double totalCustomTasksTime(TimeUnits units) {
        return getAgent().toTimeUnits(totalCustomTasksTime(), units);
    }

    @Override
    public double time() {
        return getAgent().time();
    }

    @Override
    public void addBusyListener(ResourceUnitTaskHandler.BusyStateListener listener) {
        busyListeners.add(listener);
    }

    /**
     * Without a downtime argument the averages come straight from the statistics manager, with no
     * check on downtime type.
     */
    @Override
    public double mttr() {
        return statManager.getMTTRInModelUnits();
    }

    @Override
    public double mtbf() {
        return statManager.getMTBFInModelUnits();
    }

    @Override
    public double mtbf(TimeUnits units) {
        return getAgent().toTimeUnits(statManager.getMTBFInModelUnits(), units);
    }

    @Override
    public double mttr(TimeUnits units) {
        return getAgent().toTimeUnits(statManager.getMTTRInModelUnits(), units);
    }

    @Override
    public double mttr(Downtime downtime) {
        // Per-downtime averages are only defined for failure downtimes, so other kinds are
        // rejected before the statistics are read.
        checkFailureDowntime(downtime);
        return statManager.getMTTRInModelUnits(downtime);
    }

    @Override
    public double mttr(Downtime downtime, TimeUnits units) {
        checkFailureDowntime(downtime);
        return getAgent().toTimeUnits(statManager.getMTTRInModelUnits(downtime), units);
    }

    @Override
    public double mtbf(Downtime downtime) {
        checkFailureDowntime(downtime);
        return statManager.getMTBFInModelUnits(downtime);
    }

    @Override
    public double mtbf(Downtime downtime, TimeUnits units) {
        checkFailureDowntime(downtime);
        return getAgent().toTimeUnits(statManager.getMTBFInModelUnits(downtime), units);
    }

    private void checkFailureDowntime(Downtime downtime) {
        if (downtime.activityType != Downtime.ActivityType.ACTIVITY_FAILURE) {
            // The value returned by error is thrown, and its message names the downtime and the
            // agent.
            throw error(Messages.get(Messages.INVALID_FAILURE_DOWNTIME, downtime.getFullName(), getAgent().getName()));
        }
    }

    @Override
    public double timeInState(ResourceUsageState state) {
        // Reads the resetable usage time, not the lifetime total, after mapping the requested
        // state to a usage state.
        return statManager.getResetableUsageTimeInModelUnits(StatisticManager.UsageState.fromDowntime(state));
    }

    double totalBusyTimeForTrigger() {
        // Gives the busy time the statistics manager counts toward handler triggers.
        return statManager.getTotalBusyTimeForTriggerInModelUnits();
    }

    @Override
    public double timeInState(ResourceUsageState state, TimeUnits units) {
        return getAgent().toTimeUnits(timeInState(state), units);
    }

    @Override
    public double getUtilization() {
        return statManager.utilization();
    }

    @Override
    public void resetStats() {
        statManager.reset();
    }

    /**
     * With no handlers registered, the method returns and leaves the three pairs untouched.
     */
    void recomputeMinTimes() {
        if (registeredTaskHandlers == null || registeredTaskHandlers.isEmpty()) {
            return;
        }
        // The pairs are reset before scanning so a handler that was unregistered no longer counts.
        minTaskTime = new Pair<>(null, Double.POSITIVE_INFINITY);
        minBusyTime = new Pair<>(null, Double.POSITIVE_INFINITY);
        minCount = new Pair<>(null, Integer.MAX_VALUE);
        for (ResourceUnitTaskHandler taskHandler : registeredTaskHandlers.values()) {
            // A handler's effective time limit is the smaller of its task limit and its schedule
            // limit. For example, a task limit of 10 and a schedule limit of 5 give 5.
            double minTime = Math.min(taskHandler.getTaskTimeLimit(), taskHandler.getScheduleTimeLimit());
            double minBusy = taskHandler.getBusyTimeLimit();
            int minC = taskHandler.getCountLimit();
            // The strict less-than keeps the first handler in registration order on ties. For
            // example, two handlers with busy limit 8 leave the first one's descriptor in
            // minBusyTime.
            if (minTime < minTaskTime.second) {
                minTaskTime = new Pair<>(taskHandler.getDescriptor(), minTime);
            }
            if (minBusy < minBusyTime.second) {
                minBusyTime = new Pair<>(taskHandler.getDescriptor(), minBusy);
            }
            if (minC < minCount.second) {
                minCount = new Pair<>(taskHandler.getDescriptor(), minC);
            }
        }
    }

    private void initStatistics() {
        currentTaskStart = getAgent().time();
        // The manager is created with IDLE as its only initial state, matching a unit with no
        // current task.
        statManager = new StatisticManager<>(this, 0.0, new ResourceState[]{ResourceState.IDLE});
    }

    @Override
    public void onDestroy() {
        if (registeredTaskHandlers != null) {
            // Each handler's triggers are reset before the map is dropped, so none remains tied to
            // the destroyed unit.
            registeredTaskHandlers.values().forEach(taskHandler -> taskHandler.resetTriggers(false));
            registeredTaskHandlers = null;
        }
        super.onDestroy();
    }

    void discardTask(ResourceUnitTask task) {
        // Delegates to removeTask.
        removeTask(task);
    }

    /**
     * Takes the next pending task from the iterator and terminates and removes it if its preemption policy
     * terminates serving.
     */
    protected void onPendingTaskPostponed(Iterator<ResourceUnitTask> taskIter) {
        // The caller must ensure another task exists. A task whose policy is terminate-serving is
        // ended, detached from the unit and removed through the iterator. Tasks with other
        // policies stay queued in their place.
        ResourceUnitTask task = taskIter.next();
        if (task.preemptionPolicy() == TaskPreemptionPolicy.PP_TERMINATE_SERVING) {
            task.onTerminate();
            task.setUnit(null);
            taskIter.remove();
        }
    }

    @Override
    @MireMexInternalAPI
    public final ResourceUnitTask currentTask() {
        return currentTaskInternal();
    }

    @Override
    public final ResourceTaskType currentTaskType() {
        final ResourceUnitTask task = currentTask();
        // Null when the unit is idle.
        return task != null ? task.taskType() : null;
    }

    @Override
    @MireMexInternalAPI
    public final double currentTaskStartTime() {
        return currentTaskStart;
    }

    @Override
    public void setHomeLocation(INode loc) {
        // A home on a different node is unregistered from the pool's location list and dropped.
        // Passing the same node changes nothing, and passing null just clears the home.
        if (homePosition != null && homePosition.node != loc) {
            resourcePool.getHomeLocationContext().locations.remove(homePosition);
            homePosition = null;
        }
        // A new home is created only for a non-null node and is registered in the pool's context
        // together with the agent.
        if (homePosition == null && loc != null) {
            homePosition = resourcePool.getHomeLocationContext().locations.add(loc, getAgent());
        }
    }

    void attachHomeLocation(HomeLocation location) {
        // Reports an error if a home is already attached.
        if (homePosition != null) {
            error("homeLocation != null");
        }
        // Because of the else-if, turning off automatic horizontal rotation clears only the
        // horizontal angle; the vertical angle is cleared only when horizontal rotation is
        // automatic and vertical is not.
        if (!isAutomaticHorizontalRotation()) {
            location.rotation = Double.NaN;
        } else if (!isAutomaticVerticalRotation()) {
            location.verticalRotation = Double.NaN;
        }
        homePosition = location;
        // The unit's network node is set to the home's node at the same moment the home is
        // attached.
        setNetworkNode(location.node, location);
    }

    @Override
    public INode getHomeLocation() {
        return homePosition != null ? homePosition.node : null;
    }

    @Override
    public void setHomePosition(double x, double y) {
        // A two-coordinate home is placed at z = 0.
        setHomePosition(x, y, 0);
    }

    @Override
    public void setHomePosition(double x, double y, double z) {
        // A home tied to a node is removed from the pool's location list, but the same object is
        // kept and its coordinates are overwritten.
        if (homePosition != null && homePosition.node != null) {
            resourcePool.getHomeLocationContext().locations.remove(homePosition);
        }
        if (homePosition == null)
            homePosition = new HomeLocation();
        homePosition.setLocation(x, y, z);
    }

    @Override
    public double getHomeX() {
        // Each coordinate getter returns 0 when no home is set.
        return homePosition != null ? homePosition.x : 0;
    }

    @Override
    public double getHomeY() {
        return homePosition != null ? homePosition.y : 0;
    }

    @Override
    public double getHomeZ() {
        return homePosition != null ? homePosition.z : 0;
    }

    @Override
    public double getHomeRotation() {
        return homePosition != null ? homePosition.rotation : 0;
    }
}
