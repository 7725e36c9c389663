/*
 * Per-agent movement record for line-guided transport, bundling route, motion and vision state
 * with the owning movement controller. Engine callbacks (start, stop, target reached, arrival,
 * state change, speed change) are forwarded to that controller. The cached braking distance is
 * cleared on target reached and arrival, so the next query recomputes it. It also answers route
 * queries used in collision handling: whether a path lies on the remaining route, and which
 * restricted areas are entered within a look-ahead distance. Those areas come from pending events
 * on the active segment and from traffic-manager events on later segments.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.INetworkMarkupElement;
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
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class LineGuidedTransporterData implements ITransporterMovementData {

    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /** Movement controller that owns this data instance. */
    @MireMexCustomSerialization
    private final transient LineGuidedMovementController controller;

    /** Agent managed by this data instance. */
    @MireMexCustomSerialization
    private final transient Agent agent;

    /** Route information. */
    private final LineGuidedRouteProcessor.RouteInfo routeInfo;

    /** Motion information. */
    private final LineGuidedMotionProcessor.AgentMotionState motionInfo;

    /** Vision information. */
    private final LineGuidedVisionProcessor.VisionInfo visionInfo;

    /** Cached braking distance, {@code NaN} when not computed. */
    private double brakingDistanceCache = Double.NaN;

    /** Transporter state captured by {@link #captureState()}. */
    private TransporterState state;

    /**
     * Creates transporter data bound to a single agent.
     *
     * @param controller controller coordinating movement of the agent.
     * @param agent agent managed by this transporter data.
     */
    LineGuidedTransporterData(LineGuidedMovementController controller, Agent agent) {
        this.controller = controller;
        this.agent = agent;
        // Route and motion state receive this instance while it is still being constructed;
        // controller and agent are already assigned and can be read, but visionInfo is not yet
        // set.
        routeInfo = new LineGuidedRouteProcessor.RouteInfo(this);
        motionInfo = new LineGuidedMotionProcessor.AgentMotionState(this);
        visionInfo = new LineGuidedVisionProcessor.VisionInfo(agent);
    }

    void resetRoute() {
        routeInfo.unblock();
    }

    void captureState() {
        this.state = TransporterExtension.ext(agent).getState();
    }

    Agent getAgent() {
        return agent;
    }

    TransporterState getTransporterState() {
        return this.state;
    }

    RouteData getRouteData() {
        return getRouteInfo().getRouteData();
    }

    double getTraveled(LengthUnits units) {
        return AgentConstants.METER.convertTo(getMotionInfo().getTraveled(), units);
    }

    LineGuidedRouteProcessor.RouteInfo getRouteInfo() {
        return routeInfo;
    }

    LineGuidedMotionProcessor.AgentMotionState getMotionInfo() {
        return motionInfo;
    }

    double getBrakingDistance() {
        // Computed lazily from the agent's transporter settings and reused until onTargetReached
        // or onArrival reset it to NaN.
        if (Double.isNaN(brakingDistanceCache)) {
            brakingDistanceCache = TransporterUtils.computeBrakingDistance(agent);
        }
        return brakingDistanceCache;
    }

    double getAgentLength(LengthUnits units) {
        return TuggerUtils.getTotalLength(TransporterExtension.ext(getAgent()), units);
    }

    Iterator<Agent> getNearbyAgents(double radius) {
        return controller.getLevelSystem().getLevelGrid().findAgentsNear(agent.getXYZ(), radius);
    }

    LineGuidedVisionProcessor.VisionInfo getVisionInfo() {
        return visionInfo;
    }

    /**
     * @return owner movement controller.
     */
    public LineGuidedMovementController getController() {
        return controller;
    }

    @Override
    public double getSpeed(SpeedUnits units) {
        return AgentConstants.MPS.convertTo(motionInfo.getSpeed(), units);
    }

    @Override
    public void setSpeed(double speed, SpeedUnits units) {
        // Speed is not stored here; the controller applies it, and getSpeed later reads the motion
        // state in metres per second.
        controller.onSpeedChange(this, speed, units);
    }

    @Override
    public double getDistance(LengthUnits units) {
        return motionInfo.getTraveledDistance(units);
    }

    @Override
    public void onMovementStart() {
        routeInfo.syncLocation();
    }

    @Override
    public void onMovementStop() {
        controller.onAccelerationChange(this);
    }

    @Override
    public void onTargetReached() {
        brakingDistanceCache = Double.NaN;
        controller.onDecelerationChange(this);
    }

    @Override
    public void onArrival() {
        brakingDistanceCache = Double.NaN;
        controller.onBaseSpeedChange(this);
    }

    @Override
    public void onTransporterStateChanged() {
        controller.resumeAgent(this);
    }

    /**
     * Starts tracking the agents that do not track this transporter themselves but are within
     * clearance distance of it.
     */
    void registerWaitingAgents() {
        // Two passes: candidates are collected first and untracked afterwards, so the tracked set
        // is not changed while trackedAgents() is iterated; the list is only created once a
        // candidate is found.
        Collection<Agent> waitingAgents = null;
        Iterator<Agent> trackedAgents = getVisionInfo().trackedAgents();
        while (trackedAgents.hasNext()) {
            Agent other = trackedAgents.next();
            MovingEntityDelegate otherExt = MovingEntityDelegate.findDelegate(other);
            if (otherExt == null
                    || !(otherExt.getMotion() instanceof LineGuidedTransporterData)) {
                continue;
            }
            LineGuidedTransporterData otherData = (LineGuidedTransporterData) otherExt.getMotion();
            // Collected when the other transporter's vision reports no tracking by this agent and
            // refreshTracked on that vision, given the clearance for the pair, returns true.
            boolean visible = otherData.isVisibleTo(this);
            if (!visible && otherData.isWithinClearanceOf(this)) {
                if (waitingAgents == null) {
                    waitingAgents = new ArrayList<>();
                }
                waitingAgents.add(other);
            }
        }
        if (waitingAgents != null) {
            LineGuidedVisionProcessor.VisionInfo vision = getVisionInfo();
            for (Agent waitingAgent : waitingAgents) {
                vision.stopTracking(waitingAgent);
            }
        }
    }

    private boolean isVisibleTo(LineGuidedTransporterData other) {
        return visionInfo.isTrackedBy(other.agent);
    }

    private boolean isWithinClearanceOf(LineGuidedTransporterData other) {
        // Argument order matters: the first agent's position is the base, and the scale is 4
        // instead of 2 when it has the higher ID. At position 10 with lengths 3 and 5 that gives
        // 10+1+5*2=21 or 10+1+5*4=31.
        double requestedClearance = CollisionResolver.computeClearance(agent, other.agent);
        return visionInfo.refreshTracked(other.agent, requestedClearance);
    }

    /**
     * The restricted area exits of the routes a tugger passed, oldest first, kept while its
     * trailers are still on them.
     */
    private List<List<RestrictedAreaMovementIntersection>> routes = new ArrayList<>();

    /**
     * Routes are appended in the order passed, so index 0 is the oldest; removeRoute shifts later
     * entries down by one.
     */
    void addRoute(List<RestrictedAreaMovementIntersection> route) {
        routes.add(route);
    }

    void removeRoute(int index) {
        routes.remove(index);
    }

    void clearRoutes() {
        routes.clear();
    }

    List<List<RestrictedAreaMovementIntersection>> getRoutes() {
        // Callers get a read-only view that still reflects later additions and removals made
        // through this class.
        return java.util.Collections.unmodifiableList(routes);
    }

    /**
     * Area changes are handed to the route state; releasing an area has no effect on this record.
     */
    void applyRestrictedArea(RestrictedAreaData data) {
        routeInfo.onAreaChanged(data);
    }

    void releaseRestrictedArea(RestrictedAreaData data) {
        // nothing required
    }

    /**
     * Checks whether the loaded route contains the provided path, starting from the active movement.
     *
     * @param path path to check if it is still in route.
     * @return {@code true} if given path is in route, {@code false} otherwise.
     *
     * @see RouteDataHelper#containsPath(RouteData, IPath, int)
     * @see #getRouteData()
     */
    boolean isRouteOnPath(IPath<?> path) {
        // Without route data or an active movement (index below zero), no path counts as on the
        // route.
        boolean hasPath = routeInfo.getRouteData() != null && routeInfo.getActiveIndex() >= 0;
        if (!hasPath) {
            return false;
        }
        // The search starts at the active index, so paths of finished movements do not match; the
        // cast throws ClassCastException for an IPath that is not a network markup element.
        return RouteDataHelper.containsElementFrom(routeInfo.getRouteData(), (INetworkMarkupElement) path, routeInfo.getActiveIndex());
    }

    List<Pair<RestrictedAreaData, Double>> getRestrictedAreasAhead(double distance) {
        ArrayList<Pair<RestrictedAreaData, Double>> restrictedAreasAhead = new ArrayList<>(0);
        LineGuidedRouteProcessor.RouteInfo routeInfo = getRouteInfo();

        // With no active movement there is no route position to measure from, so the empty list is
        // returned.
        if (routeInfo.getActiveMovement() == null) {
            return restrictedAreasAhead;
        }
        // All positions are absolute along the travelled path in metres, with segment bases
        // growing by each movement's length. For example, active start 10, active length 5,
        // traveled 12, distance 20: the window is 12 to 32, active-segment events are based at 10
        // and the next segment's at 15.
        double segmentBasePathPosition = routeInfo.getActiveStart();
        double agentPathPosition = motionInfo.getTraveled();
        double distantPathPosition = agentPathPosition + distance;

        // check route segments where there are pending traffic events
        collectRestrictedAreas(routeInfo.getPendingTrafficEvents(),
                segmentBasePathPosition, agentPathPosition, distantPathPosition, restrictedAreasAhead);

        // Events for the active movement come from the route's pending list; later movements are
        // queried from the traffic manager, which returns an empty list for an agent with no
        // assigned route.
        segmentBasePathPosition += routeInfo.getActiveMovement().distance(AgentConstants.METER);

        // The loop runs to the end of the route even after the window is passed; each segment only
        // contributes events that fall inside the window.
        for (int i = routeInfo.getActiveIndex() + 1; i < routeInfo.getRouteData().size(); i++) {
            IMovement routeSegment = routeInfo.getRouteData().getMovement(i);
            List<LineGuidedTrafficRouteController.MovementEvent> events =
                    controller.getSettings().getTrafficManager().getSegmentsFor(agent, routeSegment);
            collectRestrictedAreas(events,
                    segmentBasePathPosition, agentPathPosition, distantPathPosition, restrictedAreasAhead);
            segmentBasePathPosition += routeSegment.distance(AgentConstants.METER);
        }
        return restrictedAreasAhead;
    }

    private void collectRestrictedAreas(List<LineGuidedTrafficRouteController.MovementEvent> events,
            double segmentBasePathPosition, double startPosition, double endPosition,
            List<Pair<RestrictedAreaData, Double>> restrictedAreasAhead) {
        for (LineGuidedTrafficRouteController.MovementEvent event : events) {
            double eventPathPosition = segmentBasePathPosition + event.getDistance(AgentConstants.METER);
            // Events behind the agent are skipped, but the first event beyond the window ends the
            // scan, so events are expected in ascending distance order.
            if (eventPathPosition < startPosition) {
                continue;
            }
            if (eventPathPosition > endPosition) {
                break;
            }
            // Only ENTER area intersections are reported, each paired with its absolute path
            // position; exits and other event kinds are ignored.
            if (!(event instanceof LineGuidedTrafficRouteController.AreaIntersectionEvent)) {
                continue;
            }
            LineGuidedTrafficRouteController.AreaIntersectionEvent areaEvent =
                    (LineGuidedTrafficRouteController.AreaIntersectionEvent) event;
            if (areaEvent.getIntersectionType() != RestrictedAreaIntersectionType.ENTER) {
                continue;
            }
            RestrictedAreaData restrictedArea = areaEvent.getRestrictedAreaData();
            restrictedAreasAhead.add(new Pair<>(restrictedArea, eventPathPosition));
        }
    }

    /**
     * The owning controller acts as the movement listener.
     */
    @Override
    public AgentMovementListener getListener() {
        return getController();
    }
}
