package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.routing.PathMovementDirection;

import java.io.Serializable;

class ConveyorItemMovementScheduler implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient ConveyorPathController_xjal<?> controller;

    private EventExecutor.ScheduledEvent startedEvent;

    private EventExecutor.ScheduledEvent stoppedEvent;

    private EventExecutor.ScheduledEvent timeEvent;

    private EventExecutor.ScheduledEvent stepEvent;


    ConveyorItemMovementScheduler(ConveyorPathController_xjal<?> controller) {
        this.controller = controller;
    }

    /**
     * Iterates over items and schedules necessary events.
     *
     * @param fromItem item to start with
     */
    void scheduleFrom(ConveyorItem fromItem) {
        ConveyorItem item = fromItem;
        while (item != null) {
            schedule(item);
            // On a forward conveyor the walk goes upstream, otherwise downstream, and it ends at
            // the last item in that direction.
            item = controller.getDirection() == AgentConstants.CONVEYOR_FORWARD
                    ? item.getUpstreamItem() : item.getDownstreamItem();
        }
    }

    /**
     * Schedules the next events for the item: waypoints [see: {@link #scheduleWaypoint(ConveyorItem)}],
     * triggers [see: {@link #scheduleTriggers(ConveyorItem)}], hits [see: {@link #scheduleHit(ConveyorItem)}]
     * and targets [see: {@link #scheduleTarget(ConveyorItem)}].
     *
     * @param item activated item
     */
    void schedule(ConveyorItem item) {
        // The state is refreshed first, so the profile read below reflects the current time.
        item.refreshState();

        LongMotionProfile profile = item.getProfile();
        // A stopped item gets no waypoint, trigger or hit events. Only its target is evaluated.
        if (profile.isStopped()) {
            // not moving
            scheduleTarget(item);
            return;
        }

        // Waypoints are scheduled before the target. scheduleTarget reschedules the final waypoint
        // itself when needed.
        scheduleWaypoint(item);
        scheduleTriggers(item);
        scheduleHit(item);
        scheduleTarget(item);
    }

    /**
     * Evaluates triggers on the way and schedules an event for each trigger the item reaches.
     *
     * @param item moving item
     */
    private void scheduleTriggers(ConveyorItem item) {
        double now = controller.time(AgentConstants.SECOND);
        LongMotionProfile profile = item.getProfile();
        long gap = controller.gap;
        long curItemOffset = item.getTailOffset();

        for (ConveyorEnterCommand trigger : controller.getTriggers()) {
            long triggerOffS = trigger.location.getOffsetNm();
            // The trigger point is shifted one gap in the item's movement direction and is
            // compared with the item's tail offset, e.g. trigger 1000, gap 200, forward, tail 900:
            // distance 300.
            long triggerOffE = (item.getMovementDirection() == PathMovementDirection.FORWARD)
                    ? triggerOffS + gap : triggerOffS - gap;
            long stoppingDistance = triggerOffE - curItemOffset;
            if (isOverrun(item, stoppingDistance)) {
                continue;
            }
            // calculates relative time in seconds
            double nextTriggerTime = profile.timeToTravel(now, stoppingDistance);
            // A negative time from the profile means the trigger is not reached, and no event is
            // created.
            if (nextTriggerTime >= 0) {
                item.addEvent(new ConveyorTriggerEvent(nextTriggerTime, trigger));
            }
        }
    }

    /**
     * Predicts and plans the collision event with colliding item.
     *
     * @param item current item
     */
    private void scheduleHit(ConveyorItem item) {
        if (item.isPhantom()) {
            // do not collide during phantom move
            return;
        }

        ConveyorItem acceptor = (item.getMovementDirection() == PathMovementDirection.FORWARD)
                ? item.getForwardNeighbor() : item.getBackwardNeighbor();
        if (acceptor == null) {
            // nothing to compact with
            return;
        }

        long curOffset = item.getOffset();
        long gap = controller.gap;
        boolean isAhead = (item.getMovementDirection() == PathMovementDirection.FORWARD);

        // calculate relative time of compact
        double compactTime;
        if (acceptor.getProfile().isStopped()) {
            long tailOffset = acceptor.getTailOffset();
            // calculates effective distance to the stationary object
            long compactDistance;
            if (isAhead) {
                // The item stops one gap short of the acceptor's tail, e.g. tail 5000, gap 200,
                // offset 4000: distance 800.
                compactDistance = tailOffset - gap - curOffset;
                ConveyorMath.checkDistance(compactDistance, item, acceptor, controller);
                // checkDistance sees the raw value before clamping. A negative gap left by the
                // acceptor becomes 0, so the hit fires at once.
                compactDistance = compactDistance >= 0
                        ? compactDistance
                        : 0;
            } else {
                // Backward movement mirrors the sign: a valid distance is zero or negative, and a
                // positive one is clamped to 0.
                compactDistance = tailOffset + gap - curOffset;
                ConveyorMath.checkDistance(-compactDistance, item, acceptor, controller);
                compactDistance = compactDistance <= 0
                        ? compactDistance
                        : 0;
            }
            compactTime = item.getProfile().timeToTravel(
                    controller.time(AgentConstants.SECOND), compactDistance);
        } else {
            // acceptor is also moving, prediction is required in this case
            long distanceToTest;
            long relativeAcceleration;
            long relativeSpeed;
            if (isAhead) {
                distanceToTest = acceptor.getTailOffset() - gap - curOffset;
                // Relative values are taken so that positive means the item is closing on the
                // acceptor, whichever way it moves.
                relativeAcceleration = item.getAcceleration() - acceptor.getAcceleration();
                relativeSpeed = item.getProfile().speed
                        - acceptor.getProfile().speed;
            } else {
                distanceToTest = curOffset - (acceptor.getTailOffset() + gap);
                relativeAcceleration = acceptor.getAcceleration() - item.getAcceleration();
                relativeSpeed = acceptor.getProfile().speed - item.getProfile().speed;
            }

            ConveyorMath.checkDistance(distanceToTest, item, acceptor, controller);
            distanceToTest = distanceToTest >= 0 ? distanceToTest : 0;

            // With neither relative speed nor relative acceleration positive, the gap never
            // shrinks, so no hit is scheduled.
            if (relativeAcceleration <= 0 && relativeSpeed <= 0) {
                // not going to collide
                return;
            }

            compactTime = LongMotionProfile.timeToCollide(distanceToTest, relativeAcceleration, relativeSpeed);
        }
        if (compactTime >= 0) {
            // Unlike other item events, the hit event is created with permanentForItem false.
            item.addEvent(new CallbackEvent(compactTime, new ICallback.OnConveyorHit(controller, item), false));
        }
    }

    /**
     * Schedules the event of reaching next {@link ConveyorItem.Waypoint}, if any.
     * @param item current item
     */
    private void scheduleWaypoint(ConveyorItem item) {
        // removes the waypoint if passed
        item.removePassedWaypoint();
        ConveyorItem.Waypoint nextWaypoint = item.getNextWaypoint();

        if (item.isPhantom() && item.isLeaving()) {
            // drops waypoints already passed by the item front
            long itemFrontPos = item.getFrontOffset();
            while (nextWaypoint != null && !nextWaypoint.isFinal()) {
                long nextWaypointOffset = nextWaypoint.offset;
                // A trailing waypoint is compared one item length toward the rear, e.g. offset
                // 3000, length 500, forward conveyor: 2500 is tested against the front.
                if (nextWaypoint.getType() == ConveyorItem.Waypoint.WaypointType.TRAILING) {
                    nextWaypointOffset += ((controller.getDirection() == AgentConstants.CONVEYOR_FORWARD)
                            ? -item.getLength()
                            : item.getLength());
                }
                // The loop follows the conveyor direction, not the item's movement direction.
                // Forward conveyor: stops at the first waypoint at or behind the front and removes
                // those beyond it. Backward conveyor: the mirror. Any other direction value breaks
                // at once.
                if ((controller.getDirection() != AgentConstants.CONVEYOR_FORWARD || nextWaypointOffset <= itemFrontPos)
                        && (controller.getDirection() != AgentConstants.CONVEYOR_BACKWARD || nextWaypointOffset >= itemFrontPos)) {
                    break;
                }
                item.removeNextWaypoint();
                nextWaypoint = item.getNextWaypoint();
            }
        }

        if (nextWaypoint == null) {
            // no more waypoints
            return;
        }

        long curOffset = item.getOffset();
        long waypointDistance = nextWaypoint.offset - curOffset;
        // An overrun of up to 50 offset units is treated as reached now (distance 0). A larger one
        // means the waypoint was missed and is an error.
        if (isOverrun(item, waypointDistance)) {
            if (Math.abs(waypointDistance) > 50L) {
                throw controller.error(
                        "Internal error: Incorrect waypoint %s distance '%s' for item '%s'",
                        nextWaypoint.callbacks.get(0).getClass().getSimpleName(),
                        ConveyorMath.toMeters(nextWaypoint.offset), item
                );
            }
            waypointDistance = 0;
        }
        double relTime = timeToReach(
                item.getProfile(),
                waypointDistance,
                controller.time(AgentConstants.SECOND)
        );
        // An infinite or NaN time means the profile never covers the distance, so no waypoint
        // event is created.
        if (!Double.isFinite(relTime)) {
            // nothing to do here
            return;
        }
        item.addEvent((EventExecutor.ScheduledEvent) new WaypointEvent(relTime, item, nextWaypoint));
    }

    /**
     * Schedules the item target: the phantom destination or the conveyor offset of the move command.
     *
     * @param item current item
     */
    private void scheduleTarget(ConveyorItem item) {
        boolean targetIsSet = false;
        if (item.isPhantom()) {
            // in phantom, item should move until it is fully released by the segment
            long phantomDestination;
            long curItemFrontOffset = item.getFrontOffset();
            if (item.getMovementDirection() == PathMovementDirection.FORWARD) {
                // The phantom keeps moving until its front is one item length plus the gap beyond
                // where it is now, e.g. front 10000, length 500, gap 200: destination 10700.
                phantomDestination = curItemFrontOffset + (item.getLength() + item.getConveyor().gap);
            } else {
                phantomDestination = curItemFrontOffset - (item.getLength() + item.getConveyor().gap);
            }
            long distanceToPhantomTarget = phantomDestination - item.getOffset();
            // A small overrun is tolerated and the destination is kept unchanged. Only an overrun
            // above 50 throws.
            if (isOverrun(item, distanceToPhantomTarget)) {
                if (Math.abs(distanceToPhantomTarget) > 50L) {
                    throw new RuntimeException(
                            String.format("Internal error: Incorrect distance to target: {distance=%s, item=%s}",
                                    ConveyorMath.toMeters(distanceToPhantomTarget), item
                            )
                    );
                }
            }
            targetIsSet = item.setTarget(
                    phantomDestination,
                    new ICallback.OnConveyorPhantomTargetReach(item.getConveyor(), item),
                    ConveyorItem.Waypoint.WaypointType.LEADING
            );
        } else {
            ICommand targetCommand = AgentCommandExtension.from(item.getAgent())
                    .getCommand(ICommand.CommandType.CONVEYOR_MOVE_TO);
            if (targetCommand != null) {
                MoveToLocationCommand moveCommand = (MoveToLocationCommand) targetCommand;
                ILocation location = moveCommand.getLocation();
                // Only a conveyor-offset location sets a target here. Other location types leave
                // targetIsSet false.
                if (location.getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
                    long targetOffset = ((LocationConveyorOffset) location).getOffsetNm();
                    long distanceToTarget = targetOffset - item.getOffset();
                    if (isOverrun(item, distanceToTarget)) {
                        if (Math.abs(distanceToTarget) > 50L) {
                            throw new RuntimeException(
                                    String.format("Internal error: Incorrect distance to target: {distance=%s, item=%s}",
                                            ConveyorMath.toMeters(distanceToTarget), item)
                            );
                        }
                    }
                    // target offset is exactly where we need to stop
                    targetIsSet = item.setTarget(
                            targetOffset,
                            new ICallback.OnConveyorItemTargetReach(item.getConveyor(), item, moveCommand),
                            ConveyorItem.Waypoint.WaypointType.LEADING
                    );
                }
            }
        }
        // schedule() skips scheduleWaypoint for a stopped item, so this is where a final waypoint
        // gets its event in that case.
        if (item.getNextWaypoint() != null
                && item.getNextWaypoint().isFinal()
                && (targetIsSet || item.target == null)){
            // called even if the target is set to exactly the waypoint position
            scheduleWaypoint(item);
        }
    }

    /**
     * Cancels the time event.
     */
    void cancelTimeEvent() {
        if (timeEvent != null && timeEvent.isScheduled()) {
            timeEvent.cancel();
        }
    }

    /**
     * Reschedule time event.
     *
     * @param fromOffset offset to start
     * @param toOffset   offset to reach
     * @param speed      speed of the movement
     */
    void scheduleTimeEvent(long fromOffset, long toOffset, long speed) {
        // Only one time event is kept pending, so any earlier one is cancelled.
        cancelTimeEvent();
        // Delay is distance divided by speed, e.g. from 1000 to 5000 at speed 2000: 2.0 seconds.
        // The division is in double, so zero speed yields Infinity or NaN, not an exception.
        timeEvent = new TimeEvent((double) (toOffset - fromOffset) / speed, toOffset);
    }

    /**
     * Schedule step event.
     *
     * @param stepTime step duration
     */
    void scheduleStep(double stepTime) {
        stepEvent = new StepEvent(stepTime);
    }

    /**
     * Cancels the step event.
     */
    void cancelStep() {
        if (stepEvent != null) {
            if (stepEvent.isScheduled()) {
                stepEvent.cancel();
            }
            stepEvent = null;
        }
    }

    /**
     * Schedules the 'started' markup notification.
     */
    void scheduleStarted() {
        this.startedEvent = new StartedEvent();
    }

    /**
     * Cancels the 'started' markup notification.
     */
    void cancelStarted() {
        // The field is cleared only when a pending event is cancelled. A fired event has already
        // cleared it itself.
        if (startedEvent != null && startedEvent.isScheduled()) {
            startedEvent.cancel();
            startedEvent = null;
        }
    }

    /**
     * Schedules the 'stopped' markup notification.
     */
    void scheduleStopped() {
        this.stoppedEvent = new StoppedEvent();
    }

    /**
     * Cancels the 'stopped' markup notification.
     */
    void cancelStopped() {
        if (stoppedEvent != null && stoppedEvent.isScheduled()) {
            stoppedEvent.cancel();
            stoppedEvent = null;
        }
    }

    /**
     * Checks whether the distance points against the item movement direction.
     *
     * @param item      current item
     * @param stopDistance item distance to stop with current speed
     * @return true if the distance is already overrun
     */
    private boolean isOverrun(ConveyorItem item, long stopDistance) {
        // A zero distance is never an overrun.
        return (item.getMovementDirection() == PathMovementDirection.FORWARD && stopDistance < 0)
                || (item.getMovementDirection() == PathMovementDirection.BACKWARD && stopDistance > 0);
    }

    /**
     * Finds time in seconds to travel next object or waypoint using item' profile.
     *
     * @param profile          current item' motion profile
     * @param nonStopDistance distance to inevitably hit object with current speed
     * @param curTime          absolute time now
     * @return time to travel returned by the profile method, negative finite values replaced by 0
     */
    private double timeToReach(LongMotionProfile profile, long nonStopDistance, double curTime) {
        double relativeTime = profile.timeToTravel(curTime, nonStopDistance);
        // Infinite and NaN results are passed through unchanged, so callers can detect an
        // unreachable distance.
        if (Double.isFinite(relativeTime)
                && relativeTime < 0) {
            // the destination is already overrun
            relativeTime = 0;
        }
        return relativeTime;
    }

    /**
     * Creates {@link ConveyorItem.ItemEvent} that will call a function callback on the tick.
     *
     * @param eventTime         event planning time
     * @param callback callback to execute in scheduled code
     * @return item event object with callback container
     */
    ConveyorItem.ItemEvent createEvent(double eventTime, ICallback callback) {
        // Events created here are permanent for the item.
        return new CallbackEvent(eventTime, callback);
    }

    /**
     * Scheduled event that notifies the markup and disappears immediately after.
     */
    private class StoppedEvent extends EventExecutor.ScheduledEvent {
        StoppedEvent() {
            // Each event schedules itself in its constructor. Creating one with delay 0.0 fires it
            // at the current model time.
            controller.getSettings().getEventExecutor().schedule(0.0, this);
        }

        @Override
        public void execute() {
            controller.markup.onStopped();
            // The field is cleared on execution so that cancelStopped does not act on a fired
            // event.
            stoppedEvent = null;
        }
    }

    /**
     * Scheduled event that notifies the markup and disappears immediately after.
     */
    private class StartedEvent extends EventExecutor.ScheduledEvent {
        StartedEvent() {
            controller.getSettings().getEventExecutor().schedule(0.0, this);
        }

        @Override
        public void execute() {
            controller.markup.onStarted();
            startedEvent = null;
        }
    }

    /**
     * Scheduled event that invokes the step on controller.
     */
    private class StepEvent extends EventExecutor.ScheduledEvent {
        StepEvent(double deltaTime) {
            controller.getSettings().getEventExecutor().schedule(deltaTime, this);
        }

        @Override
        public void execute() {
            controller.onStep();
        }
    }

    /**
     * Scheduled event that invokes time event on controller.
     */
    private class TimeEvent extends EventExecutor.ScheduledEvent {
        private final long position;

        /**
         * Creates {@link EventExecutor.ScheduledEvent} for the position.
         *
         * @param deltaTime event planning time
         * @param position  position passed to the controller
         */
        TimeEvent(double deltaTime, long position) {
            this.position = position;
            controller.getSettings().getEventExecutor().schedule(deltaTime, this);
        }

        @Override
        public void execute() {
            controller.onTimeEvent(position);
        }
    }

    /**
     * Scheduled event that invokes the callback.
     */
    class CallbackEvent extends ConveyorItem.ItemEvent {
        @MireMexCustomSerialization
        private final transient ICallback callback;

        /**
         * Creates {@link ConveyorItem.ItemEvent} that will call a function callback on the tick.
         *
         * @param timeDelta         event planning time
         * @param callback callback to execute in scheduled code
         */
        CallbackEvent(double timeDelta, ICallback callback) {
            this(timeDelta, callback, true);
        }

        /**
         * Creates {@link ConveyorItem.ItemEvent} that will call a function callback on the tick.
         *
         * @param timeDelta         event planning time
         * @param callback          callback to execute in scheduled code
         * @param permanentForItem  flag passed to the item event
         */
        CallbackEvent(double timeDelta, ICallback callback, boolean permanentForItem) {
            super(controller, timeDelta, permanentForItem);
            this.callback = callback;
        }

        @Override
        void execute() {
            callback.call();
        }
    }

    /**
     * Scheduled event that executes waypoint callbacks until it meets a station delayed callback.
     */
    class WaypointEvent extends ConveyorItem.ItemEvent {
        @MireMexCustomSerialization
        private final transient ConveyorItem item;

        @MireMexCustomSerialization
        private final transient ConveyorItem.Waypoint waypoint;

        WaypointEvent(double waypointReachTime, ConveyorItem item, ConveyorItem.Waypoint waypoint) {
            super(controller, waypointReachTime, true);
            this.item = item;
            this.waypoint = waypoint;
        }

        @Override
        void execute() {
            // A callback is removed before it is called, so a callback that reschedules the item
            // cannot run twice. A station-delayed callback stays at the head, so a later execution
            // resumes from it.
            while (!waypoint.callbacks.isEmpty()) {
                ICallback callback = waypoint.callbacks.getFirst();
                if (callback.isStationDelayedCallback()) {
                    // remain at current waypoint until unblocked by a station
                    item.getConveyor().block(item);
                    return;
                }
                waypoint.callbacks.removeFirst();
                callback.call();
            }
            // A following item that is already at its next waypoint gets that waypoint processed
            // at once, with zero delay.
            ConveyorItem nextItem = item.getFollowingItem();
            if (nextItem != null
                    && nextItem.getNextWaypoint() != null
                    && ConveyorMath.isSameOffset(nextItem.getNextWaypoint().offset, nextItem.getPosition())) {
                nextItem.removePassedWaypoint();
                nextItem.addEvent((EventExecutor.ScheduledEvent) new WaypointEvent(0.0, nextItem, nextItem.getNextWaypoint()));
            }
            // If a callback has already replaced the item's next waypoint, it is not removed again
            // and nothing is rescheduled here.
            if (item.getNextWaypoint() == waypoint) {
                // the waypoint could already be replaced
                item.removeNextWaypoint();
                scheduleWaypoint(item);
            }
        }
    }

    /**
     * Scheduled event executor that executes trigger.
     */
    private class ConveyorTriggerEvent extends ConveyorItem.ItemEvent implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient ConveyorEnterCommand trigger;

        ConveyorTriggerEvent(double timeDelta, ConveyorEnterCommand trigger) {
            super(controller, timeDelta, true);
            this.trigger = trigger;
        }

        @Override
        public void execute() {
            controller.fireTrigger(this.trigger);
        }
    }
}
