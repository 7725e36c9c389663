/*
 * Decides whether transporters may enter paths and nodes, and settles conflicts between them. Path
 * entry is left to the path's controller and, under manual navigation, to the TransporterControl
 * callbacks. Node entry also scans the agent's remaining send-to commands, using the
 * TransporterTracker entries and the transporters now on paths and nodes, to rate the move as
 * free, blocked or colliding. It then checks node occupants against the path the agent leaves by.
 * A refused entry that waits on an occupant gets a timed CollisionResolution, which forces entry
 * unless onNodeEnter or onNodeLeave cancels it first.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import static com.miremex.libraries.material_handling.ICommand.CommandType.TRANSPORTER_NODE_ENTER;
import static com.miremex.libraries.material_handling.ICommand.CommandType.TRANSPORTER_NODE_TRANSFER;
import static com.miremex.libraries.material_handling.ICommand.CommandType.TRANSPORTER_SEND_TO;

/**
 * Responsible to check and resolve transporter collisions.
 */
public class TransporterTrafficControl implements Serializable {
    private static final long serialVersionUID = 1l;

    @MireMexCustomSerialization
    private final transient MHLSettings settings;

    @MireMexCustomSerialization
    private final transient TransporterTracker tracker;

    TransporterTrafficControl(MHLSettings settings) {
        this.settings = settings;
        this.tracker = new TransporterTracker(settings);
    }

    /**
     * Two checks are combined: the path controller must release the agent, and then, only when
     * automatic navigation is off, the user's canEnterPath must also agree for the entity the
     * agent is serving. A refusal by the controller skips the user check.
     */
    boolean allowPathEnter(TransporterPathEnterCommand command) {
        Path path = command.offset.getPath();
        TransporterPathController_xjal controller = settings.controllerOf(path.getNetwork()).forPath(path);
        boolean release = controller.canEnter(command);

        TransporterControl control = settings.getTransporterControl();
        if (release && !control.automaticNavigation) {
            ResourceUnitExtension ext = command.agent.ext(ResourceUnitExtension.class);
            return control.canEnterPath(command.agent, ext.getServicedEntity(), command.offset.getPath());
        }
        return release;
    }

