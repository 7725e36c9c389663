/*
 * Moves a train as one body along rail tracks and keeps its cars placed. Every call that changes
 * speed runs begin, which calls sync to bring position and speed up to now and builds the path
 * when the train was standing. plan then scans ahead and schedules at most three events: a
 * speed-profile change, a stop, and a step for when an end reaches a track end. sync and
 * updatePositions turn driven distance into car positions and drop the tracks left behind, while
 * onStep takes the leading end through a switch or out of the yard. Speed is stored as a profile
 * from t0 and not as a value, so every state change must first call sync.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.routing.PathMovementDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-train state of the rail library: the cars (from the train's front to its rear), the rail yard,
 * the speeds, and the movement.
 * <p>
 * A moving train drives along its path: the tracks it occupies, from the one under its rear to the
 * one under its leading end, each with the direction it is travelled in. The distance driven follows
 * a speed profile (accelerate to the cruise speed, cruise, brake to a stop); the cars' ends are
 * placed behind the leading end along the path. Events come when an end reaches the end of its
 * track (the leading end then passes the switch: along the route, or as the switch is set; or, at an
 * open end, the train leaves the yard), when the speed profile changes
 * ({@link TrainMoveTo.TrainChangesSpeed}), and when the train stops: at a place a car is to be called
 * back at, such as the target ({@link TrainMoveTo.TrainAtTarget}); before a track it may not enter
 * ({@link TrainMoveTo.TrainDeceleration}); or against a car of another train
 * ({@link TrainMoveTo.TrainPause}). The block moving the train is told of each switch and track.
 */
class TrainExtension extends AgentExtensionImpl {
   private static final long serialVersionUID = 1L;

   /** Lengths and distances closer than this (meters) are equal. */
   private static final double EPS = 1e-6;

   /** Speed profile steps of {@link #setSpeedProfile}: keep the speed, or change it at a constant rate. */
   static final int STEP_CRUISE = 1;
   static final int STEP_CHANGE = 2;

   /**
    * The kinds of stop plan can find: none, a callback place, a blocked way or a distance limit,
    * and a hit (another train's car, or a switch with no way on). scheduleStop turns each kind
    * into its event.
    */
   private static final int STOP_NONE = 0;
   private static final int STOP_CALLBACK = 1;
   private static final int STOP_BLOCKED = 2;
   private static final int STOP_HIT = 3;

   /**
    * Ordered from the train's front to its rear; index 0 is the front car whatever the direction
    * of travel.
    */
   private final List<Agent> cars = new ArrayList<>();
   private RailYard_xjal yard;
   @SuppressWarnings("rawtypes")
   private TrainMoveTo moveTo;
   /**
    * Defaults are in meters per second and meters per second squared.
    */
   private double cruiseSpeed = 10;
   private double acceleration = 1;
   private double deceleration = 1;
   /** True when the train moves front first. */
   private boolean direction = true;
   /**
    * Meters driven, added to by sync; resetDistanceDriven sets it back to 0.
    */
   private double distanceDriven;

   /** Tracks reserved for this train (kept by the tracks). */
   final Set<RailTrackImpl> reservedTracks = new LinkedHashSet<>();
   /** The switches the train is passing. */
   final List<RailSwitchImpl> impls = new ArrayList<>();

   private RailTrackImpl targetTrack;
   /**
    * -1 while no target is set; clearRoute restores that value.
    */
   private double targetOffset = -1;
   private Route route;
   /**
    * Index in the route of the track under the leading end; enterTrack moves it on.
    */
   private int routeIndex;
   /**
    * When false, a standing train starts at the cruise speed at once.
    */
   private boolean accelerateAtStart = true;
   /**
    * When true, the train brakes for a callback stop; otherwise it runs up to that place without
    * braking.
    */
   private boolean decelerateAtEnd;
   private RailwayTrack[] tracksToAvoid;
   /**
    * True only while onStep calls the block's exit-yard callbacks.
    */
   private boolean exiting;
   /**
    * Set when setTargetDistance(0) halted the train; onTrackUnblocked restarts the train while it
    * is set.
    */
   private boolean waiting;
   /**
    * The distanceDriven value at which to stop; infinity means there is no such limit.
    */
   private double stopAtDriven = Double.POSITIVE_INFINITY;
   /**
    * Tracks this train has added itself to as a watcher, kept so they can all be dropped together.
    */
   private final Set<RailTrackImpl> watched = new LinkedHashSet<>();

   /** From {@link #t0} (seconds) the speed is v0, changing at {@code a} until it is {@code vEnd}. */
   private boolean moving;
   private double t0;
   private double v0;
   /**
    * Zero while cruising or standing; sync sets it to 0 once the speed reaches vEnd.
    */
   private double a;
   private double vEnd;

   /**
    * The tracks the train covers, from under its rear to under its leading end. For the same
    * index, pathForward tells whether that track is travelled toward its end.
    */
   private final List<RailTrackImpl> path = new ArrayList<>();
   private final List<Boolean> pathForward = new ArrayList<>();
   /**
    * Offset in meters of the leading end on the last track of the path.
    */
   private double leadOffset;
   /** Distance to the next place where an end of a car behind the leading end reaches the end of its track. */
   private double nextCrossing = Double.POSITIVE_INFINITY;
   /**
    * True while updatePositions runs. sync returns at once during that time, so calls made while
    * placing cars cannot move the train again.
    */
   private boolean syncing;
   /**
    * plan resets all three events through cancelEvents before it schedules new ones.
    */
   private DynamicEvent stepEvent;
   private DynamicEvent profileEvent;
   private DynamicEvent stopEvent;

   TrainExtension(Agent train) {
      super(train);
   }

   // ---- cars ----

   List<Agent> getCars() {
      return cars;
   }

   int size() {
      return cars.size();
   }

