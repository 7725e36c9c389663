/*
 * Holds per-model library settings and two shared Release blocks, made in doCreate, for units of
 * cancelled seizes. It also coordinates agent transfers. While transfersInProgress is above zero,
 * entries that are offered agents register through deferReceipt, and runDeferredReceipts later
 * lets them take those agents in the order they registered. Instances are made and created through
 * getSettings_xjal.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;

/**
 * Settings of the library for one model, shared by its blocks (see DEBlock.getLibrarySettings).
 */
public class PMLSettings extends Agent {

	private static final long serialVersionUID = 1L;

	/** Number of places an animation location has for a block of unlimited capacity. */
	int animationLocationInitialCapacity = 100;

	/** Distance (in pixels) between the resource units attached to one agent. */
	double offsetForAttachedUnits = 10;

	/**
	 * Transfers of agents under way in the model. An agent offered to a block meanwhile is taken in
	 * once they are done, so blocks never take agents in the middle of another transfer.
	 */
	int transfersInProgress;
	private final java.util.ArrayDeque<InputBlock<?>> deferredInputs = new java.util.ArrayDeque<>();

	void deferReceipt(InputBlock<?> input) {
		// Each entry is queued at most once, however often it defers.
		if (!deferredInputs.contains(input)) {
			deferredInputs.add(input);
		}
	}

	/** Lets the entries that were offered agents during the transfers take them, in turn. */
	void runDeferredReceipts() {
		InputBlock<?> input;
		// The counter is checked before each entry, so if a receipt starts a new transfer the loop
		// stops and the remaining entries wait for a later call.
		while (transfersInProgress == 0 && (input = deferredInputs.poll()) != null) {
			input.receivePendingEntities(false);
		}
	}

	/** Releases that take the units of a cancelled seize: they stay where they are / go home. */
	Release<?> releaseForCanceledUnitsStayingWhereTheyAre;
	Release<?> releaseForCanceledUnitsReturningHome;

	public PMLSettings(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		super(engine, owner, population);
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// Made after super.doCreate. One release keeps units where they are; the other sends
		// moving units home.
		releaseForCanceledUnitsStayingWhereTheyAre = newCanceledUnitsRelease(false);
		releaseForCanceledUnitsReturningHome = newCanceledUnitsRelease(true);
	}

	/** A Release taking the units of a cancelled seize; moving units go home only if {@code toHome}. */
	private Release<Agent> newCanceledUnitsRelease(boolean toHome) {
		Release<Agent> release = new Release<Agent>(getEngine(), this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean movingGoHome(Agent entity, Agent unit) {
				return toHome;
			}
		};
		// Defaults are set before the embedded create and start, so the release runs with them.
		release.setParametersToDefaultValues();
		release.createAsEmbedded();
		release.startAsEmbedded();
		return release;
	}

	/** Makes the settings the holder agent keeps for its model. */
	static PMLSettings getSettings_xjal(Agent holder) {
		// Each call makes a new settings agent owned by the holder; it is created here but not
		// started.
		PMLSettings settings = new PMLSettings(holder.getEngine(), holder, null);
		settings.create();
		return settings;
	}

	/** An agent was taken out of a block other than through its exit: the block's hook runs. */
	@SuppressWarnings("unchecked")
	<T extends Agent> void onEntityRemoved(T agent, Agent block) {
		// Blocks that are not entity containers have no removal hook and are skipped.
		if (block instanceof EntityContainer) {
			((EntityContainer<T>) block).onRemove(agent);
		}
	}
}
