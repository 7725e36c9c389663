/*
 * Single-method callback that updates a given agent's position.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

interface AgentPositionUpdater {
    void updatePosition(Agent agent);
}
