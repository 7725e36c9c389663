/*
 * Grid cell listing the agents whose radius plus social distance covers it; several agents can
 * share a cell, and it is occupied while any remain.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.libraries.modules.core.AbstractSpaceGridCell;

import java.util.LinkedList;
import java.util.List;

class SocialDistanceGridCell extends AbstractSpaceGridCell<SocialDistanceGrid> {
    final List<Agent> agents = new LinkedList<>();

    SocialDistanceGridCell(SocialDistanceGrid grid, int xIndex, int yIndex) {
        super(grid, xIndex, yIndex);
    }

    boolean isOccupied() {
		return !agents.isEmpty();
	}
}
