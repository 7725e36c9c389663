/*
 * Defers a per-object action to a later event at the same model time, with at most one pending
 * event per object. The map remembers each object's pending event, in schedule order, so a repeat
 * call is dropped and cancel can revoke it. The entry leaves the map before the action runs.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;

import java.util.LinkedHashMap;

/**
 * Embedded helper of a block: runs {@link #action(Object)} for each scheduled object as a
 * separate event at the current model time, in the order they were scheduled. An object has at
 * most one pending run.
 */
public abstract class AsynchronousExecutor_xjal<T> extends Agent {

    /**
     * Maps each object to its pending event; an object's key exists only while its event is
     * waiting.
     */
    private final LinkedHashMap<T, Engine.Event> pending = new LinkedHashMap<>();

    public AsynchronousExecutor_xjal(Engine engine, Agent owner, AgentList<?> ownerPopulation) {
        super(engine, owner, ownerPopulation);
    }

    public abstract void action(Object object);

    public void schedule(T object) {
        // A second request before the first runs is ignored rather than queued.
        if (pending.containsKey(object)) {
            return;
        }
        pending.put(object, getEngine().schedule(time(), () -> {
            // The entry is removed before action runs, so the action may schedule the same object
            // again.
            pending.remove(object);
            action(object);
        }));
    }

    public void cancel(T object) {
        // Cancelling an object that has no pending event does nothing.
        Engine.Event event = pending.remove(object);
        if (event != null) {
            event.cancel();
        }
    }

    public boolean isScheduled(T object) {
        return pending.containsKey(object);
    }
}
