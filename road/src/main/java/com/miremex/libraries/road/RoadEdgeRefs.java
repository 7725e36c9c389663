/*
 * Groups the references tied to one road edge: two guideline graph arcs, a stop line group, a road
 * side part, two lanes, a logical road graph path with its start and end nodes, and an optional
 * name.
 */
package com.miremex.libraries.road;

import java.io.Serializable;

class RoadEdgeRefs implements Serializable {

    Graph<RoadNode, Guideline>.Arc arc;
    Graph<RoadNode, Guideline>.Arc endArc;
    StopLineGroup roadPart;
    RoadSidePart roadSidePart;
    String name;
    MultilaneRoadSegment lane;
    MultilaneRoadSegment endLane;
    GraphPath<LogicalRoadGraphNode, RoadSegment> graph;
    Graph<LogicalRoadGraphNode, RoadSegment>.Node startNode, endNode;
    private static final long serialVersionUID = 1L;

    /**
     * A null name means the edge is unnamed.
     */
    boolean hasName() {
        return name != null;
    }
}
