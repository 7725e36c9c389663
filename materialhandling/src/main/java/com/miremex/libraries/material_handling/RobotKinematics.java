package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * This class implements forward and reverse kinematics of the robotic arm.
 * <p>
 * It is capable of computing position and orientation of each link of 6-link
 * kinematic chain:
 * <ol>
 * <li>Base</li>
 * <li>Upper arm</li>
 * <li>Forearm</li>
 * <li>Wrist</li>
 * <li>Flange</li>
 * <li>Tool</li>
 * <li>Offset for a tool</li>
 * </ol>
 * and also compute the position of the effector and direction of the tool
 * itself.
 */
class RobotKinematics implements Serializable {

  //numeric limits
  private static final double EPSILON = 1e-7;

  //number of supported joints
  static final int JOINT_COUNT = 6;
  //number of supported frames
  static final int FRAME_COUNT = JOINT_COUNT + 1;
  //limits of angles at joints
  double[][] jointLimits = {
      {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY},
      {Math.toRadians(-145), Math.toRadians(325)},
      {-Math.PI, Math.PI},
      {-2 * Math.PI, 2 * Math.PI},
      {-Math.toRadians(250), Math.toRadians(250)},
      {-2 * Math.PI, 2 * Math.PI}
  };
  //lengths of links
  final double baseHeight, upperArmLength, forearmLength, wristLength, flangeOffset, toolLength;
  //joint angles of the arm
  private double jointAngle1, jointAngle2, jointAngle3, jointAngle4, jointAngle5, jointAngle6;
  //some offset of the endeffector of the tool
  private double toolOffset = 0.0;
  private static final long serialVersionUID = 1L;

  /**
   * Bounds are strict, so an angle exactly equal to a limit counts as outside. A NaN angle always
   * returns false. Joint 0 has infinite limits, so any finite angle passes.
   */
  boolean isWithinLimits(double angle, int limitIndex) {
    if (limitIndex < 0 || limitIndex > 5) {
      throw new RuntimeException("Unsupported link index: " + limitIndex);
    }
    double[] limits = jointLimits[limitIndex];
    return (limits[0] < angle && angle < limits[1]);
  }

  /**
   * Shifts the angle by whole turns until it lies in the joint's range. With index 1
   * (-145°..325°), -200° becomes 160°. Returns NaN when no shift fits, which only happens for
   * ranges narrower than a full turn.
   */
  double wrapIntoLimits(double angle, int limitIndex) {
    if (limitIndex < 0 || limitIndex > 5) {
      throw new RuntimeException("Unsupported link index: " + limitIndex);
    }
    double[] limits = jointLimits[limitIndex];
    //unwrap the angle with respect to limits
    while (angle < limits[0]) {
      angle += 2 * Math.PI;
    }
    while (angle > limits[1]) {
      angle -= 2 * Math.PI;
    }
    // After the second loop the angle is at most the upper limit. If it is still below the lower
    // limit, no whole-turn shift fits.
    if (angle < limits[0]) {
      //range is narrower than a full turn and the angle does not fit in it
      return Double.NaN;
    }
    return angle;
  }

  /**
   * Returns the value equal to angle modulo 2π that is closest to destAngle. nearestAngle(0, 3π/2)
   * gives 2π. A near tie (within 1e-4) goes to the candidate with the smaller magnitude, so the
   * result stays near zero.
   */
  static double nearestAngle(double angle, double destAngle) {
    double angle1 = angle, angle2 = angle;
    if (destAngle > angle) {
      // The loop leaves angle1 within one turn below destAngle. The next line puts angle2 one turn
      // above it, so the nearest candidate is one of the two.
      while (destAngle - angle1 > 2 * Math.PI) {
        angle1 += 2 * Math.PI;
      }
      angle2 = angle1 + 2 * Math.PI;
    } else {
      while (angle1 - destAngle > 2 * Math.PI) {
        angle1 -= 2 * Math.PI;
      }
      angle2 = angle1 - 2 * Math.PI;
    }
    double diff = Math.abs(destAngle - angle1) - Math.abs(destAngle - angle2);
    if (Math.abs(diff) < MaterialHandlingUtils.ANGLE_TOLERANCE) {//both closest angles are close to each other, return closest to zero
      // Exact ties such as -π versus π keep the candidate that was shifted least.
      if (Math.abs(angle1) == Math.abs(angle2)) {
        return angle1;//same absolute angles, return original
      } else if (Math.abs(angle1) < Math.abs(angle2)) {
        return angle1;
      } else {
        return angle2;
      }
    } else if (diff < 0) {
      return angle1;
    } else {
      return angle2;
    }
  }

