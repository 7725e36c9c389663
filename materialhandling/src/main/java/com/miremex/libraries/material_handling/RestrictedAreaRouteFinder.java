/*
 * Finds routes for a transporter over a markup network between nodes, attractors and path offsets.
 * Each builder first searches with a custom A* provider, but only when a transporter is given.
 * That provider adds penalties to moves into blocking restricted areas the transporter may not
 * enter, and to avoided paths. If that search returns nothing, a second search uses the default
 * network provider and drops the avoided paths through the path filter. One allowed-to-enter cache
 * per first-pass search is shared by its A* and route score providers. When rotation is
 * considered, the base provider scores travel time and wraps nodes in ScoredVertex carrying a
 * heading, which the finder unwraps before reading nodes.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.markup.NetworkPort;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PathConnector;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.IAStarProvider;
import com.miremex.engine.routing.finders.IPathFinderProviderFactory;
import com.miremex.engine.routing.finders.IRouteScoreProvider;
import com.miremex.engine.routing.finders.NetworkAStarProvider;
import com.miremex.engine.routing.finders.NetworkPathFinder;
import com.miremex.libraries.modules.level_system.PathData;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stateless apart from its settings and rotation flag; each buildRoute call creates its own
 * provider factory and cache, so no search state outlives one call.
 */
class RestrictedAreaRouteFinder {

    /**
     * Soft cost added per disallowed movement, edge or transfer. A route through a blocked area
     * can still be chosen when nothing else exists; it is just ranked 1000 units worse, in metres
     * for whole-route scores and in seconds for edge scores when rotation is considered.
     */
    private static final double RESTRICTED_AREA_PENALTY = 1000;
    /**
     * Extra cost per avoided path used in the first pass; because it is ten times smaller than the
     * restricted area penalty, crossing one avoided path (100) still beats one blocked area entry
     * (1000).
     */
    private static final double AVOIDED_PATH_PENALTY = 100;

    /**
     * Supplies per-path restricted-area data and the restricted-area intersections of any
     * movement.
     */
    private final MHLSettings settings;

    /**
     * Finder whose vertex-to-node extraction first unwraps a ScoredVertex, so heading-tagged
     * vertices produced by the rotation-aware provider still resolve to their markup node.
     */
    private NetworkPathFinder pathFinder = new NetworkPathFinder() {

        // Unwraps one ScoredVertex level, then defers to the inherited extraction; calling super
        // here, not the override, keeps the two methods from recursing into each other.
        protected Node nodeOf(Object vertex) {
            if (vertex instanceof ScoredVertex) {
                ScoredVertex score = (ScoredVertex) vertex;
                vertex = score.vertex;
            }
            return (Node)super.extractNodeFromVertex(vertex);
        }

        @Override
        protected INode extractNodeFromVertex(Object vertex) {
            return nodeOf(vertex);
        }
    };
    /**
     * Passed to every A* provider this finder creates; when false, edge and vertex scores remain
     * plain geometric distances.
     */
    private final boolean considerRotation;

    /**
     * Crossing node n from path p to path q is turned into a single movement, and its
     * intersections are judged in that movement's own direction.
     */
    private boolean isTransferAllowed(Agent transporter, RestrictedAreaExtension ra, Node n, Path p, Path q, Map<AreaNode, Boolean> allowedCache) {
        IMovement m = RouteData.createNodeTransferMovement(n, p, q);
        final boolean movingForward = m.isMovingForward();
        return isMovementAllowed(transporter, ra, settings.getMovementIntersections(m), movingForward, allowedCache);
    }

    /**
     * Returns false at the first ENTER intersection, in the given direction, whose area blocks the
     * transporter; an empty list or any list with no such intersection gives true. The type is
     * asked with the negated direction flag. Each area's isAllowedToEnter answer is stored in
     * allowedCache and reused for the rest of the search, so an area is queried at most once per
     * cache.
     */
    private boolean isMovementAllowed(Agent transporter, RestrictedAreaExtension ra, List<RestrictedAreaMovementIntersection> intersections, boolean movingForward, Map<AreaNode, Boolean> allowedCache) {
        for (RestrictedAreaMovementIntersection intersection: intersections) {
            // if movementIntersection is a enter intersection
            if (intersection.getType(!movingForward) == RestrictedAreaIntersectionType.ENTER) {
                AreaNode area = intersection.getRestrictedAreaData().getAreaNode();
                // Areas are skipped when they do not apply to this transporter, when they are
                // already in the transporter's ready set, or when they are not blocking; ra may be
                // null, in which case only the ready-set check is dropped.
                if (!area.isApplied(transporter) ||
                        (ra != null && ra.getReadyAreaNodes().contains(area)) /* not check congestion for an area that is applied for by the transporter */ ||
                        !TransporterCongestionUtils.isBlockingArea(area) /* a non-blocking area does not stop the agent, so we can pass through it */) {
                    continue;
                }
                // only try to check if the area is allowed to enter if area is blocking, otherwise we can pass though it anyway.
                Boolean isAllowed = allowedCache.get(area);
                // Cache miss: ask the area once and remember the answer, true or false, for later
                // edges and transfers of the same search.
                if (isAllowed == null) {
                    isAllowed = area.isAllowedToEnter(transporter);
                    allowedCache.put(area, isAllowed);
                }
                if (!isAllowed) {
                    return false;
                }
            }
        }
        return true;
    }

