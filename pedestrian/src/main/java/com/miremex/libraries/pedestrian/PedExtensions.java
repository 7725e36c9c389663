/*
 * Defines one factory for each of three agent extension types: PedExtension,
 * PedSelectedAgentDelegate and PedRestrictedAreaExtension. Each factory builds a new extension for
 * a given agent. The typed create methods only delegate to the constructors. registerExtensions
 * places each factory in AgentExtensionFactory's registry under the extension's class. It does so
 * only when nothing is registered for that class yet, so a factory registered earlier for that
 * class is kept.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;

final class PedExtensions {
    static final AgentExtensionFactory<PedExtension> pedExtensionFactory =
        new AgentExtensionFactory<PedExtension>() {
            public PedExtension createPedExtension(Agent agent) {
                return new PedExtension(agent);
            }

            @Override
            public AgentExtension create(Agent agent) {
                return this.createPedExtension(agent);
            }
        };

    static final AgentExtensionFactory<PedSelectedAgentDelegate> motionExtensionFactory =
        new AgentExtensionFactory<PedSelectedAgentDelegate>() {
            public PedSelectedAgentDelegate createMotionExtension(Agent agent) {
                return new PedSelectedAgentDelegate(agent);
            }

            @Override
            public AgentExtension create(Agent agent) {
                return this.createMotionExtension(agent);
            }
        };

    static final AgentExtensionFactory<PedRestrictedAreaExtension> groupExtensionFactory =
        new AgentExtensionFactory<PedRestrictedAreaExtension>() {
            public PedRestrictedAreaExtension createGroupExtension(Agent agent) {
                return new PedRestrictedAreaExtension(agent);
            }

            @Override
            public AgentExtension create(Agent agent) {
                return this.createGroupExtension(agent);
            }
        };

    /**
     * The method is synchronized, so concurrent callers cannot both pass the null check and
     * register twice. Calling it repeatedly has no further effect once all three classes are
     * registered.
     */
    static synchronized void registerExtensions() {
        if (AgentExtensionFactory.get(PedExtension.class) == null) {
            AgentExtensionFactory.register(PedExtension.class, pedExtensionFactory);
        }

        if (AgentExtensionFactory.get(PedSelectedAgentDelegate.class) == null) {
            AgentExtensionFactory.register(PedSelectedAgentDelegate.class, motionExtensionFactory);
        }

        if (AgentExtensionFactory.get(PedRestrictedAreaExtension.class) == null) {
            AgentExtensionFactory.register(PedRestrictedAreaExtension.class, groupExtensionFactory);
        }
    }
}
