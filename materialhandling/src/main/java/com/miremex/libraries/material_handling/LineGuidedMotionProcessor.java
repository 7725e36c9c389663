package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import static com.miremex.engine.AccelerationUnits.MPS_SQ;
import static com.miremex.engine.AgentConstants.METER;
import static com.miremex.engine.AgentConstants.MPS;
import static com.miremex.engine.AgentConstants.SECOND;
import static java.lang.Double.isNaN;
import static java.lang.Math.min;

/**
 * Engine for computing the motion of agents.
 */
class LineGuidedMotionProcessor implements Serializable {
    /** Serial UID */
    private static final long serialVersionUID = 1L;

    /** Controller instance */
    @MireMexCustomSerialization
    private final transient LineGuidedMovementController controller;

    /**
     * Constructs engine.
     * @param controller Controller instance
     */
    LineGuidedMotionProcessor(LineGuidedMovementController controller) {
        // Only the controller is kept; every time read in this class comes from it.
        this.controller = controller;
    }

    /**
     * Computes motion for the given agent.
     * @param agent Agent
     */
    void move(LineGuidedTransporterData agent) {
        agent.getRouteInfo();
        MathUtils motion = computeMotion(agent);

        // Update motion if it changed
        double time = controller.getTime(SECOND);
        AgentMotionState state = agent.getMotionInfo();
        // The motion is replaced only when it differs at the current time, because setMotion also
        // folds the covered distance into the totals and refreshes the route position.
        if (!state.getMotion().sameAs(motion, time)) {
            state.setMotion(
                motion.speedAt(time),
                motion.accelerationAt(time),
                motion.getLimit());
        }
        // Runs after the new motion is stored, so the stop check sees this step's motion.
        updateResumeDelay(agent);
    }

    /**
     * Computes the motion information for the agent.
     * @param agent Agent
     */
    MathUtils computeMotion(LineGuidedTransporterData agent) {
        LineGuidedRouteProcessor.RouteInfo route = agent.getRouteInfo();

        // Restore the motion saved at this time step
        AgentMotionState motionState = agent.getMotionInfo();
        // If a motion was saved earlier in this time step, it is restored first, so a repeated
        // computation in the same step starts from the same state.
        motionState.restoreMotion();
        MathUtils currentMotion = motionState.getMotion();

        // Take into account route restrictions
        MathUtils newMotion;
        // While blocked or waiting for a resume time, the agent is held at zero, but vision still
        // gets a say below.
        if (route.isBlocked() || motionState.isResumePending()) {
            newMotion = MathUtils.ZERO;
        } else {
            newMotion = computeTargetMotion(agent, currentMotion);
        }

        // Take into account vision

        return applyVisionLimit(agent, newMotion);
    }

