/*
 * Keeps each line-guided transporter's route and its progress, and indexes the unpassed path
 * movements of all routes by path so conflicts on a path can be found. assignRoute replaces any
 * earlier route, registers every movement from the current index on, and raises restricted-area
 * counts. Crossings in the current route raise enter counts; crossings in the following route
 * raise ready counts. advanceAgent unregisters the movements passed, and removeAgent unregisters
 * the rest and reverses the counts. The collision controller reads the agentRoutes and pathInfos
 * maps through getAgentRoute and getPathInfo.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class LineGuidedTrafficRouteController implements Serializable {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient LineGuidedTrafficManager context;

	@MireMexCustomSerialization
	private final transient Map<Agent, AgentRoute> agentRoutes = new HashMap<>();
	@MireMexCustomSerialization
	private final transient Map<Path, PathInfo> pathInfos = new HashMap<>();

	LineGuidedTrafficRouteController(LineGuidedTrafficManager context) {
		this.context = context;
	}

	AgentRoute getAgentRoute(Agent agent) {
		return agentRoutes.get(agent);
	}

	PathInfo getPathInfo(Path path) {
		return pathInfos.get(path);
	}

	void assignRoute(Agent agent, RouteData routeData, RouteData nextRouteData, int currentIndex) {
		// Clearing the old route first undoes its path entries and area counts, so assigning twice
		// does not count an agent twice.
		removeAgent(agent);
		AgentRoute agentRoute = new AgentRoute(agent, routeData, currentIndex, nextRouteData);
		agentRoutes.put(agent, agentRoute);
		// Movements before currentIndex are treated as passed and are never registered.
		registerMovements(agentRoute, routeData, currentIndex, routeData.size());
		// The following route's areas receive ready counts, and the current route's areas receive
		// enter counts.
		enterEntryAreas(agentRoute);
		enterFreeAreas(agentRoute);
	}

	void removeAgent(Agent agent) {
		AgentRoute agentRoute = agentRoutes.remove(agent);
		if (agentRoute == null) {
			return;
		}
		// At this point only movements from the current index on are registered, so only those are
		// unregistered; advanceAgent already removed the passed ones.
		unregisterMovements(agentRoute, agentRoute.routeData, agentRoute.getCurrentIndex(), agentRoute.routeData.size());
		releaseAreaTracker(agentRoute);
		exitEntryAreas(agentRoute);
	}

	void advanceAgent(Agent agent, int nextIndex) {
		AgentRoute agentRoute = agentRoutes.get(agent);
		// Expects a route for the agent. Unregisters movements in [current, nextIndex). Example:
		// current 2 and next 4 removes movements 2 and 3 along with their enter counts, then the
		// route moves to 4.
		unregisterMovements(agentRoute, agentRoute.routeData, agentRoute.getCurrentIndex(), nextIndex);
		agentRoute.setCurrentIndex(nextIndex);
	}

	private Map<IMovement, List<MovementEvent>> computeAreaIntersections(Agent agent, RouteData route) {
		// Keyed by movement object, in route order. Every movement maps to a list, which may be
		// empty.
		Map<IMovement, List<MovementEvent>> result = new LinkedHashMap<>();
		for (IMovement movement : route) {
			result.put(movement, computeMovementIntersections(agent, movement));
		}
		return result;
	}

	private List<MovementEvent> computeMovementIntersections(Agent agent, IMovement movement) {
		List<RestrictedAreaMovementIntersection> movementIntersections = context.getSettings().getMovementIntersections(movement);
		List<MovementEvent> movements = new ArrayList<>();
		for (RestrictedAreaMovementIntersection intersection : movementIntersections) {
			// Intersections with areas that do not accept this agent are dropped, so they add no
			// counts.
			if (!MarkupUtils.acceptsAgent(intersection.getRestrictedAreaData().getAreaNode(), agent)) {
				continue;
			}
			movements.add(new AreaIntersectionEvent(movement, intersection));
		}
		return movements;
	}

	private void registerMovements(AgentRoute route, RouteData routeData, int from, int to) {
		for (int i = from; i < to; i++) {
			registerMovement(route, routeData.getMovement(i));
		}
	}

	private void registerMovement(AgentRoute route, IMovement movement) {
		if (isPathMovement(movement)) {
			PathMovement pathMovement = (PathMovement) movement;
			// A PathInfo is created on first use and kept. Unregistering removes entries but never
			// removes the PathInfo itself.
			pathInfos.computeIfAbsent((Path) pathMovement.getPath(), p -> new PathInfo(p))
				.addEntry(route, pathMovement);
		}
		enterAreas(route, movement);
	}

	private void enterAreas(AgentRoute route, IMovement movement) {
		// Uses the events computed at construction, looked up by the same movement object taken
		// from routeData.
		Collection<MovementEvent> intersections = route.areaIntersections.get(movement);
		applyAreaEvents(route.agent, intersections, false);
	}

	private void enterEntryAreas(AgentRoute route) {
		RouteData nextRouteData = route.nextRouteData;
		if (nextRouteData == null) {
			return;
		}
		nextRouteData.forEach(m -> enterNextRouteAreas(route, m));
	}

	private void enterNextRouteAreas(AgentRoute route, IMovement movement) {
		Collection<MovementEvent> intersections = route.nextAreaIntersections.get(movement);
		applyAreaEvents(route.agent, intersections, true);
	}

	/**
	 * Only ENTER-type events change counters. isReady selects the ready counter for the following
	 * route and the enter counter for the current one. A null list is ignored.
	 */
	private void applyAreaEvents(Agent agent, Collection<MovementEvent> intersections, boolean isReady) {
		if (intersections == null) {
			return;
		}
		for (MovementEvent movementEvent : intersections) {
			if (movementEvent instanceof AreaIntersectionEvent) {
				AreaIntersectionEvent areaIntersection = (AreaIntersectionEvent) movementEvent;
				if (areaIntersection.getIntersectionType() == RestrictedAreaIntersectionType.ENTER) {
					RestrictedAreaSource restrictedArea = context.getSettings().getRestrictedAreaSource(areaIntersection.getRestrictedAreaData().getAreaNode());
					if (isReady) {
						restrictedArea.incrementReady(agent);
					} else {
						restrictedArea.incrementEnter(agent);
					}
				}
			}
		}
	}

	private void enterFreeAreas(AgentRoute route) {
		// Areas at the agent's current position that it does not already occupy are told it is
		// ready to enter.
		Collection<AreaNode<Agent>> occupiedAreas = AgentRouteRegistry.get(route.agent).getOccupiedAreas();
		var iterator = context.getSettings().getLevelSystem(route.agent.getLevel()).getLevelGrid().restrictedAreasAt(route.agent.getPosition(), route.agent);
		while (iterator.hasNext()) {
			RestrictedAreaData restrictedArea = (RestrictedAreaData) iterator.next();
			AreaNode node = restrictedArea.getAreaNode();
			if (occupiedAreas.contains(node)) {
				continue;
			}
			node.notifyReadyToEnter(route.agent);
		}
	}

	private void releaseAreaTracker(AgentRoute route) {
		AgentRouteRegistry.get(route.agent).cancelPendingEntries();
	}

	private void unregisterMovements(AgentRoute route, RouteData routeData, int from, int to) {
		for (int i = from; i < to; i++) {
			unregisterMovement(route, routeData.getMovement(i));
		}
	}

	private void unregisterMovement(AgentRoute route, IMovement movement) {
		if (isPathMovement(movement)) {
			PathMovement pathMovement = (PathMovement) movement;
			PathInfo pathInfo = pathInfos.get(pathMovement.getPath());
			if (pathInfo != null) {
				pathInfo.removeEntry(route, pathMovement);
			}
		}
		exitAreas(route, movement);
	}

	private void exitAreas(AgentRoute route, IMovement movement) {
		Collection<MovementEvent> intersections = route.areaIntersections.get(movement);
		revertAreaEvents(route.agent, intersections, false);
	}

	private void exitEntryAreas(AgentRoute route) {
		RouteData nextRouteData = route.nextRouteData;
		if (nextRouteData == null) {
			return;
		}
		nextRouteData.forEach(m -> exitNextRouteAreas(route, m));
	}

	private void exitNextRouteAreas(AgentRoute route, IMovement movement) {
		Collection<MovementEvent> intersections = route.nextAreaIntersections.get(movement);
		revertAreaEvents(route.agent, intersections, true);
	}

	/**
	 * Mirrors applyAreaEvents: the same ENTER events decrement the same counters. Apply and revert
	 * must therefore be given matching movement lists and the same isReady value.
	 */
	private void revertAreaEvents(Agent agent, Collection<MovementEvent> intersections, boolean isReady) {
		if (intersections == null) {
			return;
		}
		for (MovementEvent movementEvent : intersections) {
			if (movementEvent instanceof AreaIntersectionEvent) {
				AreaIntersectionEvent areaIntersection = (AreaIntersectionEvent) movementEvent;
				if (areaIntersection.getIntersectionType() == RestrictedAreaIntersectionType.ENTER) {
					RestrictedAreaSource restrictedArea = context.getSettings().getRestrictedAreaSource(areaIntersection.getRestrictedAreaData().getAreaNode());
					if (isReady) {
						restrictedArea.decrementReady(agent);
					} else {
						restrictedArea.decrementEnter(agent);
					}
				}
			}
		}
	}

	/**
	 * A movement counts as a path movement only when it runs along a Path whose network element is
	 * that path itself. Only such movements go into PathInfo or are found as next paths.
	 */
	boolean isPathMovement(IMovement movement) {
		return (movement instanceof PathMovement)
				&& (((PathMovement) movement).getPath() instanceof Path)
				&& (((PathMovement) movement).getPath() == ((PathMovement) movement).getNetworkElement());
	}

	/**
	 * Holds an agent's route, the following route, the area events precomputed for both, and the
	 * progress index. nextPathIndex always matches currentIndex because setCurrentIndex sets both
	 * together.
	 */
	class AgentRoute implements Serializable {
		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		private final transient Agent agent;
		@MireMexCustomSerialization
		private final transient RouteData routeData;
		@MireMexCustomSerialization
		private final transient Map<IMovement, List<MovementEvent>> areaIntersections;
		@MireMexCustomSerialization
		private final transient RouteData nextRouteData;
		@MireMexCustomSerialization
		private final transient Map<IMovement, List<MovementEvent>> nextAreaIntersections;
		private int currentIndex;
		private int nextPathIndex;

		AgentRoute(Agent agent, RouteData route, int currentIndex, RouteData nextRouteData) {
			this.agent = agent;
			this.routeData = route;
			this.areaIntersections = computeAreaIntersections(agent, route);
			this.nextRouteData = nextRouteData;
			this.nextAreaIntersections = nextRouteData == null ? null : computeAreaIntersections(agent, nextRouteData);
			setCurrentIndex(currentIndex);
		}

		Agent getAgent() {
			return agent;
		}

		RouteData getRouteData() {
			return routeData;
		}

		int getNextPathIndex() {
			return nextPathIndex;
		}

		/**
		 * The cast holds because nextPathIndex only ever points at a movement accepted by
		 * isPathMovement.
		 */
		PathMovement getNextPathMovement() {
			if (hasNextPath()) {
				return (PathMovement) routeData.getMovement(nextPathIndex);
			} else {
				return null;
			}
		}

		boolean hasNextPath() {
			return nextPathIndex != -1;
		}

		IMovement getCurrentMovement() {
			// Returns null once currentIndex reaches the route size, meaning the route is
			// finished.
			if (currentIndex < routeData.size()) {
				return routeData.getMovement(currentIndex);
			} else {
				return null;
			}
		}

		int getCurrentIndex() {
			return currentIndex;
		}

		IMovement getNextMovement() {
			// Returns null on the last movement. Example: with size 3 and currentIndex 2, the test
			// 2 < 2 is false.
			if (currentIndex < routeData.size() - 1) {
				return routeData.getMovement(currentIndex + 1);
			} else {
				return null;
			}
		}

		private void setCurrentIndex(int currentIndex) {
			this.currentIndex = currentIndex;
			this.nextPathIndex = findNextPathIndex();
		}

		/**
		 * Scans strictly after currentIndex. Example: for route [node, path, node], currentIndex 0
		 * gives 1 and currentIndex 1 gives -1.
		 */
		private int findNextPathIndex() {
			for (int i = currentIndex + 1; i < routeData.size(); i++) {
				IMovement movement = routeData.getMovement(i);
				if (isPathMovement(movement)) {
					return i;
				}
			}
			return -1;
		}

		List<MovementEvent> getUpcomingAreaEvents() {
			IMovement currentMovement = getCurrentMovement();
			// Returns an empty list when the route is finished, when no events were computed, or
			// when the movement has none.
			var events = currentMovement != null && areaIntersections != null
					? areaIntersections.get(currentMovement) : null;
			return events == null ? Collections.emptyList() : events;
		}

		List<MovementEvent> getAreaEvents(IMovement movement) {
			var events = areaIntersections.get(movement);
			return events == null ? Collections.emptyList() : events;
		}
	}

	class PathInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private Path path;
		/**
		 * Entries of all routes still to travel this path, one per registered movement, in
		 * registration order.
		 */
		private final List<PathMovementEntry> entries;

		PathInfo(Path path) {
			this.path = path;
			this.entries = new LinkedList<>();
		}

		Path getPath() {
			return path;
		}

		List<PathMovementEntry> getEntries() {
			return entries;
		}

		private void addEntry(AgentRoute route, PathMovement movement) {
			entries.add(new PathMovementEntry(route, movement));
		}

		private void removeEntry(AgentRoute route, PathMovement movement) {
			// Matches both route and movement by identity, so only that registration is removed.
			entries.removeIf(entry -> entry.route == route && entry.movement == movement);
		}
	}

	class PathMovementEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		private final transient AgentRoute route;

		@MireMexCustomSerialization
		private final transient PathMovement movement;

		PathMovementEntry(AgentRoute route, PathMovement movement) {
			this.route = route;
			this.movement = movement;
		}

		AgentRoute getRoute() {
			return route;
		}

		PathMovement getMovement() {
			return movement;
		}
	}

	interface MovementEvent {
		double getDistance(LengthUnits units);
	}

	class AreaIntersectionEvent implements MovementEvent, Serializable {
		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		private final transient IMovement movement;
		@MireMexCustomSerialization
		private final transient RestrictedAreaMovementIntersection intersection;

		AreaIntersectionEvent(IMovement movement, RestrictedAreaMovementIntersection intersection) {
			this.movement = movement;
			this.intersection = intersection;
		}

		/**
		 * Distance from the movement's start to the intersection in the direction of travel.
		 * Forward: a source offset of 2 and an intersection at 5 give 3. Backward: a source offset
		 * of 5 and an intersection at 2 give 3. Plain movements use the intersection offset
		 * directly, and other movement types throw.
		 */
		@Override
		public double getDistance(LengthUnits units) {
			double distance;
			if (movement instanceof PathMovement) {
				PathMovement pathMovement = (PathMovement) movement;
				if (pathMovement.getDirection() == PathMovementDirection.BACKWARD) {
					distance = pathMovement.getSourceOffset(units) - intersection.getOffset(units);
				} else {
					distance = intersection.getOffset(units) - pathMovement.getSourceOffset(units);
				}
			} else if (movement instanceof PlainMovement) {
				distance = intersection.getOffset(units);
			} else {
				throw new TransporterFleet.FleetException("Unsupported movement type of the mevement %s", movement);
			}
			return distance;
		}

		public RestrictedAreaData getRestrictedAreaData() {
			return intersection.getRestrictedAreaData();
		}

		/**
		 * Backward path travel passes reversed as true so that the intersection type follows the
		 * direction of travel. Plain movements use the unreversed type, and other movement types
		 * throw.
		 */
		public RestrictedAreaIntersectionType getIntersectionType() {
			RestrictedAreaIntersectionType type;
			if (movement instanceof PathMovement) {
				PathMovement pathMovement = (PathMovement) movement;
				boolean reversed = (pathMovement.getDirection() == PathMovementDirection.BACKWARD);
				type = intersection.getType(reversed);
			} else if (movement instanceof PlainMovement) {
				type = intersection.getType();
			} else {
				throw new TransporterFleet.FleetException("Unsupported movement type of the mevement %s", movement);
			}
			return type;
		}
	}
}
