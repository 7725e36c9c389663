/*
 * Collapses any number of trigger calls into one deferred run of action at the current model time.
 * The pending event is the only state, and destroying the block cancels it.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;

/**
 * Runs {@link #action()} once, in a separate event at the current time, however many times it was
 * triggered before that event.
 */
public abstract class AsynchronousSingleAction_xjal extends DEBlock {

	private static final long serialVersionUID = 1L;

	private transient Engine.Event pending;

	public AsynchronousSingleAction_xjal(Engine engine, Agent owner, AgentList<?> population) {
		super(engine, owner, population);
	}

	public abstract void action();

	public void trigger() {
		// Later triggers while the event is waiting are dropped, so action runs once for all of
		// them.
		if (pending == null) {
			pending = getEngine().schedule(time(), () -> {
				// Cleared before action so that a trigger inside action schedules a fresh run.
				pending = null;
				action();
			});
		}
	}

	public void schedule() {
		trigger();
	}

	@Override
	public void onDestroy() {
		// Cancels a waiting run so action never fires after the block is destroyed.
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
		super.onDestroy();
	}
}
