/*
 * Base of the pedestrian path steps. Subclasses report a task type and may return a node
 * placement, which is null by default, and each element can point to a parent element set from
 * outside.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * Element of a pedestrian path
 */
abstract class PedPathElement implements Serializable {
  protected abstract PedConstants.PedTaskType getType();

  protected PedAreaPlacement getNode() {
    return null;
  }

  protected PedPathElement getParent() {
    return parent;
  }

  protected void setParent(PedPathElement parent) {
    this.parent = parent;
  }

  private PedPathElement parent;

  private static final long serialVersionUID = 1L;
}
