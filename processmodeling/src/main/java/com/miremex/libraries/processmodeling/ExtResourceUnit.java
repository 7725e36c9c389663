/*
 * The full agent-side view of a resource unit. It extends IResourceUnit with reservation,
 * attachment, the task queue, usage statistics and the home. Each statistic total comes in two
 * forms: one without units, and one converted to the given TimeUnits.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.INode;

/**
 * Resource-unit side of an agent: its pool, its tasks, its home and its usage statistics. Looked
 * up with {@code agent.ext(ExtResourceUnit.class)}.
 */
public interface ExtResourceUnit extends AgentExtension, IResourceUnit {

    ResourcePool resourcePool();

    ResourceType getResourceType();

    boolean isBusy();

    boolean isIdle();

    boolean isReserved();

    /** The entity that has reserved this unit, or null. */
    Agent getReservedBy();

    /** The entity this unit is serving, or null. */
    Agent getServicedEntity();

    boolean isAttached();

    void setAttached(boolean attached);

    /** The task the unit performs now, or null when it is idle. */
    ResourceUnitTask currentTask();

    ResourceTaskType currentTaskType();

    /** Gives the unit a task: it starts at once when it may preempt the current one, else it waits. */
    void addTask(ResourceUnitTask task);

    void removeTask(ResourceUnitTask task);

    /**
     * Whether a Release block releasing "all" units takes this one.
     */
    default boolean isEligibleForDefaultReleaseAll() {
        // True by default, so a "release all" takes every unit unless an implementation overrides
        // this.
        return true;
    }

    double getUtilization();

    void resetStats();

    double timeInState(ResourceUsageState state);

    double timeInState(ResourceUsageState state, TimeUnits units);

    double totalDowntime();

    double totalRepairTime();

    double totalMaintenanceTime();

    double totalBreaksTime();

    double totalCustomTasksTime();

    double totalDowntime(TimeUnits units);

    double totalRepairTime(TimeUnits units);

    double totalMaintenanceTime(TimeUnits units);

    double totalBreaksTime(TimeUnits units);

    double totalCustomTasksTime(TimeUnits units);

    void setHomeLocation(INode home);

    INode getHomeLocation();

    void setHomePosition(double x, double y);

    void setHomePosition(double x, double y, double z);

    double getHomeX();

    double getHomeY();

    double getHomeZ();

    double getHomeRotation();
}
