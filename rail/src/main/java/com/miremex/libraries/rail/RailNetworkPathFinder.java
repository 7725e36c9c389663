/*
 * Finds the shortest route between two positions on the rail network. It runs A* from the switch
 * ahead of the start position to each candidate switch near the end track, and keeps the shortest
 * complete route. The start and end tracks are kept out of the A* search, so they appear only at
 * the route's ends. The caller's avoid set is copied and never modified. Both entry points share
 * computeRoute and differ only in the provider that decides which tracks are skipped.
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

class RailNetworkPathFinder implements Serializable {
	private final long serialVersionUID = 1L;
	/**
	 * Transient and created lazily by getAStar, so it is rebuilt on first use after
	 * deserialization.
	 */
	transient AStar aStar;
    RailSettings settings;

    RailNetworkPathFinder(RailSettings settings) {
        this.settings = settings;
    }

    AStar getAStar() {
		if(aStar == null)
			aStar = new AStar();
		return aStar;
	}

	/**
     * Finds the shortest route between a pair of points on the track network
     * @param tl1 start point on the track
     * @param tl2 end point on the track
     * @return shortest route or <code>null</code> if no route was found
     */
    RouteInfo findRoute(TrackLocation tl1, TrackLocation tl2, final Set<RailTrackImpl> avoidTracks) {
    	// Plain provider: only the avoid filter skips tracks, and blocked tracks stay usable.
    	return computeRoute(new AStarProvider(tl1.getTrack()), tl1, tl2, avoidTracks);
    }

	RouteInfo findRouteForAgent(TrackLocation tl1, TrackLocation tl2, final Set<RailTrackImpl> avoidTracks, Agent agent) {
		// Without an agent, blocked tracks are skipped; with one, a TrainAStarProvider built for
		// that agent is used.
		IAStarProvider provider = agent == null ? new AStarProviderWithBlocks(tl1.getTrack()) : new TrainAStarProvider(agent, tl1.getTrack());
		return computeRoute(provider, tl1, tl2, avoidTracks);
	}
	
	private RouteInfo computeRoute(IAStarProvider provider, TrackLocation tl1, TrackLocation tl2, final Set<RailTrackImpl> avoidTracks) {
		// first verify all input
		RailTrackImpl startTrack = tl1.getTrack();
        RailTrackImpl endTrack = tl2.getTrack();
        
        // Start or end tracks in the avoid set are reported, since both are later excluded from
        // the search and joined only at the route's ends.
        if(containsTrack(avoidTracks, startTrack)) settings.error("The current track cannot be in the list of tracks the route should not contain: " + startTrack.getTrackName());
        if(containsTrack(avoidTracks, endTrack)) settings.error("The target track cannot be in the list of tracks the route should not contain: " + endTrack.getTrackName());
        
        // Same-track case: moving forward from 10 m toward 25 m returns a one-track route with no
        // switches. From 30 m toward 25 m the code falls through to a full search.
        if (startTrack == endTrack) { 
        	switch(tl1.getDirection()) {
            case FORWARD:
            	if(tl1.getOffsetIn(AgentConstants.METER) < tl2.getOffsetIn(AgentConstants.METER)) return new RouteInfo(new RailTrackImpl[]{endTrack}, new RailSwitchImpl[]{}, tl1, tl2);
                break;
            case BACKWARD:
            	if(tl1.getOffsetIn(AgentConstants.METER) > tl2.getOffsetIn(AgentConstants.METER)) return new RouteInfo(new RailTrackImpl[]{endTrack}, new RailSwitchImpl[]{}, tl1, tl2);
                break;
        	}
    	}
        RailSwitchImpl startSwitch = getSwitch(startTrack, tl1.getDirection() == PathMovementDirection.FORWARD);
        // No switch in the direction of travel means no route.
        if (startSwitch == null) return null;
        if (tl1.direction == null) settings.error("Internal Error: route initial direction is not specified");

        RouteInfo res = null;
        double leastDistance = Double.POSITIVE_INFINITY;
 
        Set<RailTrackImpl> avoid = avoidTracks == null ? new LinkedHashSet<>() : new LinkedHashSet<>(avoidTracks);
        avoid.add(startTrack);
        avoid.add(endTrack);
        
        // Each entry is a candidate final switch with a distance whose absolute value is added to
        // the route length.
        Map<RailSwitchImpl, Double> entries = RailTrackUtils.getSwitchDistances(endTrack, tl2.getOffsetIn(AgentConstants.METER));
		for (Map.Entry<RailSwitchImpl, Double> entry : entries.entrySet()) {
        	RailSwitchImpl last = entry.getKey();
			double offset = entry.getValue();
		    GraphRoute path = null;
		    
		    // The predicate keeps a track only if it is not in the avoid set, so A* never runs
		    // over the start or end track.
		    path = getAStar().compute(provider, startSwitch, last, null, e -> !avoid.contains(e));
		    
		    LinkedList<RailTrackImpl> trackList = path == null ? null : toTrackList(path);
            LinkedList<RailSwitchImpl> switchList = path == null ? null : toSwitchList(path);
        	
            if (trackList == null) continue;
            RailTrackImpl beforeEnd = null;
            // An empty track list means the candidate is the start switch itself. The start track
            // then enters it, and startSwitch is added to the switch list.
            if (trackList.isEmpty()) {
            	beforeEnd = startTrack;
            	switchList.add(startSwitch);
            } else beforeEnd = trackList.getLast();
            
            Set<RailTrackImpl> tracksBeyond = RailTrackUtils.getTracksBeyond(last, beforeEnd);
            // Candidates from which the end track is not reachable past the last switch are
            // dropped.
            if (!tracksBeyond.contains(endTrack)) continue;
        	
            trackList.addFirst(startTrack);
            trackList.addLast(endTrack);
            RailTrackImpl[] tracks = trackList.toArray(new RailTrackImpl[trackList.size()]);
            RailSwitchImpl[] switches = switchList.toArray(new RailSwitchImpl[switchList.size()]);
            // Example: tracks totalling 200 m with an entry distance of -15 give 215.
            double distance = RailTrackUtils.getTotalLength(tracks) + Math.abs(offset);
            // Strict comparison keeps the first candidate among equal lengths, in the map's
            // iteration order.
            if (distance < leastDistance) {
            	leastDistance = distance;
            	res = new RouteInfo(tracks, switches, tl1, tl2);
            }
        }
        // Stays null when no candidate produced a complete route.
        return res;
	}

	private boolean containsTrack(final Set<RailTrackImpl> avoidTracks, RailTrackImpl track) {
		if (avoidTracks == null) return false;
        for (RailTrackImpl t : avoidTracks) {
            // Matches by identity, not equals; a null set counts as containing nothing.
            if (t ==  track) {
                return true;
            }
        }
		return false;
	}

	private LinkedList<RailTrackImpl> toTrackList(GraphRoute path) {
		return new LinkedList<>(path.getEdges());
	}

	private LinkedList<RailSwitchImpl> toSwitchList(GraphRoute path) {
		return new LinkedList<>(path.getVertices());
	}

	private RailSwitchImpl getSwitch(RailTrackImpl start, boolean direction) {
		return start.getSwitch(direction);
	}
}
