/*
 * Turns a route's list of movements into an ordered list of sub-commands when constructed; a
 * caller then steps through the list with currentCommand and advance. Port movements become merge,
 * split or lift commands. Nodes between two paths become transfer-table, turntable, turn-station
 * or transfer commands. Each path becomes an optional transfer, station stops and a final move. A
 * route ending at a ConveyorStationOffset closes with a command for that station.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPointNode;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PortMovement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
Compiles a list of sub-commands to handle conveyor routes.
 */
class CommandConveyorSendTo implements ICommand, Serializable {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient Agent agent;

	private RouteLink route;

	private final List<ICommand> commands = new ArrayList<ICommand>();

	/**
	 * Position of the current sub-command; currentCommand returns null once it reaches the list
	 * size.
	 */
	private int index = 0;

	public CommandConveyorSendTo(Agent agent, RouteLink route, boolean offsetZero) {
		this.agent = agent;
		this.route = route;
		buildCommands(offsetZero);
	}

	Agent getAgent() {
		return agent;
	}

	RouteLink getRoute() {
		return route;
	}

	List<ICommand> getCommands() {
		return commands;
	}

	int getIndex() {
		return index;
	}

	@SuppressWarnings("unchecked")
	<T extends ICommand> T currentCommand() {
		if (index < commands.size()) {
			return (T) commands.get(index);
		}
		return null;
	}

	void advance() {
		index++;
	}

	@SuppressWarnings("unchecked")
	void buildCommands(boolean offsetZero) {
		ILocation end = route.getTarget();
		List<IMovement> movements = route.getRouteData().getMovements();
		// Index of the last movement that produced a spur merge or split, or a node command. A
		// path directly after that movement gets no transfer onto its start.
		int lastPortMovement = -1;
		IMovement lastMovement = null;
		for (int i = 0; i < movements.size(); i++) {
			IMovement movement = movements.get(i);
			INetworkMarkupElement e = movement.getNetworkElement();
			ConveyorPath<?> firstPath, secondPath, path;
			double sourceOffset, targetOffset;
			MarkupPort source, target;
			switch (movement.getType()) {
				case PORT:
					PortMovement pmovement = (PortMovement) movement;
					source = pmovement.getSource();
					target = pmovement.getTarget();
					if (target instanceof ConveyorSpur) {
						commands.add(new MergeCommand(((ConveyorSpur) target).getConveyor()));
						lastPortMovement = i;
					}
					if (source instanceof ConveyorSpur) {
						commands.add(new SplitCommand(((ConveyorSpur) source)));
						lastPortMovement = i;
					}
					// A lift command is added only when both ports pair with lift ports whose
					// lifts share one main landing. It does not update lastPortMovement.
					if (source.getPairedPort() instanceof LiftPortImpl && target.getPairedPort() instanceof LiftPortImpl) {
						LiftPortImpl src = (LiftPortImpl) source.getPairedPort();
						LiftPortImpl trg = (LiftPortImpl) target.getPairedPort();
						if (src.getLift().getMainLanding() == trg.getLift().getMainLanding()) {
							commands.add(new LiftCommand(src.getLift().getMainLanding(), src, trg));
						}
					}
					break;
				case PLAIN:
					// A plain node is read as sitting between two path movements, so the entries
					// at i - 1 and i + 1 are cast to PathMovement. Node types other than the four
					// handled ones throw.
					ConveyorNode node = (ConveyorNode) e;
					PathMovement pathMovement1 = (PathMovement) movements.get(i - 1);
					PathMovement pathMovement2 = (PathMovement) movements.get(i + 1);
					firstPath = (ConveyorPath<?>) pathMovement1.getPath();
					secondPath = (ConveyorPath<?>) pathMovement2.getPath();
					if (node instanceof ConveyorTransferTable) {
						commands.add(new TransferTableCommand((ConveyorTransferTable) node, firstPath, secondPath));
					} else if (node instanceof ConveyorTurntable) {
						commands.add(new TurntableCommand((ConveyorTurntable) node, firstPath, secondPath));
					} else if (node instanceof ConveyorTurnStation) {
						commands.add(new TurnStationCommand((ConveyorTurnStation) node));
					} else if (node instanceof ConveyorPointNode) {
						commands.add(new TransferCommand(new LocationConveyorOffset(secondPath, 0)));
					} else {
						throw new RuntimeException("Unsupported movement");
					}
					lastPortMovement = i;
					break;
				case PATH:
					PathMovement pathMovement = (PathMovement) movement;
					path = (ConveyorPath<?>) pathMovement.getPath();
					sourceOffset = pathMovement.getSourceOffset(AgentConstants.METER);
					targetOffset = pathMovement.getTargetOffset(AgentConstants.METER);
					// The first movement never gets a transfer, and neither does a path directly
					// after a spur or node. For example, for [PATH, PORT into a spur, PATH]
					// neither path gets one, while a path after a lift-only port does.
					if (i > 0 && i - 1 != lastPortMovement) {
						commands.add(new TransferCommand(new LocationConveyorOffset(path, sourceOffset)));
					}
					addStationCommands(path, sourceOffset, targetOffset);
					break;
			}
			lastMovement = movement;
		}
		if (end instanceof ConveyorStationOffset) {
			ConveyorStationOffset offset = (ConveyorStationOffset)end;
			commands.add(new CommandConveyorSimpleStation(offset.getStation()));
		}
	}

	/**
	 * Adds a stop for each station lying wholly within the travelled stretch: its start (offset
	 * minus length) is strictly after sourceOffset and its offset is at or before targetOffset.
	 * Stops are ordered by start and followed by the final move. For example, travelling from 2 m
	 * to 10 m, a station at offset 6 with length 2 yields a move to 4, the station, then a move to
	 * 10.
	 */
	private void addStationCommands(ConveyorPath<?> path, double sourceOffset, double targetOffset) {
		path.getStations().stream().filter(s ->
				sourceOffset < (s.getOffset(AgentConstants.METER) - s.getLength(AgentConstants.METER))
						&& targetOffset >= s.getOffset(AgentConstants.METER)
		).sorted((a, b) ->
				Double.compare(
						a.getOffset(AgentConstants.METER) - a.getLength(AgentConstants.METER),
						b.getOffset(AgentConstants.METER) - b.getLength(AgentConstants.METER)
				)
		).forEach(s -> {
			double start = s.getOffset(AgentConstants.METER) - s.getLength(AgentConstants.METER);
			commands.add(new MoveToCommand(new LocationConveyorOffset(s.getConveyor(), start)));
			commands.add(new CommandConveyorSimpleStation(s));
		});
		commands.add(new MoveToCommand(new LocationConveyorOffset(path, targetOffset)));
	}

	@Override
	public CommandType getType() {
		return CommandType.CONVEYOR_SEND_TO;
	}
}
