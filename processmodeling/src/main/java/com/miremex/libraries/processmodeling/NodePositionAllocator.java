/*
 * Hands out numbered placement slots inside model nodes so agents sharing a node get distinct
 * positions. Each node gets a NodePositionState on first use, which tracks holders' indices and
 * released indices. newPosition takes an index from that state and asks the node to fill a
 * NodePosition for it. release reads the node stored in the NodePosition to return its index.
 */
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

class NodePositionAllocator implements Serializable {

    private class NodePositionState implements Serializable {
        final INode node;
        /**
         * Number of positions the node is divided into: the attractor count for an area placing by
         * attractors, 100 for other areas and GIS regions, and 1 for any other node. A zero count
         * throws below.
         */
        final int limit;
        /**
         * Released indices, reused in release order before any new index.
         */
        LinkedHashSet<Integer> freeIndices = new LinkedHashSet<>();
        Map<Object, Integer> occupants = new HashMap<>();

        NodePositionState(INode node) {
            if (node == null) throw new RuntimeException(Messages.get(Messages.NULL_OR_EMPTY_ARGUMENT, "node"));
            this.node = node;
            if (node instanceof AreaNode) {
                AreaNode aNode = (AreaNode)node;
                limit = aNode.getPositionChoiceMode() == PositionChoiceMode.POSITION_CHOICE_BY_ATTRACTORS ? aNode.getAttractors().size() : 100;
            }
            else if (node instanceof GISRegion) {
                limit = 100;
            }
            else limit = 1;
            if (limit == 0) throw new RuntimeException(String.format("Zero limit of positions in node %s", node.getName()));
        }

        int acquire(Object holder, Agent agent) {
            Integer index;

            // With no released index, the occupied indices are exactly 0..size-1, so size is the
            // next unused one. For example, with 0, 1 and 2 held and 1 released, the next acquire
            // gets 1 and the one after gets 3.
            if (freeIndices.isEmpty()) {
                // no free indices: take the next new index
                index = occupants.size();
            }
            else {
                // get first index from a free set
                Iterator<Integer> iter = freeIndices.iterator();
                index = iter.next();
                iter.remove();
            }

            Integer old = occupants.put(holder, index);
            if (old != null) agent.error("Trying to acquire two positions in node %s: %s and %s", node.getName(), old, index);
            return index;
        }

        void release(Object holder) {
            Integer index = occupants.remove(holder);
            if (index != null) freeIndices.add(index);
        }

        /**
         * Share of positions in use: 3 of 100 gives 0.03. acquire does not stop at the limit, so
         * the share can exceed 1.
         */
        double getLoad() {
            return (double)occupants.size() / limit;
        }

        boolean hasCapacity() { return occupants.size() < limit; }

        private static final long serialVersionUID = 1L;
    }

    Map<INode, NodePositionState> nodeStates = new HashMap<>();

    private NodePositionState getNodeState(INode node) {
        NodePositionState state = nodeStates.get(node);
        if (state == null) {
            state = new NodePositionState(node);
            nodeStates.put(node, state);
        }
        return state;
    }

    NodePosition acquire(INode node, Agent agent) {
        return newPosition(getNodeState(node), node, agent);
    }

    boolean release(NodePosition np) {
        if (np == null || np.node == null) return false;
        NodePositionState state = nodeStates.get(np.node);
        if (state == null) return false;
        state.release(np);
        // Clearing np.node makes a second release of the same position return false instead of
        // freeing its index twice.
        np.node = null;
        return true;
    }

    /**
     * Starts at the least-loaded node (the first of equal loads) and goes round-robin, one
     * position per step. While any node has room it skips full nodes; once all are full it places
     * positions round-robin regardless. For example, with A (limit 1, empty) and B (limit 100, 10
     * held) and quantity 3, the result is A, B, B. A quantity of 0 returns an empty array.
     */
    NodePosition[] acquireAll(INode[] nodes, int quantity, Agent agent) {
        if (nodes == null || nodes.length == 0) throw new IllegalArgumentException(Messages.get(Messages.NULL_OR_EMPTY_ARGUMENT, "nodes"));
        NodePositionState[] states = new NodePositionState[nodes.length];
        double load = Double.POSITIVE_INFINITY;
        int nextState = 0;
        for (int i = 0; i < nodes.length; i++) {
            states[i] = getNodeState(nodes[i]);
            if (states[i].getLoad() < load) {
                load = states[i].getLoad();
                nextState = i;
            }
        }

        NodePosition[] result = new NodePosition[quantity];
        int i = 0;
        if (i < quantity) {
            boolean profitably = anyHasCapacity(states); // true if there are some node with non-full positions
            while (true) {
                NodePositionState state = states[nextState];
                if (!profitably || state.hasCapacity()) {
                    result[i++] = newPosition(state, nodes[nextState], agent);
                    if (i >= quantity) break;
                    // Capacity is rechecked only when a node has just filled, the only moment the
                    // answer can change.
                    if (profitably && !state.hasCapacity()) profitably = anyHasCapacity(states);
                }
                nextState = ++nextState % states.length;
            }
        }
        return result;
    }

    // some releases can be a null or previously released
    void releaseAll(NodePosition[] nodePositions) {
        for (NodePosition np : nodePositions) release(np);
    }

    private NodePosition newPosition(NodePositionState state, INode node, Agent agent) {
        NodePosition np = new NodePosition();
        np.node = node;
        int index = state.acquire(np, agent);
        node.getPosition(index, state.limit, np);
        return np;
    }

    private static boolean anyHasCapacity(NodePositionState[] states) {
        for (NodePositionState nps : states) if (nps.hasCapacity()) return true;
        return false;
    }

    private static final long serialVersionUID = 1L;
}
