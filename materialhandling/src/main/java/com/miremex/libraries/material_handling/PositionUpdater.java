/*
 * Callback that updates the position of a given agent.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

interface PositionUpdater {
    void updatePosition(Agent agent);
}
