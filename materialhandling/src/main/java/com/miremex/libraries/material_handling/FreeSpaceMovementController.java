/*
 * Moves every free-space transporter as one group: agents join a shared, arrival-ordered set when
 * they arrive and leave it when they depart, and each update takes all of them through the same
 * fixed sequence of steps. In that sequence positions advance first. Send-to route progress is
 * refreshed next, covering area entry and exit, string-pull replanning and obstruction timeouts,
 * and then vision-based deadlock detection runs. The corridor manager updates after that, followed
 * by per-agent movement decisions and control, sequentially or in parallel tasks, and finally
 * dynamic control. The motion state's active flag links the later steps: updateMovement sets it
 * for idle, waiting or finishing cycles so that both control passes skip those agents. A failure
 * in any per-agent step goes to AgentUtils.rethrowFleetException and otherwise becomes a
 * FleetException naming the agent.
 */
package com.miremex.libraries.material_handling;

import static com.miremex.engine.AgentConstants.METER;
import static com.miremex.engine.AgentConstants.MPS;
import static com.miremex.engine.AgentConstants.MPS_SQ;
import static com.miremex.engine.AgentConstants.SECOND;

import com.miremex.engine.Agent;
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.locationtech.jts.algorithm.Angle;

/**
 * A group movement controller for free space transporters.
 * <p>
 * All agents are assigned to a common set and each step is updated similarly.
 */
