// Stand-in for the simulation engine (host): ExtAgentGIS.
package com.miremex.engine;

public interface ExtAgentGIS extends AgentExtension {
}
