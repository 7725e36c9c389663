/*
 * Keeps the rail library's state for one car and answers its position, coupling and motion
 * queries. Each end of the car, front as index 0 and rear as 1, has its own track, offset and
 * orientation, written through setEnd. Readers go through getTrackImpl, which syncs the train
 * before the ends are used. Couplings are written on both cars at once. Speed queries, starts and
 * stops are handed to the train's extension when the car is in a train; otherwise speed reads as
 * zero and most requests do nothing.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.PositionOnTrack;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-car state of the rail library: the car's length and width, the cars coupled at its front and
 * rear, its train, and where its two ends are: the track, the offset (meters from the track's
 * start) and the orientation (true when the car's front faces the track's end). A car moves with
 * its train ({@link TrainExtension}), which keeps the ends up to date.
 */
class RailCarExtension extends AgentExtensionImpl {
   private static final long serialVersionUID = 1L;

   /** Cars closer than this (meters) touch and can be coupled. */
   private static final double COUPLING_GAP = 0.001;

   /** A car end found on a track: the car, the distance to it, and its end (0 front, 1 rear). */
   static class NearestCarResult {
      Agent car;
      double distance;
      int end;
   }

   /**
    * Length and width default to 20 and 3 meters; placeOnTrack puts the rear end this far from the
    * front.
    */
   private double length = 20;
   private double width = 3;
   private boolean highlighted;
   /**
    * Index 0 holds the car coupled at the front and index 1 the one at the rear, as end() maps
    * them; tracks, offsets and orientations use the same indexing.
    */
   private final Agent[] coupled = new Agent[2];
   private Agent train;
   private boolean orientedAsTrain = true;
   private final RailTrackImpl[] tracks = new RailTrackImpl[2];
   private final double[] offsets = new double[2];
   /**
    * Both ends start facing the track's end; setOrientation sets them together, setEnd one at a
    * time.
    */
   private final boolean[] orientations = {true, true};
   private boolean direction = true;
   private double distanceDriven;
   private boolean autoMove = true;

   /** Places (track, offset in meters, data) at which the car is to be called back. */
   final List<Object[]> callbacks = new ArrayList<>();

   /** The tracks whose car lists hold the car. */
   final List<RailTrackImpl> onTracks = new ArrayList<>();

   RailCarExtension(Agent car) {
      super(car);
   }

   private static int end(boolean front) {
      return front ? 0 : 1;
   }

   /**
    * This getter and the next three all return the same length field.
    */
   double getLength() {
      return length;
   }

   double getCarLength() {
      return length;
   }

   double getLengthInMeters() {
      return length;
   }

   double getBodyLength() {
      return length;
   }

   void setCarLength(double length) {
      this.length = length;
   }

   double getWidth() {
      return width;
   }

   void setWidth(double width) {
      this.width = width;
   }

   boolean isHighlighted() {
      return highlighted;
   }

   void highlight(boolean highlight) {
      highlighted = highlight;
   }

   Agent getCoupledCar(boolean front) {
      return coupled[end(front)];
   }

   /** Couples this car's {@code front} (or rear) end with the {@code otherFront} (or rear) end of {@code other}. */
   void couple(boolean front, Agent other, boolean otherFront) {
      // Both cars' arrays are written, so each car sees the other.
      coupled[end(front)] = other;
      RailCarAccess.extensionOf(other).coupled[end(otherFront)] = getAgent();
   }

   /** Couples this car at its {@code front} (or rear) end with the car whose end touches it there. */
   void couple(boolean front) {
      int e = end(front);
      NearestCarResult found = new NearestCarResult();
      // The front end looks out along the car's facing, the rear end against it.
      boolean outward = front == orientations[e];
      if (tracks[e] == null || tracks[e].findNearestCar(offsets[e], outward, found, getAgent()) == null || found.distance > COUPLING_GAP) {
         error("There is no car to couple with at the %s of %s", front ? "front" : "rear", getAgent());
      }
      // found.end is 0 when the touching end of the other car is its front.
      couple(front, found.car, found.end == 0);
   }

   /** Uncouples the car at its {@code front} (or rear) end from the car coupled there, if any. */
   void uncouple(boolean front) {
      Agent other = coupled[end(front)];
      if (other != null) {
         Agent[] otherCoupled = RailCarAccess.extensionOf(other).coupled;
         // The partner's link back to this car is looked for in its front slot first; if it is not
         // there, the rear slot is cleared.
         otherCoupled[otherCoupled[0] == getAgent() ? 0 : 1] = null;
         coupled[end(front)] = null;
      }
   }

   void decouple(boolean front) {
      uncouple(front);
   }

   Agent getTrain() {
      return train;
   }

   void setTrain(Agent train) {
      this.train = train;
   }

   private TrainExtension trainExt() {
      // Null when the car is in no train.
      return train == null ? null : TrainAgents.getExtension(train);
   }

