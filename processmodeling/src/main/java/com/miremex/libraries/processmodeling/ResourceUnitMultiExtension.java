/*
 * Lets a resource unit agent serve several tasks at once, up to `capacity`. It tracks one current
 * task, a list of active tasks whose entities are ready, a list of waiting tasks that still hold
 * the unit, and the pool requests it has reserved. The pool calls `canAcquire` and then `acquire`
 * to reserve the unit, and `canSatisfy` to consume a reservation. `addTask` either switches to the
 * new task or queues it, and `onTaskReady` and `onTaskFinished` move tasks between the active and
 * waiting lists. `removeTask` drops a task and then either picks the next current task or offers
 * the free unit back to the pool. While `priorityTask` is set, it stays the current task instead
 * of moving between the lists.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.UtilitiesStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Allows a ResourceUnit agent to process multiple tasks concurrently.
 */
@MireMexInternalAPI
public class ResourceUnitMultiExtension extends AbstractResourceUnitExtension implements Serializable{

    /**
     * Computed once for the class and only read by `supportsInteface_xjal`.
     */
    private static final Set<Class<?>> supportedInterfaces = getSupportedInterfaces_xjal(ResourceUnitMultiExtension.class);

    @MireMexCustomSerialization
    private transient Set<ResourceRequest> reservedRequests = new LinkedHashSet<>();
    /**
     * Tasks whose entity is ready; `selectNextTask` picks the next current task from here, and
     * their count is part of `currentSizeInternal`.
     */
    private List<ResourceUnitTask> activeTasks = new ArrayList<>();
    /**
     * Tasks that keep the unit busy (see `isWaiting`) but are not counted by `currentSizeInternal`
     * against capacity.
     */
    private List<ResourceUnitTask> waitingTasks = new ArrayList<>();
    @MireMexCustomSerialization
    private transient ResourceUnitTask priorityTask = null;
    private int capacity = 1;
    /**
     * False makes `isBusy` true, makes `acquire` throw, and makes `canAcquire` rely only on
     * displacing a reservation.
     */
    private boolean collecting = true;
    /**
     * When null, `selectNextTask` takes the first active task in insertion order.
     */
    private SerializableComparator<ResourceUnitTask> taskComparator;

    static void initStatistics() {
        // Registered under this class so the engine can build one extension per agent; `create`
        // simply delegates to `createExtension`.
        AgentExtensionFactory factory = new AgentExtensionFactory<ResourceUnitMultiExtension>() {
            public ResourceUnitMultiExtension createExtension(Agent agent) {
                return new ResourceUnitMultiExtension(agent);
            }

            public AgentExtension create(Agent agent) {
                return createExtension(agent);
            }
        };
        AgentExtensionFactory.register(ResourceUnitMultiExtension.class, factory);
    }

    @MireMexInternalAPI
    public boolean supportsInteface_xjal(Class<?> c) { return supportedInterfaces.contains(c); }

    ResourceUnitMultiExtension(Agent agent) {
        super(agent);
    }

