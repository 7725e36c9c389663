/*
 * Keeps, for each agent, two insertion-ordered maps from area node to restricted area data: areas
 * the agent is pending on and areas it holds as restricted. Because both maps are keyed by the
 * area node, adding data for a node already present replaces the earlier entry. A static map holds
 * one extension per agent; getOrCreate fills it, while find and hasRestrictedAreas only read it.
 * On destroy the agent is unregistered, its restricted areas are told to cancel ready-to-enter,
 * and it is removed from each pending area node.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Agent specific storage of the restricted areas this particular agent deals with
 */

class AgentRestrictedAreaExtension extends AgentExtensionImpl {
  private static final long serialVersionUID = 1L;
  @MireMexCustomSerialization
  private final transient Map<AreaNode<Agent>, RestrictedAreaData> pendingAreas = new LinkedHashMap<>();

  @MireMexCustomSerialization
  private final transient Map<AreaNode<Agent>, RestrictedAreaData> restrictedAreas = new LinkedHashMap<>();


  /**
   * Registry shared by all agents; entries are added only through getOrCreate and removed in
   * onDestroy.
   */
  private static Map<Agent, AgentRestrictedAreaExtension> extensions = new HashMap<>();
  /* package */ AgentRestrictedAreaExtension(Agent owner) {
    super(owner);
  }

  Collection<RestrictedAreaData> getPendingAreaData() {
    return pendingAreas.values();
  }

  Collection<AreaNode<Agent>> getPendingAreaNodes() {
    return pendingAreas.keySet();
  }


  Collection<RestrictedAreaData> getRestrictedAreaData() {
    return restrictedAreas.values();
  }

  Collection<AreaNode<Agent>> getRestrictedAreaNodes() {
    return restrictedAreas.keySet();
  }

  void addRestrictedArea(RestrictedAreaData area) {
    restrictedAreas.put(area.getAreaNode(), area);
  }

  void removeRestrictedArea(RestrictedAreaData area) {
    restrictedAreas.remove(area.getAreaNode());
  }

  void addPendingArea(RestrictedAreaData area) {
    pendingAreas.put(area.getAreaNode(), area);
  }

  void removePendingArea(RestrictedAreaData area) {
    pendingAreas.remove(area.getAreaNode());
  }

  void cancelReadyToEnter() {
    // Iterates over a copy so the loop is unaffected if a notification changes the restricted map.
    var areas = new ArrayList<>(this.getRestrictedAreaNodes());
    for (var area : areas) {
      area.notifyCancelReadyToEnter(this.getAgent());
    }
  }

  @Override
  public void onDestroy() {
    // Unregisters first, so find returns null for this agent from here on.
    extensions.remove(getAgent());
    cancelReadyToEnter();

    // also remove the agent from all pending areas
    var pendingNodes = new ArrayList<>(this.getPendingAreaNodes());
    for(var node : pendingNodes) {
      node.removeAgent(getAgent());
    }
    super.onDestroy();
  }

  static AgentRestrictedAreaExtension getOrCreate(Agent agent) {
    // The extension is obtained from the agent only on the first lookup; later calls return the
    // cached instance.
    return extensions.computeIfAbsent(agent, owner -> (AgentRestrictedAreaExtension)owner.ext(AgentRestrictedAreaExtension.class));
  }

  static AgentRestrictedAreaExtension find(Agent agent) {
    return extensions.get(agent);
  }

  /**
   * Returns false for an agent with no registered extension, without creating one.
   */
  static boolean hasRestrictedAreas(Agent agent) {
    AgentRestrictedAreaExtension extension = AgentRestrictedAreaExtension.find(agent);
    if (extension == null) {
      return false;
    } else {
      return !extension.getRestrictedAreaNodes().isEmpty();
    }
  }

}
