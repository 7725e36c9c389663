/*
 * Turns a route link's movements into a flat list of smaller transporter commands: path moves,
 * plain moves, transfers, node transfers and lift rides. The list is built in the constructor.
 * index walks through that list via advance, and commandMovements remembers the movement each
 * command came from. getRouteData uses that link to rebuild a route that starts at the current
 * command's movement. The first movement is adjusted to the agent's current path offset or
 * position, and the rest of the original movements follow. Subclasses supply the start and
 * location-entry callbacks.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents "send to" operation with original movements in a path network.
 */
abstract class TransporterSendToCommand implements ICommand {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so default Java serialization skips it.
	 */
	@MireMexCustomSerialization
	private final transient Agent agent;
	
	private final RouteLink routeLink;
	
	private final List<ICommand> commands = new ArrayList<>();
	/**
	 * Keyed by command instance, with insertion order following the command list. Several commands
	 * built from one movement all map to that same movement.
	 */
	private final Map<ICommand, IMovement> commandMovements = new LinkedHashMap<>();
	/**
	 * Not capped, so advance can move it past the last command, after which getCurrentCommand
	 * returns null.
	 */
	private int index = 0;
	
	TransporterSendToCommand(Agent agent, RouteLink routeLink) {
		this.agent = agent;
		this.routeLink = routeLink;
		// buildCommands appends to the list, so calling it again would add the commands a second
		// time.
		buildCommands();
	}
	
	Agent getAgent() {
		return agent;
	}
	
	RouteLink getRouteLink() {
		return routeLink;
	}
	
	List<ICommand> getCommands() {
		return commands;
	}
	
	int getIndex() {
		return index;
	}
	
	@SuppressWarnings("unchecked")
	<T extends ICommand> T getCurrentCommand() {
		// The cast is unchecked, so a caller expecting the wrong command type gets a
		// ClassCastException at its own assignment.
		if (index < commands.size()) {
			return (T)commands.get(index);
		}
		
		return null;
	}
	
	boolean isFinalSegment() {
		// Returns true when none of the later commands is a node transfer, path move or plain
		// move, for example when only a transfer or lift ride remains, or nothing at all.
		for (int i = index + 1; i < commands.size(); ++i) {
			ICommand command = commands.get(i);
			if (command.getType() == CommandType.TRANSPORTER_NODE_TRANSFER ||
					command.getType() == CommandType.TRANSPORTER_PATH_MOVE_TO ||
					command.getType() == CommandType.TRANSPORTER_PLAIN_MOVE_TO) {
				return false;
			}
		}
		
		return true;
	}
	
	void advance() {
		index++;
	}
	
	private List<IMovement> mergeRedundantPaths(List<IMovement> movements) {
		List<IMovement> newMovements = new ArrayList<>(movements.size());
		IMovement previous = null;
		for (IMovement movement : movements) {
			// A zero-length path movement directly followed by one on the same path is dropped, so
			// [A 5→5, A 5→9] becomes [A 5→9]. The kept movements are the same instances as the
			// input, which getRouteData relies on when it matches by identity.
			if (previous instanceof PathMovement &&
					previous.distance(AgentConstants.METER) == 0 &&
					movement instanceof PathMovement &&
					((PathMovement)movement).getPath() == ((PathMovement)previous).getPath()) {
				newMovements.remove(previous);
			}
			
			previous = movement;
			newMovements.add(movement);
		}
		
		return newMovements;
	}
	
