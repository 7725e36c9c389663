/*
 * Path step of type ESCALATOR that carries only the escalator node's placement, set in the
 * constructor. getNode is not overridden, so it returns the base class's null.
 */
package com.miremex.libraries.pedestrian;

class PedEscalatorElement extends PedPathElement {

  PedEscalatorElement(PedAreaPlacement mainNode) {
    this.escalatorNode = mainNode;
  }

  @Override
  protected PedConstants.PedTaskType getType() {
    return PedConstants.PedTaskType.ESCALATOR;
  }

  PedAreaPlacement getEscalatorNode() {
    return escalatorNode;
  }

  private final PedAreaPlacement escalatorNode;

  private static final long serialVersionUID = 1L;
}
