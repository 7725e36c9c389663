package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.RobotApproachType;

import java.io.Serializable;

/**
 * This class implements smooth motion and advanced kinematics features for the robotic arm.
 */
class RobotMotion extends RobotKinematics implements Serializable {

  @MireMexCustomSerialization
  private transient RobotController_xjal controller;

  private double[] startAngles = new double[JOINT_COUNT];
  private double[] targetAngles = new double[JOINT_COUNT];
  private double motionStartTime;
  private double lastUpdateTime;
  private double motionDuration;
  private Point startPosition;
  private Point targetPosition;
  double[][] gripTransform;
  RobotApproachType approachType;
  RobotApproachType pendingApproachType;
  boolean mirrored;
  boolean useJointSpace = true;
  private static final long serialVersionUID = 1L;

  /**
   * controller is transient, so default serialization does not write it.
   */
  RobotMotion(double[] linkLengths, RobotController_xjal controller) {
    super(linkLengths);
    this.controller = controller;
  }

  void attachToAgent(Agent agent, RobotApproachType approachType) {
    // Agent size is converted from meters to pixels, the units of the link lengths.
    double agentZ = controller.markup.getSpace().getScale().toPixels(agent.getHeight(), AgentConstants.METER);
    double agentLength = controller.markup.getSpace().getScale().toPixels(agent.getLength(), AgentConstants.METER);
    this.approachType = approachType;
    switch (approachType) {
      case ROBOT_APPROACH_TOP_SIDE:
        //agentZ would be just moving tool up
        gripTransform = new double[][]{
            {1, 0, 0, 0},
            {0, 1, 0, 0},
            {0, 0, -1, agentZ},
            {0, 0, 0, 1}
        };
        // Joint 6 is zeroed first so the orientation read on the next line excludes the previous
        // tool turn.
        setJointAngle6(0);
        //make minimum rotation to attach to agent
        setJointAngle6(wrapIntoLimits(agent.getRotation() - this.getEffectorOrientation()[2], 5));
        // Start and target for joint 6 are kept equal to the new value. Joint-space updates never
        // change joint 6.
        startAngles[5] = getJointAngle6();
        targetAngles[5] = getJointAngle6();
        break;
      case ROBOT_APPROACH_NEAREST_SIDE:
        //centers of the front and back faces of the agent
        Point frontFaceCenter = new Point(agent.getXYZ());
        Point backFaceCenter = new Point(agent.getXYZ());
        //take rotation into account
        Point xYShift = new Point(0.5 * agentLength * Math.cos(agent.getRotation()), 0.5 * agentLength * Math.sin(agent.getRotation()));
        Position effectorPos = controller.markup.getEndEffectorPosition();
        frontFaceCenter.add(xYShift);
        backFaceCenter.sub(xYShift);
        // true when the agent's front face is nearer to the effector in XY.
        mirrored = frontFaceCenter.distanceSq2D(effectorPos) < backFaceCenter.distanceSq2D(effectorPos);
        // Swaps the X and Z axes of the tool frame. It shifts half the agent height along tool X
        // and half its length along tool Z.
        double[][] shiftMatrix = new double[][] {
            {0, 0, 1, -agentZ * 0.5},
            {0, 1, 0, 0},
            {1, 0, 0, 0.5 * agentLength},
            {0, 0, 0, 1}
        };
        gripTransform = shiftMatrix;
        break;
      default:
        break;
    }
  }

