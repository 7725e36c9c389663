// Stand-in for the simulation engine (host): a one-off event an agent schedules at run time.
package com.miremex.engine;

import java.io.Serializable;

/** Scheduled in the engine's queue on construction; {@link #reset()} cancels it. */
public abstract class DynamicEvent implements EventOriginator, Serializable {
    private final Agent owner;
    private transient Engine.Event scheduled;
    private transient boolean current;

    /**
     * @param timeout model time from now, or the absolute model time when {@code absoluteTime}
     */
    protected DynamicEvent(Agent owner, double timeout, boolean absoluteTime) {
        this.owner = owner;
        double at = absoluteTime ? timeout : owner.time() + timeout;
        scheduled = owner.getEngine().schedule(at, () -> {
            scheduled = null;
            current = true;
            try {
                execute();
            } finally {
                current = false;
            }
        });
    }

    protected DynamicEvent(Agent owner, double timeout, TimeUnits units, boolean absoluteTime) {
        this(owner, owner.toModelTime(timeout, units), absoluteTime);
    }

    public Agent getAgent() {
        return owner;
    }

    /** The event's action; subclasses call super first. */
    public void execute() {
    }

    public void reset() {
        if (scheduled != null) {
            scheduled.cancel();
            scheduled = null;
        }
    }

    /** True while the event's action runs. */
    public boolean isCurrent() {
        return current;
    }
}
