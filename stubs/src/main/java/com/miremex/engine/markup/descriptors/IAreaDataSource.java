// Stand-in for the simulation engine (host): what keeps the agents of an area node with restricted access and is told of their moves.
package com.miremex.engine.markup.descriptors;

import com.miremex.engine.Agent;

import java.util.Collection;

public interface IAreaDataSource {
    boolean contains(Agent agent);

    Collection<Agent> getAllAgents();

    int size();

    /** The transporters among the agents (all of them, unless the source tells them apart). */
    default Collection<Agent> getTransporters() {
        return getAllAgents();
    }

    default int getNumberOfTransporters() {
        return getTransporters().size();
    }

    /** The node was opened. */
    default void onOpen() {
        recalculateAccessibility();
    }

    /** The node's access changed (opened, closed, capacity freed). */
    void recalculateAccessibility();

    /** The agent waits at the node's border to enter. */
    void onReadyToEnter(Agent agent);

    void onCancelReadyToEnter(Agent agent);

    /** The queue of agents waiting to enter changed; {@code agent} is one of them. */
    void onUpdateQueue2(Agent agent);

    void onEnter(Agent agent);

    void onExit(Agent agent);
}
