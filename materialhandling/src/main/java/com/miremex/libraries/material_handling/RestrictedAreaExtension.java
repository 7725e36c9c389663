package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This extension is added to the agents which are in some restricted areas.
 * It contains the information about areas that the agent is inside and about areas
 * that the agent is ready to go into.
 */
class RestrictedAreaExtension extends AgentExtensionImpl {

  private static final long serialVersionUID = 1L;

  // the maps are transient and handled by the custom MireMex serialization
  @MireMexCustomSerialization
  private final transient Map<AreaNode<Agent>, RestrictedAreaData> insideAreas =
      new LinkedHashMap<>();

  /**
   * Both maps are keyed by area node, so there is at most one datum per area. LinkedHashMap keeps
   * insertion order when iterating.
   */
  @MireMexCustomSerialization
  private final transient Map<AreaNode<Agent>, RestrictedAreaData> readyAreas =
      new LinkedHashMap<>();

  RestrictedAreaExtension(Agent owner) {
    super(owner);
  }

  /**
   * Returns restricted area data for all areas that the agent is currently inside
   */
  Collection<RestrictedAreaData> getInsideAreaData() {
    // These getters return live views of the maps. Later puts and removes show through them.
    return insideAreas.values();
  }

  Collection<AreaNode<Agent>> getInsideAreaNodes() {
    return insideAreas.keySet();
  }

  /**
   * Returns restricted area data for all areas that the agent is currently ready to go into
   */
  Collection<RestrictedAreaData> getReadyAreaData() {
    return readyAreas.values();
  }

  Collection<AreaNode<Agent>> getReadyAreaNodes() {
    return readyAreas.keySet();
  }

  /**
   * A second datum for the same node replaces the first.
   */
  void addReadyArea(RestrictedAreaData areaDatum) {
    readyAreas.put(areaDatum.getAreaNode(), areaDatum);
  }

  void removeReadyArea(RestrictedAreaData areaDatum) {
    // Only the node of the datum is used as the key. An unknown node is ignored.
    readyAreas.remove(areaDatum.getAreaNode());
  }

  void addInsideArea(RestrictedAreaData areaDatum) {
    insideAreas.put(areaDatum.getAreaNode(), areaDatum);
  }

  void removeInsideArea(RestrictedAreaData areaDatum) {
    insideAreas.remove(areaDatum.getAreaNode());
  }

  /**
   * Cancels all "ready to enter" requests.
   * Called from {@link #onDestroy()}
   */
  void notifyReadyAreasCancelled() {
    // The loop runs over a copy, so a notified area can change the map without causing a
    // ConcurrentModificationException.
    for (AreaNode<Agent> areaNode : new ArrayList<>(getReadyAreaNodes())) {
      areaNode.notifyCancelReadyToEnter(getAgent());
    }
  }

  @Override
  public void onDestroy() {
    // Ready requests are cancelled first, then the agent leaves every area it is inside. The base
    // cleanup runs last.
    notifyReadyAreasCancelled();
    for (AreaNode<Agent> areaNode : new ArrayList<>(getInsideAreaNodes())) {
      areaNode.removeAgent(getAgent());
    }
    super.onDestroy();
  }

  static RestrictedAreaExtension of(Agent owner) {
    return owner.ext(RestrictedAreaExtension.class);
  }

  static RestrictedAreaExtension tryOf(Agent owner) {
    return owner.tryExt(RestrictedAreaExtension.class);
  }

  /**
   * Areas the agent is only ready to enter do not count; only areas it is inside do.
   */
  static boolean hasRestrictedAreas(Agent agent) {
    RestrictedAreaExtension extension = tryOf(agent);
    return extension != null && !extension.getInsideAreaNodes().isEmpty();
  }
}
