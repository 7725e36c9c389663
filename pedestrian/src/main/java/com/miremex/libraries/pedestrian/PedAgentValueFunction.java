package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;

/**
 * Function which returns a double value for an agent. 
 *
 */
interface PedAgentValueFunction 
{

	/**
	 * Has a single abstract method, so a lambda taking an agent can implement it.
	 */
	double evaluate(Agent agent);
	
}
