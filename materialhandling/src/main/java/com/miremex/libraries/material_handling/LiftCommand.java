/*
 * Holds the lift and the start and end lift ports for one lift ride, and reports itself as a LIFT
 * command; TransporterSendToCommand builds it from a port movement.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;

class LiftCommand implements ICommand {
	private static final long serialVersionUID = 1L;

	final Lift<?> lift;
	final LiftPortImpl startPort;
	final LiftPortImpl endPort;
	
	LiftCommand(Lift<?> lift, LiftPortImpl startPort, LiftPortImpl endPort) {
		this.lift = lift;
		this.startPort = startPort;
		this.endPort = endPort;
	}

	@Override
	public CommandType getType() {
		return CommandType.LIFT;
	}
}
