package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Decides, for each line-guided transporter, which visible competitors it must wait for, and ends
 * a wait by setting a clearance once a timeout has passed. The controller reference is transient,
 * so default Java serialization does not write it; it is marked for the engine's custom
 * serialization.
 */
class CollisionResolver implements Serializable {

    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /** Movement controller that owns this instance. */
    @MireMexCustomSerialization
    private final transient LineGuidedMovementController movementController;

    /**
     * Creates a collision resolver owned by {@code movementController}.
     *
     * @param movementController parent line-guided movement controller.
     */
    CollisionResolver(LineGuidedMovementController movementController) {
        this.movementController = movementController;
    }

    /**
     * Processes all currently visible competitors for the specified agent.
     *
     * @param data transporter movement data.
     */
    void checkCollisions(LineGuidedTransporterData data) {
        // updateWaitState can add entries to this same vision info while this iterator is still
        // open.
        Iterator<LineGuidedVisionProcessor.AgentVisibility> competitors = data.getVisionInfo().activeVisibilities();
        while (competitors.hasNext()) {
            LineGuidedVisionProcessor.AgentVisibility competitor = competitors.next();
            TransporterMovementController competitorMovement =
                    MovingEntityDelegate.getDelegate(competitor.getAgent()).getMotion();
            // Only competitors whose motion is line-guided are processed; other entries in the
            // vision list are skipped.
            if (competitorMovement instanceof LineGuidedTransporterData) {
                processCompetitor(data, competitor);
            }
        }
    }

    /**
     * Processes a single visible competitor.
     * <p>
     * The method first updates the competitor state and then decides whether the specified agent should
     * wait and resolve the collision or can proceed.
     *
     * @param availableData movement data of the agent looking for potential collisions.
     * @param competitor visible competitor.
     */
    private void processCompetitor(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility competitor) {
        // The wait state is updated before the yield decision, so a flagged competitor the agent
        // has moved past is re-added first.
        updateWaitState(availableData, competitor);
        if (shouldYield(availableData, competitor)) {
            resolveCollision(availableData, competitor);
        } else {
            // Not yielding clears the wait start, so the timeout in resolveCollision starts from
            // zero the next time the agent yields to this competitor.
            competitor.getTracker().clearWaitStart();
        }
    }

    /**
     * Acts only on flagged trackers. Once the agent's absolute position exceeds the distance given
     * to markFlagged, the competitor is passed to addVisibility on the agent's own vision info.
     * Unflagged trackers are left untouched.
     */
    void updateWaitState(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility competitor) {
        CollisionRecord tracker = competitor.getTracker();
        if (!tracker.isFlagged()) {
            return;
        }
        if (isBeyondRecordedDistance(availableData.getAgent(), tracker)) {
            availableData.getVisionInfo().untrack(competitor);
        }
    }

    /**
     * Decides whether the specified agent should wait for the competitor.
     * <p>
     * The decision is based on traffic states, routes, restricted areas and agent ordering.
     *
     * @param availableData movement data of the agent looking for potential collisions.
     * @param visibility visible competitor.
     * @return {@code true} when the specified agent should yield.
     */
    private boolean shouldYield(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility visibility) {

        // The checks run in priority order and the first match decides. Without a cached side
        // there is nothing to yield to. An entry already marked visible never yields, and
        // resolveCollision also returns early for it.
        if (!visibility.isTracked()) {
            return false;
        }

        if (visibility.isVisible()) {
            return false;
        }

        // An agent that is itself not FREE, has a held route or has pending restricted areas never
        // yields here, whatever the competitor's state.
        if (isOccupied(availableData.getAgent()) ||
                isRouteHeld(availableData.getAgent()) ||
                hasReservedAreas(availableData.getAgent())) {
            return false;
        }

        // Yield when the competitor is in state BLOCKED and this agent is in the competitor's list
        // of blocking agents.
        if (isBlockedBy(visibility.getAgent(), availableData.getAgent())) {
            return true;
        }

        // A competitor in BLOCKED_BY_CAPACITY is yielded to only when its next movement is a path
        // that is not on this agent's route from the active index. If its next movement is not a
        // path, the checks below decide.
        if (isBlockedByCapacity(visibility.getAgent())) {
            // yield unless the competitor's next path is still ahead on our own route
            IMovement competitorMovement = ((LineGuidedTransporterData) MovingEntityDelegate.getDelegate(
                    visibility.getAgent()).getMotion()).getRouteInfo().getNextMovement();
            if (competitorMovement instanceof PathMovement &&
                    !availableData.isRouteOnPath(((PathMovement)competitorMovement).getPath())) {
                return true;
            }
        }

        // Competitor is stalled. Yield if it also sees this agent, is blocked by this agent, is in
        // front, or has pending areas that this agent occupies; otherwise proceed. The ID
        // tie-break is not used here.
        if (isOccupied(visibility.getAgent()) ||
               isRouteHeld(visibility.getAgent()) ||
               hasReservedAreas(visibility.getAgent())) {
            if (isOpposedBy(availableData, visibility)) {
                return true;
            }
            if (isBlockedPair(availableData, visibility)) {
                return true;
            }
            if (visibility.isInFront()) {
                return true;
            }
            if (sharesAreaWith(availableData, visibility)) {
                return true;
            }
            return false;
        }

        // Both agents are free and the competitor also sees this agent. When each sees exactly one
        // agent, the lower ID yields: with IDs 3 and 7, agent 3 waits and agent 7 proceeds. In
        // every other case this agent yields.
        if (isOpposedBy(availableData, visibility)) {
            if (hasSingleVisionEntry(availableData) && isAloneOnSegment(visibility.getAgent())) {
                return availableData.getAgent().getId() < visibility.getAgent().getId();
            }
            return true;
        }

        // The same tie-break applies to a competitor in front.
        if (visibility.isInFront()) {
            if (hasSingleVisionEntry(availableData) && isAloneOnSegment(visibility.getAgent())) {
                return availableData.getAgent().getId() < visibility.getAgent().getId();
            }
            return true;
        }

        if (sharesAreaWith(availableData, visibility)) {
            return true;
        }

        return false;
    }

