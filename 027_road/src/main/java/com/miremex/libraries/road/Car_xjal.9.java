package com.miremex.libraries.road;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Statechart;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.Road;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Car_xjal extends Agent implements ICar {
    
    //-----------------------------------------------------------------------------------------------------------------
    // Service Fields (externally visible, important)
    //-----------------------------------------------------------------------------------------------------------------
    public RoadNetworkDescriptor roadNetworkDescriptor;
    @MireMexInternalCodegenAPI
    private static String[] lookupStrings;

    //-----------------------------------------------------------------------------------------------------------------
    // Internal Service Fields (externally invisible, important)
    //-----------------------------------------------------------------------------------------------------------------
    private Trajectory routeFollower;
    private double arcStartPosition;
    private double acceleration;
    private Vec2D currentSideStop;
    private StopEvent stopEvent;
    private SegmentEndEvent segmentEndEvent;
    private GuidelineSegment currentSegment;
    private double blockingDistance;
    private double lengthRemaining;
    private Graph<RoadNode, Guideline>.Node currentNode; // current physical node
    private Graph<RoadNode, Guideline>.Arc currentArc; // current physical arc
    private MultilaneRoadSegment currentLane;
    private Guideline controlPoint; // current guideline
    private AbstractRoadMarkup currentMarkup; // current physical area
    private boolean reversed;
    private int laneIndex; // current lane line
    private SideStop currentSpot;
    private RoadSidePart approachLink;
    private Graph<RoadNode, Guideline>.Arc nextArc;
    private MultilaneRoadSegment currentLaneFinder;
    private StopLineGroup laneGuide;
    private Graph<RoadNode, Guideline>.Arc nextArc2;
    private MultilaneRoadSegment exitLane;
    private Graph<LogicalRoadGraphNode, RoadSegment>.Node initialNode;
    private Graph<LogicalRoadGraphNode, RoadSegment>.Node targetNode;
    private PositionKind conflictType;
    private ToleranceComparator currentLane2;
    private ToleranceComparator distanceComparator;
    private Guideline laneChangeArc;
    private double lastProgress;
    private double laneOffset;
    private double lanePosition;
    private double exitProgress;
    private Route plannedRoute;
    private GraphPath<LogicalRoadGraphNode, RoadSegment> routePath;
    private MergingControlPoint laneChangeMovement;
    private double energyUse;
    /**
     * Transient, so default serialization skips these sets. The annotation marks them for custom
     * handling.
     */
    @MireMexCustomSerialization
    private transient Set<ControlPoint> blockers;
    private SplitControlPoint mergePoint;
    @MireMexCustomSerialization
    private transient Set<Car_xjal> ignoredCars;
    private double pedestrianDistance;
    private double intersectionTime;
    private boolean beingNosed;
    private double changeTime;
    private double changeEndPosition;
    public Statechart<control_state> control = new Statechart(this, (short) 7);
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atSourceNode = control_state.atSourceNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atPhysicalArc = control_state.atPhysicalArc;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atTargetLogicalNode = control_state.atTargetLogicalNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atWrongPhysicalNode = control_state.atWrongPhysicalNode;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNode3 = control_state.tryingToFindRouteAtNode3;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state inLane = control_state.inLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state changingLane = control_state.changingLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state movingInLane = control_state.movingInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state movingToSideStopInLane = control_state.movingToSideStopInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state approachingSideStop = control_state.approachingSideStop;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state atSideStop = control_state.atSideStop;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state leavingSideStop = control_state.leavingSideStop;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNode2 = control_state.tryingToFindRouteAtNode2;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNodeInLane = control_state.tryingToFindRouteAtNodeInLane;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final control_state tryingToFindRouteAtNode1 = control_state.tryingToFindRouteAtNode1;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;
    
    //-----------------------------------------------------------------------------------------------------------------
    // Inner Classes
    //-----------------------------------------------------------------------------------------------------------------
    enum PositionKind { ON_TRAJECTORY, CROSSING, MERGING, SPLIT }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Internal Service Methods (externally invisible, important)
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * computes route to the desired logical node
     */
    private RoadEdgeRefs computeRoute(LogicalRoadGraphNode dest) {
        // Route from the car's current state to a logical node. With partial set, the logical
        // graph is searched from startNodes to destNodes. Otherwise the target is reachable from
        // the current lane or arc, and only reverseLane or reverseArc and endNode are filled. When
        // no path is found, this returns a result whose graph is null and whose name is set,
        // instead of throwing.
        RoadEdgeRefs result = new RoadEdgeRefs();
        
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> startNodes = new ArrayList<>();
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> destNodes = new ArrayList<>();
        
        boolean partial = false;
        
        // Node states start from every logical node the current physical node belongs to. Asking
        // for one of those nodes as the destination is an error.
        if(control.isStateActive(atSourceNode)
                ||control.isStateActive(atWrongPhysicalNode)
                ||control.isStateActive(tryingToFindRouteAtNode1)
                ||control.isStateActive(tryingToFindRouteAtNode2)
                ||control.isStateActive(tryingToFindRouteAtNode3)
                ||control.isStateActive(atTargetLogicalNode)) {
            if(currentNode.getValue().getLaneSegments().size() > 0) {
                for(LogicalRoadGraphNode sourceNode : currentNode.getValue().getLaneSegments()) {
                    if(sourceNode == dest) {
                        throw error("INTERNAL ERROR: Trying to send car to the logical not where the car is currently located");
                    }
                }
                for(LogicalRoadGraphNode sourceNode : currentNode.getValue().getLaneSegments()) {
                    startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(sourceNode));
                }
                destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(dest));
                partial = true;
            } else {
                throw error("INTERNAL ERROR: Physical road graph node is node associated with any logical road graph node");
            }
        } else if(control.isStateActive(inLane)
                ||control.isStateActive(atSideStop)
                ||control.isStateActive(tryingToFindRouteAtNodeInLane)
                ||control.isStateActive(changingLane)) {
            // Lane states start from the logical nodes that can be left from the car's position on
            // the lane. If dest is among them, no search is needed.
            boolean exitLocal = false;
            List<LogicalRoadGraphNode> exitNodes = null;
            try {
                if(control.isStateActive(inLane)||control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    exitNodes = currentLane.getGroupsAt(getCurrentEdge(), getPosition2());
                } else if(control.isStateActive(atSideStop)) {
                    exitNodes = currentSpot.getBasicGuideline().getLane()
                            .getGroupsAt(currentSpot.getBasicGuideline(), currentSpot.getEndSegment().getStartDistance());
                } else if(control.isStateActive(changingLane)) {
                    // During a lane change the position used is where the change ends, so the
                    // route starts from where the car will be.
                    exitNodes = currentLane.getGroupsAt(laneChangeArc, changeEndPosition);
                }
            } catch (Exception e) { error(e, "INTERNAL ERROR: Cannot calculate route from current position"); }
            if(exitNodes.size() > 0) {
                // The loop stops at dest. Nodes already added to startNodes are then unused,
                // because partial stays false.
                for(LogicalRoadGraphNode sourceNode : exitNodes) {
                    if(sourceNode == dest) {
                        exitLocal = true;
                        break;
                    } else {
                        startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(sourceNode));
                    }
                }
                if(exitLocal) {
                    if(control.isStateActive(inLane)
                            ||control.isStateActive(tryingToFindRouteAtNodeInLane)
                            ||control.isStateActive(changingLane)) {
                        result.reverseLane = currentLane;
                    } else if(control.isStateActive(atSideStop)) {
                        result.reverseLane = currentSpot.getBasicGuideline().getLane();
                    }
                    result.endNode = roadNetworkDescriptor.getLogicalGraph().getNode(dest);
                } else {
                    destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(dest));
                    partial = true;
                }
            } else {
                throw error("INTERNAL ERROR: No possible exit logical nodes for current position at multilane road segment");
            }
        } else if(control.isStateActive(atPhysicalArc)) {
            List<LogicalRoadGraphNode> sourceNodes = currentArc.getDest().getValue().getLaneSegments();
            RoadNode destNode = currentArc.getDest().getValue();
            // When the destination node of the arc already lies in dest, the current arc alone
            // reaches the target.
            if(!dest.getEdges().contains(destNode)) {
                if(sourceNodes.size() > 0) {
                    for(LogicalRoadGraphNode p : sourceNodes) {
                        startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                    }
                    destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(dest));
                    partial = true;
                } else {
                    throw error("INTERNAL ERROR: Physical road graph node is not associated with any logical road graph node");
                }
            } else {
                result.reverseArc = currentArc;
                result.endNode = roadNetworkDescriptor.getLogicalGraph().getNode(dest);
            }
        } else {
            throw error("INTERNAL ERROR: Cannot calculate route from current state of car");
        }
        
        if(partial) {
            result.graph = roadNetworkDescriptor.findPath(startNodes, destNodes);
            if(result.graph != null) {
                if(result.graph.getArcs().size() > 0) {
                    // The start lane or arc recorded follows the state. Node states leave both
                    // null.
                    if(control.isStateActive(inLane)||control.isStateActive(tryingToFindRouteAtNodeInLane)||control.isStateActive(changingLane)) {
                        result.lane = currentLane;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSideStop)) {
                        result.lane = currentSpot.getBasicGuideline().getLane();
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atPhysicalArc)) {
                        result.arc = currentArc;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSourceNode)
                            ||control.isStateActive(atWrongPhysicalNode)
                            ||control.isStateActive(tryingToFindRouteAtNode1)
                            ||control.isStateActive(tryingToFindRouteAtNode2)
                            ||control.isStateActive(tryingToFindRouteAtNode3)
                            ||control.isStateActive(atTargetLogicalNode)){
                        // car stands at a node: no start lane or arc to set
                    } else {
                        throw error("INTERNAL ERROR: Inconsistent state");
                    }
                } else {
                    throw error("INTERNAL ERROR: Inconsistent state: path contains 0 arcs");
                }
            } else {
                // A missing path is reported through name, and graph stays null.
                result.name = "Path not found over logical graph";
            }
        }
        return result;
    }

    /**
     * computes route to the desired routing control point
     */
    private RoadEdgeRefs computeRouteToControlPoint(RoadSidePart controlPoint) {
        // Defaults to finishing on the control point's own lane. The branches below only switch to
        // a graph search or to a local start node.
        RoadEdgeRefs result = new RoadEdgeRefs();
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> startNodes = new ArrayList<>();
        ArrayList<Graph<LogicalRoadGraphNode, RoadSegment>.Node> destNodes = new ArrayList<>();
        boolean partial = false;
        result.reverseLane = controlPoint.getLane();
        result.roadSidePart = controlPoint;
        if(control.isStateActive(atSourceNode)
                ||control.isStateActive(atWrongPhysicalNode)
                ||control.isStateActive(tryingToFindRouteAtNode1)
                ||control.isStateActive(tryingToFindRouteAtNode2)
                ||control.isStateActive(tryingToFindRouteAtNode3)
                ||control.isStateActive(atTargetLogicalNode)) {
            partial = true;
            // Collect "entry" nodes from the chosen routing control point
            List<LogicalRoadGraphNode> entryNodes = controlPoint.getLane().getGroupsForConnector(controlPoint);
            if(entryNodes.size() > 0) {
                for(LogicalRoadGraphNode p : entryNodes) {
                    destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                }
            } else {
                // With no entry nodes, this is reported through name, and destNodes stays empty
                // for any search that follows.
                result.name = "INTERNAL ERROR: There are no entry logical nodes for dest routing control point";
            }
            if(currentNode.getValue().getLaneSegments().size() > 0) {
                for(LogicalRoadGraphNode p: currentNode.getValue().getLaneSegments()) {
                    // If the car's node is already an entry node of the connector, no search is
                    // needed. The start nodes are still collected but are ignored once partial is
                    // false.
                    if(entryNodes.contains(p)) {
                        result.reverseLane = controlPoint.getLane();
                        result.roadSidePart = controlPoint;

                        partial = false;
                    }
                }
                for(LogicalRoadGraphNode p: currentNode.getValue().getLaneSegments()) {
                    startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                }
            } else {
                throw error("INTERNAL ERROR: Physical road graph node is not associated with any logical road graph node");
            }
        } else if(control.isStateActive(inLane)
                ||control.isStateActive(atSideStop)
                ||control.isStateActive(tryingToFindRouteAtNodeInLane)
                ||control.isStateActive(changingLane)) {
            partial = true;

            // During a lane change the lane is taken from the change arc. Otherwise it is the
            // current lane or the lane of the side stop.
            MultilaneRoadSegment lane = null;
            if(control.isStateActive(inLane)||control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                lane = currentLane;
            } else if(control.isStateActive(changingLane)) {
                lane = laneChangeArc.getLane();
            } else {
                lane = currentSpot.getBasicGuideline().getLane();
            }
            if(controlPoint.getLane() == lane) {
                Guideline theGuideline = null;
                if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    theGuideline = getCurrentEdge();
                } else if(control.isStateActive(changingLane)) {
                    theGuideline = laneChangeArc;
                } else {
                    theGuideline = currentSpot.getBasicGuideline();
                }
                double position = 0.0;
                if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    position = getPosition2();
                } else if(control.isStateActive(changingLane)) {
                    position = changeEndPosition;
                } else {
                    position = currentSpot.getEndSegment().getStartDistance();
                }
                // Same lane, and a connector segment is reachable from the current guideline and
                // position, so the car can drive straight to the control point.
                if(lane.findConnectorSegment(controlPoint, theGuideline, position) != null) {
                    result.reverseLane = lane;
                    result.roadSidePart = controlPoint;

                    partial = false;
                }
            }
            if(partial) {
                // Collect "entry" nodes from the chosen routing control point
                List<LogicalRoadGraphNode> aNodes = controlPoint.getLane().getGroupsForConnector(controlPoint);
                if(aNodes.size() > 0) {
                    for(LogicalRoadGraphNode p : aNodes) {
                        destNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                    }
                } else {
                    result.name = "INTERNAL ERROR: There are no entry logical nodes for " + "dest routing control point";
                }
                List<LogicalRoadGraphNode> exitNodes = null;
                if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                    exitNodes = currentLane.getGroupsAt(getCurrentEdge(), getPosition2());
                } else if(control.isStateActive(changingLane)) {
                    exitNodes = currentLane.getGroupsAt(laneChangeArc, changeEndPosition);
                } else if(control.isStateActive(atSideStop)) {
                    exitNodes = currentSpot.getBasicGuideline().getLane().getGroupsAt(currentSpot.getBasicGuideline(), currentSpot.getEndSegment().getStartDistance());
                }
                if(exitNodes.size() > 0) {
                    for(LogicalRoadGraphNode p : exitNodes) {
                        // An exit node that is also an entry node of the connector gives a local
                        // route through that node with no graph. Every exit node is still added to
                        // startNodes.
                        if(aNodes.contains(p)) {
                            result.lane = lane;
                            result.startNode = roadNetworkDescriptor.getLogicalGraph().getNode(p);
                            result.graph = null;
                            result.reverseLane = lane;
                            result.roadSidePart = controlPoint;

                            partial = false;
                        }
                        startNodes.add(roadNetworkDescriptor.getLogicalGraph().getNode(p));
                    }
                } else {
                    result.name = "INTERNAL ERROR: No possible exit logical nodes for " + "current position at multilane road segment";
                }
            }
        } else if(control.isStateActive(atPhysicalArc)) {
            error("Moving from physical arc to routing control point is not yet implemented");
        } else {
            throw error("INTERNAL ERROR: Cannot calculate route from current state of car");
        }
        if(partial) {
            // If user has specified intermediate control points, create path with those
            if(roadNetworkDescriptor.getViaNodes(controlPoint).size() > 0) {
                result.graph = roadNetworkDescriptor.findPath(startNodes, roadNetworkDescriptor.getViaNodes(controlPoint), destNodes);
            } else { // if no intermediate points, just create path from start to end
                result.graph =  roadNetworkDescriptor.findPath(startNodes, destNodes);
            }
            if(result.graph != null) {
                if(result.graph.getArcs().size() > 0) {
                    if(control.isStateActive(inLane) || control.isStateActive(tryingToFindRouteAtNodeInLane)) {
                        result.lane = currentLane;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(changingLane)) {
                        result.lane = currentLane;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSideStop)) {
                        result.lane = currentSpot.getBasicGuideline().getLane();
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atPhysicalArc)) {
                        result.arc = currentArc;
                        result.startNode = result.graph.firstNode();
                    } else if(control.isStateActive(atSourceNode)
                            ||control.isStateActive(atWrongPhysicalNode)
                            ||control.isStateActive(tryingToFindRouteAtNode1)
                            ||control.isStateActive(tryingToFindRouteAtNode2)
                            ||control.isStateActive(tryingToFindRouteAtNode3)
                            ||control.isStateActive(atTargetLogicalNode)){
                        // car stands at a node: no start lane or arc to set
                    } else {
                        throw error("INTERNAL ERROR: Inconsistent state");
                    }
                } else {
                    throw error("INTERNAL ERROR: Inconsistent state: path contains 0 arcs");
                }
            } else {
                result.name = "INTERNAL ERROR: Path not found over logical graph";
            }
        }
        return result;
    }

    /**
     * Copies every field of the search result onto the car, nulls included, so nothing from an
     * earlier route survives. Route is then built from the same result and the current markup.
     */
    private void applyRoute(RoadEdgeRefs searchResult) {
        exitLane  = searchResult.lane;
        nextArc2  = searchResult.arc;
        initialNode = searchResult.startNode;
        routePath = searchResult.graph;
        nextArc = searchResult.reverseArc;
        currentLaneFinder = searchResult.reverseLane;
        laneGuide = searchResult.roadPart;
        approachLink = searchResult.roadSidePart;
        targetNode = searchResult.endNode;

        // Initialize Route object that encapsulates set of path search result parameters
        plannedRoute = new Route(roadNetworkDescriptor, searchResult, currentMarkup);
    }
    
    /**
     * Offset is measured from the start of the first segment of the trajectory. It must be about 0
     * or clearly between 0 and the segment length, and any other value raises an error. For
     * example, on a 10 m segment an offset of 4 puts the car 4 m in and sets arcStartPosition to
     * 4, while an offset of 10 is rejected.
     */
    private void enterSegment(double offset) {
        blockers.clear();
        
        if(control.isStateActive(movingInLane)||control.isStateActive(atPhysicalArc)) {
            updateRouteArcs();
        }
        GuidelineSegment firstSegment = routeFollower.getFirst();
        // A partial segment means a lane change is ending. The base segment replaces it at the
        // head of the trajectory before onSegmentEntered runs, so handlers see the real segment.
        // The partial segment is detached only after that call.
        if(firstSegment instanceof PartialGuidelineSegment) {
            PartialGuidelineSegment miniSegment = (PartialGuidelineSegment)firstSegment;
            currentSegment = miniSegment.getBaseSegment();
            controlPoint = currentSegment.getGuideline();
            currentArc = roadNetworkDescriptor.getPhysicalGraph().getArc(controlPoint);
            currentSideStop = miniSegment.getStartPoint();
            // Entry position on the base segment comes from the partial segment rather than from
            // offset, so the offset argument is ignored on this path.
            arcStartPosition = miniSegment.getOffset2();
            
            routeFollower.setFirst(currentSegment);
            miniSegment.addCar(this);
            
            onSegmentEntered();
            
            miniSegment.detach();
            
            // fire the event
            control.fireEvent("LANE_CHANGING_FINISHED");

            changeTime = 0.0;
            roadNetworkDescriptor.removeControlPoint(laneChangeMovement);
            roadNetworkDescriptor.removeControlPoint(mergePoint);
            
            currentLane.addCar(this);
        } else {
            // Zero-length segments are rejected within the comparator's tolerance, not by exact
            // comparison.
            if(!distanceComparator.isClearlyGreater(firstSegment.getLength(), 0)) {
                throw error("INTERNAL ERROR: Cannot move over the segment with length = 0");
            }
            currentSegment = firstSegment;
            // Near-zero offsets take the exact start point instead of an interpolated one, which
            // keeps tolerance noise out of the position.
            if(distanceComparator.approxEquals(offset, 0)) {
                currentSideStop = currentSegment.getStartPoint();
                arcStartPosition = 0;
            } else if(distanceComparator.isClearlyGreater(offset, 0) && distanceComparator.isClearlyLess(offset, firstSegment.getLength())) {
                currentSideStop = currentSegment.interpolateWithin(offset);
                arcStartPosition = offset;
            } else throw error("INTERNAL ERROR: Cannot enter the segment at the specified offset");

            // Control points are processed from the entry position before the car is added to the
            // segment.
            processControlPoints(arcStartPosition, null);
            
            currentSegment.addCar(this);
            
            onSegmentEntered();
        }

        AbstractRoadMarkup markup = currentSegment == null ? null : currentSegment.getMarkup();

        // On roads the lane index is refreshed for every segment, even when the markup stays the
        // same.
        if (markup instanceof Road) laneIndex = currentSegment.getSourceIndex();
        // Markup hooks run only when the area changes. The exit hook always runs for the old area
        // before the entry hook runs for the new one.
        if (markup != currentMarkup) {
            if (currentMarkup!= null) {


                // pedestrianDistance is reset only when the car leaves an intersection for a road
                // or for no markup. Going from one intersection straight into another keeps it.
                if (markup == null || !(markup instanceof Intersection)) {
                    if (currentMarkup instanceof Intersection) pedestrianDistance = 0;
                }
                
                roadNetworkDescriptor.onMarkupExited(currentMarkup, reversed, this);
                if (currentMarkup instanceof Intersection) {
                  ignoredCars.clear();
                  intersectionTime = Double.POSITIVE_INFINITY;
                }
                currentMarkup = null;
            }

            currentMarkup = markup;

            if (currentMarkup != null) {
                if (currentMarkup instanceof Road) {
                    // Set before onMarkupEntered so the hook sees the direction of the new road.
                    // On entering an intersection the value carried over from the previous road is
                    // passed instead.
                    reversed = currentSegment.isForward();
                    laneIndex = currentSegment.getSourceIndex();
                } else if (currentMarkup instanceof Intersection) {
                    // Inside an intersection there is no lane line, so laneIndex is -1.
                    energyUse = Double.POSITIVE_INFINITY;
                    laneIndex = -1;
                }
                roadNetworkDescriptor.onMarkupEntered(currentMarkup, reversed, this);
            }
        }
    }
    
    private void leaveSegment(boolean processControlPoints, ControlPoint specificControlPoint) {
        // Control points are processed from the entry position of the segment being left, before
        // the segment is removed from the trajectory and the car is taken off it.
        clearCurrentPosition();
        if(processControlPoints) processControlPoints(arcStartPosition, specificControlPoint);
                
        currentSideStop = currentSegment.getEndPoint();
        routeFollower.removeFirst();
        currentSegment.removeCar2(this);
        
        // On a lane or a physical arc, reaching the central point of the arc's destination node
        // ends the guideline. Any other segment end falls through to handleSegmentEnd.
        if(control.isStateActive(movingInLane) || control.isStateActive(atPhysicalArc)) {
            if(((RoadNode)currentArc.getDest().getValue()).getCentralPoint().isNearlyEqual(getCurrentPoint())) {
                control.fireEvent("EXITED_GUIDELINE");
            } else {
                handleSegmentEnd();
            }
        } else if(control.isStateActive(movingToSideStopInLane)
                &&currentSpot.getStartSegment().getEndPoint().isNearlyEqual(getCurrentPoint())) {
            control.fireEvent("GUIDELINE_APPROACH_SEGMENT_END_REACHED");
        } else if(control.isStateActive(approachingSideStop)
                &&currentSpot.getEndPoint().isNearlyEqual(getCurrentPoint())) {
            control.fireEvent("APPROACH_SEGMENT_END_REACHED");
        } else if(control.isStateActive(leavingSideStop)
                &&currentSpot.getEndSegment().getStartPoint().isNearlyEqual(getCurrentPoint())) {
            control.fireEvent("LEAVING_SEGMENT_END_REACHED");
        } else {
            handleSegmentEnd();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
}
