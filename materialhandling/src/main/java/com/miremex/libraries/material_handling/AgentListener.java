package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

import java.io.Serializable;

/**
 * Callback for listening agents
 *
 */
interface AgentListener extends Serializable
{

    /**
     * Callback invoked when the agent enters a listening point.
     * @param agent
     */
    public void onAgentEnter(Agent agent);

    /**
     * Callback invoked when the agent leaves a listening point.
     * @param agent
     */
    public void onAgentExit(Agent agent);
}
