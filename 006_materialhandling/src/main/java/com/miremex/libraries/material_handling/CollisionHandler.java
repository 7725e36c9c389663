/*
 * Decides, for each vision record of a line-guided transporter, whether the transporter must yield
 * to a competitor, and stops it once a timeout has passed. handleVision walks the transporter's
 * vision records. For each record that has a competitor transporter, it first drops a scheduled
 * stop the transporter has already driven past. shouldYield then applies a chain of exemption,
 * priority, reciprocal-block and restricted-area rules. resolveCollision times the conflict in the
 * record's CollisionState and then calls stopAt with a safety distance. The policy and control
 * settings are read from the owning controller on every call.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.libraries.material_handling.LineGuidedVisionProcessor.VisionRecord;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class CollisionHandler implements Serializable {

    /**
     * Carries the arguments of one collision notification; execute forwards them unchanged to
     * TransporterControl.onCollision.
     */
    private static class CollisionEvent extends EventExecutor.Task {
        private final TransporterControl control;
        private final Agent agent;
        private final Agent competitor;
        private final IRouteLocation location;
        private final double delay;

        CollisionEvent(TransporterControl control, final Agent agent,
                final Agent competitor, final IRouteLocation location, final double timeout) {
            this.control = control;
            this.agent = agent;
            this.competitor = competitor;
            this.location = location;
            this.delay = timeout;
        }

        @Override
        void execute() {
            control.onCollision(this.agent, this.competitor, this.location, this.delay);
        }
    }

    /**
     * Per-record bookkeeping: startTime marks when yielding began (NaN while not yielding),
     * timeout is the wait before a stop is issued, delay is the distance at which a scheduled stop
     * lapses, and executed limits the notification to once until reset.
     */
    static class CollisionState implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean scheduled = false;
        private boolean executed = false;
        private double startTime = Double.NaN;
        private double timeout = Double.NaN;
        private double delay = Double.NaN;

        void reset() {
            this.scheduled = false;
            this.executed = false;
            this.startTime = Double.NaN;
            this.timeout = Double.NaN;
            this.delay = Double.NaN;
        }

        /**
         * Restarts only the yield timer, keeping timeout and executed, so a later conflict on the
         * same record waits a full timeout again without a second notification.
         */
        void clearStartTime() {
            this.startTime = Double.NaN;
        }

        boolean isScheduled() {
            return this.scheduled;
        }

        void schedule(double delay) {
            this.scheduled = true;
            this.delay = delay;
        }

        /**
         * Runs the notification synchronously, at most once per state; the state's timeout is
         * passed as the event's delay argument.
         */
        void fire(TransporterControl control, Agent agent, Agent competitor, IRouteLocation location) {
            if (executed) return;

            this.executed = true;

            new CollisionEvent(control, agent, competitor, location, this.timeout).execute();
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * The controller owning this instance
     */
    @MireMexCustomSerialization
    private final transient LineGuidedMovementController controller;

    /**
     * Constructs the handler for the specified controller
     * @param controller    the requesting controller
     */
    CollisionHandler(final LineGuidedMovementController controller) {
        this.controller = controller;
    }

    void handleVision(final LineGuidedTransporterData transporter) {
        // Detect collisions and resolve conflicts
        for (Iterator<VisionRecord> it = transporter.getVisionProcessor().recordIterator(); it.hasNext(); ) {
            VisionRecord record = it.next();

            if (record.getCompetitorTransporter() != null) {
                handleCompetitor(transporter, record);
            }
        }

        final Agent agent = transporter.getAgent();

        // For an exempt agent, records the first blocking agent the policy reports, or clears it
        // when the list is empty.
        if (isExempt(getPolicy(), agent, transporter)) {
            final List<Agent> agents = getPolicy().getBlockingAgents(agent);

            if (!agents.isEmpty()) {
                transporter.setBlockingAgent(agents.get(0));
            } else {
                transporter.clearBlockingAgent();
            }
        }
    }

    private void handleCompetitor(final LineGuidedTransporterData transporter, final VisionRecord record) {
        prepareCompetitor(transporter, record);

        // Clearing the start time whenever the transporter need not yield means the timeout counts
        // only an uninterrupted stretch of yielding.
        if (shouldYield(transporter, record)) {
            resolveCollision(transporter, record);
        } else {
            record.getCollisionState().clearStartTime();
        }
    }

    void prepareCompetitor(
            final LineGuidedTransporterData transporter,
            final VisionRecord record) {
        CollisionState state = record.getCollisionState();

        // Only records with a scheduled stop can go stale; the stop is cancelled before the yield
        // decision once the transporter's distance passes the state's delay.
        if (!state.isScheduled()) return;

        if (isTimedOut(transporter, state)) { // outdated
            transporter.getVisionProcessor().cancelStop(record);
        }
    }

    /**
     * True if the policy exempts the agent, the transporter's motion is exempt, or the agent has
     * restricted areas; a null transporter skips only the motion check.
     */
    private boolean isExempt(RouteMovementHelper helper, Agent agent, LineGuidedTransporterData transporter) {
        if (helper.isExempt(agent)) {
            return true;
        }

        if (transporter != null && transporter.getMotion().isExempt()) {
            return true;
        }

        if (RestrictedAreaExtension.hasRestrictedAreas(agent)) {
            return true;
        }

        return false;
    }

    /**
     * Decides whether the transporter has to stop to resolve the collision
     * with the competitor of the given vision record.
     *
     * @param transporter vehicle
     * @param record vision record
     * @return {@code true} in case collision should be resolved
     */
    private boolean shouldYield(LineGuidedTransporterData transporter, VisionRecord record) {
        if (transporter.getTransporterExt().ignoresCollisions()) {
            return false;
        }

        final TransporterExtension estigma = record.getCompetitorInfo().getTransporterExt();
        final TransporterState competitorState = estigma.getState();
        final boolean isCompetitorDegraded = competitorState == TransporterState.MAINTENANCE ||
                competitorState == TransporterState.CUSTOM_DOWNTIME || competitorState == TransporterState.FAILED;
        final boolean isTimeKnown = record.isIgnored() || !Double.isNaN(record.getCollisionState().startTime);
        final boolean isManaged = estigma.getFleet() != null
                ? estigma.getFleet().assignedTransporters.containsKey(record.getCompetitor()) : false;

        // A degraded competitor that is not among its fleet's assigned transporters is passed,
        // unless the record is ignored or a yield timer is already running; in that case the later
        // checks decide.
        if (isCompetitorDegraded && !isManaged && !isTimeKnown) {
            return false;
        }

        if (!record.isBlocking()) {
            return false;
        }

        if (record.isIgnored()) {
            return false;
        }

        if (record.isFollowing() && transporter.getVisionProcessor().isSameConvoy(record.getCompetitor())) {
            return false;
        }

        final RouteMovementHelper helper = getPolicy();

        if (isExempt(helper, transporter.getAgent(), transporter)) {
            return false;
        }

        // The rules below compare against the lead agent of the record, not the record's
        // competitor directly.
        final Agent agent = TuggerUtils.getLeadAgent(record);

        if (helper.hasPriority(agent, transporter.getAgent())) {
            return true;
        }

        if (helper.isTugger(agent)) {
            final IMovement movement = record.getCompetitorTransporter().getMotion().getMovement();

            // A tugger lead whose competitor follows a path the transporter is not on makes the
            // transporter yield.
            if (movement instanceof PathMovement && !transporter.isOnPath(((PathMovement) movement).getPath())) {
                return true;
            }
        }

        if (isExempt(helper, agent, record.getCompetitorTransporter())) { // exempted:
            if (isReciprocalBlock(transporter, record)) {
                return true;
            }

            if (helper.precedes(agent, transporter.getAgent())) {
                return true;
            } else if (record.hasArrived()) {
                return true;
            } else if (sharesRestrictedArea(transporter, agent)) {
                return true;
            }
        } else { // not exempted:
            // When both block each other, or the competitor has arrived, the transporter yields
            // unless each side sees only one lead agent. In that case the lower id yields: for ids
            // 3 and 7 facing only each other, 3 stops and 7 keeps moving.
            if (isReciprocalBlock(transporter, record)) {

                if (!allCompetitorsShareAgent(transporter) || !hasUniformCompetitors(record)) {
                    return true;
                }

                return transporter.getAgent().getId() < agent.getId(); // the lower id yields
            } else if (record.hasArrived()) {

                if (!allCompetitorsShareAgent(transporter) || !hasUniformCompetitors(record)) {
                    return true;
                }

                return transporter.getAgent().getId() < agent.getId(); // the lower id yields
            }

            if (sharesRestrictedArea(transporter, agent)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUniformCompetitors(VisionRecord record) {
        final LineGuidedTransporterData competitor = record.getCompetitorTransporter();

        // A record without a competitor transporter counts as non-uniform, which forces a yield in
        // shouldYield.
        return competitor != null ? allCompetitorsShareAgent(competitor) : false;
    }

    /**
     * Lead agents are compared by reference; an empty record list gives false.
     */
    private boolean allCompetitorsShareAgent(LineGuidedTransporterData transporter) {
        Iterator<VisionRecord> iterator = transporter.getVisionProcessor().recordIterator();

        if (!iterator.hasNext()) {
            return false;
        }

        final Agent referenceAgent = TuggerUtils.getLeadAgent(iterator.next());

        while (iterator.hasNext()) {
            Agent another = TuggerUtils.getLeadAgent(iterator.next());

            if (another != referenceAgent) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when any area node the transporter is inside is also a ready node of the competitor.
     */
    private boolean sharesRestrictedArea(LineGuidedTransporterData agentTransporter, Agent competitor) {
        final RestrictedAreaExtension extension1 = RestrictedAreaExtension.tryOf(
                agentTransporter.getAgent());

        if (extension1 != null && !extension1.getInsideAreaNodes().isEmpty()) {
            final RestrictedAreaExtension extension2 = RestrictedAreaExtension.tryOf(competitor);

            if (extension2 != null && !extension2.getReadyAreaNodes().isEmpty()) {
                final Collection<AreaNode> intersection = extension1.getInsideAreaNodes();

                for (AreaNode node : intersection) {
                    if (extension2.getReadyAreaNodes().contains(node)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the first record in the competitor's vision whose lead agent is this transporter's
     * agent and returns whether that record blocks; no competitor transporter, or no such record,
     * gives false.
     */
    private boolean isReciprocalBlock(LineGuidedTransporterData agentTransporter, VisionRecord record) {
        LineGuidedTransporterData competitor = record.getCompetitorTransporter();

        if (competitor != null) {
            for (Iterator<VisionRecord> it = competitor.getVisionProcessor().recordIterator(); it.hasNext(); ) {
                VisionRecord another = it.next();

                if (TuggerUtils.getLeadAgent(another) == agentTransporter.getAgent()) {
                    return another.isBlocking();
                }
            }
        }

        return false;
    }

    private void resolveCollision(LineGuidedTransporterData transporter, VisionRecord record) {
        if (record.isIgnored() || record.getCompetitorTransporter().getTransporterExt().ignoresCollisions()) {
            return;
        }

        final TransporterControl control = getControl();

        // With collision resolution disabled, a detected collision is reported as an error through
        // the control.
        if (!control.resolveCollisions) {
            control.error("Collision detected {agent=%s, competitor=%s, location=%s}", transporter.getAgent(),
                    record.getCompetitor(), transporter.getLocation());
        }

        final CollisionState state = record.getCollisionState();
        final double time = controller.timeIn(AgentConstants.SECOND);

        // The timer starts on the first yielding call. The timeout is looked up only while unset,
        // so it survives clearStartTime and is recomputed only after reset.
        if (Double.isNaN(state.startTime)) {
            state.startTime = time;
            if (Double.isNaN(state.timeout)) {
                state.timeout = control.collisionDetectionTimeout(transporter.getAgent(), AgentConstants.SECOND);
            }
        }

        final double collisionTime = time - state.startTime;

        // The notification fires on the first yielding call, before the timeout check, and not
        // again until reset.
        state.fire(control, transporter.getAgent(), record.getCompetitor(),
                AgentRoutePosition.of(transporter.getAgent()).getRouteLocation());

        // With a start at 100 s and a 5 s timeout, calls up to just under 105 s return here, and
        // the first call at 105 s or later issues the stop.
        if (collisionTime < state.timeout) {
            return;
        }

        final double delay = computeSafetyDistance(transporter, record.getCompetitor());

        transporter.getVisionProcessor().stopAt(record, delay);

        getControl().notifyCollisionResolved();

        MHLLogger.debug(CollisionHandler.class, "Resolve collision {agent=%s, competitor=%s}",
                new Object[] { transporter.getAgent(), record.getCompetitor() });
    }

    /**
     * Stop distance beyond the transporter's current distance: distance + 1 plus the longer of the
     * two lengths in meters, times 2, or times 4 for the higher id. With distance 10 and lengths 2
     * and 3, the lower id gets 11 + 3*2 = 17 and the higher gets 11 + 3*4 = 23, so the two stop at
     * different points.
     */
    static double computeSafetyDistance(LineGuidedTransporterData transporter, Agent competitor) {
        double stopPoint = transporter.getDistance() + 1;
        double multiplier = 2;

        // larger margin for the transporter with the higher id
        if (transporter.getAgent().getId() > competitor.getId()) {
            multiplier = 4;
        }

        double minDistance = Math.max(TuggerUtils.getLength(transporter.getAgent(), AgentConstants.METER),
                TuggerUtils.getLength(competitor, AgentConstants.METER));

        return stopPoint + minDistance * multiplier;
    }

    private TransporterControl getControl() {
        return controller.getSettings().getTransporterControl();
    }

    RouteMovementHelper getPolicy() {
        return controller.getSettings().getMovementHelper();
    }

    /**
     * A stop scheduled at distance delay lapses once the transporter's distance exceeds it; while
     * delay is NaN the comparison is false.
     */
    static boolean isTimedOut(LineGuidedTransporterData transporter, CollisionState state) {
        return transporter.getDistance() > state.delay;
    }
}