   boolean isEmpty() {
      return cars.isEmpty();
   }

   Agent getFirst() {
      return cars.isEmpty() ? null : cars.get(0);
   }

   Agent getLast() {
      return cars.isEmpty() ? null : cars.get(cars.size() - 1);
   }

   Agent getCar(int index) {
      // An index past the end of the list gives null; a negative index is passed on to the list.
      return index < cars.size() ? cars.get(index) : null;
   }

   Agent getHeadCar() {
      return getFirst();
   }

   Agent getTailCar() {
      return getLast();
   }

   /** The car coupled behind the head car, or null. */
   Agent getNextCar() {
      return getCar(1);
   }

   /** Adds the car at the train's rear. */
   void addCar(Agent car) {
      // Appends the car at the rear and points the car back at this train.
      cars.add(car);
      RailCarAccess.extensionOf(car).setTrain(getAgent());
   }

   /** Takes the rear car out of the train and returns it (null when there are no cars). */
   Agent removeCar() {
      if (cars.isEmpty()) {
         return null;
      }
      // Takes the rear car, so repeated calls empty the train from the back.
      Agent car = cars.remove(cars.size() - 1);
      RailCarAccess.extensionOf(car).setTrain(null);
      return car;
   }

   /** Length of the train in meters. */
   double getLength() {
      double length = 0;
      for (Agent car : cars) {
         // The sum of the car lengths; couplings add nothing.
         length += RailCarAccess.getLength(car);
      }
      return length;
   }

   /** True when the first car faces the train's front. */
   boolean isForwardOriented() {
      // Reads the first car, so the train must have at least one car.
      return RailCarAccess.extensionOf(getFirst()).isOrientedAsTrain();
   }

   boolean isForward() {
      return isForwardOriented();
   }

   void highlight(boolean highlight) {
      for (Agent car : cars) {
         RailCarAccess.highlight(car, highlight);
      }
   }

   // ---- rail yard ----

   RailwayNetwork getRailYard() {
      return yard == null ? null : yard.getNetwork();
   }

   RailYard_xjal getYard() {
      return yard;
   }

   RailSettings getSettings() {
      return yard == null ? null : yard.getSettings();
   }

   /** Puts the train in the yard; with null it leaves its yard, and its cars are taken off the tracks. */
   void setYard(RailYard_xjal yard) {
      // The car list itself is kept; only the movement, the cars' track state and the path are
      // cleared.
      if (yard == null) {
         halt();
         for (Agent car : cars) {
            RailCarAccess.extensionOf(car).dispose();
         }
         path.clear();
         pathForward.clear();
      }
      this.yard = yard;
   }

   void setRailYard(RailYard_xjal yard) {
      setYard(yard);
   }

   void setRailYardImpl(RailYard_xjal yard) {
      setYard(yard);
   }

   // ---- where the train is ----

   /** The end of the car at the train's front ({@code front}) or rear: 0 for the car's front, 1 for its rear. */
   private int endOf(Agent car, boolean front) {
      // Example: a car facing as the train has its own front (0) at the train's front and its rear
      // (1) at the train's rear; a reversed car swaps the two.
      return front == RailCarAccess.extensionOf(car).isOrientedAsTrain() ? 0 : 1;
   }

   private Agent carAt(boolean front) {
      return front ? getFirst() : getLast();
   }

   RailwayTrack getTrack(boolean front) {
      Agent car = carAt(front);
      // Asks the end car for the track under its own front when that front is at the requested
      // train end, and for the track under its rear otherwise.
      return RailCarAccess.extensionOf(car).getTrack(endOf(car, front) == 0);
   }

   double getOffset(boolean front) {
      Agent car = carAt(front);
      return RailCarAccess.extensionOf(car).getEndOffset(endOf(car, front));
   }

   /** True when the train's front faces the end of the track its front (or rear) is on. */
   boolean getOrientation(boolean front) {
      Agent car = carAt(front);
      RailCarExtension e = RailCarAccess.extensionOf(car);
      return e.getOrientation(endOf(car, front) == 0) == e.isOrientedAsTrain();
   }

   boolean isForwardOnTrack(boolean front) {
      // True when moving in the train's current direction takes that end toward its track's end.
      return getOrientation(front) == direction;
   }

   /** True when the train moves (or last moved) front first. */
   boolean getDirection() {
      return direction;
   }

   /** The train's front (or rear) end, with the direction along its track of a move toward that end. */
   TrackLocation routeKey(boolean forward) {
      Agent car = carAt(forward);
      RailTrackImpl track = RailCarAccess.extensionOf(car).getTrackImpl(endOf(car, forward) == 0);
      // When moving toward the front, the end heads for its track's end if the train's front faces
      // that end. When moving toward the rear, it heads there if the train's front faces the
      // track's start.
      boolean forwardOnTrack = getOrientation(forward) == forward;
      return new TrackLocation(track, getOffset(forward), LengthUnits.METER, forwardOnTrack ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD);
   }

   TrackLocation getLocation(boolean front) {
      return routeKey(front);
   }

   // ---- speeds ----

   double getCruiseSpeed() {
      return cruiseSpeed;
   }

   void setCruiseSpeed(double cruiseSpeed) {
      this.cruiseSpeed = cruiseSpeed;
   }

   double getAcceleration() {
      return acceleration;
   }

   void setAcceleration(double acceleration) {
      this.acceleration = acceleration;
   }

   double getDeceleration() {
      return deceleration;
   }

   void setDeceleration(double deceleration) {
      this.deceleration = deceleration;
   }

   /** Speed in meters per second. */
   double getVelocity() {
      // Synced first so the speed is current; a standing train reads 0.
      sync();
      return moving ? v0 : 0;
   }

