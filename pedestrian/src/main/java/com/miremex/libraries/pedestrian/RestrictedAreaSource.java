/*
 * Serves as the area data source and a per-agent value function for one restricted area on a
 * level. It keeps the pedestrians inside the area, those ready to enter, and per-agent entry and
 * exit counters. The constructor registers with the area node and attaches to each obstacle-free
 * navigation constraint that carries the same node. Area callbacks update these sets and mirror
 * them into each agent's PedRestrictedAreaExtension. updateReadyState scans avoidance-grid cells
 * to issue ready-to-enter and ready-to-exit notices, while evaluate and refreshAgents let movement
 * avoid or re-plan around a closed area.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaAccessRestrictionType;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.descriptors.IAreaDataSource;
import com.miremex.libraries.modules.core.JTSUtils;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.navigation_mesh.INavMeshPortal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;

/**
 * Internal. Please, do not use.
 */
class RestrictedAreaSource implements IAreaDataSource, PedAgentValueFunction, Serializable {

	private static final long serialVersionUID = 1L;

	private final LevelNavigator context;

	private final RestrictedAreaData restrictedArea;

	/**
	 * Pedestrians currently inside the area: onEnter adds them and onExit removes them. Transient
	 * like the other agent collections, so default serialization skips it.
	 */
	@MireMexCustomSerialization
	private final transient Set<Agent> peds = new LinkedHashSet<>();

	@MireMexCustomSerialization
	private final transient Set<Agent> readyToEnter = new LinkedHashSet<>();

	/**
	 * Counts pending entries per agent, and exitCounts does the same for exits. increment starts
	 * at 1 for an absent agent, and decrement drops the key at zero. As a result, keySet only ever
	 * holds agents with a positive count.
	 */
	@MireMexCustomSerialization
	private final transient Map<Agent, Integer> entryCounts = new LinkedHashMap<>();

	@MireMexCustomSerialization
	private final transient Map<Agent, Integer> exitCounts = new LinkedHashMap<>();

	RestrictedAreaSource(LevelNavigator context, RestrictedAreaData restrictedArea) {
		this.context = context;
		this.restrictedArea = restrictedArea;

		getAreaNode().addAreaDataSource(this);

		registerWithConstraints();
	}

	LevelNavigator getContext() {
		return context;
	}

	AreaNode<Agent> getAreaNode() {
		return restrictedArea.getAreaNode();
	}

	RestrictedAreaData getRestrictedAreaData() {
		return restrictedArea;
	}

	/**
	 * Returns the live set, not a copy. Callers that notify the node while iterating should copy
	 * first, as updateReadyState does with cancelList.
	 */
	public Collection<Agent> getPeds() {
		return peds;
	}

	Collection<Agent> getReadyToEnter() {
		return readyToEnter;
	}

	// Source implementation

	@Override
	public boolean contains(Agent agent) {
		return peds.contains(agent);
	}

	@Override
	public Collection<Agent> getAllAgents() {
		return peds;
	}

	@Override
	public int size() {
		return peds.size();
	}

	@Override
	public void recalculateAccessibility() {
		refreshAgents();
	}

	// ReadyTo strategy

	@Override
	public void onReadyToEnter(Agent agent) {
		// Agents without a pedestrian extension or without settings are ignored, so they never
		// enter readyToEnter or peds.
		final PedExtension extension = PedExtension.findExtension(agent);
		if (extension == null || extension.getSettings() == null) {
			return;
		}
		PedRestrictedAreaExtension.getExtension(agent).addPendingArea(restrictedArea);

		// With an elevator controller attached, the area is still recorded as pending on the
		// agent, but the agent is kept out of readyToEnter. updateReadyState then never cancels it
		// for being absent, and updateAgentState may notify readiness again on later passes.
		if (!PedRestrictedAreaExtension.getExtension(agent).hasElevatorController()) {
			readyToEnter.add(agent);
		}
	}

	@Override
	public void onCancelReadyToEnter(Agent agent) {
		final PedExtension extension = PedExtension.findExtension(agent);
		if (extension == null || extension.getSettings() == null) {
			return;
		}

		PedRestrictedAreaExtension.getExtension(agent).removePendingArea(restrictedArea);

		readyToEnter.remove(agent);
	}

	@Override
	public void onUpdateQueue2(Agent agent) {
		final PedRestrictedAreaExtension restrictedExt = PedRestrictedAreaExtension.findExtension(agent);
		// Only agents with an elevator controller react to queue updates; all others return at
		// once.
		if (restrictedExt == null || restrictedExt.getElevatorController() == null) {
			return;
		}
		restrictedExt.getElevatorController().onRestrictedAreaQueueUpdate(agent);
	}

	// Area events

