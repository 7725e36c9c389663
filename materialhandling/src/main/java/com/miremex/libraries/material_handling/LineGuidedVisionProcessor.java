/*
 * Computes, on each update, which other agents a line-guided transporter can see, and how far away
 * and at what relative angle they are. updateVision resets the agent's VisionInfo and rebuilds a
 * vision shape ahead of the agent, either an oriented box or a circle group depending on a
 * settings flag. It queries a level grid for nearby agents, filters them, and writes distance and
 * angle into AgentVisibility records. When the route reaches a port movement within vision range,
 * a second route shape is placed on the target level, and agents found there are recorded as seen
 * on-route. Records are deactivated at the start of each update and pruned at its end, while
 * collision trackers in VisionInfo outlive records as long as their own keep conditions hold.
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
import com.miremex.libraries.modules.core.IIntersectableShape;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.locationtech.jts.algorithm.Angle;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * All per-agent state lives in the LineGuidedTransporterData passed to each method; the processor
 * itself keeps only the controller and a cached scale.
 */
public class LineGuidedVisionProcessor implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient LineGuidedMovementController movementController;
    /**
     * NaN means not yet computed. getPixelsPerMeter fills it on first use from the controller's
     * level system, so it is that level's scale only; route shapes on other levels use their own
     * level's scale instead.
     */
    private double pixelsPerMeter = Double.NaN;

    LineGuidedVisionProcessor(LineGuidedMovementController movementController) {
        this.movementController = movementController;
    }

    /**
     * Clears the tracked flags and deactivates all visibility records of the agent.
     */
    private void updateVisionInfo(LineGuidedTransporterData motion) {
        VisionInfo visionInfo = motion.getVisionInfo();
        visionInfo.clearTracked();
        // Records are deactivated rather than removed, so each keeps its collision tracker.
        // Deactivation also drops the cached side and the route-shape flag. recordVisibility
        // reactivates the ones reached in this update, and prune removes the rest.
        visionInfo.deactivateAll();
    }

    void updateVision(LineGuidedTransporterData motion) {
        // The reset runs before the early return. An agent that ignores collisions, or an idle
        // transporter on a network node, ends with every record inactive. prune is not reached on
        // that path, so those inactive records stay until a later full update.
        updateVisionInfo(motion);

        // && binds tighter than ||: return when collisions are ignored, or when the transporter is
        // idle and also sits on a network node.
        if (TransporterExtension.ext(motion.getAgent()).isCollisionsIgnored() || TransporterUtils.isIdleTransporter(motion.getAgent()) && motion.getAgent().getNetworkNode() != null) {
            return;
        }

        // Order matters: the default shape is placed and its agents recorded first, then the route
        // shape, then prune. Pruning last keeps records activated by either pass.
        updateVisionShape(motion);
        updateRouteVision(motion);
        updateVisionPosition(motion);
    }

    private void updateVisionPosition(LineGuidedTransporterData motion) {
        VisionInfo visInfo = motion.getVisionInfo();
        visInfo.prune();
    }

    private void updateVisionShape(LineGuidedTransporterData motion) {
        // The default shape is refilled in place around the agent's current pose before being used
        // for the grid query.
        applyVisionShape(motion, motion.getVisionInfo().getDefaultShape());
        collectVisibleAgents(motion);
    }

    private void collectVisibleAgents(LineGuidedTransporterData motion) {
        VisionInfo visionInfo = motion.getVisionInfo();
        Agent agent = motion.getAgent();
        // An agent on a congested node records no default-shape visibilities at all; route vision
        // still runs afterwards in updateVision.
        if (TransporterUtils.isOnCongestedNode(agent)) return;
        Iterator<Agent> agentsInShapeIterator = getVisionAgents(motion);
        IIntersectableShape agentShape = BoundingShapeDelegate.get(agent).getShape();
        while (agentsInShapeIterator.hasNext()) {
            Agent otherAgent = agentsInShapeIterator.next();
            // Congested agents are skipped; the scan goes on with the next one.
            if (TransporterUtils.isOnCongestedNode(otherAgent)) continue;
            if (isVisionCandidate(agent, visionInfo.getDefaultShape(), otherAgent)) {
                INode networkNode = otherAgent.getNetworkNode();
                // Another agent on the same network node whose bounding shape overlaps this
                // agent's counts as touching. It is recorded with distance 0 and angle 0 instead
                // of a measured gap.
                if (networkNode != null && motion.getAgent().getNetworkNode() == networkNode && BoundingShapeDelegate.get(otherAgent).getShape().intersects(agentShape)) {
                    visionInfo.recordVisibility(otherAgent, 0, 0, false);
                } else {
                    visionInfo.updateVisibility(otherAgent, false);
                }
            }
        }
    }

    private void applyVisionShape(LineGuidedTransporterData data, IIntersectableShape obb) {
        // Dispatch on the concrete shape type; any other shape raises a FleetException.
        if (obb instanceof ObbShape) applyBoxShape(data, (ObbShape) obb);
        else if (obb instanceof LineGuidedVisionCircleGroup) {
            applyCircleGroupShape(data, (LineGuidedVisionCircleGroup) obb);
        } else {
            throw new TransporterFleet.FleetException(data.getAgent(), "Unsopperted vision shape");
        }
    }

    private void applyCircleGroupShape(LineGuidedTransporterData data, LineGuidedVisionCircleGroup vision) {
        TransporterExtension transporter = TransporterExtension.ext(data.getAgent());
        // Velocity and clearance are computed as in applyBoxShape. The group starts at the agent's
        // current traveled distance with no route offset, using this processor's level scale.
        double agentSpeed = AgentUtils.getSpeedInMps(data.getAgent());
        double agentDeceleration = AgentUtils.getDecelerationOrInfinity(transporter);
        double replanLookaheadIncrement = 0.0;
        // The deceleration is passed negated so velocityAfter treats it as braking, over a
        // look-ahead of zero.
        double velocity = MathUtils.velocityAfter(agentSpeed, -agentDeceleration, replanLookaheadIncrement);
        double minDistanceToObstacle = transporter.getMinDistanceToObstacle(AgentConstants.METER);
        double agentLength = data.getAgent().getLength();
        double agentWidth = data.getAgent().getWidth();

        fillCircleGroup(data, data.getAgent().getPosition(), agentLength, data.getTraveled(AgentConstants.METER), 0.0, agentWidth, minDistanceToObstacle, velocity, getPixelsPerMeter(), vision);
    }

    /**
     * Rectangle in front of the agent are calculated here.
     */
    private void applyBoxShape(LineGuidedTransporterData data, ObbShape agentBoxShape) {
        Position agentPosition = data.getAgent().getPosition();
        double agentSpeed = AgentUtils.getSpeedInMps(data.getAgent());

        TransporterExtension transporterExt = TransporterExtension.ext(data.getAgent());
        double minDistanceToObstacle = transporterExt.getMinDistanceToObstacle(AgentConstants.METER);
        double velocity = MathUtils.velocityAfter(agentSpeed, -AgentUtils.getDecelerationOrInfinity(transporterExt), 0.);

        // Lengths are in the agent's units and the clearance is in meters; fillBox converts both
        // to pixels with the level scale.
        fillBox(agentPosition, data.getAgent().getLength(), data.getAgent().getWidth(), minDistanceToObstacle, velocity, getPixelsPerMeter(), agentBoxShape);
    }

    private void updateRouteVision(LineGuidedTransporterData data) {
        VisionInfo visionInfo = data.getVisionInfo();
        double distanceTraveled = data.getTraveled(AgentConstants.METER);
        // A null result means there is no port point to look across from the current traveled
        // distance.
        LineGuidedRouteProcessor.PortPoint portPoint = data.getRouteInfo().findPortMovement(distanceTraveled, 0);
        // The vision range is in meters, so it can be compared with route distances. For example,
        // a port at 14 m, 10 m traveled and a 5 m range passes the check.
        double visionShapeLength = computeVisionRange(data, visionInfo.getDefaultShape());

        // The negated <= also rejects a NaN distance. Route vision needs a port point that is not
        // a lift and lies within the traveled distance plus vision range; otherwise any route shapes
        // are dropped.
        if (portPoint == null || RouteDataHelper.isLiftMovement(portPoint.getMovement()) ||
                !(portPoint.getDistance() <= distanceTraveled + visionShapeLength)) {
            // Dropping the target discards the route shape, target shape and target position. When
            // a port next comes into range, initRouteShapes builds fresh ones.
            if (data.getVisionInfo().hasTarget()) {
                data.getVisionInfo().clearTarget();
            }
            return;
        }

        // The route shape must be placed before agents on the target level are collected with it.
        applyRouteVision(data, visionInfo, portPoint);
        collectAgentsOnMovement(data, portPoint.getMovement());
    }

    private double computeVisionRange(LineGuidedTransporterData data, IIntersectableShape obb) {
        if (obb instanceof ObbShape) {
            ObbShape obbShape = (ObbShape) obb;

            // ObbShape width is the box's extent along the heading, and fillBox places the box's
            // rear edge at the agent's centre. For example, a 40 px box at 10 px/m on a 2 m agent
            // gives 4 + 1 = 5 m.
            return obbShape.getWidth() / getPixelsPerMeter() + data.getAgent().getLength(AgentConstants.METER) / 2.;
        } else if (obb instanceof LineGuidedVisionCircleGroup) {
            // The circle group length is in pixels. For example, a 30 px group at 10 px/m on a 2 m
            // agent gives 2 + 3 = 5 m.
            return data.getAgent().getLength(AgentConstants.METER) + ((LineGuidedVisionCircleGroup) obb).getLength() / getPixelsPerMeter();
        } else {
            throw new TransporterFleet.FleetException(data.getAgent(), "Unsopperted vision shape");
        }
    }

    private void applyRouteVision(LineGuidedTransporterData motion,
                                  VisionInfo visionInfo,
                                  LineGuidedRouteProcessor.PortPoint portPoint) {
        // Route shapes are created lazily on first use and reused until clearTarget drops them.
        if (visionInfo.getRouteShape() == null) {
            visionInfo.initRouteShapes(portPoint);
        }

        if (visionInfo.getRouteShape() instanceof ObbShape) {
            placeBoxOnMovement(visionInfo, portPoint.getMovement());
        } else if (visionInfo.getRouteShape() instanceof LineGuidedVisionCircleGroup) {
            LineGuidedVisionCircleGroup vision = (LineGuidedVisionCircleGroup) visionInfo.getRouteShape();

            applyCircleGroupOnRoute(motion, vision, portPoint);
        } else {
            throw new TransporterFleet.FleetException(motion.getAgent(), "Unsopperted vision shape");
        }
    }

    /**
     * Mutates vision into the shape describing agent vision reach.
     * */
    private void applyCircleGroupOnRoute(LineGuidedTransporterData motion, LineGuidedVisionCircleGroup vision, LineGuidedRouteProcessor.PortPoint portPoint) {
        TransporterExtension transporter = TransporterExtension.ext(motion.getAgent());
        double agentSpeed = AgentUtils.getSpeedInMps(motion.getAgent());
        double agentDeceleration = AgentUtils.getDecelerationOrInfinity(transporter);
        double replanLookaheadIncrement = 0.0;
        double velocity = MathUtils.velocityAfter(agentSpeed, -agentDeceleration, replanLookaheadIncrement);
        double minDistanceToObstacle = transporter.getMinDistanceToObstacle(AgentConstants.METER);
        double agentLength = motion.getAgent().getLength();
        double agentWidth = motion.getAgent().getWidth();

        // Meters from the agent to the port point, passed to fillCircleGroup as
        // immediateRouteDelta to shorten the route group. For example, a port at 12 m with 10 m
        // traveled gives 2 m.
        double agentOffset = portPoint.getDistance() - motion.getTraveled(AgentConstants.METER);
        ObbShape obbShape = motion.getVisionInfo().getTargetShape();
        // Copies the agent's current pose into the reusable target Position, which is then mapped
        // onto the target level.
        motion.getAgent().getPosition(motion.getVisionInfo().getTargetPosition());
        Position targetPos2 = motion.getVisionInfo().getTargetPosition();
        Position sourcePos2 = portPoint.getMovement().getSourcePosition();
        Position targetPos1 = portPoint.getMovement().getTargetPosition();

        // The normalised turn between the movement's source and target poses; the agent's pose is
        // rotated by the same amount.
        double additionalRotation = PointCalculator.normalizeAngle(targetPos1.rotation - sourcePos2.rotation);

        // The agent's offset from the source port point, in source-level pixels.
        double xOffset = motion.getAgent().getX() - sourcePos2.x;
        double yOffset = motion.getAgent().getY() - sourcePos2.y;

        double prevSourceScale = portPoint.getMovement().getSource().getLevel().getSpace().toPixels(1.0, AgentConstants.METER);
        double newTargetScale = portPoint.getMovement().getTarget().getLevel().getSpace().toPixels(1.0, AgentConstants.METER);
        // Converts source-level pixel offsets to the target level. For example, 10 px/m at the
        // source and 20 px/m at the target give a ratio of 2, so a 5 px offset becomes 10 px.
        double scaleRatio = newTargetScale / prevSourceScale;

        // The pose is moved to the same scaled offset from the target point, rotated about that
        // point, and its heading is turned by the same angle.
        targetPos2.setLocation(
                targetPos1.x + scaleRatio * xOffset,
                targetPos1.y + scaleRatio * yOffset);
        PointCalculator.rotateAround(
                targetPos1.x,
                targetPos1.y,
                targetPos2,
                Math.sin(additionalRotation),
                Math.cos(additionalRotation)
        );
        targetPos2.rotation += additionalRotation;
        // The cast requires the agent's bounding shape to be an ObbShape; any other shape throws
        // ClassCastException.
        ObbShape agentBox = (ObbShape) BoundingShapeDelegate.get(motion.getAgent()).getShape();
        // As in fillBox, ObbShape width is the extent along the heading and height the extent
        // across it; both are rescaled to the target level.
        double length = agentBox.getWidth() * scaleRatio;
        double width = agentBox.getHeight() * scaleRatio;
        // targetShape is the agent's own box mirrored onto the target level. updateVisibility
        // measures on-route distances from it when the route shape is a circle group.
        obbShape.setShape(targetPos2.x, targetPos2.y, targetPos2.rotation, length, width);

        // 0.0001 is added to the port distance so that the lookup in routeDistanceAhead starts
        // just past this port point rather than at it. Circles use the target level's scale.
        fillCircleGroup(
                motion, targetPos2, agentLength,
                portPoint.getDistance() + 0.0001, agentOffset,
                agentWidth, minDistanceToObstacle, velocity, newTargetScale, vision);
    }

    private void placeBoxOnMovement(
            VisionInfo visionInfo,
            PortMovement movement) {
        Agent agent = visionInfo.agent;
        // Same pose mapping as applyCircleGroupOnRoute. The returned Position is also stored, so
        // targetPosition is set even if it was null.
        visionInfo.targetPosition = agent.getPosition(visionInfo.getTargetPosition());
        Position position = visionInfo.getTargetPosition();
        Position sourcePos2 = movement.getSourcePosition();
        Position targetPos1 = movement.getTargetPosition();

        double additionalRotation = PointCalculator.normalizeAngle(targetPos1.rotation - sourcePos2.rotation);
        double xOffset = position.x - sourcePos2.x;
        double yOffset = position.y - sourcePos2.y;

        double prevScale = movement.getSource().getLevel().getSpace().toPixels(1.0, AgentConstants.METER);
        double targetScale = movement.getTarget().getLevel().getSpace().toPixels(1.0, AgentConstants.METER);
        double scaleRatio = targetScale / prevScale;

        position.setLocation(
                targetPos1.x + scaleRatio * xOffset,
                targetPos1.y + scaleRatio * yOffset);
        PointCalculator.rotateAround(
                targetPos1.x,
                targetPos1.y,
                position,
                Math.sin(additionalRotation),
                Math.cos(additionalRotation)
        );
        position.rotation += additionalRotation;

        TransporterExtension transporter = TransporterExtension.ext(agent);
        double offset = transporter.getMinDistanceToObstacle(AgentConstants.METER);
        double agentLength = agent.getLength();
        double agentWidth = agent.getWidth();
        // Velocity uses getAgentDeceleration here, not getDecelerationOrInfinity as on the other
        // paths.
        double velocity = MathUtils.velocityAfter(AgentUtils.getSpeedInMps(agent), -AgentUtils.getAgentDeceleration(agent), 0.0);

        // applyRouteVision calls this only when the route shape is an ObbShape, so the cast holds.
        fillBox(position, agentLength, agentWidth, offset, velocity, targetScale, (ObbShape) visionInfo.getRouteShape());
    }

    private void collectAgentsOnMovement(LineGuidedTransporterData motion, PortMovement movement) {
        VisionInfo visionInfo = motion.getVisionInfo();
        Level lvl = movement.getTarget().getLevel();
        // Agents are looked up in the target level's grid, and that level's scale pads the query
        // by the maximum agent size.
        Iterator<Agent> iter = agentsInShape(
                movementController.getSettings().getLevelSystem(lvl),
                visionInfo.getRouteShape(),
                lvl.getSpace().toPixels(1., AgentConstants.METER));
        while (iter.hasNext()) {
            Agent agent = iter.next();
            if (TransporterUtils.isOnCongestedNode(agent)) continue;
            if (isVisionCandidate(motion.getAgent(), visionInfo.getRouteShape(), agent)) {
                // onRoute=true measures from the route shape and flags the record. An agent
                // already recorded from the default shape in this update is overwritten, because
                // the same map entry is reused.
                visionInfo.updateVisibility(agent, true);
            }
        }
    }

    private void fillBox(Position agentPosition, double agentLength, double agentWidth, double minDistanceToObstacle, double velocity, double unitLengthInPixels, ObbShape outBox) {
        // Forward extent is the clearance plus twice the velocity plus half the agent length; the
        // side extent is the agent width plus the clearance on both sides. For example, 10 px/m,
        // 0.5 m clearance, velocity 1 and length 2 give 35 px forward; width 1 gives 20 px across.
        double vertexDistance = unitLengthInPixels * (minDistanceToObstacle + 2 * velocity + agentLength / 2.);
        double vertexCenterDistance = unitLengthInPixels * (2 * minDistanceToObstacle + agentWidth);

        double rotation = agentPosition.getRotation();
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);

        // The centre sits half the forward extent ahead along the heading, so the box's rear edge
        // passes through the agent's centre; in the example it sits 17.5 px ahead.
        Point point = new Point(
                agentPosition.x + vertexDistance / 2.,
                agentPosition.y);

        // Turns the unrotated centre point about the agent's position into the heading direction.
        PointCalculator.rotateAround(agentPosition.x, agentPosition.y, point, sin, cos);
        outBox.setShape(point.x, point.y, rotation, vertexDistance, vertexCenterDistance);
    }

    private void fillCircleGroup(LineGuidedTransporterData data, Position agentPosition, double agentLength, double positionOnRoute, double immediateRouteDelta, double agentWidth, double minDistanceToObstacle, double velocity, double unitLengthInPixels, LineGuidedVisionCircleGroup vision) {
        RouteData currentRoute = data.getRouteData();
        // Circle radius in meters: half the agent width plus clearance on one side.
        double defaultRadius = (agentWidth / 2. + minDistanceToObstacle);

        if (currentRoute == null) {
            // default vision
            vision.setFromPosition(
                    agentPosition,
                    new double[]{(positionOnRoute + defaultRadius) * unitLengthInPixels},
                    defaultRadius * unitLengthInPixels);
        } else {
            double halfLength = agentLength / 2.;
            double brakingDistanceAtVelocity = 1.5 * velocity;
            double obstacleClearanceMargin = agentWidth / 2.; // Additional distance from agent's side to obstacle's side
            // Meters ahead of positionOnRoute: half the length, 1.5 times the velocity and half
            // the width, minus the distance already covered by immediateRouteDelta.
            double maxVisionEnd = halfLength + brakingDistanceAtVelocity + obstacleClearanceMargin - immediateRouteDelta;
            double distanceToIntersection = routeDistanceAhead(data, positionOnRoute);
            // Caps the end just before the next port point, or the route's end, and then clamps it
            // at zero.
            double visionEnd = Math.min(maxVisionEnd, distanceToIntersection - 0.0001 - positionOnRoute);
            double adjustedVisionEnd = Math.max(visionEnd, 0.);

            int numberOfCircles = 2;
            // The first and last circles are always present; extra circles are added to span the
            // rest at roughly one diameter apart. For example, r=1 and an end of 8 give
            // ceil(2.5)=3 extra circles, so 5 in total.
            numberOfCircles += Math.max((int) Math.ceil((adjustedVisionEnd - 3 * defaultRadius) / (2 * defaultRadius)), 0);
            double[] routeDistances = new double[numberOfCircles];

            double minimumDistance = Math.min(adjustedVisionEnd, defaultRadius);
            routeDistances[0] = positionOnRoute + minimumDistance;

            // When the end is no more than one radius, the first and last distances would
            // coincide, so the last is nudged 0.0001 further. For example, an end of 0 gives p and
            // p+0.0001.
            if (minimumDistance == adjustedVisionEnd) {
                adjustedVisionEnd += 0.0001;
            }

            routeDistances[routeDistances.length - 1] = positionOnRoute + adjustedVisionEnd;

            if (numberOfCircles > 2) {
                // Splits the span from the first to the last circle into equal steps. For the
                // 5-circle example, the step is (8-1)/4=1.75, giving p+1, 2.75, 4.5, 6.25 and 8.
                double step = (adjustedVisionEnd - defaultRadius) / (routeDistances.length - 1);
                for (int i = 1; i < routeDistances.length - 1; i++) {
                    routeDistances[i] = routeDistances[i - 1] + step;
                }
            }

            // Route distances stay in meters; the radius is converted to pixels, and the scale is
            // passed for the group to place circles.
            vision.setFromRoute(currentRoute, routeDistances,
                    defaultRadius * unitLengthInPixels, unitLengthInPixels);
        }
    }

    private static double routeDistanceAhead(LineGuidedTransporterData data, double positionOnRoute) {
        LineGuidedRouteProcessor.PortPoint portPoint = data.getRouteInfo().findPortMovement(positionOnRoute, 0);
        // Route distance of the next port point from positionOnRoute, or the full route length in
        // meters when there is none.
        return portPoint != null ? portPoint.getDistance() : data.getRouteData().distance(AgentConstants.METER);
    }

    /**
     * Grid queries are padded by the level's maximum agent size, so agents whose centres lie
     * outside the shape but whose bodies reach into it are still returned. isVisionCandidate then
     * filters them exactly.
     */
    private Iterator<Agent> agentsInShape(LevelSystem lvlSystem, IIntersectableShape visionShape, double unitInPx) {
        if (visionShape instanceof ObbShape) {
            return agentsInBox(lvlSystem, (ObbShape) visionShape, unitInPx);
        } else if (visionShape instanceof LineGuidedVisionCircleGroup) {
            LineGuidedVisionCircleGroup shape = (LineGuidedVisionCircleGroup) visionShape;

            LineGuidedVisionCircle circle = shape.getBoundingCircle();
            // The bounding circle of the group is padded by the maximum agent size converted to
            // pixels.
            return lvlSystem.getLevelGrid().findAgentsNear(circle.getPosition(), circle.getRadius() + lvlSystem.getMaxAgentSize() * unitInPx);
        } else {
            throw new TransporterFleet.FleetException("Unsupported vision shape %s", visionShape.getPrimitives());
        }
    }

    private Iterator<Agent> agentsInBox(LevelSystem lvlSystem, ObbShape visionShape, double unitInPx) {
        double w = visionShape.getHeight();
        double h = visionShape.getWidth();
        double lvlScale = lvlSystem.getMaxAgentSize();
        // Half the diagonal of the box, enlarged on both axes by the maximum agent size. For
        // example, a 30x20 px box with 10 px of padding gives sqrt(40²+30²)/2 = 25 px.
        double radius = Math.sqrt(PointCalculator.square(h + lvlScale * unitInPx) + PointCalculator.square(w + lvlScale * unitInPx)) / 2.;
        return lvlSystem.getLevelGrid().findAgentsNear(
                visionShape.getPosition(),
                radius);
    }

    private Iterator<Agent> getVisionAgents(LineGuidedTransporterData data) {
        IIntersectableShape visionShape = data.getVisionInfo().getDefaultShape();
        return agentsInShape(movementController.getLevelSystem(), visionShape, getPixelsPerMeter());
    }

    private boolean isVisionCandidate(Agent motionAgent, IIntersectableShape source, Agent target) {
        // Rejects self, agents ignoring collisions, idle transporters on a node, and agents on
        // nodes with collision avoidance disabled. Free-space transports are rejected unless the
        // observer recognises all transporters. The exact shape intersection is tested last.
        if (motionAgent == target) return false;
        TransporterExtension transp = TransporterExtension.ext(target);
        if (transp.isCollisionsIgnored()) {
            return false;
        }
        if (TransporterUtils.isIdleTransporter(target) && target.getNetworkNode() != null) {
            return false;
        }
        if (target.getNetworkNode() != null && getTransporterControl().isCollisionAvoidanceDisabled(target.getNetworkNode())) {
            return false;
        }
        if (!TransporterExtension.ext(motionAgent).isRecognizeAllTransporters() && AgentUtils.isFreeSpaceTransport(target)) {
            return false;
        }
        // The grid query is only a radius search, so an exact intersection with the target's
        // bounding shape is required here.
        if (!source.intersects(BoundingShapeDelegate.get(target).getShape())) {
            return false;
        }
        return true;
    }

    private double getPixelsPerMeter() {
        if (Double.isNaN(pixelsPerMeter)) {
            // The scale is computed once and reused for every later call.
            pixelsPerMeter = movementController.getLevelSystem().toPixels(1.0, AgentConstants.METER);
        }
        return pixelsPerMeter;
    }

    private TransporterControl getTransporterControl() {
        return movementController.getSettings().getTransporterControl();
    }


    private static double distanceBetweenBoxes(ObbShape thisShape, ObbShape otherShape) {
        double minDist2 = Double.POSITIVE_INFINITY;
        double longAxisOfShape = thisShape.getPosition().rotation;
        // Angle.diff gives the unoriented difference in [0, π]. The remainder by π maps opposite
        // headings to 0, so the first branch handles both parallel and opposite boxes.
        double pseudoAngleBetweenShapes = Angle.diff(longAxisOfShape, otherShape.getPosition().rotation);

        double dist;
        // For nearly parallel or opposite boxes (within 0.0001 rad), distance is the projection on
        // this box's axis plus the half-width difference. For perpendicular boxes the other
        // box's half height is used instead. All other angles fall back to polygon overlap.
        if (Math.abs(pseudoAngleBetweenShapes % Math.PI) < MaterialHandlingUtils.ANGLE_TOLERANCE) {
            Point fromPosition = thisShape.getPosition();
            Point toPosition = otherShape.getPosition();

            dist = PointCalculator.projectedOffset(
                    fromPosition.x,
                    fromPosition.y,
                    longAxisOfShape,
                    toPosition.x,
                    toPosition.y
            ) + (thisShape.getHalfWidth() - otherShape.getHalfWidth());
        } else if (Math.abs(Math.abs(pseudoAngleBetweenShapes % Math.PI) - Math.PI / 2.) < MaterialHandlingUtils.ANGLE_TOLERANCE) {
            Point fromPosition = thisShape.getPosition();
            Point toPosition = otherShape.getPosition();

            dist = PointCalculator.projectedOffset(
                    fromPosition.x,
                    fromPosition.y,
                    longAxisOfShape,
                    toPosition.x,
                    toPosition.y
            ) + (thisShape.getHalfWidth() - otherShape.getHalfHeight());
        } else {
            // Polygons are intersected, and the distance is measured to the overlap's coordinates.
            // An empty overlap has no coordinates, so the result is positive infinity.
            Polygon thisPolygon = GeometryConverter.toPolygon(thisShape);
            Polygon otherPolygon = GeometryConverter.toPolygon(otherShape);

            Geometry overlapping = thisPolygon.intersection(otherPolygon);
            dist = minDistanceToGeometry(thisPolygon, thisShape.getPosition().rotation, overlapping);
        }
        return dist;
    }

    private static double boundingDistance(ObbShape thisShape, ObbShape otherShape) {
        Polygon thisPolygon = GeometryConverter.toPolygon(thisShape);
        Polygon otherPolygon = GeometryConverter.toPolygon(otherShape);

        // The minimum Euclidean distance between the two polygons in pixels; it is 0 when they
        // touch or overlap.
        return DistanceOp.distance(thisPolygon, otherPolygon);
    }

    private static double minDistanceToGeometry(Polygon fromPoly, double orientation, Geometry toGeometry) {
        double minSqDistance = Double.POSITIVE_INFINITY;
        // measured from the first vertex of the polygon only, so this is not necessarily the minimal distance
        Coordinate fromCoordinate = fromPoly.getCoordinates()[0];
        double startX = fromCoordinate.x;
        double startY = fromCoordinate.y;
        for (Coordinate toCoordinate : toGeometry.getCoordinates()) {
            double sqDist = PointCalculator.projectedOffset(
                    startX,
                    startY,
                    orientation,
                    toCoordinate.x,
                    toCoordinate.y);
            if (sqDist < minSqDistance) minSqDistance = sqDist;
        }
        // Positive infinity when the geometry has no coordinates.
        return minSqDistance;
    }


    /**
     * Reports whether target currently sees motion's agent, by a linear scan of target's active
     * records; returns null when it does not.
     */
    static AgentVisibility findTrackedAgent(LineGuidedTransporterData motion, LineGuidedTransporterData target) {
        Iterator<AgentVisibility> agents = target.getVisionInfo().activeVisibilities();
        while (agents.hasNext()) {
            AgentVisibility visibility = agents.next();
            if (visibility.getAgent() == motion.getAgent()) {
                return visibility;
            }
        }
        return null;
    }

    /**
     * Visibility record of another agent as seen by the owner of a {@link VisionInfo}.
     */
    static class AgentVisibility implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient VisionInfo visionInfo;
        @MireMexCustomSerialization
        private final transient Agent agent;
        /* active agent is covered by vision shapes */
        private boolean active = true;
        /**
         * The collision record whose flagged state isVisible reports. VisionInfo.trackers holds
         * the same object, so resetting it through either path affects both.
         */
        private final CollisionResolver.CollisionRecord tracker = new CollisionResolver.CollisionRecord();
        /**
         * updateVision clears this flag at the start of each update through clearTracked;
         * refreshTracked acts only while it is set.
         */
        private boolean tracked = false;
        /**
         * The lazily computed side, kept until the record is deactivated or reset.
         */
        private Side cachedSide = null;
        /* use it in calculation of orientation, if true: the origin point is the target position of the vision */
        private boolean useRouteShape = false;
        /**
         * Meters from the vision shape to this agent; in the box case, half the observer's length
         * is subtracted.
         */
        private double distance;
        /**
         * This agent's heading relative to the vision direction, normalised by
         * PointCalculator.normalizeAngle.
         */
        private double angle;

        AgentVisibility(VisionInfo visionInfo, Agent agent) {
            this.visionInfo = visionInfo;
            this.agent = agent;
        }

        private void clearRoute() {
            this.cachedSide = null;
        }

        double getDistance() {
            return distance;
        }

        private void setDistance(double distance) {
            this.distance = distance;
        }

        double getAngle() {
            return angle;
        }

        private void setAngle(double angle) {
            this.angle = angle;
        }

        Agent getAgent() {
            return agent;
        }

        CollisionResolver.CollisionRecord getTracker() {
            return tracker;
        }

        boolean isVisible() {
            return tracker.isFlagged();
        }

        void recordDistance(double d) {
            tracker.markFlagged(d);
        }

        boolean isTracked() {
            return tracked;
        }

        void setTracked(boolean tracked) {
            this.tracked = tracked;
        }

        private void setActive(boolean active) {
            // Every call, activation included, clears the route-shape flag; recordVisibility sets
            // it again afterwards for on-route records.
            this.active = active;
            this.setUseRouteShape(false);
            if (!this.active) {
                this.cachedSide = null;
            }
        }

        boolean isActive() {
            return active;
        }

        /**
         * The shape this record was measured against: the route shape for on-route records,
         * otherwise the default shape.
         */
        IIntersectableShape getShape() {
            if (useRouteShape) {
                return visionInfo.getRouteShape();
            } else {
                return visionInfo.getDefaultShape();
            }
        }

        private void setUseRouteShape(boolean value) {
            this.useRouteShape = value;
        }

        boolean usesRouteShape() {
            return useRouteShape;
        }

        boolean isInFront() {
            Side side = computeSide();
            if (side == Side.FRONT) return true;
            return false;
        }

        boolean isBehind() {
            Side side = computeSide();
            if (side == Side.BACK) return true;
            return false;
        }

        /**
         * Draws a reference line through this agent perpendicular to its heading, and tests on
         * which side the observer lies; on-route records use the mapped target position instead. A
         * positive orientation maps to BACK, and zero or negative to FRONT. Deactivation at each
         * update clears the cache, so the side is computed at most once per update.
         */
        private Side computeSide() {
            if (this.cachedSide == null) {
                double fromX = agent.getX();
                double fromY = agent.getY();
                double movementAngle = agent.getRotation();
                // reference line of 100 pixels, perpendicular to the movement direction
                double toX = fromX + 100 * Math.cos(movementAngle + Math.PI / 2.);
                double toY = fromY + 100 * Math.sin(movementAngle + Math.PI / 2.);

                double x;
                double y;
                if (useRouteShape) {
                    x = visionInfo.targetPosition.x;
                    y = visionInfo.targetPosition.y;
                } else {
                    x = visionInfo.agent.getXYZ().x;
                    y = visionInfo.agent.getXYZ().y;
                }

                double orientation = PointCalculator.orientation(fromX, fromY,
                        toX, toY,
                        x, y);

                Side side;
                if (orientation > 0) side = Side.BACK;
                else side = Side.FRONT;

                cachedSide = side;
            }
            return cachedSide;
        }

        private enum Side {
            FRONT, BACK
        }
    }


    static class VisionInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private final transient Map<Agent, AgentVisibility> visibilities = new LinkedHashMap<>();
        @MireMexCustomSerialization
        private final transient Map<Agent, CollisionResolver.CollisionRecord> trackers = new LinkedHashMap<>();
        IIntersectableShape defaultShape;
        /**
         * Null until a port point first comes into vision range, and again after clearTarget.
         */
        private IIntersectableShape routeShape;
        private Position targetPosition;    // vision shape position
        /**
         * The observer's box mirrored onto the target level; it exists only while a route target
         * exists.
         */
        private ObbShape targetShape;
        @MireMexCustomSerialization
        private transient Agent ownerAgent;

        VisionInfo(Agent agent) {
            this.agent = agent;
            TransporterExtension.ext(agent).getFleet().getSettings();
            // The shape kind is fixed at construction from
            // MHLSettings.LINE_GUIDED_ADAPTIVE_VISION, and initRouteShapes uses the same flag.
            if (MHLSettings.LINE_GUIDED_ADAPTIVE_VISION) {
                defaultShape = new LineGuidedVisionCircleGroup();
            } else {
                defaultShape = new ObbShape();
            }
        }

        void reset() {
            deactivateAll();
            // Besides deactivating, this drops every cached side.
            visibilities.forEach((a, vis) -> vis.clearRoute());
        }

        void updateVisibility(Agent agent, boolean onRoute) {
            IIntersectableShape agentShapeWrapper = BoundingShapeDelegate.get(agent).getShape();
            // The agent seen must have an ObbShape bounding shape, otherwise a FleetException is
            // raised.
            if (!(agentShapeWrapper instanceof ObbShape)) {
                throw new TransporterFleet.FleetException(this.agent, "Unsupported shape of ythe agent %s", agent);
            }

            IIntersectableShape obbShapeFrom;
            if (onRoute) {
                obbShapeFrom = routeShape;
            } else {
                obbShapeFrom = defaultShape;
            }

            if (obbShapeFrom instanceof ObbShape) {
                ObbShape boxShapeFrom = (ObbShape) obbShapeFrom;
                ObbShape boxShapeTo = (ObbShape) agentShapeWrapper;
                // Box case: the pixel distance from the box shapes is converted to meters in the
                // seen agent's space, then half of this.agent.getLength() is subtracted.
                double dist = distanceBetweenBoxes(boxShapeFrom, boxShapeTo);
                recordVisibility(
                        agent,
                        agent.getSpace().toLengthUnits(dist, AgentConstants.METER) - this.agent.getLength() / 2., PointCalculator.normalizeAngle(agent.getRotation() - boxShapeFrom.getPosition().rotation),
                        onRoute);
            } else if (obbShapeFrom instanceof LineGuidedVisionCircleGroup) {

                IIntersectableShape agentBoxShape;
                if (onRoute) {
                    agentBoxShape = targetShape;
                } else {
                    agentBoxShape = BoundingShapeDelegate.get(this.agent).getShape();
                }
                if (!(agentBoxShape instanceof ObbShape)) {
                    throw new TransporterFleet.FleetException(this.agent, "Unsupported observer's shape");
                }

                double vectAngle;
                // A group with fewer than two circles has no direction, so the observer box's
                // heading is used as the reference angle.
                if (((LineGuidedVisionCircleGroup) obbShapeFrom).getCircleCount() < 2)
                    vectAngle = ((ObbShape)agentBoxShape).getPosition().rotation;
                else
                    vectAngle = ((LineGuidedVisionCircleGroup) obbShapeFrom).getAngle();
                // Circle case: the gap is measured from the observer's box (its mirrored target
                // box when on route), not from the circles.
                double dist = boundingDistance((ObbShape)agentBoxShape, (ObbShape) agentShapeWrapper);

                recordVisibility(
                        agent,
                        agent.getSpace().toLengthUnits(dist, AgentConstants.METER),
                        PointCalculator.normalizeAngle(agent.getRotation() - vectAngle),
                        onRoute);
            } else {
                throw new TransporterFleet.FleetException(this.agent, "Unsupported vision shape");
            }
        }

        void recordVisibility(Agent agent, double distance, double agentAngle, boolean onRoute) {
            // A record is created on first sighting and reused later, so its tracker persists
            // across updates while it stays in the map.
            AgentVisibility visibility = visibilities.computeIfAbsent(agent, a -> new AgentVisibility(this, a));

            visibility.setActive(true);
            visibility.setDistance(distance);
            visibility.setAngle(agentAngle);
            if (onRoute) {
                visibility.setUseRouteShape(true);
            } else if (visibility.useRouteShape) {
                visibility.setUseRouteShape(false);
            }
        }

        void deactivateAll() {
            visibilities.forEach((a, v) -> v.setActive(false));
        }

        /**
         * Returns true and records the distance only for an agent marked tracked in the current
         * update; returns false otherwise.
         */
        boolean refreshTracked(Agent agent, double distance) {
            AgentVisibility visibility = visibilities.get(agent);
            if (visibility != null && visibility.isTracked()) {
                trackDistance(visibility, distance);
                return true;
            }
            return false;
        }

        void trackDistance(AgentVisibility visibility, double distance) {
            Agent agent = visibility.agent;
            visibility.recordDistance(distance);
            // Registers the record's own tracker object, so later resets through untrack or
            // stopTracking are seen through both maps.
            trackers.put(agent, visibility.tracker);
        }

        void stopTracking(Agent agent) {
            AgentVisibility visibility = visibilities.get(agent);
            // The tracker is reset only when a visibility record still exists; the tracker entry
            // is removed either way.
            if (visibility != null) visibility.getTracker().reset();
            trackers.remove(agent);
        }

        void untrack(AgentVisibility visibility) {
            visibility.tracker.reset();
            trackers.remove(visibility.agent);
        }

        Iterator<Agent> trackedAgents() {
            // A live view of the key set, not a copy.
            return trackers.keySet().iterator();
        }

        Iterator<AgentVisibility> activeVisibilities() {
            // A lazily filtered view over the records that yields only active ones.
            return new CollectionHelper.FilteredIterator<>(visibilities.values().iterator(),
                    visibility -> visibility.isActive());
        }

        /**
         * Method removes all deactivated agents from visibility record
         */
        void prune() {
            Iterator<Map.Entry<Agent, AgentVisibility>> recordIter = visibilities.entrySet().iterator();
            while (recordIter.hasNext()) {

                AgentVisibility visibility = recordIter.next().getValue();
                if (!visibility.isActive()) {
                    // Removal goes through the iterator, which is allowed while traversing the
                    // map.
                    recordIter.remove();
                }
            }

            Iterator<Map.Entry<Agent, CollisionResolver.CollisionRecord>> trackerIter = trackers.entrySet().iterator();
            while (trackerIter.hasNext()) {
                Map.Entry<Agent, CollisionResolver.CollisionRecord> entry = trackerIter.next();
                CollisionResolver.CollisionRecord tracker = entry.getValue();
                Agent ag = entry.getKey();

                boolean hasSpace = ag.getSpace() != null;
                MovingEntityDelegate delegate = MovingEntityDelegate.findDelegate(ag);
                // A tracker is kept only while the agent still has a space and a delegate whose
                // motion is line-guided data, and while CollisionResolver does not report the
                // tracker beyond its recorded distance.
                boolean keep = hasSpace &&
                        delegate != null &&
                        delegate.getMotion() instanceof LineGuidedTransporterData &&
                        !CollisionResolver.isBeyondRecordedDistance(agent, tracker);

                if (!keep) {
                    trackerIter.remove();
                }
            }
        }

        void clearTracked() {
            visibilities.forEach((a, vis) -> vis.setTracked(false));
        }

        IIntersectableShape getDefaultShape() {
            return defaultShape;
        }

        IIntersectableShape getRouteShape() {
            return routeShape;
        }

        boolean isTrackedBy(Agent agent) {
            CollisionResolver.CollisionRecord tracker = trackers.get(agent);
            // True only when a tracker exists and is flagged.
            if (tracker != null && tracker.isFlagged()) return true;
            else return false;
        }

        Agent getOwnerAgent() {
            return ownerAgent;
        }

        private boolean hasTarget() {
            if (ownerAgent != null) return true;
            else return false;
        }

        private void clearTarget() {
            this.ownerAgent = null;
            this.routeShape = null;
            this.targetPosition = null;
            this.targetShape = null;
        }

        private void initRouteShapes(LineGuidedRouteProcessor.PortPoint portPoint) {
            this.routeShape = MHLSettings.LINE_GUIDED_ADAPTIVE_VISION ? new LineGuidedVisionCircleGroup() : new ObbShape();
            // ownerAgent is set from the target level's space, which makes hasTarget true until
            // clearTarget.
            this.ownerAgent = portPoint.getMovement().getTarget().getLevel().getSpace();
            this.targetShape = new ObbShape();
            this.targetPosition = new Position();
        }

        ObbShape getTargetShape() {
            return targetShape;
        }

        Position getTargetPosition() {
            return targetPosition;
        }
    }
}
