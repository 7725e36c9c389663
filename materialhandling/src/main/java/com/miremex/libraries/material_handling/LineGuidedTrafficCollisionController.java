/*
 * Decides whether line-guided transporters may move onto their next node or path, and keeps for
 * each agent a collision state and the routes blocking it. canProceed sends the decision to a node
 * check or a path check. The node check runs through evaluateNodeState and computeAgentState.
 * Those take conflicting routes from the route controller's per-path entries, classify each pair
 * with getConflictState and isCrossing, and look for cycles with hasBlockingChain and
 * detectDeadlock. Each agent's AgentState stores the results, which getState, getBlockingAgents
 * and isWaitingOn read back.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.libraries.material_handling.LineGuidedTrafficRouteController.AgentRoute;
import com.miremex.libraries.material_handling.LineGuidedTrafficRouteController.PathInfo;
import com.miremex.libraries.material_handling.LineGuidedTrafficRouteController.PathMovementEntry;
import com.miremex.libraries.material_handling.LineGuidedVisionProcessor.AgentVisibility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class LineGuidedTrafficCollisionController implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LineGuidedTrafficManager context;

	/**
	 * Per-agent results, kept in insertion order. An agent missing from this map is reported FREE
	 * and is skipped by every evaluation.
	 */
	private final Map<Agent, AgentState> agentStates = new LinkedHashMap<>();

	LineGuidedTrafficCollisionController(LineGuidedTrafficManager context) {
		this.context = context;
	}

	void addAgent(Agent agent) {
		// Removing first means that re-adding an agent discards its old state and its old blocking
		// routes.
		removeAgent(agent);
		agentStates.put(agent, new AgentState());
	}

	void removeAgent(Agent agent) {
		agentStates.remove(agent);
	}

	void resetAgent(Agent agent) {
		// The agent must have been added first; for an unknown agent get returns null and reset
		// cannot be called.
		agentStates.get(agent).reset();
	}

	CollisionState getState(Agent agent) {
		AgentState agentState = agentStates.get(agent);
		if (agentState == null) {
			return CollisionState.FREE;
		}
		return agentState.state;
	}

	List<Agent> getBlockingAgents(Agent agent) {
		AgentState agentState = agentStates.get(agent);
		if (agentState == null || agentState.blockingRoutes.isEmpty()) {
			return Collections.emptyList();
		}
		// Turns the routes recorded by the last computeAgentState into their agents, in the order
		// the conflicts were met.
		return agentState.blockingRoutes.stream()
				.map(r -> r.getAgent())
				.collect(Collectors.toList());
	}

	boolean isWaitingOn(Agent agent, Agent otherAgent) {
		AgentState agentState = agentStates.get(agent);
		// A FREE agent is never waiting, even while routes still conflict. Otherwise the answer is
		// recomputed from the current routes rather than read from blockingRoutes, so colliding
		// routes count as well as blocking ones.
		if (agentState == null || agentState.state == CollisionState.FREE) {
			return false;
		}
		AgentRoute route = getRouteOf(agent);
		if (route == null) {
			return false;
		}
		AgentRoute otherRoute = getRouteOf(otherAgent);
		return getConflictingRoutes(getRouteOf(agent)).contains(otherRoute);
	}

	boolean canProceed(Agent agent) {
		// Expects the agent to have a route assigned. With no next movement the agent is on its
		// last movement and may always go on.
		var nextMovement = getRouteOf(agent).getNextMovement();
		if (nextMovement == null) {
			return true;
		}
		var nextElement = nextMovement.getNetworkElement();
		IRouteLocation routeLocation = RouteLocationDelegate.getExtension(agent).getRouteLocation();
		// Checks run only when the next element differs from the one the agent already occupies;
		// other element types pass.
		if (nextElement instanceof Node) {
			if (routeLocation.getNetworkElement() != nextElement) {
				return checkNodeEntry(agent, (Node) nextElement);
			}
		} else if (nextElement instanceof Path) {
			if (routeLocation.getNetworkElement() != nextElement) {
				return checkPathEntry(agent, (Path) nextElement);
			}
		}
		return true;
	}

	private boolean checkNodeEntry(Agent agent, Node node) {
		// With global line-guided traffic control off, nodes are entered freely. Paths differ:
		// their capacity is checked before this setting.
		if (!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
			return true;
		}
		var transporterControl = context.getSettings().getTransporterControl();
		if (transporterControl.isCollisionAvoidanceDisabled((INode) node)) {
			return true;
		}
		// Under manual navigation the transporter control's canEnterNode decides. Under automatic
		// navigation, entry passes without evaluation when collision avoidance is off or when the
		// agent ignores collisions.
		if (!transporterControl.automaticNavigation) {
			return transporterControl.canEnterNode(agent, TransporterExtension.ext(agent).getServicedEntity(), node);
		} else if (!transporterControl.avoidCollisions) {
			return true;
		} else if (TransporterExtension.ext(agent).isCollisionsIgnored()) {
			return true;
		}
		CollisionState state = evaluateNodeState(agent, node);
		// Only BLOCKED refuses entry; a COLLISION is decided by handleCollision.
		switch (state) {
		case BLOCKED:
			return false;
		case COLLISION:
			return handleCollision(agent);
		// by default deadlock and blocked_by_capacity are unhandled
		default:
			break;
		}
		return true;
	}

	private boolean checkPathEntry(Agent agent, Path path) {
		AgentState agentState = agentStates.get(agent);
		if (agentState != null) {
			// The state is reset on every path check, so a verdict from an earlier node check does
			// not carry over to a path request.
			agentState.state = CollisionState.FREE;
		}
		// Capacity applies even when traffic control is off. Example: with a maximum of 2 and 2
		// transporters already on the path, 2 >= 2 holds, so entry is refused and the state
		// becomes BLOCKED_BY_CAPACITY.
		if (path.isLimitNumberOfTransporters() && (path.getTransporters().size() >= path.getMaxNumberOfTransporters())) {
			if (agentState != null) {
				agentState.state = CollisionState.BLOCKED_BY_CAPACITY;
			}
			return false;
		}
		if (!MHLSettings.LINE_GUIDED_TRAFFIC_CONTROL) {
			return true;
		}
		var transporterControl = context.getSettings().getTransporterControl();
		if (!transporterControl.automaticNavigation) {
			return transporterControl.canEnterPath(agent, TransporterExtension.ext(agent).getServicedEntity(), path);
		}
		return true;
	}

	/**
	 * Always returns true, so a COLLISION never stops node entry.
	 */
	private boolean handleCollision(Agent agent) {
		return true;
	}

	private CollisionState evaluateNodeState(Agent agent, Node node) {
		AgentState agentState = agentStates.get(agent);
		if (agentState == null) {
			return CollisionState.FREE;
		}
		AgentRoute agentRoute = getRouteOf(agent);
		IMovement currentMovement = agentRoute.getCurrentMovement();
		// Entering the node the agent is already moving on is never a conflict.
		if (currentMovement != null && currentMovement.getNetworkElement() == node) {
			return CollisionState.FREE;
		}
		IMovement nextMovement = agentRoute.getNextMovement();
		// Covers an agent on a path whose next movement is this node and whose next path is the
		// same path as its current one. It is continuing along that path, so it is FREE without a
		// recomputation.
		if ((currentMovement instanceof PathMovement)
				&& nextMovement != null && nextMovement.getNetworkElement() == node) {
			PathMovement nextPathMovement = agentRoute.getNextPathMovement();
			if (nextPathMovement != null && ((PathMovement) currentMovement).getPath() == nextPathMovement.getPath()) {
				return CollisionState.FREE;
			}
		}
		// The stored state is updated only here. The early FREE returns above leave the previously
		// stored state in place.
		agentState.state = computeAgentState(agent);
		return agentState.state;
	}

	/**
	 * A COLLISION is kept only while no conflict is blocked; a BLOCKED conflict overwrites any
	 * earlier state and may be raised to DEADLOCK. Bypassed agents are skipped.
	 */
	private CollisionState computeAgentState(Agent agent) {
		AgentState agentState = agentStates.get(agent);
		if (agentState == null) {
			return CollisionState.FREE;
		}
		AgentRoute agentRoute = getRouteOf(agent);
		List<AgentRoute> conflictingRoutes = getConflictingRoutes(agentRoute);
		CollisionState minimumState = CollisionState.FREE;
		// blockingRoutes is rebuilt from scratch on each evaluation.
		agentState.blockingRoutes.clear();
		for (AgentRoute conflictingRoute : conflictingRoutes) {
			// Agents that ignore collisions never block or collide with this one.
			if (TransporterExtension.ext(conflictingRoute.getAgent()).isCollisionsIgnored()) {
				continue;
			}
			CollisionState state = getConflictState(agentRoute, conflictingRoute);
			switch (state) {
			case BLOCKED:
				agentState.blockingRoutes.add(conflictingRoute);
				minimumState = state;
				if (detectDeadlock(agentRoute, conflictingRoutes)) {
					minimumState = CollisionState.DEADLOCK;
				}
				break;
			case COLLISION:
				if (minimumState == CollisionState.FREE) minimumState = CollisionState.COLLISION;
				break;
			default:
				break;
			}
		}
		// visitedAgents is shared by all conflicts of one evaluation and emptied here, so the
		// next evaluation searches from scratch.
		agentState.visitedAgents.clear();
		return minimumState;
	}

	private List<AgentRoute> getConflictingRoutes(AgentRoute route) {
		// Conflicts are looked for only on the agent's next path; a route with no path left has
		// none.
		PathMovement nextPathMovement = route.getNextPathMovement();
		if (nextPathMovement == null) {
			return Collections.<AgentRoute>emptyList();
		}
		PathInfo pathInfo = getPathInfo((Path) nextPathMovement.getPath());
		return collectConflicts(pathInfo, route, nextPathMovement);
	}

	private CollisionState getConflictState(AgentRoute route, AgentRoute conflictingRoute) {
		// The routes conflict: consider their crossing state and live positions
		AgentRouteRegistry agentRouteManager = AgentRouteRegistry.find(route.getAgent());
		// When the agent holds restricted areas, a conflicting agent outside all of them is no
		// conflict. With no occupied areas this check is skipped and the crossing test decides.
		if (agentRouteManager != null && !agentRouteManager.getOccupiedAreas().isEmpty()) {
			boolean noAreaConflict = true;
			Collection<? extends AreaNode> areas = agentRouteManager.getOccupiedAreas();
			for (AreaNode restrictedArea : areas) {
				if (restrictedArea.contains(conflictingRoute.getAgent())) {
					noAreaConflict = false;
					break;
				}
			}
			if (noAreaConflict) {
				return CollisionState.FREE;
			}
		}
		// Mutual crossing, where each route reaches the other's current element, is a COLLISION.
		// One-way crossing means this agent is blocked. The exception is when the vision search
		// finds an agent already blocked by this one; then this agent is let through as FREE.
		if (isCrossing(route, conflictingRoute)) {
			if (isCrossing(conflictingRoute, route)) {
				// collision
				return CollisionState.COLLISION;
			} else {
				// blocked
				if (hasBlockingChain(route, conflictingRoute)) {
					return CollisionState.FREE;
				} else {
					return CollisionState.BLOCKED;
				}
			}
		}
		return CollisionState.FREE;
	}

	/**
	 * Searches agents visible from the conflicting agent, and recursively from those, for one
	 * already blocked by this agent. If one is found, this agent is not treated as BLOCKED.
	 * Visited agents go into the agent's visitedAgents. Without agent state there is no set, so
	 * agents can be revisited.
	 */
	private boolean hasBlockingChain(AgentRoute agentRoute, AgentRoute conflictingRoute) {
		Iterator<AgentVisibility> conflictingVision = getVisionIterator(conflictingRoute.getAgent());
		AgentState agentState = agentStates.get(agentRoute.getAgent());
		return searchDeadlock(agentRoute, conflictingVision, agentState == null ? null : agentState.visitedAgents, 0);
	}

	/**
	 * Depth is capped by the deadlock check depth setting, so a depth of 0 returns false at once.
	 * Only visibilities on the cached side are followed. An agent already in visitedAgents skips
	 * the blocking test, but its own vision is still searched.
	 */
	private boolean searchDeadlock(AgentRoute route,
			Iterator<AgentVisibility> conflictingVision, Collection<Agent> visitedAgents, int deepness) {
		// deepness counts recursion levels, not agents, and each level loops over all active
		// visibilities of one agent. Example with a depth setting of 2: the conflicting agent's
		// visibilities are searched at level 0 and each visible agent's at level 1, but calls at
		// level 2 return false at once.
		while (conflictingVision.hasNext() && (deepness < getDeadlockDepth())) {
			AgentVisibility conflictingVisibility = conflictingVision.next();
			if (!conflictingVisibility.isTracked()) {
				continue;
			}
			Agent visibleAgent = conflictingVisibility.getAgent();
			if (!containsAgent(visibleAgent, visitedAgents)) {
				AgentState visibleState = agentStates.get(visibleAgent);
				// Agents without collision state cannot be blocking, and the search does not go
				// past them.
				if (visibleState == null) {
					continue;
				}
				// Compares agents by identity. A hit means the visible agent lists this agent's
				// route among its blockers.
				if (visibleState.blockingRoutes.stream().anyMatch(r -> r.getAgent() == route.getAgent())) {
					return true;
				}
				addToCollection(visibleAgent, visitedAgents);
			}
			if (searchDeadlock(route, getVisionIterator(visibleAgent), visitedAgents, deepness + 1)) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsAgent(Agent visibleAgent, Collection<Agent> visitedAgents) {
		if (visitedAgents != null && visitedAgents.contains(visibleAgent)) {
			return true;
		}
		return false;
	}

	private static void addToCollection(Agent agent, Collection<Agent> visitedAgents) {
		if (visitedAgents == null) {
			return;
		}
		visitedAgents.add(agent);
	}

	private int getDeadlockDepth() {
		return MHLSettings.LINE_GUIDED_DEADLOCK_CHECK_DEPTH;
	}

	/**
	 * Agents whose motion is not line-guided have no vision data; their empty iterator ends that
	 * branch.
	 */
	private Iterator<AgentVisibility> getVisionIterator(Agent agent) {
		TransporterMovementController controller = MovingEntityDelegate.getDelegate(agent).getMotion();
		if (controller instanceof LineGuidedTransporterData) {
			return ((LineGuidedTransporterData) controller).getVisionInfo().activeVisibilities();
		}
		return Collections.<AgentVisibility>emptyListIterator();
	}

	/**
	 * Walks agentRoute from its next path to the end. Every path movement on the way needs an
	 * entry of conflictingRoute on the same path moving the other way, or the walk returns false.
	 * Reaching the element conflictingRoute currently occupies returns true. Example: for route
	 * [A, P1, B] with the other agent on B and opposite on P1, P1 passes and B matches; same
	 * direction on P1 stops at P1.
	 */
	private boolean isCrossing(AgentRoute agentRoute, AgentRoute conflictingRoute) {
		IMovement conflictingMovement = conflictingRoute.getCurrentMovement();
		if (!agentRoute.hasNextPath()) {
			return false;
		}
		for (int i = agentRoute.getNextPathIndex(); i < agentRoute.getRouteData().size(); i++) {
			IMovement movement = agentRoute.getRouteData().getMovement(i);
			if (getRouteController().isPathMovement(movement)) {
				PathMovement pathMovement = (PathMovement) movement;
				PathInfo pathInfo = getPathInfo((Path) pathMovement.getPath());
				boolean hasOpposingMovement = hasOpposingMovement(pathInfo, pathMovement, conflictingRoute);
				if (!hasOpposingMovement) {
					return false;
				}
			}
			if (movement.getNetworkElement() == conflictingMovement.getNetworkElement()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Breadth-first walk: poll takes from the head and add appends to the tail. Each dequeued
	 * route's own conflicts are queued. A BLOCKED pair whose blocking side is the initial route
	 * closes a cycle and returns true. The visited set stops repeats, so the loop ends once every
	 * reachable route has been dequeued.
	 */
	private boolean detectDeadlock(AgentRoute initialRoute, List<AgentRoute> conflicts) {
		Set<AgentRoute> visited = new HashSet<>();
		LinkedList<AgentRoute> stack = new LinkedList<>(conflicts);
		while (!stack.isEmpty()) {
			AgentRoute route = stack.poll();
			if (visited.contains(route)) {
				continue;
			}
			visited.add(route);
			List<AgentRoute> nextConflicts = getConflictingRoutes(route);
			stack.addAll(nextConflicts);
			for (AgentRoute nextConflict : nextConflicts) {
				CollisionState conflictState = getConflictState(route, nextConflict);
				if (conflictState == CollisionState.BLOCKED) {
					if (nextConflict == initialRoute) {
						return true;
					}
					stack.add(nextConflict);
				}
			}
		}
		return false;
	}

	/**
	 * True when conflictingRoute has any registered entry on this path moving in a different
	 * direction from pathMovement; a route with no entry on the path gives false.
	 */
	boolean hasOpposingMovement(PathInfo pathInfo, PathMovement pathMovement,
			AgentRoute conflictingRoute) {
		for (PathMovementEntry entry : pathInfo.getEntries()) {
			// find if it has opposing movement
			if (entry.getRoute() != conflictingRoute) {
				continue;
			}
			PathMovement conflictingMovement = entry.getMovement();
			boolean opposingDirections = (conflictingMovement.getDirection() != pathMovement.getDirection());
			if (opposingDirections) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A route counts as a conflict when it has an entry on the path, moves in the other direction
	 * and is crossed by route according to isCrossing. A route is added once for each matching
	 * entry, so one using the path twice can appear twice.
	 */
	List<AgentRoute> collectConflicts(PathInfo pathInfo, AgentRoute route, PathMovement pathMovement) {
		List<AgentRoute> conflicts = new ArrayList<>();
		for (PathMovementEntry entry : pathInfo.getEntries()) {
			// find conflicting movements
			if (entry.getRoute() == route) {
				continue;
			}
			PathMovement conflictingMovement = entry.getMovement();
			boolean sameDirection = (conflictingMovement.getDirection() == pathMovement.getDirection());
			if (sameDirection) {
				continue;
			}
			boolean isCrossing = isCrossing(route, entry.getRoute());
			if (!isCrossing) {
				continue;
			}
			conflicts.add(entry.getRoute());
		}
		return conflicts;
	}

	AgentRoute getRouteOf(Agent agent) {
		return getRouteController().getAgentRoute(agent);
	}

	LineGuidedTrafficRouteController getRouteController() {
		return context.getRouteController();
	}

	PathInfo getPathInfo(Path path) {
		return getRouteController().getPathInfo(path);
	}

	/**
	 * FREE is also the answer for agents without state. BLOCKED_BY_CAPACITY is set only by path
	 * checks, and DEADLOCK only by computeAgentState.
	 */
	enum CollisionState {
		FREE,
		BLOCKED,
		BLOCKED_BY_CAPACITY,
		COLLISION,
		DEADLOCK
	}

	/**
	 * blockingRoutes is serialized; visitedAgents is transient scratch space.
	 */
	private class AgentState implements Serializable {
		private static final long serialVersionUID = 1L;
		private CollisionState state;
		private final List<AgentRoute> blockingRoutes;
		private transient Collection<Agent> visitedAgents;

		private AgentState() {
			state = CollisionState.FREE;
			blockingRoutes = new ArrayList<>();
			visitedAgents = new HashSet<>();
		}

		/**
		 * visitedAgents is left alone; it is cleared after each state computation.
		 */
		private void reset() {
			state = CollisionState.FREE;
			blockingRoutes.clear();
		}

		/**
		 * Default reading leaves the transient set null. Recreating it lets revisits be filtered
		 * again after loading.
		 */
		private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
			in.defaultReadObject();
			this.visitedAgents = new HashSet<>();
		}
	}
}
