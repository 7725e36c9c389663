/*
 * Serializable rack command that carries an agent and one Action value; REMOVE and PUT are the
 * only two actions a callback can hold.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;

/**
 * Команда-действие для устройства: извлечение или размещение агента.
 */
public class RackCommandCallback extends RackCommand implements Serializable {
	private static final long serialVersionUID = 1l;

	Action action;

	public RackCommandCallback(Agent agent, Action action) {
		super(agent);
		this.action = action;
	}

	static enum Action {
		REMOVE, PUT
	}
}
