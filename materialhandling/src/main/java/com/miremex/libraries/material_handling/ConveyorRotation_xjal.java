/*
 * Turns an agent in place by wrapping an embedded TIMEOUT Delay. When the delay asks for the delay
 * time, startRotation converts the angle and speed to radians, registers a RotationCommand for the
 * agent in CommandRegistry, and returns the turn's duration. When the agent exits or is removed,
 * endRotation takes the command back out of the registry before the user callbacks run. The
 * rotations map links each agent to its command so that it can be unregistered.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.Engine;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Port;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.libraries.processmodeling.Delay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inner block that turns agents in place (the turntable and turn station controllers wrap
 * it): an agent that comes in stays for the time its turn by {@link #angle} takes at
 * {@link #rotationSpeed}, its rotation growing meanwhile (a {@link RotationCommand} registered for
 * it), and goes out when the turn is done.
 */
public abstract class ConveyorRotation_xjal<T extends Agent> extends MHLBlock_xjal {
	private static final long serialVersionUID = 1L;

	/** The turns of the agents in the block. */
	@MireMexCustomSerialization
	private transient Map<Agent, RotationCommand> rotations = new LinkedHashMap<>();

	public Delay<T> delay;

	public Port<Object, Object> in = new Port<>(this);
	public Port<Object, Object> out = new Port<>(this);

	/** The angle to turn the agent by, in {@link #getUnitsForCodeOf_angle()} (the sign gives the direction). */
	public abstract double angle(T agent);

	public AngleUnits getUnitsForCodeOf_angle() {
		return RADIAN;
	}

	/** The speed of the turn, in {@link #getUnitsForCodeOf_rotationSpeed()}. */
	public abstract double rotationSpeed(T agent);

	public RotationSpeedUnits getUnitsForCodeOf_rotationSpeed() {
		return RAD_PER_SECOND;
	}

	/** Called when the agent comes in, before its turn starts. */
	public void onEnter(T agent) {
	}

	/** Called when the agent's turn is done, before it goes out. */
	public void onAtExit(T agent) {
	}

	/** Called when the agent has gone out. */
	public void onExit(T agent) {
	}

	/** Called when the agent is taken out of the block before its turn is done. */
	public void onRemove(T agent) {
	}

	public ConveyorRotation_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorRotation_xjal<T>> population) {
		super(engine, owner, population);
		delay = createDelay();
	}

	protected Delay<T> createDelay() {
		return new Delay<T>(getEngine(), this, null) {
			private static final long serialVersionUID = 1L;

			/** Asked once as the agent comes in: its turn starts now and takes this long (seconds). */
			@Override
			public double delayTime(T agent) {
				RotationCommand rotation = startRotation(agent);
				return Math.abs(rotation.angle) / rotation.speed;
			}

			@Override
			public void onEnter(T agent, double delayTime) {
				ConveyorRotation_xjal.this.onEnter(agent);
			}

			@Override
			public void onAtExit(T agent) {
				ConveyorRotation_xjal.this.onAtExit(agent);
			}

			@Override
			public void onExit(T agent) {
				// The command is unregistered before the user callback runs, so the agent's
				// rotation has stopped by the time onExit sees it.
				endRotation(agent);
				ConveyorRotation_xjal.this.onExit(agent);
			}

			@Override
			public void onRemove(T agent) {
				// Removal ends the turn at the angle reached so far, since the command is simply
				// dropped.
				endRotation(agent);
				ConveyorRotation_xjal.this.onRemove(agent);
			}
		};
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// TIMEOUT releases each agent after the time that delayTime returned, which is exactly
		// when its turn is complete.
		delay.type = Delay.TIMEOUT;
		delay.maximumCapacity = true;
		delay.createAsEmbedded();
		in.map(delay.in);
		out.map(delay.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		delay.startAsEmbedded();
	}

	/** Takes the agent out of the block (its turn stops where it is). */
	@Override
	public Agent remove(Agent agent) {
		// The delay's onRemove ends the rotation and calls this block's onRemove.
		return delay.remove(agent);
	}

	/** Registers the agent's turn from now: the angle in radians, the speed in radians per second. */
	private RotationCommand startRotation(T agent) {
		// Both values are converted to the engine's base units. An angle of 90 given in DEGREE,
		// for example, becomes π/2 radians.
		double angle = getUnitsForCodeOf_angle().convertTo(angle(agent), RADIAN);
		double speed = getUnitsForCodeOf_rotationSpeed().convertTo(rotationSpeed(agent), RAD_PER_SECOND);
		// The command starts at the current model time in seconds and carries the signed angle, so
		// the sign keeps the direction of the turn.
		RotationCommand rotation = new RotationCommand(time(SECOND), angle, speed);
		rotations.put(agent, rotation);
		CommandRegistry.get(agent).add(rotation);
		return rotation;
	}

	private void endRotation(Agent agent) {
		RotationCommand rotation = rotations.remove(agent);
		// An agent that never started a turn has no command, and nothing is removed for it.
		if (rotation != null) {
			CommandRegistry.get(agent).remove(rotation);
		}
	}
}
