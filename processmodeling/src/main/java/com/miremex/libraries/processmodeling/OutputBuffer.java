/*
 * Stores agents in the order they arrive and hands them to an embedded OutputBlock whose out port
 * becomes this block's own. Taking an agent adds it to the list and offers it unless it is
 * suspended. The embedded block's overrides read and shrink that same list when the next block
 * pulls or accepts an agent, and they forward the exit hooks here. suspend and resume withdraw and
 * renew an offer while the agent stays stored, and remove takes an agent out without it passing
 * the port. doCreate copies the port settings into the embedded block before that block is
 * created.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Embedded store of agents that are done in their block and wait to leave through {@link #out}
 * (in the order they were taken). A suspended agent stays in the store but is not offered.
 */
public class OutputBuffer<T extends Agent> extends DEBlock implements EntityContainer<T>, Iterable<T> {

	private static final long serialVersionUID = 1L;

	public boolean pushProtocol;
	public boolean allowDisconnectedOutPort;
	/** The block that removes its agents when one of them is removed through this store. */
	public EntityContainer<?> onBeforeRemoveListener;

	/**
	 * Holds all stored agents, suspended ones included, in the order they were taken; this order
	 * decides which agent a pull gets first.
	 */
	private final List<T> entities = new ArrayList<>();
	/**
	 * Subset of the stored agents that are held back from offers.
	 */
	private final Set<T> suspended = new LinkedHashSet<>();

	public OutputBlock<T> output;
	public OutPort out;

	public OutputBuffer(Engine engine, Agent owner, AgentList<?> population) {
		super(engine, owner, population);
		// The embedded block has this buffer as its owner and no population; its overrides are the
		// only link between the port and the list.
		output = new OutputBlock<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public T entityRetrievalByRequest(List<DEPort> path, boolean requestedByDestination) {
				// Scans in take order and gives out the first agent that is not suspended and is
				// offered along the pull's path. Removing inside the loop is fine because the
				// method returns at once.
				for (T agent : entities) {
					if (!suspended.contains(agent) && isReadyForTransmission(agent, path)) {
						entities.remove(agent);
						return agent;
					}
				}
				return null;
			}

			@Override
			public void entityRetrievalImmediate(T agent) {
				// For a push, the accepting block already has the agent, so only the list entry is
				// removed.
				entities.remove(agent);
			}

			@Override
			public void onAtExit(T agent) {
				OutputBuffer.this.onAtExit(agent);
			}

			@Override
			public void onExit(T agent) {
				OutputBuffer.this.onExit(agent);
			}
		};
		// The buffer's out is the same port object, so connections made to it reach the embedded
		// block.
		out = output.out;
	}

	public boolean _allowDisconnectedOutPort_DefaultValue_xjal() {
		return false;
	}

	public EntityContainer<?> _onBeforeRemoveListener_DefaultValue_xjal() {
		return null;
	}

	public void set_pushProtocol(boolean pushProtocol) {
		this.pushProtocol = pushProtocol;
		// The value is forwarded at once, whereas allowDisconnectedOutPort reaches the embedded
		// block only in doCreate.
		output.set_pushProtocol(pushProtocol);
	}

	public void onAtExit(T agent) {
	}

	public void onExit(T agent) {
	}

	/** Called when an agent is put into the store. */
	public void onAddedToContents(T agent) {
	}

	@Override
	public void onRemove(T agent) {
	}

	/** Stores the agent and offers it. */
	public void take(T agent) {
		takeEntity(agent, false);
	}

	/** Stores the agent; a suspended one is kept without being offered until it is resumed. */
	public void takeEntity(T agent, boolean suspend) {
		entities.add(agent);
		// The hook runs before the offer, so it sees the agent before the agent can leave.
		onAddedToContents(agent);
		if (suspend) {
			suspended.add(agent);
		} else {
			output.notifyReady(agent);
		}
	}

	public void takeAll(Collection<? extends T> agents, boolean suspend) {
		// Iterates over a copy, so the given collection may change while its agents are being
		// taken.
		for (T agent : new ArrayList<T>(agents)) {
			takeEntity(agent, suspend);
		}
	}

	@Override
	public int size() {
		return entities.size();
	}

	public boolean isEmpty() {
		return entities.isEmpty();
	}

	public T get(int index) {
		return entities.get(index);
	}

	@Override
	public Iterator<T> iterator() {
		return entities.iterator();
	}

	public int sizeSuspended() {
		return suspended.size();
	}

	public boolean isSuspended(Agent agent) {
		return suspended.contains(agent);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T suspend(Agent agent) {
		// Returns null when the agent is not stored or is already suspended; otherwise its offer
		// is withdrawn and it keeps its place in the list.
		if (!entities.contains(agent) || !suspended.add((T) agent)) {
			return null;
		}
		output.cancelReady(agent);
		return (T) agent;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T resume(Agent agent) {
		if (!suspended.remove(agent)) {
			return null;
		}
		// The agent kept its list position while suspended, so pulls still rank it by when it was
		// taken.
		output.notifyReady((T) agent);
		return (T) agent;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T remove(Agent agent) {
		// With a listener set, the listener does the removal and supplies the result; this store's
		// own removal is not run here.
		if (onBeforeRemoveListener != null) {
			return (T) onBeforeRemoveListener.remove(agent);
		}
		return remove(agent, null);
	}

	/** Takes the agent out of the store without it leaving through {@link #out}. */
	@SuppressWarnings("unchecked")
	public T remove(Agent agent, FlowchartBlock destination) {
		// An agent that is not stored gives null, and nothing else happens.
		if (!entities.remove(agent)) {
			return null;
		}
		// The offer is withdrawn before onRemove runs, so the hook sees an agent that is no longer
		// ready to leave.
		output.cancelReady(agent);
		suspended.remove(agent);
		onRemove((T) agent);
		return (T) agent;
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// The embedded block must have its parameters before it is created.
		output.pushProtocol = pushProtocol;
		output.allowDisconnectedOutPort = allowDisconnectedOutPort;
		output.createAsEmbedded();
	}

	@Override
	public void doStart() {
		super.doStart();
		output.startAsEmbedded();
	}
}
