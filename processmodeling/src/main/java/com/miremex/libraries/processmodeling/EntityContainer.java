/*
 * Operations of blocks that hold agents: count them, take one out, hold it and let it go, with
 * onRemove called for agents taken out.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * A block that holds agents and lets them be taken out, held in place and let go again.
 */
public interface EntityContainer<T extends Agent> {

	int size();

	T remove(Agent agent);

	T suspend(Agent agent);

	T resume(Agent agent);

	/** Called when an agent is taken out of the block other than through its exit. */
	void onRemove(T agent);
}