    RestrictedAreaRouteFinder(MHLSettings settings, boolean considerRotation) {
        this.settings = settings;
        this.considerRotation = considerRotation;
    }

    /**
     * Dispatches on the two location types; attractor locations take the node branches and are
     * cast to LocationNode. Any other pair of types ends in a FleetException naming both
     * locations.
     */
    RouteLink buildRoute(Agent transporter, ILocation source, ILocation target, Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Set<Path> avoidedPaths, Path... ignoredPaths) {
        if ((source.getType() == LocationType.LOCATION_NODE || source.getType() == LocationType.LOCATION_ATTRACTOR) &&
                (target.getType() == LocationType.LOCATION_NODE || target.getType() == LocationType.LOCATION_ATTRACTOR)) {
            return buildRouteBetweenNodes(transporter, (LocationNode)source, (LocationNode)target, nodeFilter, pathFilter, avoidedPaths, ignoredPaths);
        } else if ((source.getType() == LocationType.LOCATION_NODE || source.getType() == LocationType.LOCATION_ATTRACTOR) &&
                target.getType() == LocationType.LOCATION_PATH_OFFSET) {
            return buildRouteFromNodeToOffset(transporter, (LocationNode)source, (LocationPathOffset)target, nodeFilter, pathFilter, avoidedPaths, ignoredPaths);
        } else if (source.getType() == LocationType.LOCATION_PATH_OFFSET && target.getType() == LocationType.LOCATION_PATH_OFFSET) {
            return buildRouteBetweenOffsets(transporter, (LocationPathOffset) source, (LocationPathOffset) target, nodeFilter, pathFilter, avoidedPaths, ignoredPaths);
        } else if (source.getType() == LocationType.LOCATION_PATH_OFFSET &&
                (target.getType() == LocationType.LOCATION_NODE || target.getType() == LocationType.LOCATION_ATTRACTOR)) {
            return buildRouteFromOffset(transporter, (LocationPathOffset)source, (LocationNode)target, nodeFilter, pathFilter, avoidedPaths, ignoredPaths);
        }
        throw new TransporterFleet.FleetException(transporter, "Cannot build route: unsupported location's types. Source: %s; target: %s",  source, target);
    }

    /**
     * Route from a point on a path to a node. The first pass uses penalty scoring and runs only
     * with a non-null transporter; all lengths are in metres.
     */
    RouteLink buildRouteFromOffset(Agent transporter, LocationPathOffset source, LocationNode target, Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Set<Path> avoidedPaths, Path... ignoredPaths) {
        if (transporter != null) {
            // first try with restricted area extension
            RouteData data = pathFinder.find(
                    new AStarProviderFactory(transporter, source, target, considerRotation)
                            .withAvoidedPaths(avoidedPaths),
                    source.getPath(),
                    source.getOffset(),
                    source.getMovementDirection(),
                    target.getNode(),
                    target.getPoint(),
                    AgentConstants.METER,
                    nodeFilter,
                    pathFilter,
                    ignoredPaths);
            // A null result means the penalised search found no route under the filters, so the
            // code falls through to the second pass.
            if (data != null) {
                return new RouteLink(source, target, data);
            }
        }

        // try again, ignoring restricted area
        pathFilter = excludePaths(pathFilter, avoidedPaths);
        // The fallback uses the default network provider, so restricted areas add no cost here,
        // while avoided paths, only penalised in the first pass, are now removed outright by the
        // filter built above; a route that needs an avoided path therefore yields null here.
        RouteData data = pathFinder.find(
                IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY,
                source.getPath(),
                source.getOffset(),
                source.getMovementDirection(),
                target.getNode(),
                target.getPoint(),
                AgentConstants.METER,
                nodeFilter,
                pathFilter,
                ignoredPaths);
        // Null when neither pass finds a route; otherwise the link keeps the original source and
        // target locations with the found data.
        return data == null ? null : data == null ? null : new RouteLink(source, target, data);
    }