   /** Sets the speed at once; 0 stops the train. */
   void setVelocity(double velocity) {
      // A speed of zero or less halts the train outright, without braking.
      if (velocity <= 0) {
         halt();
         return;
      }
      begin();
      // The new speed is held with no acceleration, though plan may still schedule braking for a
      // stop ahead.
      v0 = vEnd = velocity;
      a = 0;
      plan();
   }

   /** Changes the speed to {@code speed} with the train's acceleration or deceleration. */
   void accelerateTo(double speed) {
      begin();
      // Accelerates to a higher speed, brakes to a lower one, or holds a speed already reached.
      // Example: at 10 m/s, accelerateTo(4) sets a = -deceleration and vEnd = 4.
      a = speed > v0 ? acceleration : speed < v0 ? -deceleration : 0;
      vEnd = speed;
      plan();
   }

   boolean isMoving() {
      sync();
      // A train braked to a stop keeps moving set to true with v0 and a at 0, and so counts as not
      // moving.
      return moving && (v0 > 0 || a > 0);
   }

   double getDistanceDriven() {
      sync();
      return distanceDriven;
   }

   void resetDistanceDriven() {
      sync();
      distanceDriven = 0;
   }

   // ---- the move ----

   @SuppressWarnings("rawtypes")
   void attach(TrainMoveTo moveTo) {
      this.moveTo = moveTo;
   }

   @SuppressWarnings("rawtypes")
   TrainMoveTo getMoveTo() {
      return moveTo;
   }

   boolean isExiting() {
      return exiting;
   }

   RailwayTrack getTargetTrack() {
      return targetTrack == null ? null : targetTrack.getTrack();
   }

   double getTargetOffset() {
      return targetOffset;
   }

   Route getRoute() {
      return route;
   }

   /** The train will move front first ({@code forward}) or rear first to {@code offset} meters on the track. */
   void setTargetOnTrack(boolean forward, RailTrackImpl track, double offset) {
      direction = forward;
      targetTrack = track;
      targetOffset = offset;
   }

   /** Distance (meters) from the leading end to the target along the route, or along the current track. */
   double getDistanceToTarget() {
      sync();
      if (targetTrack == null || path.isEmpty()) {
         return Double.POSITIVE_INFINITY;
      }
      // The direction of travel on the track under the leading end.
      boolean fwd = pathForward.get(path.size() - 1);
      // On a route, the distance is measured by the route from the leading end's track onward.
      if (route != null && route.getTrackImpls()[routeIndex] == leadTrack()) {
         return route.remainingDistance(routeIndex, leadOffset, fwd, targetOffset);
      }
      double d = fwd ? targetOffset - leadOffset : leadOffset - targetOffset;
      // Off the route, the target counts only when it lies ahead on the same track. Example: with
      // the leading end at 30 m going forward, a target at 80 m gives 50 m, and a target at 20 m
      // gives infinity.
      return leadTrack() == targetTrack && d >= 0 ? d : Double.POSITIVE_INFINITY;
   }

   /**
    * Starts the move a TrainMoveTo block worked out: the direction, whether to accelerate at the
    * start and brake at the end, the route and the tracks to avoid; the target set before is where
    * the train's leading car is called back.
    */
   void applyRouteSpec(RouteSpec spec) {
      direction = spec.forward;
      accelerateAtStart = spec.accelerateAtStart;
      decelerateAtEnd = spec.decelerateAtEnd;
      tracksToAvoid = spec.tracksToAvoid;
      route = spec.route;
      routeIndex = 0;
      if (route != null) {
         for (RailTrackImpl t : route.getTrackImpls()) {
            // Every route track gets this train as a watcher.
            watch(t);
         }
      }
      if (targetTrack != null) {
         // The callback goes on the car at the leading end, carAt(direction), at the target place,
         // tagged with the block so that reaching it ends the move.
         RailCarAccess.extensionOf(carAt(direction)).callbackAt(targetTrack.getTrack(), targetOffset, moveTo);
      }
      startTrain();
   }

   void clearRoute() {
      route = null;
      routeIndex = 0;
      targetTrack = null;
      targetOffset = -1;
   }

   /** Stops the train and drops what ties it to its move: watched tracks, the switches it holds, the move's callbacks. */
   void detachFromRoute() {
      // Unlike resetMove, stops the train and frees the switches, but keeps the block, the route
      // and the target.
      halt();
      for (RailTrackImpl t : watched) {
         t.removeWatcher(getAgent());
      }
      watched.clear();
      for (RailSwitchImpl sw : impls) {
         sw.release(getAgent());
      }
      impls.clear();
      for (Agent car : cars) {
         // Only callbacks tagged with a TrainMoveTo block are removed; callbacks with other data
         // stay.
         RailCarAccess.extensionOf(car).callbacks.removeIf(c -> c[2] instanceof TrainMoveTo);
      }
   }

   /** The move is over: the train is no longer moved by its block. */
   void resetMove() {
      // Leaves speed, switches and path untouched; only the ties to the block, the route and the
      // target go.
      for (Agent car : cars) {
         RailCarAccess.extensionOf(car).callbacks.removeIf(c -> c[2] instanceof TrainMoveTo);
      }
      for (RailTrackImpl t : watched) {
         t.removeWatcher(getAgent());
      }
      watched.clear();
      moveTo = null;
      clearRoute();
      waiting = false;
      stopAtDriven = Double.POSITIVE_INFINITY;
   }

   private void watch(RailTrackImpl track) {
      // add returns false for a track already watched, so each track gets this train as watcher
      // only once.
      if (watched.add(track)) {
         track.addWatcher(getAgent());
      }
   }

   void linkSwitch(RailTrackImpl track, RailSwitchImpl sw) {
      // occupy runs on every call and reports a clash with another train; the list holds each
      // switch only once.
      sw.occupy(getAgent());
      if (!impls.contains(sw)) {
         impls.add(sw);
      }
   }

