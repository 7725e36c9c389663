/*
 * Adds the same area-access penalty to the graph form of the width-aware A* provider, where
 * polygons are reached through graph and dynamic edges. When a step passes through a
 * NavMeshGraphVertex, the polygons of the incoming and outgoing edges are resolved with toVertex.
 * If the polygon being entered belongs to an area the agent may not enter, 10000 is added to the
 * score. Verdicts are cached per area node for the provider's lifetime, and a fresh provider is
 * built for each search.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.AreaNode;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphPathFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphVertex;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AreaAwareGraphAStarProvider extends WidthAwareGraphAStarProvider {

	private static final double restrictionPenalty = 10000.0;
	private final PedRestrictedAreaExtension restrictions;
	private Map<AreaNode<?>, Boolean> allowedCache;

	AreaAwareGraphAStarProvider(PedSettings settings, Agent agent, NavMeshGraphPathFinder.DynamicVertex source,
			NavMeshGraphPathFinder.DynamicVertex finish) {
		super(settings, agent, source, finish);
		restrictions = PedRestrictedAreaExtension.getExtension(agent);
	}

	@Override
	public double getVertexScore(Object thisEdge, Object prevVertex, Object nextEdge) {
		double score = super.getVertexScore(thisEdge, prevVertex, nextEdge);
		// Steps through any other object type keep the parent score unchanged.
		if (thisEdge instanceof NavMeshGraphVertex) {
			NavMeshVertex prev = toVertex(prevVertex);
			NavMeshVertex next = toVertex(nextEdge);
			if (!isVertexAllowed(prev, next)) {
				score += restrictionPenalty;
			}
		}
		return score;
	}

	private boolean isVertexAllowed(NavMeshVertex prev, NavMeshVertex next) {
		if (!next.isAreaVertex()) {
			return true;
		}
		List<AreaNode<?>> nextAreas = next.getAreas();
		List<AreaNode<?>> prevAreas = prev.getAreas();
		// Areas in the extension's restricted set are skipped; any other area that fails
		// isNodeAllowedFor marks the step as blocked.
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
		// The cache is created on first use, and computeIfAbsent evaluates isEnterable once per
		// area node.
		return allowedCache.computeIfAbsent(node, n -> isEnterable(n, agent));
	}

	private boolean isEnterable(AreaNode node, Agent agent) {
		if (!node.isApplied(agent) || !node.isAccessRestricted() || !node.isAvoidedIfClosed()) {
			return true;
		}
		// Only schedule, manual and condition restriction types defer to isAllowedToEnter; other
		// types are treated as open.
		if (node.getAccessRestrictionType() != AgentConstants.AREA_ACCESS_RESTRICTION_BY_SCHEDULE //
				&& node.getAccessRestrictionType() != AgentConstants.AREA_ACCESS_RESTRICTION_MANUAL //
				&& node.getAccessRestrictionType() != AgentConstants.AREA_ACCESS_RESTRICTION_BY_CONDITION) {
			return true;
		}
		return node.isAllowedToEnter(agent);
	}

}
