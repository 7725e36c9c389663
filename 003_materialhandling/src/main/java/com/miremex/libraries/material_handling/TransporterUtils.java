/*
 * Static helpers for transporters: a stopping distance built from braking physics and footprint,
 * plus checks for idle transporters, overloaded network nodes and area nodes that block access.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.AreaAccessRestrictionType;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Node;

class TransporterUtils {

	/**
	 * Computes the stopping distance in pixels: the braking distance from maximum speed
	 * plus footprint margins.
	 */
	static double computeStopDistance(Agent agent) {
		TransporterExtension ext = TransporterExtension.ext(agent);
		double deceleration = MhlGeometry.getDecelerationOrInfinity(ext);
		double footprint = MhlGeometry.getFootprintWidthPixels(agent);
		double dis = ext.getBodyLength(AgentConstants.METER);
		ext.getAgent().getSpace().toPixels(dis, AgentConstants.METER);

		// With an infinite deceleration the braking time is 0, and the zero check then yields no
		// braking distance. Otherwise t·(v − a·t/2) equals v²/(2a); example: 2 m/s at 1 m/s² gives
		// t = 2 s and 2 m.
		double brakingTime = ext.getMaximumSpeed(AgentConstants.MPS) / deceleration;
		double brakingDistance = brakingTime == 0 ? 0 : brakingTime * (ext.getMaximumSpeed(AgentConstants.MPS) - deceleration * brakingTime / 2);
		double brakingDistancePixels = agent.getSpace().toPixels(brakingDistance, AgentConstants.METER);

		// Braking distance is never negative, so this sum is the braking distance plus two
		// footprint widths.
		return Math.max(footprint,
				brakingDistancePixels + footprint) + footprint;
	}

	/**
	 * Returns true if the agent is an idle transporter.
	 *
	 * @param transporter the agent to test
	 */
	static boolean isIdle(Agent transporter) {
		TransporterExtension tExt = TransporterExtension.tryExt(transporter);
		if (tExt == null)
			return false;
		if (tExt.isReserved())
			return false;
		if (tExt.getState() == TransporterState.IDLE)
			return true;
		return false;
	}

	static boolean isNodeCongested(Agent me) {
		return isNodeOverloaded((INode) me.getNetworkNode());
	}

	static boolean isNodeOverloaded(INode n) {
		if (n instanceof Node) {
			// Only Node instances are counted, and only a count strictly above the setting counts
			// as overloaded.
			if (((Node) n).getNumberOfTransporters() > MHLSettings.LINE_GUIDED_PROCESSOR_MAX_AGENTS_IN_NODE) {
				return true;
			}
		}
		return false;
	}

	static boolean isAreaBlocked(AreaNode node) {
		if (node.isAccessRestricted()) {
			AreaAccessRestrictionType type = node.getAccessRestrictionType();
			// Throughput and capacity restrictions never block here; other restrictions block only
			// when the node is avoided if closed.
			if (type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_THROUGHPUT) return false;
			if (type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_CAPACITY) return false;
			if (node.isAvoidedIfClosed()) return true;
			return false;
		}
		return false;
	}
}
