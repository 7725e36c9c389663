/*
 * Wait command holding an agent's delay, stored as given with no check on its value.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;

public class RackCommandWait extends RackCommand implements Serializable {
	private static final long serialVersionUID = 1l;
	double delay;

	RackCommandWait(Agent agent, double delay) {
		super(agent);
		this.delay = delay;
	}
}
