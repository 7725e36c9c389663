/*
 * Tracks the agents assigned to one navigation mesh corridor, along with the largest half width
 * among those placed in a space, and tells whether a point lies inside any of the corridor's
 * vertices. Adding an agent can only raise that maximum, so it is updated step by step. Removing
 * an agent rescans the remaining agents and notifies the traffic info if one is set.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.libraries.modules.navigation_mesh.NavMeshCorridor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

class LevelCorridorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final NavMeshCorridor corridor;
    /**
     * A linked list allows duplicates; contains and remove use equals, and remove drops only the
     * first match.
     */
    private final List<Agent> agents = new LinkedList<>();

    private double maxAgentExtent = 0;

    /**
     * Null unless something sets it, and null again after deserialization because it is transient;
     * removeAgent checks for this.
     */
    @MireMexCustomSerialization
    transient FreeSpaceCorridorManager.CorridorTrafficInfo trafficInfo;

    LevelCorridorInfo(NavMeshCorridor corridor) {
        this.corridor = corridor;
    }
    
    NavMeshCorridor getCorridor() {
        return corridor;
    }

    List<Agent> getAgents() {
        return agents;
    }

    /**
     * Adding and removing run under this object's lock, so the list and the maximum change
     * together.
     */
    synchronized void addAgent(Agent agent) {
        agents.add(agent);
        updateMaxExtent(agent);
    }

    synchronized void removeAgent(Agent agent) {
        agents.remove(agent);
        recalculateMaxExtent();
        if(trafficInfo != null){
            trafficInfo.onAgentRemoved(agent);
        }
    }

    boolean isEmpty() {
        return agents.isEmpty();
    }

    boolean contains(Agent agent) {
        return agents.contains(agent);
    }

    boolean containsPoint(Point point) {
        return containsPosition(point.x, point.y);
    }

    boolean containsPosition(double x, double y) {
        // True as soon as one vertex contains (x, y); a corridor with no vertices contains no
        // point.
        return corridor.getVertices().stream()
            .filter(vertex -> vertex.contains(x, y))
            .findFirst()
            .isPresent();
    }

    double getMaxAgentExtent() {
        return maxAgentExtent;
    }

    private void recalculateMaxExtent() {
        // Example: with half widths 3 and 5, removing the agent with 5 rescans from 0 and yields
        // 3; with no agents left the maximum is 0.
        maxAgentExtent = 0;
        agents.forEach(this::updateMaxExtent);
    }

    private void updateMaxExtent(Agent agent) {
        // Agents without a space stay in the list but do not count toward the maximum.
        if (agent.getSpace() == null) {
            return;
        }

        double extent = AgentUtils.getHalfWidthInPixels(agent);

        if (maxAgentExtent < extent) {
            maxAgentExtent = extent;
        }
    }
}