    /**
     * Route between two path offsets, so each end is passed as path, offset and direction of
     * travel; the two-pass order matches the other builders.
     */
    RouteLink buildRouteBetweenOffsets(Agent transporter, LocationPathOffset source, LocationPathOffset target, Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Set<Path> avoidedPaths, Path... ignoredPaths) {
        if (transporter != null) {
            // first try with restricted area extension
            RouteData data = pathFinder.find(
                    new AStarProviderFactory(transporter, source, target, considerRotation)
                            .withAvoidedPaths(avoidedPaths),
                    source.getPath(),
                    source.getOffset(),
                    source.getMovementDirection(),
                    target.getPath(),
                    target.getOffset(),
                    target.getMovementDirection(),
                    AgentConstants.METER,
                    nodeFilter,
                    pathFilter,
                    ignoredPaths);
            // A penalised route, even one through blocked areas, is returned as is; the fallback
            // runs only when no route was found.
            if (data != null) {
                return new RouteLink(source, target, data);
            }
        }

        // try again, ignoring restricted area
        pathFilter = excludePaths(pathFilter, avoidedPaths);
        // Same fallback search as the other builders: default provider, avoided paths excluded by
        // the filter.
        RouteData data = pathFinder.find(
                IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY,
                source.getPath(),
                source.getOffset(),
                source.getMovementDirection(),
                target.getPath(),
                target.getOffset(),
                target.getMovementDirection(),
                AgentConstants.METER,
                nodeFilter,
                pathFilter,
                ignoredPaths);

        return data == null ? null : new RouteLink(source, target, data);
    }

    /**
     * Route between two nodes, each with an exact point; both restricted-area and avoided-path
     * penalties apply in the first pass.
     */
    RouteLink buildRouteBetweenNodes(Agent transporter, LocationNode source, LocationNode target, Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Set<Path> avoidedPaths, Path... ignoredPaths) {
        if (transporter != null) {
            // first try with restricted area extension
            RouteData data = pathFinder.find(
                    new AStarProviderFactory(transporter, source, target, considerRotation)
                            .withAvoidedPaths(avoidedPaths),
                    source.getNode(),
                    source.getPoint(),
                    target.getNode(),
                    target.getPoint(),
                    AgentConstants.METER,
                    nodeFilter,
                    pathFilter,
                    ignoredPaths);
            // Returning here skips the fallback entirely, so avoided paths remain usable when the
            // penalised search needs them.
            if (data != null) {
                return new RouteLink(source, target, data);
            }
        }

        // try again, ignoring restricted area, if failed to build route with restricted area
        pathFilter = excludePaths(pathFilter, avoidedPaths);
        // Second pass for node-to-node routes, with restricted areas ignored and avoided paths
        // filtered out.
        RouteData data = pathFinder.find(
                IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY,
                source.getNode(),
                source.getPoint(),
                target.getNode(),
                target.getPoint(),
                AgentConstants.METER,
                nodeFilter,
                pathFilter,
                ignoredPaths);

        return data == null ? null : new RouteLink(source, target, data);
    }

    /**
     * Route from a node to a point on a path; the target side is given as path, offset and
     * direction of travel.
     */
    RouteLink buildRouteFromNodeToOffset(Agent transporter, LocationNode source, LocationPathOffset target, Predicate<Node> nodeFilter, Predicate<Path> pathFilter, Set<Path> avoidedPaths, Path... ignoredPaths) {
        if (transporter != null) {
            // first try with restricted area extension
            RouteData data = pathFinder.find(
                    new AStarProviderFactory(transporter, source, target, considerRotation)
                            .withAvoidedPaths(avoidedPaths),
                    source.getNode(),
                    source.getPoint(),
                    target.getPath(),
                    target.getOffset(),
                    target.getMovementDirection(),
                    AgentConstants.METER,
                    nodeFilter,
                    pathFilter,
                    ignoredPaths);
            if (data != null) {
                return new RouteLink(source, target, data);
            }
        }

        // try again, ignoring restricted area, if failed to build route with restricted area
        pathFilter = excludePaths(pathFilter, avoidedPaths);
        // Fallback for node-to-offset routes, following the same rules as the other builders.
        RouteData data = pathFinder.find(
                IPathFinderProviderFactory.DEFAULT_NETWORK_FACTORY,
                source.getNode(),
                source.getPoint(),
                target.getPath(),
                target.getOffset(),
                target.getMovementDirection(),
                AgentConstants.METER,
                nodeFilter,
                pathFilter,
                ignoredPaths);

        return data == null ? null : new RouteLink(source, target, data);
    }

    /**
     * Leaves the filter untouched, possibly null, when nothing is avoided; otherwise the avoided
     * paths become a not-contains predicate, used alone when no filter was given or ANDed with the
     * existing one. avoidedPaths must not be null.
     */
    private Predicate<Path> excludePaths(Predicate<Path> pathFilter, Set<Path> avoidedPaths) {
        if (!avoidedPaths.isEmpty()) {
            Predicate<Path> p = NetworkPathFinder.notContains(avoidedPaths.toArray(new Path[0]));
            pathFilter = pathFilter == null ? p : pathFilter.and(p);
        }
        return pathFilter;
    }

    /**
     * Pairs a vertex with a heading in radians, so the same node reached with different headings
     * counts as separate search states. The hash uses only the vertex, so all headings of one node
     * share a bucket. Equality needs the identical vertex and headings within 0.0001, e.g. (N,
     * 1.5708) equals (N, 1.57085) but not (N, 1.5710).
     */
    private static class ScoredVertex {
        Object vertex;
        double score;

        ScoredVertex(Object v, double s) {
            vertex = v;
            score = s;
        }

