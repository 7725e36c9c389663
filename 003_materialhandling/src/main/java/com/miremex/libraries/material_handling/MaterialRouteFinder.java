/*
 * Finds network routes between agent locations, which are either nodes (attractors included) or
 * offsets on a path, while steering around restricted areas the agent may not enter. buildRoute
 * picks one of four search variants from the two location types. Given a path owner, each variant
 * first runs a search whose A* provider and route scorer add a fixed penalty for every step into a
 * forbidden area. If that finds nothing, or there is no owner, the search is repeated with the
 * default network provider. Forbidden areas raise costs instead of excluding edges, so such routes
 * stay candidates, only costlier.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.IAStarProvider;
import com.miremex.engine.routing.finders.IPathFinderProviderFactory;
import com.miremex.engine.routing.finders.IRouteScoreProvider;
import com.miremex.engine.routing.finders.NetworkAStarProvider;
import com.miremex.engine.routing.finders.NetworkPathFinder;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A material handling module specific route finder with support of restricted areas
 */
class MaterialRouteFinder {

	/**
	 * In the route scorer this is added to the distance, so in meters a blocked entry weighs like
	 * 1000 m of extra travel; e.g. a 200 m route with two blocked movements scores 2200.
	 */
	static private final double BLOCKED_PENALTY = 1000;

	private final MHLSettings settings;
	private NetworkPathFinder pathFinder = new NetworkPathFinder();

	MaterialRouteFinder(MHLSettings settings) {
		this.settings = settings;
	}

