/*
 * Runs one social-force movement step per update for the registered pedestrians. It first applies
 * pending go-to requests to every agent, then computes each agent's forces either in one
 * sequential loop or across prebuilt batches in parallel, and finally refreshes the area nodes of
 * every pedestrian level. addAgent and removeAgent register agents and also attach or clear the
 * per-agent movement behaviour. The batch list reads the live agent set through a supplier, so it
 * is built once and reused.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class PedSFMMovementController implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Also sets the parallel threshold: parallel runs start only above one and a half batches,
     * which means more than 150 agents.
     */
    private final int batchSize = 100;
    private final PedSettings settings;
    private final PedGoToHandler preMoveUpdater = new PedGoToHandler(this);
    private final PedSFMForceCalculator movementUpdater = new PedSFMForceCalculator(this);
    private final PedAreaNodeUpdater levelConstraintUpdater = new PedAreaNodeUpdater(this);
    @MireMexCustomSerialization
    private final transient Set<Agent> agents = new LinkedHashSet<>();
    /**
     * This field is transient and built lazily, so it is null after deserialization until the next
     * parallel update.
     */
    private transient List<PartitionedTask<Agent>> agentBatches;

    PedSFMMovementController(PedSettings settings) {
        this.settings = settings;
    }

    PedSettings getSettings() {
        return settings;
    }

    void addAgent(Agent agent) {
        agents.add(agent);
        PedExtension.findExtension(agent).setBehavior(new PedMovementState(this, agent));
    }

    void removeAgent(Agent agent) {
        agents.remove(agent);
        PedExtension.findExtension(agent).setBehavior(null);
    }

    private void initAgentBatches() {
        // Batches are partitioned only once; a later change to the parallelism setting does not
        // re-partition them.
        if (this.agentBatches != null) {
            return;
        }
        this.agentBatches = PartitionedTask.partition(
                settings.getParallelism(),
                batchSize,
                () -> agents,
                this::moveAgent);
    }

    void update() {
        if (agents.isEmpty()) {
            return;
        }
        // Go-to requests are applied to every agent before any agent's forces are computed.
        prepareAgents();
        // For example, 150 agents give 150 > 150.0, which is false, so the loop runs sequentially;
        // 151 agents go parallel.
        if (getSettings().isParallelEnabled()
                && agents.size() > 3.0 * batchSize / 2.0) {
            initAgentBatches();
            getSettings().runInParallel(agentBatches,
                    (Predicate<PartitionedTask<Agent>>) batch -> !batch.isIdle());
        }
        else {
            for (Agent agent : agents) {
                moveAgent(agent);
            }
        }
        // This runs in both branches, and only after forces have been computed for every agent.
        updateLevelConstraints();
    }

    private void prepareAgents() {
        for (Agent agent : agents) {
            prepareAgent(agent);
            preMoveUpdater.applyGoTo(agent);
        }
    }

    private void updateLevelConstraints() {
        for (Agent agent : agents) {
            postProcessAgent(agent);
        }
        Iterator<?> iterator = settings.getPedLevels().iterator();
        while (iterator.hasNext()) {
            // The raw iterator is cast, so every level in the settings must be a PedLevel_xjal.
            PedLevel_xjal level = (PedLevel_xjal) iterator.next();
            for (PedAreaNodeState nodeState : level.getLevelSystem().getAreaDataValues()) {
                levelConstraintUpdater.refreshNode(nodeState.getAreaNode());
            }
        }
    }

    private void prepareAgent(Agent agent) {
        // do nothing
    }

    void moveAgent(Agent agent) {
        movementUpdater.computeForces(agent);
    }

    void postProcessAgent(Agent agent) {
        // do nothing
    }

}
