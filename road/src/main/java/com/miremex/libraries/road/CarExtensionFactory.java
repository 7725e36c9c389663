/*
 * Supplies CarExtension objects to agents through one shared factory, which registers itself for
 * that type.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;

final class CarExtensionFactory extends AgentExtensionFactory<CarExtension> {

	static final CarExtensionFactory INSTANCE = new CarExtensionFactory();


	/**
	 * Registers only when no factory is known yet for CarExtension, so repeated calls keep the
	 * existing registration.
	 */
	static void ensureRegistered() {
		if (get(CarExtension.class) == null) {
			register(CarExtension.class, INSTANCE);
		}
	}


	public synchronized CarExtension createCarExtension(Agent owner) {
		return new CarExtension(owner);
	}


	public AgentExtension create(Agent owner) {
		return createCarExtension(owner);
	}

}
