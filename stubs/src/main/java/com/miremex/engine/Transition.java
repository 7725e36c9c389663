// Stand-in for the simulation engine (host): a transition of a statechart.
package com.miremex.engine;

import java.io.Serializable;

/** Started when its source state is entered and cancelled when it is left; the owner answers its statechart. */
public abstract class Transition implements EventOriginator, Serializable {
    private final Agent owner;

    protected Transition(Agent owner) {
        this.owner = owner;
    }

    public Agent getAgent() {
        return owner;
    }

    public abstract void start();

    public abstract void cancel();
}
