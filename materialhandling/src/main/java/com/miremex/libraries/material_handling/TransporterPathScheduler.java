/*
 * Works out, from each path item's motion profile, when the item will meet something in its way,
 * and registers timed events with the controller's event executor. scheduleEvents clears the
 * item's events and returns early for a stationary item. Otherwise it schedules the next waypoint,
 * an obstacle event for each enter command, a blocking event against the neighbor in the direction
 * of travel, and finally a target event for any move-to command. Times come from
 * ItemMotionProfile.timeToDistance, and only non-negative results create an event. Each event
 * registers itself when constructed and, when run, calls back into the controller, while waypoint
 * events schedule the next waypoint.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.routing.PathMovementDirection;

import java.io.Serializable;

/**
 * Schedules events for a path item: reaching an entering transporter, closing in on the
 * neighboring item, passing the next waypoint, and reaching its move-to target.
 */
class TransporterPathScheduler implements Serializable {
   private static final long serialVersionUID = 1L;
   /**
    * Shared by this scheduler and every nested event class, which reach the event executor and the
    * controller callbacks through it. It is transient, so it is restored only through the custom
    * serialization marked here.
    */
   @MireMexCustomSerialization
   private final transient TransporterPathController_xjal<?> controller;

   TransporterPathScheduler(TransporterPathController_xjal<?> controller) {
      this.controller = controller;
   }

