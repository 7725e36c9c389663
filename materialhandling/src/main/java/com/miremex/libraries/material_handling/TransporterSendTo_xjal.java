/*
 * Sends each arriving transporter along a route from the transporter control, keeping one
 * RouteCommand per agent. The agent waits in the manual moveProcess delay while next() runs the
 * route's commands in turn. Path moves go to path controllers, plain moves to agent movement, and
 * transfers to path entry or jumps; each completion callback advances the route and calls next()
 * again. For a node transfer or lift ride, the delay is ended and selectProcess sends the agent
 * into nodeProcess or liftProcess, which return it to moveProcess to go on. When no command is
 * left, the agent leaves through exitAction and out.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentList;
import com.miremex.engine.ArrivalCallback;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.Node;
import com.miremex.libraries.modules.core.CoreMath;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Sends a path-guided transporter to its target location through the path and node controllers
 * of its network (when {@link MHLSettings#ENABLE_FREE_SPACE_FOR_LINE_GUIDED} is off). The route
 * found by the transporter control is turned into commands (a {@link TransporterSendToCommand}):
 * moves along paths are handed to the path controllers, transfers across nodes go through the
 * node controllers ({@code nodeProcess}), lift rides through the lift controllers
 * ({@code liftProcess}), and moves off the network are straight moves. The transporter waits in
 * {@code moveProcess} while it moves; when its route is done it leaves through {@code out}.
 */
public class TransporterSendTo_xjal<T extends Agent> extends MHLBlock_xjal {
	private static final long serialVersionUID = 1L;

	public Port<Object, Object> in = new Port<>(this);
	public Port<Object, Object> out = new Port<>(this);
	public Delay<T> moveProcess;
	public SelectOutputIn<T> selectProcess;
	public SelectOutputOut<T> exitAction;
	public SelectOutputOut<T> nodeAction;
	public SelectOutputOut<T> liftAction;
	public InternalFlowchart_xjal<Agent> nodeProcess;
	public InternalFlowchart_xjal<Agent> liftProcess;

	/**
	 * One route per agent inside this block, from its arrival until it leaves through exitAction
	 * or is removed.
	 */
	@MireMexCustomSerialization
	private transient LinkedHashMap<Agent, RouteCommand> routes = new LinkedHashMap<>();

	public TransporterSendTo_xjal(Engine engine, Agent owner, AgentList<? extends TransporterSendTo_xjal> list) {
		super(engine, owner, list);
		initStructure();
	}

	/** The location the transporter is sent to. */
	public ILocation targetLocation(T agent) {
		// Returns null unless overridden, and startRoute rejects a null target with an error.
		return null;
	}

	public void onEnter(T agent) {
	}

	public void onExit(T agent) {
	}

	public void onRemove(T agent) {
	}

