/*
 * Adds an area-access penalty to the nav-mesh A* cost inherited from the width-aware provider.
 * Each edge score from the parent gets a flat 10000 added when the edge enters an area vertex
 * whose areas the agent may not enter. Because the penalty raises the cost instead of removing the
 * edge, a penalized route can still be chosen when no other exists. Per-node verdicts are cached
 * in allowedCache for the life of the provider, so within one search an area keeps the answer it
 * gave when first asked.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.navigation_mesh.NavMeshEdge;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AreaAwareAStarProvider extends WidthAwareAStarProvider implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Added once per penalized edge, so a path through two blocked edges costs 20000 more than its
	 * plain score.
	 */
	private static final double restrictionPenalty = 10000.0;
	private final PedRestrictedAreaExtension restrictions;
	private Map<AreaNode<?>, Boolean> allowedCache;

	AreaAwareAStarProvider(PedSettings settings, Agent agent, IRouteLocation source, IRouteLocation finish) {
		super(settings, agent, source, finish);
		restrictions = PedRestrictedAreaExtension.getExtension(agent);
	}

	@Override
	public double getEdgeScore(Object thisVertex, Object prevEdge, Object nextVertex) {
		double score = super.getEdgeScore(thisVertex, prevEdge, nextVertex);
		// The argument named thisVertex is cast to NavMeshEdge, so the search must pass nav-mesh
		// edges in that position or the cast throws.
		if (!isEdgeAllowed((NavMeshEdge) thisVertex)) {
			score += restrictionPenalty;
		}
		return score;
	}

	private boolean isEdgeAllowed(NavMeshEdge edge) {
		NavMeshVertex nextVertex = edge.getTarget();
		if (!nextVertex.isAreaVertex()) {
			return true;
		}
		List<AreaNode<?>> nextAreas = nextVertex.getAreas();
		List<AreaNode<?>> prevAreas = edge.getSource().getAreas();
		// Target areas listed in the extension's restricted set are skipped; every other area must
		// pass isNodeAllowedFor, and the first one that fails rejects the edge.
		for (AreaNode<?> node : nextAreas) {
			if (restrictions.getRestrictedAreaNodes().contains(node)) {
				continue;
			}
			if (isNodeAllowedFor(node, agent)) {
				continue;
			}
			return false;
		}
		return true;
	}

	private boolean isNodeAllowedFor(AreaNode node, Agent agent) {
		if (!node.isAccessRestricted()) {
			return true;
		}
		return isNodeAllowed(node);
	}

	private boolean isNodeAllowed(AreaNode node) {
		if (allowedCache == null) {
			allowedCache = new LinkedHashMap<>();
		}
		// The map is created lazily on first use, and computeIfAbsent runs isEnterable only once
		// per node.
		return allowedCache.computeIfAbsent(node, n -> isEnterable(n, agent));
	}

	private boolean isEnterable(AreaNode node, Agent agent) {
		if (!node.isApplied(agent) || !node.isAccessRestricted() || !node.isAvoidedIfClosed()) {
			return true;
		}
		// Only schedule, manual and condition restrictions consult isAllowedToEnter; any other
		// restriction type counts as enterable.
		if (node.getAccessRestrictionType() != AgentConstants.AREA_ACCESS_RESTRICTION_BY_SCHEDULE //
				&& node.getAccessRestrictionType() != AgentConstants.AREA_ACCESS_RESTRICTION_MANUAL //
				&& node.getAccessRestrictionType() != AgentConstants.AREA_ACCESS_RESTRICTION_BY_CONDITION) {
			return true;
		}
		return node.isAllowedToEnter(agent);
	}

}