	/**
	 * Checks the turn at a node from path in onto path out: the transfer is built as a movement,
	 * its restricted-area intersections come from settings, and the check uses that movement's own
	 * direction.
	 */
	private boolean isNodeTransferAllowed(Agent pathOwner, RestrictedAreaState fleetState, Node node, Path in, Path out, Map<AreaNode, Boolean> visitedAreas) {
		IMovement movement = RouteData.createNodeTransferMovement(node, in, out);
		boolean isForward = movement.isMovingForward();
		List<RestrictedAreaMovementIntersection> intersections = settings.getRestrictedAreaIntersections(movement);
		if(!isMovementAllowed(pathOwner, fleetState, intersections, isForward, visitedAreas)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false at the first intersection that enters an area which applies to the agent, is
	 * not among fleetState's areas, is restricted, and refuses the agent; every other intersection
	 * is passed over, so an empty list is allowed. isAllowedToEnter answers are cached per area in
	 * visitedAreas, so one search asks each area at most once.
	 */
	private boolean isMovementAllowed(Agent pathOwner, RestrictedAreaState fleetState, List<RestrictedAreaMovementIntersection> intersections, boolean isForward, Map<AreaNode, Boolean> visitedAreas) {
		for (RestrictedAreaMovementIntersection intersection : intersections) {
			// The type is looked up with the negated direction flag, and only an ENTER result can
			// block the movement.
			RestrictedAreaIntersectionType enterType = intersection.getType(!isForward);
			if(enterType == RestrictedAreaIntersectionType.ENTER) {
				AreaNode restrictedArea = intersection.getRestrictedAreaData().getAreaNode();
				if (restrictedArea.isApplied(pathOwner)) {
					// A null fleetState counts as holding no areas, so every applicable area is
					// checked.
					if (fleetState == null || !fleetState.getAreas().contains(restrictedArea)) {
						if (AreaNodeHelper.isRestricted(restrictedArea)) {
							Boolean isAllowed = visitedAreas.get(restrictedArea);
							// A missing entry means the area has not been asked in this search
							// yet; false is stored too, so refusals are cached as well.
							if (isAllowed == null) {
								isAllowed = restrictedArea.isAllowedToEnter(pathOwner);
								visitedAreas.put(restrictedArea, isAllowed);
							}
							if (!isAllowed) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Node and attractor types are treated alike and cast to LocationNode, path offsets to
	 * LocationPathOffset. Any other pair of types throws FleetException naming both locations.
	 */
	LocationRoute buildRoute(Agent pathOwner, ILocation source, ILocation target,
			 Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... ignoreRoadBlock) {
		LocationType sourceType = source.getType();
		LocationType targetType = target.getType();
		if ((sourceType == LocationType.LOCATION_NODE || sourceType == LocationType.LOCATION_ATTRACTOR)
				&& (targetType == LocationType.LOCATION_NODE || targetType == LocationType.LOCATION_ATTRACTOR)) {
			return buildRouteBetweenNodes(pathOwner, (LocationNode) source, (LocationNode) target, nodeFilter, pathFilter, ignoreRoadBlock);
		} else if ((sourceType == LocationType.LOCATION_NODE || sourceType == LocationType.LOCATION_ATTRACTOR)
				&& targetType == LocationType.LOCATION_PATH_OFFSET) {
			return buildRouteFromNodeToOffset(pathOwner, (LocationNode) source, (LocationPathOffset) target, nodeFilter, pathFilter, ignoreRoadBlock);
		} else if (sourceType == LocationType.LOCATION_PATH_OFFSET && targetType == LocationType.LOCATION_PATH_OFFSET) {
			return buildRouteBetweenOffsets(pathOwner, (LocationPathOffset) source,
					(LocationPathOffset) target, nodeFilter, pathFilter, ignoreRoadBlock);
		} else if (sourceType == LocationType.LOCATION_PATH_OFFSET
				&& (targetType == LocationType.LOCATION_NODE || targetType == LocationType.LOCATION_ATTRACTOR)) {
			return buildRouteFromOffsetToNode(pathOwner, (LocationPathOffset) source, (LocationNode) target, nodeFilter, pathFilter, ignoreRoadBlock);
		}
		throw new TransporterFleet.FleetException(pathOwner, "Cannot build route: unsupported location's types. Source: %s; target: %s", source, target);
	}

	/**
	 * Builds route between network point (agent location) and static node (network element).
	 * Checks restricted areas if the path owner is given, falling back to the default search.
	 */
	LocationRoute buildRouteFromOffsetToNode(Agent pathOwner,
			LocationPathOffset source, LocationNode target,
			Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... ignoreRoadBlock) {
		// Without a path owner there is no agent to check areas for, so only the default search
		// runs.
		if(pathOwner != null) {
			// A new factory per call gives each search its own entry cache, so area answers are
			// never reused across searches.
			PathFinderFactory providerFactory = new PathFinderFactory(pathOwner, source, target);
			RouteData route = pathFinder.find(providerFactory, source.getPath(), source.getOffset(), source.getDirection(),
					target.getNode(), target.getPoint(), AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
			if(route != null) {
				return new LocationRoute(source, target, route);
			}
		}
		// Reached when there is no owner or the area-aware search found nothing; this search
		// applies no restricted-area penalties and yields null if it also fails.
		RouteData route = pathFinder.find(IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY,
				source.getPath(), source.getOffset(), source.getDirection(),
				target.getNode(), target.getPoint(), AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
		return route == null? null : route == null? null :
				new LocationRoute(source, target, route);
	}

	/**
	 * Builds route between network points (agent locations).
	 * Checks restricted areas if the path owner is given, falling back to the default search.
	 */
	LocationRoute buildRouteBetweenOffsets(Agent pathOwner,
			LocationPathOffset source, LocationPathOffset target,
			Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... ignoreRoadBlock) {
		// Same owner-first, default-fallback order as buildRouteFromOffsetToNode, here with a
		// path, offset and direction at both ends.
		if(pathOwner != null) {
			PathFinderFactory providerFactory = new PathFinderFactory(pathOwner, source, target);
			RouteData route = pathFinder.find(providerFactory, source.getPath(), source.getOffset(), source.getDirection(),
					target.getPath(), target.getOffset(), target.getDirection(),
					AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
			if (route != null) {
				return new LocationRoute(source, target, route);
			}
		}
		RouteData route = pathFinder.find(IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY,
				source.getPath(), source.getOffset(), source.getDirection(),
				target.getPath(), target.getOffset(), target.getDirection(),
				AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
		return route == null? null : new LocationRoute(source, target, route);
	}

	/**
	 * Builds route between network nodes (agent locations).
	 * Checks restricted areas if the path owner is given, falling back to the default search.
	 */
	LocationRoute buildRouteBetweenNodes(Agent pathOwner,
			LocationNode source, LocationNode target,
			Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... ignoreRoadBlock) {
		// Same two-stage search; both ends are nodes given with their points and no direction.
		if(pathOwner != null) {
			PathFinderFactory providerFactory = new PathFinderFactory(pathOwner, source, target);
			RouteData route = pathFinder.find(providerFactory, source.getNode(), source.getPoint(),
					target.getNode(), target.getPoint(), AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
			if (route != null) {
				return new LocationRoute(source, target, route);
			}
		}
		RouteData route = pathFinder.find(IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY, source.getNode(), source.getPoint(),
				target.getNode(), target.getPoint(), AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
		return route == null? null : new LocationRoute(source, target, route);
	}

	/**
	 * Builds route between network node (agent location) and network point (agent location).
	 * Checks restricted areas if the path owner is given, falling back to the default search.
	 */
	LocationRoute buildRouteFromNodeToOffset(Agent pathOwner,
			LocationNode source, LocationPathOffset target,
			Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Path... ignoreRoadBlock) {
		// Same two-stage search, from a node and point to a path offset with its direction.
		if(pathOwner != null) {
			PathFinderFactory providerFactory = new PathFinderFactory(pathOwner, source, target);
			RouteData route = pathFinder.find(providerFactory,
					source.getNode(), source.getPoint(), target.getPath(), target.getOffset(), target.getDirection(),
					AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
			if (route != null) {
				return new LocationRoute(source, target, route);
			}
		}
		RouteData route = pathFinder.find(IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY,
				source.getNode(), source.getPoint(), target.getPath(), target.getOffset(), target.getDirection(),
				AgentConstants.METER, nodeFilter, pathFilter, ignoreRoadBlock);
		return route == null? null : new LocationRoute(source, target, route);
	}

	/**
	 * A helper provider factory to create extended A* network search providers with restricted areas support.
	 */
	private class PathFinderFactory implements IPathFinderProviderFactory {

		private final Agent agent;
		private final ILocation source;
		private final ILocation target;
		/**
		 * Shared by the provider and scorer this factory creates, so an area's entry answer found
		 * while expanding the graph is reused when scoring whole routes.
		 */
		private final Map<AreaNode, Boolean> entryCache = new HashMap<>();

		PathFinderFactory(Agent agent, ILocation source, ILocation target) {
			this.agent = agent;
			this.source = source;
			this.target = target;
		}

		@Override
		public IAStarProvider create(Object srcVertex, Point srcPoint, Object targetVertex, Point targetPoint) {
			return new AreaAwareAStarProvider(agent, source, target, srcVertex, srcPoint, targetVertex, targetPoint, entryCache);
		}

		@Override
		public IRouteScoreProvider createRouteScoreProvider() {
			return new RouteScoreProvider(agent, entryCache);
		}
	}

	/**
	 * A* network search provider enhanced with restricted areas check.
	 */
	class AreaAwareAStarProvider extends NetworkAStarProvider {

		private final Agent agent;
		private final ILocation source;
		private final ILocation target;
		/**
		 * Looked up with findFor, so it may be null; isMovementAllowed then treats the agent as
		 * holding no areas.
		 */
		private final RestrictedAreaState agentState;
		private final Map<AreaNode, Boolean> entryCache;

		AreaAwareAStarProvider(Agent agent,
				ILocation source,
                ILocation target,
				Object srcVertex, Point srcPoint,
                Object targetVertex, Point targetPoint,
                Map<AreaNode, Boolean> entryCache) {
			super(srcVertex, srcPoint, targetVertex, targetPoint);
			this.source = source;
			this.target = target;
			this.agent = agent;
			this.agentState = RestrictedAreaState.findFor(agent);
			this.entryCache = entryCache;
		}

		/**
		 * Adds BLOCKED_PENALTY to the base edge score when travelling a path from the given node
		 * enters a forbidden area. The direction is forward when the search leaves from the path's
		 * source node, so walking a path from its target checks it backward. Intersections come
		 * from the path data stored in settings; non-path edges or non-node sources keep the base
		 * score.
		 */
		@Override
		public double getEdgeScore(Object edge, Object source, Object target) {
			double score = super.getEdgeScore(edge, source, target);
			if(edge instanceof Path && source instanceof Node) {
				Path path = (Path) edge;
				boolean isForward = path.getSource() == source;
				List<RestrictedAreaMovementIntersection> data = settings.getPathData(path).getRestrictedAreaIntersection();
				if(!isMovementAllowed(agent, agentState, data, isForward, entryCache)) {
					score += BLOCKED_PENALTY;
				}
			}
			return score;
		}

		/**
		 * Penalises stepping from a node onto the next path. With no incoming edge at the search's
		 * start vertex: starting from a path offset, the transfer from that offset's path onto the
		 * target path is checked, unless the search stays on the same path; starting from a node,
		 * the plain movement from the source location's coordinates to the path's end at that node
		 * is checked as forward. With an incoming path, the transfer from it onto the target path
		 * is checked.
		 */
		@Override
		public double getVertexScore(Object source, Object edge, Object target) {
			double score = super.getVertexScore(source, edge, target);
			if(source instanceof Node && target instanceof Path) {
				if(edge == null) {
					//entering of the network node
					if(sourceVertex == source) {
						Path offsetPath = getOffsetPath();
						if(offsetPath != null) {
							//continue from the network point
							if(offsetPath != target) {
								if(!isNodeTransferAllowed(agent, agentState, (Node) source, offsetPath, (Path) target, entryCache)) {
									score += BLOCKED_PENALTY;
								}
							}
						} else {
							//node to node or node to network point case
							Path conv = (Path) target;
							Point coordinate = ILocation.getXYZ(this.source);
							final Point nodePoint;
							// Picks whichever end of the path touches the node; if neither does,
							// no movement is built and no penalty is added.
							if(conv.getSource() == source) {
								nodePoint = conv.getStartPoint();
							} else if(conv.getTarget() == source) {
								nodePoint = conv.getEndPoint();
							} else {
								nodePoint = null;
							}
							if(nodePoint != null) {
								IMovement movement = RouteData.createPlainMovement((Node)source, coordinate, nodePoint);
								List<RestrictedAreaMovementIntersection> data = settings.getRestrictedAreaIntersections(movement);
								if(!isMovementAllowed(agent, agentState, data, true, entryCache)) {
									score += BLOCKED_PENALTY;
								}
							}
						}
					}
				} else if(edge instanceof Path){
					if(!isNodeTransferAllowed(agent, agentState, (Node) source, (Path) edge, (Path) target, entryCache)) {
						score += BLOCKED_PENALTY;
					}
				}
			}
			return score;
		}

		/**
		 * Null when the search starts at a node, which selects the node-start branch of
		 * getVertexScore.
		 */
		private Path getOffsetPath() {
			return this.source instanceof LocationPathOffset ? ((LocationPathOffset) this.source).getPath()
					: null;
		}

		/**
		 * For a path offset, returns the node ahead in the travel direction: the path's target
		 * when FORWARD, its source when BACKWARD; any other direction or location type gives null.
		 */
		private Node getSourceNode() {
			if (this.source instanceof LocationNode) {
				return ((LocationNode) this.source).getNode();
			} else if (this.source instanceof LocationPathOffset) {
				switch (((LocationPathOffset) this.source).getDirection()) {
					case FORWARD:
						return ((LocationPathOffset) this.source).getPath().getTarget();
					case BACKWARD:
						return ((LocationPathOffset) this.source).getPath().getSource();
				}
			}
			return null;
		}
	}

	/**
	 * Scores a whole route as its distance in the given units plus BLOCKED_PENALTY for each
	 * movement that enters a forbidden area, each checked in its own direction; e.g. three
	 * movements totalling 150 m, one of them blocked, score 1150.
	 */
	private class RouteScoreProvider implements IRouteScoreProvider {

		private final Agent agent;
		private final RestrictedAreaState agentState;
		private final Map<AreaNode, Boolean> entryCache;

		RouteScoreProvider(Agent agent, Map<AreaNode, Boolean> entryCache) {
			this.agent = agent;
			this.agentState = RestrictedAreaState.getFor(agent);
			this.entryCache = entryCache;
		}

		@Override
		public double score(RouteData route, LengthUnits units) {
			double score = route.distance(units);
			int len = route.size();
			for(int i = 0; i < len; i++) {
				IMovement movement = route.getMovement(i);
				boolean forward = movement.isMovingForward();
				List<RestrictedAreaMovementIntersection> data = settings.getRestrictedAreaIntersections(movement);
				if(!isMovementAllowed(agent, agentState, data, forward, entryCache)) {
					score += BLOCKED_PENALTY;
				}
			}
			return score;
		}
	}
}