	@Override
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initStructure();
	}

	private void initStructure() {
		moveProcess = new Delay<T>(getEngine(), this, null) {
			@Override
			public void onEnter(T agent, double delayTime) {
				TransporterSendTo_xjal.this.onMoveProcessEnter(agent);
			}

			@Override
			public void onRemove(T agent) {
				TransporterSendTo_xjal.this.onRemove(agent);
			}
		};
		selectProcess = new SelectOutputIn<T>(getEngine(), this, null) {
			@Override
			public SelectOutputOut choice(T agent) {
				return TransporterSendTo_xjal.this.selectOutputFor(agent);
			}
		};
		exitAction = new SelectOutputOut<T>(getEngine(), this, null) {
			@Override
			public void onExit(T agent) {
				// The route is dropped and unregistered before the user's onExit hook runs.
				routes.remove(agent).unregister();
				TransporterSendTo_xjal.this.onExit(agent);
			}
		};
		nodeAction = new SelectOutputOut<T>(getEngine(), this, null);
		liftAction = new SelectOutputOut<T>(getEngine(), this, null);
		nodeProcess = new InternalFlowchart_xjal<Agent>(getEngine(), this, null) {
			@Override
			public Node node(Agent agent) {
				return transferOf(agent).node;
			}

			@Override
			public LocationPathOffset sourcePathLocation(Agent agent) {
				return transferOf(agent).fromOffset;
			}

			@Override
			public LocationPathOffset targetPathLocation(Agent agent) {
				return transferOf(agent).toOffset;
			}
		};
		liftProcess = new InternalFlowchart_xjal<Agent>(getEngine(), this, null) {
			@Override
			public Lift lift(Agent agent) {
				return liftOf(agent).lift;
			}

			@Override
			public LiftPortImpl sourceLiftPort(Agent agent) {
				return liftOf(agent).startPort;
			}

			@Override
			public LiftPortImpl targetLiftPort(Agent agent) {
				return liftOf(agent).endPort;
			}
		};
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// MANUAL keeps each agent in moveProcess until a stopDelay call from next() releases it.
		moveProcess.type = Delay.MANUAL;
		moveProcess.maximumCapacity = true;
		moveProcess.createAsEmbedded();
		selectProcess.conditionIsProbabilistic = false;
		selectProcess.createAsEmbedded();
		// All three outputs are bound to selectProcess, whose choice picks among them.
		for (SelectOutputOut<T> action : java.util.List.of(exitAction, nodeAction, liftAction)) {
			action.selectOutputIn = selectProcess;
			action.createAsEmbedded();
		}
		nodeProcess.type = InternalFlowchart_xjal.TRANSPORTER_NODE_TRANSFER;
		nodeProcess.createAsEmbedded();
		liftProcess.type = InternalFlowchart_xjal.LIFT;
		liftProcess.createAsEmbedded();
		// in -> moveProcess -> selectProcess -> out, or through a node or lift back to moveProcess
		in.map((Port) moveProcess.in);
		moveProcess.out.connect((Port) selectProcess.in);
		out.map((Port) exitAction.out);
		nodeAction.out.connect(nodeProcess.in);
		nodeProcess.out.connect((Port) moveProcess.in);
		liftAction.out.connect(liftProcess.in);
		liftProcess.out.connect((Port) moveProcess.in);
	}

	@Override
	public void doStart() {
		super.doStart();
		moveProcess.startAsEmbedded();
		selectProcess.startAsEmbedded();
		exitAction.startAsEmbedded();
		nodeAction.startAsEmbedded();
		liftAction.startAsEmbedded();
		nodeProcess.startAsEmbedded();
		liftProcess.startAsEmbedded();
	}

	/**
	 * A transporter comes in (its route is made and started) or comes back from a node transfer
	 * or a lift ride (its route goes on).
	 */
	private void onMoveProcessEnter(T agent) {
		RouteCommand route = routes.get(agent);
		if (route == null) {
			onEnter(agent);
			route = startRoute(agent, targetLocation(agent));
			// start registers the route and runs its first commands through next().
			route.start();
		} else {
			// Clearing away lets new targets take effect at once again. The node transfer just
			// finished is marked completed and dropped from the agent's registry, where next() had
			// added it.
			route.away = false;
			ICommand done = route.getCurrentCommand();
			if (done instanceof TransporterNodeTransferCommand) {
				((TransporterNodeTransferCommand) done).setCompleted(true);
				CommandRegistry.get(agent).remove(done);
			}
			route.advance();
			// advance moves past the node or lift command just done, and next goes on from the
			// following one, or takes a pending target.
			route.next();
		}
	}

	private RouteCommand startRoute(T agent, ILocation target) {
		if (target == null) {
			throw error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("targetLocation"));
		}
		TransporterExtension ext = TransporterExtension.ext(agent);
		ILocation source = ext.getCurrentLocation();
		// The route is searched from the transporter's current location; finding none is an error
		// rather than a silent stop.
		RouteLink route = getSettings().getTransporterControl().findFleetRoute(agent, source, target);
		if (route == null) {
			throw error("Path not found! {agent=%s, source=%s, target=%s}", agent, source, target);
		}
		RouteCommand command = new RouteCommand(agent, route);
		routes.put(agent, command);
		return command;
	}

	private SelectOutputOut selectOutputFor(T agent) {
		ICommand command = routes.get(agent).getCurrentCommand();
		// No current command means the route is done, and the agent leaves through exitAction.
		if (command == null) {
			return exitAction;
		}
		switch (command.getType()) {
			case TRANSPORTER_NODE_TRANSFER:
				return nodeAction;
			case LIFT:
				return liftAction;
			// Only node and lift commands, or no command at all, release the agent from
			// moveProcess in next(), so any other type reaching here is an error.
			default:
				throw error("Internal error: Unsupported command %s", command.getType());
		}
	}

	private TransporterNodeTransferCommand transferOf(Agent agent) {
		return routes.get(agent).getCurrentCommand();
	}

	private LiftCommand liftOf(Agent agent) {
		return routes.get(agent).getCurrentCommand();
	}

	@MireMexInternalAPI
	public Agent remove(Agent agent, FlowchartBlock block) {
		RouteCommand route = routes.get(agent);
		if (route == null) {
			return null;
		}
		// The agent is looked for in moveProcess, then nodeProcess, then liftProcess; an agent
		// with a route that is found in none of them throws.
		Agent removed = moveProcess.remove(agent, block);
		if (removed == null) {
			removed = nodeProcess.remove(agent, block);
		}
		if (removed == null) {
			removed = liftProcess.remove(agent, block);
		}
		if (removed == null) {
			throw new RuntimeException();
		}
		routes.remove(agent);
		// The transporter is halted on its path, if it is on one, before the route's registrations
		// are dropped.
		route.stop();
		route.unregister();
		return removed;
	}

	public SeizeTransporter get_SeizeTransporter() {
		if (getOwner() instanceof SeizeTransporter) {
			return (SeizeTransporter) getOwner();
		}
		// Falls back to the seize block that owns the owning release block, if there is one.
		ReleaseTransporter release = get_ReleaseTransporter();
		return release == null ? null : release.get_SeizeTransporter();
	}

	public ReleaseTransporter get_ReleaseTransporter() {
		return getOwner() instanceof ReleaseTransporter ? (ReleaseTransporter) getOwner() : null;
	}

	public MoveByTransporter get_MoveByTransporter() {
		if (getOwner() instanceof MoveByTransporter) {
			return (MoveByTransporter) getOwner();
		}
		// Searches for an enclosing move block through the seize block, then through the release
		// block.
		SeizeTransporter seize = get_SeizeTransporter();
		MoveByTransporter moveBy = seize == null ? null : seize.get_MoveByTransporter();
		if (moveBy == null && get_ReleaseTransporter() != null) {
			moveBy = get_ReleaseTransporter().get_MoveByTransporter();
		}
		return moveBy;
	}

	public Store get_Store() {
		// Store and Retrieve are looked up through the seize, release and move-by blocks in that
		// order, taking the first one found.
		Store found = get_SeizeTransporter() == null ? null : get_SeizeTransporter().get_Store();
		if (found == null && get_ReleaseTransporter() != null) {
			found = get_ReleaseTransporter().get_Store();
		}
		if (found == null && get_MoveByTransporter() != null) {
			found = get_MoveByTransporter().get_Store();
		}
		return found;
	}

	public Retrieve get_Retrieve() {
		Retrieve found = get_SeizeTransporter() == null ? null : get_SeizeTransporter().get_Retrieve();
		if (found == null && get_ReleaseTransporter() != null) {
			found = get_ReleaseTransporter().get_Retrieve();
		}
		if (found == null && get_MoveByTransporter() != null) {
			found = get_MoveByTransporter().get_Retrieve();
		}
		return found;
	}

	/**
	 * The route of one transporter: each command in turn is handed to the controller that does it;
	 * the transporter leaves {@code moveProcess} for node transfers and lift rides and when its
	 * route is done.
	 */
	class RouteCommand extends TransporterSendToCommand {
		private static final long serialVersionUID = 1L;
		/** The controller moving the transporter along a path now, if any. */
		@MireMexCustomSerialization
		private transient TransporterPathController_xjal<?> pathController;
		/** A new target given while the transporter crosses a node or rides a lift. */
		private ILocation pendingTarget;
		/** Whether the transporter is out of {@code moveProcess}, crossing a node or riding a lift. */
		private boolean away;

		RouteCommand(Agent agent, RouteLink route) {
			super(agent, route);
		}

		void start() {
			// The route is registered with the agent's commands and with the traffic control
			// before its first command runs; unregister undoes both.
			CommandRegistry.get(getAgent()).add(this);
			getSettings().getTrafficControl().registerSendTo(getAgent(), this);
			next();
		}

		void unregister() {
			CommandRegistry.get(getAgent()).remove(this);
			getSettings().getTrafficControl().unregisterSendTo(getAgent(), this);
		}

		/** Stops the transporter where it is. */
		void stop() {
			TransporterPathItem item = TransporterExtension.ext(getAgent()).getPathItem();
			if (item != null) {
				item.getOwner().stop(item);
			}
		}

		/** Carries out the current command (and the ones after it that finish at once). */
		void next() {
			// A target given while away replaces this route as soon as the agent is back, instead
			// of letting the route go on.
			if (pendingTarget != null) {
				ILocation target = pendingTarget;
				pendingTarget = null;
				enterLocation(target);
				return;
			}
			Agent agent = getAgent();
			TransporterExtension ext = TransporterExtension.ext(agent);
			ICommand command;
			// Commands that finish at once, such as jumps and skipped types, loop on here.
			// Commands that wait for a callback return, and that callback advances the route and
			// calls next again.
			while ((command = getCurrentCommand()) != null) {
				switch (command.getType()) {
					case TRANSPORTER_TRANSFER: {
						ILocation location = ((TransporterTransferCommand) command).location;
						TransporterPathItem item = ext.getPathItem();
						// The transporter leaves any path it is on before it is put somewhere
						// else.
						if (item != null) {
							item.getOwner().removeItem(item);
						}
						if (location instanceof LocationPathOffset) {
							LocationPathOffset offset = (LocationPathOffset) location;
							pathController = getSettings().controllerOf(offset.getPath().getNetwork()).forPath(offset.getPath());
							// The route waits until the path controller admits the transporter,
							// then advances and goes on.
							pathController.requestEnter(new TransporterPathEnterCommand(agent, offset) {
								private static final long serialVersionUID = 1L;

								@Override
								void onEnterPath() {
									advance();
									next();
								}
							});
							return;
						}
						// A location off the paths is reached by a jump to its coordinates.
						agent.jumpTo(ILocation.getXYZ(location));
						advance();
						break;
					}
					case TRANSPORTER_PATH_MOVE_TO: {
						TransporterPathMoveToCommand move = (TransporterPathMoveToCommand) command;
						TransporterPathItem item = ext.getPathItem();
						if (item == null) {
							// the route starts on this path: the transporter enters it where it stands
							LocationPathOffset offset = move.getOffset();
							pathController = getSettings().controllerOf(offset.getPath().getNetwork()).forPath(offset.getPath());
							// The entry offset is taken from the agent's own position on the path,
							// not from the move's target offset.
							double start = CoreMath.getOffsetOfPoint(offset.getPath(), agent.getXYZ(), AgentConstants.METER);
							pathController.requestEnter(new TransporterPathEnterCommand(agent,
									new LocationPathOffset(offset.getPath(), start, offset.getMovementDirection())) {
								private static final long serialVersionUID = 1L;

								@Override
								void onEnterPath() {
									// next is called without advance, so the same move command
									// runs again, now with a path item.
									next();
								}
							});
							return;
						}
						// The move is registered with the traffic control before the controller
						// starts it.
						getSettings().getTrafficControl().registerPathMove(agent, move);
						item.getOwner().moveTo(item, new TransporterPathMoveToCommand(move.getOffset()) {
							private static final long serialVersionUID = 1L;

							@Override
							void onMove(Agent movedAgent) {
								advance();
								next();
							}
						});
						return;
					}
					case TRANSPORTER_PLAIN_MOVE_TO: {
						Point target = ((TransporterPlainMoveToCommand) command).target;
						TransporterPathItem item = ext.getPathItem();
						if (item != null) {
							item.getOwner().removeItem(item);
						}
						// Off the network the transporter moves at its own maximum speed, with no
						// path speed limit; PlainArrival continues the route on arrival.
						agent.setSpeed(ext.getMaximumSpeed(AgentConstants.MPS), AgentConstants.MPS);
						agent.moveTo(target.x, target.y, target.z, new PlainArrival(this));
						return;
					}
					case TRANSPORTER_NODE_TRANSFER:
						getSettings().getTrafficControl().registerNodeTransfer(agent, (TransporterNodeTransferCommand) command);
						CommandRegistry.get(agent).add(command);
						// While away is set, new targets wait in pendingTarget until
						// onMoveProcessEnter clears it.
						away = true;
						moveProcess.stopDelay((T) agent);
						return;
					case LIFT: {
						// A lift ride takes the transporter off its path before it leaves
						// moveProcess.
						TransporterPathItem item = ext.getPathItem();
						if (item != null) {
							item.getOwner().removeItem(item);
						}
						away = true;
						moveProcess.stopDelay((T) agent);
						return;
					}
					default:
						advance();
						break;
				}
			}
			// route done
			TransporterPathItem item = ext.getPathItem();
			if (item != null) {
				item.getOwner().removeItem(item);
			}
			moveProcess.stopDelay((T) agent);
		}

		@Override
		void onStart() {
			// The route's own target is entered afresh through enterLocation, which replaces this
			// route with a new one.
			enterLocation(getRouteLink().getTarget());
		}

		/**
		 * Goes on to {@code location} from where the transporter is: a new route replaces this
		 * one. A transporter crossing a node or riding a lift takes it when it comes back.
		 */
		@Override
		void enterLocation(ILocation location) {
			Agent agent = getAgent();
			if (away) {
				pendingTarget = location;
				return;
			}
			// The transporter is halted on its path and given a move to its own coordinates, so
			// the old route's motion does not carry on under the new route.
			stop();
			agent.moveTo(agent.getX(), agent.getY(), agent.getZ());
			unregister();
			// The old route is dropped before startRoute, which stores the new one and throws if
			// no route is found.
			routes.remove(agent);
			startRoute((T) agent, location).start();
		}
	}

	/** A straight move of a transporter off the network ended: its route goes on. */
	private static class PlainArrival implements ArrivalCallback, Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds only the route; onDestroy does nothing, so a destroyed agent leaves its route
		 * where it was.
		 */
		@MireMexCustomSerialization
		private final transient TransporterSendTo_xjal<?>.RouteCommand route;

		PlainArrival(TransporterSendTo_xjal<?>.RouteCommand route) {
			this.route = route;
		}

		@Override
		public void onArrival(Agent agent) {
			route.advance();
			route.next();
		}

		@Override
		public void onDestroy(Agent agent) {
		}
	}
}