class FreeSpaceMovementController implements IFreeSpaceMovementController, AgentMovementListener, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default Java serialization leaves it out; the annotation marks it for custom
     * serialization instead.
     */
    @MireMexCustomSerialization
    private final transient LevelSystem levelSystem;
    private final FreeSpaceCorridorManager corridorManager;
    private final FreeSpaceDynamicController dynamicController;
    private final FreeSpaceAreaManager areaManager;

    /**
     * Built lazily by initTasks, so after deserialization or before the first parallel update
     * these are null. Each task reads the movement set through a supplier, so it sees agents added
     * or removed later.
     */
    private transient List<ParallelTask<FreeSpaceMovementData>> controlTasks;
    private transient List<ParallelTask<FreeSpaceMovementData>> positionTasks;

    /**
     * A LinkedHashSet iterates in arrival order, so sequential updates visit agents in a stable
     * order; no agent's data appears twice.
     */
    private Set<FreeSpaceMovementData> movements = new LinkedHashSet<>();

    /**
     * The corridor manager created here is the same instance handed to the dynamic controller, so
     * reservations made or released by either are seen by both.
     */
    public FreeSpaceMovementController(LevelSystem levelSystem) {
        this.levelSystem = levelSystem;
        areaManager = levelSystem.getSettings().getAreaManager();
        corridorManager = new FreeSpaceCorridorManager(levelSystem);
        dynamicController = new FreeSpaceDynamicController(levelSystem, corridorManager);
    }

    /**
     * Creates each task list once only. The thread count and FREE_SPACE_MIN_AGENTS_FOR_THREAD
     * decide how the movement set is split. The timestep is read from settings each time a task
     * runs, not fixed at creation.
     */
    private void initTasks() {
        if (positionTasks == null) {
            int threads = settings().getThreadCount();
            positionTasks = ParallelTask
                    .createTasks(
                            threads,
                            MHLSettings.FREE_SPACE_MIN_AGENTS_FOR_THREAD,
                            () -> movements,
                            move -> updateMovement(move, levelSystem.getSettings().freeSpaceUpdateTimestep(SECOND)));
        }

        if (controlTasks == null) {
            int threads = settings().getThreadCount();
            controlTasks = ParallelTask
                    .createTasks(
                            threads,
                            MHLSettings.FREE_SPACE_MIN_AGENTS_FOR_THREAD,
                            () -> movements,
                            move -> updateControl(move, settings().freeSpaceUpdateTimestep(SECOND)));
        }
    }

    /**
     * Installs the new data as the agent's motion so that onAgentDeparted can retrieve the same
     * object later, and registers the transporter with the corridor manager.
     */
    @Override
    public void onAgentArrived(Agent agent) {
        FreeSpaceMovementData data = new FreeSpaceMovementData(this, agent);

        movements.add(data);
        MovingEntityDelegate.getDelegate(agent).setMotion(data);

        corridorManager.addTransporter(TransporterExtension.ext(agent));
    }

    @Override
    public void onAgentDeparted(Agent agent) {
        // Depends on the motion installed by onAgentArrived; the cast assumes this controller put
        // it there.
        FreeSpaceMovementData data = (FreeSpaceMovementData) MovingEntityDelegate.getDelegate(agent).getMotion();

        movements.remove(data);
        MovingEntityDelegate.getDelegate(agent).setMotion(null);

        corridorManager.removeTransporter(TransporterExtension.ext(agent));
    }

    double getSpeed(FreeSpaceMovementData move, SpeedUnits speedUnits) {
        return move.getSpeed(speedUnits);
    }

    /**
     * The base speed is stored as pending, whereas acceleration and deceleration below are applied
     * to the motion state at once.
     */
    void syncBaseSpeed(FreeSpaceMovementData move) {
        double newBaseSpeed = MovingEntityDelegate.getDelegate(move.agent).getBaseSpeed(MPS);
        move.motionState.setPendingBaseSpeed(newBaseSpeed);
    }

    void syncAcceleration(FreeSpaceMovementData move) {
        double newAcceleration = MovingEntityDelegate.getDelegate(move.agent).getAcceleration(MPS_SQ);
        move.motionState.setAcceleration(newAcceleration);
    }

    void syncDeceleration(FreeSpaceMovementData move) {
        double newDeceleration = MovingEntityDelegate.getDelegate(move.agent).getDeceleration(MPS_SQ);
        move.motionState.setDeceleration(newDeceleration);
    }

    /**
     * Writes only the delegate's cached speed, converted to metres per second; the motion state is
     * not touched here.
     */
    void setSpeed(FreeSpaceMovementData move, double v, SpeedUnits speedUnits) {
        MovingEntityDelegate.getDelegate(move.agent).setCachedSpeed(speedUnits.convertTo(v, MPS));
    }

    /**
     * The command is notified before the corridor reservation is released.
     */
    void cancelSendTo(FreeSpaceMovementData move, FreeSpaceSendToCommand command) {
        command.onCancel();

        corridorManager.releaseReservation(move.extension);
    }

    /** The transporter stands where it is: it holds its position and passes or waits for no corridor. */
    void stop(FreeSpaceMovementData move) {
        move.motionState.moveTo(null);
        corridorManager.releaseReservation(move.extension);
    }

    /**
     * Copies the movement's route location onto the agent's route-location extension; nothing
     * happens when it is null.
     */
    public void releaseRouteLocation(FreeSpaceMovementData move) {
        IRouteLocation loc = move.getRouteLocation();
        if (loc != null)
            RouteLocationDelegate.getExtension(move.agent).setRouteLocation(loc);
    }

    FreeSpaceCorridorManager getCorridorManager() {
        return corridorManager;
    }

    @Override
    public void update() {
        // With no agents, nothing runs, not even the corridor manager update.
        if (movements.isEmpty())
            return;

        // record movement
        advanceMovements();

        // send-tos
        movements.forEach(this::refreshSendTo);

        //vision processing
        movements.forEach(this::processVision);

        // Runs after send-to and vision processing for every agent and before any movement
        // decision of this cycle.
        corridorManager.update();

        // === dynamic part of algorithm ===
        if (settings().isParallelEnabled() && movements.size() > 1.5 * MHLSettings.FREE_SPACE_MIN_AGENTS_FOR_THREAD) {
            initTasks();
            // Position tasks are run before control tasks, each with a predicate on tasks that are
            // not idle, matching the sequential order below.
            settings().runParallel(this, positionTasks, task -> !task.isIdle());
            settings().runParallel(this, controlTasks, task -> !task.isIdle());

            // Dynamic control is applied on the calling thread in both branches, after all
            // movement and control updates.
            applyDynamicControl();
        } else {
            // Every agent's movement is decided before any agent's control is updated, so control
            // sees the active flags set for this cycle.
            movements.forEach(move -> updateMovement(move, settings().freeSpaceUpdateTimestep(SECOND)));
            movements.forEach(move -> updateControl(move, settings().freeSpaceUpdateTimestep(SECOND)));
            applyDynamicControl();
        }
    }

    /**
     * Only agents whose motion state is not active receive dynamic control; active ones were held
     * or turning in place this cycle.
     */
    private void applyDynamicControl() {
        for (FreeSpaceMovementData move: movements) {
            try {
                if (move.motionState.active)
                    continue;

                dynamicController.applyControl(move.motionState);
            } catch (Throwable t) {
                AgentUtils.rethrowFleetException(t);
                throw new TransporterFleet.FleetException(t, move.agent);
            }
        }
    }

    private void advanceMovements() {
        // Read once so that every agent advances to the same simulation time.
        final double currentSimTime = levelSystem.getSettings().time(SECOND);
        for (FreeSpaceMovementData move: movements) {
            try {
                MovingEntityDelegate.getDelegate(move.agent).updatePosition();
                // The grid is refreshed before later steps, so neighbour searches in vision and
                // avoidance see the updated position.
                levelSystem.getLevelGrid().refresh(move.agent);

                move.advance(currentSimTime);
            } catch (Throwable t) {
                AgentUtils.rethrowFleetException(t);
                throw new TransporterFleet.FleetException(t, move.agent);
            }
        }
    }

    void onMovementChanged(FreeSpaceMovementData move) {
    }

    /**
     * Checks if given FreeSpaceSendToCommand is targeting at the last index.
     *
     * @param command    the given FreeSpaceSendToCommand
     * @return            true if it is reaching the destination, false otherwise
     */
    private static boolean isAtLastIndex(FreeSpaceSendToCommand command) {
        // Index compared with the last valid index; with three movements, index 2 or more counts
        // as last, and an empty list makes every index from -1 up count as last.
        return command.getIndex() >= command.getMovements().size() - 1 ? true : false;
    }

    /**
     * True only on the last movement while cargo is in transit; this selects the cargo-length
     * approach test and the 5-degree heading check.
     */
    static boolean isComplete(FreeSpaceSendToCommand command, FreeSpaceMovementData move) {
        return isAtLastIndex(command) && move.hasCargoInTransit();
    }

    /**
     * Updates the state of the send-to command of the given movement.
     */
    void refreshSendTo(FreeSpaceMovementData move) {
        processSendTo(move);
    }

    private void processSendTo(FreeSpaceMovementData move) {
        try {
            FreeSpaceSendToCommand command = (FreeSpaceSendToCommand)move.commandRegistry
                    .getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);

            // Without a send-to command, the movement data is reset and no route step runs.
            if (command == null) {
                move.reset();
                return;
            }

            final Position currentPosition = move.extension.getAgent().getPosition();
            updateRoute(move, command, currentPosition);
            // Set after updateRoute, so during updateRoute startPosition still holds last cycle's
            // position; isCloseToTarget uses that segment to detect a target or gate passed
            // between cycles.
            move.startPosition = currentPosition;
            updateStringPull(move, command);
            updateRouteRecalculation(move, command, currentPosition);
        } catch (Throwable t) {
            AgentUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, move.agent);
        }
    }

    private void processVision(FreeSpaceMovementData move) {
        try {
            // The static flag switches vision processing off entirely, including the reset below.
            if (!MHLSettings.FREE_SPACE_VISION) {
                return;
            }


            FreeSpaceSendToCommand command = (FreeSpaceSendToCommand) move.commandRegistry
                    .getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);

            if (command != null) {
                Agent agent = move.extension.getAgent();
                Point currentPosition = agent.getPosition();
                updateDeadlock(move, command, currentPosition);
            }
            else {
                move.reset();
            }
        } catch (Throwable t) {
            AgentUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, move.agent);
        }
    }

    private void updateRoute(FreeSpaceMovementData move, FreeSpaceSendToCommand command, Position currentPosition) {
        // Nothing changes until the agent is close to the current movement's target; port
        // movements are never close.
        if (!isCloseToTarget(move, command, currentPosition))
            return;

        // When the route advances, the same position is tested against the next movement by
        // recursion, so several short segments already passed are consumed in one cycle. It stops
        // when the agent is not close, cannot advance, or is finished.
        boolean routeAdvanced = false;

        // advance
        if (!command.isFinished()) {
            final IMovement currentMovement = command.getCurrentMovement();

            final MovementTracker movementState = move.getMovementState();

            if (currentMovement instanceof NavMeshPlainMovement) {
                // get areas in this case
                final Collection<AreaNode> areas = FreeSpaceAreaManager.getEnteringAreas((NavMeshPlainMovement)currentMovement, move.agent);

                // Tracking the movement makes entry notification happen once per movement, not on
                // every cycle the agent stays close.
                if (!areas.isEmpty() && currentMovement != movementState.getMovement()) {
                    movementState.setMovement(currentMovement);

                    MovingEntityDelegate.getDelegate(move.agent).refreshSpeed();

                    // set state to waiting
                    movementState.setWaiting(true);
                    // notify areas
                    notifyEnterAreas(move, areas);
                }
            }

            // check state to move further
            if (RestrictedAreaExtension.of(move.agent).getReadyAreaNodes().isEmpty()) {
                // Reached only when the agent has no ready area nodes; otherwise the else branch
                // keeps it waiting.
                movementState.setWaiting(false);

                final double currentSpeed = MovingEntityDelegate.getDelegate(move.agent).getSpeed();
                // A zero delegate speed is not copied, so the motion state keeps its own speed.
                if (currentSpeed != 0)
                    move.motionState.setSpeedDirect(currentSpeed);

                // Exit notification must come before command.advance(), since it reads the
                // movement being left.
                notifyExitAreas(move, command);

                movementState.setMovement(currentMovement);

                command.advance();
                routeAdvanced = true;

                if (currentMovement instanceof NavMeshPlainMovement) {
                    NavMeshPlainMovement navMeshMovement = (NavMeshPlainMovement)currentMovement;
                    areaManager.exitMovementAreas(move.agent, navMeshMovement);
                }

                // Uses the index after advancing, that is, the movement now current.
                move.releaseIfStale(command.getIndex());

                // update deadlock recording
                if (move.isBlocked())
                    move.setBlocked(false);

                // we are at port:
                if (command.getCurrentMovement() instanceof PortMovement) {
                    command.onArrival();
                }
            }
            else {
                // updateMovement holds the agent for one cycle and then clears this flag, so it
                // must be set again each cycle for as long as the wait lasts.
                movementState.setWaiting(true);
            }
        }
        // start if we have reached final movement and the heading is aligned
        if (command.isFinished() && isHeadingAligned(move, command, currentPosition)) {
            // Starting needs both a finished route and the heading check; otherwise the agent
            // keeps being held or turned by updateMovement.
            startMovement(move, command);
        }
        else if (!command.isFinished() && routeAdvanced) {
            // advance as long as we can
            updateRoute(move, command, currentPosition);
        }
    }

    // notifies the areas left by the current movement
    private static void notifyExitAreas(FreeSpaceMovementData move, FreeSpaceSendToCommand command) {
        final IMovement currentMovement = command.getCurrentMovement();
        if (currentMovement instanceof NavMeshPlainMovement) {
            final Collection<AreaNode> areas = FreeSpaceAreaManager.getLeavingAreas((NavMeshPlainMovement)currentMovement, move.agent);
            areas.forEach(area -> area.notifyReadyToExit(move.agent));
        }
    }

    private static void notifyEnterAreas(FreeSpaceMovementData move, Collection<AreaNode> areas) {
        areas.forEach(area -> area.notifyReadyToEnter(move.agent));
    }

    private boolean isCloseToTarget(FreeSpaceMovementData move, FreeSpaceSendToCommand command, Position currentPosition) {
        IMovement currentMovement = command.getCurrentMovement();
        if (currentMovement instanceof PortMovement) {
            // A port movement is never close; arrival there is signalled from updateRoute via
            // command.onArrival().
            return false;
        }
        else if (currentMovement instanceof PlainMovement) {
            // The space agent converts metres to pixels for every distance test below.
            final Agent agent = move.extension.getSpace();

            if (currentMovement instanceof NavMeshPlainMovement) {
                final NavMeshPlainMovement navMeshPlainMovement = (NavMeshPlainMovement) currentMovement;

                final INavMeshPortal portal = navMeshPlainMovement.getPortal();
                if (portal == null) {
                    // final target
                    if (isComplete(command, move)) {
                        final Point target = navMeshPlainMovement.getTarget();
                        // Length is the cargo's offset from the agent origin in pixels. Example:
                        // with a length of 10 px, a clearance of 5 px and 13 px to the target, |10
                        // − 13| = 3 < 5, so the agent counts as close.
                        final double length = move.extension.getSpace()
                                .toPixels(move.extension.getCargoPosition().distance2D(new Point()), METER);
                        final double clearance = agent.toPixels(command.getClearance(METER), METER);
                        if (Math.abs(length - target.distance2D(currentPosition)) < clearance) {
                            return true;
                        }

                        if (target.distance2D(currentPosition) < length) {
                            return true;
                        }
                    }
                    else {
                        final Point target = navMeshPlainMovement.getTarget();
                        if (target.distance2D(currentPosition) < agent.toPixels(command.getClearance(METER), METER)) {
                            return true;
                        }
                        // The swept segment from last cycle's position to the current one passing
                        // within clearance of the target catches an agent that overshot between
                        // updates.
                        if (Utilities.getDistanceFromPointToSegment(
                                move.startPosition.x, move.startPosition.y,
                                currentPosition.x, currentPosition.y,
                                target.x, target.y) < agent.toPixels(command.getClearance(METER), METER)) {
                            return true;
                        }
                    }

                    return false;
                }
                else if (portal instanceof NavMeshLevelGatePortal) {
                    // The gate counts as reached within the agent's half-width of the gate line.
                    final double s = agent.toPixels(AgentUtils.getHalfWidth(move.extension.getAgent(), METER), METER);

                    Point gateLeft = ((NavMeshLevelGatePortal) portal).getLeft();
                    Point gateRight = ((NavMeshLevelGatePortal) portal).getRight();

                    if (Utilities.getDistanceFromPointToSegment(gateLeft.x, gateLeft.y, gateRight.x, gateRight.y,
                            currentPosition.x, currentPosition.y) <= s) {
                        return true;
                    }

                    // The equality guard skips the crossing test when the agent has not moved,
                    // because the swept segment would be a single point.
                    if (!move.startPosition.equals(currentPosition) && Utilities.isLineIntersectingLine(move.startPosition.x, move.startPosition.y, currentPosition.x, currentPosition.y,
                            gateLeft.x, gateLeft.y, gateRight.x, gateRight.y)) {
                        return true;
                    }
                }
                else if (portal instanceof NavMeshEdgePortal) {
                    if (navMeshPlainMovement.getTargetVertex().contains(currentPosition.x, currentPosition.y)) {
                        return true;
                    }

                    Point gateLeft = ((NavMeshEdgePortal) portal).getLeft();
                    Point gateRight = ((NavMeshEdgePortal) portal).getRight();
                    double distanceToSegment = Utilities.getDistanceFromPointToSegment(gateLeft.x, gateLeft.y, gateRight.x, gateRight.y,
                            currentPosition.x, currentPosition.y);

                    // The tolerance is treated as metres, like the half-widths that replace it;
                    // the conversion to pixels happens only in the comparison below.
                    double margin = MHLSettings.FREE_SPACE_GATE_TOUCH_TOLERANCE;
                    if (move.isBlocked())
                        margin = AgentUtils.getHalfWidth(move.extension.getAgent(), METER);

                    // increase margin if we can enter area
                    final Collection<AreaNode> enteringAreas = FreeSpaceAreaManager.getEnteringAreas(navMeshPlainMovement, move.agent);
                    if (enteringAreas != null && !enteringAreas.isEmpty()) {
                        margin = AgentUtils.getHalfWidth(move.extension.getAgent(), METER);
                    }

                    if (distanceToSegment < agent.toPixels(margin, METER)) {
                        return true;
                    }

                    if (!move.startPosition.equals(currentPosition) && Utilities.isLineIntersectingLine(move.startPosition.x, move.startPosition.y, currentPosition.x, currentPosition.y,
                            gateLeft.x, gateLeft.y, gateRight.x, gateRight.y)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean isHeadingAligned(FreeSpaceMovementData move, FreeSpaceSendToCommand command, Position currentPosition) {
        // Only nav-mesh plain movements require a heading; any other movement counts as aligned.
        if (!(command.getCurrentMovement() instanceof NavMeshPlainMovement))
            return true;

        if (isComplete(command, move)) {
            // On the final approach with cargo, the agent must face the target point itself.
            double targetHeading = ORCASolver.headingTo(move.extension.getAgent().getXYZ(),
                    ((NavMeshPlainMovement) command.getCurrentMovement()).getTarget());
            double currentHeading = move.extension.getAgent().getRotation();

            double diff = Angle.diff(targetHeading, currentHeading);
            if (diff < 0.08726646259971647) // 5 degrees
                return true;
        } else {
            Point target = ILocation.getXYZ(command.getRouteLink().getTarget());

            // A target without a finite rotation demands no orientation, so it counts as aligned.
            if (!(target instanceof Position) || !Double.isFinite(((Position) target).getRotation()))
                return true;

            double targetRotation = ((Position) target).getRotation();
            // Both angles are normalised, so a difference just across the ±π wrap still compares
            // as small.
            double diff = Math.abs(ORCASolver.normalizeAngle(targetRotation - ORCASolver.normalizeAngle(currentPosition.getRotation())));
            if (diff < 0.017453292519943295) // 1 degree
                return true;
        }

        return false;
    }

    // replans the route after the string pull timeout
    private void updateStringPull(FreeSpaceMovementData move, FreeSpaceSendToCommand command) {
        final double currentSimTime = levelSystem.getSettings().time(SECOND);

        // Holding the timer at now while at a port or blocked means it measures only time spent
        // moving freely.
        if (command.getCurrentMovement() instanceof PortMovement || move.isBlocked()) {
            move.stopTime = currentSimTime;
        }

        // -1 means unset; the first cycle after a reset starts the timer.
        if (move.stopTime == -1)
            move.stopTime = currentSimTime;

        // Example: if the timeout were 5 s and stopTime 10 s, the route is replanned at 15 s and
        // the timer restarts.
        if (currentSimTime - move.stopTime >= MHLSettings.FREE_SPACE_STRING_PULL_TIMEOUT) {
            move.stopTime = currentSimTime;
            command.replanAll();
        }
    }

    // cancels the route if the way to the target stays obstructed longer than the timeout
    private void updateRouteRecalculation(FreeSpaceMovementData move, FreeSpaceSendToCommand command, Point currentPosition) {
        boolean isNavMesh = command.getCurrentMovement() instanceof NavMeshPlainMovement;
        if (!isNavMesh) {
            // obstructedSince is -1 whenever the way is not known to be obstructed; any clear
            // cycle restarts the count.
            move.obstructedSince = -1;
            return;
        }

        NavMeshPlainMovement m = (NavMeshPlainMovement) command.getCurrentMovement();

        // no recalculation while still inside the source vertex
        if (m.getSourceVertex().contains(currentPosition.x, currentPosition.y)) {
            move.obstructedSince = -1;
            return;
        }

        // The obstacle test uses the level system for the agent's own level, obtained through the
        // fleet settings, rather than this controller's field.
        if (!move.extension.getFleet().getSettings().getLevelSystem(move.extension.getLevel()).getLevelGrid()
                .intersectsObstacle(currentPosition, m.getTarget())) {
            move.obstructedSince = -1;
            return;
        }

        final double currentSimTime = levelSystem.getSettings().time(SECOND);

        // The first obstructed cycle only records the time, so cancellation needs obstruction
        // lasting strictly longer than the timeout.
        if (move.obstructedSince == -1) {
            move.obstructedSince = currentSimTime;
            return;
        }

        if (currentSimTime - move.obstructedSince > MHLSettings.FREE_SPACE_ROUTE_RECALCULATION_TIMEOUT) {
            move.obstructedSince = -1;
            cancelRoute(move, command);
        }
    }

    /**
     * Also releases the corridor reservation through cancelSendTo.
     */
    private void cancelRoute(FreeSpaceMovementData move, FreeSpaceSendToCommand command) {
        cancelSendTo(move, command);
    }

    private void startMovement(FreeSpaceMovementData move, FreeSpaceSendToCommand command) {
        command.onStart();
    }

    /**
     * Checked only at deadlock-timeout intervals. An agent that moved no more than its full width
     * since the last record, while inside some area, is blocked by nearby agents that have ready
     * area data. The position is recorded after every timed check, whatever the outcome.
     */
    private void updateDeadlock(FreeSpaceMovementData move, FreeSpaceSendToCommand command, Point currentPosition) {
        boolean isNavMesh = command.getCurrentMovement() instanceof NavMeshPlainMovement;
        if (!isNavMesh) {
            move.resetDeadlock();
            return;
        }

        if (!move.isDeadlockTimedOut()) // is not time to notify yet
            return;

        Point oldPosition = move.getRecordedPoint();

        LevelGrid grid = levelSystem.getLevelGrid();

        command.getMovements();
        final NavMeshPlainMovement movement = (NavMeshPlainMovement) command.getCurrentMovement();

        // Twice the half-width, which is the agent's full width, counts as not having moved.
        if (oldPosition.distance2D(currentPosition) <= AgentUtils.getHalfWidthInPixels(move.agent) * 2) {
            movement.getSourceVertex().getAreas();

            boolean isOccupied = false;

            final RestrictedAreaExtension restrictedAreaExtension = RestrictedAreaExtension.tryOf(move.agent);

            if (restrictedAreaExtension != null) {
                final Collection<? extends AreaNode> occupiedAreas = restrictedAreaExtension.getInsideAreaNodes();
                isOccupied = occupiedAreas != null && !occupiedAreas.isEmpty();
            }

            if (isOccupied) {
                // The search radius is half a grid cell plus clearance plus half-width; the
                // distance filter below then narrows the result.
                Iterator<Agent> iter = grid.findAgentsNear(currentPosition, levelSystem.getLevel().getSpace().toPixels(MHLSettings.LEVEL_GRID_CELL_SIZE, METER) / 2 + AgentUtils.getClearanceInPixels(move.agent) + AgentUtils.getHalfWidthInPixels(move.agent));
                List<Agent> list = new LinkedList<>();
                while (iter.hasNext()) {
                    Agent neighbor = iter.next();
                    if (neighbor == move.agent)
                        continue;

                    final RestrictedAreaExtension neighborExt = RestrictedAreaExtension.tryOf(neighbor);
                    if (neighborExt != null) {
                        if (!neighborExt.getReadyAreaData().isEmpty()) {
                            final double distance = neighbor.getXYZ().distance2D(currentPosition);
                            // Example: half-widths of 10 px and 10 px make a threshold of (10 +
                            // 10) × 1.25 = 25 px.
                            if (distance < (AgentUtils.getHalfWidthInPixels(move.agent) +
                                            AgentUtils.getHalfWidthInPixels(neighbor)) * 1.25) {
                                list.add(neighbor);
                            }
                        }
                    }

                }

                if (!list.isEmpty()) {
                    move.block(list, command.getIndex());
                }
            }
        }

        move.recordPosition(currentPosition);
    }

    private void updateMovement(FreeSpaceMovementData move, double elapsed) {
        try {
            Agent agent = move.agent;
            // Uses the route location's position rather than the agent's own position.
            Position currentPosition = RouteLocationDelegate.getExtension(move.agent).getRouteLocation().getPosition();

            FreeSpaceSendToCommand command = (FreeSpaceSendToCommand) move.commandRegistry
                    .getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);

            OrcaMotionController state = move.motionState;
            // Reset each cycle; only the hold and finishing branches set it to true, and that
            // makes updateControl and applyDynamicControl skip the agent.
            state.active = false;

            // don't update busy agents or agents at a port
            TransporterState transporterState = TransporterExtension.ext(agent).getState();
            if (transporterState == TransporterState.PROCESSING ||
                command != null && command.getCurrentMovement() instanceof PortMovement) {
                state.moveTo(null);
                state.active = true; // idle cycle
                return;
            }

            // pause for busy agents without a command
            if (command == null && transporterState != TransporterState.IDLE) {
                state.moveTo(null);
                state.active = true; // idle cycle
                return;
            }

            // pause when waiting in area
            if (move.getMovementState().isWaiting()) {
                state.moveTo(null);
                state.active = true; // idle cycle
                move.getMovementState().setWaiting(false);
                return;
            }

            // -- usual case --
            if (command != null && command.isFinished()) {
                state.active = true;

                if (isComplete(command, move)) {
                    state.moveTo(null);

                    if (!isHeadingAligned(move, command, currentPosition)) {
                        double targetHeading = ORCASolver.headingTo(move.extension.getAgent().getXYZ(),
                                ((NavMeshPlainMovement) command.getCurrentMovement()).getTarget());
                        double currentHeading = move.extension.getAgent().getRotation();

                        double diff = Angle.diff(targetHeading, currentHeading);
                        double direction = Angle.getTurn(currentHeading, targetHeading) == 1 ? 1 : -1;

                        // The signed difference is divided by the timestep, so the whole remaining
                        // turn is requested for one step. Example: 0.2 rad with a 0.1 s step gives
                        // 2 rad/s. Angle.diff is unsigned, so getTurn supplies the sign.
                        state.setTurnRate(diff * direction / elapsed);
                    }
                } else {
                    // we go to the last waypoint
                    state.moveTo(ILocation.getXYZ(command.getRouteLink().getTarget()));

                    if (!isHeadingAligned(move, command, currentPosition)) {
                        Position targetLocation = ((NavMeshPlainMovement) command.getCurrentMovement()).getTarget();
                        if (!(targetLocation instanceof Position)) {
                            throw new TransporterFleet.FleetException(move.agent, "That type of target cannot be reached");
                        }
                        double targetRotation = targetLocation.getRotation();
                        // normalizeAngle gives a signed difference, so no separate turn direction
                        // is needed.
                        double diff = ORCASolver.normalizeAngle(targetRotation - agent.getRotation());

                        state.setTurnRate(diff / elapsed);
                    }
                }
            } else {
                // dynamic avoidance / stop & wait
                Predicate<Agent> predicate = ag -> {
                    if (ag == agent)
                        return false;

                    MovingEntityDelegate motion = MovingEntityDelegate.getDelegate(ag);
                    if (motion.getMotion() == null)
                        return false;

                    // check recognition abilities
                    if (!move.extension.isRecognizeAllTransporters()) {
                        // check the other agent is also free space
                        if (motion.getMotion().getListener() == null || !(motion.getMotion().getListener() instanceof FreeSpaceMovementController)) {
                            return false;
                        }
                    }

                    return true;
                };

                // The neighbour search radius is twice this agent's clearance.
                boolean blocked = levelSystem.getLevelGrid().anyAgentMatches(currentPosition, 2 * AgentUtils.getClearanceInPixels(agent), predicate);

                dynamicController.updateAvoidance(move, elapsed, blocked);
                state.active = false;
            }
        } catch (Throwable t) {
            AgentUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, move.agent);
        }
    }

    private void updateControl(FreeSpaceMovementData move, double timeElapsed) {
        try {
            // Active agents were held or turned directly in updateMovement this cycle.
            if (move.motionState.active) // skip as it's not updated in cycle
                return;

            dynamicController.updateControl(this, move, timeElapsed);
        } catch (Throwable t) {
            AgentUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, move.agent);
        }
    }

    private MHLSettings settings() {
        return levelSystem.getSettings();
    }

    /**
     * movement records the last movement whose area entry was handled; waiting is set by
     * updateRoute and consumed by updateMovement.
     */
    static class MovementTracker implements Serializable {
        private IMovement movement; // tracks that we start on new section
        private boolean waiting;

        void setMovement(IMovement movement) {
            this.movement = movement;
        }

        IMovement getMovement() {
            return movement;
        }

        void setWaiting(boolean waiting) {
            this.waiting = waiting;
        }

        boolean isWaiting() {
            return waiting;
        }
    }
}
