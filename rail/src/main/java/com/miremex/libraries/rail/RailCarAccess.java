/*
 * Gives package code a car-level API over the rail car extension without holding any state of its
 * own. Each method takes the car agent, fetches its extension through extensionOf and calls the
 * matching extension method, so values come straight from the extension. Because nothing is
 * cached, an extension attached or removed later is picked up on the next call. Blocks such as
 * TrainDispose also call extensionOf and then work with the extension object directly.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.PositionOnTrack;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;

/**
 * Static shortcuts that look up the car's RailCarExtension on every call and forward to it. The
 * car must carry that extension.
 */
class RailCarAccess {
   /**
    * Every other method in this class goes through this single lookup, so changing how the
    * extension is found changes all of them at once.
    */
   static RailCarExtension extensionOf(Agent car) {
      return car.ext(RailCarExtension.class);
   }

   /**
    * Detaches the extension object currently attached to the car.
    */
   static void removeExtension(Agent car) {
      car.removeExt_xjal(extensionOf(car));
   }

   static double getLength(Agent car) {
      return extensionOf(car).getCarLength();
   }

   static void setLength(Agent car, double length) {
      extensionOf(car).setCarLength(length);
   }

   static double getWidth(Agent car) {
      return extensionOf(car).getWidth();
   }

   static void setWidth(Agent car, double width) {
      extensionOf(car).setWidth(width);
   }

   static boolean isHighlighted(Agent car) {
      return extensionOf(car).isHighlighted();
   }

   static void highlight(Agent car, boolean hl) {
      extensionOf(car).highlight(hl);
   }

   /**
    * The front flag picks which end of the car is asked about. TrainDispose treats a null result
    * as having no car coupled on that end and skips uncoupling it.
    */
   static Agent getCoupledCar(Agent car, boolean front) {
      return extensionOf(car).getCoupledCar(front);
   }

   static boolean getDirection(Agent car) {
      return extensionOf(car).getDirection();
   }

   static Agent getTrain(Agent car) {
      return extensionOf(car).getTrain();
   }

   static boolean isFirst(Agent car) {
      return extensionOf(car).isFirst();
   }

   static boolean isLast(Agent car) {
      return extensionOf(car).isLast();
   }

   static double getVelocity(Agent car) {
      return extensionOf(car).getVelocity();
   }

   static double getSpeed(Agent car) {
      return extensionOf(car).getSpeed();
   }

   /**
    * This method is named apart from getSpeed so that both forms can exist side by side, but it
    * forwards to the extension's getSpeed overload that takes units.
    */
   static double getSpeedIn(Agent car, SpeedUnits units) {
      return extensionOf(car).getSpeed(units);
   }

   static RailwayTrack getTrack(Agent car, boolean front) {
      return extensionOf(car).getTrack(front);
   }

   /**
    * This returns the implementation type RailTrackImpl rather than the RailwayTrack markup type
    * given by getTrack, for package code that needs the implementation.
    */
   static RailTrackImpl getTrackImpl(Agent car, boolean front) {
      return extensionOf(car).getTrackImpl(front);
   }

   static double getOffset(Agent car, boolean front) {
      return extensionOf(car).getOffset(front);
   }

   static boolean getOrientation(Agent car, boolean front) {
      return extensionOf(car).getOrientation(front);
   }

   static boolean isForwardOnTrack(Agent car, boolean front) {
      return extensionOf(car).isForwardOnTrack(front);
   }

   static boolean isMoving(Agent car) {
      return extensionOf(car).isMoving();
   }

   static double getDistanceDriven(Agent car) {
      return extensionOf(car).getDistanceDriven();
   }

   static void resetDistanceDriven(Agent car) {
      extensionOf(car).resetDistanceDriven();
   }

   static double getX(Agent car, boolean front) {
      return extensionOf(car).getX(front);
   }

   static double getY(Agent car, boolean front) {
      return extensionOf(car).getY(front);
   }

   static RailwayNetwork getRailYard(Agent car) {
      return extensionOf(car).getRailYard();
   }

   /**
    * This returns the RailYard_xjal implementation, while getRailYard returns the RailwayNetwork
    * markup type.
    */
   static RailYard_xjal getRailYardImpl(Agent car) {
      return extensionOf(car).getRailYardImpl();
   }

   static RailSettings getSettings(Agent car) {
      return extensionOf(car).getSettings();
   }

   /**
    * This overload passes data through with the callback. The two-argument form has none.
    */
   static void scheduleCallbackAt(Agent car, RailwayTrack track, double offset, Object data) {
      extensionOf(car).callbackAt(track, offset, data);
   }

   static void scheduleCallbackAt(Agent car, RailwayTrack track, double offset) {
      extensionOf(car).callbackAt(track, offset);
   }

   /**
    * Same as scheduleCallbackAt, but the position is given as a PositionOnTrack rather than a
    * numeric offset.
    */
   static void scheduleCallbackAtPosition(Agent car, RailwayTrack track, PositionOnTrack<?> position, Object data) {
      extensionOf(car).callbackAt(track, position, data);
   }

   static void scheduleCallbackAtPosition(Agent car, RailwayTrack track, PositionOnTrack<?> position) {
      extensionOf(car).callbackAt(track, position);
   }

   /**
    * The track here is the implementation type, so a RailwayTrack markup reference cannot be
    * passed directly.
    */
   static void placeOnTrack(Agent car, RailTrackImpl track, double offset) {
      extensionOf(car).placeOnTrack(track, offset);
   }

   /**
    * TrainDispose calls the extension's dispose directly rather than going through here. It does
    * so after removing the car from its train and, inside a rail yard, after uncoupling both ends,
    * and then deletes the car agent.
    */
   static void dispose(Agent car) {
      extensionOf(car).dispose();
   }

   static void stopCar(Agent car) {
      extensionOf(car).stopCar();
   }

   static void go(Agent car, boolean forward) {
      extensionOf(car).go(forward);
   }

   static void couple(Agent car, boolean front) {
      extensionOf(car).couple(front);
   }

   /**
    * Forwards to decouple. TrainDispose uses uncouple directly on the extension.
    */
   static void decouple(Agent car, boolean front) {
      extensionOf(car).decouple(front);
   }

   static void setVelocity(Agent car, double velocity) {
      extensionOf(car).setVelocity(velocity);
   }

   static void resetState(Agent car) {
      extensionOf(car).resetState();
   }

   static void setDirection(Agent car, boolean direction) {
      extensionOf(car).setDirection(direction);
   }

   static void setDistanceDriven(Agent car, double distanceDriven) {
      extensionOf(car).setDistanceDriven(distanceDriven);
   }

   /**
    * This forwards to initializeCar, whose name differs from this method's.
    */
   static void initialize(Agent car) {
      extensionOf(car).initializeCar();
   }

   static void setAutoMove(Agent car, boolean autoMove) {
      extensionOf(car).setAutoMove(autoMove);
   }

   static void setIndex(Agent car, int index) {
      extensionOf(car).setIndex(index);
   }

   /**
    * Acts on the previous car's extension and passes the new car to it. The new car's own
    * extension is not touched here.
    */
   static void linkCar(Agent prev, int bufferIndex, Agent car, int linkId) {
      extensionOf(prev).linkCar(bufferIndex, car, linkId);
   }

   static void activate(Agent car) {
      extensionOf(car).activate();
   }

   static void deactivate(Agent car) {
      extensionOf(car).deactivate();
   }
}
