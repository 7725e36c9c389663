package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;

import java.io.Serializable;
import java.util.Iterator;

/**
 * <b>Internal class.</b> Resolves collisions between line-guided AGVs on the material flow network.
 *
 * <p>For each opponent in the vision of an agent the resolver decides whether the agent
 * has to hold back. Resolution starts only after the collision detection timeout has
 * elapsed, and the opponent is released once the agent has passed the recorded path position.
 */
class LineGuidedCollisionResolver implements Serializable {

	/**
	 * Fixed version number for this serializable class; changing it breaks reading previously
	 * saved state.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not written with the object; the annotation marks it for the library's
	 * custom serialization.
	 */
	@MireMexCustomSerialization
	private final transient LineGuidedMovementController controller;

	LineGuidedCollisionResolver(LineGuidedMovementController controller) {
		this.controller = controller;
	}

	/**
	 * Iterates over all opponents in the current vision and resolves collisions with
	 * those moving along line-guided routes.
	 */
	void checkCollisions(LineGuidedMovementData me) {
		Iterator<LineGuidedVisionProcessor.OpponentInfo> iterator = me.getVisionInfo().opponentIterator();
		while (iterator.hasNext()) {
			LineGuidedVisionProcessor.OpponentInfo oppInfo = iterator.next();
			Agent opponent = oppInfo.getAgent();
			// Only opponents that move along line-guided routes are resolved; other movers in the
			// vision are skipped.
			if (MovementDelegate.fromAgent(opponent).getMovement() instanceof LineGuidedMovementData) {
				processCollision(me, oppInfo);
			}
		}
	}

	private void processCollision(LineGuidedMovementData me, LineGuidedVisionProcessor.OpponentInfo opp) {
		// Release runs first, so an opponent whose recorded position has been passed is freed
		// before it is considered again.
		releaseCompetitor(me, opp);
		if (needsResolution(me, opp)) {
			resolveCollision(me, opp);
		} else {
			// no resolution needed -- reset the blocked timer
			opp.getCollisionState().clearBlockedTime();
		}
	}

	/**
	 * Releases the competitor once the agent has moved past the path position
	 * recorded when the resolution started.
	 */
	void releaseCompetitor(LineGuidedMovementData me, LineGuidedVisionProcessor.OpponentInfo opp) {
		CollisionState state = opp.getCollisionState();
		if (!state.isStarted())
			return;

		if (isDistanceExceeded(me.getAgent(), state)) {
			me.getVisionInfo().release(opp);
		}
	}

