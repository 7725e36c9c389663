/*
 * Scores nav-mesh edges for A* route search for one agent. The edge's cost gets a fixed penalty
 * when its target vertex lies in an area the agent is not already inside and whose own access
 * rules currently bar that agent. Each area's decision is computed once and cached for the
 * provider's lifetime, so later changes to the area are not reflected.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.navigation_mesh.NavMeshEdge;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FreeSpaceTransporterAStarProviderConsideringAreas extends ClearanceAStarProvider {

    protected static final double AREA_PENALTY = 10000;

    /**
     * Transient and created lazily, so it is rebuilt on first use after deserialization.
     */
    @MireMexCustomSerialization
    private transient Map<AreaNode<?>, Boolean> areaAccessCache = null;

    public FreeSpaceTransporterAStarProviderConsideringAreas(Agent agent, IRouteLocation start,
                                                             IRouteLocation end) {
        super(agent, start, end);
    }

    @Override
    public double getEdgeScore(Object node, Object prevNode, Object incomingEdge) {
        double baseScore = super.getEdgeScore(node, prevNode, incomingEdge);
        NavMeshEdge edge = (NavMeshEdge) node;


        // An inaccessible edge is only made expensive, so the search can still use it when no
        // alternative exists.
        if (isEdgeAccessible(edge)) {
            return baseScore;
        }
        else {
            return baseScore + AREA_PENALTY;
        }
    }

    /**
     * Returns false at the first area of the target vertex that blocks the agent; areas containing
     * the agent never block. Vertices outside any area are always accessible.
     */
    private boolean isEdgeAccessible(NavMeshEdge edge) {
        boolean isAccessible = true;
        NavMeshVertex navMeshTarget = edge.getTarget();
        if (navMeshTarget.isAreaVertex()) {
            List<AreaNode<?>> areas = navMeshTarget.getAreas();
            edge.getSource().getAreas();

            for (AreaNode<?> area : areas) {

                // areas the agent is already in are not checked
                if (area.contains(getAgent())) {
                    continue;
                }

                if (isBlockedFor(area, getAgent())) {

                    return false;
                }
            }
        }

        return isAccessible;
    }

    private boolean isBlockedFor(AreaNode<?> area, Agent agent) {
        // Areas without access restriction never block and never reach the cache.
        if (!area.isAccessRestricted())
            return false;

        return !isAllowedCached(area);
    }

    private boolean isAllowedCached(AreaNode<?> area) {
        if (areaAccessCache == null)
            areaAccessCache = new LinkedHashMap<>();

        // computeIfAbsent evaluates each area once per provider; later queries return the stored
        // result.
        return areaAccessCache.computeIfAbsent(area, this::computeAllowed);

    }

    /**
     * An area allows the agent unless it applies to the agent, is access restricted and is avoided
     * when closed. Only the schedule, manual and condition restriction types ask the area itself;
     * any other type allows entry.
     */
    private boolean computeAllowed(AreaNode area) {
        if (!area.isApplied(getAgent())) {
            // areas not applied to the agent do not restrict it
            return true;
        }

        if (!area.isAccessRestricted() || !area.isAvoidedIfClosed())
            return true;

        switch (area.getAccessRestrictionType()) {
           case AREA_ACCESS_RESTRICTION_BY_SCHEDULE:
            case AREA_ACCESS_RESTRICTION_MANUAL:
            case AREA_ACCESS_RESTRICTION_BY_CONDITION:
                return area.isAllowedToEnter(getAgent());

            default:
                return true;
        }
    }
}
