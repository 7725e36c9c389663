/*
 * A pending request to place an agent on a conveyor path. ConveyorEnter_xjal creates it and
 * supplies onEntered. The path controller stores it among its enter commands and calls execute().
 * When canEnter allows, execute() removes the command, creates the ConveyorItem and passes it to
 * onEntered, which releases the agent in its block.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

/**
 * A request to put an agent onto a conveyor path at a location: the path's controller keeps it
 * among its enter commands and runs {@link #execute()} whenever space may have been freed; the
 * request puts the agent on the path once there is room for it and tells its block.
 */
abstract class ConveyorPositionRef implements Serializable {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	final transient Agent agent;
	@MireMexCustomSerialization
	final transient LocationConveyorOffset location;
	final AgentOrientation orientation;
	/** The agent's sizes (meters) along its front, side and rear, for the length it takes on the path. */
	final double frontLength, sideLength, rearLength;
	@MireMexCustomSerialization
	private final transient ConveyorPathController_xjal<?> controller;

	ConveyorPositionRef(ConveyorPathController_xjal<?> controller, Agent agent, LocationConveyorOffset location, AgentOrientation orientation,
			double frontLength, double sideLength, double rearLength) {
		this.controller = controller;
		this.agent = agent;
		this.location = location;
		this.orientation = orientation;
		this.frontLength = frontLength;
		this.sideLength = sideLength;
		this.rearLength = rearLength;
	}

	/** Puts the agent on the path if there is room now, and then calls {@link #onEntered(ConveyorItem)}. */
	void execute() {
		// If there is no room yet, the request stays registered and does nothing until execute()
		// is called again.
		if (controller.canEnter(this)) {
			// The command is removed before the item is created, so the controller no longer holds
			// a request that has been fulfilled.
			controller.removeEnterCommand(this);
			onEntered(controller.createItem(this));
		}
	}

	/** Called once the agent is on the path. */
	abstract void onEntered(ConveyorItem item);
}