	private boolean needsResolution(LineGuidedMovementData me, LineGuidedVisionProcessor.OpponentInfo opp) {
		TransporterExtension oppExt = (TransporterExtension) opp.getAgent().ext(TransporterExtension.class);
		boolean oppTransporterInFailedState =
			oppExt.getState() == TransporterState.MAINTENANCE ||
			((TransporterExtension) opp.getAgent().ext(TransporterExtension.class)).getState() == TransporterState.CUSTOM_DOWNTIME ||
			((TransporterExtension) opp.getAgent().ext(TransporterExtension.class)).getState() == TransporterState.FAILED;
		// A pending timer or a finished resolution means handling is already under way, so a
		// failed opponent is not ignored then.
		boolean hasCollisionTimer = opp.isResolved() || !Double.isNaN(opp.getCollisionState().blockedSince);
		boolean inFleetDowntime = oppExt.getFleet().downtimes.containsKey(opp.getAgent());

		// a failed opponent without pending collision handling is ignored
		if (oppTransporterInFailedState && !inFleetDowntime && !hasCollisionTimer)
			return false;
		if (!opp.isColliding())
			return false;
		if (opp.isResolved())
			return false;

		// This agent only ever yields while it is itself free, not at its route end and without
		// ready restricted areas; otherwise it never resolves.
		if (!isBlockedState(me.getAgent()) && !hasRouteEnd(me.getAgent()) && !hasAreaRestrictions(me.getAgent())) {
			// The opponent is blocked by us
			if (isBlockedBy(opp.getAgent(), me.getAgent()))
				return true;
			// The opponent waits for capacity on a path we are not on
			if (isBlockedByCapacity(opp.getAgent())) {
				IMovement oppMovement = ((LineGuidedMovementData) MovementDelegate.fromAgent(opp.getAgent()).getMovement()).getRouteInfo().getActiveMovement();
				if (oppMovement instanceof PathMovement) {
					if (!me.isOnPath(((PathMovement) oppMovement).getPath())) {
						return true;
					}
				}
			}

			// A stopped opponent cannot get out of the way, so this agent yields if either side
			// reports a conflict.
			if (isBlockedState(opp.getAgent()) || hasRouteEnd(opp.getAgent()) || hasAreaRestrictions(opp.getAgent())) {
				if (isWaitingFor(me, opp))
					return true;
				if (isConflicting(me, opp))
					return true;
				if (opp.isCritical())
					return true;
				if (sharesRestrictedArea(me, opp))
					return true;
				return false;
			}

			// --- Movement case ---
			// When both agents see only each other, the agent IDs decide which one resolves.
			if (isWaitingFor(me, opp)) {
				// If both agents see only each other, only the one with the lower ID yields, so
				// the two never wait for each other at the same time.
				if (hasSingleVision(me) && isSingleVisionAgent(opp.getAgent())) {
					return me.getAgent().getId() < opp.getAgent().getId();
				}
				return true;
			}
			if (opp.isCritical()) {
				if (hasSingleVision(me) && isSingleVisionAgent(opp.getAgent())) {
					return me.getAgent().getId() < opp.getAgent().getId();
				}
				return true;
			}
			if (sharesRestrictedArea(me, opp)) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean isBlockedBy(Agent agent, Agent competitor) {
		if (getTrafficController().getCollisionState(agent) != LineGuidedTrafficCollisionController.BlockState.BLOCKED) {
			return false;
		}
		return getTrafficController().getCollidingAgents(agent).contains(competitor);
	}

	private boolean isSingleVisionAgent(Agent agent) {
		MovementDelegate del = MovementDelegate.fromAgentOrNull(agent);
		if (del == null) return false;
		Mover mv = del.getMovement();
		if (mv instanceof LineGuidedMovementData) {
			return hasSingleVision((LineGuidedMovementData) mv);
		}
		return false;
	}

	/**
	 * True only for exactly one opponent; an empty vision gives false.
	 */
	private boolean hasSingleVision(LineGuidedMovementData data) {
		Iterator<LineGuidedVisionProcessor.OpponentInfo> it = data.getVisionInfo().opponentIterator();
		if (!it.hasNext()) {
			return false;
		}
		it.next();
		return !it.hasNext();
	}

	private boolean sharesRestrictedArea(LineGuidedMovementData me, LineGuidedVisionProcessor.OpponentInfo opp) {
		RestrictedAreaExtension myRaExt = RestrictedAreaExtension.tryOf(me.getAgent());
		if (myRaExt == null || myRaExt.getInsideAreaNodes().isEmpty())
			return false;

		RestrictedAreaExtension oppRaExt = RestrictedAreaExtension.tryOf(opp.getAgent());
		if (oppRaExt == null || oppRaExt.getReadyAreaNodes().isEmpty())
			return false;

		for (AreaNode node : myRaExt.getInsideAreaNodes()) {
			if (oppRaExt.getReadyAreaNodes().contains(node))
				return true;
		}
		return false;
	}

	private boolean isWaitingFor(LineGuidedMovementData me, LineGuidedVisionProcessor.OpponentInfo opp) {
		MovementDelegate oppDelegate = MovementDelegate.fromAgentOrNull(opp.getAgent());
		if (oppDelegate == null)
			return false;

		Mover oppMover = oppDelegate.getMovement();
		if (oppMover instanceof LineGuidedMovementData) {
			LineGuidedMovementData oppData = (LineGuidedMovementData) oppMover;
			return isYieldingTo(me, oppData);
		}

		return false;
	}

	/**
	 * Looks at the opponent's view of this agent; if the opponent does not see it, the result is
	 * false.
	 */
	private boolean isYieldingTo(LineGuidedMovementData me, LineGuidedMovementData opponentMovement) {
		// Finds the opponent's vision entry for this agent and returns whether it reports a collision.
		Iterator<LineGuidedVisionProcessor.OpponentInfo> it = opponentMovement.getVisionInfo().opponentIterator();
		while (it.hasNext()) {
			LineGuidedVisionProcessor.OpponentInfo oppInfo = it.next();
			if (oppInfo.getAgent() == me.getAgent()) {
				return oppInfo.isColliding();
			}
		}
		return false;
	}

	/**
	 * True only if the opponent has already resolved against this agent; the loop stops at the
	 * first entry for this agent.
	 */
	private boolean competitorHasPriority(LineGuidedMovementData me, LineGuidedVisionProcessor.OpponentInfo opp) {
		MovementDelegate oppDelegate = MovementDelegate.fromAgentOrNull(opp.getAgent());
		if (oppDelegate == null)
			return false;

		Mover oppMover = oppDelegate.getMovement();
		if (oppMover instanceof LineGuidedMovementData) {
			LineGuidedMovementData oppData = (LineGuidedMovementData) oppMover;

			Iterator<LineGuidedVisionProcessor.OpponentInfo> it = oppData.getVisionInfo().opponentIterator();
			while (it.hasNext()) {
				LineGuidedVisionProcessor.OpponentInfo oppInfo = it.next();
				if (oppInfo.getAgent() == me.getAgent()) {
					if (oppInfo.isResolved()) {
						return true;
					}
					break;
				}
			}
		}

		return false;
	}

	private boolean isBlockedState(Agent competitor) {
		// Any state other than FREE counts as blocked, including BLOCKED_BY_CAPACITY.
		if (getTrafficController().getCollisionState(competitor) != LineGuidedTrafficCollisionController.BlockState.FREE) return true;
		return false;
	}
	private boolean isBlockedByCapacity(Agent agent) {
		if (getTrafficController().getCollisionState(agent) == LineGuidedTrafficCollisionController.BlockState.BLOCKED_BY_CAPACITY) {
			return true;
		}
		return false;
	}

	private boolean hasRouteEnd(Agent agent) {
		MovementDelegate delegate = MovementDelegate.fromAgentOrNull(agent);
		if (delegate == null)
			return false;
		Mover m = delegate.getMovement();
		if (m instanceof LineGuidedMovementData) {
			LineGuidedMovementData data = (LineGuidedMovementData) m;
			return data.getRouteInfo().isAtRouteEnd();
		}
		return false;
	}

	private boolean hasAreaRestrictions(Agent agent) {
		RestrictedAreaExtension raExt = RestrictedAreaExtension.tryOf(agent);
		if (raExt == null)
			return false;
		return !raExt.getReadyAreaData().isEmpty();
	}

	private boolean isConflicting(LineGuidedMovementData me, LineGuidedVisionProcessor.OpponentInfo opp) {
		return getTrafficController().isColliding(opp.getAgent(), me.getAgent());
	}

	private void resolveCollision(LineGuidedMovementData movement, LineGuidedVisionProcessor.OpponentInfo oppInfo) {
		if (oppInfo.isResolved()) {
			return;
		}

		TransporterControl transporterControl = getControl();
		if (!transporterControl.resolveCollisions) {
			transporterControl.error("Collision detected {agent=%s, competitor=%s, location=%s}",
					movement.getAgent(),
					oppInfo.getAgent(),
					RouteLocationDelegate.getFor(movement.getAgent()).getRouteLocation());
		}

		// Wait for the collision detection timeout before resolving
		CollisionState state = oppInfo.getCollisionState();
		// Times are kept in seconds so that they compare with the timeout, which is also in
		// seconds.
		double currentTime = controller.getTime(AgentConstants.SECOND);
		// The start time is set only on first detection; clearBlockedTime resets it but keeps the
		// timeout, so the timeout is computed once per opponent.
		if (Double.isNaN(state.blockedSince)) {
			state.blockedSince = currentTime;
			if (Double.isNaN(state.timeout)) {
				state.timeout = transporterControl.collisionDetectionTimeout(movement.getAgent(), AgentConstants.SECOND);
			}
		}
		// Example: blocked since 10 s with a 3 s timeout, resolution starts at 13 s or later.
		if (currentTime - state.blockedSince < state.timeout) {
			return;
		}

		// This is an absolute path position in meters, not a distance from the agent.
		double safeDistance = computeSafeDistance(movement.getAgent(), oppInfo.getAgent());

		movement.getVisionInfo().startResolution(oppInfo, safeDistance);

		getControl().onCollisionResolved();
		MHLLogger.debug(LineGuidedCollisionResolver.class, "Resolve collision {agent=%s, competitor=%s}", new Object[]{movement.getAgent(), oppInfo.getAgent()});
	}

	/**
	 * Computes the path position the agent has to pass before the opponent is released:
	 * the current path position plus a margin of one meter and a multiple of the longer
	 * of both agent lengths.
	 *
	 * <ul>
	 *   <li><b>Lower ID</b>: {@code margin + 2.0 × maxLength}
	 *   <li><b>Higher ID</b>: {@code margin + 4.0 × maxLength}
	 * </ul>
	 */
	static double computeSafeDistance(Agent agent, Agent opponent) {
		final double margin = 1.0;
		double agentCurrPos = MovementDelegate.fromAgent(agent).getPathPosition(AgentConstants.METER) + margin;
		double coef = 2.;
		// With equal IDs the factor stays 2; the higher-ID agent holds its opponent longer.
		if (agent.getId() > opponent.getId()) {
			coef = 4.;
		}
		// Example: position 20 m, lengths 1.5 m and 2 m; lower ID gives 20 + 1 + 4 = 25 m, higher
		// ID 20 + 1 + 8 = 29 m.
		double diff = Math.max(agent.getLength(AgentConstants.METER), opponent.getLength(AgentConstants.METER)) * coef;
		agentCurrPos = agentCurrPos + diff;
		return agentCurrPos;
	}

	private TransporterControl getControl() {
		return controller.getContext().getTransporterControl();
	}

	LineGuidedTrafficManager getTrafficController() {
		return controller.getContext().getTrafficManager();
	}

	/* +++++++++++++++++++ collision state machine  ++++++++++++++++++++++++++++ */

	/**
	 * Collision resolution state kept for a single opponent.
	 */
	static class CollisionState implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Whether the resolution has been started. */
		private boolean started = false;
		/** Simulation time when the collision was first detected. */
		private double blockedSince = Double.NaN;
		/** Delay before the resolver is allowed to force collision resolution. */
		private double timeout = Double.NaN;
		/** Path position the agent has to pass to release the opponent. */
		private double startTime = Double.NaN;

		void reset() {
			started = false;
			blockedSince = Double.NaN;
			timeout = Double.NaN;
			startTime = Double.NaN;
		}

		/**
		 * Keeps started and timeout, so a later block reuses the same timeout.
		 */
		void clearBlockedTime() {
			blockedSince = Double.NaN;
		}

		boolean isStarted() {
			return started;
		}

		void start(double startTime) {
			started = true;
			this.startTime = startTime;
		}
	}

	static boolean isDistanceExceeded(Agent me, CollisionState state) {
		double currentPos = MovementDelegate.fromAgent(me).getPathPosition(AgentConstants.METER);
		// Strictly greater; while the stored position is NaN the comparison is false, so nothing
		// is released.
		if (currentPos > state.startTime) {
			return true;
		}
		return false;
	}
}
