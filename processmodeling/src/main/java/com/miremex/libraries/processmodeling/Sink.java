/*
 * Ends a flowchart: every agent reaching in is taken at once by an embedded InputBlock, reported
 * to the onEnter hook and then disposed of through its entity extension. The public in port is
 * mapped onto the embedded input's port in doCreate, after that input has been created, and the
 * input is started in doStart.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;

/**
 * End of a flowchart that disposes of the agents reaching {@link #in}.
 */
public class Sink<T extends Agent> extends DEBlock {

	private static final long serialVersionUID = 1L;

	public InputBlock<T> input;

	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	public Sink(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		super(engine, owner, population);
		input = new InputBlock<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean receiveImmediately(T agent, boolean arriving) {
				return true;
			}

			@Override
			public void onEnter(T agent, boolean entered) {
				// The user hook runs first, while the agent is still live, so it can still read
				// the agent's state. Disposal happens only after the hook returns.
				Sink.this.onEnter(agent);
				destroyEntity(agent, Sink.this);
			}
		};
	}

	/** Called when an agent arrives, before it is disposed of. */
	public void onEnter(T agent) {
	}

	/** Disposes of an agent that leaves the flowchart at {@code block}. */
	static void destroyEntity(Agent agent, Agent block) {
		agent.ext(Utils.ENTITY_CLASS).destroyEntity();
	}

	public int count() {
		return input.count();
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		return port == in ? "in" : super.getNameOf(port);
	}

	@Override
	public String getNameOf(Agent agent) {
		// Gives the embedded input block the name "input", so it can be found by name like the in
		// port.
		return agent == input ? "input" : super.getNameOf(agent);
	}

	@Override
	public void doCreate() {
		super.doCreate();
		input.createAsEmbedded();
		in.map(input.in);
	}

	@Override
	public void doStart() {
		super.doStart();
		input.startAsEmbedded();
	}

	@Override
	public String toString() {
		return getFullName() + ": Sink\n" + Messages.get(Messages.IN_LABEL) + in;
	}
}
