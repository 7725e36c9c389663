/*
 * Receives resource units into a unit flowchart and hands each one to the inherited entry logic of
 * Enter, which sends it on through out. Both routes in lead to the same place: takeUnit, used for
 * a unit seized by a Seize block, calls startTask, used for a unit starting a downtime task.
 * startTask then calls take. The block keeps only two settings: the pool it serves and the
 * defaultUnitsStart flag, which is false by default.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;

/**
 * Start of a flowchart that resource units go through: the preparation of units seized by a Seize
 * block (moving to the entity ...), or the task of a downtime of type TASK_FLOWCHART. A unit enters
 * here and leaves through {@code out}; the flowchart ends at a ResourceTaskEnd block (or at the
 * Seize block's unit input).
 */
public class ResourceTaskStart<T extends Agent> extends Enter<T> {

    /** The pool whose units start here; null for units of all pools. */
    public ResourcePool<?> resourcePool;

    public boolean defaultUnitsStart;

    public ResourceTaskStart(Engine engine, Agent owner, AgentList<?> ownerPopulation) {
        super(engine, owner, ownerPopulation);
    }

    public boolean _defaultUnitsStart_DefaultValue_xjal() {
        return false;
    }

    public ResourcePool<?> getResourcePool() {
        return resourcePool;
    }

    /** A seized unit starts its preparation here. */
    public void takeUnit(Agent unit) {
        // A seized unit's preparation goes through exactly the same path as a task start, so both
        // kinds of unit leave through the same out port.
        startTask(unit);
    }

    /** A unit starts the flowchart of its task here. */
    @SuppressWarnings("unchecked")
    public void startTask(Agent unit) {
        // The unchecked cast is not checked when it runs; the unit must really be of the block's
        // agent type T for the later flowchart blocks to handle it.
        take((T) unit);
    }

    private static final long serialVersionUID = 1L;
}
