package com.miremex.libraries.material_handling;

/**
 * Movement controller that also receives agent notifications through AgentListener.
 */
public interface IFreeSpaceMovementController extends AgentListener {

  /** Updates the control logic of movement. */
  void update();
}
