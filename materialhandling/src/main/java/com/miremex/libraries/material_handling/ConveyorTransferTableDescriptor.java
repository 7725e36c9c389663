/*
 * Holds a reference to the transfer-table controller, which registerController sets while the
 * conveyor system is built.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

/**
 * The library's descriptor of a transfer table markup: the table's controller registers with it
 * when the conveyor system is built (the switching delay and the speed taken from the connected
 * conveyors are the markup's own properties).
 */
public class ConveyorTransferTableDescriptor<T extends Agent> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient and custom-serialized, so it is not stored with the descriptor's ordinary
	 * serialized state.
	 */
	@MireMexCustomSerialization
	private transient ConveyorTransferTableController_xjal<T> controller;

	void registerController(ConveyorTransferTableController_xjal<T> controller) {
		this.controller = controller;
	}
}
