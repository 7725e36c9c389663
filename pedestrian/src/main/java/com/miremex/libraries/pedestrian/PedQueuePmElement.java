/*
 * Path step of type QUEUE_PM that combines a serpentine queue with the placements where the agent
 * enters and leaves it. getNode is overridden to return null, so callers read getInNode and
 * getOutNode instead.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

/**
 * Queue path element of type QUEUE_PM
 */
class PedQueuePmElement extends PedPathElement implements Serializable {

  public SerpentinePath getQueue() {
    return queue;
  }

  public PedAreaPlacement getInNode() {
    return inNode;
  }

  public PedAreaPlacement getOutNode() {
    return outNode;
  }

  @Override
  protected PedAreaPlacement getNode() {
    return null;
  }

  @Override
  protected PedConstants.PedTaskType getType() {
    return PedConstants.PedTaskType.QUEUE_PM;
  }

  public PedQueuePmElement(SerpentinePath queue, PedAreaPlacement inNode, PedAreaPlacement outNode) {
    this.queue = queue;
    this.inNode = inNode;
    this.outNode = outNode;
  }

  /**
   * Transient with the custom serialization marker, so default serialization skips the queue while
   * the in and out nodes are written.
   */
  @MireMexCustomSerialization
  private final transient SerpentinePath queue;
  private final PedAreaPlacement inNode;
  private final PedAreaPlacement outNode;

  private static final long serialVersionUID = 1L;
}
