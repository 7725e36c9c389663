/*
 * Holds one shared factory per extension class and installs them in the engine's
 * AgentExtensionFactory registry. Each factory's create builds a new extension bound to the Agent
 * passed in, so every owner gets its own instance, while the factory objects themselves are
 * stateless and shared. Lookups through AgentExtensionFactory.get find these factories only after
 * registerAgentExtensions has run. That method can be called any number of times, because it fills
 * only classes that have no factory yet.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;

final class AgentExtensionRegistry {
    /**
     * Ten factories follow, each an anonymous class whose create returns a fresh extension holding
     * the given owner. Pair a field with its extension by the generic type, not the field name:
     * handlingExtensionFactory, for one, builds MovementDelegate.
     */
    static final AgentExtensionFactory<MaterialItemExtension> materialItemExtensionFactory = new AgentExtensionFactory<MaterialItemExtension>() {
        public MaterialItemExtension create(Agent owner) {
            return new MaterialItemExtension(owner);
        }
    };
    static final AgentExtensionFactory<TransporterExtension> transporterExtensionFactory = new AgentExtensionFactory<TransporterExtension>() {
        public TransporterExtension create(Agent owner) {
            return new TransporterExtension(owner);
        }
    };
    static final AgentExtensionFactory<MovementDelegate> handlingExtensionFactory = new AgentExtensionFactory<MovementDelegate>() {
        public MovementDelegate create(Agent owner) {
            return new MovementDelegate(owner);
        }
    };
    static final AgentExtensionFactory<AgentCommandExtension> storageExtensionFactory = new AgentExtensionFactory<AgentCommandExtension>() {
        public AgentCommandExtension create(Agent owner) {
            return new AgentCommandExtension(owner);
        }
    };
    static final AgentExtensionFactory<RouteLocationDelegate> rackExtensionFactory = new AgentExtensionFactory<RouteLocationDelegate>() {
        public RouteLocationDelegate create(Agent owner) {
            return new RouteLocationDelegate(owner);
        }
    };
    static final AgentExtensionFactory<BoundingShapeDelegate> conveyorExtensionFactory = new AgentExtensionFactory<BoundingShapeDelegate>() {
        public BoundingShapeDelegate create(Agent owner) {
            return new BoundingShapeDelegate(owner);
        }
    };
    static final AgentExtensionFactory<AnimatorDelegate> zoneExtensionFactory = new AgentExtensionFactory<AnimatorDelegate>() {
        public AnimatorDelegate create(Agent owner) {
            return new AnimatorDelegate(owner);
        }
    };
    static final AgentExtensionFactory<RestrictedAreaExtension> loadingExtensionFactory = new AgentExtensionFactory<RestrictedAreaExtension>() {
        public RestrictedAreaExtension create(Agent owner) {
            return new RestrictedAreaExtension(owner);
        }
    };
    static final AgentExtensionFactory<CraneItemExtension> craneItemExtensionFactory = new AgentExtensionFactory<CraneItemExtension>() {
        public CraneItemExtension create(Agent owner) {
            return new CraneItemExtension(owner);
        }
    };
    static final AgentExtensionFactory<RobotItemExtension> robotItemExtensionFactory = new AgentExtensionFactory<RobotItemExtension>() {
        public RobotItemExtension create(Agent owner) {
            return new RobotItemExtension(owner);
        }
    };

    /**
     * Synchronized on the class, so two callers of this method cannot both see null for the same
     * class and register it twice. Each check-then-register pair leaves any existing factory in
     * place, so a factory registered earlier for one of these classes is not replaced, and a
     * second call changes nothing.
     */
    static synchronized void registerAgentExtensions() {
        // A null lookup is taken to mean that no factory is registered for the class yet.
        if (AgentExtensionFactory.get(MaterialItemExtension.class) == null) {
            AgentExtensionFactory.register(MaterialItemExtension.class, materialItemExtensionFactory);
        }

        if (AgentExtensionFactory.get(TransporterExtension.class) == null) {
            AgentExtensionFactory.register(TransporterExtension.class, transporterExtensionFactory);
        }

        if (AgentExtensionFactory.get(MovementDelegate.class) == null) {
            AgentExtensionFactory.register(MovementDelegate.class, handlingExtensionFactory);
        }

        if (AgentExtensionFactory.get(AgentCommandExtension.class) == null) {
            AgentExtensionFactory.register(AgentCommandExtension.class, storageExtensionFactory);
        }

        if (AgentExtensionFactory.get(RouteLocationDelegate.class) == null) {
            AgentExtensionFactory.register(RouteLocationDelegate.class, rackExtensionFactory);
        }

        if (AgentExtensionFactory.get(BoundingShapeDelegate.class) == null) {
            AgentExtensionFactory.register(BoundingShapeDelegate.class, conveyorExtensionFactory);
        }

        if (AgentExtensionFactory.get(AnimatorDelegate.class) == null) {
            AgentExtensionFactory.register(AnimatorDelegate.class, zoneExtensionFactory);
        }

        if (AgentExtensionFactory.get(RestrictedAreaExtension.class) == null) {
            AgentExtensionFactory.register(RestrictedAreaExtension.class, loadingExtensionFactory);
        }

        if (AgentExtensionFactory.get(CraneItemExtension.class) == null) {
            AgentExtensionFactory.register(CraneItemExtension.class, craneItemExtensionFactory);
        }

        if (AgentExtensionFactory.get(RobotItemExtension.class) == null) {
            AgentExtensionFactory.register(RobotItemExtension.class, robotItemExtensionFactory);
        }

    }
}
