package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.GISRegion;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.PositionChoiceMode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * private-use class for positions allocation
 */
class PositionAllocator implements Serializable {

    /**
     * One NodeSlots per node, created on first use; this class never removes an entry, so released
     * ids stay reserved for reuse.
     */
    Map<INode, NodeSlots> slotsByNode;

    private static final long serialVersionUID = 1L;

    PositionAllocator() {
        slotsByNode = new HashMap<>();
    }

    private NodeSlots slotsFor(INode node) {
        NodeSlots slots = slotsByNode.get(node); // already existing slots, if any
        if (slots == null) {
            // create new slots
            slots = new NodeSlots(node);
            slotsByNode.put(node, slots);
        }
        return slots;
    }

    NodePosition acquire(INode node, Agent agent) {

        // use already existing or add new NodeSlots for this node
        NodeSlots slots = slotsFor(node);

        return createPosition(slots, node, agent);
    }

    /**
     * Returns false for null, for a position already released (its node is cleared here), or for a
     * node that never had slots, so a second release of the same position does nothing.
     */
    boolean release(NodePosition position) {
        if (position != null && position.node != null) {

            NodeSlots slots = slotsByNode.get(position.node);
            if (slots != null) {
                slots.vacate(position);
                position.node = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Acquires multiple positions, cycling through the nodes starting from the node with the smallest load,
     * and skipping nodes without a free slot as long as at least one node still has one.
     * @throws IllegalArgumentException upon invalid input
     */
    NodePosition[] acquireMany(INode[] nodes, int count, Agent agent) {
        if (nodes == null || nodes.length == 0) {
            throw new IllegalArgumentException(Messages.get(Messages.INVALID_ARGUMENT, "nodes"));
        }
        // Slots are created for every listed node even when count is 0.
        NodeSlots[] slotsArr = new NodeSlots[nodes.length];
        double leastLoadLevel = Double.POSITIVE_INFINITY;
        int lightestNodeIdx = 0;
        for (int i = 0; i < nodes.length; i++) {
            slotsArr[i] = slotsFor(nodes[i]); //adds a new or uses existing NodeSlots
            // Strict comparison sends ties in load to the earliest node in the array.
            if (slotsArr[i].load() < leastLoadLevel) {
                leastLoadLevel = slotsArr[i].load();
                lightestNodeIdx = i;
            }
        }
        NodePosition[] positions = new NodePosition[count];
        if (count <= 0) {
            return positions;
        }
        // allocate count positions, cycling through the slotsArr array
        int idx = lightestNodeIdx;
        int n = 0;
        boolean anyHasCapacity = hasFreeSlot(slotsArr);
        while (true) {
            NodeSlots slots = slotsArr[idx];

            boolean slotsHadCapacity = false;
            // Once no node has a free slot, every node is taken in turn and filled past its limit.
            // Example: two full nodes of limit 1 and count 3 give three extra ids.
            if (!anyHasCapacity || (slotsHadCapacity = slots.hasCapacity())) { //if !anyHasCapacity then take whatever nodes are there,
                //even if they don't have free capacity any more
                INode node = nodes[idx];
                positions[n] = createPosition(slots, node, agent);

                // now prepare for next iteration
                n = n + 1;
                if (n >= count) {
                    // all done!
                    break;
                }
                // Rechecking only when this node has just filled keeps the loop short. If any node
                // has room, one cycle reaches it, so the loop always ends.
                if (slotsHadCapacity && !slots.hasCapacity()) {
                    // this NodeSlots became full and needs to be excluded from the list
                    anyHasCapacity = hasFreeSlot(slotsArr);
                }
            }
            idx = (idx + 1) % slotsArr.length;
        }
        return positions;
    }

    // release all and ignore error returns
    void releaseAll(NodePosition[] positions) {
        for (NodePosition position : positions) {
            release(position);
        }
    }

    /**
     * The id may reach or exceed limit after overfilling, and getPosition receives it unchanged.
     */
    private NodePosition createPosition(NodeSlots slots, INode node, Agent agent) {
        NodePosition v = new NodePosition();
        v.node = node;
        int id = slots.occupy(v, agent); // reuse of id is possible
        node.getPosition(id, slots.limit, v);
        return v;
    }

    // is there anything available at all?
    private static boolean hasFreeSlot(NodeSlots[] slotsArr) {
        for (NodeSlots slots : slotsArr) {
            if (slots.hasCapacity()) {
                return true;
            }
        }
        return false;
    }

    private class NodeSlots implements Serializable {
        final INode node;
        final int limit;
        /**
         * Insertion order makes the earliest released id the first one reused.
         */
        LinkedHashSet<Integer> freeIds = new LinkedHashSet<>();
        Map<Object, Integer> occupants = new HashMap<>();

        private static final long serialVersionUID = 1L;

        NodeSlots(INode node) {
            if (node == null) {
                throw new RuntimeException(Messages.get(Messages.INVALID_ARGUMENT, "node"));
            }
            this.node = node;
            if (node instanceof AreaNode) {
                AreaNode n = (AreaNode) node;
                // Limit is the attractor count or 100 for areas, 100 for GIS regions and 1 for any
                // other node. Only an area choosing by attractors with none can give 0, which
                // throws below.
                limit = n.getPositionChoiceMode() == PositionChoiceMode.POSITION_CHOICE_BY_ATTRACTORS ?
                        n.getAttractors().size() : 100;
            }
            else if (node instanceof GISRegion) {
                limit = 100;
            }
            else {
                limit = 1;
            }
            if (limit == 0) {
                throw new RuntimeException(String.format("Zero limit of positions in node %s", node.getName()));
            }
        }

        int occupy(Object v, Agent agent) {
            Integer id;
            if (!freeIds.isEmpty()) {
                // reuse previous index
                Iterator<Integer> it = freeIds.iterator();
                id = it.next(); // get and remove the first element of the set
                it.remove();
            } else {
                // new index
                id = occupants.size();
            }
            Integer lastOccupant = occupants.put(v, id);
            // The same key occupying twice is reported through the agent, and the new id replaces
            // the old one.
            if (lastOccupant != null) {
                agent.error("Trying to acquire two positions in node %s: %s and %s", node.getName(), lastOccupant, id);
            }
            return id;
        }

        void vacate(Object v) {
            Integer id = occupants.remove(v);
            if (id != null) {
                freeIds.add(id);
            }
        }

        /**
         * Occupied share of the limit, e.g. 3 occupants with limit 4 gives 0.75. It goes above 1
         * after overfilling.
         */
        double load() {
            return (double) occupants.size() / limit;
        }

        boolean hasCapacity() {
            return occupants.size() < limit;
        }

    }

}
