/*
 * Supplies factories that build pedestrian, steering, routing and density extensions for an agent,
 * and installs them in AgentExtensionFactory's registry keyed by extension class. Each factory's
 * create forwards to its typed createExtension, which constructs a new extension around the given
 * agent. registerExtensions registers a factory only for a class whose lookup through get returns
 * null.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;
import com.miremex.libraries.modules.core.DensityExtension;

final class ExtensionRegistry {
    static final AgentExtensionFactory<PedExtension> pedFactory = new AgentExtensionFactory<PedExtension>() {
        public PedExtension createExtension(Agent agent) {
            return new PedExtension(agent);
        }

        @Override
        public AgentExtension create(Agent arg) {
            return this.createExtension(arg);
        }
    };

    static final AgentExtensionFactory<SteeringExtension> steeringFactory = new AgentExtensionFactory<SteeringExtension>() {
        public SteeringExtension createExtension(Agent agent) {
            return new SteeringExtension(agent);
        }

        @Override
        public AgentExtension create(Agent arg) {
            return this.createExtension(arg);
        }
    };

    static final AgentExtensionFactory<RoutingExtension> routingFactory = new AgentExtensionFactory<RoutingExtension>() {
        public RoutingExtension createExtension(Agent agent) {
            return new RoutingExtension(agent);
        }

        @Override
        public AgentExtension create(Agent agent) {
            return this.createExtension(agent);
        }
    };

    static final AgentExtensionFactory<DensityExtension> densityFactory = new AgentExtensionFactory<DensityExtension>() {
        public DensityExtension createExtension(Agent agent) {
            return new DensityExtension(agent);
        }

        @Override
        public AgentExtension create(Agent agent) {
            return this.createExtension(agent);
        }
    };

    /**
     * Synchronized so two concurrent callers cannot both see get return null for the same class
     * and both register a factory for it. A factory already present for a class, whether from here
     * or from other code, is left in place.
     */
    static synchronized void registerExtensions() {
        if (AgentExtensionFactory.get(PedExtension.class) == null)
            AgentExtensionFactory.register(PedExtension.class, pedFactory);
        if (AgentExtensionFactory.get(SteeringExtension.class) == null)
            AgentExtensionFactory.register(SteeringExtension.class, steeringFactory);
        if (AgentExtensionFactory.get(RoutingExtension.class) == null)
            AgentExtensionFactory.register(RoutingExtension.class, routingFactory);
        if (AgentExtensionFactory.get(DensityExtension.class) == null)
            AgentExtensionFactory.register(DensityExtension.class, densityFactory);
    }
}
