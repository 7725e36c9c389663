/*
 * Decides, on each call for a line-guided transporter, whether it should yield to the agents in
 * its vision, and times how long each yield lasts. resolveVisionCollisions goes through the
 * mover's visible entries that have line-guided movement data. For each one it first drops an
 * entry that has passed its distance limit, then either advances the entry's collision timer or
 * clears its start time. Each entry's CollisionState keeps the start time, timeout, distance limit
 * and reported flag from one call to the next, so a wait spans many calls as simulation time
 * advances. When the wait reaches the timeout, the entry's vision distance is widened and the
 * transporter control is told the collision was resolved.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

class LineGuidedCollisionResolver implements Serializable {

  /**
   * Supplies the simulation clock and the settings that give both the transporter control and the
   * traffic controller.
   */
  @MireMexCustomSerialization
  private final transient LineGuidedMovementController controller;

  LineGuidedCollisionResolver(final LineGuidedMovementController controller) {
    this.controller = controller;
  }

  void resolveVisionCollisions(final LineGuidedMovementData mover) {
    for (final Iterator<LineGuidedVisionProcessor.VisibleAgent> iterator = mover.getVisionInfo().iterateVisibleEntries(); iterator.hasNext(); ) {
      LineGuidedVisionProcessor.VisibleAgent agentInfo = iterator.next();
      if (agentInfo.getMovableAgent() == null)
        continue;
      processVisionInfo(mover, agentInfo);
    }

    final Agent agent = mover.getAgent();
    LineGuidedTrafficController trafficCollision = getTrafficController();

    // After the per-entry pass, the mover itself is held if the traffic controller, its route or a
    // restricted area restricts it.
    if (isAgentRestricted(trafficCollision, agent, mover)) {
      final List<Agent> blockingAgents = getTrafficController().getConflictingAgents(agent);
      // The first conflicting agent becomes the owner recorded by suspendForAgent; with no
      // conflicting agent, stop2 suspends with a null owner.
      if (!blockingAgents.isEmpty()) {
        mover.suspendForAgent(blockingAgents.get(0));
      } else {
        mover.stop2();
      }
    }
  }

  /**
   * Entries the mover does not yield to lose their start time, so a later block starts the wait
   * again from zero while the timeout already found is kept.
   */
  private void processVisionInfo(final LineGuidedMovementData mover, final LineGuidedVisionProcessor.VisibleAgent agent) {
    updateBlocking(mover, agent);

    if (shouldYield(mover, agent))
      resolveCollision(mover, agent);
    else
      agent.getMovementState().resetStartTime();
  }

  /**
   * Only entries activated with a distance limit are checked; such an entry is removed once the
   * mover's remaining distance exceeds that limit, for example 6 m remaining against a 5 m limit.
   */
  void updateBlocking(final LineGuidedMovementData mover, LineGuidedVisionProcessor.VisibleAgent agentInfo) {
    final CollisionState state = agentInfo.getMovementState();
    if (!state.isResolving())
      return;

    if (isBeyondLimit(mover, state))
      mover.getVisionInfo().removeVisibleEntry(agentInfo);
  }

  /**
   * Because && binds tighter than ||, a null mover skips only the route check; the
   * pending-collision and restricted-area checks still apply to the agent.
   */
  private boolean isAgentRestricted(LineGuidedTrafficController trafficCollision, Agent agent, LineGuidedMovementData mover) {
    return trafficCollision.hasPendingCollision(agent) ||
           mover != null && mover.getRouteInfo().isRestricted() ||
           RestrictedAreaExtension.hasRestrictedAreas(agent);
  }

  /**
   * Tests run in a fixed order and the first conclusive one decides; reaching the end means no
   * yield.
   */
  private boolean shouldYield(final LineGuidedMovementData mover, LineGuidedVisionProcessor.VisibleAgent agent) {
    if (mover.getTransporterExt().isInactive())
      return false;

    final TransporterExtension flowExt = agent.getGridEntry().getTransporterExtension();

    TransporterState targetFlowState = flowExt.getState();
    // A broken-down competitor is ignored only if it is outside its fleet's registered agents and
    // is neither moving nor already being timed (start time not NaN).
    final boolean flowFailed = TransporterState.MAINTENANCE.equals(targetFlowState) ||
                               TransporterState.CUSTOM_DOWNTIME.equals(targetFlowState) ||
                               TransporterState.FAILED.equals(targetFlowState);
    final boolean inMotion = agent.isMoving() || !Double.isNaN(agent.getMovementState().startTime);
    final boolean inFleet = flowExt.getFleet() != null && flowExt.getFleet().registeredAgents.containsKey(agent.getAgent());
    if (flowFailed && !inFleet && !inMotion)
      return false;

    // Only a blocked, stationary entry can make the mover yield.
    if (!agent.isBlocked())
      return false;

    if (agent.isMoving())
      return false;

    if (agent.isFlagged() && mover.getVisionInfo().isRelatedTo(agent.getAgent()))
      return false;

    LineGuidedTrafficController trafficCollision = getTrafficController();

    // A mover that is itself restricted never yields here; resolveVisionCollisions suspends it
    // separately.
    if (isAgentRestricted(trafficCollision, mover.getAgent(), mover)) {
      return false;
    }

    final Agent competitor = TuggerUtils.resolveAgent(agent);

    if (trafficCollision.isCollidingWith(competitor, mover.getAgent())) {
      return true;
    }

    // A competitor locked by capacity causes a yield when its current path movement lies on a path
    // the mover's route does not contain from its current segment onward.
    if (trafficCollision.isLocked(competitor)) {
      final IMovement competitorMovement = agent.getMovableAgent().getRouteInfo().getActiveMovement();
      if (competitorMovement instanceof PathMovement) {
        if (!mover.isOnPath(((PathMovement) competitorMovement).getPath())) {
          // Locked competitor is on a path outside this transporter's route
          return true;
        }
      }
    }

    if (isAgentRestricted(trafficCollision, competitor, agent.getMovableAgent())) {
      // Other agent has some collision or restricted area blocking.
      if (isCompetitorYielding(mover, agent)) {
        return true;
      }

      if (trafficCollision.isYieldingTo(competitor, mover.getAgent()))
        return true;

      if (agent.isFront()) {
        return true;
      }

      if (isInSameRestrictedArea(mover, competitor)) {
        return true;
      }

    } else { // Other agent has neither collision nor restrictions.
      if (isCompetitorYielding(mover, agent)) {
        // When each of the two sees only the other, exactly one yields: with mover ID 3 and
        // competitor ID 7 the mover yields (3 < 7), while the competitor, evaluating 7 < 3, does
        // not.
        if (isSingleSourceVision(mover) && isSingleSourceEntry(agent)) {
          // Give priority to transporter with lower ID
          return mover.getAgent().getId() < competitor.getId();
        } else {
          return true;
        }
      }

      if (agent.isFront()) {
        if (isSingleSourceVision(mover) && isSingleSourceEntry(agent)) {
          // Give priority to transporter with lower ID
          return mover.getAgent().getId() < competitor.getId();
        } else {
          return true;
        }
      }

      if (isInSameRestrictedArea(mover, competitor))
        return true;
    }

    return false;
  }

  /**
   * Is false when the entry has no line-guided movement data.
   */
  private boolean isSingleSourceEntry(LineGuidedVisionProcessor.VisibleAgent agentInfo) {
    final LineGuidedMovementData competitorMover = agentInfo.getMovableAgent();
    return competitorMover != null && isSingleSourceVision(competitorMover);
  }

  /**
   * Is true only when there is at least one entry and every entry resolves to the same Agent
   * instance; an empty vision gives false.
   */
  private boolean isSingleSourceVision(final LineGuidedMovementData agent) {
    final Iterator<LineGuidedVisionProcessor.VisibleAgent> it = agent.getVisionInfo().iterateVisibleEntries();
    if (!it.hasNext()) return false;
    final Agent first = TuggerUtils.resolveAgent(it.next());
    while (it.hasNext()) {
      final Agent next = TuggerUtils.resolveAgent(it.next());
      if (next != first) return false;
    }
    return true;
  }

  /**
   * Is true when some area node the mover is ready to enter is one the competitor is already
   * inside; a missing extension or an empty node list gives false.
   */
  private boolean isInSameRestrictedArea(final LineGuidedMovementData mover, final Agent competitor) {
    RestrictedAreaExtension restrictedExt = RestrictedAreaExtension.tryOf(mover.getAgent());
    if (restrictedExt == null || restrictedExt.getReadyAreaNodes().isEmpty())
      return false;
    RestrictedAreaExtension competitorExt = RestrictedAreaExtension.tryOf(competitor);
    if (competitorExt == null || competitorExt.getInsideAreaNodes().isEmpty())
      return false;
    for (final AreaNode node : restrictedExt.getReadyAreaNodes()) {
      if (competitorExt.getInsideAreaNodes().contains(node)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the first entry in the competitor's vision that resolves to the mover and returns that
   * entry's blocked flag; with no such entry the competitor is not yielding.
   */
  private boolean isCompetitorYielding(final LineGuidedMovementData mover, final LineGuidedVisionProcessor.VisibleAgent agentInfo) {
    final LineGuidedMovementData competitor = agentInfo.getMovableAgent();
    if (competitor == null)
      return false;

    for (final Iterator<LineGuidedVisionProcessor.VisibleAgent> it = competitor.getVisionInfo().iterateVisibleEntries(); it.hasNext(); ) {
      final LineGuidedVisionProcessor.VisibleAgent next = it.next();
      if (TuggerUtils.resolveAgent(next) == mover.getAgent())
        return next.isBlocked();
    }

    return false;
  }

  private void resolveCollision(final LineGuidedMovementData mover, final LineGuidedVisionProcessor.VisibleAgent agent) {
    // A competitor that is moving or inactive gets no timing.
    if (agent.isMoving() || agent.getMovableAgent().getTransporterExt().isInactive())
      return;

    final TransporterControl control = getTransporterControl();

    // With collision resolution turned off, each detected collision is reported through
    // control.error.
    if (!control.resolveCollisions) {
      control.error("Collision detected {agent=%s, competitor=%s, location=%s}", mover.getAgent(), agent.getAgent(),
              mover.getEndLocation());
    }

    final CollisionState state = agent.getMovementState();

    final double time = controller.timeIn(AgentConstants.SECOND);
    // The first timed call for an entry stores the current time in seconds. The timeout is fetched
    // only once, because resetStartTime leaves it in place for later waits.
    if (Double.isNaN(state.startTime)) {
      state.startTime = time;
      if (Double.isNaN(state.timeout)) {
        state.timeout = control.collisionDetectionTimeout(mover.getAgent(), AgentConstants.SECOND);
      }
    }

    final double delay = time - state.startTime;

    // report raises the collision event once per state, until reset clears the reported flag.
    state.report(control, mover.getAgent(), agent.getAgent(), RouteLocationDelegate.getExtension(mover.getAgent()).getCurrentLocation());

    // With a start time of 10 s and a timeout of 5 s, a call at 12 s returns here and a call at 15
    // s goes on to resolve.
    if (delay < state.timeout)
      return;

    final double maxEndDistance = computeCollisionDelay(mover, agent.getAgent());
    mover.getVisionInfo().updateEntry(agent, maxEndDistance);

    getTransporterControl().onCollisionResolved();

    MHLLogger.debug(LineGuidedCollisionResolver.class, "Resolve collision {agent=%s, competitor=%s}", mover
            .getAgent(), agent.getAgent());
  }

  /**
   * The result is the remaining distance plus 1 m plus a coefficient times the longer of the two
   * total lengths. The coefficient is 4 when the mover's ID is higher and 2 otherwise, including
   * equal IDs. With 3 m remaining and lengths 1.5 m and 2 m, IDs 8 vs 5 give 3 + 1 + 4 × 2 = 12 m,
   * and IDs 2 vs 5 give 8 m.
   */
  static double computeCollisionDelay(final LineGuidedMovementData mover, final Agent competitor) {
    double coefficient = 2.0;

    if (mover.getAgent().getId() > competitor.getId()) {
      coefficient = 4.0;
    }

    return mover.getRemainingDistance() + 1.0 + coefficient *
           Math.max(TuggerUtils.getTotalLength(mover.getAgent(), AgentConstants.METER),
                   TuggerUtils.getTotalLength(competitor, AgentConstants.METER));
  }

  private TransporterControl getTransporterControl() {
    return controller.getSettings().getTransporterControl();
  }

  LineGuidedTrafficController getTrafficController() {
    return controller.getSettings().getTrafficController();
  }

  /**
   * While the limit is still NaN the comparison is false, so entries that were never activated are
   * never removed by this check.
   */
  static boolean isBeyondLimit(final LineGuidedMovementData mover, final CollisionState state) {
    return mover.getRemainingDistance() > state.distanceLimit;
  }

  /**
   * Holds the waiting state of one vision entry; NaN marks a time, timeout or limit that has not
   * been set yet.
   */
  static class CollisionState implements Serializable {

    private boolean pending = false;
    private boolean reported = false;
    private double startTime = Double.NaN;
    private double timeout = Double.NaN;
    private double distanceLimit = Double.NaN;

    /**
     * Clears every field, including the reported flag, so a later collision raises a new event.
     */
    void reset() {
      this.pending = false;
      this.reported = false;
      this.startTime = Double.NaN;
      this.timeout = Double.NaN;
      this.distanceLimit = Double.NaN;
    }

    void resetStartTime() {
      this.startTime = Double.NaN;
    }

    boolean isResolving() {
      return pending;
    }

    /**
     * The remaining distance at activation becomes the limit that isBeyondLimit compares against.
     */
    void activate(double remainingDistance) {
      this.pending = true;
      this.distanceLimit = remainingDistance;
    }

    void report(TransporterControl control, Agent mover, Agent agent, IRouteLocation location) {
      if (this.reported)
        return;

      this.reported = true;

      new CollisionEvent(control, mover, agent, location, startTime).execute();
    }

    private static final long serialVersionUID = 1;
  }

  /**
   * Carries one collision's data to the event executor; execute hands it to control.onCollision.
   */
  private static class CollisionEvent extends EventExecutor.Event {

    private final TransporterControl control;
    private final Agent agent;
    private final Agent competitor;
    private final IRouteLocation location;
    private final double delay;

    CollisionEvent(TransporterControl control, Agent agent, Agent competitor, IRouteLocation location,
                   double startTime) {
      this.control = control;
      this.agent = agent;
      this.competitor = competitor;
      this.location = location;
      this.delay = startTime;
    }

    @Override
    void execute() {
      control.onCollision(agent, competitor, location, delay);
    }
  }

  private static final long serialVersionUID = 1L;
}
