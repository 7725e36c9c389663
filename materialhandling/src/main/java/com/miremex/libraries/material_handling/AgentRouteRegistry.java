/*
 * Agent extension that records the restricted-area data of the areas the agent occupies and of the
 * areas it waits to enter, each stored under its area node. Both maps are keyed by
 * data.getAreaNode(), so a node has at most one entry per map, and adding data for it again
 * replaces the earlier data. When the agent is destroyed, its pending entries are cancelled first.
 * The agent is then removed from every occupied area, and only after that does the base extension
 * tear down.
 */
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

class AgentRouteRegistry extends AgentExtensionImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Both maps are transient, so default Java serialization skips them. LinkedHashMap keeps the
     * areas in the order they were added.
     */
    @MireMexCustomSerialization
    private final transient Map<AreaNode<Agent>, RestrictedAreaData> occupiedAreas = new LinkedHashMap<AreaNode<Agent>, RestrictedAreaData>();

    @MireMexCustomSerialization
    private final transient Map<AreaNode<Agent>, RestrictedAreaData> pendingAreas = new LinkedHashMap<AreaNode<Agent>, RestrictedAreaData>();

    AgentRouteRegistry(Agent obj) {
        super(obj);
    }

    /**
     * This and the other getters return live views, so later adds and removes show through them; a
     * caller that changes the registry while iterating should copy the view first.
     */
    Collection<RestrictedAreaData> getOccupiedData() {
        return occupiedAreas.values();
    }

    Collection<AreaNode<Agent>> getOccupiedAreas() {
        return occupiedAreas.keySet();
    }

    Collection<RestrictedAreaData> getPendingData() {
        return pendingAreas.values();
    }

    Collection<AreaNode<Agent>> getPendingAreas() {
        return pendingAreas.keySet();
    }

    void addPending(RestrictedAreaData data) {
        pendingAreas.put(data.getAreaNode(), data);
    }

    void removePending(RestrictedAreaData data) {
        pendingAreas.remove(data.getAreaNode());
    }

    void addOccupied(RestrictedAreaData data) {
        occupiedAreas.put(data.getAreaNode(), data);
    }

    void removeOccupied(RestrictedAreaData data) {
        occupiedAreas.remove(data.getAreaNode());
    }

    void cancelPendingEntries() {
        // The loop runs over a copy, so it stays valid if notifyCancelReadyToEnter changes this
        // registry.
        for (AreaNode<Agent> areaNode : new ArrayList<AreaNode<Agent>>(getPendingAreas())) {
            areaNode.notifyCancelReadyToEnter(getAgent());
        }
    }

    @Override
    public void onDestroy() {
        cancelPendingEntries();

        // The loop runs over a copy for the same reason: removeAgent may update the occupied map
        // during the loop.
        for (AreaNode<Agent> areaNode : new ArrayList<AreaNode<Agent>>(getOccupiedAreas())) {
            areaNode.removeAgent(getAgent());
        }

        super.onDestroy();
    }

    static AgentRouteRegistry get(Agent obj) {
        return (AgentRouteRegistry)obj.ext(AgentRouteRegistry.class);
    }

    static AgentRouteRegistry find(Agent obj) {
        return (AgentRouteRegistry)obj.tryExt(AgentRouteRegistry.class);
    }
}
