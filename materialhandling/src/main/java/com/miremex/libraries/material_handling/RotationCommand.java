/*
 * A serializable command value: three final fields and a pure function of time, so one command can
 * be queried at any time without being changed.
 */
package com.miremex.libraries.material_handling;

/**
 * The turn of an agent while a rotation block turns it: from {@code startTime} (seconds) it turns
 * by {@code angle} (radians, the sign gives the direction) at {@code speed} (radians per second).
 * The agent's path controller adds {@link #angleAt(double)} to the agent's rotation while the
 * command is registered.
 */
class RotationCommand implements ICommand {
	private static final long serialVersionUID = 1L;

	final double startTime;
	final double angle;
	final double speed;

	RotationCommand(double startTime, double angle, double speed) {
		this.startTime = startTime;
		this.angle = angle;
		this.speed = speed;
	}

	/** The angle turned by {@code time} (seconds): it grows at the speed until it reaches the whole angle. */
	double angleAt(double time) {
		// Before startTime the product is negative and clamped to zero. For example, angle −π/2 at
		// speed 0.5 gives −0.5 rad one second in, and −π/2 from about 3.14 s on. A zero angle
		// always gives zero.
		double turned = Math.max(0, speed * (time - startTime));
		return Math.signum(angle) * Math.min(Math.abs(angle), turned);
	}

	@Override
	public CommandType getType() {
		return CommandType.ROTATION;
	}

	@Override
	public String toString() {
		return String.format("%s {angle=%s, speed=%s}", getClass().getSimpleName(), angle, speed);
	}
}
