/*
 * Watches the downtime triggers of a resource unit: elapsed model time, busy time, completed
 * service cycles, or an on/off Boolean schedule. When one fires, it resets every trigger and
 * queues one custom task for the unit's downtime descriptor. Each trigger's next value sits in a
 * PendingValue that is computed on demand and used up by take, and the timed triggers are events
 * handed to the EventScheduler. The queued task carries an ActivationTask that calls
 * scheduleTriggers again, so arming, firing, resetting and re-arming form a loop, and taskPending
 * keeps a second task from being added before re-arming. End-of-shift tasks pause the busy-time
 * and schedule triggers through taskChanged.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.IMaintenanceable;
import com.miremex.engine.Schedule;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.IMaintenanceableMarkup;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Tracks the downtime triggers of a resource unit (total time, working time, cycles or schedule)
 * and adds a custom task for the downtime to the unit when one of them fires.
 */
@MireMexInternalAPI
public class ResourceUnitTaskHandler<T extends IMaintenanceable> implements TaskChangeListener, Serializable {

    protected final T unit;

    /**
     * An interface that should be implemented on both agent and markup sides in order to access coupled functionality.
     */
    public interface IMaintenanceableProxy extends Serializable {
        StatisticManager.UsageState getUsageState();
        void addBusyListener(BusyStateListener listener);
        /**
         * Maps the usage state one to one: BUSY to USAGE_BUSY, FREE to USAGE_IDLE and NONE to
         * USAGE_NOT_COUNTED.
         */
        default ResourceUsageState getResourceUsageState() {
            final StatisticManager.UsageState usageState = getUsageState();
            switch (usageState) {
                case BUSY:
                    return ResourceUsageState.USAGE_BUSY;
                case FREE:
                    return ResourceUsageState.USAGE_IDLE;
                case NONE:
                    return ResourceUsageState.USAGE_NOT_COUNTED;
            }
            // Reached only if UsageState has a constant that the switch does not cover.
            throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Taken from the agent's resource unit extension or from the markup's PML proxy. The
     * working-time event uses it to read the usage state and to wait for the unit to become busy.
     */
    private final IMaintenanceableProxy proxy;

    protected final DowntimeDescriptor<T> descriptor;

    private final String errorPrefix;

    //handles all scheduling
    private final EventScheduler executor;

    /**
     * Cleared at the start of scheduleTriggers. While it is set, scheduleDowntime adds no second
     * task, and taskChanged does not re-arm after an end of shift.
     */
    private boolean taskPending = false; //means that task has been generated and is waiting occurrence

    /**
     * For schedule downtimes the first three triggers are built empty, and otherwise the schedule
     * trigger is. A handler therefore runs either total time, working time and cycles, or only the
     * schedule.
     */
    private final PendingValue<Double> totalTimeTrigger;
    private final PendingValue<Double> workingTimeTrigger;
    private final PendingValue<Integer> cyclesTrigger;
    /**
     * Built empty, so it is never ready.
     */
    private final PendingValue<Double> placeholderTrigger;
    private final TypedPendingValue<Double, Boolean> scheduleTrigger;

    /**
     * Each event's time stays Double.NEGATIVE_INFINITY while it is unscheduled. The limit getters
     * and the guards in resetTriggers and cancelScheduledEvents test for that value.
     */
    private AbstractTimedEvent totalTimeEvent;
    private BusyStateTask workingTimeEvent;
    /**
     * Null means cycles are not being counted. Otherwise it drops by one for each completed
     * service subtask.
     */
    private Integer cyclesLeft;
    private AbstractTimedEvent scheduleEvent;

    /**
     * Time of the latest schedule firing. currentTime never returns less than this, and the
     * schedule trigger uses it to skip an on interval that has already fired.
     */
    double lastOccurrenceTime = Double.NEGATIVE_INFINITY;
    boolean enabled = true;

    //creates an empty schedule trigger that doesn't hold any schedule. used for non-schedule downtimes
    private static TypedPendingValue<Double, Boolean> createEmptyScheduleTrigger() {
        // A zero, non-repeating start makes PendingValue call computeDefault, which also returns
        // zero. Ready therefore ends false, and ensureReady never arms this trigger.
        return new TypedPendingValue(0.0, false) {
            private static final long serialVersionUID = 1L;

            Double defaultValue() {
                return 0.0;
            }

            Boolean defaultTypedValue() {
                return false;
            }

            @Override
            Object getTypedValue() {
                return defaultTypedValue();
            }

            @Override
            Number computeDefault() {
                return defaultValue();
            }
        };
    }

    private static PendingValue<Double> createEmptyTimeTrigger() {
        // Same zero-start mechanism as the empty schedule trigger, so this trigger is never ready.
        return new PendingValue(0.0) {
            private static final long serialVersionUID = 1L;

            Double defaultValue() {
                return 0.0;
            }

            @Override
            Number computeDefault() {
                return defaultValue();
            }
        };
    }

    private static PendingValue<Integer> createEmptyCyclesTrigger() {
        // Never ready, for the same reason as the empty time trigger.
        return new PendingValue(0) {
            private static final long serialVersionUID = 1L;

            Integer defaultValue() {
                return 0;
            }

            @Override
            Number computeDefault() {
                return defaultValue();
            }
        };
    }

    /**
     * The proxy is chosen by the unit's kind, then the triggers are built. Schedule errors, and
     * errors in regular trigger values when no custom first occurrence is set, are raised already
     * in this constructor, because those values are computed eagerly.
     */
    public ResourceUnitTaskHandler(T unit, DowntimeDescriptor<T> descriptor, EventScheduler executor, String errorPrefix) {
        this.unit = unit;
        if (unit instanceof Agent) {
            Agent unitAgent = (Agent) unit;
            proxy = unitAgent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        } else if (unit instanceof IMaintenanceableMarkup) {
            IMaintenanceableMarkup unitMarkup = (IMaintenanceableMarkup) unit;
            proxy = (IMaintenanceableProxy) unitMarkup.getPMLProxy();
        } else {
            throw new RuntimeException("internal error");
        }
        this.descriptor = descriptor;
        this.errorPrefix = errorPrefix;
        this.executor = executor;

        // Time and its unit come from the descriptor when it is a Downtime, otherwise from the
        // unit as an Agent. Every time() read in this class makes the same choice.
        TimeUnits timeUnit = Utils.getTimeUnit(descriptor instanceof Downtime ? (Downtime<T>) descriptor : (Agent) unit);

        final boolean switchedState = descriptor.triggerType() == DowntimeDescriptor.TriggerType.TRIGGER_SCHEDULE;
        // Without a custom first occurrence the start value is 0, which PendingValue replaces with
        // the regular interval. For example, a first occurrence of 5 and a regular interval of 10
        // make take return 5, then 10, then 10.
        final boolean hasCustomFirstOccurrence = descriptor.customFirstOccurrence(unit);

        totalTimeTrigger = switchedState ? createEmptyTimeTrigger() : new PendingValue(
                hasCustomFirstOccurrence ? descriptor.totalTimeToFirstOccurrence(unit, timeUnit) : 0.0
        ) {
            private static final long serialVersionUID = 1L;

            // Checked on every call, so the descriptor may return a different interval each cycle.
            // An infinite interval becomes 0, which turns the trigger off.
            Double computeValue() {
                return validateTime(descriptor.totalTimeToOccurrence(unit, timeUnit), "total time to occurrence");
            }

            @Override
            Number computeDefault() {
                return computeValue();
            }
        };
        workingTimeTrigger = switchedState ? createEmptyTimeTrigger() : new PendingValue(
                hasCustomFirstOccurrence ? descriptor.workingTimeToFirstOccurrence(unit, timeUnit) : 0.0) {
            private static final long serialVersionUID = 1L;

            Double computeValue() {
                return validateTime(descriptor.workingTimeToOccurrence(unit, timeUnit), "working time to occurrence");
            }

            @Override
            Number computeDefault() {
                return computeValue();
            }
        };
        cyclesTrigger = switchedState ? createEmptyCyclesTrigger() : new PendingValue(
                hasCustomFirstOccurrence ? descriptor.cyclesToFirstOccurrence(unit) : 0) {
            private static final long serialVersionUID = 1L;

            // validateCount turns Integer.MAX_VALUE into 0, which likewise turns the cycles
            // trigger off.
            Integer computeValue() {
                return validateCount(descriptor.cyclesToOccurrence(unit), "cycles time to occurrence");
            }

            @Override
            Number computeDefault() {
                return computeValue();
            }
        };
        placeholderTrigger = createEmptyTimeTrigger();
        if (switchedState) {
            final Schedule<Boolean> schedule = descriptor.schedule(unit);
            if (schedule == null) {
                throw createError("schedule is not specified");
            }
            final double time = (descriptor instanceof Downtime ? (Downtime<T>) descriptor : (Agent) unit).time();
            boolean curValue;
            try {
                // Unboxing to boolean fails with ClassCastException when the schedule holds
                // non-Boolean values, and that failure becomes a readable error here.
                curValue = schedule.getValue(time);
            } catch (ClassCastException ex) {
                throw createError("Only schedule of Boolean value type is supported");
            }
            double nextOnTime;
            // An on interval that begins exactly now fires now. Otherwise the next on time is
            // searched for starting from now.
            if (curValue && schedule.getTimeOfValue(time) == time)
                nextOnTime = time;
            else
                nextOnTime = nextOnTime(schedule, time);

            // Repeating, so the trigger stays ready after each take and is recomputed lazily from
            // the current time.
            scheduleTrigger = new TypedPendingValue(nextOnTime, true) {
                private static final long serialVersionUID = 1L;

                Double computeValue() {
                    double time = (descriptor instanceof Downtime ? (Downtime<T>) descriptor : (Agent) unit).time();
                    // An 'on' interval that has already fired is skipped; the search starts at its end.
                    if (schedule.getValue_xjal(time, false).orElse(true) && schedule.getTimeOfValue(time) <= lastOccurrenceTime) {
                        time = schedule.getTimeOfNextValue(time);
                        if (Double.isInfinite(time))
                            throw createError("schedule should contain items with 'on' value");
                    }
                    return nextOnTime(schedule, time);
                }

                // The current schedule value is passed to scheduleDowntime as the entering flag,
                // so onDowntimeTriggered is called only while the schedule is on.
                Boolean computeTypedValue() {
                    return schedule.getValue();
                }

                @Override
                Object getTypedValue() {
                    return computeTypedValue();
                }

                @Override
                Number computeDefault() {
                    return computeValue();
                }
            };
        } else {
            scheduleTrigger = createEmptyScheduleTrigger();
        }
    }

    protected DowntimeDescriptor<T> getDescriptor() {
        return descriptor;
    }

    /**
     * Walks the schedule's value changes starting at time and returns the first instant whose
     * value is on, treating an empty result as on. It gives up with an error after 1000 changes or
     * when the next change time is infinite. For example, with off until 8 and on from 8, a search
     * from 3 returns 8.
     */
    private double nextOnTime(Schedule<Boolean> schedule, double time) {
        int counter = 0;
        do {
            boolean v = schedule.getValue_xjal(time, false).orElse(true);
            if (v)
                return time;
            time = schedule.getTimeOfNextValue(time);
        } while (++counter < 1000 && !Double.isInfinite(time));
        throw createError("schedule should contain items with 'on' value");
    }

    /**
     * Model time left until the total-time trigger fires. It is positive infinity when the trigger
     * is off or its event is unscheduled. For example, an event at 120 with current time 100 gives
     * 20.
     */
    double getTaskTimeLimit(){
        if (!totalTimeTrigger.isReady())
            return Double.POSITIVE_INFINITY;
        return (totalTimeEvent == null || totalTimeEvent.time == Double.NEGATIVE_INFINITY) ? Double.POSITIVE_INFINITY : totalTimeEvent.time - currentTime();
    }

    double getBusyTimeLimit(){
        if (!workingTimeTrigger.isReady())
            return Double.POSITIVE_INFINITY;
        // Measured against the event's busy-time target rather than its time. For example, a
        // target of 50 with 30 busy units used gives 20.
        return (workingTimeEvent == null || workingTimeEvent.time == Double.NEGATIVE_INFINITY) ? Double.POSITIVE_INFINITY : workingTimeEvent.targetBusyTime - unitBusyTime();
    }

    int getCountLimit(){
        if (!cyclesTrigger.isReady())
            return Integer.MAX_VALUE;
        // Integer.MAX_VALUE stands for no cycle limit.
        return cyclesLeft != null ? cyclesLeft : Integer.MAX_VALUE;
    }

    double getScheduleTimeLimit(){
        if (!scheduleTrigger.isReady()) {
            return Double.POSITIVE_INFINITY;
        }
        // The schedule event holds an absolute time, so this is its distance from the current
        // time.
        return (scheduleEvent == null || scheduleEvent.time == Double.NEGATIVE_INFINITY) ? Double.POSITIVE_INFINITY : scheduleEvent.time - currentTime();
    }

    //hooks into the unit queue updates.
    @Override
    public void taskChanged(Agent agent, ResourceUnitTask oldTask, ResourceUnitTask newTask, TaskPreemptionPolicy policy, boolean serviceCompleted){
        // Leaving an end-of-shift task re-arms with initial false. That resumes the paused
        // working-time event and the schedule, but leaves the still-running total-time event
        // alone. Entering an end-of-shift task pauses those two.
        boolean prevEos = oldTask instanceof ResourceUnitEndOfShiftTask;
        boolean curEos = newTask instanceof ResourceUnitEndOfShiftTask;
        // Skipped while a task is pending, because that task's ActivationTask re-arms the triggers
        // itself.
        if (prevEos && !curEos && !taskPending){
            scheduleTriggers(false);
        }
        if (curEos && !prevEos){
            cancelScheduledEvents();
        }
        // Only a completed entity service subtask counts as a cycle.
        if (serviceCompleted && (oldTask instanceof ResourceUnitEntityServiceSubtask)){
            decrementCyclesCount();
        }
    }

    /**
     * With cyclesLeft at 3, the third call reaches 0, clears the counter and queues the task at
     * the current time. Calls made while nothing is counted do nothing.
     */
    public void decrementCyclesCount() {
        if (cyclesLeft != null) {
            cyclesLeft--;
            if (cyclesLeft == 0) {
                cyclesLeft = null;
                scheduleTask(currentTime(), new ActivationTask());
            }
        }
    }

    public void start() {
        // Initial pass, the only kind that also arms the total-time trigger.
        scheduleTriggers(true);
    }

    //schedules triggers
    private void scheduleTriggers(boolean initial){
        // Cleared first, because arming the triggers means the previous task has run, or that none
        // exists.
        taskPending = false;
        // Total time is armed only on initial passes. When time does not start after the task
        // ends, the event reschedules itself on every fire and needs no re-arming.
        if (initial && totalTimeTrigger.ensureReady()){
            if (totalTimeEvent == null){
                totalTimeEvent = new AbstractTimedEvent() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void fire() {
                        // scheduleTask resets all triggers, which unschedules this event, so it
                        // has to run before the event schedules itself again. In the reverse order
                        // the new occurrence would be removed.
                        scheduleTask(time, new ActivationTask(descriptor.timeStartsAfterTaskEnd()));
                        if (!descriptor.timeStartsAfterTaskEnd() && totalTimeTrigger.ensureReady()){
                            double nextOccurrence = totalTimeTrigger.take();
                            checkTime(nextOccurrence);
                            time = currentTime() + nextOccurrence;
                            executor.schedule(this);
                        }
                    }
                };
            }
            double nextOccurrence = totalTimeTrigger.take();
            checkTime(nextOccurrence);
            // For example, current time 100 and an interval of 30 schedule the event at 130.
            totalTimeEvent.time = currentTime() + nextOccurrence;
            executor.schedule(totalTimeEvent);
        }
        if (workingTimeTrigger.ensureReady()) {
            if (workingTimeEvent == null) {
                workingTimeEvent = new BusyStateTask(proxy) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void fire() {
                        // Each fire is a checkpoint that measures the remaining busy time again.
                        double remainingTime = targetBusyTime - unitBusyTime();
                        double curTime = currentTime();
                        double expectedOccurrenceTime = curTime + remainingTime;
                        if (expectedOccurrenceTime <= curTime) {
                            //target busy time already reached
                            scheduleTask(time, new ActivationTask());
                        } else if (proxy.getResourceUsageState() == ResourceUsageState.USAGE_BUSY) {
                            // While the unit is busy, the event checks again once the remaining
                            // busy time has passed in model time.
                            time = expectedOccurrenceTime;
                            executor.schedule(this);
                        } else {
                            // While the unit is idle, no timed check is scheduled, and
                            // onBecameBusy calls fire again.
                            waitingForBusy = true;
                            proxy.addBusyListener(this);
                        }
                    }
                };
            }
            // -1 marks that no resumed remainder exists yet.
            double newTargetBusyTime = -1L;
            // Resuming after an end of shift keeps the old target. For example, a target of 50
            // with 30 busy gives a remainder of 20. A negative remainder falls through to a fresh
            // interval.
            if (workingTimeEvent.paused){
                newTargetBusyTime = workingTimeEvent.targetBusyTime - unitBusyTime();
                workingTimeEvent.paused = false;
            }
            if (newTargetBusyTime < 0) {
                newTargetBusyTime = workingTimeTrigger.take();
                workingTimeEvent.targetBusyTime = unitBusyTime() + newTargetBusyTime;
            }
            workingTimeEvent.time = currentTime() + newTargetBusyTime;
            executor.schedule(workingTimeEvent);
        }
        // A count already in progress is kept, so resuming after an end of shift continues it. A
        // disabled trigger stops counting.
        if (cyclesTrigger.ensureReady()){
            if (cyclesLeft == null)
                cyclesLeft = cyclesTrigger.take();
        } else
            cyclesLeft = null;
        if (scheduleTrigger.ensureReady()) {
            if (scheduleEvent == null)
                scheduleEvent = new AbstractTimedEvent() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void fire() {
                        // Recorded before scheduleDowntime, so that the next schedule computation
                        // and currentTime skip this on interval.
                        lastOccurrenceTime = time;
                        scheduleDowntime(time, scheduleTrigger.getTypedValue(), new ActivationTask());
                    }
                };
            // Unlike the other triggers' intervals, this value is already an absolute time.
            scheduleEvent.time = scheduleTrigger.take();
            executor.schedule(scheduleEvent);
        }
    }

    /**
     * Only marks the working-time event as paused and keeps its target, so scheduleTriggers can
     * resume the remainder. The total-time event keeps running, and cycles keep being counted.
     */
    void cancelScheduledEvents() {
        if (workingTimeEvent != null && workingTimeEvent.time > Double.NEGATIVE_INFINITY) {
            executor.remove(workingTimeEvent);
            workingTimeEvent.paused = true;
            workingTimeEvent.waitingForBusy = false;
        }
        if (scheduleEvent != null && scheduleEvent.time > Double.NEGATIVE_INFINITY){
            executor.remove(scheduleEvent);
        }
    }

    /**
     * Unlike cancelScheduledEvents, this discards all progress: the working-time event loses its
     * pause state and the cycle count is dropped. The next scheduleTriggers therefore takes fresh
     * values.
     */
    public void resetTriggers(boolean removeTask){
        if (removeTask) {
            removeExistingPendingTask();
        }
        if (totalTimeEvent != null && totalTimeEvent.time > Double.NEGATIVE_INFINITY) {
            executor.remove(totalTimeEvent);
            // Negative infinity marks the event as unscheduled for getTaskTimeLimit and the
            // guards here.
            totalTimeEvent.time = Double.NEGATIVE_INFINITY;
        }
        if (workingTimeEvent != null && workingTimeEvent.time > Double.NEGATIVE_INFINITY) {
            executor.remove(workingTimeEvent);
            workingTimeEvent.time = Double.NEGATIVE_INFINITY;
            workingTimeEvent.paused = false;
            workingTimeEvent.waitingForBusy = false;
        }
        cyclesLeft = null;
        if (scheduleEvent != null && scheduleEvent.time > Double.NEGATIVE_INFINITY) {
            executor.remove(scheduleEvent);
            scheduleEvent.time = Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Removes the custom task of this descriptor from the task queue of the unit, if there is one.
     */
    protected void removeExistingPendingTask() {
        if (unit instanceof Agent) {
            AbstractResourceUnitExtension resourceUnitAgentExt =
                    ((Agent) unit).ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
            // Matches by descriptor identity, so only the task of this handler's descriptor is
            // found. The intersection cast makes the lambda serializable.
            final Predicate<ResourceUnitTask> selector = (Predicate<ResourceUnitTask> & Serializable)
                    task -> task instanceof ResourceUnitCustomTask
                            && ((ResourceUnitCustomTask) task).taskDescriptor() == descriptor;
            ResourceUnitTask pending = resourceUnitAgentExt.findTask(selector);
            if (pending != null) {
                resourceUnitAgentExt.removeTask(pending);
            }
        } else {
            throw new RuntimeException("Internal error in downtime logic. Unit of type agent expected, got " + unit.getClass().getSimpleName());
        }
    }

    private double currentTime(){
        // Never earlier than the latest schedule firing, so an interval counted from a firing
        // starts no earlier than that firing.
        return Math.max((descriptor instanceof Downtime ? (Downtime<T>) descriptor : (Agent) unit).time(), lastOccurrenceTime);
    }

    protected double unitBusyTime() {
        if (unit instanceof Agent) {
            AbstractResourceUnitExtension unitExt = ((Agent) unit).ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
            // The busy-time total that the working-time target is compared with.
            return unitExt.totalBusyTimeForTrigger();
        } else {
            throw new RuntimeException("Internal error in downtime logic. Unit of type agent expected, got " + unit.getClass().getSimpleName());
        }
    }

    protected void triggerTaskOccurrenceManually(boolean immediate) {
        // With immediate false, the task gets null in place of an ActivationTask.
        scheduleTask((descriptor instanceof Downtime ? (Downtime<T>) descriptor : (Agent) unit).time(), immediate ? new ActivationTask() : null);
    }

    /**
     * Schedules the downtime task, notifying the downtime that it was triggered.
     */
    void scheduleTask(double time, Runnable currentTask){
        // Always counts as entering, so a Downtime descriptor is notified.
        scheduleDowntime(time, true, currentTask);
    }

    void scheduleDowntime(double time, boolean entering, Runnable currentTask){
        // Triggers are reset even when a task is already pending, so a second firing leaves no
        // events scheduled. The pending task's ActivationTask re-arms them.
        resetTriggers(false);
        if (descriptor instanceof Downtime && entering)
            ((Downtime<T>) descriptor).onDowntimeTriggered(this.unit);
        if (taskPending) return;
        taskPending = true;
        addDowntimeTask(time, currentTask);
    }

    protected void addDowntimeTask(double time, Runnable currentTask){
        if (unit instanceof Agent) {
            AbstractResourceUnitExtension resourceUnitAgentExt = ((Agent) unit).ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
            // The task carries the descriptor, the unit, the time and the runnable to be run with
            // it.
            resourceUnitAgentExt.addTask(new ResourceUnitCustomTask(descriptor, (Agent) unit, time, currentTask));
        } else {
            throw new RuntimeException("Internal error in downtime logic. Unit of type agent expected, got " + unit.getClass().getSimpleName());
        }
    }

    private double validateTime(double value, String name){
        // must be non-negative; infinity is treated as 0
        if (!(value >= 0)) {
            throw createError(String.format("Invalid %s: %s", name, value));
        }
        return value < Double.POSITIVE_INFINITY ? value : 0.0;
    }

    private int validateCount(int value, String name){
        if (value < 0) {
            throw createError(String.format("Invalid %s: %s", name, value));
        }
        // Integer.MAX_VALUE becomes 0, which turns the cycles trigger off.
        return value < Integer.MAX_VALUE ? value : 0;
    }

    private void checkTime(double time) {
        // createError throws by itself, so this call raises an error for NaN or negative times.
        if (Double.isNaN(time) || time < 0)
            createError(String.format("Invalid time for task: %s", time));
    }

    /**
     * Builds the message from the prefix, the unit's name and the text, then throws it. Callers
     * can still write throw createError(...).
     */
    private RuntimeException createError(String message){
        String unitName = "";
        if (unit instanceof Agent)
            unitName = ((Agent) unit).getFullName();
        else {
            unitName = ((IMaintenanceableMarkup) unit).getName();
        }
        throw new RuntimeException(errorPrefix + unitName + ": " + message);
    }

    //schedules triggers again when run
    class ActivationTask implements Serializable, Runnable {

        /**
         * Passed on to scheduleTriggers. False leaves the total-time event alone, which is used
         * when that event reschedules itself.
         */
        private final boolean initial;

        ActivationTask(){
            this(true);
        }
        ActivationTask(boolean initial){
            this.initial = initial;
        }

        @Override
        public void run() {
            scheduleTriggers(initial);
        }

        private static final long serialVersionUID = 1L;
    }

    /**
     * Holds the next value of a trigger, computed on demand.
     */
    private static abstract class PendingValue<T extends Number> implements Serializable {
        final boolean repeating;
        /**
         * For a non-repeating value, false is permanent, because ensureReady only recomputes while
         * ready is true.
         */
        boolean ready;
        T value;

        PendingValue(T value) {
            this(value, false);
        }

        PendingValue(T value, boolean repeating) {
            this.repeating = repeating;
            // A zero start on a non-repeating value means no explicit first value, so the regular
            // value is computed now. If that value is also 0, the trigger stays off.
            if (!repeating && value.doubleValue() == 0) {
                this.value = computeDefault();
                ready = this.value.doubleValue() != 0;
            } else {
                this.value = value;
                ready = true;
            }
        }

        /**
         * computes the next value of the trigger
         */
        abstract T computeDefault();

        boolean isReady() {
            return ready;
        }

        boolean ensureReady() {
            // Recomputes only after take has cleared the value. A non-repeating result of 0 turns
            // the trigger off from then on.
            if (ready && value == null) {
                this.value = computeDefault();
                // double check
                ready = repeating || value.doubleValue() != 0;
            }
            return ready;
        }

        /**
         * Hands out the value and clears it, so each value is used only once.
         */
        T take() {
            if (!ensureReady()) {
                throw new RuntimeException("Resource unit task handler state error");
            }
            T result = value;
            value = null;
            return result;
        }

        private static final long serialVersionUID = 1L;
    }

    //timed event of the working time trigger: keeps the target busy time of the unit and waits for the unit to become busy
    abstract static class BusyStateTask extends AbstractTimedEvent implements BusyStateListener {
        /**
         * Absolute busy-time total at which the trigger fires, compared with unitBusyTime.
         */
        double targetBusyTime;
        /**
         * Set by cancelScheduledEvents, so that scheduleTriggers resumes toward the same target.
         */
        boolean paused = false;
        /**
         * Set only while fire waits for the unit to become busy.
         */
        boolean waitingForBusy = false;

        private final IMaintenanceableProxy proxy;

        BusyStateTask(IMaintenanceableProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public String toString() {
            return "(" + time + ", targetUnitBusyTime=" + targetBusyTime + ", " + (paused ? "paused" : "active") + ")";
        }

        @Override
        public void onBecameBusy() {
            // Reacts only while fire is waiting, so busy notifications after a pause or a reset do
            // nothing.
            if (waitingForBusy) {
                waitingForBusy = false;
                fire();
            }
        }

        private static final long serialVersionUID = 1L;
    }

    abstract static class AbstractTimedEvent implements TimedEvent {
        /**
         * Double.NEGATIVE_INFINITY marks an unscheduled event.
         */
        double time = Double.NEGATIVE_INFINITY;

        @Override
        public double getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "(" + time + ")";
        }

        @Override
        public int compareTo(Object o) {
            // Events are ordered by their time.
            return compareByTime((TimedEvent) o);
        }

        private static final long serialVersionUID = 1L;
    }

    /**
     * Adds a second, typed value beside the number, read through getTypedValue.
     */
    private static abstract class TypedPendingValue<T extends Number, Y> extends PendingValue<T> {
        TypedPendingValue(T value, boolean repeating) {
            super(value, repeating);
        }

        abstract Y getTypedValue();
    }

    public interface BusyStateListener {
        /**
         * Called when the unit becomes busy.
         */
        void onBecameBusy();
    }

    private static final long serialVersionUID = 1L;


}