    private MathUtils computeTargetMotion(LineGuidedTransporterData agent, MathUtils motion) {
        LineGuidedRouteProcessor.RouteInfo route = agent.getRouteInfo();

        // Basic checks
        LineGuidedSendToCommand activeRoute = route.getSendToCommand();
        if (activeRoute == null || activeRoute.isFinished()) {
            return MathUtils.ZERO;
        }

        if (route.getActiveMovement() == null) {
            return MathUtils.ZERO;
        }

        TransporterExtension ext = TransporterExtension.ext(agent.getAgent());

        // Build target motion
        double time = controller.getTime(SECOND);
        double currentSpeed = motion.speedAt(time);
        // Lowest maximum speed among the registered nodes that limit speed; with no such node the
        // fleet maximum alone applies.
        double speedLimitByNode = AgentRouteRegistry.get(agent.getAgent()).getOccupiedAreas().stream()
            .filter(AreaNode::isLimitSpeed)
            .mapToDouble(n -> n.getMaxSpeed(MPS))
            .min()
            .orElse(Double.POSITIVE_INFINITY);
        double speedLimit = min(ext.getMaximumSpeed(MPS), speedLimitByNode);
        // Lookahead equals the stopping distance from the current speed: a limit beyond that point
        // can still be met later.
        double slowDownDistance = MathUtils.distanceToSpeed(currentSpeed, -AgentUtils.getDecelerationOrInfinity(ext), 0);
        double lookaheadDistance = slowDownDistance;
        List<Pair<RestrictedAreaData, Double>> ahead = agent.getRestrictedAreasAhead(lookaheadDistance);
        double distanceTraveled = agent.getMotionInfo().getTraveled();
        // Order matters: each later limit can only lower the speed, and each returns at once when
        // an earlier one already gave zero.
        double targetSpeed = stopBeforeRestrictedAreas(ext, ahead, distanceTraveled, currentSpeed, speedLimit);
        targetSpeed = limitSpeedOnRoute(ext, route, lookaheadDistance, currentSpeed, targetSpeed);
        targetSpeed = limitSpeedInRestrictedAreas(ext, ahead, lookaheadDistance, distanceTraveled, currentSpeed, targetSpeed);
        if (slowDownDistance > agent.getRouteInfo().getDistanceToTarget(METER)) {
            // Stop if the target is within the stopping distance
            targetSpeed = 0;
        }
        // Equal current and target speeds give zero acceleration, so the agent cruises.
        double targetAcceleration = 0;
        if (currentSpeed > targetSpeed) {
            targetAcceleration = -AgentUtils.getDecelerationOrInfinity(ext);
        } else if (currentSpeed < targetSpeed) {
            targetAcceleration = AgentUtils.getAccelerationOrInfinity(ext);
        }

        return new MathUtils(time, currentSpeed, targetAcceleration, targetSpeed);
    }

    private static double stopBeforeRestrictedAreas(
        TransporterExtension ext,
        Collection<Pair<RestrictedAreaData, Double>> ahead,
        double distanceTraveled,
        double currentSpeed,
        double targetSpeed) {

        // A zero target is final; the checks below could only lower it.
        if (targetSpeed == 0.0) {
            return targetSpeed;
        }

        double deceleration = ext.getDeceleration(MPS_SQ);

        for (Pair<RestrictedAreaData, Double> p: ahead) {
            // Areas this agent may enter never stop it.
            if (p.getFirst().getAreaNode().isAllowedToEnter(ext.getAgent())) {
                continue;
            }
            // The small margin keeps a stop distance that equals the gap up to rounding from
            // forcing a stop, e.g. area at 10 m, traveled 5 m: the gap is 5.0001 m.
            double distanceToArea = p.getSecond() - distanceTraveled + 0.0001;
            double distanceToStop = MathUtils.distanceToSpeed(currentSpeed, -deceleration, 0);
            if (distanceToStop >= distanceToArea) {
                targetSpeed = 0.0;
            }
        }

        return targetSpeed;
    }

    private static double limitSpeedInRestrictedAreas(
        TransporterExtension ext,
        Collection<Pair<RestrictedAreaData, Double>> ahead,
        double lookaheadDistance,
        double distanceTraveled,
        double currentSpeed,
        double targetSpeed) {

        if (targetSpeed == 0.0) {
            return targetSpeed;
        }

        double deceleration = ext.getDeceleration(MPS_SQ);

        // Only areas marked speed restricted count; the target only ever drops, so the lowest
        // qualifying limit wins.
        for (Pair<RestrictedAreaData, Double> p: ahead) {
            if(!p.getFirst().getAreaNode().isSpeedRestricted()){
                continue;
            }
            double distanceToArea = p.getSecond() - distanceTraveled;
            double speedLimitInArea = p.getFirst().getAreaNode().getMaxSpeed(MPS);
            if (targetSpeed > speedLimitInArea) {
                double distanceToReduceSpeedToLimit = MathUtils.distanceToSpeed(currentSpeed, -deceleration, 0);
                // The limit applies once the stopping distance reaches the area.
                if (distanceToReduceSpeedToLimit >= distanceToArea) {
                    targetSpeed = speedLimitInArea;
                }
            }
        }

        return targetSpeed;
    }

