/*
 * Describes moving an agent across a node from an offset on one path to an offset on another. It
 * carries entered and completed flags that the executing code sets as the transfer progresses, and
 * onTransfer is an empty hook.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.Node;

import java.util.Objects;

class TransporterNodeTransferCommand implements ICommand {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	final transient Agent agent;
	
	@MireMexCustomSerialization
	final transient Node node;
	
	final LocationPathOffset fromOffset;
	final LocationPathOffset toOffset;
	
	/**
	 * Both flags start false.
	 */
	private boolean entered = false;
	private boolean completed = false;
	
	TransporterNodeTransferCommand(Agent agent, Node node, LocationPathOffset fromOffset, LocationPathOffset toOffset) {
		// All four arguments are required, so a null fails here with a NullPointerException.
		Objects.requireNonNull(agent);
		Objects.requireNonNull(node);
		Objects.requireNonNull(fromOffset);
		Objects.requireNonNull(toOffset);
		this.agent = agent;
		this.node = node;
		this.fromOffset = fromOffset;
		this.toOffset = toOffset;
	}
	
	boolean isEntered() {
		return entered;
	}
	
	void setEntered(boolean entered) {
		this.entered = entered;
	}
	
	boolean isCompleted() {
		return completed;
	}
	
	void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	void onTransfer() {
		
	}
	
	@Override
	public CommandType getType() {
		return CommandType.TRANSPORTER_NODE_TRANSFER;
	}
}
