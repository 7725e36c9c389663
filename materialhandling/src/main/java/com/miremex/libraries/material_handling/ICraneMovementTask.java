package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;

/**
 * Crane task that adds a target point, a safe height, a crane mode and a move time. Being a
 * CraneCargoControl (its cargo is the object it serves), it is accepted by addTask.
 */
public interface ICraneMovementTask extends CraneRequestDone, CraneCargoControl {

  double getSafeHeight();

  Point getTarget();

  boolean isTimeMode();

  CraneUtils.CraneMode getCraneMode();

  double getMoveTime();

  @Override
  default Object getCargo() {
    return getParent();
  }

  /** Height (meters) of the cargo agent; 0 for other cargo. */
  @Override
  default double getCargoHeight() {
    return getCargo() instanceof Agent ? ((Agent) getCargo()).getHeight(AgentConstants.METER) : 0.0;
  }
}
