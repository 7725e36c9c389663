/*
 * Cell of the social-distance grid that lists the agents whose social radius reaches it. The cell
 * counts as occupied while the list is non-empty.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.libraries.modules.core.AbstractSpaceGridCell;

import java.util.LinkedList;
import java.util.List;

class PedGridCell extends AbstractSpaceGridCell<PedSocialDistanceGrid> {
  PedGridCell(PedSocialDistanceGrid parent, int i, int j) {
    super(parent, i, j);
  }

  boolean hasAgents() {
    return !agents.isEmpty();
  }

  final List<Agent> agents = new LinkedList<Agent>();
}
