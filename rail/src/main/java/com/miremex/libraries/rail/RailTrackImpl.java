package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.PositionOnTrack;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.rail.TrackDataSource;
import com.miremex.engine.presentation.UtilitiesColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Per-track state for the rail library: the cars on the track ordered by offset, the trains
 * watching it and the trains holding a reservation on it.
 */
class RailTrackImpl implements TrackDataSource, Serializable {
   private static final long serialVersionUID = 1L;
   private RailYard_xjal railYard;
   private final RailwayTrack track;

   /* length in meters */
   private double length;

   /**
    * Ordered from offset 0 toward the track end: the head is the car nearest offset 0 and the tail
    * the car nearest the end.
    */
   @MireMexCustomSerialization
   private transient LinkedList<Agent> cars;

   /**
    * Trains notified through their TrainExtension when the block or reservation state of this
    * track changes.
    */
   @MireMexCustomSerialization
   private final transient Set<Agent> watchers;

   @MireMexCustomSerialization
   private final transient Set<Agent> reservations;

   /**
    * Tolerance in meters for offset comparisons, so cars touching within a millimeter are not
    * treated as overlapping or as behind.
    */
   private static final double EPSILON = 0.001;


   RailTrackImpl(RailwayTrack track) {
      this.track = track;
      this.cars = new LinkedList<>();
      this.watchers = new LinkedHashSet<>();
      this.reservations = new LinkedHashSet<>();
   }

   /**
    * Must run once per track; a second call is reported as an internal error. Converts the track
    * length from pixels to meters once, so later length reads need no conversion.
    */
   void init(RailYard_xjal railYard) {
      trackName = getTrackName();
      if(this.railYard != null) {
         track.getSpace().error("Internal error: method init (RailYard_xjal) called on already initialized track");
      }

      this.railYard = railYard;
      this.length = track.getRailYard().pixelsToMeters(track.length());
   }

   /** Register an agent as watcher for the block represented by this object. */
   void addWatcher(Agent agent) {
      watchers.add(agent);
   }

   /** Removes an agent from the watchers of this track. */
   void removeWatcher(Agent agent) {
      watchers.remove(agent);
   }

   /** Adds a reservation of this track for the given agent. */
   void addReservation(Agent agent) {
      reservations.add(agent);
   }

   /** Removes the reservation of the given agent; cancels the reservation completely when none is left. */
   void releaseReservation(Agent agent) {
      // Removing the last reservation cancels the reservation, which notifies every watcher that
      // the track is unblocked.
      reservations.remove(agent);
      if(reservations.isEmpty()) {
         cancelReservation();
      }
   }

   /**
    * Returns the current reservations on this track.
    *
    * @return a list containing the current reservations on this track
    */
   @Override
   public List<Agent> getReservations() {
      // Returns a snapshot in reservation order; later reservation changes do not show up in the
      // returned list.
      return Collections.unmodifiableList(new ArrayList<>(reservations));
   }

   private String trackName; // name saved at init

   RailSettings getSettings() {
      return getRailYard().getSettings();
   }

   RailYard_xjal getRailYard() {
      // Looks up and caches the rail yard on first use when init has not set it.
      if(railYard == null) {
         RailSettings settings = RailTrackUtils.getOrCreateState(getTrack().getSpace()).getSettings();
         if(settings == null) {
            getTrack().getSpace().error("Operation is unsupported. The model has no blocks.");
         }
         railYard = settings.getRailYardImpl(getTrack().getRailYard());
      }
      return railYard;
   }

   RailwayTrack getTrack() {
      return track;
   }

   String getTrackName() {
      return track.getName();
   }

   RailSwitchImpl getSwitch(boolean atEnd) {
      RailwaySwitch rs = track.getSwitch(atEnd);
      if(rs == null) {
         return null;
      }
      return getSettings().getSwitchImpl(rs);
   }

   void highlight() {
      // Each call widens the line again, so repeated highlighting grows it by a factor of 1.2 each
      // time.
      track.setColor(UtilitiesColor.red);
      track.setWidth(track.getWidth() * 1.2);
   }

