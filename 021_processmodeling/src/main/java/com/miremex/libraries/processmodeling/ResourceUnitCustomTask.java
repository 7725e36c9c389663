/*
 * Runs a downtime-style task on a resource unit, taking its type, usage state, priority and
 * lifecycle hooks from a DowntimeDescriptor. startTask either sends a moving unit to the downtime
 * destination block first or calls onStart directly. onStart chooses how the task proceeds by task
 * type: a scheduled end time, a flowchart start block, the downtime's own start block, or nothing
 * for callback tasks. After the task finishes or is terminated, the descriptor's hook runs and
 * then the optional callback.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

/**
 * Class that represent a downtime execution
 */
public class ResourceUnitCustomTask extends ResourceUnitBasicTask {
    private final DowntimeDescriptor descriptor;
    private final double startTime;
    /**
     * Optional action run after finish or terminate; it stays null unless the four-argument
     * constructor sets it.
     */
    Runnable callback;

    private static final long serialVersionUID = 1L;

    @Deprecated
    public ResourceUnitCustomTask(DowntimeDescriptor desc, Agent agent, double startTime) {
        // Priority, preemption flag and policy are read from the descriptor once, for this agent,
        // when the task is created.
        super(agent, desc.priority(agent), desc.mayPreempt(agent), desc.preemptionPolicy(agent).getTaskPreemptionPolicy());
        this.descriptor = desc;
        this.startTime = startTime;
    }

    @MireMexInternalAPI
    public ResourceUnitCustomTask(DowntimeDescriptor desc, Agent agent, double startTime, Runnable callback) {
        this(desc, agent, startTime);
        this.callback = callback;
    }

    public Downtime taskDescriptor() {
        // Gives null when the descriptor is some other DowntimeDescriptor.
        return descriptor instanceof Downtime ? ((Downtime) descriptor) : null;
    }

    DowntimeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public ResourceTaskType taskType() {
        return descriptor.taskType_xjal();
    }

    @Override
    public ResourceUsageState usageState() {
        return descriptor.usageState(unit);
    }

    double getStartTime() {
        return startTime;
    }

    /**
     * Travel happens only for Downtime descriptors that ask to move and for units of a moving
     * resource type; all other cases start immediately.
     */
    void startTask() {
        // moving units first travel to the downtime destination before the task starts
        if (descriptor instanceof Downtime
                && ((Downtime) descriptor).moveBeforeDowntime != Downtime.MoveBeforeDowntime.STAY_WHERE_IT_IS
                && unit.<ResourceUnitExtension>ext(ProcessModelingExtensions.RESOURCE_UNIT).getResourceType() == ResourcePool.RESOURCE_MOVING) {
            if (descriptor instanceof Downtime) {
                sendToToDowntimeDestEnterBlock();
            }
        } else {
            onStart();
        }
    }

    public void sendToToDowntimeDestEnterBlock() {
        ((Downtime) descriptor).moveToDowntimeDestEnter.take(unit);
    }

    @Override
    public void onStart() {
        ResourceUnitExtension unitExt;
        switch (descriptor.taskType()) {
            case TASK_DELAY:
                double endTime;
                if (descriptor.triggerType() == DowntimeDescriptor.TriggerType.TRIGGER_SCHEDULE) {
                    double scheduleEnd = descriptor.schedule(unit).getTimeOfNextValue(startTime);
                    // Keeps the full scheduled length when the task starts late: startTime 10,
                    // scheduleEnd 30 and current time 15 give max(30, 35) = 35.
                    endTime = Math.max(scheduleEnd, unit.time() + (scheduleEnd - startTime));
                } else {
                    // For non-schedule triggers, the end is the current time plus a duration the
                    // descriptor computes for this unit.
                    endTime = unit.time() + descriptor.taskDuration(unit, ProcessModelingExtensions.durationContext(unit));
                }
                unitExt = unit.ext(ProcessModelingExtensions.RESOURCE_UNIT);
                unitExt.resourcePool().scheduleTaskEnd(this, endTime);
                break;
            case TASK_FLOWCHART:
                ResourceTaskStart taskStartBlock = descriptor.taskStartBlock(unit);
                // Fails with a model error naming the task and unit instead of dereferencing a
                // missing block.
                if (taskStartBlock == null) {
                    throw unit.error("Enter block is not specified for task %s (unit %s)", descriptor.getName(), unit);
                }
                taskStartBlock.startUnit(unit);
                break;
            case TASK_DELAY_WITH_RESOURCES:
                // Only a Downtime carries its own start block, so other descriptors start nothing
                // here.
                if (descriptor instanceof Downtime) {
                    Downtime downtime = (Downtime) descriptor;
                    downtime.taskStart.startUnit(unit);
                }
                break;
            case TASK_WAIT_CALLBACK:
                // Callback-driven tasks start nothing and schedule no end in this method.
                break;
            default:
                unitExt = unit.ext(ProcessModelingExtensions.RESOURCE_UNIT);
                throw unitExt.resourcePool().error("Invalid task type: %s for task %s", descriptor.taskType(), descriptor.getName());
        }

        // The descriptor hook runs after every handled type has started; the default branch throws
        // before reaching it.
        descriptor.onStart(unit, this);
    }

    @Override
    public void onTerminate() {
        descriptor.onTerminate(unit, this);
        runCallback();
    }

    @Override
    public void finish() {
        descriptor.onFinish(unit, this);
        runCallback();
        // The descriptor hook and the callback run before the superclass finish logic.
        super.finish();
    }

    private void runCallback() {
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public String toString() {
        return descriptor.getName() + " : " + super.toString();
    }

    @Override
    public DowntimeDescriptor getDowntimeDescriptor() {
        return descriptor;
    }

    @Override
    public ResourceUsageState getResourceUsageState() {
        return usageState();
    }
}
