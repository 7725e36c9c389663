/*
 * Per-agent record of the restricted areas the agent is inside and the areas it has signalled
 * readiness to enter. Both maps are keyed by area node, so each node holds at most one entry.
 * RestrictedAreaSource fills and empties them from its area callbacks. On destroy, the extension
 * cancels pending entries and removes the agent from each area it is in before the base cleanup
 * runs. It also holds an optional elevator controller.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

class PedRestrictedAreaExtension extends AgentExtensionImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered, so iteration visits areas in the order they were added. Being transient,
     * default Java serialization skips it, as it does pendingAreas.
     */
    @MireMexCustomSerialization
    private final transient Map<AreaNode<Agent>, RestrictedAreaData> restrictedAreas = new LinkedHashMap<>();

    @MireMexCustomSerialization
    private final transient Map<AreaNode<Agent>, RestrictedAreaData> pendingAreas = new LinkedHashMap<>();

    private ElevatorController_xjal elevatorController;

    PedRestrictedAreaExtension(Agent agent) {
        super(agent);
    }

    /**
     * Returns live views of the map, not copies, so they change as areas are added or removed.
     */
    Collection<RestrictedAreaData> getRestrictedAreas() {
        return restrictedAreas.values();
    }

    Collection<AreaNode<Agent>> getRestrictedAreaNodes() {
        return restrictedAreas.keySet();
    }

    Collection<RestrictedAreaData> getPendingAreas() {
        return pendingAreas.values();
    }

    Collection<AreaNode<Agent>> getPendingAreaNodes() {
        return pendingAreas.keySet();
    }

    void addPendingArea(RestrictedAreaData restrictedArea) {
        pendingAreas.put(restrictedArea.getAreaNode(), restrictedArea);
    }

    void removePendingArea(RestrictedAreaData restrictedArea) {
        pendingAreas.remove(restrictedArea.getAreaNode());
    }

    void addRestrictedArea(RestrictedAreaData restrictedArea) {
        restrictedAreas.put(restrictedArea.getAreaNode(), restrictedArea);
    }

    void removeRestrictedArea(RestrictedAreaData restrictedArea) {
        restrictedAreas.remove(restrictedArea.getAreaNode());
    }

    void cancelPendingEntries() {
        // Iterates over a copy of the keys. If the notification leads back to removePendingArea,
        // as RestrictedAreaSource.onCancelReadyToEnter does, iterating the live key set would
        // throw ConcurrentModificationException.
        for (AreaNode node : new ArrayList<>(getPendingAreaNodes())) {
            node.notifyCancelReadyToEnter(getAgent());
        }
    }

    @Override
    public void onDestroy() {
        // Pending entries are cancelled before present areas are left, so the agent is dropped
        // from every area it was waiting for or inside before the base destroy runs.
        cancelPendingEntries();

        // graceful exit for all present areas
        for (AreaNode node : new ArrayList<>(getRestrictedAreaNodes())) {
            // The copy is needed for the same reason: leaving an area can lead to
            // removeRestrictedArea on this extension while the loop runs.
            node.removeAgent(getAgent());
        }

        elevatorController = null;

        super.onDestroy();
    }

    public void setElevatorController(ElevatorController_xjal controller) {
        this.elevatorController = controller;
    }

    public ElevatorController_xjal getElevatorController() {
        return elevatorController;
    }

    public boolean hasElevatorController() {
        return elevatorController != null ? true : false;
    }

    // Static accessors

    static PedRestrictedAreaExtension getExtension(Agent agent) {
        // Callers in this package use getExtension results directly but test findExtension results
        // for null, so use findExtension where the extension may be absent.
        return agent.ext(PedRestrictedAreaExtension.class);
    }

    static PedRestrictedAreaExtension findExtension(Agent agent) {
        return (PedRestrictedAreaExtension) agent.tryExt(PedRestrictedAreaExtension.class);
    }

}
