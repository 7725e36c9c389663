/*
 * Puts agents onto a conveyor path by wrapping an embedded MANUAL Delay whose ports are mapped to
 * this block's in and out. When an agent arrives, enter() builds a ConveyorPositionRef, records it
 * in requests and hands it to the path controller. When the controller places the item, onEntered
 * clears the request and stops the delay, so the agent leaves through out. If the agent is removed
 * before that, the delay's onRemove calls abortEnter, which takes the request back from the
 * controller.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Port;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.InPort;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inner block that puts agents onto a conveyor (ConveyorEnter, Convey and ConveyorTransfer wrap
 * it): an agent that comes in waits until there is room for it at {@link #location} on the
 * conveyor path, is placed there as an item of the path's controller and goes out.
 */
public class ConveyorEnter_xjal<T extends Agent> extends MHLBlock_xjal {
	private static final long serialVersionUID = 1L;

	/** The agents waiting to be put on a path, with their requests. */
	@MireMexCustomSerialization
	private transient Map<Agent, ConveyorPositionRef> requests = new LinkedHashMap<>();

	/**
	 * Created in the constructor through createDelay() and configured in doCreate(). All agents
	 * pass through it.
	 */
	public Delay<T> delay;

	public Port<Object, Object> in = new Port<>(this);
	public Port<Object, Object> out = new Port<>(this);

	/** Where the agent is put: a location on a conveyor path. */
	public ILocation location(T agent) {
		// enter() casts the result to LocationConveyorOffset and asks for its conveyor, so an
		// override must return a location of that kind.
		return null;
	}

	/** Whether the agent is put with the orientation of {@link #orientation} (else it keeps its own). */
	public boolean changeOrientation(T agent) {
		return false;
	}

	public AgentOrientation orientation(T agent) {
		return AGENT_ORIENTATION_FRONT;
	}

	/** Whether the agent is given the sizes below before it is put on the path. */
	public boolean setDimensions(T agent) {
		return false;
	}

	public double length(T agent) {
		// The agent's current length in the units that getUnitsForCodeOf_length() names. Only
		// setDimensions decides whether it is written back.
		return agent.getLength(getUnitsForCodeOf_length());
	}

	public LengthUnits getUnitsForCodeOf_length() {
		return METER;
	}

	public double width(T agent) {
		return agent.getWidth(getUnitsForCodeOf_width());
	}

	public LengthUnits getUnitsForCodeOf_width() {
		return METER;
	}

	public double height(T agent) {
		return agent.getHeight(getUnitsForCodeOf_height());
	}

	public LengthUnits getUnitsForCodeOf_height() {
		return METER;
	}

	/** Called when the agent comes in, before it is put on the path. */
	public void onEnter(T agent) {
	}

	/** Called when the agent, now on the path, goes out. */
	public void onExit(T agent) {
	}

	public ConveyorEnter_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorEnter_xjal<T>> population) {
		super(engine, owner, population);
		// Built here so that doCreate() can configure the delay and map the ports to it.
		delay = createDelay();
	}

	protected Delay<T> createDelay() {
		// The delay's callbacks delegate back to this block: entry starts the request for room,
		// exit reaches the user's onExit, and removal takes the request back.
		return new Delay<T>(getEngine(), this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T agent, double delayTime) {
				ConveyorEnter_xjal.this.enter(agent);
			}

			@Override
			public void onExit(T agent) {
				ConveyorEnter_xjal.this.onExit(agent);
			}

			@Override
			public void onRemove(T agent) {
				abortEnter(agent);
			}
		};
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// MANUAL keeps each agent in the delay until stopDelay is called, which happens only once
		// the controller has placed the item.
		delay.type = Delay.MANUAL;
		// Lets the delay hold any number of agents while they wait for room.
		delay.maximumCapacity = true;
		// The agent keeps the position it has on the conveyor when it leaves, instead of being
		// moved back.
		delay.restoreEntityLocationOnExit = false;
		// The delay must be created before its ports are mapped to this block's ports.
		delay.createAsEmbedded();
		in.map(delay.in);
		out.map(delay.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		delay.startAsEmbedded();
	}

	/** The agent has come in: it asks the path's controller for room and waits for it. */
	private void enter(T agent) {
		// read before onEnter, which may take the item off the conveyor it is on (a transfer)
		AgentOrientation kept = MaterialItemExtension.ext(agent).getOrientationOnConveyor();
		onEnter(agent);
		// The sizes are written to the agent before the request is built, because the request
		// reads its lengths from the agent in meters.
		if (setDimensions(agent)) {
			agent.setLength(length(agent), getUnitsForCodeOf_length());
			agent.setWidth(width(agent), getUnitsForCodeOf_width());
			agent.setHeight(height(agent), getUnitsForCodeOf_height());
		}
		LocationConveyorOffset location = (LocationConveyorOffset) location(agent);
		ConveyorPathController_xjal<?> controller = getSettings().getPathController(location.getConveyor());
		// With changeOrientation false, the agent keeps the orientation it had on its previous
		// conveyor, which was read before onEnter ran.
		AgentOrientation orientation = changeOrientation(agent) ? orientation(agent) : kept;
		ConveyorPositionRef request = new ConveyorPositionRef(controller, agent, location, orientation,
				agent.getLength(METER), agent.getWidth(METER), agent.getLength(METER)) {
			private static final long serialVersionUID = 1L;

			@Override
			void onEntered(ConveyorItem item) {
				// The entry is dropped before stopDelay, so the removal callback that the release
				// may trigger finds no request to abort.
				requests.remove(agent);
				delay.stopDelay(agent);
			}
		};
		requests.put(agent, request);
		// The request is registered, then tried at once. If there is room already, the agent is
		// placed within this same call. Otherwise the controller runs the request again later.
		controller.addEnterCommand(request);
		controller.processEnterCommand(request);
	}

	/** The in port an agent leaving through {@code outPort} came in by (the inner delay's); null for other ports. */
	public InPort getInPort(Port<?, ?> outPort) {
		return outPort == out ? delay.input.in : null;
	}

	/** Takes {@code agent} out of the block before it is put on the path (its request for room is taken back). */
	T removeAgent(T agent) {
		// The delay's onRemove runs abortEnter, so the controller drops the pending request.
		return delay.remove(agent);
	}

	/** Takes back the agent's request for room (the agent was removed before it was put on the path). */
	void abortEnter(T agent) {
		// Null when the agent has already been placed or never asked for room, in which case there
		// is nothing to take back.
		ConveyorPositionRef request = requests.remove(agent);
		if (request != null) {
			getSettings().getPathController(request.location.getConveyor()).removeEnterCommand(request);
		}
	}
}
