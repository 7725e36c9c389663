/*
 * Holds what a material handling unit outside any resource pool needs for its downtime. Each
 * downtime handler leaves the task that starts its next downtime in a map keyed by that handler
 * and later takes it back. The unit waits in a delay block while it moves to its maintenance
 * location.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.libraries.processmodeling.Delay;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries out the maintenance (downtime) of a material handling unit that is no resource pool
 * unit, such as a crane: each of the unit's downtime handlers (MaintenanceTaskHandler) leaves the
 * task that starts its next downtime here until it takes it back; the unit waits in
 * {@link #moveToMaintLocationDelay} while it moves to its maintenance location, keeping
 * {@link #getSafeHeight()} over obstacles.
 */
public class MaintenanceController_xjal extends MHLBlock_xjal {
    private static final long serialVersionUID = 1L;

    /** The block whose downtime this controller carries out. */
    @MireMexCustomSerialization
    transient Owner owner;

    /** The unit waits here while it moves to its maintenance location. */
    public Delay<Agent> moveToMaintLocationDelay;

    private double safeHeight;
    private double busyTime;
    /**
     * Keyed by handler, so a second addTask for the same handler replaces its task, and removeTask
     * for a handler with no task changes nothing. LinkedHashMap keeps the order in which handlers
     * first left their tasks.
     */
    private final Map<MaintenanceTaskHandler<?>, Runnable> tasks = new LinkedHashMap<>();

    public MaintenanceController_xjal(Engine engine, Agent owner, AgentList<? extends MaintenanceController_xjal> population) {
        super(engine, owner, population);
        // Made in the constructor with this controller as its owner, so the delay exists before
        // any unit is sent to maintenance.
        moveToMaintLocationDelay = new Delay<>(engine, this, null);
    }

    /** Leaves {@code task}, which starts the next downtime of {@code handler}, with the controller. */
    void addTask(MaintenanceTaskHandler<?> handler, Runnable task) {
        tasks.put(handler, task);
    }

    /** Takes back the task {@code handler} left. */
    void removeTask(MaintenanceTaskHandler<?> handler) {
        tasks.remove(handler);
    }

    /** How long (model time) the unit has been busy. */
    double getBusyTime() {
        return busyTime;
    }

    /** Height (meters) the unit keeps over obstacles on its way to maintenance. */
    double getSafeHeight() {
        return safeHeight;
    }

    /** The block a maintenance controller serves: its Downtime block. */
    static class Owner implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        transient FlowchartBlock downtimeBlock;
    }
}
