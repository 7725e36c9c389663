/*
 * Tracks the agents a block has made ready to leave and moves them out through one out port: the
 * port either pushes an agent to the next block when that block accepts it, or the next block
 * pulls it later. The ready set is shared by the port's callbacks and the public methods.
 * notifyReady adds an agent and offers it; cancelReady and onEntryReady withdraw it; a pull or a
 * delivery removes it and runs onExit. Subclasses supply the removal hooks
 * entityRetrievalByRequest and entityRetrievalImmediate, while a pass-through exit forwards pulls
 * to its input block's entry.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Embedded exit of a block. The block marks an agent ready ({@link #notifyReady}); the agent is then
 * offered through {@link #out} to the next block, which takes it at once or later (pulling it). A
 * pass-through exit ({@link #instantTransmissionFromInput()}) takes agents straight from the
 * block's {@link #inputBlock()}.
 */
public class OutputBlock<T extends Agent> extends DEBlock {

	private static final long serialVersionUID = 1L;

	public boolean pushProtocol;
	public boolean allowDisconnectedOutPort;

	/** Agents offered through {@link #out} and not yet gone. */
	private final Set<Agent> ready = new LinkedHashSet<>();

	/**
	 * The port's overrides tie the ready set to the port's pull, push and withdrawal callbacks.
	 */
	public OutPort out = new OutPort(this, false) {
		private static final long serialVersionUID = 1L;

		@Override
		@SuppressWarnings("unchecked")
		Agent pullEntity(List<DEPort> path, boolean byRequest) {
			// A pull goes to the input block's entry when this is a pass-through exit with an
			// input present; otherwise it asks the retrieval hook for an agent matching the path.
			// A null result means nothing leaves and the ready set is unchanged.
			InputBlock<?> from = inputBlock();
			T agent = instantTransmissionFromInput() && from != null
					? (T) from.in.receiveAnyEntity(path, byRequest)
					: entityRetrievalByRequest(path, byRequest);
			if (agent != null) {
				exited(agent);
			}
			return agent;
		}

		@Override
		@SuppressWarnings("unchecked")
		void deliverTo(InPort inPort, Agent agent) {
			// For a push, the block takes the agent out first; only then is the agent dropped from
			// the ready set and onExit run.
			entityRetrievalImmediate((T) agent);
			exited((T) agent);
		}

		@Override
		public boolean isReadyToExit() {
			// Readiness comes from the set alone, so an agent that has been withdrawn no longer
			// counts.
			return !ready.isEmpty();
		}

		@Override
		@SuppressWarnings("unchecked")
		void onEntryReady(Agent agent, boolean source) {
			// a pass-through exit further on the withdrawn route withdraws its own offer
			if (!source && ready.remove(agent)) {
				// Only an agent still in the set runs the hook, so a repeated withdrawal notice
				// runs it once; with source true nothing happens here.
				onCancelExit((T) agent, true);
			}
		}
	};

	public OutputBlock(Engine engine, Agent owner, AgentList<?> population) {
		super(engine, owner, population);
	}

	public boolean _pushProtocol_DefaultValue_xjal() {
		return false;
	}

	public boolean _allowDisconnectedOutPort_DefaultValue_xjal() {
		return false;
	}

	public void set_pushProtocol(boolean pushProtocol) {
		this.pushProtocol = pushProtocol;
	}

	public void set_allowDisconnectedOutPort(boolean allowDisconnectedOutPort) {
		this.allowDisconnectedOutPort = allowDisconnectedOutPort;
	}

	/** Gives the agent the block offers to a pull along {@code path}, taking it out of the block. */
	public T entityRetrievalByRequest(List<DEPort> path, boolean requestedByDestination) {
		// By default there is nothing to give; blocks that hold agents override this.
		return null;
	}

	/** Takes the agent out of the block: the next block accepted it. */
	public void entityRetrievalImmediate(T agent) {
	}

	/** Called when the agent becomes ready to leave. */
	public void onAtExit(T agent) {
	}

	/** Called when the agent has left through {@link #out}. */
	public void onExit(T agent) {
	}

	/** Called when the agent is no longer offered. */
	public void onCancelExit(T agent, boolean offered) {
	}

	/** True when agents pass from {@link #inputBlock()} straight to this exit. */
	public boolean instantTransmissionFromInput() {
		return false;
	}

	/** The entry this exit takes agents from when it passes them through. */
	public InputBlock inputBlock() {
		return null;
	}

	/** Marks the agent ready to leave and offers it to the block connected to {@link #out}. */
	public void notifyReady(T agent) {
		// A second notifyReady for an agent already offered returns here, so the agent is neither
		// announced nor sent twice.
		if (!ready.add(agent)) {
			return;
		}
		// The hook runs before the offer is sent, so it always comes before the agent's exit.
		onAtExit(agent);
		// The optional flag is set from the field before every send, so a change to
		// allowDisconnectedOutPort applies from the next offer on.
		out.setOptionalIn(allowDisconnectedOutPort);
		out.sendEntity(agent);
	}

	/**
	 * Withdraws the offer of the agent: the blocks it was offered to, from the next one on, are
	 * told, and the agent waits again where its route then ends.
	 */
	@SuppressWarnings("unchecked")
	public void cancelReady(Agent agent) {
		// Agents that are not offered are ignored, so a repeated cancel does nothing.
		if (!ready.remove(agent)) {
			return;
		}
		ExtEntityImpl state = agent.ext(Utils.ENTITY_CLASS);
		// The entity state's hold on this port is cancelled only when it has one; the hook below
		// runs in either case.
		if (state.hasReadyNotificationLock(out)) {
			state.cancel(out);
		}
		onCancelExit((T) agent, true);
	}

	public boolean hasReady(Agent agent) {
		return ready.contains(agent);
	}

	public boolean isStateReady(EntityPortState state) {
		return ready.contains(state.getAgent());
	}

	public boolean holds(EntityPortState state) {
		return isStateReady(state);
	}

	/** True when the agent is ready here and offered along the route a pull follows. */
	public boolean isReadyForTransmission(T agent, List<DEPort> path) {
		return ready.contains(agent) && agent.ext(Utils.ENTITY_CLASS).matchesPorts(path);
	}

	/** The agent the block took out must be the one that left. */
	public void checkRetrieved(T expected, T retrieved) {
		// Compares by identity; a mismatch is an internal error that names this block.
		if (expected != retrieved) {
			throw error("Internal error: %s released %s instead of %s", getFullName(), retrieved, expected);
		}
	}

	public boolean isConnected() {
		return out.isConnected();
	}

	public int count() {
		return out.count();
	}

	private void exited(T agent) {
		// The agent is removed from the set first, so onExit sees it as no longer ready.
		ready.remove(agent);
		onExit(agent);
	}
}