   boolean isFirst() {
      return train != null && trainExt().getFirst() == getAgent();
   }

   boolean isLast() {
      return train != null && trainExt().getLast() == getAgent();
   }

   boolean isOrientedAsTrain() {
      return orientedAsTrain;
   }

   void setOrientedAsTrain(boolean orientedAsTrain) {
      this.orientedAsTrain = orientedAsTrain;
   }

   /** True when the car moves front first. */
   boolean getDirection() {
      return direction;
   }

   void setDirection(boolean direction) {
      this.direction = direction;
   }

   double getVelocity() {
      return train == null ? 0 : trainExt().getVelocity();
   }

   void setVelocity(double speed) {
      if (train != null) {
         trainExt().setVelocity(speed);
      }
   }

   double getSpeed() {
      return getVelocity();
   }

   double getSpeed(SpeedUnits units) {
      // The train's velocity is taken as meters per second and converted into the units asked for.
      return SpeedUnits.MPS.convertTo(getVelocity(), units);
   }

   boolean isMoving() {
      return train != null && trainExt().isMoving();
   }

   RailTrackImpl getTrackImpl(boolean front) {
      if (train != null) {
         // The train is synced before the end is read; getEndOffset and getOrientation call this
         // method only for that step.
         trainExt().sync();
      }
      return tracks[end(front)];
   }

   RailwayTrack getTrack(boolean front) {
      RailTrackImpl t = getTrackImpl(front);
      return t == null ? null : t.getTrack();
   }

   double getOffset(boolean front) {
      return getEndOffset(end(front));
   }

   /** Offset in meters of the car's front (0) or rear (1) end. */
   double getEndOffset(int which) {
      getTrackImpl(true);
      return offsets[which];
   }

   boolean getOrientation(boolean front) {
      getTrackImpl(true);
      return orientations[end(front)];
   }

   void setOrientation(boolean forward) {
      // Both ends get the same orientation, as when the whole car sits on one track.
      orientations[0] = orientations[1] = forward;
   }

   /** True when the car moves toward the end of the track its {@code front} (or rear) end is on. */
   boolean isForwardOnTrack(boolean front) {
      // Example: a front facing the track's start (false) while moving front first (true) gives
      // false, so the car travels toward the track's start.
      return getOrientation(front) == direction;
   }

   /** Stands the car agent midway between the car's ends, turned from its rear to its front. */
   void locate() {
      // Off track, position() would give the agent's own point for both ends, so nothing is
      // changed.
      if (tracks[0] != null) {
         RailYard_xjal.Coordinates f = position(true);
         RailYard_xjal.Coordinates r = position(false);
         // Example: front at (10, 0) and rear at (-10, 0) put the agent at (0, 0) with rotation 0,
         // pointing toward the front.
         getAgent().setXY((f.x + r.x) / 2, (f.y + r.y) / 2);
         getAgent().setRotation(Math.atan2(f.y - r.y, f.x - r.x));
      }
   }

   /** Moves one end of the car (called by its train). */
   void setEnd(int which, RailTrackImpl track, double offset, boolean orientation) {
      tracks[which] = track;
      offsets[which] = offset;
      orientations[which] = orientation;
   }

   double getDistanceDriven() {
      return distanceDriven;
   }

   void resetDistanceDriven() {
      distanceDriven = 0;
   }

   void setDistanceDriven(double distanceDriven) {
      this.distanceDriven = distanceDriven;
   }

   double getX(boolean front) {
      return position(front).x;
   }

   double getY(boolean front) {
      return position(front).y;
   }

   private RailYard_xjal.Coordinates position(boolean front) {
      RailYard_xjal.Coordinates c = new RailYard_xjal.Coordinates();
      RailTrackImpl t = getTrackImpl(front);
      // Without a track, the agent's own coordinates stand for the end.
      if (t == null) {
         c.x = getAgent().getX();
         c.y = getAgent().getY();
      } else {
         t.fillPositionAtOffset(offsets[end(front)], c);
      }
      return c;
   }

   RailwayNetwork getRailYard() {
      RailTrackImpl t = getTrackImpl(true);
      return t == null ? null : t.getTrack().getRailYard();
   }

   RailYard_xjal getRailYardImpl() {
      RailTrackImpl t = getTrackImpl(true);
      return t == null ? null : t.getRailYard();
   }

   RailSettings getSettings() {
      RailYard_xjal yard = getRailYardImpl();
      return yard == null ? null : yard.getSettings();
   }

   /**
    * Asks to be called back when the car's leading end reaches {@code offset} meters on the track:
    * the car stops there and is deactivated; when {@code data} is the TrainMoveTo block moving its
    * train, through the block's arrival event.
    */
   void callbackAt(RailwayTrack track, double offset, Object data) {
      callbacks.add(new Object[] {track.getDataSource(), offset, data});
      // A moving train replans, so the new callback place is taken into account on the current
      // run.
      if (isMoving()) {
         trainExt().replan();
      }
   }

