// Stand-in for the simulation engine (host): a transition that fires a time after its state is entered.
package com.miremex.engine;

/** Once started it fires after the owner's timeout ({@link Agent#evaluateTimeoutOf(TransitionTimeout)}) unless cancelled. */
public class TransitionTimeout extends Transition {
    private transient Engine.Event scheduled;

    public TransitionTimeout(Agent owner) {
        super(owner);
    }

    @Override
    public void start() {
        cancel();
        Agent owner = getAgent();
        owner.getStatechartOf(this).onStarted(this);
        scheduled = owner.getEngine().schedule(owner.time() + owner.evaluateTimeoutOf(this), () -> {
            scheduled = null;
            owner.getStatechartOf(this).onCancelled(this);
            owner.executeActionOf(this);
        });
    }

    @Override
    public void cancel() {
        if (scheduled != null) {
            scheduled.cancel();
            scheduled = null;
        }
        getAgent().getStatechartOf(this).onCancelled(this);
    }

    public boolean isActive() {
        return scheduled != null;
    }

    @Override
    public String toString() {
        return getAgent().getNameOf(this) + (isActive() ? " in " + (scheduled.getTime() - getAgent().time()) : " (idle)");
    }
}