        @Override
        public int hashCode() {
            return vertex.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ScoredVertex) {
                ScoredVertex other = (ScoredVertex) o;
                // Vertices are compared by identity, not equals, matching the identity checks
                // against source and target vertices elsewhere.
                if (other.vertex == vertex && Math.abs(other.score - score) < 0.0001) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            // Nodes print by name, other vertices by their own string form, followed by the
            // heading.
            final Object vertexObject = vertex;
            final String name = vertexObject instanceof INode ? ((INode) vertexObject).getName() : vertex.toString();
            return name + " : " + score;
        }
    }

    /**
     * Scores a finished route as its distance in the given units plus one RESTRICTED_AREA_PENALTY
     * per movement that enters a blocking area not allowed to this transporter; e.g. a 42 m route
     * with two such movements scores 2042.
     */
    private class RestrictedAreaScoreProvider implements IRouteScoreProvider {
        private final Agent transporter;
        private final RestrictedAreaExtension ra;
        private final Map<AreaNode, Boolean> allowedCache;

        RestrictedAreaScoreProvider(Agent transporter, Map<AreaNode, Boolean> allowedCache) {
            this.transporter = transporter;
            // tryOf may yield null; isMovementAllowed then treats the transporter as having no
            // ready areas.
            this.ra = RestrictedAreaExtension.tryOf(transporter);
            this.allowedCache = allowedCache;
        }

        @Override
        public double score(RouteData route, LengthUnits units) {
            // by default use route distance as score. Any movement in restricted areas adds certain penalty to the score.
            double score = route.distance(units);
            int n = route.size();
            // Each movement is checked on its own, so a route entering the same forbidden area in
            // two movements is penalised twice.
            for (int i = 0; i < n; ++i) {
                IMovement m = route.getMovement(i);
                final boolean movingForward = m.isMovingForward();
                List<RestrictedAreaMovementIntersection> intersections = settings.getMovementIntersections(m);

                if (!isMovementAllowed(transporter, ra, intersections, movingForward, allowedCache)) {
                    // add penalty score
                    score += RESTRICTED_AREA_PENALTY;
                }
            }
            return score;
        }
    }

    /**
     * Created once per first-pass search. Its single allowedCache is handed to every A* provider
     * and to the route score provider it creates, so each area's entry decision is computed at
     * most once per search and used consistently by both.
     */
    private class AStarProviderFactory implements  IPathFinderProviderFactory {
        private final Agent transporter;
        private final ILocation source;
        private final ILocation target;
        private final Map<AreaNode, Boolean> allowedCache = new HashMap<>();
        private final boolean considerRotation;
        /**
         * Set through withAvoidedPaths before the finder calls create; every builder does so.
         */
        private Set<Path> avoidedPaths;

        AStarProviderFactory(Agent transporter, ILocation source, ILocation target, boolean considerRotation) {
            this.transporter = transporter;
            this.source = source;
            this.target = target;
            this.considerRotation = considerRotation;
        }

        /**
         * Returns this so the builders can chain it onto the constructor.
         */
        AStarProviderFactory withAvoidedPaths(Set<Path> avoidedPaths) {
            this.avoidedPaths = avoidedPaths;
            return this;
        }

        @Override
        public IAStarProvider create(Object sourceVertex, Point sourcePoint, Object targetVertex, Point targetPoint) {
            // Each provider gets the shared cache, the avoided paths and the finder's own rotation
            // flag.
            return new RestrictedAreaAStarProvider(transporter, source, target, sourceVertex, sourcePoint, targetVertex, targetPoint, allowedCache, avoidedPaths, RestrictedAreaRouteFinder.this.considerRotation);
        }

        @Override
        public IRouteScoreProvider createRouteScoreProvider() {
            // The score provider shares the cache, so whole-route scoring agrees with the edge and
            // vertex penalties.
            return new RestrictedAreaScoreProvider(transporter, allowedCache);
        }
    }

    /**
     * Adds restricted-area and avoided-path penalties on top of the base travel score. Edges are
     * checked against the path's stored intersections in the travel direction. At a mid-route
     * node, the change from the incoming to the outgoing path is checked as a transfer. At the
     * start vertex, the first hop is checked: a path change for offset sources, the move from the
     * source position to the path for node sources.
     */
    class RestrictedAreaAStarProvider extends TransporterAStarProvider {
        private final Agent transporter;
        private final ILocation source;
        private final ILocation target;
        private final RestrictedAreaExtension ra;
        private final Map<AreaNode, Boolean> allowedCache;
        private final Set<Path> avoidedPaths;

