/*
 * Finds the shortest rail route between two track positions by running A* between switches. The
 * caller's choice picks the provider: the plain AStarProvider, a block-aware provider, or one tied
 * to a given train. A start and end on the same track, with the end ahead in the travel direction,
 * returns a one-track route without searching. Otherwise the search starts at the switch ahead of
 * the start point and targets each switch near the end position. Among candidates whose last
 * switch leads onto the end track, it keeps the shortest, and it returns null when none is found.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.astar.AStar;
import com.miremex.engine.routing.astar.GraphRoute;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

class RailNetworkPathFinder implements Serializable{
	
	private final long version = 1L;
	
	/**
	 * Not serialized; getAStar recreates it on first use, including after deserialization.
	 */
	transient AStar aStar;
	
	RailSettings settings;
	
	RailNetworkPathFinder(RailSettings settings){
		this.settings = settings;
	}
	
	AStar getAStar(){
		if(aStar == null) aStar = new AStar();
		return aStar;
	}
	
	RouteInfo findRoute(RouteEndpoint startPoint, RouteEndpoint endPoint, Set<RailTrackImpl> disallowedTracks) {
		return findRoute(new AStarProvider(startPoint.getTrack()), startPoint, endPoint, disallowedTracks);
	}
	
	RouteInfo findRoute(RouteEndpoint startPoint, RouteEndpoint endPoint, Set<RailTrackImpl> disallowedTracks, Agent train) {
		// A null train selects the block-aware provider; a non-null train selects the
		// train-specific one.
		return findRoute(
			train == null ? new AStarProviderWithBlocks(startPoint.getTrack()) : new TrainAStarProvider(train, startPoint.getTrack()),
			startPoint, endPoint, disallowedTracks);
	}
	
	private RouteInfo findRoute(IAStarProvider provider, RouteEndpoint startPoint, RouteEndpoint endPoint, Set<RailTrackImpl> disallowedTracks){
		RailTrackImpl startTrack = startPoint.getTrack();
		RailTrackImpl endTrack = endPoint.getTrack();
		// Membership is checked by reference identity, not equals.
		if(contains(disallowedTracks, startTrack)){
			settings.error("The current track cannot be in the list of tracks the route should not contain: "+startTrack.getName());
		}
		if(contains(disallowedTracks, endTrack)){
			settings.error("The target track cannot be in the list of tracks the route should not contain: "+endTrack.getName());
		}
		// Example: moving FORWARD from 10 m to 25 m on one track returns that track alone. From 25
		// m to 10 m, the code instead searches for a way off the track and back.
		if(startTrack == endTrack){
			switch (startPoint.getDirection()){
				case FORWARD:
					if(startPoint.getPosition(AgentConstants.METER) < endPoint.getPosition(AgentConstants.METER)){
						return new RouteInfo(new RailTrackImpl[]{endTrack}, new RailSwitchImpl[0], startPoint, endPoint);
					}
					break;
				case BACKWARD:
					if(startPoint.getPosition(AgentConstants.METER) > endPoint.getPosition(AgentConstants.METER)){
						return new RouteInfo(new RailTrackImpl[]{endTrack}, new RailSwitchImpl[0], startPoint, endPoint);
					}
					break;
			}
		}

		// This is the switch at the end of the start track the route heads toward. With none, as
		// at a dead end, no route exists.
		RailSwitchImpl currentSw = nextSwitch(startTrack, startPoint.getDirection()==PathMovementDirection.FORWARD);
		if(currentSw == null) return null;
		if(startPoint.initialDirection == null) settings.error("Internal Error: route initial direction is not specified");

		RouteInfo result = null;
		double minLength = Double.POSITIVE_INFINITY;

		// A copy leaves the caller's set untouched. Start and end are added so the search cannot
		// pass through them mid-route; they are put back at each end of the route below.
		Set<RailTrackImpl> toAvoid = disallowedTracks == null ? new LinkedHashSet<>() : new LinkedHashSet<>(disallowedTracks);
		toAvoid.add(startTrack);
		toAvoid.add(endTrack);

		// Maps each candidate switch near the end position to its offset. The absolute value of
		// that offset is added to the route length.
		Map<RailSwitchImpl, Double> targetSwitches = RailHelper.switchesWithin(endTrack, endPoint.getPosition(AgentConstants.METER));

		for (var entry: targetSwitches.entrySet()) {
			RailSwitchImpl targetSwitch = entry.getKey();
			double switchOffset = entry.getValue();
			GraphRoute route = getAStar().compute(provider, currentSw, targetSwitch, null,
					e -> !toAvoid.contains(e));

			LinkedList<RailTrackImpl> edgeList = route == null ? null : edgesOf(route);
			LinkedList<RailSwitchImpl> vertexList = route == null ? null : verticesOf(route);
			RailTrackImpl finalTrack = null;
			if (edgeList != null) {
				// An empty edge list means the search never left currentSw. The start track then
				// serves as the last traversed track, and currentSw is appended as a vertex.
				if(edgeList.isEmpty()) {
					finalTrack = startTrack;
					vertexList.add(currentSw);
				} else {
					finalTrack = edgeList.getLast();
				}
				// Drops candidates whose target switch does not lead from the arriving track onto
				// the end track.
				if (!RailHelper.tracksFrom(targetSwitch, finalTrack).contains(endTrack)) continue;
				edgeList.addFirst(startTrack);
				edgeList.addLast(endTrack);
					
				RailTrackImpl[] edges = edgeList.toArray(new RailTrackImpl[edgeList.size()]);
				RailSwitchImpl[] vertices = vertexList.toArray(new RailSwitchImpl[vertexList.size()]);
				
				// Example: tracks totalling 120 m and an offset of -15 give a length of 135.
				double length = RailHelper.routeLength(edges) + Math.abs(switchOffset);
				
				// A strict comparison keeps the first of any equal-length candidates in map
				// iteration order.
				if(length < minLength) {
					minLength = length;
					result = new RouteInfo(edges, vertices, startPoint, endPoint);
				}
			} 
		}
		
		return result;
	}
	
	private boolean contains(Set<RailTrackImpl> tracks, RailTrackImpl t){
		// A null set contains nothing.
		if(tracks == null) return false;
		for(RailTrackImpl t2:tracks){
			if(t2 == t) return true;
		}
		return false;
	}
	
	private LinkedList<RailTrackImpl> edgesOf(GraphRoute route){
		return new LinkedList<>(route.getEdges());
	}
	
	private LinkedList<RailSwitchImpl> verticesOf(GraphRoute route){
		return new LinkedList<>(route.getVertices());
	}
	
	private RailSwitchImpl nextSwitch(RailTrackImpl t, boolean isFromStart){
		return t.getNextSwitch(isFromStart);
	}
	
}
