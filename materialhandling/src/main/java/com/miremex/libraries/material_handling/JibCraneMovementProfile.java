/*
 * Plans a jib crane move as three independent linear motions about the origin: rotation angle,
 * radius and height. The private constructor reads start and end values from the two positions and
 * picks the rotation direction, taking the blocked zone into account when it is enabled. Then
 * either given speeds yield per-axis times, with the longest as the total duration, or a fixed
 * duration yields the speeds. getPositionAt stops each axis at its own finish time and converts
 * back to x and y.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Jib crane motion profile: rotation, radial and vertical movement.
 */
class JibCraneMovementProfile implements Serializable {

    private Position startPosition;
    private Position endPosition;
    private double rotationTime;
    private double radialTime;
    private double verticalTime;
    private double rotationSpeed;
    private double verticalSpeed;
    private double radialSpeed;
    private double startRadius;
    private double endRadius;
    private double radiusDelta;
    private double startRotation;
    private double endRotation;
    private double rotationDelta;
    private double startZ;
    private double endZ;
    private double zDelta;
    private double duration;

    private static final long serialVersionUID = 1L;

    JibCraneMovementProfile(Position start, Position end, JibCraneController_xjal controller, double rotationSpeed, double radialSpeed, double verticalSpeed) {
        this(start, end, controller);

        this.rotationSpeed = rotationSpeed;
        this.verticalSpeed = verticalSpeed;
        this.radialSpeed = radialSpeed;

        // Each axis time is |delta| / speed; e.g. a π/2 turn at 0.5 rad/s takes about 3.14 s. The
        // duration is the largest of the three times, and a zero speed with a non-zero delta makes
        // it infinite.
        this.rotationTime = Math.abs(this.rotationDelta / rotationSpeed);
        this.radialTime = Math.abs(this.radiusDelta / radialSpeed);
        this.verticalTime = Math.abs(this.zDelta / verticalSpeed);

        double[] dims = {rotationTime, radialTime, verticalTime};
        this.duration = Arrays.stream(dims).max().getAsDouble();
    }

    JibCraneMovementProfile(Position start, Position end, JibCraneController_xjal controller, double duration) {
        this(start, end, controller);

        // All axes take exactly the given duration at speeds of |delta| / duration; a zero
        // duration gives infinite or NaN speeds.
        this.rotationSpeed = Math.abs(this.rotationDelta / duration);
        this.verticalSpeed = Math.abs(this.zDelta / duration);
        this.radialSpeed = Math.abs(this.radiusDelta / duration);

        this.rotationTime = duration;
        this.radialTime = duration;
        this.verticalTime = duration;

        this.duration = duration;
    }

    private JibCraneMovementProfile(Position start, Position end, JibCraneController_xjal controller) {
        this.startPosition = start;
        this.endPosition = end;

        // Radius is the 2D distance from (0,0), so both positions are treated as relative to a
        // pivot at the origin.
        this.startRadius = start.distance2D(new Point(0.0, 0.0));
        this.startRotation = start.getRotation();

        this.endRadius = end.distance2D(new Point(0.0, 0.0));
        this.endRotation = end.getRotation();

        this.startZ = start.getZ();
        this.endZ = end.getZ();

        //need to always turn in positive or negative z direction, so if delta > pi, correct
        //if -pi > delta, correct
        this.rotationDelta = endRotation - startRotation;

        // Without a blocked zone, a delta beyond ±π is wrapped to the shorter turn; e.g. from 170°
        // to -170° the raw delta of -340° becomes +20°.
        if (Math.abs(rotationDelta) > Math.PI && !controller.getJibCrane().isBlockedZoneEnabled()) {
            this.rotationDelta = rotationDelta + -Math.signum(rotationDelta) * 2 * Math.PI;
        }

        // With a blocked zone, the turn is first made non-negative by adding 2π, then sent the
        // other way if either zone edge lies between the start and end angles.
        if (controller.getJibCrane().isBlockedZoneEnabled()) {
            //shortest path delta is not ok
            //try to take the longest path first
            if (Math.signum(rotationDelta) < 0.0) {
                rotationDelta += Math.PI * 2.0;
            }

            //it can still be wrong if we go through jibzone
            //need to check
            double fbStart = JibCraneController_xjal.normalizeAngle(controller.getBlockedZoneStartAngle(AgentConstants.RADIAN), AngleFormat.FROM_PI_TO_PI);
            double fbEnd = JibCraneController_xjal.normalizeAngle(controller.getBlockedZoneEndAngle(AgentConstants.RADIAN), AngleFormat.FROM_PI_TO_PI);

            //two separate conditions are needed to check! we travel counter clockwise
            if (JibCraneController_xjal.isAngleBetween(fbStart, this.startRotation, this.endRotation) || JibCraneController_xjal.isAngleBetween(fbEnd, this.startRotation, this.endRotation)) {
                //inefficient path - invert
                this.rotationDelta = rotationDelta + -Math.signum(rotationDelta) * 2 * Math.PI;
            }
        }

        this.radiusDelta = endRadius - startRadius;
        this.zDelta = endZ - startZ;
    }

    double getDuration() {
        return duration;
    }

    Position getPositionAt(double time) {

        // Each axis is clamped at its own finish time, so afterwards it holds its end value.
        double vertTime = time < verticalTime ? time : verticalTime;
        double rotTime = time < rotationTime ? time : rotationTime;
        double radTime = time < radialTime ? time : radialTime;

        // Each axis moves linearly at its speed in the sign of its delta; e.g. start radius 2, end
        // 4, radial speed 1 gives radius 3 at t = 1. The angle is wrapped into a signed range.
        double rotation = AgentUtils.wrapAngleSigned(startRotation + Math.signum(rotationDelta) * rotTime * rotationSpeed);
        double radius = startRadius + Math.signum(radiusDelta) * radTime * radialSpeed;
        double z = startZ + Math.signum(zDelta) * vertTime * verticalSpeed;

        // The wrapped angle also becomes the returned position's rotation.
        return new Position(Math.cos(rotation) * radius, Math.sin(rotation) * radius, z, rotation, 0.0);
    }

}
