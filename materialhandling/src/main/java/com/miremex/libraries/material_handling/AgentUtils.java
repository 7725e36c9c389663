/*
 * Static helpers shared by the material-handling agents. They find an agent's root, and a startup
 * configuration that is created on first use and stored on that root. They classify a transport by
 * the type of its motion data, wrap radian angles and convert between the four orientation
 * constants and angles. They rotate and translate 3D points in place, derive clearances and speed
 * or acceleration limits in which zero becomes positive infinity, intersect 2D lines and segments,
 * and carry points and obstacles from one level to another through a pair of gates. Point helpers
 * change their argument or fill an optional result object.
 */
package com.miremex.libraries.material_handling;

import static com.miremex.engine.AccelerationUnits.MPS_SQ;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_FRONT;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_LEFT;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_REAR;
import static com.miremex.engine.AgentConstants.AGENT_ORIENTATION_RIGHT;
import static com.miremex.engine.AgentConstants.METER;
import static com.miremex.engine.AgentConstants.MPS;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Obstacle;

import java.util.Iterator;
import java.util.Set;

import org.locationtech.jts.algorithm.Angle;

class AgentUtils {
    static final double TWO_PI = 2 * Math.PI;
    static final double EPSILON = 1e-4;

    /**
     * The configuration is created and stored on the root the first time it is asked for. Later
     * calls from any agent under the same root get that same instance.
     */
    static MHLStartupConf getStartupConf(Agent context) {
        Agent root = getRootAgent(context);
        ExtRootModelAgent ext = root.ext(ExtRootModelAgent.class);
        MHLStartupConf startupConfig = (MHLStartupConf) ext.getCustomObject(RootObjects.STARTUP_CONFIGURATION);
        if (startupConfig == null) {
            startupConfig = new MHLStartupConf();
            ext.setCustomObject(RootObjects.STARTUP_CONFIGURATION, startupConfig);
        }
        return startupConfig;
    }

    /**
     * Follows getOwner links until one returns null. An agent with no owner is its own root.
     */
    static Agent getRootAgent(Agent agent) {
        for (Agent cur = agent, owner;; cur = owner)
            if ((owner = cur.getOwner()) == null) return cur;
    }

    /**
     * An agent with no moving-entity delegate counts as neither free-space nor line-guided.
     */
    static boolean isFreeSpaceTransport(Agent agent) {
        MovingEntityDelegate entity = MovingEntityDelegate.findDelegate(agent);
        return entity != null ? entity.getMotion() instanceof FreeSpaceMovementData : false;
    }

    static boolean isLineGuidedTransport(Agent agent) {
        MovingEntityDelegate entity = MovingEntityDelegate.findDelegate(agent);
        return entity != null ? entity.getMotion() instanceof LineGuidedTransporterData : false;
    }

    /**
     * Shifts by a whole number of turns so the result lies in [-π, π). For example, 4 gives
     * floor((4+π)/2π) = 1, so 4 − 2π ≈ −2.283. π itself maps to −π.
     */
    static double wrapAngleSigned (double a) {
        return a - TWO_PI * Math.floor((a + Math.PI) / TWO_PI);
    }

    /**
     * Applies the signed wrap, then moves zero and negative results up by 2π, so the range is (0,
     * 2π]. For example, −π/2 becomes 3π/2 and 0 becomes 2π.
     */
    static double wrapAnglePositive (double a) {
        a -= TWO_PI * Math.floor((a + Math.PI) / TWO_PI);
        if (a>0) return a;
        return TWO_PI +a;
    }

    /**
     * Picks the extent along the given side: length for front or rear, width for left or right.
     * Height is passed but never chosen.
     */
    static double getOrientedLength(Agent agent, AgentOrientation orientation) {
        return selectLength(	agent.getLength(METER),
                                agent.getWidth(METER),
                                agent.getHeight(METER),
                                orientation);
    }

    static double selectLength (double length, double width, double height, AgentOrientation orientation) {
        switch (orientation) {
            case AGENT_ORIENTATION_FRONT:
            case AGENT_ORIENTATION_REAR:
                return length;
            case AGENT_ORIENTATION_LEFT:
            case AGENT_ORIENTATION_RIGHT:
                return width;
        }
        // Reached only for an orientation value that matches none of the four cases.
        throw new IllegalArgumentException();
    }

    static double getOrientedWidth(Agent agent, AgentOrientation orientation) {
        return selectWidth(	agent.getLength(METER),
                            agent.getWidth(METER),
                            agent.getHeight(METER),
                            orientation);
    }

