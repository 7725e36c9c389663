package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

import java.io.Serializable;

/**
 * Movement controller should inherit this interface to receive agent movement info.
 */
interface AgentMovementListener extends Serializable {

    /**
     * Called as a tracked agent arrives or departs.
     */
    void onAgentArrived(Agent agent);

    void onAgentDeparted(Agent agent);

}