    /**
     * False unless the agent's state is exactly BLOCKED; BLOCKED_BY_CAPACITY does not count.
     */
    private boolean isBlockedBy(Agent agent, Agent competitor) {
        LineGuidedTrafficCollisionController.CollisionState state = getTrafficManager().getCollisionState(agent);
        if (state != LineGuidedTrafficCollisionController.CollisionState.BLOCKED) {
            return false;
        }
        List<Agent> blockingAgents = getTrafficManager().getBlockingAgents(agent);
        return blockingAgents.contains(competitor);
    }

    /**
     * False for agents with no delegate or with motion that is not line-guided.
     */
    private boolean isAloneOnSegment(Agent agent) {
        MovingEntityDelegate agentExt = MovingEntityDelegate.findDelegate(agent);
        if (agentExt == null) {
            return false;
        }
        TransporterMovementController movement = agentExt.getMotion();
        if (movement instanceof LineGuidedTransporterData) {
            return hasSingleVisionEntry((LineGuidedTransporterData) movement);
        }
        return false;
    }

    /**
     * True only when the vision has exactly one entry; an empty vision gives false. A fresh
     * iterator is taken on each call.
     */
    private boolean hasSingleVisionEntry(LineGuidedTransporterData data) {
        Iterator<LineGuidedVisionProcessor.AgentVisibility> visibilities = data.getVisionInfo().activeVisibilities();
        if (!visibilities.hasNext()) {
            return false;
        }
        visibilities.next();
        return !visibilities.hasNext();
    }