  /**
   * Sets low angle value supported by the joint identified by provided index
   * (0-5) and the high bound angles of the specific joint.
   *
   * @param linkIndex index of the joint (0-5).
   * @param minValue  low bound in radians.
   * @param maxValue  high bound in radians.
   */
  void setLimits(int linkIndex, double minValue, double maxValue) {
    if (linkIndex < 0 || linkIndex > 5) {
      throw new RuntimeException("Unsupported link index: " + linkIndex);
    }
    // Limits are not checked for order or against the current angles. A min above max makes
    // isWithinLimits always false.
    jointLimits[linkIndex][0] = minValue;
    jointLimits[linkIndex][1] = maxValue;
  }

  /**
   * @return Base transformation, with respect to base angle and base height.
   */
  private double[][] baseTransform() {
    // Rotates by joint 1 about world Z and lifts by baseHeight. The child frame's Y axis is world
    // Z, so its Z axis is horizontal and joint 2 turns about a horizontal axis.
    return new double[][]{
        {Math.cos(jointAngle1), 0, Math.sin(jointAngle1), 0},
        {Math.sin(jointAngle1), 0, -Math.cos(jointAngle1), 0},
        {0, 1, 0, baseHeight},
        {0, 0, 0, 1}
    };
  }

  /**
   * @return Upper arm position relative to base position, with respect to upper arm angle.
   */
  private double[][] upperArmTransform() {
    // Planar link: rotates about local Z and moves upperArmLength along the rotated X. At angle 0
    // that is a pure shift of upperArmLength along X.
    return new double[][]{
        {Math.cos(jointAngle2), -Math.sin(jointAngle2), 0, upperArmLength * Math.cos(jointAngle2)},
        {Math.sin(jointAngle2), Math.cos(jointAngle2), 0, upperArmLength * Math.sin(jointAngle2)},
        {0, 0, 1, 0},
        {0, 0, 0, 1}
    };
  }

  /**
   * @return Forearm position relative to upper arm position, with respect to forearm angle.
   */
  private double[][] forearmTransform() {
    return new double[][]{
        {-Math.sin(jointAngle3), 0, Math.cos(jointAngle3), forearmLength * Math.cos(jointAngle3)},
        {Math.cos(jointAngle3), 0, Math.sin(jointAngle3), forearmLength * Math.sin(jointAngle3)},
        {0, 1, 0, 0},
        {0, 0, 0, 1}
    };
  }

  /**
   * @return Wrist position relative to forearm position, with respect to wrist angle.
   */
  private double[][] wristTransform() {
    return new double[][]{
        {Math.cos(jointAngle4), 0, -Math.sin(jointAngle4), 0},
        {Math.sin(jointAngle4), 0, Math.cos(jointAngle4), 0},
        {0, -1, 0, wristLength},
        {0, 0, 0, 1}
    };
  }

  /**
   * @return Flange position relative to wrist position, with respect to flange angle.
   */
  private double[][] flangeTransform() {
    // The flange offset is applied along (sin, -cos) of joint 5, so it swings with the flange
    // angle.
    return new double[][]{
        {Math.cos(jointAngle5), 0, Math.sin(jointAngle5), flangeOffset * Math.sin(jointAngle5)},
        {Math.sin(jointAngle5), 0, -Math.cos(jointAngle5), -flangeOffset * Math.cos(jointAngle5)},
        {0, 1, 0, 0},
        {0, 0, 0, 1}
    };
  }

