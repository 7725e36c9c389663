// Stand-in for the simulation engine (host): a statechart of an agent.
package com.miremex.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's generated code enters and leaves the states: it sets the active simple state
 * ({@link #setActiveState_xjal}) and starts and cancels the transitions of the states it enters and
 * leaves. The statechart tells which states are active, delivers messages to the started message
 * transitions, and stops all of them on {@link #onDestroy()}.
 * <p>A message given to {@link #fireEvent} is delivered in an event of its own at the current
 * time, after the code that fired it has finished. It is taken by the first started message
 * transition (in the order they were started) whose test accepts it, and is lost if none does.
 */
public class Statechart<STATES extends Enum<STATES>> implements Serializable {
    private final Agent agent;
    private STATES activeSimpleState;
    private final List<Transition> started = new ArrayList<>();
    private final transient List<Engine.Event> deliveries = new ArrayList<>();
    private boolean destroyed;

    /**
     * @param agent the agent whose generated code runs the statechart
     * @param options generated code's options of the statechart; the stand-in needs none
     */
    public Statechart(Agent agent, short options) {
        this.agent = agent;
    }

    /** Enters the initial state: the agent's action of this statechart. */
    public void start() {
        destroyed = false;
        agent.executeActionOf(this);
    }

    public void setActiveState_xjal(STATES state) {
        activeSimpleState = state;
    }

    public STATES getActiveSimpleState() {
        return activeSimpleState;
    }

    /** True when {@code state} is the active simple state or one of the composite states that hold it. */
    public boolean isStateActive(STATES state) {
        for (Enum<?> s = activeSimpleState; s != null; s = ((IStatechartState<?, ?>) s).getContainerState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    public void fireEvent(Object message) {
        if (destroyed) {
            return;
        }
        Engine.Event[] delivery = new Engine.Event[1];
        delivery[0] = agent.getEngine().schedule(agent.time(), () -> {
            deliveries.remove(delivery[0]);
            deliver(message);
        });
        deliveries.add(delivery[0]);
    }

    private void deliver(Object message) {
        for (Transition transition : new ArrayList<>(started)) {
            if (transition instanceof TransitionMessage && started.contains(transition)
                    && agent.testMessageOf((TransitionMessage) transition, message)) {
                started.remove(transition);
                agent.executeActionOf((TransitionMessage) transition, message);
                return;
            }
        }
    }

    void onStarted(Transition transition) {
        if (!started.contains(transition)) {
            started.add(transition);
        }
    }

    void onCancelled(Transition transition) {
        started.remove(transition);
    }

    boolean isStarted(Transition transition) {
        return started.contains(transition);
    }

    /** Called when the agent's variables change: the started condition transitions test their conditions again. */
    public void onChange() {
        for (Transition transition : started) {
            if (transition instanceof TransitionCondition) {
                ((TransitionCondition) transition).scheduleCheck();
            }
        }
    }

    /** Cancels every started transition and every message not yet delivered; later messages are ignored. */
    public void onDestroy() {
        destroyed = true;
        for (Transition transition : new ArrayList<>(started)) {
            transition.cancel();
        }
        for (Engine.Event delivery : deliveries) {
            delivery.cancel();
        }
        deliveries.clear();
    }

    @Override
    public String toString() {
        return agent.getNameOf(this) + " in " + activeSimpleState;
    }
}