	void buildCommands() {
		routeLink.getSource();
		routeLink.getTarget();
		List<IMovement> movements = mergeRedundantPaths(routeLink.getRouteData().getMovements());
		// Index of the last movement consumed by a node transfer or lift command, so that the
		// following path movement gets no separate transfer command.
		int nodeIndex = -1;
		for (int i = 0; i < movements.size(); ++i) {
			IMovement movement = movements.get(i);
			IMovement previousMovement = i == 0 ? null : movements.get(i - 1);
			IMovement nextMovement = i == movements.size() - 1 ? null : movements.get(i + 1);
			INetworkMarkupElement element = movement.getNetworkElement();

			// Example input: [path A 0→10, plain move on node N, path B 0→5], where the path
			// movements' elements are not nodes and differ from N. This yields PathMoveTo(A, 10),
			// NodeTransfer(N, A@10 → B@0) and PathMoveTo(B, 5). At the last step nodeIndex equals
			// i - 1, so no transfer command is inserted before the move on B.
			switch (movement.getType()) {
			case PLAIN:
				PlainMovement plainMovement = (PlainMovement)movement;
				if (element instanceof Node && previousMovement instanceof PathMovement) {
					if (nextMovement instanceof PathMovement &&
							previousMovement.getNetworkElement() != element &&
							nextMovement.getNetworkElement() != movement) {
						// optimized node transfer is possible
						PathMovement prevPath = (PathMovement)previousMovement;
						PathMovement nextPath = (PathMovement)nextMovement;
						commands.add(new TransporterNodeTransferCommand(
								agent,
								(Node)element,
								new LocationPathOffset((Path)prevPath.getPath(),
										prevPath.getTargetOffset(AgentConstants.METER),
										getDirection(prevPath)),
								new LocationPathOffset((Path)nextPath.getPath(),
										nextPath.getSourceOffset(AgentConstants.METER),
										getDirection(nextPath))
						));
						commandMovements.put(commands.get(commands.size() - 1), plainMovement);
						nodeIndex = i;
						// Leaves the switch, so no plain move is added, because the node transfer
						// covers this movement.
						break;
					} else {
						// Without the optimized transfer, the transporter first transfers onto the
						// node at the movement's source and then makes the plain move.
						commands.add(new TransporterTransferCommand(new LocationNode((Node)element, plainMovement.getSource())));
						commandMovements.put(commands.get(commands.size() - 1), plainMovement);
					}
				}
				commands.add(new TransporterPlainMoveToCommand(plainMovement.getTarget()));
				commandMovements.put(commands.get(commands.size() - 1), plainMovement);
				break;
			case PATH:
				PathMovement pathMovement = (PathMovement)movement;
				double startOffset = pathMovement.getSourceOffset(AgentConstants.METER);
				double endOffset = pathMovement.getTargetOffset(AgentConstants.METER);
				// Equal offsets count as FORWARD, matching getDirection.
				PathMovementDirection pathDirection = startOffset <= endOffset ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD;
				if (element instanceof Node &&
						previousMovement instanceof PathMovement &&
						previousMovement.getNetworkElement() != element) {
					if (nextMovement instanceof PathMovement) {							
						// optimized node transfer is possible
						PathMovement prevPath = (PathMovement)previousMovement;
						PathMovement nextPath = (PathMovement)nextMovement;
						commands.add(new TransporterNodeTransferCommand(
								agent,
								(Node)element,
								new LocationPathOffset((Path)prevPath.getPath(),
										prevPath.getTargetOffset(AgentConstants.METER),
										getDirection(prevPath)),
								new LocationPathOffset((Path)nextPath.getPath(),
										nextPath.getSourceOffset(AgentConstants.METER),
										getDirection(nextPath))
						));
						commandMovements.put(commands.get(commands.size() - 1), pathMovement);
						nodeIndex = i;
						break;
					}
				}
				// A transfer onto the path at the start offset is added when the element changes
				// from the previous movement, unless that movement was just consumed by a node
				// transfer or lift. The first movement never gets one.
				if (nodeIndex != i - 1 &&
						previousMovement != null &&
						previousMovement.getNetworkElement() != element) {
					commands.add(new TransporterTransferCommand(new LocationPathOffset(
							(Path)pathMovement.getPath(),
							startOffset,
							pathDirection))
					);
					commandMovements.put(commands.get(commands.size() - 1), pathMovement);
				}
				commands.add(new TransporterPathMoveToCommand(new LocationPathOffset(
						(Path)pathMovement.getPath(),
						endOffset,
						pathDirection))
				);
				commandMovements.put(commands.get(commands.size() - 1), pathMovement);
				break;
			case PORT:
				PortMovement portMovement = (PortMovement)movement;
				MarkupPort startPort = portMovement.getSource();
				MarkupPort endPort = portMovement.getTarget();
				// A port movement becomes a lift command only when both of its ports pair with
				// lift ports whose lifts share one main landing. Every other port movement adds no
				// command.
				if (startPort.getPairedPort() instanceof LiftPortImpl &&
						endPort.getPairedPort() instanceof LiftPortImpl) {
					LiftPortImpl startLiftPort = (LiftPortImpl)startPort.getPairedPort();
					LiftPortImpl endLiftPort = (LiftPortImpl)endPort.getPairedPort();
					if (startLiftPort.getLift().getMainLanding() == endLiftPort.getLift().getMainLanding()) {
						commands.add(new LiftCommand(
								startLiftPort.getLift().getMainLanding(),
								startLiftPort,
								endLiftPort));
						commandMovements.put(commands.get(commands.size() - 1), portMovement);
						nodeIndex = i;
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	private PathMovementDirection getDirection(PathMovement pathMovement) {
		double startOffset = pathMovement.getSourceOffset(AgentConstants.METER);
		double endOffset = pathMovement.getTargetOffset(AgentConstants.METER);
		return startOffset <= endOffset ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD;
	}
	
	RouteData getRouteData() {
		RouteData routeData = new RouteData();
		// Null once index is past the last command, as the map holds no null key.
		IMovement sentMovement = commandMovements.get(getCurrentCommand());
		
		int iteratorIndex = 0;
		TransporterPathItem currentPath = TransporterExtension.ext(agent).getPathItem();
		List<IMovement> originalMovements = routeLink.getRouteData().getMovements();

		// Skips original movements until the current command's movement is found by identity.
		// iteratorIndex then works as a flag that switches to copying everything after it.
		for (IMovement movement : originalMovements) {
			if (iteratorIndex == 0) {
				if (movement == sentMovement) {
					PlainMovement plainMovement;
					PathMovement pathMovement;
					switch (sentMovement.getType()) {
					case PLAIN:
						plainMovement = (PlainMovement)movement;
						// On a path item, the plain movement is kept as planned. Off a path, it
						// restarts from the agent's position, within its network element if it has
						// one and otherwise within its space.
						if (currentPath != null) {
							routeData.addMovement(plainMovement);
						} else if (plainMovement.getNetworkElement() != null) {
							routeData.addMovement(new PlainMovement(plainMovement.getNetworkElement(),
									agent.getPosition(),
									plainMovement.getTarget()));
						} else {
							routeData.addMovement(new PlainMovement(plainMovement.getSpace(),
									agent.getPosition(),
									plainMovement.getTarget()));
						}
						break;
					case PATH:
						pathMovement = (PathMovement)movement;
						// When the agent is already on this path, the movement restarts from the
						// agent's current offset; for example, a planned 0→10 with the agent at 4
						// becomes 4→10.
						if (currentPath != null && currentPath.getPath() == pathMovement.getPath()) {
							routeData.addMovement(new PathMovement(
									pathMovement.getPath(),
									currentPath.getCurrentOffset(),
									pathMovement.getTargetOffset(AgentConstants.METER),
									AgentConstants.METER
							));
						} else {
							routeData.addMovement(movement);
						}
						break;
					// Other types, such as a port movement, add nothing for the matched movement,
					// but the later movements are still copied.
					default:
						break;
					}
					iteratorIndex = 1;
				}
			} else {
				routeData.addMovement(movement);
			}
		}
		
		return routeData;
	}
	
	abstract void onStart();
	
	abstract void enterLocation(ILocation location);
	
	@Override
	public CommandType getType() {
		return CommandType.TRANSPORTER_SEND_TO;
	}
}