    private static double limitSpeedOnRoute(TransporterExtension ext, LineGuidedRouteProcessor.RouteInfo route, double lookaheadDistance, double currentSpeed, double targetSpeed) {
        if (targetSpeed == 0.0) {
            return targetSpeed;
        }

        RouteData data = route.getRouteData();
        AgentMotionState state = route.getOwner().getMotionInfo();
        IMovement activeMovement = route.getActiveMovement();

        double distanceTraveled = state.getTraveled();
        double lookAheadEndDistance = distanceTraveled + lookaheadDistance;

        double maximumCurvedSpeed = ext.getMaximumSpeedOnCurvedSegment(MPS);
        double routeStartDistance = 0;
        // Movements are walked in route order while summing their lengths; routeStartDistance is
        // where the current movement begins.
        for (IMovement m: data.getMovements()) {
            double distanceAfterMovement = routeStartDistance + m.distance(METER);

            // A movement is skipped once its end lies at or behind the traveled distance.
            if(distanceAfterMovement > distanceTraveled) { //we a looking only ahead

                // Stops at the first movement that starts at or beyond the lookahead end.
                if (routeStartDistance >= lookAheadEndDistance) {
                    //Only movements that are within 'lookAheadEndDistance' are of interest
                    break;
                }

                // Zero for the movement the agent is on, e.g. movements of 4 m and 6 m, traveled 5
                // m, lookahead 3 m: the first is skipped, the second gets distance 0, remaining
                // lookahead 3 m and offset 1 m.
                double distanceToMovement = routeStartDistance - distanceTraveled;
                if (distanceToMovement < 0) {
                    distanceToMovement = 0;
                }

                double lookaheadDistanceToNodeOrPath = lookaheadDistance - distanceToMovement;
                if (lookaheadDistanceToNodeOrPath < 0) {
                    // Movement starts beyond the lookahead distance
                    break;
                }


                // Offset already covered inside this movement; zero for movements still ahead.
                double distanceToNode = distanceTraveled - routeStartDistance;
                if(distanceToNode < 0) {
                    distanceToNode = 0;
                }

                /*
                 * find limiting speed and distance needed to reach at that speed
                 */
                Pair<Double, Double> distanceAndSpeedToReach = findSpeedLimit(m, distanceToNode, lookaheadDistanceToNodeOrPath, targetSpeed, maximumCurvedSpeed);
                if(distanceAndSpeedToReach != null) {
                    // Distance from the agent to the point where the limit starts.
                    double distanceToReach = distanceToMovement + distanceAndSpeedToReach.getFirst();
                    double requiredSpeed = distanceAndSpeedToReach.getSecond();
                    if (targetSpeed > requiredSpeed) {
                        double deceleration = AgentUtils.getDecelerationOrInfinity(ext);
                        double distanceToDecelerate = MathUtils.distanceToSpeed(currentSpeed, -deceleration, requiredSpeed);
                        // The speed is lowered only once deceleration to the required speed needs
                        // at least the remaining distance, so slowing starts as late as possible.
                        if (distanceToDecelerate >= distanceToReach) {
                            targetSpeed = requiredSpeed;
                        }
                    }
                }
            }
            // Must advance for every movement, skipped ones included, or later start distances
            // shift.
            routeStartDistance = distanceAfterMovement;
        }

        return targetSpeed;
    }