    /**
     * The field is updated before the check. Example: 1 active task and 2 reservations give a size
     * of 3; lowering capacity to 1 gives delta 2, so the two lowest-priority reservations are
     * dropped and returned. With 2 active tasks and 1 reservation, delta 2 exceeds the single
     * reservation and the call throws.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;

        int delta = currentSizeInternal() - capacity;
        if (delta > reservedRequests.size())
            throw new RuntimeException("Internal error: cannot reduce capacity below active tasks size");

        if (delta > 0) {
            // Reservations with the lowest priority are returned first. sorted() collects every
            // element before forEach runs, so canSatisfy removing from reservedRequests inside
            // forEach does not disturb the traversal.
            reservedRequests.stream()
                    .sorted(Comparator.<ResourceRequest>comparingDouble(req -> req.priority()))
                    .limit(delta)
                    .forEach(req -> {
                        // `canSatisfy` removes the reservation and clears its reserved flag before
                        // the pool gets the request back.
                        canSatisfy(req);
                        resourcePool().returnRequest(req);
                    });
        }
    }

    @Override
    public int getCapacity() { return capacity; }

    public boolean isWaiting() {
        return !waitingTasks.isEmpty();
    }

    public List<Agent> getWaitingAgents() {
        // Each waiting task must be a `ResourceUnitEntityServiceSubtask`, otherwise the cast
        // throws `ClassCastException`.
        return waitingTasks.stream().map(task -> ((ResourceUnitEntityServiceSubtask) task).getEntity()).toList();
    }

    @Override
    public boolean isBusy() {
        // A unit with only waiting tasks, or one that has stopped collecting, still counts as
        // busy.
        return super.isBusy() || isWaiting() || !collecting;
    }

    public void setTaskComparator(SerializableComparator<ResourceUnitTask> comparator) {
        this.taskComparator = comparator;
    }

    private ResourceUnitTask selectNextTask() {
        // priority task should be currentTask unless it has been already interrupted, then should be one of active tasks.
        if (priorityTask != null && ( currentTaskInternal() == priorityTask || activeTasks.contains(priorityTask) ) ) {
            return priorityTask;
        }

        if (activeTasks.isEmpty())
            return null;

        if (taskComparator == null)
            return activeTasks.get(0);

        // The stream sort is stable, so active tasks that compare equal keep their list order and
        // the earliest one is chosen.
        return activeTasks.stream().sorted(taskComparator).findFirst().orElse(null);
    }

    public void onTaskReady(Agent agent) {

        // check current task first
        ResourceUnitTask currentTask = currentTaskInternal();
        // Entities are matched by identity. A ready current task is moved into the active list and
        // the current slot is emptied, unless it is the pinned priority task, which stays current.
        if (currentTask instanceof ResourceUnitEntityServiceSubtask && ((ResourceUnitEntityServiceSubtask) currentTask).getEntity() == agent) {
            if (currentTaskInternal() != priorityTask) {
                if (activeTasks.contains(currentTaskInternal())) {
                    throw new RuntimeException("Internal error: duplicated active task");
                }

                activeTasks.add(currentTaskInternal());
                setCurrentTaskInternal(null);
            }

            return;
        }

        // When the entity is not current, its first matching waiting task is moved to active; the
        // current task is left unchanged.
        ResourceUnitTask task = waitingTasks.stream().filter(t -> t instanceof ResourceUnitEntityServiceSubtask && ((ResourceUnitEntityServiceSubtask) t).getEntity() == agent).findFirst().orElse(null);
        if (task == null) {
            throw new RuntimeException("Internal error: resource task not found");
        }
        waitingTasks.remove(task);
        activeTasks.add(task);
    }

    public void onTaskFinished() {
        // A pinned priority task stays current. Otherwise the finished current task is parked as
        // waiting, and the next active task takes its place.
        if (currentTaskInternal() != priorityTask) {
            activeTasks.remove(currentTaskInternal());
            waitingTasks.add(currentTaskInternal());

            setCurrentTaskInternal(selectNextTask());
        }
    }

    public void prioritizeCurrentTask() {
        // Only one task can be pinned at a time; it must be cleared by `removePriorityTask` or
        // `removeTask` before another is pinned.
        if (priorityTask != null) throw new RuntimeException("Internal error: cannot change priority task");
        priorityTask = currentTaskInternal();
    }

    public void removePriorityTask() { priorityTask = null; }
    public boolean hasPriorityTask() { return priorityTask != null; }

    @Override
    public Agent getServicedEntity() {
        // When the base class reports no entity, the entity of a pinned service subtask is
        // reported instead.
        Agent served = super.getServicedEntity();
        if (served == null) {
            ResourceUnitTask task = priorityTask;
            if (task instanceof ResourceUnitEntityServiceSubtask) {
                served = ((ResourceUnitEntityServiceSubtask) task).getEntity();
            }
        }
        return served;
    }

    @Override
    public List<Agent> getReservedAgents() {
        return reservedRequests.stream().map(req -> req.agent).toList();
    }

    public boolean isCollecting() {
        return collecting;
    }

    public void onTaskFinished(Agent agent) {
        // check current task first
        ResourceUnitTask currentTask = currentTaskInternal();
        // A finished current task goes through `onTaskFinished()`, which also picks the next
        // current task. A finished active task only moves to waiting.
        if (currentTask instanceof ResourceUnitEntityServiceSubtask && ((ResourceUnitEntityServiceSubtask) currentTask).getEntity() == agent) {
            onTaskFinished();
            return;
        }

        ResourceUnitTask activeTask = activeTasks.stream().filter(t -> t instanceof ResourceUnitEntityServiceSubtask && ((ResourceUnitEntityServiceSubtask) t).getEntity() == agent).findFirst().orElse(null);
        if (activeTask == null) {
            throw new RuntimeException("Internal error: resource task not found");
        }
        activeTasks.remove(activeTask);
        waitingTasks.add(activeTask);
    }

    public void switchAction(boolean collecting) {
        this.collecting = collecting;
        // Turning collecting on offers the unit to pool requests immediately. Turning it off drops
        // every reservation and fills the current slot from the active tasks.
        if (collecting) {
            resourcePool().offerUnitToRequests(getAgent());
        }
        else {
            releaseReservedRequests();
            setCurrentTaskInternal(selectNextTask());
        }
    }

    private void releaseReservedRequests() {
        reservedRequests.forEach(req -> req.setReserved(false));
        // The copy lets the set be emptied first, so `reservedRequests` is already empty during
        // every `returnRequest` call.
        Set<ResourceRequest> copy = new LinkedHashSet<>(reservedRequests);
        reservedRequests.clear();
        copy.forEach(req -> resourcePool().returnRequest(req));
    }

    @Override
    public void addTask(ResourceUnitTask task) {

        // With a current task, the new task replaces it only when `canSwitchToTask` allows it and
        // the current task may be preempted; otherwise it goes to the unit's own queue.
        if (currentTaskInternal() != null) {
            if (canSwitchToTask(task) && !cannotBePreempted()) {
                collecting = true;
                changeCurrentTask(task, currentTaskInternal().preemptionPolicy());
            }
            else {
                addToIndividualQueue(task);
            }
        }
        else if (isWaiting() || activeTasks.size() > 0 && !(task instanceof ResourceUnitEntityServiceSubtask) ) {
            // This branch runs when there is no current task but the unit holds waiting tasks, or
            // holds active tasks and the new task is not a service subtask. The new task takes
            // over only if every held task may be preempted by it: the unit is offered
            // asynchronously, removed from its flowchart block, all held tasks are preempted and
            // reservations are released.
            boolean monopoly = allMayBePreemptedBy(task);

            if (monopoly) {
                resourcePool().offerUnitToRequestsAsync.schedule(getAgent());
                collecting = true;
                FlowchartBlock b = currentBlock();
                if (b != null) b.remove_xjal(getAgent());
                preemptAllTasksFor(task);
                changeCurrentTask(task, null);
            }
            else
                addToIndividualQueue(task);
        }
        else {
            // new parallel task when not busy
            boolean isWaiting = false;
            // Here there is no current task, no waiting task, and either no active task or a
            // service-subtask arrival. The new task queues behind the pending task when
            // `comparePriority` is non-negative, except that a non-custom task never queues behind
            // a custom one, and two wrap-up tasks of equal priority do not queue.
            ResourceUnitTask curWaitForBlock = pendingTask();
            if (curWaitForBlock != null && Utils.comparePriority(task, curWaitForBlock) >= 0 &&
                    // preempt custom task by any other
                    !(curWaitForBlock instanceof ResourceUnitCustomTask && !(task instanceof ResourceUnitCustomTask)) &&
                    !(curWaitForBlock instanceof ResourceUnitWrapUpTask && task instanceof ResourceUnitWrapUpTask && Utils.comparePriority(task, curWaitForBlock) == 0)
            ) {
                isWaiting = true;
            }
            if (isWaiting) {
                addToIndividualQueue(task);
            }
            else {
                // a custom task also offers the unit to requests asynchronously
                if (task instanceof ResourceUnitCustomTask) resourcePool().offerUnitToRequestsAsync.schedule(getAgent());

                if (pendingTasks != null) {
                    // The loop body never calls `next` itself, so the loop ends only as
                    // `onPendingTaskPostponed` advances or exhausts the iterator.
                    Iterator<ResourceUnitTask> iter = pendingTasks.iterator();
                    while (iter.hasNext()) onPendingTaskPostponed(iter);
                }

                changeCurrentTask(task, null);
            }
        }
    }

    // try to switch to internal tasks
    @Override
    boolean pollPendingTask() {
        if (currentTaskInternal() != null) {
            // The error is reported with the queue and the current task, and polling then
            // proceeds.
            error("Internal error: polling internal queue %s while there is currentTask %s", pendingTasks, currentTaskInternal() );
        }
        ResourceUnitTask pending = pendingTasks != null ? pendingTasks.poll() : null;
        if (pending != null) {
            // Service subtasks become current directly. Other task kinds go through `addTask`, so
            // its preemption and queueing rules apply to them, and they may be queued again.
            if (pending instanceof ResourceUnitEntityServiceSubtask) {
                changeCurrentTask(pending, null);
            }
            else {
                addTask(pending);
            }
        }

        return pending != null;
    }

    private void preemptAllTasksFor(ResourceUnitTask preemption) {
        // Waiting tasks and then active tasks are copied before both lists are cleared, so
        // `applyPreemption`, which may queue a task again, works on a stable list.
        List<ResourceUnitTask> tasks = new ArrayList(waitingTasks);
        tasks.addAll(activeTasks);
        activeTasks.clear();
        waitingTasks.clear();
        tasks.forEach(task -> applyPreemption(task, preemption, task.preemptionPolicy()));
        releaseReservedRequests();
    }

    @Override
    public boolean canSwitchToTask(ResourceUnitTask task) {
        // Beyond the base checks, a custom task needs every active and waiting task to be
        // preemptible by it; with no held tasks this is true.
        if (task instanceof ResourceUnitCustomTask) {
            // a custom task requires that all held tasks may be preempted by it
            return super.canSwitchToTask(task) && allMayBePreemptedBy(task);
        }
        else
            return super.canSwitchToTask(task);
    }

    private boolean allMayBePreemptedBy(ResourceUnitTask task) {
        return activeTasks.stream().allMatch(t -> t.mayBePreemptedBy(task)) &&
                waitingTasks.stream().allMatch(t -> t.mayBePreemptedBy(task));
    }

    @Override
    protected ResourceUnitTask changeCurrentTask(ResourceUnitTask task, ResourceUnitTask preemptionCase, TaskPreemptionPolicy policy) {
        // Switching to the same task is a no-op, and no pool or handler notifications are sent.
        if (task == preemptionCase) return preemptionCase;

        resourcePool().onBeforeTaskChange(this, preemptionCase, task, policy);

        if (isAttached()) setAttached(false);

        setCurrentTaskInternal(task);
        setCurrentTaskStartTime(getAgent().time());
        // The state change is recorded before the null check, so clearing the current task is
        // recorded as well.
        statManager.registerStateEnter(ResourceState.fromTask(task), currentTaskInternal());
        if (task != null) {
            if (preemptionCase != null) {

                if (task instanceof ResourceUnitCustomTask) {
                    // make sure it is re-scheduled eventually (after current task)
                    boolean needSchedule = !activeTasks.contains(preemptionCase);
                    preemptAllTasksFor(task);
                    if (needSchedule) {
                        applyPreemption(preemptionCase, task, preemptionCase.preemptionPolicy());
                    }
                } else {
                    // For non-custom tasks, only the previous current task is preempted, using the
                    // caller's policy.
                    applyPreemption(preemptionCase, task, policy);
                }

                FlowchartBlock b = currentBlock();
                if (b!=null) b.remove_xjal(getAgent());
            }

            task.setUnit(getAgent());

            // Custom tasks start through `startCustom`, and all other tasks through `onStart`.
            if (task instanceof ResourceUnitCustomTask) ((ResourceUnitCustomTask)task).startCustom();
            else task.onStart();
        }

        // When a preemption ran above, `applyPreemption` has already sent `onTaskChanged` to the
        // pool.
        if (task == null || preemptionCase == null)
            resourcePool().onTaskChanged(this, preemptionCase, task, policy);

        if (registeredTaskHandlers != null && !registeredTaskHandlers.isEmpty()) {
            // Handlers are copied so that handlers added or removed during the callbacks do not
            // disturb the iteration.
            new ArrayList<ResourceUnitTaskHandler>(registeredTaskHandlers.values()).stream().forEach(
                    h -> h.onTaskChange(getAgent(), preemptionCase, task, policy));
        }

        return preemptionCase;
    }

    @MireMexInternalAPI
    public void cancelCurrentTask() {
        ResourceUnitTask prev = currentTaskInternal();
        if (prev == null) return;

        TaskPreemptionPolicy pp = TaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
        // With a null new task, `changeCurrentTask` skips its preemption block, so the previous
        // task is suspended explicitly on the next line.
        changeCurrentTask(null, prev, pp);
        applyPreemption(prev,null, pp);

        FlowchartBlock b = currentBlock();
        if (b!=null) b.remove_xjal(getAgent());

        if (prev instanceof ResourceUnitEntityServiceSubtask) {
            resourcePool().onServiceTaskCancelled((ResourceUnitEntityServiceSubtask)prev);
        }
    }

    private void applyPreemption(ResourceUnitTask preempted, ResourceUnitTask by, TaskPreemptionPolicy policy) {
        // Terminating policies end the task. Both seize-any and wait-for-original suspend the task
        // returned by `ensureTaskIsEntityService`, and wait-for-original also puts the original
        // task into the unit's own queue, creating the queue on first use.
        switch (policy) {
            case PP_TERMINATE_SERVING:
            case PP_CONTINUE_WITHOUT_RESOURCE:
                preempted.onTerminate();
                break;
            case PP_SEIZE_ANY_RESOURCE:
                ResourceUnitEntityServiceSubtask.ensureTaskIsEntityService(preempted, resourcePool()).onSuspend();
                break;
            case PP_WAIT_FOR_ORIGINAL_RESOURCE:
                ResourceUnitEntityServiceSubtask.ensureTaskIsEntityService(preempted, resourcePool()).onSuspend();
                if (pendingTasks == null) pendingTasks = new LinkedList<>();
                addToIndividualQueue(preempted);
                break;
            default:
                throw new RuntimeException("Internal error. Reason of preemption = " + policy);
        }

        if (preempted != null) preempted.setUnit(null);
        // Every preemption path ends here, unlinking the task from this unit and reporting the
        // change to the pool.
        resourcePool().onTaskChanged(this, preempted, by, policy);
    }

    @Override
    public void removeTask(ResourceUnitTask task) {
        // The pin is removed whichever branch below handles the task.
        if (priorityTask == task) priorityTask = null;

        if (task == currentTaskInternal()) {
            activeTasks.remove(task);
            waitingTasks.remove(task);
            // The task is removed from both lists before the current slot is cleared.
            changeCurrentTask(null, null);
        }
        else if (activeTasks.remove(task) ||
                 waitingTasks.remove(task)) {

            // release resource by entity for service task
            if (task instanceof ResourceUnitEntityServiceSubtask) {
                // For a service task, the pool is told that its entity no longer uses this unit.
                resourcePool().onRelease(this.getAgent(), ((ResourceUnitEntityServiceSubtask) task).getEntity());
            }

            if (!activeTasks.isEmpty()) {
                // Refilling the current slot comes before the queue check. The first queued task
                // that `canSwitchToTask` accepts is then re-added through `addTask`, which may
                // preempt the newly chosen task.
                setCurrentTaskInternal(selectNextTask());

                if (pendingTasks != null && !cannotBePreempted()) {
                    ResourceUnitTask managable = pendingTasks.stream().filter(t -> canSwitchToTask(t)).findFirst().orElse(null);
                    if (managable != null) {
                        pendingTasks.remove(managable);
                        addTask(managable);
                    }
                }
            }
            else if (waitingTasks.isEmpty() && currentTaskInternal() == null) {
                // got free
                collecting = true;
                // With no active, waiting or current task, the unit takes reservations again and
                // is offered to pending requests.
                resourcePool().offerUnitToRequests(getAgent());
            }

            // notify handlers after all changes
            if (registeredTaskHandlers != null && !registeredTaskHandlers.isEmpty()) {
                // The last argument is true only when the unit holds no active or waiting task
                // after the removal.
                new ArrayList<ResourceUnitTaskHandler>(registeredTaskHandlers.values()).stream().forEach(
                        h -> h.taskChanged(getAgent(), task, currentTaskInternal(), null, waitingTasks.isEmpty() && activeTasks.isEmpty()));
            }
        }
        else if (pendingTasks != null) {
            // A task found in none of the above may still sit in the unit's own queue.
            pendingTasks.remove(task);
        }
    }

    @Override
    public boolean isReserved() {
        return !reservedRequests.isEmpty();
    }

    @Override
    boolean canAccept(ResourceRequest request) {
        // Only requests that this unit has reserved are accepted.
        return reservedRequests.contains(request);
    }

    @Override
    public Agent getReservedBy() {
        // The agent of the oldest reservation still held, or null when there are none.
        return reservedRequests.isEmpty() ? null : reservedRequests.iterator().next().getAgent();
    }

    @Override
    boolean canAcquire(ResourceRequest req) {

        // The checks run in order: a held reservation wins, a request already taken elsewhere
        // loses, and a busy non-service current task must be preemptible by the request. Example:
        // with capacity 2, one active task and one reservation give a size of 2, so the result
        // depends on the request being preferred over the existing reservation.
        if (reservedRequests.contains(req)) return true;

        // someone else has already found us
        if (req.isTaken()) return false;

        if (currentTaskInternal() != null && !(currentTaskInternal() instanceof ResourceUnitEntityServiceSubtask) &&
                !currentTaskInternal().mayBePreemptedBy(req)) return false;

        return ( collecting
                && currentSizeInternal() < capacity)
                || reservedRequests.stream().anyMatch(reserved -> resourcePool().isPreferredOver(req, reserved))
                ;
    }

    @Override
    protected int currentSizeInternal() {
        // Example: 2 active tasks, 1 reservation and a service subtask as current give 4. Waiting
        // tasks and non-service current tasks do not count.
        return activeTasks.size() + reservedRequests.size() + ( currentTaskInternal() instanceof ResourceUnitEntityServiceSubtask ? 1 : 0 /*service task is currently being initiated*/);
    }

    @Override
    ResourceRequest acquire(ResourceRequest req) {
        // Returns the reservation displaced by this request, or null if nothing was displaced.
        // Callers are expected to check `canAcquire` first.
        if (!collecting)
            throw new RuntimeException("Internal error: trying to reserve resource which is not collecting requests");

        if (reservedRequests.contains(req))
            return null; // has already been acquired

        // A current task that this request can preempt means no reservation is made here.
        if (currentTaskInternal() != null && currentTaskInternal().mayBePreemptedBy(req))
            return null;

        if ( currentSizeInternal() < capacity ) {
            reservedRequests.add(req);
            req.setReserved(true);
            return null;
        }
        else {
            // Among the reservations the new request is preferred over, the one with the lowest
            // priority is displaced. Example: with priorities 5 and 2, the priority-2 request is
            // swapped out and returned to the caller.
            ResourceRequest lowPriority = reservedRequests.stream()
                    .filter(r -> resourcePool().isPreferredOver(req, r))
                    .sorted(Comparator.comparingDouble(r -> r.priority))
                    .findFirst().orElse(null);

            if (lowPriority == null)
                throw new RuntimeException("Internal error: resource capacity exceeded on reserve");

            reservedRequests.remove(lowPriority);
            reservedRequests.add(req);
            lowPriority.setReserved(false);
            req.setReserved(true);
            return lowPriority;
        }
    }

    @Override
    boolean canSatisfy(ResourceRequest req) {
        // Consumes the reservation: true only if this unit held it, in which case the request's
        // reserved flag is also cleared.
        boolean ok = reservedRequests.remove(req);
        if (ok) req.setReserved(false);
        return ok;
    }

    @Override
    void attachAgent(Agent agent) {
        // Each reserved request is told to release the agent; the set itself stays unchanged.
        for (ResourceRequest r : reservedRequests) {
            r.release(agent);
        }
    }

    @Override
    public ResourceUnitTask findTask(Predicate<ResourceUnitTask> matcher) {
        // Matches are searched in order: the current task, then active tasks, then waiting tasks,
        // then the unit's own queue.
        if (currentTaskInternal() != null && matcher.test(currentTaskInternal())) {
            return currentTaskInternal();
        }
        return (ResourceUnitTask) UtilitiesStream
                .streamOfElements(activeTasks, waitingTasks, pendingTasks != null ? pendingTasks : Collections.EMPTY_LIST)
                .filter(matcher).findFirst().orElse(null);
    }

    @Override
    boolean canBeScheduled(ResourceUnitTask t) {
        // Waiting tasks and the current task are not counted as schedulable.
        return activeTasks.contains(t) || pendingTasks != null && pendingTasks.contains(t);
    }

    @Override
    boolean anyTaskMatches(Predicate<ResourceUnitTask> matcher) {
        return findTask(matcher) != null;
    }

    /**
     * Attachment is not tracked: both setters ignore their arguments, and the getters report no
     * attachment.
     */
    @Override
    public void setAttached(Agent attachedAgent, ResourceUnitTask attachCause) {
    }

    @Override
    public void setAttached(boolean isAttached) {
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    Agent getAttachedAgent() {
        return null;
    }

    private static final long serialVersionUID = 1L;

    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }
}
