/*
 * Groups the traffic stops at one stop line on one road segment. It keeps its own copy of the
 * stops and their lane indices sorted ascending, so the first and last indices bound the lanes the
 * group covers.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.StopLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Group of traffic stops at one stop line, with their sorted lane indices.
 */
class StopLineGroup implements RoadTag {
    private static final long serialVersionUID = 1L;

    private StopLine<?> stopLine;
    private MultilaneRoadSegment lane;
    private List<TrafficStop> stops = new ArrayList<>();
    private List<Integer> stopIndices = new ArrayList<>();
    private LineSegment approachSegment;

    StopLineGroup(StopLine<?> stopLine, MultilaneRoadSegment lane, List<TrafficStop> stops, LineSegment approachSegment) {
        this.stopLine = stopLine;
        this.lane = lane;
        this.stops.addAll(stops);
        this.approachSegment = approachSegment;
        for (TrafficStop stop : stops) {
            stopIndices.add(stop.getLaneIndex());
        }
        // Sorting makes getFirstIndex the smallest lane and getLastIndex the largest; for example,
        // stops on lanes 2, 0, 1 give [0, 1, 2].
        Collections.sort(stopIndices);
    }

    StopLine<?> getStopLine() {
        return stopLine;
    }

    MultilaneRoadSegment getLane() {
        return lane;
    }

    List<TrafficStop> getStops() {
        return stops;
    }

    List<Integer> getIndices() {
        return stopIndices;
    }

    /**
     * With no stops the list is empty, and get(0) throws IndexOutOfBoundsException.
     */
    int getFirstIndex() {
        return stopIndices.get(0);
    }

    int getLastIndex() {
        return stopIndices.get(stopIndices.size() - 1);
    }

    LineSegment getApproachSegment() {
        return approachSegment;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