   /**
    * Callers must bring the item's position, direction, speed and profile start time up to date
    * first, because every time computed here is relative to that state.
    */
   void scheduleEvents(TransporterPathItem item) {
      // Earlier events are cleared first, so rescheduling never leaves duplicate events.
      item.clearEvents();
      ItemMotionProfile itemProfile = item.getMotionProfile();

      // A stopped item receives only target events, which fire at time 0 when it is already at its
      // target.
      if (itemProfile.isStationary()) {
         scheduleTargetEvents(item);
         return;
      }
      double startTime = item.getProfileStartTime();
      double currentPosition = item.getPosition();
      double currentDistance = item.getDistance();
      double gapDistanceMeters = item.getGapDistance();
      PathMovementDirection direction = item.getDirection();
      // Waypoint events sit in a separate slot set by setWaypointEvent, so scheduleWaypointEvents
      // clears and replaces that slot itself.
      scheduleWaypointEvents(item);
      // Each enter command's agent takes up a span around its offset, widened by its length and
      // its own minimum distance to obstacles, and this moving item must not pass into that span.
      for (TransporterPathEnterCommand enterCommand : controller.getEnterCommands()) {
         double enterOffset = enterCommand.offset.getOffset();
         double size = enterCommand.agent.getLength(AgentConstants.METER);
         double gapDistance = TransporterExtension.ext(enterCommand.agent).getMinDistanceToObstacle(AgentConstants.METER);
         double startDistance, endDistance;
         // Example: with offset 10, length 2 and gap 1, moving forward gives start 11 and end 3.
         // Moving backward gives start 12 and end 3.
         if (enterCommand.offset.getMovementDirection() == PathMovementDirection.FORWARD) {
            startDistance = enterOffset + gapDistance;
            endDistance = size + gapDistance;
         } else {
            startDistance = enterOffset + size;
            endDistance = size + gapDistance;
         }
         // forward motion
         if (direction == PathMovementDirection.FORWARD && currentDistance < startDistance) {
            double enterDistance = startDistance - currentDistance;
            double blockingTime = itemProfile.timeToDistance(startTime, enterDistance);
            if (blockingTime >= 0) {
               item.addEvent(new ObstacleEvent(blockingTime, enterCommand));
            }
         }
         // backward motion
         if (direction == PathMovementDirection.BACKWARD && currentDistance > startDistance - endDistance) {
            double enterDistance = startDistance - endDistance - currentDistance;
            double blockingTime = itemProfile.timeToDistance(startTime, enterDistance);
            if (blockingTime >= 0) {
               item.addEvent(new ObstacleEvent(blockingTime, enterCommand));
            }
         }
      }
      // next transporters
      TransporterPathItem blockingItem;
      // Only the neighbor in the direction of travel can block this item, so just one neighbor is
      // checked.
      switch (direction) {
         case FORWARD: {
            blockingItem = item.getNextItem();
            if (blockingItem != null) {
               // This is the free space up to the tail of the item ahead, minus the gap. For
               // example, head 20, length 3, position 12 and gap 1 give 4.
               double freeDistance = blockingItem.getHeadPosition() - blockingItem.getLength() - item.getPosition() - gapDistanceMeters;
               // The relative profile gives the time for the free space to close.
               ItemMotionProfile relativeProfile = new ItemMotionProfile(item.getProfileStartTime(), item.getSpeed() - blockingItem.getSpeed(), item.getMotionProfile().acceleration - blockingItem.getMotionProfile().acceleration);
               // Overlaps up to 1e-4 are treated as touching. Larger overlaps throw.
               if (freeDistance < 0) {
                  if (Math.abs(freeDistance) > 1e-4) {
                     throw controller.error("Internal error: Incorrect distance '%s' between items {%s, %s}", freeDistance, item, blockingItem);
                  }
                  freeDistance = 0;
               }
               // The negative-infinity sentinel means no blocking event unless one of the branches
               // below sets a non-negative time.
               double blockingTime = Double.NEGATIVE_INFINITY;
               // When the items already touch, blocking fires at once only if the relative motion
               // is still closing.
               if (Math.abs(freeDistance) < 1e-4) {
                  // Asking for the time to a tiny distance of 1e-4 tests whether the gap would
                  // shrink any further from touching.
                  if (relativeProfile.timeToDistance(item.getProfileStartTime(), 1e-4) >= 0) {
                     blockingTime = 0;
                  }
               } else {
                  blockingTime = relativeProfile.timeToDistance(item.getProfileStartTime(), freeDistance);
               }
               if (blockingTime >= 0) {
                  // The event carries the moving item, not the neighbor, so the controller is told
                  // which item has to stop.
                  item.addEvent(new BlockingEvent(blockingTime, item));
               }
            }
            break;
         }
         case BACKWARD: {
            blockingItem = item.getPreviousItem();
            if (blockingItem != null) {
               // Moving backward, the free space is measured to the head of the item behind. The
               // relative profile therefore subtracts in the opposite order.
               double freeDistance = item.getPosition() - blockingItem.getHeadPosition() - gapDistanceMeters;
               // Here the follower is the item behind, so this profile starts at the neighbor's
               // profile start time and is then queried from this item's start time.
               ItemMotionProfile relativeProfile = new ItemMotionProfile(blockingItem.getProfileStartTime(), blockingItem.getSpeed() - item.getSpeed(), blockingItem.getMotionProfile().acceleration - item.getMotionProfile().acceleration);
               if (freeDistance < 0) {
                  if (Math.abs(freeDistance) > 1e-4) {
                     // Overlap with the item behind is reported as a fleet error naming both
                     // agents, while overlap ahead goes through controller.error.
                     throw new TransporterFleet.FleetException(item.getAgent(), "Negative distance (%s) to previous transporter %s", freeDistance, blockingItem.getAgent());
                  }
                  freeDistance = 0;
               }
               double blockingTime = Double.NEGATIVE_INFINITY;
               if (Math.abs(freeDistance) < 1e-4) {
                  if (relativeProfile.timeToDistance(item.getProfileStartTime(), 1e-4) >= 0) {
                     blockingTime = 0;
                  }
               } else {
                  blockingTime = relativeProfile.timeToDistance(item.getProfileStartTime(), freeDistance);
               }
               if (blockingTime >= 0) {
                  item.addEvent(new BlockingEvent(blockingTime, item));
               }
            }
            break;
         }
         default: {
            // Any direction other than forward or backward is rejected here and in
            // scheduleTargetEvents.
            throw new TransporterFleet.FleetException(item.getAgent(), "Unsupported direction");
         }
      }
      // The target event is added after the blocking events, so a move-to target is scheduled even
      // when a block may come first.
      scheduleTargetEvents(item);
   }

