/*
 * Groups several RoadNode edges under one graph index. It registers itself on each edge and keeps
 * the edges' start lane indices in ascending order. Connector, offset and owner queries are
 * answered from the first edge only, so an empty edge list makes them throw.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AbstractRoadConnectableElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for several {@link RoadNode} edges along with the sorted indices
 * of the lanes they start on.
 */
class LogicalRoadGraphNode implements RoadTag, Serializable
{
	private int index;
	private List<Integer> laneIndices = new ArrayList<Integer>();
	@MireMexCustomSerialization
	private final transient List<RoadNode> edges = new ArrayList<RoadNode>();
	private static final long serialVersionUID = 1L;
	
	LogicalRoadGraphNode(int index, List<RoadNode> edges) {
		this.index = index;
		
		// The edge references are copied into this node's own list, so later changes to the
		// caller's list do not reach it.
		this.edges.addAll(edges);
		
		for (RoadNode edge : edges) 
			edge.addLaneSegment(this);
		
		for (RoadNode edge : edges) 
			this.laneIndices.add(edge.getStartLaneIndex());
		
		// Sorting lets the first and last lane index be read from the ends of the list. For
		// example, edges starting on lanes 2, 0, 1 give [0, 1, 2], so first is 0 and last is 2.
		Collections.sort(laneIndices);
	}
	
	int getIndex() {
		return index;
	}
	
	List<RoadNode> getEdges() {
		return edges;
	}

	MultilaneRoadSegment getStartNode() {
	    return edges.get(0).getStartConnector();
	}
	
	MultilaneRoadSegment getEndNode() {
        return edges.get(0).getEndConnector();
    }
	
	double getStartOffset() {
	    return edges.get(0).getStartPosition();
	}

	double getEndOffset() {
	    return edges.get(0).getEndPosition();
	}
	
	AbstractRoadConnectableElement getStartElement() {
        return edges.get(0).getStartOwner();
    }

    AbstractRoadConnectableElement getEndElement() {
        return edges.get(0).getEndOwner();
    }
	
	List<Integer> getLaneIndices() {
		return laneIndices;
	}
	
	int getFirstLaneIndex() {
		return laneIndices.get(0);
	}

	int getLastLaneIndex() {
		return laneIndices.get(laneIndices.size()-1);
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("LogicalRoadGraphNode [");
		for (RoadNode edge : edges) {
			builder.append(edge+", ");
		}
		builder.append("]");
		return builder.toString();
	}
}
