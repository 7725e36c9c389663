/*
 * Helpers for rail tracks and switches: finding shared switches between consecutive tracks,
 * measuring lengths and distances, and keeping positions clear of other cars. Tracks expose their
 * two end switches through getSwitch(true) and getSwitch(false), and most methods here work by
 * comparing those two ends. One shared RailBlockGroup is kept on the root agent of the model, and
 * getOrCreateState creates it on first use.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.markup.RailwayTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RailTrackUtils {
    static final double EPSILON =1.0e-5;

    private RailTrackUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Follows owners until one has no owner, so every agent of the same tree resolves to the same
     * root.
     */
    static Agent findRootAgent(Agent agent) {
        while (agent.getOwner() != null)
            agent = agent.getOwner();
        return agent;
    }

    static RailBlockGroup getOrCreateState(Agent agent) {
        ExtRootModelAgent extension = findRootAgent(agent).ext(ExtRootModelAgent.class);
        // STARTUP_CONFIGURATION is read as a static field, so the null receiver is never
        // dereferenced; the same key is used for the read and the store.
        RailBlockGroup state = extension.getCustomObject(((RailConstants.StartupConfiguration)null).STARTUP_CONFIGURATION);
        if (state == null) {
            state = new RailBlockGroup();
            extension.setCustomObject(((RailConstants.StartupConfiguration)null).STARTUP_CONFIGURATION, state);
        }
        return state;
    }

    /**
     * track1's true-end switch is checked first, so if the tracks share switches at both ends,
     * that one is returned.
     */
    static RailSwitchImpl findCommonSwitch(RailTrackImpl track1, RailTrackImpl track2) {
        if (track1.getSwitch(true) != null && (
                track1.getSwitch(true)==track2.getSwitch(true) ||
                track1.getSwitch(true) == track2.getSwitch(false)))
            return track1.getSwitch(true);
        else if (track1.getSwitch(false)!=null && (
                track1.getSwitch(false) == track2.getSwitch(true) ||
                track1.getSwitch(false) == track2.getSwitch(false)))
            return track1.getSwitch(false);
        else
            return null;
    }

    /**
     * Gives n-1 switches for n tracks, for example three tracks give two switches, and returns
     * null as soon as a neighbouring pair shares none. At least one track is needed, or the array
     * size goes negative.
     */
    static RailSwitchImpl[] findSwitchChain(RailTrackImpl[] tracks) {
        RailSwitchImpl[] switches = new RailSwitchImpl[tracks.length - 1];
        for (int i = 0; i < tracks.length - 1; i++) {
            RailSwitchImpl railSwitch = findCommonSwitch(tracks[i], tracks[i + 1]);
            if (railSwitch ==null)
                return null;
            switches[i] = railSwitch;
        }
        return switches;
    }

    static List<RailSwitchImpl> findSwitchChainList(List<RailTrackImpl> tracks) {
        final List<RailSwitchImpl> result = new LinkedList<RailSwitchImpl>();
        // trackIt2 runs one element ahead of trackIt1, so each step pairs a track with the one
        // after it.
        Iterator<RailTrackImpl> trackIt1 = tracks.iterator();
        Iterator<RailTrackImpl> trackIt2 = tracks.iterator();
        // An empty list returns the empty result; a single track skips the loop and returns it
        // too.
        if (!trackIt2.hasNext())
            return result;
        trackIt2.next();
        while (trackIt2.hasNext()) {
            RailSwitchImpl railSwitch = findCommonSwitch(trackIt1.next(), trackIt2.next());
            if (railSwitch == null)
                return null;
            result.add(railSwitch);
        }
        return result;
    }

    static List<RailSwitchImpl> getAdjacentSwitches(RailTrackImpl track) {
        final List<RailSwitchImpl> result = new LinkedList<RailSwitchImpl>();
        RailSwitchImpl railSwitch = track.getSwitch(true);
        if (railSwitch!=null)
            result.add(railSwitch);
        railSwitch = track.getSwitch(false);
        if (railSwitch != null)
            result.add(railSwitch);
        return result;
    }

    static RailSwitchImpl getOppositeSwitch(RailSwitchImpl railSwitch, RailTrackImpl track) {
        // Picks one of the track's two end switches depending on which end railSwitch sits at.
        return railSwitch.isAtStartOf(track) ? track.getSwitch(true) : track.getSwitch(false);
    }

    static Set<RailTrackImpl> getTracksBeyond(RailSwitchImpl railSwitch, RailTrackImpl continueFrom) {
        return new HashSet<RailTrackImpl>(railSwitch.getTracksFrom(continueFrom));
    }

    static Set<RailTrackImpl> getTrackImpls(RailSettings settings, RailwayTrack[] tracks) {
        Set<RailTrackImpl> trackImpls = new HashSet<RailTrackImpl>();
        // A null array gives an empty set rather than failing.
        if (tracks == null)
            return trackImpls;
        for (RailwayTrack track : tracks)
            trackImpls.add(settings.getTrackImpl(track));
        return trackImpls;
    }

    static double getTotalLength(RailTrackImpl[] tracks) {
        double sum = 0.0;
        for (RailTrackImpl track : tracks)
            sum += track.getLength();
        return sum;
    }

    static List<RailTrackImpl> collectOccupiedTracks(Agent trainAgent, boolean essential) {
        final List<RailTrackImpl> tracks = new ArrayList<RailTrackImpl>();
        // Tracks are kept in order of cars, then of each car's occupied tracks; contains() drops
        // duplicates where cars share a track.
        for (Agent carAgent : TrainAgents.getExtension(trainAgent).getCars()) {
            RailCarExtension carExt = RailCarAccess.extensionOf(carAgent);
            for (RailTrackImpl track : carExt.getOccupiedTracks(carExt.isOrientedAsTrain()))
                if (!tracks.contains(track))
                    tracks.add(track);
        }
        // A non-essential request gets the same tracks in reverse order.
        if (!essential) Collections.reverse(tracks);
        return tracks;
    }

    // Limits the position so that it stays clear of other cars already on the track
    static double clampPosition(RailTrackImpl track, Agent trainAgent, Route route, double position) {
        if (!track.isEmpty()) {
            boolean front;
            TrainExtension train = TrainAgents.getExtension(trainAgent);
            // On a single-track route the train's orientation decides the side; otherwise the side
            // is chosen by whether the track's false-end switch is the route's last switch.
            if (route.getTrackImpls().length == 1 && route.getTrackImpls()[0] == track)
                front = train.getOrientation(true);
            else
                front = track.getSwitch(false) == route.getSwitchImpls()[route.getSwitchImpls().length - 1];

            // Example: front side, other car at 40, requested 50 gives 40.001; the max with 0.0
            // keeps the bound from going negative.
            if (front)
                position = Math.min(position, Math.max(0.0, track.getDistanceToOtherCar(true, trainAgent) + 0.001));
            else
                position = Math.max(position, Math.min(track.getLength(), track.getDistanceToOtherCar(false, trainAgent) - 0.001));
        }
        return position;
    }

    static Map<RailSwitchImpl, Double> getSwitchDistances(RailTrackImpl origin, double pos) {
        Map<RailSwitchImpl, Double> result = new HashMap<RailSwitchImpl, Double>();

        RailSwitchImpl sw = origin.getSwitch(false);
        // The false-end switch is pos away and the true-end switch is length minus pos: length
        // 100, pos 30 gives 30 and 70. If both ends are the same switch, the second put overwrites
        // the first.
        if (sw != null) result.put(sw, pos);

        sw = origin.getSwitch(true);
        if (sw != null) result.put(sw, origin.getLength() - pos);

        return result;
    }

    static double getRouteLength(Agent source, boolean sourceFront, Agent target, boolean targetFront, RailSettings settings) {
        TrainAgents.getExtension(source);
        TrainAgents.getExtension(target);

        TrackLocation startLoc = source.ext(TrainExtension.class).getLocation(sourceFront);
        TrackLocation endLoc = target.ext(TrainExtension.class).getLocation(targetFront);

        // No tracks are excluded from the search; -1.0 signals that no route was found.
        RouteInfo route = settings.routes.findRoute(startLoc, endLoc, Collections.emptySet());
        if (route == null)
            return -1.0;
        return route.getLength();
    }
}
