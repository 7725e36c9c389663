// Stand-in for the simulation engine (host): a timeout event of an agent, in one of three modes.
package com.miremex.engine;

import java.io.Serializable;

/**
 * The owner tells the mode ({@link Agent#getModeOf}), the first occurrence time and the period
 * ({@link Agent#getFirstOccurrenceTime}, {@link Agent#evaluateTimeoutOf}) and runs the action
 * ({@link Agent#executeActionOf}). User-controlled timeouts wait for restart calls; the others are
 * scheduled by {@link #start()}, once or cyclically.
 */
public class EventTimeout implements EventOriginator, Serializable {
    public enum Mode { EVENT_TIMEOUT_MODE_USER, EVENT_TIMEOUT_MODE_ONCE, EVENT_TIMEOUT_MODE_CYCLIC }

    private final Agent owner;
    private transient Engine.Event scheduled;

    public EventTimeout(Agent owner) {
        this.owner = owner;
    }

    /** Schedules a once or cyclic timeout at its first occurrence time; a user-controlled one waits. */
    public void start() {
        if (owner.getModeOf(this) != Mode.EVENT_TIMEOUT_MODE_USER) {
            restartTo(owner.getFirstOccurrenceTime(this));
        }
    }

    /** Restarts the timeout after the owner's timeout value. */
    public void restart() {
        restart(owner.evaluateTimeoutOf(this));
    }

    /** Restarts the timeout to occur {@code dt} model time units from now. */
    public void restart(double dt) {
        restartTo(owner.time() + dt);
    }

    public void restart(double dt, TimeUnits units) {
        restart(owner.toModelTime(dt, units));
    }

    /** Restarts the timeout to occur at the absolute model time {@code t}; at infinity it stays idle. */
    public void restartTo(double t) {
        reset();
        if (t != Double.POSITIVE_INFINITY) {
            scheduled = owner.getEngine().schedule(t, this::execute);
        }
    }

    /** Cancels the pending occurrence, if any. */
    public void reset() {
        if (scheduled != null) {
            scheduled.cancel();
            scheduled = null;
        }
    }

    public boolean isActive() {
        return scheduled != null;
    }

    /** Model time left to the pending occurrence; infinity when none is pending. */
    public double getRest() {
        return scheduled == null ? Double.POSITIVE_INFINITY : scheduled.getTime() - owner.time();
    }

    /** Time left to the pending occurrence in {@code units}. */
    public double getRest(TimeUnits units) {
        return owner.toTimeUnits(getRest(), units);
    }

    /** Runs the owner's action; a cyclic timeout is scheduled again first. */
    public void execute() {
        scheduled = null;
        if (owner.getModeOf(this) == Mode.EVENT_TIMEOUT_MODE_CYCLIC) {
            restart();
        }
        owner.executeActionOf(this);
    }

    public void onDestroy() {
        reset();
    }

    @Override
    public String toString() {
        return owner.getNameOf(this) + (isActive() ? " in " + getRest() : " (idle)");
    }
}
