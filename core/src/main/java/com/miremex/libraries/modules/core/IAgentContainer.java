/*
 * Lets a processor accept and drop agents routed by DensityMapSystem.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;

public interface IAgentContainer {
    void addAgent(Agent agent);

    void removeAgent(Agent agent);
}
