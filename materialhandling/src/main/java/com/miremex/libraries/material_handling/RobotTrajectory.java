/*
 * Plans a multi-segment arm move in joint space: callers append target poses tagged with a stage,
 * call distributeDurations to split the total duration among segments by how far the joints
 * travel, then step through the segments with advance, reading each one's stage, angles and
 * duration until isComplete.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RobotTrajectory implements Serializable {

  /**
   * Planned trajectory of the arm represented in joint space
   */
  private List<Segment> segments;

  enum Stage {
    TO_AGENT,
    TO_SAFE_HEIGHT_SOURCE,
    TO_SAFE_HEIGHT_DESTINATION,
    TO_DESTINATION,
    POSTPROCESS,
    MANUAL;
  }

  /**
   * A segment's duration stays zero until distributeDurations sets it.
   */
  static private class Segment implements Serializable {
    Segment(double[] angles, Stage stage) {
      this.angles = angles;
      this.stage = stage;
    }
    private double[] angles;
    private double duration = 0;
    private Stage stage;

    private static final long serialVersionUID = 1L;
  }

  /**
   * Joint angles captured at construction; they are the starting pose for the first segment.
   */
  private double[] jointAngles;
  private double duration;
  private int currentIndex = 0;
  private boolean done;

  @MireMexCustomSerialization
  private transient RobotKinematics kinematics;

  RobotTrajectory(double duration, RobotKinematics kinematics) {
    segments = new ArrayList<>();
    this.duration = duration;
    this.jointAngles = kinematics.getJointAngles();
    this.kinematics = kinematics;
  }

  void addSegment(Stage stage, double[] targetAngles) {
    segments.add(new Segment(targetAngles, stage));
  }

  void setDone(boolean b) {
    done = b;
  }

  boolean isDone() {
    return done;
  }

  void distributeDurations() {
    final double EPSILON = 1e-4;
    double[] from = jointAngles;
    double[] amounts = new double[segments.size()];
    for (int i = 0; i < segments.size(); i++) {
      // One fewer entry than joints, so the last joint is neither rewritten nor counted in the
      // travel.
      double[] deltas = new double[(from.length - 1)];
      for (int j = 0; j < deltas.length; j++) {
        // Rewrites the segment angle in place to the turn nearest the previous pose, then wraps it
        // into the joint's limits.
        segments.get(i).angles[j] = kinematics.wrapIntoLimits(RobotKinematics.nearestAngle(segments.get(i).angles[j], from[j]), j);
        deltas[j] = Math.abs(segments.get(i).angles[j] - from[j]) % (2 * Math.PI);
      }
      // A segment's amount is its largest single-joint travel.
      amounts[i] = Arrays.stream(deltas).max().orElse(0);
      from = segments.get(i).angles;
    }
    double sum = Arrays.stream(amounts).sum();
    // With duration 10 and amounts 0.5 and 1.5, the segments get 2.5 and 7.5; a near-zero total
    // marks the trajectory done instead.
    if (sum < EPSILON) {
      done = true;
    } else {
      for (int i = 0; i < segments.size(); i++) {
        segments.get(i).duration = duration / sum * amounts[i];
      }
    }
  }

  public void advance() {
    currentIndex++;
  }

  public boolean isComplete() {
    return currentIndex >= segments.size();
  }

  /**
   * Reading past the last segment throws from the list.
   */
  public Stage getCurrentStage() {
    return segments.get(currentIndex).stage;
  }

  public double getCurrentDuration() {
    return segments.get(currentIndex).duration;
  }

  public double[] getCurrentAngles() {
    return segments.get(currentIndex).angles;
  }

  private static final long serialVersionUID = 1L;
}
