package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorDirection;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshFunnelAlgorithm;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.algorithm.Angle;

import static com.miremex.engine.AccelerationUnits.MPS_SQ;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_FRONT;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_LEFT;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_REAR;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_RIGHT;
import static com.miremex.engine.AgentConstants.METER;
import static com.miremex.engine.AgentConstants.MPS;
import static com.miremex.engine.AgentConstants.RPM;
import static com.miremex.engine.Utilities.getDistanceFromPointToSegment;
import static com.miremex.libraries.material_handling.MHLSettings.FREE_SPACE_TOUCH_TOLERANCE;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.abs;

class MaterialHandlingUtils {

    static final double TWO_PI = 2 * Math.PI;

    /**
     * Tolerance to compare positions.
     */
    static final double POSITION_TOLERANCE = 1e-4;

    /**
     * Tolerance to compare angles (in radians).
     */
    static final double ANGLE_TOLERANCE = 1e-4;

    /**
     * Tolerance used to account for rounding errors.
     */
    static final double SMALL_TOLERANCE = 1e-4;

    /**
     * The value of half of PI.
     */
    static final double HALF_PI = Math.PI / 2;

    /**
     * Times are converted to long nanoseconds with this factor, and the gaps below are in those
     * units.
     */
    static final double NANOS_PER_SECOND = 1e9;

    static final long SHORT_TIME_GAP = 5L;

    static final long LONG_TIME_GAP = 50L;

    /**
     * A single instance is shared by every call of applyStringPull.
     */
    private static NavMeshFunnelAlgorithm navMeshFunnel = new NavMeshFunnelAlgorithm();

    /**
     * Returns the startup configuration saved in the custom object of the root model.
     * Note that the custom object will be created if it doesn't exist.
     *
     * @param agent the agent to retrieve the context from
     * @return the startup configuration object
     */
    static MHLStartupConf getStartupConfig(Agent agent) {
        // The default configuration is created and stored on first access, so later calls for any
        // agent of the same model return the same instance.
        ExtRootModelAgent rootModel = getRootAgent(agent).ext(ExtRootModelAgent.class);
        MHLStartupConf startupConfig = (MHLStartupConf) rootModel.getCustomObject(RootObjects.STARTUP_CONFIGURATION);
        if (startupConfig == null) {
            startupConfig = new MHLStartupConf();
            rootModel.setCustomObject(RootObjects.STARTUP_CONFIGURATION, startupConfig);
        }
        return startupConfig;
    }

    static Agent getRootAgent(Agent agent) {
        while (agent.getOwner() != null) {
            agent = agent.getOwner();
        }
        return agent;
    }

    static boolean isTransporter(Agent agent) {
        MovingEntityDelegate extension = MovingEntityDelegate.findDelegate(agent);
        // Agents without a movable extension are neither transporters nor station movables.
        return extension == null ? false : extension.getMotion() instanceof FreeSpaceMovementData;
    }

    static boolean isStationMovable(Agent agent) {
        MovingEntityDelegate extension = MovingEntityDelegate.findDelegate(agent);
        return extension == null ? false : extension.getMotion() instanceof LineGuidedTransporterData;
    }

    static double wrapAngleToPi(double angle) {
        // Maps into [-π, π). For example, 3π/2 becomes 3π/2 - 2π·floor(5/4) = -π/2, and exactly π
        // becomes -π.
        return angle - TWO_PI * Math.floor((angle + Math.PI) / TWO_PI);
    }

    static double wrapAngleToTwoPi(double angle) {
        // Maps into [0, 2π). For example, -π/2 becomes -π/2 - 2π·floor(-1/4) = 3π/2.
        return angle - TWO_PI * Math.floor(angle / TWO_PI);
    }

    static double wrapAngleSymmetric(double angle) {
        // Same mapping into [-π, π) as wrapAngleToPi. Used for angle differences so the shorter
        // turn keeps its sign.
        return angle - TWO_PI * Math.floor((angle + Math.PI) / TWO_PI);
    }

    static double scaleDownTenfold(double value) {
        return value / 10;
    }

