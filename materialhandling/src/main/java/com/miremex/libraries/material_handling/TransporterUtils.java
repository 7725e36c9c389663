/*
 * Static helpers for transporters: braking distance in pixels, an idle check, node congestion and
 * whether a restricted area is avoided.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.AreaAccessRestrictionType;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Node;

class TransporterUtils {

    static double computeBrakingDistance(Agent agent) {
        TransporterExtension ext = TransporterExtension.ext(agent);

        double decceleration = AgentUtils.getDecelerationOrInfinity(ext);
        double vehicleClearance = AgentUtils.getClearanceInPixels(agent);
        double vehicleLength = TuggerUtils.getTotalLength(ext, AgentConstants.METER);
        ext.getAgent().getSpace().toPixels(vehicleLength, AgentConstants.METER);

        // Stopping distance under constant deceleration from maximum speed, t*(v - a*t/2) =
        // v²/(2a). At 2 m/s and 1 m/s², t is 2 s and d is 2 m; infinite deceleration gives 0.
        double t = ext.getMaximumSpeed(AgentConstants.MPS) / decceleration;
        double d = Double.isInfinite(decceleration) ? 0 : t * (ext.getMaximumSpeed(AgentConstants.MPS) - decceleration * t / 2);
        // The stopping distance is converted to pixels and the clearance is added twice; with zero
        // stopping distance the result is twice the clearance.
        return Math.max(vehicleClearance, agent.getSpace().toPixels(d, AgentConstants.METER) + vehicleClearance)
                + vehicleClearance;
    }

    static boolean isIdleTransporter(Agent agent) {
        TransporterExtension ext = TransporterExtension.tryExt(agent);
        // Agents without a transporter extension count as not idle.
        return ext == null ? false : ext.getState() == TransporterState.IDLE;
    }

    static boolean isOnCongestedNode(Agent agent) {
        return isNodeCongested(agent.getNetworkNode());
    }

    static boolean isNodeCongested(INode node) {
        // Only Node instances carry a transporter count; other node types and null are never
        // congested, and congestion means strictly more than the configured maximum.
        if (node instanceof Node) {
            if (((Node) node).getNumberOfTransporters() > MHLSettings.LINE_GUIDED_PROCESSOR_MAX_AGENTS_IN_NODE) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isAreaAvoided(AreaNode area) {
        if (area.isAccessRestricted()) {
            AreaAccessRestrictionType type = area.getAccessRestrictionType();
            // Areas restricted by throughput or capacity are never avoided; other restricted areas
            // are avoided only when marked avoided-if-closed, and unrestricted areas never are.
            if (type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_THROUGHPUT ||
                    type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_CAPACITY) {
                return false;
            }
            return area.isAvoidedIfClosed();
        }
        return false;
    }

}
