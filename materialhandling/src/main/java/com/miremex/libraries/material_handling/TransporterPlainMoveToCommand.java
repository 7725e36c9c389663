/*
 * Holds the point a transporter makes a plain move to and reports the matching command type.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;

class TransporterPlainMoveToCommand implements ICommand {
	private static final long serialVersionUID = 1L;
	
	final Point target;
	
	TransporterPlainMoveToCommand(Point target) {
		this.target = target;
	}
	
	@Override
	public CommandType getType() {
		return CommandType.TRANSPORTER_PLAIN_MOVE_TO;
	}
}
