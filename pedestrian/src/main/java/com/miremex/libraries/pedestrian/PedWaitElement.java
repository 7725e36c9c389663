/*
 * Path step of type WAIT that holds the node to wait at, minimum and maximum times, a deviation,
 * and whether the wait may be interrupted. The node can be replaced through setNode, while the
 * other values are fixed at construction.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * Path element: wait at a node
 */
class PedWaitElement extends PedPathElement implements Serializable {

  @Override
  protected PedAreaPlacement getNode() {
    return node;
  }

  protected void setNode(PedAreaPlacement node) {
    this.node = node;
  }

  @Override
  protected PedConstants.PedTaskType getType() {
    return PedConstants.PedTaskType.WAIT;
  }

  protected double getMinTime() {
    return minTime;
  }

  protected double getMaxTime() {
    return maxTime;
  }

  protected double getTotalTime() {
    return totalTime;
  }

  protected double getDeviation() {
    return deviation;
  }

  protected boolean isInterruptible() {
    return interruptible;
  }

  protected PedWaitElement(PedAreaPlacement node, double minTime, double maxTime, double deviation, boolean interruptible) {
    this.node = node;
    this.minTime = minTime;
    this.maxTime = maxTime;
    // The total is the sum of both times, not their difference; for example, min 5 and max 10 give
    // 15.
    this.totalTime = minTime + maxTime;
    this.deviation = deviation;
    this.interruptible = interruptible;
  }

  private PedAreaPlacement node;

  private double minTime, maxTime;
  private double totalTime;

  private double deviation;
  private boolean interruptible;

  private static final long serialVersionUID = 1L;
}
