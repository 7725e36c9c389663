// Stand-in for the simulation engine (host): an extension object attached to an agent, looked up by its class.
package com.miremex.engine;

public interface AgentExtension {
    Agent getAgent();
}
