// Stand-in for the simulation engine (host): ExtEntity.
package com.miremex.engine;

public interface ExtEntity extends ExtAgentWithSpatialMetrics {
    /** The flowchart block the entity is in, or null. */
    FlowchartBlock currentBlock();

    /** Puts {@code agent} into this entity's contents (e.g. a batch or container). */
    void addAgentToContents(Agent agent);
}