   double getLength() {
      return length;
   }


   void addCar(Agent car, boolean front) {
      // front means the offset-0 end of the list, so the caller must choose the end the car enters
      // from to keep the list ordered.
      if(front) {
         cars.addFirst(car);
      }
      else {
         cars.addLast(car);
      }
   }

   void removeCar(Agent car) {
      boolean removed = cars.remove(car);
      // A car missing from the list means the bookkeeping is out of sync; the track is highlighted
      // and the error reported.
      if(!removed) {
         highlight();
         getSettings().error(new StringBuilder("Car exiting the track '").append(getTrackName()).append("' was not on the track").toString());
      }
   }

   /**
    * Finds the nearest car end at or ahead of offset in the given direction, skipping exclude. On
    * an empty track returns null without touching result, so result keeps whatever values it held
    * before.
    */
   Agent findNearestCar(
      double offset,
      boolean forward,
      RailCarExtension.NearestCarResult result,
      Agent exclude) {
      if(cars.isEmpty()) {
         return null;
      }

      result.car = null;
      result.distance = Double.POSITIVE_INFINITY;
      for(Agent car : cars) {
         if(car == exclude) {
            continue;
         }
         RailCarExtension e = RailCarAccess.extensionOf(car);
         // Checks both ends of the car (0 is front, 1 is rear), but only ends that lie on this
         // track.
         for(int which = 0; which < 2; which++) {
            boolean front = (which == 0);
            if(e.getTrackImpl(front) == this) {
               double coff = e.getEndOffset(which);
               double off = forward ? coff - offset : offset - coff;
               // Ends up to EPSILON behind offset still count; their slightly negative distance is
               // clamped to 0, e.g. offset 10, end at 9.9995 gives 0 rather than -0.0005.
               if(forward && offset - EPSILON <= coff || !forward && coff <= offset + EPSILON) {
                  if(off < result.distance) {
                     result.car = car;
                     result.distance = Utilities.limitMin(0.0, off);
                     result.end = which;
                  }
               }
            }
         }
      }


      return result.car;
   }

   /**
    * Only x and y are written to p; the offset is converted from meters to pixels first.
    */
   void fillPositionAtOffset(double offsetInMeters, /* out */ RailYard_xjal.Coordinates p) {
      Position position = track.getPositionAtOffset(track.getRailYard().metersToPixels(offsetInMeters), (Position) null);
      p.x = position.x;
      p.y = position.y;
   }

   void insertCar(Agent car, double frontOffset, double rearOffset, boolean forward) {
      // The new car's lower and higher offset edges, whichever way the car faces.
      double lowerEdge = forward ? rearOffset : frontOffset;
      double higherEdge = forward ? frontOffset : rearOffset;

      ListIterator<Agent> listIterator = cars.listIterator();

      while(listIterator.hasNext()) {
         Agent otherCar = listIterator.next();
         RailCarExtension otherCardExt = RailCarAccess.extensionOf(otherCar);

         double otherCarLowerEdge = getCarEdgeOffset(otherCar, true);
         double otherCarHigherEdge = getCarEdgeOffset(otherCar, false);

         // Check whether it is the right point to insert
         if(higherEdge < otherCarLowerEdge + EPSILON) {
            // Steps the cursor back so that add places the new car before otherCar, keeping the
            // list ordered by offset.
            listIterator.previous(); // otherCar is the car to insert in front of
            break;
         }
         // The new car's lower edge lies before this car's higher edge, so the two bodies overlap.
         if(otherCarHigherEdge - EPSILON >= lowerEdge) {
            highlight();
            getSettings().error(new StringBuilder("The car being added on the track '").append(getTrackName()).append("' intersects with another car").toString());
         }
      }

      listIterator.add(car);
   }

