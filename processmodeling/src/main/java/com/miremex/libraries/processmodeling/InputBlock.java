/*
 * Embedded entry block. An agent arriving at in goes through arrived, which forwards it to an
 * exit, keeps it pending in arrival order, or takes it in at once. Every receipt runs inside
 * transfer, which raises the transfersInProgress counter in the shared library settings; an agent
 * offered during a running transfer is deferred through the settings and taken in afterwards. The
 * owning block later pulls agents in through receiveEntity and receivePendingEntities. The
 * overridable predicates isOpen, forwardImmediatelyToOutput and receiveImmediately make the
 * decisions.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Embedded entry of a block. An agent offered at {@link #in} is passed straight on to an exit
 * ({@link #forwardImmediatelyToOutput}), taken in at once ({@link #receiveImmediately}) or kept
 * pending until the block takes it ({@link #receiveEntity}).
 */
public class InputBlock<T extends Agent> extends DEBlock {

	private static final long serialVersionUID = 1L;

	/** Agents offered here and neither taken in nor withdrawn, in arrival order. */
	private final Set<T> pending = new LinkedHashSet<>();

	public InPort in = new InPort(this) {
		private static final long serialVersionUID = 1L;

		@Override
		@SuppressWarnings("unchecked")
		void entityArrived(Agent agent, boolean byRequest) {
			// Every arrival at the port goes to arrived, where all the receipt decisions are made.
			arrived((T) agent);
		}

		@Override
		@SuppressWarnings("unchecked")
		void entityCancelled(Agent agent, boolean waitingFirst) {
			// pending.remove is true only when the agent was still waiting, and it becomes
			// onCancelEnter's pending flag.
			onCancelEnter((T) agent, pending.remove(agent));
		}

		@Override
		@SuppressWarnings("unchecked")
		void onAgentReceived(Agent agent, boolean first) {
			// Once taken in, the agent leaves the pending set; the port's first flag is passed on
			// as entered.
			pending.remove(agent);
			onEnter((T) agent, first);
		}

		@Override
		public boolean isCannotAccept() {
			// Refuses when either the block itself or an outer mapped port refuses.
			return InputBlock.this.isCannotAccept() || super.isCannotAccept();
		}
	};

	public InputBlock(Engine engine, Agent owner, AgentList<?> population) {
		super(engine, owner, population);
	}

	/** False while the block takes no agents in. */
	public boolean isOpen() {
		return true;
	}

	/** True when the arriving agent goes straight on to {@link #outputBlock}. */
	public boolean forwardImmediatelyToOutput(T agent, boolean arriving) {
		return false;
	}

	/** The exit an agent passed straight on leaves through. */
	public OutputBlock outputBlock(T agent, boolean arriving) {
		return null;
	}

	/** True when the block takes the offered agent in now. */
	public boolean receiveImmediately(T agent, boolean arriving) {
		return false;
	}

	/** Called when an agent is offered. */
	public void onAtEnter(T agent) {
	}

	/** Called when an offered agent is withdrawn; {@code pending} tells it waited here. */
	public void onCancelEnter(T agent, boolean pending) {
	}

	/** Called when an agent came in ({@code entered}) or passed through to an exit. */
	public void onEnter(T agent, boolean entered) {
	}

	public boolean isCannotAccept() {
		return false;
	}