  /**
   * @return Tool position relative to flange position, with respect to tool angle.
   */
  private double[][] toolTransform() {
    return new double[][]{
        {Math.cos(jointAngle6), -Math.sin(jointAngle6), 0, 0},
        {Math.sin(jointAngle6), Math.cos(jointAngle6), 0, 0},
        {0, 0, 1, toolLength},
        {0, 0, 0, 1}
    };
  }

  /**
   * Pure shift along the tool Z axis. forwardTransform applies it only for index 7.
   */
  private double[][] toolOffsetTransform() {
    return new double[][]{
        {1, 0, 0, 0},
        {0, 1, 0, 0},
        {0, 0, 1, toolOffset},
        {0, 0, 0, 1}
    };
  }

  /**
   * Create new kinematics with specified links lengths.
   * <p>
   * Links length give freedom of defining various types of robots.
   * <ol>
   * <li> {@code baseHeight} - Distance between XY-plane and joint 2.</li>
   * <li> {@code upperArmLength} - Distance between joint 2 and joint 3.</li>
   * <li> {@code forearmLength} - Distance between joint 3 and joint 4.</li>
   * <li> {@code wristLength} - Distance between joint 4 and flange.</li>
   * <li> {@code flangeOffset} - Offset of the flange.</li>
   * <li> {@code toolLength} - Distance between flange and tool point.</li>
   * </ol>
   *
   * @param linkLengths Array of six links lengths.
   * @throws RuntimeException if the second link length or the sum of third and fourth
   *                          links lengths is zero.
   */
  public RobotKinematics(double... linkLengths) {
    // Lengths are positional in this order: base, upper arm, forearm, wrist, flange offset, tool.
    if (linkLengths.length != 6) {
      throw new RuntimeException("Internal error: wrong number of links");
    }
    baseHeight = linkLengths[0];
    upperArmLength = linkLengths[1];
    forearmLength = linkLengths[2];
    wristLength = linkLengths[3];
    flangeOffset = linkLengths[4];
    toolLength = linkLengths[5];
    //throw exception if some degeneracies detected
    //for example if length of second and third links shrink to zero
    //there may be issues with infinite values over singularities ranges
    if (upperArmLength < EPSILON) {
      throw new RuntimeException("Internal error: second link length should be bigger than zero");
    }
    if (forearmLength + wristLength < EPSILON) {
      throw new RuntimeException("Internal error: sum of third and forth links lengths should be bigger than zero");
    }
  }

  /**
   * Create new kinematics identical to already existing.
   *
   * @param other Kinematics to be copied.
   */
  public RobotKinematics(RobotKinematics other) {
    // Only lengths, angles and tool offset are carried over. jointLimits comes from the field
    // initializer, so the copy starts with the default limits table.
    this(other.baseHeight, other.upperArmLength, other.forearmLength, other.wristLength, other.flangeOffset, other.toolLength);
    //create a copy of another robot kinematic
    jointAngle1 = other.jointAngle1;
    jointAngle2 = other.jointAngle2;
    jointAngle3 = other.jointAngle3;
    jointAngle4 = other.jointAngle4;
    jointAngle5 = other.jointAngle5;
    jointAngle6 = other.jointAngle6;
    toolOffset = other.toolOffset;
  }

  /**
   * Sets joints angles. Exactly 6 angles should to be provided for six angles.
   * Empty angle rotation to be specified by zero value.
   *
   * @param angles One or more angle value. Use zero for joint angles that include
   *               no rotation.
   */
  void setJointAngles(double... angles) {
    if (angles.length != 6) {
      throw new RuntimeException("Internal error: wrong number of angles");
    }
    // Exact comparison. A stored NaN never matches, so NaN angles are always overwritten.
    if (jointAngle1 == angles[0] && jointAngle2 == angles[1]
        && jointAngle3 == angles[2] && jointAngle4 == angles[3]
        && jointAngle5 == angles[4] && jointAngle6 == angles[5]) {
      return;
    }
    jointAngle1 = angles[0];//set base angle
    jointAngle2 = angles[1];//set upper arm angle
    jointAngle3 = angles[2];//set forearm angle
    jointAngle4 = angles[3];//set wrist angle
    jointAngle5 = angles[4];//set flange angle
    jointAngle6 = angles[5];//set tool angle
  }

