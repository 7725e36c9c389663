/*
 * Static helpers that look up or detach an agent's CarExtension.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;

class CarExtensions {

	private CarExtensions() {
		// utility class
		throw new UnsupportedOperationException();
	}


	static CarExtension getCarExtension(Agent agent) {
		return agent.ext(CarExtension.class);
	}


	/**
	 * The extension is fetched before removal, so the caller still gets the detached object back.
	 */
	static CarExtension removeCarExtension(Agent agent) {
		CarExtension result = getCarExtension(agent);
		agent.removeExt_xjal(result);
		return result;
	}

}