    /**
     * Finds speed limiting path or node and distance to it.
     * @param m IMovement to check
     * @param distanceTraveled distance traveled to particular movement(path node)
     * @param lookaheadDistance lookahead distance
     * @param speed current speed
     * @return the pair containing distance that is required to reach speed and required speed in case the speed is limited
     * otherwise return null
     */
    private static Pair<Double, Double> findSpeedLimit(IMovement m, double distanceTraveled, double lookaheadDistance, double speed, double maximumCurvedSpeed){
        // Returns (distance into the movement, speed) only when a limit below the given speed is
        // found; a path or node limit applies from distance 0.
        double speedL = speed;
        double limitDistance = 0.0;
        boolean found = false;
        if(m instanceof PathMovement){
            PathMovement pathMovement = (PathMovement)m;
            if(pathMovement.getPath() instanceof Path){
                Path path = (Path)pathMovement.getPath();
                if(path.isLimitSpeed()) {
                    if (speedL > path.getMaxSpeed(MPS)) {
                        speedL = path.getMaxSpeed(MPS);
                        found = true;
                    }
                }
                // Curvature is checked only while the speed still exceeds the curved-segment
                // maximum, so a curve found here always lowers the speed further.
                if(speedL > maximumCurvedSpeed) {
                    //then check curvature
                    double initialDist = pathMovement.getSourceOffset(METER);
                    double distanceAfterPath;
                    // The path is traversed forward when the source offset is below the target
                    // offset, so the current position is the source offset plus or minus the
                    // covered offset.
                    if (pathMovement.getSourceOffset(METER) < pathMovement.getTargetOffset(METER)) {
                        distanceAfterPath = initialDist + distanceTraveled;
                    } else {
                        distanceAfterPath = initialDist - distanceTraveled;
                    }
                    Pair<MarkupSegmentArc, Double> dist = MarkupUtils.findArcSegmentAt(path, distanceAfterPath, lookaheadDistance);
                    if (dist != null) {
                        found = true;
                        speedL = maximumCurvedSpeed;
                        // position
                        limitDistance = dist.getSecond();
                    }
                }
            }
        } else if(m instanceof PlainMovement){
            PlainMovement plainMovement = (PlainMovement)m;
            if(plainMovement.getNetworkElement() instanceof Node){
                Node node = (Node)plainMovement.getNetworkElement();
                if(node.isLimitSpeed()) {
                    if (speedL > node.getMaxSpeed(MPS)) {
                        speedL = node.getMaxSpeed(MPS);
                        found = true;
                    }
                }
            }
        }
        return found ? new Pair<>(limitDistance, speedL) : null;
    }

    private MathUtils applyVisionLimit(LineGuidedTransporterData agent, MathUtils newMotion) {
        LineGuidedVisionProcessor.VisionInfo vision = agent.getVisionInfo();
        // Without vision information the computed motion is kept.
        if(vision == null) {
            return newMotion;
        }

        Iterator<LineGuidedVisionProcessor.AgentVisibility> visibleAgents = vision.activeVisibilities();

        TransporterExtension ext = TransporterExtension.ext(agent.getAgent());
        double deceleration = AgentUtils.getDecelerationOrInfinity(ext);
        double time = controller.getTime(SECOND);
        double currentSpeed = newMotion.speedAt(time);
        double speedAgent= AgentUtils.getSpeedInMps(agent.getAgent());
        double slowDownDistance = MathUtils.distanceToSpeed(currentSpeed, -deceleration, 0);

        boolean mustStop = false;
        boolean reachedTarget = false;
        double afterCollisionSpeed = Double.POSITIVE_INFINITY;
        double restrictedAreaBuffer = ext.getMinDistanceToObstacle(METER);

        while(visibleAgents.hasNext()) {
            LineGuidedVisionProcessor.AgentVisibility vis = visibleAgents.next();
            Agent nearAgent = vis.getAgent();

            // Check reached target
            double targetDistance = vis.getDistance() - restrictedAreaBuffer;
            if (targetDistance < 0.0001) {
                vis.setTracked(true);
            }

            // Only agents that are not visible can slow or stop this one.
            if(!vis.isVisible()) {
                if (targetDistance < 0.0001) {
                    reachedTarget = true;
                }

                if (MovingEntityDelegate.getDelegate(nearAgent).getMotion() instanceof LineGuidedTransporterData) {
                    // The other agent's speed is projected on this agent's direction using the
                    // angle snapped by snapToQuarterTurn.
                    double otherAgentRelativeSpeed = Math.cos(snapToQuarterTurn(vis.getAngle())) * AgentUtils.getSpeedInMps(nearAgent);
                    // Slow down to half of the other agent's speed along the movement direction
                    if (targetDistance <= slowDownDistance * 2 && otherAgentRelativeSpeed - currentSpeed < 0) {
                        mustStop = true;
                        double nearAgentSpeed = Math.max(0.0, otherAgentRelativeSpeed);
                        // An agent standing still or moving against this one forces a full stop.
                        if (nearAgentSpeed <= 0.0) {
                            afterCollisionSpeed = 0.0;
                        } else {
                            double minSpeed = nearAgentSpeed / 2;
                            afterCollisionSpeed = Math.min(minSpeed, afterCollisionSpeed);
                        }
                    }
                } else if (!reachedTarget) {
                    mustStop = true;
                    afterCollisionSpeed = 0.0;
                }
            }
        }

        // Reaching the target overrides any slow-down.
        if (reachedTarget) {
            return MathUtils.ZERO;
        }
        if (mustStop) {
            // Decelerates at the full rate from the current speed toward the collision speed.
            return new MathUtils(time, currentSpeed, -deceleration, afterCollisionSpeed);
        }

        return newMotion;
    }

