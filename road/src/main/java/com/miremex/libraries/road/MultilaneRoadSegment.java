/*
 * Models a road stretch with several lanes. It puts lane links into lane order, builds one axis
 * polyline, and keeps guidelines per lane. From a graph of guideline points it works out the
 * along-lane and lane-change segments that lead to stop-line groups and connectors, and at run
 * time it finds cars on a neighbour lane for lane-change decisions. The constructor orders lanes
 * and builds the axis, and addGuideline fills the lane map. buildNeighbourLinks and
 * rebuildSegments must then run over the complete guideline set. Car queries rely on
 * neighbourLinks, a per-guideline sorted car cache and the lane-change registry kept by
 * registerLaneChange and unregisterLaneChange.
 */
package com.miremex.libraries.road;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;
import com.miremex.engine.markup.AbstractRoadMarkup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Positions on different lanes are compared by projecting them onto the shared axis (lanePath) and
 * back. The transient maps are skipped by default Java serialization, while graph, guidelines,
 * groupsWithSegments, neighbourLinks and laneChangesByGuideline are not transient.
 */
class MultilaneRoadSegment implements Serializable {
    /**
     * Produced by orderLanes: entry i holds the links whose lane index is i, with consecutive
     * connected links already joined into one link.
     */
    private List<List<RoadLink>> lanes;
    /**
     * Built in orderLanes by appending the offset paths of each source lane's last link; every
     * "axis offset" in this class is a distance along this polyline.
     */
    private Polyline lanePath;
    @MireMexCustomSerialization
    private final transient Map<Integer, List<Guideline>> guidelinesByLane = new LinkedHashMap<Integer, List<Guideline>>();
    /**
     * Every added guideline in insertion order; buildGraph walks this list, so its order decides
     * which point wins when pointsByNode keys collide.
     */
    private final List<Guideline> guidelines = new ArrayList<Guideline>();
    /**
     * Used as the tolerance in intersection searches and, multiplied by getLaneCount, as the
     * half-width of search windows that span the whole road.
     */
    private double laneWidth;

    /**
     * Cost of one lane crossed by a lane-change arc in arcCost, so one lane change outweighs any
     * run along guidelines shorter than a million units, e.g. crossing two lanes costs 2e6.
     */
    private final double largeValue = 1e6;

    /**
     * Supplies the road network (driving direction, lane width) and the physical graph that maps
     * guidelines to arcs and RoadNode end points.
     */
    private RoadNetworkDescriptor descriptor;

    //stateful objects
    private final OrderedMultiMap<Guideline, CarRouteInfo> laneChangesByGuideline = new OrderedMultiMap<Guideline, CarRouteInfo>();
    @MireMexCustomSerialization
    private final transient Map<Car_xjal, CarRouteInfo> carLaneChanges = new LinkedHashMap<Car_xjal, CarRouteInfo>();

    @MireMexCustomSerialization
    private final transient Map<Guideline, List<Pair<Car_xjal, Double>>> carsByGuideline = new LinkedHashMap<Guideline, List<Pair<Car_xjal, Double>>>();

    @MireMexCustomSerialization
    private final transient Map<Guideline, Double> sortedDistances = new LinkedHashMap<Guideline, Double>();
    /**
     * Orders pairs by their position only, so a search key can carry a null car, as findCarsAround
     * does.
     */
    private static Comparator<Pair<Car_xjal, Double>> positionComparator =
            new Comparator<Pair<Car_xjal, Double>>() {
                @Override
                public int compare(Pair<Car_xjal, Double> obj1, Pair<Car_xjal, Double> obj2) {
                    return Double.compare(obj1.getSecond(), obj2.getSecond());
                }

            };

    /**
     * Builds the sorted car list for one guideline: cars on its segments at their guideline
     * positions, then cars waiting at its start merged in by binary search; the binary search
     * assumes the list built from segments and their cars is already ascending.
     */
    private void indexCars(Guideline guideline, double indexDistance) {
        List<Pair<Car_xjal, Double>> result = new ArrayList<Pair<Car_xjal, Double>>();
        for (GuidelineSegment segment : guideline.getSegments()) {
            for (Car_xjal car : segment.getCars()) {
                result.add(new Pair<Car_xjal, Double>(car, car.getGuidelinePosition()));
            }
        }
        //add queued cars at the guideline start with negated positions
        List<Pair<Car_xjal, Double>> queueCars = null;
        // Only control points at distance exactly 0 on the first segment are looked at; the first
        // merging point or sorted queue found supplies the waiting cars and ends the scan.
        List<Pair<IdentifiedPoint, Double>> points = guideline.getSegments().get(0).controlPointsWithin(0, 0);
        for (Pair<IdentifiedPoint, Double> cp : points) {
            if (cp.getFirst() instanceof MergingControlPoint) {
                MergingControlPoint mergingControlPoint = (MergingControlPoint) cp.getFirst();
                queueCars = mergingControlPoint.getArrivalPairs();
                break;
            }
            if (cp.getFirst() instanceof SortedCarQueue) {
                queueCars = ((SortedCarQueue) cp.getFirst()).getEntries();
                break;
            }
        }
        if (queueCars != null) {
            for (Pair<Car_xjal, Double> element : queueCars) {
                // Waiting cars get negated positions so they sort before the guideline start, e.g.
                // an entry value of 5 becomes -5 and lies behind a car at -2.
                Pair<Car_xjal, Double> pair = new Pair<Car_xjal, Double>(element.getFirst(), -element.getSecond());
                //insert keeping the list sorted by position
                int r = Collections.binarySearch(result, pair, positionComparator);
                // binarySearch returns -(insertion point) - 1 when there is no equal key, e.g. -3
                // maps to index 2; on an equal position the new pair goes in at the found index,
                // before the match.
                if (r < 0) {
                    r = -r - 1;
                }
                result.add(r, pair);
            }
        }
        // The cache and its build distance are stored together so findCarsAround can tell whether
        // this list is recent enough.
        carsByGuideline.put(guideline, result);
        sortedDistances.put(guideline, indexDistance);
    }

    /**
     * Returns up to two cars at or behind queryPosition and up to three ahead, in ascending order,
     * each with start and end offsets relative to queryPosition. Lane-changing cars and excluded
     * cars are skipped without counting toward the limits.
     */
    private LinkedList<CarPosition> findCarsAround(Guideline guideline, double queryStart, double queryEnd, double queryPosition, double indexDistance, Collection<Car_xjal> exclude) {
        Double sorted = sortedDistances.get(guideline);
        // Rebuilds when the guideline was never indexed or the requested indexDistance is clearly
        // larger than the one the cache was built with.
        if (sorted == null || Tolerances.isClearlyLess(sorted, indexDistance)) {
            indexCars(guideline, indexDistance);
        }
        List<Pair<Car_xjal, Double>> carsOnGuideline = carsByGuideline.get(guideline);
        // Search key holding only the query position; positionComparator ignores the null car.
        Pair<Car_xjal, Double> key = new Pair<Car_xjal, Double>(null, queryPosition);
        LinkedList<CarPosition> result = new LinkedList<CarPosition>();

        int maxBehind = 2; //max cars behind
        // After conversion r is the first index whose position is not less than queryPosition, or
        // the index of an equal entry.
        int r = Collections.binarySearch(carsOnGuideline, key, positionComparator);
        if (r < 0) {
            r = -r - 1;
        }
        //go back: cars behind the query position
        int behind = 0;
        // Starts at r, clamped to the last index, so the entry at r (at or past the query point)
        // counts on the "behind" side and the forward scan starts at r + 1; an empty list skips
        // both loops and yields an empty result.
        for (int i = Math.min(r, carsOnGuideline.size() - 1); i >= 0; i--) {
            Car_xjal car = carsOnGuideline.get(i).getFirst();
            // Cars in the middle of a lane change are skipped here because addLaneChangeCars adds
            // them with interpolated positions.
            if (carLaneChanges.containsKey(car)) {
                continue;
            }
            if (exclude.contains(car)) {
                continue;
            }

            // Offsets are relative to the query point, e.g. a car at 40 with length 5 and query 50
            // gives start -10 and end -5.
            double s = carsOnGuideline.get(i).getSecond() - queryPosition;
            double e = carsOnGuideline.get(i).getSecond() + car.getLengthMeters() - queryPosition;
            // carsOnGuideline is sorted, so the first car not past queryStart ends the scan. A car exactly at
            // queryStart is excluded.
            if (carsOnGuideline.get(i).getSecond() > queryStart) {
                CarPosition pos = new CarPosition(car, s, e);
                // Scanning backwards, addFirst keeps the result in ascending position order.
                result.addFirst(pos);
                behind++;
                if (behind >= maxBehind) {
                    break;
                }
            } else {
                break;
            }
        }

        //go forward: cars ahead of the query position
        int maxAhead = 3; //max cars ahead
        int ahead = 0;
        // Scans forward until three cars are taken or the first car at or beyond queryEnd stops
        // it.
        for (int i = r + 1; i < carsOnGuideline.size(); i++) {
            Car_xjal car = carsOnGuideline.get(i).getFirst();
            if (carLaneChanges.containsKey(car)) {
                continue;
            }
            if (exclude.contains(car)) {
                continue;
            }

            double s = carsOnGuideline.get(i).getSecond() - queryPosition;
            double e = carsOnGuideline.get(i).getSecond() + car.getLengthMeters() - queryPosition;
            // Strictly less: a car whose position equals queryEnd is left out and ends the scan.
            if (carsOnGuideline.get(i).getSecond() < queryEnd) {
                CarPosition pos = new CarPosition(car, s, e);
                result.addLast(pos);
                ahead++;
                if (ahead >= maxAhead) {
                    break;
                }
            } else {
                break;
            }
        }

        return result;
    }

    /**
     * Neighbour links: for each guideline, a list indexed by lane (null for the guideline's own lane);
     * each entry is a list with one link per guideline segment,
     * null where no intersection with the neighbour lane was found
     */
    private final Map<Guideline, List<List<LaneLink>>> neighbourLinks = new LinkedHashMap<Guideline, List<List<LaneLink>>>();


