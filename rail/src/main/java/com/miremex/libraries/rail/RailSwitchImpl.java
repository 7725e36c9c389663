/*
 * Keeps per-switch state for the rail library: which tracks connect through the switch, how the
 * switch is set and which train holds it. Connections are worked out from geometry each time they
 * are asked for, by comparing the directions in which the tracks leave the switch. nextTrack
 * combines that geometry with the pair of tracks a train last set through setPath. occupy reports
 * an error when a second train takes the switch while another train holds it, and release frees
 * the switch only for its holder.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.rail.SwitchDataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-switch state of the rail library, the engine's data object of the switch: which tracks a
 * train can pass into from each track, the pair of tracks the switch is set to join, and the train
 * on the switch. A train passes from one track into another when the two leave the switch on
 * opposite sides (their directions at the switch form an obtuse angle).
 */
class RailSwitchImpl implements SwitchDataSource, Serializable {
   private static final long serialVersionUID = 1L;

   private final RailwaySwitch railwaySwitch;

   /** The two tracks the switch is set to join; null until a train sets it. */
   private RailTrackImpl[] path;

   /** The train passing the switch, or null. */
   private Agent train;

   RailSwitchImpl(RailwaySwitch railwaySwitch) {
      this.railwaySwitch = railwaySwitch;
   }

   RailwaySwitch getSwitch() {
      return railwaySwitch;
   }

   RailwaySwitch getRailwaySwitch() {
      return railwaySwitch;
   }

   String getSwitchName() {
      return railwaySwitch.getName();
   }

   /** True when the track starts at this switch (its offset 0 lies here). */
   boolean isAtStartOf(RailTrackImpl track) {
      return track.getSwitch(false) == this;
   }

   /** The tracks a train coming from {@code incoming} can go on to, in the order of the yard's tracks. */
   List<RailTrackImpl> getOutgoingTracks(RailTrackImpl incoming) {
      List<RailTrackImpl> result = new ArrayList<>();
      // A track that does not touch this switch has no way on through it, so the list stays empty.
      if (incoming.getSwitch(true) != this && incoming.getSwitch(false) != this) {
         return result;
      }
      double in = leavingDirection(incoming.getTrack());
      for (RailwayTrack t : railwaySwitch.getTracks()) {
         double out = leavingDirection(t);
         // Two tracks connect when their leaving directions differ by more than 90 degrees.
         // Example: incoming leaves at 0 rad; a track leaving at π (straight on) gives cos = -1
         // and is kept, while one leaving at π/4 on the same side gives cos ≈ 0.71 and is not.
         if (t != incoming.getTrack() && Math.cos(out - in) < 0) {
            result.add((RailTrackImpl) t.getDataSource());
         }
      }
      return result;
   }

   List<RailTrackImpl> getTracksFrom(RailTrackImpl continueFrom) {
      return getOutgoingTracks(continueFrom);
   }

   boolean connects(RailTrackImpl t0, RailTrackImpl t1) {
      return getOutgoingTracks(t0).contains(t1);
   }

   /** Direction (radians) in which the track leaves this switch. */
   private double leavingDirection(RailwayTrack t) {
      if (t.getSwitch(false) == railwaySwitch) {
         // At its start the track runs away from the switch, so its direction at offset 0 is
         // already the leaving direction.
         return t.getPositionAtOffset(0, new Position()).rotation;
      }
      // At its end the track runs into the switch, so the direction there is turned by π to point
      // away from the switch.
      return t.getPositionAtOffset(t.length(), new Position()).rotation + Math.PI;
   }

   void setPath(RailTrackImpl from, RailTrackImpl to) {
      path = new RailTrackImpl[] {from, to};
   }

   /**
    * The track a train coming from {@code incoming} goes on to as the switch is set: the other track
    * of its pair, or, when the switch is not set for {@code incoming}, the first track it can pass
    * into (null if none).
    */
   RailTrackImpl nextTrack(RailTrackImpl incoming) {
      List<RailTrackImpl> outgoing = getOutgoingTracks(incoming);
      if (path != null) {
         // This is the other member of the set pair, or null when incoming is in neither slot. It
         // is used only while the geometry still allows the move; otherwise the first outgoing
         // track is taken.
         RailTrackImpl other = path[0] == incoming ? path[1] : path[1] == incoming ? path[0] : null;
         if (outgoing.contains(other)) {
            return other;
         }
      }
      // An open side, with no track to pass into, gives null.
      return outgoing.isEmpty() ? null : outgoing.get(0);
   }

   /** The train starts passing the switch; another train still on it is an error. */
   void occupy(Agent train) {
      if (this.train != null && this.train != train) {
         railwaySwitch.getSpace().error(RailMessages.RailMessage.TRAIN_AND_TRAIN_ARE_TRYING_TO_OCCUPY_THE_SWITCH_SIMULTANEOUSLY.format(train, this.train, getSwitchName()));
      }
      this.train = train;
   }

   /** The train has passed the switch. */
   void release(Agent train) {
      // Only the holding train can free the switch; a release by any other train changes nothing.
      if (this.train == train) {
         this.train = null;
      }
   }

   void onTrainDisposed(Agent train) {
      release(train);
   }
}
