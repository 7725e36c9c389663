/*
 * Plans one simulation step of motion for a line-guided agent and writes it into the agent's
 * motion state. process asks planMotion for a motion and stores it only if it differs from the
 * current one. planMotion first rolls back any change made earlier in the same time step. It then
 * chooses zero motion or a speed-limited route motion, and applyVision lets visible agents
 * override the result. limitBySpeed lowers one speed limit in a fixed order: restricted-area
 * speeds, blocked area entries, speed areas, obstacles and the distance to the target, all judged
 * against the current braking distance. updateStopTimes then keeps the stop and hold times in
 * AgentMotionState, which also accumulates the distance travelled across motion changes.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.AreaNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.locationtech.jts.index.ItemVisitor;

/**
 * Plans the motion of line-guided agents from their route commands, restricted areas, obstacles and vision, and
 * applies it to the agent motion state.
 */
class LineGuidedMotionProcessor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default Java serialization skips it.
     */
    @MireMexCustomSerialization
    private final transient LineGuidedMovementController controller;

    LineGuidedMotionProcessor(LineGuidedMovementController controller) {
        this.controller = controller;
    }

    void process(LineGuidedMovementData movementData) {
        final LineGuidedRouteProcessor.RouteInfo route = movementData.getRouteInfo();

        // The planned motion may still be equivalent to the current one, in which case the state
        // stays untouched and no route notification fires.
        final LimitedDoubleMotion motion = planMotion(movementData);

        final double time = controller.timeIn(AgentConstants.SECOND);
        final AgentMotionState motionInfo = movementData.getMotionInfo();
        // Don't update agent state if the calculated motion matches current motion.
        if (!motionInfo.getMotion().isEquivalentTo(motion, time)) {
            // The new motion is re-anchored at the current time, with its value and acceleration
            // at now. setMotion also folds the old motion's travelled distance into the
            // accumulated total.
            final double newDistance = motion.distanceAt(time);
            final double newAcceleration = motion.accelerationAt(time);

            motionInfo.setMotion(newDistance, newAcceleration, motion.getSpeedLimit());
        }

        // Runs every step, even when the motion is unchanged, because stop and hold timing depends
        // on elapsed time.
        updateStopTimes(movementData);
    }

    LimitedDoubleMotion planMotion(LineGuidedMovementData movementData) {
        final LineGuidedRouteProcessor.RouteInfo route = movementData.getRouteInfo();
        final AgentMotionState motionInfo = movementData.getMotionInfo();
        // If a snapshot was taken at this same time and the motion is controlled, it is reverted
        // to that snapshot, so repeated planning within one step starts from the same motion.
        motionInfo.restoreIfUnchanged();

        LimitedDoubleMotion motion = motionInfo.getMotion();

        LimitedDoubleMotion routeMotion;
        // Any one of these conditions gives zero route motion. applyVision still runs on the
        // result and can replace it.
        if (route.isHalted() || movementData.isAtStop() || AgentRestrictedAreaExtension.hasRestrictedAreas(
                movementData.getAgent()) || motionInfo.isHolding()) {
            routeMotion = LimitedDoubleMotion.ZERO;
        } else {
            routeMotion = limitBySpeed(movementData, motion);
        }

        return applyVision(movementData, routeMotion);
    }

    /** Checks if the agent should stop/slow down due to speed control restrictions. */
    private LimitedDoubleMotion limitBySpeed(LineGuidedMovementData movementData, LimitedDoubleMotion motion) {
        final LineGuidedRouteProcessor.RouteInfo route = movementData.getRouteInfo();
        final AgentMotionState motionInfo = movementData.getMotionInfo();

        final LineGuidedCommand command = route.getCommand();
        // These early returns leave the movement state and the controlled flag as they were.
        if (command == null || command.isStop()) {
            // No command, or stop command.
            return LimitedDoubleMotion.ZERO;
        }

        if (route.getNextElement() == null) {
            return LimitedDoubleMotion.ZERO;
        }

        // dxNow is compared with target speeds below and is the start value for braking distances,
        // so it acts as the current speed.
        final double time = controller.timeIn(AgentConstants.SECOND);
        final double dxNow = motion.distanceAt(time);

        // From here the motion counts as controlled, so restoreIfUnchanged may roll it back later
        // in the same step.
        movementData.setMovementState(AbstractTransporterMovementData.MovementState.ACTIVE);
        motionInfo.setControlled(true);

        double maxSpeed = Double.POSITIVE_INFINITY;
        AgentRestrictedAreaExtension restrictionExt = AgentRestrictedAreaExtension.find(movementData.getAgent());
        if (restrictionExt != null) {
            // Takes the lowest maximum speed among pending speed-limiting area nodes, or infinity
            // when there are none. Example: nodes at 2 and 1.5 m/s give 1.5.
            maxSpeed = restrictionExt.getPendingAreaNodes().stream().filter(AreaNode::isLimitSpeed)
                    .mapToDouble(node -> node.getMaxSpeed(AgentConstants.MPS)).min().orElse(Double.POSITIVE_INFINITY);
        }

        // Example: a maximum speed of 3 with an area limit of 1.5 gives 1.5.
        double speedLimit = Math.min(movementData.getMaximumSpeed(), maxSpeed);

        final double minLimit = movementData.getMinLimit();

        // Distance needed to brake from the current speed down to zero at deceleration minLimit.
        // It is the look-ahead for areas and obstacles.
        final double maxBrakeDx = LimitedDoubleMotion.distanceToSpeed(dxNow, -minLimit, 0);
        final double dxTotal = motionInfo.getTotalDistance();

        // Lower the speed limit for areas within braking distance.
        if (route.hasAreasAhead()) {
            Collection<LineGuidedRouteProcessor.RouteBlock> areas = movementData.getEnterAreasWithin(maxBrakeDx);

            // Blocked entries are checked first. If they force zero, limitBySpeedAreas and
            // limitByObstacles return at once.
            speedLimit = limitByBlockedEntries(movementData, areas, dxTotal, dxNow, speedLimit);
            speedLimit = limitBySpeedAreas(movementData, areas, maxBrakeDx, dxTotal, dxNow, speedLimit);
        }

        // Set target speed.
        double targetSpeed = limitByObstacles(movementData, route, maxBrakeDx, dxNow, speedLimit);

        // Stop once the braking distance exceeds the remaining distance to the target.
        if (maxBrakeDx > movementData.getRouteInfo().getDistanceToTarget(AgentConstants.METER)) {
            // The comparison is made in meters.
            targetSpeed = 0;
        }

        // Brake when faster than the target speed, accelerate when slower.
        double acceleration = 0;
        // When dxNow equals the target speed, the acceleration stays 0 and the agent cruises.
        // Example: dxNow 1.0 with target 1.5 accelerates at the maximum limit.
        if (dxNow > targetSpeed) {
            acceleration = -minLimit;
        } else if (dxNow < targetSpeed) {
            acceleration = movementData.getMaxLimit();
        }

        // The target speed becomes the speed limit of the new motion, which starts at the current
        // time from dxNow.
        return new LimitedDoubleMotion(time, dxNow, acceleration, targetSpeed);
    }

    /** Returns zero if an area that the agent may not enter lies within its braking distance. */
    private static double limitByBlockedEntries(LineGuidedMovementData movementData,
            Collection<LineGuidedRouteProcessor.RouteBlock> areas, double dxTotal, double dxNow, double speedLimit) {
        // A zero limit cannot be lowered further.
        if (speedLimit == 0) {
            return speedLimit;
        }

        final double minLimit = movementData.getMinLimit();

        for (LineGuidedRouteProcessor.RouteBlock area : areas) {
            AreaNode node = area.getRouteSegment().getMarkupElement().getAreaNode();
            if (node.isAllowedToEnter(movementData.getAgent())) {
                continue;
            }

            // Distance left from the agent's total travelled distance to the area entry, padded by
            // DISTANCE_EPSILON. Example: entry 10 with total 7 gives 3.0001.
            final double areaDistance = area.getEntryDistance() - dxTotal + AgentMotionState.DISTANCE_EPSILON;

            final double maxBrakeDistance = LimitedDoubleMotion.distanceToSpeed(dxNow, -minLimit, 0);
            // Example: a braking distance of 4 reaches an area 3.0001 ahead, so the limit becomes
            // zero. Later iterations cannot raise it again.
            if (maxBrakeDistance >= areaDistance) {
                speedLimit = 0;
            }
        }

        return speedLimit;
    }

    /** Lowers the speed limit to that of speed-restricted areas within braking distance. */
    private static double limitBySpeedAreas(LineGuidedMovementData movementData,
            Collection<LineGuidedRouteProcessor.RouteBlock> areas, double maxBrakeDx, double dxTotal, double dxNow,
            double speedLimit) {
        if (speedLimit == 0) {
            return speedLimit;
        }

        final double minLimit = movementData.getMinLimit();

        for (LineGuidedRouteProcessor.RouteBlock area : areas) {
            final AreaNode areaNode = area.getRouteSegment().getMarkupElement().getAreaNode();
            if (!areaNode.isSpeedRestricted()) {
                // Not a speed limit area, does not limit speed.
                continue;
            }

            // Unlike blocked entries, no epsilon is added here.
            final double areaDistance = area.getEntryDistance() - dxTotal;

            final double areaSpeed = areaNode.getMaxSpeed(AgentConstants.MPS);

            // The limit is only lowered. Example: limit 2, area speed 1, braking distance 5 and
            // area 4 ahead give 1.
            if (speedLimit > areaSpeed && LimitedDoubleMotion.distanceToSpeed(dxNow, -minLimit, 0) >= areaDistance) {
                speedLimit = areaSpeed;
            }
        }

        return speedLimit;
    }

    /** Returns maximum speed to avoid collisions with obstacles up to <param>maxDistance</param> ahead of agent. */
    private static double limitByObstacles(LineGuidedMovementData movementData,
            LineGuidedRouteProcessor.RouteInfo route, double maxDistance, double dxNow, double maxSpeed) {
        if (maxSpeed == 0) {
            return maxSpeed;
        }

        // Without an obstacle index there is nothing to limit.
        if (route.obstacleIndex == null) {
            return maxSpeed;
        }

        final double dxTotal = route.getMovementData().getMotionInfo().getTotalDistance();

        final double dxStart = dxTotal;
        final double dxEnd = dxTotal + maxDistance;

        // Objects from obstacles that have points within the calculation distance.
        Collection<LineGuidedRouteProcessor.RouteIndexEntry> objects = new ArrayList<>();
        // Collects every index entry that overlaps the interval from the total distance to the
        // total plus the braking distance.
        route.obstacleIndex.query(dxStart, dxEnd, new ItemVisitor() {
            @Override
            public void visitItem(Object item) {
                final LineGuidedRouteProcessor.RouteIndexEntry entry = (LineGuidedRouteProcessor.RouteIndexEntry) item;
                objects.add(entry);
            }
        });

        for (LineGuidedRouteProcessor.RouteIndexEntry obstacle : objects) {

            // Distance is measured to the obstacle's exit, not its entry.
            final double maxDx = obstacle.getExitDistance();

            // Distance to item is the difference between current position and bbox exit.
            final double obstacleDistance = maxDx - dxStart;

            final double limitSpeed = obstacle.limitSpeedFor(movementData);

            // Already within the obstacle's speed limit.
            if (maxSpeed <= limitSpeed) {
                continue;
            }

            // Limit the speed once the obstacle is within braking distance.
            if (LimitedDoubleMotion.distanceToSpeed(dxNow, -movementData.getMinLimit(), limitSpeed)
                    >= obstacleDistance) {
                maxSpeed = limitSpeed;
            }
        }

        return maxSpeed;
    }

    private LimitedDoubleMotion applyVision(LineGuidedMovementData movementData, LimitedDoubleMotion routeMotion) {
        LineGuidedVisionProcessor.VisionInfo vision = movementData.getVisionInfo();
        // Without vision info, the route motion is returned unchanged.
        if (vision == null) {
            return routeMotion;
        }
        Iterator<LineGuidedVisionProcessor.VisibleAgent> visibleEntries = vision.iterateVisibleEntries();

        final double minLimit = movementData.getMinLimit();

        final double time = controller.timeIn(AgentConstants.SECOND);
        // Read from the route motion, so a ZERO route motion gives its own value here.
        final double dxNow = routeMotion.distanceAt(time);

        double agentSpeed = MaterialHandlingUtils.getCurrentSpeed(movementData.getAgent());
        final double maxBrakeDistance = LimitedDoubleMotion.distanceToSpeed(dxNow, -minLimit, 0);
        // The stop distance is subtracted from each visible distance to give the remaining gap.
        double stopDistance = movementData.getStopDistance();
        boolean block = false;
        boolean slow = false;
        double targetSpeed = Double.POSITIVE_INFINITY;
        while (visibleEntries.hasNext()) {
            LineGuidedVisionProcessor.VisibleAgent visibleAgent = visibleEntries.next();
            // Distance left until the bodies overlap.
            double agentDistance = visibleAgent.getDistance() - stopDistance;

            // The blocked flag is set before the skip below, so moving and flagged agents are
            // marked too. hasPendingVision reads this flag.
            if (agentDistance < AgentMotionState.DISTANCE_EPSILON) {
                visibleAgent.setBlocked(true);
            }

            // Moving agents, and flagged agents related to this one, don't limit the motion.
            if (visibleAgent.isMoving() || visibleAgent.isFlagged() && vision.isRelatedTo(visibleAgent.getAgent())) {
                continue;
            }

            // If agent is in the way right now, we can't do anything else.
            if (agentDistance < AgentMotionState.DISTANCE_EPSILON) {
                // Once set, block makes every later entry skip the speed checks, though their
                // blocked flags are still set.
                block = true;

                // The agent is suspended only when it is neither a blocked tugger nor already
                // waiting for this agent.
                boolean waitingFor = vision.getMovementAgents().contains(visibleAgent.getAgent());
                final boolean blockedTugger = movementData.getTransporterExt().isBlockedTugger();

                if (!blockedTugger && !waitingFor) {
                    movementData.suspendForAgent(visibleAgent.getAgent());
                }
            }
            if (block) {
                continue;
            }

            // A visible agent that is off both path and node forces a stop target.
            if (!visibleAgent.getGridEntry().isOnPath() && !visibleAgent.getGridEntry().isOnNode()) {
                slow = true;
                targetSpeed = 0;
                continue;
            }

            // Once the target is zero, no later entry can change it.
            if (slow && targetSpeed <= 0) {
                continue;
            }

            agentSpeed = MaterialHandlingUtils.getCurrentSpeed(visibleAgent.getAgent());

            // Example: speed 2 with a snapped angle of 0 gives 2. An angle of π gives -2, which
            // the next lines treat as no forward speed.
            double sideSpeed = Math.cos(MaterialHandlingUtils.snapToQuadrant(visibleAgent.getAngle())) * agentSpeed;

            // Reacts only within twice the braking distance and only when the other agent is
            // slower than dxNow.
            if (agentDistance <= maxBrakeDistance * 2 && sideSpeed - dxNow < 0) {
                // The agent ahead is slower: follow it at no more than half its speed.
                slow = true;
                // Example: sideSpeed 1.2 with an infinite target gives 0.6. Taking the minimum
                // keeps the lowest target over all slower agents.
                double maxForwardSpeed = sideSpeed <= 0 ? 0 : Math.min(sideSpeed / 2, targetSpeed);

                targetSpeed = maxForwardSpeed;
            }
        }

        // A block outranks slowing.
        if (block) {
            return LimitedDoubleMotion.ZERO;
        } else if (slow) {
            // Slowing decelerates at minLimit from dxNow, with the target speed as the limit.
            return new LimitedDoubleMotion(time, dxNow, -minLimit, targetSpeed);
        }

        return routeMotion;
    }

    /**
     * Tracks when the agent stopped and, while a stationary agent blocks it, sets the time until which it holds.
     */
    private void updateStopTimes(LineGuidedMovementData movementData) {
        final AgentMotionState motionInfo = movementData.getMotionInfo();

        final double time = controller.timeIn(AgentConstants.SECOND);

        // While holding, the hold is pushed to now plus the delay on each step that a blocked,
        // stationary agent is still visible. Otherwise the hold ends once time reaches stopEnd.
        if (motionInfo.isHolding()) {
            // Extend the hold while still blocked.
            final double resumeDelay = movementData.getResumeDelay();
            // Only a finite, positive delay extends the hold.
            if (Double.isFinite(resumeDelay) && resumeDelay > 0) {
                if (hasPendingVision(movementData)) {
                    motionInfo.stopEnd = time + resumeDelay;
                }
            }

            // Nothing to do while we're waiting for the delay.
            return;
        }

        if (motionInfo.getMotion().isStopped(time)) {
            // The first stopped step records the stop start and clears any old hold end.
            if (Double.isNaN(motionInfo.stopStart)) {
                motionInfo.stopStart = time;
                motionInfo.stopEnd = Double.NaN;
            } else if (time - motionInfo.stopStart > AgentMotionState.TIME_EPSILON) {
                if (hasPendingVision(movementData)) {
                    final double resumeDelay = movementData.getResumeDelay();
                    if (Double.isFinite(resumeDelay) && resumeDelay > 0) {
                        motionInfo.stopEnd = motionInfo.stopStart + resumeDelay;
                    } else {
                        // No hold time.
                        motionInfo.stopEnd = Double.NaN;
                    }
                }
            }
        } else {
            // Any movement clears both stop times.
            motionInfo.stopStart = Double.NaN;
            motionInfo.stopEnd = Double.NaN;
        }
    }

    private boolean hasPendingVision(LineGuidedMovementData movementData) {
        LineGuidedVisionProcessor.VisionInfo vision = movementData.getVisionInfo();
        if (vision == null) {
            return false;
        }
        Iterator<LineGuidedVisionProcessor.VisibleAgent> entries = vision.iterateVisibleEntries();

        while (entries.hasNext()) {
            LineGuidedVisionProcessor.VisibleAgent entry = entries.next();
            // Returns on the first entry that applyVision flagged as blocked and that is not
            // moving.
            if (entry.isBlocked() && !entry.isMoving()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holds the agent's current motion together with two running distances. distanceBase feeds
     * getTotalDistance and distanceAtSwitch feeds getDistanceNow. Both take in the old motion's
     * distance on every setMotion call.
     */
    static class AgentMotionState implements Serializable {

        private static final double DISTANCE_EPSILON = 0.0001;

        private static final double TIME_EPSILON = 0.0001;

        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient LineGuidedMovementData owner;

        /** Current agent motion. */
        private LimitedDoubleMotion motion = LimitedDoubleMotion.ZERO;

        /** Copy of the motion taken by the last snapshot. */
        private LimitedDoubleMotion previousMotion = null;

        /** Time of the last snapshot. */
        private double lastUpdate = Double.NEGATIVE_INFINITY;

        /** Distance accumulated by previous motions. */
        private double distanceBase = 0;

        /** Distance at the last motion change. */
        private double distanceAtSwitch = 0;

        /** Start of the current stop, and time until which the agent holds. */
        private double stopStart = Double.NaN;
        /**
         * NaN means no hold is set.
         */
        private double stopEnd = Double.NaN;

        private boolean controlled = true;

        AgentMotionState(LineGuidedMovementData owner) {
            this.owner = owner;
        }

        void reset() {
            // Snapshot comes first, so a restore in the same step can return to the motion before
            // the reset.
            snapshot();
            distanceBase = 0;
            setMotion(0, 0, 0);
        }

        /**
         * Copies the current motion, so the motion data can be rolled back
         */
        void snapshot() {
            final double time = timeIn(AgentConstants.SECOND);
            // Only one copy per time step: a second call at the same time keeps the first copy.
            if (lastUpdate == time) {
                return;
            }

            LimitedDoubleMotion motion = this.motion;

            // The copy is re-anchored at the current time with the motion's value, acceleration
            // and limit at now.
            this.previousMotion = new LimitedDoubleMotion(time, motion.distanceAt(time), motion.accelerationAt(time),
                    motion.getSpeedLimit());
            lastUpdate = timeIn(AgentConstants.SECOND);
        }

        /**
         * Restores the motion copied in the current time step, if the motion is controlled.
         */
        void restoreIfUnchanged() {
            final double time = timeIn(AgentConstants.SECOND);
            // Exact equality with the snapshot time. previousMotion is non-null whenever
            // lastUpdate holds a real time, because both are set together in snapshot.
            if (lastUpdate == time && controlled) {
                setMotion(previousMotion.distanceAt(time), previousMotion.accelerationAt(time),
                        previousMotion.getSpeedLimit());
            }
        }

        void setControlled(boolean controlled) {
            this.controlled = controlled;
        }

        double getCurrentPosition() {
            final double time = timeIn(AgentConstants.SECOND);
            return motion.distanceAt(time);
        }

        LimitedDoubleMotion getMotion() {
            return motion;
        }

        void setMotion(double distance, double acceleration, double speed) {
            // Captured before the motion is replaced, so the distance covered so far carries
            // through the switch.
            distanceAtSwitch = getDistanceNow();

            final double time = timeIn(AgentConstants.SECOND);

            // Example: a base of 10 plus 4 m covered by the old motion gives 14.
            distanceBase += motion.distanceAtTime(time);

            motion = new LimitedDoubleMotion(time, distance, acceleration, speed);

            // Every motion change notifies the route info.
            owner.getRouteInfo().onMotionChanged();
        }

        double getTotalDistance() {
            final double time = timeIn(AgentConstants.SECOND);
            return distanceBase + motion.distanceAtTime(time);
        }

        void setAccumulated(double distance) {
            this.distanceBase = distance;
        }

        double getAccumulated() {
            return distanceBase;
        }

        double getDistanceNow() {
            final double time = timeIn(AgentConstants.SECOND);
            return distanceAtSwitch + motion.distanceAtTime(time);
        }

        double distanceIn(LengthUnits units) {
            return AgentConstants.METER.convertTo(getDistanceNow(), units);
        }

        boolean isHolding() {
            if (Double.isNaN(stopEnd)) {
                return false;
            }
            final double time = timeIn(AgentConstants.SECOND);
            // Holds strictly before stopEnd.
            return time < stopEnd;
        }

        private double timeIn(TimeUnits units) {
            return owner.getController().timeIn(units);
        }
    }
}
