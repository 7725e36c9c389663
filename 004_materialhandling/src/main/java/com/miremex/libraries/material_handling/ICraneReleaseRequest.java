package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

/**
 * Being a CraneHolder, a release request can be handed to notifyRequestDone.
 */
public interface ICraneReleaseRequest extends CraneHolder {

  /**
   * Returns agent seeking a release
   *
   * @return agent seeking a release
   */
  Agent getAgent();
}
