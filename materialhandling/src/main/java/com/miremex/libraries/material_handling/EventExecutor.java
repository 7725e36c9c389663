/*
 * Queues events for one owner agent by absolute model time and runs them through one engine
 * DynamicEvent at a time, the ExecutorEvent. scheduleEvent turns a delay in seconds into model
 * time and passes it to insertEvent. insertEvent groups events that share a time into one
 * first-in, first-out list in a sorted map. updateExecutor keeps the single ExecutorEvent aimed at
 * the earliest time key. It restarts that event when an earlier key appears or its own key
 * empties. When the ExecutorEvent fires, it runs every event at its time, including events added
 * meanwhile, and then aims at the next key.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.DynamicEvent;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.TreeMap;

public class EventExecutor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Agent owner;
    /**
     * Keys are absolute model times, and each list keeps insertion order. Outside a running batch,
     * a key stays only while its list is non-empty, and updateExecutor and execute rely on this.
     */
    private TreeMap<Double, LinkedList<Event>> eventsByTime = new TreeMap<>();

    /**
     * The engine event aimed at the earliest key, or null when none is armed; execute clears it
     * before aiming at the next key.
     */
    private ExecutorEvent executorEvent;

    EventExecutor(Agent owner) {
        this.owner = owner;
    }

    void scheduleEvent(double delay, Event event) {
        scheduleEventDelay(delay, event, false);
    }

    /**
     * A negative delay throws. A zero delay stays zero, so the event joins the batch for the
     * current time.
     */
    void scheduleEventDelay(double delay, Event event, boolean checkTime) {
        if (delay < 0) {
            throw new RuntimeException("Incorrect event time dt=" + delay);
        }

        double cur = currentTime();

        // The delay is given in seconds and converted to the owner's model time units before it is
        // added to the current time.
        double delayModelUnits = owner.toModelTime(delay, AgentConstants.SECOND);
        // A positive delay too small to move the clock is raised to one ulp of the current time.
        // Example: at time 1000.0 the ulp is about 1.14e-13, so a converted delay of 1e-15, where
        // 1000.0 + 1e-15 == 1000.0, becomes 1.14e-13 and lands strictly after now.
        double delta = Math.ulp(cur);
        if (delayModelUnits != 0. && delayModelUnits < delta) {
            delayModelUnits = delta;
        }

        insertEvent(cur + delayModelUnits, event, checkTime);
    }

    /**
     * A time that is already a key only gets the event appended, because the armed executor
     * already covers that key or is draining it. Only a new key, which may be earlier than the
     * armed time, calls updateExecutor. Both branches set the event's executor and time, so
     * isScheduled becomes true. A non-finite time throws.
     */
    synchronized void insertEvent(double time, Event event, boolean checkTime) {
        MHLLogger.debug(EventExecutor.class, "addEvent {time=%s, event=%s}", time, event);

        if (!Double.isFinite(time)) {
            throw new RuntimeException("Internal error: Incorrect event time " + time);
        }

        // try to find event with specified time
        LinkedList<EventExecutor.Event> events = eventsByTime.get(time);

        if (events != null) {    // found event with specified time
            event.executor = this;
            event.time = time;
            events.add(event);
            return;
        }

        event.executor = this;
        event.time = time;

        // insert new event
        events = new LinkedList<EventExecutor.Event>();
        events.add(event);
        eventsByTime.put(time, events);

        updateExecutor();
    }

    /**
     * Events that are not scheduled are ignored, so cancelling twice does nothing. Removing the
     * last event at a time drops the key, and updateExecutor then moves or stops the executor if
     * it was aimed there. A scheduled event missing from its list throws.
     */
    synchronized void removeEvent(Event event) {
        if (!event.isScheduled()) {
            return;
        }

        MHLLogger.debug(EventExecutor.class, "removeEvent {time=%s, event=%s}", event.time, event);

        LinkedList<Event> events = eventsByTime.get(event.time);
        boolean removed = events.remove(event);

        if (!removed) {
            throw new RuntimeException();
        }
        event.executor = null;

        if (events.isEmpty()) {
            eventsByTime.remove(event.time);
            updateExecutor();
        }
    }

    /**
     * While the executor is running it is left alone, because execute re-arms at its end; a key
     * earlier than its time throws. An idle executor is kept only if its time is still a key and
     * no earlier key exists; otherwise it is replaced. Example: armed at 5.0, a new event at 3.0
     * makes firstKey 3.0, so it is stopped and restarted at 3.0.
     */
    private void updateExecutor() {
        if (eventsByTime.isEmpty()) {
            if (executorEvent != null && !executorEvent.isCurrent()) {
                stopExecutorEvent();
            }
            return;
        }

        double timeFirst = eventsByTime.firstKey();

        if (executorEvent != null) {
            if (executorEvent.isCurrent()) {
                // execution of executor events is in progress
                if (executorEvent.scheduledTime > timeFirst) {
                    throw new RuntimeException();
                }
                return;
            } else {
                // check that scheduled event is not earlier than first event
                if (!eventsByTime.containsKey(executorEvent.scheduledTime) || executorEvent.scheduledTime > timeFirst) {
                    // stop executor
                    stopExecutorEvent();
                } else {
                    return;
                }
            }
        }

        // start executor
        startExecutorEvent(timeFirst);
    }

    /**
     * Precondition: an idle executor exists; stopping one that is running throws.
     */
    private void stopExecutorEvent() {
        if (executorEvent == null || executorEvent.isCurrent()) {
            throw new RuntimeException();
        }

        MHLLogger.debug(EventExecutor.class, "stopExecutorEvent {time=%s}", executorEvent.scheduledTime);

        executorEvent.reset();
        executorEvent = null;
    }

    /**
     * Precondition: nothing is armed, so callers stop or clear the old executor first.
     */
    private void startExecutorEvent(double timeFirst) {
        if (executorEvent != null) {
            throw new RuntimeException();
        }

        MHLLogger.debug(EventExecutor.class, "startExecutorEvent {time=%s}", timeFirst);

        executorEvent = new ExecutorEvent(timeFirst);
    }

    private double currentTime() {
        return owner.getEngine().time();
    }

    /**
     * Base type for work queued here. A non-null executor marks an event as scheduled, from
     * insertEvent until the event is removed or starts to run.
     */
    abstract static class Event implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private transient EventExecutor executor;
        private double time;

        abstract void run();

        boolean isScheduled() {
            return executor != null;
        }

        /**
         * Example: an event at time 12.5 with the engine at 10.0 gives 2.5; an unscheduled event
         * gives positive infinity.
         */
        final double timeUntil() {
            return isScheduled() ? time - executor.currentTime() : Double.POSITIVE_INFINITY;
        }

        final void cancel() {
            if (isScheduled()) {
                executor.removeEvent(this);
            }
        }
    }

    private class ExecutorEvent extends DynamicEvent {
        private static final long serialVersionUID = 1L;

        /**
         * The time key this instance drains. It is fixed at construction and compared by
         * updateExecutor to tell whether the instance is stale.
         */
        private final double scheduledTime;

        ExecutorEvent(double time) {
            super(owner, time, true);
            this.scheduledTime = time;
        }

        /**
         * The license check runs before any queued event, and a failure is rethrown as a model
         * exception with the queue untouched. The list at scheduledTime exists, because
         * updateExecutor keeps an idle executor only while its time is a key.
         */
        @Override
        public void execute() {
            super.execute();

            try {
                LicenseGuard.getInstance().checkLicense(owner.getEngine());
            } catch (LicenseGuard.LicenseException ex) {
                throw LicenseGuard.wrapAsModelException(ex);
            }

            LinkedList<Event> events = eventsByTime.get(scheduledTime);

            MHLLogger.debug(EventExecutor.class, "execute[BEGIN] {time=%s}", scheduledTime);

            // let execute all event scheduled for currentTime()
            do {
                EventExecutor.Event event = events.poll();

                MHLLogger.debug(EventExecutor.class, "execute {time=%s, event=%s}", scheduledTime, event);

                // Clearing this first makes run see the event as unscheduled. run can then
                // reschedule it through insertEvent, and a cancel inside run does nothing.
                event.executor = null;    // mark as a not scheduled event
                event.run();

                // Read again after each run, because run may add events at this time, which
                // extends the loop, or cancel the rest, which drops the key and ends the loop.
                events = eventsByTime.get(scheduledTime);
                if (events != null && events.isEmpty()) {
                    eventsByTime.remove(scheduledTime);
                    events = null;
                }
            } while (events != null);

            MHLLogger.debug(EventExecutor.class, "execute[END] {time=%s}", scheduledTime);

            // Cleared before updateExecutor so it no longer counts as current and a new executor
            // can start at the next key.
            executorEvent = null;

            updateExecutor();
        }
    }
}