    /**
     * Checks whether the transporter of a command still has to turn to the target rotation of the command.
     *
     * @param command the command to check
     * @return true if the agent still has to rotate, false otherwise or if there is no command
     */
    static boolean isCommandReached(AbstractTransporterCommand command) {
        if (command == null) {
            return false;
        }   else if (isAtMovementLocation(command.getAgent().getPosition(), command.getMovements(), command.getCurrentMovementIndex(), command.getRoute(), command.getTransporterExt())) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether the agent has to rotate at its current position on the movement.
     *
     * @param currentPosition              the current position of the agent
     * @param movements                    the route
     * @param currentMovementIndex         the index of the movement
     * @param routeData                    the route
     * @param transporterExt               the transporter extension of the transporter
     * @return true if the agent has to rotate to the target rotation, false otherwise
     */
    static boolean isAtMovementLocation(Position currentPosition, List<IMovement> movements, int  currentMovementIndex, RouteLink routeData, TransporterExtension transporterExt) {
        ILocation targetLocation = routeData.getTarget();
        Point targetPosition = ILocation.getXYZ(targetLocation);
        // The agent counts as at the target when within POSITION_TOLERANCE of the target
        // location's coordinates.
        boolean atTarget = new Point(currentPosition).distance(targetPosition) < POSITION_TOLERANCE;
        return MaterialHandlingUtils.isRotationBlocked(currentPosition, atTarget, movements, currentMovementIndex, routeData, transporterExt);
    }

    /**
     * Returns true when the current rotation differs from the computed target rotation by
     * ANGLE_TOLERANCE or more. Returns false when the movement data holds no command, or when the
     * command is blocked mid-movement before the target and not on a port link.
     */
    static boolean isRotationBlocked(Position currentPosition, boolean atTarget, List<IMovement> movements, int  currentMovementIndex, RouteLink routeData, TransporterExtension transporterExt) {
        TransporterSettings settings = MovingEntityDelegate.getDelegate(transporterExt.getAgent()).getMotion();

        if (settings instanceof AbstractTransporterMovementData) {
            AbstractTransporterMovementData data = (AbstractTransporterMovementData) settings;
            AbstractTransporterCommand command = data.getCommand();
            if (command == null) {
                return false;
            }

            // The index must be a valid position in movements; get throws otherwise.
            IMovement currentMovement = movements.get(currentMovementIndex);
            // A command that reports its end counts as at target even if the position check
            // failed, so the end-of-command rotation applies.
            atTarget |= command.isAtEnd();

            // blocked in the middle of the movement, when we haven't yet reached the target or the port link;
            if (command.getCurrentMovement() == currentMovement && command.isBlocked() && ! atTarget && ! RouteDataHelper.isLiftMovement(currentMovement)) {
                return false;
            }
        }

        return ! isAngleEqual(currentPosition.getRotation(), computeTargetRotation(currentPosition, movements, currentMovementIndex, routeData, transporterExt, atTarget));
    }

    static double getCommandTargetRotation(AbstractTransporterCommand command) {
        RouteLink routeData = command.getRoute();
        // A blocked command is evaluated from where the agent stands; otherwise from the route's
        // start location.
        Position agentPosition = command.isBlocked()
                ? command.getAgent().getPosition()
                : ILocation.convert(routeData.getSource()).getPosition();
        return computeTargetRotation(agentPosition, command.getMovements(), command.getCurrentMovementIndex(), routeData, command.getTransporterExt(), command.isAtEnd());
    }

    /**
     * At the end of a command the attractor rule applies. With zero rotation speed the current
     * rotation is kept. On the first movement the rotation depends on attractors, tuggers, port
     * links and a 90° threshold. Later movements only turn to the next slot after a port link, and
     * never for tuggers.
     */
    static double computeTargetRotation(Position agentPosition, List<IMovement> movements, int  currentMovementIndex, RouteLink routeData, TransporterExtension transporterExt, boolean commandAtEnd) {
        ILocation targetLocation = routeData.getTarget();

        if (commandAtEnd) {
            return getAttractorRotation(agentPosition, transporterExt, targetLocation);
        } else {
            double rotationSpeed = transporterExt.getRotationSpeed(RPM);
            if (rotationSpeed == 0) {
                return agentPosition.getRotation();
            }

            IMovement currentMovement = movements.get(currentMovementIndex);
            boolean isCurrentPortLink = RouteDataHelper.isLiftMovement(currentMovement);
            boolean isTugger = TuggerUtils.isTugger(transporterExt);
            boolean nextSlot = currentMovementIndex < movements.size() - 1;

            if (currentMovementIndex == 0) {
                AbstractTransporterCommand command = null;
                boolean hasEntryAttractor = false;
                boolean hasExitAttractor = false;
                TransporterSettings settings = MovingEntityDelegate.getDelegate(transporterExt.getAgent()).getMotion();
                if (settings instanceof AbstractTransporterMovementData) {
                    AbstractTransporterMovementData data = (AbstractTransporterMovementData) settings;
                    command = data.getCommand();
                    // The command is dereferenced here, so transporter movement data must hold a
                    // command when the first movement is evaluated.
                    hasEntryAttractor = command.getEntryAttractor() != null;
                    hasExitAttractor = command.getExitAttractor() != null;
                }
                boolean  isBlocked = command != null && command.isBlocked();

                // && binds tighter than ||, so this reads (entry && not blocked && no exit)
                // || (entry attractor && tugger).
                if (hasEntryAttractor && ! isBlocked && ! hasExitAttractor || hasEntryAttractor && isTugger) {
                    // we don't change orientation if we have only entry attractor and we finish the command
                    // the same thing is for tugger with entry attractor because we want to pick its trailer with the correct rotation
                    return agentPosition.getRotation();
                }

                if (isCurrentPortLink && nextSlot) {
                    // we have slots and we continue new movement, so the rotation should be always our orientation on the next slot.
                    IMovement nextMovement = movements.get(currentMovementIndex + 1);
                    // Offset 0 is the start of the next movement, whose rotation is the heading on
                    // that slot.
                    Position currentLinkEndPosition = nextMovement.getLocationAtOffset(0, METER).getPosition();
                    return currentLinkEndPosition.getRotation();
                }

                IMovement currentPortLink = currentMovement;
                Position currentLinkEndPosition = currentPortLink.getLocationAtOffset(0, METER).getPosition();
                // For example, an agent at 170° on a link starting at -170° gives wrap(340°) =
                // -20°. That is under 90°, so the agent keeps its rotation; at 90° or more it
                // turns to the link's rotation.
                double rotationDiff = wrapAngleSymmetric(agentPosition.getRotation() - currentLinkEndPosition.getRotation());

                // With an entry attractor, the link's start rotation is always taken, whatever the
                // difference.
                if (hasEntryAttractor || Math.abs(rotationDiff) >= HALF_PI) {
                    return currentLinkEndPosition.getRotation();
                } else {
                    return agentPosition.getRotation();
                }
            } else {
                if (isCurrentPortLink && nextSlot && ! isTugger) {
                    IMovement nextMovement = movements.get(currentMovementIndex + 1);
                    Position currentLinkEndPosition = nextMovement.getLocationAtOffset(0, METER).getPosition();
                    return currentLinkEndPosition.getRotation();
                } else {
                    return agentPosition.getRotation();
                }
            }
        }
    }

    /**
     * Checks in order: the exit attractor's orientation, otherwise the agent keeps its rotation.
     * (A free-space transporter's movement data is no AbstractTransporterMovementData in the copies
     * that build, so it never has a command here.)
     */
    private static double getAttractorRotation(Position agentPosition, TransporterExtension transporterExt, ILocation targetLocation) {
        TransporterSettings settings = MovingEntityDelegate.getDelegate(transporterExt.getAgent()).getMotion();

        if (settings instanceof AbstractTransporterMovementData) {
            AbstractTransporterMovementData data = (AbstractTransporterMovementData) settings;
            // The command is dereferenced, so one must be present whenever a transporter's command
            // is at its end.
            Attractor attractor = data.getCommand().getExitAttractor();
            if (attractor != null) {
                return attractor.getOrientation();
            }
        }
        return agentPosition.getRotation();
    }

    static double getExtentAlongOrientation(Agent agent, AgentOrientation orientation) {
        return pickLengthForOrientation(agent.getLength(METER), agent.getWidth(METER), agent.getHeight(METER), orientation);
    }

    /**
     * Front and rear take the length, left and right take the width; height is not used, and any
     * other orientation throws.
     */
    static double pickLengthForOrientation(double length, double width, double height, AgentOrientation orientation) {
        switch (orientation) {
            case AGENT_ORIENTATION_FRONT:
            case AGENT_ORIENTATION_REAR:
                return length;
            case AGENT_ORIENTATION_LEFT:
            case AGENT_ORIENTATION_RIGHT:
                return width;
            default:
                throw new IllegalArgumentException();
        }
    }

    static double getWidthAlongOrientation(Agent agent, AgentOrientation orientation) {
        return pickWidthForOrientation(agent.getLength(METER), agent.getWidth(METER), agent.getHeight(METER), orientation);
    }

    /**
     * The opposite of pickLengthForOrientation: front and rear take the width, left and right take
     * the length.
     */
    static double pickWidthForOrientation(double length, double width, double height, AgentOrientation orientation) {
        switch (orientation) {
            case AGENT_ORIENTATION_FRONT:
            case AGENT_ORIENTATION_REAR:
                return width;
            case AGENT_ORIENTATION_LEFT:
            case AGENT_ORIENTATION_RIGHT:
                return length;
            default:
                throw new IllegalArgumentException();
        }
    }

    static double getAngleBetweenOrientations(AgentOrientation orientation1, AgentOrientation orientation2) {
        // The difference is not wrapped. For example, FRONT minus RIGHT = 0 - 3π/2 = -3π/2.
        return getOrientationAngle(orientation1) - getOrientationAngle(orientation2);
    }

    static double getOrientationAngle(AgentOrientation orientation) {
        // the default mapping of orientation to angle
        switch (orientation) {
            case AGENT_ORIENTATION_FRONT:
                return 0.0;
            case AGENT_ORIENTATION_REAR:
                return Math.PI;
            case AGENT_ORIENTATION_LEFT:
                return Math.PI / 2.0;
            case AGENT_ORIENTATION_RIGHT:
                return Math.PI / 2.0 * 3;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Compares two values using the absolute difference of the values and the third value.
     *
     * @param value1    the first value
     * @param value2    the second value
     * @param tolerance the tolerance
     * @return true if the difference between the two values is not greater than tolerance, false otherwise
     */
    static boolean isWithinTolerance(double value1, double value2, double tolerance) {
        if (Math.abs(value1 - value2) <= tolerance) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the first angle is equal to the second one modulo 2 * Pi with ANGLE_TOLERANCE.
     *
     * @param angle the first angle
     * @param other the second angle
     * @return true if the angles are equal, false otherwise
     */
    static boolean isAngleEqual(double angle, double other) {
        if (Math.abs(wrapAngleSymmetric(angle - other)) < ANGLE_TOLERANCE) {
            return true;
        } else {
            return false;
        }
    }

    static double getHeadingDifference(Position position, Position target) {
        double targetBearing = ORCASolver.headingTo(position, target);
        return wrapAngleSymmetric(targetBearing - position.getRotation());
    }

    static double getTurnAngle(Point agentPosition, Point previousPosition, Point nextPosition) {
        double currentHeading = ORCASolver.headingTo(agentPosition, nextPosition);
        double previousHeading = ORCASolver.headingTo(previousPosition, agentPosition);
        return wrapAngleSymmetric(currentHeading - previousHeading);
    }

    static AgentOrientation rotateOrientation(AgentOrientation orientation, double angle) {
        // For example, LEFT (π/2) rotated by π/2 gives π, which is REAR. The result must land
        // within π/8 of a quarter turn or angleToOrientation throws.
        return angleToOrientation(getOrientationAngle(orientation) + angle);
    }

    static AgentOrientation angleToOrientation(double angle) {
        angle = wrapAngleToTwoPi(angle);

        // The value is π/8 (22.5°). Only angles within 22.5° of a quarter turn map to an
        // orientation; π/4, for example, throws.
        final double quadrantRadius = TWO_PI / 16.0;

        // After wrapping into [0, 2π), front can lie just above 0 or just below 2π, so both ends
        // are checked.
        if (Math.abs(angle) < quadrantRadius || Math.abs(TWO_PI - angle) < quadrantRadius) {
            return AGENT_ORIENTATION_FRONT;
        } else if (Math.abs(Math.PI / 2 - angle) < quadrantRadius) {
            return AGENT_ORIENTATION_LEFT;
        } else if (Math.abs(Math.PI - angle) < quadrantRadius) {
            return AGENT_ORIENTATION_REAR;
        } else if (Math.abs(Math.PI / 2 * 3 - angle) < quadrantRadius) {
            return AGENT_ORIENTATION_RIGHT;
        }
        throw new IllegalArgumentException("Incorrect angle");
    }

    /**
     * Gets an element of a set which is specified by an index.
     *
     * @param set   the set
     * @param index the index
     * @param <T>   the type of the set
     * @return the element of the set by the index
     */
    static <T> T getElementAt(Set<T> set, int index) {
        // Walks the iterator index steps, so the element returned follows the set's iteration
        // order.
        if (index < 0 || index >= set.size()) {
            throw new IndexOutOfBoundsException();
        } else {
            Iterator<T> itr = set.iterator();
            for (int i = 0; i < index; i++) {
                itr.next();
            }

            return itr.next();
        }
    }

    /**
     * Applies first rotation (pitch, then yaw) and then translation.
     *
     * @param point    the point to transform
     * @param yaw      rotation angle
     * @param pitch    rotation angle
     * @param position to move to
     */
    static void applyRotationAndOffset(final Point point, double yaw, double pitch, Point position) {
        applyRotationAndTranslation(point, yaw, pitch, position.x, position.y, position.z);
    }

    /**
     * Applies first rotation (pitch, then yaw) and then translation.
     *
     * @param point the point to transform
     * @param yaw   rotation angle
     * @param pitch rotation angle
     * @param tx    translation along X
     * @param ty    translation along Y
     * @param tz    translation along Z
     */
    static void applyRotationAndTranslation(final Point point, double yaw, double pitch, double tx, double ty, double tz) {
        // Pitch is applied before yaw, and the order changes the result. (1,0,0) with pitch π/2
        // then yaw π/2 gives (0,0,-1); yaw first would give (0,1,0).
        rotateAroundY(point, pitch);
        rotateAroundZ(point, yaw);

        translatePoint(point, tx, ty, tz);
    }

    static void rotateAroundY(Point point, double pitch) {
        double px = Math.cos(pitch);
        double py = Math.sin(pitch);

        // The point is changed in place. Positive pitch turns +X toward -Z: (1,0,0) at π/2 becomes
        // (0,0,-1).
        double x = px * point.x + py * point.z;
        double z = -py * point.x + px * point.z;

        point.setLocation(x, point.y, z);
    }

    static void rotateAroundZ(Point point, double yaw) {
        double px = Math.cos(yaw);
        double py = Math.sin(yaw);
        // A counterclockwise rotation in XY, in place: (1,0) at π/2 becomes (0,1).
        double x = px * point.x - py * point.y;
        double y = py * point.x + px * point.y;
        point.setLocation(x, y, point.z);
    }

    static void translateByPoint(Point point, Point translation) {
        translatePoint(point, translation.x, translation.y, translation.z);
    }

    static void translatePoint(Point point, double tx, double ty, double tz) {
        point.x += tx;
        point.y += ty;
        point.z += tz;
    }

    static double getHalfWidth(Agent agent, LengthUnits units) {
        // half of width                        v----+----v
        return agent.getWidth(units) * 0.5;
    }

    static double getHalfWidthPixels(Agent agent) {
        return agent.getSpace().toPixels(getHalfWidth(agent, METER), METER);
    }

    /**
     * Clearance only counts when the transporter belongs to a fleet. For example, width 1 m and
     * clearance 0.25 m give 0.75 m.
     */
    static double getClearanceRadius(TransporterExtension transporterExt, LengthUnits units) {
        double clearance;
        if (transporterExt.getFleet() != null) {
            clearance = transporterExt.getMinDistanceToObstacle(units);
        } else {
            clearance = 0.0;
        }
        return clearance + getHalfWidth(transporterExt.getAgent(), units);
    }

    static double getClearanceRadiusPixels(TransporterExtension transporterExt) {
        return transporterExt.getAgent().getSpace().toPixels(getClearanceRadius(transporterExt, METER), METER);
    }

    static double getSpeedLimitNearObstacle(TransporterExtension transporterExt, SpeedUnits units) {
        // The fleet is dereferenced here, so the transporter must belong to one.
        if (!transporterExt.getFleet().isSpeedLimitedNearObstacle) {
            return POSITIVE_INFINITY;
        }
        double speedMs = abs(transporterExt.getMaxSpeedNearObstacle(units));
        // The sign is dropped, and a zero speed means no limit (infinity).
        return speedMs == 0.0 ? POSITIVE_INFINITY : speedMs;
    }

    static double distanceXY(Point a, Point b) {
        double px = b.x - a.x;
        double py = b.y - a.y;
        return Math.sqrt(px * px + py * py);
    }

    /**
     * The sign tells which side of the line vertex0→end the point lies on. Vertex (0,0), end (1,0)
     * and point (0,1) give -1; a point on the line gives 0.
     */
    static double crossProductAt(Point vertex0, Point end, Point point) {
        double dirEndX = end.x - vertex0.x;
        double dirEndY = end.y - vertex0.y;
        double dirPointX = point.x - vertex0.x;
        double dirPointY = point.y - vertex0.y;
        return dirPointX * dirEndY - dirEndX * dirPointY;
    }

    /**
     * Compares only in XY, and the comparison is strict.
     */
    static boolean isWithinDistance(Point point1, Point point2, double distance) {
        double dist = MaterialHandlingUtils.distanceXY(point1, point2);
        if (dist < distance) {
            return true;
        }
        return false;
    }

    /**
     * Returns the intersection of two line segments.
     *
     * @param x1 x of the first line point 1
     * @param y1 y of the first line point 1
     * @param x2 x of the first line point 2
     * @param y2 y of the first line point 2
     * @param x3 x of the second line point 1
     * @param y3 y of the second line point 1
     * @param x4 x of the second line point 2
     * @param y4 y of the second line point 2
     * @param result the point to store the intersection in
     * @return the point where the segments intersect, or null if they don't
     */
    static Point intersectSegments(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Point result) {
        Point intersection = computeLineIntersection(x1, y1, x2, y2, x3, y3, x4, y4, result);
        if (intersection == null) {
            return null; // lines are parallel
        }

        // Each segment is checked only along its dominant axis, inclusive at both ends, since the
        // intersection already lies on both lines.
        boolean onSegment1 = isWithinSegmentBounds(x1, y1, x2, y2, intersection);
        if (!onSegment1) {
            return null;
        }

        boolean onSegment2 = isWithinSegmentBounds(x3, y3, x4, y4, intersection);
        if (!onSegment2) {
            return null;
        }

        return intersection;
    }

    static Point computeLineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Point result) {
        // Vertical segments give an infinite slope, which is clamped to ±1e25 so that b and the x
        // formula stay finite.
        double a1 = (y2 - y1) / (x2 - x1);
        double a2 = (y4 - y3) / (x4 - x3);

        if (a1 == Double.POSITIVE_INFINITY) {
            a1 = 1e+25;
        }
        if (a1 == Double.NEGATIVE_INFINITY) {
            a1 = -1e+25;
        }
        if (a2 == Double.POSITIVE_INFINITY) {
            a2 = 1e+25;
        }
        if (a2 == Double.NEGATIVE_INFINITY) {
            a2 = -1e+25;
        }

        double b1 = y1 - (a1 * x1);
        double b2 = y3 - (a2 * x3);

        //Parallel lines
        if (a1 == a2) {
            return null;
        }

        // The result argument is filled and returned as the same object.
        result.x = (b2 - b1) / (a1 - a2);
        result.y = 0.0;

        // choose the formula that has the smallest denominator
        if (Math.abs(x2 - x1) > Math.abs(x4 - x3)) {
            result.y = ((a1 * result.x) + b1);
        } else {
            result.y = ((a2 * result.x) + b2);
        }

        return result;
    }

    // is point within line bounds.
    static final boolean isWithinSegmentBounds(double x1, double y1, double x2, double y2, Point pt) {

        // NOTE: we can't just check y boundaries because this will not work for the vertical lines.
        // for vertical lines it always true.

        if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
            // need to check by X
            if (x2 >= x1 && x2 >= pt.x && pt.x >= x1) {
                return true;
            } else if (x2 < x1 && x1 >= pt.x && pt.x >= x2) {
                return true;
            }

            return false;
        } else {
            // need to check by Y
            if (y2 >= y1 && y2 >= pt.y && pt.y >= y1) {
                return true;
            } else if (y2 < y1 && y1 >= pt.y && pt.y >= y2) {
                return true;
            }

            return false;
        }
    }

    /**
     * Gets the touch tolerance at the target location of the command parameters.
     * It is calculated using the transporter's center and not using its shape.
     *
     * @param transporterExt - Transporter extension component
     * @param location       - the command parameters with the target location
     * @return the touch tolerance at the location
     */
    static double getObstacleClearanceAtLocation(TransporterExtension transporterExt, RouteLink location) {
        return getObstacleClearanceAtPoint(transporterExt, ILocation.getXYZ(location.getTarget()));
    }

    /**
     * Returns a larger touch tolerance if the point is closer to an obstacle of the level
     * than half of the transporter's width, the default touch tolerance otherwise.
     */
    static double getObstacleClearanceAtPoint(TransporterExtension transporterExt, Point targetPoint) {
        // Obstacles are searched within 1.2 × the clearance radius in pixels. If the nearest one
        // is closer than half the width, the tolerance becomes 1.2 × half width in meters; for
        // example, a width of 2 m gives 1.2 m.
        double halfWidthPixels = getHalfWidthPixels(transporterExt.getAgent());
        double clearanceRadiusPixels = getClearanceRadiusPixels(transporterExt);
        double searchRadius = halfWidthPixels * 1.2;

        // The fleet and its settings for the transporter's level must be present.
        Iterator<Obstacle> it = transporterExt.getFleet().getSettings().getLevelSystem(transporterExt.getLevel()).getLevelGrid().findObstaclesNear(targetPoint, clearanceRadiusPixels * 1.2);
        double minDistance = Double.POSITIVE_INFINITY;
        while (it.hasNext()) {
            Obstacle obstacle = it.next();
            double distance = getDistanceFromPointToSegment(obstacle.getX1(), obstacle.getY1(), obstacle.getX2(), obstacle.getY2(), targetPoint.x, targetPoint.y);

            if (distance < minDistance) {
                minDistance = distance;
            }
        }

        // With no obstacle found, minDistance stays infinite and the default tolerance is
        // returned.
        if (minDistance < halfWidthPixels) {
            return transporterExt.getSpace().toLengthUnits(searchRadius, METER);
        } else {
            return MHLSettings.FREE_SPACE_TOUCH_TOLERANCE;
        }
    }

    public static boolean isWithinTouchTolerance(Agent agent, double minDistance) {
        // minDistance is in pixels and is converted to meters before the inclusive comparison.
        if (agent.getSpace().toLengthUnits(minDistance, METER) <= FREE_SPACE_TOUCH_TOLERANCE) {
            return true;
        } else {
            return false;
        }
    }

    static double getGateAngle(LevelGate gate) {
        double x1 = gate.getLeft().x;
        double x2 = gate.getRight().x;
        double y1 = gate.getLeft().y;
        double y2 = gate.getRight().y;
        // Perpendicular to the left→right line, normalized into (-π, π]. For example, left (0,0)
        // and right (1,0) give 0 - π/2 = -π/2.
        return Angle.normalize(Utilities.atan2fast(y2 - y1, x2 - x1) - Math.PI / 2.0);
    }

    static double getGateAngleDifference(LevelGate sourceGate, LevelGate destinationGate) {
        double sourceAngle = getGateAngle(sourceGate);
        double destinationAngle = getGateAngle(destinationGate);
        return Angle.normalize(destinationAngle - sourceAngle);
    }

    static double getLevelScaleRatio(Level sourceLevel, Level destinationLevel) {
        // The ratio of pixels per meter. For example, 20 px/m on the destination and 10 px/m on
        // the source give 2, so distances double.
        return destinationLevel.getSpace().getScale().toPixels(1, METER) / sourceLevel.getSpace().toPixels(1, METER);
    }

    static Point transformPointThroughGate(Point sourcePoint, LevelGate sourceGate, LevelGate destinationGate, Point targetPoint) {
        double levelScaleRatio = getLevelScaleRatio(sourceGate.getLevel(), destinationGate.getLevel());

        double gateAngleDifference = getGateAngleDifference(sourceGate, destinationGate);

        Point sourceGatePoint = sourceGate.getCentroid();
        Point destinationGatePoint = destinationGate.getCentroid();

        // Converts to polar form around the source gate centroid, scales the radius, rotates by
        // the gate angle difference, and re-centers on the destination centroid.
        double x = sourcePoint.distance2D(sourceGatePoint);
        double dx = sourcePoint.x - sourceGatePoint.x;
        double dy = sourcePoint.y - sourceGatePoint.y;

        // At zero radius atan2 is skipped and the angle is forced to 0, so the point lands exactly
        // on the destination centroid.
        double angle = x == 0.0 ? 0.0 : Utilities.atan2fast(dy, dx);

        x *= levelScaleRatio;

        if (x == 0.0) {
            angle = 0.0;
        } else {
            angle += gateAngleDifference;
        }

        // Without a point to reuse, a Position is created so the rotation below is carried over
        // too.
        if (targetPoint == null) {
            targetPoint = new Position();
        }

        targetPoint.setLocation(x * Math.cos(angle), x * Math.sin(angle));
        targetPoint.x += destinationGatePoint.x;
        targetPoint.y += destinationGatePoint.y;
        // The height above the source gate is scaled by the same ratio as the planar distance.
        targetPoint.z = destinationGatePoint.z + (sourcePoint.z - sourceGatePoint.z) * levelScaleRatio;

        // Rotation is carried only when both points are Positions. The heading turns by the gate
        // angle difference, and the vertical rotation is copied unchanged.
        if (sourcePoint instanceof Position && targetPoint instanceof Position) {
            double currentRotation = ((Position) sourcePoint).getRotation();
            double elevationAngle = ((Position) sourcePoint).getVerticalRotation();
            ((Position) targetPoint).setVerticalRotation(elevationAngle);
            ((Position) targetPoint).setRotation(currentRotation + gateAngleDifference);
        }

        return targetPoint;
    }

    static Point transformPointThroughGate(Point sourcePoint, LevelGate sourceGate, LevelGate destinationGate) {
        return transformPointThroughGate(sourcePoint, sourceGate, destinationGate, null);
    }

    static Obstacle transformObstacleThroughGate(Obstacle obstacle, LevelGate sourceGate, LevelGate destinationGate) {
        Point p1 = transformPointThroughGate(obstacle.getP1(), sourceGate, destinationGate);
        Point p2 = transformPointThroughGate(obstacle.getP2(), sourceGate, destinationGate);
        // Both endpoints are newly created points, so the given obstacle is left unchanged.
        return new Obstacle(p1, p2);
    }

    /**
     * Sets position on level in the current 3D scene
     *
     * @param agent    the agent, e.g. a material item
     * @param level    the level the agent is moving to
     * @param position the position of the agent on the level
     */
    static void setPositionOnLevel(Agent agent, Level level, Point position) {
        double x = position.x;
        double y = position.y;
        double z = position.z;
        if (level != null) {
            // Without a level, z is used as given; otherwise the level's height at (x, y) is
            // added.
            z = z + level.getZ(x, y);
        }

        agent.setXYZ(x, y, z);
    }

    /**
     * Gets position on a level in the current 3D scene
     *
     * @param position the position of the item on a level (a state, i.e. an offset inside level)
     * @param level    the level offset to be added
     * @param result   the point to reuse or null otherwise
     * @return the position of the item on a level
     */
    static Point getPositionOnLevel(Point position, Level level, Point result) {
        double x = position.x;
        double y = position.y;
        double z = position.z;

        if (level != null) {
            z = z + level.getZ(x, y);
        }

        // When result is reused as a plain Point, the rotation of a Position source is dropped.
        if (result == null) {
            if (position instanceof Position) {
                result = new Position(x, y, z, ((Position) position).getRotation(), ((Position) position).getVerticalRotation());
            } else {
                result = new Point(x, y, z);
            }
        } else {
            if (position instanceof Position && result instanceof Position) {
                ((Position) result).setPosition(x, y, z, ((Position) position).getRotation(), ((Position) position).getVerticalRotation());
            } else {
                result.setLocation(x, y, z);
            }
        }

        return result;
    }

    @Deprecated
    static double getCurrentSpeed(Agent agent) {
        return agent.isMoving() ? agent.getSpeed(MPS) : 0.0;
    }

    /**
     * Returns incoming value or infinity if it is zero.
     *
     * @param value - input value
     * @return incoming value or infinity if it is zero
     */
    static double zeroToInfinity(double value) {
        // Zero becomes unlimited, so a division by the returned value gives 0 instead of infinity.
        return value == 0 ? POSITIVE_INFINITY : value;
    }

    static double getAccelerationOrInfinity(TransporterExtension ext) {
        return zeroToInfinity(ext.getAcceleration(MPS_SQ));
    }

    static double getAccelerationOfAgent(Agent agent) {
        return getAccelerationOrInfinity(TransporterExtension.ext(agent));
    }

    static double getDecelerationOrInfinity(TransporterExtension ext) {
        return zeroToInfinity(ext.getDeceleration(MPS_SQ));
    }

    static double getDecelerationOfAgent(Agent agent) {
        return getDecelerationOrInfinity(TransporterExtension.ext(agent));
    }

    /**
     * Snaps the rotation to the nearest multiple of pi/2 if it is within tolerance of it.
     *
     * @param rotation the rotation to snap to the nearest quadrant
     * @return the angle
     */
    static double snapToQuadrant(double rotation) {
        // The tolerance is in quarter-turn units, about 1.6e-4 rad. For example, -1.57085 gives
        // index 1.00003 and rint 1, so -π/2 is returned.
        double index = Math.abs(rotation) / HALF_PI;
        double quadrant = Math.rint(index);
        if (Math.abs(quadrant - index) < POSITION_TOLERANCE) {
            return quadrant * Math.signum(rotation) * Math.PI / 2.0;
        } else {
            return rotation;
        }
    }

    static void rethrowFleetException(Throwable e) {
        // Looks at most 101 throwables, e itself included, so a cyclic cause chain still ends. If
        // no FleetException is found, the method returns normally.
        final int THROW_PREV_LIM = 100;
        Throwable cause = e;
        int i = THROW_PREV_LIM;
        do {
            if (cause instanceof TransporterFleet.FleetException) {
                throw (TransporterFleet.FleetException) cause;
            }
            cause = cause.getCause();
        } while (cause != null && i-- > 0);
    }

    static PathMovementDirection toPathDirection(ConveyorDirection direction) {
        if (direction == null) {
            return null;
        }

        // Any other direction value falls out of the switch and throws.
        switch (direction) {
            case CONVEYOR_FORWARD:
                return PathMovementDirection.FORWARD;
            case CONVEYOR_BACKWARD:
                return PathMovementDirection.BACKWARD;
        }
        throw new RuntimeException("Unsupported direction type");
    }

    static ConveyorDirection toConveyorDirection(PathMovementDirection direction) {
        if (direction == null) {
            return null;
        }

        switch (direction) {
            case FORWARD:
                return ConveyorDirection.CONVEYOR_FORWARD;
            case BACKWARD:
                return ConveyorDirection.CONVEYOR_BACKWARD;
        }

        throw new RuntimeException("Unsupported direction type");
    }

    static void timeDifference(long time1, long time2) {
        abs(time1 - time2);
    }

    static long secondsToNanos(double time) {
        double value = time * NANOS_PER_SECOND;
        // The limit is about 9.22e9 seconds. NaN passes both comparisons and casts to 0, and the
        // cast truncates toward zero.
        if (value > Long.MAX_VALUE || value < Long.MIN_VALUE) {
            throw new RuntimeException("Internal error: cannot convert from double to long");
        }

        return (long) value;
    }

    static double nanosToSeconds(long time) {
        return time / NANOS_PER_SECOND;
    }

    static long getOrientedLengthNanos(Agent agent, AgentOrientation orientation) {
        return secondsToNanos(getExtentAlongOrientation(agent, orientation));
    }

    static long getOrientedExtentNanos(double length, double width, double height, AgentOrientation orientation) {
        return secondsToNanos(pickLengthForOrientation(length, width, height, orientation));
    }

    static void reportNegativeGap(long time, ConveyorItem itemA, ConveyorItem itemB, Utilities utilities) {
        // Only negative gaps beyond LONG_TIME_GAP are reported; for example, -30 ns passes
        // silently while -60 ns is reported as -6.0E-8 s.
        if (time < 0 && Math.abs(time) > LONG_TIME_GAP) {
            utilities.error("Internal error: Incorrect distance '%s' between conveyor items {%s, %s}", nanosToSeconds(time), itemA, itemB);
        }
    }

    static boolean isNearlyEqualTime(long time1, long time2) {
        // Strict: times exactly SHORT_TIME_GAP apart are not nearly equal.
        if (abs(time1 - time2) < SHORT_TIME_GAP) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isWithinTimeGap(long time1, long time2) {
        // Strict: times exactly LONG_TIME_GAP apart are outside the gap.
        if (abs(time1 - time2) < LONG_TIME_GAP) {
            return true;
        } else {
            return false;
        }
    }

    static void applyStringPull(Agent agent, RouteLink routeData, int startIdx, int endIdx, double radius, boolean corner) {
        Point start = agent.getXYZ();
        Point end = ILocation.getXYZ(routeData.getTarget());
        routeData.getRouteData().getMovements();

        navMeshFunnel.stringPull(routeData.getRouteData(), startIdx, endIdx, start, end, radius, corner);
    }

    static Agent getTransporterOfItem(Agent item) {
        MaterialItemExtension itemExt = MaterialItemExtension.tryExt(item);
        return itemExt == null ? null : itemExt.getTransporter();
    }

    static double[] getCumulativeDistances(RouteData routeData) {
        // Entry i is the distance to the start of movement i, and the last entry is the total
        // length; an empty route gives {0}.
        double[] distances = new double[routeData.size() + 1];
        distances[0] = 0.0;
        for (int i = 1; i < distances.length; i++) {
            IMovement movement = routeData.getMovement(i - 1);
            distances[i] = distances[i - 1] + movement.distance(METER);
        }
        return distances;
    }

    static double getDistanceToMovement(RouteData routeData, IMovement movement) {
        double dist = 0.0;
        // Only movements before the last are compared and summed, so the last movement and a
        // movement not on the route both give the distance to the start of the last movement.
        for (int posIdx = 1; posIdx < routeData.getMovements().size(); posIdx++) {
            IMovement currentMovement = routeData.getMovement(posIdx - 1);
            if (currentMovement == movement) {
                break;
            }
            dist += currentMovement.distance(METER);
        }
        return dist;
    }

    static double getDistanceToIndex(RouteData routeData, int index) {
        double dist = 0.0;
        // Sums the movements before index - 1. For example, index 3 sums the first two movements;
        // index 1 or less gives 0.
        for (int posIdx = 1; posIdx < routeData.getMovements().size() && posIdx < index; posIdx++) {
            dist += routeData.getMovement(posIdx - 1).distance(METER);
        }
        return dist;
    }

    static boolean isMovementOnElement(IMovement movement, INetworkMarkupElement element) {
        // A port movement matches when either of its ends is the element, compared by identity.
        if (movement instanceof PortMovement) {
            PortMovement portMovement = (PortMovement) movement;
            return portMovement.getSource() == element || portMovement.getTarget() == element;
        } else {
            return movement.getNetworkElement() == element;
        }
    }
}
