/*
 * Carries path-guided transporters across one network node in a fixed chain. They go through
 * enter, then a straight cross from the end of the incoming path to the start of the outgoing one,
 * then a manual wait for the outgoing path, then exit back to the flowchart that handed them over.
 * takeAgent records a Transfer per agent and tries entry through the traffic control. Any agent
 * leaving, by exit or by removal, makes the others try again. The node descriptor lists only
 * transfers already in the node, and each node enter command stays in its agent's registry until
 * its transfer ends.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Node;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes path-guided transporters across one node of a network (when
 * {@link MHLSettings#ENABLE_FREE_SPACE_FOR_LINE_GUIDED} is off): a transporter handed over by a
 * node transfer flowchart enters the node when the traffic control lets it (leaving the path it
 * came by), crosses the node from the end of that path to the start of the next one
 * ({@code cross}), waits there until it may enter the next path ({@code waitForPath}), and goes
 * back to its flowchart on it.
 */
public class TransporterNodeController_xjal<T extends Agent> extends MHLBlock_xjal {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	transient Node node;
	public Enter<T> enter;
	public MoveTo_xjal<T> cross;
	public Delay<T> waitForPath;
	public Exit<T> exit;

	/** The transporters handed over and not yet back, with their transfers, in order of arrival. */
	@MireMexCustomSerialization
	private transient Map<Agent, Transfer> transfers = new LinkedHashMap<>();

	public TransporterNodeController_xjal(Engine engine, Agent owner, AgentList<? extends TransporterNodeController_xjal> list) {
		super(engine, owner, list);
		// initStructure runs both here and from instantiateBaseStructure_xjal, so the blocks exist
		// whichever way this controller is built; doCreate then wires them.
		initStructure();
	}

