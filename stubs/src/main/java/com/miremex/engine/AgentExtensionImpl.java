// Stand-in for the simulation engine (host): base of agent extensions, bound to one agent.
package com.miremex.engine;

import java.io.Serializable;

public class AgentExtensionImpl implements AgentExtension, Serializable {
    private final Agent agent;

    public AgentExtensionImpl(Agent agent) {
        this.agent = agent;
    }

    @Override
    public Agent getAgent() {
        return agent;
    }

    /** Called when the agent is destroyed. */
    public void onDestroy() {
    }
}
