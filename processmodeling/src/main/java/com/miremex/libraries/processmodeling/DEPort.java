/*
 * Base port of the embedded input and output blocks; it keeps counters and leaves acceptance and
 * block identity to the outer ports mapped onto it and to its owning block.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.FlowchartPort;
import com.miremex.engine.Port;

/**
 * Base of the ports of the embedded input and output blocks. An in port counts the agents it
 * received, an out port the agents that passed it.
 */
public abstract class DEPort extends Port<Agent, Agent> implements FlowchartPort {

	private static final long serialVersionUID = 1L;

	long agentCount;
	long passedCount;
	private boolean error;

	protected DEPort(FlowchartBlock owner) {
		super(owner);
	}

	/** The port the model sees: the outermost port mapped onto this one, or this port. */
	Port<?, ?> getPort() {
		// Walks outward, always taking the first entry of getMappedFrom. Example: an inner port
		// mapped from A, which is mapped from B, returns B; other mappings at each level are not
		// followed.
		Port<?, ?> p = this;
		while (!p.getMappedFrom().isEmpty()) {
			p = p.getMappedFrom().get(0);
		}
		return p;
	}

	void markError() {
		error = true;
	}

	@Override
	public int count() {
		// The sum of both counters, narrowed to int.
		return (int) (agentCount + passedCount);
	}

	/** The block an agent held here belongs to, as the model sees it. */
	FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
		return ((FlowchartBlock) getAgent()).getFlowchartBlockRepresentative(agent);
	}

	/** True while the block refuses agents here, as the outer ports mapped onto this one say. */
	public boolean isCannotAccept() {
		// One refusing outer FlowchartMappedPort is enough; a port with no such mappings accepts.
		for (Port<?, ?> outer : getMappedFrom()) {
			if (outer instanceof FlowchartMappedPort && ((FlowchartMappedPort<?, ?>) outer).isCannotAccept()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isReadyToExit() {
		return false;
	}

	boolean isConnected() {
		return false;
	}
}