    /**
     * True when any area this agent occupies is among the competitor's pending areas. A missing
     * extension or an empty set on either side gives false.
     */
    private boolean sharesAreaWith(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility visibility) {
        RestrictedAreaExtension thisArea = RestrictedAreaExtension.tryOf(availableData.getAgent());
        if (thisArea == null || thisArea.getInsideAreaNodes().isEmpty()) {
            return false;
        }
        RestrictedAreaExtension otherArea = RestrictedAreaExtension.tryOf(visibility.getAgent());
        if (otherArea == null || otherArea.getReadyAreaNodes().isEmpty()) {
            return false;
        }
        for (AreaNode area : thisArea.getInsideAreaNodes()) {
            if (otherArea.getReadyAreaNodes().contains(area)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the competitor's own vision entry for the agent has a cached side.
     *
     * @param availableData movement data of the agent looking for potential collisions.
     * @param competitor visible competitor.
     * @return {@code true} when the competitor's entry for the agent has a cached side.
     */
    private boolean isOpposedBy(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility competitor) {
        MovingEntityDelegate agentExt = MovingEntityDelegate.findDelegate(competitor.getAgent());
        if (agentExt == null) {
            return false;
        }
        TransporterMovementController movement = agentExt.getMotion();
        if (movement instanceof LineGuidedTransporterData) {
            return isFlaggedInVision(availableData,
                    (LineGuidedTransporterData) movement);
        }
        return false;
    }

    /**
     * Looks up the competitor's vision entry for the agent.
     *
     * @param availableData movement data of the agent looking for potential collisions.
     * @param data movement data of the competitor.
     * @return {@code true} when the competitor's entry for the agent has a cached side.
     */
    private boolean isFlaggedInVision(LineGuidedTransporterData availableData,
            LineGuidedTransporterData data) {
        Iterator<LineGuidedVisionProcessor.AgentVisibility> visibilities = data.getVisionInfo().activeVisibilities();
        while (visibilities.hasNext()) {
            LineGuidedVisionProcessor.AgentVisibility visibility = visibilities.next();
            // Agents are matched by identity. The first matching entry decides, and no match gives
            // false.
            if (visibility.getAgent() == availableData.getAgent()) {
                return visibility.isTracked();
            }
        }
        return false;
    }

    /**
     * Checks the visibility flag of the competitor's vision entry for the agent.
     *
     * @param availableData movement data of the agent looking for potential collisions.
     * @param competitor visible competitor.
     * @return {@code true} when the competitor's entry for the agent is visible.
     */
    private boolean isYieldingInVision(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility competitor) {
        MovingEntityDelegate agentExt = MovingEntityDelegate.findDelegate(competitor.getAgent());
        if (agentExt == null) {
            return false;
        }
        TransporterMovementController movement = agentExt.getMotion();
        if (movement instanceof LineGuidedTransporterData) {
            LineGuidedTransporterData competitorData = (LineGuidedTransporterData) movement;
            Iterator<LineGuidedVisionProcessor.AgentVisibility> visibilities =
                    competitorData.getVisionInfo().activeVisibilities();
            while (visibilities.hasNext()) {
                LineGuidedVisionProcessor.AgentVisibility reciprocalVisibility = visibilities.next();
                if (reciprocalVisibility.getAgent() == availableData.getAgent()) {
                    return reciprocalVisibility.isVisible();
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Checks whether the agent is in any traffic state other than free.
     *
     * @param agent agent to check
     * @return {@code true} when the agent is not free
     */
    private boolean isOccupied(Agent agent) {
        if (getTrafficManager().getCollisionState(agent) != LineGuidedTrafficCollisionController.CollisionState.FREE) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the agent is blocked by capacity.
     *
     * @param agent agent to check for potential collisions
     * @return {@code true} when the agent waits because of blockage
     */
    private boolean isBlockedByCapacity(Agent agent) {
        if (getTrafficManager().getCollisionState(agent)
                == LineGuidedTrafficCollisionController.CollisionState.BLOCKED_BY_CAPACITY) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the route of the line-guided agent is blocked.
     *
     * @param agent agent to check
     * @return {@code true} if the route is blocked
     */
    private boolean isRouteHeld(Agent agent) {
        MovingEntityDelegate agentExt = MovingEntityDelegate.findDelegate(agent);
        if (agentExt == null) {
            return false;
        }
        TransporterMovementController movement = agentExt.getMotion();
        if (movement instanceof LineGuidedTransporterData) {
            LineGuidedRouteProcessor.RouteInfo routeInfo = ((LineGuidedTransporterData) movement).getRouteInfo();
            return routeInfo.isBlocked();
        }
        return false;
    }

    /**
     * Checks whether the agent has pending restricted area data.
     *
     * @param agent agent to check
     * @return {@code true} if pending data exists
     */
    private boolean hasReservedAreas(Agent agent) {
        RestrictedAreaExtension ext = RestrictedAreaExtension.tryOf(agent);
        if (ext == null) {
            return false;
        }
        return !ext.getReadyAreaData().isEmpty();
    }

    /**
     * Checks whether the competitor is blocked by the agent.
     *
     * @param availableData movement data of the agent looking for potential collisions.
     * @param competitor visible competitor.
     * @return {@code true} when the competitor is blocked by the agent
     */
    private boolean isBlockedPair(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility competitor) {
        return getTrafficManager().isBlockedBy(competitor.getAgent(), availableData.getAgent());
    }

    /**
     * Waits until the collision detection timeout is elapsed and then sets a wait clearance for the
     * competitor.
     *
     * @param availableData movement data of the agent looking for potential collisions.
     * @param competitor visible competitor.
     */
    private void resolveCollision(LineGuidedTransporterData availableData,
            LineGuidedVisionProcessor.AgentVisibility competitor) {

        // For a visible entry no timer is started and no clearance is set.
        if (competitor.isVisible()) {
            return;
        }

        TransporterControl control = getControl();
        // With resolveCollisions off, the collision is reported through control.error.
        if (!control.resolveCollisions) {
            control.error(
                    "Collision detected {agent=%s, competitor=%s, location=%s}",
                    availableData.getAgent(),
                    competitor.getAgent(),
                    RouteLocationDelegate.getExtension(availableData.getAgent()).getRouteLocation());
        }

        CollisionRecord tracker = competitor.getTracker();
        // Times are in seconds, and NaN means unset. waitStart is set on the first call of a wait.
        // timeout is computed only once per tracker: it is kept across clearWaitStart and cleared
        // only by reset().
        double t = movementController.getTime(AgentConstants.SECOND);

        // Example: waitStart 10 s and timeout 5 s. At t = 14 s the agent keeps waiting; from t =
        // 15 s the clearance is set.
        if (Double.isNaN(tracker.waitStart)) {
            tracker.waitStart = t;
            if (Double.isNaN(tracker.timeout)) {
                tracker.timeout = control.collisionDetectionTimeout(availableData.getAgent(), AgentConstants.SECOND);
            }
        }
        // wait until the timeout has elapsed
        if (t - tracker.waitStart < tracker.timeout) {
            return;
        }

        // set wait clearance for the competitor
        double waitClearance = computeClearance(availableData.getAgent(), competitor.getAgent());
        // waitStart is not cleared here, so the clearance is set again on every later call while
        // the agent keeps yielding.
        availableData.getVisionInfo().trackDistance(competitor, waitClearance);
        getControl().incrementCollisions();

        MHLLogger.debug(CollisionResolver.class, "Resolve collision {agent=%s, competitor=%s}",
                new Object[]{availableData.getAgent(), competitor.getAgent()});
    }

    /**
     * Computes clearance value to prevent collisions in the space.
     * @return clearance value in meters
     */
    static double computeClearance(Agent agent, Agent competitor) {
        // current position plus additional reserve
        double minClearance = MovingEntityDelegate.getDelegate(agent).getAbsolutePosition(AgentConstants.METER) + 1.0;
        // Asymmetric: the agent with the higher ID gets the larger margin. Example: position 20 m,
        // lengths 1.5 m and 2 m. Agent ID 5 against 3 gives 21 + 2 * 4 = 29 m; agent ID 3 against
        // 5 gives 21 + 2 * 2 = 25 m.
        double maxScale = 2.0;
        if (agent.getId() > competitor.getId()) { // extend depends on the ID
            maxScale = 4.0;
        }
        return minClearance + Math.max(agent.getLength(AgentConstants.METER), competitor.getLength(AgentConstants.METER))
                * maxScale;
    }

    private TransporterControl getControl() {
        return movementController.getSettings().getTransporterControl();
    }

    LineGuidedTrafficManager getTrafficManager() {
        return movementController.getSettings().getTrafficManager();
    }

    /**
     * The comparison is strict. A NaN distance (never flagged, or after reset) always gives false.
     */
    static boolean isBeyondRecordedDistance(Agent agent, CollisionRecord tracker) {
        if (MovingEntityDelegate.getDelegate(agent).getAbsolutePosition(AgentConstants.METER) > tracker.distance) {
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------
    // Storage data structures
    // ----

    /** Wait state kept for a visible competitor. */
    static class CollisionRecord implements Serializable {

        /** Serialization version. */
        private static final long serialVersionUID = 1L;

        /** Whether the competitor is marked as potential collision. */
        private boolean flagged = false;

        /** Time when the agent started waiting for this competitor. */
        private double waitStart = Double.NaN;

        /** Collision detection timeout. */
        private double timeout = Double.NaN;

        /** Position recorded when the competitor was flagged. */
        private double distance = Double.NaN;

        /** Resets the competitor state to the initial defaults. */
        void reset() {
            // Restores all four fields, including the timeout that clearWaitStart keeps.
            flagged = false;
            waitStart = Double.NaN;
            timeout = Double.NaN;
            distance = Double.NaN;
        }

        /**
         * Only the wait start is cleared; the computed timeout is reused for the next wait.
         */
        void clearWaitStart() {
            waitStart = Double.NaN;
        }

        boolean isFlagged() {
            return flagged;
        }

        /**
         * The distance is compared with the agent's absolute position in meters.
         */
        void markFlagged(double distance) {
            flagged = true;
            this.distance = distance;
        }
    }
}
