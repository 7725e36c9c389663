/*
 * Path step of type QUEUE_SFM that holds a point placement as its node, together with a distance
 * and a desired speed, all set once. Note that the constructor takes the distance first, then the
 * speed, then the node.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * SFM queue path element
 */
class PedQueueSfmElement extends PedPathElement implements Serializable {
  @Override
  protected PedAreaPlacement<PointArea> getNode() {
    return node;
  }

  @Override
  protected PedConstants.PedTaskType getType() {
    return PedConstants.PedTaskType.QUEUE_SFM;
  }

  PedQueueSfmElement(double distance, double desiredSpeed, PedAreaPlacement<PointArea> node) {
    this.node = node;
    this.desiredSpeed = desiredSpeed;
    this.distance = distance;
  }

  double getDistance() {
    return distance;
  }

  double getDesiredSpeed() {
    return desiredSpeed;
  }

  private PedAreaPlacement<PointArea> node;
  private double desiredSpeed;
  private double distance;

  private static final long serialVersionUID = 1L;
}
