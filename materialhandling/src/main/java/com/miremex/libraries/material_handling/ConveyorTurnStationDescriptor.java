/*
 * Describes a turn station: the turn angle in degrees, an optional exit orientation, and a
 * rotation speed in RPM. Its interface methods convert these into whatever units the caller asks
 * for. Every item gets the same values unless a subclass overrides angle or orientation per agent.
 * The controller registers through setController, and the failure and repair callbacks do nothing.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.markup.material_handling.IConveyorTurnStationDescriptor;

import java.io.Serializable;

/**
 * The library's descriptor of a turn station markup: how far an item is turned (an angle, or the
 * orientation it must leave with, as the station's mode says) and how fast the station turns.
 * Its controller registers with it when the conveyor system is built. A model overrides
 * {@link #angle} or {@link #orientation} to turn each item its own way.
 */
public class ConveyorTurnStationDescriptor<T extends Agent> implements IConveyorTurnStationDescriptor<T>, Serializable {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private transient ConveyorTurnStationController_xjal<T> controller;
	/** The turn in degrees, the orientation items leave with, the rotation speed in RPM. */
	private final double angle;
	private final AgentOrientation orientation;
	private final double rotationSpeed;

	/** Items are turned a quarter turn, at the turntable's default rotation speed (3.75 RPM). */
	public ConveyorTurnStationDescriptor() {
		this(90, null, 3.75);
	}

	/** {@code angle} in degrees, {@code rotationSpeed} in RPM; a null orientation keeps the item's. */
	public ConveyorTurnStationDescriptor(double angle, AgentOrientation orientation, double rotationSpeed) {
		this.angle = angle;
		this.orientation = orientation;
		this.rotationSpeed = rotationSpeed;
	}

	/**
	 * Called by the controller while the conveyor system is built.
	 */
	void setController(ConveyorTurnStationController_xjal<T> controller) {
		this.controller = controller;
	}

	@Override
	public double angle(T agent, AngleUnits units) {
		// The angle is stored in degrees and converted on each call; the default 90 degrees comes
		// out as π/2 when asked for in RADIAN.
		return AngleUnits.DEGREE.convertTo(angle, units);
	}

	@Override
	public AgentOrientation orientation(T agent) {
		// The same value is returned for every agent, and it is null unless one was given to the
		// constructor.
		return orientation;
	}

	@Override
	public double getRotationSpeed(RotationSpeedUnits units) {
		// The speed is stored in RPM; 3.75 RPM converts to about 0.39 rad/s, since 3.75 · 2π / 60
		// ≈ 0.393.
		return RotationSpeedUnits.RPM.convertTo(rotationSpeed, units);
	}

	@Override
	public void onFailed() {
	}

	@Override
	public void onRepaired() {
	}
}