	@Override
	public void onEnter(Agent agent) {
		final PedExtension extension = PedExtension.findExtension(agent);
		if (extension == null || extension.getSettings() == null) {
			return;
		}
		final PedRestrictedAreaExtension restrictedExt = PedRestrictedAreaExtension.getExtension(agent);

		// Entering twice without an exit in between throws instead of being ignored.
		if (peds.contains(agent)) {
			throw new RuntimeException(new StringBuilder("Internal error: Pedestrian '").append(agent)
					.append("' already exists in the resticted area").toString());
		}
		peds.add(agent);

		restrictedExt.addRestrictedArea(restrictedArea);

		// Entering consumes one pending entry and one pending exit for this agent. For example, an
		// entry count of 2 becomes 1, and a count of 1 removes the key. An absent count stays
		// absent.
		decrementEntryCount(agent);
		decrementExitCount(agent);
	}

	@Override
	public void onExit(Agent agent) {
		// remove returns false for an agent never recorded inside, so unknown agents exit without
		// touching any extension.
		if (!peds.remove(agent)) {
			return;
		}
		// Unlike onEnter, this uses findExtension, so an agent without the extension is tolerated
		// here.
		final PedRestrictedAreaExtension restrictedExt = PedRestrictedAreaExtension.findExtension(agent);
		if (restrictedExt != null) {
			restrictedExt.removeRestrictedArea(restrictedArea);
		}
	}

	void incrementEntryCount(Agent agent) {
		increment(entryCounts, agent);
	}

	void decrementEntryCount(Agent agent) {
		decrement(entryCounts, agent);
	}

	void incrementExitCount(Agent agent) {
		increment(exitCounts, agent);
	}

	void decrementExitCount(Agent agent) {
		decrement(exitCounts, agent);
	}

	private void increment(Map<Agent, Integer> map, Agent agent) {
		Integer count = map.get(agent);
		Integer newCount;
		if (count == null) {
			newCount = 1;
		} else {
			newCount = count + 1;
		}
		map.put(agent, newCount);
	}

	/**
	 * Decrementing an absent agent does nothing, so counts never drop below zero.
	 */
	private void decrement(Map<Agent, Integer> map, Agent agent) {
		Integer count = map.get(agent);
		if (count == null) {
			return;
		}
		Integer newCount = count - 1;
		if (newCount > 0) {
			map.put(agent, newCount);
		} else {
			map.remove(agent);
		}
	}

	@SuppressWarnings("unchecked")
	private void refreshAgents() {
		AreaNode areaNode = getAreaNode();
		// Only restricted areas that are set to be avoided trigger re-planning. Capacity,
		// throughput and unrestricted areas return early.
		if (!isRestrictedAndAvoided(areaNode)) {
			return;
		}

		// Copies of the key sets are iterated so the counter maps can change during the loops
		// without breaking iteration.
		List<Agent> entryAgents = new ArrayList<>(entryCounts.keySet());
		List<Agent> exitAgents = new ArrayList<>(exitCounts.keySet());

		// An agent with a pending entry re-plans only when it is neither queued at the node nor
		// allowed in.
		for (Agent agent : entryAgents) {
			if (getAreaNode().getAgentsWaitingToEnter().contains(agent) || getAreaNode().isAllowedToEnter(agent)) {
				continue;
			}
			PedExtension.findExtension(agent).updateGoToState();
		}

		// An agent with only a pending exit re-plans when it is not queued and the node now lets
		// it in.
		for (Agent agent : exitAgents) {
			if (entryCounts.containsKey(agent)
					|| getAreaNode().getAgentsWaitingToEnter().contains(agent)
					|| !getAreaNode().isAllowedToEnter(agent)) {
				continue;
			}
			PedExtension.findExtension(agent).updateGoToState();
		}
	}

	/**
	 * Examples: a node restricted by another type returns its isAvoidedIfClosed flag. A capacity-
	 * or throughput-restricted node returns false whatever that flag is, and an unrestricted node
	 * returns false.
	 */
	private static boolean isRestrictedAndAvoided(AreaNode areaNode) {
		if (areaNode.isAccessRestricted()) {
			AreaAccessRestrictionType type = areaNode.getAccessRestrictionType();
			if (type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_THROUGHPUT ||
					type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_CAPACITY) {
				// throughput and capacity restrictions are not avoided
				return false;
			}
			// closed area is avoided only if specified
			return areaNode.isAvoidedIfClosed();
		}
		return false;
	}

	private void registerWithConstraints() {
		// Constraints carrying any Obstacle are skipped. Otherwise, if any AreaNode user object is
		// this source's node, the source is added and the labelled continue moves to the next
		// constraint. A constraint listing the node twice therefore still gets one registration.
		NEXT_CONSTRAINT: for (Constraint constraint : context.getConstraints()) {
			if (!constraint.findUserObjects(Obstacle.class).isEmpty()) {
				continue;
			}
			for (AreaNode<?> area : constraint.findUserObjects(AreaNode.class)) {
				if (area != getAreaNode()) {
					continue;
				}
				// this area is associated with the constraint
				// enable for this restricted area
				constraint.addUserObject(this);
				continue NEXT_CONSTRAINT;
			}
		}
	}