   /**
    * Times here are measured from the controller's current time in seconds, not from the profile
    * start time. The method runs both from scheduleEvents and from WaypointEvent.run, and returns
    * with no event when the item has no next waypoint.
    */
   private void scheduleWaypointEvents(TransporterPathItem item) {
      item.clearWaypointEvent();
      ItemMotionProfile itemProfile = item.getMotionProfile();
      double currentTime = controller.time(AgentConstants.SECOND);
      double currentPosition = item.getPosition();
      TimedCallback cb = item.getNextWaypoint();
      if (cb == null) {
         return;
      }
      switch (item.getDirection()) {
         case FORWARD: {
            // Small negative distances, up to 1e-4 past the waypoint, are clamped to 0 so the
            // event fires at once.
            double distance = cb.offset - currentPosition;
            if (distance < 0 && Math.abs(distance) > 1e-4) {
               controller.error("Internal error: Incorrect waypoint distance '%s' for item '%s'", cb.offset, item);
            }
            if (distance < 0) {
               distance = 0;
            }
            // With a clamped distance of 0 the event is asked for at the current moment.
            double blockingTime = itemProfile.timeToDistance(currentTime, distance);
            if (blockingTime >= 0) {
               item.setWaypointEvent(new WaypointEvent(blockingTime, item, cb));
            }
            break;
         }
         case BACKWARD: {
            // A waypoint behind the item gives a positive distance. For example, position 8 and
            // waypoint offset 5 give 3, which is then passed as -3.
            double distance = currentPosition - cb.offset;
            if (distance < 0 && Math.abs(distance) > 1e-4) {
               controller.error("Internal error: Incorrect waypoint distance '%s' for item '%s'", cb.offset, item);
            }
            if (distance < 0) {
               distance = 0;
            }
            // The distance is negated because backward motion decreases the position.
            double blockingTime = itemProfile.timeToDistance(currentTime, -distance);
            if (blockingTime >= 0) {
               item.setWaypointEvent(new WaypointEvent(blockingTime, item, cb));
            }
            break;
         }
         // Unlike the other methods, an unknown direction leaves the waypoint slot empty instead
         // of throwing.
         default: {
            break;
         }
      }
   }

   /**
    * Does nothing without a move-to command. Otherwise it adds a single TargetEvent timed from the
    * profile start time, and it throws if the item has already passed the target by more than
    * 1e-4.
    */
   private void scheduleTargetEvents(TransporterPathItem item) {
      double startTime = item.getProfileStartTime();
      double currentPosition = item.getPosition();
      double currentDistance = item.getDistance();
      double gapDistance = item.getGapDistance();
      PathMovementDirection direction = item.getDirection();
      ItemMotionProfile itemProfile = item.getMotionProfile();
      TransporterPathMoveToCommand moveToCommand = item.getMoveToCommand();
      if (moveToCommand != null) {
         double target = moveToCommand.getOffset().getOffset();
         switch (direction) {
            case FORWARD: {
               // For example, target 50 and position 45 give a distance of 5 metres still to
               // travel.
               double distance = target - currentPosition;
               if (distance < 0 && Math.abs(distance) > 1e-4) {
                  throw new TransporterFleet.FleetException(item.getAgent(), "Negative distance to target %s", distance);
               }
               double time = 0.0;
               // Within 1e-4 of the target the event fires at time 0. Tiny negative times are also
               // rounded to 0.
               if (Math.abs(distance) > 1e-4) {
                  time = itemProfile.timeToDistance(startTime, distance);
                  if (time < 0 && Math.abs(time) < 1e-4) {
                     time = 0;
                  }
               }
               // A time that is still negative after rounding means the profile never reaches the
               // target, so no target event is added.
               if (time >= 0) {
                  item.addEvent(new TargetEvent(time, item));
               }
               break;
            }
            case BACKWARD: {
               // Backward travel counts down, so position 30 and target 22 give 8, which is passed
               // as -8.
               double distance = currentPosition - target;
               if (distance < 0 && Math.abs(distance) > 1e-4) {
                  throw new TransporterFleet.FleetException(item.getAgent(), "Negative distance to target %s", distance);
               }
               double time = 0.0;
               if (Math.abs(distance) > 1e-4) {
                  time = itemProfile.timeToDistance(startTime, -distance);
                  if (time < 0 && Math.abs(time) < 1e-4) {
                     time = 0;
                  }
               }
               if (time >= 0) {
                  item.addEvent(new TargetEvent(time, item));
               }
               break;
            }
            default: {
               throw new TransporterFleet.FleetException(item.getAgent(), "Unsupported direction");
            }
         }
      }
   }

