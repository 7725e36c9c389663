/*
 * Holds one static factory for each of nine extension types and installs them in the engine's
 * shared factory table through registerAll. Each factory's create wraps the owner agent it is
 * given in a new extension object. registerAll checks each type separately and registers it only
 * where the table has no factory yet, so calling it again, or after some types were registered
 * elsewhere, leaves existing entries alone and fills only the gaps.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;

/**
 * Holds one shared factory per extension class, so repeated registration always hands the engine
 * the same factory instance.
 */
final class ExtensionRegistry {

	/**
	 * Static and final, so registerAll always passes this one instance for MaterialItemExtension,
	 * whichever caller triggers registration.
	 */
	static final AgentExtensionFactory<MaterialItemExtension> materialItemFactory = new AgentExtensionFactory<MaterialItemExtension>() {

		@Override
		public MaterialItemExtension create(Agent owner) {
			// A new extension is built on every call and bound to the given owner. Nothing is
			// cached here, so two calls for the same agent give two distinct objects.
			return new MaterialItemExtension(owner);
		}
	};

	static final AgentExtensionFactory<TransporterExtension> transporterFactory = new AgentExtensionFactory<TransporterExtension>() {

		@Override
		public TransporterExtension create(Agent owner) {
			return new TransporterExtension(owner);
		}
	};

	static final AgentExtensionFactory<MovingEntityDelegate> movingEntityFactory = new AgentExtensionFactory<MovingEntityDelegate>() {

		@Override
		public MovingEntityDelegate create(Agent owner) {
			return new MovingEntityDelegate(owner);
		}
	};

	/**
	 * This factory produces CommandRegistry extensions, although its field name does not follow
	 * the class name the way the others do.
	 */
	static final AgentExtensionFactory<CommandRegistry> commandExtensionFactory = new AgentExtensionFactory<CommandRegistry>() {

		@Override
		public CommandRegistry create(Agent owner) {
			return new CommandRegistry(owner);
		}
	};

	static final AgentExtensionFactory<RouteLocationDelegate> routeLocationFactory = new AgentExtensionFactory<RouteLocationDelegate>() {

		@Override
		public RouteLocationDelegate create(Agent owner) {
			return new RouteLocationDelegate(owner);
		}
	};

	static final AgentExtensionFactory<BoundingShapeDelegate> boundingShapeFactory = new AgentExtensionFactory<BoundingShapeDelegate>() {

		@Override
		public BoundingShapeDelegate create(Agent owner) {
			return new BoundingShapeDelegate(owner);
		}
	};

	static final AgentExtensionFactory<RestrictedAreaExtension> restrictedAreaFactory = new AgentExtensionFactory<RestrictedAreaExtension>() {

		@Override
		public RestrictedAreaExtension create(Agent owner) {
			return new RestrictedAreaExtension(owner);
		}
	};

	static final AgentExtensionFactory<CraneItemExtension> craneItemFactory = new AgentExtensionFactory<CraneItemExtension>() {

		@Override
		public CraneItemExtension create(Agent owner) {
			return new CraneItemExtension(owner);
		}
	};

	static final AgentExtensionFactory<RobotItemExtension> robotItemFactory = new AgentExtensionFactory<RobotItemExtension>() {

		@Override
		public RobotItemExtension create(Agent owner) {
			return new RobotItemExtension(owner);
		}
	};

	/**
	 * Idempotent: each class is registered only when no factory is known for it yet, so a factory
	 * registered earlier is kept, never replaced. Synchronized so concurrent callers cannot both
	 * see null and register twice.
	 */
	static synchronized void registerAll() {
		// Each type has its own guard, so a type that is already registered is skipped while the
		// types after it are still checked and registered.
		if (AgentExtensionFactory.get(MaterialItemExtension.class) == null)
			AgentExtensionFactory.register(MaterialItemExtension.class, materialItemFactory);

		if (AgentExtensionFactory.get(TransporterExtension.class) == null)
			AgentExtensionFactory.register(TransporterExtension.class, transporterFactory);

		if (AgentExtensionFactory.get(MovingEntityDelegate.class) == null)
			AgentExtensionFactory.register(MovingEntityDelegate.class, movingEntityFactory);

		if (AgentExtensionFactory.get(CommandRegistry.class) == null)
			AgentExtensionFactory.register(CommandRegistry.class, commandExtensionFactory);

		if (AgentExtensionFactory.get(RouteLocationDelegate.class) == null)
			AgentExtensionFactory.register(RouteLocationDelegate.class, routeLocationFactory);

		if (AgentExtensionFactory.get(BoundingShapeDelegate.class) == null)
			AgentExtensionFactory.register(BoundingShapeDelegate.class, boundingShapeFactory);

		// The check only asks whether a factory exists. A factory registered earlier for this
		// class is kept even if it builds a different object than restrictedAreaFactory would.
		if (AgentExtensionFactory.get(RestrictedAreaExtension.class)==null)
			AgentExtensionFactory.register(RestrictedAreaExtension.class, restrictedAreaFactory);
		
		// Same guard as above; a new extension type needs both a factory field and a guarded
		// register call here.
		if (AgentExtensionFactory.get(CraneItemExtension.class)==null) {
			AgentExtensionFactory.register(CraneItemExtension.class, craneItemFactory);	
		}

		// This is the last guard. A type missing from this method gets no factory from this class.
		if (AgentExtensionFactory.get(RobotItemExtension.class) == null)
			AgentExtensionFactory.register(RobotItemExtension.class, robotItemFactory);
	}
}