    boolean allowNodeEnter(TransporterNodeEnterCommand command) {
        // An already entered command passes without further checks; CollisionResolution.run sets
        // this flag to force a waiting agent through.
        if (command.isEntered()) {
            return true;
        }

        TransporterControl control = settings.getTransporterControl();
        if (!control.automaticNavigation) {
            ResourceUnitExtension ext = command.getAgent().ext(ResourceUnitExtension.class);
            if (!control.canEnterNode(command.getAgent(), ext.getServicedEntity(), command.getNode().getNode())) {
                return false;
            }
        }

        CommandRegistry agent = CommandRegistry.get(command.getAgent());

        // With no pending node transfer there is no from/to path pair to compare, so entry is
        // allowed at once.
        TransporterNodeTransferCommand commandTransfer = (TransporterNodeTransferCommand) agent.getCommand(TRANSPORTER_NODE_TRANSFER);
        if (commandTransfer == null) {
            return true;
        }

        boolean allow;
        if (control.automaticNavigation && control.avoidCollisions) {
            // Agents moving opposite to this agent on the path it leaves form the from set, and
            // those on the path it enters form the to set; checkCollisions treats a from-set match
            // as a collision and a to-set match as a block.
            Set<Agent> from = collectOtherAgents(commandTransfer.agent, commandTransfer.fromOffset.getPath(), commandTransfer.fromOffset.getMovementDirection());
            Set<Agent> to = collectOtherAgents(commandTransfer.agent, commandTransfer.toOffset.getPath(), commandTransfer.toOffset.getMovementDirection());

            CollisionState state = checkCollisions(commandTransfer.agent, from, to);
            // False when the transfer stays on the same path, so a BLOCK then cannot hold the
            // agent back.
            boolean movement = commandTransfer.fromOffset.getPath() != commandTransfer.toOffset.getPath();
            switch (state) {
                case COLLISION:
                    // A collision does not refuse entry here; it reports an error only when
                    // resolution is off, then falls through to the occupancy check.
                    if (!control.resolveCollisions) {
                        settings.error(MaterialHandlingMessages.ErrorMessage.COLLISION_DETECTED.getFormattedText(command.getNode().getNode().getName(), command.getAgent().getId()));
                    }
                    break;
                case BLOCK:
                    // A block is ignored when the agent is not changing path or when its chain of
                    // blockers leads back to itself, since waiting would then never end.
                    if (!movement || isDeadlocked(commandTransfer.agent)) {
                        break;
                    }
                    return false;
                case FREE:
                default:
                    // safe to enter
                    break;
            }
        }
        // Starts as allowed, so a node with no occupants lets the agent in. Otherwise the value
        // left by the last occupant checked decides, unless an occupant already entered and
        // heading into this agent's exit path ends the loop early. Example: occupants A (bound
        // elsewhere) then B (bound for our exit path, entered) give false, then true.
        allow = true;
        Node node = command.getNode().getNode();
        List<Agent> agents = settings.controllerOf(node.getNetwork()).forNode(node).agents();
        for (Agent transporter : agents) {
            CommandRegistry registry = CommandRegistry.get(transporter);
            TransporterNodeTransferCommand occupantTransfer = (TransporterNodeTransferCommand) registry.getCommand(TRANSPORTER_NODE_TRANSFER);
            if (occupantTransfer.toOffset.getPath() == commandTransfer.fromOffset.getPath()) {
                if (occupantTransfer.isEntered()) {
                    allow = true;
                    break;
                } else {
                    // The occupant is heading into the path this agent leaves but has not entered
                    // yet, so a timed resolution is scheduled rather than waiting forever.
                    scheduleResolution(command);
                    allow = false;
                }
            } else {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Follows the chain agent, its blocker, that blocker's blocker, and so on; reaching the
     * starting agent again means a cycle such as A blocked by B and B blocked by A. The visited
     * set ends the walk on a cycle that does not include the starting agent, for example A to B to
     * C to B.
     */
    private boolean isDeadlocked(Agent agent) {
        Set<Agent> visited = new HashSet<>();

        Agent current = agent;
        while (current != null && !visited.contains(current)) {
            Agent blocker = findBlockingAgent(current);
            if (blocker == agent) {
                // deadlock detected!
                return true;
            }
            visited.add(current);
            current = blocker;
        }
        return false;
    }

    /**
     * Scans the agent's send-to commands from the current index; path moves are ignored, and at
     * each node transfer the first other agent entering that node from the path this agent leaves
     * by is returned. Null means no remaining step is blocked.
     */
    private Agent findBlockingAgent(Agent agent) {
        CommandRegistry registry = CommandRegistry.get(agent);
        TransporterSendToCommand command = (TransporterSendToCommand) registry.getCommand(TRANSPORTER_SEND_TO);
        if (command == null) {
            // no task, not blocking/blocked anything
            return null;
        }

        List<ICommand> commands = command.getCommands();
        for (int i = command.getIndex(); i < commands.size(); i++) {
            ICommand cmd = commands.get(i);
            switch (cmd.getType()) {
                case TRANSPORTER_PATH_MOVE_TO:
                    break;
                case TRANSPORTER_NODE_TRANSFER:
                    TransporterNodeTransferCommand transfer = (TransporterNodeTransferCommand) cmd;

                    TransporterNodeController_xjal controller = settings.controllerOf(transfer.node.getNetwork()).forNode(transfer.node);
                    TransporterTracker.NodeEntry currentEntry = tracker.findNodeEntry(transfer.node, agent);
                    List<TransporterNodeEnterCommand> entries = controller.nodeEnters();
                    for (TransporterNodeEnterCommand entry : entries) {
                        Agent occupant = entry.getAgent();
                        if (occupant == agent) {
                            continue;
                        }

                        TransporterTracker.NodeEntry occupantEntry = tracker.findNodeEntry(transfer.node, occupant);
                        if (occupantEntry != null && occupantEntry.inPath == currentEntry.outPath) {
                            // an occupant entering the node from the path this agent leaves by blocks it
                            return occupantEntry.agent;
                        }
                    }
                    break;
            }
        }

        return null;
    }

    enum CollisionState {
        COLLISION,
        BLOCK,
        FREE
    }

    private Set<Agent> collectOtherAgents(Agent current, Path path, PathMovementDirection direction) {
        // Tracker entries cover agents registered for the path, while the loop below adds
        // transporters physically on it; the set keeps insertion order and drops duplicates.
        List<TransporterTracker.PathEntry> occupants = tracker.getPathEntries(path);
        Set<Agent> agents = new LinkedHashSet<>();
        for (TransporterTracker.PathEntry entry : occupants) {
            if (entry.agent != current && entry.direction != direction) {
                agents.add(entry.agent);
            }
        }

        for (Agent transporter : path.getTransporters()) {
            // Agents moving the same way as this agent are skipped, since only opposite movement
            // counts as a conflict.
            if (agents.contains(transporter) || TransporterExtension.ext(transporter).getPathItem().getDirection() == direction) {
                continue;
            }
            agents.add(transporter);
        }

        return agents;
    }

    /**
     * Walks the remaining commands from the send-to index. COLLISION is returned as soon as an
     * opposite-moving transporter on an upcoming path, or any occupant of an upcoming node, is in
     * the from set. A to-set match only marks BLOCK and the scan goes on. The result is FREE when
     * neither set matches.
     */
    private CollisionState checkCollisions(Agent agent, Set<Agent> from, Set<Agent> to) {
        CommandRegistry registry = CommandRegistry.get(agent);
        TransporterSendToCommand command = (TransporterSendToCommand) registry.getCommand(TRANSPORTER_SEND_TO);
        List<ICommand> commands = command.getCommands();
        List<TransporterPathMoveToCommand> movements = new LinkedList<>();
        List<TransporterNodeTransferCommand> nodes = new LinkedList<>();
        CollisionState state = CollisionState.FREE;

        Set<Path> commandPaths = new HashSet<>();
        Set<Node> commandNodes = new HashSet<>();
        for (int i = command.getIndex(); i < commands.size(); i++) {
            ICommand cmd = commands.get(i);
            switch (cmd.getType()) {
                case TRANSPORTER_PATH_MOVE_TO:
                    TransporterPathMoveToCommand move = (TransporterPathMoveToCommand) cmd;

                    Path path = move.getOffset().getPath();
                    // A path seen twice in the remaining route ends the scan early with the state
                    // found so far.
                    if (!commandPaths.add(path)) {
                        return state;
                    }

                    PathMovementDirection direction = move.getOffset().getMovementDirection();
                    List<Agent> agents = path.getTransporters();
                    for (Agent transporter : agents) {
                        if (transporter == agent) {
                            continue;
                        }

                        if (direction == TransporterExtension.ext(transporter).getPathItem().getDirection()) {
                            continue;
                        }

                        if (from.contains(transporter)) {
                            MHLLogger.debug(TransporterTrafficControl.class, "Collision detected " +
                                    "{agent1={id=%s, location=%s}, agent2={id=%s, location=%s}}", agent.getId(), TransporterExtension.ext(agent).getCurrentLocation(),
                                    transporter.getId(), TransporterExtension.ext(transporter).getCurrentLocation());
                            // Pausing the engine on a collision depends on a static setting, not
                            // on the instance settings.
                            if (MHLSettings.COLLISION_DETECTION_PAUSE) {
                                settings.getEngine().pause();
                            }
                            return CollisionState.COLLISION;
                        } else if (to.contains(transporter)) {
                            state = CollisionState.BLOCK;
                        }
                    }

                    break;
                case TRANSPORTER_NODE_TRANSFER:
                    TransporterNodeTransferCommand transfer = (TransporterNodeTransferCommand) cmd;

                    // As with paths, a repeated node ends the scan early, keeping the state found
                    // so far.
                    if (!commandNodes.add(transfer.node)) {
                        return state;
                    }
                    TransporterNodeController_xjal controller = settings.controllerOf(transfer.node.getNetwork()).forNode(transfer.node);
                    List<Agent> occupants = controller.agents();
                    // Node occupants are not filtered by direction, unlike path transporters
                    // above.
                    for (Agent transporter : occupants) {
                        if (transporter == agent) {
                            continue;
                        }

                        if (from.contains(transporter)) {
                            MHLLogger.debug(TransporterTrafficControl.class, "Collision detected " +
                                    "{agent1={id=%s, location=%s}, agent2={id=%s, location=%s}}", agent.getId(), TransporterExtension.ext(agent).getCurrentLocation(),
                                    transporter.getId(), TransporterExtension.ext(transporter).getCurrentLocation());
                            if (MHLSettings.COLLISION_DETECTION_PAUSE) {
                                settings.getEngine().pause();
                            }
                            return CollisionState.COLLISION;
                        } else if (to.contains(transporter)) {
                            state = CollisionState.BLOCK;
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        return state;
    }

    private void scheduleResolution(TransporterNodeEnterCommand command) {
        TransporterControl control = settings.getTransporterControl();
        // The error is reported on every call when resolution is off, even if a callback already
        // exists.
        if (!control.resolveCollisions) {
            settings.error(MaterialHandlingMessages.ErrorMessage.COLLISION_DETECTED.getFormattedText(command.getNode().getNode().getName(), command.getAgent().getId()));
        }
        // At most one callback per enter command; repeated refusals do not stack timers or reset
        // the timeout.
        if (tracker.hasCallback(command)) {
            return;
        }
        // The timeout comes from TransporterControl for this agent, expressed in seconds.
        double collisionDetectionTimeout = control.collisionDetectionTimeout(command.getAgent(), AgentConstants.SECOND);
        tracker.putCallback(command, new CollisionResolution(collisionDetectionTimeout, command));
    }

    /**
     * Removing before cancelling makes a second call find nothing and return, which keeps it
     * idempotent.
     */
    private void cancelResolution(TransporterNodeEnterCommand command) {
        EventExecutor.Event callback = tracker.removeCallback(command);
        if (callback == null) {
            return;
        }

        if (callback.isScheduled()) {
            callback.cancel();
        }
    }

    /**
     * Tracker registration and removal only happen with collision avoidance on, matching the guard
     * on every other register method.
     */
    void unregisterSendTo(Agent agent, TransporterSendToCommand send) {
        if (settings.getTransporterControl().avoidCollisions) {
            tracker.unregisterCommands(send);
        }
    }

    void registerSendTo(Agent agent, TransporterSendToCommand send) {
        if (settings.getTransporterControl().avoidCollisions) {
            tracker.registerCommands(send);
        }
    }

    void registerPathMove(Agent agent, TransporterPathMoveToCommand command) {
        if (settings.getTransporterControl().avoidCollisions) {
            tracker.registerPathCommand(agent, command);
        }
    }

    void registerNodeTransfer(Agent agent, TransporterNodeTransferCommand command) {
        if (settings.getTransporterControl().avoidCollisions) {
            tracker.registerNodeCommand(agent, command);
        }
    }

    void onPathEnter(TransporterPathEnterCommand command) {
    }

    void onPathLeave(TransporterPathEnterCommand enter) {
    }

    /**
     * Other agents the tracker records on this path get their pending node transfer and node enter
     * commands invoked again, so their waits are handled once this agent's occupancy changes; the
     * given agent itself is skipped.
     */
    void resetPathOccupants(Path path, Agent agent) {
        if (settings.getTransporterControl().avoidCollisions) {
            List<TransporterTracker.PathEntry> occupants = tracker.getPathEntries(path);
            for (TransporterTracker.PathEntry candidate : occupants) {
                if (candidate.agent == agent) {
                    continue;
                }

                TransporterNodeTransferCommand commandTransfer = (TransporterNodeTransferCommand) CommandRegistry.get(candidate.agent).getCommand(TRANSPORTER_NODE_TRANSFER);
                if (commandTransfer != null) {
                    commandTransfer.onTransfer();
                }

                TransporterNodeEnterCommand commandEnter = (TransporterNodeEnterCommand) CommandRegistry.get(candidate.agent).getCommand(TRANSPORTER_NODE_ENTER);
                if (commandEnter != null) {
                    commandEnter.onEnter();
                }
            }
        }
    }

    void onNodeEnter(TransporterNodeEnterCommand command) {
        // idempotent
        cancelResolution(command);
    }

    void onNodeLeave(TransporterNodeEnterCommand command) {
        // idempotent
        cancelResolution(command);
    }

    /**
     * Same as resetPathOccupants, but for the agents the tracker records at a node.
     */
    void resetNodeOccupants(Node node, Agent agent) {
        if (settings.getTransporterControl().avoidCollisions) {
            List<TransporterTracker.NodeEntry> occupants = tracker.getNodeEntries(node);
            for (TransporterTracker.NodeEntry candidate : occupants) {
                if (candidate.agent == agent) {
                    continue;
                }

                TransporterNodeTransferCommand commandTransfer = (TransporterNodeTransferCommand) CommandRegistry.get(candidate.agent).getCommand(TRANSPORTER_NODE_TRANSFER);
                if (commandTransfer != null) {
                    commandTransfer.onTransfer();
                }

                TransporterNodeEnterCommand commandEnter = (TransporterNodeEnterCommand) CommandRegistry.get(candidate.agent).getCommand(TRANSPORTER_NODE_ENTER);
                if (commandEnter != null) {
                    commandEnter.onEnter();
                }
            }
        }
    }

    /**
     * A one-shot timer that forces a waiting node entry; the constructor schedules it, so creating
     * one starts the countdown.
     */
    class CollisionResolution extends EventExecutor.Event {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient TransporterNodeEnterCommand command;

        /**
         * Kept only so the log line in run can report the timeout used.
         */
        private double delay;

        CollisionResolution(double timeout, TransporterNodeEnterCommand command) {
            this.command = command;
            this.delay = timeout;
            settings.getEventExecutor().scheduleEventDelay(timeout, this, true);
        }

        @Override
        public void run() {
            MHLLogger.debug(TransporterTrafficControl.class, "resolveCollision {node=%s, agentId=%s, delay=%s}",
                    this.command.getNode().getNode().getName(), this.command.getAgent().getId(), delay);

            // Marking the command entered first makes the allowNodeEnter call that onEnter may
            // trigger return true at once, so the agent passes whatever the occupancy; each forced
            // entry is then counted as a collision.
            command.setEntered(true);
            command.onEnter();

            settings.getTransporterControl().incrementCollisions();
        }
    }
}
