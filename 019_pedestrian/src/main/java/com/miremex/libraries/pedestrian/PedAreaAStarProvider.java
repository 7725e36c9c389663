/*
 * Extends the pedestrian A* provider so routes steer away from areas the agent may not enter.
 * Instead of removing the step, it adds a fixed cost to the vertex score, so a closed area can
 * still be crossed when the search finds no other way. Access is checked for each area of the
 * polygon being entered, skipping areas listed as exempt in the agent's AreaAccessRules. The
 * answer for each area is cached for the lifetime of the provider.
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

class PedAreaAStarProvider extends PedAStarProvider {
	/**
	 * Fixed cost added to a vertex score when the polygon entered is not traversable.
	 */
	private static final double AREA_PENALTY = 10000;

	private final AreaAccessRules areaAccess;

	/**
	 * Holds each restricted area's answer for the lifetime of this provider, so changes to an
	 * area's state after the first lookup are not seen by it.
	 */
	private Map<AreaNode<?>, Boolean> areaOpenCache;

	PedAreaAStarProvider(PedSettings settings, Agent agent, NavMeshGraphPathFinder.DynamicVertex from, NavMeshGraphPathFinder.DynamicVertex to, boolean skipNarrowCheck) {
		super(settings, agent, from, to, skipNarrowCheck);
		areaAccess = AreaAccessRules.of(agent);
	}

	@Override
	public double getVertexScore(Object prevItem, Object fromItem, Object item) {
		// The penalty is checked only when prevItem is a graph vertex. The two polygons then come
		// from fromItem and item through toVertex.
		double score = super.getVertexScore(prevItem, fromItem, item);

		// penalize stepping into areas the agent may not enter
		if (prevItem instanceof NavMeshGraphVertex) {
			NavMeshVertex prev = toVertex(fromItem);
			NavMeshVertex poly = toVertex(item);
			if (!isTraversable(prev, poly)) {
				score += AREA_PENALTY;
			}
		}

		return score;
	}

	private boolean isTraversable(NavMeshVertex prev, NavMeshVertex poly) {
		// Polygons outside any area are always traversable. Otherwise each area of the entered
		// polygon must be exempt or open, and a single closed area makes the step non-traversable.
		if (!poly.isAreaVertex()) {
			return true;
		}

		List<AreaNode<?>> curAreas = poly.getAreas();
		prev.getAreas();
		for (AreaNode<?> area : curAreas) {
			if (areaAccess.getExemptAreas().contains(area)) {
				continue;
			}
			if (!isAreaOpenFor(area, agent)) {
				return false;
			}
		}

		return true;
	}

	private boolean isAreaOpenFor(AreaNode<?> area, Agent agent) {
		// Areas without an access restriction are open; restricted ones take the cached result of
		// isAllowedByRestriction.
		if (!area.isAccessRestricted()) {
			return true;
		}
		return isAreaBlocked(area);
	}

	private boolean isAreaBlocked(AreaNode<?> area) {
		if (areaOpenCache == null) {
			areaOpenCache = new LinkedHashMap<>();
		}
		return areaOpenCache.computeIfAbsent(area, k -> isAllowedByRestriction(k, agent));
	}

	private boolean isAllowedByRestriction(AreaNode area, Agent agent) {
		// Entry is decided by isAllowedToEnter only when the area applies to this agent, is
		// access-restricted, is avoided when closed, and uses a schedule, manual or condition
		// restriction. Every other case returns true.
		if (area.isApplied(agent) && area.isAccessRestricted() && area.isAvoidedIfClosed()) {
			if (area.getAccessRestrictionType() == AgentConstants.AREA_ACCESS_RESTRICTION_BY_SCHEDULE || area.getAccessRestrictionType() == AgentConstants.AREA_ACCESS_RESTRICTION_MANUAL || area.getAccessRestrictionType() == AgentConstants.AREA_ACCESS_RESTRICTION_BY_CONDITION) {
				return area.isAllowedToEnter(agent);
			}
		}
		return true;
	}
}
