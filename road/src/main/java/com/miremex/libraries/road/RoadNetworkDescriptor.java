/*
 * Turns a road network's markup into the traffic model and then runs it. refresh builds everything
 * once, in a fixed order: roads, then intersections, then the logical graph, then side parts in
 * two passes, then stop lines, and last the lanes' neighbour links and segments, data sources and
 * highlighter. It then schedules step, which reschedules itself and, in each round, resets the
 * control points, lets every car register and then react, and offers waiting cars again. Cars
 * enter through addCar or tryPlaceCar and leave through remove_cars_xjal. Markup-keyed maps record
 * which cars are where, for the count, queue and speed queries.
 */
package com.miremex.libraries.road;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentList;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.AbstractRoadSidePart;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadConnectionPoint;
import com.miremex.engine.markup.RoadLaneConnector;
import com.miremex.engine.markup.RoadNetwork;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.markup.TrafficLight;
import com.miremex.engine.presentation.UtilitiesColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The road network descriptor block: one for each road network, made by {@link CarStartupConf}
 * unless the model places one. It builds the network's graphs from the markup
 * ({@link #refresh()}): the physical graph (a node at each lane end, a guideline arc along each
 * lane and through each intersection lane connector), the logical graph (a node for the lanes
 * that end or start together at a road end, an arc for each road direction and each connector)
 * and the lane segments of each road direction; and the control points on the guidelines: the
 * stops of stop lines (signals from their traffic lights), crossings, merges and splits of the
 * connectors, the parts of parking lots and bus stops. It places cars, removes them, moves them
 * all forward in steps, and answers the route and traffic queries of the cars, blocks and data
 * sources. Internal lengths are pixels of the network's space; speeds and accelerations are per
 * second.
 */
public class RoadNetworkDescriptor extends CarBlock_xjal {
    /** Period of the traffic update, in seconds: below the 0.3 s within which cars schedule their own events. */
    static final double STEP_SECONDS = 0.25;

    /**
     * Speed (km/h) a car drives into its parking space or bus stop with: the "length" of the road
     * side part, which cars read as the speed to pass it with.
     */
    private static final double SIDE_STOP_KPH = 10;

    /** The road network (markup) this descriptor is for. */
    public RoadNetwork roadNetwork;

    /** The cars in the network. */
    public final AgentList<Car_xjal> cars = new AgentArrayList<>(this);

    /**
     * Made lazily at the end of refresh, so highlightCar needs refresh to have run first.
     */
    Highlighter_xjal<Agent> highlighter_xjal;

    /**
     * Guideline ids are the arc count just before addArc, so a guideline's id equals its arc index
     * here.
     */
    private final Graph<RoadNode, Guideline> physicalGraph = new Graph<>();
    /**
     * RoadSegment ids follow the same rule: the logical arc count at creation.
     */
    private final Graph<LogicalRoadGraphNode, RoadSegment> logicalGraph = new Graph<>();
    /**
     * A connection point and the point it is connected to both map to one node, so two lane ends
     * that meet share a single node.
     */
    private final Map<RoadConnectionPoint, RoadNode> roadNodes = new LinkedHashMap<>();
    private final Map<Road, PolylineContainer> roadGeometry = new LinkedHashMap<>();
    private final Map<Road, MultilaneRoadSegment[]> roadLanes = new LinkedHashMap<>();
    /**
     * Maps a road and one of its lane-end destinations to the logical node at the end of that
     * direction; findNode reads it.
     */
    private final Map<Pair<Road, RoadTrafficLibraryConstants.CarRoadDestination>, LogicalRoadGraphNode> roadEnds = new LinkedHashMap<>();
    /**
     * The points that step resets every round; stop lines' TrafficStops go to trafficStops
     * instead.
     */
    private final List<IdentifiedPoint> controlPoints = new ArrayList<>();
    private final List<TrafficStop> trafficStops = new ArrayList<>();
    /**
     * Stops added through addTrafficStop start at 0 passes.
     */
    private final Map<TrafficStop, Integer> stopPasses = new LinkedHashMap<>();
    private final Map<StopLine<?>, StopLineGroup> stopLineGroups = new LinkedHashMap<>();
    private final Map<ParkingLot, ParkingLotRoadPart> parkingLotParts = new LinkedHashMap<>();
    private final Map<BusStop, BusStopSidePart> busStopParts = new LinkedHashMap<>();
    private final Map<Guideline, LaneTrafficCounter> connectorCounters = new LinkedHashMap<>();
    /**
     * The longest connector length per intersection; an intersection with no built connector gets
     * 0.
     */
    private final Map<Intersection, Double> intersectionDistances = new LinkedHashMap<>();
    /**
     * A set is made the first time a car enters a markup and is afterwards only emptied, never
     * removed.
     */
    private final Map<AbstractRoadMarkup, Set<Car_xjal>> carsOnMarkup = new LinkedHashMap<>();
    /**
     * Set only when a car enters a road, so it keeps the direction of the last road the car was
     * on.
     */
    private final Map<Car_xjal, Boolean> carDirections = new LinkedHashMap<>();
    private final Map<Car_xjal, Double> carSpeeds = new LinkedHashMap<>();
    private final Map<Agent, Car_xjal> carsByAgent = new LinkedHashMap<>();
    private final List<CarRoadState> waitingCars = new ArrayList<>();
    /**
     * Pre-incremented in nextCarId, so the first id is 1.
     */
    private int carCount;
    private int failures;
    /**
     * Guards refresh so the graphs are built and step is scheduled only once.
     */
    private boolean built;

    public RoadNetworkDescriptor() {
    }

    public RoadNetwork getRoadNetwork() {
        return roadNetwork;
    }

    // ---- units ----

    private Agent space() {
        // Every conversion uses the scale of the network's owner agent, so lengths are pixels of
        // that space.
        return roadNetwork.getOwner();
    }

    double toInternalLength(double value, LengthUnits units) {
        return space().toPixels(value, units);
    }

    double fromInternalLength(double value, LengthUnits units) {
        return space().toLengthUnits(value, units);
    }

    /**
     * The same conversion as fromInternalLength: the value is read as pixels.
     */
    double fromLengthUnits(double value, LengthUnits units) {
        return fromInternalLength(value, units);
    }

    double toInternalSpeed(double value, SpeedUnits units) {
        // The value goes to m/s, and metres per second are scaled as metres to pixels while time
        // stays in seconds: 36 km/h is 10 m/s, which with 10 px per metre is 100 px/s.
        return toInternalLength(units.convertTo(value, SpeedUnits.MPS), LengthUnits.METER);
    }

    double fromInternalSpeed(double value, SpeedUnits units) {
        // The reverse of toInternalSpeed: pixels per second go to metres per second and then to
        // the asked units.
        return SpeedUnits.MPS.convertTo(fromInternalLength(value, LengthUnits.METER), units);
    }

    double toInternalAcceleration(double value, AccelerationUnits units) {
        // Scaled like speed: the metre part of m/s² goes to pixels and seconds stay.
        return toInternalLength(units.convertTo(value, AccelerationUnits.MPS_SQ), LengthUnits.METER);
    }

    double fromInternalAcceleration(double value, AccelerationUnits units) {
        return AccelerationUnits.MPS_SQ.convertTo(fromInternalLength(value, LengthUnits.METER), units);
    }

    /** Lowest speed the cars' look-ahead is reckoned with: 10 km/h. */
    double getMinSpeed() {
        // 10 km/h is about 2.78 m/s, returned in pixels per second.
        return toInternalSpeed(10, SpeedUnits.KPH);
    }

    // ---- graphs ----

    Graph<RoadNode, Guideline> getPhysicalGraph() {
        return physicalGraph;
    }

    Graph<RoadNode, Guideline> getGraph() {
        // Another name for the physical graph.
        return physicalGraph;
    }

    Graph<LogicalRoadGraphNode, RoadSegment> getLogicalGraph() {
        return logicalGraph;
    }

    /** The physical node at a lane end (a road's or an intersection's connection point). */
    RoadNode getRoadNode(RoadConnectionPoint point) {
        return roadNodes.get(point);
    }

    PolylineContainer getRoadGeometry(Road road) {
        return roadGeometry.get(road);
    }

    /**
     * Builds the graphs and control points of the network from its markup (once), and starts the
     * traffic update.
     */
    void refresh() {
        // Any later call returns here, so markup changed after the first build is not picked up.
        if (built) {
            return;
        }
        built = true;
        // Roads first: the lane-end nodes they make are what buildIntersection looks up for each
        // connector.
        for (AbstractRoadMarkup element : roadNetwork.getElements()) {
            if (element instanceof Road) {
                buildRoad((Road) element);
            }
        }
        for (AbstractRoadMarkup element : roadNetwork.getElements()) {
            if (element instanceof Intersection) {
                buildIntersection((Intersection) element);
            }
        }
        // Needs the physical arcs of every lane; the map's insertion order makes logical node ids
        // follow road order.
        for (Road road : roadLanes.keySet()) {
            buildLogicalRoad(road);
        }
        // Reads the logical nodes at both ends of each connector, which the road loop above
        // produces.
        buildLogicalConnectors();
        // The side parts' ways split the lanes' segments first, and then the parts are put on the
        // segments: a split makes new segments without the control points of the one it splits.
        for (boolean attach : new boolean[]{false, true}) {
            for (AbstractRoadMarkup element : roadNetwork.getElements()) {
                if (element instanceof ParkingLot) {
                    buildParkingLot((ParkingLot) element, attach);
                } else if (element instanceof BusStop) {
                    buildBusStop((BusStop) element, attach);
                }
            }
        }
        // Stop lines after the side parts, whose ways in and out split the lanes' segments.
        for (AbstractRoadMarkup element : roadNetwork.getElements()) {
            if (element instanceof StopLine) {
                buildStopLine((StopLine<?>) element);
            }
        }
        // The same 10 m, in pixels, is passed to every lane's rebuildSegments.
        double shift = toInternalLength(10, LengthUnits.METER);
        for (MultilaneRoadSegment[] lanes : roadLanes.values()) {
            for (MultilaneRoadSegment lane : lanes) {
                // A direction with no lanes leaves a null entry.
                if (lane != null) {
                    // Runs after side parts and stop lines have inserted their points and control
                    // points, so the links and segments see the final guidelines.
                    lane.buildNeighbourLinks();
                    lane.rebuildSegments(shift);
                }
            }
        }
        // Data sources are set only after the graphs and control points are complete.
        for (AbstractRoadMarkup element : roadNetwork.getElements()) {
            if (element instanceof Road) {
                ((Road) element).setDataSource(new RoadTrafficDataSource((Road) element, this));
            } else if (element instanceof Intersection) {
                ((Intersection) element).setDataSource(new IntersectionDataSource((Intersection) element, this));
            }
        }
        if (highlighter_xjal == null) {
            highlighter_xjal = new Highlighter_xjal<>(this);
            highlighter_xjal.setOwner_xjal(this, null);
            highlighter_xjal.create();
        }
        // The first round runs at the current model time; each step then schedules the next.
        getEngine().schedule(time(), this::step);
    }

    private void buildRoad(Road road) {
        double laneWidth = roadNetwork.getLaneWidth();
        // The axis container has lane index -1; levelWith and outline measure offsets along it.
        PolylineContainer axis = new PolylineContainer(road.getAxisMarkupSegments(), road, null, true, -1, laneWidth, this);
        roadGeometry.put(road, axis);
        // Index 0 is the forward direction and 1 the backward one.
        MultilaneRoadSegment[] lanes = new MultilaneRoadSegment[2];
        for (int side = 0; side < 2; side++) {
            boolean forward = side == 0;
            int count = forward ? road.getForwardLanesCount() : road.getBackwardLanesCount();
            if (count == 0) {
                continue;
            }
            List<RoadLink> chain = new ArrayList<>();
            List<PolylineContainer> containers = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Each lane's path is the axis shifted by the negated lane offset. Backward lanes
                // are reversed so that every guideline runs in its driving direction.
                Polyline path = axis.getPath().buildOffset(-road.getLaneOffset(i, forward), true);
                if (!forward) {
                    path = path.reverse();
                }
                PolylineContainer container = new PolylineContainer(lines(path), road, null, forward, i, laneWidth, this);
                containers.add(container);
                chain.add(new RoadLink(container, i, road,
                        forward ? road.getForwardIncomingConnectionPoint(i) : road.getBackwardIncomingConnectionPoint(i),
                        forward ? road.getForwardOutgoingConnectionPoint(i) : road.getBackwardOutgoingConnectionPoint(i)));
            }
            // One MultilaneRoadSegment holds all the lanes of one direction.
            MultilaneRoadSegment lane = new MultilaneRoadSegment(new ArrayList<>(List.of(chain)), this, laneWidth);
            lanes[side] = lane;
            for (int i = 0; i < count; i++) {
                RoadLink link = chain.get(i);
                // Made right before addArc so that its id matches its arc index.
                Guideline guideline = new Guideline(physicalGraph.getArcs().size(), containers.get(i), i, lane);
                lane.addGuideline(guideline, i);
                // A lane's start node sits at position 0 and its end node at the guideline's
                // length.
                RoadNode start = node(link.getStartPoint(), lane, i, 0, true);
                RoadNode end = node(link.getEndPoint(), lane, i, guideline.getPolyline().getLength(), false);
                physicalGraph.addArc(guideline, start, end);
            }
        }
        roadLanes.put(road, lanes);
    }

    /** Line markup segments through the points of a polyline. */
    private static List<MarkupSegment> lines(Polyline path) {
        List<MarkupSegment> result = new ArrayList<>();
        for (LineSegment s : path.getSegments()) {
            result.add(new MarkupSegmentLine(s.getStart().getX(), s.getStart().getY(), 0, s.getEnd().getX(), s.getEnd().getY(), 0));
        }
        return result;
    }

    /**
     * The physical node at a lane end, made (and added to the graph) on first use: a lane starts
     * ({@code starts}) or ends at {@code point}; the point it is joined to shares the node.
     */
    private RoadNode node(RoadConnectionPoint point, MultilaneRoadSegment lane, int laneIndex, double position, boolean starts) {
        // For a direct road-to-road join, the first lane seen creates the node with its own side
        // filled, and the connected point's side is left without a lane. When the lane on the
        // other side is built later, the lookup finds the node and fills in that half.
        RoadNode node = roadNodes.get(point);
        if (node == null) {
            RoadConnectionPoint other = point.getConnectedPoint();
            node = starts
                    ? new RoadNode(physicalGraph.getNodes().size(), point, lane, laneIndex, position, other, null, -1, 0)
                    : new RoadNode(physicalGraph.getNodes().size(), other, null, -1, 0, point, lane, laneIndex, position);
            physicalGraph.addNode(node);
            roadNodes.put(point, node);
            if (other != null) {
                // Registers the connected point too, so the far side finds this node instead of
                // making a second one.
                roadNodes.put(other, node);
            }
        } else if (starts) {
            node.setStartConnector(lane);
            node.setStartLaneIndex(laneIndex);
            node.setStartPosition(position);
        } else {
            node.setEndConnector(lane);
            node.setEndLaneIndex(laneIndex);
            node.setEndPosition(position);
        }
        return node;
    }

    private void buildIntersection(Intersection intersection) {
        double laneWidth = roadNetwork.getLaneWidth();
        double longest = 0;
        List<Guideline> connectors = new ArrayList<>();
        for (RoadLaneConnector connector : intersection.getLaneConnectors()) {
            // Connectors whose ends are not lane ends of built roads have no node and are skipped.
            RoadNode from = roadNodes.get(connector.getFrom());
            RoadNode to = roadNodes.get(connector.getTo());
            if (from == null || to == null) {
                continue;
            }
            // The connector takes the direction and lane index of the lane it leads into.
            PolylineContainer container = new PolylineContainer(List.of(connector.getSegment()), intersection, null,
                    connector.getTo().isForward(), connector.getTo().getLaneIndex(), laneWidth, this);
            Guideline guideline = new Guideline(physicalGraph.getArcs().size(), container, connector.getTo().getLaneIndex(), null);
            physicalGraph.addArc(guideline, from, to);
            // Links are set both ways, between the connector and the last segment of the incoming
            // lane and between it and the first segment of the outgoing lane. arcIn and arcOut
            // pick road lanes over connectors that share the node.
            guideline.firstSegment().linkPrevious(arcIn(from).lastSegment());
            arcIn(from).lastSegment().linkNext(guideline.firstSegment());
            guideline.lastSegment().linkNext(arcOut(to).firstSegment());
            arcOut(to).firstSegment().linkPrevious(guideline.lastSegment());
            LaneTrafficCounter counter = new LaneTrafficCounter(this);
            connector.setDataSource(counter);
            connectorCounters.put(guideline, counter);
            connectors.add(guideline);
            longest = Math.max(longest, guideline.getPolyline().getLength());
        }
        intersectionDistances.put(intersection, longest);
        boolean rightHand = roadNetwork.getDrivingDirection() == ROAD_RIGHT_HAND;
        for (int i = 0; i < connectors.size(); i++) {
            for (int j = i + 1; j < connectors.size(); j++) {
                Guideline a = connectors.get(i), b = connectors.get(j);
                Graph<RoadNode, Guideline>.Arc arcA = physicalGraph.getArc(a), arcB = physicalGraph.getArc(b);
                // Pairs that share a destination or a source are merges or splits, handled below,
                // not crossings.
                if (arcA.getDest() == arcB.getDest() || arcA.getSource() == arcB.getSource()) {
                    continue;
                }
                // Only the first intersection of the two polylines is used, so connectors that
                // cross twice get one crossing.
                CarPositionState crossing = a.getPolyline().firstIntersectionInfo(b.getPolyline());
                if (crossing != null) {
                    // Each polyline's distance to the crossing picks the segment of that guideline
                    // which holds it.
                    GuidelineSegment segmentA = segmentAt(a, crossing.getDistance());
                    GuidelineSegment segmentB = segmentAt(b, crossing.getOtherDistance());
                    CrossingControl control = new CrossingControl(crossing.getPoint(), segmentA, 0, segmentB, 0, laneWidth, rightHand);
                    segmentA.addControlPoint(control);
                    segmentB.addControlPoint(control);
                    controlPoints.add(control);
                }
            }
        }
        // Connectors grouped by the node they reach and the node they leave; a group of two or
        // more is a merge or a split.
        Map<RoadNode, List<Guideline>> byDest = new LinkedHashMap<>(), bySource = new LinkedHashMap<>();
        for (Guideline g : connectors) {
            byDest.computeIfAbsent(physicalGraph.getArc(g).getDest().getValue(), n -> new ArrayList<>()).add(g);
            bySource.computeIfAbsent(physicalGraph.getArc(g).getSource().getValue(), n -> new ArrayList<>()).add(g);
        }
        for (Map.Entry<RoadNode, List<Guideline>> merge : byDest.entrySet()) {
            if (merge.getValue().size() > 1) {
                // A merge control goes on the first segment of the road lane leaving the shared
                // node, with a 20 m distance in pixels.
                GuidelineSegment into = arcOut(physicalGraph.getNode(merge.getKey())).firstSegment();
                List<GuidelineSegment> points = new ArrayList<>();
                for (Guideline g : merge.getValue()) {
                    points.add(g.lastSegment());
                }
                MergingControlPoint control = new MergingControlPoint(into.getStart(), points, into, 0, toInternalLength(20, LengthUnits.METER), rightHand);
                into.addControlPoint(control);
                controlPoints.add(control);
            }
        }
        for (Map.Entry<RoadNode, List<Guideline>> split : bySource.entrySet()) {
            if (split.getValue().size() > 1) {
                // A split control goes at the end of the last segment of the road lane entering
                // the shared node.
                GuidelineSegment center = arcIn(physicalGraph.getNode(split.getKey())).lastSegment();
                List<GuidelineSegment> points = new ArrayList<>();
                for (Guideline g : split.getValue()) {
                    points.add(g.firstSegment());
                }
                SplitControlPoint control = new SplitControlPoint(center.getEnd(), center, points, laneWidth, toInternalLength(20, LengthUnits.METER));
                center.addControlPoint(control);
                controlPoints.add(control);
            }
        }
    }

    private Guideline arcIn(RoadNode node) {
        return arcIn(physicalGraph.getNode(node));
    }

    private Guideline arcIn(Graph<RoadNode, Guideline>.Node node) {
        // A node can also have connector arcs in, so the first arc with a lane, the road lane, is
        // preferred; otherwise the first arc in is used.
        for (Graph<RoadNode, Guideline>.Arc arc : node.getArcsIn()) {
            if (arc.getValue().getLane() != null) {
                return arc.getValue();
            }
        }
        return node.getFirstArcIn().getValue();
    }

    private Guideline arcOut(RoadNode node) {
        return arcOut(physicalGraph.getNode(node));
    }

    private Guideline arcOut(Graph<RoadNode, Guideline>.Node node) {
        // The same preference as arcIn, for arcs leaving the node.
        for (Graph<RoadNode, Guideline>.Arc arc : node.getArcsOut()) {
            if (arc.getValue().getLane() != null) {
                return arc.getValue();
            }
        }
        return node.getFirstArcOut().getValue();
    }

    /** The segment of {@code guideline} that holds the point {@code distance} along it. */
    private static GuidelineSegment segmentAt(Guideline guideline, double distance) {
        // The polyline's segment index is used directly as the guideline segment index.
        return guideline.getSegments().get(guideline.getPolyline().pointAndSegmentAt(distance).getSecond());
    }

    /**
     * The logical graph: for each road direction a node at the lanes' start and one at their end,
     * joined by an arc over the lanes; and an arc for each intersection connector.
     */
    private void buildLogicalRoad(Road road) {
        MultilaneRoadSegment[] lanes = roadLanes.get(road);
        for (int side = 0; side < 2; side++) {
            MultilaneRoadSegment lane = lanes[side];
            if (lane == null) {
                continue;
            }
            boolean forward = side == 0;
            List<RoadNode> starts = new ArrayList<>(), ends = new ArrayList<>();
            double length = 0;
            // The first guideline of each lane gives the start and end nodes; the arc's length is
            // the longest lane, so lanes of 100 and 104 give 104.
            for (int i = 0; i < lane.getLaneCount(); i++) {
                Guideline g = lane.getLaneGuidelines(i).get(0);
                starts.add(physicalGraph.getArc(g).getSource().getValue());
                ends.add(physicalGraph.getArc(g).getDest().getValue());
                length = Math.max(length, g.getPolyline().getLength());
            }
            // Each direction gets two new logical nodes of its own; roads are joined only by
            // connector arcs.
            LogicalRoadGraphNode start = logicalNode(starts);
            LogicalRoadGraphNode end = logicalNode(ends);
            logicalGraph.addArc(new RoadSegment(logicalGraph.getArcs().size(), lane, 0, length), start, end);
            roadEnds.put(new Pair<>(road, forward ? RoadTrafficLibraryConstants.CarRoadDestination.END_OF_FORWARD_LANE
                    : RoadTrafficLibraryConstants.CarRoadDestination.END_OF_BACKWARD_LANE), end);
        }
    }

    /** An arc of the logical graph for each intersection connector, from the road end it leaves to the road start it reaches. */
    private void buildLogicalConnectors() {
        for (Graph<RoadNode, Guideline>.Arc arc : physicalGraph.getArcs()) {
            List<LogicalRoadGraphNode> from = arc.getSource().getValue().getLaneSegments();
            List<LogicalRoadGraphNode> to = arc.getDest().getValue().getLaneSegments();
            // Only connector arcs, which have no lane, are added, and only between nodes that have
            // logical nodes; the first logical node at each end is used.
            if (arc.getValue().getLane() == null && !from.isEmpty() && !to.isEmpty()) {
                logicalGraph.addArc(new RoadSegment(logicalGraph.getArcs().size(), arc.getValue()), from.get(0), to.get(0));
            }
        }
    }

    private LogicalRoadGraphNode logicalNode(List<RoadNode> edges) {
        LogicalRoadGraphNode node = new LogicalRoadGraphNode(logicalGraph.getNodes().size(), edges);
        logicalGraph.addNode(node);
        return node;
    }

    // ---- side parts ----

    /** The guidelines of the lanes on one side of a road, lane 0 first. */
    private List<Guideline> sideGuidelines(Road road, boolean forward) {
        List<Guideline> result = new ArrayList<>();
        // Lane 0 comes first; parking lots and bus stops use it.
        MultilaneRoadSegment lane = roadLanes.get(road)[forward ? 0 : 1];
        if (lane != null) {
            for (int i = 0; i < lane.getLaneCount(); i++) {
                result.add(lane.getLaneGuidelines(i).get(0));
            }
        }
        return result;
    }

    /** Distance along {@code guideline} of the point nearest to the one {@code offset} along its road's axis. */
    private double levelWith(Guideline guideline, Road road, double offset) {
        // Lane guidelines are offset from the axis, and on curves their lengths differ from it. So
        // the axis point at offset is projected onto the guideline rather than the offset being
        // reused.
        return guideline.getPolyline().lengthTo(roadGeometry.get(road).getPath().pointAtLength(offset));
    }

    private void buildStopLine(StopLine<?> stopLine) {
        Road road = stopLine.getRoad();
        boolean forward = stopLine.isOnForwardSide();
        List<TrafficStop> stops = new ArrayList<>();
        MultilaneRoadSegment lane = roadLanes.get(road)[forward ? 0 : 1];
        // Without a speed limit sign the limit is infinite. Otherwise the sign's value is read in
        // m/s and converted to pixels per second.
        double limit = stopLine.isSpeedLimitSign() ? toInternalSpeed(stopLine.getSpeedLimit(SpeedUnits.MPS), SpeedUnits.MPS) : Double.POSITIVE_INFINITY;
        TrafficLight light = stopLine.getTrafficLight();
        for (Guideline guideline : sideGuidelines(road, forward)) {
            // Every lane gets its own stop at the level of the stop line.
            double distance = levelWith(guideline, road, stopLine.getOffset());
            GuidelineSegment segment = segmentAt(guideline, distance);
            double along = distance - segment.getStartDistance();
            Vec2D point = segment.pointAtDistance(along);
            // With a light the stop starts with the light's current signal for this stop line;
            // without one the stop has no signal.
            TrafficStop stop = light != null
                    ? new TrafficStop(point, segment, along, lane, stopLine, limit, light.getSignal(stopLine), 0)
                    : new TrafficStop(point, segment, along, lane, stopLine, limit);
            segment.addControlPoint(stop);
            stops.add(stop);
            addTrafficStop(stop);
        }
        if (!stops.isEmpty()) {
            // The group's road is taken from its first stop.
            StopLineGroup group = new StopLineGroup(stopLine, lane, stops, stops.get(0).getRoad());
            for (TrafficStop stop : stops) {
                stop.setGroup(group);
            }
            stopLineGroups.put(stopLine, group);
        }
        if (light != null) {
            // The listener keeps the stops list, and every change of the light pushes the new
            // signal to all of them.
            light.addListener(() -> {
                for (TrafficStop stop : stops) {
                    stop.setSignal(light.getSignal(stopLine));
                }
            });
        }
    }

    /**
     * A parking lot along the outer lane of its side: the road part at its start and, for each
     * space, a way in from the lane to the back of the space and a way back out to the same point
     * of the lane (cars reverse out).
     */
    private void buildParkingLot(ParkingLot lot, boolean attach) {
        Road road = lot.getRoad();
        boolean forward = lot.isOnForwardSide();
        List<Guideline> guidelines = sideGuidelines(road, forward);
        // With no lanes on that side, neither pass builds anything.
        if (guidelines.isEmpty()) {
            return;
        }
        Guideline guideline = guidelines.get(0);
        MultilaneRoadSegment lane = roadLanes.get(road)[forward ? 0 : 1];
        double start = levelWith(guideline, road, lot.getOffset());
        // The sign of the sideways offset, chosen from the driving direction.
        double side = roadNetwork.getDrivingDirection() == ROAD_RIGHT_HAND ? -1 : 1;
        // Reaches from the lane's centre line to the back of a space: a 5 deep space with lanes
        // 3.5 wide gives 6.75.
        double depth = lot.getSpaceLength() + roadNetwork.getLaneWidth() / 2;
        List<Double> entries = new ArrayList<>();
        for (int k = 0; k < lot.getSpaceCount(); k++) {
            // Each entry sits at the middle of its space: with start 40 and spaces 2.5 wide, space
            // 0 is at 41.25 and space 1 at 43.75.
            double in = start + (k + 0.5) * lot.getSpaceWidth();
            entries.add(in);
            // Both passes recompute the entries and insert the points; the first pass ends before
            // any part is attached.
            guideline.insertPoint(guideline.getPolyline().pointAtLength(in));
        }
        if (!attach) {
            return;
        }
        GuidelineSegment partSegment = segmentAt(guideline, start);
        ParkingLotRoadPart part = new ParkingLotRoadPart(guideline.getPolyline().pointAtLength(start), partSegment,
                start - partSegment.getStartDistance(), lane, lot, toInternalSpeed(SIDE_STOP_KPH, SpeedUnits.KPH));
        partSegment.addControlPoint(part);
        parkingLotParts.put(lot, part);
        for (double in : entries) {
            Vec2D at = guideline.getPolyline().pointAtLength(in);
            // The segment a quarter space before the entry gives the lane's heading there. The
            // back of the space is that line, from the segment's start to the entry, shifted
            // sideways by depth.
            GuidelineSegment before = segmentAt(guideline, in - lot.getSpaceWidth() / 4);
            Vec2D back = new LineSegment(before.getStart(), at).createOffset(side * depth).getEnd();
            // The way in runs from the lane to the back of the space; the way out is the same line
            // reversed.
            ParkingLotLane space = new ParkingLotLane(lot, part, guideline, new Polyline(at, back), new Polyline(back, at),
                    toInternalLength(20, LengthUnits.METER), depth);
            part.addSpace(space);
        }
        lot.setDataSource(new ParkingLotDataSourceImpl(lot, part, this));
    }

    private void buildBusStop(BusStop busStop, boolean attach) {
        Road road = busStop.getRoad();
        boolean forward = busStop.isOnForwardSide();
        List<Guideline> guidelines = sideGuidelines(road, forward);
        if (guidelines.isEmpty()) {
            return;
        }
        Guideline guideline = guidelines.get(0);
        double start = levelWith(guideline, road, busStop.getOffset());
        // The bay beside the outer lane: a ramp out one lane wide, along the stop, a ramp back in at its end.
        double width = roadNetwork.getLaneWidth(), ramp = Math.min(width, busStop.getLength() / 4);
        double side = roadNetwork.getDrivingDirection() == ROAD_RIGHT_HAND ? -1 : 1;
        Polyline lanePath = guideline.getPolyline();
        // The bay leaves the lane at start+ramp, runs one lane width aside from start+2·ramp to
        // start+length−ramp, and rejoins at start+length. With start 50, length 20 and ramp 3.5
        // those points are 53.5, 57 to 66.5, and 70.
        List<Vec2D> bay = new ArrayList<>(List.of(lanePath.pointAtLength(start + ramp)));
        bay.addAll(lanePath.subPathByDistance(start + 2 * ramp, start + busStop.getLength() - ramp).buildOffset(side * width, true).getPoints());
        bay.add(lanePath.pointAtLength(start + busStop.getLength()));
        // The bay's two ends become guideline points, so the split branches off exactly there.
        guideline.insertPoint(bay.get(0));
        guideline.insertPoint(bay.get(bay.size() - 1));
        if (!attach) {
            return;
        }
        GuidelineSegment segment = segmentAt(guideline, start);
        BusStopSidePart part = new BusStopSidePart(guideline.getPolyline().pointAtLength(start), segment,
                start - segment.getStartDistance(), roadLanes.get(road)[forward ? 0 : 1], busStop, toInternalSpeed(SIDE_STOP_KPH, SpeedUnits.KPH));
        segment.addControlPoint(part);
        part.setSplit(new RoadSplit(busStop, part, guideline, new Polyline(bay), toInternalLength(RoadTrafficLibraryConstants.BUS_STOP_LENGTH, LengthUnits.METER), width, this));
        busStopParts.put(busStop, part);
        busStop.setDataSource(new BusStopDataSource(busStop, this));
    }

    RoadSidePart findParkingLotPart(ParkingLot lot) {
        return parkingLotParts.get(lot);
    }

    RoadSidePart getParkingLotPart(ParkingLot lot) {
        return parkingLotParts.get(lot);
    }

    RoadSidePart findBusStopPart(BusStop busStop) {
        return busStopParts.get(busStop);
    }

    StopLineGroup findStopLineGroup(StopLine<?> stopLine) {
        return stopLineGroups.get(stopLine);
    }

    LogicalRoadGraphNode findNode(Pair<Road, RoadTrafficLibraryConstants.CarRoadDestination> roadEnd) {
        return roadEnds.get(roadEnd);
    }

    TrafficLight getTrafficLight(StopLine<?> stopLine) {
        return stopLine.getTrafficLight();
    }

    double getIntersectionDistance(Intersection intersection) {
        Double d = intersectionDistances.get(intersection);
        // 0 for an intersection the build never reached.
        return d == null ? 0 : d;
    }

    /** Intermediate nodes the route to a side part or stop line group must pass: the model gives none. */
    List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> getViaNodes(RoadTag target) {
        return Collections.emptyList();
    }

    /** The piece of {@code polyline} from the point {@code offset} along it, in its direction there, as long as the segment there. */
    LineSegment getSegmentAt(Polyline polyline, double offset) {
        Pair<Vec2D, Integer> at = polyline.pointAndSegmentAt(offset);
        LineSegment segment = polyline.getSegments().get(at.getSecond());
        // A segment that starts at the point and has the direction and length of the polyline
        // segment holding it: with (0,0)-(10,0) and offset 4 it is (4,0)-(14,0).
        return new LineSegment(at.getFirst(), at.getFirst().add2(segment.getEnd().subtract(segment.getStart())));
    }

    /** The outline (a closed rectangle) of a side part: along the road over its length, one lane deep. */
    private Polyline outline(AbstractRoadSidePart part) {
        Polyline axis = roadGeometry.get(part.getRoad()).getPath();
        // −1 when the part's side matches right-hand driving (forward side with right-hand
        // driving, backward side with left-hand driving), +1 otherwise.
        double side = part.isOnForwardSide() == (roadNetwork.getDrivingDirection() == ROAD_RIGHT_HAND) ? -1 : 1;
        int lanes = part.isOnForwardSide() ? part.getRoad().getForwardLanesCount() : part.getRoad().getBackwardLanesCount();
        // The near edge lies past half the median and all lanes of that side. A median of 2 and
        // two lanes 3.5 wide put the rectangle between 8 and 11.5 from the axis.
        double near = part.getRoad().getMedianStripWidth() / 2 + lanes * roadNetwork.getLaneWidth();
        Polyline edge = axis.subPathByDistance(part.getOffset(), part.getOffset() + part.getLength());
        Polyline inner = edge.buildOffset(side * near, true);
        Polyline outer = edge.buildOffset(side * (near + roadNetwork.getLaneWidth()), true);
        // The inner edge runs forward and the outer edge backward, and the first point is repeated
        // to close the ring.
        List<Vec2D> points = new ArrayList<>(inner.getPoints());
        List<Vec2D> back = new ArrayList<>(outer.getPoints());
        Collections.reverse(back);
        points.addAll(back);
        points.add(inner.getFirstPoint());
        return new Polyline(points);
    }

    Polyline getBusStopOutline(BusStop busStop) {
        return outline(busStop);
    }

    Polyline getParkingLotOutline(ParkingLot lot) {
        return outline(lot);
    }

    // ---- routes ----

    /**
     * Shortest path over the logical graph (by length) from any of {@code from} to any of
     * {@code to}, or null when there is none.
     */
    GraphPath<LogicalRoadGraphNode, RoadSegment> findPath(List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> from,
                                                         List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> to) {
        // Dijkstra's search with a linear scan for the next node; the start nodes begin at
        // distance 0.
        Map<Graph<LogicalRoadGraphNode, RoadSegment>.Node, Double> distance = new LinkedHashMap<>();
        Map<Graph<LogicalRoadGraphNode, RoadSegment>.Node, Graph<LogicalRoadGraphNode, RoadSegment>.Arc> via = new LinkedHashMap<>();
        Set<Graph<LogicalRoadGraphNode, RoadSegment>.Node> done = new LinkedHashSet<>();
        for (Graph<LogicalRoadGraphNode, RoadSegment>.Node n : from) {
            distance.put(n, 0.0);
        }
        while (true) {
            Graph<LogicalRoadGraphNode, RoadSegment>.Node next = null;
            for (Map.Entry<Graph<LogicalRoadGraphNode, RoadSegment>.Node, Double> e : distance.entrySet()) {
                if (!done.contains(e.getKey()) && (next == null || e.getValue() < distance.get(next))) {
                    next = e.getKey();
                }
            }
            // No unfinished node is left, so no target can be reached.
            if (next == null) {
                return null;
            }
            // A node that is both a start and a target counts only once it is reached through an
            // arc, so such a path has at least one arc.
            if (to.contains(next) && (!from.contains(next) || via.containsKey(next))) {
                GraphPath<LogicalRoadGraphNode, RoadSegment> path = new GraphPath<>();
                path.addNode(next);
                // Walks the arcs back and stops at the first start node, so the path does not run
                // on through an earlier visit of a start.
                for (Graph<LogicalRoadGraphNode, RoadSegment>.Node n = next; via.containsKey(n); n = via.get(n).getSource()) {
                    path.prepend(via.get(n), via.get(n).getSource());
                    if (from.contains(via.get(n).getSource())) {
                        break;
                    }
                }
                return path;
            }
            done.add(next);
            for (Graph<LogicalRoadGraphNode, RoadSegment>.Arc arc : next.getArcsOut()) {
                double d = distance.get(next) + length(arc.getValue());
                Double old = distance.get(arc.getDest());
                // A start node is relaxed on its first incoming arc even when that arc is longer,
                // so a loop back to it can be recorded. Any node whose distance changes is
                // reopened.
                if (old == null || d < old || (from.contains(arc.getDest()) && !via.containsKey(arc.getDest()))) {
                    distance.put(arc.getDest(), d);
                    via.put(arc.getDest(), arc);
                    done.remove(arc.getDest());
                }
            }
        }
    }

    /** A path from {@code from} through each of {@code via} in turn to {@code to}, or null. */
    GraphPath<LogicalRoadGraphNode, RoadSegment> findPath(List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> from,
                                                         List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> via,
                                                         List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> to) {
        GraphPath<LogicalRoadGraphNode, RoadSegment> path = null;
        List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> start = from;
        List<List<Graph<LogicalRoadGraphNode, RoadSegment>.Node>> legs = new ArrayList<>();
        for (Graph<LogicalRoadGraphNode, RoadSegment>.Node n : via) {
            // Each via node is a one-node leg, searched in order, and the target list is the last
            // leg.
            legs.add(List.of(n));
        }
        legs.add(to);
        for (List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> leg : legs) {
            GraphPath<LogicalRoadGraphNode, RoadSegment> part = findPath(start, leg);
            if (part == null) {
                return null;
            }
            if (path == null) {
                path = part;
            } else {
                path.appendPath(part);
            }
            // The next leg starts at the node the previous one ended on: from A via B to C or D, A
            // to B is searched and then B to C or D.
            start = List.of(part.lastNode());
        }
        return path;
    }

    private static double length(RoadSegment arc) {
        // With a node, the length is the end offset minus the start offset (0 to the longest lane
        // for a road direction). Otherwise it is the sum of the guideline lengths.
        if (arc.getNode() != null) {
            return arc.getEndOffset() - arc.getStartOffset();
        }
        double length = 0;
        for (Guideline g : arc.getGuidelines()) {
            length += g.getPolyline().getLength();
        }
        return length;
    }

    // ---- cars ----

    int nextCarId() {
        return ++carCount;
    }

    Car_xjal getCar(Agent agent) {
        return carsByAgent.get(agent);
    }

    /**
     * A car waits to be placed on a lane (see {@link #tryPlaceCar}); a car that starts in a parking
     * lot is made at once (its block puts it in a free space).
     */
    void addCar(CarRoadState state) {
        // A state with lane info makes the car at once; any other waits in waitingCars for its
        // block's placement.
        if (state.getLaneInfo() != null) {
            makeCar(state.getAgent());
        } else {
            waitingCars.add(state);
        }
    }

    void removeCar(CarRoadState state) {
        // Only drops a waiting state; a car already made is untouched.
        waitingCars.remove(state);
    }

    /**
     * Places a waiting car at a lane's start node, when no car stands there and the cars on the
     * lane are beyond the distance it needs to stop behind them, as its following reckons it
     * ({@code Car_xjal.getStoppingDistance}, with the largest gap a car draws). The car is made (not
     * yet in the network): its block puts it on the node.
     */
    boolean tryPlaceCar(CarRoadState state, Graph<RoadNode, Guideline>.Node node) {
        // A car still standing on the node blocks placement.
        if (node.getValue().getCar() != null) {
            return false;
        }
        Graph<RoadNode, Guideline>.Arc out = node.getFirstArcOut();
        if (out != null) {
            double v = state.getInitialSpeed();
            // The stopping distance in metres is the length, plus 1.6·v, plus 3, plus
            // dv²/(1.6·maxDecel). With length 4.5, v 10 and deceleration 5 it is 4.5+16+3+12.5 =
            // 36.
            java.util.function.DoubleUnaryOperator stopping = dv -> state.getLength() + 1.6 * v + 3 + dv * dv / (1.6 * state.getMaxDeceleration());
            // Cars within the full stopping distance are checked, each against the distance for
            // the speed difference. One at 25 m doing 10 needs 23.5 and allows placement; a
            // stopped one at 30 m needs 36 and blocks it.
            for (Car_xjal car : out.getValue().carsBetween(0, toInternalLength(stopping.applyAsDouble(v), LengthUnits.METER))) {
                if (Tolerances.isLessOrEqual(fromInternalLength(car.getGuidelinePosition(), LengthUnits.METER), stopping.applyAsDouble(Math.max(0, v - car.getSpeed())))) {
                    return false;
                }
            }
        }
        // A node with no arc out is placed without the check.
        makeCar(state.getAgent());
        return true;
    }

    private Car_xjal makeCar(Agent agent) {
        Car_xjal car = new Car_xjal(this, agent);
        // The car is owned and listed in cars before start, so the next step already moves it.
        car.setOwner_xjal(this, cars);
        cars.add(car);
        carsByAgent.put(agent, car);
        car.create();
        car.setComparators(new ToleranceComparator(1e-9), new ToleranceComparator(1e-6), new ToleranceComparator(1e-6), new ToleranceComparator(1e-6));
        car.start();
        return car;
    }

    /** The car has left the network: it is taken out of the descriptor. */
    void remove_cars_xjal(Car_xjal car) {
        // Clears every per-car map and empties the car from every markup set; stop passes and
        // failures are kept.
        cars.remove(car);
        carsByAgent.remove(car.agent);
        carDirections.remove(car);
        carSpeeds.remove(car);
        for (Set<Car_xjal> on : carsOnMarkup.values()) {
            on.remove(car);
        }
    }

    /** Takes a car out of the network at once (before its block reports an error). */
    void detachCar(Car_xjal car) {
        // The car's control is torn down before the bookkeeping removes it.
        car.control.onDestroy();
        remove_cars_xjal(car);
    }

    // ---- the traffic update ----

    /**
     * Every {@link #STEP_SECONDS}: the control points forget their registrations, every car on the
     * markup registers with those ahead of it, then every car looks at its obstacles and sets its
     * acceleration; cars waiting to enter the network are offered again.
     */
    private void step() {
        // Only these three kinds hold per-round registrations; other points in the list keep their
        // state.
        for (IdentifiedPoint point : controlPoints) {
            if (point instanceof CrossingControl) {
                ((CrossingControl) point).clearEntries();
            } else if (point instanceof MergingControlPoint) {
                ((MergingControlPoint) point).reset();
            } else if (point instanceof SplitControlPoint) {
                ((SplitControlPoint) point).clearPending();
            }
        }
        // A copy, because cars leave the list while they update.
        List<Car_xjal> moving = new ArrayList<>(cars);
        for (Car_xjal car : moving) {
            car.resetPassedDistance();
            car.updateAtMarkup();
        }
        // Every car registers with the control points before any car reads them; cars removed
        // during the first loop are skipped.
        for (Car_xjal car : moving) {
            if (cars.contains(car)) {
                car.updateRoadPosition();
            }
        }
        // A set, so each CarEnter block is recalculated once however many of its cars wait.
        Set<CarEnter<?>> enters = new LinkedHashSet<>();
        for (CarRoadState state : waitingCars) {
            enters.add(state.getEnter());
        }
        for (CarEnter<?> enter : enters) {
            enter.hold.recalculateConditions();
        }
        // The 0.25 s period is converted to model time.
        getEngine().schedule(time() + toModelTime(STEP_SECONDS, SECOND), this::step);
    }

    void addTrafficStop(TrafficStop stop) {
        trafficStops.add(stop);
        // Registers the stop with 0 passes so onStopPassed counts from there.
        stopPasses.put(stop, 0);
    }

    void addControlPoint(SplitControlPoint point) {
        // Registers the point on its center segment and in controlPoints, so step resets it;
        // removeControlPoint undoes both.
        point.getCenter().addControlPoint(point);
        controlPoints.add(point);
    }

    /** A lane change merge: put at the start of the segment it merges into. */
    void addLaneEndpoint(MergingControlPoint point) {
        point.getMergePoint().addControlPoint(point);
        controlPoints.add(point);
    }

    void removeControlPoint(MergingControlPoint point) {
        // Unregisters from the segment only if the point was in the list, so null or a repeated
        // removal does nothing.
        if (point != null && controlPoints.remove(point)) {
            point.getMergePoint().removeControlPoint(point);
        }
    }

    void removeControlPoint(SplitControlPoint point) {
        if (point != null && controlPoints.remove(point)) {
            point.getCenter().removeControlPoint(point);
        }
    }

    // ---- markup occupancy and figures ----

    /** A car enters a markup: on a road, {@code forward} tells the direction it drives. */
    void onMarkupEntered(AbstractRoadMarkup markup, boolean forward, Car_xjal car) {
        carsOnMarkup.computeIfAbsent(markup, m -> new LinkedHashSet<>()).add(car);
        if (markup instanceof Road) {
            carDirections.put(car, forward);
        } else if (markup instanceof Intersection && car.getCurrentEdge() != null) {
            LaneTrafficCounter counter = connectorCounters.get(car.getCurrentEdge());
            if (counter != null) {
                counter.recordArrival();
            }
        }
        onEnterMarkup(car.agent, markup);
    }

    void onMarkupExited(AbstractRoadMarkup markup, boolean forward, Car_xjal car) {
        // carDirections is left as it is, so the direction of the last road outlives the exit.
        Set<Car_xjal> on = carsOnMarkup.get(markup);
        if (on != null) {
            on.remove(car);
        }
        onExitMarkup(car.agent, markup);
    }

    private List<Agent> agentsOn(AbstractRoadMarkup markup, Boolean forward, int lane) {
        List<Agent> result = new ArrayList<>();
        for (Car_xjal car : carsOnMarkup.getOrDefault(markup, Collections.emptySet())) {
            // A null direction or a negative lane matches any; the direction tested is the car's
            // last road direction.
            if ((forward == null || forward.equals(carDirections.get(car))) && (lane < 0 || car.getLaneIndex() == lane)) {
                result.add(car.agent);
            }
        }
        return result;
    }

    List<Agent> getRoadCars(Road road, boolean forward) {
        return agentsOn(road, forward, -1);
    }

    int countRoadCars(Road road, boolean forward) {
        return getRoadCars(road, forward).size();
    }

    int countLaneCars(Road road, boolean forward, int laneIndex) {
        return agentsOn(road, forward, laneIndex).size();
    }

    /**
     * The cars of a lane that move slower than {@code queueCheckSpeedMPS}, counted from the end of
     * the lane back to the first faster one, at most {@code maxCarsCount}.
     */
    int getQueueSize(Road road, boolean forward, int laneIndex, int maxCarsCount, double queueCheckSpeedMPS) {
        List<Car_xjal> lane = new ArrayList<>();
        for (Car_xjal car : carsOnMarkup.getOrDefault(road, Collections.emptySet())) {
            if (Boolean.valueOf(forward).equals(carDirections.get(car)) && car.getLaneIndex() == laneIndex) {
                lane.add(car);
            }
        }
        // Sorted by position, highest first, so the count starts from the front of the lane.
        lane.sort((a, b) -> Double.compare(b.getGuidelinePosition(), a.getGuidelinePosition()));
        int queue = 0;
        for (Car_xjal car : lane) {
            // The count stops at the first car at or above the speed, or at the cap: front-to-back
            // speeds 0, 0.5, 3, 0 with threshold 1 give 2.
            if (queue >= maxCarsCount || car.getSpeed() >= queueCheckSpeedMPS) {
                break;
            }
            queue++;
        }
        return queue;
    }

    /** A car on a road reports its offset and speed (m/s). */
    void updateCarPosition(Road road, boolean forward, double offset, double speed) {
    }

    /** Mean speed (m/s) of the cars driving one direction of a road; 0 without cars. */
    double getRoadSpeed(Road road, boolean forward, double position) {
        double sum = 0;
        int n = 0;
        for (Car_xjal car : carsOnMarkup.getOrDefault(road, Collections.emptySet())) {
            if (Boolean.valueOf(forward).equals(carDirections.get(car))) {
                // Averages all cars in that direction: speeds 4 and 8 give 6.
                sum += car.getSpeed();
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    List<Agent> getIntersectionCars(Intersection intersection) {
        return agentsOn(intersection, null, -1);
    }

    int countIntersectionCars(Intersection intersection) {
        return getIntersectionCars(intersection).size();
    }

    List<Agent> getCarsAt(BusStop busStop) {
        return agentsOn(busStop, null, -1);
    }

    int countCarsAt(BusStop busStop) {
        return getCarsAt(busStop).size();
    }

    List<Agent> carsIn(ParkingLot lot) {
        return agentsOn(lot, null, -1);
    }

    int carCount(ParkingLot lot) {
        return carsIn(lot).size();
    }

    // ---- reports and callbacks: the model's actions ----

    void onStopPassed(TrafficStop stop) {
        // Adds one pass; a stop never passed to addTrafficStop starts at 1.
        stopPasses.merge(stop, 1, Integer::sum);
    }

    void reportFailure(Car_xjal car) {
        // Every failure kind, a lost way or a failed lane change, lands here and is counted before
        // the model is told.
        failures++;
        onFailure(car.agent);
    }

    void reportWayNotFound(Car_xjal car) {
        reportFailure(car);
    }

    void reportLaneChangeFailure(Car_xjal car) {
        reportFailure(car);
    }

    void highlightCar(Car_xjal car) {
        // Needs the highlighter that refresh creates.
        highlighter_xjal.highlightCar(car, UtilitiesColor.red);
    }

    /** The model's action when a car enters the network. */
    public void onEnterNetwork(Agent car) {
    }

    public void onExitNetwork(Agent car) {
    }

    /**
     * onMarkupEntered and onMarkupExited call this after their bookkeeping, so an override already
     * sees the car counted on or removed from the markup.
     */
    public void onEnterMarkup(Agent car, AbstractRoadMarkup markup) {
    }

    public void onExitMarkup(Agent car, AbstractRoadMarkup markup) {
    }

    public void onChangeLane(Agent car, Road road, boolean forward, int fromLane, int toLane) {
    }

    public void onStop(Agent car, Road road, boolean forward) {
    }

    public void onResumeMoving(Agent car, Road road, boolean forward) {
    }

    public void onClickCar(Agent car) {
    }

    /**
     * reportFailure calls this after failures has been counted.
     */
    public void onFailure(Agent car) {
    }
}
