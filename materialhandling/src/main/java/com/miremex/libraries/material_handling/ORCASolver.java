/*
 * Computes a collision-avoiding velocity for a transporter moving in free space. It uses
 * half-plane constraints whose allowed side lies to the left of each ORCALine direction.
 * computeFreeSpaceVelocity builds one line per obstacle edge and per neighbouring SolverAgent,
 * obstacle lines first, then calls solveLinearProgram to find the velocity within maxSpeed closest
 * to the preferred velocity held in the agent's pose. If some line cannot be met, relaxConstraints
 * keeps obstacle lines strict and minimises the worst violation of agent lines; both use
 * solveLineConstraint for the one-dimensional step. The vector helpers read Point x and y and
 * return new Points.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("WeakerAccess")
final class ORCASolver {
    static final double EPSILON = 0.00001;

    static boolean solveLineConstraint(ArrayList<ORCALine> lines, int lineNo, double radius, final Point orcaPreferred, boolean directionOpt, Point result) {
        final double dotProduct = ORCASolver.dot(lines.get(lineNo).point, lines.get(lineNo).direction);
        final double discriminant = ORCASolver.square(dotProduct) + ORCASolver.square(radius) - ORCASolver.squaredLength(lines.get(lineNo).point);

        if (discriminant < 0.0) {
            // Max speed circle fully invalidates line lineNo.
            return false;
        }

        final double sqrtDiscriminant = Math.sqrt(discriminant);
        double tLeft = -dotProduct - sqrtDiscriminant;
        double tRight = -dotProduct + sqrtDiscriminant;

        // Each earlier line cuts the usable t interval. t is where line i crosses line lineNo, and
        // the sign of the denominator says which end it trims. Once tLeft passes tRight, no point
        // on the line satisfies all of them.
        for (int i = 0; i < lineNo; ++i) {
            final double denominator = ORCASolver.cross(lines.get(lineNo).direction, lines.get(i).direction);
            final double numerator = ORCASolver.cross(lines.get(i).direction, ORCASolver.subtract(lines.get(lineNo).point, lines.get(i).point));

            if (Math.abs(denominator) <= ORCASolver.EPSILON) {
                // Lines lineNo and i are (almost) parallel.
                if (numerator < 0.0) {
                    // Parallel and numerator below zero means line lineNo lies wholly on the
                    // forbidden side of line i. Otherwise line i cannot cut it and is skipped.
                    return false;
                } else {
                    continue;
                }
            }

            final double t = numerator / denominator;

            if (denominator >= 0.0) {
                // Line i bounds line lineNo on the right.
                tRight = Math.min(tRight, t);
            } else {
                // Line i bounds line lineNo on the left.
                tLeft = Math.max(tLeft, t);
            }

            if (tLeft > tRight) {
                return false;
            }
        }

        // In direction mode orcaPreferred is a unit direction, so the interval end lying further
        // along it is chosen. Otherwise the projection of orcaPreferred onto the line is clamped
        // into [tLeft, tRight].
        if (directionOpt) {
            // Optimize direction.
            if (ORCASolver.dot(orcaPreferred, lines.get(lineNo).direction) > 0.0) {
                // Take right extreme.
                result.setLocation(ORCASolver.add(lines.get(lineNo).point, ORCASolver.scale(tRight, lines.get(lineNo).direction)));
            } else {
                // Take left extreme.
                result.setLocation(ORCASolver.add(lines.get(lineNo).point, ORCASolver.scale(tLeft, lines.get(lineNo).direction)));
            }
        } else {
            // Optimize closest point.
            final double t = ORCASolver.dot(lines.get(lineNo).direction, ORCASolver.subtract(orcaPreferred, lines.get(lineNo).point));

            if (t < tLeft) {
                result.setLocation(ORCASolver.add(lines.get(lineNo).point, ORCASolver.scale(tLeft, lines.get(lineNo).direction)));
            } else if (t > tRight) {
                result.setLocation(ORCASolver.add(lines.get(lineNo).point, ORCASolver.scale(tRight, lines.get(lineNo).direction)));
            } else {
                result.setLocation(ORCASolver.add(lines.get(lineNo).point, ORCASolver.scale(t, lines.get(lineNo).direction)));
            }
        }

        return true;
    }

    /**
     * Starts from the preferred velocity clipped to the circle: for radius 2 and preferred (3,4),
     * of length 5, it starts at 2·(0.6,0.8) = (1.2,1.6). It then walks the lines in order,
     * re-solving on each violated one. The return value is the index of the first line that cannot
     * be satisfied, with result reset to its value before that line, or lines.size() on success.
     */
    static int solveLinearProgram(ArrayList<ORCALine> lines, double radius, final Point orcaPreferred, boolean directionOpt, Point result) {
        if (directionOpt) {
            // Optimize direction. Note that the optimization velocity is of unit length in this case.
            result.setLocation(ORCASolver.scale(radius, orcaPreferred));
        } else if (ORCASolver.squaredLength(orcaPreferred) > ORCASolver.square(radius)) {
            // Optimize closest point and outside circle.
            result.setLocation(ORCASolver.scale(radius, ORCASolver.normalize(orcaPreferred)));
        } else {
            // Optimize closest point and inside circle.
            result.setLocation(orcaPreferred);
        }

        for (int i = 0; i < lines.size(); ++i) {
            // Positive cross means result lies to the right of the line. Example: direction (1,0)
            // through (0,0) and result (0,-1) give cross((1,0),(0,1)) = 1, a violation.
            if (ORCASolver.cross(lines.get(i).direction, ORCASolver.subtract(lines.get(i).point, result)) > 0.0) {
                // Result does not satisfy constraint i. Compute new optimal result.
                final Point tempResult = result.clone();

                if (!ORCASolver.solveLineConstraint(lines, i, radius, orcaPreferred, directionOpt, result)) {
                    result.setLocation(tempResult);
                    return i;
                }
            }
        }

        return lines.size();
    }

    /**
     * Used only after solveLinearProgram fails at beginLine. Lines below numObstLines stay hard
     * constraints; for each later line violated by more than the current distance, it builds a new
     * program. Each earlier agent line j is replaced by the bisector between lines i and j, and
     * the result is optimized in the direction perpendicular to line i, toward its allowed side.
     * So the largest violation of agent lines only shrinks as i advances.
     */
    static void relaxConstraints(ArrayList<ORCALine> lines, int numObstLines, int beginLine, double radius, Point result) {
        double distance = 0.0;

        for (int i = beginLine; i < lines.size(); ++i) {
            if (ORCASolver.cross(lines.get(i).direction, ORCASolver.subtract(lines.get(i).point, result)) > distance) {
                // Result does not satisfy constraint of line i. Compute
                // projection of optimal result to line i.
                ArrayList<ORCALine> projLines = new ArrayList<>(lines.subList(0, numObstLines));

                for (int j = numObstLines; j < i; ++j) {
                    final ORCALine line = new ORCALine();
                    final double determinant = ORCASolver.cross(lines.get(i).direction, lines.get(j).direction);

                    // When the lines are parallel and point the same way, line i's constraint
                    // already dominates, so no bisector is added. When they point opposite ways,
                    // the bisector passes through the midpoint of their points.
                    if (Math.abs(determinant) <= ORCASolver.EPSILON) {
                        // Line i and line j are parallel.
                        if (ORCASolver.dot(lines.get(i).direction, lines.get(j).direction) > 0.0) {
                            // Line i and line j point in the same direction.
                            continue;
                        } else {
                            // Line i and line j point in opposite direction.
                            line.point = ORCASolver.scale(0.5, lines.get(i).point.add(lines.get(j).point));
                        }
                    } else {
                        line.point = ORCASolver.add(lines.get(i).point, ORCASolver.scale(ORCASolver.cross(lines.get(j).direction, ORCASolver.subtract(lines.get(i).point, lines.get(j).point)) / determinant, lines.get(i).direction));
                    }

                    // The bisector runs along the difference of the two unit directions.
                    line.direction.setLocation(ORCASolver.normalize(ORCASolver.subtract(lines.get(j).direction, lines.get(i).direction)));
                    projLines.add(line);
                }

                final Point tempResult = result.clone();

                // Any failure of the projected program counts as infeasible here, because it means
                // a hard obstacle line could not be kept.
                if (ORCASolver.solveLinearProgram(projLines, radius, new Point(-lines.get(i).direction.getY(), lines.get(i).direction.getX()), true, result) < projLines.size()) {
                    // Keep the previous result if the projected program fails.
                    result.setLocation(tempResult);
                }

                // Records how far the new result still violates line i; later lines are only
                // revisited if they are violated by more than this.
                distance = ORCASolver.cross(lines.get(i).direction, ORCASolver.subtract(lines.get(i).point, result));
            }
        }
    }

    /**
     * Obstacle lines must be added first because relaxConstraints treats the first numObsLines
     * entries as the hard ones. agent.pose supplies the preferred velocity, since setPose stores
     * speed·(cos, sin) in its x and y. newVelocity is only a copy to write into and is overwritten
     * by the solve. Relaxation runs only when some line failed.
     */
    static Point computeFreeSpaceVelocity(final FreeSpaceMovementController controller, double dt, SolverAgent agent, double maxSpeed, Collection<ObstacleEdge> obstacleEdges, Iterator<SolverAgent> otherAgents) {

        final ArrayList<ORCALine> lines = new ArrayList<>();

        // Edges with squared length below EPSILON are dropped before a line is built, and edges
        // that yield a null line add no constraint.
        final double invAgentHorizon = 1.0 / agent.agentHorizon;
        double radius = agent.radius;
 		final Point position = agent.getPosition();

        //build ORCA lines for obstacles
        obstacleEdges.stream().filter(obstacleEdge ->
                ORCASolver.squaredDistance(obstacleEdge.getStartPoint(), obstacleEdge.getEndPoint()) >= ORCASolver.EPSILON
        ).map(obstacleEdge ->
                ORCASolver.createObstacleLine(obstacleEdge, radius, position, invAgentHorizon, agent.velocity)
        ).filter(
                line -> line != null
        ).forEach(
                lines::add
        );

        final int numObsLines = lines.size();
        final double invObstacleHorizon = 1.0 / agent.obstacleHorizon;
        final FreeSpaceMovementData movementData = (FreeSpaceMovementData) MovingEntityDelegate.getDelegate(agent.agent).getMotion();
        final FreeSpaceSendToCommand sendCommand = (FreeSpaceSendToCommand) movementData.commandRegistry.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);

        otherAgents.forEachRemaining(otherAgent -> {
            // Each neighbour contributes at most one line; null means this agent takes no share of
            // avoiding that neighbour.
            final ORCALine line = ORCASolver.createAgentLine(invObstacleHorizon, dt, agent, otherAgent, movementData);
            if (line != null) {
                lines.add(line);
            }
        });
        final Position newVelocity = agent.pose.clone();
        final int lineFail = ORCASolver.solveLinearProgram(lines, maxSpeed, agent.pose, false, newVelocity);

        if (lineFail < lines.size()) {
            ORCASolver.relaxConstraints(lines, numObsLines, lineFail, maxSpeed, newVelocity);
        }

        return newVelocity;
    }

    /**
     * Builds the half-plane that keeps this agent's velocity out of the velocity-obstacle cone
     * toward otherAgent. u is the smallest change of relative velocity that leaves the cone, and
     * weight sets how much of u this agent takes on. The rules are checked in order and the first
     * match wins, so an idle agent facing a busy, fixed neighbour gets 0.6, not 1.0. A weight of 0
     * yields null and drops the constraint.
     */
    private static ORCALine createAgentLine(double inverseTimeHorizon, double dt, SolverAgent agent, SolverAgent otherAgent, FreeSpaceMovementData agentMovementProfile) {
        TransporterExtension agentExt = otherAgent.getExtension();
        TransporterExtension thisTransporterExt = agentMovementProfile.extension;
        FreeSpaceSendToCommand sendCommand = otherAgent.getSendCommand();

        //We process = checking the relative position of the agents and their minimum distance.

        final Point relativePosition = ORCASolver.subtract(otherAgent.getPosition(), agent.getPosition());
        final Point relativeVelocity = ORCASolver.subtract(agent.velocity, otherAgent.velocity);
        final double distSq = ORCASolver.squaredLength(relativePosition);
        final double combinedRadius = agent.radius + otherAgent.radius;
        final double combinedRadiusSq =  ORCASolver.square(combinedRadius);
        Point transporterVelocity = new Point();
        Point u;
        ORCALine line = new ORCALine();
        // Outside the combined radius the cone is truncated by the time horizon. w is the relative
        // velocity measured from the centre of the cut-off circle.
        if (distSq > combinedRadiusSq) {
            // No collision.
            final Point w = ORCASolver.subtract(relativeVelocity, ORCASolver.scale(inverseTimeHorizon,relativePosition));
            // Vector from cutoff center to relative velocity.
            final double wLengthSq = ORCASolver.squaredLength(w);

            final double dotProduct1 = ORCASolver.dot(w, relativePosition);

            // The cut-off circle applies only when w points back toward the other agent and falls
            // inside the circle's angular span. Otherwise the nearest boundary is one of the two
            // tangent legs.
            if (dotProduct1 < 0.0 && ORCASolver.square(dotProduct1) > combinedRadiusSq * wLengthSq) {
                // Project on cut-off circle.
                final double wLength = Math.sqrt(wLengthSq);
                final Point unitW = ORCASolver.scale(1.0 / wLength, w);

                line.direction.setLocation(unitW.getY(), -unitW.getX());
                u = ORCASolver.scale(combinedRadius * inverseTimeHorizon - wLength, unitW);
            } else {
                // Project on legs.
                final double leg = Math.sqrt(distSq - combinedRadiusSq);
                if (ORCASolver.cross(relativePosition, w) > 0.0) {
                    // Project on left leg.
                    line.direction.setLocation(ORCASolver.scale(1.0 / distSq, new Point(relativePosition.getX() * leg - relativePosition.getY() * combinedRadius, relativePosition.getX() * combinedRadius + relativePosition.getY() * leg)));
                } else {
                    // Project on right leg.
                    line.direction.setLocation(ORCASolver.scale(-1.0 / distSq, new Point(relativePosition.getX() * leg + relativePosition.getY() * combinedRadius, -relativePosition.getX() * combinedRadius + relativePosition.getY() * leg)));
                }

                final double dotProduct2 = ORCASolver.dot(relativeVelocity, line.direction);

                // Projects relativeVelocity onto the chosen leg and takes the difference, giving
                // the shortest vector to that leg.
                u = ORCASolver.subtract(ORCASolver.scale(dotProduct2, line.direction), relativeVelocity);
            }
        } else {
            // Collision. Project on cut-off circle of time timeStep.
            final double invTimeStep = 1.0 / dt;

            // Vector from cutoff center to relative velocity.
            final Point w = ORCASolver.subtract(relativeVelocity, ORCASolver.scale(invTimeStep, relativePosition));

            final double wLength = Math.sqrt(ORCASolver.squaredLength(w));
            final Point unitW = ORCASolver.scale(1.0 / wLength, w);

            line.direction.setLocation(unitW.getY(), -unitW.getX());
            u = ORCASolver.scale(combinedRadius * invTimeStep - wLength, unitW);
        }
        //Transporter behavior for avoidance. Basic states:
        //1. One of the transporters is IDLE and other is BUSY.
        //  - In such case, the IDLE transporter is limited by BUSY transporter.
        double weight = 0.0;
        if (thisTransporterExt.getState() == TransporterState.IDLE && agentExt.getState() != TransporterState.IDLE) {
            weight = 0.6;
        } else if (otherAgent.fixed) {
            //2. Transporter avoids a fixed transporter.
            weight = 1.0;
        } else if (sendCommand == null && agentExt.getState() != TransporterState.IDLE){
            // 3. The other transporter is busy without a free space send command: avoid it fully.
            weight = 1.0;
        } else if (agentExt.getState() == TransporterState.IDLE) {
            // 4. The other transporter is IDLE.
            weight = 0.6;
        } else {
            //5. Otherwise the headings of both transporters are compared:
            //  a) They move in nearly the same direction: only the transporter behind gives way.
            //  b) Otherwise weight 0.6 is used.

            final double thisAngle = ORCASolver.angle(agent.pose);
            final double otherAngle = ORCASolver.angle(otherAgent.pose);

            // Heading is taken from the preferred velocity in each pose, and a difference under
            // π/6 (30°) counts as the same direction.
            if (Math.abs(ORCASolver.normalizeAngle(thisAngle - otherAngle)) < Math.PI / 6.0) {
                //agents move in nearly the same direction
                final double horizonAngle = - (otherAngle + ORCASolver.normalizeAngle(thisAngle - otherAngle) / 2.0);
                final double originalX = agent.getPosition().x;
                final double originalY = agent.getPosition().y;
                final double otherX = otherAgent.getPosition().x;
                final double otherY = otherAgent.getPosition().y;
                final double transformOriginalAgent = originalX * Math.cos(horizonAngle) - originalY * Math.sin(horizonAngle);
                final double transformOtherAgent = otherX * Math.cos(horizonAngle) - otherY * Math.sin(horizonAngle);
                if (transformOriginalAgent > transformOtherAgent) {
                    //this agent is ahead along the common heading, so the other one gives way
                    weight = 0.0;
                } else {
                    weight = 1.0;
                }
            } else {
                weight = 0.6;
            }
        }
        // The line passes through this agent's velocity shifted by its weighted share of u.
        line.point.setLocation(ORCASolver.add(agent.velocity, ORCASolver.scale(weight, u)));

        return weight == 0.0 ? null : line;
    }

    /**
     * Turns one obstacle edge into a constraint line, or null when the edge adds nothing. The edge
     * is first oriented by which side of it position lies on. r is the parameter of the point on
     * the edge's line nearest position. Example: edge (0,0)-(4,0) and position (1,1) give r = 4/16
     * = 0.25, nearest point (1,0) and distSqEdge 1.
     */
    private static ORCALine createObstacleLine(final ObstacleEdge obstacleEdge, double radius, final Point position, double inverseTimeHorizon, final Point velocity) {
        double radiusSq = ORCASolver.square(radius);

        final ObstacleEdge edge;

        if (ORCASolver.orientation(obstacleEdge.getStartPoint(), obstacleEdge.getEndPoint(), position) < 0.0) {
            // Use the edge as is.
            edge = obstacleEdge;
        } else {
            // Use the reverse edge.
            edge = obstacleEdge.getReverseEdge();
        }

        final ORCALine line = new ORCALine();

        Point p1 = edge.getStartPoint().clone();
        Point p2 = edge.getEndPoint().clone();

        // Compute squared distance from position to the edge and closest point on the edge
        final Point relP1 = ORCASolver.subtract(p1, position);
        final Point relP2 = ORCASolver.subtract(p2, position);

        final double distSqP1 = ORCASolver.squaredLength(relP1);
        final double distSqP2 = ORCASolver.squaredLength(relP2);
        final Point edgeVector = ORCASolver.subtract(p2, p1);

        final double dotProduct1 = ORCASolver.dot(ORCASolver.negate(relP1), edgeVector);
        final double r = dotProduct1 / ORCASolver.squaredLength(edgeVector);
        final double distSqEdge = ORCASolver.squaredLength(ORCASolver.add(relP1, ORCASolver.scale(r,edgeVector)));

        // When the agent already overlaps a vertex or the edge, the line passes through the
        // origin, so the velocity must stop moving toward the contact. The right vertex is handled
        // only when relP2 lies on the allowed side of edge.endProjection; otherwise it returns
        // null.
        if (r < 0.0 && distSqP1 <= radiusSq) {
            // Collision with left vertex.
            line.point.setLocation(0.0, 0.0);
            line.direction = ORCASolver.normalizedVector(-relP1.getY(), relP1.getX());
            return line;

        } else if (r > 1.0 && distSqP2 <= radiusSq) {
            // Collision with right vertex.
            if (ORCASolver.cross(relP2, edge.endProjection) >= 0) {
                line.point.setLocation(0.0, 0.0);
                line.direction = ORCASolver.normalizedVector(-relP2.getY(), relP2.getX());
                return line;
            } else {
                return null;
            }

        } else if (r >= 0.0 && r < 1.0 && distSqEdge <= radiusSq) {
            // Collision with the edge.
            line.point.setLocation(0.0, 0.0);
            line.direction.setLocation(ORCASolver.negate(edge.startProjection));
            return line;

        } else {
            // Compute obstacle left and right leg vectors respectively
            Point leftLegDirection;
            Point rightLegDirection;
            // Seen nearly end-on, both legs start from the vertex nearest the agent, and p1 and p2
            // become the same object. The identity checks p1 == p2 below detect this case.
            if (r < 0.0 && distSqEdge <= radiusSq) {
                // Both legs start at the left vertex.
                p2 = p1;
                final double leg = Math.sqrt(distSqP1 - radiusSq);

                leftLegDirection = ORCASolver.scale(1.0 / distSqP1, new Point(relP1.getX() * leg - relP1.getY() * radius, relP1.getX() * radius + relP1.getY() * leg));
                rightLegDirection = ORCASolver.scale(1.0 / distSqP1, new Point(relP1.getX() * leg + relP1.getY() * radius, -relP1.getX() * radius + relP1.getY() * leg));
            } else if (r > 1.0 && distSqEdge <= radiusSq) {
                // Both legs start at the right vertex.
                p1 = p2;
                final double leg = Math.sqrt(distSqP2 - radiusSq);

                leftLegDirection = ORCASolver.scale(1.0 / distSqP2, new Point(relP2.getX() * leg - relP2.getY() * radius, relP2.getX() * radius + relP2.getY() * leg));
                rightLegDirection = ORCASolver.scale(1.0 / distSqP2, new Point(relP2.getX() * leg + relP2.getY() * radius, -relP2.getX() * radius + relP2.getY() * leg));
            } else {
                final double leg = Math.sqrt(distSqP1 - radiusSq);

                leftLegDirection = ORCASolver.scale(1.0 / distSqP1,  new Point(relP1.getX() * leg - relP1.getY() * radius, relP1.getX() * radius + relP1.getY() * leg));
                final double rightLeg = Math.sqrt(distSqP2 - radiusSq);
                rightLegDirection = ORCASolver.scale(1.0 / distSqP2, new Point(relP2.getX() * rightLeg + relP2.getY() * radius, -relP2.getX() * radius + relP2.getY() * rightLeg));
            }

            final Point leftNeighbor = edge.getEndPoint();

            boolean isLeftLegForeign = false;
            boolean isRightLegForeign = false;

            // A leg that turns into the obstacle is replaced by the edge direction and marked
            // foreign. A foreign leg then yields null rather than a constraint of its own.
            if (ORCASolver.cross(leftLegDirection, ORCASolver.negate(edge.endProjection)) >= 0.0) {
                // Left leg points into obstacle
                leftLegDirection = ORCASolver.negate(edge.endProjection);
                isLeftLegForeign = true;
            }

            if (ORCASolver.cross(rightLegDirection, edge.endProjection) <= 0.0) {
                // Right leg points into obstacle
                rightLegDirection = edge.endProjection;
                isRightLegForeign = true;
            }

            // The vertices are scaled by the inverse horizon to form the truncated obstacle in
            // velocity space. leftVelocity is the parameter of velocity's projection along the
            // scaled edge, fixed at 0.5 when both ends coincide.
            final Point p1Scaled = ORCASolver.scale(inverseTimeHorizon, ORCASolver.subtract(p1, position));
            final Point p2Scaled = ORCASolver.scale(inverseTimeHorizon, ORCASolver.subtract(p2, position));
            final Point edgeVectorScaled = ORCASolver.subtract(p2Scaled,p1Scaled);

            final double leftVelocity = (p1 == p2) ? 0.5 : ORCASolver.dot(ORCASolver.subtract(velocity, p1Scaled), edgeVectorScaled) / ORCASolver.squaredLength(edgeVectorScaled);
            final double leftDotProduct = ORCASolver.dot(ORCASolver.subtract(velocity, p1Scaled), leftLegDirection);
            final double rightDotProduct = ORCASolver.dot(ORCASolver.subtract(velocity, p2Scaled), rightLegDirection);

            // If velocity projects before the left end and behind the left leg, the cut-off circle
            // around p1Scaled is nearest; the right end is treated the same way.
            if ((leftVelocity < 0.0 && leftDotProduct < 0.0) ||
                (p1 == p2 && leftDotProduct < 0.0 && rightDotProduct < 0.0)
            ) {
                // Project on left cut-off circle
                final Point unitW = ORCASolver.normalize(ORCASolver.subtract(velocity, p1Scaled));

                line.direction.setLocation(unitW.getY(), -unitW.getX());
                line.point  = ORCASolver.add(p1Scaled, ORCASolver.scale(radius * inverseTimeHorizon, unitW));
                return line;

            } else if (leftVelocity > 1.0 && rightDotProduct < 0.0) {
                // Project on right cut-off circle
                final Point unitW = ORCASolver.normalize(ORCASolver.subtract(velocity, p2Scaled));

                line.direction.setLocation(unitW.getY(), -unitW.getX());
                line.point  = ORCASolver.add(p2Scaled, ORCASolver.scale(radius * inverseTimeHorizon, unitW));
                return line;

            }

            // Project on left leg, right leg, or cut-off line, whichever is closest to velocity
            final double distanceLine = (leftVelocity < 0.0 || leftVelocity > 1.0 || p1 == p2) ?
                                        Double.POSITIVE_INFINITY :
                                        ORCASolver.squaredLength(ORCASolver.subtract(velocity, ORCASolver.add(p1Scaled, ORCASolver.scale(leftVelocity, edgeVectorScaled))));
            final double distanceLeft = (leftDotProduct < 0.0) ? Double.POSITIVE_INFINITY : ORCASolver.squaredLength(ORCASolver.subtract(velocity, ORCASolver.add(p1Scaled, ORCASolver.scale(leftDotProduct, leftLegDirection))));
            final double distanceRight = (rightDotProduct < 0.0) ? Double.POSITIVE_INFINITY : ORCASolver.squaredLength(ORCASolver.subtract(velocity, ORCASolver.add(p2Scaled, ORCASolver.scale(rightDotProduct, rightLegDirection))));

            if (distanceLine <= distanceLeft && distanceLine <= distanceRight) {
                // Project on cut-off line
                line.direction.setLocation(ORCASolver.negate(edge.startProjection));
                // The line is shifted outward by radius times the inverse horizon, along the
                // normal to the left of its direction.
                line.point.setLocation(ORCASolver.add(p1Scaled, ORCASolver.scale(radius * inverseTimeHorizon, new Point(-line.direction.getY(), line.direction.getX()))));
            } else if (distanceLeft <= distanceRight) {
                // Project on left leg
                if (isLeftLegForeign) return null;
                line.direction.setLocation(leftLegDirection);
                line.point.setLocation(ORCASolver.add(p1Scaled, ORCASolver.scale(radius * inverseTimeHorizon, new Point(-line.direction.getY(), line.direction.getX()))));
            } else {
                // Project on right leg
                if (isRightLegForeign) return null;
                line.direction.setLocation(ORCASolver.negate(rightLegDirection));
                line.point.setLocation(ORCASolver.add(p2Scaled, ORCASolver.scale(radius * inverseTimeHorizon, new Point(-line.direction.getY(), line.direction.getX()))));
            }
            return line;
        }
    }

    /**
     * Squared values avoid square roots and are what the solver compares against squared radii.
     */
    static double squaredLength(Point point) {
        return square(point.x) + square(point.y);
    }

    static double sumOfSquares(double x, double y) {
        return square(x) + square(y);
    }


    static double squaredDistance(final Point p1, final Point p2) {
        return square(p1.x - p2.x) + square(p1.y - p2.y);
    }

    static double length(Point p) {
        return Math.sqrt(squaredLength(p));
    }

    static double hypot(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    static Point negate(Point p) {
        return new Point(-p.x, -p.y);
    }

    static double dot(final Point p1, final Point p2) {
        return p1.x * p2.x + p1.y * p2.y;
    }

    /**
     * The z-component of the 2D cross product is positive when p2 turns counterclockwise from p1.
     * Its sign is what every half-plane test here relies on.
     */
    static double cross(Point p1, Point p2) {
        return p1.x * p2.y - p1.y * p2.x;
    }

    static double angle(Point p) {
        return Math.atan2(p.y, p.x);
    }

    static Point subtract(final Point v1, final Point v2) {
        return new Point(v1.x - v2.x, v1.y - v2.y);
    }

    static Point add(final Point v1, final Point v2) {
        return new Point(v1.x + v2.x, v1.y + v2.y);
    }

    static Point scale(double s, final Point v) {
        return new Point(s * v.x, s * v.y);
    }

    static Point normalize(Point p) {
        // A zero vector gives NaN components, since 1/0 is infinite in double arithmetic.
        return ORCASolver.scale(1.0  / Math.sqrt(ORCASolver.squaredLength(p)), p);
    }

    static Point normalizedVector(double x, double y) {
        final double d = 1. / Math.sqrt(ORCASolver.sumOfSquares(x, y));
        return new Point(d * x, d * y);
    }

    /**
     * The sign tells which side of the line through pl1 and pl2 point p lies on;
     * createObstacleLine uses it to orient edges.
     */
    static double orientation(final Point pl1, final Point pl2, final Point p) {
        return cross(subtract(pl1, p), subtract(pl2, pl1));
    }

    /**
     * Returns the squared distance, measured to the nearer endpoint when the projection parameter
     * r falls outside [0,1]. A zero-length segment makes r NaN and falls through to the last
     * branch.
     */
    static double distanceToSegment(final Point p1, final Point p2, final Point p) {
        final double lengthSq = squaredDistance(p2, p1);
        final double r = dot(subtract(p, p1), subtract(p2, p1)) / lengthSq;

        if (r < 0.0) {
            return squaredDistance(p, p1);
        } else if (r > 1.0) {
            return squaredDistance(p, p2);
        } else {
            return squaredDistance(p, add(p1, scale(r, subtract(p2, p1))));
        }
    }

    static Position moveForward(Position p, double length) {
        // Works on a copy, so p is unchanged. Example: rotation 0 and length 3 add 3 to x only.
        final Position res = new Position(p);
        final double rotation = p.rotation;

        res.x += length * Math.cos(rotation);
        res.y += length * Math.sin(rotation);

        return res;
    }

    static double square(double r) {
        return r * r;
    }

    /**
     * Maps any angle into (-π, π]. Example: 7π/2 first reduces to 3π/2, which is above π and
     * becomes -π/2; -π becomes π.
     */
    static double normalizeAngle(double angle) {
        if (Math.abs(angle) >= 2 * Math.PI) {
            angle = (Math.abs(angle) % (2 * Math.PI)) * Math.signum(angle);
        }
        if (angle > Math.PI) {
            angle = angle - 2 * Math.PI;
        } else if (angle <= -Math.PI) {
            angle = angle + 2 * Math.PI;
        }
        return angle;
    }

    static double headingTo(Point p1, Point p2) {
        return angle(ORCASolver.subtract(p2, p1));
    }



    /**
     * Solver-side view of one transporter: its current velocity, its radius, a pose carrying the
     * preferred velocity and heading, and its two time horizons. Fixed instances report
     * fixedPosition instead of the agent's live position and have no send command.
     */
    static final class SolverAgent implements Serializable {

        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        final transient Agent agent;
        Point velocity;
        final double radius;
        private Position pose;
        private Point fixedPosition;
        private double agentHorizon;
        private double obstacleHorizon;
        //Agents are dynamic by default
        private boolean fixed = false;

        SolverAgent(Agent agent, Point velocity, Position pose, double radius, double defaultAgentHorizon, double defaultObstacleHorizon) {
            this.agent = agent;
            this.velocity = velocity;
            this.pose = pose;
            this.radius = radius;
            this.obstacleHorizon = defaultObstacleHorizon;
            this.agentHorizon = defaultAgentHorizon;
        }

        SolverAgent(Agent agent, double radius, double agentHorizon, double obstacleHorizon) {
            this(agent, new Point(), new Position(), radius, agentHorizon, obstacleHorizon);
        }

        SolverAgent(Agent agent, Point fixedPosition, Point velocity, Position pose, double radius) {
            // Fixed agents get agent horizon 1.0 and obstacle horizon 3.0.
            this(agent, velocity, pose, radius, 1.0, 3.0);
            this.fixed = true;
            this.fixedPosition = fixedPosition;
        }

        Point getPosition() {
            if (!fixed) {
                return agent.getXYZ();
            }
            return fixedPosition;
        }

        Position getPose() {
            return pose;
        }

        void setPose(double speed, double orientation) {
            // x and y hold the preferred velocity, not a position. Example: speed 2 at orientation
            // 0 gives (2,0) with rotation 0.
            this.pose.setLocation(speed * Math.cos(orientation), speed * Math.sin(orientation));
            this.pose.setRotation(orientation);
        }

        void setAgentHorizon(double time) {
            // A non-finite or non-positive horizon is rejected, since the solver divides by it.
            if (!Double.isFinite(time) || time <= 0.0) {
                throw new TransporterFleet.FleetException(agent, "Invalid time horizon");
            }
            agentHorizon = time;
        }

        void setObstacleHorizon(double time) {
            if (!Double.isFinite(time) || time <= 0.0) {
                throw new TransporterFleet.FleetException(agent, "Invalid time horizon");
            }
            obstacleHorizon = time;
        }

        TransporterExtension getExtension() {
            return TransporterExtension.ext(agent);
        }

        TransporterState getState() {
            return getExtension().getState();
        }

        FreeSpaceSendToCommand getSendCommand() {
            if (fixed) {
                return null;
            }
            return (FreeSpaceSendToCommand) CommandRegistry.get(agent).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
        }

        double getAgentHorizon() {
            return agentHorizon;
        }

        double getObstacleHorizon() {
            return obstacleHorizon;
        }
    }



}