   void unlinkSwitch(RailTrackImpl track, RailSwitchImpl sw) {
      sw.release(getAgent());
      impls.remove(sw);
   }

   void setSwitchPath(RailTrackImpl enter, RailTrackImpl exit, RailSwitchImpl sw) {
      sw.setPath(enter, exit);
   }

   void onTrackBlocked(RailTrackImpl track) {
      // A change in blocking matters only to a moving train, which is synced and replanned.
      if (moving) {
         sync();
         plan();
      }
   }

   void onTrackUnblocked(RailTrackImpl track) {
      // A train that stopped to wait starts again, and a moving train replans.
      if (waiting) {
         startTrain();
      } else if (moving) {
         sync();
         plan();
      }
   }

   // ---- starting and stopping ----

   /** Starts (or resumes) the move: to the cruise speed, accelerating or at once. */
   void startTrain() {
      begin();
      // Ramps toward the cruise speed when asked to accelerate or when already under way;
      // otherwise the speed jumps straight to cruise. Example: a standing train with a cruise
      // speed of 10 m/s and accelerateAtStart false gets v0 = 10 at once.
      if (accelerateAtStart || v0 > 0) {
         a = v0 < cruiseSpeed ? acceleration : v0 > cruiseSpeed ? -deceleration : 0;
      } else {
         v0 = cruiseSpeed;
         a = 0;
      }
      vEnd = cruiseSpeed;
      plan();
   }

   /** Starts the train front first ({@code forward}) or rear first, accelerating or at its cruise speed. */
   void go(boolean forward, boolean accelerate) {
      // Halting first makes begin rebuild the path for the new direction.
      halt();
      direction = forward;
      accelerateAtStart = accelerate;
      startTrain();
   }

   void stop() {
      halt();
   }

   /** The train stops where it is; a move under way ends as a hit (the block's hit exit). */
   void reset() {
      halt();
      if (moveTo != null) {
         moveTo.handleExit(getAgent(), RailConstants.ReasonOfExit.EXIT_HIT);
      }
   }

   /** The train goes {@code distance} meters more, then stops; 0 stops it now, waiting for the way ahead. */
   void setTargetDistance(double distance) {
      if (distance > 0) {
         sync();
         // Example: with 120 m driven, a call with 30 stops the train at 150 m driven; plan brakes
         // for it as a blocked stop.
         stopAtDriven = distanceDriven + distance;
         plan();
      } else {
         halt();
         stopAtDriven = Double.POSITIVE_INFINITY;
         // Setting waiting lets onTrackUnblocked start the train again.
         waiting = true;
      }
   }

   /**
    * A change of the speed profile: from now the speed changes by {@code dv} in {@code dtsec}
    * seconds to {@code vfinal} ({@link #STEP_CHANGE}), or is held at {@code vfinal}
    * ({@link #STEP_CRUISE}).
    */
   void setSpeedProfile(int step, double dv, double dtsec, double vfinal) {
      sync();
      // A profile event that reaches a standing train does nothing.
      if (!moving) {
         return;
      }
      // A change step with no duration takes vfinal at once, as a cruise step does.
      if (step == STEP_CRUISE || dtsec <= 0) {
         v0 = vfinal;
         a = 0;
      } else {
         // Example: dv = -10 over 10 s gives a = -1 m/s².
         a = dv / dtsec;
      }
      vEnd = vfinal;
      plan();
   }

   /** A car stopped (at a place it was to be called back at): the train stops; at the target its move ends there. */
   void onCarDeactivated(Agent car) {
      halt();
      RailCarExtension e = RailCarAccess.extensionOf(car);
      // The car end that leads in the direction of travel; 0 is the car's own front.
      int end = direction == e.isOrientedAsTrain() ? 0 : 1;
      Object data = null;
      for (Object[] c : e.callbacks) {
         // A callback matches when it is on that end's track and within 1 mm of the end's offset;
         // the loop leaves right after removing it.
         if (c[0] == e.getTrackImpl(end == 0) && Math.abs((Double) c[1] - e.getEndOffset(end)) < 1e-3) {
            e.callbacks.remove(c);
            data = c[2];
            break;
         }
      }
      // Only a callback set by the current block ends the move at the target; any other callback
      // just stops the train.
      if (data != null && data == moveTo) {
         moveTo.handleExit(getAgent(), RailConstants.ReasonOfExit.EXIT_AT_TARGET);
      }
   }

   /** The head of the train enters {@code track} through the switch at the end of the track it is on. */
   void enterTrack(RailTrackImpl track) {
      RailTrackImpl last = leadTrack();
      // The switch ahead of the leading end: at the end of its track when travelling forward, at
      // the start otherwise.
      RailSwitchImpl sw = last.getSwitch(pathForward.get(path.size() - 1));
      // The new track is travelled forward when it starts at that switch, and the leading end then
      // begins at 0; otherwise it begins at the track's length.
      boolean fwd = track.getSwitch(false) == sw;
      path.add(track);
      pathForward.add(fwd);
      leadOffset = fwd ? 0 : track.getLength();
      // The route index moves on only when the entered track is the route's next one; a detour
      // taken as the switch is set leaves the index where it was.
      if (route != null && routeIndex + 1 < route.size() && route.getTrackImpls()[routeIndex + 1] == track) {
         routeIndex++;
      }
      updatePositions();
      if (moveTo != null) {
         moveTo.onEnterTrack(getAgent(), track.getTrack(), sw.getSwitch());
      }
   }

   private RailTrackImpl leadTrack() {
      return path.get(path.size() - 1);
   }

   private double now() {
      return getAgent().time(TimeUnits.SECOND);
   }