  /**
   * Performs transformation of chained transformation matrices.
   *
   * @param index - index of link, should be within 1-7 range
   * @return transformation matrix left multiplied with index-1, index-2, ...first
   * link transformations.
   */
  double[][] forwardTransform(int index) {
    // Callers that need a matrix must pass 1..7. Any index above 7 yields the same result as 7.
    if (index <= 0) {
      return null;
    }
    // Each later transform is right-multiplied, so every link is expressed in the frame of the
    // previous one.
    double[][] result = baseTransform();
    if (index > 1) {
      result = multiply(result, upperArmTransform());
    }
    if (index > 2) {
      result = multiply(result, forearmTransform());
    }
    if (index > 3) {
      result = multiply(result, wristTransform());
    }
    if (index > 4) {
      result = multiply(result, flangeTransform());
    }
    if (index > 5) {
      result = multiply(result, toolTransform());
    }
    //apply tool shift
    if (index > 6) {
      result = multiply(result, toolOffsetTransform());
    }
    return result;
  }

  /**
   * Get position of specified frame (each joint produces a single frame) in pixels relative to base
   * position
   *
   * @param index Index of frame, base-arm link is index 1
   * @return Position of frame in pixels relative to base position
   */
  double[] framePosition(int index) {//computes relative to base
    // Accepts 0..7. Index 7 includes the tool offset, and index 0 is the base origin.
    if (index >= 0 && index <= FRAME_COUNT) {
      if (index == 0) {//base frame never has position and orientation
        return new double[]{0, 0, 0};//return zero origin
      } else {
        double[][] transform = forwardTransform(index);
        return extractPosition(transform);
      }
    } else {
      throw new RuntimeException("Internal error: wrong link index: " + index);
    }
  }

