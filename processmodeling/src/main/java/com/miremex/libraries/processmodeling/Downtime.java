/*
 * Binds a downtime definition to the units of its pools. doStart registers the downtime with each
 * pool and attaches one ResourceUnitTaskHandler per unit; the handlers call back the descriptor
 * methods here to learn when a task occurs, how long it lasts and how it ranks. The time methods
 * are overridden in seconds, and final overloads convert them into the units the caller asks for.
 * The inner Scheduler owns the engine events behind the handlers' timed events, so rescheduling an
 * event cancels its earlier engine event.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.IMaintenanceable;
import com.miremex.engine.Schedule;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Node;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A downtime of the units of some resource pools: failure, maintenance, break or custom task.
 * Each unit of {@link #resourcePools} gets a ResourceUnitTaskHandler that tracks the triggers and
 * gives the unit a custom task (ResourceUnitCustomTask) whenever the downtime occurs.
 *
 * <p>Override the per-unit methods to set the downtime up; times are in seconds (like
 * ResourceTask): totalTimeToOccurrence(unit), workingTimeToOccurrence(unit),
 * cyclesToOccurrence(unit) (all switched off by default), or {@link #triggerType()}
 * TRIGGER_SCHEDULE with schedule(unit); taskDuration(unit), priority(unit), mayPreempt(unit),
 * usageState(unit). Units are agents: use {@code Downtime<Agent>}.
 */
public class Downtime<T extends IMaintenanceable> extends Agent implements DowntimeDescriptor<T> {

    /**
     * Chooses, through taskType_xjal, the ResourceTaskType of the task given to the unit.
     */
    public enum ActivityType {
        ACTIVITY_FAILURE,
        ACTIVITY_MAINTENANCE,
        ACTIVITY_BREAK,
        ACTIVITY_CUSTOM
    }

    public enum MoveBeforeDowntime {
        STAY_WHERE_IT_IS,
        MOVE_TO_DESTINATION,
        RETURN_HOME
    }

    /**
     * Shortcut constants for two of the MoveBeforeDowntime values; STAY_WHERE_IT_IS has none.
     */
    public static final MoveBeforeDowntime MBD_MOVE_TO_DESTINATION = MoveBeforeDowntime.MOVE_TO_DESTINATION;
    public static final MoveBeforeDowntime MBD_RETURN_HOME = MoveBeforeDowntime.RETURN_HOME;

    /** Where a unit that moves to a destination before the downtime goes (see the downtimeDestination methods). */
    public enum DowntimeDestinationType {
        DEST_NODE,
        DEST_ATTRACTOR,
        DEST_AGENT,
        DEST_XYZ
    }

    /**
     * ACTIVITY_CUSTOM by default, which taskType_xjal turns into TASK_CUSTOM.
     */
    public ActivityType activityType = ActivityType.ACTIVITY_CUSTOM;

    /** The pools whose units have this downtime. */
    public ResourcePool<?>[] resourcePools;

    /** Whether moving units first go somewhere (through {@link #moveToDowntimeDestEnter}). */
    public MoveBeforeDowntime moveBeforeDowntime = MoveBeforeDowntime.STAY_WHERE_IT_IS;

    public Enter moveToDowntimeDestEnter;

    /** Which of the downtimeDestination methods gives the destination of MOVE_TO_DESTINATION. */
    public DowntimeDestinationType downtimeDestinationType = DowntimeDestinationType.DEST_NODE;

    /** Task start used with TASK_DELAY_WITH_RESOURCES. */
    public ResourceTaskStart<?> taskStart;

    /**
     * One scheduler per downtime, shared by the handlers of all its units.
     */
    private final Scheduler scheduler = new Scheduler();

    public Downtime() {
    }

    public Downtime(Engine engine, Agent owner, AgentList<? extends Downtime<T>> ownerPopulation) {
        super(engine, owner, ownerPopulation);
    }

    @Override
    public void doStart() {
        super.doStart();
        // A downtime without pools attaches to no unit; here only units already in a pool at start
        // get a handler.
        if (resourcePools != null) {
            for (ResourcePool<?> pool : resourcePools) {
                // The pool learns of this downtime before its current units are attached.
                pool.downtimes.add(this);
                for (Agent unit : pool.getUnits()) {
                    attach(pool, unit);
                }
            }
        }
    }

    /** Gives the unit a handler of this downtime (once) and starts its triggers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void attach(ResourcePool<?> pool, Agent unit) {
        AbstractResourceUnitExtension ext = ResourcePool.extOf(unit);
        // A unit that already has a handler for this downtime is skipped, so listing the same pool
        // twice does not start a second set of triggers.
        if (ext.getTaskHandler(this) != null) {
            return;
        }
        // The handler gets the shared scheduler and a name prefix built from this downtime's full
        // name.
        ResourceUnitTaskHandler handler = pool.createTaskHandler(unit, this, scheduler, getFullName() + " for ");
        ext.registerTaskHandler(handler);
        // Registered before it starts, so getTaskHandler already returns this handler once its
        // triggers are running.
        handler.start();
    }

    /** Called for the unit each time the downtime is triggered. */
    public void onDowntimeTriggered(T unit) {
    }

    // ---- descriptor, overridable ----

    @Override
    public double priority(T unit) {
        return 0.0;
    }

    @Override
    public boolean mayPreempt(T unit) {
        return false;
    }

    @Override
    public ResourcePreemptionPolicy preemptionPolicy(T unit) {
        return ResourcePreemptionPolicy.PP_NO_PREEMPTION;
    }

    @Override
    public TriggerType triggerType() {
        return TriggerType.TRIGGER_TIME_OR_COUNT;
    }

    @Override
    public boolean timeStartsAfterTaskEnd() {
        return true;
    }

