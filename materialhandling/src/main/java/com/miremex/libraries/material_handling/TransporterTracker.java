/*
 * Keeps, for each path and each node, the agents that have announced they will move along that
 * path in a given direction or pass that node between an in path and an out path; it also holds
 * scheduled events keyed by any object. registerCommands adds an entry for every path move and
 * node transfer from a send command's current index onward. registerPathCommand and
 * registerNodeCommand each drop a single entry, and unregisterCommands drops all remaining ones.
 * Every change makes the network controller of that path or node recalculate. Each removal also
 * calls onEnter on the pending node-enter command of the other agents listed there.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.PathMovementDirection;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class TransporterTracker implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the per-network controllers that every add and remove asks to recalculate.
     */
    @MireMexCustomSerialization
    private final transient MHLSettings settings;

    /**
     * For each path, the agents that announced a move over it, in the order they were added. A
     * list is created on the first add and stays in the map after it empties.
     */
    @MireMexCustomSerialization
    private final transient Map<Path, List<PathEntry>> pathEntries = new HashMap<Path, List<PathEntry>>();

    /**
     * For each node, the agents that announced passing it, with their in and out paths. Lists are
     * created and kept the same way as for paths.
     */
    @MireMexCustomSerialization
    private final transient Map<Node, List<NodeEntry>> nodeEntries = new HashMap<Node, List<NodeEntry>>();

    /**
     * Holds at most one event per key, because putCallback replaces any earlier event and returns
     * it.
     */
    @MireMexCustomSerialization
    private final transient Map<Object, EventExecutor.Event> callbacks = new HashMap<Object, EventExecutor.Event>();

    TransporterTracker(MHLSettings settings) {
        this.settings = settings;
    }

    /**
     * Returns the live list, so later adds and removes show through it. If the path was never
     * used, an immutable empty list comes back, and callers must not change it.
     */
    List<PathEntry> getPathEntries(Path path) {
        List<PathEntry> list = pathEntries.get(path);
        return list == null ? Collections.<PathEntry>emptyList() : list;
    }

    /**
     * Matches the agent by identity (==), not equals, and returns the first entry found, or null
     * if there is none. For an agent listed on the path in both directions, the entry added first
     * is returned.
     */
    PathEntry findPathEntry(Path path, Agent obj) {
        for (PathEntry entry : getPathEntries(path)) {
            if (entry.agent == obj) {
                return entry;
            }
        }

        return null;
    }

    List<NodeEntry> getNodeEntries(Node node) {
        List<NodeEntry> list = nodeEntries.get(node);
        return list == null ? Collections.<NodeEntry>emptyList() : list;
    }

    NodeEntry findNodeEntry(Node node, Agent obj) {
        for (NodeEntry entry : getNodeEntries(node)) {
            if (entry.agent == obj) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Duplicates are allowed: adding the same agent, path and direction twice gives two entries,
     * and each needs its own removal. The path's controller recalculates after every add.
     */
    private void addPathEntry(Agent obj, Path path, PathMovementDirection direction) {
        List<PathEntry> entries = pathEntries.get(path);
        if (entries == null) {
            entries = new LinkedList<PathEntry>();
            pathEntries.put(path, entries);
        }

        entries.add(new PathEntry(obj, path, direction));
        settings.controllerOf(path.getNetwork()).forPath(path).recalculate();
    }

    /**
     * Removes only the first entry that matches both agent and direction, and recalculates only if
     * such an entry was found.
     */
    private void removePathEntry(Agent obj, Path path, PathMovementDirection direction) {
        List<PathEntry> entries = pathEntries.get(path);
        if (entries == null) {
            return;
        }

        Iterator<PathEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            PathEntry entry = iterator.next();
            if (entry.agent == obj && entry.direction == direction) {
                iterator.remove();
                settings.controllerOf(path.getNetwork()).forPath(path).recalculate();
                break;
            }
        }

        // let the other transporters on this path re-check their pending node entry
        iterator = entries.iterator();
        // This pass runs whether or not an entry was removed above. It skips the departing agent,
        // including any of its entries for the other direction.
        while (iterator.hasNext()) {
            PathEntry middleEntry = iterator.next();
            if (middleEntry.agent == obj) {
                continue;
            }

            // Agents with no pending node-enter command are passed over. The cast expects the
            // command stored under TRANSPORTER_NODE_ENTER to be a TransporterNodeEnterCommand.
            TransporterNodeEnterCommand checkCommand = (TransporterNodeEnterCommand)CommandRegistry.get(middleEntry.agent).getCommand(ICommand.CommandType.TRANSPORTER_NODE_ENTER);
            if (checkCommand != null) {
                checkCommand.onEnter();
            }
        }
    }

    /**
     * Works like addPathEntry but for nodes: duplicates are allowed, and the node's controller
     * recalculates after every add.
     */
    private void addNodeEntry(Agent obj, Node node, Path inPath, Path outPath) {
        List<NodeEntry> entries = nodeEntries.get(node);
        if (entries == null) {
            entries = new LinkedList<NodeEntry>();
            nodeEntries.put(node, entries);
        }

        entries.add(new NodeEntry(obj, node, inPath, outPath));
        settings.controllerOf(node.getNetwork()).forNode(node).recalculate();
    }

    private void removeNodeEntry(Agent obj, Node node, Path inPath, Path outPath) {
        List<NodeEntry> entries = nodeEntries.get(node);
        if (entries == null) {
            return;
        }

        Iterator<NodeEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            NodeEntry entry = iterator.next();
            // A node entry matches only when the agent, the in path and the out path are all
            // identical (==). An agent that passes the same node twice by different routes
            // therefore has separate entries.
            if (entry.agent == obj && entry.inPath == inPath && entry.outPath == outPath) {
                iterator.remove();
                settings.controllerOf(node.getNetwork()).forNode(node).recalculate();
                break;
            }
        }

        // let the other transporters on this node re-check their pending node entry
        iterator = entries.iterator();
        // As for paths, every other agent still listed on the node gets an onEnter call on its
        // pending node-enter command, if it has one.
        while (iterator.hasNext()) {
            NodeEntry middleEntry = iterator.next();
            if (middleEntry.agent == obj) {
                continue;
            }

            TransporterNodeEnterCommand checkCommand = (TransporterNodeEnterCommand)CommandRegistry.get(middleEntry.agent).getCommand(ICommand.CommandType.TRANSPORTER_NODE_ENTER);
            if (checkCommand != null) {
                checkCommand.onEnter();
            }
        }
    }

    /**
     * Returns the event stored before for obj, or null, as HashMap.put does. If a null event is
     * stored, hasCallback reports true while removeCallback returns null.
     */
    EventExecutor.Event putCallback(Object obj, EventExecutor.Event event) {
        return callbacks.put(obj, event);
    }

    EventExecutor.Event removeCallback(Object obj) {
        return callbacks.remove(obj);
    }

    boolean hasCallback(Object obj) {
        return callbacks.containsKey(obj);
    }

    /**
     * Walks only the commands from the sender's current index onward and removes the entry of
     * each path move or node transfer; other command types are ignored. Each removal also makes
     * the other transporters on that path or node re-check their node entry.
     */
    void unregisterCommands(TransporterSendToCommand send) {
        List<ICommand> commands = send.getCommands();

        // Commands before the current index are skipped. For example, with five commands and index
        // 2, only commands 2 to 4 are visited.
        for (int i = send.getIndex(); i < commands.size(); ++i) {
            ICommand command = commands.get(i);
            // Command types without a case fall through the switch to the next iteration.
            switch (command.getType()) {
                case TRANSPORTER_PATH_MOVE_TO: {
                    // registerPathCommand removes this path entry through removePathEntry.
                    registerPathCommand(send.getAgent(), (TransporterPathMoveToCommand)command);
                    continue;
                }
                case TRANSPORTER_NODE_TRANSFER: {
                    registerNodeCommand(send.getAgent(), (TransporterNodeTransferCommand)command);
                    continue;
                }
            }
        }
    }

    /**
     * Adds the entry for the command's path and movement direction, and is called from
     * registerCommands.
     */
    private void unregisterPathCommand(Agent obj, TransporterPathMoveToCommand command) {
        addPathEntry(obj,
            command.getOffset().getPath(),
            command.getOffset().getMovementDirection());
    }

    /**
     * Adds a node entry that uses the paths of the from offset and the to offset as the in path
     * and the out path.
     */
    private void unregisterNodeCommand(Agent obj, TransporterNodeTransferCommand command) {
        addNodeEntry(obj, command.node,
            command.fromOffset.getPath(),
            command.toOffset.getPath());
    }

    /**
     * Same walk as unregisterCommands but adds an entry for each path move and node transfer;
     * registerPathCommand and registerNodeCommand remove one again when its move starts.
     */
    void registerCommands(TransporterSendToCommand send) {
        // Calling this twice for the same send command without a removal in between doubles every
        // entry, because adds allow duplicates.
        List<ICommand> commands = send.getCommands();

        for (int i = send.getIndex(); i < commands.size(); ++i) {
            ICommand command = commands.get(i);
            switch (command.getType()) {
                case TRANSPORTER_PATH_MOVE_TO: {
                    // unregisterPathCommand adds this path entry through addPathEntry.
                    unregisterPathCommand(send.getAgent(), (TransporterPathMoveToCommand)command);
                    continue;
                }
                case TRANSPORTER_NODE_TRANSFER: {
                    unregisterNodeCommand(send.getAgent(), (TransporterNodeTransferCommand)command);
                    continue;
                }
            }
        }
    }

    /**
     * Removes the one entry that matches obj and the command's path and direction, then lets the
     * other agents on that path re-check their node entry. unregisterCommands calls it for each
     * remaining path move.
     */
    void registerPathCommand(Agent obj, TransporterPathMoveToCommand command) {
        removePathEntry(obj,
            command.getOffset().getPath(),
            command.getOffset().getMovementDirection());
    }

    /**
     * Removes the one node entry whose in path and out path match the paths of the command's from
     * offset and to offset. unregisterCommands calls it for each remaining node transfer.
     */
    void registerNodeCommand(Agent obj, TransporterNodeTransferCommand command) {
        removeNodeEntry(obj, command.node,
            command.fromOffset.getPath(),
            command.toOffset.getPath());
    }

    /**
     * This is a non-static inner class, so each entry also holds its tracker. All fields go
     * through MireMex custom serialization.
     */
    class NodeEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        final transient Agent agent;

        @MireMexCustomSerialization
        final transient Node node;

        @MireMexCustomSerialization
        final transient Path inPath;

        @MireMexCustomSerialization
        final transient Path outPath;

        NodeEntry(Agent obj, Node node, Path inPath, Path outPath) {
            this.agent = obj;
            this.node = node;
            this.inPath = inPath;
            this.outPath = outPath;
        }
    }

    /**
     * Unlike agent and path, direction is not transient, so default serialization writes it. As an
     * inner class, each entry also refers to its tracker.
     */
    class PathEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        final transient Agent agent;

        @MireMexCustomSerialization
        final transient Path path;

        final PathMovementDirection direction;

        PathEntry(Agent obj, Path path, PathMovementDirection direction) {
            this.agent = obj;
            this.path = path;
            this.direction = direction;
        }
    }
}
