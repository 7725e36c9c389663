/*
 * A block where agents made or held elsewhere join a flowchart. take links the agent to this block
 * and hands it to an embedded OutputBuffer, whose out port is mapped onto the public out port in
 * doCreate, so agents leave through the buffer. size, remove, suspend and resume delegate to that
 * buffer. doCreate must come before doStart: the buffer is configured and wired there, and only
 * started afterwards.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;

/**
 * Start of a flowchart for agents made elsewhere: {@link #take(Agent)} puts an agent in, and it
 * leaves through {@link #out} as soon as the next block accepts it.
 */
public class Enter<T extends Agent> extends DEBlockResCompatible implements EntityContainer<T>, ResourceCompatibleBlock {

	private static final long serialVersionUID = 1L;

	public InitialLocationType locationType;
	public boolean locationXYZInNetwork;
	public boolean addToCustomPopulation;
	public boolean pushProtocol;

	public OutputBuffer<T> output;

	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	public Enter(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		super(engine, owner, population);
		// The buffer exists from construction, but it is configured, created and mapped only in
		// doCreate.
		output = new OutputBuffer<T>(engine, this, null);
	}

	@Override
	public void setParametersToDefaultValues() {
		// Each parameter comes from its overridable default method, so a subclass changes a
		// default by overriding that method.
		super.setParametersToDefaultValues();
		locationType = _locationType_DefaultValue_xjal();
		locationXYZInNetwork = _locationXYZInNetwork_DefaultValue_xjal();
		addToCustomPopulation = _addToCustomPopulation_DefaultValue_xjal();
		pushProtocol = _pushProtocol_DefaultValue_xjal();
	}

	public InitialLocationType _locationType_DefaultValue_xjal() {
		return InitialLocationType.LOCATION_NOT_SPECIFIED;
	}

	public boolean _locationXYZInNetwork_DefaultValue_xjal() {
		return false;
	}

	public boolean _addToCustomPopulation_DefaultValue_xjal() {
		return false;
	}

	public boolean _pushProtocol_DefaultValue_xjal() {
		return false;
	}

	/** Called when an agent is put in. */
	public void onEnter(T agent) {
	}

	@Override
	public void onRemove(T agent) {
	}

	/** Puts the agent into the flowchart here (an agent of the block's type {@code T}). */
	@SuppressWarnings("unchecked")
	public void take(Agent agent) {
		if (agent == null) {
			// A null agent fails here with the block's own error rather than at the extension
			// lookup.
			throw error(Messages.get(Messages.ARGUMENT_IS_NULL, "agent"));
		}
		if (agent.getEngine() == null) {
			// an agent made without an engine (a token) joins the model of the block it enters
			agent.setEngine(getEngine());
		}
		// The entity extension records this block before onEnter runs, so the callback already
		// sees the agent inside the block.
		agent.ext(Utils.ENTITY_CLASS).enterFlowchartBlock(this);
		onEnter((T) agent);
		// The cast is unchecked: an agent of the wrong type is caught only where T is used.
		output.take((T) agent);
	}

	@Override
	public int size() {
		return output.size();
	}

	@Override
	public T remove(Agent agent) {
		// Null when the buffer does not hold the agent; the block link is then left unchanged and
		// onRemove is not called.
		T removed = output.remove(agent, null);
		if (removed != null) {
			// Clears the agent's block link, so after being taken out it belongs to no block.
			removed.ext(Utils.ENTITY_CLASS).enterFlowchartBlock(null);
			onRemove(removed);
		}
		return removed;
	}

	@Override
	public T suspend(Agent agent) {
		return output.suspend(agent);
	}

	@Override
	public T resume(Agent agent) {
		return output.resume(agent);
	}

	public int count() {
		return out.count();
	}

	@Override
	public InPort getInPort(Port<?, ?> outPort) {
		return null;
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		// Names the embedded parts by identity; other ports and agents fall back to the inherited
		// naming.
		return port == out ? "out" : super.getNameOf(port);
	}

	@Override
	public String getNameOf(Agent agent) {
		return agent == output ? "output" : super.getNameOf(agent);
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// Copied before createAsEmbedded, so the buffer is created with it; changing pushProtocol
		// later does not reach the buffer.
		output.pushProtocol = pushProtocol;
		output.createAsEmbedded();
		// After mapping, the buffer's exit is seen from outside as this block's out.
		out.map(output.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		// The buffer starts only after this block's own start.
		output.startAsEmbedded();
	}

	@Override
	public String toString() {
		return getFullName() + ": Enter\n" + Messages.get(Messages.OUT_LABEL) + out;
	}
}
