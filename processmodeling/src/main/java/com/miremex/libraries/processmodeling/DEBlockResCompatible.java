/*
 * Intermediate base for blocks that resource units may travel through. It adds getInPort and
 * clearResourceState, whose defaults do nothing, so subclasses that trace ports or hold requests
 * override them.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.Port;

/**
 * Base of the blocks resource units can pass through (see {@link ResourceCompatibleBlock}).
 */
public class DEBlockResCompatible extends DEBlock {

	private static final long serialVersionUID = 1L;

	public DEBlockResCompatible() {
	}

	public DEBlockResCompatible(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		super(engine, owner, population);
	}

	/** The in port an agent leaving through {@code outPort} came in by; null for other ports. */
	public InPort getInPort(Port<?, ?> outPort) {
		// Null by default: no out port of this block traces back to an in port.
		return null;
	}

	/** Drops what the block keeps about the entity's resources; Seize drops its requests. */
	void clearResourceState(Agent entity) {
	}
}