	@Override
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initStructure();
	}

	private void initStructure() {
		enter = new Enter<T>(getEngine(), this, null);
		cross = new MoveTo_xjal<T>(getEngine(), this, null) {
			@Override
			public IMovement movement(T agent) {
				// An agent reaches cross through enter.take in tryEnter, after takeAgent stored
				// its transfer, so this lookup finds it.
				Transfer transfer = transfers.get(agent);
				Point from = transfer.from.getPath().getPointAtOffset(transfer.from.getOffset(), AgentConstants.METER, new Point());
				Point to = transfer.to.getPath().getPointAtOffset(transfer.to.getOffset(), AgentConstants.METER, new Point());
				return new PlainMovement(node, from, new Position(to.x, to.y, to.z));
			}

			@Override
			public double maxSpeed(T agent) {
				double speed = TransporterExtension.ext(agent).getMaximumSpeed(AgentConstants.MPS);
				// The node's speed limit, when set, caps the transporter's own maximum; for
				// example, 2 m/s with a node limit of 1.5 m/s gives 1.5 m/s.
				return node.isLimitSpeed() ? Math.min(speed, node.getMaxSpeed(AgentConstants.MPS)) : speed;
			}
		};
		waitForPath = new Delay<T>(getEngine(), this, null) {
			@Override
			public void onEnter(T agent, double delayTime) {
				Transfer transfer = transfers.get(agent);
				// Asks the outgoing path's controller to let the agent in; when it does,
				// pathEnter's onEnterPath ends this manual delay and the agent moves on to exit.
				getSettings().controllerOf(transfer.to.getPath().getNetwork()).forPath(transfer.to.getPath()).requestEnter(transfer.pathEnter);
			}
		};
		exit = new Exit<T>(getEngine(), this, null) {
			@Override
			public void onExit(T agent) {
				// leave drops the transfer and lets the other waiting transfers retry before the
				// agent goes back to its flowchart, so the node counts as freed first.
				InternalFlowchart_xjal<?> flowchart = leave(agent).flowchart;
				flowchart.acceptAgent(agent);
			}
		};
	}

	@Override
	public void doCreate() {
		super.doCreate();
		enter.createAsEmbedded();
		cross.createAsEmbedded();
		// MANUAL makes the wait last until stopDelay is called for the agent.
		waitForPath.type = Delay.MANUAL;
		waitForPath.maximumCapacity = true;
		waitForPath.createAsEmbedded();
		exit.createAsEmbedded();
		enter.out.connect(cross.in);
		cross.out.connect(waitForPath.in);
		waitForPath.out.connect(exit.in);
	}

	@Override
	public void doStart() {
		super.doStart();
		enter.startAsEmbedded();
		cross.startAsEmbedded();
		waitForPath.startAsEmbedded();
		exit.startAsEmbedded();
	}

	/**
	 * Takes {@code agent} from {@code flowchart} to carry it from {@code from} (the end of the path
	 * it is on) to {@code to} (the start of the next path); it enters the node as soon as it may.
	 */
	void takeAgent(InternalFlowchart_xjal<T> flowchart, T agent, LocationPathOffset from, LocationPathOffset to) {
		Transfer transfer = new Transfer(flowchart, agent, from, to);
		transfers.put(agent, transfer);
		CommandRegistry.get(agent).add(transfer.nodeEnter);
		tryEnter(transfer);
	}

	private void tryEnter(Transfer transfer) {
		// inNode keeps a transfer from entering twice, since tryEnter is also called from
		// recalculate, from leave and from the command's onEnter.
		if (transfer.inNode || !getSettings().getTrafficControl().allowNodeEnter(transfer.nodeEnter)) {
			return;
		}
		transfer.inNode = true;
		transfer.nodeEnter.setEntered(true);
		getSettings().getTrafficControl().onNodeEnter(transfer.nodeEnter);
		TransporterExtension ext = TransporterExtension.ext(transfer.agent);
		TransporterPathItem item = ext.getPathItem();
		// A transporter still on its incoming path is taken off it here, which frees that path and
		// lets the transporters waiting for it retry.
		if (item != null) {
			item.getOwner().removeItem(item);
		}
		getSettings().describe(node).addTransporter(transfer.agent);
		enter.take(transfer.agent);
	}

	/** The waiting transporters ask again whether they may enter (the control's rules changed). */
	void recalculate() {
		// A copy is iterated so that changes to transfers during the tryEnter calls do not disturb
		// the loop.
		for (Transfer waiting : new ArrayList<>(transfers.values())) {
			tryEnter(waiting);
		}
	}

	/** The transporters waiting to enter the node, then those in it. */
	List<TransporterNodeEnterCommand> nodeEnters() {
		List<TransporterNodeEnterCommand> commands = new ArrayList<>();
		transfers.values().forEach(transfer -> commands.add(transfer.nodeEnter));
		return commands;
	}

	/** The transporters in the node. */
	List<Agent> agents() {
		List<Agent> agents = new ArrayList<>();
		// Only transfers with inNode set count; transporters still waiting to enter are left out.
		transfers.values().stream().filter(transfer -> transfer.inNode).forEach(transfer -> agents.add(transfer.agent));
		return agents;
	}

	@SuppressWarnings("unchecked")
	List<T> getTransporters() {
		// The cast holds because every agent in transfers arrived through takeAgent as a T.
		return (List<T>) agents();
	}

	int getNumberOfTransporters() {
		return agents().size();
	}

	T getTransporter(int index) {
		return getTransporters().get(index);
	}

	/** Takes {@code agent} out of the node (its transfer is dropped); null if the node does not hold it. */
	Agent removeInternal(Agent agent) {
		Transfer transfer = transfers.get(agent);
		if (transfer == null) {
			return null;
		}
		// A transfer not yet in the node is simply dropped. One in the node must also be taken out
		// of cross or waitForPath. If it is in neither, for example still in enter or exit, null
		// is returned and the transfer is kept.
		if (transfer.inNode && cross.remove(agent, null) == null && waitForPath.remove(agent, null) == null) {
			return null;
		}
		leave(agent);
		return agent;
	}

	private Transfer leave(Agent agent) {
		// Both callers reach this only for agents that have a transfer, so the removed value is
		// not null.
		Transfer transfer = transfers.remove(agent);
		CommandRegistry.get(agent).remove(transfer.nodeEnter);
		if (transfer.inNode) {
			getSettings().describe(node).removeTransporter(agent);
		}
		// The traffic control is told of the leave whether or not the transporter had entered, and
		// the node's occupants are reset for this agent.
		getSettings().getTrafficControl().onNodeLeave(transfer.nodeEnter);
		getSettings().getTrafficControl().resetNodeOccupants(node, agent);
		// Room may have been freed, so every remaining transfer retries entry, in order of
		// arrival.
		for (Transfer waiting : new ArrayList<>(transfers.values())) {
			tryEnter(waiting);
		}
		return transfer;
	}

	public TransporterNetworkSystem_xjal get_TransporterNetworkSystem_xjal() {
		return getOwner() instanceof TransporterNetworkSystem_xjal ? (TransporterNetworkSystem_xjal) getOwner() : null;
	}

	public MHLSettings get_MHLSettings() {
		TransporterNetworkSystem_xjal system = get_TransporterNetworkSystem_xjal();
		return system == null ? null : system.get_MHLSettings();
	}

	/** One transporter's way across the node. */
	private class Transfer implements Serializable {
		private static final long serialVersionUID = 1L;
		@MireMexCustomSerialization
		final transient InternalFlowchart_xjal<T> flowchart;
		@MireMexCustomSerialization
		final transient T agent;
		final LocationPathOffset from, to;
		final TransporterNodeEnterCommand nodeEnter;
		final TransporterPathEnterCommand pathEnter;
		boolean inNode;

		Transfer(InternalFlowchart_xjal<T> flowchart, T agent, LocationPathOffset from, LocationPathOffset to) {
			this.flowchart = flowchart;
			this.agent = agent;
			this.from = from;
			this.to = to;
			// The point where the node is entered is on the incoming path at the from offset,
			// fixed when the transfer is made.
			Point point = from.getPath().getPointAtOffset(from.getOffset(), AgentConstants.METER, new Point());
			this.nodeEnter = new TransporterNodeEnterCommand(agent, new LocationNode(node, point)) {
				private static final long serialVersionUID = 1L;

				@Override
				void onEnter() {
					// When the traffic control calls back, the transfer retries; inNode makes a
					// repeated call do nothing.
					tryEnter(Transfer.this);
				}
			};
			this.pathEnter = new TransporterPathEnterCommand(agent, to) {
				private static final long serialVersionUID = 1L;

				@Override
				void onEnterPath() {
					// Entering the outgoing path ends the manual wait, which releases the agent to
					// exit.
					waitForPath.stopDelay(agent);
				}
			};
		}
	}
}
