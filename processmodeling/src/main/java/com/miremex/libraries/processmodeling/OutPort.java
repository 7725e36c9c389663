/*
 * Implements the output side of a discrete-event block port, which moves entities to a single
 * connected InPort. The peer is found lazily: the first lookup calls send(this) once, and
 * connectTo records whichever in port answers. Entities are pushed along sendEntity → attachEntity
 * → moveEntity, which ends in the peer's entityArrived. Entities are pulled through pullAndEnter
 * or transmitTo, both of which finish in registerEntity, where the exit is counted and reported.
 * For instant-transmit ports, pending and lastEntryTime track entities announced but not yet
 * taken, and checkTimeConsistency reports a model error if they are taken at a different model
 * time.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Port;
import com.miremex.engine.Utilities;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

public abstract class OutPort extends DEPort {

	/**
	 * When true, moveEntity records a pending entry for entities whose out port is this one. The
	 * flag of the entity's out port is also what entityArrived receives downstream.
	 */
	private boolean instantTransmit;
	/**
	 * When true, requireInPort returns null silently instead of reporting an unconnected port.
	 */
	private boolean optionalIn = false;
	private boolean ready = false;

	@MireMexCustomSerialization // will be restored lazily on demand
	private transient InPort connectedIn;
	/**
	 * Makes findInPort call send(this) at most once; after that, connectedIn is used as it stands.
	 */
	private boolean linked = false;

	/**
	 * Number of entities flagged as pending exit by recordEntry and not yet cleared by
	 * releaseEntry. It never goes below zero.
	 */
	int pending = 0;
	/**
	 * Model time of the latest recordEntry, compared with the current time while pending is above
	 * zero.
	 */
	double lastEntryTime;
	private static final long serialVersionUID = 1L;
	
	@MireMexInternalAPI
	public OutPort(FlowchartBlock flowchartBlock, boolean instant) {
		this(flowchartBlock, instant, false);
	}

	@MireMexInternalAPI
	public OutPort(FlowchartBlock flowchartBlock, boolean instantTransmit, boolean optionalIn) {
		super(flowchartBlock);
		this.instantTransmit = instantTransmit;
		this.optionalIn = optionalIn;
	}
	
	@MireMexInternalAPI
	public boolean hasReadyEntities(){
		return ready;
	}

	void setInstantTransmit(boolean instantTransmit) {
		this.instantTransmit = instantTransmit;
	}

	void setOptionalIn(boolean optionalIn) {
		this.optionalIn = optionalIn;
	}

	/**
	 * Triggers the one-time connection lookup, then returns the recorded peer, which may be null
	 * if nothing answered.
	 */
	private InPort findInPort() {
		if (!linked) {
			send(this);
			linked = true;
		}
		return connectedIn;
	}

	/**
	 * Unlike findInPort, a missing peer on a mandatory port marks an error and reports the port's
	 * full name; null is still returned for the caller to handle.
	 */
	InPort requireInPort() {
		InPort in = findInPort();
		if (in == null && !optionalIn) {
			markError();
			Port p = getPort();
			p.getAgent().error(Messages.get(Messages.NOT_CONNECTED_OUT_PORT, p.getFullName()));
		}
		return in;
	}

	/**
	 * The first in port is kept. Connecting the same port again changes nothing, while a different
	 * second port marks all three ports in error, reports all three names and leaves the original
	 * link in place.
	 */
	void connectTo(InPort in) {
		if (connectedIn != null && connectedIn != in) {
			markError();
			connectedIn.markError();
			in.markError();
			getPort().getAgent().error(Messages.get(Messages.OUT_PORT_ALREADY_CONNECTED, getPort().getFullName(), connectedIn.getPort().getFullName(), in.getPort().getFullName()));
		} else {
			connectedIn = in;
		}
	}

	boolean isConnected() {
		InPort in = findInPort();
		if (in != null) {
			return true;
		}
		return false;
	}

	/**
	 * An unconnected port counts as blocked, as does a peer that reports it cannot accept.
	 */
	boolean isBlocked() {
		InPort in = findInPort();
		if (in == null || in.isCannotAccept()) {
			return true;
		}
		return false;
	}

	/**
	 * Supplies the next entity for a pull, or null when none is available; pullAndEnter registers
	 * only a non-null result.
	 */
	abstract Agent pullEntity(List<DEPort> c, boolean byRequest);

	/**
	 * Pulls an entity through this port and registers it.
	 */
	final Agent pullAndEnter(List<DEPort> c, boolean byRequest) {
		Agent agent = pullEntity(c, byRequest);
		if(agent != null) {
			registerEntity(agent);
		}
		return agent;
	}
	/**
	 * Delivers the entity to the given in port and registers it.
	 */
	final void transmitTo(InPort in, Agent agent) {
		deliverTo(in, agent);
		registerEntity(agent);
	}
	
	/**
	 * Only entities whose recorded out port is this one release a pending entry here. The passed
	 * counter and the transfer monitor, when the owner is a DEBlock, are updated for every entity.
	 */
	private void registerEntity(Agent agent) {
		EntityPortState entityState = agent.ext(Utils.ENTITY_CLASS);
		if (entityState.getOutPort() == this) {
			releaseEntry(entityState);
		}
		passedCount += 1L;
		if(getAgent() instanceof DEBlock) {
			((DEBlock)getAgent()).getTransferMonitor().entityExited(this,entityState);
		}
	}
	
	abstract void deliverTo(InPort inPort, Agent agent);
	
	/**
	 * Check if enter was failed during instant transfer.
	 */
	final void checkInstantTransfer(Agent agent, Agent rcvAgent) {
		// Compares by identity, so a different agent instance with equal contents still fails.
		if(rcvAgent != agent) {
			markError();
			throw new IllegalStateException(
					String.format("Internal error: instant transmission of entity %s from %s failed: block has no such entity.", agent, getFullName()));
		}
	}
	
	private void fail(String message) {
		markError();
		getAgent().error(message);
	}

	final void sendEntity(Agent agent) {
		InPort in = requireInPort();
		// Reached only for an optional port, or after requireInPort has already reported the
		// error.
		if (in == null) {
			return;
		}
		attachEntity(agent);
	}
	/**
	 * Links the entity to this out port and moves it on to the connected in port.
	 */
	final void attachEntity(Agent agent) {
		EntityPortState entityState = agent.ext(Utils.ENTITY_CLASS);
		entityState.setOutPort(this);
		moveEntity(entityState);
	}
	
	final void moveEntity(EntityPortState entityState) {
		// The pending entry is recorded only on the port that attached the entity, so an entity
		// forwarded through another port is counted once, at its origin.
		if (instantTransmit && this == entityState.getOutPort()) {
			recordEntry(entityState);
		}
		InPort in = requireInPort();
		((ExtEntityImpl) entityState).inPort = in;
		in.entityArrived(entityState.getAgent(), entityState.getOutPort().instantTransmit);
	}

	void onEntryReady(Agent t, boolean source) {
	}

	@Override
	public String toString() {
		return super.toString();
	}

	// entity transfer protection logic-related management methods --------------------------------------

	/**
	 * Checks correctness of source block populating logic operation
	 * i.e. whether pending entity pull/enter was done at the same time when the request was done.
	 */
	void checkTimeConsistency() {
		// Example: an entry recorded at time 5.0 and released at 5.0 passes, but one released at
		// 6.0 resets pending to 0 and raises a model error naming both times.
		if (pending > 0 && lastEntryTime != getAgent().time()) {
			pending = 0;
			markError();

			Port p = getPort();

			String stringTime1 = Utilities.format(lastEntryTime);
			String stringTime2 = Utilities.format(getAgent().time());

			if (stringTime1.equals(stringTime2)) { //two moments in time have the same representation in this format - use double representation
				stringTime1 = String.valueOf(lastEntryTime);
				stringTime2 = String.valueOf(getAgent().time());
			}

			String msg = Messages.get(Messages.ENTITY_EXIT_TIME_MISMATCH, p.getFullName(),
					stringTime1, Utilities.format(getAgent().timeToDate(lastEntryTime)),
					stringTime2);

			//add additional information about ResourceTaskStart block
			if(p.getAgent() instanceof ResourceTaskStart){
				msg += String.format("%n%nResource unit can't leave ResourceTaskStart block.%nThis usually happens when there is some Delay, Queue, etc. block with limited capacity");
			}
			p.getAgent().errorInModel(msg);
		}
	}

	private void recordEntry(EntityPortState entityState) {
		// Checking first makes a stale pending entry from an earlier time get reported before
		// lastEntryTime is overwritten.
		checkTimeConsistency();
		lastEntryTime = getAgent().time();
		entityState.setFlag(4); // pending exit through this port
		++pending;
	}

	private void releaseEntry(EntityPortState entityState) {
		checkTimeConsistency();
		// The flag test means releasing an entity that was never recorded, or releasing it twice,
		// leaves pending unchanged.
		if (pending > 0 && entityState.hasFlag(4)) {
			--pending;
			entityState.clearFlag(4);
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// serializeCustom runs before the default field write.
		serializeCustom();
		stream.defaultWriteObject();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The link is dropped after the superclass cleanup.
		connectedIn = null;
		serializeCustom();
	}

	private void serializeCustom() {
	}

	@MireMexInternalAPI
	public void receive(Object o) {
		// Called with the connecting peer; a non-InPort argument is reported as a wrong
		// connection.
		if (!(o instanceof InPort)) {
			fail(Messages.get(Messages.WRONG_CONNECTION));
		}
		((InPort) o).connectFrom(this);
	}

}
