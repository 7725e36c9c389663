/*
 * Callbacks sent with a bay request: a bay-seizure notice and an agent-readiness check.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;

public interface IBayQueueListener extends Serializable {

  void onBaySeize(Agent agent, BayPointer bay);

  boolean isReady(Agent agent);

}