    /**
     * For each guideline, each other lane and each of its segments, casts the guideline's normal
     * at the segment's start distance and records the first guideline of that lane it hits. Run
     * after all guidelines are added, since the window width uses getLaneCount.
     */
    void buildNeighbourLinks() {
        for (int lane = 0; lane < guidelinesByLane.size(); lane++) {
            for (int gi = 0; gi < guidelinesByLane.get(lane).size(); gi++) {
                Guideline guideline = guidelinesByLane.get(lane).get(gi);
                List<List<LaneLink>> laneLinks = new ArrayList<List<LaneLink>>();

                for (int fromLane = 0; fromLane < guidelinesByLane.size(); fromLane++) {
                    List<LaneLink> segLinks = new ArrayList<LaneLink>();
                    if (fromLane != lane) {
                        // One entry per segment of this guideline, in segment order, so
                        // findNeighbourIntersection can index the list by segment number.
                        for (int frsi = 0; frsi < guideline.getSegments().size(); frsi++) {
                            GuidelineSegment frSeg = guideline.getSegments().get(frsi);

                            CarPositionState intersection = null;
                            Guideline neighbour = null;
                            int neighbourIndex = -1;
                            // Guidelines of the other lane are tried in list order; the first that
                            // intersects is used and its list index is kept.
                            for (int tg = 0; tg < guidelinesByLane.get(fromLane).size(); tg++) {
                                Guideline toGuideline = guidelinesByLane.get(fromLane).get(tg);
                                // The half-width laneWidth * laneCount covers the full road, e.g.
                                // 3 lanes of 3.5 give a window of 10.5 to each side, with
                                // laneWidth as the joint tolerance.
                                intersection = findIntersection(toGuideline.getPolyline(), guideline.getPolyline(), frSeg.getStartDistance(), 0, laneWidth * getLaneCount(), laneWidth * getLaneCount(), laneWidth, descriptor);
                                if (intersection != null) {
                                    neighbour = toGuideline;
                                    neighbourIndex = tg;
                                    break;
                                }
                            }
                            if (intersection != null) {
                                // The segment position carries the segment index in its integer
                                // part, so flooring it gives the neighbour segment from which
                                // later searches start.
                                int toIndex = (int) Math.floor(intersection.getSegmentPosition());
                                // The LaneLink "lane" field receives neighbourIndex, the position
                                // within that lane's guideline list, not a lane number.
                                LaneLink link = new LaneLink(neighbour, neighbourIndex, toIndex);
                                segLinks.add(link);
                            } else {
                                segLinks.add(null);
                            }
                        }
                        laneLinks.add(segLinks);
                    } else {
                        // The own lane gets a null entry so the outer list stays indexed by lane
                        // number.
                        laneLinks.add(null);
                    }
                }
                neighbourLinks.put(guideline, laneLinks);
            }
        }
    }

    /**
     * One neighbour hit: the guideline found on the other lane, its index in that lane's guideline
     * list, and the segment index where the hit lay.
     */
    private class LaneLink implements Serializable {
        final Guideline guideline;
        final int lane;
        /**
         * Passed as startSegment to findIntersection in findNeighbourIntersection so the search
         * there begins at the segment found at build time.
         */
        final int index;
        private static final long serialVersionUID = 1L;

        LaneLink(Guideline guideline, int lane, int index) {
            this.guideline = guideline;
            this.lane = lane;
            this.index = index;
        }
    }

    /**
     * Lanes as ordered by orderLanes, index equal to lane index.
     */
    List<List<RoadLink>> getLanes() {
        return lanes;
    }

    /**
     * The axis polyline built in orderLanes.
     */
    Polyline getLanePath() {
        return lanePath;
    }

    /**
     * @return a map: lane ordinal - list of guidelines for the lane segments at the lane
     */
    Map<Integer, List<Guideline>> getGuidelinesByLane() {
        // The live map is returned, so callers' changes alter lane counts and lookups here.
        return guidelinesByLane;
    }

    /**
     * descriptor must be set before orderLanes, which reads the driving direction and lane width
     * from it; orderLanes also sets lanePath and empties the given list by removing its elements.
     */
    MultilaneRoadSegment(List<List<RoadLink>> lanes, RoadNetworkDescriptor descriptor, double laneWidth) {
        this.laneWidth = laneWidth;
        this.descriptor = descriptor;

        this.lanes = orderLanes(lanes);
    }


    /**
     * Creates the lane's list on first use; the guideline also goes into guidelines, which
     * buildGraph iterates.
     */
    void addGuideline(Guideline guideline, int laneNumber) {
        List<Guideline> laneGuidelines = guidelinesByLane.get(laneNumber);
        if (laneGuidelines == null) {
            laneGuidelines = new ArrayList<Guideline>();
            guidelinesByLane.put(laneNumber, laneGuidelines);
        }
        laneGuidelines.add(guideline);
        guidelines.add(guideline);
    }

    /**
     * Returns null for a lane number with no guidelines.
     */
    List<Guideline> getLaneGuidelines(int lane) {
        return guidelinesByLane.get(lane);
    }

    /**
     * Counts lane numbers that have guidelines, not lanes in the lanes list.
     */
    int getLaneCount() {
        return guidelinesByLane.size();
    }


