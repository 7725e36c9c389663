package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * A block that places the agents it holds in its own animation location.
 */
public interface EntityLocationUpdater {

	/**
	 * Places the agent (or, unless {@code onlyThisAgent}, all agents of the block); false when the
	 * block has no location for them.
	 */
	boolean updateCoordinates(Agent agent, boolean onlyThisAgent);
}