        /**
         * Variant without avoided paths: an empty set keeps the contains checks in getEdgeScore
         * free of null tests.
         */
        RestrictedAreaAStarProvider(Agent transporter, ILocation source, ILocation target, Object sourceVertex, Point sourcePoint, Object targetVertex, Point targetPoint, Map<AreaNode, Boolean> allowedCache, boolean considerRotation) {
            super (transporter, sourceVertex, sourcePoint, targetVertex, targetPoint, considerRotation);
            this.source = source;
            this.target = target;
            this.transporter = transporter;
            this.ra = RestrictedAreaExtension.tryOf(transporter);
            this.allowedCache = allowedCache;
            this.avoidedPaths = Collections.emptySet();
            // An attractor target sets the base class's target heading to the attractor's
            // orientation, so the final turn is costed.
            if (target instanceof LocationAttractor) {
                setTargetRotation(((LocationAttractor)target).getAttractor().getOrientation());
            }
        }

        /**
         * Same setup as the constructor above, but keeps the given avoided paths.
         */
        RestrictedAreaAStarProvider(Agent transporter, ILocation source, ILocation target, Object sourceVertex, Point sourcePoint, Object targetVertex, Point targetPoint, Map<AreaNode, Boolean> allowedCache, Set<Path> avoidedPaths, boolean considerRotation) {
            super (transporter, sourceVertex, sourcePoint, targetVertex, targetPoint, considerRotation);
            this.source = source;
            this.target = target;
            this.transporter = transporter;
            this.ra = RestrictedAreaExtension.tryOf(transporter);
            this.allowedCache = allowedCache;
            this.avoidedPaths = avoidedPaths;
            if (target instanceof LocationAttractor) {
                setTargetRotation(((LocationAttractor)target).getAttractor().getOrientation());
            }
        }

        @Override
        public double getEdgeScore(Object edge, Object source, Object target) {
            // The base score is a distance, or a travel time when rotation is considered; the
            // source is then unwrapped so it can be compared with the path's end nodes.
            double score = super.getEdgeScore(edge, source, target);
            source = getOriginalVertex(source);
            if (edge instanceof Path && source instanceof Node) {
                Path p = (Path)edge;
                // check if movement along the path in this direction is allowed
                boolean isForward = p.getSource() == source;
                // Per-path intersections come precomputed from the settings instead of being
                // rebuilt for each edge.
                PathData pathData = settings.getPathData(p);
                if (!isMovementAllowed(transporter, ra, pathData.getRestrictedAreaIntersection(), isForward, allowedCache)) {
                    // if not allowed, add penalty
                    score += RESTRICTED_AREA_PENALTY;
                }

                // Counted independently of the restricted check, so a path that is both blocked
                // and avoided costs 1100 extra.
                if (avoidedPaths.contains(p)) {
                    score += AVOIDED_PATH_PENALTY;
                }
            }
            return score;
        }

        @Override
        public double getVertexScore(Object vertex, Object source, Object target) {
            // Only node vertices followed by a path edge can add a penalty; the base score is
            // returned unchanged otherwise.
            double score = super.getVertexScore(vertex, source, target);
            vertex = getOriginalVertex(vertex);
            if (vertex instanceof Node) {
                if (target instanceof Path) {
                    if (source == null) {
                        // With no incoming edge, only the search's start vertex is checked.
                        if ((sourceVertex == vertex)) {
                            // Starting on a path offset: leaving onto another path is a transfer
                            // at this node, while continuing on the start path needs no check.
                            Path startPath = getStartPath();
                            if (startPath != null) {
                                if ((startPath != target) &&
                                        !isTransferAllowed(transporter, ra, (Node) vertex, startPath, (Path) target, allowedCache)) {
                                    score += RESTRICTED_AREA_PENALTY;
                                }
                            } else {
                                // Starting at a node or attractor: the hop from the source
                                // location's position to where the outgoing path touches this node
                                // is checked as a plain movement, always in the forward direction.
                                final Point position = ILocation.getXYZ(this.source);

                                // check the movement from the source location to the node
                                Point nodePoint = null;
                                Path p = ((Path)target);
                                // The node point is the path end attached to this vertex; if the
                                // path touches neither end, nothing is checked.
                                if (p.getSource() == vertex) {
                                    nodePoint = p.getStartPoint();
                                } else if (p.getTarget() == vertex) {
                                    nodePoint = p.getEndPoint();
                                }

                                if (nodePoint != null) {
                                    IMovement movement = RouteData.createPlainMovement((Node) vertex, position, nodePoint);
                                    if (!isMovementAllowed(transporter, ra, settings.getMovementIntersections(movement), true, allowedCache)) {
                                        // add penalty score
                                        score += RESTRICTED_AREA_PENALTY;
                                    }
                                }
                            }
                        }
                    } else if (source instanceof Path && !isTransferAllowed(transporter, ra, (Node) vertex, (Path) source, (Path) target, allowedCache)) {
                        // A mid-route node reached over a path: switching from the incoming path
                        // to the outgoing one is checked as a transfer and penalised when it
                        // enters a forbidden area.
                        score += RESTRICTED_AREA_PENALTY;
                    }
                }
            }
            return score;
        }

        /**
         * Null unless the route starts on a path offset, which selects the position-based start
         * check in getVertexScore.
         */
        private Path getStartPath() {
            return source instanceof LocationPathOffset ? ((LocationPathOffset)source).getPath() : null;
        }

