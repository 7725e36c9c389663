package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;

/**
 *	Interface for objects which are interested in updates concerning a PedGroup but cannot track
 * them from the group itself (for example if the object belongs to another group)
 *
 */
interface PedGroupListener
{
	/**
	 * Each callback names its group, so one listener can serve several groups.
	 */
	void pedAdded(PedGroup group, Agent pedestrian);

	void pedRemoved(PedGroup group, Agent pedestrian);
	
	void leaderChanged(PedGroup group, Agent oldLeader, Agent newLeader);
	
	void formationChanged(PedGroup group, PedFormation oldFormation, PedFormation newFormation);

	/**
	 * Assembly and disassembly are reported apart from membership changes.
	 */
	void groupAssembled(PedGroup group);
	void groupDisassembled(PedGroup group);

}