   /** Makes the train ready to move: its path, its cars' directions, its speed as of now. */
   private void begin() {
      // A train needs cars and a yard before it can move.
      if (cars.isEmpty() || yard == null) {
         error("The train %s is not in a rail yard", getAgent());
      }
      sync();
      // Only a standing train gets a new path and starts its profile at 0 m/s now; a moving train
      // keeps both.
      if (!moving) {
         buildPath();
         moving = true;
         waiting = false;
         t0 = now();
         v0 = 0;
      }
      for (Agent car : cars) {
         // Each car is told whether it travels toward its own front.
         RailCarAccess.setDirection(car, direction == RailCarAccess.extensionOf(car).isOrientedAsTrain());
      }
   }

   /** The tracks the standing train occupies, from under its rear to under its leading end. */
   private void buildPath() {
      path.clear();
      pathForward.clear();
      List<RailTrackImpl> tracks = RailTrackUtils.collectOccupiedTracks(getAgent(), direction);
      // Reversed so that the list runs from the rear to the leading end.
      Collections.reverse(tracks);
      for (int i = 0; i < tracks.size() - 1; i++) {
         path.add(tracks.get(i));
         // A track is travelled toward its end when the switch at its end is the one it shares
         // with the next track.
         pathForward.add(tracks.get(i).getSwitch(true) == RailTrackUtils.findCommonSwitch(tracks.get(i), tracks.get(i + 1)));
      }
      path.add(tracks.get(tracks.size() - 1));
      pathForward.add(isForwardOnTrack(direction));
      // The leading end's offset is read from the car at the end in the direction of travel.
      leadOffset = getOffset(direction);
   }

   /** Stops the train at once where it is. */
   private void halt() {
      sync();
      moving = false;
      // Everything, including vEnd, is zeroed and pending events are cancelled, so no scheduled
      // speed change or stop fires afterward.
      v0 = a = vEnd = 0;
      cancelEvents();
   }

   private void cancelEvents() {
      for (DynamicEvent e : new DynamicEvent[] {stepEvent, profileEvent, stopEvent}) {
         if (e != null) {
            e.reset();
         }
      }
      stepEvent = profileEvent = stopEvent = null;
   }

   // ---- kinematics ----

   /** Distance driven in {@code dt} seconds from {@link #t0}. */
   private double distanceIn(double dt) {
      if (a == 0) {
         return v0 * dt;
      }
      // Seconds until the speed reaches vEnd; after that the train holds vEnd.
      double tEnd = (vEnd - v0) / a;
      if (dt <= tEnd) {
         // Example: v0 = 0, a = 1 and vEnd = 10 give tEnd = 10. After 4 s the distance is 8 m;
         // after 12 s it is 50 m of ramp plus 20 m at 10 m/s, which is 70 m.
         return v0 * dt + a * dt * dt / 2;
      }
      return (v0 + vEnd) / 2 * tEnd + vEnd * (dt - tEnd);
   }

   /** Seconds from {@link #t0} to drive {@code d} meters (infinity if the train stops before). */
   private double timeFor(double d) {
      if (d <= 0) {
         return 0;
      }
      if (a == 0) {
         return v0 > 0 ? d / v0 : Double.POSITIVE_INFINITY;
      }
      double tEnd = (vEnd - v0) / a;
      double dEnd = (v0 + vEnd) / 2 * tEnd;
      if (d <= dEnd) {
         // Within the ramp, the time is the positive root of a·t²/2 + v0·t = d; with v0 = 0, a = 1
         // and d = 8 this gives 4 s. Past the ramp, 70 m takes 10 + 20/10 = 12 s.
         return (-v0 + Math.sqrt(Math.max(0, v0 * v0 + 2 * a * d))) / a;
      }
      // When the ramp ends at 0 m/s the train covers no more ground, so the time is infinite.
      return vEnd > 0 ? tEnd + (d - dEnd) / vEnd : Double.POSITIVE_INFINITY;
   }

   /** Brings the train's position and speed up to the current time. */
   void sync() {
      if (!moving || syncing) {
         return;
      }
      double now = now();
      double dt = now - t0;
      // There is nothing to do when no time has passed.
      if (dt <= 0) {
         return;
      }
      double ds = distanceIn(dt);
      // The speed stops at vEnd whichever way it changes, and reaching it ends the ramp so later
      // calls cruise at vEnd.
      double v = a == 0 ? v0 : a > 0 ? Math.min(v0 + a * dt, vEnd) : Math.max(v0 + a * dt, vEnd);
      if (a != 0 && v == vEnd) {
         a = 0;
      }
      t0 = now;
      v0 = v;
      distanceDriven += ds;
      for (Agent car : cars) {
         RailCarExtension e = RailCarAccess.extensionOf(car);
         // Each car keeps its own driven distance alongside the train's.
         e.setDistanceDriven(e.getDistanceDriven() + ds);
      }
      boolean fwd = pathForward.get(path.size() - 1);
      // Clamped to the track, so here the leading end never passes its track's end; onStep moves
      // it onto the next track.
      leadOffset = Math.max(0, Math.min(leadTrack().getLength(), leadOffset + (fwd ? ds : -ds)));
      updatePositions();
   }

