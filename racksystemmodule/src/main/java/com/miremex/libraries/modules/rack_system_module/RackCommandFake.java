/*
 * Command for an agent that is linked both ways with its target: the constructor keeps the target
 * and then registers itself on it through setThird.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;

/*
 * Фиктивная команда, связанная с командой target.
 */
public class RackCommandFake extends RackCommand implements Serializable {
	private static final long serialVersionUID = 1l;

	RackCommand target;

	public RackCommandFake(Agent agent, RackCommand target) {
		super(agent);
		this.target = target;
		target.setThird(this);
	}
}
