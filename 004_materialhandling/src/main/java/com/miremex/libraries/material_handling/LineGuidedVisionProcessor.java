/*
 * Each tick, builds a transporter's vision shapes and records the other transporters that fall
 * inside them. The sensor shape lies around the body. A route shape is projected through the next
 * port movement onto that movement's target level. process is the entry point. It first marks
 * every tracked entry invisible and unblocked, then rebuilds the sensor shape, queries the level
 * grid and filters the candidates. Candidates that pass are recorded as VisibleAgent entries in
 * the agent's VisionInfo, with distance and relative angle. The route scan repeats this on the
 * target level, and entries not recorded again are pruned. Vision shapes are either an OrientedBox
 * (fixed vision) or a LineGuidedVisionCircleGroup; any other shape raises a FleetException.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.FilteredIterator;
import com.miremex.libraries.modules.core.IIntersectableShape;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.algorithm.Angle;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/**
 * Builds the vision area of line-guided transporters and collects the agents seen in it.
 */
public class LineGuidedVisionProcessor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the level system and settings. It is transient and marked for the engine's custom
     * serialization rather than default Java serialization.
     */
    @MireMexCustomSerialization
    private final transient LineGuidedMovementController controller;

    /**
     * Cached number of pixels in one meter of the level system.
     */
    private double pixelsPerMeter = Double.NaN;

    LineGuidedVisionProcessor(LineGuidedMovementController controller) {
        super();
        this.controller = controller;
    }

    /**
     * clearState unblocks the entries and empties the blocked set, then clearFlags marks every
     * entry invisible. Entries that no scan records again in this pass stay invisible, so
     * iterateVisibleEntries hides them and pruneEntries later drops them.
     */
    private void resetVision(LineGuidedMovementData agent) {
        VisionInfo vision = agent.getVisionInfo();
        vision.clearState();
        vision.clearFlags();
    }

    /**
     * Order matters: the reset must come before the scans so that recording can flag entries
     * visible again. Pruning must come last so it only removes what neither scan recorded.
     */
    void process(LineGuidedMovementData agent) {
        resetVision(agent);

        TransporterExtension tugExt = agent.getTransporterExt();

        // A blocked agent, or an idle transporter standing on a network node, skips scanning.
        // Because this returns before pruneStale, the entries stay in the maps but remain
        // invisible until a later pass.
        if (agent.isBlocked() || (tugExt.isIdle() && agent.getAgent().getNetworkNode() != null)) {
            return;
        }

        // The sensor scan runs before the route scan. recordEntry keeps the route flag of the last
        // recording, so an agent seen by both scans ends up route-based.
        scanVision(agent);
        scanRoute(agent);

        pruneStale(agent);
    }

    private void pruneStale(LineGuidedMovementData agent) {
        agent.getVisionInfo().pruneEntries();
    }

    /**
     * The sensor shape is rebuilt before detection so that the grid query and intersection tests
     * use this tick's pose and speed.
     */
    private void scanVision(LineGuidedMovementData agent) {
        VisionInfo vision = agent.getVisionInfo();
        applyVisionShape(agent, vision.getSensorShape());
        detectAgents(agent);
    }

    private void detectAgents(LineGuidedMovementData agent) {
        VisionInfo vision = agent.getVisionInfo();

        // An agent inside a congested node records nothing. All of its entries therefore stay
        // invisible and are pruned at the end of process.
        if (CongestionUtils.isInCongestedNode(agent.getAgent())) {
            return;
        }

        Iterator<LevelGrid.TransporterEntry> candidateIterator = gridCandidates(agent);
        OrientedBox othersBox, visionBox;
        while (candidateIterator.hasNext()) {
            LevelGrid.TransporterEntry candidateEntry = candidateIterator.next();
            if (candidateEntry == null) {
                continue;
            }

            Agent candidateAgent = candidateEntry.getAgent();
            // Trailers whose leader is this agent are its own train and are never recorded.
            if (candidateEntry.type == LevelGrid.EntryType.TRAILER && TuggerUtils.getLeader(candidateAgent) == agent.getAgent()) {
                continue;
            }
            if (CongestionUtils.isInCongestedNode(candidateAgent)) {
                continue;
            }

            if (!isRelevant(agent, vision.getSensorShape(), candidateEntry)) {
                continue;
            }

            // Both the candidate's shape and this agent's bounding shape must be oriented boxes.
            // Otherwise the pass aborts with a FleetException naming the offending agent.
            IIntersectableShape shape = candidateEntry.getShape();
            if (!(shape instanceof OrientedBox)) {
                throw new TransporterFleet.FleetException(agent.getAgent(),
                        "Unsupported shape of the agent %s", candidateAgent);
            }

            othersBox = (OrientedBox) shape;

            shape = agent.getBoundingShape();
            if (!(shape instanceof OrientedBox)) {
                throw new TransporterFleet.FleetException(agent.getAgent(),
                        "Unsupported shape of the agent %s",
                        agent.getAgent());
            }

            visionBox = (OrientedBox) shape;

            // fix is true only when both agents sit on the same non-null network node and the
            // candidate's shape overlaps this agent's body. In that case evaluateAgent records the
            // candidate at zero distance, unless the blocking or rotation path applies first.
            INode node = candidateAgent.getNetworkNode();
            if (node != null && agent.getAgent().getNetworkNode() == node && candidateEntry.getShape().intersects(visionBox)) {
                evaluateAgent(agent, candidateEntry, visionBox, othersBox, true);
            } else {
                evaluateAgent(agent, candidateEntry, visionBox, othersBox, false);
            }
        }
    }

    /**
     * A candidate takes the bounding-circle path if it blocks this agent, or if it is rotating
     * while its box overlaps this agent's body. Otherwise it is recorded at zero (when fix is set)
     * or measured against the sensor shape by updateShapeDistance.
     */
    private void evaluateAgent(LineGuidedMovementData agent, LevelGrid.TransporterEntry candidateEntry, OrientedBox visionBox, OrientedBox othersBox, boolean fix) {
        VisionInfo vision = agent.getVisionInfo();

        boolean blocking = vision.isBlocking(candidateEntry);
        ITransporterMovementData data = candidateEntry.getMovementData();

        if (blocking || (data instanceof AbstractTransporterMovementData && ((AbstractTransporterMovementData) data).needsRotation() && visionBox.intersects(othersBox, true))) {
            Agent candidateAgent = candidateEntry.getAgent();

            if (blocking) {
                // Adding the candidate to the blocked set makes isRelevant skip this agent when
                // the candidate runs its own detection, because that check looks up this agent in
                // the candidate's blocked set.
                agent.getVisionInfo().addBlockedAgent(candidateAgent);
            }

            // The gap between the two bounding circles, clamped at zero. Example: centers 50 px
            // apart with radii 20 and 25 give 5. With radii 30 and 30 the result is max(0, -10) =
            // 0.
            double distance = Math.max(0, othersBox
                    .getPosition()
                    .distance2D(visionBox.getPosition()) - (othersBox
                    .getBoundingRadius() + visionBox.getBoundingRadius()));

            double distanceL = candidateAgent.getSpace().toLengthUnits(distance, AgentConstants.METER);
            // The relative heading is the candidate's rotation minus this agent's rotation,
            // normalized by PointCalculator.
            double angle = PointCalculator.normalizeAngle(candidateAgent.getRotation() - agent.getAgent().getRotation());

            vision.recordEntry(candidateEntry, distanceL, angle, false);
        } else {
            if (fix) {
                vision.recordEntry(candidateEntry, 0, 0, false);
                return;
            }
            vision.updateShapeDistance(candidateEntry, false);
        }
    }

    /**
     * The sensor shape type is fixed in the VisionInfo constructor from isFixedVision, so this
     * dispatch always hits the same branch for a given agent.
     */
    private void applyVisionShape(LineGuidedMovementData agent, IIntersectableShape visionShape) {
        if (visionShape instanceof OrientedBox) {
            applyRectangleShape(agent, (OrientedBox) visionShape);
        } else if (visionShape instanceof LineGuidedVisionCircleGroup) {
            applyCircleGroupShape(agent, (LineGuidedVisionCircleGroup) visionShape);
        } else {
            throw new TransporterFleet.FleetException(agent.getAgent(),
                    "Unsupported vision shape");
        }
    }

    private void applyCircleGroupShape(LineGuidedMovementData agent, LineGuidedVisionCircleGroup shape) {
        // The negated minimum limit is used as the braking value. baseline is then the distance
        // needed to slow from the current speed down to zero.
        double maxBreaking = -agent.getMinLimit();

        double stoppingSpeed = 0.0;
        double speed = agentSpeed(agent);
        double margin = agent.getSafetyDistance();
        double baseline = LimitedDoubleMotion.distanceToSpeed(speed, maxBreaking, stoppingSpeed);

        double length = agent.getAgent().getLength();
        double width = agent.getAgent().getWidth();

        // The group starts at the agent's current route distance with no adjustment. Its circle
        // radius is half the agent's width plus the safety distance.
        buildCircleGroup(agent,
                agent.getAgent().getPosition(),
                length,
                agent.getRouteDistanceIn(AgentConstants.METER),
                0,
                width,
                margin,
                baseline,
                getPixelsPerMeter(),
                shape);
    }

    /**
     * Builds the box ahead of the agent's current pose. Its length grows with the braking distance
     * at the current speed.
     */
    private void applyRectangleShape(LineGuidedMovementData agent, OrientedBox rect) {
        Position origin = agent.getAgent().getPosition();
        double safetyDistance = agent.getSafetyDistance();
        double minStopDistance = -agent.getMinLimit();
        double targetSpeed = 0.0;
        double stopDistance = LimitedDoubleMotion.distanceToSpeed(agentSpeed(agent), minStopDistance, targetSpeed);

        buildRectangle(origin,
                agent.getAgent().getLength(),
                agent.getAgent().getWidth(),
                safetyDistance,
                stopDistance,
                getPixelsPerMeter(),
                rect);
    }

    private void scanRoute(LineGuidedMovementData agent) {
        VisionInfo vision = agent.getVisionInfo();

        double ahead = agent.getRouteDistanceIn(AgentConstants.METER);
        // Finds the next route section beyond the distance already travelled, starting the search
        // at the route cursor.
        LineGuidedRouteProcessor.RouteEntry section = agent.getRouteInfo().findNextSection(ahead, agent.getRouteInfo().getCursor());
        double maxRange = visionRange(agent, vision.getSensorShape());

        // Route vision is dropped when there is no next section, when the section is a lift
        // movement, or when it starts beyond the reach of the sensor. Example: with 10 m travelled
        // and a 6 m range, a section starting at 17 m exceeds 16 m and clears the route state.
        if (section == null || RouteDataHelper.isLiftMovement(section.getMovement()) || section.getDistance() > ahead + maxRange) {
            // routeTarget is set only by initRoute, so it shows whether route state exists to
            // clear.
            if (agent.getVisionInfo().hasRouteTarget()) {
                agent.getVisionInfo().clearRoute();
            }
        } else {
            applyRouteVision(agent, vision, section);
            scanTargetLevel(agent, section.getMovement());
        }
    }

    /**
     * Reach in meters. For a box it is the box width converted from pixels plus half the agent
     * length; for example, 600 px at 100 px/m with a 2 m agent gives 6 + 1 = 7 m. For a circle
     * group it is the full agent length plus the group's length in meters.
     */
    private double visionRange(LineGuidedMovementData agent, IIntersectableShape shape) {
        if (shape instanceof OrientedBox) {
            return ((OrientedBox) shape).getWidth() / getPixelsPerMeter() + agent.getAgent().getLength(AgentConstants.METER) / 2d;
        } else if (shape instanceof LineGuidedVisionCircleGroup) {
            return agent.getAgent().getLength(AgentConstants.METER) + ((LineGuidedVisionCircleGroup) shape).getLength() / getPixelsPerMeter();
        } else {
            throw new TransporterFleet.FleetException(agent.getAgent(), "Unsupported vision shape");
        }
    }

    private void applyRouteVision(LineGuidedMovementData agent, VisionInfo vision, LineGuidedRouteProcessor.RouteEntry sectionEntry) {
        // Route state is created lazily on the first section in range and kept until scanRoute
        // clears it.
        if (vision.getRouteShape() == null) {
            vision.initRoute(sectionEntry);
        }

        if (vision.getRouteShape() instanceof OrientedBox) {
            applyRectangleRoute(vision, sectionEntry.getMovement());
        } else if (vision.getRouteShape() instanceof LineGuidedVisionCircleGroup) {
            applyCircleGroupRoute(agent, (LineGuidedVisionCircleGroup) vision.getRouteShape(), sectionEntry);
        } else {
            throw new TransporterFleet.FleetException(agent.getAgent(), "Unsupported vision shape");
        }
    }

    /**
     * Projects the agent's pose through the port movement onto the target level, then lays circles
     * along the route from the section start. The observer box placed at the projected pose serves
     * as the source shape for route-based distances in updateShapeDistance.
     */
    private void applyCircleGroupRoute(LineGuidedMovementData agent,
                                       LineGuidedVisionCircleGroup group, LineGuidedRouteProcessor.RouteEntry sectionEntry) {
        double maxBreaking = -agent.getMinLimit();

        double stoppingSpeed = 0.0;
        double speed = agentSpeed(agent);
        double safetyMargin = agent.getSafetyDistance();
        double baseline = LimitedDoubleMotion.distanceToSpeed(speed, maxBreaking, stoppingSpeed);

        double length = agent.getAgent().getLength();
        double width = agent.getAgent().getWidth();

        double traveled = agent.getRouteDistanceIn(AgentConstants.METER);
        double startingPoint = sectionEntry.getDistance();
        // adjDistance is how far the section start still lies ahead. It is subtracted from the
        // circle span so the route circles only add the reach left beyond the port.
        double adjDistance = startingPoint - traveled;

        OrientedBox origin = agent.getVisionInfo().getObserverShape();
        // Fills the reused route position with the agent's current pose. positionAheadOfCar is
        // that same object and is overwritten step by step below.
        agent.getAgent().getPosition(agent.getVisionInfo().getRoutePosition());

        Position positionAheadOfCar = agent.getVisionInfo().getRoutePosition();

        Position sourcePosition = sectionEntry.getMovement().getSourcePosition();
        Position targetPosition = sectionEntry.getMovement().getTargetPosition();

        double routeDirection = PointCalculator.normalizeAngle(targetPosition.rotation - sourcePosition.rotation);
        double xDiff = agent.getAgent().getX() - sourcePosition.x;
        double yDiff = agent.getAgent().getY() - sourcePosition.y;

        // Pixels per meter on each level. Offsets measured on the source level are scaled by their
        // ratio so they keep their length in meters on the target level.
        double fromLength = sectionEntry.getMovement().getSource().getLevel().getSpace().toPixels(1, AgentConstants.METER);
        double toLength = sectionEntry.getMovement().getTarget().getLevel().getSpace().toPixels(1, AgentConstants.METER);
        double scaleFactor = toLength / fromLength;

        // Example: an agent 10 px right of the source port, with 10 px/m at the source and 20 px/m
        // at the target, lands 20 px right of the target port before rotation.
        positionAheadOfCar.setLocation(targetPosition.x + xDiff * scaleFactor, targetPosition.y + yDiff * scaleFactor);

        // Rotates the projected point around the target port by the heading change between the
        // ports. The heading itself is then turned by the same angle.
        PointCalculator.rotateAround(targetPosition.x, targetPosition.y, positionAheadOfCar, Math.sin(routeDirection), Math.cos(routeDirection));

        positionAheadOfCar.rotation += routeDirection;

        // The agent's body shape is cast without a check. A shape other than an OrientedBox throws
        // ClassCastException here.
        OrientedBox visionShape = (OrientedBox) agent.getShapeInfo().getShape();
        double visionWidth = visionShape.getWidth() * scaleFactor;
        double visionHeight = visionShape.getHeight() * scaleFactor;
        origin.setShape(
                positionAheadOfCar.x,
                positionAheadOfCar.y,
                positionAheadOfCar.rotation,
                visionWidth,
                visionHeight);

        buildCircleGroup(
                agent,
                positionAheadOfCar,
                length,
                startingPoint + 0.0001,
                adjDistance,
                width,
                safetyMargin,
                baseline,
                toLength,
                group);
    }

    /**
     * Same projection as applyCircleGroupRoute, but for a box. The projected pose becomes the
     * origin of a rectangle built in the target level's pixels.
     */
    private void applyRectangleRoute(VisionInfo vision, PortMovement detectableEntry) {
        LineGuidedMovementData agent = vision.movable;
        Agent main = agent.getAgent();
        // The returned position is stored back into the vision state. All later steps mutate this
        // same object in place.
        vision.routePosition = agent
                .getAgent()
                .getPosition(vision.getRoutePosition());

        Position position = vision.getRoutePosition();

        Position sourcePosition = detectableEntry.getSourcePosition();
        Position targetPosition = detectableEntry.getTargetPosition();

        double rotationAngle = PointCalculator.normalizeAngle(targetPosition.rotation - sourcePosition.rotation);

        double xDiff = position.x - sourcePosition.x;
        double yDiff = position.y - sourcePosition.y;

        double fromLength = detectableEntry
                .getSource()
                .getLevel()
                .getSpace()
                .toPixels(1, AgentConstants.METER);

        double toLength = detectableEntry
                .getTarget()
                .getLevel()
                .getSpace()
                .toPixels(1, AgentConstants.METER);
        double scaleFactor = toLength / fromLength;

        position.setLocation(targetPosition.x + xDiff * scaleFactor, targetPosition.y + yDiff * scaleFactor);

        PointCalculator.rotateAround(targetPosition.x, targetPosition.y, position, Math.sin(rotationAngle), Math.cos(rotationAngle));

        position.rotation += rotationAngle;

        double safetyMargin = agent.getSafetyDistance();
        double recoveryDeceleration = -agent.getMinLimit();
        double stoppingVelocity = 0;
        double stopDistance = LimitedDoubleMotion.distanceToSpeed(
                agentSpeed(agent),
                recoveryDeceleration,
                stoppingVelocity);

        double motionLength = main.getLength();
        double motionWidth = main.getWidth();
        buildRectangle(
                position,
                motionLength,
                motionWidth,
                safetyMargin,
                stopDistance,
                toLength,
                (OrientedBox) vision.getRouteShape());
    }

    private void buildRectangle(Position origin,
                                double length,
                                double width,
                                double safetyMargin,
                                double brakingDistance,
                                double pixelsPerMeter,
                                OrientedBox shape) {
        // Example: at 10 px/m, with a 0.5 m safety distance, 1 m braking and a 2 m length, the
        // length is 10 × (0.5 + 2 + 1) = 35 px. With a 1 m width, the width is 10 × (1 + 1) = 20
        // px.
        double effectiveLen = pixelsPerMeter * (safetyMargin + brakingDistance * 2 + length / 2);
        double effectiveWid = pixelsPerMeter * (2 * safetyMargin + width);

        double angle = origin.getRotation();
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);

        // The box center is placed half its length ahead of the origin on the unrotated x axis,
        // then rotated around the origin by the heading. The box therefore starts at the agent
        // center and extends forward.
        Point position = new Point(origin.x + effectiveLen / 2, origin.y);
        PointCalculator.rotateAround(origin.x, origin.y, position, sine, cosine);

        shape.setShape(position.x, position.y, angle, effectiveLen, effectiveWid);
    }

    private void buildCircleGroup(LineGuidedMovementData agent,
                                  Position basePoint,
                                  double length,
                                  double rangeStart,
                                  double adjusted,
                                  double height,
                                  double safetyMargin,
                                  double brakingDistance,
                                  double pixelsPerMeter,
                                  LineGuidedVisionCircleGroup shape) {

        RouteData route = agent.getCurrentRouteData();
        // height is the agent width here. Each circle covers half of it plus the safety distance
        // on either side.
        double radius = height / 2 + safetyMargin;
        // Without route data a single circle is placed one radius beyond rangeStart, along the
        // given pose.
        if (route == null) {
            shape.buildAlongPosition(basePoint, new double[] {(rangeStart + radius) * pixelsPerMeter}, radius * pixelsPerMeter);
            return;
        }
        double visionSpan = length / 2 + 1.5 * brakingDistance + height / 2;
        double totalRange = visionSpan - adjusted;
        double lastPoint = routeDistance(agent, rangeStart);
        // The span is capped at the end of the next section minus a small epsilon, so circles
        // never run past it, and is floored at zero.
        double max = Math.min(totalRange, lastPoint - 0.0001 - rangeStart);
        max = Math.max(max, 0);

        // at least two circles (first and last offset), the rest are spread evenly between them
        int visionCircles = 2 + Math.max((int) Math.ceil((max - radius * 3) / (radius * 2)), 0);
        double[] offsets = new double[visionCircles];
        double circleDistance = Math.min(max, radius);
        offsets[0] = rangeStart + circleDistance;
        // When max is no larger than the radius, the first and last offsets would coincide. The
        // last one is moved 0.0001 further so the two stay distinct.
        if (circleDistance == max) {
            max += 0.0001;
        }
        offsets[offsets.length - 1] = rangeStart + max;
        if (offsets.length > 2) {
            // Example: with r = 1, max = 8 and 5 circles, the gap is 7 / 4 = 1.75. The offsets
            // relative to rangeStart are 1, 2.75, 4.5, 6.25 and 8.
            double gap = (max - radius) / (offsets.length - 1);
            for (int i = 1; i < offsets.length - 1; i++) {
                offsets[i] = offsets[i - 1] + gap;
            }
        }
        // Offsets are in meters and the radius is already in pixels. The pixels-per-meter value is
        // passed along with them.
        shape.setRoute(route, offsets, radius * pixelsPerMeter, pixelsPerMeter);
    }

    /**
     * Returns, in meters, where the next section after rangeStart begins, or the whole route
     * length when no section follows. It is reached only after buildCircleGroup has checked that
     * route data exists.
     */
    private static double routeDistance(LineGuidedMovementData agent, double rangeStart) {
        LineGuidedRouteProcessor.RouteEntry sectionEntry = agent
                .getRouteInfo()
                .findNextSection(rangeStart, agent
                        .getRouteInfo()
                        .getCursor());

        double endRange;
        if (sectionEntry != null) {
            endRange = sectionEntry.getDistance();
        } else {
            RouteData route = agent.getCurrentRouteData();
            endRange = route.distance(AgentConstants.METER);
        }
        return endRange;
    }

    /**
     * Detects agents near the route on the target level of the given movement.
     */
    private void scanTargetLevel(LineGuidedMovementData agent, PortMovement detectableEntry) {
        VisionInfo vision = agent.getVisionInfo();

        Level targetLevel = detectableEntry.getTarget().getLevel();

        // Queries the target level's own grid, using the route shape and the target level's pixels
        // per meter rather than the cached value.
        Iterator<LevelGrid.TransporterEntry> candidateIterator = findCandidates(
                controller.getSettings().getLevelSystem(targetLevel),
                vision.getRouteShape(),
                targetLevel.getSpace().toPixels(1, AgentConstants.METER));

        while (candidateIterator.hasNext()) {
            LevelGrid.TransporterEntry candidateEntry = candidateIterator.next();
            if (CongestionUtils.isInCongestedNode(candidateEntry.getTransporter())) {
                continue;
            }
            if (!isRelevant(agent, vision.getRouteShape(), candidateEntry)) {
                continue;
            }

            // Route candidates skip evaluateAgent and are always measured from the route shape.
            // rearCheck = true marks them route-based.
            vision.updateShapeDistance(candidateEntry, true);
        }
    }

    private double agentSpeed(LineGuidedMovementData agent) {
        // A transporter rotating in place counts as stopped. Its braking distance is then zero and
        // its vision shrinks to the base size.
        return agent.needsRotation() ? 0 : agent.getSpeed(AgentConstants.MPS);
    }

    private Iterator<LevelGrid.TransporterEntry> gridCandidates(LineGuidedMovementData agent) {
        IIntersectableShape shape = agent.getVisionInfo().getSensorShape();
        LevelSystem levels = controller.getLevelSystem();
        // Uses the controller's level system and the cached pixels per meter, matching the scale
        // the sensor shape was built with.
        return findCandidates(levels, shape, getPixelsPerMeter());
    }

    private Iterator<LevelGrid.TransporterEntry> findCandidates(LevelSystem levels, IIntersectableShape shape,
                                                                double pixelsPerMeter) {
        if (shape instanceof OrientedBox) {
            return findRectangleCandidates(levels, (OrientedBox) shape, pixelsPerMeter);
        } else if (shape instanceof LineGuidedVisionCircleGroup) {
            LineGuidedVisionCircleGroup group = (LineGuidedVisionCircleGroup) shape;
            LineGuidedVisionCircle center = group.getCenterCircle();

            // Searches around the group's center circle, widened by the largest agent size.
            // Example: a 30 px radius, a 2 m max size and 10 px/m give a 50 px search radius.
            return levels
                    .getGrid()
                    .iterateWithin(center.getPosition(),
                            center.getRadius() + levels.getMaxAgentSize() * pixelsPerMeter);
        } else {
            throw new TransporterFleet.FleetException("Unsupported vision shape %s", shape.getPrimitives());
        }
    }

    private Iterator<LevelGrid.TransporterEntry> findRectangleCandidates(LevelSystem levels, OrientedBox rect,
                                                                         double r) {
        double height = rect.getHeight();
        double width = rect.getWidth();
        double maxRiderSize = levels.getMaxAgentSize();
        // r is pixels per meter. The search radius is half the diagonal of the box enlarged by the
        // max agent size in both dimensions. Example: 30 × 40 px, 1 m and 10 px/m give sqrt(40² +
        // 50²) / 2 ≈ 32 px.
        double radius = Math.sqrt(PointCalculator.square(width + maxRiderSize * r) + PointCalculator.square(height + maxRiderSize * r)) / 2;
        return levels.getGrid().iterateWithin(rect.getPosition(), radius);
    }

    private boolean isRelevant(LineGuidedMovementData agent, IIntersectableShape visionShape, LevelGrid.TransporterEntry gridEntry) {
        Agent neighbor = gridEntry.getTransporter();
        // Rejects, in order: the agent itself; entries without an extension; disabled
        // transporters; and transporters on a node that are idle or whose node is reserved.
        if (agent.getAgent() == gridEntry.getTransporter()) {
            return false;
        }
        TransporterExtension extension = gridEntry.getExtension();
        if (extension != null) {
            if (extension.isDisabled()) {
                return false;
            }
            INode neighborNode = neighbor.getNetworkNode();
            if (neighborNode != null && (extension.isIdle() || getTransporterControl().isNodeReserved(neighborNode))) {
                return false;
            }
        } else {
            return false;
        }

        // Rejects entries with front or rear contact when this agent disallows contact or the
        // neighbor ignores collisions.
        boolean backToBackContact = gridEntry.hasFrontContact() || gridEntry.hasRearContact();

        if (backToBackContact && (!agent.isContactAllowed() || extension.ignoresCollisions())) {
            return false;
        }

        boolean rotatingTransporters = false;
        IIntersectableShape neighborShape = gridEntry.getShape();
        ITransporterMovementData movement = gridEntry.getMovementData();

        if (movement instanceof LineGuidedMovementData) {
            LineGuidedMovementData movable = (LineGuidedMovementData) movement;

            VisionInfo neighborVision = movable.getVisionInfo();
            // A neighbor whose own vision lists this agent as blocked is ignored, so this agent
            // never reacts to it in return.
            if (neighborVision.isBlocked(agent.getAgent())) {
                return false;
            }

            IIntersectableShape bodyShape = agent.getBoundingShape();

            // Whichever side is rotating in place is tested for body overlap. The neighbor is
            // checked first, and only if it is not rotating is this agent checked. An overlap here
            // counts as relevant even outside the vision shape.
            if (movable.needsRotation()) {
                rotatingTransporters = bodyShape.intersects(neighborShape, true);
            } else if (agent.needsRotation()) {
                rotatingTransporters = neighborShape.intersects(bodyShape, true);
            }
        }

        boolean centersCollide = rotatingTransporters || visionShape.intersects(neighborShape);
        if (!centersCollide) {
            return false;
        }

        return true;
    }

    /**
     * Finds the visible entry of the first agent among the entries seen by the other one.
     *
     * @return found entry or {@code null} if not found.
     */
    static VisibleAgent findVisionEntry(LineGuidedMovementData agent,
                                        LineGuidedMovementData other) {
        // Scans only entries that are still visible, matching the agent by identity. The cost is
        // linear in the other agent's entry count.
        Iterator<VisibleAgent> detectables = other
                .getVisionInfo()
                .iterateVisibleEntries();
        while (detectables.hasNext()) {
            VisibleAgent detection = detectables.next();
            if (detection.getAgent() == agent.getAgent()) {
                return detection;
            }
        }
        return null;
    }

    /**
     * Returns the cached number of pixels in one meter of the level system.
     */
    private double getPixelsPerMeter() {
        // NaN marks the value as not yet computed. The test uses isNaN because NaN never equals
        // itself.
        if (Double.isNaN(pixelsPerMeter)) {
            pixelsPerMeter = controller.getLevelSystem().toPixels(1, AgentConstants.METER);
        }
        return pixelsPerMeter;
    }

    private TransporterControl getTransporterControl() {
        return controller.getSettings().getTransporterControl();
    }

    private static double shapeDistance(OrientedBox first, OrientedBox second) {
        double angleA = first
                .getPosition()
                .rotation;
        double angleB = second
                .getPosition().rotation;
        // JTS Angle.diff gives the unoriented difference between the two headings. Taking it
        // modulo π makes opposite headings count as parallel; for example, a difference of π falls
        // into the first branch.
        double difference = Angle.diff(angleA, angleB);
        double absDifference = Math.abs(difference);

        double separation;
        if (Math.abs(absDifference % Math.PI) < 0.0001) {
            // rotations are parallel to axis of the first shape
            Point p1 = first.getPosition();
            Point p2 = second.getPosition();
            // The separation is the second center's offset projected on the first box's heading,
            // corrected by the difference of the half extents facing each other.
            separation = PointCalculator.projectedOffset(p1.x, p1.y,
                    angleA, p2.x, p2.y) + (first.getHalfWidth() - second.getHalfWidth());
        } else if (Math.abs((absDifference % Math.PI) - Math.PI / 2) < 0.0001) {
            // rotations are perpendicular to axis of the first shape
            Point p1 = first.getPosition();
            Point p2 = second.getPosition();
            separation = PointCalculator.projectedOffset(p1.x, p1.y,
                    angleA, p2.x, p2.y) + (first.getHalfWidth() - second.getHalfHeight());
        } else {
            // rotations are different: reverting to polygonal geometry
            Polygon polA = GeometryConverter.createFootprint(first);
            Polygon polB = GeometryConverter.createFootprint(second);
            // Overlap is measured through the intersection polygon. An empty intersection has no
            // coordinates, and then minDistanceToGeometry returns positive infinity.
            Geometry intersection = polA.intersection(polB);
            separation = minDistanceToGeometry(polA, first
                    .getPosition().rotation, intersection);
        }
        return separation;
    }

    /**
     * Returns the smallest offset along the given rotation from the polygon's first vertex to any
     * vertex of the geometry.
     */
    private static double minDistanceToGeometry(Polygon firstPolygon, double rotation, Geometry intersection) {
        double minDistance = Double.POSITIVE_INFINITY;
        Coordinate startPoint = firstPolygon.getCoordinates()[0];
        double startX = startPoint.x;
        double startY = startPoint.y;
        for (Coordinate destinationPoint : intersection.getCoordinates()) {
            double endX = destinationPoint.x;
            double endY = destinationPoint.y;
            double travelDistance = PointCalculator.projectedOffset(startX, startY, rotation, endX, endY);
            if (travelDistance < minDistance) {
                minDistance = travelDistance;
            }
        }
        return minDistance;
    }

    /**
     * Tracks which agents has the detector registered within the field of vision
     * of the agent.
     */
    static class VisionInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The transporter that owns this vision. It is set once in the constructor.
         */
        @MireMexCustomSerialization
        private final transient LineGuidedMovementData movable;

        /**
         * Keyed by agent. The LinkedHashMap keeps the order of first detection for iteration.
         */
        @MireMexCustomSerialization
        private final transient Map<Agent, VisibleAgent> visibleEntries = new LinkedHashMap<>();

        /**
         * Collision states currently being resolved, keyed by agent. They are added by updateEntry
         * and dropped by the remove methods or by pruneEntries.
         */
        @MireMexCustomSerialization
        private final transient Map<Agent, CollisionResolver.CollisionState> movementEntries = new LinkedHashMap<>();

        /**
         * Agents this one blocks during the current pass. The set is created lazily on the first
         * addBlockedAgent and emptied by clearState.
         */
        @MireMexCustomSerialization
        private transient HashSet<Agent> blockedAgents;

        IIntersectableShape sensorShape;
        /**
         * The route fields are null until initRoute runs and are set back to null by clearRoute.
         */
        private IIntersectableShape routeShape;
        private Position routePosition;
        private OrientedBox observerShape;

        /**
         * Set in initRoute from the target level's space. Non-null means route state is present.
         */
        @MireMexCustomSerialization
        private transient Agent routeTarget;

        VisionInfo(LineGuidedMovementData agent) {
            super();
            this.movable = agent;
            // The same fixed-vision rule is used in initRoute, so the sensor and route shapes
            // always share a type.
            if (agent.isFixedVision()) {
                sensorShape = new OrientedBox();
            } else {
                sensorShape = new LineGuidedVisionCircleGroup();
            }
        }

        /**
         * Hides every entry and drops the cached front/back sides.
         */
        void resetEntries() {
            clearFlags();
            visibleEntries
                    .forEach((detector, collision) -> collision.clearSide());
        }

        /**
         * Counts as blocking only if all of the following hold. The candidate is line-guided and
         * not paused at the current time. This agent is moving and honors collisions. It has a
         * send-to command that is not rotation aligned. The candidate overlaps this agent's
         * bounding shape.
         */
        private boolean isBlocking(LevelGrid.TransporterEntry candidateEntry) {
            ITransporterMovementData data = candidateEntry.getMovementData();
            if (!(data instanceof LineGuidedMovementData)) {
                return false;
            }
            LineGuidedMovementData candidateCollidable = (LineGuidedMovementData) data;

            AbstractTransporterCommand requestedState = movable.getSendToCommand();
            IIntersectableShape movableShape = movable.getBoundingShape();
            IIntersectableShape candidateShape = candidateEntry.getShape();
            boolean paused = candidateCollidable.getMotionInfo().getPauseInfo()
                    .isPausedAt(movable.getAgent().time(AgentConstants.SECOND));
            if (!paused && movable.isMoving() && !movable.getTransporterExt().ignoresCollisions()
                    && requestedState != null && !requestedState.isRotationAligned()
                    && candidateShape.intersects(movableShape, true)) {
                return true;
            }
            return false;
        }

        void updateShapeDistance(LevelGrid.TransporterEntry candidateEntry, boolean rearCheck) {
            IIntersectableShape otherShape = candidateEntry.getShape();
            Agent candidateAgent = candidateEntry.getAgent();
            if (!(otherShape instanceof OrientedBox)) {
                throw new TransporterFleet.FleetException(movable.getAgent(),
                        "Unsupported shape of the agent %s",
                        candidateAgent);
            }
            // The route shape is used for route scans and the sensor shape otherwise.
            IIntersectableShape baseShape = rearCheck ? routeShape : sensorShape;
            if (baseShape instanceof OrientedBox) {

                double distMeters = shapeDistance((OrientedBox) baseShape, (OrientedBox) otherShape);

                // For boxes, half of this agent's length is subtracted from the converted
                // distance. The result is measured from the agent's front rather than its center.
                double distL = candidateAgent.getSpace().toLengthUnits(distMeters,
                        AgentConstants.METER) - movable.getAgent().getLength() / 2;
                double angle = PointCalculator.normalizeAngle(
                        candidateAgent.getRotation() - ((OrientedBox) baseShape).getPosition().rotation);

                recordEntry(candidateEntry, distL, angle, rearCheck);
            } else if (baseShape instanceof LineGuidedVisionCircleGroup) {
                double angle;
                IIntersectableShape sourceShape = rearCheck ? observerShape : movable.getShapeInfo().getShape();
                if (!(sourceShape instanceof OrientedBox)) {
                    throw new TransporterFleet.FleetException(movable.getAgent(),
                            "Unsupported observer's shape");
                }

                // A group with fewer than two circles has no direction of its own, so the source
                // box's heading is used instead.
                if (((LineGuidedVisionCircleGroup) baseShape).getCircleCount() < 2) {
                    angle = ((OrientedBox) sourceShape).getPosition().rotation;
                } else {
                    angle = ((LineGuidedVisionCircleGroup) baseShape).getAngle();
                }
                double dist = OrientedBox.distanceBetween((OrientedBox) sourceShape,
                        (OrientedBox) otherShape);

                double distL = candidateAgent.getSpace().toLengthUnits(dist, AgentConstants.METER);
                angle = PointCalculator.normalizeAngle(candidateAgent.getRotation() - angle);
                recordEntry(candidateEntry, distL, angle, rearCheck);
            } else {
                throw new TransporterFleet.FleetException(movable.getAgent(),
                        "Unsupported vision shape");
            }
        }

        void recordEntry(LevelGrid.TransporterEntry candidateEntry, double distance, double angle, boolean rearCheck) {
            // The entry is created on first sight and reused afterwards. Its movement state
            // therefore survives for as long as the agent keeps being recorded.
            VisibleAgent detection = visibleEntries.computeIfAbsent(candidateEntry.getAgent(), detector ->
                    new VisibleAgent(this, candidateEntry));

            // updateVisibility always clears the route flag. After this method the flag equals
            // rearCheck.
            detection.updateVisibility(true);
            detection.setDistance(distance);
            detection.setAngle(angle);

            if (rearCheck) {
                detection.setRouteBased(true);
            } else if (detection.routeBased) {
                detection.setRouteBased(false);
            }
        }

        void clearFlags() {
            visibleEntries.forEach((detector, collision) -> collision.updateVisibility(false));
        }

        /**
         * Updates only entries that exist and are flagged blocked. It returns true only in that
         * case.
         */
        boolean tryUpdateEntry(Agent candidate, double output) {
            VisibleAgent detection = visibleEntries.get(candidate);
            if (detection != null) {
                boolean result = detection.isBlocked();
                if (!result) {
                    return false;
                }
                updateEntry(detection, output);
                return true;
            }
            return false;
        }

        /**
         * Updates movement data only for the given detector entry.
         */
        void updateEntry(VisibleAgent detectable, double output) {
            // Activates the entry's own collision state with the given distance. The same object
            // is stored in movementEntries, replacing any earlier state for that agent.
            Agent detector = detectable.gridEntry.getAgent();
            detectable.advanceMovement(output);
            movementEntries.put(detector, detectable.movementState);
        }

        /**
         * Resets the movement state of the given agent and stops tracking it.
         */
        void removeEntry(Agent entry) {
            // The movement state is removed even when the agent has no visible entry.
            VisibleAgent collision = visibleEntries.get(entry);
            if (collision != null) {
                collision
                        .getMovementState()
                        .reset();
            }
            movementEntries.remove(entry);
        }

        /**
         * Resets the movement state of the given entry and stops tracking its agent.
         */
        void removeVisibleEntry(VisibleAgent entry) {
            entry
                    .movementState
                    .reset();
            movementEntries.remove(entry.gridEntry.getAgent());
        }

        Set<Agent> getMovementAgents() {
            return movementEntries.keySet();
        }

        Iterator<VisibleAgent> iterateVisibleEntries() {
            return new FilteredIterator<>(visibleEntries
                    .values()
                    .iterator(), VisibleAgent::isVisible);
        }

        /**
         * Removes not visible and old movement state entries.
         */
        void pruneEntries() {
            Iterator<Map.Entry<Agent, VisibleAgent>> itr =
                    visibleEntries.entrySet().iterator();
            // First pass: drop entries that no scan recorded in this pass.
            while (itr.hasNext()) {
                VisibleAgent detection = itr.next().getValue();
                if (!detection.isVisible()) {
                    itr.remove();
                }
            }
            Iterator<Map.Entry<Agent, CollisionResolver.CollisionState>> movableEntryItr =
                    movementEntries.entrySet().iterator();
            while (movableEntryItr.hasNext()) {
                Map.Entry<Agent, CollisionResolver.CollisionState> movementEntry = movableEntryItr.next();
                CollisionResolver.CollisionState candidateMovementState = movementEntry.getValue();
                Agent movementTransporter = movementEntry.getKey();
                MovableExtension vehicle = MovableExtension.getExtension(movementTransporter);
                // An agent without a space counts as never active.
                boolean neverActive = movementTransporter.getSpace() == null;

                LineGuidedMovementData otherMovable =
                        vehicle != null ? (LineGuidedMovementData) vehicle.getMovementData() : null;
                // Agents without line-guided movement data and without a leader fail validation
                // and are always dropped.
                boolean passValidation = otherMovable == null &&
                        !TuggerUtils.hasLeader(movementTransporter);


                // Kept only if the agent is active, passed validation and is not beyond the
                // resolver's limit. Otherwise a line-guided agent is told to resume before its
                // state is removed.
                if (!neverActive && !passValidation && !CollisionResolver.isBeyondLimit(movable, candidateMovementState)) {
                    continue;
                }
                if (otherMovable != null) {
                    otherMovable.resumeMovement();
                }
                movableEntryItr.remove();
            }
        }

        boolean hasBlockedAgents() {
            return !(blockedAgents == null || blockedAgents.isEmpty());
        }

        private boolean isBlocked(Agent agent) {
            return blockedAgents != null && blockedAgents.contains(agent);
        }

        private void addBlockedAgent(Agent agent) {
            if (agent == null) {
                return;
            }

            if (blockedAgents == null) {
                blockedAgents = new HashSet<>();
            }
            blockedAgents.add(agent);
        }

        /**
         * Unblocks every entry and empties the blocked set. Both are rebuilt during the pass.
         */
        private void clearState() {
            visibleEntries.forEach((detector, collision) -> collision.setBlocked(false));
            clearBlockedAgents();
        }

        private void clearBlockedAgents() {
            if (blockedAgents == null) {
                return;
            }
            blockedAgents.clear();
        }

        IIntersectableShape getSensorShape() {
            return sensorShape;
        }

        IIntersectableShape getRouteShape() {
            return routeShape;
        }

        /**
         * True only while a collision state exists for the agent and is resolving.
         */
        boolean isEntryActive(Agent detector) {
            CollisionResolver.CollisionState movement = movementEntries.get(detector);
            return movement != null && movement.isResolving();
        }

        Agent getRouteTarget() {
            return routeTarget;
        }

        private boolean hasRouteTarget() {
            return routeTarget != null;
        }

        private void clearRoute() {
            routeTarget = null;
            routeShape = null;
            routePosition = null;
            observerShape = null;
        }

        private void initRoute(LineGuidedRouteProcessor.RouteEntry detectableEntry) {
            routeShape = movable
                    .isFixedVision() ? new OrientedBox() : new LineGuidedVisionCircleGroup();
            routeTarget = detectableEntry
                    .getMovement()
                    .getTarget()
                    .getLevel()
                    .getSpace();
            observerShape = new OrientedBox();
            routePosition = new Position();
        }

        OrientedBox getObserverShape() {
            return observerShape;
        }

        Position getRoutePosition() {
            return routePosition;
        }

        /**
         * Checks the leader of other and every trailer of that leader for an active collision
         * state.
         */
        boolean isRelatedTo(Agent other) {
            Agent trailerOf = TuggerUtils.getLeader(other);
            return isEntryActive(trailerOf) || TuggerUtils.getTrailersStream(trailerOf)
                    .filter(this::isEntryActive)
                    .findFirst()
                    .isPresent();
        }
    }

    /**
     * An agent seen in the field of vision of a transporter.
     */
    static class VisibleAgent implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The VisionInfo that created this entry. Its shapes and route position are read back by
         * getShape and computeSide.
         */
        @MireMexCustomSerialization
        private final transient VisionInfo visionInfo;

        /**
         * Grid-specific data and properties.
         */
        @MireMexCustomSerialization
        private final transient LevelGrid.TransporterEntry gridEntry;
        /**
         * A new entry starts visible, because it is created only while being recorded.
         */
        private boolean visible = true;

        /**
         * One state per entry. updateEntry shares this object into the owner's movementEntries
         * map.
         */
        private final CollisionResolver.CollisionState movementState = new CollisionResolver.CollisionState();

        private boolean blocked = false;

        /**
         * Cached result of computeSide. It is cleared when the entry is hidden or clearSide runs.
         */
        private Side side = null;

        /**
         * Selects which of the owner's shapes getShape returns and which reference point
         * computeSide uses.
         */
        private boolean routeBased = false;
        private double distance;
        private double angle;

        VisibleAgent(VisionInfo visionInfo, LevelGrid.TransporterEntry gridEntry) {
            this.visionInfo = visionInfo;
            this.gridEntry = gridEntry;
        }

        LineGuidedMovementData getMovableAgent() {
            ITransporterMovementData movement = gridEntry.getMovementData();
            return movement instanceof LineGuidedMovementData ?
                    (LineGuidedMovementData) movement :
                    null;
        }

        private void clearSide() {
            this.side = null;
        }

        double getDistance() {
            return distance;
        }

        /**
         * Hiding an entry also drops its cached side, so the next visible pass computes it again.
         */
        private void updateVisibility(boolean visible) {
            this.visible = visible;
            setRouteBased(false);
            if (!this.visible) {
                this.side = null;
            }
        }

        double getAngle() {
            return angle;
        }

        private void setDistance(double distance) {
            this.distance = distance;
        }

        private void setAngle(double angle) {
            this.angle = angle;
        }

        Agent getAgent() {
            return gridEntry.getAgent();
        }

        boolean isFlagged() {
            return gridEntry.isTrailer();
        }

        CollisionResolver.CollisionState getMovementState() {
            return movementState;
        }

        boolean isMoving() {
            return movementState.isResolving();
        }

        void advanceMovement(double distance) {
            this.movementState.activate(distance);
        }

        boolean isBlocked() {
            return blocked;
        }

        void setBlocked(boolean blocked) {
            this.blocked = blocked;
        }

        private void setRouteBased(boolean rearCheck) {
            this.routeBased = rearCheck;
        }

        boolean isVisible() {
            return visible;
        }

        /**
         * The route shape for route-based entries and the sensor shape otherwise.
         */
        IIntersectableShape getShape() {
            return routeBased ? visionInfo.getRouteShape() : visionInfo.getSensorShape();
        }

        boolean isRouteBased() {
            return routeBased;
        }

        boolean isFront() {
            return computeSide() == Side.FRONT;
        }

        boolean isBack() {
            return computeSide() == Side.BACK;
        }

        LevelGrid.TransporterEntry getGridEntry() {
            return gridEntry;
        }

        /**
         * For trailers the leader's pose is used. The side is computed once and cached until
         * cleared.
         */
        private Side computeSide() {
            if (side == null) {
                Agent subject = isFlagged() ? TuggerUtils.getLeader(gridEntry.getAgent()) : gridEntry
                        .getAgent();
                double agentX = subject.getX();
                double agentY = subject.getY();
                // The line runs through the subject's center at its heading plus a quarter turn,
                // so it separates what lies ahead of the subject from what lies behind.
                double angle = subject.getRotation() + Math.PI / 2;
                double length = 100;
                double angleX = agentX + length * Math.cos(angle);
                double angleY = agentY + length * Math.sin(angle);
                // The reference point is the projected route position for route-based entries and
                // the observing agent's position otherwise.
                Point ref = routeBased ? visionInfo.routePosition : visionInfo.movable
                        .getAgent()
                        .getXYZ();
                // A positive orientation counts as BACK. Zero, meaning the reference point lies on
                // the line, counts as FRONT.
                side = PointCalculator.orientation(agentX, agentY, angleX, angleY, ref.x, ref.y) > 0 ?
                        Side.BACK :
                        Side.FRONT;
            }
            return side;
        }

        private enum Side {
            FRONT,
            BACK
        }
    }
}
