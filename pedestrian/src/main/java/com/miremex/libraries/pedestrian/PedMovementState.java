package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.libraries.modules.level_system.Constraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains certain parameters of pedestrian's motion in the PedSFM movement controller
 */
class PedMovementState implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both references are transient and marked for MireMex custom serialization. Only the flag,
	 * the lists and the stop reason use default serialization.
	 */
	@MireMexCustomSerialization
	private transient PedSFMMovementController controller;

	@MireMexCustomSerialization
	private transient PedExtension extension;

	/**
	 * Indicates whether pedestrian's movement was blocked
	 */
	private boolean 			blocked = false;

	/**
	 * List of constraints lying at the same route as pedestrian
	 */
	private final List<Constraint> pathConstraints = new ArrayList<>();

	/**
	 * List of constraints within the look-ahead distance of the pedestrian
	 */
	private final List<Constraint> visibleConstraints = new ArrayList<>();

	/**
	 * Pedestrian's stop reason during the last calculation step
	 */
	private PedConstants.StopReason stopReason = PedConstants.StopReason.NONE;

	PedMovementState(PedSFMMovementController controller, Agent agent) {
		this.controller = controller;
		this.extension = PedExtension.findExtension(agent);
	}

	PedSFMMovementController getController() {
		return controller;
	}

	Agent getAgent() {
		return extension.getAgent();
	}

	PedExtension getExtension() {
		return extension;
	}

	boolean isBlocked() {
		return blocked;
	}

	void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Returned live. The force calculator clears and refills it every step, so it reflects the
	 * last computed step only.
	 */
	List<Constraint> getPathConstraints() {
		return pathConstraints;
	}

	List<Constraint> getVisibleConstraints() {
		return visibleConstraints;
	}

	PedConstants.StopReason getStopReason() {
		return stopReason;
	}

	/**
	 * Read by the next step's goal and neighbour forces.
	 */
	void setStopReason(PedConstants.StopReason stopReason) {
		this.stopReason = stopReason;
	}
}
