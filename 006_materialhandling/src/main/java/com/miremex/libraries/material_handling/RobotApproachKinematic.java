package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.RobotApproachType;

import java.io.Serializable;

/**
 * Defines a robot kinematic with given trajectory starting from the current position.
 */
class RobotApproachKinematic extends RobotKinematic implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The linear interpolation start time
     */
    private double moveStartTime;

    /**
     * The linear interpolation start angles
     */
    private double startAngles[] = new double[6];

    /**
     * The linear interpolation target angles
     */
    private double targetAngles[] = new double[6];

    /**
     * The linear interpolation start point
     */
    private Point startPoint;

    /**
     * The linear interpolation target point
     */
    private Point endPoint;

    /**
     * The duration of current move
     */
    private double moveDuration;

    /**
     * The time of last cartesian and joint space updates
     */
    private double lastUpdateTime;

    /**
     * The movement flag
     */
    private boolean moving;

    /**
     * The controller owning this kinematic
     */
    @MireMexCustomSerialization
    private transient RobotController_xjal controller;

    /**
     * The item (and area) approach transform matrix
     */
    double approachTransform[][];

    /**
     * The item approach type
     */
    RobotApproachType approachType;

    /**
     * The type of the approach at end position
     */
    RobotApproachType endApproachType;

    /**
     * The movement mode (joint / linear)
     */
    boolean jointSpace = true;

    /**
     * For nearest side approach, true if the front end of the item is closer to the end effector
     */
    boolean reversed;

    /**
     * Constructs the kinematic with given angles and owned by given controller
     * @param angles    the robot angles
     * @param controller the owning controller
     */
    RobotApproachKinematic(double angles[], RobotController_xjal controller) {
        super(angles);
        this.controller = controller;
    }

    /**
     * Sets the item to approach for pick/place
     * @param agent the item agent
     * @param type  the approach type (top side / nearest side)
     */
    void setApproach(Agent agent, RobotApproachType type) {

        // Item height and length in pixels, used as offsets in the approach transforms below.
        double h = controller.markup.getSpace().getScale().toPixels(agent.getHeight(), AgentConstants.METER);
        double l = controller.markup.getSpace().getScale().toPixels(agent.getLength(), AgentConstants.METER);

        this.approachType = type;
        switch (type) {

        case ROBOT_APPROACH_TOP_SIDE:
            // The z axis is flipped and offset by the item height, so the grip point lies on the
            // top face and points down.
            approachTransform = new double[][]{{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, -1, h}, {0, 0, 0, 1}};

            // rotate endEffector to correct item orientation
            setQ6(0);
            // Q6 is zeroed first so that computeApproachAngles sees the approach without the old
            // wrist turn. The result is clamped to joint index 5, and start and target both take
            // it so that interpolation keeps it.
            setQ6(findAngleWithinLimits(agent.getRotation()-computeApproachAngles()[2], 5));
            startAngles[5] = getQ6();
            targetAngles[5] = getQ6();
            break;
        case ROBOT_APPROACH_NEAREST_SIDE:
            // compute nearest side
            Point pFront = new Point(agent.getXYZ());
            Point pBack = new Point(agent.getXYZ());
            Point offset = new Point(l/2 * Math.cos(agent.getRotation()), l/2 * Math.sin(agent.getRotation()));

            Position robotPos = controller.markup.getEndEffectorPosition();

            pFront.add(offset);
            pBack.sub(offset);
            // Squared 2D distances are enough to compare which end is nearer.
            reversed = pFront.distanceSq2D(robotPos) < pBack.distanceSq2D(robotPos);

            approachTransform = new double[][]{
                    {0      , 0, 1, -h/2},
                    {0      , 1,  0, 0},
                    {1      , 0,  0, l/2},
                    {0      , 0,  0, 1}
            };
            break;
        }

    }

    /**
     * Updates the joint angles for the current time by interpolating
     * between the start and the target of the current move
     * @param force update even if not moving or already updated at this time
     */
    void interpolate(boolean force) {

        // Interpolation is lazy and runs at most once per model time unless forced.
        if (!force && (!isMoving() || lastUpdateTime == controller.time(AgentConstants.SECOND)))
            return;

        // get movement fraction
        double fraction = ((isMoving() && moveDuration > 0.0001) ?
                (controller.time(AgentConstants.SECOND) - moveStartTime) / moveDuration : 1);

        // A small overshoot from rounding is tolerated.
        if (fraction > 1.0001)
            controller.error("Internal error");

        if (!jointSpace) {
            // cartesian approach

            // get current target position
            Point curPoint = new Point();
            curPoint.x = startPoint.x + fraction * (endPoint.x - startPoint.x);
            curPoint.y = startPoint.y + fraction * (endPoint.y - startPoint.y);
            curPoint.z = startPoint.z + fraction * (endPoint.z - startPoint.z);

            // check IK
            RobotKinematic result = new RobotKinematic(this);
            result.setToPoint(curPoint, RobotUtils.computeLinkPoint(curPoint, endApproachType, this));

            // When inverse kinematics fails, the rest of this move switches to joint space with
            // the remaining time. startMotion captures the current pose as the new start.
            if (result.isInvalid()) {
                // try moving in joint space
                jointSpace = true;
                startMotion(targetAngles, moveDuration - (controller.time(AgentConstants.SECOND) - moveStartTime), endApproachType);
                return;
            }
            double[] resultAngles = result.getCurrentAngles();
            double curAngles[] = getCurrentAngles();

            for (int i = 0; i < resultAngles.length; i++) {
                // Each joint takes the equivalent angle nearest its current value before clamping,
                // which avoids turns across the wrap point.
                resultAngles[i] = findAngleWithinLimits(findClosestAngle(resultAngles[i], curAngles[i]), i);
            }

            // set joints directly
            setAngles(resultAngles);

        } else {

            // joint approach

            // compute current joints
            double curJ[] = new double[] {
                    startAngles[0] + fraction * (targetAngles[0] - startAngles[0]),
                    startAngles[1] + fraction * (targetAngles[1] - startAngles[1]),
                    startAngles[2] + fraction * (targetAngles[2] - startAngles[2]),
                    startAngles[3] + fraction * (targetAngles[3] - startAngles[3]),
                    startAngles[4] + fraction * (targetAngles[4] - startAngles[4]),
                    getQ6()
            };

            setAngles(curJ);
        }

        lastUpdateTime = controller.time(AgentConstants.SECOND);
    }

    @Override
    public double[] getXYZ(int point) {

        interpolate(false);

        return super.getXYZ(point);
    }

    @Override
    public double[] getRotations(int point) {

        interpolate(false);

        return super.getRotations(point);
    }

    /**
     * Starts the motion
     * @param angles        the goal angles
     * @param duration      the move duration
     * @param approachAtEnd the approach type at the end position
     */
    void startMotion(double[] angles, double duration, RobotApproachType approachAtEnd) {

        // Interrupting a running move makes the current pose the new start. Otherwise the start is
        // the one captured at the last finishMotion or setToPoint.
        if (isMoving()) {
            captureStart();
        }

        targetAngles = angles;
        moveDuration = duration;
        moveStartTime = controller.time(AgentConstants.SECOND);

        // compute target point
        RobotKinematic temp = new RobotKinematic(this);
        temp.setAngles(targetAngles);
        // The end point uses frame 7, the same frame captureStart uses for the start point.
        double[] vec = temp.getXYZ(7);

        endPoint = new Point(vec[0], vec[1], vec[2]);
        endApproachType = approachAtEnd;

        moving = true;
    }

    /**
     * Finishes the motion as completed
     */
    void finishMotion() {
        // Forced so the final pose is applied even if it was already updated at this time.
        interpolate(true);

        // Captured before moving is cleared, so the next move starts here.
        captureStart();
        moving = false;
    }

    /**
     * Captures current start point and angles
     */
    void captureStart() {
        // getXYZ brings the pose up to the current time before the angles are read
        double[] vec = getXYZ(7);
        startAngles = getCurrentAngles();

        startPoint = new Point(vec[0], vec[1], vec[2]);
    }

    @Override
    public void setToPoint(Point target, Point linkPoint) {
        super.setToPoint(target, linkPoint);

        captureStart();
    }

    /**
     * Returns the movement flag at current time
     * @return  movement flag
     */
    boolean isMoving() {
        return moving;
    }

    /**
     * The grip center
     * @return the grip center position
     */
    double[] getApproachPosition() {

        if (approachTransform != null) {
            adjustWristRotation();
            // Without an approach transform, the grip point is the frame-7 origin itself.
            return extractCoords(matrixMultiply(A0n(7), approachTransform));
        } else {
            return extractCoords(A0n(7));
        }
    }

    /**
     * Modifies the angle Q6 to match end effector rotation when approaching nearest side,
     * detecting main rotation axis based on scalar product
     */
    void adjustWristRotation() {
        if (approachType != RobotApproachType.ROBOT_APPROACH_NEAREST_SIDE)
            return; // not implemented for other main orientations

        double[] ipa = computeApproachAngles();
        // Unit direction built from the approach angles, with polar angle ipa[1] and azimuth
        // ipa[2].
        double[] point_angles = {
                Math.sin(ipa[1]) * Math.cos(ipa[2]),
                Math.sin(ipa[1]) * Math.sin(ipa[2]),
                Math.cos(ipa[1])
        };

        double[][] stubFrame = A0n(6);
        double[] point_stub = new double[] {stubFrame[0][0], stubFrame[1][0],  stubFrame[2][0]};
        double cos_angle = dot(point_angles, point_stub)/(norm(point_angles)*norm(point_stub));

        // Clamped because rounding can push the cosine just outside [-1, 1], where acos returns
        // NaN.
        if (cos_angle > 1)
            cos_angle = 1;
        else if (cos_angle < -1)
            cos_angle = -1;

        // rotation sign from the cross product projected onto the third axis of the frame
        double[] prod = cross(point_stub, point_angles);
        // The sign of the turn is the cross product projected on the frame's third axis.
        double sign = Math.signum(dot(prod, new double[] {stubFrame[0][2], stubFrame[1][2],  stubFrame[2][2]}));

        setQ6(getQ6() + sign*Math.acos(cos_angle));
    }

    double dot(double a[], double b[]) {
        return a[0]*b[0]+a[1]*b[1]+a[2]*b[2];
    }

    static double norm(double...x) {
        double s = 0;
        for (double y : x) {
            s = s + y*y;
        }
        return Math.sqrt(s);
    }

    double[] cross(double a[], double b[]) {
        return new double[] {a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0]};
    }

    /**
     * Computes angles for the approach point
     * @return trio of angles {Tx, Ty, Tz}
     */
    double[] computeApproachAngles() {
        double T[][];
        double r[];

        if (approachTransform != null) {
            T = matrixMultiply(A0n(7), approachTransform);
            r = new double[3];

            if (approachType == RobotApproachType.ROBOT_APPROACH_NEAREST_SIDE) {

                // compute main axis
                r[0] = T[0][0];
                r[1] = T[1][0];
                r[2] = T[2][0];

                double len = norm(r);
                double lenXY = norm(new double[] {r[0], r[1]});

                // take point from back side
                if (reversed) {
                    r[0] = -r[0];
                    r[1] = -r[1];
                    r[2] = -r[2];
                }

                double rotY, rotZ;

                // With the main axis vertical the azimuth is undefined, so the item's rotation is
                // used and the tilt is ±90°.
                if (lenXY < 1e-7) {
                    // rotate 90 degrees
                    rotY = (reversed ? -1 : 1) * Math.PI/2;
                    rotZ = controller.currentItem.getRotation();
                } else {

                    // rotY is the elevation of the main axis from the horizontal plane, in [0,
                    // π/2] before the sign is applied. rotZ is its azimuth.
                    rotY = Math.acos(lenXY/len);
                    rotZ = Math.acos(r[0]/lenXY);

                    if (r[1] < 0)
                        rotZ = -rotZ; // between -pi and pi

                    // y axis perspective
                    if (r[2] > 0)
                        rotY = -rotY; // between -pi and 0

                    if (r[2] != 0) {
                        Math.abs(rotZ - controller.currentItem.getRotation());
                    }
                }
                return new double[] {0, rotY, rotZ};
            } else if (approachType == RobotApproachType.ROBOT_APPROACH_TOP_SIDE) {

                // compute Z rotation
                r[0] = T[0][2];
                r[1] = T[1][2];
                r[2] = T[2][2];

                double len = norm(r);
                double lenXY = norm(new double[] {r[0], r[1]});
                // Guards the division below when the axis is vertical.
                if (lenXY < 1e-9)
                    lenXY = 1;

                double rotX = 0;
                double rotY = Math.acos(r[2]/len);
                double rotZ;

                // Pointing straight along z has no azimuth, so it is taken from Q6 + Q1.
                if (rotY == 0) {
                    rotZ = getQ6() + getQ1();
                } else {
                    rotZ = Math.acos(r[0]/lenXY);

                    if (r[1] < 0)
                        rotZ = -rotZ; // between -pi and pi
                }

                return new double[] {rotX, rotY, rotZ};
            } else {
                throw controller.error("Unsupported approach type");
            }
        } else {
            // Without an approach transform, the rotations of frame 6 are returned.
            return getRotations(6);
        }
    }
}
