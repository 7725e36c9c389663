/*
 * Describes a train's path as an array of track implementations joined by the switches between
 * them, held in a RouteInfo together with start and end locations. The path constructor checks the
 * given tracks against the requester's current track and target, walks them pairwise to pick each
 * connecting switch and the direction of travel on the next track, then builds the RouteInfo.
 * Distance queries walk the same track array onward from a current index, counting meters, and
 * errors are reported through the requester.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.routing.PathMovementDirection;

import java.io.Serializable;

public class Route implements Serializable {
   /**
    * Agent that asked for the route; it receives the errors raised through fail and is identified
    * by hash code in toString.
    */
   private Agent requester;

   @MireMexCustomSerialization
   transient RouteInfo info;

   private static final long serialVersionUID = 1L;

   public int size() {
      return info.getTracks().length;
   }

   public RailwayTrack getTrack(int index) {
      return info.getTracks()[index].getTrack();
   }

   /**
    * Index i is the switch between track i and track i+1, so valid indices end at size() - 2.
    */
   public RailwaySwitch getSwitch(int index) {
      return info.getSwitches()[index].getRailwaySwitch();
   }

   RailTrackImpl[] getTrackImpls() {
      return info.getTracks();
   }

   RailSwitchImpl[] getSwitchImpls() {
      return info.getSwitches();
   }

   /** Creates an instance based on the given <code>RouteInfo</code>. */
   /*package*/Route(Agent requester, RouteInfo info) {
      this.requester = requester;
      this.info = info;
   }

   /** Creates a route along the given tracks, starting at the current position of the requester. */
   /*package*/Route(Agent requester, boolean forward, RailwayTrack[] tracks, RailwayTrack targetTrack, double targetOffset) {
      this.requester = requester;

      TrainExtension ext = TrainAgents.getExtension(requester);
      RailSettings settings = ext.getSettings();
      RailwayTrack currentTrack = ext.getTrack(forward);
      // tracks[0] is compared by identity with the track the requester occupies on the side
      // selected by forward.
      if(currentTrack != tracks[0]) {
         fail("The first track in the route must be the current track");
      }
      // A null targetTrack skips this last-track check.
      if(targetTrack != null && targetTrack != tracks[tracks.length - 1]) {
         fail("The last track in the route must be the target track");
      }

      // Direction along the current track: an orientation of true keeps the requested direction,
      // false flips it, so forward true with orientation false means moving backward on the track.
      boolean forwardOnTrack = ext.getOrientation(forward) ? forward : !forward;
      double offset = ext.getOffset(forward);
      // Saved because forwardOnTrack is overwritten as the loop below steps from track to track,
      // while the start location needs the initial value.
      boolean startForwardOnTrack = forwardOnTrack;

      // Only a one-track route is checked for a passed target, since on longer routes the target
      // lies on another track.
      if(tracks.length == 1) {
         if(isTargetBehind(offset, forwardOnTrack, targetOffset)) {
            settings.getTrackImpl(tracks[0]).highlight();
            fail("The target offset is already behind, given the route and the direction of movement");
         }
      }

      RailTrackImpl[] routePartsImpls = new RailTrackImpl[tracks.length];
      for(int i = 0; i < tracks.length; i++) {
         routePartsImpls[i] = settings.getTrackImpl(tracks[i]);
      }

      // Resolve the switch between each pair of consecutive tracks.
      RailSwitchImpl[] switches = new RailSwitchImpl[routePartsImpls.length - 1];
      for(int i = 0; i < routePartsImpls.length - 1; i++) {
         RailTrackImpl t0 = routePartsImpls[i];
         RailTrackImpl t1 = routePartsImpls[i + 1];
         // Picks the switch at the end of t0 when moving forward on it, or at its start when
         // moving backward.
         RailSwitchImpl sw = t0.getSwitch(forwardOnTrack);
         if(sw != null) {
            if(sw.connects(t0, t1)) {
               switches[i] = sw;

               // compute orientation for the next track
               forwardOnTrack = t1.getSwitch(false) == sw;
               continue;
            }
            else {
               t0.highlight();
               t1.highlight();

               fail(new StringBuilder("The track ").append(t0.getTrackName()).append(" is not directly connected to the next track in the route: ").append(t1.getTrackName()).toString());
            }
         }
         else {
            t0.highlight();
            t1.highlight();

            fail(new StringBuilder("The track ").append(t0.getTrackName()).append(" is open-ended and not connected to the next track in the route: ").append(t1.getTrackName()).toString());
         }
      }

      // Offsets are treated as meters, and the direction is the one saved before the loop.
      TrackLocation start = new TrackLocation(settings.getTrackImpl(currentTrack), offset, LengthUnits.METER, startForwardOnTrack ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD);
      TrackLocation end = new TrackLocation(settings.getTrackImpl(targetTrack), targetOffset, LengthUnits.METER, null);
      info = new RouteInfo(routePartsImpls, switches, start, end);
   }

   // package
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
   double remainingDistance(int currentTrackIndex, double offset, boolean forwardOnTrack, double targetOffset) {
      RailTrackImpl[] routeTracks= info.getTracks();
      RailSwitchImpl[] switches = info.getSwitches();
      // On the last track the result is the signed gap to targetOffset: forward at offset 20 with
      // target 70 gives 50, and a negative gap is reported as an internal error.
      if(currentTrackIndex == routeTracks.length - 1) {
         double distance;

         if(forwardOnTrack) {
            distance = targetOffset - offset;
         }
         else {
            distance = offset - targetOffset;
         }
         if(distance < 0.0) {
            fail("INTERNAL ERROR: distance to target < 0 ");
         }
         return distance;
      }

      // Remaining part of the current track, then the full lengths of the tracks strictly between,
      // then the last track up to the target.
      double tracksLength = forwardOnTrack ? routeTracks[currentTrackIndex].getLength() - offset : offset;
      for(int i = currentTrackIndex + 1; i < routeTracks.length - 1; i++) {
         tracksLength += routeTracks[i].getLength();
      }

      RailTrackImpl lastTrack = routeTracks[routeTracks.length - 1];
      // Entered from its start, the last track adds targetOffset, otherwise length minus
      // targetOffset: current track 100 m at offset 30 forward gives 70, a 200 m middle track adds
      // 200, target 40 entered from the start adds 40, total 310.
      if(lastTrack.getSwitch(false) == switches[switches.length - 1]) {
         tracksLength += targetOffset;
      }
      else {
         tracksLength += lastTrack.getLength() - targetOffset;
      }
      return tracksLength;
   }

   double remainingDistanceIn(int currentTrackIndex, double offset, boolean forwardOnTrack, double targetOffset, LengthUnits units) {
      // Computed in meters, then converted to the requested units.
      return LengthUnits.METER.convertTo(remainingDistance(currentTrackIndex, offset, forwardOnTrack, targetOffset), units);
   }

   // package
   double freeDistanceFor(int currentTrackIndex, double offset, boolean forwardOnTrack, Agent train) {
      RailTrackImpl[] routeTracks= info.getTracks();
      // Adds whole lengths of the following tracks until one is unavailable for train and returns
      // the sum reached; if none is unavailable the free distance is unbounded.
      double tracksLength = forwardOnTrack ? routeTracks[currentTrackIndex].getLength() - offset : offset;
      for(int i = currentTrackIndex + 1; i < routeTracks.length; i++) {
         if(!routeTracks[i].isAvailableFor(train)) {
            return tracksLength;
         }
         tracksLength += routeTracks[i].getLength();
      }
      return Double.POSITIVE_INFINITY;
   }

   /*package*/ int indexOfTrack(RailTrackImpl trackImpl) {
      // Identity search; -1 when the track implementation is not on the route.
      RailTrackImpl[] routeTracks= info.getTracks();
      for(int i = 0; i < routeTracks.length; i++) {
         if(routeTracks[i] == trackImpl) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public String toString() {
      RailTrackImpl[] routeTracks = info.getTracks();
      RailSwitchImpl[] switches = info.getSwitches();
      StringBuffer sb = new StringBuffer();
      sb.append("Route requested by + ");
      sb.append(requester.hashCode());
      sb.append(" { ");
      // Track and switch names alternate, relying on one switch per adjacent pair of tracks.
      for(int i = 0; i < routeTracks.length - 1; i++) {
         sb.append(routeTracks[i].getTrackName());
         sb.append("..");
         sb.append(switches[i].getSwitchName());
         sb.append("..");
      }
      sb.append(routeTracks[routeTracks.length - 1].getTrackName());
      sb.append(" }");
      return sb.toString();
   }

   /**
    * Moving forward, a lower target offset is behind, and moving backward a higher one: forward at
    * 50 with target 30 is behind, while equal offsets are not.
    */
   private boolean isTargetBehind(double offset, boolean forwardOnTrack, double targetOffset) {
      if(forwardOnTrack && targetOffset < offset) {
         return true;
      }
      if(!forwardOnTrack && targetOffset > offset) {
         return true;
      }
      return false;
   }

   private void fail(String msg) {
      requester.error(msg);
   }

   /**
    * Identity membership test; a null array contains nothing.
    */
   private static boolean containsTrack(RailwayTrack[] tracks, RailwayTrack track0) {
      if(tracks == null) {
         return false;
      }
      for(RailwayTrack track : tracks) {
         if(track == track0) {
            return true;
         }
      }
      return false;
   }
}