  /**
   * Updates joint angles according to the progress of the current motion.
   *
   * @param forceUpdate update even if the arm is not moving or was already updated at the current time
   */
  void update(boolean forceUpdate) {
    // Runs at most once per model time, and only while moving unless forced.
    if (!forceUpdate && (!isMoving() || lastUpdateTime == controller.time(AgentConstants.SECOND))) {
      return;
    }
    double progress = 0;
    if (isMoving()) {
      // Linear in time: start 10 s, duration 4 s, now 11 s gives 0.25. Durations of 1e-4 s or less
      // jump straight to 1.
      progress = motionDuration > 1e-4 ? (controller.time(AgentConstants.SECOND) - motionStartTime) / motionDuration : 1.0;
    } else {
      progress = 1.0;
    }
    // There is no clamp, so progress up to 1.0001 slightly extrapolates past the target.
    if (progress > 1.0001) {
      controller.error("Internal error");
    }
    if (this.useJointSpace) {
      setJointAngles(
          startAngles[0] + progress * (targetAngles[0] - startAngles[0]),
          startAngles[1] + progress * (targetAngles[1] - startAngles[1]),
          startAngles[2] + progress * (targetAngles[2] - startAngles[2]),
          startAngles[3] + progress * (targetAngles[3] - startAngles[3]),
          startAngles[4] + progress * (targetAngles[4] - startAngles[4]),
          getJointAngle6()
      );
    } else {
      Point mid = new Point();
      mid.x = startPosition.x + progress * (targetPosition.x - startPosition.x);
      mid.y = startPosition.y + progress * (targetPosition.y - startPosition.y);
      mid.z = startPosition.z + progress * (targetPosition.z - startPosition.z);
      // Solves on a plain copy so this arm is not changed. The copy's framePosition does not
      // trigger update.
      RobotKinematics reference = new RobotKinematics(this);
      reference.solveInverseKinematics(mid, RobotUtils.getApproachTarget(mid, pendingApproachType));
      if (reference.hasInvalidAngles()) {
        //no cartesian solution, continue in joint space for the rest of the motion
        this.useJointSpace = true;
        // Restarts from the current angles with the remaining time. startMotion saves them as the
        // start because moving is still true.
        this.startMotion(this.targetAngles, this.motionDuration - (controller.time(AgentConstants.SECOND) - this.motionStartTime), pendingApproachType);
        return;
      }
      double[] angles = reference.getJointAngles();
      double[] initial = getJointAngles();
      for (int i = 0; i < angles.length; i++) {
        // Takes the turn nearest the current angle so a step never jumps a full turn. The result
        // can be NaN if it falls outside the limits.
        angles[i] = wrapIntoLimits(nearestAngle(angles[i], initial[i]), i);
      }
      setJointAngles(angles);
    }
    lastUpdateTime = controller.time(AgentConstants.SECOND);
  }

  /**
   * Get position of specified joint taking into account robot's motion at the moment
   *
   * @param index Index of joint, base arm link is at index 1
   * @return Relative position of the robot's joint
   */
  @Override
  double[] framePosition(int index) {
    // Reading a frame lazily brings the pose up to the current model time.
    update(false);
    return super.framePosition(index);
  }

  /**
   * Get orientation of specified joint taking into the robot's motion at the moment
   * @param index Index of joint
   * @return Orientation of the robot's joint
   */
  @Override
  double[] frameOrientation(int index) {
    update(false);
    return super.frameOrientation(index);
  }

  void startMotion(double[] newTargetAngles, double duration, RobotApproachType approachType) {
    if(isMoving()) {
      // While moving, the interpolated pose becomes the start. Otherwise the start saved by
      // finishMotion or solveInverseKinematics is kept.
      saveStartState();
    }
    // The caller's array is stored itself, so later changes to it alter the motion.
    this.targetAngles = newTargetAngles;
    this.motionDuration = duration;
    this.motionStartTime = controller.time(AgentConstants.SECOND);
    // A copy is used so this arm stays at its current pose while the target is measured.
    RobotKinematics robotKinematics = new RobotKinematics(this);
    robotKinematics.setJointAngles(targetAngles);//just to get target position
    double[] finalPosition = robotKinematics.framePosition(7);
    this.targetPosition = new Point(finalPosition[0], finalPosition[1], finalPosition[2]);
    this.pendingApproachType = approachType;
    moving = true;
  }

  private boolean moving;

  void finishMotion() {
    // Updates at the current time, not at the end of the motion, then makes that pose the start of
    // the next motion.
    update(true);
    saveStartState();
    moving = false;
  }

  void saveStartState() {
    double[] effector = framePosition(7);
    this.startAngles = this.getJointAngles();
    this.startPosition = new Point(effector[0], effector[1], effector[2]);
  }

  @Override
  void solveInverseKinematics(Point endPosition, Point endOrientation) {
    super.solveInverseKinematics(endPosition, endOrientation);
    // A pose set directly by inverse kinematics becomes the start of the next motion.
    saveStartState();
  }

  boolean isMoving() {
    return moving;
  }

  double[] getEffectorPosition() {
    if (gripTransform != null) {
      // Changes joint 6 on every call, so this getter has a side effect.
      alignToolWithAgent();
      return extractPosition(multiply(forwardTransform(7), gripTransform));
    }
    return extractPosition(forwardTransform(7));
  }