	@Override
	public double evaluate(Agent agent) {
		// Returns 1 only when the area is restricted, applies to the agent, the agent is inside
		// neither by this source's set nor by its extension, and its position lies outside the
		// area geometry. Every other case returns 0.
		AreaNode node = getAreaNode();

		if (!node.isAccessRestricted()) {
			return 0d;
		}

		if (!node.isApplied(agent)) {
			//irrelevant
			return 0d;
		}

		if (peds.contains(agent)) {
			return 0d;
		}

		PedRestrictedAreaExtension restrictedExt = PedRestrictedAreaExtension.findExtension(agent);
		if (restrictedExt != null && restrictedExt.getRestrictedAreaNodes().contains(node)) {
			//either entering or exiting the same restricted area
			return 0d;
		}

		// check if the restricted area is not constraining the current movement
		if (restrictedArea.getGeometry().contains(JTSUtils.createPoint(PedExtension.findExtension(agent).getPosition()))) {
			return 0d;
		}

		return 1d;
	}

	void updateReadyState() {
		// Only agents found in the node's avoidance-field cells count as present. updateAgentState
		// may run once per cell holding an agent, but presentAgents records the agent once.
		final Iterator<ConstraintGridCell> cellsIter = context.getAvoidanceField().getAreaNodeCells(getAreaNode());
		final Set<Agent> presentAgents = new HashSet<>();

		while (cellsIter.hasNext()) {
			ConstraintGridCell cell = cellsIter.next();
			for (Agent agent : cell.getAgents()) {
				if (getAreaNode().isApplied(agent)) {
					updateAgentState(agent);
					presentAgents.add(agent);
				}
			}
		}

		// Collected before notifying, because the cancel notice can reach onCancelReadyToEnter and
		// remove from readyToEnter while it is being iterated.
		List<Agent> cancelList = new ArrayList<>(0);
		for (Agent agent : getReadyToEnter()) {
			if (!presentAgents.contains(agent)) {
				cancelList.add(agent);
			}
		}
		for (Agent agent : cancelList) {
			getAreaNode().notifyCancelReadyToEnter(agent);
		}
		cancelList.clear();

		// Pedestrians recorded inside but found in no cell of the area get a ready-to-exit notice.
		for (Agent agent : getPeds()) {
			if (!presentAgents.contains(agent)) {
				cancelList.add(agent);
			}
		}
		for (Agent agent : cancelList) {
			getAreaNode().notifyReadyToExit(agent);
		}
	}

	private void updateAgentState(Agent agent) {
		if (((Geometry) getRestrictedAreaData().getGeometry()).contains(JTSUtils.createPoint(agent.getXYZ()))) {
			// already inside the area
			return;
		}

		// The distance from the area geometry goes through toLengthUnits with METER so it compares
		// with the radius in meters. For example, with a radius of 0.25 and a readyToEnterDistance
		// of 0.5, any distance above 0.75 counts as too far.
		double distance = getRestrictedAreaData().getGeometry().distance(JTSUtils.createPoint(agent.getXYZ()));
		distance = getContext().toLengthUnits(distance, AgentConstants.METER);
		PedExtension extension = PedExtension.findExtension(agent);
		if (distance > extension.getRadius(AgentConstants.METER) + PedConstants.readyToEnterDistance) {
			// too far from the entrance
			if (!getPeds().contains(agent) && getReadyToEnter().contains(agent)) {
				getAreaNode().notifyCancelReadyToEnter(agent);
			}
			return;
		}

		// check if the area is part of the future path
		if (isPathThrough(agent)) {
			if (!getPeds().contains(agent) && !getReadyToEnter().contains(agent)) {
				AreaNode node = getAreaNode();
				node.notifyReadyToEnter(agent);

				// warning
				if (node.isAccessRestricted() &&
						node.getAccessRestrictionType() != AgentConstants.AREA_ACCESS_RESTRICTION_BY_THROUGHPUT &&
						extension.getGroup() != null &&
						extension.getGroup().getLeader() == agent) {
					getAreaNode().getSpace().warning(Messages.WarningMessage.RESTRICTED_AREAS_ARE_USED_WITH_GROUPS.getMessage());
				}
			}
		} else if (getPeds().contains(agent) && !getReadyToEnter().contains(agent)) {
			getAreaNode().notifyReadyToExit(agent);
		}
	}

	private boolean isPathThrough(Agent agent) {
		// A null target returns false. Otherwise it returns true when the target is a portal
		// segment whose constraint lists this node, or when the straight line from the agent to
		// the target's center crosses the area geometry.
		final PedAreaPlacement targetPlacement = PedExtension.findExtension(agent).getNavigationTarget();
		if (targetPlacement == null) {
			return false;
		}

		if (targetPlacement.getArea() instanceof PortalSegment) {
			PortalSegment segment = (PortalSegment) targetPlacement.getArea();
			INavMeshPortal portal = segment.getPortal();
			if (portal != null) {
				// check if this portal connects the area
				Constraint constraint = portal.getConstraint();
				if (constraint != null && constraint.getUserObjects().contains(getAreaNode())) {
					return true;
				}
			}
		}

		if (targetPlacement != null) {
			// check if the area is on the way to the target
			Point targetPoint = targetPlacement.getCenter();
			LineString line = JTSUtils.createLineString(agent.getXYZ(), targetPoint);
			if (getRestrictedAreaData().getGeometry().intersects(line)) {
				return true;
			}
		}

		return false;
	}

}