   void callbackAt(RailwayTrack track, double offset) {
      callbackAt(track, offset, null);
   }

   void callbackAt(RailwayTrack track, PositionOnTrack<?> position, Object data) {
      double offset = ((RailTrackImpl) track.getDataSource()).getOffsetMeters(position);
      // A negative offset from getOffsetMeters means the position is not on this track, which is
      // reported as an error.
      if (offset < 0) {
         error("The position %s is not on the track %s", position.getName(), track.getName());
      }
      callbackAt(track, offset, data);
   }

   void callbackAt(RailwayTrack track, PositionOnTrack<?> position) {
      callbackAt(track, position, null);
   }

   /** Puts the car on the track, with its front end at {@code frontOffset} meters and its orientation as set. */
   void placeOnTrack(RailTrackImpl track, double frontOffset) {
      boolean forward = orientations[0];
      // Example: a front at 50 m with length 20 gives a rear at 30 m when forward and at 70 m when
      // not, both on the same track.
      double rearOffset = forward ? frontOffset - length : frontOffset + length;
      setEnd(0, track, frontOffset, forward);
      setEnd(1, track, rearOffset, forward);
      // Both ends are set before the track is told of the car, and locate() runs last so it reads
      // the new ends.
      track.insertCar(getAgent(), frontOffset, rearOffset, forward);
      onTracks.add(track);
      locate();
   }

   /** Takes the car out of its rail yard: off its tracks and out of the density maps. */
   void dispose() {
      // Settings are read before anything is cleared, because getSettings goes through the front
      // end's track, and the density map removal below still needs tracks[0].
      RailSettings settings = getSettings();
      for (RailTrackImpl t : onTracks) {
         t.removeCar(getAgent());
      }
      if (settings != null) {
         settings.densityMaps.removeAgent(getAgent(), tracks[0].getTrack().getLevel(), DensityMapType.RAILROAD, DensityMapBasisType.NETWORK);
      }
      onTracks.clear();
      // Ends are cleared so the car reads as off track; couplings and train are left as they are.
      tracks[0] = tracks[1] = null;
      callbacks.clear();
   }

   void stopCar() {
      if (train != null) {
         trainExt().stop();
      }
   }

   /** Starts the car's train, the car's front first ({@code forward}) or its rear first. */
   void go(boolean forward) {
      if (train == null) {
         error("The car %s is in no train", getAgent());
      }
      // The train's direction is taken relative to the train's front: with the car turned against
      // the train (orientedAsTrain false), go(true) passes false to the train.
      trainExt().go(forward == orientedAsTrain, autoMove);
   }

   /** Whether {@link #go} accelerates the train to its cruise speed (true) or starts it at that speed. */
   void setAutoMove(boolean autoMove) {
      this.autoMove = autoMove;
   }

   /** The car moves front first, has driven no distance and has no callbacks. */
   void resetState() {
      // Ends, couplings and train are not touched.
      direction = true;
      distanceDriven = 0;
      callbacks.clear();
   }

   /** Makes the car ready for a new train: state reset, facing the train's front. */
   void initializeCar() {
      resetState();
      orientedAsTrain = true;
      highlighted = false;
   }

   /** Moves the car to place {@code index} of its train. */
   void setIndex(int index) {
      List<Agent> cars = trainExt().getCars();
      // The index counts places after the car has been taken out, so setIndex(0) puts it at the
      // head of the train's car list.
      cars.remove(getAgent());
      cars.add(index, getAgent());
   }

   /** Couples buffer {@code bufferIndex} (0 front, 1 rear) of this car with buffer {@code linkId} of {@code car}. */
   void linkCar(int bufferIndex, Agent car, int linkId) {
      // Buffer and link ids of 0 stand for the front end, any other value for the rear.
      couple(bufferIndex == 0, car, linkId == 0);
   }

   /** The car takes up motion: its train starts. */
   void activate() {
      // Only a stopped train is started; a moving one is left alone.
      if (train != null && !trainExt().isMoving()) {
         trainExt().startTrain();
      }
   }

   /** The car stops, and with it its train. */
   void deactivate() {
      if (train != null) {
         trainExt().onCarDeactivated(getAgent());
      }
   }

   /** The tracks the car is on, from its end at the train's front to the other. */
   List<RailTrackImpl> getOccupiedTracks(boolean orientedAsTrain) {
      List<RailTrackImpl> result = new ArrayList<>();
      // Ends are visited front then rear when the car faces as the train, otherwise rear then
      // front; a car wholly on one track yields one element.
      for (int e : orientedAsTrain ? new int[] {0, 1} : new int[] {1, 0}) {
         if (tracks[e] != null && !result.contains(tracks[e])) {
            result.add(tracks[e]);
         }
      }
      return result;
   }
}