	@SuppressWarnings("unchecked")
	private void arrived(T agent) {
		onAtEnter(agent);
		// A forwarded agent never enters the pending set; it goes straight to the exit.
		if (forwardImmediatelyToOutput(agent, true)) {
			outputBlock(agent, true).notifyReady(agent);
			return;
		}
		if (agent.ext(Utils.ENTITY_CLASS).inPort != in) {
			// already taken in while the block made room for it (a preemption)
			return;
		}
		// Added before the receipt check, so a refused or deferred agent stays queued for
		// receivePendingEntities.
		pending.add(agent);
		if (isOpen() && receiveImmediately(agent, true)) {
			PMLSettings settings = getLibrarySettings();
			// Example: while another block is inside transfer, transfersInProgress is 1, so this
			// receipt waits for the runDeferredReceipts that follows that transfer.
			if (in.isBusy() || settings.transfersInProgress > 0) {
				// offered during another transfer: taken in once that is done
				settings.deferReceipt(this);
			} else {
				receiveNow(agent);
				// After the direct receipt, pending agents the block now also accepts are taken
				// in, with arriving false.
				receivePendingEntities(false);
			}
		}
	}

	/** Completes the transfer of an agent waiting here, along the route it was offered by. */
	private void receiveNow(T agent) {
		transfer(() -> {
			in.receiveImmediately(agent);
			return agent;
		});
	}

	private T transfer(java.util.function.Supplier<Agent> receipt) {
		PMLSettings settings = getLibrarySettings();
		// The counter stays raised only around the receipt; finally lowers it even when the
		// receipt throws, so later arrivals are not deferred for good.
		settings.transfersInProgress++;
		Agent agent;
		try {
			agent = receipt.get();
		} finally {
			settings.transfersInProgress--;
		}
		// Runs after the counter is back down and outside finally, so a receipt that threw skips
		// the deferred ones.
		settings.runDeferredReceipts();
		@SuppressWarnings("unchecked")
		T received = (T) agent;
		return received;
	}

	/**
	 * Offers the agent waiting at {@link #in} to the block again, as on its arrival: the block
	 * takes it in if it can. The block made room for it, so while it waits it goes before the others.
	 */
	public T receiveEntity(T agent) {
		// Removed first so arrived can add it back. If it is still pending afterwards, it moves to
		// the front: pending [B, C] with A offered again and refused becomes [B, C, A], then [A,
		// B, C].
		pending.remove(agent);
		arrived(agent);
		if (pending.remove(agent)) {
			Set<T> others = new LinkedHashSet<>(pending);
			pending.clear();
			pending.add(agent);
			pending.addAll(others);
		}
		return agent;
	}

	/** Pulls in one pending agent from the connected blocks; null when none comes. */
	public T receiveEntity(boolean byRequest) {
		// Goes through transfer, so deferred receipts run afterwards; a null result passes through
		// unchanged.
		return transfer(() -> in.receiveAnyEntity(byRequest));
	}

	/** Pulls an agent through {@link #in} for a pull that continues along {@code path}. */
	public T receiveEntity(List<DEPort> path, boolean byRequest) {
		return transfer(() -> in.receiveAnyEntity(path, byRequest));
	}

	/** Takes in pending agents, in arrival order, while the block takes them. */
	public void receivePendingEntities(boolean arriving) {
		// Stops at the first agent refused, so later agents are never tried ahead of it. It also
		// stops when the port is busy or the block closes.
		while (!pending.isEmpty() && !in.isBusy() && isOpen()) {
			T agent = pending.iterator().next();
			if (!receiveImmediately(agent, arriving)) {
				return;
			}
			receiveNow(agent);
		}
	}

	/** The blocks whose exits are connected to {@link #in}. */
	public List<FlowchartBlock> getConnectedBlocks() {
		List<FlowchartBlock> blocks = new ArrayList<>();
		for (OutPort port : in.getOutPortsChecked()) {
			// Each connected exit is resolved to the block it represents, and repeats are dropped:
			// a block with two exits wired to in appears once, in first-seen order.
			FlowchartBlock block = ((FlowchartBlock) port.getAgent()).getFlowchartBlockRepresentative(null);
			if (!blocks.contains(block)) {
				blocks.add(block);
			}
		}
		return blocks;
	}

	public int countPendingEntities() {
		return pending.size();
	}

	public boolean isReceivingEntity() {
		return in.isBusy();
	}

	public int count() {
		return in.count();
	}
}
