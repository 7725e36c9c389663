/*
 * Provides static checks for congested nodes and blocking areas. A node counts as congested only
 * when it is a Node whose transporter count exceeds the configured maximum. An area blocks only
 * when access is restricted by a type other than throughput or capacity and the area is avoided
 * while closed.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.AreaAccessRestrictionType;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Node;

class TransporterCongestionUtils {

  static boolean isInCongestedNode(final Agent agent) {
    return isCongestedNode(agent.getNetworkNode());
  }

  static boolean isCongestedNode(final INode node) {
    if (node instanceof Node) {
      return ((Node) node).getNumberOfTransporters() > MHLSettings.LINE_GUIDED_PROCESSOR_MAX_AGENTS_IN_NODE;
    } else {
      return false;
    }
  }

  static boolean isBlockingArea(final AreaNode node) {
    if (node.isAccessRestricted()) {
      final AreaAccessRestrictionType type = node.getAccessRestrictionType();
      // Throughput and capacity restrictions never block here, even when the area is avoided if
      // closed.
      return !(type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_THROUGHPUT ||
               type == AgentConstants.AREA_ACCESS_RESTRICTION_BY_CAPACITY) && node.isAvoidedIfClosed();
    }
    return false;
  }
}
