/*
 * Navigation-mesh A* provider that remembers the moving agent and measures its half-width and
 * clearance once, in meters, at construction. While the pathfinder expands nodes, getOutgoingEdges
 * drops every edge whose portal is narrower than the agent's full width, so narrow passages are
 * never explored. Getters expose the source, target and stored sizes in caller-chosen units.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.navigation_mesh.NavMeshAStarProvider;
import com.miremex.libraries.modules.navigation_mesh.NavMeshEdge;

import java.util.List;
import java.util.stream.Collectors;

/**
* Extended AStarProvider with portal clearance filter.
*/
class ClearanceAStarProvider extends NavMeshAStarProvider {

    /**
     * Transient with custom serialization, so the agent reference is not written by default Java
     * serialization.
     */
    @MireMexCustomSerialization
    private final transient Agent agent;
    private final double halfWidth;
    private final double clearance;

    ClearanceAStarProvider(Agent agent, IRouteLocation source, IRouteLocation target) {
        super(source, target);
        this.agent = agent;
        // Both sizes are stored as plain doubles, so later changes to the agent's dimensions are
        // not seen by this provider.
        this.halfWidth = AgentUtils.getHalfWidth(agent, AgentConstants.METER);
        this.clearance = AgentUtils.getClearance(agent, AgentConstants.METER);
    }

    Agent getAgent() {
        return agent;
    }

    IRouteLocation getSource() {
        return source;
    }

    IRouteLocation getTarget() {
        return target;
    }

    double getHalfWidth(LengthUnits units) {
        return AgentConstants.METER.convertTo(halfWidth, units);
    }

    double getClearance(LengthUnits units) {
        return AgentConstants.METER.convertTo(clearance, units);
    }

    /**
     * Each parent edge is cast to NavMeshEdge, so a different edge type would throw
     * ClassCastException; e.g. halfWidth 0.6 m keeps a portal only if it is at least 1.2 m wide.
     */
    @Override
    public List<Object> getOutgoingEdges(Object node, Object goal) {
        //do not allow pathfinder to go through areas that are too narrow for transporter + cargo
        return super.getOutgoingEdges(node, goal).stream()
                .map(NavMeshEdge.class::cast)
                .filter(edge -> edge.getPortal().getWidth(AgentConstants.METER) >= halfWidth * 2)
                .collect(Collectors.toList());
    }
}
