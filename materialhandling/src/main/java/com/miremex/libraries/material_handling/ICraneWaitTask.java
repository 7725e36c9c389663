package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;

/**
 * Adds nothing to CraneRequestDone; the type only marks wait tasks apart from movement tasks. Being
 * a CraneCargoControl (its cargo is the object it serves), it is accepted by addTask.
 */
public interface ICraneWaitTask extends CraneRequestDone, CraneCargoControl {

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
