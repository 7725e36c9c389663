package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtDefaultAnimationProvider;

/**
 * A clickable {@link PedAgentShape} which delegates the click event to the corresponding pedestrian.
 *
 */
@MireMexInternalAPI
class PedClickableAgentShape extends PedAgentShape {

	@MireMexInternalAPI
	PedClickableAgentShape(Agent agent) {
		super(agent);
	}

	/**
	 * Click coordinates are ignored; the result comes from the agent's default click handling.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public boolean onClick(double x, double y) {
	
		// perform default on-click routine for agent
		return agent.ext(ExtDefaultAnimationProvider.class).onClick();
	}
	
}
