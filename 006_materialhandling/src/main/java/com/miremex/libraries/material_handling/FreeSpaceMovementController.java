/*
 * Moves a set of agents through free space on one level, one tick per update call. Each tick syncs
 * tugger trailers, steps every agent's kinematics and the level grid, then advances each agent's
 * command past any waypoints it has reached. It then runs the optional deadlock and corridor
 * managers and two passes over all agents: a dispatch pass that locks the agent's motion state or
 * computes new motion, and a delegate pass that updates only the unlocked agents. Unlocked motion
 * states are applied last. The locked flag, the MovementState ready flag and the per-agent timers
 * carry state between these steps.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.libraries.modules.navigation_mesh.INavMeshPortal;
import com.miremex.libraries.modules.navigation_mesh.NavMeshEdgePortal;
import com.miremex.libraries.modules.navigation_mesh.NavMeshLevelGatePortal;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

class FreeSpaceMovementController implements IFreeSpaceMovementController, FreeSpaceListener, Serializable {
	private static final long serialVersionUID = 1;

	/**
	 * Transient, so default Java serialization leaves it out.
	 */
	@MireMexCustomSerialization
	private final transient LevelSystem levelSystem;

	/**
	 * Null when its settings flag is off at construction; every use in this class checks for null
	 * first.
	 */
	private final FreeSpaceDeadlockManager deadlockManager;
	private final FreeSpaceCorridorManager corridorManager;
	private final FreeSpaceDynamicController dynamicController;
	private final FreeSpaceAreaManager areaManager;

	/**
	 * Transient and built lazily by ensureBatches, so after deserialization both lists are null
	 * and are rebuilt on the next parallel update.
	 */
	private transient List<ParallelExecutor<FreeSpaceAgent>> commandBatches;
	private transient List<ParallelExecutor<FreeSpaceAgent>> dispatchBatches;

	/**
	 * Insertion order is kept, so the sequential passes visit agents in the order they were added.
	 */
	private Set<FreeSpaceAgent> agents = new LinkedHashSet<>();

	/**
	 * The feature flags are read once here, so changing them later has no effect on this
	 * controller. The corridor manager must be decided before the dynamic controller is built,
	 * because it is passed into it.
	 */
	public FreeSpaceMovementController(LevelSystem levelSystem) {
		this.levelSystem = levelSystem;
		this.areaManager = levelSystem.getSettings().getFreeSpaceAreaManager();
		this.getSettings();
		if (MHLSettings.ENABLE_FREE_SPACE_CORRIDOR_MANAGER) {
			this.corridorManager = new FreeSpaceCorridorManager(levelSystem);
		} else {
			this.corridorManager = null;
		}
		this.dynamicController = new FreeSpaceDynamicController(levelSystem, this.corridorManager);
		this.getSettings();
		if (MHLSettings.ENABLE_FREE_SPACE_COMMON_DEADLOCK_MANAGER) {
			this.deadlockManager = new FreeSpaceDeadlockManager(levelSystem);
		} else {
			this.deadlockManager = null;
		}
	}

	/**
	 * Each list is built only once. The supplier reads the agents field when called, and each
	 * lambda reads the timestep per agent instead of capturing it.
	 */
	private void ensureBatches() {
		if (dispatchBatches == null) {
			this.getSettings();
			var nThreads = MHLSettings.getThreadCount();
			this.getSettings();
			dispatchBatches = ParallelExecutor.createBatches(nThreads, MHLSettings.FREE_SPACE_MIN_AGENTS_FOR_THREAD, () -> agents, freeAgent -> dispatchMovement(freeAgent, levelSystem.getSettings().freeSpaceUpdateTimestep(AgentConstants.SECOND)));
		}
		if (commandBatches == null) {
			this.getSettings();
			var nThreads = MHLSettings.getThreadCount();
			this.getSettings();
			commandBatches = ParallelExecutor.createBatches(nThreads, MHLSettings.FREE_SPACE_MIN_AGENTS_FOR_THREAD, () -> agents, freeAgent -> delegateUpdate(freeAgent, this.getSettings().freeSpaceUpdateTimestep(AgentConstants.SECOND)));
		}
	}

	/**
	 * Registers the agent in the level grid at once, so neighbour queries can see it before its
	 * first update.
	 */
	@Override
	public void addAgent(Agent agent) {
		var movableExt = new FreeSpaceAgent(this, agent, levelSystem.getLevel());
		agents.add(movableExt);
		levelSystem.getLevelGrid().updateAgent(agent);
		if (corridorManager != null) {
			corridorManager.addTransporter(movableExt.getTransporterExt());
		}
		if (deadlockManager != null) {
			deadlockManager.addAgent(movableExt);
		}
	}

	/**
	 * A tugger detaches this agent before removal. Clearing the movable link makes the dispatch
	 * collision predicate ignore this agent from then on.
	 */
	@Override
	public void removeAgent(Agent agent) {
		var movableExt = MovableExtension.of(agent);
		var freeAgent = (FreeSpaceAgent) movableExt.getMovable();
		var transporterExt = TransporterExtension.tryExt(agent);
		if (TuggerUtils.isTugger(transporterExt)) {
			transporterExt.tugger().detach(freeAgent);
		}
		agents.remove(freeAgent);
		movableExt.setMovable(null);
		if (corridorManager != null) {
			corridorManager.removeTransporter(transporterExt);
		}
		if (deadlockManager != null) {
			deadlockManager.removeAgent(freeAgent);
		}
	}

	double getAgentSpeed(FreeSpaceAgent freeAgent, SpeedUnits units) {
		return freeAgent.getSpeed(units);
	}

	/**
	 * Copies the kinematics speed into the motion state in metres per second; the two methods
	 * below do the same for acceleration and deceleration.
	 */
	void applySpeed(FreeSpaceAgent freeAgent) {
		var speed = freeAgent.getKinematics().getSpeed(AgentConstants.MPS);
		freeAgent.motionState.setSpeed(speed);
	}

	void applyAcceleration(FreeSpaceAgent freeAgent) {
		var acceleration = freeAgent.getKinematics().getAcceleration(AgentConstants.MPS_SQ);
		freeAgent.motionState.setAcceleration(acceleration);
	}

	void applyDeceleration(FreeSpaceAgent freeAgent) {
		var deceleration = freeAgent.getKinematics().getDeceleration(AgentConstants.MPS_SQ);
		freeAgent.motionState.setDeceleration(deceleration);
	}

	/**
	 * The speed is converted from the given units to metres per second before it is stored.
	 */
	void setAgentSpeed(FreeSpaceAgent freeAgent, double speed, SpeedUnits units) {
		freeAgent.getKinematics().setSpeed(units.convertTo(speed, AgentConstants.MPS));
	}

	/**
	 * Also used by retryMovement when the route has stayed blocked too long.
	 */
	void resetMovement(FreeSpaceAgent agent, FreeSpaceCommand command) {
		command.reset();
		if (corridorManager != null) {
			corridorManager.resetTransporter(agent.getTransporterExt());
		}
	}

	/**
	 * Does nothing when the agent has no route location.
	 */
	public void followRoute(FreeSpaceAgent agent) {
		IRouteLocation dest = agent.getRouteLocation();
		if (dest != null) {
			agent.getNavigator().moveTo(dest);
		}
	}

	FreeSpaceDeadlockManager getDeadlockManager() {
		return deadlockManager;
	}

	FreeSpaceCorridorManager getCorridorManager() {
		return corridorManager;
	}

	/**
	 * The order matters. Trailers are synced before positions are stepped, and waypoints are
	 * tested after stepping so they see this tick's position. In parallel mode the agent count
	 * must exceed 1.5 times the per-thread minimum: with a minimum of 10, 16 agents qualify and 15
	 * do not. In the sequential branch every dispatch finishes before any delegate update, because
	 * delegateUpdate reads the locked flag that dispatch sets.
	 */
	@Override
	public void update() {
		if (agents.isEmpty()) {
			return;
		}
		agents.stream()
				.filter(a -> TuggerUtils.isTugger(a.getTransporterExt()))
				.flatMap(a -> a.getTransporterExt().getTrailers().stream())
				.map(a -> (TrailerDelegate) a.ext(TrailerDelegate.class))
				.forEach(t -> t.syncPosition());
		updatePositions();
		agents.stream().forEach(m -> {
			updateAgentPosition(m);
			m.onPositionUpdated();
		});
		if (deadlockManager != null) {
			deadlockManager.update(agents, getSettings().time(AgentConstants.SECOND));
		}
		if (corridorManager != null) {
			corridorManager.update();
		}
		if (getSettings().isParallelExecutionEnabled() && agents.size() > MHLSettings.FREE_SPACE_MIN_AGENTS_FOR_THREAD * 1.5) {
			ensureBatches();
			getSettings().runInParallel(this, dispatchBatches, batch -> !batch.isEmpty());
			getSettings().runInParallel(this, commandBatches, batch -> !batch.isEmpty());
		} else {
			var freeSpaceUpdateTimestep = this.getSettings().freeSpaceUpdateTimestep(AgentConstants.SECOND);
			agents.forEach(a -> dispatchMovement(a, freeSpaceUpdateTimestep));
			agents.forEach(a -> delegateUpdate(a, freeSpaceUpdateTimestep));
		}
		updateDynamicControl();
		agents.forEach(m -> m.onUpdateFinished());
	}

	/**
	 * Locked agents keep their motion state unchanged. Any failure is reported and rethrown tagged
	 * with the agent that caused it.
	 */
	private void updateDynamicControl() {
		for (FreeSpaceAgent a : agents) {
			try {
				if (a.motionState.locked) {
					continue;
				}
				dynamicController.applyMotionState(a.motionState);
			} catch (Throwable ex) {
				DoubleUtils.reportError(ex);
				throw new TransporterFleet.TransporterLibraryException(ex, a.agent);
			}
		}
	}

	/**
	 * Statistics accumulate one timestep per tick, and only while the transporter is not stopped.
	 */
	private void updatePositions() {
		double dt = levelSystem.getSettings().freeSpaceUpdateTimestep(AgentConstants.SECOND);
		for (FreeSpaceAgent freeAgent : agents) {
			try {
				freeAgent.beforePositionUpdate();
				var plainMovement = freeAgent.getKinematics();
				plainMovement.updatePosition();
				levelSystem.getLevelGrid().updateAgent(freeAgent.agent);
				if (!freeAgent.getTransporterExt().isStopped()) {
					freeAgent.updateStatistics(dt);
				}
			} catch (Throwable ex) {
				DoubleUtils.reportError(ex);
				throw new TransporterFleet.TransporterLibraryException(ex, freeAgent.agent);
			}
		}
	}

	void onAgentStep(FreeSpaceAgent freeAgent) {
	}

	/**
	 * True once the index reaches the last segment. Example: with 3 segments, index 2 gives 2 >=
	 * 2. An empty list gives a bound of -1, so any index counts as the last.
	 */
	private static boolean isAtLastSegment(FreeSpaceCommand command) {
		if (command.getSegmentIndex() >= command.getSegments().size() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if a non-tugger transporter is on the last segment and its target
	 * location is aligned to the cargo.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static boolean isReadyToLoad(FreeSpaceCommand command, FreeSpaceAgent agent) {
		var transporter = agent.getTransporterExt();
		if (!isAtLastSegment(command) || TuggerUtils.isTugger(transporter)) {
			return false;
		}
		// No controlling agent means there is no cargo to align to.
		Agent carrier = transporter.getControllingAgent();
		if (carrier == null) {
			return false;
		}
		// While going to the agent, the target location is used; otherwise the carrier's cargo
		// location is used.
		ILocation cargoAttachment = transporter
				.getState() == TransporterState.GOING_TO_AGENT
						? transporter.getTargetLocation()
						: MaterialItemExtension.ext(carrier).getCargoLocation();
		if (agent.isCargoAligned() && cargoAttachment.getAlignmentType() == AlignmentType.CARGO) {
			return true;
		}
		return false;
	}

	/**
	 * When the command is finished and cannot proceed, the agent is locked with the destination's
	 * XYZ as its target, keeping its current rotations, and its movement is finished. The position
	 * update runs in every case.
	 */
	void snapToGoal(FreeSpaceAgent freeAgent) {
		FreeSpaceCommand command = freeAgent.getCurrentCommand();
		if (command != null) {
			ILocation dest = command.getRequest().getLocation();
			if (command != null && command.isFinished() && (!command.canProceed())) {
				Position from = freeAgent.getNavigator().getAgent().getPosition();
				Position to = new Position(ILocation.getXYZ(dest), from.getRotation(), from.getVerticalRotation());
				freeAgent.motionState.locked = true;
				freeAgent.motionState.setTargetPosition(to);
				freeAgent.motionControl.setActive(false);
				freeAgent.finishMovement();
			}
		}
		updateAgentPosition(freeAgent);
	}

	/**
	 * An agent without a command goes idle. previousPosition is stored only after processing, so
	 * the next waypoint test can check the segment travelled during this tick.
	 */
	private void updateAgentPosition(FreeSpaceAgent freeAgent) {
		try {
			if (freeAgent.getCurrentCommand() == null) {
				freeAgent.onIdle();
				return;
			}
			var current = freeAgent.getTransporterExt().getAgent()
					.getPosition();
			processMovement(freeAgent, current);

			freeAgent.previousPosition = current;
			updateStringPullTimer(freeAgent);
			updateRouteTimer(freeAgent, current);
		} catch (Throwable ex) {
			DoubleUtils.reportError(ex);
			throw new TransporterFleet.TransporterLibraryException(ex, freeAgent.agent);
		}
	}

	/**
	 * After a movement completes, recheck is set and the method calls itself, so an agent can pass
	 * several waypoints in one tick. The recursion stops when no waypoint is reached or the
	 * command is finished.
	 */
	private void processMovement(FreeSpaceAgent freeAgent, Position current) {
		var command = freeAgent.getCurrentCommand();
		if (isWaypointReached(freeAgent, current)) {
			if (corridorManager != null) {
				corridorManager.onWaypointReached(freeAgent.getTransporterExt(), command);
			}
			var recheck = 0;
			var transporterExt = freeAgent.getTransporterExt();
			if (!command.isFinished()) {
				IMovement movement = command.getMovement();
				MovementState state = freeAgent.getMovementState();
				if (movement instanceof NavMeshPlainMovement) {
					Collection movementEnterAreas = FreeSpaceAreaManager.getMovementEnterAreas((NavMeshPlainMovement) movement, freeAgent.agent);
					if (!movementEnterAreas.isEmpty()) {
						// Only the first time this movement is seen: the agent stops and is
						// flagged ready, so the next dispatch locks it and waits for the enter
						// areas.
						if (movement != state.getMovement()) {
							state.setMovement(movement);
							freeAgent.getKinematics().stop();
							// Update movement ready
							state.setReady(true);
							notifyEnterAreas(freeAgent, movementEnterAreas);
						}
					}
				}
				var restricted = AgentRestrictedAreaExtension.of(freeAgent.agent).getRestrictedAreas();
				// With restricted areas present, the movement is not advanced; the ready flag
				// makes dispatch hold the agent.
				if (restricted.isEmpty()) {
					if (command.canProceed()) {
						completeMovement(freeAgent);
						boolean wasTransporterAtCargo = freeAgent.isAtCargo();
						freeAgent.updateCargoState();
						// An agent that just left the cargo state is pinned to its current
						// position.
						if (wasTransporterAtCargo && !freeAgent.isAtCargo()) {
							freeAgent.motionState.setTargetPosition(freeAgent.getNavigator().getAgent().getPosition());
						}
						recheck = 1;
					}

					if (command.isFinished()) {
						if (!transporterExt.isStopped()) {
							startMovement(command);
						}
						if (command.canProceed()) {
							endMovement(freeAgent, command);
						}
					}
				} else {
					state.setReady(true);
				}
			}

			// This check also runs for a command that was already finished before this tick.
			if (freeAgent.isAtCargo() && command.canProceed()) {
				endMovement(freeAgent, command);
			} else if (!command.isFinished() && recheck != 0) {
				processMovement(freeAgent, current);
			}
		}
	}

	/**
	 * The entry speed is stored only when it is non-zero, so a halted agent keeps its last entry
	 * speed. Exit areas are notified before nextMovement, because notifyExitAreas reads the
	 * current movement. A new port movement is started right away.
	 */
	private void completeMovement(FreeSpaceAgent freeAgent) {
		FreeSpaceCommand exitCommand = freeAgent.getCurrentCommand();
		MovementState state = freeAgent.getMovementState();
		state.setReady(false);
		double speed = freeAgent.getSpeed(AgentConstants.MPS);
		if (speed != 0) {
			freeAgent.motionState.setEntrySpeed(speed);
		}
		notifyExitAreas(freeAgent, exitCommand);
		IMovement movement = exitCommand.getMovement();
		state.setMovement(movement);
		exitCommand.nextMovement();
		freeAgent.motionState.resetPath();
		if (movement instanceof NavMeshPlainMovement) {
			areaManager.onMovementCompleted(freeAgent.agent, (NavMeshPlainMovement) movement);
		}
		if (freeAgent.isPassingGate()) {
			freeAgent.setPassingGate(false);
		}
		if (exitCommand
				.getMovement() instanceof PortMovement) {
			exitCommand.startPortMovement();
		}
	}

	/**
	 * A tugger with trailers hands its last trailer to the exit notice; other agents notify each
	 * node directly.
	 */
	private static void notifyExitAreas(FreeSpaceAgent freeAgent, FreeSpaceCommand exitCommand) {
		IMovement movement = exitCommand
				.getMovement();
		if (movement instanceof NavMeshPlainMovement) {
			Collection movementExitAreas = FreeSpaceAreaManager.getMovementExitAreas((NavMeshPlainMovement) movement, freeAgent.agent);
			if (movementExitAreas.isEmpty()) {
				return;
			}
			if (TuggerUtils.getTrailerCount(freeAgent.getTransporterExt()) > 0) {
				TrailerDelegate lastTrailer = TrailerDelegate.of(freeAgent.getTransporterExt().tugger().getLastTrailer());
				movementExitAreas.forEach((Consumer<AreaNode>) node -> freeAgent.notifyReadyToExit(node, lastTrailer));
			} else {
				movementExitAreas.forEach((Consumer<AreaNode>) node -> node.notifyReadyToExit(freeAgent.agent));
			}
		}
	}

	private static void notifyEnterAreas(FreeSpaceAgent freeAgent, Collection<AreaNode> enterAreaContainers) {
		enterAreaContainers.forEach(node -> node.notifyReadyToEnter(freeAgent.agent));
	}

	/**
	 * Tolerances in metres are converted to pixels through the transporter's space agent. Port
	 * movements and unknown movement types never count as reached here.
	 */
	private boolean isWaypointReached(FreeSpaceAgent freeAgent, Position current) {
		FreeSpaceCommand command = freeAgent.getCurrentCommand();
		if (command.isFinished()) {
			return true;
		}
		var movement = command.getMovement();
		if (movement instanceof PortMovement) {
			return false;
		}
		if (movement instanceof PlainMovement) {
			Agent controllingAgent = freeAgent.getTransporterExt()
					.getSpace();
			if (movement instanceof NavMeshPlainMovement) {
				NavMeshPlainMovement plainMovement = (NavMeshPlainMovement) movement;
				INavMeshPortal portal = plainMovement.getPortal();
				if (portal == null) {
					// Reached when the distance to the target equals the cargo offset within
					// tolerance, or is below the offset. Example: offset 2 and tolerance 0.5 give
					// true at distance 1.7 (difference 0.3) and 1.2 (below 2), and false at 2.6.
					if (isReadyToLoad(command, freeAgent)) {
						Point destination = plainMovement.getTarget();
						double cargoAttachmentOffset = controllingAgent
								.toPixels(freeAgent.getTransporterExt().getCargoPosition().distance2D(new Point()),
										AgentConstants.METER);
						double radius = controllingAgent.toPixels(command
								.getTolerance(AgentConstants.METER), AgentConstants.METER);
						// distance to the target equals the cargo offset within tolerance
						if (Math.abs(cargoAttachmentOffset - destination.distance2D(current)) < radius) {
							return true;
						}
						if (destination.distance2D(current) < cargoAttachmentOffset) {
							return true;
						}
						return false;
					}
					Point destination = plainMovement.getTarget();
					if (destination
							.distance2D(current) < controllingAgent.toPixels(
									command.getTolerance(AgentConstants.METER),
									AgentConstants.METER)) {
						return true;
					}
					// Catches an overshoot: the segment travelled this tick passed within
					// tolerance of the target even though both ends are farther away.
					if (Utilities.getDistanceFromPointToSegment(freeAgent.previousPosition.x, freeAgent.previousPosition.y,
							current.x, current.y,
							destination.x, destination.y) < controllingAgent
									.toPixels(
											command
													.getTolerance(AgentConstants.METER),
											AgentConstants.METER)) {
						return true;
					}
					return false;
				}
				if (portal instanceof NavMeshLevelGatePortal) {
					// A gate is reached within one agent radius of the portal line, or when this
					// tick's step crossed it.
					double radiusToCheck = controllingAgent
							.toPixels(DoubleUtils.getRadius(freeAgent.agent, AgentConstants.METER), AgentConstants.METER);
					Point portalLeft = portal.getLeft();
					Point portalRight = portal.getRight();
					if (Utilities.getDistanceFromPointToSegment(portalLeft.x, portalLeft.y, portalRight.x,
							portalRight.y, current.x,
							current.y) <= radiusToCheck) {
						return true;
					}
					// A step of zero length is skipped, since it cannot cross the portal.
					if ((!freeAgent.previousPosition.equals(current))
							&& Utilities.isLineIntersectingLine(freeAgent.previousPosition.x, freeAgent.previousPosition.y, current.x,
									current.y, portalLeft.x, portalLeft.y, portalRight.x,
									portalRight.y)) {
						return true;
					}
					return false;
				}
				if (portal instanceof NavMeshEdgePortal) {
					if (plainMovement.getTargetVertex().contains(current.x, current.y)) {
						return true;
					}
					Point portalLeft = portal.getLeft();
					Point portalRight = portal.getRight();
					double distance = Utilities.getDistanceFromPointToSegment(portalLeft.x, portalLeft.y,
							portalRight.x, portalRight.y,
							current.x, current.y);
					// The touch distance widens to the agent radius while passing a gate, or when
					// the movement enters areas.
					double overTouch = MHLSettings.FREE_SPACE_GATE_TOUCH_TOLERANCE;
					if (freeAgent.isPassingGate()) {
						overTouch = DoubleUtils.getRadius(freeAgent.agent, AgentConstants.METER);
					}
					Collection collection = FreeSpaceAreaManager.getMovementEnterAreas(plainMovement, freeAgent.agent);
					if (collection != null && !collection.isEmpty()) {
						overTouch = DoubleUtils.getRadius(freeAgent.agent, AgentConstants.METER);
					}
					if (distance < controllingAgent.toPixels(overTouch,
							AgentConstants.METER)) {
						return true;
					}
					if ((!freeAgent.previousPosition.equals(current))
							&& Utilities.isLineIntersectingLine(freeAgent.previousPosition.x, freeAgent.previousPosition.y, current.x,
									current.y, portalLeft.x, portalLeft.y,
									portalRight.x, portalRight.y)) {
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The value -1 means the timer is unset. The timer is reset on every tick of a port movement
	 * or gate passage, so no string pull happens then. Otherwise pullString fires each time the
	 * timeout elapses: with a timeout of 2 and a start at 10, it fires at 12.
	 */
	private void updateStringPullTimer(FreeSpaceAgent freeAgent) {
		FreeSpaceCommand exitCommand = freeAgent.getCurrentCommand();
		double currentTimerValue = levelSystem.getSettings().time(AgentConstants.SECOND);
		if (exitCommand.getMovement() instanceof PortMovement || freeAgent.isPassingGate()) {
			freeAgent.stringPullTime = currentTimerValue;
		}
		if (freeAgent.stringPullTime == -1) {
			freeAgent.stringPullTime = currentTimerValue;
		}
		double diff = currentTimerValue - freeAgent.stringPullTime;
		if (diff >= MHLSettings.FREE_SPACE_STRING_PULL_TIMEOUT) {
			freeAgent.stringPullTime = currentTimerValue;
			exitCommand.pullString();
		}
	}

	/**
	 * The timer is cleared when the movement is not a nav-mesh plain movement, when the agent is
	 * still in its source vertex, or when the path is clear. The first blocked tick only records
	 * the time. A retry happens once the path has stayed blocked strictly longer than the timeout.
	 * The grid checked belongs to the transporter's own level.
	 */
	private void updateRouteTimer(FreeSpaceAgent freeAgent, Point current) {
		FreeSpaceCommand command = freeAgent.getCurrentCommand();
		if (!(command.getMovement() instanceof NavMeshPlainMovement)) {
			freeAgent.routeCheckTime = -1;
			return;
		}
		NavMeshPlainMovement movement = (NavMeshPlainMovement) command.getMovement();
		if (movement.getSourceVertex().contains(current.x, current.y)) {
			freeAgent.routeCheckTime = -1;
			return;
		}
		if (!this.getSettings().getLevelSystem(freeAgent.getTransporterExt().getLevel()).getLevelGrid().isPathBlocked(current, movement.getTarget())) {
			freeAgent.routeCheckTime = -1;
			return;
		}
		double currentTimerValue = levelSystem.getSettings().time(AgentConstants.SECOND);
		if (freeAgent.routeCheckTime == -1) {
			freeAgent.routeCheckTime = currentTimerValue;
			return;
		}
		double diff = currentTimerValue - freeAgent.routeCheckTime;
		if (diff > MHLSettings.FREE_SPACE_ROUTE_RECALCULATION_TIMEOUT) {
			freeAgent.routeCheckTime = -1;
			retryMovement(freeAgent, command);
		}
	}

	private void retryMovement(FreeSpaceAgent freeAgent, FreeSpaceCommand command) {
		resetMovement(freeAgent, command);
	}

	private void endMovement(FreeSpaceAgent freeAgent, FreeSpaceCommand command) {
		command.finish();
	}

	private void startMovement(FreeSpaceCommand command) {
		command.start();
	}

	/**
	 * True only when the corridor manager exists and holds traffic info with a corridor for this
	 * transporter.
	 */
	boolean isTransporterTracked(TransporterExtension transporterExt) {
		if (corridorManager == null) {
			return false;
		}
		FreeSpaceCorridorManager.TransporterTrafficInfo transporterInfo = corridorManager.getTrafficInfo(transporterExt);
		if (transporterInfo == null) {
			return false;
		}
		if (transporterInfo.corridor != null) {
			return true;
		}
		return false;
	}

	/**
	 * Each tick first unlocks the agent, so only the branches below can lock it. Because && binds
	 * tighter than ||, the second branch holds a processing, unparked transporter or any port
	 * movement. The ready flag is consumed once per wait. The cargo state is refreshed in every
	 * branch.
	 */
	private void dispatchMovement(FreeSpaceAgent freeAgent, double dt) {
		try {
			FreeSpaceCommand command = (FreeSpaceCommand) freeAgent.commands
					.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
			AgentMotionState dynamicMovement = freeAgent.motionState;
			dynamicMovement.locked = false;
			TransporterExtension transporter = freeAgent.getTransporterExt();
			TransporterState stateOfTransporter = transporter.getState();
			var isParked = transporter.isParked();
			if (transporter.isStopped()) {
				dynamicMovement.locked = true;
			} else if (stateOfTransporter == TransporterState.PROCESSING && !isParked
					|| (command != null && command
							.getMovement() instanceof PortMovement)) {
				dynamicMovement.setTargetPosition(null);
				dynamicMovement.locked = true;
				freeAgent.holdPosition();
			} else if (command == null && !transporter.hasPendingMovement()) {
				dynamicMovement.setTargetPosition(null);
				dynamicMovement.locked = true;
				freeAgent.holdPosition();
			} else {
				if (freeAgent.getMovementState().isReady()) {
					dynamicMovement.setTargetPosition(null);
					freeAgent.waitForAreas();
					dynamicMovement.locked = true;
					freeAgent.getMovementState().setReady(false);
				} else {
					Position current = freeAgent.getNavigator().getAgent()
							.getPosition();
					// The target is the request location only when the command can proceed and has
					// a target agent; with proceed but no target agent it is the current position,
					// and otherwise null.
					if (command != null && command.isFinished()) {
						dynamicMovement.locked = true;
						Position dest = new Position(current);
						ILocation l = command.getRequest().getLocation();
						boolean isCargo = command.canProceed();
						if (isCargo && command.getTargetAgent() != null) {
							dest = new Position(ILocation.getXYZ(l), current.getRotation(),
									current.getVerticalRotation());
						}
						dynamicMovement.setTargetPosition(isCargo ? dest : null);
						freeAgent.holdPosition();
					} else {
						if (freeAgent.isAtCargo()) {
							if (command != null && command.canProceed()) {
								dynamicMovement.setTargetPosition(current);
							}
						}
						// Counts other agents that still have a movable. Unless all transporters
						// are recognised, only agents run by a FreeSpaceMovementController count.
						Predicate<Agent> agentPredicate = obj -> {
							if (obj == freeAgent.agent) {
								return false;
							}
							var otherExt = MovableExtension.of(obj);
							if (otherExt.getMovable() == null) {
								return false;
							}
							if (!transporter.isRecognizeAllTransporters()) {
								if (otherExt.getMovable().getController() == null ||
										!(otherExt.getMovable().getController() instanceof FreeSpaceMovementController)) {
									return false;
								}
							}
							return true;
						};
						// The search radius is twice the transporter radius.
						var areaCollides = this.levelSystem.getLevelGrid().hasAgentsNearby(current,
								DoubleUtils.getTransporterRadius(transporter) * 2, agentPredicate);
						this.dynamicController.computeMotion(freeAgent, dt, areaCollides);
					}
				}
			}
			freeAgent.updateCargoState();
		} catch (Throwable ex) {
			DoubleUtils.reportError(ex);
			throw new TransporterFleet.TransporterLibraryException(ex, freeAgent.agent);
		}
	}

	/**
	 * Agents locked by dispatch in this tick get no dynamic update.
	 */
	private void delegateUpdate(FreeSpaceAgent freeSpaceAgent, double dt) {
		try {
			if (freeSpaceAgent.motionState.locked) {
				return;
			}
			this.dynamicController.updateAgent(this, freeSpaceAgent, dt);
		} catch (Throwable ex) {
			DoubleUtils.reportError(ex);
			throw new TransporterFleet.TransporterLibraryException(ex, freeSpaceAgent.agent);
		}
	}

	private MHLSettings getSettings() {
		return this.levelSystem.getSettings();
	}

	/**
	 * Holds the movement last entered or completed, and a ready flag that processMovement sets and
	 * dispatchMovement consumes.
	 */
	static class MovementState implements Serializable {
		private IMovement movement;
		private boolean ready;

		void setMovement(IMovement movement) {
			this.movement = movement;
		}

		IMovement getMovement() {
			return movement;
		}

		void setReady(boolean ready) {
			this.ready = ready;
		}

		boolean isReady() {
			return ready;
		}

	}
}