    /**
     * Mirror of selectLength: the dimension across the given side.
     */
    static double selectWidth (double length, double width, double height, AgentOrientation orientation) {
        switch (orientation) {
            case AGENT_ORIENTATION_FRONT:
            case AGENT_ORIENTATION_REAR:
                return width;
            case AGENT_ORIENTATION_LEFT:
            case AGENT_ORIENTATION_RIGHT:
                return length;
        }
        throw new IllegalArgumentException();
    }

    /**
     * The plain difference is not wrapped. For example, RIGHT against FRONT gives 3π/2, not −π/2,
     * so callers needing a signed turn must wrap it.
     */
    static double angleBetween(AgentOrientation orientation1, AgentOrientation orientation2) {
        double angle1 = orientationAngle(orientation1);
        double angle2 = orientationAngle(orientation2);
        return angle1 - angle2;
    }

    /**
     * Angles run counterclockwise from front: left π/2, rear π, right 3π/2.
     */
    static double orientationAngle(AgentOrientation o) {
        switch (o) {
            case AGENT_ORIENTATION_FRONT:
                return 0;
            case AGENT_ORIENTATION_REAR:
                return Math.PI;
            case AGENT_ORIENTATION_LEFT:
                return Math.PI / 2;
            case AGENT_ORIENTATION_RIGHT:
                return 3 * Math.PI / 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    static AgentOrientation rotateOrientation(AgentOrientation orientation, double angle) {
        // For example, LEFT rotated by π gives 3π/2, which resolves to RIGHT.
        return angleToOrientation(orientationAngle(orientation) + angle);
    }

    /**
     * After wrapping into (0, 2π], an angle is matched to the quarter turn within π/8 of it.
     * Angles outside every window, such as π/4, throw. The check against TWO_PI catches wrapped
     * zero, which arrives as 2π.
     */
    static AgentOrientation angleToOrientation(double alpha) {
        alpha = AgentUtils.wrapAnglePositive(alpha);
        double tolerance = Math.PI / 8;
        if (Math.abs(alpha) < tolerance || Math.abs(TWO_PI - alpha) < tolerance) return AGENT_ORIENTATION_FRONT;
        if (Math.abs(Math.PI / 2 - alpha) < tolerance) return AGENT_ORIENTATION_LEFT;
        if (Math.abs(Math.PI - alpha) < tolerance) return AGENT_ORIENTATION_REAR;
        if (Math.abs(3 * Math.PI / 2 - alpha) < tolerance) return AGENT_ORIENTATION_RIGHT;
        throw new IllegalArgumentException("Incorrect angle");
    }

    /**
     * The result depends on the set's iteration order, and reaching it takes index + 1 iterator
     * steps. Negative indexes and indexes at or above size throw.
     */
    static <T> T getElementAt(Set<T> set, int index) {
        if (0 <= index && index < set.size()) {
            Iterator<T> itr = set.iterator();
            for (int i = 0; i < index; i++)
                itr.next();
            return itr.next();
        } else
            throw new IndexOutOfBoundsException();
    }

    /* Point utils */
    static void transformPointByVector(Point p, double alpha, double beta, Point anotherP) {
        transformPoint(p, alpha, beta, anotherP.x, anotherP.y, anotherP.z);
    }

    /** Contains actions: rotate Y, rotate Z and translate by offset vector by moveVector */
    static void transformPoint(Point p, double alpha, double beta, double offsetX, double offsetY, double offsetZ) {
        // The order is fixed: rotate about Y by beta, then about Z by alpha, then translate.
        // Swapping the two rotations generally yields a different point.
        rotateY(p, beta);
        rotateZ(p, alpha);
        translatePointBy(p, offsetX, offsetY, offsetZ);
    }

    /**
     * Both new coordinates come from the original x and z, because the arguments of setLocation
     * are evaluated before it writes.
     */
    static void rotateY(Point p, double beta) {
        double xTemp, cosBeta, sinBeta;
        cosBeta = Math.cos(beta);
        sinBeta = Math.sin(beta);
        xTemp = p.x * cosBeta + p.z * sinBeta;
        p.setLocation(xTemp, p.y, -p.x * sinBeta + p.z * cosBeta);
    }

    /**
     * Counterclockwise rotation in the XY plane with z kept. For example, (1, 0) turned by π/2
     * gives about (0, 1).
     */
    static void rotateZ(Point p, double alpha) {
        double xTemp, cosAlpha, sinAlpha;
        cosAlpha = Math.cos(alpha);
        sinAlpha = Math.sin(alpha);
        xTemp = p.x * cosAlpha - p.y * sinAlpha;
        p.setLocation(xTemp, p.x * sinAlpha + p.y * cosAlpha, p.z);
    }

    static void translatePoint(Point dist, Point vector) {
        translatePointBy(dist, vector.x, vector.y, vector.z);
    }

    /**
     * Adds the offset to the given point in place.
     */
    static void translatePointBy(Point dist, double dx, double dy, double dz) {
        dist.x += dx;
        dist.y += dy;
        dist.z += dz;
    }

    /* Agent utils */
    static double getHalfWidth(Agent agent, LengthUnits units) {
        return agent.getWidth(units) * 0.5;
    }

    static double getHalfWidthInPixels(Agent agent) {
        return agent.getSpace().toPixels(getHalfWidth(agent, METER), METER);
    }

    /**
     * Half the width, plus the fleet's minimum obstacle distance when the agent belongs to a
     * fleet. For example, a 1 m wide agent with a 0.3 m minimum distance gives 0.8 m.
     */
    static double getClearance(Agent agent, LengthUnits units) {
        double clearance = 0;
        TransporterExtension tr = TransporterExtension.ext(agent);
        if (tr.getFleet() != null)
            clearance = tr.getMinDistanceToObstacle(units);
        return clearance + getHalfWidth(agent, units);
    }

    static double getClearanceInPixels(Agent agent) {
        return agent.getSpace().toPixels(getClearance(agent, METER), METER);
    }

    /**
     * Infinite when the fleet does not limit speed near obstacles or when the current speed is
     * zero; otherwise the absolute current speed. The transporter must have a fleet.
     */
    static double getSpeedLimit(TransporterExtension tr, SpeedUnits units) {
        if (!tr.getFleet().isSpeedLimitedNearObstacle) return Double.POSITIVE_INFINITY;
        double speed = Math.abs(tr.getSpeed(units));
        return (speed == 0) ? Double.POSITIVE_INFINITY : speed;
    }

    /* Level & intersection utils */

    // checks sign to see if point is to the right or left of line
    static double crossProduct(Point p1, Point p2, Point p3) {
        // Equals minus the usual cross product of p2−p1 and p3−p1, and is zero when the points are
        // collinear. For example, p1=(0,0), p2=(1,0), p3=(0,1) gives 0·0 − 1·1 = −1.
        return (p3.x - p1.x) * (p2.y - p1.y) - (p2.x - p1.x) * (p3.y - p1.y);
    }

    static double distance2D(Point p1, Point p2) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The comparison is strict, so a distance exactly equal to d is not within it.
     */
    static boolean isWithinDistance(Point p1, Point p2, double d) {
        return distance2D(p1, p2) < d ? true : false;
    }

    /**
     * Intersects the infinite lines, then keeps the point only if it lies on both segments. p must
     * be non-null. It is written even when null is returned because the point falls outside a
     * segment.
     */
    static Point segmentIntersection(double ax1, double ay1, double ax2, double ay2, double bx1, double by1, double bx2, double by2,
                                     Point p) {
        p = lineIntersection(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2, p);
        if (p != null)
            if (!(isOnSegment(ax1, ay1, ax2, ay2, p) && isOnSegment(bx1, by1, bx2, by2, p)))
                return null;
        return p;
    }

    static Point lineIntersection(double ax1, double ay1, double ax2, double ay2, double bx1, double by1, double bx2, double by2,
                                  Point p) {
        // Uses slope-intercept form. A vertical line's infinite slope is replaced by ±1e25 so the
        // later arithmetic stays finite.
        double aA = (ay2 - ay1) / (ax2 - ax1);
        double bA = (by2 - by1) / (bx2 - bx1);
        if (aA == Double.POSITIVE_INFINITY) aA = 1e25;
        if (aA == Double.NEGATIVE_INFINITY) aA = -1e25;
        if (bA == Double.POSITIVE_INFINITY) bA = 1e25;
        if (bA == Double.NEGATIVE_INFINITY) bA = -1e25;

        double aB = ay1 - aA * ax1;
        double bB = by1 - bA * bx1;

        // Equal slopes mean parallel or coincident lines, for which no single point exists.
        if (aA == bA) {
            //parallel/coincident lines -> no intersection found
            return null;
        }

        // Solves aA·x + aB = bA·x + bB. For example, (0,0)-(2,2) against (0,2)-(2,0) gives x =
        // (2−0)/(1+1) = 1, then y = −1·1 + 2 = 1.
        p.x = (bB - aB) / (aA - bA);
        p.y = 0;

        // y is taken from the less steep line
        if (Math.abs(ax2 - ax1) > Math.abs(bx2 - bx1))
            p.y = aA * p.x + aB;
        else
            p.y = bA * p.x + bB;

        return p;
    }

    /**
     * Assumes p already lies on the line. Only the axis along which the segment extends more is
     * checked, with endpoints included; for example, (0,0)-(4,1) tests 0 ≤ p.x ≤ 4.
     */
    final static boolean isOnSegment(double x1, double y1, double x2, double y2, Point p) {
        if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
            return ((x2 >= x1 && x2 >= p.x && p.x >= x1)
                    || (x2 < x1 && x1 >= p.x && p.x >= x2));
        else
            return ((y2 >= y1 && y2 >= p.y && p.y >= y1)
                    || (y2 < y1 && y1 >= p.y && p.y >= y2));
    }

    /**
     * @param g gate
     * @return attitude of the gate
     */
    static double getGateAngle(LevelGate g) {
        // Takes the direction from the left to the right endpoint and subtracts π/2, so the result
        // is normal to the gate line. Angle.normalize puts it in (−π, π]. For example, left (0,0)
        // and right (0,1) give π/2 − π/2 = 0.
        double deltaX = (double) g.getRight().x - (double) g.getLeft().x;
        double deltaY = (double) g.getRight().y - (double) g.getLeft().y;

        return Angle.normalize(Utilities.atan2fast(deltaY, deltaX) - Math.PI / 2);
    }

    /**
     * Returns normalized difference of the gates angles.
     */
    static double getGateAngleDifference(LevelGate g1, LevelGate g2) {
        // The rotation that turns g1's angle into g2's.
        return Angle.normalize(getGateAngle(g2) - getGateAngle(g1));
    }

    /**
     * Computes scale factor for mapping
     * a 2D point or vector from one level to another.
     *
     * @param source source level
     * @param target target level
     * @return scaling required for mapping from source to target level
     */
    static double getLevelScale(Level source, Level target) {
        // Pixels per meter on the target divided by pixels per meter on the source. For example,
        // 20 against 10 gives 2.
        double toPixels = target.getSpace().getScale().toPixels(1, METER);
        double fromPixels = source.getSpace().toPixels(1, METER);

        return toPixels / fromPixels;
    }

    /**
     * Maps a point from the level of one gate to the level of another gate,
     * rotating and scaling it around the gate centroids.
     *
     * @param value  A 2D point
     * @param from   gate on the source level
     * @param to     gate on the target level
     * @param result Object to put result
     * @return result
     */
    static Point mapPointBetweenGates(Point value, LevelGate from, LevelGate to, Point result) {

        // Converts the point to polar form about the source centroid, scales the radius, adds the
        // gate angle difference and converts back about the target centroid. For example, with
        // centroids (0,0) and (10,0), ratio 2 and difference π/2, the point (1,0) becomes (10,2).
        double ratio = getLevelScale(from.getLevel(), to.getLevel());
        double angleDifference = getGateAngleDifference(from, to);

        Point originFrom = from.getCentroid();
        Point originTo = to.getCentroid();
        double r = value.distance2D(originFrom);

        double deltaX = value.x - originFrom.x;
        double deltaY = value.y - originFrom.y;
        double phi;
        // At the centroid the direction is undefined, so it is fixed at 0.
        if (r == 0) {
            phi = 0;
        } else {
            phi = Utilities.atan2fast(deltaY, deltaX);
        }

        r = r * ratio;
        if (r == 0) {
            phi = 0;
        } else {
            phi += angleDifference;
        }

        // Without a result object, a new Position is allocated.
        if (result == null) result = new Position();

        result.setLocation(r * Math.cos(phi), r * Math.sin(phi));
        result.x += originTo.x;
        result.y += originTo.y;

        // Height above the source centroid is scaled by the same ratio as the plane distance.
        result.z = originTo.z + (value.z - originFrom.z) * ratio;

        // Rotation is carried over only when both points are Positions. The heading turns with the
        // gates, and the vertical rotation is copied unchanged.
        if (value instanceof Position && result instanceof Position) {
            double rotation = ((Position) value).getRotation();
            double verticalRotation = ((Position) value).getVerticalRotation();
            ((Position) result).setVerticalRotation(verticalRotation);
            ((Position) result).setRotation(rotation + angleDifference);
        }

        return result;
    }

    /**
     * Maps a point from the level of one gate to the level of another gate
     * into a new object.
     *
     * @param value A 2D point
     * @param from  gate on the source level
     * @param to    gate on the target level
     * @return mapped point
     */

    static Point mapPointBetweenGatesNew(Point value, LevelGate from, LevelGate to) {
        return mapPointBetweenGates(value, from, to, null);
    }

    /**
     * Each endpoint is mapped into a new point, so the source obstacle is not modified.
     */
    static Obstacle mapObstacleBetweenGates(Obstacle value, LevelGate from, LevelGate to) {
        Point p1 = mapPointBetweenGatesNew(value.getP1(), from, to);
        Point p2 = mapPointBetweenGatesNew(value.getP2(), from, to);
        return new Obstacle(p1, p2);
    }

    /**
     * The point's z is taken as height above the level's surface at (x, y). A null level leaves z
     * absolute.
     */
    static void setPositionOnLevel(Agent agent, Level level, Point p) {
        // @formatter:off
        double x = p.x;
        double y = p.y;
        double z = p.z;
        // @formatter:on

        if (level != null) z += level.getZ(x, y);
        agent.setXYZ(x, y, z);

    }

    /**
     * Same height rule as setPositionOnLevel. The output is written into p, or into a new object
     * when p is null. Rotations are kept only when both src and the output are Positions.
     */
    static Point getPointOnLevel(Point src, Level level, Point p) {
        // @formatter:off
        double x = src.x;
        double y = src.y;
        double z = src.z;
        // @formatter:on

        if (level != null) z += level.getZ(x, y);

        if (p == null) {
            if (src instanceof Position)
                p = new Position(x, y, z, ((Position) src).getRotation(), ((Position) src).getVerticalRotation());
            else
                p = new Point(x, y, z);
        } else {
            if (src instanceof Position && p instanceof Position)
                ((Position) p).setPosition(x, y, z, ((Position) src).getRotation(), ((Position) src).getVerticalRotation());
            else
                p.setLocation(x, y, z);
        }
        return p;
    }

    @Deprecated
    static double getSpeedInMps(Agent agent) {
        // A stopped agent reports 0.
        return agent.isMoving() ? agent.getSpeed(MPS) : 0.0;
    }

    /**
     * Only an exact zero becomes positive infinity, so a zero acceleration or deceleration setting
     * reaches callers as infinity.
     */
    static double zeroAsInfinity(double value) {
        return (value == 0.0) ? Double.POSITIVE_INFINITY : value;
    }

    static double getAccelerationOrInfinity(TransporterExtension ext) {
        return zeroAsInfinity(ext.getAcceleration(MPS_SQ));
    }

    static double getAgentAcceleration(Agent agent) {
        return getAccelerationOrInfinity(TransporterExtension.ext(agent));
    }

    static double getDecelerationOrInfinity(TransporterExtension ext) {
        return zeroAsInfinity(ext.getDeceleration(MPS_SQ));
    }

    static double getAgentDeceleration(Agent agent) {
        return getDecelerationOrInfinity(TransporterExtension.ext(agent));
    }

    /**
     * Angles within EPSILON quarter turns of a multiple of π/2 snap to that exact multiple with
     * their sign. For example, 1.5708 gives 1.0000023 quarter turns and becomes π/2. Other angles
     * are returned unchanged.
     */
    static double snapToQuarterTurn(double angle) {
        double quarterTurns = Math.abs(angle) / (Math.PI / 2);
        double nearestQuarterTurns = Math.rint(quarterTurns);
        if (Math.abs(nearestQuarterTurns - quarterTurns) < AgentUtils.EPSILON)
            return Math.signum(angle) * nearestQuarterTurns * Math.PI / 2;
        return angle;
    }

    /**
     * Walks the cause chain, at most about a hundred links, and throws the first FleetException
     * found. If there is none it returns normally. The limit stops the walk on cyclic cause
     * chains.
     */
    static void rethrowFleetException(Throwable t) {
        int limit = 100;
        do {
            if (t instanceof TransporterFleet.FleetException)
                throw (TransporterFleet.FleetException) t;

            t = t.getCause();
        } while (t != null && limit-- > 0);
    }

    /**
     * Signed difference wrapped into [−π, π). For example, 0.1 and 2π−0.1 give 0.2.
     */
    static double angleDifference(double a1, double a2) {
        return wrapAngleSigned(a1 - a2);
    }

}
