/*
 * Scores nav-mesh edges for A* route search. A fixed penalty is added on top of the
 * clearance-based score whenever an edge leads into a vertex belonging to one of a given set of
 * restricted areas that the source vertex is not already in.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.navigation_mesh.NavMeshEdge;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.util.Collection;
import java.util.List;

public class FreeSpaceTransporterAStarProviderAvoidingAreas extends ClearanceAStarProvider {

    /**
     * Added rather than forbidding the edge, so routes through restricted areas remain possible
     * but lose to any alternative costing less than the penalty more.
     */
    protected static final double AREA_PENALTY = 10000;

    Collection<AreaNode<?>> restrictedAreas;

    public FreeSpaceTransporterAStarProviderAvoidingAreas(Agent agent, IRouteLocation start,
                                                          IRouteLocation end, Collection<AreaNode<?>> restrictedAreas) {
        super(agent, start, end);
        this.restrictedAreas = restrictedAreas;
    }

    @Override
    public double getEdgeScore(Object node, Object prevNode, Object incomingEdge) {
        double baseScore = super.getEdgeScore(node, prevNode, incomingEdge);
        // The searched node is the edge itself, so the cast assumes the search graph's nodes are
        // NavMeshEdge objects.
        NavMeshEdge edge = (NavMeshEdge) node;

        if (hasRestrictedArea(edge))
            return baseScore + AREA_PENALTY;
        else
            return baseScore;
    }

    /**
     * Example: source in area A, target in areas A and B, with only A restricted: A is skipped as
     * already entered and B is not restricted, so the result is false. The loop stops at the first
     * restricted area entered.
     */
    private boolean hasRestrictedArea(NavMeshEdge edge) {
        boolean hasRestrictedArea = false;
        NavMeshVertex navMeshTarget = edge.getTarget();
        if (navMeshTarget.isAreaVertex()) {
            List<AreaNode<?>> areas = navMeshTarget.getAreas();
            List<AreaNode<?>> sourceAreas = edge.getSource().getAreas();
            for (AreaNode<?> area : areas) {
                boolean canEnterArea = true;

                // an area the source is already in is not entered
                if (sourceAreas != null && !sourceAreas.isEmpty()) {
                    if (sourceAreas.contains(area)) {
                        canEnterArea = false;
                    }
                }

                if (canEnterArea && restrictedAreas.contains(area)) {
                    hasRestrictedArea = true;
                    break;
                }
            }
        }
        return hasRestrictedArea;
    }
}