   /**
    * Places the cars' ends behind the leading end along the path, updates which tracks hold which
    * cars, and drops the tracks the train has left at its rear (the block is told of each).
    */
   private void updatePositions() {
      syncing = true;
      try {
         // Index of the rearmost path track still under a car; every track before it has been
         // left.
         int tail = path.size() - 1;
         boolean densityChanged = false;
         nextCrossing = Double.POSITIVE_INFINITY;
         double behind = 0;
         List<Agent> order = new ArrayList<>(cars);
         // Cars are laid from the leading end backward, so a train moving rear first starts from
         // its last car.
         if (!direction) {
            Collections.reverse(order);
         }
         for (Agent car : order) {
            RailCarExtension e = RailCarAccess.extensionOf(car);
            // True when the car's own front leads in the direction of travel.
            boolean frontLeads = direction == e.isOrientedAsTrain();
            RailTrackImpl frontTrackBefore = e.onTracks.isEmpty() ? null : e.getTrackImpl(true);
            // Each car covers the stretch from behind to behind plus its length, measured back
            // from the leading end. Example: with cars of 15 m and 20 m, the second car's ends are
            // at 15 m and 35 m.
            int leadIndex = place(e, frontLeads ? 0 : 1, frontLeads, behind);
            int rearIndex = place(e, frontLeads ? 1 : 0, frontLeads, behind + e.getLength());
            behind += e.getLength();
            tail = Math.min(tail, rearIndex);
            List<RailTrackImpl> now = new ArrayList<>();
            // Every path track between the car's two ends holds part of the car.
            for (int i = rearIndex; i <= leadIndex; i++) {
               if (!now.contains(path.get(i))) {
                  now.add(path.get(i));
               }
            }
            // Copied so that onTracks can change while it is walked. Tracks no longer under the
            // car drop it, and new tracks get it together with their travel direction.
            for (RailTrackImpl t : new ArrayList<>(e.onTracks)) {
               if (!now.contains(t)) {
                  t.removeCar(car);
                  e.onTracks.remove(t);
               }
            }
            for (RailTrackImpl t : now) {
               if (!e.onTracks.contains(t)) {
                  t.addCar(car, pathForward.get(path.indexOf(t)));
                  e.onTracks.add(t);
               }
            }
            // Only a change of the track under a car's front counts as a density change.
            densityChanged |= frontTrackBefore != e.getTrackImpl(true);
            e.locate();
         }
         // Each dropped track also frees the switch it shares with the next path track.
         while (tail > 0) {
            RailTrackImpl left = path.remove(0);
            pathForward.remove(0);
            tail--;
            RailSwitchImpl sw = RailTrackUtils.findCommonSwitch(left, path.get(0));
            if (moveTo != null) {
               moveTo.onExitTrack(getAgent(), left.getTrack(), sw == null ? null : sw.getSwitch());
            }
            if (sw != null) {
               unlinkSwitch(left, sw);
            }
         }
         // Density maps refresh at most once per update, and only when some car's front changed
         // track.
         if (densityChanged && getSettings() != null) {
            getSettings().densityMaps.update();
         }
      } finally {
         syncing = false;
      }
   }

   /**
    * Puts end {@code which} of the car {@code behind} meters behind the leading end, and returns the
    * index of its track in the path. An end just at the start of a track is on that track.
    */
   private int place(RailCarExtension e, int which, boolean frontLeads, double behind) {
      int i = path.size() - 1;
      double x = leadOffset;
      double d = behind;
      // Meters of the lead track already covered since the point where it was entered.
      double entered = pathForward.get(i) ? x : path.get(i).getLength() - x;
      // Steps back one whole track at a time while the remaining distance reaches past it; an end
      // exactly at the entry point, within EPS, stays on the later track. Example: with path A (50
      // m) then B (100 m), both forward, the leading end at 10 m on B and behind = 25, 15 m remain
      // and the end lands at 35 m on A.
      while (d > entered + EPS && i > 0) {
         d -= entered;
         i--;
         entered = path.get(i).getLength();
         // On an earlier track, the walk restarts from the end by which that track was left.
         x = pathForward.get(i) ? entered : 0;
      }
      boolean fwd = pathForward.get(i);
      RailTrackImpl t = path.get(i);
      // Clamped to the track in case the path is shorter than the train.
      double offset = Math.max(0, Math.min(t.getLength(), fwd ? x - d : x + d));
      // The last flag tells whether the car's front faces this track's end.
      e.setEnd(which, t, offset, fwd == frontLeads);
      if (i < path.size() - 1) {
         // For an end on an earlier track, this is the distance until it reaches its track's exit:
         // 50 - 35 = 15 m in the example above. The smallest such distance becomes nextCrossing.
         nextCrossing = Math.min(nextCrossing, fwd ? t.getLength() - offset : offset);
      }
      return i;
   }

   // ---- planning ----

   void replan() {
      sync();
      plan();
   }

   /** Meters left before the leading end reaches the end of its track. */
   private double leadRemaining() {
      // Example: forward on a 100 m track at 40 m gives 60 m; backward gives 40 m.
      return pathForward.get(path.size() - 1) ? leadTrack().getLength() - leadOffset : leadOffset;
   }

