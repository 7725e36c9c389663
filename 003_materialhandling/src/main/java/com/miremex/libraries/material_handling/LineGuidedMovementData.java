/*
 * Holds the per-agent movement state of a line-guided transporter and passes control calls on to
 * the shared movement controller. Route, motion and vision data live in their own objects, built
 * once in the constructor. Speed and length come from the motion data, and start goes to the route
 * data. Pause, resume, stop and state changes go to the controller, with this object as the
 * argument. The class also feeds collision handling: it adds agents to the vision that cannot see
 * this agent, and it lists the restricted areas the route enters ahead.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class LineGuidedMovementData implements ITransporterMovementData {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient LineGuidedMovementController controller;
	@MireMexCustomSerialization
	private final transient Agent agent;
	private final LineGuidedRouteProcessor.RouteInfo routeInfo;
	private final LineGuidedMotionProcessor.MotionInfo motion;
	private final LineGuidedVisionProcessor.VisionInfo vision;
	/**
	 * Lazily computed stop distance from TransporterUtils.computeStopDistance. NaN marks it as not
	 * yet computed; resume and stop reset it to NaN.
	 */
	private double cachedLength = Double.NaN;
	/**
	 * Snapshot of the transporter state, refreshed only by updateState, so it can lag behind
	 * TransporterExtension until that is called.
	 */
	private TransporterState state;

	LineGuidedMovementData(LineGuidedMovementController controller, Agent agent) {
		this.controller = controller;
		this.agent = agent;

		// The route and motion data get this object as their owner, while the vision data gets
		// only the agent.
		routeInfo = new LineGuidedRouteProcessor.RouteInfo(this);
		motion = new LineGuidedMotionProcessor.MotionInfo(this);
		vision = new LineGuidedVisionProcessor.VisionInfo(agent);
	}

	void resetRoute() {
		routeInfo.reset();
	}

	void updateState() {
		state = TransporterExtension.ext(agent).getState();
	}

	Agent getAgent() {
		return agent;
	}

	TransporterState getLastState() {
		return state;
	}

	RouteData getRoute() {
		return getRouteInfo().getRoute();
	}

	double getTraveled(LengthUnits units) {
		return AgentConstants.METER.convertTo(getMotion().getTraveledDistance(), units);
	}

	LineGuidedRouteProcessor.RouteInfo getRouteInfo() {
		return routeInfo;
	}

	LineGuidedMotionProcessor.MotionInfo getMotion() {
		return motion;
	}

	double getSafetyLength() {
		// Computed on first use and then reused until resume or stop clears the cache, so a stop
		// distance that depends on speed limits is recomputed after those calls.
		if (Double.isNaN(cachedLength)) {
			cachedLength = TransporterUtils.computeStopDistance(agent);
		}
		return cachedLength;
	}

	double getAgentLength(LengthUnits units) {
		return TransporterExtension.ext(agent).getBodyLength(units);
	}

	Iterator<Agent> getNearbyAgents(double radius) {
		return controller.getNetworkContext().getAgentIndex().agentsInRadius(agent.getXYZ(), radius);
	}

	LineGuidedVisionProcessor.VisionInfo getVisionInfo() {
		return vision;
	}

	public LineGuidedMovementController getController() {
		return controller;
	}


	@Override
	public double getSpeedIn(SpeedUnits units) {
		return AgentConstants.MPS.convertTo(motion.getSpeed(), units);
	}

	@Override
	public void setSpeed(double speed, SpeedUnits units) {
		controller.setSpeed(this, speed, units);
	}

	@Override
	public double getLengthIn(LengthUnits units) {
		return motion.getLength(units);
	}

	@Override
	public void start() {
		routeInfo.start();
	}

	@Override
	public void pause() {
		controller.pause(this);
	}

	@Override
	public void resume() {
		// Cleared before the controller resumes movement so the next getSafetyLength call
		// recomputes the stop distance.
		cachedLength = Double.NaN;
		controller.resume(this);
	}

	@Override
	public void stop() {
		cachedLength = Double.NaN;
		controller.stop(this);
	}

	@Override
	public void onTransporterStateChanged() {
		controller.onTransporterStateChanged(this);
	}

	/**
	 * Registers the agents in vision that do not see this agent themselves
	 * but have it within their safe distance.
	 */
	void registerBlockingAgents() {
		// Collected first and registered after the loop so that the vision's agent iterator is not
		// changed while it is being walked; it stays null when nothing qualifies.
		Collection<Agent> refuted = null;
		Iterator<Agent> it = getVisionInfo().agentIterator();

		while (it.hasNext()) {
			Agent other = it.next();
			MovementDelegate otherDelegate = MovementDelegate.fromAgentOrNull(other);
			if (otherDelegate == null)
				continue;

			Mover otherMover = otherDelegate.getMovement();
			if (!(otherMover instanceof LineGuidedMovementData))
				continue;

			LineGuidedMovementData otherData = (LineGuidedMovementData) otherMover;

			// The other agent does not see us, but we are within its safe distance
			if (!otherData.hasVisionOf(this)
					&& otherData.isWithinCollisionRange(this)) {
				if (refuted == null) {
					refuted = new ArrayList<>();
				}
				refuted.add(other);
			}
		}

		if (refuted != null) {
			LineGuidedVisionProcessor.VisionInfo myVision = getVisionInfo();
			for (Agent refutedAgent : refuted) {
				myVision.register(refutedAgent);
			}
		}
	}

	private boolean hasVisionOf(LineGuidedMovementData other) {
		return vision.contains(other.agent);
	}

	private boolean isWithinCollisionRange(LineGuidedMovementData other) {
		// Range from computeSafeDistance with this agent first, so the margin grows with the
		// larger body length and is doubled when this agent has the higher ID.
		double safeDistance = LineGuidedCollisionResolver.computeSafeDistance(agent, other.agent);
		return getVisionInfo().isWithin(other.agent, safeDistance);
	}

	void addRestrictedArea(RestrictedAreaData areaData) {
		routeInfo.addRestrictedArea(areaData);
	}

	void removeRestrictedArea(RestrictedAreaData areaData) {}

	boolean isOnPath(IPath<?> path) {
		// No route, or a negative movement index (no movement active yet), means the agent is on
		// no path.
		if (routeInfo.getRoute() == null || routeInfo.getMovementIndex() < 0) return false;
		return RouteDataHelper.containsPath(routeInfo.getRoute(), path, routeInfo.getMovementIndex());
	}

	/**
	 * Returns the list of restricted areas and the distance from the current position
	 * where the transporter will enter each area within the specified range.
	 *
	 * @param range the maximum distance from the current position to look ahead
	 * @return a list of Pair(RestrictedAreaData, Double) where Double is the distance
	 *         from the current position to where the transporter enters that area
	 */
	List<Pair<RestrictedAreaData, Double>> getRestrictedAreaCrossings(double range) {
		List<Pair<RestrictedAreaData, Double>> result = new ArrayList<>(0);
		LineGuidedRouteProcessor.RouteInfo ri = getRouteInfo();
		if (ri.getCurrentMovement() == null)
			return result;

		// Offsets are measured along the whole route from the same origin as the traveled
		// distance. Example: the current movement starts at 10 m, 12 m have been traveled and
		// range is 20, so entries between 12 and 32 m count.
		double offset = ri.getMovementStartOffset();
		double start = motion.getTraveledDistance();
		double end = start + range;

		collectAreaEntries(ri.getCurrentRoutePoints(), offset, start, end, result);

		// Each later movement starts where the previous one ends, so its length is added before
		// its route points are read.
		offset += ri.getCurrentMovement().distance(AgentConstants.METER);
		for (int i = ri.getMovementIndex() + 1; i < ri.getRoute().size(); i++) {
			IMovement m = ri.getRoute().getMovement(i);
			List<LineGuidedTrafficRouteController.RoutePoint> segs = controller.getContext().getTrafficManager().getRoutesForMovement(agent, m);
			collectAreaEntries(segs, offset, start, end, result);
			offset += m.distance(AgentConstants.METER);
		}

		return result;
	}

	private void collectAreaEntries(List<LineGuidedTrafficRouteController.RoutePoint> segments,
			double segmentStartOffset,
			double rangeStart,
			double rangeEnd,
			List<Pair<RestrictedAreaData, Double>> result) {
		for (LineGuidedTrafficRouteController.RoutePoint seg : segments) {
			double absPos = segmentStartOffset + seg.getOffset(AgentConstants.METER);
			// Route points are expected in increasing offset order: points behind the agent are
			// skipped, and the first one past the window ends the scan of that list. Example:
			// start offset 10 and point offset 5 give 15, reported as 3 when 12 m have been
			// traveled.
			if (absPos < rangeStart)
				continue;
			if (absPos > rangeEnd)
				break;
			if (seg instanceof LineGuidedTrafficRouteController.AreaCrossing && ((LineGuidedTrafficRouteController.AreaCrossing) seg).getIntersectionType() == RestrictedAreaIntersectionType.ENTER) {
				RestrictedAreaData areaData = ((LineGuidedTrafficRouteController.AreaCrossing) seg).getAreaData();
				result.add(new Pair<>(areaData, absPos - rangeStart));
			}
		}
	}

	/* ++++++++++++++++++ ITransporterMovementData interface ++++++++++++++++++++++++++ */

	@Override
	public AgentEventListener getListener() {
		return getController();
	}

}
