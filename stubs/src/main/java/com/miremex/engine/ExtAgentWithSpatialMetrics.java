// Stand-in for the simulation engine (host): ExtAgentWithSpatialMetrics.
package com.miremex.engine;

public interface ExtAgentWithSpatialMetrics extends AgentExtension {
}
