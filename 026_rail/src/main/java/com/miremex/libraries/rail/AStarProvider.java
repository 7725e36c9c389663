/*
 * Adapts the rail network to the generic A* search, with switches as vertices and tracks as edges.
 * For each switch, the search asks which tracks leave it, given the track it arrived on, and then
 * which switch lies at the far end of each of those tracks. Each edge costs its track length in
 * meters, and passing through a switch costs nothing. The heuristic is the straight-line distance
 * between switch coordinates, also converted to meters.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class AStarProvider implements IAStarProvider{
	
	/**
	 * Used as the arrival track for the first vertex, when the search has no incoming edge yet.
	 */
	private RailTrackImpl track;//current track
	
	public AStarProvider(RailTrackImpl track){
		this.track = track;
	}
	
	@Override
	public List<Object> getOutgoingEdges(Object vertex, Object originEdge) {
		RailSwitchImpl currentSwitch = (RailSwitchImpl)vertex;
		
		RailTrackImpl originTrack = this.track;
		if (originEdge != null) {
			originTrack = (RailTrackImpl)originEdge;
		}
		return new ArrayList<Object>(currentSwitch.getOutgoingEdges(originTrack));
	}
	
	@Override
	public List<Object> getOppositeVertices(Object vertex, Object cameFromEdge) {
		RailTrackImpl originTrack = (RailTrackImpl)cameFromEdge;
		RailSwitchImpl currentSwitch = (RailSwitchImpl)vertex;
		// A track with no switch at its other end yields an empty list, so the search goes no
		// further along that edge.
		currentSwitch = RailHelper.oppositeSwitch(currentSwitch,originTrack);
		return currentSwitch == null ? Collections.emptyList() : Collections.singletonList((Object)currentSwitch);
	}

	@Override
	public double getEdgeScore(Object edge, Object vertex, Object oppositeVertex) {
		RailwayTrack t = ((RailTrackImpl)edge).getRailwayTrack();
		return t.length(AgentConstants.METER);
	}

	@Override
	public double getVertexScore(Object vertex, Object incomingEdge, Object outgoingEdge) {
		// All route cost comes from track lengths, so choosing among switches never changes a
		// score.
		return 0;
	}

	@Override
	public double getHeuristicScore(Object vertex, Object targetVertex) {
		RailwaySwitch from = ((RailSwitchImpl)vertex).getRailwaySwitch();
		RailwaySwitch to = ((RailSwitchImpl)targetVertex).getRailwaySwitch();
		double length = Utilities.getDistance(from.getX(), from.getY(), to.getX(), to.getY());
		return from.getSpace().toLengthUnits(length, AgentConstants.METER);
	}

	@Override
	public boolean skipEdge(Object edge, Predicate<Object> edgeFilter) {
		RailTrackImpl trackEdge = (RailTrackImpl) edge;
		// A null filter keeps every edge; otherwise an edge is skipped exactly when the filter
		// rejects it.
		if(edgeFilter != null && !edgeFilter.test(edge)) return true;
		return false;
	}
}
