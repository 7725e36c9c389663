/*
 * Adapts the rail network to the generic A* search, with switches as vertices and tracks as edges.
 * A switch's outgoing tracks depend on the track it is entered from. Each track leads to at most
 * one opposite switch. Costs are track lengths in meters, switches add none, and the heuristic is
 * the straight-line distance between switches converted to meters.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class AStarProvider implements IAStarProvider {
	private RailTrackImpl track;

	public AStarProvider(RailTrackImpl track) {
		this.track = track;
	}

	public List<Object> getOutgoingEdges(Object v, Object e) {
		RailSwitchImpl next = (RailSwitchImpl) v;
		// With no incoming edge yet, as at the search's first vertex, the provider's starting
		// track stands in as the entry track.
		RailTrackImpl incoming = e == null ? track : (RailTrackImpl) e;
		return new ArrayList<Object>(next.getOutgoingTracks(incoming));
	}

	public List<Object> getOppositeVertices(Object node, Object edge) {
		RailTrackImpl e = (RailTrackImpl) edge;
		RailSwitchImpl opposite = RailTrackUtils.getOppositeSwitch((RailSwitchImpl) node, e);
		return opposite == null ? Collections.emptyList() : Collections.<Object> singletonList(opposite);
	}	
	
	public double getEdgeScore(Object v1, Object e, Object v2) {
		RailTrackImpl track = (RailTrackImpl) v1;
		return track.getTrack().length(AgentConstants.METER);
	}

	public double getVertexScore(Object v, Object e, Object v2) {
		// Switches add no cost, so a route's score is its track lengths alone.
		return 0;
	}

	public double getHeuristicScore(Object v1, Object v2) {
		RailwaySwitch s1 = ((RailSwitchImpl) v1).getSwitch();
		RailwaySwitch s2 = ((RailSwitchImpl) v2).getSwitch();
		double distance = Utilities.getDistance(s1.getX(), s1.getY(), s2.getX(), s2.getY());
		// The distance is measured in the space's own units, so it is converted to meters to match
		// the edge scores.
		return s1.getSpace().toLengthUnits(distance, AgentConstants.METER);
	}

	public boolean skipEdge(Object v1, Predicate<Object> filter) {
		RailTrackImpl track = (RailTrackImpl) v1;
		// A track is skipped only when a filter is given and rejects it; a null filter keeps every
		// track.
		return filter != null && !filter.test(v1);
	}	
}
