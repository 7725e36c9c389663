/*
 * Holds an agent and a location node to enter, with a flag recording whether entry has happened;
 * onEnter is an empty hook that subclasses can override.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

class TransporterNodeEnterCommand implements ICommand {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so default Java serialization skips it.
	 */
	@MireMexCustomSerialization
	private final transient Agent agent;
	
	private final LocationNode node;
	private boolean entered;
	
	TransporterNodeEnterCommand(Agent agent, LocationNode node) {
		this.agent = agent;
		this.node = node;
	}
	
	Agent getAgent() {
		return agent;
	}
	
	LocationNode getNode() {
		return node;
	}
	
	boolean isEntered() {
		return entered;
	}
	
	void setEntered(boolean entered) {
		this.entered = entered;
	}
	
	void onEnter() {
		
	}
	
	@Override
	public CommandType getType() {
		return CommandType.TRANSPORTER_NODE_ENTER;
	}
}