  /**
   * Get orientation of specified frame (joint produces a single frame)
   *
   * @param index Index of frame
   * @return Orientation of joint with specified index
   */
  double[] frameOrientation(int index) {//computes relative to base
    // Only indices 0..5 are accepted. Joint i is read from the frame after it, forwardTransform(i
    // + 1).
    if (index >= 0 && index < JOINT_COUNT) {
      if (index == 0) {
        //return some orientation for the base frame
        //impossible to specify actually
        return new double[]{0, 0, jointAngle1};//2D orientation describes joint angle
      }
      //added +1 because matrices are nested for links relative to previous one
      double[][] transform = forwardTransform(index + 1);//forward transform to frame the joint immediately follows
      double[] direction = new double[3];
      // The axis that represents each joint follows the column layout of the link matrices: Z for
      // single-axis joints, -Y for the wrist, and X otherwise.
      if (index == 2 || index == 5 || index == 4 || index == 6) {
        //rotation has a single degree of freedom
        //just take Z axis to represent rotation vector
        direction[0] = transform[0][2];
        direction[1] = transform[1][2];
        direction[2] = transform[2][2];
      } else if (index == 3) {
        direction[0] = -transform[0][1];
        direction[1] = -transform[1][1];
        direction[2] = -transform[2][1];
      } else {
        direction[0] = transform[0][0];
        direction[1] = transform[1][0];
        direction[2] = transform[2][0];
      }
      double vectorLen = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
      double xyLen = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1]);
      double xzLen = Math.sqrt(direction[0] * direction[0] + direction[2] * direction[2]);
      double yzLen = Math.sqrt(direction[2] * direction[2] + direction[1] * direction[1]);
      if (xzLen < EPSILON) {
        xzLen = 1.0;
      }
      if (yzLen < EPSILON) {
        yzLen = 1.0;
      }
      //roll is defined only for the wrist joint
      double roll = (index == 3) ? jointAngle4 : 0;//rz
      //pitch is an inclination of a plane formed by vector and world Z from world Z
      double pitch = -(0.5 * Math.PI - Math.acos(direction[2] / vectorLen));//rx
      //yaw is the angle from X axis to the XY projection of the vector
      double yaw = 0;//ry
      if (xyLen < EPSILON) {//degenerated case XY components of direction closing to zero
        //then angle would be zero
        if (index == 5) {
          // A vertical direction has no XY heading, so for the tool frame the base and tool
          // rotations are summed instead.
          yaw = getJointAngle1() + getJointAngle6();
        }
      } else {
        // acos yields 0..π. The sign taken from Y extends yaw to (-π, π].
        yaw = Math.acos(direction[0] / xyLen);
        if (direction[1] < 0) {//angle sign is negated when Y component is below zero
          yaw = -yaw;
        }
      }
      return new double[]{roll, pitch, yaw};
    } else {
      throw new RuntimeException("Internal error: wrong link index: " + index);
    }
  }

  static double[] extractPosition(double[][] transform) {
    return new double[]{transform[0][3], transform[1][3], transform[2][3]};
  }

  /**
   * General (m×n)(n×p) product into a new array, with both inputs left unchanged. Both matrices
   * must have at least one row.
   */
  static double[][] multiply(double[][] mat1, double[][] mat2) {
    int m1Dim1 = mat1.length;
    int m1Dim2 = mat1[0].length;
    int m2Dim2 = mat2[0].length;
    int m2Dim1 = mat2.length;
    if (m1Dim2 != m2Dim1) {
      throw new RuntimeException("");
    }
    double[][] result = new double[m1Dim1][m2Dim2];
    for (int i = 0; i < m1Dim1; i++) {
      for (int j = 0; j < m2Dim2; j++) {
        for (int k = 0; k < m1Dim2; k++) {
          result[i][j] += mat1[i][k] * mat2[k][j];
        }
      }
    }
    return result;
  }

  /**
   * Compute position of tool, orientation of flange and joint at the flange
   * that meet given position and orientation.
   *
   * @param endPosition      Point of tool, position of the tool end-point
   * @param endOrientation     Point representing direction the tool is pointing towards
   * @throws RuntimeException if the direction is undefined
   */
  void solveInverseKinematics(Point endPosition, Point endOrientation) {
    //step1, determine direction of the tool
    double vectorLen = endOrientation.distance(0, 0, 0);
    if (vectorLen < EPSILON) {
      throw new RuntimeException("Internal error: undefined direction");
    }
    double ux = endOrientation.x / vectorLen;
    double uy = endOrientation.y / vectorLen;
    double uz = endOrientation.z / vectorLen;
    //step2, determine location of point C, target position of origin of wrist (flange) frame
    //Offset distance between wrist and flange, distance between tool and flange
    double offset = flangeOffset + toolLength + toolOffset;
    double cx = endPosition.x - ux * offset;
    double cy = endPosition.y - uy * offset;
    double cz = endPosition.z - uz * offset - baseHeight;
    double rxy = Math.sqrt(cx * cx + cy * cy);
    double distXY = Math.sqrt(cx * cx + cy * cy + cz * cz);
    // Law of cosines with a = upperArmLength, b = forearm + wrist and d² = distance² to C. With a
    // = b = 10 and d² = 200, the value is 0 and joint 3 becomes π/2.
    double cosAlpha2 = (cz * cz + rxy * rxy - (upperArmLength * upperArmLength) - (forearmLength + wristLength) * (forearmLength + wristLength)) / (2 * (upperArmLength) * (forearmLength + wristLength));
    //step3, determine angle1
    jointAngle1 = Math.atan2(cy, cx);
    //step4, determine angle3
    jointAngle3 = Math.atan2(Math.sqrt(1 - cosAlpha2 * cosAlpha2), cosAlpha2);
    //step5, determine angle2
    double alpha1 = Math.atan2(cz, rxy);
    // C sits at the joint 2 origin, so its elevation gives no direction. Joint 2 is set to 0.
    if (Math.abs(distXY) < EPSILON) {
      jointAngle2 = 0;
    } else {
      double cosBeta2 = (distXY * distXY + upperArmLength * upperArmLength - (forearmLength + wristLength) * (forearmLength + wristLength)) / (2 * (upperArmLength) * distXY);
      double alpha2 = Math.atan2(Math.sqrt(1 - cosBeta2 * cosBeta2), cosBeta2);
      // Switches to the negative-elbow solution and mirrors alpha2 so joint 2 stays consistent
      // with it.
      if (jointAngle3 > 0) {
        jointAngle3 = -jointAngle3;
        alpha2 = -alpha2;
      }
      jointAngle2 = alpha1 - alpha2;
    }
    // In a RobotMotion instance this goes through the overriding framePosition, which runs
    // update(false) first.
    double[] flangePosition = framePosition(2);
    //computing target rotation, find angle4 between vector from C to B and flange direction
    double rx = cx - flangePosition[0];
    double ry = cy - flangePosition[1];
    // framePosition includes baseHeight while cz had it removed, so it is added back to compare in
    // one frame.
    double rz = cz - flangePosition[2] + baseHeight;
    double rn = Math.sqrt(rx * rx + ry * ry + rz * rz);
    // If C coincides with frame 2 the vector stays zero, the dot product is 0, and joint 5 becomes
    // π/2.
    if (rn > EPSILON) {
      rx /= rn;
      ry /= rn;
      rz /= rn;
    } else {
      rx = 0;
      ry = 0;
      rz = 0;
    }
    jointAngle5 = Math.acos(rx * ux + ry * uy + rz * uz);
    //computing angle5, find angle between flange Y and endOrientation direction
    double[][] transform = forwardTransform(3);
    // For a rotation, the transpose is the inverse. It maps the world direction into frame 3.
    transposeInPlace(transform);//transposed matrix reflects the same rotation but in opposite way!!
    //transform appears to be transposed version of looking-for matrix
    double[][] projection = multiply(transform, new double[][]{{ux}, {uy}, {uz}, {0}});
    //then direction is axis rotated by angle4
    jointAngle4 = Math.atan2(projection[1][0], projection[0][0]);
    //fold the wrist angle back by half a turn near +-PI and mirror the flange angle
    if (jointAngle4 > 3.1415925535897933) {
      jointAngle4 -= Math.PI;
      jointAngle5 = -jointAngle5;
    } else if (jointAngle4 < -3.1415925535897933) {
      jointAngle4 += Math.PI;
      jointAngle5 = -jointAngle5;
    }
  }

  /**
   * Transposes square matrix in place.
   *
   * @param data 2D input matrix.
   */
  static void transposeInPlace(double[][] data) {
    double tmp;
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < i; j++) {
        tmp = data[i][j];
        data[i][j] = data[j][i];
        data[j][i] = tmp;
      }
    }
  }

  double getJointAngle1() {
    return jointAngle1;
  }

  double getJointAngle2() {
    return jointAngle2;
  }

  double getJointAngle3() {
    return jointAngle3;
  }

  double getJointAngle4() {
    return jointAngle4;
  }

  double getJointAngle5() {
    return jointAngle5;
  }

  double getJointAngle6() {
    return jointAngle6;
  }

  void setJointAngle1(double angle) {
    this.jointAngle1 = angle;
  }

  void setJointAngle2(double angle) {
    this.jointAngle2 = angle;
  }

  void setJointAngle3(double angle) {
    this.jointAngle3 = angle;
  }

  void setJointAngle4(double angle) {
    this.jointAngle4 = angle;
  }

  void setJointAngle5(double angle) {
    this.jointAngle5 = angle;
  }

  void setJointAngle6(double angle) {
    this.jointAngle6 = angle;
  }

  double[] getJointAngles() {
    return new double[]{getJointAngle1(), getJointAngle2(), getJointAngle3(), getJointAngle4(), getJointAngle5(), getJointAngle6()};
  }

  boolean hasInvalidAngles() {
    // A NaN in any joint makes the sum NaN.
    return Double.isNaN(jointAngle1 + jointAngle2 + jointAngle3 + jointAngle4 + jointAngle5 + jointAngle6);
  }

  public void setToolOffset(double toolOffset) {
    this.toolOffset = toolOffset;
  }

  public double getToolOffset() {
    return toolOffset;
  }
}
