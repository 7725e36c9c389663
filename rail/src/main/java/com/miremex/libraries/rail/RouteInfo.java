package com.miremex.libraries.rail;

import com.miremex.engine.LengthUnits;

import java.io.Serializable;

/**
 * Tracks and switches of a route, with its start and end positions.
 */
public class RouteInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Track at index <i>i</i> is connected to track at index i+1 through the switch at index i;
    * the switch array is one element shorter than the track array. */
   private final RailTrackImpl[] tracks;
   private final RailSwitchImpl[] switches;
   TrackLocation start;
   TrackLocation end;
   /**
    * NaN marks the length as not yet computed. The cache is not reset if start or end are changed
    * later.
    */
   double cachedLength = Double.NaN;

   /** Creates a route specification which starts at <i>start</i> and ends at <i>end</i>. */
   RouteInfo(RailTrackImpl[] tracks, RailSwitchImpl[] switches, TrackLocation start, TrackLocation end) {
      this.tracks = tracks;
      this.switches = switches;
      this.start = start;
      this.end = end;
   }

   RailTrackImpl[] getTracks() {
      return tracks;
   }

   RailSwitchImpl[] getSwitches() {
      return switches;
   }

   double getLength() {
      if(Double.isNaN(cachedLength)) {
         cachedLength = computeLength();
      }
      return cachedLength;
   }

   private double computeLength() {
      // On a single track the length is the distance between the two offsets regardless of
      // direction.
      if(tracks.length == 1) { /* one track only */
         return Math.abs(start.getOffsetIn(LengthUnits.METER) - end.getOffsetIn(LengthUnits.METER));
      }
      else {
         // start
         double d0 = start.getTrack().getSwitch(false) == switches[0] ?
                 start.getOffsetIn(LengthUnits.METER) :
                 start.getTrack().getLength() - start.getOffsetIn(LengthUnits.METER);

         // last
         double d1 = end.getTrack().getSwitch(false) == switches[switches.length - 1] ?
                 end.getOffsetIn(LengthUnits.METER) :
                 end.getTrack().getLength() - end.getOffsetIn(LengthUnits.METER);

         // between them
         double dm = 0.0;
         for(int i = 1; i < tracks.length - 1; i++) {
            dm += tracks[i].getLength();
         }
         return d0 + dm + d1;
      }
   }
}
