/*
 * Callback for finished crane requests. notifyRequestDone must be implemented, while preemptSeize
 * throws by default, so only listeners that support seize preemption override it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Crane;

import java.io.Serializable;

public interface ICraneRequestDoneListener extends Serializable {

  void notifyRequestDone(CraneHolder request);

  default void preemptSeize(Agent agent, ICraneController controller, Crane crane) {
    throw new RuntimeException(
        "Internal error: something went wrong with crane seize preemption");
  }
}
