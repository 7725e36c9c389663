/*
 * Schedules and cancels the simulation events of one conveyor path. Per-item events are attached
 * to a ConveyorItem: enter-command positions, a hit on the item ahead, waypoint callbacks and
 * target reach. Path-wide events are kept in fields or collections so they can be cancelled before
 * being replaced: speed change, cell enter and exit, per-position cell events, markup start and
 * stop, and blocked positions. Each distance is built from item offsets, markup cell size and gap
 * in meters, then turned into a delay in seconds through a motion or speed profile. A negative
 * delay schedules nothing.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ConveyorPathEventManager implements Serializable {

  private static final long serialVersionUID = 1;

  // exclude controller from serialization
  @MireMexCustomSerialization
  private final transient ConveyorPathController_xjal<?> controller;

  // position -> event
  private final Map<ConveyorPositionRef, EventExecutor.Event> positionEvents = new LinkedHashMap<>();

  // event of cell enter
  private EventExecutor.Event cellEnterEvent;

  // events for cell enter/exit
  private final List<EventExecutor.Event> positionCellEvents = new LinkedList<>();

  // events for markup start/stop
  private EventExecutor.Event markupStartEvent, markupStopEvent;

  // event for speed change
  private EventExecutor.Event speedEvent;

  // cell exit event
  private EventExecutor.Event cellExitEvent;


  ConveyorPathEventManager(ConveyorPathController_xjal<?> pathController) {
    controller = pathController;
  }


  /**
   * Follows getPrevious links from the given item until null and reschedules each item it visits,
   * so every item chained behind the given one is rescheduled as well.
   */
  void scheduleItemChain(ConveyorItem item) {
    for (ConveyorItem current = item; current != null; current = current.getPrevious()) {
      scheduleItem(current);
    }
  }

  /**
   * Starts by calling cancelEvents on the item, so calling it again replaces the item's pending
   * events. A stationary item gets only its target-reach event. A moving item gets, in order: its
   * waypoint, its enter-command positions, a possible hit on the lead item, then its target reach.
   */
  void scheduleItem(ConveyorItem item) {
    item.cancelEvents();

    ItemMotionProfile motion = item.getOffsetTracker();
    if (motion.isStationary()) {
      scheduleTargetReach(item);
      return;
    }
    double time = controller.time(AgentConstants.SECOND);
    controller.markup.length(AgentConstants.METER);
    double leadingEdge = item.getFrontOffset();
    double trailingEdge = item.getRearOffset();
    double gap = controller.markup.getGap(AgentConstants.METER);
    //create callback on conveyor waypoint commands
    scheduleWaypoint(item);
    // schedule position blocks
    for (ConveyorPositionRef position : controller.getEnterCommands()) {
      // An enter command is triggered by the trailing edge, at the command's offset plus the gap.
      // For example, offset 10, gap 0.5 and rear edge 8 give a distance of 2.5 m. Positions the
      // rear edge has already passed get no event.
      double positionOffset = position.location.getOffset() + gap;
      if (trailingEdge < positionOffset) {
        double delay = motion.timeToDistance(time, positionOffset - trailingEdge);
        // Only non-negative delays are attached; a negative result from timeToDistance schedules
        // nothing.
        if (delay >= 0) {
          item.addEvent(new PositionEvent(delay, position));
        }
      }
    }
    ConveyorItem ahead = item.getLeadItem();
    // Only an item with no previous item checks for a collision with the item ahead.
    if (!item.hasPrevious() && ahead != null) {
      ItemMotionProfile motionProfile = ahead.getOffsetTracker();
      // This is the free space before the hit. For example, ahead rear edge 12, gap 0.5 and
      // leading edge 10 give 1.5 m.
      double distanceTo = ahead.getRearOffset() - gap - leadingEdge;
      // Overlap up to 1e-4 m is treated as rounding. A larger overlap is reported, but scheduling
      // goes on.
      if (distanceTo < 0 && Math.abs(distanceTo) > 1e-4) {
        controller.error(
            "Internal error: Incorrect distance '%s' between conveyor items {%s, %s}",
            distanceTo, item, ahead);
      }
      // touching items: an item faster than the one ahead hits it at once
      double timeToGap = Double.NEGATIVE_INFINITY;
      // When the items are touching, the distances both items cover over the next 1e-4 s are
      // compared. If this item would cover more, the hit is due now. Otherwise gapTo is asked
      // about a tiny 1e-5 m gap.
      if (Math.abs(distanceTo) < 1e-4) {
        double position1 = motion.distanceBetween(time, time + 1e-4);
        double position2 = motionProfile.distanceBetween(time, time + 1e-4);
        if (position1 > position2) {
          timeToGap = 0.0;
        } else {
          timeToGap = motion.gapTo(motionProfile, 1e-5, time);
        }
      } else {
        timeToGap = motion.gapTo(motionProfile, distanceTo, time);
      }
      // A negative result, including NEGATIVE_INFINITY left unchanged, means no hit is scheduled.
      // Results under 1e-4 s are snapped to zero.
      if (timeToGap >= 0) {
        if (timeToGap < 1e-4) {
          timeToGap = 0.0;
        }
        item.addEvent(new ItemCallbackEvent(timeToGap, new ICallback.OnConveyorHit(controller, item), false));
      }
    }
    scheduleTargetReach(item);
  }

  /**
   * Replaces the item's waypoint event; the waypoint's offset is compared with the leading
   * edge.
   */
  private void scheduleWaypoint(ConveyorItem item) {
    // Only one waypoint event is held per item. peekCommand leaves the waypoint queued, and
    // WaypointReachEvent removes it later.
    item.cancelCurrentEvent();
    ItemMotionProfile motion = item.getOffsetTracker();
    double time = controller.time(AgentConstants.SECOND);
    double leadingEdge = item.getFrontOffset();
    TimedCallback waypoint = item.peekCommand();
    if (waypoint != null) {
      //for waypoint call-back
      if (waypoint.callback instanceof ICallback.OnConveyorSimpleStationLeadingEdgeEnter) {
        // After the current event has been cancelled, a leading-edge simple-station waypoint gets
        // no event when the next command in the send-to list is itself a simple station.
        CommandConveyorSendTo sendTo = (CommandConveyorSendTo) item.getCommand(ICommand.CommandType.CONVEYOR_SEND_TO);
        if (sendTo != null) {
          List<ICommand> commands = sendTo.getCommands();
          if (sendTo.getIndex() + 1 < commands.size() && (commands
              .get(sendTo.getIndex() + 1) instanceof CommandConveyorSimpleStation)) {
            return;
          }
        }
      }
      double distanceTo = waypoint.offset - leadingEdge;
      if (distanceTo < 0 && Math.abs(distanceTo) > 1e-4) {
        controller
            .error("Internal error: Incorrect waypoint distance '%s' for item '%s'", waypoint.offset,
                item);
      }
      // Overshoot within the tolerance is clamped to zero, so the waypoint fires at the current
      // time.
      if (distanceTo < 0) {
        distanceTo = 0;
      }
      double delay = motion.timeToDistance(time, distanceTo);
      if (delay >= 0) {
        item.setCurrentEvent(new WaypointReachEvent(delay, item, waypoint));
      }
    }
  }

  private void scheduleTargetReach(ConveyorItem item) {
    ItemMotionProfile motion = item.getOffsetTracker();
    double time = controller.time(AgentConstants.SECOND);
    double leadingEdge = item.getFrontOffset();
    item.getRearOffset();
    double gap = controller.markup.getGap(AgentConstants.METER);
    // An item with a previous item gets a phantom target instead of the move-to target.
    if (item.hasPrevious()) {
      // schedule phantom target reach
      // phantom target is located at the top of the preceding item + gap
      double target = item.getOffset() + item.getSize() + gap;
      double delay = 0.0;
      if (leadingEdge < target) {
        double distance = target - leadingEdge;
        delay = motion.timeToDistance(time, distance);
      }
      if (delay >= 0) {
        item.addEvent(new ItemCallbackEvent(delay, new ICallback.OnConveyorPhantomTargetReach(controller, item), false));
      }
    }
    else {
      // schedule target reach
      CommandRegistry commands = CommandRegistry.get(item.getAgent());
      ICommand command = commands.getCommand(ICommand.CommandType.CONVEYOR_MOVE_TO);
      if (command != null) {
        MoveToCommand moveTo = (MoveToCommand) command;
        ILocation location = moveTo.getLocation();
        // Only a move-to location of conveyor-offset type produces an event; other location types
        // schedule nothing.
        if (location.getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
          double target = ((LocationConveyorOffset) location).getOffset();
          double distanceTo = target - leadingEdge;
          // Unlike the hit check, overshooting the target by more than 1e-4 m throws instead of
          // continuing.
          if (distanceTo < 0 && Math.abs(distanceTo) > 1e-4) {
            throw new RuntimeException(String
                .format(
                    "Internal error: Incorrect distance to target: {distance=%s, item=%s}", distanceTo,
                    item));
          }
          double delay;
          if (Math.abs(distanceTo) < 1e-4) {
            delay = 0.0;
          }
          else {
            delay = motion.timeToDistance(time, distanceTo);
          }
          if (delay >= 0) {
            if (delay < 1e-4) {
              delay = 0;
            }
            item.addEvent(new ItemCallbackEvent(delay, new ICallback.OnConveyorItemTargetReach(controller, item, moveTo), false));
          }
        }
      }
    }
  }

  void cancelSpeedChange() {
    if (speedEvent != null) {
      if (speedEvent.isScheduled()) {
        speedEvent.cancel();
      }
    }
  }

  /**
   * The delay is the speed change over the acceleration, e.g. speeds 2 to 8 at acceleration 2
   * give 3 s; acceleration is the divisor, so it must be non-zero.
   */
  void scheduleSpeedChange(double currentSpeed, double targetSpeed, double acceleration) {
    // Cancels the pending change first, so at most one SpeedChangeEvent is pending through this
    // field.
    cancelSpeedChange();
    double speedChange = (targetSpeed - currentSpeed);
    speedEvent = new SpeedChangeEvent(speedChange / acceleration, targetSpeed);
  }

  void scheduleCellExit(double timeToExit) {
    // The event schedules itself when constructed. Only the latest one is held here, so
    // cancelCellExit reaches only that one.
    cellExitEvent = new CellExitEvent(timeToExit);
  }

  void cancelCellExit() {
    if (cellExitEvent != null) {
      if (cellExitEvent.isScheduled()) {
        cellExitEvent.cancel();
      }
      cellExitEvent = null;
    }
  }

  void schedulePositionBlock(ConveyorPositionRef position, boolean immediateBlock) {
    cancelPositionBlock(position);
    // The distance is measured from the start of the cell before the position's cell. For example,
    // offset 10, cell position 9, cell size 1 and gap 0.5 give a start of 7.5 and a distance of
    // 2.5 m plus 5e-5 m.
    double cellPositionFrom = controller.getCellPosition(position.location.getOffset())
        - controller.markup.getCellSize(AgentConstants.METER)
        - controller.markup.getGap(AgentConstants.METER);
    double distance = position.location.getOffset() - cellPositionFrom + 5e-05;
    double timeTo = controller.getSpeedProfile().timeToDistance(controller.time(AgentConstants.SECOND), distance);
    // A negative time schedules nothing. A zero time is scheduled only when immediateBlock is
    // false.
    if (timeTo > 0.0 || (timeTo == 0.0 && !immediateBlock)) {
      BlockedPositionEvent event = new BlockedPositionEvent(timeTo, position);
      // Keyed by position, so each position holds at most one pending block, and the earlier
      // cancelPositionBlock call has already removed any old one.
      positionEvents.put(position, event);
    }
  }

  void cancelPositionBlock(ConveyorPositionRef position) {
    // Removing the entry drops the mapping even when the event has already run.
    EventExecutor.Event event = positionEvents.remove(position);
    if (event != null && event.isScheduled()) {
      event.cancel();
    }
  }

  void scheduleCellEnter() {
    // cancel event
    if (cellEnterEvent != null) {
      if (cellEnterEvent.isScheduled()) {
        cellEnterEvent.cancel();
      }
      cellEnterEvent = null;
    }

    // schedule event
    double size = controller.markup.getCellSize(AgentConstants.METER);
    double gap = controller.markup.getGap(AgentConstants.METER);
    double offset = controller.getCellOffset()
        .computeOffset(controller.getSpeedProfile(), controller.time(AgentConstants.SECOND));
    // The distance to the next cell enter is cell size plus gap minus the offset already covered.
    // For example, size 1, gap 0.5 and offset 0.3 give 1.2 m.
    double distanceTo = size + gap - offset;
    if (distanceTo < 0) {
      // Overshoot beyond 1e-4 m throws; smaller overshoot is clamped so the enter fires now.
      if (Math.abs(distanceTo) > 1e-4) {
        throw new RuntimeException("Incorrect distance");
      }
      else {
        distanceTo = 0;
      }
    }
    double timeTo = controller.getSpeedProfile().timeToDistance(controller.time(AgentConstants.SECOND), distanceTo);

    if (timeTo >= 0) {
      cellEnterEvent = new ItemCallbackEvent(timeTo, new ICallback.OnConveyorCellEnter(controller));
    }
    // Per-position cell events are rebuilt each time the cell-enter event is rescheduled.
    scheduleCellEvents();
  }

  private void scheduleCellEvents() {
    // cancel events
    positionCellEvents.forEach(EventExecutor.Event::cancel);
    positionCellEvents.clear();

    double size = controller.markup.getCellSize(AgentConstants.METER);
    double gap = controller.markup.getGap(AgentConstants.METER);
    controller.getSpeedProfile();
    for (ConveyorPositionController_xjal controller_xjal : controller.getPositionControllers()) {
      double position = controller_xjal.markup.getOffset(AgentConstants.METER);
      double cellPosition = controller.getCellPosition(position);
      double distance = position - cellPosition;
      // For example, position 3, cell position 3.4, size 1 and gap 0.5 give -0.4 + 1.5 = 1.1 m.
      if (distance < 0) {
        // position lies before the cell start: measure to the next cell
        distance += size + gap;
      }
      double time = controller.getSpeedProfile()
          .timeToDistance(controller.time(AgentConstants.SECOND), distance);
      // Only strictly positive times are scheduled, so an event due at the current instant is
      // skipped.
      if (time > 0.0) {
        positionCellEvents.add(new ItemCallbackEvent(time, new ICallback.OnConveyorPositionCellEnter(controller_xjal)));
      }

      distance = position - cellPosition + size;
      // For example, position 3, cell position 4.6, size 1 and gap 0.5 give -0.6, and adding 2 ×
      // 0.5 + 1 makes 1.4 m.
      if (distance < 0) {
        // position lies before the cell end: measure to the next cell
        distance += 2 * gap + size;
      }
      time = controller.getSpeedProfile()
          .timeToDistance(controller.time(AgentConstants.SECOND), distance);
      if (time > 0.0) {
        positionCellEvents.add(new ItemCallbackEvent(time, new ICallback.OnConveyorPositionCellExit(controller_xjal)));
      }
    }
  }

  void startMarkup() {
    // The event schedules itself with zero delay when constructed; run calls onStarted and clears
    // this field.
    markupStartEvent = new MarkupStartEvent();
  }

  void cancelMarkupStart() {
    if (markupStartEvent != null) {
      if (markupStartEvent.isScheduled()) {
        markupStartEvent.cancel();
        // The field is cleared here only while the event is still scheduled; once run, the event
        // clears it itself.
        markupStartEvent = null;
      }
    }
  }

  void scheduleMarkupStop() {
    markupStopEvent = new MarkupStopEvent();
  }

  void cancelMarkupStop() {
    if (markupStopEvent != null) {
      if (markupStopEvent.isScheduled()) {
        markupStopEvent.cancel();
        markupStopEvent = null;
      }
    }
  }

  ConveyorItem.DelayedEvent newCallbackEvent(double delay, ICallback callback) {
    // Uses the two-argument constructor, so inTrajectory is true.
    return new ItemCallbackEvent(delay, callback);
  }
  
  /**
   * An inner class, so each event uses the enclosing manager's controller. Running the event calls
   * the stored callback.
   */
  class ItemCallbackEvent extends ConveyorItem.DelayedEvent {
    // callback run by this event
    @MireMexCustomSerialization
    private final transient ICallback callback;
    
    ItemCallbackEvent(double delay, ICallback callback) {
      this(delay, callback, true);
    }
    
    /**
     * In scheduleItem and scheduleTargetReach, the hit and target-reach events pass false for
     * inTrajectory; every other construction passes true.
     */
    ItemCallbackEvent(double delay, ICallback callback, boolean inTrajectory) {
      super(controller, delay, inTrajectory);
      this.callback = callback;
    }
    
    @Override
    void run() {
      callback.call();
    }
  }

  
  private class MarkupStartEvent extends EventExecutor.Event {
    
    MarkupStartEvent() {
      controller.getSettings().getEventExecutor().scheduleEventDelay(0.0, this, true);
    }

    @Override
    public void run() {
      controller.markup.onStarted();
      markupStartEvent = null;
    }
  }


  private class MarkupStopEvent extends EventExecutor.Event {

    MarkupStopEvent() {
      controller.getSettings().getEventExecutor().scheduleEventDelay(0.0, this, true);
    }

    @Override
    public void run() {
      controller.markup.onStopped();
      markupStopEvent = null;
    }
  }
  
  
  /**
   * Chains waypoints one at a time: each run handles the current waypoint and then schedules the
   * next.
   */
  class WaypointReachEvent extends ItemCallbackEvent {
    
    // excluded from default serialization
    @MireMexCustomSerialization
    private final transient ConveyorItem item;
    // excluded from default serialization
    @MireMexCustomSerialization
    private final transient TimedCallback waypoint;
    
    WaypointReachEvent(double delay, ConveyorItem item, TimedCallback waypoint) {
      super(delay, waypoint.callback);
      this.item = item;
      this.waypoint = waypoint;
    }
    
    @Override
    void run() {
      super.run();
      // The waypoint is polled before rescheduling; otherwise peekCommand would return the same
      // waypoint again.
      item.pollCommand();
      scheduleWaypoint(item);
    }
  }

  private class SpeedChangeEvent extends EventExecutor.Event {

    private final double targetSpeed;

    SpeedChangeEvent(double delay, double targetSpeed) {
      this.targetSpeed = targetSpeed;
      controller.getSettings().getEventExecutor().scheduleEvent(delay, this);
    }

    @Override
    public void run() {
      // At the end of the delay, the speed is set directly to the stored target speed.
      controller.setSpeed(targetSpeed);
    }
  }

  private class CellExitEvent extends EventExecutor.Event {
    CellExitEvent(double timeToExit) {
      controller.getSettings().getEventExecutor().scheduleEventDelay(timeToExit, this, true);
    }

    @Override
    public void run() {
      // When the cell-exit time is reached, the controller's queue is updated.
      controller.updateQueue();
    }
  }

  /**
   * Path-wide and held in positionEvents. It runs the same enter command as PositionEvent, but
   * without being attached to an item.
   */
  private class BlockedPositionEvent extends EventExecutor.Event {
    private final ConveyorPositionRef position;

    BlockedPositionEvent(double delay, ConveyorPositionRef position) {
      this.position = position;
      controller.getSettings().getEventExecutor().scheduleEvent(delay, this);
    }

    @Override
    public void run() {
      controller.processEnterCommand(position);
    }
  }

  /**
   * An item-attached event for an enter command, created by scheduleItem when the trailing edge
   * reaches the position.
   */
  private class PositionEvent extends ConveyorItem.DelayedEvent implements Serializable {
    private static final long serialVersionUID = 1;
    // excluded from default serialization
    @MireMexCustomSerialization
    private final transient ConveyorPositionRef position;

    PositionEvent(double delay, ConveyorPositionRef position) {
      super(controller, delay, true);
      this.position = position;
    }

    @Override
    public void run() {
      controller.processEnterCommand(position);
    }
  }
}
