/*
 * Holds the path offset a transporter moves to and reports a TRANSPORTER_PATH_MOVE_TO command;
 * onMove is an empty hook.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

class TransporterPathMoveToCommand implements ICommand {
	private static final long serialVersionUID = 1L;
	
	private LocationPathOffset offset;
	
	TransporterPathMoveToCommand(LocationPathOffset offset) {
		this.offset = offset;
	}
	
	LocationPathOffset getOffset() {
		return offset;
	}
	
	void onMove(Agent agent) {
		
	}
	
	@Override
	public CommandType getType() {
		return CommandType.TRANSPORTER_PATH_MOVE_TO;
	}
}
