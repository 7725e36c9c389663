// Stand-in for the simulation engine (host): a transition that fires when its condition holds.
package com.miremex.engine;

/**
 * Once started, the owner's condition ({@link Agent#testConditionOf(TransitionCondition)}) is
 * tested in an event of its own at the current time, and again after each
 * {@link Statechart#onChange()}; the first time it holds, the transition is taken
 * ({@link Agent#executeActionOf(TransitionCondition)}).
 */
public class TransitionCondition extends Transition {
    private transient Engine.Event check;

    public TransitionCondition(Agent owner) {
        super(owner);
    }

    @Override
    public void start() {
        getAgent().getStatechartOf(this).onStarted(this);
        scheduleCheck();
    }

    /** Tests the condition at the current time, after the code running now (once however often it is asked). */
    void scheduleCheck() {
        if (check != null) {
            return;
        }
        Agent owner = getAgent();
        check = owner.getEngine().schedule(owner.time(), () -> {
            check = null;
            Statechart<?> statechart = owner.getStatechartOf(this);
            if (statechart.isStarted(this) && owner.testConditionOf(this)) {
                statechart.onCancelled(this);
                owner.executeActionOf(this);
            }
        });
    }

    @Override
    public void cancel() {
        if (check != null) {
            check.cancel();
            check = null;
        }
        getAgent().getStatechartOf(this).onCancelled(this);
    }

    @Override
    public String toString() {
        return getAgent().getNameOf(this);
    }
}