    /**
     * Assigns lane indices so each list connects to the previous one, shifts them to start at 0,
     * builds lanePath from the last link of each list, then regroups the links into one bucket per
     * lane index, joining links whose ends connect.
     */
    private List<List<RoadLink>> orderLanes(List<List<RoadLink>> newLanes) {
        List<List<RoadLink>> ordered = new ArrayList<List<RoadLink>>();
        int minIndex = 0;
        int maxLaneIndex = 0;

        // Each list is compared only with the list placed just before it, so the input order
        // decides how lanes chain.
        while (!newLanes.isEmpty()) {
            List<RoadLink> lane = newLanes.remove(0);
            if (ordered.isEmpty()) {
                ordered.add(lane);
                continue;
            }

            //connect to previous lane
            List<RoadLink> prevLane = ordered.get(ordered.size() - 1);

            // Both stay -1 when no link of this list starts where a link of the previous list
            // ends, and the formula below then gives each link its own position index.
            int connectionIndex = -1;
            int rootIndex = -1;
            //find connection
            outer:
            for (int i = 0; i < lane.size(); i++) {
                // The first child link, in list order, that starts at some parent end point fixes
                // the alignment.
                RoadLink childLink = lane.get(i);
                for (RoadLink parentLink : prevLane) {
                    Object childPoint = childLink.getStartPoint();
                    Object parentPoint = parentLink.getEndPoint().getConnectedPoint();
                    // Identity comparison: the child must start at the very point object the
                    // parent end is connected to.
                    if (parentPoint == childPoint) {
                        //found match
                        connectionIndex = i;
                        rootIndex = parentLink.getLaneIndex();
                        break outer;
                    }
                }
            }

            for (int i = 0; i < lane.size(); i++) {
                RoadLink link = lane.get(i);
                // Indices are relative to the matched parent, e.g. child link 1 connecting to
                // parent lane index 2 gives child indices 1, 2, 3 for links 0, 1, 2.
                link.setLaneIndex(i - connectionIndex + rootIndex);
                minIndex = Math.min(minIndex, link.getLaneIndex());
            }
            ordered.add(lane);
        }

        //shift by minimum lane index so it starts 0
        for (List<RoadLink> lane : ordered) {
            // Subtracting the minimum (which is 0 or below) makes the smallest index 0, e.g. -1,
            // 0, 1 become 0, 1, 2; the first list's links are shifted too.
            for (RoadLink link : lane) {
                link.setLaneIndex(link.getLaneIndex() - minIndex);
                maxLaneIndex = Math.max(maxLaneIndex, link.getLaneIndex());
            }
        }


        //build axis polyline
        double dir = descriptor.getRoadNetwork().getDrivingDirection() == AgentConstants.ROAD_LEFT_HAND ? -1 : 1;
        // dir is -1 for left-hand driving and +1 otherwise, which flips the side the offset goes
        // to.
        for (List<RoadLink> lane : ordered) {
            // Only the last link of each source list contributes a piece of the axis.
            RoadLink link = lane.get(lane.size() - 1);
            // Links with lower lane index are offset further, e.g. with max index 2 and lane width
            // 3.5, index 0 is offset 7 and index 2 is not offset, so every piece lands on the line
            // of the highest index.
            int axisIndex = (maxLaneIndex - link.getLaneIndex());
            double axisOffset = dir * descriptor.getRoadNetwork().getLaneWidth() * axisIndex;
            // Uses the network lane width, not the laneWidth field.
            Polyline p = link.getLane().getPath().buildOffset(axisOffset, true);
            // Pieces are appended in source list order.
            if (lanePath == null) {
                lanePath = p;
            } else {
                lanePath = lanePath.append(p);
            }
        }


        //reorder by lane index, connect taking into account possible merges
        List<List<RoadLink>> orderedByLane = new ArrayList<List<RoadLink>>();
        // One bucket per lane index from 0 to the maximum, so every link has a bucket to land in.
        for (int i = 0; i <= maxLaneIndex; i++) {
            orderedByLane.add(new ArrayList<RoadLink>());
        }
        for (List<RoadLink> sourceLane : ordered) {
            if (orderedByLane.isEmpty()) {
                for (RoadLink link : sourceLane) {
                    orderedByLane.get(link.getLaneIndex()).add(link);
                }
                continue;
            }
            // Each link looks for the bucket whose last link has the same lane index; a connected
            // link (identity match of end to start) is joined into that last link, otherwise it is
            // appended after it.
            for (RoadLink link : sourceLane) {
                boolean found = false;
                for (List<RoadLink> ordLane : orderedByLane) {
                    if (ordLane.isEmpty()) {
                        continue;
                    }
                    RoadLink last = ordLane.get(ordLane.size() - 1);
                    if (last.getLaneIndex() == link.getLaneIndex()) {
                        //append if lanes are connected, otherwise add the link to ordLane
                        if (last.getEndPoint().getConnectedPoint() == link.getStartPoint()) {
                            //connect
                            last.setLane(last.getLane().join(link.getLane()));
                            // The joined link takes over the appended link's end point so a
                            // further connected link can be joined to it.
                            last.setEndPoint(link.getEndPoint());
                            found = true;
                        } else {
                            ordLane.add(link);
                            found = true;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                // Reached when no non-empty bucket ends with this lane index, e.g. for the first
                // link of an index.
                if (!found) {
                    orderedByLane.get(link.getLaneIndex()).add(link);
                }
            }
        }

        return orderedByLane;
    }

    /**
     * Intersects the normal of the stop line with the road `axis`
     *
     * @param stopLine stop line
     * @return offset along the road `axis` or NaN if there is no intersection
     */
    double findAxisOffset(LineSegment stopLine) {
        // The window spans laneWidth times lane count on each side of the stop line, e.g. 4 lanes
        // of 3 give ±12.
        Polyline extendedAxis = lanePath;
        CarPositionState pos = extendedAxis.intersection(stopLine.rotateEnd(Math.PI / 2).subsegmentByDistance(-laneWidth * getLaneCount(), laneWidth * getLaneCount()));
        if (pos != null) {
            return pos.getDistance();
        }
        return Double.NaN;
    }

    /**
     * find intersection of the road `axis` with the guideline normal at the given distance
     *
     * @param distance  distance along the guideline
     * @param guideline guideline
     * @return intersection point on the axis; an exception is thrown if it is not found
     */
    private CarPositionState findAxisIntersection(Guideline guideline, double distance) {
        CarPositionState pos;
        // Casts the guideline normal at the given distance onto the axis, starting at segment 0
        // and using the full road width as window.
        pos = findIntersection(lanePath, guideline.getPolyline(), distance, 0, laneWidth * getLaneCount(), laneWidth * getLaneCount(), laneWidth, descriptor);
        if (pos != null) {
            return pos;
        } else {
            // Failure is raised rather than returned, so callers such as getAxisAbsOffset receive
            // a position or an exception.
            throw new RuntimeException("LOW-LEVEL INTERNAL ERROR in MultilaneRoadSegment.getAxisIntersection() function: not found intersection of guideline and axis" + describeGuideline(guideline));
        }
    }

    /**
     * get absolute offset along the road `axis`
     *
     * @param guideline guideline at the lane
     * @param distance  distance from the start of guideline
     * @return absolute offset of the guideline from axis
     */
    double getAxisAbsOffset(Guideline guideline, double distance) {
        // Together with getGuidelineOffset this maps a distance on one guideline to the same
        // cross-section on another, e.g. a point 30 along lane 0 goes to an axis offset and then
        // to a distance on lane 1.
        CarPositionState pos = findAxisIntersection(guideline, distance);
        if (pos != null) {
            return pos.getDistance();
        } else {
            throw new RuntimeException("LOW-LEVEL INTERNAL ERROR in MultilaneRoadSegment.getAxisAbsOffset() function: could not find axis abs offset" +
                                               " for the specified guideline position" + describeGuideline(guideline));
        }
    }

    /**
     * @param longPos   longitudinal position along the road `axis` (distance), signed
     * @param guideline guideline to find intersection on, must lie within the current segment
     * @return intersection point; an exception is thrown if it is not found
     */
    private CarPositionState findGuidelineIntersection(double longPos, Guideline guideline) {
        // The roles of findAxisIntersection are swapped: the axis supplies the normal at longPos
        // and the guideline is the polyline searched.
        CarPositionState pos = findIntersection(guideline.getPolyline(), lanePath, longPos, 0, laneWidth * getLaneCount(), laneWidth * getLaneCount(), laneWidth, descriptor);
        if (pos != null) {
            return pos;
        } else {
            throw new RuntimeException("LOW-LEVEL INTERNAL ERROR in MultilaneRoadSegment.getGuidelineIntersection() function: could not find guideline offset" +
                                               " for the specified axis position" + describeGuideline(guideline));
        }
    }

    /**
     * @param longPos   longitudinal position of the car along the road (distance), signed
     * @param guideline guideline to find intersection on, must lie within the current segment
     * @return intersection point distance along the guideline
     */
    double getGuidelineOffset(double longPos, Guideline guideline) {
        // The distance along the guideline where the axis normal at longPos crosses it.
        CarPositionState pos = findGuidelineIntersection(longPos, guideline);
        if (pos != null) {
            return pos.getDistance();
        }
        return Double.NaN;
    }

    /**
     * find intersection point of the line normal and the polyline,
     * falling back to the extended first and last polyline segments
     *
     * @param polyline  polyline
     * @param line      line
     * @param startFrom index of the polyline segment to start searching from
     * @param width     width (the maximum lateral distance from the line start to either side)
     * @param endWidth  extension of the first and last polyline segments
     * @return intersection point or null if not found
     */
    static CarPositionState intersectLine(Polyline polyline, LineSegment line, int startFrom, double width, double endWidth, double tol, RoadNetworkDescriptor descriptor) {

        // max allowed free space boundaries
        LineSegment windowLine = line.rotateEnd(-Math.PI / 2).subsegmentByDistance(-width, width);
        // Three tries in order: the window across the line's end against the polyline from
        // startFrom, then the first segment extended by endWidth both ways, then the last segment
        // extended likewise.
        CarPositionState pos;
        // check general intersection
        pos = polyline.intersectionFrom(windowLine, startFrom);
        // A hit on the polyline itself is returned as is.
        if (pos != null) {
            return pos;
        }

        //start
        pos = polyline.getFirstSegment().subsegmentByDistance(-endWidth, endWidth).intersectionInfo(windowLine, true);
        // A hit on the extended first segment is clamped to the polyline start: point at the first
        // point, distance 0, keeping the other line's position values.
        if (pos != null) {
            return new CarPositionState(polyline.getFirstPoint(), 0, 0, pos.getOtherSegmentPosition(), pos.getOtherDistance());
        }

        //end
        pos = polyline.getLastSegment().subsegmentByDistance(polyline.getLastSegment().getLength() - endWidth, polyline.getLastSegment().getLength() + endWidth).intersectionInfo(windowLine, true);
        // A hit on the extended last segment is clamped to the polyline end, with distance equal
        // to the full length and segment position set to the number of points.
        if (pos != null) {
            return new CarPositionState(polyline.getLastPoint(), polyline.getPoints().size(), polyline.getLength(), pos.getOtherSegmentPosition(), pos.getOtherDistance());
        }
        return null;
    }

    /**
     * find intersection point of a guideline and a polyline
     *
     * @param polyline  polyline
     * @param guideline guideline
     * @param startFrom distance along the guideline
     * @param width     width (the maximum lateral distance from the guide)
     * @param tol       tolerance for detecting positions near segment joints
     * @return intersection point or null if not found
     */
    static CarPositionState findIntersection(Polyline polyline, Polyline guideline, double startFrom, int startSegment, double width, double endWidth, double tol, RoadNetworkDescriptor descriptor) {
        // The cast line runs from the guideline point at startFrom to a point one unit further on;
        // its normal is tried first, then a corner bisector near segment joints, then a projection
        // onto the polyline.
        LineSegment windowLine;
        Vec2D p1 = guideline.pointAtLength(startFrom);
        Vec2D p2;

        // Near the end, e.g. length 20 and startFrom 19.5, the second point comes from extending
        // the last segment one unit past its end so the line keeps its direction.
        if (Tolerances.isClearlyLess(startFrom, guideline.getLength() - 1)) {
            p2 = guideline.pointAtLength(startFrom + 1);
        } else {
            p2 = guideline.getLastSegment().pointAtDistance(guideline.getLastSegment().getLength() + 1);
        }
        // Stage 1: the ordinary normal search with end extensions; a hit ends the search.
        CarPositionState pos = intersectLine(polyline, new LineSegment(p1, p2), startSegment, width, endWidth, tol, descriptor);
        if (pos != null) {
            return pos;
        }

        //1. project point of guideline to polyline
        Pair<Vec2D, Integer> myPos = guideline.pointAndSegmentAt(startFrom);
        // Index of the guideline segment that contains startFrom.
        int segNumber = myPos.getSecond();

        //2. check intersection near joints
        if (myPos != null) {
            windowLine = null;
            LineSegment seg = guideline.getSegments().get(segNumber);
            // When the point lies within tol of a segment start that has a previous segment, the
            // window becomes a line from the joint toward the midpoint of a short chord across the
            // corner.
            if (Tolerances.isLessOrEqual(seg.getStart().distance(myPos.getFirst()), tol)) {
                if (segNumber > 0) {
                    Vec2D cp = seg.getStart();
                    LineSegment prevSeg = guideline.getSegments().get(segNumber - 1);
                    // The chord ends lie at most 1 and at most half of either segment length from
                    // the joint, e.g. segments 10 and 0.8 long give 0.4.
                    double shift = Math.min(1, Math.min(seg.getLength() / 2, prevSeg.getLength() / 2));
                    Vec2D from = prevSeg.pointAtDistance(prevSeg.getLength() - shift);
                    Vec2D to = seg.pointAtDistance(shift);
                    LineSegment chord = new LineSegment(from, to);
                    Vec2D mid = chord.pointAt(0.5);
                    // The line from the joint to the chord midpoint points into the corner and is
                    // stretched to width on both sides.
                    windowLine = new LineSegment(cp, mid).subsegmentByDistance(-width, width);
                }
            }
            // Same treatment at the segment end; when the point is near both ends of a short
            // segment, this end window replaces the start window.
            if (Tolerances.isLessOrEqual(seg.getEnd().distance(myPos.getFirst()), tol)) {
                if (segNumber < guideline.getSegments().size() - 1) {
                    Vec2D cp = seg.getEnd();
                    LineSegment nextSeg = guideline.getSegments().get(segNumber + 1);

                    // The shift is again capped at 1 and at half of each adjoining segment.
                    double shift = Math.min(1, Math.min(seg.getLength() / 2, nextSeg.getLength() / 2));
                    Vec2D from = nextSeg.pointAtDistance(shift);
                    Vec2D to = seg.pointAtDistance(seg.getLength() - shift);
                    LineSegment chord = new LineSegment(from, to);
                    Vec2D mid = chord.pointAt(0.5);
                    windowLine = new LineSegment(cp, mid).subsegmentByDistance(-width, width);
                }
            }
            // The joint window is intersected with the whole polyline, not from a start segment.
            if (windowLine != null) {
                pos = polyline.intersection(windowLine);
                if (pos != null) {
                    return pos;
                }
            }

        }

        //3. special case when intersection must be on the correspondent polyline segment
        Pair<Vec2D, Integer> segPos = polyline.pointAndSegmentAt(polyline.lengthTo(myPos.getFirst()));
        // Stage 3: the polyline point at the same length as the guideline point is used only when
        // its segment index is in range, and the window joins the two points.
        if (segPos.getSecond() >= 0 && segPos.getSecond() < polyline.getSegments().size()) {
            windowLine = new LineSegment(myPos.getFirst(), segPos.getFirst());
            pos = polyline.intersection(windowLine);
            if (pos != null) {
                return pos;
            }
        }

        return null;
    }

    /**
     * Returns the first guideline of the lane, in list order, hit by the axis normal at longPos,
     * or null when the lane has no guidelines; a missed intersection raises the exception from
     * findGuidelineIntersection.
     */
    Pair<Guideline, CarPositionState> findGuidelineAt(double longPos, int lane) {
        Pair<Guideline, CarPositionState> result = null;
        List<Guideline> laneGuidelines = guidelinesByLane.get(lane);
        if (laneGuidelines != null) {
            for (Guideline guideline : laneGuidelines) {
                CarPositionState pos = findGuidelineIntersection(longPos, guideline);
                if (pos != null) {
                    result = new Pair<Guideline, CarPositionState>(guideline, pos);
                    break;
                }
            }
        }
        return result;
    }

    Pair<Guideline, CarPositionState> findNeighbourIntersection(Guideline guideline, double indexDistance, int index, int neighbourLane) {
        // Lookup by guideline, then lane number, then segment index of the source guideline, as
        // built by buildNeighbourLinks.
        LaneLink link = neighbourLinks.get(guideline).get(neighbourLane).get(index);
        if (link != null) {
            Guideline g = link.guideline;
            // Searches on the neighbour guideline starting from the segment stored at build time,
            // casting this guideline's normal at indexDistance.
            CarPositionState pos = findIntersection(link.guideline.getPolyline(), guideline.getPolyline(), indexDistance, link.index, laneWidth * getLaneCount(), laneWidth * getLaneCount(), laneWidth, descriptor);
            if (pos != null) {
                return new Pair<Guideline, CarPositionState>(g, pos);
            }
        }
        // Reached when the link is null or the intersection fails.
        throw new RuntimeException("LOW-LEVEL INTERNAL ERROR in MultilaneRoadSegment.getGuidelineIntersection() function: could not find guideline offset" +
                                           " for the specified axis position" + describeGuideline(guideline));
    }

    /**
     * Among the group's segments that start from this guideline and cover offset (bounds inclusive
     * within tolerance), returns one without lane change if any, otherwise the first lane-changing
     * match.
     */
    LaneChange findSegmentOnGroup(LogicalRoadGraphNode group, Guideline guideline, double offset) {
        LaneChange result = null;
        List<LaneChange> groupSegments = segmentsByGroup.get(group);
        if (groupSegments != null) {
            // Weight 1 marks a lane-changing segment and 0 a plain one, so the first 0 found ends
            // the loop.
            int weight = Integer.MAX_VALUE;
            for (LaneChange segment : groupSegments) {
                if (segment.getSrcLane() == guideline && Tolerances.isGreaterOrEqual(offset, segment.getStartOffset()) && Tolerances.isLessOrEqual(offset, segment.getEndOffset())) {
                    int thisWeight = segment.isLaneChanging() ? 1 : 0;

                    if (thisWeight < weight) {
                        weight = thisWeight;
                        result = segment;
                        if (weight == 0) {
                            break; //a segment without lane change is preferred
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first segment from this guideline whose range covers offset, inclusive within
     * tolerance, or null when the group has none.
     */
    LaneChange findGroupSegment(StopLineGroup group, Guideline guideline, double offset) {
        LaneChange result = null;
        List<LaneChange> groupSegs = groupSegments.get(group);
        if (groupSegs != null) {
            for (LaneChange segment : groupSegs) {
                if (segment.getSrcLane() == guideline && Tolerances.isGreaterOrEqual(offset, segment.getStartOffset()) && Tolerances.isLessOrEqual(offset, segment.getEndOffset())) {
                    result = segment;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same rule as findGroupSegment, for connector segments.
     */
    LaneChange findConnectorSegment(RoadSidePart connector, Guideline guideline, double offset) {
        LaneChange result = null;
        List<LaneChange> connectorSegs = connectorSegments.get(connector);
        if (connectorSegs != null) {
            for (LaneChange segment : connectorSegs) {
                if (segment.getSrcLane() == guideline && Tolerances.isGreaterOrEqual(offset, segment.getStartOffset()) && Tolerances.isLessOrEqual(offset, segment.getEndOffset())) {
                    result = segment;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Graph node: a position along a guideline; node is set only for the guideline end points
     * taken from the physical graph.
     */
    private class GuidelinePoint implements Serializable {
        final RoadNode node;
        final Guideline guideline;
        final double position;
        private static final long serialVersionUID = 1L;

        GuidelinePoint(RoadNode node, Guideline guideline, double position) {
            this.node = node;
            this.guideline = guideline;
            this.position = position;
        }

        /**
         * Inner point, e.g. at a connector or at a neighbour's end projection.
         */
        GuidelinePoint(Guideline guideline, double position) {
            this(null, guideline, position);
        }
    }

    /**
     * Graph arc in one of two forms: an along-guideline arc with guideline, start and end set, or
     * a lane-change arc with guideline null and the from/to fields set; arcCost and traceSegments
     * tell them apart by guideline being null.
     */
    private class SegmentEdge implements Serializable {
        Guideline guideline;
        /**
         * -1 marks an unused field in the form not chosen.
         */
        double start = -1;
        double end = -1; //used if guideline not null
        /**
         * Lane over which the change happens, from fromStart to fromEnd along it.
         */
        Guideline fromGuideline; //source guideline for lane change
        double fromStart = -1;
        double fromEnd = -1;
        /**
         * Lane the change leads into; toLength is the target distance there, while toOffset is 0
         * wherever an arc is built in this class.
         */
        Guideline toGuideline;
        double toLength = -1;
        double toOffset = -1;
        private static final long serialVersionUID = 1L;

        SegmentEdge(Guideline guideline, double start, double end) {
            this.guideline = guideline;
            this.start = start;
            this.end = end;
        }

        /**
         * Lane-change form: guideline stays null.
         */
        SegmentEdge(Guideline fromGuideline, double fromStart, double fromEnd, Guideline toGuideline, double toOffset, double toLength) {
            this.fromGuideline = fromGuideline;
            this.fromStart = fromStart;
            this.fromEnd = fromEnd;
            this.toGuideline = toGuideline;
            this.toOffset = toOffset;
            this.toLength = toLength;
        }
    }

    /**
     * Rebuilds lane segments based on the current guideline graph
     */
    void rebuildSegments(double shift) {
        //clear and rebuild whole graph
        graph.clear();
        // Every derived map is emptied so a repeated call starts from nothing and no entries from
        // an earlier graph survive.
        pointsByNode.clear();
        pointsByConnector.clear();

        segmentsByGroup.clear();
        groupsWithSegments.clear();
        connectorSegments.clear();
        groupSegments.clear();
        connectorGroups.clear();

        // buildGraph fills graph, pointsByNode and pointsByConnector, which the rest of this
        // method reads.
        buildGraph(shift);

        // Collects the groups of every RoadNode at a guideline end; the set drops duplicates and
        // keeps first-seen order.
        Set<LogicalRoadGraphNode> groupSet = new LinkedHashSet<LogicalRoadGraphNode>();
        for (RoadNode node : pointsByNode.keySet()) {
            groupSet.addAll(node.getLaneSegments());
        }

        List<LogicalRoadGraphNode> groups = new ArrayList<LogicalRoadGraphNode>(groupSet);

        // Groups are ordered by the hash code of their first edge's central point times 100 plus
        // their edge count, which fixes the order segments are traced and groupsWithSegments is
        // filled.
        Collections.sort(groups, new Comparator<LogicalRoadGraphNode>() {
            @Override
            public int compare(LogicalRoadGraphNode group1, LogicalRoadGraphNode group2) {
                double c1 = group1.getEdges().get(0).getCentralPoint().hashCode() * 100 + group1.getEdges().size();
                double c2 = group2.getEdges().get(0).getCentralPoint().hashCode() * 100 + group2.getEdges().size();

                return Double.compare(c1, c2);
            }
        });

        //find segments from connection points for stop line groups
        for (LogicalRoadGraphNode group : groups) {
            //build trees between different pieces
            //sort them by lane index
            List<List<RoadNode>> treesByStartingLane = new ArrayList<List<RoadNode>>();
            // The group's edges are sorted by start lane index so runs of neighbouring lanes can
            // be split off.
            List<RoadNode> nodes = new ArrayList<RoadNode>();
            nodes.addAll(group.getEdges());
            Collections.sort(nodes, new Comparator<RoadNode>() {
                @Override
                public int compare(RoadNode node1, RoadNode node2) {
                    return Double.compare(node1.getStartLaneIndex(), node2.getStartLaneIndex());
                }
            });

            List<RoadNode> treeRoots = new ArrayList<RoadNode>();

            for (RoadNode node : nodes) {
                // A node joins the current run only if its start lane index is one above the
                // previous node's, e.g. indices 0, 1, 3 give runs [0, 1] and [3]; a repeated index
                // also starts a new run.
                if (treeRoots.size() == 0 || treeRoots.get(treeRoots.size() - 1).getStartLaneIndex() == node.getStartLaneIndex() - 1) {
                    treeRoots.add(node);
                } else {
                    treesByStartingLane.add(treeRoots);
                    treeRoots = new ArrayList<RoadNode>();
                    treeRoots.add(node);
                }
            }
            if (treeRoots.size() > 0) {
                treesByStartingLane.add(treeRoots);
            }

            //for each lane assign nearest tree
            Map<Integer, Integer> treeMatch = new LinkedHashMap<Integer, Integer>();
            // For each lane, picks the run whose lane range is nearest: distance 0 inside the
            // range, else distance to the nearer end, first run winning ties.
            for (int i = 0; i < getLaneCount(); i++) {
                int minDistance = Integer.MAX_VALUE;
                int treeIndex = -1;
                for (int j = 0; j < treesByStartingLane.size(); j++) {
                    //project to range
                    List<RoadNode> tree = treesByStartingLane.get(j);
                    int dist = 0;
                    // Example: runs [0, 1] and [3] and lane 2 give distance 1 to both, so lane 2
                    // is matched to run 0.
                    if (i < tree.get(0).getStartLaneIndex() || i > tree.get(tree.size() - 1).getStartLaneIndex()) {
                        dist = Math.min(Math.abs(tree.get(0).getStartLaneIndex() - i), Math.abs(i - tree.get(tree.size() - 1).getStartLaneIndex()));
                    }
                    if (dist < minDistance) {
                        minDistance = dist;
                        treeIndex = j;
                    }
                }

                treeMatch.put(i, treeIndex);
            }

            // One merged segment list per run.
            List<List<LaneChange>> segRoots = new ArrayList<List<LaneChange>>();
            // Lane-changing segments whose source lane is matched to the run that produced them;
            // they are later shared with every run.
            List<LaneChange> commonMergeSegments = new ArrayList<LaneChange>();

            //build sub-trees for each tree
            for (int j = 0; j < treesByStartingLane.size(); j++) {
                // Points of all roots in this run are collected first and passed to each trace.
                List<RoadNode> treeEdges = treesByStartingLane.get(j);
                List<List<LaneChange>> segmentTrees = new ArrayList<List<LaneChange>>();
                List<GuidelinePoint> points = new ArrayList<GuidelinePoint>();
                for (RoadNode edge : treeEdges) {
                    points.add(pointsByNode.get(edge));
                }
                for (RoadNode edge : treeEdges) {
                    // Traces backwards from each root's end point over the graph.
                    List<LaneChange> tree = traceSegments(pointsByNode.get(edge), shift, points);
                    segmentTrees.add(tree);
                }
                // Keeps lane changes common to all traces of this run plus every plain segment.
                List<LaneChange> segmentRoot = mergeSegments(segmentTrees);
                if (segmentRoot.size() > 0) {
                    segRoots.add(segmentRoot);
                    //if assigned tree is this root
                    for (LaneChange segment : segmentRoot) {
                        // A lane change is kept for sharing only if its source lane's nearest run
                        // is this run j.
                        if (segment.isLaneChanging() && treeMatch.get(segment.getSrcLane().getLaneNumber()) == j) {
                            commonMergeSegments.add(segment);
                        }
                    }
                }
            }

            //merge lane changes from all trees with proper lane matches
            if (segRoots.size() > 1) {
                //add all lane changing segments to each tree
                for (List<LaneChange> segmentRoot : segRoots) {
                    // Adding the shared changes to every run lets the merge below treat them as
                    // common to all runs.
                    segmentRoot.addAll(commonMergeSegments);
                }
            }

            if (segRoots.size() > 0) {
                // The final list of the group, stored only when some run produced segments.
                List<LaneChange> segmentTree = mergeSegments(segRoots);
                segmentsByGroup.put(group, segmentTree);
                // Membership check keeps the list free of duplicates while keeping insertion
                // order.
                if (!groupsWithSegments.contains(group)) {
                    groupsWithSegments.add(group);
                }
            }
        }

        //find segments from connection points for stop lines

        List<RoadSidePart> connectors = new ArrayList<RoadSidePart>(pointsByConnector.keySet());
        // Connectors are ordered by hash code before tracing.
        Collections.sort(connectors, new Comparator<RoadSidePart>() {
            @Override
            public int compare(RoadSidePart c1, RoadSidePart c2) {
                double x1 = c1.hashCode();
                double x2 = c2.hashCode();
                return Double.compare(x1, x2);
            }
        });
        // Connectors that are not traffic stops are traced one by one; traffic stops are traced
        // per stop-line group.
        List<RoadSidePart> groupConnectors = new ArrayList<RoadSidePart>();
        OrderedMultiMap<StopLineGroup, RoadSidePart> groupedConnectors = new OrderedMultiMap<StopLineGroup, RoadSidePart>();

        for (RoadSidePart c : connectors) {
            if (c instanceof TrafficStop) {
                TrafficStop stop = (TrafficStop) c;
                groupedConnectors.add(stop.getGroup(), c);
            } else {
                groupConnectors.add(c);
            }
        }

        // A lone connector is traced with a point list holding just its own point.
        for (RoadSidePart c : groupConnectors) {
            GuidelinePoint point = pointsByConnector.get(c);
            List<GuidelinePoint> points = new ArrayList<GuidelinePoint>();
            points.add(point);
            List<LaneChange> groupSegmentTree = traceSegments(point, shift, points);
            // Only non-empty traces are stored, so findConnectorSegment returns null for a
            // connector with none.
            if (groupSegmentTree.size() > 0) {
                connectorSegments.put(c, groupSegmentTree);
            }

        }

        // Traces from each stop of the group and merges the traces, so only lane changes found
        // from every stop survive.
        for (StopLineGroup group : groupedConnectors.getKeys()) {
            List<List<LaneChange>> segRoots = new ArrayList<List<LaneChange>>();
            List<GuidelinePoint> points = new ArrayList<GuidelinePoint>();
            for (RoadSidePart c : groupedConnectors.get(group)) {
                points.add(pointsByConnector.get(c));
            }
            for (RoadSidePart c : groupedConnectors.get(group)) {
                List<LaneChange> groupSegmentTree = traceSegments(pointsByConnector.get(c), shift, points);
                segRoots.add(groupSegmentTree);
            }
            List<LaneChange> segmentTree = mergeSegments(segRoots);
            if (segmentTree.size() > 0) {
                groupSegments.put(group, segmentTree);
            }
        }


    }

    //graph
    private final Graph<GuidelinePoint, SegmentEdge> graph = new Graph<GuidelinePoint, SegmentEdge>();
    /**
     * Filled by buildGraph for both ends of each guideline; when guidelines share a RoadNode, the
     * guideline later in the list overwrites the earlier point.
     */
    @MireMexCustomSerialization
    private final transient Map<RoadNode, GuidelinePoint> pointsByNode = new LinkedHashMap<RoadNode, GuidelinePoint>();
    /**
     * Point created for each marker at its start distance.
     */
    @MireMexCustomSerialization
    private final transient Map<RoadSidePart, GuidelinePoint> pointsByConnector = new LinkedHashMap<RoadSidePart, GuidelinePoint>();
    //lane segments
    @MireMexCustomSerialization
    private final transient Map<LogicalRoadGraphNode, List<LaneChange>> segmentsByGroup = new LinkedHashMap<LogicalRoadGraphNode, List<LaneChange>>();
    /**
     * Groups that received segments, in the order rebuildSegments stored them; getGroups returns
     * this list itself.
     */
    private final List<LogicalRoadGraphNode> groupsWithSegments = new ArrayList<LogicalRoadGraphNode>();

    /**
     * Traced segments per connector that is not a traffic stop.
     */
    @MireMexCustomSerialization
    private final transient Map<RoadSidePart, List<LaneChange>> connectorSegments = new LinkedHashMap<RoadSidePart, List<LaneChange>>();
    /**
     * Merged segments per stop-line group.
     */
    @MireMexCustomSerialization
    private final transient Map<StopLineGroup, List<LaneChange>> groupSegments = new LinkedHashMap<StopLineGroup, List<LaneChange>>();
    /**
     * Cache of groups per connector, written by getGroupsForConnector and addConnectorGroup.
     */
    @MireMexCustomSerialization
    private final transient Map<RoadSidePart, List<LogicalRoadGraphNode>> connectorGroups = new LinkedHashMap<RoadSidePart, List<LogicalRoadGraphNode>>();

    /**
     * Pass one adds end points for every guideline; pass two adds marker points and lane-change
     * arcs across lanes; pass three joins consecutive points along each guideline. Points must
     * stay sorted by position per guideline for pass three to join them correctly.
     */
    private void buildGraph(double shift) {
        OrderedMultiMap<Guideline, GuidelinePoint> guidelinePoints = new OrderedMultiMap<Guideline, GuidelinePoint>();
        //add points at nodes
        for (Guideline guideline : guidelines) {
            // Each guideline must have an arc in the physical graph; its source and destination
            // become points at 0 and at the full length.
            int label = guideline.getLaneNumber();
            Graph.Arc arc = descriptor.getPhysicalGraph().getArc(guideline);
            if (arc == null) {
                throw new RuntimeException("INTERNAL ERROR: Physical graph arc not found for the guideline" + describeGuideline(guideline));
            }
            Graph.Node src = arc.getSource();
            Graph.Node dst = arc.getDest();

            GuidelinePoint srcPoint = new GuidelinePoint((RoadNode) src.getValue(), guideline, 0);
            GuidelinePoint dstPoint = new GuidelinePoint((RoadNode) dst.getValue(), guideline, guideline.getPolyline().getLength());

            graph.addNode(srcPoint);
            graph.addNode(dstPoint);

            // The per-guideline list starts as [start, end], already in order.
            guidelinePoints.add(guideline, srcPoint);
            guidelinePoints.add(guideline, dstPoint);
            pointsByNode.put((RoadNode) src.getValue(), srcPoint);
            pointsByNode.put((RoadNode) dst.getValue(), dstPoint);
        }

        //add points, process connectors
        for (Guideline guideline : guidelines) {
            // Pass two needs all end points from pass one, because linkAdjacent reads the last
            // point of other guidelines.
            int fromLabel = guideline.getLaneNumber();
            //add points for each connector
            for (RoadSidePart c : guideline.getMarkers()) {
                // A marker at an existing position reuses that point.
                GuidelinePoint point = getOrCreatePoint(guideline, c.getStartDistance(), guidelinePoints);

                pointsByConnector.put(c, point);

                //find intersection with other lanes
                for (int toLabel = 0; toLabel < getLaneCount(); toLabel++) {
                    // For every other lane, the marker's cross-section is projected onto that lane
                    // through the axis.
                    if (toLabel != fromLabel) {
                        double offset = getAxisAbsOffset(guideline, c.getStartDistance());
                        Pair<Guideline, CarPositionState> result = findGuidelineAt(offset, toLabel);
                        if (result != null) {
                            Guideline toGuideline = result.getFirst();
                            double toPos = result.getSecond().getDistance();
                            // Adds a lane-change arc from the neighbour guideline into the
                            // marker's point, when the room for it is long enough.
                            linkAcross(guideline, c.getStartDistance(), point, toGuideline, toPos, guidelinePoints, shift);
                        }
                    }
                }
            }

            //intersect with nearest guidelines
            for (int toLabel = 0; toLabel < getLaneCount(); toLabel++) {
                // The guideline's end is projected onto each other lane.
                if (toLabel != fromLabel) {
                    double offset = getAxisAbsOffset(guideline, guideline.getPolyline().getLength());
                    Pair<Guideline, CarPositionState> result = findGuidelineAt(offset, toLabel);
                    if (result != null) {
                        // linkAdjacent can add arcs in both directions between this end and the
                        // neighbour.
                        linkAdjacent(guideline, result.getFirst(), result.getSecond().getDistance(), guidelinePoints, shift);
                    }
                }
            }
        }

        //connect consecutive points along each guideline
        for (Guideline guideline : guidelinePoints.getKeys()) {
            // Relies on each list being sorted by position, kept by getOrCreatePoint and
            // linkAdjacent inserting in order.
            List<GuidelinePoint> points = guidelinePoints.get(guideline);
            for (int i = 0; i < points.size() - 1; i++) {
                GuidelinePoint p1 = points.get(i);
                GuidelinePoint p2 = points.get(i + 1);
                // Arc runs from the lower to the higher position, in driving order along the
                // guideline.
                SegmentEdge edge = new SegmentEdge(guideline, p1.position, p2.position);
                graph.addArc(edge, p1, p2);
            }
        }
    }


    // ----- +-------------------+ -----
    // ----- | GRAPH AUX METHODS | -----
    // ----- +-------------------+ -----

    /**
     * Returns an existing guideline point or creates a new one, keeping the points ordered by position
     */
    private GuidelinePoint getOrCreatePoint(Guideline guideline, double position, OrderedMultiMap<Guideline, GuidelinePoint> guidelinePoints) {
        // Reuses a point approximately at position or inserts a new one before the first clearly
        // greater point, e.g. points 0, 50, 100 and position 30 become 0, 30, 50, 100.
        List<GuidelinePoint> points = guidelinePoints.get(guideline);
        GuidelinePoint point = null;
        //try to find the point with the specified offset
        int i;
        // When no point is greater, i ends at the list size and the new point is appended.
        for (i = 0; i < points.size(); i++) {
            GuidelinePoint p = points.get(i);
            if (Tolerances.approxEquals(p.position, position)) {
                point = p;
                break;
            }
            if (Tolerances.isClearlyGreater(p.position, position)) {
                break;
            }
        }

        if (point == null) {
            point = new GuidelinePoint(guideline, position);
            graph.addNode(point);
            points.add(i, point); //add in ordered manner
        }
        return point;
    }

    /**
     * Adds a lane-change arc from a point on toGuideline at toPos to fromPoint on fromGuideline.
     * The change may happen on toGuideline between the start of the side-by-side stretch and
     * toPos.
     */
    private void linkAcross(Guideline fromGuideline, double fromPosition, GuidelinePoint fromPoint, Guideline toGuideline, double toPos, OrderedMultiMap<Guideline, GuidelinePoint> guidelinePoints, double shift) {
        // An existing point at toPos is reused; otherwise one is created only if the arc is added.
        List<GuidelinePoint> guidelinePointsForNeighbours = guidelinePoints.get(toGuideline);
        GuidelinePoint toPoint = null;
        for (GuidelinePoint p : guidelinePointsForNeighbours) {
            if (Tolerances.approxEquals(p.position, toPos)) {
                toPoint = p;
                break;
            }
        }
        double fromStart = Double.NaN;
        // For adjacent lanes the stretch starts where both guidelines run side by side.
        if (Math.abs(toGuideline.getLaneNumber() - fromGuideline.getLaneNumber()) <= 1) {
            fromStart = gapBetween(toGuideline, fromGuideline);
        } else {
            // For lanes further apart, the stretch is measured against the guideline one lane over
            // from toGuideline toward fromGuideline's lane, falling back to fromGuideline itself
            // when that lane has none there.
            int fromLane = toGuideline.getLaneNumber();
            int toLane = fromGuideline.getLaneNumber();
            // +1 or -1 depending on which way the lane numbers run, e.g. lane 0 toward lane 2
            // gives +1 and tests lane 1.
            int dir = (int) Math.signum(toLane - fromLane);
            Pair<Guideline, CarPositionState> result = findGuidelineAt(getAxisAbsOffset(toGuideline, toPos), fromLane + dir);
            if (result != null) {
                fromStart = gapBetween(toGuideline, result.getFirst());
            } else {
                fromStart = gapBetween(toGuideline, fromGuideline);
            }
        }
        double fromEnd = toPos;

        // The stretch must be clearly longer than shift per lane crossed, e.g. shift 20 and two
        // lanes need more than 40.
        if (Tolerances.isClearlyGreater(fromEnd - fromStart, shift * Math.abs(fromGuideline.getLaneNumber() - toGuideline.getLaneNumber()))) {
            if (toPoint == null) {
                toPoint = getOrCreatePoint(toGuideline, toPos, guidelinePoints);
            }
            // The arc's from side is toGuideline, its target is fromGuideline at fromPosition.
            SegmentEdge edge = new SegmentEdge(toGuideline, fromStart, fromEnd, fromGuideline, 0, fromPosition);
            graph.addArc(edge, toPoint, fromPoint);
        }
    }

    /**
     * Links the end of guideline1 with the point at position on guideline2, the projection of
     * guideline1's end. Adds arcs 1 to 2 and, for a new inner point, 2 to 1, each only if the
     * side-by-side stretch is long enough.
     */
    private void linkAdjacent(Guideline guideline1, Guideline guideline2, double position, OrderedMultiMap<Guideline, GuidelinePoint> guidelinePoints, double shift) {
        // A projection at or near guideline2's start gives no stretch to change over, so nothing
        // is added.
        if (!Tolerances.isClearlyGreater(position, 0)) {
            return;
        }
        GuidelinePoint point1 = null;
        // The last point of guideline1 is its end point from pass one.
        int index1 = guidelinePoints.get(guideline1).size() - 1;
        point1 = guidelinePoints.get(guideline1).get(index1);
        // Both guidelines end at the same cross-section: a single arc joins their end points.
        if (Tolerances.approxEquals(position, guideline2.getPolyline().getLength())) {
            int index2 = guidelinePoints.get(guideline2).size() - 1;
            GuidelinePoint point2 = guidelinePoints.get(guideline2).get(index2);
            // The change on guideline1 can begin where both guidelines start running side by side.
            double from1Start = gapBetween(guideline1, guideline2);
            double from1End = guideline1.getPolyline().getLength();
            if (Tolerances.isClearlyGreater(from1End - from1Start, shift * Math.abs(guideline1.getLaneNumber() - guideline2.getLaneNumber()))) {
                SegmentEdge edge1 = new SegmentEdge(guideline1, from1Start, from1End, guideline2, 0, guideline2.getPolyline().getLength());
                graph.addArc(edge1, point1, point2);
            }
            return;
        }
        GuidelinePoint point2 = null;
        List<GuidelinePoint> points = guidelinePoints.get(guideline2);
        // Starts at 1 because index 0 holds the lowest position, the start point, and position is
        // clearly greater than 0.
        for (int i = 1; i < points.size(); i++) {
            // A new point goes before the first clearly greater point, or before the last point
            // when the loop reaches it without an approximate match, e.g. points 0, 40, 100 and
            // position 70 insert at index 2.
            if ((i == points.size() - 1 && !Tolerances.approxEquals(points.get(i).position, position))
                    || Tolerances.isClearlyGreater(points.get(i).position, position)) {
                //add an additional point on guideline2, position i
                point2 = new GuidelinePoint(guideline2, position);
                graph.addNode(point2);
                points.add(i, point2);

                // Arc 1 to 2 is added only between adjacent lanes.
                if (Math.abs(guideline2.getLaneNumber() - guideline1.getLaneNumber()) <= 1) {
                    double from1Start = gapBetween(guideline1, guideline2);
                    double from1End = guideline1.getPolyline().getLength();
                    if (Tolerances.isClearlyGreater(from1End - from1Start, shift * Math.abs(guideline1.getLaneNumber() - guideline2.getLaneNumber()))) {
                        SegmentEdge link = new SegmentEdge(guideline1, from1Start, from1End, guideline2, 0, position);
                        graph.addArc(link, point1, point2);
                    }
                }

                //guideline2 -> guideline1
                double fromStart = Double.NaN;
                //check for shift guideline
                if (Math.abs(guideline2.getLaneNumber() - guideline1.getLaneNumber()) <= 1) {
                    // For the reverse arc, adjacent lanes measure the side-by-side stretch
                    // directly; wider gaps use the intermediate lane next to guideline2, as in
                    // linkAcross.
                    fromStart = gapBetween(guideline2, guideline1);
                } else {
                    int fromLane = guideline2.getLaneNumber();
                    int toLane = guideline1.getLaneNumber();
                    int dir = (int) Math.signum(toLane - fromLane);
                    Pair<Guideline, CarPositionState> result = findGuidelineAt(getAxisAbsOffset(guideline2, position), fromLane + dir);
                    if (result != null) {
                        fromStart = gapBetween(guideline2, result.getFirst());
                    } else {
                        fromStart = gapBetween(guideline2, guideline1);
                    }
                }
                double fromEnd = position;

                // Same length rule as linkAcross: the stretch must clearly exceed shift times the
                // lanes crossed.
                if (Tolerances.isClearlyGreater(fromEnd - fromStart, shift * Math.abs(guideline1.getLaneNumber() - guideline2.getLaneNumber()))) {
                    SegmentEdge edge = new SegmentEdge(guideline2, fromStart, fromEnd, guideline1, 0, guideline1.getPolyline().getLength());
                    graph.addArc(edge, point2, point1);
                }
                return;
            }
            //existing point at the position
            if (Tolerances.approxEquals(points.get(i).position, position)) {
                // An existing point at position only receives the arc from guideline1.
                double from1Start = gapBetween(guideline1, guideline2);
                double from1End = guideline1.getPolyline().getLength();
                if (Tolerances.isClearlyGreater(from1End - from1Start, shift * Math.abs(guideline1.getLaneNumber() - guideline2.getLaneNumber()))) {
                    point2 = points.get(i);
                    SegmentEdge edge1 = new SegmentEdge(guideline1, from1Start, from1End, guideline2, 0, position);
                    graph.addArc(edge1, point1, point2);
                }
                return;
            }
        }
    }

    //find path from stop line
    private List<LaneChange> traceSegments(GuidelinePoint startPoint, double shift, List<GuidelinePoint> excludePoints) {
        // Grows a set of nodes backwards from the start point, each step taking the cheapest
        // incoming arc whose source is new, cost being the path cost to the start. Along-guideline
        // arcs are taken before any lane-change arc. Each taken arc becomes a LaneChange; the
        // search stops when no arc is left.
        List<LaneChange> segments = new ArrayList<LaneChange>();

        // Nodes are looked up by the point object the traces were started from.
        Graph<GuidelinePoint, SegmentEdge>.Node start = graph.getNode(startPoint);
        //expand backwards over incoming arcs, cheapest first
        Graph<GuidelinePoint, SegmentEdge>.Arc next = null;
        double dist = Double.POSITIVE_INFINITY;

        List<Graph<GuidelinePoint, SegmentEdge>.Node> nodes = new ArrayList<Graph<GuidelinePoint, SegmentEdge>.Node>();
        nodes.add(start);
        // Cost from each reached node to the start, e.g. after two along arcs of 80 and 40 the
        // node two steps back has 120.
        Map<Graph<GuidelinePoint, SegmentEdge>.Node, Double> distances = new LinkedHashMap<Graph<GuidelinePoint, SegmentEdge>.Node, Double>();
        // Stays false unless some along-guideline arc ever becomes a candidate, and then the
        // result is emptied.
        boolean hasOverlappingSegment = false;
        distances.put(start, 0.0);
        // Plain segments are recorded only until the first lane-change arc is taken, so only the
        // stretch reaching the start without a lane change becomes plain segments.
        boolean guidelineLink = true;
        while (true) {
            next = null;
            dist = Double.POSITIVE_INFINITY;
            // First pass: only along-guideline arcs whose source is not yet reached.
            for (Graph<GuidelinePoint, SegmentEdge>.Node node : nodes) {
                for (Graph<GuidelinePoint, SegmentEdge>.Arc edge : node.getArcsIn()) {
                    if (edge.getValue().guideline != null && !nodes.contains(edge.getSource())) {
                        double d = distances.get(node) + arcCost(edge.getValue());
                        if (d < dist) {
                            next = edge;
                            dist = d;
                        }
                        if (next.getValue().guideline != null) {
                            hasOverlappingSegment = true;
                        }
                    }
                }
            }
            // Second pass, only when no along-guideline arc is left: lane-change arcs, whose cost
            // of largeValue per lane makes fewer crossed lanes win.
            if (next == null) {
                //move through lanes
                for (Graph<GuidelinePoint, SegmentEdge>.Node node : nodes) {
                    for (Graph<GuidelinePoint, SegmentEdge>.Arc edge : node.getArcsIn()) {
                        if (!nodes.contains(edge.getSource())) {
                            double d = distances.get(node) + arcCost(edge.getValue());
                            if (d < dist) {
                                next = edge;
                                dist = d;
                            }
                            if (next.getValue().guideline != null) {
                                hasOverlappingSegment = true;
                            }
                        }
                    }
                }
            }
            // No arc into the reached set remains.
            if (next == null) {
                break;
            }
            SegmentEdge edge = next.getValue();
            // Lane-change arc: the change is recorded on its from guideline, its end pulled back
            // by shift.
            if (edge.guideline == null) {
                guidelineLink = false;
                double sh = shift;
                // Sign of the lane-number difference, giving the direction of the intermediate
                // lane.
                double k = Math.signum(edge.toGuideline.getLaneNumber() - edge.fromGuideline.getLaneNumber());
                Guideline another = edge.toGuideline;
                // Adjacent lanes target toGuideline directly.
                if (Math.abs(edge.fromGuideline.getLaneNumber() - edge.toGuideline.getLaneNumber()) <= 1) {
                    another = edge.toGuideline;
                } else {
                    another = null;
                    int fromLane = edge.fromGuideline.getLaneNumber();
                    int dir = (int) k;

                    // For wider gaps the target is the guideline one lane from the from guideline
                    // toward toGuideline, found at the cross-section of toLength on toGuideline;
                    // none found means no segment.
                    Pair<Guideline, CarPositionState> result = findGuidelineAt(getAxisAbsOffset(edge.toGuideline, edge.toLength), fromLane + dir);
                    if (result != null) {
                        another = result.getFirst();
                    }
                }
                if (another != null) {
                    // The end is moved back by shift, e.g. a range 30 to 120 with shift 20 becomes
                    // 30 to 100.
                    LaneChange segment = new LaneChange(edge.fromGuideline, edge.fromStart, edge.fromEnd - sh,
                            another);
                    segments.add(segment);
                }
            } else {
                // An along-guideline arc gives a plain segment over its start and end range.
                if (guidelineLink) {
                    LaneChange segment = new LaneChange(edge.guideline, edge.start, edge.end);
                    segments.add(segment);
                }
            }
            // The source joins the reached set with its cost so later arcs into it are priced from
            // there.
            nodes.add(next.getSource());
            distances.put(next.getSource(), dist);
        }
        // A start point with no along-guideline arc ever reaching the set yields no segments.
        if (!hasOverlappingSegment) {
            segments.clear();
        }
        return segments;
    }

    /**
     * Along arcs cost their length; lane-change arcs cost largeValue per lane crossed.
     */
    private double arcCost(SegmentEdge edge) {
        if (edge.guideline != null) {
            return edge.end - edge.start;
        } else {
            return largeValue * Math.abs(edge.fromGuideline.getLaneNumber() - edge.toGuideline.getLaneNumber());
        }
    }

    /**
     * Merges segment trees preserving lane-changing segments
     */
    private List<LaneChange> mergeSegments(List<List<LaneChange>> segments) {
        // Lane-changing segments of the first list survive only if every other list contains them;
        // plain segments of every list are appended after them, so duplicates of plain segments
        // can remain. An empty input gives an empty list; a single list keeps all its segments.
        List<LaneChange> treeRoot = new ArrayList<LaneChange>();

        //add merged lane segments
        if (segments.size() > 0) {
            for (LaneChange segment : segments.get(0)) {
                if (segment.isLaneChanging()) {
                    boolean isCommon = true;
                    for (int i = 1; i < segments.size(); i++) {
                        // Uses contains, so the LaneChange equality rules decide what counts as
                        // common.
                        if (!segments.get(i).contains(segment)) {
                            isCommon = false;
                            break;
                        }
                    }
                    if (isCommon) {
                        treeRoot.add(segment);
                    }
                }
            }
            // Plain segments of all lists, including the first, are appended in list order.
            for (List<LaneChange> roads : segments) {
                for (LaneChange segment : roads) {
                    if (!segment.isLaneChanging()) {
                        treeRoot.add(segment);
                    }
                }
            }

        }

        return treeRoot;
    }

    /**
     * Distance on guideline1 where both guidelines have begun, e.g. starts at axis offsets 10 and
     * 25 give the point on guideline1 facing axis offset 25.
     */
    private double gapBetween(Guideline guideline1, Guideline guideline2) {
        double start1 = getAxisAbsOffset(guideline1, 0);
        double start2 = getAxisAbsOffset(guideline2, 0);
        // The later start on the axis is the first cross-section both guidelines reach.
        double topOffset = Math.max(start1, start2);
        return getGuidelineOffset(topOffset, guideline1);
    }

    /**
     * Collects cars around the intersection point on the neighbour lane
     *
     * @param guideline     guideline to search from
     * @param startPos      distance on the guideline
     * @param startSeg      index of the guideline segment
     * @param neighbourLane neighbour lane number
     * @param ignoreCars    cars that are not taken into account
     */
    LinkedList<CarPosition> collectCarsAround(Car_xjal car, Guideline guideline, double startPos, int startSeg, int neighbourLane, double after, double before, Collection<Car_xjal> ignoreCars) {
        LinkedList<CarPosition> cars = new LinkedList<CarPosition>();
        // Intersection on the neighbour lane's guideline for the cross-section at startPos.
        Pair<Guideline, CarPositionState> intersection = findNeighbourIntersection(guideline, startPos, startSeg, neighbourLane);
        if (intersection != null) {
            // Integer part of the segment position selects the neighbour segment whose guideline
            // is searched.
            int i = (int) Math.floor(intersection.getSecond().getSegmentPosition());
            GuidelineSegment seg = intersection.getFirst().getSegments().get(i);
            double p = seg.getLength() * (intersection.getSecond().getSegmentPosition() - i);
            // The window is [d - before, d + after] around the intersection distance d; car.time()
            // is passed as the index distance, so the cache is rebuilt when it is clearly greater
            // than at the last build.
            cars = findCarsAround(seg.getGuideline(), intersection.getSecond().getDistance() - before, intersection.getSecond().getDistance() + after, intersection.getSecond().getDistance(), car.time(), ignoreCars);

            double queryStart = intersection.getSecond().getDistance() - before;
            // Narrows the range for lane-changing cars to start at the end of the rearmost regular
            // car found, e.g. d 100 and end offset -25 give 75.
            if (cars.size() > 0 && cars.get(0).endOffset < 0) {
                queryStart = cars.get(0).endOffset + intersection.getSecond().getDistance();
            }
            double queryEnd = intersection.getSecond().getDistance() + after;
            // Likewise the range ends at the start of the frontmost regular car ahead, e.g. start
            // offset 3 gives 103.
            if (cars.size() > 0 && cars.get(cars.size() - 1).startOffset > 0) {
                queryEnd = cars.get(cars.size() - 1).startOffset + intersection.getSecond().getDistance();
            }
            // Lane-changing cars in the narrowed range are merged into the sorted list.
            addLaneChangeCars(car, intersection.getFirst(), intersection.getSecond().getDistance(), queryStart, queryEnd, cars);
            // A car approaching through a merge is put at the front when the window reaches back
            // past the guideline start.
            addMergeCars(car, intersection.getFirst(), intersection.getSecond().getDistance(), intersection.getSecond().getDistance() - before, intersection.getSecond().getDistance() + after, cars);
        }
        return cars;
    }

    /**
     * Finds gaps between cars on the neighbour lane
     *
     * @param guideline     guideline to search from
     * @param startPos      distance on the guideline
     * @param seg           index of the guideline segment
     * @param neighbourLane neighbour lane number
     */
    List<CarNeighborhood> findNeighbourhoods(Car_xjal car, Guideline guideline, double startPos, int seg, int neighbourLane, double after, double before) {
        // Turns the ordered car list into gaps: one before each car, from the previous car's end
        // or -before, plus a final gap from the last car's end to after. Example: before 50, after
        // 60, cars at -20..-15 and 10..15 give gaps -50..-20, -15..10 and 15..60.
        List<CarNeighborhood> result = new ArrayList<CarNeighborhood>();

        Pair<Guideline, CarPositionState> intersection = findNeighbourIntersection(guideline, startPos, seg, neighbourLane);
        if (intersection != null) {
            int i = (int) Math.floor(intersection.getSecond().getSegmentPosition());
            GuidelineSegment segment = intersection.getFirst().getSegments().get(i);
            double p = segment.getLength() * (intersection.getSecond().getSegmentPosition() - i);

            // findCarsAround already skips ignored cars, but cars added by addLaneChangeCars and
            // addMergeCars are not checked there, hence the filter below.
            LinkedList<CarPosition> cars = collectCarsAround(car, guideline, startPos, seg, neighbourLane, after, before, car.getIgnoredCars());
            if (car.getIgnoredCars().size() > 0) {
                //filter out cars
                List<CarPosition> filter = new ArrayList<CarPosition>();
                for (CarPosition c : cars) {
                    if (car.getIgnoredCars().contains(c.car)) {
                        filter.add(c);
                    }
                }
                cars.removeAll(filter);
            }

            // Each gap runs from the previous car's end offset to the current car's start offset.
            CarPosition prev = null;
            for (CarPosition pos : cars) {
                Car_xjal carBefore = null;
                // The first gap starts at -before with no car behind.
                double offset = -before;
                if (prev != null) {
                    carBefore = prev.car;
                    offset = prev.endOffset;
                }
                Car_xjal carAfter = pos.car;
                double offsetEnd = pos.startOffset;

                result.add(new CarNeighborhood(carBefore, offset, carAfter, offsetEnd));

                prev = pos;
            }

            // The trailing gap starts after the last car, or at -before when there are no cars.
            Car_xjal carBefore = null;
            double offset = -before;
            if (prev != null) {
                carBefore = prev.car;
                offset = prev.endOffset;
            }
            // No trailing gap when the last car ends at or beyond after.
            if (Tolerances.isClearlyLess(offset, after)) {
                result.add(new CarNeighborhood(carBefore, offset, null, after));
            }
        }

        return result;
    }

    /*
     * register lane change start offset
     */
    void registerLaneChange(Car_xjal car, Guideline fromGuideline, double startPos, Guideline toGuideline, double length) {
        // Maps the start to the target lane through the axis, moves length along the target, then
        // maps that exit back to the source. Example: start 50 on source at axis 120, target entry
        // at axis 120, target exit 40 further along, then both exits found at that axis point.
        double startAbsOffset = getAxisAbsOffset(fromGuideline, startPos);
        double fromEntryPos = startPos;

        // Entry on the target at the same cross-section as the start.
        double toEntryPos = getGuidelineOffset(startAbsOffset, toGuideline);
        // Axis offset of the point length beyond the target entry.
        double toExitPos = getAxisAbsOffset(toGuideline, toEntryPos + length);

        // Source distance at the exit cross-section.
        double fromExitPos = getGuidelineOffset(toExitPos, fromGuideline);
        // Exit as a distance on the target guideline.
        double toExitPos2 = getGuidelineOffset(toExitPos, toGuideline);

        CarRouteInfo routeInfo = new CarRouteInfo(car, fromGuideline, fromEntryPos, fromExitPos, toGuideline, toEntryPos, toExitPos2);
        // Listed under both guidelines and in carLaneChanges, so unregisterLaneChange must remove
        // all three entries.
        laneChangesByGuideline.add(fromGuideline, routeInfo);
        laneChangesByGuideline.add(toGuideline, routeInfo);
        carLaneChanges.put(car, routeInfo);
    }

    //unregister
    void unregisterLaneChange(Car_xjal car) {
        // Removes the car from both guideline lists and the car map; a car not registered raises
        // an error.
        CarRouteInfo ri = carLaneChanges.get(car);
        if (ri != null) {
            laneChangesByGuideline.remove(ri.getRoute(), ri);
            laneChangesByGuideline.remove(ri.getExitRoute(), ri);
            carLaneChanges.remove(car);
        } else {
            throw car.error("INTERNAL ERROR: INCONSISTENT STATE: Trying to unregister lane changing car that has not been registered");
        }
    }

    /**
     * Returns groups that have a segment from this guideline ending at or after offset; the
     * segment start is not checked.
     */
    List<LogicalRoadGraphNode> getGroupsAt(Guideline guideline, double offset) {
        List<LogicalRoadGraphNode> result = new ArrayList<LogicalRoadGraphNode>();
        for (LogicalRoadGraphNode group : groupsWithSegments) {
            List<LaneChange> treeRoot = segmentsByGroup.get(group);
            LaneChange segment = null;
            if (treeRoot != null) {
                for (LaneChange seg : treeRoot) {
                    if (seg.getSrcLane() == guideline && Tolerances.isLessOrEqual(offset, seg.getEndOffset())) {
                        segment = seg;
                        break;
                    }
                }
            }
            if (segment != null) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * The live list kept by rebuildSegments.
     */
    List<LogicalRoadGraphNode> getGroups() {
        return groupsWithSegments;
    }

    /**
     * Collects, without duplicates, the groups of the start node of every guideline whose
     * connector segment covers offset 0, then stores the list in connectorGroups, replacing any
     * earlier entry.
     */
    List<LogicalRoadGraphNode> getGroupsForConnector(RoadSidePart connector) {
        List<LogicalRoadGraphNode> result = null;
        if (result == null) {
            result = new ArrayList<LogicalRoadGraphNode>();
            for (int lane = 0; lane < this.getLaneCount(); lane++) {
                for (Guideline guideline : this.getLaneGuidelines(lane)) {
                    // Offset 0 selects segments that begin at the guideline's start.
                    LaneChange seg = findConnectorSegment(connector, guideline, 0);
                    if (seg != null) {
                        RoadNode src = descriptor.getPhysicalGraph().getArc(guideline).getSource().getValue();
                        List<LogicalRoadGraphNode> groups = src.getLaneSegments();
                        for (LogicalRoadGraphNode g : groups) {
                            if (!result.contains(g)) {
                                result.add(g);
                            }
                        }
                    }
                }
            }
            this.connectorGroups.put(connector, result);
        }
        // The view is unmodifiable, but it shows the stored list, so a later addConnectorGroup on
        // this connector changes what it shows.
        return Collections.unmodifiableList(result);
    }

    /**
     * Makes the given group the only group for the connector, reusing an existing list so views
     * already handed out see the change.
     */
    void addConnectorGroup(RoadSidePart connector, LogicalRoadGraphNode group) {
        List<LogicalRoadGraphNode> result = null;
        result = this.connectorGroups.get(connector);
        if (result == null) {
            result = new ArrayList<LogicalRoadGraphNode>();
            this.connectorGroups.put(connector, result);
        } else {
            result.clear();
        }
        result.add(group);
    }

    /**
     * Groups of the start nodes of guidelines whose group segment covers offset 0, without
     * duplicates.
     */
    List<LogicalRoadGraphNode> getGroupsForGroup(StopLineGroup group) {
        List<LogicalRoadGraphNode> result = new ArrayList<LogicalRoadGraphNode>();

        for (int lane = 0; lane < this.getLaneCount(); lane++) {
            for (Guideline guideline : this.getLaneGuidelines(lane)) {
                LaneChange seg = findGroupSegment(group, guideline, 0);
                if (seg != null) {
                    RoadNode src = descriptor.getPhysicalGraph().getArc(guideline).getSource().getValue();
                    List<LogicalRoadGraphNode> groups = src.getLaneSegments();
                    for (LogicalRoadGraphNode g : groups) {
                        if (!result.contains(g)) {
                            result.add(g);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Groups of the start nodes of every guideline, without duplicates, in lane order.
     */
    List<LogicalRoadGraphNode> getAllGroups() {
        List<LogicalRoadGraphNode> result = new ArrayList<LogicalRoadGraphNode>();

        for (int lane = 0; lane < this.getLaneCount(); lane++) {
            for (Guideline guideline : this.getLaneGuidelines(lane)) {
                RoadNode src = descriptor.getPhysicalGraph().getArc(guideline).getSource().getValue();
                List<LogicalRoadGraphNode> groups = src.getLaneSegments();
                for (LogicalRoadGraphNode g : groups) {
                    if (!result.contains(g)) {
                        result.add(g);
                    }
                }
            }
        }
        return result;
    }

    private static final long serialVersionUID = 1L;


    //merge points

    /**
     * Adds the car arriving at the merging point (or the last car of the single preceding guideline)
     * in front of the result list
     */
    private void addMergeCars(Car_xjal car, Guideline guideline, double position, double startOffset, double endOffset, LinkedList<CarPosition> result) {
        // Only acts when the window reaches back to or past the guideline start. A car from a
        // merging point at distance 0, or the last car on a single lane-less preceding guideline,
        // is put at the front with negative offsets.
        if (Tolerances.isLessOrEqual(startOffset, 0)) {
            // find first point on guideline, to check if it is merging point
            Pair<IdentifiedPoint, Double> point = null;
            // Only control points at distance 0 of the first segment can be the merging point.
            List<Pair<IdentifiedPoint, Double>> controlPoints = guideline.firstSegment().controlPointsWithin(0, 0);
            for (Pair<IdentifiedPoint, Double> p : controlPoints) {
                if (Tolerances.approxEquals(p.getSecond(), 0)) {
                    if (p.getFirst() instanceof MergingControlPoint) {
                        point = p;
                        break;
                    }
                }
            }

            if (point != null) {
                MergingControlPoint mp = (MergingControlPoint) point.getFirst();

                //take the earliest arrival at the merging point
                MergingControlPoint.Arrival maxArrival = mp.getEarliestArrival();
                // No arrival means nothing is added.
                if (maxArrival != null) {
                    Car_xjal previous = maxArrival.car;

                    // Example: arrival time 12, car length 5 and position 30 give shift 37 and
                    // offsets -42 to -37.
                    double shift = maxArrival.time - previous.getLengthMeters() + position;
                    result.addFirst(new CarPosition(maxArrival.car, -shift - maxArrival.car.getLengthMeters(), -shift));
                }
            } else {
                // Without a merging point, only a single preceding segment whose guideline has no
                // lane is used.
                if (guideline.firstSegment().getPreviousSegments().size() == 1) {

                    GuidelineSegment fromSegment = guideline.firstSegment().getPreviousSegments().get(0);
                    if (fromSegment.getGuideline() != null && fromSegment.getGuideline().getLane() == null) {
                        //merge from segment
                        Guideline mergeSource = fromSegment.getGuideline();
                        //place car
                        List<Car_xjal> carsList = mergeSource.carsBetween(0, mergeSource.getPolyline().getLength());
                        // The last car in the list from carsBetween is the one taken.
                        if (carsList.size() > 0) {
                            Car_xjal c = carsList.get(carsList.size() - 1);
                            // Example: source length 40, car at 30 with length 5 and position 10
                            // give shift 15 and offsets -20 to -15.
                            double shift = position + mergeSource.getPolyline().getLength() - (c.getGuidelinePosition() + c.getLengthMeters());
                            result.addFirst(new CarPosition(c, -shift - c.getLengthMeters(), -shift));
                        }
                    }
                }
            }
        }
    }

    /**
     * Places cars registered as changing to or from axisGuideline by interpolating their progress
     * between entry and exit on that guideline. Those strictly inside the range are merged into
     * result by start offset; the merge assumes result is ascending.
     */
    private void addLaneChangeCars(Car_xjal car, Guideline axisGuideline, double axisPosition, double startOffset, double endOffset, LinkedList<CarPosition> result) {
        // The asking car is skipped below so it does not see itself.
        List<CarRouteInfo> carRouteInfoList = laneChangesByGuideline.get(axisGuideline);
        List<CarPosition> lcs = new ArrayList<CarPosition>();
        for (CarRouteInfo ri : carRouteInfoList) {
            Car_xjal c = ri.getCar();
            if (c == car) {
                continue;
            }
            // calculate car position
            double part = c.getGuidelinePosition() / c.getCurrentEdge().getPolyline().getLength();
            // The progress fraction is the position on the car's current edge over that edge's
            // length, e.g. 20 of 50 gives 0.4, and with entry 100 and exit 130 on the target gives
            // 112.
            if (ri.getExitRoute() == axisGuideline) {
                double position = ri.getExitRouteEntryPosition() + part * (ri.getExitRouteExitPosition() - ri.getExitRouteEntryPosition());
                // Bounds are absolute distances on axisGuideline and exclusive within tolerance;
                // offsets stored are relative to axisPosition.
                if (Tolerances.isClearlyGreater(position, startOffset) && Tolerances.isClearlyLess(position, endOffset)) {
                    lcs.add(new CarPosition(c, position - axisPosition, position - axisPosition + c.getLengthMeters()));
                }
            } else if (ri.getRoute() == axisGuideline) {
                // Same interpolation using the source lane's entry and exit.
                double position = ri.getRouteEntryPosition() + part * (ri.getRouteExitPosition() - ri.getRouteEntryPosition());
                if (Tolerances.isClearlyGreater(position, startOffset) && Tolerances.isClearlyLess(position, endOffset)) {
                    lcs.add(new CarPosition(c, position - axisPosition, position - axisPosition + c.getLengthMeters()));
                }
            }
        }
        //append to result
        if (lcs.size() > 0) {
            // Sorted by start offset so they can be merged in one pass.
            Collections.sort(lcs, new Comparator<CarPosition>() {
                @Override
                public int compare(CarPosition o1, CarPosition o2) {
                    return Double.compare(o1.startOffset, o2.startOffset);
                }
            });
            // Index of the next lane-changing car to insert.
            int found = 0;
            ListIterator<CarPosition> itr = result.listIterator();
            while (itr.hasNext() && found < lcs.size()) {
                CarPosition p = itr.next();
                CarPosition lc = lcs.get(found);
                // Inserts before the first car that starts clearly later; stepping back and adding
                // puts the new entry before that car, whose start is tested again against the next
                // entry.
                if (Tolerances.isClearlyGreater(p.startOffset, lc.startOffset)) {
                    itr.previous();
                    itr.add(lc);
                    found++;
                }
            }
            // Entries later than every existing car go at the end.
            if (found < lcs.size()) {
                for (int i = found; i < lcs.size(); i++) {
                    result.addLast(lcs.get(i));
                }
            }
        }

    }

    /**
     * Builds a hint listing the markup elements of the guideline for error messages
     */
    private static String describeGuideline(Guideline g) {
        // Builds a hint naming each distinct markup of the guideline's segments, in segment order,
        // preceded by the platform line separator; no names give an empty string.
        List<String> markupNames = new ArrayList<String>();
        for (GuidelineSegment segment : g.getSegments()) {
            String name = segment.getMarkup().getName();
            if (!markupNames.contains(name)) {
                markupNames.add(name);
            }
        }

        String hint = "";
        // The wording differs for one markup and several.
        if (markupNames.size() == 1) {
            hint = System.getProperty("line.separator") + "Please check [" + markupNames.get(0) + "] markup element for too sharp corners, incorrect connections and self-intersections.";
        } else if (markupNames.size() > 1) {
            hint = System.getProperty("line.separator") + "Please check the following markup elements: [" + markupNames + "] for too sharp corners, incorrect connections and self-intersections.";
        }

        return hint;
    }

    @Override
    public String toString() {
        // Describes the road by the markup and direction of lane 0's first guideline, so lane 0
        // must have a guideline.
        return guidelinesByLane.get(0).get(0).firstSegment().getMarkup().getName() + " " +
                ((guidelinesByLane.get(0).get(0).firstSegment().isForward()) ? "FORWARD" : "BACKWARD");
    }

    /**
     * @return markup element
     */
    AbstractRoadMarkup getMarkup() {
        // Taken from the first segment of lane 0's first guideline.
        return guidelinesByLane.get(0).get(0).firstSegment().getMarkup();
    }

}