   /*
    * Offset of the given position in meters, or -1 if the position is on another track
    */
   public double getOffsetMeters(PositionOnTrack<?> position) {
      if(position.getTrack() != track) {
         return -1.0;
      }
      return track.getRailYard().pixelsToMeters(position.getOffset());
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public List<Agent> getCars() {
      // Returns the live list, not a copy; changes made by the caller change the track's car
      // order.
      return this.cars;
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public int getNCars() {
      return cars.size();
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public Agent getCar(int index) {
      return this.cars.get(index);
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public Agent getFirstCar() {
      // Throws NoSuchElementException on an empty track, as LinkedList does; the same holds for
      // getLastCar.
      return this.cars.getFirst();
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public Agent getLastCar() {
      return this.cars.getLast();
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public boolean isEmpty() {
      return this.cars.isEmpty();
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public double getFreeSpace(boolean shiftToZero) {
      if(this.cars.isEmpty()) {
         return Double.POSITIVE_INFINITY; // endless block
      }

      // With shiftToZero, the gap from offset 0 to the first car; otherwise the gap from the last
      // car to the track end, e.g. length 100 and last car edge at 85 gives 15.
      if(shiftToZero) {
         return this.getCarEdgeOffset(cars.getFirst(), true);
      }
      else {
         Agent lastCar = this.cars.getLast();
         return length - this.getCarEdgeOffset(lastCar, false);
      }
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   public List<Agent> getTrains() {
      // Distinct trains in car order; cars without a train are skipped.
      List<Agent> result = new ArrayList<>();
      for(Agent car : getCars()) {
         RailCarExtension ext = RailCarAccess.extensionOf(car);
         if(!result.contains(ext.getTrain()) && ext.getTrain() != null)
            result.add(ext.getTrain());
      }
      return result;
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   @MireMexInternalAPI
   public void onToggleBlock() {
      // Iterates over a copy so that callbacks may add or remove watchers without breaking the
      // loop.
      Agent[] watchersCopy = watchers.toArray(new Agent[watchers.size()]);
      for(Agent watcher : watchersCopy) {
         TrainExtension ext = TrainAgents.getExtension(watcher);
         if(getTrack().isBlocked()) {
            ext.onTrackBlocked(this);
         }
         else {
            ext.onTrackUnblocked(this);
         }
      }
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   @MireMexInternalAPI
   public void reserveFor(Agent... trains) {
      if(!this.reservations.isEmpty()) { // track is already reserved
         getTrack().getSpace().error(RailMessages.RailMessage.CANNOT_RESERVE_TRACK_ALREADY_RESERVED.format(getTrack().getName(), this.reservations));
      }

      // Trains on the track are collected before the reservation is made; any of them left after
      // removing the reserved trains is reported as not allowed.
      Set<Agent> allowedTrains = this.getTrains().stream().collect(Collectors.toSet());
      if(trains == null) {
         getTrack().getSpace().error(RailMessages.RailMessage.METHOD_CANNOT_ACCEPT_NULL_ARGUMENT.format("reserveFor"));
      }
      Set<Agent> reservedTrains = Arrays.stream(trains).collect(Collectors.toSet());

      if(reservedTrains.contains(null)) {
         getTrack().getSpace().error(RailMessages.RailMessage.METHOD_CANNOT_ACCEPT_NULL_ARGUMENT.format("reserveFor"));
      }

      reservedTrains.stream()
              .map(TrainAgents::getExtension)
              .forEach(ext -> ext.reservedTracks.add(this));

      this.reservations.addAll(reservedTrains);

      Set<Agent> watchersCopy = new LinkedHashSet<>(watchers);
      // Copied into a LinkedHashSet so removeAll runs on a modifiable set, since Collectors.toSet
      // makes no promise about that.
      allowedTrains = new LinkedHashSet<>(allowedTrains);
      watchersCopy.removeAll(reservedTrains); // remove reserved trains
      allowedTrains.removeAll(reservedTrains); // remove reserved trains
      // Watchers that are not among the reserved trains see the track as blocked from now on.
      watchersCopy.stream()
              .map(TrainAgents::getExtension)
              .forEach(ext -> ext.onTrackBlocked(this));

      if(!allowedTrains.isEmpty()) { // trains on the track that are not among the reserved ones
         highlight();
         allowedTrains.stream().forEach(allowedTrain -> allowedTrain.highlight(true));
         getTrack().getSpace().error(
                 new StringBuilder("Error during track reservation. Train(s) ")
                         .append(allowedTrains)
                         .append(" is(are) not allowed on the track ")
                         .append(getTrack().getName())
                         .toString()
         );
      }

   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   @MireMexInternalAPI
   public void cancelReservation() {
      this.reservations.clear();
      // Every watcher, including trains that held a reservation, drops this track from its
      // reserved tracks and is told the track is unblocked.
      this.watchers.stream().map(TrainAgents::getExtension)
              .peek(ext -> ext.reservedTracks.remove(this))
              .forEach(ext -> ext.onTrackUnblocked(this));
   }

   /*
    * Implemented method from the TrackDataSource interface
    */
   @Override
   @MireMexInternalAPI
   public boolean isAvailableFor(Agent agent) {
      // Method to check, whether the track is currently available for the agent or not
      if(getTrack().isBlocked()) { // track is blocked
         return false;
      }
      if(agent == null) { // agent train is undefined
         return true;
      }
      if(this.reservations.isEmpty()) { // track is not reserved
         return true;
      }
      if(this.reservations.contains(agent)) { // agent reserved this track
         return true;
      }
      return false;
   }

   /**
    * true scans from offset 0 and returns the lower edge offset of the first car of another train;
    * false scans from the track end and returns the higher edge offset of the last such car. Cars
    * of agent itself are ignored.
    */
   public double getDistanceToOtherCar(boolean direction, Agent agent) {
      // check if there are any cars on the track at all
      if(this.cars.isEmpty()) {
         return Double.POSITIVE_INFINITY; // endless block
      }

      // check the direction of the search
      if(direction) { // from the front of the track
         // go through the track from the track front until the first car, which does not belong to the agent
         for(Agent carOnTrack : this.cars) {
            Agent otherTrain = RailCarAccess.getTrain(carOnTrack);
            if(otherTrain != agent) {
               return getCarEdgeOffset(carOnTrack, true);
            }
         }
         return Double.POSITIVE_INFINITY; // agent was the only one on the track
      }
      else {
         Iterator<Agent> iter = this.cars.descendingIterator();
         // same as above, but go backwards from the end of the track until we find car, which does not belong to the agent
         while(iter.hasNext()) {
            Agent carOnTrack = iter.next();
            Agent otherTrain = RailCarAccess.getTrain(carOnTrack);
            if(otherTrain != agent) {
               return getCarEdgeOffset(carOnTrack, false);
            }
         }
         return Double.POSITIVE_INFINITY; // agent was the only one on the track
      }
   }


   /**
    * Returns the car's lower offset edge when front is true and its higher edge otherwise. The
    * body is placed from whichever car end lies on this track, e.g. front end at 50, body 20,
    * oriented forward gives edges 30 and 50.
    */
   private double getCarEdgeOffset(Agent car, boolean front) {
      RailCarExtension ext = RailCarAccess.extensionOf(car);
      // check if the front end of the car is on the current track
      boolean frontEndOnTrack = ext.getTrackImpl(true) == this;
      // orientation of the car on that track
      boolean agentIsForward = ext.getOrientation(frontEndOnTrack);

      double lowerEdge;
      double higherEdge;
      // length of the car body
      double bodyLength = ext.getBodyLength();
      if(frontEndOnTrack) { // front end is on this track
         // check if car is forward oriented
         double offset = ext.getOffset(true);
         if(agentIsForward) {
            lowerEdge = offset - bodyLength;
            higherEdge = offset;
         }
         else {
            lowerEdge = offset;
            higherEdge = offset + bodyLength;
         }
      }
      else {
         double offset = ext.getOffset(false);
         if(agentIsForward) {
            lowerEdge = offset;
            higherEdge = offset + bodyLength;
         }
         else {
            lowerEdge = offset - bodyLength;
            higherEdge = offset;
         }
      }

      return front ? lowerEdge : higherEdge;
   }


}