    private static double snapToQuarterTurn(double angle) {
        return AgentUtils.snapToQuarterTurn(angle);
    }

    /**
     * Updates the pause based on the list of blocking agents.
     * If the agent is stopped by a blocking agent longer than the fleet's delay to resume movement,
     * the resume time is set.
     *
     * @param agent moving agent
     */
    private void updateResumeDelay(LineGuidedTransporterData agent) {
        AgentMotionState state = agent.getMotionInfo();
        double time = controller.getTime(SECOND);
        // While a resume is pending, each step with a finite positive delay and a blocker still
        // present pushes the resume time further, e.g. at 12 s with a 5 s delay it becomes 17 s.
        if (state.isResumePending()) {
            // Keep updating the resumeTime until the blocking agent is gone
            double resumeDelay = TransporterExtension.ext(agent.getAgent()).getFleet()
                .delayToResumeMovement(SECOND);
            if (Double.isFinite(resumeDelay) && resumeDelay > 0 && hasVisionBlocker(agent)) {
                state.resumeTime = time + resumeDelay;
            }
            return;
        }

        if (state.getMotion().isStoppedAt(time)) {
            // First stopped step records the stop start and clears any earlier resume time.
            if (Double.isNaN(state.stopStartTime)) {
                state.stopStartTime = time;
                state.resumeTime = Double.NaN;
            } else if (time - state.stopStartTime > 0.0001 && hasVisionBlocker(agent)) {
                double resumeDelay = TransporterExtension.ext(agent.getAgent()).getFleet().delayToResumeMovement(SECOND);
                if (Double.isFinite(resumeDelay) && resumeDelay > 0) {
                    state.resumeTime = state.stopStartTime + resumeDelay;
                } else {
                    state.resumeTime = Double.NaN;
                }
            }
        } else {
            // Any movement clears both times.
            state.stopStartTime = Double.NaN;
            state.resumeTime = Double.NaN;
        }
    }

    private boolean hasVisionBlocker(LineGuidedTransporterData agent) {
        for (Iterator<LineGuidedVisionProcessor.AgentVisibility> it = agent.getVisionInfo().activeVisibilities(); it.hasNext();) {
            LineGuidedVisionProcessor.AgentVisibility info = it.next();
            // Only tracked entries count; a tracked entry that is not visible is a blocker.
            if (!info.isTracked()) {
                continue;
            }
            if (!info.isVisible()) {
                return true;
            }
        }
        return false;
    }

    static class AgentMotionState implements Serializable {
        /** Serial UID */
        private static final long serialVersionUID = 1L;

        /** Agent reference */
        @MireMexCustomSerialization
        private final transient LineGuidedTransporterData agent;

        /** Current motion calculator */
        private MathUtils motion = MathUtils.ZERO;

