// Stand-in for the simulation engine (host): a transition a message triggers.
package com.miremex.engine;

/**
 * Once started it waits for the messages fired in its statechart: the owner tests each one
 * ({@link Agent#testMessageOf}) and runs the action of the first it accepts
 * ({@link Agent#executeActionOf(TransitionMessage, Object)}).
 */
public class TransitionMessage extends Transition {
    public TransitionMessage(Agent owner) {
        super(owner);
    }

    @Override
    public void start() {
        getAgent().getStatechartOf(this).onStarted(this);
    }

    @Override
    public void cancel() {
        getAgent().getStatechartOf(this).onCancelled(this);
    }

    @Override
    public String toString() {
        return getAgent().getNameOf(this);
    }
}
