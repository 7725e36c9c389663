package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Port;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Abstract port for pulling agents
 */
public abstract class InPort extends DEPort {
	/**
	 * Shared empty array constant.
	 */
	private static final OutPort[] EMPTY_PORTS = new OutPort[0];
	@MireMexCustomSerialization
	private transient List<OutPort> outPorts = null;
	@MireMexCustomSerialization
	private transient List<DEPort> transmitPath = new ArrayList<>();

	private int rotationIndex = 0;
	private boolean transmitting = false;

	private boolean allowNoOutputs = false;

	private static final long serialVersionUID = 1L;

	/**
	 * @param owner - flowchart block that contains this port
	 */
	@MireMexInternalAPI
	public InPort(FlowchartBlock owner) {
		super(owner);
	}
	
	void setOptionalOut(boolean allowNoOutputs) {
		this.allowNoOutputs = allowNoOutputs;
	}

	/**
	 * Returns the OutPorts connected to this port.
	 * Signals an error if there are none, unless that is allowed.
	 */
	final List<OutPort> getOutPortsChecked() {
		// An empty result is still returned after the error unless allowNoOutputs was set.
		List<OutPort> outPorts = collectOutPorts();
		if (outPorts.isEmpty() && !allowNoOutputs) {
			markError();
			Port inPort = getPort();
			inPort.getAgent().error(Messages.get(Messages.PORT_NOT_CONNECTED, inPort.getFullName()));
		}
		return outPorts;
	}
	
	private final List<OutPort> collectOutPorts() {
		if (outPorts == null) {
			outPorts = new ArrayList<>();
			// send(this) is expected to reach connectFrom for each connected OutPort. The list can
			// only be added to during this call.
			send(this);
			outPorts = java.util.Collections.unmodifiableList(outPorts);
		}
		return outPorts;
	}

	//Checks if any OutPort is connected
	@Override
	final boolean isConnected(){
		return !collectOutPorts().isEmpty();
	}

	boolean anySourcePortMatches(Predicate<? super OutPort> predicate) {
		for (OutPort op : collectOutPorts()) {
			if (predicate.test(op)) {
				return true;
			}
		}
		return false;
	}

	void connectFrom(OutPort port) {
		// A port reachable by more than one route is added only once.
		if (!outPorts.contains(port))
			outPorts.add(port);
	}
	
	abstract void entityArrived(Agent a, boolean fromPort);

	/**
	 * Pulls an agent from one of the connected OutPorts.
	 *
	 * @param isEntering specifies if pulled agent enters flowchart block that contains this port
	 * @return the pulled agent, or null if no connected port gave an agent
	 */
	@MireMexInternalAPI
	public final Agent receiveAnyEntity(boolean isEntering) {
		// The reused path starts empty, so this call counts as the first port of the transfer.
		transmitPath.clear();
		return receiveAnyEntity(transmitPath, isEntering);
	}

	//Connected OutPorts are tried in turn, starting from the one after the last successful one
	@MireMexInternalAPI
	public final Agent receiveAnyEntity(List<DEPort> path, boolean isEntering) {
		// A port cannot be re-entered while it is already transmitting.
		if (isBusy()) {
			throw getAgent().error("Port is already busy while trying to transmit agent. Please use isBusy() check.");
		}
		transmitting = true;
		try {
			boolean firstPort = path.isEmpty();
			path.add(this);

			List<OutPort> outPorts = getOutPortsChecked();
			if (outPorts.isEmpty()) {
				path.remove(path.size() - 1);
				return null;
			}
			int nextRotationIndex = this.rotationIndex;
			// This is a slot for the OutPort currently being tried. It is overwritten on each
			// attempt.
			path.add(null);
			int portIndex = path.size() - 1;
			do {
				OutPort port = outPorts.get(nextRotationIndex);
				path.set(portIndex, port);
				Agent entered = port.pullAndEnter(path, isEntering);
				// With 3 ports and rotationIndex 1, the order tried is 1, 2, 0. A success on port
				// 2 sets rotationIndex to 0 for the next pull.
				nextRotationIndex = (nextRotationIndex + 1) % outPorts.size();
				if (entered != null) {
					rotationIndex = nextRotationIndex;
					agentCount++; // increase input count
					EntityPortState state = entered.ext(Utils.ENTITY_CLASS);
					state.enterFlowchartBlock(getFlowchartBlockRepresentative(entered));
					if (firstPort) {
						state.finishTransfer();
					}
					onAgentReceived(entered, firstPort);
					return entered;
				}

			} while (nextRotationIndex != rotationIndex);
			// On failure, the slot and this port are removed, so the caller's path is restored.
			path.remove(portIndex);
			path.remove(path.size() - 1);
		} finally {
			// The busy flag is cleared even if a pull throws.
			transmitting = false;
		}
		return null;
	}

	@MireMexInternalAPI
	public final void receiveImmediately(Agent agent) {
		if (isBusy()) {
			throw getAgent().error("Port is already busy while trying to transmit agent. Please use isBusy() check.");
		}
		transmitting = true;
		try {
			ExtEntityImpl state = agent.ext(Utils.ENTITY_CLASS);

			// The route is read once: the last hop's block may send the agent on at once (a zero
			// delay), which starts a new route in the same state.
			int n = state.pendingPortCount;
			for (int i = 0; i < n; i++) {
				OutPort port = state.pendingPorts[i];
				port.transmitTo(this, agent);
				if (i == n - 1) {
					// The transfer is finished before the last hop's in-port records the agent.
					state.finishTransfer();
				}
				port.requireInPort().transferAgent(agent, this);
			}
		} finally {
			transmitting = false;
		}
	}

	final void transferAgent(Agent agent, InPort to) {
		agentCount++;
		EntityPortState agentState = agent.ext(Utils.ENTITY_CLASS);
		agentState.enterFlowchartBlock(getFlowchartBlockRepresentative(agent));
		// `first` is true only for the port the transfer was aimed at.
		onAgentReceived(agent, this == to);
	}

	void onAgentReceived(Agent agent, boolean first) {}
	void entityCancelled(Agent agent, boolean first) {}

	@Override
	public String toString() {
		return super.toString();
	}

	//Returns true while the port is transmitting an agent
	@MireMexInternalAPI
	public boolean isBusy() {
		return transmitting;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// The transient path is emptied before the other fields are written.
		clearTransmitPath();
		stream.defaultWriteObject();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The port list will be collected again if it is needed later.
		outPorts = null;
		clearTransmitPath();
	}

	private void clearTransmitPath() {
		transmitPath.clear();
	}
	
	@MireMexInternalAPI public void receive(Object obj) {
		if (!(obj instanceof OutPort)) {
			getAgent().error(Messages.get(Messages.INVALID_PORT_CONNECTION));
		}
		OutPort port = (OutPort) obj;
		port.connectTo(this);
	}
}
