/*
 * Abstract command for an agent entering a path at a given offset, with a flag recording the
 * entry; subclasses implement onEnterPath.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.util.Objects;

abstract class TransporterPathEnterCommand implements ICommand {
	private static final long serialVersionUID = 1L;
	
	@MireMexCustomSerialization
	final transient Agent agent;
	
	final LocationPathOffset offset;
	private boolean entered = false;
	
	TransporterPathEnterCommand(Agent agent, LocationPathOffset offset) {
		Objects.requireNonNull(agent);
		Objects.requireNonNull(offset);
		// The offset must carry a movement direction, which is checked here along with the agent
		// and the offset.
		Objects.requireNonNull(offset.getMovementDirection());
		this.agent = agent;
		this.offset = offset;
	}
	
	boolean isEntered() {
		return entered;
	}
	
	void setEntered(boolean entered) {
		this.entered = entered;
	}
	
	abstract void onEnterPath();
	
	@Override
	public CommandType getType() {
		return CommandType.TRANSPORTER_PATH_ENTER;
	}
}
