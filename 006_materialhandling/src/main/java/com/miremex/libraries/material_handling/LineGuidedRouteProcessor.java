/*
 * Drives a line-guided transporter along the route of its current send-to command, moving to the
 * next movement each time the distance travelled reaches the end of the current one. RouteInfo
 * holds the state for one route: the route data, the current movement index, cumulative movement
 * offsets, area-crossing waypoints, a speed-interval index and the port stops. It reschedules
 * callbacks on the controller's event executor whenever that state changes. ProcessEvent reruns
 * motion processing when a movement end or the last trailer's point is due. AreaEvent tells
 * restricted-area nodes that the agent is entering or leaving them. For a tugger with trailers,
 * the processing loop also drops cached movements that the last trailer has passed and releases
 * their network elements, keeping any element that is still in use.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.markup.NetworkPort;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.locationtech.jts.index.intervalrtree.SortedPackedIntervalRTree;

/**
 * Encapsulates route processing logic.
 */
public class LineGuidedRouteProcessor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default Java serialization skips it. The settings read by getRouteHelper and
     * getTransporterControl come through it, and it receives the element caching and release calls
     * made while advancing.
     */
    @MireMexCustomSerialization
    private final transient LineGuidedMovementController controller;

    LineGuidedRouteProcessor(LineGuidedMovementController controller) {
        this.controller = controller;
    }

    /**
     * The final updatePosition runs however the loop ends, so the agent reflects the last index,
     * reset or blocked state that the loop left behind.
     */
    void processRoute(LineGuidedTransporter owner) {
        processMovements(owner);
        owner.getRouteInfo().updatePosition();
    }

    /**
     * Reads the route info and command again on every pass, so the next pass sees the changes made
     * by advance, complete or startPortMovement. It returns in five cases: the command is absent
     * or finished, a port movement is current, the route helper blocks, or the end of the current
     * movement has not been reached yet. In that last case the events already scheduled call
     * processing again later.
     */
    private void processMovements(LineGuidedTransporter owner) {
        RouteMovementHelper routeHelper = getRouteHelper();
        TransporterExtension transporterExt = owner.getTransporterExt();
        while (true) {
            RouteInfo routeInfo = owner.getRouteInfo();
            SendToCommand command = routeInfo.getSendToCommand();
            // Movement ended regardless of end of a command
            if (command == null || command.isCompleted()) {
                // caching the current route data of the tugger
                if (TuggerUtils.isTugger(transporterExt) && transporterExt.tugger().getCurrentRouteData() != null) {
                    // Stores the tugger's current route data with the distance travelled before
                    // reset clears it. getLocationForTrailer falls back to this cached route data
                    // when routeData is null, so trailers can still be placed.
                    transporterExt.tugger().cacheRouteData(transporterExt.tugger().getCurrentRouteData(), owner.getMotionState().getDistance());
                }
                // A completed command that is still moving is finished and the route info is
                // reset. A completed command that is no longer moving returns with the route info
                // left as it is. A null command only resets.
                if (command != null) {
                    if (command.isMoving()) {
                        command.finishMovement();
                    } else if (command.isCompleted()) {
                        return;
                    }
                }
                routeInfo.reset();
                return;
            }
            // This is the tugger's current movement. The release checks further down compare
            // against it, so an element the tugger is still on is kept.
            final IMovement movement = command.getMovement();
            // While a port movement runs, the line-guided route state is cleared and nothing
            // advances here.
            if (movement instanceof PortMovement) {
                routeInfo.reset();
                return;
            }
            RouteData routeData = command.getRoute().getRouteData();
            // The check is by identity. A new RouteData object makes startRoute rebuild
            // everything. The same route with a different index only resynchronizes the index,
            // which also repositions and reschedules.
            if (routeInfo.getRouteData() != routeData) {
                routeInfo.startRoute(routeData, command.getMovementIndex(), routeHelper.getAreaCrossings(owner.getAgent()));
                // Offsets are handed to the tugger only for routes of non-zero length, and
                // cacheMovementOffsets2 acts only when the owner is a tugger.
                if (routeData.distance(AgentConstants.METER) > 0) {
                    routeInfo.cacheMovementOffsets2();
                }
            } else if (routeInfo.getRouteIndex() != command.getMovementIndex()) {
                routeInfo.setRouteIndex(command.getMovementIndex());
            }

            // This path runs when there are no trailers, or when the tugger has no cached
            // movements left to trim. It advances one movement and then continues the loop so the
            // next movement is checked at once.
            if (!TuggerUtils.hasTrailers(transporterExt) || transporterExt.tugger().getCachedMovements().size() <= 0) {
                // Advancing needs both conditions: the motion distance is at or past the current
                // movement's end, and the command is still moving.
                if (routeInfo.hasReachedMovementEnd() && command.isMoving()) {
                    // When blocked, setActive(true) marks the route as waiting. scheduleNextEvents
                    // returns early while that flag is set, so no further events are queued until
                    // something clears it.
                    if (!routeHelper.canProceed(owner)) {
                        routeInfo.setActive(true);
                        return;
                    }
                    // Area events are handled for the waypoints of the movement being left, before
                    // the index moves on.
                    processAreaEvents(owner);
                    Agent agent = owner.getAgent();
                    IMovement previous = command.getMovement();
                    // Position is updated before advancing, to settle the agent on the movement it
                    // is leaving, and again after, to place it on the new one.
                    routeInfo.updatePosition();
                    command.advance();
                    IMovement next = command.getMovement();
                    if (RouteDataHelper.isZeroRadiusPoint(next)) {
                        owner.refreshMovement();
                    }
                    // The route helper and the controller are told about the change only after
                    // advance, so both see the new index and the pair of previous and next
                    // movements.
                    routeHelper.onMovementIndexChanged(agent, command.getMovementIndex());
                    controller.cacheMovementElements(agent, previous, next);
                    routeInfo.updatePosition();
                    // The command is completed here, and the next loop pass then takes the
                    // command-completed branch at the top.
                    if (command.isCompleted()) {
                        owner.setMovementState(AbstractTransporterMovementData.MovementState.NOT_ACTIVE);
                        command.complete();
                    }
                    // Starting the port movement makes the next pass see a PortMovement and reset
                    // the route info.
                    if (command.getMovement() instanceof PortMovement) {
                        command.startPortMovement();
                    }
                } else {
                    return;
                }
                continue;
            }
            TuggerComponent tugger = transporterExt.tugger();
            // Set after each trailer that has a resolved location, and true when that trailer
            // holds a lift. For the next trailer in the chain it means "the previous trailer is on
            // a lift".
            boolean isInGenerator = false;
            for (int i = 0; i < transporterExt.getNumberOfTrailers(); i++) {
                boolean isLast = (i == transporterExt.getNumberOfTrailers() - 1);
                TrailerDelegate trailerDelegate = TrailerDelegate.get(transporterExt.getTrailer(i));
                // Trailers whose location cannot be resolved are skipped entirely, so they do not
                // update isInGenerator either.
                IRouteLocation trailerLocation = owner.getRouteInfo().getLocationForTrailer(trailerDelegate);
                if (trailerLocation != null) {
                    INetwork currentNetwork = trailerLocation.getNetwork();
                    INetwork trailerNetwork = trailerDelegate.getNetwork();// Where was the trailer previously
                    if (trailerNetwork != null) {
                        // A network change is reported only for the last trailer, and only when
                        // its stored network is known and differs from the network of its resolved
                        // location.
                        if (currentNetwork != trailerNetwork && isLast) {
                            tugger.onNetworkChanged(0);
                        }
                    }
                    // The lift is cleared once neither this trailer nor the previous one is on a lift port
                    if (trailerDelegate.getLift() != null) {
                        INetworkMarkupElement trailerLocationElement = trailerLocation.getNetworkElement();
                        // A trailer counts as on a lift when its location element is a network
                        // port paired with a lift port.
                        boolean trailerIsNotOnLift = !(trailerLocationElement instanceof NetworkPort && ((NetworkPort) trailerLocationElement).getPairedPort() instanceof LiftPortImpl);
                        boolean previousTrailerIsOnLift = isInGenerator;
                        // The lift is kept while the trailer ahead is still on one, so a chain
                        // crossing a lift keeps its lift until both trailers are off.
                        if (trailerIsNotOnLift && !previousTrailerIsOnLift) {
                            trailerDelegate.setLift(null);
                        }
                    }
                    // Only for last trailer in chain
                    if (isLast) {
                        // The cache is non-empty here because this branch runs only when cached
                        // movements exist, and only the last trailer removes entries from it.
                        IMovement firstMovementInCache = tugger.getCachedMovements().get(0);
                        IMovement currentTrailerMovement = trailerDelegate.getMovementAt(tugger,owner);
                        // Trimming is skipped while the trailer ahead is on a lift, and when the
                        // cache front already equals the last trailer's movement.
                        if (currentTrailerMovement != firstMovementInCache && !isInGenerator) {
                            while  (currentTrailerMovement != null
                                    && !tugger.getCachedMovements().isEmpty() // If cache dropped to 0 - loop shouldn't continue
                                    && tugger.getCachedMovements().get(0) != currentTrailerMovement) {
                                // Pops entries from the front until the last trailer's current
                                // movement is at the front, the cache is empty, or the trailer has
                                // no movement. Each popped entry is a movement the whole train has
                                // left behind.
                                IMovement movementToRemove = tugger.removeMovementFromCache(0);
                                // The last trailer has passed the port movement, so its ports are released here
                                if (movementToRemove instanceof PortMovement) {
                                    PortMovement portMovement = (PortMovement) movementToRemove;
                                    MarkupPort sourcePort = portMovement.getSource();
                                    if (sourcePort instanceof INetworkMarkupElement) {
                                        INetworkMarkupElement sourcePortElement = (INetworkMarkupElement) sourcePort;
                                        // Release only if neither the remaining cached movements nor the current movement use the port
                                        if (tugger.getCachedMovements().stream().noneMatch(e -> DoubleUtils.containsElement(e,sourcePortElement))
                                                && !DoubleUtils.containsElement(movement,sourcePortElement)) {
                                            controller.releaseElement(sourcePortElement, owner.getAgent());
                                        }
                                    }
                                    // The target port gets the same check as the source port, so
                                    // each end of the port movement is released on its own.
                                    MarkupPort targetPort = portMovement.getTarget();
                                    if (targetPort instanceof INetworkMarkupElement) {
                                        INetworkMarkupElement targetPortElement = (INetworkMarkupElement) targetPort;
                                        if (tugger.getCachedMovements().stream().noneMatch(e -> DoubleUtils.containsElement(e,targetPortElement))
                                                && !DoubleUtils.containsElement(movement,targetPortElement)) {
                                            controller.releaseElement(targetPortElement, owner.getAgent());
                                        }
                                    }
                                } else {
                                    // Release only if neither the remaining cached movements nor the current movement use the element
                                    if (tugger.getCachedMovements().stream().noneMatch(e -> DoubleUtils.containsElement(e,movementToRemove.getNetworkElement()))
                                            && !DoubleUtils.containsElement(movement,movementToRemove.getNetworkElement())) {
                                        // A released port paired with a lift port also clears the
                                        // trailer's lift, because the trailer has moved past it.
                                        controller.releaseElement(movementToRemove.getNetworkElement(), owner.getAgent());
                                        INetworkMarkupElement movementNetworkElement = movementToRemove.getNetworkElement();
                                        if (movementNetworkElement instanceof NetworkPort) {
                                            MarkupPort pairedPort = ((NetworkPort) movementNetworkElement).getPairedPort();
                                            if (pairedPort instanceof LiftPortImpl){ //paired port belongs to a lift
                                                trailerDelegate.setLift(null);
                                            }
                                        }
                                    }
                                }
                            }
                            // The cache changed, so the pending events are replaced with ones
                            // computed from the trimmed state.
                            owner.getRouteInfo().scheduleNextEvents();
                        }
                        RouteData trailerRouteData = trailerDelegate.getRouteData();
                        if (tugger.getCachedRouteData().contains(trailerRouteData)
                                || tugger.getCurrentRouteData() == trailerRouteData) {
                            // Runs only when the trailer's route data is among the cached route
                            // data or is the tugger's current route data.
                            tugger.removeOutdatedData(trailerRouteData);
                        }
                        // The cast expects the trailer's current movement data to be a
                        // LineGuidedTransporter. Any other type throws ClassCastException.
                        tugger.updateTrailer(((LineGuidedTransporter) (trailerDelegate.getCurrentMovementData())));
                    }
                    isInGenerator = trailerDelegate.getLift() != null;
                }
            }
            // Same advancing steps as the no-trailer path, applied after trailer bookkeeping. The
            // while loop then repeats without an explicit continue.
            if (routeInfo.hasReachedMovementEnd() && command.isMoving()) {
                if (!routeHelper.canProceed(owner)) {
                    routeInfo.setActive(true);
                    return;
                }
                processAreaEvents(owner);
                Agent agent = owner.getAgent();
                IMovement previous = command.getMovement();
                routeInfo.updatePosition();
                command.advance();
                IMovement next = command.getMovement();
                if (RouteDataHelper.isZeroRadiusPoint(next)) {
                    owner.refreshMovement();
                }
                routeHelper.onMovementIndexChanged(agent, command.getMovementIndex());
                controller.cacheMovementElements(agent, previous, next);
                routeInfo.updatePosition();
                if (command.isCompleted()) {
                    owner.setMovementState(AbstractTransporterMovementData.MovementState.NOT_ACTIVE);
                    command.complete();
                }
                if (command.getMovement() instanceof PortMovement) {
                    command.startPortMovement();
                }
            } else {
                return;
            }
        }
    }

    /**
     * Runs once per movement end, before the index advances, as a catch-up for crossings on that
     * movement. Inactive waypoints have already been handled by an AreaEvent. Crossing types other
     * than ENTER and EXIT are ignored.
     */
    private void processAreaEvents(LineGuidedTransporter owner) {
        List<Waypoint> waypoints = owner.getRouteInfo().getWaypointsOnCurrentMovement();
        if (waypoints.isEmpty()) return;
        final AgentRestrictedAreaExtension restrictedAreaExtension = AgentRestrictedAreaExtension.get(owner.getAgent());
        for (Waypoint waypoint : waypoints) {
            if (!waypoint.isActive()) {
                continue;
            }
            AreaNode<Agent> areaNode = waypoint.target.getAreaData().getAreaNode();
            switch (waypoint.target.getType()) {
                case ENTER:
                    //Agent should not be in waiting list
                    if (!areaNode.contains(owner.getAgent()) && !restrictedAreaExtension.getWaitingAreas().contains(areaNode)) {
                        areaNode.notifyReadyToEnter(owner.getAgent());
                    }
                    break;
                case EXIT:
                    // Exit needs the distance to pass the waypoint by at least 0.0001 m. For
                    // example, with offset 12.0 a distance of 12.00005 does nothing, while 12.0002
                    // notifies, provided the agent is inside.
                    if (waypoint.offset + 0.0001 <= owner.getMotionState().getDistance() && areaNode.contains(owner.getAgent())) {
                        areaNode.notifyReadyToExit(owner.getAgent());
                    }
                    break;
            }
        }
    }

    RouteMovementHelper getRouteHelper() {
        return controller.getSettings().getRouteHelper();
    }

    TransporterControl getTransporterControl() {
        return controller.getSettings().getTransporterControl();
    }

    /**
     * An area crossing placed at an absolute route offset in meters. It stays active until its
     * AreaEvent runs. routeData records the route it was built for, which the trailer scheduling
     * compares against the tugger's cached route data.
     */
    static class Waypoint implements Serializable {
        private static final long serialVersionUID = 1L;
        private final LineGuidedTrafficRouteController.AreaCrossing target;
        private final double offset; // in meters
        private boolean active = true;
        private RouteData routeData;

        Waypoint(LineGuidedTrafficRouteController.AreaCrossing target, double offset, RouteData routeData) {
            this.target = target;
            this.offset = offset;
            this.routeData = routeData;
        }

        double getOffset() {
            return offset;
        }

        LineGuidedTrafficRouteController.AreaCrossing getTarget() {
            return target;
        }

        boolean isActive() {
            return active;
        }

        void deactivate() {
            active = false;
        }

        RouteData getRouteData() {
            return routeData;
        }

    }

    /**
     * Reruns the owner's motion processing when its delay elapses. That brings control back into
     * processRoute at the expected movement end or trailer point.
     */
    private static class ProcessEvent extends EventExecutor.ScheduledEvent {

        final LineGuidedTransporter owner;

        private ProcessEvent(LineGuidedTransporter owner) {
            this.owner = owner;
        }

        @Override
        void execute() {
            owner.getMotionProcessor().process(owner.getAgent());
        }

    }

    /**
     * A speed interval [start, end] in route meters stored in speedIndex. A null limit comes from
     * the two-argument constructor, used for arcs and connectors, and resolves to the owner's
     * default speed.
     */
    static class SpeedSegment implements Serializable {
        private static final long serialVersionUID = 1L;
        private final double start;
        private final double end;
        private final Double speedLimit;

        private SpeedSegment(double start, double end, double speedLimit) {
            this.start = start;
            this.end = end;
            this.speedLimit = speedLimit;
        }

        private SpeedSegment(double start, double end) {
            this.start = start;
            this.end = end;
            speedLimit = null;
        }

        /**
         * An explicit limit wins. Otherwise the owner's default speed is read at call time, not
         * when the segment is built.
         */
        double resolveSpeed(LineGuidedTransporter owner) {
            if (speedLimit == null) {
                return owner.getDefaultSpeed();
            }
            return speedLimit;
        }

        double getStart() {
            return start;
        }

        double getEnd() {
            return end;
        }
    }

    /**
     * This is implementation for the current command data.
     */
    static class RouteInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Transient and excluded from default serialization. Every position update, motion-state
         * access and scheduling call goes through this owner.
         */
        @MireMexCustomSerialization
        private final transient LineGuidedTransporter context;

        private RouteData routeData = null;
        /**
         * -1 means no current movement. getCurrentMovement then returns null, and methods that
         * index movementOffsets with it must not be called.
         */
        private int routeIndex = -1;
        private boolean routeActive = false;
        private boolean hasPortMovements;
        private List<PortStop> portMovements;
        /**
         * Cumulative start offsets of the movements in meters. Entry routeIndex + 1 is read as the
         * end of the current movement, so there must be one more entry than movements.
         */
        private double[] movementOffsets;
        private List<Waypoint> waypoints;
        private boolean hasWaypoints;
        /**
         * Rebuilt from routeData in readObject, because the interval tree is not serialized.
         */
        transient SortedPackedIntervalRTree speedIndex;
        /**
         * Every event scheduled through scheduleEvent is kept here, so each reschedule can cancel
         * the previous batch before adding new ones.
         */
        private final List<EventExecutor.ScheduledEvent> scheduledEvents = new ArrayList<>();

        /**
         * Non-transient fields, movementOffsets included, are restored by defaultReadObject before
         * buildSpeedIndex reads them.
         */
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            if (routeData != null) {
                buildSpeedIndex(routeData);
            }
        }

        RouteInfo(LineGuidedTransporter context) {
            this.context = context;
        }

        /**
         * Unlike setActive, this only clears the flag and neither repositions nor reschedules.
         */
        void deactivate() {
            this.routeActive = false;
        }

        List<Waypoint> getWaypoints() {
            return waypoints;
        }

        /**
         * Clears all per-route state. A tugger first leaves the areas its trailers no longer
         * intersect. setRouteIndex(-1) and the final scheduleNextEvents find no current movement,
         * so they only cancel pending events.
         */
        private void reset() {
            this.routeData = null;
            if (TuggerUtils.isTugger(context.getTransporterExt())) {
                exitUnsharedAreas();
            }
            this.portMovements = null;
            this.hasPortMovements = false;
            this.movementOffsets = null;
            this.waypoints = null;
            this.hasWaypoints = false;
            this.speedIndex = null;
            setRouteIndex(-1);
            this.routeActive = false;
            context.clearMovement();
            context.getMotionState().reset();
            updatePosition();
            scheduleNextEvents();
        }

        LineGuidedTransporter getContext() {
            return context;
        }

        RouteData getRouteData() {
            return routeData;
        }

        /**
         * Order matters here. reset clears the old state, offsets are computed before waypoints
         * and the speed index because both read them, and the motion distance is set to the start
         * of the given movement. With offsets [0, 5, 12] and index 1, the distance becomes 5.
         */
        private void startRoute(RouteData routeData, int index, Map<IMovement,
                List<LineGuidedTrafficRouteController.AreaCrossing>> areaCrossings) {
            reset();
            this.routeData = routeData;
            this.movementOffsets = DoubleUtils.getMovementOffsets(routeData);
            buildWaypoints(routeData, areaCrossings, movementOffsets);
            buildSpeedIndex(routeData);
            setRouteIndex(index);
            context.getMotionState().setDistance(movementOffsets[index]);
            updatePosition();
            scheduleNextEvents();
            buildPortMovements();
        }

        /**
         * Iterates over a copy of the occupied areas, so notifications that change that collection
         * do not disturb the loop. Areas still touched by a trailer are kept.
         */
        private void exitUnsharedAreas() {
            final AgentRestrictedAreaExtension areaExt = AgentRestrictedAreaExtension.get(context.getAgent());
            for (final AreaNode<Agent> node : new ArrayList<>(areaExt.getOccupiedAreas())) {
                if (!TuggerUtils.trailerIntersects(context.getAgent(), node)) {
                    node.notifyReadyToExit(context.getAgent());
                }
            }
        }

        /**
         * Each crossing's absolute offset is its movement's start plus the crossing's own offset.
         * movementIndex advances for every movement, including ones without crossings, so it stays
         * aligned with movementOffsets. The list is sorted by offset, so its first active entry is
         * the nearest pending crossing.
         */
        private void buildWaypoints(RouteData routeData, Map<IMovement,
                List<LineGuidedTrafficRouteController.AreaCrossing>> areaCrossings, double[] movementOffsets) {
            this.waypoints = new LinkedList<>();
            int movementIndex = 0;
            TransporterExtension transporterExt = context.getTransporterExt();
            for (IMovement movement : routeData.getMovements()) {
                List<LineGuidedTrafficRouteController.AreaCrossing> areasAtMovement = areaCrossings.get(movement);
                if (areasAtMovement == null || areasAtMovement.isEmpty()) {
                    movementIndex++;
                    continue;
                }
                for (LineGuidedTrafficRouteController.AreaCrossing areaCrossing : areasAtMovement) {
                    double areaCrossingOffset = movementOffsets[movementIndex] + areaCrossing.getOffset(AgentConstants.METER);
                    if (TuggerUtils.isTugger(context.getTransporterExt())
                            && areaCrossing.getType() == RestrictedAreaIntersectionType.EXIT
                            && TuggerUtils.hasTrailers(transporterExt)) {
                        // For a tugger with trailers, exits are pushed back by the last trailer's
                        // distance, so the train leaves the area only after its tail is out. For
                        // example, start 10, crossing 3 and trailer 4 give 17.
                        areaCrossingOffset += TrailerDelegate.get(transporterExt.tugger().getLastTrailer())
                                .getDistanceMeters();
                    }
                    Waypoint waypoint = new Waypoint(areaCrossing, areaCrossingOffset, routeData);
                    waypoints.add(waypoint);
                    hasWaypoints = true;
                }
                movementIndex++;
            }
            waypoints.sort(Comparator.comparingDouble(w -> w.offset));
        }

        /**
         * Adds a limited segment over the whole movement for a speed-limited path, point or node.
         * It also adds default-speed segments for each arc of a path and each connector of a
         * point. When no segment is found, speedIndex stays null.
         */
        private void buildSpeedIndex(RouteData routeData) {
            Collection<SpeedSegment> speedSegments = new LinkedList<>();
            int movementIndex = 0;
            for (IMovement movement : routeData) {
                double movementStart = movementOffsets[movementIndex];
                // The pre-increment reads the next start as this movement's end and moves the
                // index forward in the same step.
                double movementEnd = movementOffsets[++movementIndex];
                if (movement instanceof PathMovement) {
                    PathMovement pathMovement = (PathMovement) movement;
                    if (pathMovement.getNetworkElement() instanceof Path) {
                        Path path = (Path) pathMovement.getNetworkElement();
                        if (path.isLimitSpeed()) {
                            speedSegments.add(new SpeedSegment(movementStart, movementEnd,
                                    path.getMaxSpeed(AgentConstants.MPS)));
                        }
                        int segmentIndex = 0;
                        int step = 1;
                        final double offset1 = pathMovement.getSourceOffset(AgentConstants.METER);
                        final double offset2 = pathMovement.getTargetOffset(AgentConstants.METER);
                        // A source offset greater than the target offset means the path is
                        // travelled backwards, so its segments are walked from last to first.
                        final boolean isMovingForward = offset1 < offset2;
                        if (!isMovingForward) {
                            segmentIndex = path.getSegmentCount() - 1;
                            step = -1;
                        }
                        double accumulatedLength = 0.0;
                        // The meter length of one path-space unit. It converts each segment length
                        // before the lengths are accumulated.
                        double pathSpaceToMeterCoef = path.getSpace().toLengthUnits(1.0, AgentConstants.METER);
                        while (segmentIndex < path.getSegmentCount() && segmentIndex >= 0) {
                            MarkupSegment segment = path.getSegment(segmentIndex);
                            double segmentLength = segment.length() * pathSpaceToMeterCoef;
                            if (segment instanceof MarkupSegmentArc) {
                                // Arc positions are accumulated from the first segment in travel
                                // order. For example, forward over lengths 2, 3 (arc) and 4 from
                                // start 10 gives [12, 15]; backward gives [14, 17].
                                double speedSegmentStart = movementStart + accumulatedLength;
                                speedSegments.add(new SpeedSegment(speedSegmentStart,
                                        speedSegmentStart + segmentLength));
                            }
                            accumulatedLength += segmentLength;
                            segmentIndex += step;
                        }
                    } else if (pathMovement.getNetworkElement() instanceof PointNode) {
                        PointNode point = (PointNode) pathMovement.getNetworkElement();
                        if (point.isLimitSpeed()) {
                            speedSegments.add(new SpeedSegment(movementStart, movementEnd,
                                    point.getMaxSpeed(AgentConstants.MPS)));
                        }
                        // Each connector adds an interval from the movement start, as long as that
                        // connector.
                        point.getConnectors().forEach(markupConnector -> speedSegments.add(new SpeedSegment(
                                movementStart,
                                movementStart + markupConnector.length(AgentConstants.METER)))
                        );
                    }
                } else if (movement instanceof PlainMovement) {
                    PlainMovement plainMovement = (PlainMovement) movement;
                    if (plainMovement.getNetworkElement() instanceof Node) {
                        Node node = (Node)plainMovement.getNetworkElement();
                        if (node.isLimitSpeed()) {
                            speedSegments.add(new SpeedSegment(movementStart, movementEnd,
                                    node.getMaxSpeed(AgentConstants.MPS)));
                        }
                    }
                }
            }
            if (!speedSegments.isEmpty()) {
                speedIndex = new SortedPackedIntervalRTree();
                speedSegments.stream().forEach(segment -> speedIndex.insert(segment.start, segment.end, segment));
            }
        }

        /**
         * Offsets are summed from movement distances in route order, so the stops come out in
         * ascending offset, which the lookup methods rely on. For example, distances 5, 0 (port),
         * 7, then a port give stops at 5 (index 1) and 12 (index 3). The list stays null when
         * there are no ports.
         */
        private void buildPortMovements() {
            double offset = 0.0;
            for (int i = 0; i < routeData.getMovements().size(); i++) {
                IMovement movement = routeData.getMovements().get(i);
                if (movement instanceof PortMovement) {
                    if (!hasPortMovements) {
                        hasPortMovements = true;
                        portMovements = new ArrayList<>();
                    }
                    portMovements.add(new PortStop((PortMovement) movement, offset, i));
                }
                offset += movement.distance(AgentConstants.METER);
            }
        }

        /**
         * True after the route helper refused to let the owner proceed. While it is set,
         * scheduleNextEvents queues nothing.
         */
        boolean isActive() {
            return routeActive;
        }

        private void setActive(boolean active) {
            this.routeActive = active;
            updatePosition();
            scheduleNextEvents();
        }

        /**
         * The area argument is not used. Any area change just repositions and reschedules.
         */
        void onAreaChanged(RestrictedAreaData area) {
            updatePosition();
            scheduleNextEvents();
        }

        /**
         * Unlike updatePosition, the stored location is replaced only when the new one is on the
         * same space, level and network as the stored one. A move to another network leaves it
         * unchanged here.
         */
        void updateAgentPosition() {
            Agent agent = context.getAgent();
            // in case of event-based movement strategy
            context.refreshMovement();
            IRouteLocation storedLocation = context.getStoredLocation();
            IRouteLocation location = resolveLocation();
            boolean goodLocation = location != null &&
                    storedLocation != null &&
                    location.getSpace() == storedLocation.getSpace() &&
                    location.getLevel() == storedLocation.getLevel() &&
                    location.getNetwork() == storedLocation.getNetwork();
            if (goodLocation) {
                    context.setStoredLocation(location);
            }
            applyLocationToAgent();
        }

        /**
         * Any non-null resolved location replaces the stored one. The agent itself is then moved
         * from the leading location.
         */
        private void updatePosition() {
            // in case of event-based movement strategy
            context.refreshMovement();
            IRouteLocation location = resolveLocation();
            if (location != null) {
                context.setStoredLocation(location);
            }
            applyLocationToAgent();
        }

        /**
         * A moving owner takes its position from the route. An idle owner uses its idle location
         * when it has one. Otherwise the result is null and nothing is stored.
         */
        private IRouteLocation resolveLocation() {
            if (!context.isIdle()) {
                return resolveMovementLocation();
            } else if (context.getTransporterExt().hasIdleLocation()) {
                return context.getIdleLocation();
            }
            return null;
        }

        /**
         * The offset is clamped to [0, movement length]. Near the end, within 0.0001, the rotation
         * is taken from the start of the next movement. The agent's own rotation is kept when
         * there is no command, when idle, or on a zero-radius point.
         */
        private IRouteLocation resolveMovementLocation() {
            IMovement movement = getCurrentMovement();
            if (movement == null) {
                return null;
            }
            // on zero radius points the location is taken along the whole route
            if (RouteDataHelper.isZeroRadiusPoint(movement)) {
                return getLeadingLocation();
            }
            double offset = getCurrentOffset();
            double movementLength = movement.distance(AgentConstants.METER);
            offset = Math.min(Math.max(offset, 0), movementLength);
            IRouteLocation routeLocation = movement
                    .getLocationAtOffset(offset, AgentConstants.METER, null);

            if (DoubleUtils.equalsWithTolerance(offset, movementLength, 0.0001)) {
                IMovement nextMovement = getNextMovement();
                if (nextMovement != null) {
                    boolean nextIsZeroRadius = RouteDataHelper.isZeroRadiusPoint(nextMovement);
                    // Rotation is copied when the next movement is not a zero-radius point, or
                    // when it is but the unclamped offset is more than 0.0002 from this movement's
                    // end.
                    if (!nextIsZeroRadius || !isAtMovementEnd(movement)) {
                        // update rotation to next movement start
                        IRouteLocation nextMovementLocation = nextMovement
                                .getLocationAtOffset(0, AgentConstants.METER);
                        routeLocation.getPosition().rotation
                                = nextMovementLocation.getPosition().rotation;
                    }
                } else {
                    // end of the route, no more movements, no rotation info
                    if (movementLength == 0) {
                        routeLocation.getPosition().rotation = context.getAgent().getRotation();
                    }
                }
            }

            // keep the agent's own rotation without a command, when idle or on a zero radius point
            if (getSendToCommand() == null || context.isIdle()
                    || RouteDataHelper.isZeroRadiusPoint(movement)) {
                routeLocation.getPosition().rotation = context.getAgent().getRotation();
            }
            return routeLocation;
        }

        /**
         * Places the front of the vehicle on the whole route at the motion distance, clamped to
         * the owner's route length. For example, distance 23 on a 20 m route gives 20. It returns
         * null without a route or at distance exactly 0.
         */
        IRouteLocation getLeadingLocation() {
            RouteData routeData = this.routeData;
            if (routeData == null || context.getMotionState().getDistance() == 0) {
                return null;
            }
            double distanceToLeading = Math.max(0, context.getMotionState().getDistance());
            double routeLength = context.getRouteData().distance(AgentConstants.METER);
            distanceToLeading = Math.min(routeLength, distanceToLeading);
            IRouteLocation location = routeData.getLocationAtOffset(distanceToLeading, AgentConstants.METER, null);
            IMovement currentMovement = getCurrentMovement();
            IMovement nextMovement = getNextMovement();
            // Before a zero-radius point, when the current movement's end has been reached, the
            // end location of the current movement is returned as is, skipping the rotation
            // override below.
            if (nextMovement != null && RouteDataHelper.isZeroRadiusPoint(nextMovement) && isAtMovementEnd(currentMovement)) {
                return currentMovement.getLocationAtOffset(currentMovement.distance(AgentConstants.METER), AgentConstants.METER, null);
            }
            // keep the agent's own rotation without a command, when idle or on a zero radius point
            if (getSendToCommand() == null || context.isIdle()
                    || RouteDataHelper.isZeroRadiusPoint(currentMovement)) {
                location.getPosition().rotation = context.getAgent().getRotation();
            }
            return location;
        }

        /**
         * Uses a 0.0002 m tolerance, looser than the 0.0001 m used in resolveMovementLocation.
         */
        private boolean isAtMovementEnd(IMovement movement) {
            if (this.routeData == null || movement == null) {
                return false;
            }
            if (Math.abs(getCurrentOffset() - movement.distance(AgentConstants.METER)) < 0.0002) {
                return true;
            }
            return false;
        }

        /**
         * Moves the agent from the leading location, not the stored one, and only when the space,
         * level and network match the agent's. Horizontal rotation is applied for automatic
         * rotation or when trailers are attached, and vertical rotation only when it is automatic.
         */
        private void applyLocationToAgent() {
            Agent agent = context.getAgent();
            IRouteLocation location = getLeadingLocation();
            boolean goodLocation = location != null &&
                    agent.getSpace() == location.getSpace() &&
                    agent.getLevel() == location.getLevel() &&
                    agent.getNetwork() == location.getNetwork();
            if (goodLocation) {
                agent.setXYZ(location.getPosition());
                boolean hasTrailer = TuggerUtils.hasTrailers(context.getTransporterExt());
                if ((agent.isAutomaticHorizontalRotation() || hasTrailer)
                        && agent.getRotation() != location.getPosition().getRotation()) {
                    agent.setInternalRotation(location.getPosition().getRotation());
                }
                if (agent.isAutomaticVerticalRotation()) {
                    agent.setVerticalRotation(location.getPosition().getVerticalRotation());
                }
            }
        }

        /**
         * Distance into the current movement. For example, offsets [0, 5, 12] with index 1 and
         * distance 8 give 3. It needs a route with routeIndex >= 0, because -1 would throw
         * ArrayIndexOutOfBoundsException.
         */
        double getCurrentOffset() {
            return context.getMotionState().getDistance() - movementOffsets[routeIndex];
        }

        /**
         * The trailer sits getRawDistance behind the motion distance. A non-negative result is
         * looked up on the current route, or on the last cached route data when there is no
         * current route. A negative result means the trailer is still on earlier route data, which
         * resolveCachedLocation handles. For example, distance 10 and trailer 4 give 6.
         */
        IRouteLocation getLocationForTrailer(TrailerDelegate trailerDelegate) {
            TransporterExtension transporterExt = context.getTransporterExt();
            double trailerDistance = trailerDelegate.getRawDistance();
            double tugRouteOffset = context.getMotionState().getDistance() - trailerDistance;
            if (routeData == null) {
                if (TuggerUtils.isTugger(transporterExt)) {
                    if (!transporterExt.tugger().hasCachedRouteData()) {
                        return null;
                    }
                    if (tugRouteOffset >= 0) {
                        return transporterExt.tugger().getCachedRouteData().get(
                                transporterExt.tugger().getCachedRouteData().size() - 1)
                                .getLocationAtOffset(tugRouteOffset, AgentConstants.METER, null);
                    } else {
                        return resolveCachedLocation(
                                transporterExt.tugger().getCachedRouteData(), trailerDistance);
                    }
                } else {
                    return null;
                }
            } else {
                if (TuggerUtils.isTugger(transporterExt)) {
                    if (tugRouteOffset >= 0) {
                        return routeData.getLocationAtOffset(tugRouteOffset, AgentConstants.METER, null);
                    } else {
                        if (transporterExt.tugger().getCachedRouteData().size() > 0) {
                            return resolveCachedLocation(
                                    transporterExt.tugger().getCachedRouteData(), trailerDistance);
                        } else {
                            return null;
                        }
                    }
                } else {
	                return routeData.getLocationAtOffset(tugRouteOffset, AgentConstants.METER, null);
                }
            }
        }

        /**
         * Walks the cached route data backwards. At each index it adds the value from
         * getCachedRouteDataLeaveOffset until the offset is non-negative, then looks up that route
         * data. For example, distance 3 and trailer 5 give -2; a last leave offset of 8 gives 6 on
         * the last entry. It returns null if the offset is still negative at index 0, or if it was
         * never negative.
         */
        private IRouteLocation resolveCachedLocation(List<RouteData> cachedRouteDataList, double trailerDistance) {
            IRouteLocation tugLocation = null;
            TransporterExtension transporterExt = context.getTransporterExt();
            double routeOffset = context.getMotionState().getDistance();
            int idx = cachedRouteDataList.size() - 1;
            double offset = 0.0;
            // When the motion distance exceeds the last cached route's length and that entry is
            // the current route, the excess is carried as offset and the distance counts from 0.
            if (routeOffset > cachedRouteDataList.get(idx).distance(Utilities.LENGTH_UNIT_METER)
                    && cachedRouteDataList.get(idx).equals(routeData)) {
                offset = routeOffset - cachedRouteDataList.get(idx).distance(Utilities.LENGTH_UNIT_METER);
                routeOffset = 0;
            }
            double tugRouteOffset = routeOffset - trailerDistance + offset;
            if (tugRouteOffset < 0) {
                while (idx >= 0){
                    tugRouteOffset += transporterExt.tugger().getCachedRouteDataLeaveOffset().get(idx);
                    if (tugRouteOffset < 0 && idx == 0){
                        return null;
                    }
                    if (tugRouteOffset >= 0){
                        break;
                    }
                    idx--;
                }
                tugLocation = cachedRouteDataList.get(idx)
                    .getLocationAtOffset(tugRouteOffset, AgentConstants.METER, null);
            }
            return tugLocation;
        }

        /**
         * Picks the route data at a given distance behind the tugger. With no cache, or a single
         * entry and a positive distance, that is the current route. Otherwise it walks back the
         * same way as resolveCachedLocation. For example, distance -10 with leave offsets [6, 7]
         * gives -3, then 3, so it returns entry 0. If the sum never turns non-negative, entry 0 is
         * returned.
         */
        RouteData findCachedRouteData(TuggerComponent tugger, double distance) {
            List<RouteData> data = tugger.getCachedRouteData();
            if (data.isEmpty() || (data.size() == 1 && distance > 0)) {
                return routeData;
            }
            int idx = data.size() - 1;
            double tugRouteOffset = distance;
            while (idx >= 0){
                tugRouteOffset += tugger.getCachedRouteDataLeaveOffset().get(idx);
                if (tugRouteOffset >= 0 || (idx == 0 && tugRouteOffset < 0)) {
                    break;
                }
                idx--;
            }
            return data.get(idx);
        }

        /**
         * The last trailer's offset on the route data it occupies. For example, distance 3 and
         * trailer 5 give -2, plus a leave offset of 8 gives 6. It can stay negative when the cache
         * runs out.
         */
        double getTrailerOffset() {
            TransporterExtension transporterExt = context.getTransporterExt();
            TrailerDelegate lastTrailerDelegate = TrailerDelegate.get(transporterExt.tugger().getLastTrailer());
            double trailerOffset = context.getMotionState().getDistance() - lastTrailerDelegate.getDistanceMeters();
            int idx = transporterExt.tugger().getCachedRouteData().size() - 1;
            while (idx >= 0 & trailerOffset < 0) {
                trailerOffset += transporterExt.tugger().getCachedRouteDataLeaveOffset().get(idx);
                idx--;
            }
            return trailerOffset;
        }

        SendToCommand getSendToCommand() {
            return (SendToCommand) context.commands.get(ICommand.CommandType.LINE_GUIDED_SEND_TO);
        }

        IMovement getCurrentMovement() {
            return routeData != null && routeIndex >= 0 ? routeData.getMovement(routeIndex) : null;
        }

        IMovement getNextMovement() {
            if (routeData != null) {
                int next = routeIndex + 1;
                return next < routeData.size() ? routeData.getMovement(next) : null;
            }
            return null;
        }

        int getRouteIndex() {
            return routeIndex;
        }

        /**
         * Every index change repositions the agent and replaces the scheduled events.
         */
        private void setRouteIndex(int routeIndex) {
            this.routeIndex = routeIndex;
            updatePosition();
            scheduleNextEvents();
        }

        double getCurrentMovementStart() {
            return movementOffsets[routeIndex];
        }

        /**
         * No tolerance here. That is why scheduled events aim 0.0001 m past the movement end, so
         * the comparison holds when they fire.
         */
        private boolean hasReachedMovementEnd() {
            IMovement movement = getCurrentMovement();
            if (movement == null) {
                return false;
            }
            double movementEnd = movementOffsets[routeIndex] + getCurrentMovement().distance(AgentConstants.METER);
            if (context.getMotionState().getDistance() >= movementEnd) {
                return true;
            }
            return false;
        }

        /**
         * Remaining distance to the end of the route. For example, route 30 and distance 12 give
         * 18 m, converted to the requested units. It throws when no route is set.
         */
        double getDistanceToTarget(LengthUnits units) {
            double realDistance = context.getMotionState().getDistance();
            if (routeData != null) {
                double totalDistacne = routeData.distance(AgentConstants.METER);
                realDistance = totalDistacne - realDistance;
                return AgentConstants.METER.convertTo(realDistance, units);
            } else {
                throw new TransporterFleet.TransporterLibraryException(context.getAgent(),
                        "Cannot calculate distance to target if there is no command");
            }
        }

        private double getCommandTime(TimeUnits units) {
            return context.getMotionProcessor().getTime(units);
        }

        private void cancelScheduledEvents() {
            scheduledEvents.forEach(EventExecutor.ScheduledEvent::cancel);
            scheduledEvents.clear();
        }

        /**
         * The first active waypoint in offset order, which is the nearest crossing not yet handled
         * by an AreaEvent.
         */
        private Waypoint getCurrentWaypoint() {
            return findFirstActiveWaypoint(this.waypoints);
        }

        /**
         * Looks only at the first list in the owner's cached waypoints.
         */
        private Waypoint getFirstWaypoint() {
            TransporterExtension transporterExt = context.getTransporterExt();
            if (context.getCachedWaypoints() != null && !context.getCachedWaypoints().isEmpty()) {
                return findFirstActiveWaypoint(context.getCachedWaypoints().get(0));
            } else {
                return null;
            }
        }

        private Waypoint findFirstActiveWaypoint(List<Waypoint> cachedWaypoints){
            if (cachedWaypoints != null) {
                for (Waypoint cachedWaypoint : cachedWaypoints) {
                    if (cachedWaypoint.isActive()) {
                        return cachedWaypoint;
                    }
                }
            }
            return null;
        }

        /**
         * Cancels the previous batch first, so each call replaces all pending events. It queues
         * nothing without a current movement, when the profile is stopped, while blocked, or while
         * waiting for an area. Otherwise it schedules the next crossing, a trailer-side crossing,
         * the movement-end event and a trailer event.
         */
        private void scheduleNextEvents() {
            cancelScheduledEvents();
            LineGuidedMotionProcessor.MotionState motionState = context.getMotionState();
            MotionProfile motionProfile = motionState.getProfile();
            if (getCurrentMovement() == null
                    || motionProfile.isStopped(getCommandTime(AgentConstants.SECOND))
                    || isActive()
                    ||  AgentRestrictedAreaExtension.isWaitingForArea(context.getAgent()) ) {
                return;
            }
            // area crossings
            scheduleWaypoint(getCurrentWaypoint(), motionState);
            TransporterExtension transporterExt = context.getTransporterExt();
            if (!context.getCachedWaypoints().isEmpty() && TuggerUtils.hasTrailers(transporterExt)) {
                Waypoint waypoint = getFirstWaypoint();
                if (waypoint != null) {
                    double lastWaypointDistance;
                    TuggerComponent tugger = transporterExt.tugger();
                    TrailerDelegate lastTrailerDelegate = TrailerDelegate.get(tugger.getLastTrailer());
                    // The route data the last trailer is on, found from the distance one trailer
                    // length behind the tugger.
                    RouteData interestRouteData = findCachedRouteData(tugger,
                            context.getMotionState().getDistance() - lastTrailerDelegate.getDistanceMeters());
                    // When the trailer is on other route data than the waypoint, computeTugOffset
                    // bridges the gap. Otherwise the trailer's own offset is subtracted. For
                    // example, waypoint 15 and trailer offset 6 give 9, and 9 minus a trailer
                    // length of 4 leaves 5 to travel.
                    if (!interestRouteData.equals(waypoint.getRouteData())) {
                        double tugOffset = computeTugOffset(waypoint);
                        lastWaypointDistance = waypoint.offset + tugOffset;
                    } else {
                        lastWaypointDistance = waypoint.offset - getTrailerOffset();
                    }
                    scheduleWaypointAt(waypoint, motionState, lastWaypointDistance - lastTrailerDelegate.getDistanceMeters());
                }
            }
            // Aims 0.0001 m past the movement end so that hasReachedMovementEnd holds when the
            // event fires. For example, offsets [0, 5, 12] with index 1 and distance 8 leave
            // 4.0001 m.
            double commandLength = movementOffsets[routeIndex + 1] + 0.0001;
            double commandLengthRemaining = commandLength - motionState.getDistance();
            if (commandLengthRemaining >= 0) {
                double delay = motionProfile.getTimeToTravel(getCommandTime(AgentConstants.SECOND), commandLengthRemaining);
                // A NaN, infinite or negative delay from the profile is not scheduled.
                if (Double.isFinite(delay) && delay >= 0) {
                    scheduleEvent(delay, new ProcessEvent(context));
                }
                if (TuggerUtils.hasTrailers(transporterExt)) {
                    scheduleTrailerEvent(transporterExt, TrailerDelegate.get(transporterExt.tugger().getLastTrailer()));
                }
            }
        }

        /**
         * idx is the position of the waypoint's route data in the cache minus one. Position 0
         * yields 0.0, and a route data missing from the cache throws. Otherwise it walks back like
         * getTrailerOffset and sums the leave offsets at or before idx. For example, cache [A, B,
         * C] with the waypoint on C, distance 2, trailer 10 and leave offsets 5 then 6 give 6 - 3
         * = 3.
         */
        private double computeTugOffset(Waypoint waypoint) {
            int idx;
            double tugOffset;
            TransporterExtension transporterExt = context.getTransporterExt();
            RouteData interestRouteData = waypoint.getRouteData();
            idx = transporterExt.tugger().getCachedRouteData().indexOf(interestRouteData) - 1;
            if (idx >= 0) {
                TrailerDelegate lastTrailerDelegate = TrailerDelegate.get(transporterExt.tugger().getLastTrailer());
                double tugRouteOffset = 0.0;
                double tugOffset1 = 0.0;
                double tugOffset2 = 0.0;
                tugRouteOffset = context.getMotionState().getDistance() - lastTrailerDelegate.getDistanceMeters();
                int cachedIdx = transporterExt.tugger().getCachedRouteData().size() - 1;
                while (cachedIdx >= 0 & tugRouteOffset < 0) {
                    double leaveOffset = transporterExt.tugger().getCachedRouteDataLeaveOffset().get(cachedIdx);
                    tugRouteOffset += leaveOffset;
                    if (cachedIdx <= idx) {
                        tugOffset2 += leaveOffset;
                    }
                    cachedIdx--;
                }
                tugOffset = tugOffset2 - tugRouteOffset;
            } else if (idx == -1) {
                return 0.0;
            } else {
                throw new RuntimeException("Internal error: waypoint's route data does not belong to cached for tugger route data");
            }
            return tugOffset;
        }

        private void scheduleWaypoint(Waypoint waypoint, LineGuidedMotionProcessor.MotionState motionState) {
            if (waypoint == null) {
                return;
            }
            // The distance left is the waypoint's absolute offset minus the motion distance.
            scheduleWaypointAt(waypoint, motionState, waypoint.offset - motionState.getDistance());
        }

        /**
         * A distance of zero or less fires the event with delay 0, because the point is already
         * reached. A positive distance becomes a travel time, and that time is dropped if it is
         * not finite or is negative.
         */
        private void scheduleWaypointAt(Waypoint waypoint, LineGuidedMotionProcessor.MotionState motionState, double routeOffset) {
            if (waypoint == null) {
                return;
            }
            double delay = 0;
            EventExecutor.ScheduledEvent waypointEvent = new AreaEvent(context, waypoint);
            if (routeOffset > 0) {
                delay = motionState.getProfile().getTimeToTravel(getCommandTime(AgentConstants.SECOND), routeOffset);
                if (Double.isFinite(delay) && delay >= 0) {
                    scheduleEvent(delay, waypointEvent);
                }
            } else {
                scheduleEvent(delay, waypointEvent);
            }
        }

        private void cacheMovementOffsets2(){
            if (TuggerUtils.isTugger(context.getTransporterExt())){
                context.getTransporterExt().tugger().cacheMovementOffsets(movementOffsets);
            }
        }

        /**
         * Schedules a ProcessEvent after the time needed to cover the trailer distance from
         * computeTrailerDelay.
         */
        private void scheduleTrailerEvent(TransporterExtension transporterExt, TrailerDelegate lastTrailerDelegate) {
            double delay = 0;
            double distanceToTrailer = computeTrailerDelay(transporterExt, lastTrailerDelegate);
            delay = context.getMotionState().getProfile().getTimeToTravel(getCommandTime(AgentConstants.SECOND), distanceToTrailer);
            if (Double.isFinite(delay) && delay >= 0) {
                scheduleEvent(delay, new ProcessEvent(context));
            }
        }

        /**
         * Registering each event here lets cancelScheduledEvents remove the whole batch on the
         * next reschedule.
         */
        private void scheduleEvent(double delay, EventExecutor.ScheduledEvent event) {
            context.getMotionProcessor().getController().getEventExecutor().schedule(delay, event);
            scheduledEvents.add(event);
        }

        /**
         * Starts from the distance into the current movement plus the trailer's remaining
         * distance, capped at the trailer length when route data is cached. Below the trailer
         * length it returns that length minus the reach, plus 0.0001. At or above it returns the
         * full length only if movements are pending, otherwise 0.
         */
        private double computeTrailerDelay(TransporterExtension transporterExt, TrailerDelegate lastTrailerDelegate) {
            double distanceToTrailer = 0.0;
            double trailerPosition = context.getMotionState().getDistance() - movementOffsets[routeIndex] +
                    lastTrailerDelegate.getRemainingDistance();
            if (!transporterExt.tugger().getCachedRouteData().isEmpty() &&
                    trailerPosition >= lastTrailerDelegate.getDistanceMeters()) {
                trailerPosition = lastTrailerDelegate.getDistanceMeters();
            }
            if (trailerPosition < lastTrailerDelegate.getDistanceMeters()) {
                double reachTgtMvCmdPos = computeTrailerReach(transporterExt, lastTrailerDelegate, trailerPosition);
                if (lastTrailerDelegate.getDistanceMeters() > reachTgtMvCmdPos) {
                    distanceToTrailer = lastTrailerDelegate.getDistanceMeters() - reachTgtMvCmdPos +
                            0.0001;
                } else {
                    distanceToTrailer = lastTrailerDelegate.getDistanceMeters();
                }
            } else {
                if (!transporterExt.tugger().getPendingMovements().isEmpty()) {
                    distanceToTrailer = lastTrailerDelegate.getDistanceMeters();
                }
            }
            return distanceToTrailer;
        }

        /**
         * Walks back over movement lengths, first those of the current route from the current
         * index, then the cached offset arrays. It adds each length until the next one would reach
         * the trailer length and returns the position before it. For example, offsets [0, 4, 9],
         * index 2, start 3 and trailer 6: 3 + 5 reaches 6, so it returns 3 and the delay distance
         * is 3.0001.
         */
        private double computeTrailerReach(TransporterExtension transporterExt, TrailerDelegate lastTrailerDelegate,
                                           double initTrPosition) {
            int tugMvCmdIdx = context.getRouteInfo().routeIndex;
            double[] mvCmdIdxStartPosList = context.getRouteInfo().movementOffsets;
            double segmentOffset = 0.0;
            int cacheMvsCmdIdx = 0;
            int i = cacheMvsCmdIdx + tugMvCmdIdx;
            double trailerPosition = initTrPosition;
            int cachedMvsOffsetIdx = transporterExt.tugger().getCachedMovementsOffsets().size() - 1;
            while (trailerPosition >= 0 && trailerPosition < lastTrailerDelegate.getDistanceMeters()) {
                if (i > 0) {
                    segmentOffset = mvCmdIdxStartPosList[i] - mvCmdIdxStartPosList[i - 1];
                    if (trailerPosition + segmentOffset >= lastTrailerDelegate.getDistanceMeters()) {
                        return trailerPosition;
                    }
                    trailerPosition += segmentOffset;
                    i--;
                } else {
                    cachedMvsOffsetIdx--;
                    // When the cached offset arrays are used up but cached route data remains, the
                    // full trailer length is returned. With no cached route data the starting
                    // position comes back unchanged.
                    if (cachedMvsOffsetIdx < 0 && !transporterExt.tugger().getCachedRouteData().isEmpty()) {
                        return lastTrailerDelegate.getDistanceMeters();
                    }
                    if (transporterExt.tugger().getCachedRouteData().isEmpty()) {
                        return initTrPosition;
                    }
                    int cachedMvOffsetIdx = transporterExt.tugger().getCachedMovementsOffsets()
                            .get(cachedMvsOffsetIdx).length - 1;
                    while (cachedMvsOffsetIdx >= 0 && cachedMvOffsetIdx != 0) {
                        segmentOffset = transporterExt.tugger().getCachedMovementsOffsets().get(cachedMvsOffsetIdx)[cachedMvOffsetIdx] -
                                transporterExt.tugger().getCachedMovementsOffsets().get(cachedMvsOffsetIdx)[cachedMvOffsetIdx - 1];
                        if (trailerPosition + segmentOffset >= lastTrailerDelegate.getDistanceMeters()) {
                            return trailerPosition;
                        }
                        trailerPosition += segmentOffset;
                        cachedMvOffsetIdx--;
                    }
                }
            }
            return trailerPosition;
        }

        /**
         * Matches crossings to the current movement by identity. The result is unmodifiable.
         */
        List<Waypoint> getWaypointsOnCurrentMovement() {
            return waypoints.stream()
                    .filter(w -> w.getTarget().getMovement() == getCurrentMovement())
                    .collect(Collectors.toUnmodifiableList());
        }

        boolean hasWaypoints() {
            return this.hasWaypoints;
        }

        /**
         * Entry point for outside callers to rebuild the pending events after a state change.
         */
        void rescheduleEvents() {
            scheduleNextEvents();
        }

        boolean hasPortMovements() {
            return hasPortMovements;
        }

        List<PortStop> getPortMovements() {
            return portMovements == null ? Collections.emptyList() : Collections.unmodifiableList(portMovements);
        }

        /**
         * Returns the stops with start <= offset < end, relying on ascending order. For example,
         * stops 5, 12 and 20 with range [5, 20) give 5 and 12, while [4, 5) gives none.
         */
        List<PortStop> getPortMovementsBetween(double start, double end) {
            if (!hasPortMovements) {
                return Collections.emptyList();
            }
            if (portMovements.get(portMovements.size() - 1).getOffset() < start) {
                return Collections.emptyList();
            }
            if (portMovements.get(0).getOffset() > end) {
                return Collections.emptyList();
            }
            int startIdx = 0;
            while (startIdx < portMovements.size() && !(portMovements.get(startIdx).getOffset() >= start)) {
                startIdx++;
            }
            int endIdx = startIdx;
            while (endIdx < portMovements.size() && !(portMovements.get(endIdx).getOffset() >= end)) {
                endIdx++;
            }
            return Collections.unmodifiableList(portMovements.subList(startIdx, endIdx));
        }

        /**
         * The first stop at or beyond the given offset whose movement index is at least the given
         * one.
         */
        PortStop findPortMovement(double from, int movementIndex) {
            if (!hasPortMovements) {
                return null;
            }
            if (portMovements.get(portMovements.size() - 1).getOffset() < from) {
                return null;
            }
            int idx = 0;
            while (idx < portMovements.size()) {
                PortStop stop = portMovements.get(idx);
                if (stop.getOffset() >= from && stop.getIndex() >= movementIndex) {
                    return stop;
                }
                idx++;
            }
            return null;
        }

    }

    /**
     * Fired when the vehicle reaches a waypoint's crossing. The waypoint is deactivated before
     * rescheduling, so getCurrentWaypoint then picks the next crossing, and motion is processed
     * again right away.
     */
    private static class AreaEvent extends EventExecutor.ScheduledEvent {
        @MireMexCustomSerialization
        private final transient LineGuidedTransporter context;
        @MireMexCustomSerialization
        private final transient Waypoint waypoint;
        @MireMexCustomSerialization
        private final transient LineGuidedTrafficRouteController.AreaCrossing crossing;

        AreaEvent(LineGuidedTransporter context, Waypoint waypoint) {
            this.context = context;
            this.waypoint = waypoint;
            this.crossing = waypoint.target;
        }

        @Override
        void execute() {
            switch (crossing.getType()) {
                case ENTER:
                    enterArea();
                    break;
                case EXIT:
                    exitArea();
                    break;
            }
            waypoint.deactivate();
            context.getRouteInfo().scheduleNextEvents();
            context.getMotionProcessor().process(context.getAgent());
        }

        /**
         * Skips the request when the agent is already inside the area.
         */
        private void enterArea() {
            if (getAreaNode2().contains(context.getAgent())) {
                return;
            }
            getAreaNode2().notifyReadyToEnter(context.getAgent());
        }

        /**
         * Exit is requested only when the agent is inside and no trailer still intersects the
         * area.
         */
        private void exitArea() {
            final Agent agent = context.getAgent();
            if (!getAreaNode2().contains(agent)) {
                return;
            }
            // check if tugger no longer intersects after detaching trailer
            if (!TuggerUtils.trailerIntersects(context.getAgent(), getAreaNode2())) {
                getAreaNode2().notifyReadyToExit(context.getAgent());
            }
        }

        private AreaNode<Agent> getAreaNode2() {
            return getAreaData().getAreaNode();
        }

        private RestrictedAreaData getAreaData() {
            return crossing.getAreaData();
        }

    }

    /**
     * A port movement's start offset in route meters and its index among the route's movements. It
     * is built in route order by buildPortMovements.
     */
    static class PortStop implements Serializable {
        private double offset;
        private int index;
        private PortMovement movement;

        private PortStop(PortMovement movement, double offset, int index) {
            this.index = index;
            this.offset = offset;
            this.movement = movement;
        }

        double getOffset() {
            return offset;
        }

        int getIndex() {
            return index;
        }

        PortMovement getMovement() {
            return movement;
        }
    }

}
