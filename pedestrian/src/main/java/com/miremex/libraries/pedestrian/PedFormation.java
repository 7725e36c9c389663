/*
 * Contract for a group formation: it reports its kind, gives each member a target placement, and
 * refreshes its state.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;

interface PedFormation {

	PedConstants.GroupFormation getFormation();

	PedAreaPlacement findTarget(Agent groupMember);

	void update();

}
