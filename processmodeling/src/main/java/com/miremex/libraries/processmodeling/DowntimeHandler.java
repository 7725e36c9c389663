/*
 * Decides when a downtime occurs for one agent, driven either by a Boolean schedule or by three
 * counters from the descriptor: elapsed time, accumulated busy time and completed service
 * subtasks. Each timer is a DowntimeEvent given to the EventScheduler. When one comes due,
 * addCustomTask cancels every timer and queues one ResourceUnitCustomTask on the agent's resource
 * unit extension, whose action calls scheduleEvents to start them again. taskChanged feeds task
 * switches in: it pauses the busy-time and schedule timers during end-of-shift tasks and counts
 * down cycles. The taskPending flag keeps a second custom task from being queued before
 * scheduleEvents runs.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.Schedule;
import com.miremex.engine.TimeUnits;

import java.io.Serializable;
import java.util.function.Predicate;

class DowntimeHandler<T extends Agent> implements TaskChangeListener, Serializable {
    private static final boolean verbose = false;

    // downtime handled subevents
    abstract static class DowntimeEvent implements TimedEvent {
        /**
         * NEGATIVE_INFINITY marks an event that is not scheduled; the getters, pauseEvents and
         * cancelEvents test for it.
         */
        double time = Double.NEGATIVE_INFINITY;

        @Override
        public double getTime() { return time; }
        @Override
        public String toString() { return "(" + time + ")"; }
        @Override
        public int compareTo(Object o) { return compareByTime((TimedEvent)o); }

        private static final long serialVersionUID = 1L;
    }

    /**
     * targetBusyTime is the agent's total busy time at which the downtime is due, and the event's
     * own time is only when to check again. paused, set by pauseEvents, makes scheduleEvents
     * resume the remaining busy time instead of drawing a new one.
     */
    abstract static class BusyEvent extends DowntimeEvent {
        double targetBusyTime;
        boolean paused = false;

        @Override
        public String toString() { return "(" + time + ", targetUnitBusyTime=" + targetBusyTime + ", " + (paused ? "paused" : "active") + ")"; }

        private static final long serialVersionUID = 1L;
    }

    private final T agent;
    private final DowntimeDescriptor<T> descriptor;
    private final String name;
    private final EventScheduler scheduler;

    /**
     * Each trigger's next interval is drawn lazily. A trigger whose value comes out zero stays
     * disabled, which is how zeroDoubleValue and zeroIntValue switch off the triggers of the other
     * kind.
     */
    private final LazyValue<Double> totalTimeValue;
    private final LazyValue<Double> workingTimeValue;
    private final LazyValue<Integer> cyclesValue;
    private final LazyValue<Double> pendingTime;
    private final LazyValue<Double> scheduleValue;

    /**
     * Set while a custom task is queued and cleared by scheduleEvents. While it is set,
     * addCustomTask queues nothing and leaving end of shift does not restart timers.
     */
    private boolean taskPending = false;

    private DowntimeEvent totalTimeEvent;
    private BusyEvent workingTimeEvent;

    /**
     * null means the cycle trigger is not counting.
     */
    private Integer cyclesLeft;

    private DowntimeEvent scheduleEvent;

    /**
     * Time the schedule trigger last fired; currentTime never goes below it.
     */
    double lastOccurrence = Double.NEGATIVE_INFINITY;

    boolean active = true;

    DowntimeHandler(T agent, DowntimeDescriptor<T> descriptor, EventScheduler scheduler, String name) {
        this.agent = agent;
        this.descriptor = descriptor;
        this.name = name;
        this.scheduler = scheduler;

        TimeUnits timeUnits = Utils.getTimeUnit(agent);
        boolean scheduleDowntime = descriptor.triggerType() == DowntimeDescriptor.TriggerType.TRIGGER_SCHEDULE;
        // With a custom first occurrence, each counter starts from the descriptor's first value.
        // Otherwise it starts at 0, which makes LazyValue draw the regular value at once.
        boolean computeFirst = descriptor.customFirstOccurrence(agent);

        // For example, a drawn 5.0 becomes the first interval. A 0.0, or an infinite time that
        // checkTime maps to 0.0, disables the trigger.
        totalTimeValue = scheduleDowntime ? zeroDoubleValue() :
            new LazyValue<Double>(computeFirst ? descriptor.totalTimeToFirstOccurrence(agent, timeUnits) : 0.0) {
                @Override
                public Double compute() { return
                    checkTime(descriptor.totalTimeToOccurrence(agent, timeUnits), "total time to occurrence");
                }

                private static final long serialVersionUID = 1L;
            };
        workingTimeValue = scheduleDowntime ? zeroDoubleValue() :
            new LazyValue<Double>(computeFirst ? descriptor.workingTimeToFirstOccurrence(agent, timeUnits) : 0.0) {
                @Override
                public Double compute() { return
                    checkTime(descriptor.workingTimeToOccurrence(agent, timeUnits), "working time to occurrence"); }

                private static final long serialVersionUID = 1L;
            };
        cyclesValue = scheduleDowntime ? zeroIntValue() :
            new LazyValue<Integer>(computeFirst ? descriptor.cyclesToFirstOccurrence(agent) : 0) {
                @Override
                public Integer compute() { return checkCount(descriptor.cyclesToOccurrence(agent), "cycles time to occurrence"); }

                private static final long serialVersionUID = 1L;
            };
        pendingTime = zeroDoubleValue();

        if (scheduleDowntime) {
            Schedule<Boolean> schedule = descriptor.schedule(agent);
            if (schedule == null) throw error("schedule is not specified");

            double t = agent.time();
            double nextOccurrence;
            boolean value;
            // A schedule of another value type fails the cast to Boolean here and is reported as
            // unsupported.
            try { value = schedule.getValue(t); }
            catch(ClassCastException exc) {
                throw error("Only schedule of Boolean value type is supported");
            }
            // A schedule that turns on exactly now fires now. If an 'on' interval is already
            // running, it is skipped by searching from its next change; otherwise the search
            // starts now.
            if (value && schedule.getTimeOfValue(t) == t)
                nextOccurrence = t;
            else {
                nextOccurrence = nextScheduledTime(schedule, value ? schedule.getTimeOfNextValue(t) : t);
            }
            // Preset because this is an absolute time: a first occurrence at time 0.0 must not
            // disable the trigger.
            scheduleValue = new LazyValue<Double>(nextOccurrence, true) {
                @Override
                public Double compute() {
                    double t = agent.time();
                    // An 'on' interval that has already fired is skipped; the search starts at its end.
                    if (schedule.getValue(t) && schedule.getTimeOfValue(t) <= lastOccurrence) {
                        t = schedule.getTimeOfNextValue(t);
                        if (Double.isInfinite(t)) throw error("schedule should contain items with 'on' value");
                    }
                    return nextScheduledTime(schedule, t);
                }

                private static final long serialVersionUID = 1L;
            };
        }
        else scheduleValue = zeroDoubleValue();
    }

    DowntimeDescriptor<T> getDescriptor() { return descriptor; }

    /**
     * Returns t if the schedule is on there, otherwise walks forward through value changes. It
     * checks at most 1000 points (t and 999 later changes) before failing, and fails at once if no
     * change follows.
     */
    private double nextScheduledTime(Schedule<Boolean> schedule, double t) {
        for (int skippedItems = 0; ; skippedItems++) {
            if (schedule.getValue(t)) break;
            t = schedule.getTimeOfNextValue(t);
            if (skippedItems >= 999 || Double.isInfinite(t))
                throw error("schedule should contain items with 'on' value");
        }
        return t;
    }

    double getTotalTimeUntilOccurrence() {
        // Infinity both when the trigger is disabled and when its event is not scheduled.
        if (!totalTimeValue.isComputed()) return Double.POSITIVE_INFINITY;
        return totalTimeEvent != null && totalTimeEvent.time != Double.NEGATIVE_INFINITY ? totalTimeEvent.time - currentTime() : Double.POSITIVE_INFINITY;
    }

    double getWorkingTimeUntilOccurrence() {
        if (!workingTimeValue.isComputed() || workingTimeEvent == null || workingTimeEvent.time == Double.NEGATIVE_INFINITY)
            return Double.POSITIVE_INFINITY;

        // Measured in busy time: with target 120 and 90 already busy, 30 busy units remain,
        // however long the idle periods in between.
        return workingTimeEvent.targetBusyTime - getBusyTime();
    }

    int getCyclesUntilOccurrence() {
        return !cyclesValue.isComputed() ? Integer.MAX_VALUE :
            cyclesLeft != null ? cyclesLeft : Integer.MAX_VALUE;
    }

    double getScheduleTimeUntilNext() {
        return !scheduleValue.isComputed() ? Double.POSITIVE_INFINITY :
                scheduleEvent != null && scheduleEvent.time != Double.NEGATIVE_INFINITY ? scheduleEvent.time - currentTime() : Double.POSITIVE_INFINITY;
    }

    @Override
    public void taskChanged(Agent agent, ResourceUnitTask prevTask, ResourceUnitTask curTask, TaskPreemptionPolicy preemptionPolicy, boolean serviceCompleted) {
        boolean wasEndOfShift = prevTask instanceof ResourceUnitEndOfShiftTask;
        boolean nowEndOfShift = curTask instanceof ResourceUnitEndOfShiftTask;

        // Leaving end of shift resumes the timers unless a custom task is queued, since that
        // task's action restarts them anyway. Entering end of shift pauses them.
        if (wasEndOfShift && !nowEndOfShift && !taskPending) scheduleEvents(false);
        if (nowEndOfShift && !wasEndOfShift) pauseEvents();

        // Only a finished service subtask counts as a cycle. For example, with cyclesLeft at 3 the
        // third one queues an occurrence now, and cyclesLeft becomes null so later subtasks stop
        // counting until scheduleEvents sets it again.
        if (cyclesLeft != null && prevTask instanceof ResourceUnitEntityServiceSubtask) {
            if (--cyclesLeft == 0) {
                cyclesLeft = null;
                addCustomTask(currentTime(), (Runnable & Serializable) this::onOccurrence);
                return;
            }
        }
    }

    void onOccurrence() {
        scheduleEvents(true);
    }

    /**
     * Clears taskPending, then arms each enabled trigger. afterOccurrence gates only the
     * total-time timer, which pauseEvents leaves running, so leaving end of shift must not restart
     * it.
     */
    private void scheduleEvents(boolean afterOccurrence) {
        taskPending = false;

        // schedule occurrence events
        if (afterOccurrence && totalTimeValue.tryCompute()) {
            if (totalTimeEvent == null) {
                totalTimeEvent = new DowntimeEvent() {
                    @Override public void fire() {
                        // addCustomTask cancels every event, this one included, so rescheduling
                        // must follow it. If time counts from task end, the task's action restarts
                        // this timer. Otherwise it restarts here from currentTime, and the action
                        // passes false so it is not armed twice.
                        addCustomTask(time, (Runnable & Serializable) () -> scheduleEvents(descriptor.timeStartsAfterTaskEnd()));
                        if (!descriptor.timeStartsAfterTaskEnd() && totalTimeValue.tryCompute()) {
                            double dt = totalTimeValue.getValue();
                            checkNonNegativeTime(dt);
                            time = currentTime() + dt;
                            scheduler.schedule(this);
                        }
                    }

                    private static final long serialVersionUID = 1L;
                };
            }

            // Every call draws a new interval, so each occurrence gets its own, counted from
            // currentTime.
            double computation = totalTimeValue.getValue();
            checkNonNegativeTime(computation);
            totalTimeEvent.time = currentTime() + computation;
            scheduler.schedule(totalTimeEvent);
        }

        if (workingTimeValue.tryCompute()) {
            if (workingTimeEvent == null) {
                workingTimeEvent = new BusyEvent() {
                    @Override public void fire() {
                        // if downtime should occur after specified amount of effective working (busy) time
                        // check if the new resource pause has been required
                        double busyDt = targetBusyTime - getBusyTime();
                        double t = currentTime(), newOccurrence = t + busyDt;
                        if (newOccurrence <= t) {
                            // just plan occurrence
                            addCustomTask(time, (Runnable & Serializable) DowntimeHandler.this::onOccurrence);
                        }
                        else {
                            time = newOccurrence;
                            scheduler.schedule(this);
                        }
                    }

                    private static final long serialVersionUID = 1L;
                };
            }

            // For example, if paused with target 120 and 100 busy, 20 remain and are resumed. If
            // not paused, the -infinity start or a negative remainder draws a new interval and
            // sets the target from the current busy time.
            double workingTime = Double.NEGATIVE_INFINITY;
            if (workingTimeEvent.paused) {
                workingTime = workingTimeEvent.targetBusyTime - getBusyTime();
                workingTimeEvent.paused = false;
            }
            if (workingTime < 0) {
                workingTime = workingTimeValue.getValue();
                workingTimeEvent.targetBusyTime = getBusyTime() + workingTime;
            }
            workingTimeEvent.time = currentTime() + workingTime;
            scheduler.schedule(workingTimeEvent);
        }

        if (cyclesValue.tryCompute()) {
            // A count already running is kept, so leaving end of shift does not restart it.
            if (cyclesLeft == null) cyclesLeft = cyclesValue.getValue();
        }
        else {
            cyclesLeft = null;
        }

        // schedule schedule-related event here
        if (scheduleValue.tryCompute()) {
            if (scheduleEvent == null) {
                scheduleEvent = new DowntimeEvent() {
                    @Override public void fire() {
                        lastOccurrence = time;
                        addCustomTask(time, (Runnable & Serializable) DowntimeHandler.this::onOccurrence);
                    }

                    private static final long serialVersionUID = 1L;
                };
            }
            // The schedule gives an absolute time, not an offset from now.
            scheduleEvent.time = scheduleValue.getValue();
            scheduler.schedule(scheduleEvent);
        }
    }

    /**
     * Only the busy-time and schedule timers stop; the total-time timer and the cycle count go on.
     * The paused flag lets the busy target carry over, while the schedule time is recomputed on
     * resume.
     */
    void pauseEvents() {
        // remove events
        if (workingTimeEvent != null && workingTimeEvent.time > Double.NEGATIVE_INFINITY) {
            scheduler.remove(workingTimeEvent);
            workingTimeEvent.paused = true;
        }

        if (scheduleEvent != null && scheduleEvent.time > Double.NEGATIVE_INFINITY)
            scheduler.remove(scheduleEvent);
    }

    /**
     * Stops every timer and resets each time to the not-scheduled marker, so the getters report
     * infinity and later removals are skipped. With removeCustomTask it also dequeues the custom
     * task built from this descriptor, matched by identity.
     */
    void cancelEvents(boolean removeCustomTask) {
        if (removeCustomTask) {
            // remove custom tasks according to this downtime handler
            ResourceUnitExtension ext = agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
            ResourceUnitTask customTask = ext.findTask((Predicate<ResourceUnitTask> & Serializable) task -> task instanceof ResourceUnitCustomTask &&
                    (((ResourceUnitCustomTask) task).taskDescriptor() == descriptor));
            if (customTask != null) ext.removeTask(customTask);
        }

        if (totalTimeEvent != null && totalTimeEvent.time > Double.NEGATIVE_INFINITY) {
            scheduler.remove(totalTimeEvent);
            totalTimeEvent.time = Double.NEGATIVE_INFINITY;
        }

        if (workingTimeEvent != null && workingTimeEvent.time > Double.NEGATIVE_INFINITY) {
            scheduler.remove(workingTimeEvent);
            workingTimeEvent.time = Double.NEGATIVE_INFINITY;
            workingTimeEvent.paused = false;
        }
        cyclesLeft = null;

        if (scheduleEvent != null && scheduleEvent.time > Double.NEGATIVE_INFINITY) {
            scheduler.remove(scheduleEvent);
            scheduleEvent.time = Double.NEGATIVE_INFINITY;
        }
    }

    private double currentTime() {
        // No timer is measured from before the last schedule firing.
        return Math.max(agent.time(), lastOccurrence);
    }

    private double getBusyTime() {
        return agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).timeInState(ResourceUsageState.USAGE_BUSY);
    }

    void startDowntime() {
        // Queues an occurrence now; its action arms all triggers with afterOccurrence true.
        addCustomTask(agent.time(), (Runnable & Serializable) this::onOccurrence);
    }

    private void addCustomTask(double time, Runnable action) {
        // Timers are cancelled even when a task is already pending, so none fire while one is
        // queued.
        cancelEvents(false);
        if (taskPending) return;
        taskPending = true;
        ResourceUnitExtension ext = agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
        ext.addTask(new ResourceUnitCustomTask(descriptor, agent, time, action));
    }

    // checks

    private double checkTime(double time, String message) {
        // NaN fails the >= test and throws. An infinite time returns 0.0, which disables the
        // trigger in LazyValue.
        if (!(time >= 0)) throw error(String.format("Invalid %s: %s", message, time));
        return time < Double.POSITIVE_INFINITY ? time : 0.0;
    }

    private int checkCount(int count, String message) {
        if (count < 0) throw error(String.format("Invalid %s: %s", message, count));
        // Integer.MAX_VALUE likewise becomes 0 and disables the cycle trigger.
        return count < Integer.MAX_VALUE ? count : 0;
    }

    private void checkNonNegativeTime(double time) {
        if (Double.isNaN(time) || time < 0)
            throw error(String.format("Invalid time for task: %s", time));
    }


    // utility functions

    // value computed on demand; a zero value disables the trigger unless preset
    private static abstract class LazyValue<N extends Number> implements Serializable {
        /**
         * preset keeps a value, even zero, and keeps the trigger enabled.
         */
        final boolean preset;

        boolean computed;
        N value;

        LazyValue(N value) { this(value, false); }

        /**
         * For example, a preset 0.0 is kept and enabled. A non-preset 0.0 calls compute at once,
         * and a zero result leaves computed false.
         */
        LazyValue(N value, boolean preset) {
            this.preset = preset;
            this.computed = true;
            if (preset || value.doubleValue() != 0.0) this.value = value;
            else {
                this.value = compute();
                this.computed = this.value.doubleValue() != 0.0;
            }
        }

        abstract N compute();

        boolean isComputed() { return computed; }

        /**
         * Refills a value taken by getValue with a fresh draw, held for the next getValue. Once
         * computed is false, the value is never recomputed.
         */
        boolean tryCompute() {
            if (computed && value == null) {
                value = compute();
                computed = preset || value.doubleValue() != 0;
            }
            return computed;
        }

        N getValue() {
            // Hands out the value and clears it, so each call yields a separate draw.
            if (tryCompute()) {
                N result = value;
                value = null;
                return result;
            }
            throw new RuntimeException("Resource unit task handler state error");
        }

        private static final long serialVersionUID = 1L;
    }

    private static LazyValue<Double> zeroDoubleValue() {
        return new LazyValue<Double>(0.0) {
            @Override
            public Double compute() { return 0.0; }

            private static final long serialVersionUID = 1L;
        };
    }

    private static LazyValue<Integer> zeroIntValue() {
        return new LazyValue<Integer>(0) {
            @Override
            public Integer compute() { return 0; }

            private static final long serialVersionUID = 1L;
        };
    }

    private RuntimeException error(String message) {
        // Throws here itself; the return type only lets callers write throw error(...).
        throw new RuntimeException(name + agent.getFullName() + ": " + message);
    }

    private static final long serialVersionUID = 1L;
}
