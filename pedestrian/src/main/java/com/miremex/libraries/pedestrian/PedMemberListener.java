package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;

/**
 * Interface for listening pedestrians joining a particular area.
 *
 */
interface PedMemberListener 
{
	/**
	 * Passes the cell along with the pedestrian, so one listener can watch several cells.
	 */
	void memberJoined(ConstraintGridCell cell, Agent pedestrian);
	
	void memberLeft(ConstraintGridCell cell, Agent pedestrian);
}