        /**
         * The first node ahead of the start: a node location's own node, or for an offset the
         * path's target when moving FORWARD and its source when moving BACKWARD; null for any
         * other case.
         */
        private Node getStartNode() {
            if (source instanceof LocationNode) {
                return ((LocationNode)source).getNode();
            }
            if (source instanceof LocationPathOffset) {
                LocationPathOffset offset = (LocationPathOffset)source;
                switch(offset.getMovementDirection()) {
                    case FORWARD: return offset.getPath().getTarget();
                    case BACKWARD: return offset.getPath().getSource();
                }
            }
            return null;
        }

    }

    /**
     * Turns geometric scores into travel time in seconds when rotation is considered, using the
     * transporter's top speed, path and node speed limits and a lower speed on arc segments. When
     * the transporter can also turn at a positive rate, nodes are wrapped as ScoredVertex with the
     * heading on arrival and turning time is added to edges; source and target stay unwrapped.
     */
    private static class TransporterAStarProvider extends NetworkAStarProvider {
        private final boolean considerRotation;
        private final double maxSpeed;
        /**
         * Positive infinity when the fleet does not limit curve speed, so every maxCurvedSpeed >=
         * maxSpeed test picks simple division by speed.
         */
        private final double maxCurvedSpeed;

        private final Agent agent;
        /**
         * NaN means no heading is required at the target.
         */
        private double targetRotation = Double.NaN;

        private final TransporterExtension transporter;

        TransporterAStarProvider(Agent agent, Object sourceVertex, Point sourcePoint, Object targetVertex, Point targetPoint, boolean considerRotation) {
            super(sourceVertex, sourcePoint, targetVertex, targetPoint);
            this.considerRotation = considerRotation;
            this.agent = agent;
            // The agent must carry a TransporterExtension; speeds are read once here and fixed for
            // the provider's life.
            this.transporter = agent.ext(TransporterExtension.class);
            TransporterFleet fleet = transporter.getFleet();
            this.maxSpeed = transporter.getMaximumSpeed(AgentConstants.MPS);
            this.maxCurvedSpeed = fleet.limitSpeedOnCurvedSegment(agent) ? fleet.maximumSpeedOnCurvedSegment(agent) : Double.POSITIVE_INFINITY;
        }

        protected void setTargetRotation(double targetRotation) {
            this.targetRotation = targetRotation;
        }

        /**
         * rotationCost is reached only when this holds, so its division by the rotation speed
         * never sees zero.
         */
        private boolean isRotationConstrained() {
            return considerRotation && transporter.getRotationSpeed(AgentConstants.RAD_PER_SECOND) > 0;
        }

        @Override
        public List<Object> getIngoingVertices(Object vertex, Object edge) {
            vertex = getOriginalVertex(vertex);

            List<Object> ingoing = super.getIngoingVertices(vertex, edge);
            if (isRotationConstrained() && edge instanceof Path) {
                LinkedHashSet<Object> set = new LinkedHashSet<>();
                final int n = ingoing.size();
                for (int i = 0; i < n; ++i) {
                    vertex = getOriginalVertex(ingoing.get(i));
                    if (vertex instanceof PointNode) {
                        PointNode node = (PointNode) vertex;

                        // Only zero-radius nodes are split; rounded nodes and the search's end
                        // points pass through as plain vertices.
                        if (node.getRadius() == 0 && vertex != getOriginalVertex(sourceVertex) && vertex != getOriginalVertex(targetVertex)) {
                            final int count = node.getConnectionsCount();
                            for (int j = 0; j < count; ++ j) {
                                Object conn = node.getConnection(j);
                                if (conn instanceof Path) {
                                    Path q = (Path) conn;
                                    if (conn != edge) {
                                        set.add(new ScoredVertex(node, getRotationAt(q, node, false)));
                                    }
                                }
                            }
                            continue;// if the node is a null point node, then simply replace current vertex with those connected nodes from all ingoing paths from the vertex, except the ingoing edge.
                        }
                    }
                    set.add(vertex);
                }
                ingoing = new ArrayList<>(set);
            }
            return ingoing;
        }

        @Override
        public List<Object> getOutgoingVertices(Object vertex, Object edge) {
            vertex = getOriginalVertex(vertex);

            List<Object> outgoing = super.getOutgoingVertices(vertex, edge);
            if (isRotationConstrained() && edge instanceof Path) {
                Path p = (Path) edge;
                return wrapWithRotationCost(outgoing, p);
            }
            return outgoing;
        }

        @Override
        public List<Object> getOppositeVertices(Object vertex, Object edge) {
            vertex = getOriginalVertex(vertex);

            List<Object> outgoing = super.getOppositeVertices(vertex, edge);
            if (isRotationConstrained() && edge instanceof Path) {
                Path p = (Path) edge;
                return wrapWithRotationCost(outgoing, p);
            }
            return outgoing;
        }

