/*
 * Common base of the flowchart blocks: each block gets a TransferMonitor counting agents in and
 * out, a removal hook that refreshes statistics through updateUtilizationStats, and access to one
 * PMLSettings per root model agent. That settings object is created on first use and shared by all
 * blocks and pools under that root. The hooks here do nothing, so subclasses that track usage or
 * detachment override them. InputBlock relies on the shared settings to count transfers in
 * progress.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;

/**
 * Base of the flowchart blocks and of the blocks embedded in them. An embedded block stands for
 * its owner: an agent in it is, for the model, in the owner block.
 */
public class DEBlock extends FlowchartBlock {

	private static final long serialVersionUID = 1L;

	static {
		// Runs once when the class loads, so ExtEntityImpl.registerFactory has run before any
		// block instance exists.
		ExtEntityImpl.registerFactory();
	}

	/**
	 * Final and created with each block, so the counters live with the block and are serialized
	 * with it.
	 */
	private final TransferMonitor transferMonitor = new TransferMonitor();

	public DEBlock() {
	}

	public DEBlock(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		super(engine, owner, population);
	}

	public boolean isStatisticsCollected() {
		return true;
	}

	/** The settings of the library for the model this block is in. */
	PMLSettings getLibrarySettings() {
		return getLibrarySettings(this);
	}

	/** The settings of the library for the model {@code agent} is in, shared by all its blocks and pools. */
	static PMLSettings getLibrarySettings(Agent agent) {
		ExtRootModelAgent root = agent.getRootAgent().ext(ExtRootModelAgent.class);
		// The holder sits on the root agent under PM_SETTINGS, which is what makes all blocks of
		// one model share it.
		PmlSettingsAgent holder = (PmlSettingsAgent) root.getCustomObject(Utils.SettingsKey.PM_SETTINGS);
		// A destroyed holder is replaced just like a missing one: a new PmlSettingsAgent is made
		// and stored again in both cases.
		if (holder == null || holder.isDestroyed()) {
			holder = new PmlSettingsAgent(agent.getEngine(), agent.getRootAgent(), null);
			root.setCustomObject(Utils.SettingsKey.PM_SETTINGS, holder);
		}
		return holder.getSettings();
	}

	/** An agent left the block (or was taken out of it): its statistics change. */
	void onAgentRemoved(Agent agent) {
		// Removal only refreshes statistics; with the empty updateUtilizationStats here it has no
		// effect until a subclass overrides that method.
		updateUtilizationStats();
	}

	/** Records the block's statistics after its contents changed. */
	void updateUtilizationStats() {
	}

	/** An agent is about to leave the block other than through its exit. */
	void onAgentDetached(Agent agent) {
	}

	TransferMonitor getTransferMonitor() {
		return transferMonitor;
	}

	/** Counts the agents that came to the block and that left it through its out ports. */
	static final class TransferMonitor implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Each counter grows by one per call and is never reset in this class.
		 */
		long entered;
		long exited;

		void enqueue(EntityPortState state) {
			entered++;
		}

		void entityExited(OutPort port, EntityPortState state) {
			exited++;
		}
	}
}
