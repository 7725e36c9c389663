/*
 * Static helpers for material handling. They turn the ILocation variants into points, attractors
 * or agent placement, and snap a location to the nearest element of related networks. They also
 * walk chains of paths joined by paired ports and locate offsets on paths and conveyors. For
 * cranes they compute overhead-crane bridge ranges, stacker-crane reach and rack-index mappings.
 * Their nearest-element searches over a Level's networks and markups correct height per shape. The
 * only shared state is the caller's reference point, which findNearestElement shifts during its
 * loop and restores before returning.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.NetworkPortImpl;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackPlacement;
import com.miremex.engine.markup.StackerCraneIOSystemUnit;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemType;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.libraries.modules.core.CoreMarkupUtils;
import com.miremex.libraries.modules.rack_system_module.CellPointer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.miremex.engine.AgentConstants.METER;
import static com.miremex.engine.AgentConstants.RACK_PLACEMENT_BACK_TO_BACK;
import static com.miremex.engine.AgentConstants.RACK_PLACEMENT_STAND_ALONE;
import static com.miremex.libraries.material_handling.LocationType.LOCATION_PATH_OFFSET;
import static java.lang.Double.MAX_VALUE;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Double.isFinite;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class MarkupUtils {
    private MarkupUtils() {}

    /**
     * Picks a position randomly on the node
     *
     * @param node the node
     * @param p the position passed to the node
     * @return an instance of Position
     */
    static Position pickPositionOnNode(Node node, Position p) {
        // Candidate count used for any node that does not offer an attractor list;
        // Node.getPosition divides the node into this many positions.
        int numberOfPoints = 100; // default

        // AreaNode are a special case because they provide a defined set of possible positions by a set of attractors the agents are moving to.

        if (node instanceof AreaNode) {
            AreaNode areaNode = (AreaNode) node;
            // Only an AreaNode in attractor mode replaces the default count. An empty attractor
            // list sets it to 0, which pickPositionByIndex then clamps when drawing the index.
            if (areaNode.getPositionChoiceMode() == AgentConstants.POSITION_CHOICE_BY_ATTRACTORS) {
                // If the AreaNode is modeled by attractors then count the number of attractors.
                List<Attractor> attractors = areaNode.getAttractors();
                if (attractors != null) {
                    numberOfPoints = attractors.size();
                }
            }
        }
        return pickPositionByIndex(node, numberOfPoints, p);
    }

    private static Position pickPositionByIndex(Node node, int numberOfPoints, Position p) {
        // Draws the index through the node space's uniform_discr with numberOfPoints - 1 as its
        // argument, clamped at 0. For example, 5 attractors give 4, while 0 attractors give 0
        // rather than -1.
        int index = node.getSpace().uniform_discr(max(numberOfPoints - 1, 0));
        return getNodePosition(node, index, numberOfPoints, p);
    }

    /**
     * Thin delegate that keeps index and count together, so a caller can reproduce a position
     * chosen by pickPositionByIndex from the same pair.
     */
    static Position getNodePosition(Node node, int index, int numberOfPoints, Position p) {
        return node.getPosition(index, numberOfPoints, p);
    }

    /**
     * Picks a random attractor on the node
     *
     * @param node the node
     * @return an instance of Attractor or null if there is no attractors on the node
     */
    static Attractor pickRandomAttractor(Node node) {
        // Yields null for any node that is not an AreaNode, for an AreaNode not in attractor mode,
        // and for a missing or empty attractor list.
        if (node instanceof AreaNode) {
            // In case when the AreaNode is not modeled by attractors then there is no possibility to pick the position.
            AreaNode areaNode = (AreaNode) node;
            if (areaNode.getPositionChoiceMode() != AgentConstants.POSITION_CHOICE_BY_ATTRACTORS) {
                return null;
            }

            List<Attractor> attractors = areaNode.getAttractors();
            if (attractors == null || attractors.isEmpty()) {
                return null;
            }

            // With a single attractor the argument is 0, so that attractor is the only one that
            // can be returned.
            int index = node.getSpace().uniform_discr(attractors.size() - 1);
            return attractors.get(index);
        }

        return null;
    }

    /**
     * Resolves the attractor a location stands for: it is taken directly for attractor locations
     * and found by coordinates for node, XYZ and agent locations. Null input gives null.
     */
    static Attractor getLocationAttractor(ILocation location) {
        if (location == null) {
            return null;
        }

        switch (location.getType()) {
            case LOCATION_NODE:
                // A node location matches an attractor of its own node only when its point
                // coincides with that attractor.
                return findAttractorNear(((LocationNode) location).getNode(), ILocation.getXYZ(location));
            case LOCATION_ATTRACTOR:
                return ((LocationAttractor) location).getAttractor();
            case LOCATION_XYZ:
            case LOCATION_AGENT:
                // Free points and agents have no node, so every node of the location's level is
                // searched for an attractor at that point.
                return findAttractorInLevel(location.getLevel(), ILocation.getXYZ(location));
            case LOCATION_CONVEYOR_OFFSET:
            case LOCATION_PATH_OFFSET:
            case LOCATION_CONVEYOR_CUSTOM_STATION:
                // Offsets along conveyors or paths and custom conveyor stations never map to an
                // attractor.
                return null;
            default:
                // Reached only for an enum constant not listed above.
                throw new IncompatibleClassChangeError();
        }
    }

    static Attractor findAttractorInLevel(Level level, Point point) {
        // The level's own nodes are copied into a new list so that the nodes of each network on
        // the level can be appended to it.
        List<Node> nodes = level.getNodes().stream().collect(Collectors.toList());
        for (Network<?, ?> network : level.getNetworks()) {
            for (int i = 0; i < network.getNodeCount(); i++) {
                nodes.add(network.getNode(i));
            }
        }

        // The search order is the level nodes first, then each network's nodes by index; the first
        // node holding a matching attractor wins, and the result is null when none matches.
        return nodes.stream().map(n -> findAttractorNear(n, point)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    static Attractor findAttractorNear(Node node, Point point) {
        if (node instanceof AreaNode areaNode) {
            if (areaNode.getPositionChoiceMode() == AgentConstants.POSITION_CHOICE_BY_ATTRACTORS) {
                List<Attractor> attractors = areaNode.getAttractors();
                if (attractors == null) {
                    return null;
                }
                // Compares only the 2D distance, so height is ignored; an attractor closer than
                // 0.0001 counts as being at the point, and the first one in list order is
                // returned.
                return attractors.stream().filter(a -> a.getPosition(null).distance2D(point) < 0.0001).findFirst().orElse(null);
            }
        }
        return null;
    }

    static boolean acceptsAgent(AreaNode node, Agent agent) {
        // True when the restricted class equals the agent's runtime class or is one of its
        // supertypes.
        return node.getRestrictedAgentClass().isAssignableFrom(agent.getClass());
    }

    /**
     * Gets a station that contains given offset on conveyor path
     *
     * @param path conveyor path
     * @param offset offset from path beginning
     * @return station for given offset
     */
    static ConveyorStation<?> stationAtOffset(ConveyorPath<?> path, double offset) {
        for (ConveyorStation<?> station : path.getStations()) {
            double stationStartOffset = station.getOffset(AgentConstants.METER);
            double stationLen = station.getLength(AgentConstants.METER);
            // A station is taken to cover the interval from its offset minus its length up to its
            // offset, both ends included. For example, offset 10 and length 2 cover 8 through 10,
            // all in meters.
            if (offset <= stationStartOffset && offset >= stationStartOffset - stationLen) {
                return station;
            }
        }
        // Null when the path has no stations or none covers the offset; with overlapping stations
        // the first in list order wins.
        return null;
    }

    /**
     * Returns total length of the path collection.
     *
     * @param paths collection of paths
     * @param units length units
     * @return paths total length
     */
    static double totalLength(Collection<? extends Path> paths, LengthUnits units) {
        // Each path is measured in the requested units; an empty collection yields 0.
        double total = 0;
        for (Path path : paths) {
            total += path.length(units);
        }
        return total;
    }

    /**
     * Returns location of the given agent. If the agent is conveyor item - it returns conveyor offset location, otherwise agent
     * location
     *
     * @param agent agent to get location of
     * @return location of the agent
     */
    static ILocation locationOf(Agent agent) {
        // Agents carrying a MaterialItemExtension with a current conveyor item are reported by
        // conveyor and offset. Agents without the extension, or not on a conveyor, fall through to
        // a plain agent location.
        MaterialItemExtension ext = agent.tryExt(MaterialItemExtension.class);
        if (ext != null) {
            ConveyorItem conveyorItem = ext.getConveyorItem();
            if (conveyorItem != null) {
                return new LocationConveyorOffset(conveyorItem.getConveyor(), conveyorItem.getOffset());
            }
        }

        return new LocationAgent(agent);
    }

    /**
     * Gets XYZ location for the given location object
     */
    static Point getLocationPoint(ILocation location) {
        // Unlike getLocationAttractor, every type maps to a point here; offsets are read in
        // meters, and an unlisted type raises a RuntimeException naming it.
        switch (location.getType()) {
            case LOCATION_AGENT:
                return ((LocationAgent) location).getXYZ();
            case LOCATION_NODE:
                return ((LocationNode) location).getPoint();
            case LOCATION_ATTRACTOR:
                return ((LocationAttractor) location).getAttractor().getPosition(null);
            case LOCATION_CONVEYOR_CUSTOM_STATION:
                return ((LocationConveyorCustomStation) location).getCustomStation().getCenter();
            case LOCATION_CONVEYOR_OFFSET: {
                LocationConveyorOffset lco = (LocationConveyorOffset) location;
                return CoreMarkupUtils.getPositionAtOffset(lco.getConveyor(),
                                                           lco.getOffset(),
                                                           AgentConstants.METER);
            }
            case LOCATION_PATH_OFFSET: {
                LocationPathOffset lpo = (LocationPathOffset) location;
                return CoreMarkupUtils.getPositionAtOffset((IPath) lpo.getPath(),
                                                           lpo.getOffset(),
                                                           AgentConstants.METER);
            }
            case LOCATION_XYZ:
                return ((LocationXYZ) location).getXYZ();
            default:
                throw new RuntimeException("Unsupported location type: " + location.getType());
        }
    }

    /**
     * Sets given agent location based on the provided location context
     */
    static void moveAgentTo(Agent agent, ILocation location) {
        // Each branch sets the agent's network, or detaches it, before setting coordinates, so the
        // position is applied in the context the agent belongs to.
        switch (location.getType()) {
            case LOCATION_NODE: {
                LocationNode on = (LocationNode) location;
                Node node = on.getNode();
                Point p = on.getPoint();
                agent.setNetworkNode((INode) node);
                // A Position with a finite rotation is applied whole, keeping its orientation; a
                // NaN or infinite rotation, or a plain Point, sets only the coordinates.
                if (p instanceof Position && isFinite(((Position) p).getRotation())) {
                    agent.setPosition((Position) p);
                } else {
                    agent.setXYZ(p);
                }
                break;
            }
            case LOCATION_PATH_OFFSET: {
                LocationPathOffset po = (LocationPathOffset) location;
                Path p = po.getPath();
                // The path supplies the position at the offset in meters, and the agent joins the
                // path's network.
                Position oldPos = p.getPositionAtOffset(po.getOffset(), AgentConstants.METER, null);
                agent.setNetwork((INetwork) p.getNetwork());
                agent.setPosition(oldPos);
                break;
            }
            case LOCATION_CONVEYOR_CUSTOM_STATION: {
                LocationConveyorCustomStation cc = (LocationConveyorCustomStation) location;
                Point p = cc.getCustomStation().getCenter();
                // Custom conveyor stations and conveyor offsets both detach the agent from any
                // network and place it at the station center or the conveyor position.
                agent.setNetwork(null);
                agent.setXYZ(p);
                break;
            }
            case LOCATION_CONVEYOR_OFFSET: {
                LocationConveyorOffset co = (LocationConveyorOffset) location;
                ConveyorPath path = co.getConveyor();
                Position oldPos = path.getPositionAtOffset(co.getOffset(), AgentConstants.METER, null);
                agent.setNetwork(null);
                agent.setPosition(oldPos);
                break;
            }
            case LOCATION_ATTRACTOR: {
                LocationAttractor a = (LocationAttractor) location;
                // Only the network node is set for an attractor; this branch assigns no
                // coordinates itself.
                agent.setNetworkNode(a.getAttractor());
                break;
            }
            case LOCATION_XYZ: {
                LocationXYZ xyz = (LocationXYZ) location;
                // The network, which may be null, is taken from the XYZ location itself, and the
                // level is applied before the coordinates.
                agent.setNetwork(xyz.getNetwork());
                Level level = xyz.getLevel();
                if (xyz != null) {
                    agent.setLevel(level);
                }
                agent.setXYZ(xyz.getXYZ());
                break;
            }
            case LOCATION_AGENT: {
                LocationAgent la = (LocationAgent) location;
                agent.setNetwork(la.getNetwork());
                Level level = la.getLevel();
                if (la != null) {
                    agent.setLevel(level);
                }
                Point point = la.getXYZ();
                // Follows the same rotation rule as the node branch, so an agent location keeps
                // its orientation only when the rotation is finite.
                if (point instanceof Position && isFinite(((Position) point).getRotation())) {
                    agent.setPosition((Position) point);
                } else {
                    agent.setXYZ(point);
                }
                break;
            }
        }
    }

    /**
     * Creates a new location on the provided network closes to the given location
     *
     * @param network      network to snap point to
     * @param refLocation  reference point
     * @return new point location on the network
     */
    static ILocation findNearestLocation(Network<?, ?> network, ILocation refLocation) {
        // Passes false so that a node location is always snapped afresh instead of being cloned.
        return findLocationOnNetwork(network, refLocation, false);
    }

    /**
     * Creates a new location on the provided network closes to the given location
     *
     * @param network      network to snap point to
     * @param refLocation  reference point
     * @param reuseRefNode to reuse node if refLocation is location node
     * @return new point location on the network
     */
    static ILocation findLocationOnNetwork(Network<?, ?> network, ILocation refLocation, boolean reuseRefNode) {
        Point refPoint = null;

        // Reduces every location kind to a single reference point, with offsets read in meters;
        // the actual search happens in findLocationInRelatedNetworks.
        switch (refLocation.getType()) {
            case LOCATION_AGENT:
                refPoint = ((LocationAgent) refLocation).getXYZ();
                break;
            case LOCATION_NODE:
                refPoint = ((LocationNode) refLocation).getPoint();
                break;
            case LOCATION_ATTRACTOR:
                refPoint = ((LocationAttractor) refLocation).getAttractor().getPosition(null);
                break;
            case LOCATION_CONVEYOR_CUSTOM_STATION:
                refPoint = ((LocationConveyorCustomStation) refLocation).getCustomStation().getCenter();
                break;
            case LOCATION_CONVEYOR_OFFSET: {
                LocationConveyorOffset lco = (LocationConveyorOffset) refLocation;
                refPoint = lco.getConveyor().getPositionAtOffset(lco.getOffset(), AgentConstants.METER, null);
                break;
            }
            case LOCATION_PATH_OFFSET: {
                LocationPathOffset lpo = (LocationPathOffset) refLocation;
                // Path offsets use getPointAtOffset, while conveyor offsets above use
                // getPositionAtOffset.
                refPoint = lpo.getPath().getPointAtOffset(lpo.getOffset(), AgentConstants.METER, null);
                break;
            }
            case LOCATION_XYZ:
                refPoint = ((LocationXYZ) refLocation).getXYZ();
                break;
            default:
                // Types not listed raise an unsupported-type error built from the Messages text.
                throw new RuntimeException(Messages.ErrorMessage.UNSUPPORTED.getFormattedText("location type"));
        }

        return findLocationInRelatedNetworks(network, refLocation, refPoint, reuseRefNode);
    }

    private static ILocation findLocationInRelatedNetworks(Network<?, ?> network,
                                                           ILocation refLocation,
                                                           Point refPoint,
                                                           boolean reuseRefNode) {
        // Only the given network's related networks are searched, and only those that are Network
        // instances are kept.
        List<Network<?, ?>> networks = network.getRelatedNetworks()
                                              .stream()
                                              .filter(n -> n instanceof Network<?, ?>)
                                              .map(n -> (Network<?, ?>) n)
                                              .collect(Collectors.toList());

        ILocation result = null;
        double minDistance = POSITIVE_INFINITY;
        for (INetwork<?, ?> n : networks) {
            Point toPoint = new Point();
            // Networks belonging to a different space than the reference location are skipped
            // entirely.
            if (n.getSpace() != refLocation.getSpace()) {
                continue;
            }

            ILocation currentLocation;
            // With reuseRefNode set, a node location whose node belongs to this network is cloned
            // instead of snapped, and its own point is used for the distance.
            if (reuseRefNode && refLocation instanceof LocationNode && ((LocationNode) refLocation).getNode().getNetwork() == n) {
                currentLocation = ((LocationNode) refLocation).clone();
                toPoint = ((LocationNode) currentLocation).getPoint();
            } else {
                // toPoint is passed non-null, so nearestLocationOnElement writes the snapped point
                // into it for the distance check below.
                currentLocation = nearestLocationOnElement(n, refPoint, toPoint);
            }

            if (currentLocation == null) {
                continue;
            }

            // Squared distances are compared; the strict comparison keeps the earlier network on a
            // tie, and the result stays null when no network yields a location.
            double distance = toPoint.distanceSq(refPoint);
            if (minDistance > distance) {
                minDistance = distance;
                result = currentLocation;
            }
        }

        return result;
    }

    private static ILocation nearestLocationOnElement(INetwork<?, ?> network,
                                                      Point refPoint,
                                                      Point point) {
        // A null point is replaced by a scratch Point, so callers that do not need the snapped
        // coordinates may pass null.
        if (point == null) {
            point = new Point();
        }

        // getNearestNetworkElement fills point with the closest spot on the returned element; a
        // null element means the network has nothing to snap to.
        INetworkMarkupElement e = network.getNearestNetworkElement(refPoint, point);
        if (e == null) {
            return null;
        }

        if (e instanceof Path) {
            Path p = (Path) e;
            // The snapped point is turned into an offset in meters along the path, and the
            // location is created with null as its third argument.
            double offset = CoreMarkupUtils.getOffsetOfPoint((IPath) p, point, METER);
            return new LocationPathOffset(p, offset, null);
        }

        if (e instanceof Node) {
            // A node hit keeps the exact snapped point as a new Position, not the node's center.
            return new LocationNode((Node) e, new Position(point));
        }

        // Any other element kind raises an unsupported-element error.
        throw new RuntimeException(Messages.ErrorMessage.UNSUPPORTED.getFormattedText("network element"));
    }

    /**
     * Collects paths connected one after another in the given direction. Stops as soon as cycle found
     *
     * @param firstPath      path to start from
     * @param firstDirection initial path movement direction
     * @return collected paths with movement direction for every path
     */
    static List<Pair<Path, PathMovementDirection>> collectConnectedPaths(Path firstPath, PathMovementDirection firstDirection) {
        // The starting path itself is never added; the result holds only the paths reached after
        // it, each with the direction of travel on it.
        List<Pair<Path, PathMovementDirection>> result = new LinkedList<>();

        Pair<Path, PathMovementDirection> currentPair = new Pair<>(firstPath, firstDirection);
        while (true) {
            currentPair = nextConnectedPath(currentPair.getFirst(), currentPair.getSecond());
            if (currentPair == null) {
                break;
            }

            Path path = currentPair.getFirst();
            // Stops on returning to the starting path or revisiting a collected one. For example,
            // a loop A, B, C, A started at A yields [B, C].
            if (currentPair.getFirst() == firstPath || result.stream().anyMatch(p -> p.getFirst() == path)) {
                break;
            }
            result.add(currentPair);
        }

        return result;
    }

    static Pair<Path, PathMovementDirection> nextConnectedPath(Path path, PathMovementDirection direction) {
        Node nextNode = null;
        // Forward travel leaves through the path's target and backward travel through its source.
        switch (direction) {
            case FORWARD:
                nextNode = path.getTarget();
                break;
            case BACKWARD:
                nextNode = path.getSource();
                break;
        }

        // The chain continues only through a network port whose paired port is also a network
        // port.
        if (!(nextNode instanceof NetworkPortImpl)) {
            return null;
        }

        MarkupPort pairedPort = ((MarkupPort) nextNode).getPairedPort();
        if (!(pairedPort instanceof NetworkPortImpl)) {
            return null;
        }

        NetworkPortImpl paired = (NetworkPortImpl) pairedPort;
        // The paired port must have exactly one connection; a dead end or a branch ends the chain.
        if (paired.getConnectionsCount() != 1) {
            return null;
        }

        Path nextPath = (Path) paired.getConnection(0);
        // The next path is entered forward when it starts at the paired port and backward
        // otherwise; getting back the same path yields null.
        return nextPath != path ? new Pair<>(nextPath, nextPath.getSource() == pairedPort ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD) : null;
    }

    static MarkupSegment segmentAtOffset(Path path, double offset) {
        // The path's space converts each segment length into meters, so the offset must be in
        // meters as well.
        Agent engine = path.getSpace();

        double currOffset = 0;
        for (MarkupSegment segment : path) {
            double segLen = engine.toLengthUnits(segment.length(), METER);
            // Each segment covers a half-open interval. For example, with segments of 2 m and 3 m,
            // offset 2 gives the second segment, while offset 5 or any negative offset gives null.
            if (offset >= currOffset && offset < currOffset + segLen) {
                return segment;
            }
            currOffset += segLen;
        }

        return null;
    }

    /**
     * Snaps both points to the path's network and reports whether p2 lies at or beyond p1 along
     * the path's direction.
     */
    static boolean arePointsOnPath(Path path, Point p1, Point p2) {
        LocationXYZ l1 = new LocationXYZ(path.getLevel(), p1);
        LocationXYZ l2 = new LocationXYZ(path.getLevel(), p2);

        ILocation ipl1 = findNearestLocation(path.getNetwork(), l1);
        ILocation ipl2 = findNearestLocation(path.getNetwork(), l2);
        // Throws when either point snaps to a node rather than to a path offset; a snap onto
        // another path of the network is rejected by isForwardOnPath.
        if (ipl1.getType() != LOCATION_PATH_OFFSET || ipl2.getType() != LOCATION_PATH_OFFSET) {
            throw new RuntimeException("Internal error: point does not belong to path");
        }

        return isForwardOnPath(path, (LocationPathOffset) ipl1, (LocationPathOffset) ipl2);
    }

    static boolean isForwardOnPath(Path path, LocationPathOffset lpo1, LocationPathOffset lpo2) {
        if (lpo1.getPath() != path || lpo2.getPath() != path) {
            throw new RuntimeException("Internal error: LocationPathOffset does not belong to path");
        }

        double delta = lpo2.getOffset() - lpo1.getOffset();
        // Equal offsets count as forward.
        return delta >= 0;
    }

    /**
     * Determines if point on the rail is within the range specified by the crane bridge with given index
     *
     * @param crane     crane
     * @param craneIdx  crane index to get range for, starting from 0
     * @param railPoint rail point in meters
     *
     * @return true if point on a rail lays within the range, false otherwise
     */
    static boolean isWithinCraneRange(OverheadCrane crane, int craneIdx, double railPoint) {
        // The range is inclusive at both ends and is measured in meters along the runway.
        if (railPoint >= getBridgeStart(crane, craneIdx) && railPoint <= getBridgeEnd(crane, craneIdx)) {
            return true;
        }

        return false;
    }

    static double getBridgeStart(OverheadCrane crane, int craneIdx) {
        // Each preceding bridge reserves its width plus the safety gap. For example, width 4 and
        // gap 1 put bridge 2 at a start of 10.
        double craneOffset = craneIdx * (crane.getBridgeWidth(METER) + crane.getSafetyGap(METER));
        return craneOffset;
    }

    static double getBridgeEnd(OverheadCrane crane, int craneIdx) {
        int bridgesCount = crane.getBridges().size();
        // Each following bridge reserves space at the runway end. For example, runway 30, three
        // bridges, width 4 and gap 1 give bridge 0 the end 30 - 2*5 = 20, and bridge 2 the range
        // 10 to 30.
        double craneOffsetFromRunwayEnd = (bridgesCount - 1 - craneIdx) * (crane.getBridgeWidth(METER) + crane.getSafetyGap(METER));
        return crane.getRunwayLength(METER) - craneOffsetFromRunwayEnd;
    }

    /**
     * Calculates distance from crane rail position to the side stacker crane (or pallet aisle if there is no side stacker crane)
     * can go to.
     * 
     * @return distance in meters
     */
    private static double getCraneClearance(final StackerCraneSystem craneSystem,
                                            final int craneIdx,
                                            final boolean inbound,
                                            final boolean isLeft) {
        final Storage<?> storage = craneSystem.getStorage();
        final RackPlacement rackPlacement = storage.getRackPlacement();
        final double leftPassage = storage.getLeftPassage(METER);
        final double rightPassage = storage.getRightPassage(METER);
        boolean hasLeftSideCrane = leftPassage > 0;
        boolean hasRightSideCrane = rightPassage > 0;
        int lastCraneIdx = craneSystem.getStackerCranes().size() - 1;

        double rackDepth = storage.getRackDepth(METER);
        double distance = 0;
        
        // The base reach is half the aisle width when the storage has aisles, and 0 otherwise.
        if(storage.getNumberOfAisles() > 0) {
            distance = storage.getAisleWidth(METER) / 2;
        }
        
        //Left side stacker crane or pallet aisle if there is no left side stacker crane
        if(craneIdx == 0 && hasLeftSideCrane && isLeft) {
            distance = leftPassage - distance;
            rackDepth = 0;
        }
        
        if(craneIdx == lastCraneIdx && hasRightSideCrane && !isLeft) {
            distance = rightPassage - distance;
            rackDepth = 0;
        }
        
        // For stand-alone racks on inbound moves, the side given by the loading direction gets no
        // rack depth: left when not reversed, right when reversed.
        if(rackPlacement == RACK_PLACEMENT_STAND_ALONE 
                && isLeft == !storage.isLoadingDirectionReversed() && inbound) {
            rackDepth = 0;
        }
                
        
        // For example, aisle width 2 and rack depth 1.2 give 1 + 1.2 = 2.2 meters.
        return distance + rackDepth;
    }

    static double getCraneLowerBound(final StackerCraneSystem craneSystem, int craneIdx, final boolean inbound) {
        // The rail location minus the left-side clearance. For example, rail 10 with clearance 2.2
        // gives 7.8; getCraneUpperBound adds the right-side clearance instead.
        return craneSystem.getStackerCrane(craneIdx).getRailLocation(METER) - getCraneClearance(craneSystem, craneIdx, inbound, true);
    }

    static double getCraneUpperBound(final StackerCraneSystem craneSystem, int craneIdx, final boolean inbound) {
        return craneSystem.getStackerCrane(craneIdx).getRailLocation(METER) + getCraneClearance(craneSystem, craneIdx, inbound, false);
    }
    
    static int getRackIndexOfCell(StorageCell cell) {
        if (cell == null) {
            throw new RuntimeException("Internal error: cell is null");
        }
        // The cell's rack number is converted with the same rules as for cell pointers.
        int cellRackIndex = cell.getRack();
        return toRackIndex(cell.getStorage(), cellRackIndex);
    }

    static int getRackIndexOfPointer(CellPointer cellPointer) {
        if (cellPointer == null) {
            throw new RuntimeException("Internal error: cell is null");
        }
        // The pointer's unit number is treated as its rack number.
        int pointerRackIndex = cellPointer.getUnit();
        return toRackIndex(cellPointer.getStorage(), pointerRackIndex);
    }

    static int toRackIndex(Storage<?> storage, int cellRackIndex) {
        if (storage == null) {
            throw new RuntimeException("Internal error: storage is null");
        }
        // Maps a rack number to the index whose getRackRange contains it. For example, with single
        // racks at the sides rack 3 gives 1; with a left passage racks 1 and 2 give 1; without one
        // racks 1 and 2 give 0.
        if (storage.getRackPlacement() == RACK_PLACEMENT_BACK_TO_BACK) {
            return storage.getPlaceSingleRacksAtSides()
                   ? cellRackIndex / 2
                   : storage.getLeftPassage() > 0
                     ? (cellRackIndex + 1) / 2
                     : (cellRackIndex - 1) / 2
                    ;
        }
        if (storage.getRackPlacement() == RACK_PLACEMENT_STAND_ALONE) {
            // Stand-alone racks shift down by one only when loading is not reversed and there is
            // no left passage.
            return !storage.isLoadingDirectionReversed() && !(storage.getLeftPassage() > 0) ? cellRackIndex - 1 : cellRackIndex;
        }
        throw new RuntimeException(String.format("Internal error: unsupported rack placement %s",  storage.getRackPlacement()));
    }
    
    static Pair<Integer, Integer> getRackRange(Storage<?> storage, int craneIndex) {
        if (craneIndex < 0) {
            throw new RuntimeException("Internal error: stacker crane index should be positive");
        }
        if (storage == null) {
            throw new RuntimeException("Internal error: storage is null");
        }
        if (storage.getRackPlacement() == RACK_PLACEMENT_BACK_TO_BACK) {
            // The pair holds the first and last rack served by the crane. With single racks at the
            // sides, crane k serves racks 2k and 2k+1, so crane 1 serves racks 2 and 3.
            if (storage.getPlaceSingleRacksAtSides()) {
                return Pair.of(craneIndex * 2, craneIndex * 2 + 1);
            }
            else {
                if (storage.getLeftPassage() > 0) {
                    // With a left passage, crane 0 gets only rack 0 and crane 1 gets racks 1 and
                    // 2; the last index is capped at the number of racks minus one.
                    int firstRackIndex = max(craneIndex * 2 - 1, 0);
                    int lastRackIndex = min(craneIndex * 2, storage.getNumberOfRacks() - 1);
                    return Pair.of(firstRackIndex, lastRackIndex);
                }
                else {
                    // Without a left passage, crane 0 gets racks 1 and 2; the last index is again
                    // capped by the rack count.
                    int firstRackIndex = max(craneIndex * 2 + 1, 0);
                    int lastRackIndex = min(craneIndex * 2 + 2, storage.getNumberOfRacks() - 1);
                    return Pair.of(firstRackIndex, lastRackIndex);
                }
            }
        }
        else if (storage.getRackPlacement() == RACK_PLACEMENT_STAND_ALONE) {
            // Each stand-alone crane serves a single rack, shifted by one under the same condition
            // that toRackIndex uses.
            int firstRackIndex = craneIndex;
            if (!storage.isLoadingDirectionReversed() && !(storage.getLeftPassage() > 0)) {
                firstRackIndex++;
            }
            return Pair.of(firstRackIndex, firstRackIndex);
        }
        throw new RuntimeException(String.format("Internal error: unsupported rack placement %s",  storage.getRackPlacement()));
    }

    static PointNode findNearestPointNodeAt(Level level, Point point, double z, Point closestOnMarkup) {
        // Accepts every candidate point, so only distance decides.
        return findPointNodeMatching(level, point, p -> true, z, closestOnMarkup);
    }

    static PointNode findNearestPointNode(Level level, Point point, double z) {
        return findNearestPointNodeAt(level, point, z, null);
    }

    static PointNode findPointNodeMatching(Level level, Point point, Predicate<Point> filter, double z, Point closestOnMarkup) {
        if (level == null) {
            return null;
        }

        // Candidates are the PointNodes inside the level's networks plus those placed directly as
        // level markups; a null level yields null.
        List<PointNode> ppnNodes = level.getNetworks().stream()
                                        .flatMap(network -> network.nodes().stream())
                                        .filter(PointNode.class::isInstance)
                                        .map(PointNode.class::cast)
                                        .collect(Collectors.toList());
        ppnNodes.addAll(level.getMarkups().stream()
                             .filter(PointNode.class::isInstance)
                             .map(PointNode.class::cast)
                             .collect(Collectors.toList()));

        return findNearestElement(ppnNodes, point, filter, z, closestOnMarkup);
    }

    static double getNetworkZ(INetwork<?, ?> network) {
        // ConveyorNetwork is tested before Network; anything else, including null, raises an error
        // that names the network.
        if (network instanceof ConveyorNetwork<?> convNetwork) {
            return convNetwork.getZ();
        } else if (network instanceof Network<?, ?> basicNetwork) {
            return basicNetwork.getZ();
        } else {
            throw new RuntimeException("Internal error: undefined network type to get z for network [%s]".formatted(network == null ? "null" : network));
        }
    }

    static <NE extends INetworkMarkupElement> NE findNearestElement(List<NE> elements, Point refPoint, Predicate<Point> filter, double z, Point closestOnMarkup) {
        double minDistance = MAX_VALUE;
        double d = 0;
        INetworkMarkupElement nearest = null;

        // The caller's refPoint has its z changed per element inside the loop and is restored
        // after it.
        double initialZ = refPoint.getZ();
        Point closest = new Point();
        for (INetworkMarkupElement e : elements) {
            if(e instanceof MarkupShape shape) {
                // z is reset before each element, so the height corrections of earlier shapes
                // never accumulate.
                refPoint.z = initialZ;
                // Moves the reference height into the shape's frame by subtracting the shape's
                // outside-level z and, when present, its network's z. For example, initial z 0,
                // requested z 5, shape z 2 and network z 1 give a search height of 2.
                double correctedZ = z - shape.getOutsideLevelZ();
                if (e.getNetwork() != null) {
                    correctedZ = correctedZ - getNetworkZ(e.getNetwork());
                }
                refPoint.z += correctedZ;

                d = e.getNearestPoint(refPoint, closest);
                // The filter sees the closest point on the element, not the element itself. The
                // strict comparison keeps the earliest element on ties, and elements that are not
                // MarkupShapes are never considered.
                if (d < minDistance && filter.test(closest)) {
                    minDistance = d;
                    nearest = e;
                    if (closestOnMarkup != null) {
                        // The closest point is copied into the caller's Point only when a new best
                        // is found, so it ends up matching the returned element.
                        closestOnMarkup.setLocation(closest);
                    }
                }
            }
        }

        // Restores the caller's original height before returning; the result is null when nothing
        // passed the filter.
        refPoint.z = initialZ;

        //noinspection unchecked
        return (NE) nearest;
    }

    static ConveyorPath findNearestConveyorPath(Level level, Point point, double z) {
        return findNearestConveyorPathAt(level, point, z, null);
    }

    static ConveyorPath findNearestConveyorPathAt(Level level, Point point, double z, Point closestOnMarkup) {
        return findConveyorPathMatching(level, point, p -> true, z, closestOnMarkup);
    }

    static ConveyorPath findConveyorPathMatching(Level level, Point point, Predicate<Point> filter, double z, Point closestOnMarkup) {
        if (level == null) {
            return null;
        }

        // Candidates are the paths of the level's conveyor networks that are ConveyorPaths, plus
        // ConveyorPaths placed directly as level markups.
        List<ConveyorPath> paths = level.getConveyorNetworks().stream()
                                        .flatMap(network -> network.paths().stream())
                                        .filter(ConveyorPath.class::isInstance)
                                        .map(ConveyorPath.class::cast)
                                        .collect(Collectors.toList());
        paths.addAll(level.getMarkups().stream()
                          .filter(ConveyorPath.class::isInstance)
                          .map(ConveyorPath.class::cast)
                          .collect(Collectors.toList()));

        return findNearestElement(paths, point, filter, z, closestOnMarkup);
    }

    static StackerCraneIOSystemUnit findCraneIOUnit(Level level, Point point,
                                                    StackerCraneIOSystemType ioType,
                                                    Predicate<Point> filter,
                                                    double z, Point closestOnMarkup) {
        // Both I/O types dispatch to the matching level search with the same filter, height and
        // output point.
        return switch (ioType) {
            case CONVEYOR -> findConveyorPathMatching(level, point, filter, z, closestOnMarkup);
            case POINT_NODE -> findPointNodeMatching(level, point, filter, z, closestOnMarkup);
        };
    }

    static StackerCraneIOSystemUnit findCraneIOUnitNear(Level level, Point point, StackerCraneIOSystemType ioType, double z, Point closestOnMarkup) {
        return findCraneIOUnit(level, point, ioType, p -> true, z, closestOnMarkup);
    }

    static StackerCraneIOSystemUnit findCraneIOUnitInList(List<StackerCraneIOSystemUnit> units, Point point,
                                                          StackerCraneIOSystemType ioType, Predicate<Point> filter,
                                                          double z, Point closestOnMarkup) {
        return switch (ioType) {
            // The supplied units are narrowed to the class the I/O type calls for before the
            // shared nearest-element search.
            case CONVEYOR -> findNearestElement(
                    units.stream().filter(ConveyorPath.class::isInstance).map(ConveyorPath.class::cast).collect(Collectors.toList()),
                    point, filter, z, closestOnMarkup
            );
            case POINT_NODE -> findNearestElement(
                    units.stream().filter(PointNode.class::isInstance).map(PointNode.class::cast).collect(Collectors.toList()),
                    point, filter, z, closestOnMarkup
            );
            // Any other I/O type yields null instead of an error.
            default -> null;
        };
    }

    static StackerCraneIOSystemUnit findCraneIOUnitInListNear(
            List<StackerCraneIOSystemUnit> units, Point point, StackerCraneIOSystemType ioType, double z, Point closestOnMarkup) {
        return findCraneIOUnitInList(units, point, ioType, p -> true, z, closestOnMarkup);
    }

    static StackerCraneIOSystemUnit findNearestCraneIOUnit(List<StackerCraneIOSystemUnit> units, Point point,
                                                           StackerCraneIOSystemType ioType, double z) {
        // Neither filters candidates nor reports the closest point.
        return findCraneIOUnitInListNear(units, point, ioType, z, null);
    }
}
