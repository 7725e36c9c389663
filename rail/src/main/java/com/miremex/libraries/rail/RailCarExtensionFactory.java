/*
 * Provides one shared factory that builds a RailCarExtension for an owning agent; create hands off
 * to newCarExtension so the engine can build the extension through the generic factory type.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;

class RailCarExtensionFactory extends AgentExtensionFactory<RailCarExtension> {
   public static final RailCarExtensionFactory INSTANCE = new RailCarExtensionFactory();

   static void registerIfAbsent() {
      // Registration happens only when no factory is yet recorded for this extension class, so
      // repeated calls leave the first registration in place.
      if (get(RailCarExtension.class) == null) {
         register(RailCarExtension.class, INSTANCE);
      }

   }

   public synchronized RailCarExtension newCarExtension(Agent owner) {
      return new RailCarExtension(owner);
   }

   public AgentExtension create(Agent owner) {
      return this.newCarExtension(owner);
   }
}
