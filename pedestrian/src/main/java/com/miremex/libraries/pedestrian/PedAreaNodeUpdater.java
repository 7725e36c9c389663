/*
 * Refreshes one area node through the movement controller's settings. The node's area controller
 * always updates its agents. The restricted-area controller updates its ready state only when the
 * node is access-restricted.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;

import java.io.Serializable;

class PedAreaNodeUpdater implements Serializable {

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient PedSFMMovementController movementController;

	PedAreaNodeUpdater(PedSFMMovementController movementController) {
		this.movementController = movementController;
	}

	void refreshNode(AreaNode<Agent> node) {
		movementController.getSettings().getAreaNodeController(node).updateAgents();

		if (node.isAccessRestricted()) {
			movementController.getSettings().getRestrictedAreaController(node).updateReadyState();
		}
	}

}