        /**
         * Wraps every node except source and target in a ScoredVertex holding its arrival heading
         * along the edge; source, target and non-node vertices stay raw so identity checks against
         * sourceVertex and targetVertex keep working. The result keeps the input order.
         */
        private List<Object> wrapWithRotationCost(List<Object> vertices, Path edge) {
            List<Object> list = new ArrayList<>();
            final int n = vertices.size();
            for (int j = 0; j < n; ++j) {
                Object vertex = getOriginalVertex(vertices.get(j));
                if (vertex instanceof Node) {
                    Node node = (Node) vertex;

                    if (vertex != getOriginalVertex(sourceVertex) && vertex != getOriginalVertex(targetVertex)) {
                        double rot1 = getRotationAt(edge, node, false);
                        ScoredVertex v = new ScoredVertex(vertex, rot1);
                        list.add(j, v);
                    } else {
                        list.add(vertex);
                    }
                } else {
                    list.add(vertex);
                }
            }
            return list;
        }

        /**
         * Strips one ScoredVertex layer; any other object is returned as is.
         */
        public Object getOriginalVertex(Object vertex) {
            if (vertex instanceof ScoredVertex) {
                ScoredVertex scoredVertex = (ScoredVertex) vertex;
                vertex = scoredVertex.vertex;
            }
            return vertex;
        }

        @Override
        public List<Object> getIngoingEdges(Object vertex, Object edge) {
            List<Object> list = super.getIngoingEdges(getOriginalVertex(vertex), edge);
            if (!isRotationConstrained()) return list;

            if (vertex instanceof ScoredVertex) {
                ScoredVertex scoredVertex = (ScoredVertex) vertex;
                Iterator<Object> it = list.iterator();
                while(it.hasNext()) {
                    Object e = it.next();
                    if (e instanceof Path) {
                        Path p = (Path) e;
                        double rot1 = getRotationAt(p, (Node) scoredVertex.vertex, false);
                        if (Math.abs(rot1 - scoredVertex.score) > 0.01) {
                            it.remove();
                        }
                    }
                }
            }
            return list;
        }

        @Override
        public List<Object> getOutgoingEdges(Object vertex, Object edge) {
            vertex = getOriginalVertex(vertex);
            return super.getOutgoingEdges(vertex, edge);
        }

        @Override
        public double getEdgeScore(Object edge, Object source, Object target) {
            // Without rotation consideration, the plain distance from the base class is the score.
            double dist = super.getEdgeScore(edge, getOriginalVertex(source), getOriginalVertex(target));
            if (!considerRotation) return dist;

            // A null edge is a lift hop between network ports. Paired lift ports cost the lift
            // transit time, other port pairs cost zero, and any other null-edge call throws.
            if (edge == null) {
                // this is an elevator/lift path. Check port actions, if any
                if (source instanceof NetworkPort && target instanceof NetworkPort) {
                    NetworkPort u = (NetworkPort) source;
                    NetworkPort v = (NetworkPort) target;
                    MarkupPort p1 = u.getPairedPort();
                    MarkupPort p2 = v.getPairedPort();
                    if (p1 instanceof LiftPortImpl && p2 instanceof LiftPortImpl) {
                        LiftPortImpl lp1 = (LiftPortImpl) p1;
                        LiftPortImpl lp2 = (LiftPortImpl) p2;
                        return liftTransitTime(lp1, lp2); // TODO not accounting for other port actions
                    }
                    return 0;
                }
                throw new RuntimeException(String.format("Internal error: Incorrect argument {%s, %s, %s}", edge, source, target));
            } else if (edge instanceof Path) {
                Path path = (Path) edge;

                // first, calculate edge travel time
                double maxSpeed = this.maxSpeed;
                if (path.isLimitSpeed()) {
                    maxSpeed = Math.min(maxSpeed, path.getMaxSpeed(AgentConstants.MPS));
                }
                // When curves are not slower, the whole path is driven at one speed, e.g. 10 m at
                // 2 m/s gives 5 s; otherwise time is summed per segment.
                if (maxCurvedSpeed >= maxSpeed) {
                    dist /= maxSpeed;
                } else { // do more detailed time computation
                    dist = computeTravelTime(path, maxSpeed, this.maxCurvedSpeed);
                }

                if (isRotationConstrained()) {
                    // second, if the rotation time is considered, then calculate the rotation time.
                    if (source == sourceVertex && sourceVertex instanceof Node) {
                        Node src = (Node) sourceVertex;
                        double rot1 = agent.getRotation();
                        double rot2 = getRotationAt(path, src, true);
                        dist += rotationCost(rot1, rot2);
                    } else if (source instanceof ScoredVertex) {
                        ScoredVertex v = (ScoredVertex) source;
                        double rot1 = v.score;
                        double rot2 = getRotationAt(path, (Node) v.vertex, true);
                        dist += rotationCost(rot1, rot2);
                    }

                    // Edge ending at the target with a required heading: add the turn from the
                    // arrival heading to that heading.
                    if (!Double.isNaN(targetRotation) && getOriginalVertex(target) == targetVertex) {
                        // add rotation time to target rotation
                        double rot1 = getRotationAt(path, (Node) targetVertex, false);
                        dist += rotationCost(rot1, targetRotation);
                    }
                }
            }
            return dist;
        }