   /**
    * Looks along the way ahead (the route, or the switches as they are set) for where the train must
    * stop: a place a car is to be called back at, a track it may not enter, a car of another train,
    * a switch with no way on. Then schedules the next speed change, the stop, and the next time an
    * end reaches the end of its track.
    */
   private void plan() {
      cancelEvents();
      if (!moving) {
         return;
      }
      // A distance limit from setTargetDistance is treated as a blocked stop.
      double stopDistance = stopAtDriven - distanceDriven;
      int stopKind = stopDistance < Double.POSITIVE_INFINITY ? STOP_BLOCKED : STOP_NONE;
      Agent stopCar = null;
      Object stopData = null;
      List<Agent> order = new ArrayList<>(cars);
      if (!direction) {
         Collections.reverse(order);
      }
      Agent leadCar = order.get(0);
      double vMax = Math.max(Math.max(v0, vEnd), cruiseSpeed);
      // Only tracks within braking reach matter. Example: 60 m to the track end, a top speed of 10
      // m/s and a deceleration of 1 m/s² give 60 + 50 + 1 = 111 m.
      double horizon = leadRemaining() + vMax * vMax / (2 * deceleration) + 1;
      RailTrackImpl t = leadTrack();
      boolean fwd = pathForward.get(path.size() - 1);
      // The distance from the leading end to where track t was entered, negative for the current
      // track, so that entry plus a place's distance along t gives its distance ahead. Example:
      // forward on a 100 m track at 40 m gives entry = -40.
      double entry = leadRemaining() - t.getLength();
      // Route position of t, or -1 when the leading end is off the route.
      int ri = route != null && route.getTrackImpls()[routeIndex] == t ? routeIndex : -1;
      boolean recalculated = false;
      RailCarExtension.NearestCarResult found = new RailCarExtension.NearestCarResult();
      // Walks at most 1000 tracks ahead, each pass checking one track and then moving on through
      // its switch.
      for (int k = 0; k < 1000; k++) {
         double behind = 0;
         for (Agent car : order) {
            // Callback places of every car on track t that lie ahead and closer than the best stop
            // so far become the new stop.
            for (Object[] c : RailCarAccess.extensionOf(car).callbacks) {
               double d = entry + (fwd ? (Double) c[1] : t.getLength() - (Double) c[1]) - behind;
               if (c[0] == t && d >= -EPS && d < stopDistance) {
                  stopDistance = Math.max(0, d);
                  stopKind = STOP_CALLBACK;
                  stopCar = car;
                  stopData = c[2];
               }
            }
            behind += RailCarAccess.getLength(car);
         }
         // On the current track the search for other cars starts at the leading end; on later
         // tracks it starts at the end where they are entered.
         double from = k == 0 ? leadOffset : fwd ? 0 : t.getLength();
         // Only cars of other trains count; the train's own cars on the track are skipped.
         if (t.findNearestCar(from, fwd, found, leadCar) != null && RailCarAccess.getTrain(found.car) != getAgent()) {
            // found.distance counts from the search start, so on later tracks their entry distance
            // is added.
            double d = (k == 0 ? 0 : entry) + found.distance;
            if (d < stopDistance) {
               stopDistance = d;
               stopKind = STOP_HIT;
            }
         }
         double exit = entry + t.getLength();
         RailSwitchImpl sw = t.getSwitch(fwd);
         // The scan ends past the braking horizon, past the stop already found, or at an open end,
         // where the step event later lets onStep take the train out of the yard.
         if (exit > horizon || exit >= stopDistance || sw == null) {
            break;
         }
         RailTrackImpl[] routeTracks = route == null ? null : route.getTrackImpls();
         // On the route, the next route track is taken; off it, the switch as set decides.
         RailTrackImpl next = ri >= 0 && ri + 1 < routeTracks.length ? routeTracks[ri + 1] : sw.nextTrack(t);
         if (next == null) {
            // With no way on, the train stops at the track's end as a hit.
            stopDistance = exit;
            stopKind = STOP_HIT;
            break;
         }
         if (!next.isAvailableFor(getAgent())) {
            // When the block recalculates routes, a new route is tried and planning starts over
            // with it.
            if (!recalculated && recalculateRoute()) {
               recalculated = true;
               plan();
               return;
            }
            // Otherwise the track is watched and the train stops in front of it.
            watch(next);
            stopDistance = exit;
            stopKind = STOP_BLOCKED;
            break;
         }
         // The next track is travelled forward when it starts at this switch.
         fwd = next.getSwitch(false) == sw;
         t = next;
         entry = exit;
         ri = ri >= 0 && ri + 1 < routeTracks.length ? ri + 1 : -1;
      }
      // Blocked stops are always braked for, callback stops only when decelerateAtEnd is set, and
      // hits never.
      boolean brake = stopKind == STOP_BLOCKED || stopKind == STOP_CALLBACK && decelerateAtEnd;
      boolean brakingLater = brake && scheduleBraking(stopDistance);
      if (!brake && a > 0) {
         // Without braking, an accelerating train gets a cruise step once it reaches vEnd.
         // Example: going from 0 to 10 m/s at 1 m/s², that happens after (100 - 0)/2 = 50 m, which
         // timeFor puts at 10 s.
         profileEvent = profileEvent(timeFor((vEnd * vEnd - v0 * v0) / (2 * a)), STEP_CRUISE, 0, 0, vEnd);
      }
      if (stopKind != STOP_NONE && !brakingLater) {
         double time = timeFor(stopDistance);
         // If the train comes to rest short of the stop, the stop is placed at the moment the
         // speed reaches vEnd.
         if (time == Double.POSITIVE_INFINITY && a < 0) {
            time = (vEnd - v0) / a;
         }
         scheduleStop(stopKind, time, stopCar, stopData);
      }
      double step = Math.min(leadRemaining(), nextCrossing);
      // A step event is needed only when an end reaches a track end before the stop.
      if (step < stopDistance - EPS) {
         stepEvent = after(timeFor(step), this::onStep);
      }
   }

