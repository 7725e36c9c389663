package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Area made of navigation mesh regions that keeps track of the agents moving through it
 */
public class NavMeshCorridor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<GridVertex> regions;
    private final List<Agent> agents = new LinkedList<>();
    private double maxClearance = 0;
    @MireMexCustomSerialization
    transient CorridorManager.CorridorListener listener;

    private final double minCost;

    /**
     * The list is kept as passed, not copied. minCost is computed once here, so later changes to
     * region edges do not update it.
     */
    NavMeshCorridor(List<GridVertex> regions) {
        this.regions = regions;
        this.minCost = computeMinCost(regions);
    }

    /**
     * Regions must be non-empty, because get(0) throws on an empty list. If no region has edges,
     * the result is positive infinity.
     */
    private static double computeMinCost(List<GridVertex> regions) {
        double minEdgeCost = Double.POSITIVE_INFINITY;
        GridVertex first = regions.get(0);
        for (GridVertex region : regions) {
            for (GraphEdge edge : region.getEdges()) {
                double edgeCost = edge.getCost().getValue();
                if (edgeCost < minEdgeCost)
                    minEdgeCost = edgeCost;
            }
        }

        return minEdgeCost;
    }

    List<GridVertex> getRegions() {
        return regions;
    }

    /** Returns agents moving through this corridor */
    List<Agent> getAgents() {
        return agents;
    }

    /**
     * Duplicates are not checked. Adding an agent can only raise maxClearance, so no full
     * recalculation is needed.
     */
    void addAgent(Agent agent) {
        agents.add(agent);
        updateClearance(agent);
    }

    /**
     * A maximum cannot be lowered by one removal, so the clearance is rebuilt from the remaining
     * agents. The listener is called even when the agent was not in the list. remove drops only
     * the first occurrence.
     */
    void removeAgent(Agent agent) {
        agents.remove(agent);
        resetClearance();
        if (listener != null)
            listener.onAgentRemoved(agent);
    }

    /**
     * Returns the minimum edge cost over all regions of the corridor.
     */
    double getMinCost() {
        return minCost;
    }

    /**
     * Returns true if no agents are in the corridor
     */
    boolean isEmpty() {
        return agents.isEmpty();
    }

    boolean containsAgent(Agent agent) {
        return agents.contains(agent);
    }

    boolean containsPoint(Point p) {
        return containsCoordinates(p.x, p.y);
    }

    boolean containsCoordinates(double x, double y) {
        // True if any region contains the point. Regions are checked in list order and the check
        // stops at the first match.
        return regions.stream().filter(r -> r.contains(x, y)).findFirst().isPresent();
    }

    /**
     * Returns the maximum clearance among the agents in the corridor that are placed in a space
     */
    double getMaxClearance() {
        return maxClearance;
    }

    private void resetClearance() {
        maxClearance = 0;
        agents.forEach(this::updateClearance);
    }

    /**
     * Agents that are not placed in a space add nothing. With no such agents, maxClearance stays
     * 0.
     */
    private void updateClearance(Agent agent) {
        if (agent.getSpace() == null)
            return;

        double clearance = ClearanceCalculator.calculate(agent);
        if (maxClearance < clearance)
            maxClearance = clearance;
    }

}
