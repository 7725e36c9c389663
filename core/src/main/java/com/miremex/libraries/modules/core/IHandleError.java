package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalLibraryAPI;

/**
 * Implementors receive each error together with the agent it relates to.
 */
@MireMexInternalLibraryAPI
public interface IHandleError {
  /**
   * Handles an error related to this component.
   *
   * @param t     a {@link Throwable} to handle
   * @param owner the agent the error relates to
   */
  void handleError(Throwable t, Agent owner);
}