   /**
    * Brakes to stop {@code distance} meters ahead: at once, or by scheduling the start of braking
    * (or, while accelerating, the end of acceleration, after which braking is planned again).
    * Returns true when the braking starts later.
    */
   private boolean scheduleBraking(double distance) {
      // When the train is already braking to a stop, the current profile stands and the stop is
      // scheduled as usual.
      if (a < 0 && vEnd == 0) {
         return false;
      }
      // Meters until acceleration ends; infinite when the train is not accelerating.
      double accelDistance = a > 0 ? (vEnd * vEnd - v0 * v0) / (2 * a) : Double.POSITIVE_INFINITY;
      // Where braking must begin. While accelerating, the peak speed v satisfies v0² + 2·a·s = v²
      // = 2·dec·(D - s); for example, v0 = 0, a = dec = 1 and D = 100 give s = 50 m and v = 10
      // m/s. Otherwise s = D - v0²/(2·dec); for example, v0 = 10, dec = 1 and D = 80 give s = 30
      // m.
      double start = a > 0
              ? (2 * deceleration * distance - v0 * v0) / (2 * (a + deceleration))
              : distance - v0 * v0 / (2 * deceleration);
      // If acceleration ends first, only its end is scheduled, and plan runs again from there to
      // find the new braking point.
      if (start > accelDistance) {
         profileEvent = profileEvent(timeFor(accelDistance), STEP_CRUISE, 0, 0, vEnd);
         return true;
      }
      if (start > EPS) {
         double v = Math.sqrt(v0 * v0 + 2 * Math.max(a, 0) * start);
         // The speed at the braking point. Braking to 0 over the remaining distance takes 2·(D -
         // s)/v seconds, which is 10 s in both examples above.
         profileEvent = profileEvent(timeFor(start), STEP_CHANGE, -v, 2 * (distance - start) / v, 0);
         return true;
      }
      // brake now, just hard enough to stop there
      a = distance > EPS ? -v0 * v0 / (2 * distance) : 0;
      // Example: at 10 m/s with 25 m left, a = -2 m/s² and the train stops in 5 s; with no
      // distance left the speed is simply zeroed.
      v0 = distance > EPS ? v0 : 0;
      vEnd = 0;
      return false;
   }

   /** With a blocked way and a block that recalculates routes: a new route around it; true if found. */
   private boolean recalculateRoute() {
      // Only a block set to recalculate routes, and only with a target, gets a new route.
      if (moveTo == null || moveTo.BlockedTrackHandling != RailConstants.BlockedTrackHandling.RECALCULATE_ROUTE || targetTrack == null) {
         return false;
      }
      // The route starts from the leading end in its current travel direction; the target has no
      // direction.
      TrackLocation from = new TrackLocation(leadTrack(), leadOffset, LengthUnits.METER, pathForward.get(path.size() - 1) ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD);
      TrackLocation to = new TrackLocation(targetTrack, targetOffset, LengthUnits.METER, null);
      // The move's tracks to avoid are passed as library track objects.
      RouteInfo info = getSettings().routeFinder.findRouteForAgent(from, to, RailTrackUtils.getTrackImpls(getSettings(), tracksToAvoid), getAgent());
      if (info == null) {
         return false;
      }
      route = new Route(getAgent(), info);
      routeIndex = 0;
      for (RailTrackImpl t : route.getTrackImpls()) {
         watch(t);
      }
      return true;
   }

   /** The leading end has reached the end of its track: the train passes the switch there, or leaves the yard. */
   private void onStep() {
      sync();
      // An event that fires before the end is reached, or that reaches a halted train, only
      // replans.
      if (!moving || leadRemaining() > EPS) {
         plan();
         return;
      }
      RailTrackImpl t = leadTrack();
      RailSwitchImpl sw = t.getSwitch(pathForward.get(path.size() - 1));
      // No switch ahead means an open end, where the train halts and leaves the yard through the
      // block.
      if (sw == null) {
         halt();
         if (moveTo != null) {
            // exiting is true only while the block's exit callbacks run.
            exiting = true;
            moveTo.onExitYard(getAgent(), t.getTrack());
            moveTo.handleExit(getAgent(), RailConstants.ReasonOfExit.EXIT_YARD);
            exiting = false;
         }
         return;
      }
      if (moveTo != null) {
         moveTo.onAtSwitch(getAgent(), t.getTrack(), sw.getSwitch());
      }
      RailTrackImpl[] routeTracks = route == null ? null : route.getTrackImpls();
      // The next track is the route's next one when the leading end is on the route; otherwise the
      // switch as set decides.
      RailTrackImpl next = routeTracks != null && routeTracks[routeIndex] == t && routeIndex + 1 < routeTracks.length ? routeTracks[routeIndex + 1] : sw.nextTrack(t);
      // The switch is set for this pass and occupied before the leading end enters the next track;
      // updatePositions frees it once the rear has left.
      setSwitchPath(t, next, sw);
      linkSwitch(t, sw);
      enterTrack(next);
      plan();
   }

   // ---- events ----

   private DynamicEvent after(double seconds, Runnable action) {
      return new DynamicEvent(getAgent(), seconds, TimeUnits.SECOND, false) {
         private static final long serialVersionUID = 1L;

         @Override
         public void execute() {
            // The base execute runs before the action.
            super.execute();
            action.run();
         }
      };
   }

   private DynamicEvent profileEvent(double seconds, int step, double dv, double dtsec, double vfinal) {
      // With a block, the change is made through the block's TrainChangesSpeed event; otherwise a
      // plain event calls setSpeedProfile.
      if (moveTo != null) {
         return moveTo.create_TrainChangesSpeed(seconds, TimeUnits.SECOND, getAgent(), step, dv, dtsec, vfinal);
      }
      return after(seconds, () -> setSpeedProfile(step, dv, dtsec, vfinal));
   }

   private void scheduleStop(int kind, double seconds, Agent car, Object data) {
      if (kind == STOP_CALLBACK) {
         // A callback of the current block becomes a TrainAtTarget event, and any other callback
         // deactivates the car.
         stopEvent = data != null && data == moveTo ? moveTo.create_TrainAtTarget(seconds, TimeUnits.SECOND, car) : after(seconds, RailCarAccess.extensionOf(car)::deactivate);
      } else if (kind == STOP_BLOCKED) {
         // A blocked stop uses the block's TrainDeceleration event; without a block it calls
         // setTargetDistance(0), which halts the train and waits.
         stopEvent = moveTo != null ? moveTo.create_TrainDeceleration(seconds, TimeUnits.SECOND, getAgent()) : after(seconds, () -> setTargetDistance(0));
      } else {
         // A hit uses the block's TrainPause event; without a block it calls reset.
         stopEvent = moveTo != null ? moveTo.create_TrainPause(seconds, TimeUnits.SECOND, getAgent()) : after(seconds, this::reset);
      }
   }
}
