/*
 * Stateless static helpers shared across the material-handling library. They keep one startup
 * configuration per model root and normalize angles. They map angles to and from the four
 * quarter-turn AgentOrientation values, and rotate or translate Points in place. They also provide
 * 2D side, distance and segment-intersection tests, carry points between levels through a pair of
 * LevelGates, and read zero speed or acceleration settings as infinity. Finally, they convert
 * seconds or meters into long nanosecond units for conveyor gap checks. Helpers with a target or
 * res parameter write their result into that Point rather than allocating one.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.ConveyorDirection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.routing.PathMovementDirection;

import java.util.Iterator;
import java.util.Set;

import org.locationtech.jts.algorithm.Angle;

class MhlGeometry {
    static final double TWO_PI = 6.283185307179586D;
    static final double TOLERANCE = 1.0E-4D;
    static final double ANGLE_TOLERANCE = 1.0E-4D;
    static final double POINT_TOLERANCE = 1.0E-4D;
    static final double NANOS_PER_SECOND = 1.0E9D;
    /**
     * These hold the same 5 and 50 that isWithinMinGap, isWithinMaxGap and logGapError compare
     * against as literals, in the long units produced by toNanos.
     */
    static final long MIN_CONVEYOR_GAP_NANOS = 5L;
    static final long MAX_CONVEYOR_GAP_NANOS = 50L;

    /**
     * Lazily creates one MHLStartupConf and stores it as a custom object on the root's
     * ExtRootModelAgent, so every agent in the same owner tree gets the same instance.
     */
    static MHLStartupConf getStartupConfiguration(Agent owner) {
        ExtRootModelAgent extRootModelAgent = (ExtRootModelAgent)getRootAgent(owner).ext(ExtRootModelAgent.class);
        MHLStartupConf startupConf = (MHLStartupConf)extRootModelAgent.getCustomObject(RootObjects.STARTUP_CONFIGURATION);
        if(startupConf == null) {
            startupConf = new MHLStartupConf();
            extRootModelAgent.setCustomObject(RootObjects.STARTUP_CONFIGURATION, startupConf);
        }

        return startupConf;
    }

    /**
     * Follows getOwner links until an agent has no owner; an agent that already has none is
     * returned as is.
     */
    static Agent getRootAgent(Agent owner) {
        while(owner.getOwner() != null) {
            owner = owner.getOwner();
        }

        return owner;
    }

    /**
     * An agent without a MovementDelegate counts as not bound; otherwise only the runtime type of
     * its current movement decides, ConveyorBehavior here and LineGuidedMovementData in
     * isCraneBound.
     */
    static boolean isConveyorBound(Agent moving) {
        MovementDelegate movement = MovementDelegate.fromAgentOrNull(moving);
        return movement == null?false:movement.getMovement() instanceof ConveyorBehavior;
    }

    static boolean isCraneBound(Agent moving) {
        MovementDelegate movement = MovementDelegate.fromAgentOrNull(moving);
        return movement == null?false:movement.getMovement() instanceof LineGuidedMovementData;
    }

    /**
     * Maps any angle into [-π, π) by subtracting whole turns. Example: 4 gives floor((4 + π) / 2π)
     * = 1, so 4 - 2π ≈ -2.283; exactly π maps to -π.
     */
    static double normalizeAngle(double a) {
        return a - 6.283185307179586D * Math.floor((a + 3.141592653589793D) / 6.283185307179586D);
    }

    /**
     * Same reduction, then a full turn is added to non-positive results, so the range is (0, 2π]
     * and an input of 0 comes back as 2π.
     */
    static double normalizeAnglePositive(double a) {
        double res = a - 6.283185307179586D * Math.floor((a + 3.141592653589793D) / 6.283185307179586D);
        return res > 0.0D?res:6.283185307179586D + res;
    }

    static double getAgentOrientedLength(Agent device, AgentOrientation orientation) {
        return getOrientedLength(device.getLength(AgentConstants.METER), device.getWidth(AgentConstants.METER), device.getHeight(AgentConstants.METER), orientation);
    }

    /**
     * Height is accepted but unused. Facing front or rear the extent along travel is the length,
     * facing sideways it is the width; a null orientation fails in the switch itself.
     */
    static double getOrientedLength(double length, double width, double height, AgentOrientation orientation) {
        switch(orientation) {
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

    static double getAgentOrientedWidth(Agent device, AgentOrientation orientation) {
        return getOrientedWidth(device.getLength(AgentConstants.METER), device.getWidth(AgentConstants.METER), device.getHeight(AgentConstants.METER), orientation);
    }

    /**
     * Mirror of getOrientedLength: the extent across travel is the width for front or rear and the
     * length for left or right.
     */
    static double getOrientedWidth(double length, double width, double height, AgentOrientation orientation) {
        switch(orientation) {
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

    /**
     * Not normalized: FRONT to LEFT gives 0 - π/2 = -π/2, and LEFT to RIGHT gives -π.
     */
    static double angleBetween(AgentOrientation from, AgentOrientation to) {
        return orientationAngle(from) - orientationAngle(to);
    }

    /**
     * Quarter turns counter-clockwise from front; orientationFromAngle inverts this mapping.
     */
    static double orientationAngle(AgentOrientation orientation) {
        switch(orientation) {
            case AGENT_ORIENTATION_FRONT:
                return 0.0D;
            case AGENT_ORIENTATION_REAR:
                return 3.141592653589793D;
            case AGENT_ORIENTATION_LEFT:
                return 1.5707963267948966D;
            case AGENT_ORIENTATION_RIGHT:
                return 4.71238898038469D;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Example: LEFT rotated by π is π/2 + π = 3π/2, which orientationFromAngle maps to RIGHT.
     */
    static AgentOrientation rotateOrientation(AgentOrientation original, double angle) {
        return orientationFromAngle(orientationAngle(original) + angle);
    }

    static AgentOrientation orientationFromAngle(double angle) {
        double a = normalizeAnglePositive(angle);
        // The tolerance is π/8 on either side of each quarter turn. Angles in the gaps between
        // these windows, such as π/4, match no orientation and throw IllegalArgumentException.
        double tolerance = 0.39269908169872414D;
        // FRONT is tested near both 0 and 2π because normalizeAnglePositive returns (0, 2π]; for
        // example -0.1 becomes 2π - 0.1 and still maps to FRONT.
        if(!(Math.abs(a) < tolerance) && !(Math.abs(6.283185307179586D - a) < tolerance)) {
            if(Math.abs(1.5707963267948966D - a) < tolerance) {
                return AgentConstants.AGENT_ORIENTATION_LEFT;
            } else if(Math.abs(3.141592653589793D - a) < tolerance) {
                return AgentConstants.AGENT_ORIENTATION_REAR;
            } else if(Math.abs(4.71238898038469D - a) < tolerance) {
                return AgentConstants.AGENT_ORIENTATION_RIGHT;
            } else {
                throw new IllegalArgumentException("Incorrect angle");
            }
        } else {
            return AgentConstants.AGENT_ORIENTATION_FRONT;
        }
    }

    /**
     * Advances the set's iterator index times, so cost grows with index and the result follows
     * that set's iteration order. An index outside [0, size) throws before iterating.
     */
    static <T> T getElementAt(Set<T> collection, int index) {
        if(index >= 0 && index < collection.size()) {
            Iterator iter = collection.iterator();

            for(int i = 0; i < index; ++i) {
                iter.next();
            }

            return (T) iter.next();
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * The point is rotated about the origin and then shifted by rotationCenter, so it must hold an
     * offset from that center, not absolute coordinates.
     */
    static void rotateAroundPoint(Point point, double alpha, double beta, Point rotationCenter) {
        transformPoint(point, alpha, beta, rotationCenter.x, rotationCenter.y, rotationCenter.z);
    }

    /**
     * Order matters because the rotations do not commute: the turn about Y by beta runs first,
     * then the turn about Z by alpha, then the shift.
     */
    static void transformPoint(Point point, double alpha, double beta, double deltaX, double deltaY, double deltaZ) {
        rotateAboutY(point, beta);
        rotateAboutZ(point, alpha);
        translate(point, deltaX, deltaY, deltaZ);
    }

    /**
     * Example: (1, 0, 0) with beta = π/2 becomes (0, 0, -1).
     */
    static void rotateAboutY(Point point, double beta) {
        double cosBeta = Math.cos(beta);
        double sinBeta = Math.sin(beta);
        double old_x = point.x;
        double old_z = point.z;
        point.setLocation(old_x * cosBeta + old_z * sinBeta, point.y, -old_x * sinBeta + old_z * cosBeta);
    }

    /**
     * Counter-clockwise in the XY plane with z unchanged. Example: (1, 0, 0) with alpha = π/2
     * becomes (0, 1, 0).
     */
    static void rotateAboutZ(Point point, double alpha) {
        double cosAlpha = Math.cos(alpha);
        double sinAlpha = Math.sin(alpha);
        double old_x = point.x;
        double old_y = point.y;
        point.setLocation(old_x * cosAlpha - old_y * sinAlpha, old_x * sinAlpha + old_y * cosAlpha, point.z);
    }

    static void translateBy(Point point, Point delta) {
        translate(point, delta.x, delta.y, delta.z);
    }

    static void translate(Point point, double deltaX, double deltaY, double deltaZ) {
        point.x += deltaX;
        point.y += deltaY;
        point.z += deltaZ;
    }

    static double getHalfWidth(Agent device, LengthUnits lengthUnits) {
        return device.getWidth(lengthUnits) * 0.5D;
    }

    static double getHalfWidthPixels(Agent device) {
        double halfWidth = getHalfWidth(device, AgentConstants.METER);
        return device.getSpace().toPixels(halfWidth, AgentConstants.METER);
    }

    /**
     * Half the device width plus the transporter's width offset, added only when it belongs to a
     * fleet. Example: width 2 m and offset 0.5 m give 1.5 m.
     */
    static double getFootprintWidth(Agent device, LengthUnits lengthUnits) {
        double drawingDx = 0.0D;
        TransporterExtension transporter = TransporterExtension.ext(device);
        if(transporter.getFleet() != null) {
            drawingDx = transporter.getWidthOffset(lengthUnits);
        }

        return drawingDx + getHalfWidth(device, lengthUnits);
    }

    static double getFootprintWidthPixels(Agent device) {
        double drawingWidth = getFootprintWidth(device, AgentConstants.METER);
        return device.getSpace().toPixels(drawingWidth, AgentConstants.METER);
    }

    /**
     * Infinity means no limit. It is returned when the fleet does not limit speed near obstacles
     * or when the configured speed is zero, and a negative setting loses its sign. The transporter
     * must already belong to a fleet, because getFleet() is dereferenced without a check.
     */
    static double getEffectiveSpeedLimit(TransporterExtension cargo, SpeedUnits speedUnits) {
        if(!cargo.getFleet().isSpeedLimitedNearObstacle) {
            return 1.0D / 0.0;
        } else {
            double maxSpeed = Math.abs(cargo.getSpeedNearObstacle(speedUnits));
            return maxSpeed == 0.0D?1.0D / 0.0:maxSpeed;
        }
    }

    /**
     * Z component of the cross product (target - segFrom) × (segTo - segFrom): zero when target is
     * on the line, and the sign gives the side. Example: segment (0,0) to (1,0) with target (0,1)
     * gives 0*0 - 1*1 = -1, so with y up a point on the left is negative.
     */
    static double sideOf(Point segFrom, Point segTo, Point target) {
        double atx = segTo.x - segFrom.x;
        double aty = segTo.y - segFrom.y;
        double bx = target.x - segFrom.x;
        double by = target.y - segFrom.y;
        return bx * aty - atx * by;
    }

    static double distance2D(Point src, Point dst) {
        double dx = dst.x - src.x;
        double dy = dst.y - src.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Strict comparison, and z is ignored: a distance exactly equal to threshold is not within it.
     */
    static boolean isWithinDistance(Point from, Point to, double threshold) {
        return distance2D(from, to) < threshold;
    }

    /**
     * res must be non-null. It receives the intersection of the infinite lines even when that
     * point lies outside a segment and null is returned, so a caller should not read res after a
     * null result.
     */
    static Point intersectSegments(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Point res) {
        res = computeLineIntersection(x1, y1, x2, y2, x3, y3, x4, y4, res);
        return res == null?null:(isOnSegment(x1, y1, x2, y2, res) && isOnSegment(x3, y3, x4, y4, res)?res:null);
    }

    static Point computeLineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Point res) {
        // A vertical segment divides by zero and gives an infinite slope. The checks below replace
        // it with ±1e25 so that b1 and b2 stay finite.
        double a1 = (y2 - y1) / (x2 - x1);
        double a2 = (y4 - y3) / (x4 - x3);
        if(a1 == 1.0D / 0.0) {
            a1 = 1.0E25D;
        }

        if(a1 == -1.0D / 0.0) {
            a1 = -1.0E25D;
        }

        if(a2 == 1.0D / 0.0) {
            a2 = 1.0E25D;
        }

        if(a2 == -1.0D / 0.0) {
            a2 = -1.0E25D;
        }

        double b1 = y1 - a1 * x1;
        double b2 = y3 - a2 * x3;
        // Parallel or collinear lines have no single crossing; res is left untouched in that case.
        if(a1 == a2) {
            return null;
        } else {
            res.x = (b2 - b1) / (a1 - a2);
            res.y = 0.0D;
            // y comes from the line with the larger x extent, so when exactly one segment is
            // vertical the substituted slope is not used for y. Example: (0,0)-(2,2) and
            // (0,2)-(2,0) give a1 = 1, a2 = -1, b1 = 0, b2 = 2, x = 1, y = 1; res.z is unchanged.
            if(Math.abs(x2 - x1) > Math.abs(x4 - x3)) {
                res.y = a1 * res.x + b1;
            } else {
                res.y = a2 * res.x + b2;
            }

            return res;
        }
    }

    /**
     * Assumes point already lies on the line through the two ends, and tests only the coordinate
     * along the dominant axis, inclusive at both ends. Example: (0,0) to (4,1) is wider than tall,
     * so only 0 <= point.x <= 4 is checked.
     */
    static final boolean isOnSegment(double x0, double y0, double x1, double y1, Point point) {
        return Math.abs(x1 - x0) > Math.abs(y1 - y0)?(x1 >= x0 && x1 >= point.x && point.x >= x0 || x1 < x0 && x0 >= point.x && point.x >= x1):(y1 >= y0 && y1 >= point.y && point.y >= y0 || y1 < y0 && y0 >= point.y && point.y >= y1);
    }

    /**
     * Direction from the left end to the right end, less a quarter turn, brought into (-π, π] by
     * JTS Angle.normalize. Example: left (0,0) and right (0,1) give π/2 - π/2 = 0.
     */
    static double getGateAngle(LevelGate gate) {
        double x0 = gate.getLeft().x;
        double x1 = gate.getRight().x;
        double y0 = gate.getLeft().y;
        double y1 = gate.getRight().y;
        return Angle.normalize(Utilities.atan2fast(y1 - y0, x1 - x0) - 1.5707963267948966D);
    }

    static double getGateRotation(LevelGate from, LevelGate to) {
        return Angle.normalize(getGateAngle(to) - getGateAngle(from));
    }

    /**
     * Target pixels per meter over source pixels per meter. Example: 20 px/m over 10 px/m gives 2,
     * so distances double on crossing.
     */
    static double getLevelScale(Level from, Level to) {
        return to.getSpace().getScale().toPixels(1.0D, AgentConstants.METER) / from.getSpace().toPixels(1.0D, AgentConstants.METER);
    }

    /**
     * Expresses the point in polar form around the source gate centroid, scales the radius and
     * turns the angle by the gate rotation, then rebuilds it around the target centroid; height
     * above the source centroid is scaled too. Example: offset (10, 0) with scale 2 and rotation
     * π/2 becomes about (0, 20) from the target centroid.
     */
    static Point transformPointAcrossGatesInto(Point point, LevelGate from, LevelGate to, Point target) {
        double levelScale = getLevelScale(from.getLevel(), to.getLevel());
        double gateRotation = getGateRotation(from, to);
        Point pxZero = from.getCentroid();
        Point pyZero = to.getCentroid();
        double r_old = point.distance2D(pxZero);
        double dx_old = point.x - pxZero.x;
        double dy_old = point.y - pxZero.y;
        // A point at the centroid has no direction, so its angle is fixed at 0 instead of taking
        // atan2 of (0, 0).
        double phi_old = r_old == 0.0D?0.0D:Utilities.atan2fast(dy_old, dx_old);
        double r_new = r_old * levelScale;
        double phi_new = r_new == 0.0D?0.0D:phi_old + gateRotation;
        if(target == null) {
            target = new Position();
        }

        target.setLocation(r_new * Math.cos(phi_new), r_new * Math.sin(phi_new));
        ((Point)target).x += pyZero.x;
        ((Point)target).y += pyZero.y;
        ((Point)target).z = pyZero.z + (point.z - pxZero.z) * levelScale;
        // The heading is carried only when both are Positions, so a plain Point target gets
        // coordinates only. Vertical rotation is copied unchanged, while rotation gains the gate
        // rotation.
        if(point instanceof Position && target instanceof Position) {
            double rotation = ((Position)point).getRotation();
            double verticalRotation = ((Position)point).getVerticalRotation();
            ((Position)target).setVerticalRotation(verticalRotation);
            ((Position)target).setRotation(rotation + gateRotation);
        }

        return target;
    }

    static Point transformPointAcrossGates(Point point, LevelGate from, LevelGate to) {
        return transformPointAcrossGatesInto(point, from, to, null);
    }

    /**
     * Both ends become newly allocated Positions, and the input obstacle is not modified.
     */
    static Obstacle transformObstacle(Obstacle obstacle, LevelGate from, LevelGate to) {
        Point p1 = transformPointAcrossGates(obstacle.getP1(), from, to);
        Point p2 = transformPointAcrossGates(obstacle.getP2(), from, to);
        return new Obstacle(p1, p2);
    }

    /**
     * conveyorPos.z is height above the level surface at (x, y); with a null level it is used as
     * absolute z.
     */
    static void setAgentPositionOnLevel(Agent agent, Level level, Point conveyorPos) {
        double x = conveyorPos.x;
        double y = conveyorPos.y;
        double z = conveyorPos.z;
        if(level != null) {
            z += level.getZ(x, y);
        }

        agent.setXYZ(x, y, z);
    }

    /**
     * Same height rule as setAgentPositionOnLevel. A new result is a Position, keeping the
     * rotations, when point is one, and a Point otherwise; an existing target gets the rotations
     * only if both are Positions.
     */
    static Point getPointOnLevel(Point point, Level level, Point target) {
        double x = point.x;
        double y = point.y;
        double z = point.z;
        if(level != null) {
            z += level.getZ(x, y);
        }

        if(target == null) {
            if(point instanceof Position) {
                target = new Position(x, y, z, ((Position)point).getRotation(), ((Position)point).getVerticalRotation());
            } else {
                target = new Point(x, y, z);
            }
        } else if(point instanceof Position && target instanceof Position) {
            ((Position)target).setPosition(x, y, z, ((Position)point).getRotation(), ((Position)point).getVerticalRotation());
        } else {
            ((Point)target).setLocation(x, y, z);
        }

        return (Point)target;
    }

    @Deprecated
    static double getMovingSpeed(Agent agent) {
        return agent.isMoving()?agent.getSpeed(AgentConstants.MPS):0.0D;
    }

    /**
     * A zero setting comes back as positive infinity, so dividing by it yields 0 rather than
     * infinity.
     */
    static double infiniteIfZero(double x) {
        return x == 0.0D?1.0D / 0.0:x;
    }

    static double getAccelerationOrInfinity(TransporterExtension ext) {
        return infiniteIfZero(ext.getAcceleration(AccelerationUnits.MPS_SQ));
    }

    static double getAgentAcceleration(Agent transporter) {
        return getAccelerationOrInfinity(TransporterExtension.ext(transporter));
    }

    static double getDecelerationOrInfinity(TransporterExtension ext) {
        return infiniteIfZero(ext.getDeceleration(AccelerationUnits.MPS_SQ));
    }

    static double getAgentDeceleration(Agent transporter) {
        return getDecelerationOrInfinity(TransporterExtension.ext(transporter));
    }

    /**
     * Snaps to the nearest multiple of π/2, keeping the sign, when within 1e-4 quarter turns
     * (about 1.57e-4 rad); otherwise returns a unchanged. Example: 1.5708 gives absk ≈ 1.0000023,
     * k = 1, result exactly π/2.
     */
    static double snapToHalfPi(double a) {
        double absk = Math.abs(a) / 1.5707963267948966D;
        double k = Math.rint(absk);
        return Math.abs(k - absk) < 1.0E-4D?k * Math.signum(a) * 3.141592653589793D / 2.0D:a;
    }

    /**
     * Rethrows the first TransporterFleet.FleetException in the cause chain. It returns normally
     * once the chain ends or the original and 100 causes have been examined, which also stops a
     * cause chain that loops. t must not be null.
     */
    static void rethrowFleetError(Throwable t) {
        int counter = 100;

        while(true) {
            if(!(t instanceof TransporterFleet.FleetException)) {
                t = t.getCause();
                if(t != null && counter-- > 0) {
                    continue;
                }

                return;
            }

            throw (TransporterFleet.FleetException)t;
        }
    }

    /**
     * null converts to null, and any constant other than the two listed throws;
     * toConveyorDirection below follows the same rule.
     */
    static PathMovementDirection toPathDirection(ConveyorDirection dir) {
        if(dir == null) {
            return null;
        } else {
            switch(dir) {
                case CONVEYOR_FORWARD:
                    return PathMovementDirection.FORWARD;
                case CONVEYOR_BACKWARD:
                    return PathMovementDirection.BACKWARD;
                default:
                    throw new RuntimeException("Unsupported direction type");
            }
        }
    }

    static ConveyorDirection toConveyorDirection(PathMovementDirection dir) {
        if(dir == null) {
            return null;
        } else {
            switch(dir) {
                case FORWARD:
                    return ConveyorDirection.CONVEYOR_FORWARD;
                case BACKWARD:
                    return ConveyorDirection.CONVEYOR_BACKWARD;
                default:
                    throw new RuntimeException("Unsupported direction type");
            }
        }
    }

    static void checkGapDifference(long dst2, long dst) {
        Math.abs(dst2 - dst);
    }

    /**
     * Multiplies by 1e9 and truncates toward zero. Results outside the long range throw, and NaN
     * passes both checks and becomes 0. Lengths in meters use the same scale, so 1.5 s or 1.5 m
     * becomes 1500000000.
     */
    static long toNanos(double seconds) {
        double nanos = seconds * 1.0E9D;
        if(!(nanos > 9.223372036854776E18D) && !(nanos < -9.223372036854776E18D)) {
            return (long)nanos;
        } else {
            throw new RuntimeException("Internal error: cannot convert from double to long");
        }
    }

    /**
     * Inverse of toNanos; it is exact only while the value fits in a double's 53-bit mantissa.
     */
    static double fromNanos(long nanos) {
        return (double)nanos / 1.0E9D;
    }

    static long getAgentOrientedLengthNanos(Agent sender, AgentOrientation orientation) {
        return toNanos(getAgentOrientedLength(sender, orientation));
    }

    static long getOrientedLengthNanos(double length, double width, double height, AgentOrientation orientation) {
        return toNanos(getOrientedLength(length, width, height, orientation));
    }

    /**
     * Only overlaps deeper than 50 units, that is negative d below -50, are logged; smaller
     * overlaps and any positive gap pass silently.
     */
    static void logGapError(long d, ConveyorItem currItem, ConveyorItem nextItem, Utilities logRobot) {
        if(d < 0L && Math.abs(d) > 50L) {
            logRobot.error("Internal error: Incorrect distance \'%s\' between conveyor items {%s, %s}", new Object[]{fromNanos(d), currItem, nextItem});
        }

    }

    /**
     * True when gap lies strictly within 5 units of minGap either way, e.g. 1003 against 1000;
     * isWithinMaxGap applies the same test with 50.
     */
    static boolean isWithinMinGap(long gap, long minGap) {
        return Math.abs(gap - minGap) < 5L;
    }

    static boolean isWithinMaxGap(long gap, long maxGap) {
        return Math.abs(gap - maxGap) < 50L;
    }
}