    @Override
    public TaskType taskType() {
        return TaskType.TASK_DELAY;
    }

    @Override
    public Schedule<Boolean> schedule(T unit) {
        return null;
    }

    @Override
    public ResourceTaskStart<?> taskStartBlock(T unit) {
        return null;
    }

    @Override
    public boolean customFirstOccurrence(T unit) {
        return false;
    }

    /** Seconds from the start (or the end of the last occurrence) to the next occurrence. */
    public double totalTimeToOccurrence(T unit) {
        // Positive infinity switches the total-time trigger off. With every trigger method left at
        // its default, the downtime never occurs until a subclass overrides one.
        return Double.POSITIVE_INFINITY;
    }

    public double totalTimeToFirstOccurrence(T unit) {
        // The first-occurrence variants default to the regular ones, so overriding only the
        // regular method covers both.
        return totalTimeToOccurrence(unit);
    }

    /** Seconds of busy time to the next occurrence. */
    public double workingTimeToOccurrence(T unit) {
        return Double.POSITIVE_INFINITY;
    }

    public double workingTimeToFirstOccurrence(T unit) {
        return workingTimeToOccurrence(unit);
    }

    /** Number of served entities to the next occurrence. */
    @Override
    public int cyclesToOccurrence(T unit) {
        // Integer.MAX_VALUE switches the count trigger off.
        return Integer.MAX_VALUE;
    }

    @Override
    public int cyclesToFirstOccurrence(T unit) {
        return cyclesToOccurrence(unit);
    }

    /** The node the unit goes to before the downtime (DEST_NODE). */
    public Node downtimeDestinationNode(T unit) {
        return null;
    }

    /** The attractor the unit goes to before the downtime (DEST_ATTRACTOR). */
    public Attractor downtimeDestinationAttractor(T unit) {
        return null;
    }

    /** The agent the unit goes to before the downtime (DEST_AGENT). */
    public Agent downtimeDestinationEntity(T unit) {
        return null;
    }

    /** The point the unit goes to before the downtime (DEST_XYZ), in the coordinates of its space. */
    public double downtimeDestinationX(T unit) {
        return 0.0;
    }

    public double downtimeDestinationY(T unit) {
        return 0.0;
    }

    public double downtimeDestinationZ(T unit) {
        return 0.0;
    }

    /** Seconds the downtime lasts (TASK_DELAY). */
    public double taskDuration(T unit) {
        // Zero by default, so an occurrence with no override lasts no time.
        return 0.0;
    }

    /**
     * The converting overloads are final, so the seconds-based methods stay the one place to
     * override; only taskDuration(T, TimeUnits) may be replaced itself.
     */
    @Override
    public final double totalTimeToOccurrence(T unit, TimeUnits units) {
        // Converts from seconds into the requested units; for example, 3600 asked for in hours
        // gives 1.0.
        return TimeUnits.SECOND.convertTo(totalTimeToOccurrence(unit), units);
    }

    @Override
    public final double totalTimeToFirstOccurrence(T unit, TimeUnits units) {
        return TimeUnits.SECOND.convertTo(totalTimeToFirstOccurrence(unit), units);
    }

    @Override
    public final double workingTimeToOccurrence(T unit, TimeUnits units) {
        return TimeUnits.SECOND.convertTo(workingTimeToOccurrence(unit), units);
    }

    @Override
    public final double workingTimeToFirstOccurrence(T unit, TimeUnits units) {
        return TimeUnits.SECOND.convertTo(workingTimeToFirstOccurrence(unit), units);
    }

    @Override
    public double taskDuration(T unit, TimeUnits units) {
        return TimeUnits.SECOND.convertTo(taskDuration(unit), units);
    }

    @Override
    public ResourceUsageState usageState(T unit) {
        return ResourceUsageState.USAGE_NOT_COUNTED;
    }

    @Override
    public void onStart(T unit, ResourceUnitTask task) {
    }

    @Override
    public void onFinish(T unit, ResourceUnitTask task) {
    }

    @Override
    public void onTerminate(T unit, ResourceUnitTask task) {
    }

    @Override
    public ResourceTaskType taskType_xjal() {
        // Any value not listed, including ACTIVITY_CUSTOM, gives TASK_CUSTOM.
        switch (activityType) {
            case ACTIVITY_FAILURE:
                return ResourceTaskType.TASK_REPAIR;
            case ACTIVITY_MAINTENANCE:
                return ResourceTaskType.TASK_MAINTENANCE;
            case ACTIVITY_BREAK:
                return ResourceTaskType.TASK_BREAK;
            default:
                return ResourceTaskType.TASK_CUSTOM;
        }
    }

    /** Runs the handlers' timed events on the engine's event queue. */
    private class Scheduler implements EventScheduler {
        /**
         * IdentityHashMap keys on object identity, so two distinct events that compare equal still
         * get separate engine events.
         */
        private final Map<TimedEvent, Engine.Event> scheduled = new IdentityHashMap<>();

        @Override
        public void schedule(TimedEvent event) {
            // Cancels any engine event already pending for the same object first, so scheduling
            // again moves the event rather than adding a second firing.
            remove(event);
            scheduled.put(event, getEngine().schedule(event.getTime(), () -> {
                // The entry is dropped before fire, so when fire schedules the same event again,
                // the new engine event stays in the map.
                scheduled.remove(event);
                event.fire();
            }));
        }

        @Override
        public void remove(TimedEvent event) {
            // Removing an event that is not scheduled does nothing.
            Engine.Event pending = scheduled.remove(event);
            if (pending != null) {
                pending.cancel();
            }
        }

        private static final long serialVersionUID = 1L;
    }

    private static final long serialVersionUID = 1L;
}
