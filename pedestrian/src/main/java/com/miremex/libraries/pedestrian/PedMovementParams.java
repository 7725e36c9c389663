/*
 * Holds mutable movement settings for one pedestrian: mass (starting from
 * PedConstants.defaultMass), relaxation time, three behaviour switches and a bounds object. Plain
 * getters and setters read and write the scalars. The bounds object is handed out by reference, so
 * callers change it in place rather than replacing it.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class PedMovementParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private double mass = PedConstants.defaultMass;
	/**
	 * Default relaxation time is 0.5, and wait, queue and overtake are all off until set.
	 */
	private double relaxationTime = 0.5;

	private boolean waitEnabled = false;
	private boolean queueEnabled = false;
	private boolean overtakeEnabled = false;

	/**
	 * Final and created with the params, so every caller of getBounds shares this one instance for
	 * the life of the params.
	 */
	private final PedBounds bounds = new PedBounds();

	PedMovementParams() {
	}

	double getMass() {
		return mass;
	}

	void setMass(double mass) {
		this.mass = mass;
	}

	double getRelaxationTime() {
		return relaxationTime;
	}

	void setRelaxationTime(double relaxationTime) {
		this.relaxationTime = relaxationTime;
	}

	boolean isWaitEnabled() {
		return waitEnabled;
	}

	void setWaitEnabled(boolean waitEnabled) {
		this.waitEnabled = waitEnabled;
	}

	boolean isQueueEnabled() {
		return queueEnabled;
	}

	void setQueueEnabled(boolean queueEnabled) {
		this.queueEnabled = queueEnabled;
	}

	boolean isOvertakeEnabled() {
		return overtakeEnabled;
	}

	void setOvertakeEnabled(boolean overtakeEnabled) {
		this.overtakeEnabled = overtakeEnabled;
	}

	PedBounds getBounds() {
		return bounds;
	}

}