        /**
         * Time to turn through the difference of two headings, wrapped by wrapAngleSymmetric; e.g.
         * a wrapped difference of π/2 at 0.5 rad/s costs about 3.14 s.
         */
        private double rotationCost(double rot1, double rot2) {
            rot1 -= rot2;
            rot1 = MaterialHandlingUtils.wrapAngleSymmetric(rot1);
            return Math.abs(rot1) / transporter.getRotationSpeed(AgentConstants.RAD_PER_SECOND);
        }

        @Override
        public double getVertexScore(Object vertex, Object fromEdge, Object toEdge) {
            vertex = getOriginalVertex(vertex);
            double dist = super.getVertexScore(vertex, fromEdge, toEdge);
            if (!considerRotation) return dist;

            // by default vertex score is geometric distance between vertices connected by the edge.
            // we need to calculate travel time to get through the vertex

            double maxSpeed = this.maxSpeed;
            if (vertex instanceof Node) {
                Node node = (Node) vertex;
                if (node.isLimitSpeed()) {
                    maxSpeed = Math.min(maxSpeed, node.getMaxSpeed(AgentConstants.MPS));
                }
                if (node instanceof PointNode && ((PointNode)node).getRadius() > 0 && fromEdge instanceof Path && toEdge instanceof Path) {
                    // The connector may be absent, which falls back to simple division below.
                    PathConnector connector = ((PointNode)node).getConnector((Path)fromEdge, (Path)toEdge);

                    Path connectorPath = connector == null ? null : connector.getPathConnector();
                    if (connectorPath != null) {
                        // vertex has non-null from-to connector
                        if (maxCurvedSpeed >= maxSpeed) {
                            dist /= maxSpeed;
                        } else {
                            dist = computeTravelTime(connectorPath, maxSpeed, maxCurvedSpeed);
                        }
                    } else {
                        dist /= maxSpeed;
                    }
                } else {
                    dist /= maxSpeed;
                }
            } else {
                dist /= maxSpeed;
            }

            return dist;
        }

        /**
         * Sums segment lengths, converted to metres through the path's space, each divided by its
         * speed: arcs use the curve speed, other segments the straight speed. E.g. a 4 m line at 2
         * m/s plus a 3 m arc at 1 m/s gives 2 + 3 = 5 s.
         */
        private static double computeTravelTime(Path path, double speed, double curveSpeed) {
            double dist = 0;
            final int m = path.getSegmentCount();
            for (int j = 0; j < m; ++ j) {
               MarkupSegment s = path.getSegment(j);
                double maxSpeed = s instanceof MarkupSegmentArc ? curveSpeed : speed;
                dist += path.getSpace().toLengthUnits(s.length(), AgentConstants.METER) / maxSpeed;
            }
            return dist;
        }

        /**
         * Heading at a node end of a path: fwd true means departing from the node, false means
         * arriving at it. Departing from the source or arriving at the target keeps the stored
         * rotation; the other two cases add π. Throws if the node is not an end of the path.
         */
        private static double getRotationAt(Path path, Node node, boolean fwd) {
            final boolean startNode = path.getSource() == node;
            if (!startNode && path.getTarget() != node) {
                throw new RuntimeException(String.format("Internal exception: node %s is not connected to the path %s", node.getName(), path.getName()));
            }
            double rotation = startNode ? path.getStartPosition().rotation : path.getEndPosition().rotation;
            return  fwd == startNode ? rotation : rotation + Math.PI;
        }

        /**
         * Zero for the same port. Otherwise the vertical gap between the two lifts' floor heights,
         * each the level's Z plus its floor elevation, is divided by the main landing's lifting
         * speed, plus its pick-up and drop-off times. E.g. floors 0 and 6 m at 1.5 m/s give 4 s
         * plus those times.
         */
        private double liftTransitTime(LiftPortImpl source, LiftPortImpl target) {
            Lift lift = source.getLift();
            Lift targetLift = target.getLift();

            if (source == target) return 0;

            Lift ml = lift.getMainLanding();
            final double d = lift.getLevel().getZ() + lift.getFloorElevation(LengthUnits.METER);
            final double d1 = targetLift.getLevel().getZ() + targetLift.getFloorElevation(LengthUnits.METER);
            double transitTime = Math.abs(d1 - d) / ml.getLiftingSpeed(AgentConstants.MPS);
            transitTime += liftOperationTime(ml, agent);
            return transitTime;
        }

        /**
         * The agent is cast to the lift's agent type without a check so the lift's timing methods
         * accept it.
         */
        private <T extends Agent> double liftOperationTime(Lift<T> lift, Agent platformAgent) {
            T t = (T) platformAgent;
            return lift.pickingUpTime(t, AgentConstants.SECOND) + lift.droppingOffTime(t, AgentConstants.SECOND);
        }
    }

}