        /** Current saved motion */
        private MathUtils pendingMotion = null;
        /**
         * Negative infinity means nothing has been saved yet, so restoreMotion does nothing until
         * saveMotion runs.
         */
        private double lastUpdateTime = Double.NEGATIVE_INFINITY;

        /** Distance traveled in the current route before the current motion */
        private double distanceBeforeMotion = 0.0;

        /** Total distance traveled before the current motion */
        private double distanceAtStart = 0.0;

        /** Start of speed = 0. Double.NaN otherwise. */
        private double stopStartTime = Double.NaN;
        /** Agent will start moving at the resume time or later. */
        private double resumeTime = Double.NaN;

        AgentMotionState(LineGuidedTransporterData agent) {
            this.agent = agent;
        }

        /**
         * Resets the motion and position of the agent.
         */
        void reset() {
            saveMotion();
            // setMotion adds the distance covered by the current motion, so start from its negative to end at zero.
            distanceBeforeMotion = -motion.distanceTo(getTime(SECOND));
            setMotion(0, 0, 0);
        }

        /**
         * Stores the motion params to be restored in the future.
         */
        void saveMotion() {
            double time = getTime(SECOND);
            // At most one snapshot per time step, so later changes in the same step cannot
            // overwrite the motion to restore.
            if (lastUpdateTime == time) {
                // Already saved at this time step
                return;
            }

            // The snapshot is rebased to the current time so it can be restored with the same
            // speed and acceleration.
            pendingMotion = new MathUtils(time, motion.speedAt(time), motion.accelerationAt(time), motion.getLimit());
            lastUpdateTime = getTime(SECOND);
        }

        /**
         * Restores the last motion state from the last saved time step.
         */
        void restoreMotion() {
            double time = getTime(SECOND);

            // A snapshot from an earlier step is ignored.
            if (lastUpdateTime == time) {
                // Restore from the last motion only at the same time
                setMotion(
                    pendingMotion.speedAt(time),
                    pendingMotion.accelerationAt(time),
                    pendingMotion.getLimit());
            }
        }

        /** Gets the current agent speed */
        double getSpeed() {
            return motion.speedAt(getTime(SECOND));
        }

        /**
         * Returns the current motion info.
         */
        MathUtils getMotion() {
            return motion;
        }

        /**
         * Updates the motion of the agent based on the movement state.
         * @param speed Speed to start from
         * @param acceleration Acceleration
         * @param target Target speed
         */
        void setMotion(double speed, double acceleration, double target) {
            // Both totals are taken from the old motion before it is replaced, e.g. 10 m at start
            // plus 3 m covered gives 13 m, so the distance stays continuous.
            distanceAtStart = getTotalTraveled();
            double time = getTime(SECOND);
            distanceBeforeMotion += motion.distanceTo(time);
            motion = new MathUtils(time, speed, acceleration, target);

            // Refresh the route position
            agent.getRouteInfo().refresh();
        }

        /**
         * Returns distance traveled in the current route.
         */
        double getTraveled() {
            return distanceBeforeMotion + motion.distanceTo(getTime(SECOND));
        }

        /**
         * Sets the traveled distance for the current route.
         */
        void setTraveled(double v) {
            distanceBeforeMotion = v;
        }

        /**
         * Returns total traveled distance.
         * Does not reset the traveled distance on each node or a path.
         */
        double getTotalTraveled() {
            return distanceAtStart + motion.distanceTo(getTime(SECOND));
        }

        /**
         * @return total distance traveled.
         */
        double getTraveledDistance(LengthUnits units) {
            return METER.convertTo(getTotalTraveled(), units);
        }

        /**
         * @return {@code true} if the resume time is set and not yet reached.
         */
        private boolean isResumePending() {
            // An unset (NaN) resume time never pends.
            return isNaN(resumeTime) ? false : getTime(SECOND) < resumeTime;
        }

        private double getTime(TimeUnits units) {
            return agent.getController().getTime(units);
        }
    }
}
