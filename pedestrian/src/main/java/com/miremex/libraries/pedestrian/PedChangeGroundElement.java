/*
 * Path step of type CHANGE_GROUND that holds a main node and an exit node. getNode and getMainNode
 * both return the main node, and no shown method replaces either node after construction.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * Action to change ground level.
 */
class PedChangeGroundElement extends PedPathElement implements Serializable {
  @Override
  protected PedAreaPlacement getNode() {
    return node;
  }

  protected PedAreaPlacement getMainNode() {
    return node;
  }

  protected PedAreaPlacement getExitNode() {
    return exitNode;
  }

  @Override
  protected PedConstants.PedTaskType getType() {
    return PedConstants.PedTaskType.CHANGE_GROUND;
  }

  protected PedChangeGroundElement(PedAreaPlacement mainNode, PedAreaPlacement exitNode) {
    this.node = mainNode;
    this.exitNode = exitNode;
  }

  private PedAreaPlacement node;
  private PedAreaPlacement exitNode;

  private static final long serialVersionUID = 1L;
}
