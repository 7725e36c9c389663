/*
 * Creates a RackItemExtension for any agent; the single shared instance is the one registered for
 * that class.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionFactory;

public class RackItemExtensionFactory extends AgentExtensionFactory<RackItemExtension> {
  static final RackItemExtensionFactory instance = new RackItemExtensionFactory();

  @Override
  public RackItemExtension create(Agent agent) {
    return new RackItemExtension(agent);
  }

  /**
   * Synchronized check-then-register, so the shared instance is registered once even when callers
   * run concurrently.
   */
  static synchronized void registerIfAbsent() {
    if (get(RackItemExtension.class) == null) {
      register(RackItemExtension.class, instance);
    }
  }
}
