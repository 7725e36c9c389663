/*
 * The contract between a downtime definition and the per-unit handler that runs it. The trigger
 * type and occurrence methods tell when a task starts, and the task type and its methods tell what
 * the task does. Priority, mayPreempt and preemptionPolicy tell how the task competes with the
 * unit's other tasks, and onStart, onFinish and onTerminate receive the unit and its
 * ResourceUnitTask. Time methods take the units the caller wants their value in.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.IMaintenanceable;
import com.miremex.engine.Schedule;
import com.miremex.engine.TimeUnits;

import java.io.Serializable;

/**
 * Describes a downtime of a unit (failure, maintenance, break or custom task): what triggers it,
 * what it does and how it ranks against the unit's other tasks. Implemented by {@link Downtime};
 * each unit runs it through a ResourceUnitTaskHandler.
 *
 * <p>Triggers ({@link TriggerType#TRIGGER_TIME_OR_COUNT}): total time, working (busy) time and
 * number of served entities until the next occurrence; a value of 0 (or infinity,
 * Integer.MAX_VALUE) switches that trigger off. With {@link TriggerType#TRIGGER_SCHEDULE} the
 * downtime occurs when its Boolean schedule turns on and lasts while it stays on.
 */
public interface DowntimeDescriptor<T extends IMaintenanceable> extends Serializable {

    /**
     * Chooses whether taskDuration, taskStartBlock, an outside finish or the downtime's own task
     * start ends the task.
     */
    enum TaskType {
        /** The downtime lasts taskDuration. */
        TASK_DELAY,
        /** The unit runs the flowchart starting at taskStartBlock. */
        TASK_FLOWCHART,
        /** The downtime lasts until it is finished from outside. */
        TASK_WAIT_CALLBACK,
        /** The unit runs the downtime's own task start (with other resources). */
        TASK_DELAY_WITH_RESOURCES
    }

    /**
     * TRIGGER_TIME_OR_COUNT uses the time and cycle methods; TRIGGER_SCHEDULE uses schedule(unit)
     * instead.
     */
    enum TriggerType {
        TRIGGER_TIME_OR_COUNT,
        /** A ResourceTask's trigger: its initialOccurrenceTime, then timeBetweenTasks (a total time). */
        TRIGGER_TIME_BETWEEN,
        TRIGGER_SCHEDULE
    }

    String getName();

    double priority(T unit);

    boolean mayPreempt(T unit);

    ResourcePreemptionPolicy preemptionPolicy(T unit);

    TriggerType triggerType();

    /** Whether the total time to the next occurrence counts from the end of the downtime. */
    boolean timeStartsAfterTaskEnd();

    TaskType taskType();

    /**
     * The kind of task recorded for the unit; Downtime derives it from its activity type.
     */
    ResourceTaskType taskType_xjal();

    Schedule<Boolean> schedule(T unit);

    ResourceTaskStart<?> taskStartBlock(T unit);

    /** Whether the first occurrence has its own times (the *FirstOccurrence methods). */
    boolean customFirstOccurrence(T unit);

    double totalTimeToFirstOccurrence(T unit, TimeUnits units);

    double totalTimeToOccurrence(T unit, TimeUnits units);

    double workingTimeToFirstOccurrence(T unit, TimeUnits units);

    double workingTimeToOccurrence(T unit, TimeUnits units);

    /**
     * Cycle counts carry no units: they are numbers of served entities.
     */
    int cyclesToFirstOccurrence(T unit);

    int cyclesToOccurrence(T unit);

    double taskDuration(T unit, TimeUnits units);

    ResourceUsageState usageState(T unit);

    void onStart(T unit, ResourceUnitTask task);

    void onFinish(T unit, ResourceUnitTask task);

    void onTerminate(T unit, ResourceUnitTask task);
}