   /**
    * Keeps the item and its waypoint callback so that firing can both notify and continue the
    * waypoint chain.
    */
   class WaypointEvent extends EventExecutor.Event {
      @MireMexCustomSerialization
      private final transient TransporterPathItem item;

      @MireMexCustomSerialization
      private final transient TimedCallback waypoint;

      WaypointEvent(double blockingTime, TransporterPathItem item, TimedCallback waypoint) {
         this.item = item;
         this.waypoint = waypoint;
         // Each event schedules itself on construction, so creating it is enough.
         controller.getSettings().getEventExecutor().scheduleEvent(blockingTime, this);
      }

      @Override
      void run() {
         // After the callback runs, the item advances and the next waypoint is scheduled, chaining
         // one event per waypoint.
         waypoint.callback.call();
         // The advance comes before the reschedule, so the lookup in scheduleWaypointEvents sees
         // the item's advanced waypoint state.
         item.advanceWaypoint();
         scheduleWaypointEvents(item);
      }
   }

   /**
    * Fires when the gap to the neighbor in the direction of travel closes, and passes the blocked
    * item to the controller.
    */
   class BlockingEvent extends EventExecutor.Event {
      private static final long serialVersionUID = 1L;
      @MireMexCustomSerialization
      private final transient TransporterPathItem item;

      BlockingEvent(double blockingTime, TransporterPathItem blockedItem) {
         this.item = blockedItem;
         controller.getSettings().getEventExecutor().scheduleEvent(blockingTime, this);
      }

      @Override
      public void run() {
         controller.onItemBlocked(item);
      }
   }

   /**
    * Carries only the enter command, not the moving item, so the controller callback gets the
    * agent span that was reached.
    */
   class ObstacleEvent extends EventExecutor.Event {
      private static final long serialVersionUID = 1L;
      @MireMexCustomSerialization
      private final transient TransporterPathEnterCommand blocker;

      ObstacleEvent(double blockingTime, TransporterPathEnterCommand blocker) {
         this.blocker = blocker;
         controller.getSettings().getEventExecutor().scheduleEvent(blockingTime, this);
      }

      @Override
      public void run() {
         controller.onEnterCommandReached(blocker);
      }
   }

   /**
    * Fires when the item arrives at the offset of its move-to command, and hands the item to the
    * controller's target handling.
    */
   class TargetEvent extends EventExecutor.Event {
      private static final long serialVersionUID = 1L;

      @MireMexCustomSerialization
      private final transient TransporterPathItem item;

      TargetEvent(double blockingTime, TransporterPathItem item) {
         this.item = item;
         controller.getSettings().getEventExecutor().scheduleEvent(blockingTime, this);
      }

      @Override
      public void run() {
         controller.onTargetReached(item);
      }
   }
}