  /**
   * For nearest-side grips, turns joint 6 by the signed angle between flange X and the agent
   * direction.
   */
  void alignToolWithAgent() {
    //reaching agent means to rotate tool along tool's Z axis
    if (approachType == RobotApproachType.ROBOT_APPROACH_NEAREST_SIDE) {//prepare flange for reaching agent
      //agent's direction in roll, pitch, yaw
      double[] agentDir = getEffectorOrientation();
      //agent's direction in cartesian coordinates
      double[] agent = new double[]{
          Math.sin(agentDir[1]) * Math.cos(agentDir[2]),
          Math.sin(agentDir[1]) * Math.sin(agentDir[2]),
          Math.cos(agentDir[1])
      };
      //X axis of the flange frame
      double[] y = new double[3];
      double[][] transformation = forwardTransform(6);
      y[0] = transformation[0][0];
      y[1] = transformation[1][0];
      y[2] = transformation[2][0];
      double cosinus = dot(agent, y) / (norm(agent) * norm(y));
      if (cosinus > 1) {//clamp rounding errors before acos
        cosinus = 1;
      } else if (cosinus < -1) {
        cosinus = -1;
      }
      //find where to rotate, CW or CCW
      double product = dot(
          cross(y, agent),
          new double[]{transformation[0][2], transformation[1][2], transformation[2][2]});
      double sign = Math.signum(product);
      //sign * acos(cosinus) is angle from the flange axis to agent's orientation
      setJointAngle6(getJointAngle6() + sign * Math.acos(cosinus));
    }
  }

  double dot(double[] a, double[] b) {
    return a[0] * b[0]+ a[1] * b[1] + a[2] * b[2];
  }

  double[] cross(double[] a, double[] b) {
    return new double[] {
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0]
    };
  }

  double[] getEffectorOrientation() {
    if (gripTransform != null) {
      double[][] transformation = multiply(forwardTransform(7), gripTransform);
      double[] tool = new double[3];
      if (approachType == RobotApproachType.ROBOT_APPROACH_NEAREST_SIDE) {
        //X axis of the grip frame
        tool[0] = transformation[0][0];
        tool[1] = transformation[1][0];
        tool[2] = transformation[2][0];
        double vectorLen = norm(tool);
        double xyLen = norm(new double[]{tool[0], tool[1]});
        if (mirrored) {
          tool[0] = -tool[0];
          tool[1] = -tool[1];
          tool[2] = -tool[2];
        }
        double roll = 0;//rz
        double yaw = 0;//ry
        double pitch = 0;//rx
        // The grip axis is vertical, so the heading is taken from the current item.
        if (xyLen < EPSILON_XY) {//degenerated case XY components of direction closing to zero
          pitch = mirrored ? -0.5 * Math.PI : 0.5 * Math.PI;
          yaw = controller.currentItem.getRotation();
        } else {
          // Pitch is the angle to the horizontal plane. It is made negative when the axis points
          // up.
          pitch = Math.acos(xyLen / vectorLen);//rx
          yaw = Math.acos(tool[0] / xyLen);//ry
          if (tool[1] < 0) {//angle sign is negated when Y component is below zero
            yaw = -yaw;
          }
          if (tool[2] > 0) {
            pitch = -pitch;
          }
          if (tool[2] != 0) {
            double diff = Math.abs(yaw - controller.currentItem.getRotation());
          }
        }
        return new double[] {roll, pitch, yaw};
      } else if (approachType == RobotApproachType.ROBOT_APPROACH_TOP_SIDE) {
        //Z axis of the grip frame
        tool[0] = transformation[0][2];
        tool[1] = transformation[1][2];
        tool[2] = transformation[2][2];
        double vectorLen = norm(tool);
        double xyLen = norm(new double[]{tool[0], tool[1]});
        double roll = 0;//rz
        // Avoids division by zero for a vertical axis, where pitch is 0 or π.
        boolean vertical = Math.abs(xyLen) < 1e-9;
        if (vertical) {
          xyLen = 1;
        }
        double pitch = Math.acos(tool[2] / vectorLen);//rx
        double yaw;//ry
        // Taken as 0 for an axis along world Z up to rounding. The heading then comes from joints 1
        // and 6.
        if (vertical && tool[2] > 0) {
          yaw = getJointAngle6() + getJointAngle1();
        } else {
          yaw = Math.acos(tool[0] / xyLen);
          if (tool[1] < 0) {//angle is negated when Y component is below zero
            yaw = -yaw;
          }
        }
        return new double[]{roll, pitch, yaw};
      } else {
        throw controller.error("Unsupported approach type");
      }
    }
    return frameOrientation(6);
  }

  private static final double EPSILON_XY = 1e-7;

  /**
   * Returns 0 for no components.
   */
  static double norm(double... v) {
    double sum = 0;
    for (double val : v) {
      sum += val * val;
    }
    return Math.sqrt(sum);
  }
}
